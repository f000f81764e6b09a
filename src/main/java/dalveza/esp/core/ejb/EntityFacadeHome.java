/*
 * Home interface whose create() gives clients an EntityFacadeRemote or fails with CreateException
 * or RemoteException.
 */
package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EntityFacadeHome extends EJBHome
{
    public EntityFacadeRemote create() throws CreateException,RemoteException;
}

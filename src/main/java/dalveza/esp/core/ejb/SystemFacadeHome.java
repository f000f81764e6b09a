/*
 * Home interface whose create() gives clients a SystemFacadeRemote or fails with CreateException
 * or RemoteException.
 */
package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SystemFacadeHome extends EJBHome
{
    public SystemFacadeRemote create() throws CreateException,RemoteException;
}

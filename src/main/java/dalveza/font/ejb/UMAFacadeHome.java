/*
 * Home interface whose create() gives clients a UMAFacadeRemote reference to the bean.
 */
package dalveza.font.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface UMAFacadeHome extends EJBHome {
	public UMAFacadeRemote create() throws CreateException, RemoteException;
}

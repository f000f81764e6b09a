package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The home for admin session facade for all operations required by the
 * cli administration tools.
 *  
 */
public interface AdminFacadeHome extends EJBHome {

	/**
	 * Returns a remote reference to a new admin facade session bean.
	 */
	AdminFacadeRemote create() throws CreateException, RemoteException;

}

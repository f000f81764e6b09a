package dalveza.esp.core.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The home for the session facade for domain management.  
 */
public interface DomainFacadeHome extends EJBHome {
	
	/**
	 * Returns a remote reference to a new domain facade session bean.
	 */
	DomainFacadeRemote create() throws CreateException, java.rmi.RemoteException;
	
}

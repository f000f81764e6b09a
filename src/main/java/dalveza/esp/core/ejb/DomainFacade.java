/*
 * Answers domain lookups by name. getDomains wraps the names and caller credentials in
 * GetDomainsFacadeMethod, whose doTransaction asks the DomainManager. The result of invoke is cast
 * to Collection and returned. Each bean instance builds its own DomainManager when the container
 * sets its context.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.manager.DomainManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

import java.util.Collection;

import javax.ejb.SessionContext;

/**
 * The session facade for domain management. 
 */
public class DomainFacade extends EspSessionBean implements DomainFacadeIF {
	
    static {
        CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.DomainFacade");
    }
	
	private static final long serialVersionUID = 1; 


    // -------------------- State --------------------
	
	private DomainManager domainManager;

    // -------------------- Initialization --------------------

    // Initialize the session context and the domain manager
    //
    public void setSessionContext(SessionContext context) {
        super.setSessionContext(context);
        // Unlike the admin facade's SystemManager singleton, this manager is new for each bean
        // instance. getDomains relies on it being set before any call.
        domainManager = new DomainManager();
    }

    // -------------------- DomainFacadeIF implementation --------------------

	public Collection getDomains(String[] names, Credentials creds ) 
	throws EspException, java.rmi.RemoteException {
		GetDomainsFacadeMethod facadeMethod = new GetDomainsFacadeMethod(names, creds);
		return (Collection) facadeMethod.invoke();
	}
	
	// -------------------- implementation methods --------------------

	protected class GetDomainsFacadeMethod extends AbstractFacadeMethod {
		private String[] names;

		protected GetDomainsFacadeMethod(String[] n, Credentials creds ) {
			super( creds );
			names = n;
		}

		protected final Object doTransaction() throws EspException {
			// names and creds reach the manager exactly as the caller passed them. The returned
			// value becomes invoke's result, which getDomains casts to Collection.
			return domainManager.getDomains(names, creds);
		}
	}

}

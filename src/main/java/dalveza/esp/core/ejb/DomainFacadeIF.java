package dalveza.esp.core.ejb;

import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

import java.util.Collection;

/**
 * The remote interface for the session facade for domain management.  
 */
public interface DomainFacadeIF {
	// -------------------- interface methods --------------------

	public Collection getDomains(String[] domainsByName, Credentials creds) 
	throws EspException, java.rmi.RemoteException;
	
}

/*
 * Fetches Domain records for a caller through a persistence layer chosen once at construction.
 * Credentials are checked first, then the lookup runs, and the elapsed manager time is logged at
 * debug level on every exit from the lookup, whether it returns or throws.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;

import java.util.Collection;
import java.util.Date;

public class DomainManager
	{
	private PersistorIF persistor;
	
	/**
	 * Constructor
	 */
	public DomainManager()
		{
		persistor = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
		}

	public Collection<Domain> getDomains(String[] names, Credentials creds) throws EspException
		{
		
		// entrance
		Date managerStartDate = new Date();

		// Checked outside the try, so a credential failure propagates as thrown and is neither
		// translated nor timed in the log.
		persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
		try
			{
			return persistor.getDomains(names, creds, true);
			}
		catch(InternalDatabaseException ex)
			{
			throw new InternalServerException();
			}
		finally
			{
			
			// exit
			long managerTime = new Date().getTime() - managerStartDate.getTime();
			CoreServiceLog.debug("Get Domain manager layer time: " + managerTime + " msecs.");
			}
		}
	} // end class DomainManager

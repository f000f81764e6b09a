package dalveza.esp.core.manager;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.util.ProductImplLookup;

/**
 * Base class that provides a framework for generating reports
 * about some aspect of an ESP installation.  Implementation details are in subclasses.
 */
public class ReportManager
	{
	// static methods
	
	/**
	 * Obtain an instance of the ReportManager implementation class, and 
	 * an appropriate exception is thrown if that fails. 
	 * 
	 * @return a report manager implementation
	 * @throws EspException
	 */
	public static ReportManager getImplInstance() throws EspException
		{
		
		// Any lookup failure is logged and rethrown wrapped in EspException. This includes a
		// ClassCastException when the looked-up object is not a ReportManager.
		ReportManager impl = null;
		try
			{
			impl = (ReportManager) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.REPORT_MANAGER);
			return impl;
			}
		catch(Exception e)
			{
			CoreServiceLog.warn("Could not load ReportManager implementation");
			throw new EspException(e);
			}
		}

	public Entity generateReport (Credentials creds, ReportConfiguration config) throws EspException {
		// The base class handles no report type, so every request fails here unless a subclass
		// overrides this method.
		throw new InvalidParameterDataException("Request for unhandled report type: " + config.getTypeIdentifier());
	}
	
	@Deprecated
	public static void regenerateReport(Credentials creds, String reportIdentifier) throws EspException
		{
		
		ReportManager impl = ReportManager.getImplInstance();
		// Reached only when the lookup returns null; a failed lookup has already thrown.
		if(null == impl)
			{
			CoreServiceLog.warn("Could not load ReportManager implementation; no report generated for identifier " + reportIdentifier);
			return;
			}
		// Support is checked first so that an unsupported identifier fails before any report work
		// starts.
		if(! impl.supportsReport(reportIdentifier))
			{
			throw new InvalidParameterDataException("unsupported report type: " + reportIdentifier);
			}
		impl.startReport(creds, reportIdentifier);
		}
	
	// instance methods
	
	/**
	 * Determine if the report identified by the String parameter is supported by this manager.
	 * 
	 * @param reportIdentifier
	 * @return
	 */
	protected boolean supportsReport(String reportIdentifier)
		{
		
		// no reports available in base class
		return false;
		}
	
	/**
	 * Initiates the processing necessary to regenerate the report identified by the String parameter.
	 * 
	 * @param creds
	 * @param reportIdentifier
	 */
	protected void startReport(Credentials creds, String reportIdentifier) throws EspException
		{
		
		// BASE CLASS DOESN'T SUPPORT ANY REPORTS
		throw new InvalidParameterDataException("unsupported report type: " + reportIdentifier);
		}

	}

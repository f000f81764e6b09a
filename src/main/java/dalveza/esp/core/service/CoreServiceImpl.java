/*
 * Exposes the core operations as an RPC-style SOAP web service. Each public web method packs its
 * arguments into a new instance of one of the inner ServiceMethod subclasses, together with the
 * caller's Credentials and a label string, and calls invokeServiceMethod on it. Each inner class's
 * doIt casts the inherited inputObject back to the type the web method stored, then forwards it
 * with creds to a facade obtained from ServiceLocator: the entity facade for entities, queries,
 * assets and access controls, the system facade for sessions, changes, identity services, reports
 * and server data, and the domain facade for domains. Where an operation needs several values they
 * travel in an Object[] whose slot order the web method and its doIt must agree on, and facade
 * results that come back as collections are turned into arrays before they reach the SOAP caller.
 */
package dalveza.esp.core.service;

import dalveza.esp.constraint.QueryTermValidator;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.ServiceLocator;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Declares no fields, so each request's state lives only in the method object it builds. The inner
 * classes are non-static, so every method object is bound to the CoreServiceImpl instance that
 * created it.
 */
@WebService(targetNamespace = "http://vendor.example/service/core", name = "Core")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class CoreServiceImpl implements CoreServiceIF
{
	/**
	 * Runs once, when the JVM initializes the class, so the debug line is written before any
	 * instance exists to serve a request.
	 */
	static 
	{
		CoreServiceLog.debug("LOADING dalveza.esp.core.service.CoreServiceImpl");
	}
	
	@WebMethod
	@WebResult(name = "return")
	public Domain[] getDomains(Credentials creds, String[] names) 
		throws EspException, RemoteException 
	{
		// The last constructor argument is a label, usually the operation's own name; the query
		// methods append their query term or template to it.
		ServiceMethod methodObject = new GetDomainsMethodImpl(creds, names, "getDomains");
		// With the raw ServiceMethod type, invokeServiceMethod yields Object, so it is cast to
		// Collection to match GetDomainsMethodImpl's Collection<Domain>; a null collection would
		// fail at results.size() on the next line.
		Collection results = (Collection)methodObject.invokeServiceMethod();
		// An array sized exactly to the collection is filled in place, so three domains give a
		// Domain[3]. An empty collection gives a zero-length array, not null.
		return (Domain[])results.toArray(new Domain[results.size()]);
	}
	
	@WebMethod
	@WebResult(name = "return")
	public Entity[] addEntities(Credentials creds, Entity[] entities)
		throws EspException, RemoteException
	{
		ServiceMethod methodObject = new AddEntitiesMethodImpl(creds, entities, "addEntities");
		// The collection comes from the entity facade's addEntities and is converted to an array
		// the same way as in getDomains.
		Collection results = (Collection)methodObject.invokeServiceMethod();
		return (Entity[])results.toArray(new Entity[results.size()]);
	}
	
	@WebMethod
	public void deleteEntities(Credentials creds, Entity[] entities)
		throws EspException, RemoteException 
	{
		ServiceMethod methodObject = new DeleteEntitiesMethodImpl(creds, entities, "deleteEntities");
		// The facade's outcome is not passed back; returning without an exception is the only
		// signal the caller receives.
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public void deleteAttributesFromEntities(Credentials creds, Entity[] entities)
		throws EspException, RemoteException 
	{
		// Shares DeleteAttributesFromEntitiesMethodImpl with deleteAttributesFromEntitiesEx. This
		// variant discards the Attribute[] that doIt yields, so the two differ only in their label
		// and in whether the caller sees that array.
		ServiceMethod methodObject = 
			new DeleteAttributesFromEntitiesMethodImpl(creds, entities, "deleteAttributesFromEntities");
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public Attribute[] deleteAttributesFromEntitiesEx(Credentials creds, Entity[] entities)
		throws EspException, RemoteException
	{
		ServiceMethod methodObject = 
			new DeleteAttributesFromEntitiesMethodImpl(creds, entities, "deleteAttributesFromEntitiesEx");
		// Same work as deleteAttributesFromEntities, but the Attribute[] from the entity facade
		// reaches the caller; the cast is needed because the raw type erases it.
		return (Attribute[])methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public void updateEntities(Credentials creds, Entity[] entities)
		throws EspException, RemoteException 
	{
		// Shares UpdateEntitiesMethodImpl with updateEntitiesEx and drops the array that doIt
		// returns.
		ServiceMethod methodObject = new UpdateEntitiesMethodImpl(creds, entities, "updateEntities");
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public Attribute[] updateEntitiesEx(Credentials creds, Entity[] entities)
		throws EspException, RemoteException 
	{
		// Returns the array that UpdateEntitiesMethodImpl.doIt holds in its errs variable, cast
		// back from the raw result.
		ServiceMethod methodObject = new UpdateEntitiesMethodImpl(creds, entities, "updateEntitiesEx");
		return (Attribute[])methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	@WebResult(name = "return")
	public Entity[] prepareToAddAssets(Credentials creds, Entity[] entities)
		throws EspException, RemoteException 
	{
		// The result is converted from a collection to an array the same way as in getDomains.
		ServiceMethod methodObject = new PrepareToAddAssetsMethodImpl(creds, entities, "prepareToAddAssets");
		Collection results = (Collection)methodObject.invokeServiceMethod();
		return (Entity[])results.toArray(new Entity[results.size()]);
	}
	
	@WebMethod
	public void abortAddAssets(Credentials creds, Entity[] entities)
		throws EspException, RemoteException 
	{
		// Takes the same Entity[] shape as prepareToAddAssets; nothing in this class ties the two
		// calls together or enforces an order between them.
		ServiceMethod methodObject = new AbortAddAssetsMethodImpl(creds, entities, "abortAddAssets");
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	@WebResult(name = "return")
	public String login(Credentials creds, LoginSession clientInfo)
		throws EspException, RemoteException 
	{
		// The client's LoginSession travels as the input object; the returned String is whatever
		// the system facade's login produces for these credentials.
		ServiceMethod methodObject = new LoginMethodImpl(creds, clientInfo, "login");
		return (String)methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public void logout(Credentials creds)
		throws EspException, RemoteException 
	{
		// Logout needs only the credentials, so LogoutMethodImpl passes null as its input.
		ServiceMethod methodObject = new LogoutMethodImpl(creds, "logout");
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public void forceLogouts(Credentials creds, String[] loginUUIDs)
		throws EspException, RemoteException 
	{
		// The UUID array is forwarded to the system facade unchanged, together with the caller's
		// credentials.
		ServiceMethod methodObject = new ForceLogoutsMethodImpl(creds, loginUUIDs, "forceLogouts");
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	@WebResult(name = "return")
	public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria)
		throws EspException, RemoteException
	{
		// The match criteria become the input object, and the LoginSession[] from the system
		// facade is cast back from the raw result.
		ServiceMethod methodObject = new GetLoginSessionsMethodImpl(creds, matchCriteria, "getLoginSessions");
		return (LoginSession[])methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	@WebResult(name = "return")
	public Entity getCascadedPermissionSet(Credentials creds, String permSetDefname)
		throws EspException, RemoteException
	{
		// The permission-set name is the sole input; the entity facade receives it ahead of the
		// credentials.
		ServiceMethod methodObject = new GetCascadedPermissionSetMethodImpl(creds, permSetDefname, "getCascadedPermissionSet");
		return (Entity)methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public void changePassword(Credentials creds, String hashedPassword) 
		throws EspException, RemoteException
	{
	  // The string goes to the system facade as given; nothing in this class transforms or checks
	  // it.
	  ServiceMethod methodObject = new ChangePasswordMethodImpl(creds, hashedPassword, "changePassword");
	  methodObject.invokeServiceMethod();
	}

	@WebMethod
	@WebResult(name = "return")
	public Change[] getChanges(Credentials creds, Attribute[] options) 
		throws EspException, RemoteException 
	{
      // The options are the only input; GetChangesMethodImpl passes them to the system facade
      // ahead of creds, unlike most system facade calls here.
      ServiceMethod methodObject = new GetChangesMethodImpl(creds, options, "getChanges");
      return (Change[])methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public void deleteChanges(Credentials creds, Attribute[] options) 
		throws EspException, RemoteException
	{
		// As with getChanges, the options are handed to the system facade ahead of creds.
		ServiceMethod methodObject = new DeleteChangesMethodImpl(creds, options, "deleteChanges");
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	public void cleanDatabase(Credentials creds)
		throws EspException, RemoteException 
	{
		// Only the credentials are needed, so CleanDatabaseMethodImpl stores null as its input.
		ServiceMethod methodObject = new CleanDatabaseMethodImpl(creds, "cleanDatabase");
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	@WebResult(name = "return")
	public Integer seatCount(Credentials creds) 
		throws EspException, RemoteException
	{
		ServiceMethod methodObject = new SeatCountMethodImpl(creds, "seatCount");
		// The Integer is returned boxed, matching the declared return type, so no unboxing happens
		// here.
		return (Integer)methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	@WebResult(name = "return")
	public Attribute[] getServerInfo(Credentials creds)
		throws EspException, RemoteException
	{
		ServiceMethod methodObject = new GetServerInfoMethodImpl(creds, "getServerInfo");
		// GetServerInfoMethodImpl returns a Collection<Attribute>, which the next line copies into
		// an array sized to it.
		Collection results = (Collection)methodObject.invokeServiceMethod();
		return (Attribute[])results.toArray(new Attribute[results.size()]);
	}
	
	@WebMethod
	@WebResult(name = "return")
	public Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, 
		Attribute[] options) throws EspException, RemoteException
	{
		// Slot order 0 query term, 1 return template, 2 options must match the indexes
		// QueryForEntitiesMethodImpl.doIt reads.
		Object[] inputObject = new Object[]{qt, returnTemplate, options};
		// The label concatenates the query term's string form. Concatenation renders a null qt as
		// the text null instead of failing, so a null term first meets QueryTermValidator.check
		// inside doIt.
		ServiceMethod<Object[], Entity[]> methodObject = new QueryForEntitiesMethodImpl(creds, inputObject, "queryForEntities" + qt);
		// Because the variable carries the generic types, the result is already Entity[] and needs
		// no cast.
		Entity[] results = methodObject.invokeServiceMethod();
		return results;
	}
	
	@WebMethod
	@WebResult(name = "return")
	public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) 
		throws EspException, RemoteException
	{
		// Two slots only, query term then options, matching the indexes
		// QueryForGuidsMethodImpl.doIt reads.
		Object[] inputObject = new Object[]{qt, options};
		ServiceMethod methodObject = new QueryForGuidsMethodImpl(creds, inputObject, "queryForGuids" + qt);
		String[] results = (String[])methodObject.invokeServiceMethod();
		return results;
	}
	
	@WebMethod
	@WebResult(name = "return")
	public long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) 
		throws EspException, RemoteException 
	{
		// Same two-slot layout as queryForGuids, read by QueryForCountMethodImpl.doIt.
		Object[] inputObject = new Object[]{qt, options};
		ServiceMethod methodObject = new QueryForCountMethodImpl(creds, inputObject, "queryForCount" + qt);
		// count.longValue() unboxes, so a null Long coming back from invokeServiceMethod would
		// raise a NullPointerException here.
		Long count = (Long)methodObject.invokeServiceMethod();
		return count.longValue();
	}
	
	@WebMethod
	@WebResult(name = "return")
	public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate,
		Attribute[] options) throws EspException, RemoteException
	{
		// Slot order 0 match template, 1 return template, 2 options must match
		// QueryByExampleMethodImpl.doIt.
		Object[] input = new Object[]{matchTemplate, returnTemplate, options};
		// The match template's string form goes into the label; a null template prints as null
		// here and fails only later, when doIt reads its attributes.
		ServiceMethod methodObject = 
			new QueryByExampleMethodImpl(creds, input, "queryByExample" + matchTemplate);
		Entity[] results = (Entity[])methodObject.invokeServiceMethod();
		return results;
	}
	
	/* *******************************************************
	 * Deprecated API, do not call.
	 * *******************************************************/
	@WebMethod
	@WebResult(name = "return")
	@Deprecated
	public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs)
		throws EspException, RemoteException
	{
		// Routed through AddAccessControlsMethodImpl like the live operations, returning the
		// entity facade's AccessControl[] cast back from the raw result.
		ServiceMethod methodObject = new AddAccessControlsMethodImpl(creds, acs, "addAccessControls");
		return (AccessControl[])methodObject.invokeServiceMethod();
	}
	
	/* *******************************************************
	 * Deprecated API, do not call.
	 * *******************************************************/
	@WebMethod
	@Deprecated
	public void deleteAccessControls(Credentials creds, String[] acGUIDs)
		throws EspException, RemoteException
	{
		ServiceMethod methodObject = new DeleteAccessControlsMethodImpl(creds, acGUIDs, "deleteAccessControls");
		methodObject.invokeServiceMethod();
	}
	
	/* *******************************************************
	 * Deprecated API, do not call.
	 * *******************************************************/
	@WebMethod
	@Deprecated
	public void updateAccessControls(Credentials creds, AccessControl[] acs)
		throws EspException, RemoteException
	{
		ServiceMethod methodObject = new UpdateAccessControlsMethodImpl(creds, acs, "updateAccessControls");
		methodObject.invokeServiceMethod();
	}
	
	@WebMethod
	@WebResult(name = "return")
	public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions)
		throws EspException, RemoteException 
	{
		// Unlike the add, delete and update access-control operations above, this read is not
		// marked deprecated; the conditions array is its only input.
		ServiceMethod methodObject = new GetAccessControlsMethodImpl(creds, conditions, "getAccessControls");
		return (AccessControl[])methodObject.invokeServiceMethod();
	}
	
	/**
	 * Binds the generic types to IdentityMapping[] on both sides, so createIdentityMappings gets a
	 * typed result without a cast.
	 */
	protected class CreateIdentityMappingsMethodImpl extends ServiceMethod<IdentityMapping[], IdentityMapping[]>
	{
		public CreateIdentityMappingsMethodImpl(Credentials creds, IdentityMapping[] mappings, String msg)
		{
			super(creds, mappings, msg);
		}
		
		public IdentityMapping[] doIt() throws Exception
		{
			IdentityMapping[] mappings = (IdentityMapping[])inputObject;
			// Returns the system facade's array as the method's result; the credentials go first,
			// as in most system facade calls here.
			return ServiceLocator.getSystemFacade().createIdentityMappings(creds, mappings);
		}
	}
	
	
	@WebMethod
	@WebResult(name = "return")
	public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings)
		throws EspException, RemoteException
	{
		// The variable has the concrete subclass type, so invokeServiceMethod already returns
		// IdentityMapping[].
		CreateIdentityMappingsMethodImpl impl = 
			new CreateIdentityMappingsMethodImpl(creds, mappings, "createIdentityMappings");
		return impl.invokeServiceMethod();
	}

	/**
	 * Takes a service description and returns the one the system facade hands back from
	 * createIdentityService.
	 */
	protected class CreateIdentityServiceMethodImpl 
		extends ServiceMethod<IdentityServiceDescription, IdentityServiceDescription>
	{
		public CreateIdentityServiceMethodImpl(Credentials creds, IdentityServiceDescription input, String msg)
		{
			super(creds, input, msg);
		}
		
		public IdentityServiceDescription doIt() throws Exception
		{
			IdentityServiceDescription service = (IdentityServiceDescription)inputObject;
			return ServiceLocator.getSystemFacade().createIdentityService(creds, service);
		}
	}
	
	@WebMethod
	@WebResult(name = "return")
	public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service)
		throws EspException, RemoteException
	{
		CreateIdentityServiceMethodImpl impl = 
			new CreateIdentityServiceMethodImpl(creds, service, "createIdentityService");
		IdentityServiceDescription ret = impl.invokeServiceMethod();
		return ret;
	}

	/**
	 * Declares Object as its result type because the operation produces no value for the caller.
	 */
	protected class DeleteIdentityMappingsMethodImpl extends ServiceMethod<String[], Object>
	{
		public DeleteIdentityMappingsMethodImpl(Credentials creds, String[] mappingUuids, String msg)
		{
			super(creds, mappingUuids, msg);
		}
		
		public Object doIt() throws Exception
		{
			String[] mappingUuids = (String[])inputObject;
			ServiceLocator.getSystemFacade().deleteIdentityMappings(creds, mappingUuids);
			// The null return carries no meaning; deleteIdentityMappings ignores it.
			return null;
		}
	}
	
	@WebMethod
	public void deleteIdentityMappings(Credentials creds, String[] mappingUuids)
		throws EspException, RemoteException
	{
		DeleteIdentityMappingsMethodImpl impl = 
			new DeleteIdentityMappingsMethodImpl(creds, mappingUuids, "deleteIdentityMappings");
		impl.invokeServiceMethod();
	}
	
	/**
	 * Carries a single service UUID string as its input.
	 */
	protected class DeleteIdentityServiceMethodImpl extends ServiceMethod<String, Object>
	{
		public DeleteIdentityServiceMethodImpl(Credentials creds, String serviceUuid, String msg)
		{
			super(creds, serviceUuid, msg);
		}
		public Object doIt() throws Exception
		{
			String serviceUuid = (String)inputObject;
			ServiceLocator.getSystemFacade().deleteIdentityService(creds, serviceUuid);
			// Returns null for the same reason as DeleteIdentityMappingsMethodImpl.
			return null;
		}
	}
	
	@WebMethod
	public void deleteIdentityService(Credentials creds, String serviceUuid)
		throws EspException, RemoteException
	{
		DeleteIdentityServiceMethodImpl method = 
			new DeleteIdentityServiceMethodImpl(creds, serviceUuid, "deleteIdentityService");
		method.invokeServiceMethod();
	}

	/**
	 * Looks up mappings by one service UUID and returns them typed as IdentityMapping[].
	 */
	protected class GetIdentityMappingsForServiceMethodImpl 
		extends ServiceMethod<String, IdentityMapping[]>
	{
		public GetIdentityMappingsForServiceMethodImpl(Credentials creds, String serviceUuid, String msg)
		{
			super(creds, serviceUuid, msg);
		}
		public IdentityMapping[] doIt() throws Exception
		{
			String serviceUuid = (String)inputObject;
			// The service UUID string is forwarded to the system facade without any check in this
			// class.
			return ServiceLocator.getSystemFacade().getIdentityMappingsForService(creds, serviceUuid);
		}
	}
	
	@WebMethod
	@WebResult(name = "return")
	public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid)
		throws EspException, RemoteException 
	{
		GetIdentityMappingsForServiceMethodImpl impl = 
			new GetIdentityMappingsForServiceMethodImpl(creds, serviceUuid, "getIdentityMappingsForService");
		return (IdentityMapping[])impl.invokeServiceMethod();
	}

	/**
	 * The input type is Object and the constructor passes null, since the lookup depends only on
	 * the credentials.
	 */
	protected class GetIdentityServiceDescriptionMethodImpl 
		extends ServiceMethod<Object, IdentityServiceDescription[]>
	{
		public GetIdentityServiceDescriptionMethodImpl(Credentials creds, String msg)
		{
			super(creds, null, msg);
		}
		
		public IdentityServiceDescription[] doIt() throws Exception
		{
			// Reads nothing from inputObject; the credentials alone select what the system facade
			// returns.
			return ServiceLocator.getSystemFacade().getIdentityServiceDescription(creds);
		}
	}
	
	@WebMethod
	@WebResult(name = "return")
	public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) 
		throws EspException, RemoteException
	{
		GetIdentityServiceDescriptionMethodImpl impl = 
			new GetIdentityServiceDescriptionMethodImpl(creds, "getIdentityServiceDescription");
		IdentityServiceDescription[] idsvc = 
			(IdentityServiceDescription[])impl.invokeServiceMethod();
		return idsvc;
	}
	
	/**
	 * Receives a three-slot Object[] that queryIdentityService builds, so its slot order must stay
	 * in step with that method.
	 */
	protected class QueryIdentityServiceMethodImpl 
		extends ServiceMethod<Object[], IdentityServiceQueryResult>
	{
		public QueryIdentityServiceMethodImpl(Credentials creds, Object[] params, String msg)
		{
			super(creds, params, msg);
		}
		
		public IdentityServiceQueryResult doIt() throws Exception
		{
			Object[] params = (Object[])inputObject;
			// Slot 0 is the service description, slot 1 the search criteria, slot 2 the names of
			// attributes to restrict the result to.
			IdentityServiceDescription service = (IdentityServiceDescription)params[0];
			Attribute[] searchCriteria = (Attribute[])params[1];
			String[] restrictAttrs = (String[])params[2];
			return ServiceLocator.getSystemFacade().queryIdentityService(
				creds, service, searchCriteria, restrictAttrs);
		}
	}

	@WebMethod
	@WebResult(name = "return")
	public IdentityServiceQueryResult queryIdentityService(
			Credentials creds, IdentityServiceDescription service, 
			Attribute[] searchCriteria, String[] restrictAttrs) 
		throws EspException, RemoteException 
	{
		// Slot order service, searchCriteria, restrictAttrs must match the indexes read in
		// QueryIdentityServiceMethodImpl.doIt.
		Object[] inputs = new Object[]{service, searchCriteria, restrictAttrs};
		QueryIdentityServiceMethodImpl impl = 
			new QueryIdentityServiceMethodImpl(creds, inputs, "queryIdentityService");
		return impl.invokeServiceMethod();
	}
	
	/**
	 * Updates one mapping per call, taking a single IdentityMapping rather than an array.
	 */
	protected class UpdateIdentityMappingMethodImpl extends ServiceMethod<IdentityMapping, Object>
	{
		public UpdateIdentityMappingMethodImpl(Credentials creds, IdentityMapping input, String msg)
		{
			super(creds, input, msg);
		}
		
		public Object doIt() throws Exception
		{
			IdentityMapping mapping = (IdentityMapping)inputObject;
			ServiceLocator.getSystemFacade().updateIdentityMapping(creds, mapping);
			return null;
		}
	}
	
	@WebMethod
	public void updateIdentityMapping(Credentials creds, IdentityMapping mapping)
		throws EspException, RemoteException 
	{
		UpdateIdentityMappingMethodImpl impl = 
			new UpdateIdentityMappingMethodImpl(creds, mapping, "updateIdentityMapping");
		impl.invokeServiceMethod();
	}

	/**
	 * Updates one service description per call and yields no value.
	 */
	protected class UpdateIdentityServiceMethodImpl 
		extends ServiceMethod<IdentityServiceDescription, Object>
	{
		public UpdateIdentityServiceMethodImpl(
				Credentials creds, IdentityServiceDescription service, String msg)
		{
			super(creds, service, msg);
		}
		
		public Object doIt() throws Exception
		{
			IdentityServiceDescription service = (IdentityServiceDescription)inputObject;
			ServiceLocator.getSystemFacade().updateIdentityService(creds, service);
			return null;
		}
	}
	
	@WebMethod
	public void updateIdentityService(Credentials creds, IdentityServiceDescription service)
		throws EspException, RemoteException 
	{
		UpdateIdentityServiceMethodImpl impl = 
			new UpdateIdentityServiceMethodImpl(creds, service, "updateIdentityService");
		impl.invokeServiceMethod();
	}

	@WebMethod
	@Deprecated
	public void addEvents(Credentials creds, Event[] events, Long referenceTime)
			throws EspException, RemoteException 
	{
		// The reference time does not fit the base class's single input slot, so
		// AddEventsMethodImpl takes it as an extra constructor argument and keeps it in its own
		// field.
		ServiceMethod methodObject = new AddEventsMethodImpl(creds, events, referenceTime, "deleteEntities");
		methodObject.invokeServiceMethod();
	}

	@WebMethod
	@Deprecated
	public void regenerateReport(Credentials creds, String reportName) 
		throws EspException, RemoteException 
	{
		// The report name is the only input and is forwarded unchanged.
		ServiceMethod methodObject = new RegenerateReportMethodImpl(creds, reportName, "regenerateReport");
		methodObject.invokeServiceMethod();
	}

	@WebMethod
	public Entity generateReport(Credentials creds, ReportConfiguration config)
		throws EspException, RemoteException 
	{
		// GenerateReportMethodImpl binds Entity as its result type, so the returned report entity
		// needs no cast.
		GenerateReportMethodImpl impl = new GenerateReportMethodImpl(creds, config, "generateReport");
		return impl.invokeServiceMethod();
	}

	@WebMethod
	@WebResult(name = "return")
	@Deprecated
	public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service)
		throws EspException, RemoteException
	{
		// The typed inner class lets invokeServiceMethod return Entity[] directly.
		UpdateWorkgroupsFromMappingsImpl impl = 
			new UpdateWorkgroupsFromMappingsImpl(creds, service, "updateWorkgroupsFromMappings");
		return impl.invokeServiceMethod();
	}

	protected class UpdateWorkgroupsFromMappingsImpl
		extends ServiceMethod<IdentityServiceDescription, Entity[]>
	{
		public UpdateWorkgroupsFromMappingsImpl(
				Credentials creds, IdentityServiceDescription idservice, String msg)
		{
			super(creds, idservice, msg);
		}
		
		/**
		 * Passes the service description to the system facade and returns the entities it reports.
		 */
		public Entity[] doIt() throws Exception
		{
			IdentityServiceDescription service = (IdentityServiceDescription)inputObject;			
			return ServiceLocator.getSystemFacade().updateWorkgroupsFromMappings(creds, service);
		}
	}
	
	protected class CheckUserNameImpl extends ServiceMethod<Object, String>
	{
		public CheckUserNameImpl(Credentials creds, Object inputObj, String msg)
		{
			super(creds, inputObj, msg);
		}
		
		public String doIt() throws Exception
		{
			// Only the credentials are passed to the system facade, which produces the returned
			// String.
			return ServiceLocator.getSystemFacade().checkUserName(creds);
		}
	}
	
	@WebMethod
	@WebResult(name = "return")
	public String checkUserName(Credentials creds)
		throws EspException, RemoteException 
	{
		// Passes null as the input, because the system facade call needs only the credentials.
		CheckUserNameImpl impl = new CheckUserNameImpl(creds, null, "checkUserName");
		return impl.invokeServiceMethod();
	}

	/**
	 * Its doIt is the only call in this class to the domain facade.
	 */
	protected class GetDomainsMethodImpl extends ServiceMethod<String[], Collection<Domain>>
	{
		public GetDomainsMethodImpl(Credentials creds, String[] names, String msg)
		{
			super(creds, names, msg);
		}
		
		public Collection<Domain> doIt() throws Exception
		{
			String[] names = (String[])inputObject;
			// The domain facade takes names first and creds last; a null names array is passed
			// through as null.
			return ServiceLocator.getDomainFacade().getDomains(names, creds);
		}
	}
	
	/**
	 * Adds the entities and hands back the collection the entity facade returns, which addEntities
	 * converts to an array.
	 */
	protected class AddEntitiesMethodImpl extends ServiceMethod<Entity[], Collection<Entity>>
	{
		public AddEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}
		
		public Collection<Entity> doIt() throws Exception
		{
			// Arrays.asList wraps the array without copying, giving the facade a fixed-size list
			// backed by the request's array. A null array makes Arrays.asList throw
			// NullPointerException before the facade is reached.
			Collection<Entity> ents = Arrays.asList((Entity[])inputObject);
			return ServiceLocator.getEntityFacade().addEntities(ents, creds);
		}
	}
	
	protected class DeleteEntitiesMethodImpl extends ServiceMethod<Entity[], Object>
	{
		public DeleteEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}
		
		public Object doIt() throws Exception
		{
			// Same list view as in AddEntitiesMethodImpl.doIt, with the same failure on a null
			// array.
			Collection<Entity> ents = Arrays.asList((Entity[])inputObject);
			ServiceLocator.getEntityFacade().deleteEntities(ents, creds);
			return null;
		}
	}
	
	protected class DeleteAttributesFromEntitiesMethodImpl extends ServiceMethod<Entity[], Attribute[]>
	{
		public DeleteAttributesFromEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}
		
		public Attribute[] doIt() throws Exception
		{
			// Wraps the array as in AddEntitiesMethodImpl and returns the facade's Attribute[] for
			// both delete variants.
			Collection<Entity> ents = Arrays.asList((Entity[])inputObject);
			return ServiceLocator.getEntityFacade().deleteAttributesFromEntities(ents, creds);
		}
	}
	
	protected class UpdateEntitiesMethodImpl extends ServiceMethod<Entity[], Attribute[]>
	{
		public UpdateEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}
		
		public Attribute[] doIt() throws Exception
		{
			Collection<Entity> ents = Arrays.asList((Entity[])inputObject);
			// The array is returned to whichever web method invoked this object; updateEntities
			// drops it, updateEntitiesEx passes it on.
			Attribute[] errs = ServiceLocator.getEntityFacade().updateEntities(ents, creds);
			return errs;
		}
	}
	
	protected class GetCascadedPermissionSetMethodImpl extends ServiceMethod<String, Entity>
	{
		public GetCascadedPermissionSetMethodImpl(Credentials creds, String permSetDefname, String msg)
		{
			super(creds, permSetDefname, msg);
		}
		
		public Entity doIt() throws Exception
		{
			String permSetDefname = (String)inputObject;
			// The entity facade takes the name first and creds last.
			return ServiceLocator.getEntityFacade().getCascadedPermissionSet(permSetDefname, creds);
		}
	}
	
	protected class GetChangesMethodImpl extends ServiceMethod<Attribute[], Change[]>
	{
		public GetChangesMethodImpl(Credentials creds, Attribute[] options, String msg)
		{
			super(creds, options, msg);
		}
		
		public Change[] doIt() throws Exception
		{
			Attribute[] options = (Attribute[])inputObject;
			// The options come first and creds last in this system facade call.
			return ServiceLocator.getSystemFacade().getChanges(options, creds);
		}
	}
	
	protected class DeleteChangesMethodImpl extends ServiceMethod<Attribute[], Object>
	{
		public DeleteChangesMethodImpl(Credentials creds, Attribute[] options, String msg)
		{
			super(creds, options, msg);
		}
		
		public Object doIt() throws Exception
		{
			Attribute[] options = (Attribute[])inputObject;
			// Same argument order as getChanges: options first, then creds.
			ServiceLocator.getSystemFacade().deleteChanges(options, creds);
			return null;
		}
	}
	
	protected class CleanDatabaseMethodImpl extends ServiceMethod<Object, Object>
	{
		public CleanDatabaseMethodImpl(Credentials creds, String msg)
		{
			super(creds, null, msg);
		}
		
		public Object doIt() throws Exception
		{
			// Only the credentials are forwarded; the input slot was set to null by the
			// constructor.
			ServiceLocator.getSystemFacade().cleanDatabase(creds);
			return null;
		}
	}
	
	protected class SeatCountMethodImpl extends ServiceMethod<Object, Integer>
	{
		public SeatCountMethodImpl(Credentials creds, String msg)
		{
			super(creds, null, msg);
		}
		
		public Integer doIt() throws Exception
		{
			// The Integer from the system facade is returned boxed, unchanged.
			return ServiceLocator.getSystemFacade().seatCount(creds);
		}
	}
	
	protected class GetServerInfoMethodImpl extends ServiceMethod<Object, Collection<Attribute>>
	{
		public GetServerInfoMethodImpl(Credentials creds, String msg)
		{
			super(creds, null, msg);
		}
		
		public Collection<Attribute> doIt() throws Exception
		{
			// Returns a collection rather than an array; getServerInfo does the conversion.
			return ServiceLocator.getSystemFacade().getServerInfo(creds);
		}
	}
	
	protected class PrepareToAddAssetsMethodImpl extends ServiceMethod<Entity[], Collection<Entity>>
	{
		public PrepareToAddAssetsMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}
		
		public Collection<Entity> doIt() throws Exception
		{
			// Same list view over the request array as in AddEntitiesMethodImpl.doIt.
			Collection<Entity> ents = Arrays.asList((Entity[])inputObject);
			return ServiceLocator.getEntityFacade().prepareToAddAssets(ents, creds);
		}
	}
	
	protected class AbortAddAssetsMethodImpl extends ServiceMethod<Entity[], Object>
	{
		public AbortAddAssetsMethodImpl(Credentials creds, Entity[] entities, String msg)
		{
			super(creds, entities, msg);
		}
		
		public Object doIt() throws Exception
		{
			// Wraps the array in the same way as PrepareToAddAssetsMethodImpl before asking the
			// facade to abort.
			Collection<Entity> input = Arrays.asList((Entity[])inputObject);
			ServiceLocator.getEntityFacade().abortAddAssets(input, creds);
			return null;
		}
	}
	
	protected class LoginMethodImpl extends ServiceMethod<LoginSession, String>
	{
		public LoginMethodImpl(Credentials creds, LoginSession clientInfo, String msg)
		{
			super(creds, clientInfo, msg);
		}
		
		public String doIt() throws Exception
		{
			// The LoginSession is cast from inputObject inline and passed after the credentials.
			return ServiceLocator.getSystemFacade().login(creds, (LoginSession)inputObject);
		}
	} 

	protected class LogoutMethodImpl extends ServiceMethod<Object, Object>
	{
		public LogoutMethodImpl(Credentials creds, String msg)
		{
			super(creds, null, msg);
		}
		
		public Object doIt() throws Exception
		{
			// No input is read; the credentials alone identify the session to end.
			ServiceLocator.getSystemFacade().logout(creds);
			return null;
		}
	} 
	
	protected class ForceLogoutsMethodImpl extends ServiceMethod<String[], Object>
	{
		public ForceLogoutsMethodImpl(Credentials creds, String[] loginUUIDs, String msg)
		{
			super(creds, loginUUIDs, msg);
		}
		
		public Object doIt() throws Exception
		{
			// The UUID array is cast inline and forwarded after the credentials.
			ServiceLocator.getSystemFacade().forceLogouts(creds, (String[])inputObject);
			return null;
		}
	}
	
	protected class GetLoginSessionsMethodImpl extends ServiceMethod<Attribute[], LoginSession[]>
	{
		public GetLoginSessionsMethodImpl(Credentials creds, Attribute[] matchCriteria, String msg)
		{
			super(creds, matchCriteria, msg);
		}
		
		public LoginSession[] doIt() throws Exception
		{
			// The match criteria are cast inline and passed after the credentials.
			return ServiceLocator.getSystemFacade().getLoginSessions(creds, (Attribute[])inputObject);
		}
	}
	
	protected class QueryForEntitiesMethodImpl extends ServiceMethod<Object[], Entity[]>
	{
		/**
		 * The parameter named inputObject shadows the inherited field inside this constructor
		 * only; doIt reads the inherited field.
		 */
		public QueryForEntitiesMethodImpl(Credentials creds, Object[] inputObject, String msg)
		{
			super(creds, inputObject, msg);
		}
		
		public Entity[] doIt() throws Exception
		{
			QueryTerm qt =(QueryTerm)((Object[])inputObject)[0];
			// Validation runs after slot 0 is read and before the other slots are cast, so a term
			// that makes check throw ends the call before the entity facade is reached.
			QueryTermValidator.check(qt);
			Entity returnTemplate = (Entity)((Object[])inputObject)[1];
			// Slot 2 holds the options, following the layout built in queryForEntities.
			Attribute[] options = (Attribute[])((Object[])inputObject)[2];
			return ServiceLocator.getEntityFacade().queryForEntities(creds, qt, returnTemplate, options);
		}
	}
	
	protected class QueryForGuidsMethodImpl extends ServiceMethod<Object[], String[]>
	{
		public QueryForGuidsMethodImpl(Credentials creds, Object[] inputObject, String msg)
		{
			super(creds, inputObject, msg);
		}
		
		public String[] doIt() throws Exception
		{
			QueryTerm qt =(QueryTerm)((Object[])inputObject)[0];
			// Same validation point as in QueryForEntitiesMethodImpl; slot 1 here holds the
			// options because this layout has no return template.
			QueryTermValidator.check(qt);
			Attribute[] options = (Attribute[])((Object[])inputObject)[1];
			return ServiceLocator.getEntityFacade().queryForGuids(creds, qt, options);
		}
	}

	protected class QueryForCountMethodImpl extends ServiceMethod<Object[], Long>
	{
		public QueryForCountMethodImpl(Credentials creds, Object[] inputObject, String msg)
		{
			super(creds, inputObject, msg);
		}
		
		public Long doIt() throws Exception
		{
			QueryTerm qt =(QueryTerm)((Object[])inputObject)[0];
			// Validated like the other term-based queries before the options in slot 1 are read.
			QueryTermValidator.check(qt);
			Attribute[] options = (Attribute[])((Object[])inputObject)[1];
			return ServiceLocator.getEntityFacade().queryForCount(creds, qt, options);
		}
	}
	
	protected class QueryByExampleMethodImpl extends ServiceMethod<Object[], Entity[]>
	{
		public QueryByExampleMethodImpl(Credentials creds, Object[] inputObject, String msg)
		{
			super(creds, inputObject, msg);
		}
		
		public Entity[] doIt() throws Exception
		{
			// Query-by-example carries no QueryTerm, so instead of QueryTermValidator this method
			// bounds the lengths of the template's attribute values.
			Entity matchTemplate = (Entity)((Object[])inputObject)[0];
			Entity returnTemplate = (Entity)((Object[])inputObject)[1];
			// matchTemplate must be non-null, since its attributes are read before any other
			// check.
			Attribute[] attrs = matchTemplate.getAttributes();
			// A template with a null attribute array skips the length check and goes straight to
			// the facade.
			if (attrs != null) {
	            for (int i=0; i<attrs.length; i++) {
	            	// Every attribute and its value must be non-null, since length() is called on
	            	// each. The limit is inclusive: a 1024-character value passes, while a
	            	// 1025-character one throws IllegalQuerySyntaxException.
	            	if (attrs[i].getValue().length() > 1024) {
	            		throw new IllegalQuerySyntaxException("Attribute values in match template cannot exceed 1024 characters.");
	            	}
	            }
			}
			// The options are read only after every value has passed the length check.
			Attribute[] options = (Attribute[])((Object[])inputObject)[2];
			return ServiceLocator.getEntityFacade().queryByExample(creds, matchTemplate, returnTemplate, options);
		}		
	}

	protected class AddAccessControlsMethodImpl extends ServiceMethod<AccessControl[], AccessControl[]>
	{
		public AddAccessControlsMethodImpl(Credentials creds, AccessControl[] acs, String msg)
		{
			super(creds, acs, msg);
		}
		
		public AccessControl[] doIt() throws Exception
		{
			AccessControl[] acs = (AccessControl[])inputObject;
			// The entity facade takes creds first here, unlike its entity-list calls, which take
			// them last.
			return ServiceLocator.getEntityFacade().addAccessControls(creds, acs);
		}
	}
	
	protected class DeleteAccessControlsMethodImpl extends ServiceMethod<String[], Object>
	{
		public DeleteAccessControlsMethodImpl(Credentials creds, String[] acGUIDs, String msg)
		{
			super(creds, acGUIDs, msg);
		}
		
		public Object doIt() throws Exception
		{
			String[] acGUIDs = (String[])inputObject;
			// The GUID strings are forwarded as given, after the credentials.
			ServiceLocator.getEntityFacade().deleteAccessControls(creds, acGUIDs);
			return null;
		}
	}
	
	protected class UpdateAccessControlsMethodImpl extends ServiceMethod<AccessControl[], Object>
	{
		public UpdateAccessControlsMethodImpl(Credentials creds, AccessControl[] acs, String msg)
		{
			super(creds, acs, msg);
		}
		
		public Object doIt() throws Exception
		{
			AccessControl[] acs = (AccessControl[])inputObject;
			// Yields no value; the update's only visible outcome is whether it throws.
			ServiceLocator.getEntityFacade().updateAccessControls(creds, acs);
			return null;
		}
	}
	
	protected class GetAccessControlsMethodImpl extends ServiceMethod<Attribute[], AccessControl[]>
	{
		public GetAccessControlsMethodImpl(Credentials creds, Attribute[] conditions, String msg)
		{
			super(creds, conditions, msg);
		}
		
		public AccessControl[] doIt() throws Exception
		{
			Attribute[] conditions = (Attribute[])inputObject;
			// Returns the facade's array unchanged; the conditions were the only input.
			return ServiceLocator.getEntityFacade().getAccessControls(creds, conditions);
		}
	}
	
	protected class ChangePasswordMethodImpl extends ServiceMethod<String, Object>
	{
	  public ChangePasswordMethodImpl(Credentials creds, String hashedPassword, String msg)
	  {
	    super(creds, hashedPassword, msg);
	  }
	  
	  public Object doIt() throws Exception
	  {
	    String hashedPassword = (String)inputObject;
	    // The string from the request reaches the system facade exactly as received.
	    ServiceLocator.getSystemFacade().changePassword(creds, hashedPassword);
	    return null;
	  }
	}
	
	/**
	 * Extends the raw ServiceMethod, so doIt returns Object and inputObject carries no generic
	 * type.
	 */
	protected class AddEventsMethodImpl extends ServiceMethod
	{
		/**
		 * Holds the second request value that the base class has no slot for; set once in the
		 * constructor and read in doIt.
		 */
		private Long referenceTime;
		public AddEventsMethodImpl(Credentials creds, Event[] events, Long referenceTime, String msg)
		{
			super(creds, events, msg);
			this.referenceTime = referenceTime;
		}
		
		public Object doIt() throws Exception
		{
			Event[] events = (Event[])inputObject;
			// referenceTime is a boxed Long, so a null from the request is forwarded as null.
			ServiceLocator.getSystemFacade().addEvents(creds, events, referenceTime);
			return null;
		}
	}
	
	/**
	 * Also extends the raw ServiceMethod; the report name travels as the untyped input object.
	 */
	protected class RegenerateReportMethodImpl extends ServiceMethod
	{
		public RegenerateReportMethodImpl(Credentials creds, String reportName, String msg)
		{
			super(creds, reportName, msg);
		}
		
		public Object doIt() throws Exception
		{
			String reportName = (String)inputObject;
			ServiceLocator.getSystemFacade().regenerateReport(creds, reportName);
			return null;
		}
	}
	
	protected class GenerateReportMethodImpl extends ServiceMethod<ReportConfiguration, Entity>
	{
		public GenerateReportMethodImpl(Credentials creds, ReportConfiguration config, String msg)
		{
			super(creds, config, msg);
		}
		
		public Entity doIt() throws Exception
		{
			ReportConfiguration config = (ReportConfiguration)inputObject;
			// Returns the Entity the system facade builds from the configuration.
			return ServiceLocator.getSystemFacade().generateReport(creds, config);
		}
	}

	@WebMethod
	@WebResult(name = "return")
	public void handleLDAPObjectChanges(Credentials credentials, Entity[] objectsChanged) throws RemoteException, EspException
	{
		// Builds and invokes the method object in one expression and discards its result, since
		// the operation is void.
		new HandleLDAPObjectChangesMethodImpl(credentials, objectsChanged, "handleLDAPObjectChanges").invokeServiceMethod();
	}
	
	protected class HandleLDAPObjectChangesMethodImpl extends ServiceMethod<Entity[], Object>
	{
		public HandleLDAPObjectChangesMethodImpl(Credentials creds, Entity[] objectsChanged, String msg)
		{
			super(creds, objectsChanged, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			Entity[] objectsChanged = (Entity[]) inputObject;
			// The changed objects are forwarded as an array, not wrapped in a list like the entity
			// facade calls.
			ServiceLocator.getSystemFacade().handleLDAPObjectChanges(creds, objectsChanged);
			return null;
		}
	}

	protected class SynchronizeIdentityMappingsMethodImpl extends ServiceMethod<Object[], Object>
	{
		public SynchronizeIdentityMappingsMethodImpl(Credentials creds, Object[] params, String msg)
		{
			super(creds, params, msg);
		}

		@Override
		public Object doIt() throws Exception
		{
			Object[] params = (Object[]) inputObject;
			// synchronizeIdentityMappings always builds a two-slot array, so the exception is
			// raised only when another caller supplies a null array or one of a different length;
			// the slot values themselves may be null.
			if(params != null && params.length == 2)
			{
				String[] mappingUuids = (String[])params[0];
				Attribute[] options = (Attribute[])params[1];
				// Slot 0 is the mapping UUIDs and slot 1 the options, in the order
				// synchronizeIdentityMappings stores them.
				ServiceLocator.getSystemFacade().synchronizeIdentityMappings(creds, mappingUuids, options);
			}
			else
				throw new IllegalArgumentException(
					"Both mappings and options parameters must be supplied, " +
					"even if they are null.");
			return null;
		}
	}

	@WebMethod
	@WebResult(name = "return")
	public void synchronizeIdentityMappings(
		Credentials credentials, String[] mappingUuids, Attribute[] options) 
			throws EspException, RemoteException
	{
		// Always two slots, even when both arguments are null, which is the shape
		// SynchronizeIdentityMappingsMethodImpl.doIt requires.
		Object[] params = new Object[]{mappingUuids, options};
		new SynchronizeIdentityMappingsMethodImpl(credentials, params, "synchronizeIdentityMappings").invokeServiceMethod();
	}
	
	protected class CreateAssetsWithDataMethodImpl extends ServiceMethod<Entity[], Entity[]>
	{
		public CreateAssetsWithDataMethodImpl(Credentials creds, Entity[] assets, String msg)
		{
			super(creds, assets, msg);
		}
		@Override
		public Entity[] doIt() throws Exception
		{
			// Same list view over the request array as in AddEntitiesMethodImpl.doIt.
			Collection<Entity> assetCollection = Arrays.asList( (Entity[]) inputObject);
			Collection<Entity> resultCollection = ServiceLocator.getEntityFacade().createAssetsWithData(assetCollection, creds);
			// A null collection from the facade leaves results null, so the caller gets null, not
			// an empty array.
			Entity[] results = null;
			if (resultCollection != null) {
				// toArray with a zero-length array lets the collection allocate one of the right
				// size; four entities give an Entity[4].
				results = resultCollection.toArray(new Entity[0]);
			}
			return results;
		}		
	}

	@WebMethod
	@WebResult(name = "return")
	public Entity[] createAssetsWithData(Credentials creds, Entity[] entities) throws EspException, RemoteException
	{
		// The typed inner class returns Entity[] directly, so this method does no collection
		// conversion of its own.
		CreateAssetsWithDataMethodImpl impl = new CreateAssetsWithDataMethodImpl(creds, entities, "createAssetsWithData");
		return impl.invokeServiceMethod();
	}
}

/*
 * Publishes font, license-seat, workgroup, set, user, group and role operations as an RPC-style
 * SOAP web service, and forwards each one to one of two remote EJB facades. Each web method builds
 * a small ServiceMethod subclass holding the caller's credentials, the inputs and an operation
 * name, then calls invokeServiceMethod on it. The facade call itself lives in each subclass's
 * doIt, which looks up a new facade through JNDI every time and passes the inputs straight
 * through. Where the facade returns a List or Set, the web method turns it into an array before
 * returning it, so SOAP clients see array results. Apart from the two JNDI names, the class keeps
 * no state shared between calls.
 */
package dalveza.font.service;

import dalveza.esp.core.service.CoreServiceImpl;
import dalveza.esp.core.service.ServiceMethod;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.font.ejb.FontFacadeHome;
import dalveza.font.ejb.FontFacadeRemote;
import dalveza.font.ejb.UMAFacadeHome;
import dalveza.font.ejb.UMAFacadeRemote;
import dalveza.font.user.Group;
import dalveza.font.user.Role;
import dalveza.font.user.User;
import dalveza.font.user.UserInGroupInfo;
import dalveza.font.user.UserInGroupInfo2;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

@WebService(targetNamespace="http://vendor.example/service/font", name="Font")
@SOAPBinding(style=SOAPBinding.Style.RPC)
public class FontSEI extends CoreServiceImpl
{
	/**
	 * The java:comp/env prefix makes this name resolve in the component's own JNDI environment, so
	 * the deployment must declare a matching EJB reference. getFontFacade uses it for every font,
	 * license and set operation.
	 */
	private static final String FONT_FACADE_JNDI_KEY = "java:comp/env/ejb/FontFacade";
	/**
	 * Name looked up by getUMAFacade, which every user, group and role operation uses; it follows
	 * the same component-environment rule as the font facade name.
	 */
	private static final String UMA_FACADE_JNDI_KEY = "java:comp/env/ejb/UMAFacade";
	
	/**
	 * Returns whatever entities the font facade gives back for the added fonts, copied from its
	 * List into an array; an empty list becomes a zero-length array.
	 */
	@WebMethod(operationName="addFonts", action="urn:addFonts")
	@WebResult(name="return")
	public Entity[] addFonts(Credentials creds, Entity[] fontsAndData) throws EspException, RemoteException
	{
		// The whole array travels as the single input object; the subclass turns it into a List
		// only when it calls the facade.
		AddFontsServiceMethodImpl sMethod = new AddFontsServiceMethodImpl(creds, fontsAndData);
		List<Entity> result = sMethod.invokeServiceMethod();
		// Passing a zero-length array lets toArray allocate an array of the right runtime type and
		// size, here Entity[].
		return result.toArray(new Entity[0]);
	}

    /**
     * addOrDelete is an unchecked string handed to the facade as is, so the facade alone decides
     * which values are accepted and what each one does.
     */
    @WebMethod(operationName="modifyFontLicenses", action="urn:modifyFontLicenses")
    @WebResult(name="return")
    public void modifyFontLicenses(Credentials creds, String[] fontGuids, String licenseGuid, 
    		String addOrDelete) throws EspException, RemoteException
    {
    	// The three inputs don't fit in one input object, so the subclass keeps them in its own
    	// fields and passes null as its input object.
    	ServiceMethod<Object, Object> serviceMethod = new
    		ModifyFontLicensesServiceMethodImpl(creds, fontGuids, licenseGuid, addOrDelete);
    	
    	
    	serviceMethod.invokeServiceMethod();
     }

	/**
	 * Returns nothing; any failure reaches the client only as the declared EspException or
	 * RemoteException.
	 */
	@WebMethod(operationName="relateFontsToWorkgroup", action="urn:relateFontsToWorkgroup")
	@WebResult(name="return")
	public void relateFontsToWorkgroup(Credentials creds, Entity[] fonts, Entity workgroupOrSet) 
		throws EspException, RemoteException
	{
		// workgroupOrSet is a single Entity, so the same call serves either kind of target, and
		// the facade tells them apart.
		RelateFontsToWorkgroupServiceMethodImpl sMethod = 
			new RelateFontsToWorkgroupServiceMethodImpl(creds, fonts, workgroupOrSet);
		sMethod.invokeServiceMethod();
	}

	/**
	 * deleteFromServer is a boxed Boolean and may arrive null from a SOAP client; it is forwarded
	 * without a default.
	 */
	@WebMethod(operationName="removeFontsFromWorkgroup", action="urn:removeFontsFromWorkgroup")
	@WebResult(name="return")
	public Entity[] removeFontsFromWorkgroup(Credentials creds, Entity[] fonts, Entity workgroupOrSet, 
			Boolean deleteFromServer) throws EspException, RemoteException
	{
		RemoveFontsFromWorkgroupServiceMethodImpl sMethod = 
			new RemoveFontsFromWorkgroupServiceMethodImpl(creds, fonts, workgroupOrSet, deleteFromServer);
		// The facade's List result is copied into an array; element order follows that list.
		List<Entity> result = sMethod.invokeServiceMethod();
		return result.toArray(new Entity[0]);
	}

	/**
	 * The facade returns a Set, so the order of the resulting array follows that set's iteration
	 * order, and duplicate entities appear at most once.
	 */
	@WebMethod(operationName="queryForFontFaces", action="urn:queryForFontFaces")
	@WebResult(name="return")
	public Entity[] queryForFontFaces(Credentials creds, String[] fontFaceUuids, String workgroupUuid) 
		throws EspException, RemoteException
	{
		QueryForFontFacesServiceMethodImpl sMethod = 
			new QueryForFontFacesServiceMethodImpl(creds, fontFaceUuids, workgroupUuid);
		Set<Entity> result = sMethod.invokeServiceMethod();
		
		return result.toArray(new Entity[0]);
	}
	
	/**
	 * The filter is a list of Attribute options forwarded unchanged; how they pick the compliance
	 * status is up to the facade.
	 */
	@WebMethod(operationName="queryForFontsByComplianceStatus", action="urn:queryForFontsByComplianceStatus")
	@WebResult(name="return")
	public Entity[] queryForFontsByComplianceStatus(Credentials creds,  Attribute[] options) 
		throws EspException, RemoteException
	{
		QueryForFontsByComplianceStatusMethodImpl sMethod = 
			new QueryForFontsByComplianceStatusMethodImpl(creds, options);
		// Typed as a plain Collection, so neither the order nor uniqueness of the results is fixed
		// at this layer.
		Collection<Entity> result = sMethod.invokeServiceMethod();
		return result.toArray(new Entity[0]);
	}
	
	/**
	 * Returns the Group object that the facade hands back, not the request object.
	 */
	@WebMethod(operationName="addGroup", action="urn:addGroup")
	@WebResult(name="return")
	public Group addGroup(Credentials creds,  Group group) 
		throws EspException, RemoteException
	{
		ServiceMethod<Group, Group> sMethod = new AddGroupServiceMethodImpl(creds, group);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="deleteGroup", action="urn:deleteGroup")
	public void deleteGroup(Credentials creds, Group group) throws EspException, RemoteException	{
		ServiceMethod<Group, Object> sMethod = new DeleteGroupServiceMethodImpl(creds, group);
		sMethod.invokeServiceMethod();
	}
	
	/**
	 * Null arrays from the client become empty sets, so the facade always gets two non-null sets.
	 */
	@WebMethod(operationName="updateGroup", action="urn:updateGroup")
	public void updateGroup(Credentials creds, Group group, UserInGroupInfo[] usersToAdd, String[] usersToRemove) throws EspException, RemoteException
	{
		// Copying into HashSets also drops duplicates: usersToRemove of {"a", "a", "b"} reaches
		// the facade as a set of two ids, and UserInGroupInfo duplicates fall together according
		// to that type's equals and hashCode.
		ServiceMethod<Object, Object> sMethod = new UpdateGroupServiceMethodImpl(creds, group, 
				usersToAdd == null ? new HashSet<UserInGroupInfo>() : new HashSet<UserInGroupInfo>(Arrays.asList(usersToAdd)),
				usersToRemove == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(usersToRemove)));
		sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="getGroups", action="urn:getGroups")
	@WebResult(name="return")
	public Group[] getGroups(Credentials creds) throws EspException, RemoteException
	{
		// The facade's List of groups becomes an array in list order.
		ServiceMethod<Object, List<Group>> sMethod = new GetGroupsServiceMethodImpl(creds);
		return sMethod.invokeServiceMethod().toArray(new Group[0]);
	}
	
	@WebMethod(operationName="getGroupsForUser", action="urn:getGroupsForUser")
	@WebResult(name="return")
	public UserInGroupInfo2[] getGroupsForUser(Credentials creds, String userGuid) throws EspException, RemoteException
	{
		// The facade already returns an array, so it is handed back without copying.
		ServiceMethod<String, UserInGroupInfo2[]> sMethod = new GetGroupsForUserMethodImpl(creds, userGuid);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="getUsersInGroup", action="urn:getUsersInGroup")
	@WebResult(name="return")
	public UserInGroupInfo[] getUsersInGroup(Credentials creds, String groupGuid) throws EspException, RemoteException
	{
		// The Set from the facade is copied into an array whose order follows the set's iteration
		// order.
		ServiceMethod<String, Set<UserInGroupInfo>> sMethod = new GetUsersInGroupServiceMethodImpl(creds, groupGuid);
		return sMethod.invokeServiceMethod().toArray(new UserInGroupInfo[0]);
	}
	
	@WebMethod(operationName="addRole", action="urn:addRole")
	@WebResult(name="return")
	public Role addRole(Credentials creds,  Role role) throws EspException, RemoteException
	{
		// As with addGroup, the caller receives the Role object the facade returns.
		ServiceMethod<Role, Role> sMethod = new AddRoleServiceMethodImpl(creds, role);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="deleteRole", action="urn:deleteRole")
	public void deleteRole(Credentials creds, Role role) throws EspException, RemoteException	{
		// Role deletion, update and listing follow the same single-input pattern through the
		// user-management facade.
		ServiceMethod<Role, Object> sMethod = new DeleteRoleServiceMethodImpl(creds, role);
		sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="updateRole", action="urn:updateRole")
	public void updateRole(Credentials creds, Role role) throws EspException, RemoteException	{
		ServiceMethod<Role, Object> sMethod = new UpdateRoleServiceMethodImpl(creds, role);
		sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="getRoles", action="urn:getRoles")
	@WebResult(name="return")
	public Role[] getRoles(Credentials creds) throws EspException, RemoteException
	{
		// The List of roles becomes an array in list order.
		ServiceMethod<Object, List<Role>> sMethod = new GetRolesServiceMethodImpl(creds);
		return sMethod.invokeServiceMethod().toArray(new Role[0]);
	}
	
	@WebMethod(operationName="addUser", action="urn:addUser")
	@WebResult(name="return")
	public User addUser(Credentials creds,  User user) throws EspException, RemoteException
	{
		// Returns the User object that the facade hands back after adding it.
		ServiceMethod<User, User> sMethod = new AddUserServiceMethodImpl(creds, user);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="deleteUser", action="urn:deleteUser")
	public void deleteUser(Credentials creds, User user) throws EspException, RemoteException	{
		ServiceMethod<User, Object> sMethod = new DeleteUserServiceMethodImpl(creds, user);
		sMethod.invokeServiceMethod();
	}
	
	/**
	 * The whole array goes to the facade in one call, instead of one deleteUser call per element.
	 */
	@WebMethod(operationName="deleteUsers", action="urn:deleteUsers")
	public void deleteUsers(Credentials creds, User[] users) throws EspException, RemoteException	{
		ServiceMethod<User[], Object> sMethod = new DeleteUsersServiceMethodImpl(creds, users);
		sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="updateUser", action="urn:updateUser")
	public void updateUser(Credentials creds, User user) throws EspException, RemoteException	{
		// updateUser and updateUserDetails call different facade methods with the same User
		// argument; which fields each one changes is decided there.
		ServiceMethod<User, Object> sMethod = new UpdateUserServiceMethodImpl(creds, user);
		sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="getUsers", action="urn:getUsers")
	@WebResult(name="return")
	public User[] getUsers(Credentials creds) throws EspException, RemoteException
	{
		// The List of users becomes an array in list order.
		ServiceMethod<Object, List<User>> sMethod = new GetUsersServiceMethodImpl(creds);
		return sMethod.invokeServiceMethod().toArray(new User[0]);
	}
	
	@WebMethod(operationName="getUserDetails", action="urn:getUserDetails")
	@WebResult(name="return")
	public User getUserDetails(Credentials creds, String userGuid) throws EspException, RemoteException
	{
		// Looks up one user by id string; a null or unknown id is handled by the facade.
		ServiceMethod<String, User> sMethod = new GetUserDetailsServiceMethodImpl(creds, userGuid);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="getDetailsForUsers", action="urn:getDetailsForUsers")
	@WebResult(name="return")
	public User[] getDetailsForUsers(Credentials creds, String[] userGuids) throws EspException, RemoteException
	{
		// The facade takes the whole id array and returns an array, which is passed through
		// unchanged.
		ServiceMethod<String[], User[]> sMethod = new GetDetailsForUsersServiceMethodImpl(creds, userGuids);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="updateUserDetails", action="urn:updateUserDetails")
	public void updateUserDetails(Credentials creds,  User user) throws EspException, RemoteException
	{
		ServiceMethod<User, Object> sMethod = new UpdateUserDetailsServiceMethodImpl(creds, user);
		sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="addSet", action="urn:addSet")
	@WebResult(name="return")
	public Entity addSet(Credentials creds, Entity set) throws EspException, RemoteException	{
		// Returns the Entity the facade hands back for the new set.
		ServiceMethod<Entity, Entity> sMethod = new AddSetServiceMethodImpl(creds, set);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="moveSets", action="urn:moveSets")
	@WebResult(name="return")
	public Entity[] moveSets(Credentials creds,  Entity[] sets, Entity parent) throws EspException, RemoteException
	{
		// Sets and parent go into fields rather than the single input object, which is null here.
		ServiceMethod<Object, Entity[]> sMethod = new MoveSetsServiceMethodImpl(creds, sets, parent);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="copySets", action="urn:copySets")
	@WebResult(name="return")
	public Entity[] copySets(Credentials creds,  Entity[] sets, Entity parent) throws EspException, RemoteException
	{
		// Built the same way as moveSets, but calls the facade's copySets; the returned entities
		// come straight from the facade.
		ServiceMethod<Object, Entity[]> sMethod = new CopySetsServiceMethodImpl(creds, sets, parent);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="changeSetType", action="urn:changeSetType")
	@WebResult(name="return")
	public Entity[] changeSetType(Credentials creds,  Entity set) throws EspException, RemoteException
	{
		// One set goes in, and an array of entities comes back from the facade.
		ServiceMethod<Entity, Entity[]> sMethod = new ChangeSetTypeServiceMethodImpl(creds, set);
		return sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="renameSet", action="urn:renameSet")
	@WebResult(name="return")
	public void renameSet(Credentials creds, Entity set) throws EspException, RemoteException
	{
		// Returns nothing, even though the operation has a @WebResult annotation.
		ServiceMethod<Entity, Object> sMethod = new RenameSetServiceMethodImpl(creds, set);
		sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="deleteSets", action="urn:deleteSets")
	@WebResult(name="return")
	public void deleteSets(Credentials creds,  Entity[] sets) throws EspException, RemoteException
	{
		// The whole array goes to the facade in one deleteSets call.
		ServiceMethod<Entity[], Object> sMethod = new DeleteSetsServiceMethodImpl(creds, sets);
		sMethod.invokeServiceMethod();
	}
	
	@WebMethod(operationName="consumeFontLicenseSeats", action="urn:consumeFontLicenseSeats")
	@WebResult(name="return")
	public String[] consumeFontLicenseSeats(Credentials creds,  String[] fontGuids) throws EspException, RemoteException
	{
		// Returns the string array the facade produces for the given font ids; its meaning is
		// defined by the facade.
		ServiceMethod<String[], String[]> method = new ConsumeFontLicenseSeatsMethodImpl(creds, fontGuids);
		return method.invokeServiceMethod();
	}
	
	/**
	 * Font ids travel as the input object, which doIt reads back through inputObject.
	 */
	protected class ConsumeFontLicenseSeatsMethodImpl extends ServiceMethod<String[], String[]>
	{
		public ConsumeFontLicenseSeatsMethodImpl(Credentials creds, String[] inputGuids)
		{
			super(creds, inputGuids, "consumeFontLicenseSeats");
		}
		
		/**
		 * creds and inputObject are not locals here; they resolve to fields set up by the super
		 * constructor call.
		 */
		public String[] doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			return fontFacade.consumeFontLicenseSeats(creds, inputObject);
		}
	}

	@WebMethod(operationName="releaseFontLicenseSeats", action="urn:releaseFontLicenseSeats")
	@WebResult(name="return")
	public void releaseFontLicenseSeats(Credentials creds,  String[] fontGuids) throws EspException, RemoteException 
	{
		// Mirrors consumeFontLicenseSeats, but the facade call returns nothing, so this operation
		// returns nothing either.
		ServiceMethod<String[], Object> method = new ReleaseFontLicenseSeatsMethodImpl(creds, fontGuids);
		method.invokeServiceMethod();
	}
	
	protected class ReleaseFontLicenseSeatsMethodImpl extends ServiceMethod<String[], Object>
	{
		public ReleaseFontLicenseSeatsMethodImpl(Credentials creds, String[] inputGuids)
		{
			super(creds, inputGuids, "releaseFontLicenseSeats");
		}

		/**
		 * The result type is Object only to fit ServiceMethod, and null is returned because the
		 * facade call yields no value.
		 */
		@Override
		public Object doIt() throws Exception 
		{
			FontFacadeRemote fontFacade = getFontFacade();
			fontFacade.releaseFontLicenseSeats(creds, inputObject);
			return null;
		}
	}
	

	/**
	 * Font entities arrive as one array input; the result type is List because the facade returns
	 * a List.
	 */
	protected class AddFontsServiceMethodImpl extends ServiceMethod<Entity[], List<Entity>>
	{
		public AddFontsServiceMethodImpl(Credentials creds, Entity[] fontsAndData)
		{
			super(creds, fontsAndData, "addFonts");
		}
		
		public List<Entity> doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			// Arrays.asList wraps the array in a fixed-size List view, so the facade gets a List
			// without the elements being copied.
			return fontFacade.addFonts(creds, Arrays.asList(inputObject));
		}
	}
	
	/**
	 * Takes three separate inputs, so it keeps them in fields and leaves the base input object
	 * null.
	 */
	private class ModifyFontLicensesServiceMethodImpl extends ServiceMethod<Object, Object> 
	{
		String[] fontGuids;
		String licenseGuid;
		String addOrDelete;
		
		public ModifyFontLicensesServiceMethodImpl(Credentials creds, String[] fGuids, 
				String licGuid, String addDelete)
		{
			// The operation name is passed to the base along with the credentials and no input
			// object.
			super(creds, null, "modifyFontLicenses");
			this.fontGuids = fGuids;
			this.licenseGuid = licGuid;
			this.addOrDelete = addDelete;
		}
		
		/**
		 * Sends the stored ids, license id and addOrDelete flag to the facade in one call and
		 * discards any result.
		 */
		protected Object doIt() throws Exception
		{
			FontFacadeRemote fontFacadeRemote = getFontFacade();
			fontFacadeRemote.modifyFontLicenses(creds, this.fontGuids, 
					this.licenseGuid, this.addOrDelete);
			return null;
		}
		
	}

	/**
	 * Fonts and target are kept in fields because the base has room for only one input object.
	 */
	protected class RelateFontsToWorkgroupServiceMethodImpl extends ServiceMethod<Object, Object> 
	{
		Entity[] fonts;
		Entity workgroupOrSet;
		
		public RelateFontsToWorkgroupServiceMethodImpl(Credentials creds, Entity[] fonts, 
				Entity workgroupOrSet)
		{
			super(creds, null, "relateFontsToWorkgroup");
			this.fonts = fonts;
			this.workgroupOrSet = workgroupOrSet;
		}
		
		/**
		 * Returns null because the facade call yields no value to pass back.
		 */
		public Object doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			fontFacade.relateFontsToWorkgroup(creds, this.fonts, this.workgroupOrSet);
			return null;
		}
	}
	
	/**
	 * Carries three inputs in fields, with a null base input, and returns the facade's List of
	 * entities.
	 */
	protected class RemoveFontsFromWorkgroupServiceMethodImpl extends ServiceMethod<Object, List<Entity>> 
	{
		Entity[] fonts;
		Entity workgroupOrSet;
		Boolean deleteFromServer;
		
		public RemoveFontsFromWorkgroupServiceMethodImpl(Credentials creds, Entity[] fonts, 
				Entity workgroupOrSet, Boolean deleteFromServer)
		{
			super(creds, null, "removeFontsFromWorkgroup");
			this.fonts = fonts;
			this.workgroupOrSet = workgroupOrSet;
			this.deleteFromServer = deleteFromServer;
		}
		
		/**
		 * deleteFromServer is forwarded as a possibly null Boolean, exactly as the web method
		 * received it.
		 */
		public List<Entity> doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			return fontFacade.removeFontsFromWorkgroup(creds, this.fonts, 
					this.workgroupOrSet, this.deleteFromServer);
		}
	}
	
	/**
	 * Each user-management subclass from here on follows one pattern: the single request object
	 * goes to super, and doIt fetches the UMA facade and calls the method of the same name.
	 */
	protected class AddGroupServiceMethodImpl extends ServiceMethod<Group, Group>
	{
		public AddGroupServiceMethodImpl(Credentials creds, Group group) {
			super(creds, group, "addGroup");
		}
		
		public Group doIt() throws Exception 
		{
			// A new UMA facade is looked up and created on each doIt call; no instance is cached
			// between calls.
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.addGroup(creds, inputObject);
		}
	}
	
	protected class AddRoleServiceMethodImpl extends ServiceMethod<Role, Role>
	{
		public AddRoleServiceMethodImpl(Credentials creds, Role role) {
			super(creds, role, "addRole");
		}
		
		public Role doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.addRole(creds, inputObject);
		}
	}
	
	protected class AddUserServiceMethodImpl extends ServiceMethod<User, User>
	{
		public AddUserServiceMethodImpl(Credentials creds, User user) {
			super(creds, user, "addUser");
		}
		
		public User doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.addUser(creds, inputObject);
		}
	}
	
	/**
	 * Delete operations return null from doIt because the facade methods they call return no
	 * value.
	 */
	protected class DeleteGroupServiceMethodImpl extends ServiceMethod<Group, Object>
	{
		public DeleteGroupServiceMethodImpl(Credentials creds, Group group) {
			super(creds, group, "deleteGroup");
		}
		
		public Object doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			umaFacade.deleteGroup(creds, inputObject);
			return null;
		}
	}
	
	protected class DeleteRoleServiceMethodImpl extends ServiceMethod<Role, Object>
	{
		public DeleteRoleServiceMethodImpl(Credentials creds, Role role) {
			super(creds, role, "deleteRole");
		}
		
		public Object doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			umaFacade.deleteRole(creds, inputObject);
			return null;
		}
	}
	
	protected class DeleteUserServiceMethodImpl extends ServiceMethod<User, Object>
	{
		public DeleteUserServiceMethodImpl(Credentials creds, User user) {
			super(creds, user, "deleteUser");
		}
		
		public Object doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			umaFacade.deleteUser(creds, inputObject);
			return null;
		}
	}
	
	/**
	 * Holds the whole User array as its input object, so the deletion is one facade call.
	 */
	protected class DeleteUsersServiceMethodImpl extends ServiceMethod<User[], Object>
	{
		public DeleteUsersServiceMethodImpl(Credentials creds, User[] users) {
			super(creds, users, "deleteUsers");
		}
		
		public Object doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			umaFacade.deleteUsers(creds, inputObject);
			return null;
		}
	}
	
	/**
	 * Needs only credentials, so the base input object is null and doIt passes just creds.
	 */
	protected class GetGroupsServiceMethodImpl extends ServiceMethod<Object, List<Group>>
	{
		public GetGroupsServiceMethodImpl(Credentials creds) {
			super(creds, null, "getGroups");
		}
		
		public List<Group> doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.getGroups(creds);
		}
	}
	
	/**
	 * The user id string is the input object; the facade returns an array of memberships.
	 */
	protected class GetGroupsForUserMethodImpl extends ServiceMethod<String, UserInGroupInfo2[]>
	{
		public GetGroupsForUserMethodImpl(Credentials creds, String userGuid) {
			super(creds, userGuid, "getGroupsForUser");
		}
		
		public UserInGroupInfo2[] doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.getGroupsForUser(creds, inputObject);
		}
	}
	
	protected class GetRolesServiceMethodImpl extends ServiceMethod<Object, List<Role>>
	{
		public GetRolesServiceMethodImpl(Credentials creds) {
			super(creds, null, "getRoles");
		}
		
		public List<Role> doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.getRoles(creds);
		}
	}
	
	protected class GetUserDetailsServiceMethodImpl extends ServiceMethod<String, User>
	{
		public GetUserDetailsServiceMethodImpl(Credentials creds, String userGuid) {
			super(creds, userGuid, "getUserDetails");
		}
		
		public User doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.getUserDetails(creds, inputObject);
		}
	}
	
	protected class GetDetailsForUsersServiceMethodImpl extends ServiceMethod<String[], User[]>
	{
		public GetDetailsForUsersServiceMethodImpl(Credentials creds, String[] userGuids) {
			super(creds, userGuids, "getDetailsForUsers");
		}
		
		public User[] doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.getDetailsForUsers(creds, inputObject);
		}
	}
	
	protected class GetUsersServiceMethodImpl extends ServiceMethod<Object, List<User>>
	{
		public GetUsersServiceMethodImpl(Credentials creds) {
			super(creds, null, "getUsers");
		}
		
		public List<User> doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.getUsers(creds);
		}
	}
	
	/**
	 * The group id string is the input object; the result stays a Set until the web method copies
	 * it into an array.
	 */
	protected class GetUsersInGroupServiceMethodImpl extends ServiceMethod<String, Set<UserInGroupInfo>>
	{
		public GetUsersInGroupServiceMethodImpl(Credentials creds, String groupGuid) {
			super(creds, groupGuid, "getUsersInGroup");
		}
		
		public Set<UserInGroupInfo> doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			return umaFacade.getUsersInGroup(creds, inputObject);
		}
	}
	
	/**
	 * Keeps the group and both user sets in fields; the web method has already swapped null arrays
	 * for empty sets.
	 */
	protected class UpdateGroupServiceMethodImpl extends ServiceMethod<Object, Object>
	{
		private Group group;
		private Set<UserInGroupInfo> usersToAdd;
		private Set<String> usersToRemove; 
		
		public UpdateGroupServiceMethodImpl(Credentials creds, Group group, Set<UserInGroupInfo> usersToAdd, Set<String> usersToRemove) {
			super(creds, null, "updateGroup");
			this.group = group;
			this.usersToAdd = usersToAdd;
			this.usersToRemove = usersToRemove;
		}
		
		/**
		 * Sends the group plus the additions and removals to the facade in one updateGroup call.
		 */
		public Object doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			umaFacade.updateGroup(creds, group, usersToAdd, usersToRemove);
			return null;
		}
	}
	
	protected class UpdateRoleServiceMethodImpl extends ServiceMethod<Role, Object>
	{
		public UpdateRoleServiceMethodImpl(Credentials creds, Role role) {
			super(creds, role, "updateRole");
		}
		
		public Object doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			umaFacade.updateRole(creds, inputObject);
			return null;
		}
	}

	protected class UpdateUserServiceMethodImpl extends ServiceMethod<User, Object>
	{
		public UpdateUserServiceMethodImpl(Credentials creds, User user) {
			super(creds, user, "updateUser");
		}
		
		public Object doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			umaFacade.updateUser(creds, inputObject);
			return null;
		}
	}
	
	protected class UpdateUserDetailsServiceMethodImpl extends ServiceMethod<User, Object>
	{
		public UpdateUserDetailsServiceMethodImpl(Credentials creds, User user) {
			super(creds, user, "updateUserDetails");
		}
		
		public Object doIt() throws Exception 
		{
			UMAFacadeRemote umaFacade = getUMAFacade();
			umaFacade.updateUserDetails(creds, inputObject);
			return null;
		}
	}
	
	/**
	 * The set subclasses from here on use the font facade, not the UMA facade.
	 */
	protected class AddSetServiceMethodImpl extends ServiceMethod<Entity, Entity>
	{
		public AddSetServiceMethodImpl(Credentials creds, Entity set) {
			super(creds, set, "addSet");
		}
		
		public Entity doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			return fontFacade.addSet(creds, inputObject);
		}
	}
	
	/**
	 * Sets and parent are held in fields because the base carries only one input object, here
	 * null.
	 */
	protected class MoveSetsServiceMethodImpl extends ServiceMethod<Object, Entity[]> 
	{
		private Entity[] sets;
		private Entity parent;
		
		public MoveSetsServiceMethodImpl(Credentials creds, Entity[] sets, Entity parent) {
			super(creds, null, "moveSets");
			this.sets = sets;
			this.parent = parent;
		}
		
		public Entity[] doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			return fontFacade.moveSets(creds, sets, parent);
		}
	}
	
	/**
	 * Same shape as the move subclass; only the facade method it calls is different.
	 */
	protected class CopySetsServiceMethodImpl extends ServiceMethod<Object, Entity[]> 
	{
		private Entity[] sets;
		private Entity parent;
		
		public CopySetsServiceMethodImpl(Credentials creds, Entity[] sets, Entity parent) {
			super(creds, null, "copySets");
			this.sets = sets;
			this.parent = parent;
		}
		
		public Entity[] doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			return fontFacade.copySets(creds, sets, parent);
		}
	}
	
	/**
	 * The set entity is the input object, and the facade's array result is returned unchanged.
	 */
	protected class ChangeSetTypeServiceMethodImpl extends ServiceMethod<Entity, Entity[]> 
	{
		public ChangeSetTypeServiceMethodImpl(Credentials creds, Entity set) {
			super(creds, set, "changeSetType");
		}
		
		public Entity[] doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			return fontFacade.changeSetType(creds, inputObject);
		}
	}
	
	/**
	 * The input object is the set entity; doIt returns null after the facade call.
	 */
	protected class RenameSetServiceMethodImpl extends ServiceMethod<Entity, Object> 
	{
		public RenameSetServiceMethodImpl(Credentials creds, Entity set) {
			super(creds, set, "renameSets");
		}
		
		public Object doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			fontFacade.renameSet(creds, inputObject);
			return null;
		}
	}
	
	/**
	 * The whole array of sets goes to the facade as the input object.
	 */
	protected class DeleteSetsServiceMethodImpl extends ServiceMethod<Entity[], Object> 
	{
		public DeleteSetsServiceMethodImpl(Credentials creds, Entity[] sets) {
			super(creds, sets, "deleteSets");
		}
		
		public Object doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			fontFacade.deleteSets(creds, inputObject);
			return null;
		}
	}
	
	/**
	 * Face ids and workgroup id are kept in fields, and the base input object stays null.
	 */
	protected class QueryForFontFacesServiceMethodImpl extends ServiceMethod<Entity[], Set<Entity>> 
	{
		String[] fontFaceUuids;
		String workgroupUuid;
		
		public QueryForFontFacesServiceMethodImpl(Credentials creds, 
				String[] fontFaceUuids, String workgroupUuid)
		{
			super(creds, null, "queryForFontFaces");
			this.fontFaceUuids = fontFaceUuids;
			this.workgroupUuid = workgroupUuid;
		}
		
		/**
		 * Forwards both values, either of which may be null, and returns the facade's Set
		 * unchanged.
		 */
		public Set<Entity> doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			return fontFacade.queryForFontFaces(creds, fontFaceUuids, workgroupUuid);
		}
	}
	
	/**
	 * The options are held in a field, and the base input object is null.
	 */
	protected class QueryForFontsByComplianceStatusMethodImpl extends ServiceMethod<String[], Collection<Entity>> 
	{
		private Attribute[] options;
		public QueryForFontsByComplianceStatusMethodImpl(Credentials creds, 
		 Attribute[] options) 
		{
			super(creds, null, "queryForFontsByComplianceStatus");
			this.options = options;
		}
		
		/**
		 * Forwards the options array as received, without copying it or checking for null.
		 */
		public Collection<Entity> doIt() throws Exception
		{
			FontFacadeRemote fontFacade = getFontFacade();
			return fontFacade.queryForFontsByComplianceStatus(creds, options);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Private Helpers
	//////////////////////////////////////////////////////////////////////////////////
	
	// Helpers to look up the facade EJB homes and create their remote interfaces
	private static FontFacadeRemote getFontFacade() throws Exception 
	{
		// Builds a new remote reference on every call: a JNDI lookup of the home, a narrow, then
		// create.
		try {
			// A no-argument InitialContext uses the container's default naming environment.
			Context ctx = new InitialContext();
			Object obj = ctx.lookup(FONT_FACADE_JNDI_KEY);
			// The context is closed right after the lookup, because only the home object it
			// returned is used after this.
			ctx.close();
			// PortableRemoteObject.narrow is the standard step for turning a looked-up remote home
			// into its interface type; a plain cast may fail for RMI-IIOP stubs.
			FontFacadeHome fontFacade = (FontFacadeHome) PortableRemoteObject.narrow(obj, FontFacadeHome.class);
			// create() on the EJB home returns a new remote reference; it is neither cached nor
			// reused by later calls.
			FontFacadeRemote efr = fontFacade.create();

			return efr;
		} catch (Exception e) {
			// Any failure from the lookup, narrow or create reaches the caller of doIt as the same
			// exception object.
			throw e;
		}

	}
	
	private static UMAFacadeRemote getUMAFacade() throws Exception
	{
		// Same lookup, close, narrow and create sequence as getFontFacade, but for the
		// user-management facade.
		try {
			Context ctx = new InitialContext();
			Object obj = ctx.lookup(UMA_FACADE_JNDI_KEY);
			// Closed before use for the same reason as in getFontFacade: only the looked-up home
			// object is needed.
			ctx.close();
			UMAFacadeHome umaFacade = (UMAFacadeHome) PortableRemoteObject.narrow(obj, UMAFacadeHome.class);
			// Each call yields a new remote reference, so every user, group or role operation does
			// its own lookup.
			UMAFacadeRemote ufr = umaFacade.create();

			return ufr;
		} catch (Exception e) {
			// Rethrows the caught exception unchanged, so the caller sees the original lookup or
			// create failure.
			throw e;
		}
	}
}

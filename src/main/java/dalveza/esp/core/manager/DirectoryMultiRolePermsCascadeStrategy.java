package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cascades permissions from the least to the most specific source; directory role
 * permissions, when present, take the place of the user-in-group-context role permissions.
 */
public class DirectoryMultiRolePermsCascadeStrategy implements PermsCascadeStrategy
	{

	/**
	 * Names are matched exactly, while the grant-all, deny-all, true and false values are matched
	 * ignoring case.
	 */
	private static final String PERMSET_NAME = "esp.permset.name";
	private static final String FALSE = "false";
	private static final String TRUE = "true";
	private static final String DENY_ALL = "deny-all";
	private static final String GRANT_ALL = "grant-all";
	private static final String DEFAULT_PERMISSION = "esp.permset.default-permission";
	
	@Override
	public List<Attribute> getCascadedPermissions(List<Attribute> userSpecificPerms
		, List<Attribute> globalUserRolePerms, List<Attribute> userInGroupContectPerms
		, List<Attribute> userInGroupContextRolePerms, List<Attribute> groupPerms
		, List<Attribute> groupRolePerms, List<Attribute> directoryRolePerms)
		{
		
		List<Attribute> retVal = null;
	
		// a HashMap, with initial size = 89
		Map<String,Attribute> permissionsMap = null;
		// Overlays run from group role, group, role, user in group and global user role to
		// user-specific, so user-specific values win per name.
		permissionsMap = new HashMap<String,Attribute>(89);

		// Loop through the values that are passed into the method.
		// As the Attributes (key/value pairs) are put into 'permissionsMap'
		// they override any prior permissions that have the same key.
		overlayPermissions(groupRolePerms, permissionsMap);
		overlayPermissions(groupPerms, permissionsMap);
		// directory role permissions, if any, are used instead of the
		// user-in-group-context role permissions
		if(null != directoryRolePerms && directoryRolePerms.size() != 0)
			{
			// An empty directory list falls back to the user-in-group-context role permissions,
			// just as null does.
			overlayPermissions(directoryRolePerms, permissionsMap);
			}
		else
			{
			overlayPermissions(userInGroupContextRolePerms, permissionsMap);
			}
		overlayPermissions(userInGroupContectPerms, permissionsMap);
		overlayPermissions(globalUserRolePerms, permissionsMap);
		overlayPermissions(userSpecificPerms, permissionsMap);
		
		// The permission-set name is dropped so it never comes back as a permission.
		if(permissionsMap.containsKey(PERMSET_NAME))
			{
			permissionsMap.remove(PERMSET_NAME);
			}

		// Create and set the calculated attribute values into the grant list
		retVal = new ArrayList<Attribute>(permissionsMap.size());
		// The returned order follows HashMap iteration, not overlay order.
		Iterator<Attribute> iter = permissionsMap.values().iterator();
		while(iter.hasNext())
			{
			Attribute attr = iter.next();
			retVal.add(attr);
			}
	
		// look for and clean up redundant values
		cullRedundantPermissions(retVal);
		
		return retVal;
		}

	
	/**
	 * Overlay the permissions in permissionsList onto permissionsMap.
	 * 
	 * If permissionsList contains a default permission, the permissions gathered
	 * so far are discarded first. Each name/value pair in permissionsList then
	 * replaces/is-entered into the permissionsMap.
	 */
	private void overlayPermissions(List<Attribute> permissionsList, Map<String,Attribute> permissionsMap)
		{
	
		if(permissionsList == null)
			{
			return;
			}
		
		for(Attribute attr : permissionsList)
			{
			// A default permission resets the cascade: everything from less specific sources is
			// discarded before this list is applied. Example: group gives X=true; the user list
			// holds deny-all and Y=true; the result is deny-all and Y=true.
			if(attr.getName().equals(DEFAULT_PERMISSION))
				{
				permissionsMap.clear();
				break;
				}
			}

		for(Attribute attr : permissionsList)
			{
			permissionsMap.put(attr.getName(), attr);
			}
		}

	/**
	 * Remove explicit permissions that the default permission already covers.
	 * 
	 * @param permissionsList
	 */
	private void cullRedundantPermissions(List<Attribute> permissionsList)
		{
	
		boolean grantAll = false;
		boolean denyAll = false;

		// default permission
		Iterator<Attribute> iter = permissionsList.iterator();
		while(iter.hasNext())
			{
			Attribute attr = iter.next();
			// Only the first default permission is read. After the map merge there is at most one
			// entry per name.
			if(attr.getName().equals(DEFAULT_PERMISSION))
				{
				if(attr.getValue().equalsIgnoreCase(GRANT_ALL))
					{
					grantAll = true;
					}
				else if(attr.getValue().equalsIgnoreCase(DENY_ALL))
					{
					denyAll = true;
					}
				break;
				}
			}
	
		// A default value other than grant-all or deny-all leaves the list untouched.
		if(grantAll || denyAll)
			{
	
			// chew through the grant list and clean as appropriate
			iter = permissionsList.iterator();
			while(iter.hasNext())
				{
	
				Attribute attr = iter.next();
	
				// an explicit deny is redundant under a blanket deny,
				// likewise, an explicit grant is redundant under a blanket grant;
				// both can be removed safely
				if(denyAll && attr.getValue().equalsIgnoreCase(FALSE))
					{
					iter.remove();
					}
				if(grantAll && attr.getValue().equalsIgnoreCase(TRUE))
					{
					iter.remove();
					}
				}
			}
		}

	}

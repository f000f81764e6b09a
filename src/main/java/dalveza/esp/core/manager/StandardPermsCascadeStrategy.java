package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default strategy for cascading declared permission sets.
 * <p>
 * Permission sets are overlaid from the most general (group role) to the most
 * specific (individual user); a more specific set replaces permissions of the
 * same name. A set containing the attribute "esp.permset.default-permission"
 * discards everything overlaid before it. The permset name attribute is removed
 * from the result, and if the default permission is grant-all or deny-all,
 * permissions that merely repeat that setting are removed.
 * <p>
 * @see dalveza.esp.core.manager.PermsCascadeStrategy
**/
public class StandardPermsCascadeStrategy implements PermsCascadeStrategy
{
	/**
	 * <code>esp.permset.name</code> the display name for a permset.
	**/
	private static final String PERMSET_NAME = "esp.permset.name";

	/**
	 * <code>"false"</code> String literal
	 */
	private static final String FALSE = "false";

	/**
	 * <code>"true"</code> String literal
	 */
	private static final String TRUE = "true";

	/**
	 * <code>"deny-all"</code> String literal
	 */
	private static final String DENY_ALL = "deny-all";

	/**
	 * <code>"grant-all"</code> String literal
	 */
	private static final String GRANT_ALL = "grant-all";

	/**
	 * <code>"esp.permset.default-permission"</code> is the permsset name for the default permission
	 * declaration.
    **/
	private static final String DEFAULT_PERMISSION = "esp.permset.default-permission";

    /**
     * Calculates and returns the cascaded list of permission attributes.
     * <p>
     * Null lists are ignored.
     *
     * @param userSpecificPerms permissions specific to a user
     * @param globalUserRolePerms permissions for the user's roles across all groups
     * @param userInGroupContectPerms permissions specific to a user within a group
     * @param userInGroupContextRolePerms permissions for the user's role within a group
     * @param groupPerms permissions specific to a group
     * @param groupRolePerms permissions for group roles
     * @param directoryRolePerms permissions for directory roles; not used by this strategy
     *
     * @return list of cascaded permission attributes
     */
	@Override
	public List<Attribute> getCascadedPermissions(List<Attribute> userSpecificPerms,
											List<Attribute> globalUserRolePerms,
											List<Attribute> userInGroupContectPerms,
											List<Attribute> userInGroupContextRolePerms,
											List<Attribute> groupPerms,
											List<Attribute> groupRolePerms,
											List<Attribute> directoryRolePerms)
	{
		// 89 is only an initial capacity; the map grows as needed.
		Map<String, Attribute> permissionsMap = new HashMap<String, Attribute>(89);

		// <b>EXPLANATION</b>: We walk upwards through, and overlay, the permsets getting
		// progressively more specific. The last and most specific is the user's permission.
		// Null parameters are ignored. Finally, our map is converted back into a list.
		//
		overlayPermissions(groupRolePerms, permissionsMap);

		// The order of these calls sets the priority. Each later list replaces same-named
		// permissions from earlier ones, so user-specific permissions, applied last, win over any
		// others with the same name.
		overlayPermissions(groupPerms, permissionsMap);
		overlayPermissions(userInGroupContextRolePerms, permissionsMap);
		overlayPermissions(userInGroupContectPerms, permissionsMap);
		overlayPermissions(globalUserRolePerms, permissionsMap);
		overlayPermissions(userSpecificPerms, permissionsMap);

		// remove the visible PERMSET_NAME entry
		if (permissionsMap.containsKey(PERMSET_NAME))
		{
			// The name is removed after all overlays, so no set's name reaches the result,
			// whichever set supplied it.
			permissionsMap.remove(PERMSET_NAME);
		}

		// convert the map back into a list
		final List<Attribute> retVal = new ArrayList<Attribute>(permissionsMap.size());
		// The result order follows HashMap iteration order, which is unspecified.
		for (final Attribute attr : permissionsMap.values())
			retVal.add(attr);


		// remove permissions made redundant by a grant-all/deny-all default permission.
		//
		cullRedundantPermissions(retVal);

		return retVal;
	}

    /**
     * <b>UTIL METHOD</b>; overlays a list of attributes onto the map. If the list contains the
     * default permission, the map is cleared first. Attributes replace map entries with the same name.
     *
     * @param permissionsList List of permission attributes
     * @param permissionsMap Map of permission names to attributes
     */
	private void overlayPermissions(final List<Attribute> permissionsList,
			                        final Map<String, Attribute> permissionsMap)
	{
		// Null lists are skipped, but a null attribute or a null name inside a list throws
		// NullPointerException below.
		if (permissionsList == null)
			return;

		// a list containing "esp.permset.default-permission" clears the map of everything
		// overlaid so far.
		//
		for (final Attribute attr : permissionsList)
		{
			if (attr.getName().equals(DEFAULT_PERMISSION))
			{
				// The map is cleared before this list is put, so the list's own entries survive,
				// the default permission included. Example: group has a=true and user has
				// default-permission=deny-all and b=true; the result holds only default-permission
				// and b.
				permissionsMap.clear();
				break;
			}
		}

		for (final Attribute attr : permissionsList)
		{
		    // Within one list, a later attribute with the same name replaces an earlier one.
		    permissionsMap.put(attr.getName(), attr);
		}
	}

    /**
     * <b>UTIL METHOD</b>; removes permissions that are redundant to a global permission setting.
     */
	private void cullRedundantPermissions(List<Attribute> permissionsList)
	{
		//
		// If the permission list contains a grant all or deny all flag then remove any explicit setting of permissions
		// that are the same as the grant-all or deny-all flag.
		//
		boolean grantAll = false;
		boolean denyAll = false;

		// step 1: determine if grant-all or deny-all, using the first default permission found.

	    if (null != permissionsList)
	    {
			for(final Iterator permIterator = permissionsList.iterator(); permIterator.hasNext();)
			{
				final Attribute attr = (Attribute) permIterator.next();

				// Set the flag if we found it.
				//
				if(attr.getName().equals(DEFAULT_PERMISSION))
				{

					// Values are compared ignoring case. Any other value leaves both flags false,
					// so nothing is culled. A null value throws NullPointerException.
					if(attr.getValue().equalsIgnoreCase(GRANT_ALL))
						grantAll = true;
					else if(attr.getValue().equalsIgnoreCase(DENY_ALL))
						denyAll = true;

					// stop searching.
					//
					break;
				}
			}
	    }

		if(grantAll || denyAll)
		{
			// permissionsList is non-null here, because a flag can only be set inside the null
			// check above.
			final Iterator<Attribute> iter = permissionsList.iterator();
			while(iter.hasNext())
			{
				// The default permission itself holds grant-all or deny-all, not true or false, so
				// it is never removed. Example: deny-all with a=FALSE and b=true leaves the
				// default and b.
				final Attribute attr = iter.next();
				// if its a "false" permission under deny-all or a "true" permission under grant-all
				//
				if((denyAll && attr.getValue().equalsIgnoreCase(FALSE)) ||
				   (grantAll && attr.getValue().equalsIgnoreCase(TRUE)))
				{
					// it is redundant, so get rid of it.
					//
					iter.remove();
				}
			}
		}
	}
}

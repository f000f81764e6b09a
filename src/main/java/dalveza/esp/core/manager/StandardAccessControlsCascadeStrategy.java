package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Standard implementation of the {@link AccessControlsCascadeStrategy} interface.
 * The cascaded list returned by this class contains no duplicate entries.
 *
 */
public class StandardAccessControlsCascadeStrategy implements AccessControlsCascadeStrategy
{
	/**
	 * Constructor.
	 */
	public StandardAccessControlsCascadeStrategy()
	{
	}

	/**
	 * @see dalveza.esp.core.manager.AccessControlsCascadeStrategy#getCascadedAccessControls(java.util.Map, java.util.Map,
	 * java.util.Map, java.util.Map, java.util.Map, java.util.Map, java.util.Map)
	 */
	@Override
	public List<AccessControl> getCascadedAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls,
														 Map<String, Set<AccessControl>> globalUserRoleAccessControls,
														 Map<String, Set<AccessControl>> userInGroupContectAccessControls,
														 Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls,
														 Map<String, Set<AccessControl>> groupAccessControls,
														 Map<String, Set<AccessControl>> groupRoleAccessControls,
														 Map<String, Set<AccessControl>> ldapRoleUnionAccessControls)
	{
		// First get the uncascaded list.
		List<AccessControl> retList = getUncascadedAccessControls(userSpecificAccessControls,globalUserRoleAccessControls,userInGroupContectAccessControls,
																  userInGroupContextRoleAccessControls,groupAccessControls,groupRoleAccessControls,ldapRoleUnionAccessControls);

		// cull the duplicates.
		cullDuplicateAccessControls(retList);

		// return the full list of access controls.
		return retList;
	}

	/**
	 * @see dalveza.esp.core.manager.AccessControlsCascadeStrategy#getUncascadedAccessControls(java.util.Map, java.util.Map,
	 * java.util.Map, java.util.Map, java.util.Map, java.util.Map, java.util.Map)
	 */
	@Override
	public List<AccessControl> getUncascadedAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls,
														   Map<String, Set<AccessControl>> globalUserRoleAccessControls,
														   Map<String, Set<AccessControl>> userInGroupContectAccessControls,
														   Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls,
														   Map<String, Set<AccessControl>> groupAccessControls,
														   Map<String, Set<AccessControl>> groupRoleAccessControls,
														   Map<String, Set<AccessControl>> ldapRoleUnionAccessControls)
	{
		// The list is built in priority order, from most specific to most general.
		//
		// create the empty list.
		List<AccessControl> retList = new ArrayList<AccessControl>();

		//
		// USER SPECIFIC
		//
		addAccessControlsToListFromMap(retList,
									   userSpecificAccessControls);

		//
		// GLOBAL ROLE
		//
		addAccessControlsToListFromMap(retList,
									   globalUserRoleAccessControls);

		//
		// USER WITHIN GROUP SPECIFIC
		//
		addAccessControlsToListFromMap(retList,
									   userInGroupContectAccessControls);

		// Only the set under the first key of the LDAP role union map decides whether it is used.
		boolean hasLdapRoleACLs = false;
		// Only the set under the first key returned by the map's iteration decides whether the
		// LDAP map is used; for an unordered map, which key comes first is not fixed.
		if(null != ldapRoleUnionAccessControls && ldapRoleUnionAccessControls.size() > 0)
		{
			Set<AccessControl> ldapAclSet = ldapRoleUnionAccessControls.get(ldapRoleUnionAccessControls.keySet().iterator().next());
			// A null or empty set under that first key turns off the whole LDAP map, even when
			// other keys hold entries.
			hasLdapRoleACLs =   (null != ldapAclSet) && (ldapAclSet.size() > 0);
		}

		// The LDAP union and the user-in-group role map are never both added. When the LDAP map is
		// used, the role map is ignored entirely.
		if(hasLdapRoleACLs)
		{
			//
			// Add the LDAP union stuff instead.
			//
			addAccessControlsToListFromMap(retList,
			    						   ldapRoleUnionAccessControls);
		}

		// If we do not have the ldap role union map then add the traditional user in group with role based ACLs.
		//
		else
		{
			//
			// USER WITHIN GROUP ROLE based
			//
			if(null != userInGroupContextRoleAccessControls && userInGroupContextRoleAccessControls.size() > 0)
				addAccessControlsToListFromMap(retList,
											   userInGroupContextRoleAccessControls);
		}

		//
		// GROUP SPECIFIC
		//
		addAccessControlsToListFromMap(retList,
									   groupAccessControls);

		//
		// GLOBAL GROUP ROLE
		//
		addAccessControlsToListFromMap(retList,
									   groupRoleAccessControls);

		// return the full list of access controls.
		return retList;
	}

	/**
	 * Adds the source map elements to the destination list.
	 *
	 * @param list	the destination list.
	 * @param map  the source map.
	 */
	private void addAccessControlsToListFromMap(List<AccessControl> list, Map<String, Set<AccessControl>> map)
	{
		// Every map passed here must be non-null and hold no null sets, since keySet() on null and
		// addAll(null) both throw NullPointerException. Only the LDAP and user-in-group role maps
		// are checked before this call.
		Set<String> keySet = map.keySet();
		// Entries stay grouped by source map. Order among one map's sets follows that map's
		// iteration order, and order within a set follows the set's own iteration.
		for(String key : keySet)
			list.addAll(map.get(key));
	}

	/**
	 * Culls the duplicate entries from an Access Control List.
	 *
	 * @param accessControlsList the list of acs
	 */
	private void cullDuplicateAccessControls(List<AccessControl> accessControlsList)
	{
		//
		// Algorithm, for each access control leader within the list, make sure that
		// the rest of the list does not have a duplicate entry of the leader. If it does
		// then cull the entry from the list.
		//

		// outter loop for leaders.
		//

		for(int x = 0; x < accessControlsList.size(); x++)
		{
			// The list runs from most specific to most general, so the first occurrence of each
			// access control is kept and later matches are dropped. Because the grant flag is
			// ignored, a general deny that matches a specific grant is dropped too.
			AccessControl acSource = accessControlsList.get(x);

			//
			// NOTE: We create a list iterator for the remaining items on the list.
			// The dup list is the followers.
			//
			ListIterator<AccessControl> iterTarget = accessControlsList.listIterator(x + 1);
			// Removals only happen after index x, so the leader's index stays valid. The outer
			// loop rereads size() on each pass and sees the shortened list. The cost is quadratic
			// in the list length.
			while(iterTarget.hasNext())
			{
				AccessControl acTarget = iterTarget.next();

				// A null entry anywhere in the list makes isDuplicate throw.
				if(isDuplicate(acSource,acTarget))
					// if it is a duplicate then remove the follower.
					//
					iterTarget.remove();
			}
		}
	}

	/**
	 * Utility method to determine duplication of permissions. The grant flag is not compared.
	 *
	 * @param ac1 access control 1
	 * @param ac2 access control 2
	 * @return true if the two params are considered to be duplicate
	 */
	private boolean isDuplicate(AccessControl ac1, AccessControl ac2)
	{
		if(ac1 == null || ac2 == null)
			throw new IllegalArgumentException("ac1 and ac2 must both be non-null.");

		// Six fields are compared. The access control's own GUID and its grant flag are not, so
		// two entries that differ only in those count as duplicates.
		boolean dupTargetScope = isDuplicateField(ac1.getTargetScope(),ac2.getTargetScope());
		boolean dupTargetDefname = isDuplicateField(ac1.getTargetDefName(),ac2.getTargetDefName());
		boolean dupTargetGuid = isDuplicateField(ac1.getTargetGuid(),ac2.getTargetGuid());
		boolean dupTargetGrantableAction = isDuplicateField(ac1.getTargetGrantableAction(),ac2.getTargetGrantableAction());
		boolean dupAction = isDuplicateField(ac1.getAction(), ac2.getAction());
		boolean dupSubject = isDuplicateField(ac1.getSubject(),ac2.getSubject());

		// All six fields must match; one differing field keeps both entries.
		boolean isDup = dupTargetScope && dupTargetDefname &&
						dupTargetGuid && dupTargetGrantableAction &&
						dupAction && dupSubject;

		return isDup;
	}

	/**
	 * Utillity method to determine if fields are considered to be duplicate to another access control.
	 *
	 * @param f1 field 1
	 * @param f2 field 2
	 * @return true if the two params are considered to be duplicate entries.
	 */
	private boolean isDuplicateField(String f1, String f2)
	{
		// The same reference, including both being null, is a match.
		if (f1 == f2)
			return true;

		// A null field matches only another null.
		if (f1 == null || f2 == null)
			return false;

		return f1.equals(f2);
	}
}

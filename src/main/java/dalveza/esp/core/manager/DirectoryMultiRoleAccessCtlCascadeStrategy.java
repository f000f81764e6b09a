package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Combines access controls from the user and group sources into one list. The order of the sources
 * decides which of two equal entries survives.
 */
public class DirectoryMultiRoleAccessCtlCascadeStrategy implements AccessControlsCascadeStrategy
	{

	@Override
	public List<AccessControl> getCascadedAccessControls(Map<String,Set<AccessControl>> userSpecificAccessControls
		, Map<String,Set<AccessControl>> globalUserRoleAccessControls
		, Map<String,Set<AccessControl>> userInGroupContectAccessControls
		, Map<String,Set<AccessControl>> userInGroupContextRoleAccessControls
		, Map<String,Set<AccessControl>> groupAccessControls
		, Map<String,Set<AccessControl>> groupRoleAccessControls
		, Map<String,Set<AccessControl>> ldapRoleUnionAccessControls)
		{
		// Gathering comes first and culling second, so an entry from an earlier source wins over
		// an equal entry from a later one.
		List<AccessControl> retList = getUncascadedAccessControls(userSpecificAccessControls
			, globalUserRoleAccessControls, userInGroupContectAccessControls
			, userInGroupContextRoleAccessControls
			, groupAccessControls,groupRoleAccessControls, ldapRoleUnionAccessControls);
		cullDuplicateAccessControls(retList);
		return retList;
		}
		
	@Override
	public List<AccessControl> getUncascadedAccessControls(Map<String,Set<AccessControl>> userSpecificAccessControls
		, Map<String,Set<AccessControl>> globalUserRoleAccessControls
		, Map<String,Set<AccessControl>> userInGroupContectAccessControls
		, Map<String,Set<AccessControl>> userInGroupContextRoleAccessControls
		, Map<String,Set<AccessControl>> groupAccessControls
		, Map<String,Set<AccessControl>> groupRoleAccessControls
		, Map<String,Set<AccessControl>> ldapRoleUnionAccessControls)
		{
		
		// Sources are appended from most to least specific: user, global user role, user in group,
		// group-context role, group, group role.
		List<AccessControl> retList = new ArrayList<AccessControl>();

		// user - specific
		addAccessControlsToListFromMap(retList, userSpecificAccessControls);
		
		// user role against global context
		addAccessControlsToListFromMap(retList, globalUserRoleAccessControls);
		
		// groups
		addAccessControlsToListFromMap(retList, userInGroupContectAccessControls);

		// groups - role
		if(null != ldapRoleUnionAccessControls)
			{
			// Whenever this map is non-null, even if it is empty, it takes the place of the
			// user-in-group-context role map.
			addAccessControlsToListFromMap(retList, ldapRoleUnionAccessControls);
			}
		else
			{
			addAccessControlsToListFromMap(retList, userInGroupContextRoleAccessControls);
			}
		
		// group - context
		addAccessControlsToListFromMap(retList, groupAccessControls);

		// group - role
		addAccessControlsToListFromMap(retList, groupRoleAccessControls);
		
		return retList;
		}
		
	/**
	 * Process a Map of AccessControls. Within a Map, user/group references are
	 * aggregated -- i.e., for a given user, all of the associated 
	 * AccessControls are in a Set; one such Set for each user name. Similarly, 
	 * for a given group, all Access Controls associated with that
	 * Group are in a Set; one such Set for each group name.
	 * 
	 * This method adds all AccessControls to a passed List. Within any 
	 * context you have a Map of this form: [userName/groupName --> Set&lt;AccessControl&gt;]. 
	 * This method will add all of the constituent AccessControls to a List.
	 * 
	 * If there is a Set of AccessControls for one user and another for
	 * a second user, this method will add ALL of the AccessControls to the 
	 * passed list.
	 * 
	 * @param list
	 * @param map
	 */
	private void addAccessControlsToListFromMap(List<AccessControl> list, Map<String,Set<AccessControl>> map)
		{
		
		// Every key's set is appended in the map's own iteration order. No de-duplication happens
		// here.
		Set<String> keySet = map.keySet();
		for(String key : keySet)
			{
			list.addAll(map.get(key));
			}
		}
	/**
	 * First come, first served. If an AccessControl is already in the list, the AccessControl
	 * that comes later (by index) is removed from the list.
	 * 
	 * @param accessControlsList
	 */
	private void cullDuplicateAccessControls(List<AccessControl> accessControlsList)
		{
		
		// size() is re-read on every pass because the inner loop shrinks the list. Only elements
		// after x are removed, so x and everything before it keep their indexes. Example: [A, B,
		// A', C, B'] becomes [A, B, C].
		for(int x = 0; x < accessControlsList.size(); x++)
			{
			AccessControl acSource = accessControlsList.get(x);
			ListIterator<AccessControl> iterTarget = accessControlsList.listIterator(x+1);
			while(iterTarget.hasNext())
				{
				AccessControl acTarget = iterTarget.next();
				if(isDuplicate(acSource, acTarget))
					{
					iterTarget.remove();
					}
				}
			}
		}

	/**
	 * If 2 access controls have the same values for the 6 defining fields, they are identical.
	 * Any instance variables of the AccessControl that are added in the future, should be added
	 * to the calculation in this method as necessary.
	 *  
	 * @param ac1
	 * @param ac2
	 * @return
	 */
	private boolean isDuplicate(AccessControl ac1, AccessControl ac2)
		{
		
		// A null element in any source set therefore aborts cascading with
		// IllegalArgumentException.
		if(null == ac1 || null == ac2)
			{
			throw new IllegalArgumentException("ac1 and ac2 must both be non-null.");
			}
		boolean dupTargetScope = isDuplicateField(ac1.getTargetScope(), ac2.getTargetScope());
		boolean dupTargetDefname = isDuplicateField(ac1.getTargetDefName(), ac2.getTargetDefName());
		boolean dupTargetGuid = isDuplicateField(ac1.getTargetGuid(), ac2.getTargetGuid());
		boolean dupTargetGrantableAction = isDuplicateField(ac1.getTargetGrantableAction(), ac2.getTargetGrantableAction());
		boolean dupAction = isDuplicateField(ac1.getAction(), ac2.getAction());
		boolean dupSubject = isDuplicateField(ac1.getSubject(), ac2.getSubject());
		// All six fields must match. Any other AccessControl field is ignored, so entries that
		// differ only there count as duplicates.
		boolean isDup = 
				dupTargetScope 
			&& dupTargetDefname 
			&& dupTargetGuid
			&& dupTargetGrantableAction
			&& dupAction
			&& dupSubject;
		return isDup;
		}
	
	/**
	 * Reference equals or equals.
	 *  
	 * @param f1
	 * @param f2
	 * @return
	 */
	private boolean isDuplicateField(String f1, String f2)
		{
		
		// Two nulls count as equal; a null and a non-null never do.
		if(f1 == f2)
			{
			return true;
			}
		if((null != f1) && (null != f2) && f1.equals(f2))
			{
			return true;
			}
		return false;
		}
	
	}

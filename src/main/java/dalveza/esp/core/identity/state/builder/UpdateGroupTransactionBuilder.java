package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidParameterDataException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds and runs the single UPDATE_GROUP transaction. It can rename the workgroup to its source
 * group name, relates in-scope users to the group and removes users who are out of scope.
 */
public class UpdateGroupTransactionBuilder implements DirectorySyncTransactionBuilderIF {

	@Override
	public void buildTransactionData(DirectorySyncTransactionData data,
			DirectorySyncMappingState mappingState) throws EspException {
		
		// Without a workgroup there is nothing to relate users to, so no deferred work is recorded
		// either.
		if ( null == mappingState.getWorkgroup() ) {
			
			// nothing to do if no group (don't even need to track unworked bits...)
			return;
		}
		// build info needed update group and run it through
		
		// updateGroup entity arg
		Entity workgroupParam = new Entity();
		// Only the def and GUID are copied, so the update carries just the attributes added below,
		// such as a new name.
		workgroupParam.setEntityDef(mappingState.getWorkgroup().getEntityDef());
		workgroupParam.setGUID(mappingState.getWorkgroup().getGUID());
		
		IdentityServiceDescription serviceDescription = mappingState.getLdapConn().getDesc();
		
		// if ldap group object Name is not same as workgroup Name, then fix it...
		
		// every mapping entry of type 5 that maps to a group is looked at
		Collection<IdentityMappingEntry> mappingEntries = mappingState.getMapping().getEntries();
		if (null != mappingEntries) {
			for (IdentityMappingEntry mappingEntry : mappingEntries) {
				if (mappingEntry.getSourceType().intValue() == IdentityMappingEntry.SOURCE_TYPE_SAME_NAMED_GROUP) {
					IdentityServiceQueryResultItem sourceItem = mappingState.getLdapItemByUuid(mappingEntry.getSourceUUID());
					if ( null != sourceItem && sourceItem.isGroup()) {
						String groupName = mappingState.getWorkgroup().getAttributeValueString("esp.group.name");
						String sourceName = IdentityUtils.getLdapGroupItemName(sourceItem, serviceDescription);
						// A null name on either side leaves the name as it is. Each mismatching
						// type-5 entry adds its own name attribute, so the group param can carry
						// more than one.
						if ( null != sourceName && null != groupName && ! sourceName.equals(groupName) ) {
							// group name of workgroup does not match source group name, update ...
							if (data.getWorkDeferralTimer().isInOvertime()) {
								// need to track this for retry later...
								data.setHasDeferredWork();
							}							
							else {
								workgroupParam.addAttribute(new Attribute("esp.group.name", sourceName));
							}
						}
					}
				}
			}
		}

		String idsvcUuid = serviceDescription.getUuid();
		
		Set<String> ldapUserUuids = mappingState.getAllUserItemUuids();
		
		Set<String> ldapUserGuidsAlreadyInWorkgroup = new HashSet<String>();

		// Users already queued in DELETE_USERS are left to that transaction and are not removed
		// here as well.
		Set<String> espGuidsOfDeletedUsers = ( Set<String> ) data.getData(DirectorySyncTransactionType.DELETE_USERS);
		
		// need entities of users to add and list of guids to remove
		Collection<Entity> paramUsersToAdd = new HashSet<Entity>();
		Set<String> paramUsersToRemove = new HashSet<String>();
		
		// first, figure out which users we need to remove...
		Set<String> espUserGuidsInWg = mappingState.getESPUserGuids();
		for (String userGuid : espUserGuidsInWg) {
			
			// skip users already marked to delete...
			if ( null != espGuidsOfDeletedUsers && espGuidsOfDeletedUsers.contains(userGuid) ) continue;

			
			// if the ESP user has ldapSourceUid not in the set of ldapUuids only or it is on the exclusion list... then it must be removed
			Entity user = mappingState.getESPUserByGuid(userGuid);
			// Users without an LDAP source uuid are never removed and never counted as already
			// mapped.
			String espLdapUuid = user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
			if ( null != espLdapUuid && espLdapUuid.length() > 0 ) {
				
				// if espLdapUuid not in the list of users to add or it is explicitly excluded...
				if ( ! ldapUserUuids.contains(espLdapUuid) || mappingState.getExcludedUserLdapUUIDs().contains(espLdapUuid) ) {
					
					// no longer in the set, remove... - must check that identifier service is same
					String userIdSvc = user.getAttributeValueString(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF);
					// Only users imported from this same identity service are removed. Users from
					// another service stay in the group even when they are out of scope.
					if ( null != userIdSvc && userIdSvc.equals(idsvcUuid) ) {
						
						if ( data.getWorkDeferralTimer().isInOvertime() ) {
							// need to track longer...
							data.setHasDeferredWork();
							// Stops at the first removal found in overtime. Users not yet looked
							// at stay in the group until the deferred pass, and removals already
							// gathered are still sent.
							break;
						}
						else {
							// user's already mapped to this wg but is no longer in the set of user LDAP uuids in scope, 
							// remove from wg
							paramUsersToRemove.add(user.getGUID());
						}
					}
				}
				else {
					// already mapped
					ldapUserGuidsAlreadyInWorkgroup.add(espLdapUuid);
				}
			}
		}
		
		
		// now determine users to add...
		for (String userLdapUuid : ldapUserUuids) {
			
			// if user already mapped or is in paramUsersToRemove, skip it...
			if ( ldapUserGuidsAlreadyInWorkgroup.contains(userLdapUuid) 
					|| paramUsersToRemove.contains(userLdapUuid)
					|| mappingState.getExcludedUserLdapUUIDs().contains(userLdapUuid) ) continue;
		
			// else add it to add list
			// can't just count on user returned via add from previous transaction so still include it below...
			Entity userToAdd = mappingState.getESPUserNotInWorkgroupByLdapUuid(userLdapUuid);
			// A user not yet in this workgroup may exist only in the pending UPDATE_USERS data,
			// whose first array element is the user collection.
			if ( null == userToAdd ) {
				Object[] param = (Object[]) data.getData(DirectorySyncTransactionType.UPDATE_USERS);
				if ( null != param ) {
					
					// first is always userParam
					@SuppressWarnings("unchecked")
					Collection<Entity> updateParam = (Collection<Entity> ) param[0];
		
					if ( null != updateParam ) {
					
						for ( Entity checkUser : updateParam ) {
							String checkLdapUuid = checkUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
							if ( null != checkLdapUuid && checkLdapUuid.equals(userLdapUuid) ) {
								// skip user if it is on the exclusion list
								if (mappingState.getExcludedUserLdapUUIDs().contains(userLdapUuid)) {
									continue;
								}
								else {
									userToAdd = checkUser;
									break;
								}								
							}
						}
					}
				}
			}
			
			// if we found existing user, then add it!
			if ( null == userToAdd ) {
				continue;
			}
			else {
				Entity relateParam = makeRelateUserParamEntity(mappingState.getWorkgroup().getGUID(), userToAdd.getGUID());
				if ( null == relateParam ) continue;

				if ( data.getWorkDeferralTimer().isInOvertime() ) {
					// need to track longer..
					data.setHasDeferredWork();
					// Adding also stops in overtime, leaving the remaining users for the deferred
					// pass. Users gathered before the stop are still added.
					break;
				}
				else {
					paramUsersToAdd.add(relateParam);
				}
			}
		}
		
		// create the data to append...
		
		Object[] paramData = new Object[3];
		// The order is fixed: executeTransaction reads index 0 as the group entity, 1 as the users
		// to add and 2 as the GUIDs to remove.
		paramData[0] = workgroupParam;
		paramData[1] = paramUsersToAdd;
		paramData[2] = paramUsersToRemove;
		
		// just one transaction for updateGroup....
		data.appendData(getTransactionType(), paramData, -1, this );

	}

	
	@Override
	public DirectorySyncTransactionType getTransactionType() {
		return DirectorySyncTransactionType.UPDATE_GROUP;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void executeTransaction(DirectorySyncTransactionData data,
		DirectorySyncDelegate delegate) throws EspException {
		
		// Null data means the build step returned early for a missing workgroup, so nothing runs.
		Object[] paramData = ( Object[] ) data.getData(this.getTransactionType());
		
		if ( null == paramData ) return;

		if ( 3 != paramData.length ) throw new InvalidParameterDataException("updateGroup requires three parameters.");
		
		Entity workgroup = ( Entity ) paramData[0];
		if ( null == workgroup ) throw new InvalidParameterDataException("Group must be non-null to updateGroup transaction.");
		Collection<Entity> usersToAdd = ( Collection<Entity> ) paramData[1];
		
		// Users created by ADD_USERS only have GUIDs once that transaction has run, so they are
		// related here rather than at build time.
		usersToAdd = updateWithJustCreatedUsers(usersToAdd, workgroup.getGUID(), data);
	
		Set<String> userGuidsToRemove = ( Set<String> ) paramData[2];
		
        CoreServiceLog.debug("DIRSYNCTA: updateGroup: "+workgroup.getGUID());

		if ( null != usersToAdd) CoreServiceLog.debug("usersToAdd:\n"+usersToAdd.toString());

		if ( null != userGuidsToRemove ) CoreServiceLog.debug("userGuidsToRemove:\n"+userGuidsToRemove.toString());

		CoreServiceLog.info("UpdateGroupTransactionBuilder updateGroup invoked");
		delegate.getIdentityModel().updateGroup(delegate.getCreds(), workgroup, usersToAdd, userGuidsToRemove) ;
		
	}
	
	/**
	 * Builds a minimal user reference that holds just the user GUID and version -1.
	 */
	private Entity makeRelateUserParamEntity (String workgroupGuid, String userGuid) {
		
		Entity paramEntity = new Entity();
		paramEntity.setGUID(userGuid);
		paramEntity.setVersion(-1);
		
		return paramEntity;
		
	}
	
	private Collection<Entity> updateWithJustCreatedUsers (Collection<Entity> usersToAdd, String workgroupGuid, DirectorySyncTransactionData data) {
		
		// need to add userGuids in user Entities just created earlier...
		Object addedUsersObj =  data.getResults(DirectorySyncTransactionType.ADD_USERS);
		if ( null != addedUsersObj ) {
			
			@SuppressWarnings("unchecked")
			Collection<Entity>addedUsers = (Collection<Entity>)addedUsersObj;

			// A null list is replaced only when there are created users, so a null list with no
			// created users stays null.
			if ( addedUsers.size() > 0 && null == usersToAdd ) {
				
				usersToAdd = new HashSet<Entity>();
			}
			
			for ( Entity addedUser : addedUsers ) {
				Entity relateParam = makeRelateUserParamEntity(workgroupGuid, addedUser.getGUID());
				usersToAdd.add(relateParam);
			}
		}

				
		return usersToAdd;
	}

}

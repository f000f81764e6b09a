package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateUsersTransactionBuilder implements DirectorySyncTransactionBuilderIF {
	@Override
	public void buildTransactionData(DirectorySyncTransactionData data,
			DirectorySyncMappingState mappingState)	throws EspException {
		// grab list of users being deleted
		// we're ignoring any users being deleted
		Set<String> usersBeingDeleted = (Set<String>)data.getData(DirectorySyncTransactionType.DELETE_USERS);
		// compare the LDAP data with the DB data for all relevant users and gather info to create/queue updates
		Map<String, Entity> updateUsersParamGuidEntityMap = new HashMap<String, Entity>();
		// This is a live view of the map, so entries added later show up in it. It is re-read at
		// the end anyway, before the empty check.
		Collection<Entity> updateUsersParam = updateUsersParamGuidEntityMap.values();
		Collection<Entity> deleteAttributesParam = new HashSet<Entity>();
		Map<String, AuthenticationIdentity> authIdentityUpdate = new HashMap<String, AuthenticationIdentity>();
		// build of list of relevant ESP user GUIDs
		// first the highest priority ones, users in the workgroup in ESP
		Set<String> espInWgUserGuids = mappingState.getESPUserGuids();
		Set<String> espOutOfWgLdapUserGuids = mappingState.getESPUsersNotInWorkgroupGuids();
		//filter users being deleted out of the general list
		Set<String> allRelevantUtsUserGuids = new HashSet<String>();
		allRelevantUtsUserGuids.addAll(espInWgUserGuids);
		allRelevantUtsUserGuids.addAll(espOutOfWgLdapUserGuids);
		if((null != usersBeingDeleted) && (usersBeingDeleted.size() > 0)){ 
			// Users queued for deletion are dropped here, so they are never matched, updated or
			// promoted in this pass.
			allRelevantUtsUserGuids.removeAll(usersBeingDeleted);
		}
		Set<String> userLdapUUIDsNotMatchedToUtsUser = new HashSet<String>();
		// compare LDAP user items with UTS users and gather data as appropriate
		Set<String> ldapUUIDs = mappingState.getAllUserItemUuids();
		Set<String> userShortNamesForUnmatchedItems = new HashSet<String>();
		for(String ldapUUID : ldapUUIDs){
			IdentityServiceQueryResultItem ldapItem = mappingState.getLdapItemByUuid(ldapUUID);
			if(null == ldapItem){
				continue;	// next please!
			}
			// compare UUID
			// does this ldap user item match one of our ESP users?
			Entity matchedUser = null;
			// check all relevant UTS users for a match
			for(String espGuid : allRelevantUtsUserGuids){
				Entity user = mappingState.getESPUserByGuid(espGuid);
				if(user == null){
					user = mappingState.getESPUserNotInWorkgroup(espGuid);
				}
				if(user == null){	// next please
					continue;
				}
				// skip users queued for duplicate demotion
				if(mappingState.isUserInDupeDemotionList(user)){
					continue;
				}
				// check user UUID
				String checkLdapUuid = user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
				// A user with no stored LDAP UUID can match only through the legacy path. That
				// path needs FROMLDAP to be "true", a non-empty DN and a short name. A user
				// without these never matches any item.
				if((null == checkLdapUuid) || (checkLdapUuid.length() == 0)){
					// backward compatiblity check should be performed
					String fromLdap = user.getAttributeValueString(IdentityConstants.USER_FROMLDAP_ATTR_DEF);
					String ldapDN = user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
					String shortName = user.getAttributeValueString("esp.user.shortname");
					if( (null != fromLdap) && fromLdap.equalsIgnoreCase("true") &&
						(null != ldapDN) && (ldapDN.length() > 0) &&
						(null != shortName)){
						// performing backward compatibility check... do label matches check
						// as well as DN. 
						if(shortName.equalsIgnoreCase(IdentityUtils.getLdapUserItemShortName(ldapItem))){
							matchedUser = user;
							break;	// moving up...
						}
						else if(ldapDN.equals(ldapItem.getDn())){
							matchedUser = user;
							break;	// moving up
						}
						else{
							continue;	// next please
						}
					}
				}
				else{
					// Stored UUIDs must equal the item UUID exactly, with case counting.
					if((null != checkLdapUuid) && checkLdapUuid.equals(ldapUUID)){
						matchedUser = user;
						break;
					}
				}
			}
			if(null != matchedUser){
				// The user is found. Do an attribute check and see if anything has changed.
				Entity changedUser = detectUserAttributeChanges(matchedUser, ldapItem, authIdentityUpdate, mappingState.getLdapConn().getDesc());
				if(null != changedUser){
					// warn if this user is already queued for update
					if(updateUsersParamGuidEntityMap.containsKey(changedUser.getGUID())){
						CoreServiceLog.warn("UpdateUsersTransactionBuilder - same user getting updated twice.");
					}
					// If a user matches twice, the later delta replaces the earlier one in the
					// map, so only the last change set is sent.
					updateUsersParamGuidEntityMap.put(changedUser.getGUID(), changedUser);
				}
			}
			else{	// user has not been matched
				userLdapUUIDsNotMatchedToUtsUser.add(ldapUUID);
				// Short names are gathered so that all candidates for promotion are looked up in
				// one local query, not one query per item.
				userShortNamesForUnmatchedItems.add(IdentityUtils.getLdapUserItemShortName(ldapItem));
			}
		} // for...
		// handle promotion of ESP users who have been converted from a backup or other non-LDAP import method into LDAP users
		// look up the ESP users whose short names match the unmatched LDAP items; these are
		// candidates for promotion.
		Map<String, Entity> espNonLdapUsersByLowercaseShortName = new HashMap<String, Entity>(); 
		if(userShortNamesForUnmatchedItems.size() > 0){
			Entity[] usersByShortNameResults = IdentityServiceLocalQueries.queryForUserEntitiesByShortNames(mappingState.getEntityMgr(), mappingState.getCredentials(), userShortNamesForUnmatchedItems);
			if(null != usersByShortNameResults){
				for(Entity user : usersByShortNameResults){
					// Keys are lower-cased so that the later lookup ignores case. If two users
					// share a lower-cased short name, the last one returned is kept.
					espNonLdapUsersByLowercaseShortName.put(user.getAttributeValueString("esp.user.shortname").toLowerCase(), user);
				}
			}
		}
		if(espNonLdapUsersByLowercaseShortName.size() > 0){
			// match short names up. these users are candidates for promotion.
			for(String ldapUUID : userLdapUUIDsNotMatchedToUtsUser){
				IdentityServiceQueryResultItem ldapItem = mappingState.getLdapItemByUuid(ldapUUID);
				if(null == ldapItem){
					CoreServiceLog.debug("NULL ldapItem encountered for ldapUUID " + ldapUUID);
				}
				if(ldapItem.isUser()){	// only operate on user items here
					String userShortName = IdentityUtils.getLdapUserItemShortName(ldapItem);
					Entity userEntity = espNonLdapUsersByLowercaseShortName.get(userShortName.toLowerCase());
					if(null != userEntity){
						// we have a match!
						Entity promotedUser = promoteUserToLdapUser(userEntity, ldapItem, mappingState.getLdapConn().getDesc());
						// For a user with no stored UUID, the delta always sets one, so it is
						// non-null. A null result means every compared attribute already agrees,
						// and then no promotion is queued.
						if(null != promotedUser){
							// warn if this user is already queued for update
							if(updateUsersParamGuidEntityMap.containsKey(promotedUser.getGUID())){
								CoreServiceLog.warn("UpdateUsersTransactionBuilder - same user getting updated twice.");
							}
							updateUsersParamGuidEntityMap.put(promotedUser.getGUID(), promotedUser);
							// save data off into state so the builder that creates membership transactions
							// knows about it.
							mappingState.addPromotedUser(promotedUser.getGUID(), promotedUser);
						}
					}
				}
			}
		}
		// Unless missing users are deleted on update, demote the ESP users tied to LDAP records
		// whose directory entries can no longer be found.
		Set<String> demotedUserGuids = new HashSet<String>();
		long startTime = System.currentTimeMillis();
		CoreServiceLog.debug("DIRSYNCPROFILE - update_users AD queries start");
		// Demotion runs only when missing users are not deleted outright.
		if(!mappingState.getLdapConn().getDesc().isDeleteMissingUsersOnUpdate()){
			// these are the LDAP guids that are missing but definitely demotion candidates
			Set<String> missingUuids = mappingState.getMissingLdapUUIDs();
			Set<String> ldapUserUuids = mappingState.getAllUserItemUuids();
			// get all ESP entities tied to LDAP (both UUID and DN types)
			Entity[] espLdapUsers = mappingState.getAllESPLdapUsers();
			if(null != espLdapUsers){
				for(Entity espUser : espLdapUsers){
					String ldapUuid = espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
					// A blank UUID is treated as absent, so such a user falls through to the
					// DN-only branch below.
					if((null != ldapUuid) && (ldapUuid.trim().length() == 0)){
						ldapUuid = null;
					}
					String ldapDN = espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
					if((null != ldapDN) && (ldapDN.trim().length() == 0)){
						ldapDN = null;
					}
					if(null != ldapUuid){
						// if present in missing LDAP UUIDs at this point just mark as really demoting
						if(missingUuids.contains(ldapUuid)){
							Entity demotedUser = demoteUser(espUser);
							if(null != demotedUser){
								deleteAttributesParam.add(demotedUser);
								demotedUserGuids.add(espUser.getGUID());
							}
						}
						else{	// not missing at this point in time
							// check if this is in fact still a known user
							if(!ldapUserUuids.contains(ldapUuid)){
								// not currently known, let's see if this LDAP item only exists outside
								// the search base
								String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
								// This handles a DN with no extractable search base, or no DN at
								// all.
								if(null == searchBase){	// no search base extracted from DN? use default search base
									searchBase = mappingState.getLdapConn().getDesc().getDefaultSearchBase();
								}
								boolean found = IdentityServiceLDAPQueries.queryExistenceByUuid(ldapUuid, ldapDN, searchBase, mappingState.getLdapConn());
								if(!found){
									// demote this user
									Entity demotedUser = demoteUser(espUser);
									if(null != demotedUser){
										deleteAttributesParam.add(demotedUser);
										CoreServiceLog.debug("DIRSYNCPROFILE - demoting user: " + espUser.getGUID());
										demotedUserGuids.add(espUser.getGUID());
									}
									// add the UUID to the missing LDAP UUIDs collection. This way if
									// a second user attempts to usurp this space (similar DN, for example)
									// they will be stopped
									mappingState.getMissingLdapUUIDs().add(ldapUuid);
								}
							}
						}
					}
					else if(null != ldapDN){
						Entity demotedUser = demoteUser(espUser);
						if(null != demotedUser){
							// leave the UUID field out of the attributes to delete
							demotedUser.clearAttribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
							deleteAttributesParam.add(demotedUser);
							demotedUserGuids.add(espUser.getGUID());
							mappingState.getMissingLdapDNs().add(ldapDN);
						}
					}
				}
			}
		}
		CoreServiceLog.debug("DIRSYNCPROFILE - update_users AD queries end. ms: " + Long.toString(System.currentTimeMillis() - startTime));
		// additionally, we may be demoting dup LDAP UUID users, we should mark those for demotion again here
		// before building our final collections
		List<Entity> dupeLdapUuidUsers = mappingState.getDupeUsersToDemote();
		if((null != dupeLdapUuidUsers) && (dupeLdapUuidUsers.size() > 0)){
			for(Entity dupeUser : dupeLdapUuidUsers){
				// Dupes already demoted above are skipped, so each GUID gets only one deletion
				// entry.
				if(!demotedUserGuids.contains(dupeUser.getGUID())){	// demotion already in progress?
					Entity demotedDupe = demoteUser(dupeUser);
					if(null != demotedDupe){
						deleteAttributesParam.add(demotedDupe);
						CoreServiceLog.debug("DIRSYNCPROFILE - demoting dup user: " + demotedDupe.getGUID());
						demotedUserGuids.add(dupeUser.getGUID());
					}
				}
			}
		}
		// run through the demoted users and mark their FROMLDAP
		// attributes such that they are false.
		for(String demotedGuid : demotedUserGuids){
			// A demoted user who also has a queued delta gets FROMLDAP=false added to that delta.
			// Otherwise a minimal entity carrying only that attribute is created.
			Entity updateUserEnt = updateUsersParamGuidEntityMap.get(demotedGuid);
			if(updateUserEnt == null){
				updateUserEnt = new Entity();
				updateUserEnt.setGUID(demotedGuid);
				updateUserEnt.setVersion(-1);
				updateUserEnt.setEntityDef(IdentityConstants.USER_ENTITY_DEF);
				updateUsersParamGuidEntityMap.put(demotedGuid, updateUserEnt);
			}
			updateUserEnt.setAttribute(new Attribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF, "false"));
		}
		updateUsersParam = updateUsersParamGuidEntityMap.values();
		// Empty collections become null, so executeTransaction skips the matching call. If all
		// three are null, nothing is appended.
		if(updateUsersParam.size() == 0){
			updateUsersParam = null;
		}
		if(deleteAttributesParam.size() == 0){
			deleteAttributesParam = null;
		}
		if(authIdentityUpdate.size() == 0){
			authIdentityUpdate = null;
		}
		if((null != updateUsersParam) || (null != deleteAttributesParam) || (null != authIdentityUpdate)){
			// The order here, updates then attribute deletions then auth identities, is the index
			// contract read back in executeTransaction.
			Object[] param = {updateUsersParam, deleteAttributesParam, authIdentityUpdate};
			data.appendData(getTransactionType(), param, -1, this);
		}
	}
	/**
	 * FROMLDAP is not listed here. It is set to false through the update list instead.
	 */
	private Entity demoteUser(Entity matchedUser){
		// builds an attribute-deletion entity that strips the LDAP linkage attributes from the user
		Entity demoteUserParam = new Entity();
		demoteUserParam.setEntityDef(matchedUser.getEntityDef());
		demoteUserParam.setGUID(matchedUser.getGUID());
		demoteUserParam.setVersion(-1);
		demoteUserParam.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, "*"));
		demoteUserParam.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, "*"));
		demoteUserParam.addAttribute(new Attribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF, "*"));
		demoteUserParam.addAttribute(new Attribute(IdentityConstants.USER_USESSSO_ATTR_DEF, "*"));
		demoteUserParam.addAttribute(new Attribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF, "*"));
		return demoteUserParam;
	}
	
	/**
	 * Helper method for detecting changes in user attribute fields and, in turn,
	 * building a revised entity to be returned.
	 * <p>
	 * This method returns null if no changes are detected.
	 * @param matchedUser the primary match found in ESP/the database for the given LDAP record
	 * to be compared
	 * @param ldapItem the LDAP record to be compared
	 * @param authIdentityUpdate collects auth identity renames keyed by the old short name; may be null
	 * @param idsvc the identity service description
	 * @return an entity representing only fields which differ. The original entity ID is embedded
	 * in the GUID property and the version is set to -1.
	 */
	private Entity detectUserAttributeChanges(Entity matchedUser, IdentityServiceQueryResultItem ldapItem, Map<String, AuthenticationIdentity> authIdentityUpdate, IdentityServiceDescription idsvc){
		Entity revisedUser = new Entity();
		boolean changeDetected = false;
		String newValue = null;
		String oldValue = matchedUser.getAttributeValueString("esp.user.shortname"); 
		newValue = IdentityUtils.detectUserAttributeChange(oldValue, IdentityUtils.getLdapUserItemShortName(ldapItem));
		if(null != newValue){
			revisedUser.setAttribute(new Attribute("esp.user.shortname", newValue));
			changeDetected = true;
			// The map is keyed by the old short name, with the new one as the identity. For
			// example, renaming "jdoe" to "jdoe2" stores "jdoe" mapped to "jdoe2".
			if(null != authIdentityUpdate){	// null when called for promotion
				AuthenticationIdentity ident = new AuthenticationIdentity();
				ident.setIdentity(newValue);
				authIdentityUpdate.put(oldValue, ident);
			}
		}
		// only fill in the email from LDAP when the ESP email is null or empty
		String espUserEmail = matchedUser.getAttributeValueString("esp.user.email");
		if((null == espUserEmail) || (espUserEmail.length() == 0)){
				newValue = IdentityUtils.detectUserAttributeChange(matchedUser.getAttributeValueString("esp.user.email"), IdentityUtils.getLdapUserItemEmail(ldapItem));
				if(null != newValue){
					revisedUser.setAttribute(new Attribute("esp.user.email", newValue));
					changeDetected = true;
				}
		}
		newValue = IdentityUtils.detectUserAttributeChange(matchedUser.getAttributeValueString("esp.user.fullname"), IdentityUtils.getLdapUserItemFullName(ldapItem));
		if(null != newValue){
			revisedUser.setAttribute(new Attribute("esp.user.fullname", newValue));
			changeDetected = true;
		}
		newValue = IdentityUtils.detectUserAttributeChange(matchedUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF), ldapItem.getDn());
		if(null != newValue){
			revisedUser.setAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, newValue));
			changeDetected = true;
		}
		String ldapUuid = matchedUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
		// A UUID is written only when none is stored. An existing UUID is never overwritten by
		// this method.
		if((null == ldapUuid) || (ldapUuid.length() == 0)){
			revisedUser.setAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, ldapItem.getSourceUid()));
			changeDetected = true;
		}

		newValue = IdentityUtils.detectUserAttributeChange(matchedUser.getAttributeValueString(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF), IdentityUtils.getLdapUserItemSSOPrincipalName(ldapItem, idsvc));
		if(null != newValue){
			revisedUser.setAttribute(new Attribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF, newValue));
			changeDetected = true;
		}

		if(changeDetected){
			revisedUser.setGUID(matchedUser.getGUID());
			revisedUser.setVersion(-1);
			revisedUser.setEntityDef(matchedUser.getEntityDef());
			return revisedUser;
		}
		return null;
	}
	private Entity promoteUserToLdapUser(Entity espUser, IdentityServiceQueryResultItem ldapItem, IdentityServiceDescription idsvc){
		// build a delta from the LDAP item and mark the user as tied to LDAP
		Entity promotedUser = detectUserAttributeChanges(espUser, ldapItem, null, idsvc);
		if(null != promotedUser){
			// Promotion always stamps the item UUID and the link flags, whatever the delta held.
			promotedUser.setAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, ldapItem.getSourceUid()));
			promotedUser.setAttribute(new Attribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF, "true"));
			
			promotedUser.setAttribute(new Attribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF, idsvc.getUuid()));
			// USESSSO is added only when the SSO principal differed from the stored value.
			if(promotedUser.hasAttribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF)){
				promotedUser.addAttribute(new Attribute(IdentityConstants.USER_USESSSO_ATTR_DEF, "true"));
			}
			CoreServiceLog.info("Promoting user: " + promotedUser.getAttributeValueString("esp.user.shortname"));
		}
		return promotedUser;
	}
	@Override
	public DirectorySyncTransactionType getTransactionType() {
		return DirectorySyncTransactionType.UPDATE_USERS;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void executeTransaction(DirectorySyncTransactionData data,
			DirectorySyncDelegate delegate) throws EspException {
		Object[] param = (Object[])data.getData(getTransactionType());
		if(null != param){
			// The casts depend on the array layout written in buildTransactionData.
			Collection<Entity> updateParam = (Collection<Entity>)param[0];
			Collection<Entity> deleteAttrsParam = (Collection<Entity>)param[1];
			Map<String, AuthenticationIdentity> authIdentityUpdate = (Map<String, AuthenticationIdentity>)param[2];
			if(null != updateParam){
				CoreServiceLog.debug("DIRSYNCTA - updateEntities (users)");
				// Updates must run before attribute deletions. Otherwise a demotion entry could
				// strip attributes that the update then writes back.
				delegate.getEntityMgr().updateEntities(updateParam, delegate.getCreds());
			}
			if(null != deleteAttrsParam){
				CoreServiceLog.debug("DIRSYNCTA - deleteAttributesFromEntities (users)");
				delegate.getEntityMgr().deleteAttributesFromEntities(deleteAttrsParam, delegate.getCreds(), true);
			}
			if(null != authIdentityUpdate){
				SystemManager.getInstance().updateAuthIdentities(delegate.getCreds(), authIdentityUpdate);
			}
		}
	}
}

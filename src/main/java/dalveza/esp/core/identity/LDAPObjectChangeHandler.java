package dalveza.esp.core.identity;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//	Handles LDAP objects which have changed, dirtying the identity mappings that reference them or their parents.
public class LDAPObjectChangeHandler {
	
	/**
	 * The maps below are caches that live as long as this instance. resetProcessingFields does not
	 * empty them, so a lookup in one handleChanges call can be answered from an earlier call.
	 */
	Credentials creds = null;
	PersistorIF persistor = null;
	EntityManager entityMgr = null;

	IdentityServiceConnectionIF ldapConnection;
	
	Map<String, Collection<IdentityMapping>> ldapUuidToMappings = new HashMap<String, Collection<IdentityMapping>>();
	Map<String, IdentityServiceQueryResultItem> uuidToLdapItemMap = new HashMap<String, IdentityServiceQueryResultItem>();
	Map<String, String> dnToUuidLookupMap = new HashMap<String, String>();
	Map<String, Collection<String>> childUuidToParentUuids = new HashMap<String, Collection<String>>();
	
	/**
	 * These are per-run sets, emptied at the start of every handleChanges call. They hold the
	 * parent UUIDs already handled and the UUIDs and DNs already walked, so a cycle in group
	 * membership cannot recurse forever.
	 */
	Set<String> ldapUuidsProcessed = new HashSet<String>();	
	Set<String> circularLdapUuidGuard = new HashSet<String>();
	Set<String> circularLdapDNGuard = new HashSet<String>();
	
	Set<String> mappingUuidsToDirty = new HashSet<String>();
	
	/**
	 * This is filled by handleDeletedLdapUuid. Neither clear nor resetProcessingFields empties it,
	 * so it is kept for the life of the instance.
	 */
	Map<String, String> workgroupGuidToMappingUuids = new HashMap<String, String>();

	public LDAPObjectChangeHandler(Credentials creds, PersistorIF inPersistor){
		this.creds = creds;
		this.persistor = inPersistor;
		this.entityMgr = new EntityManager(persistor, true);
	}
	
	//	Clear the lookup maps - the instance of this handler can be reused 
	public void clear(){
		resetProcessingFields();
		ldapUuidToMappings.clear();
		uuidToLdapItemMap.clear();
		childUuidToParentUuids.clear();	
	}
	
	private void resetProcessingFields(){
		ldapUuidsProcessed.clear();
		circularLdapUuidGuard.clear();
		circularLdapDNGuard.clear();
		mappingUuidsToDirty.clear();
	}
	
	/**
	 * Returns true, meaning the batch is skipped, for every server state except Started.
	 * handleChanges then returns without processing any object.
	 */
	private boolean waitForServerStateChange() {
		boolean shouldWait = true;
		
		State serverState = State.getState(StateManager.getInstance().getServerState());
		switch(serverState){
		case Started:
			shouldWait = false;
			break;
		default:
			shouldWait = true;
			break;
		}
		
		if(shouldWait)
			CoreServiceLog.debug("Handle ldap object changes called, but server is not in started state - deferring for now.");
		
		return shouldWait;
	}
	
	/**
	 * Handles the given changed ldap objects, updating trivial user changes directly and
	 * dirtying the identity mappings affected by the rest.
	 * 
	 * @param objectsChanged
	 * @throws EspException
	 */
	public void handleChanges(Entity[] objectsChanged) throws EspException {
		// This check runs before argument validation, so while the server is not started even a
		// null array returns quietly.
		if(waitForServerStateChange())return;
		
		if(null == objectsChanged){
			throw new EspException("InvalidParameterData - objectsChanged entity array was null");		
		}
		if(objectsChanged.length == 0){
			CoreServiceLog.debug("Received zero-length entity array - nothing to do.");
			return;
		}
		// This only logs a warning; the whole batch is still processed.
		if(objectsChanged.length > 100){
			CoreServiceLog.warn("handleLdapObjectChanges received more than 100 objects to be handled in one transaction.");
		}
		
		//	Erase any data from last processing - really this instance should only be used once, but doesn't hurt to be defensive
		resetProcessingFields();
		
		//	This will set up a connection from the Identity Service configured in the DB if there is one
		resolveLdapConnection();
		
		Collection<Entity> ldapObjectsToProcess = new ArrayList<Entity>();
		// Every object is checked for its four attributes. One missing attribute rejects the whole
		// batch before any trivial update or mapping change is made.
		for(Entity ldapObj  : objectsChanged){
			//	Add this item for processing
			ldapObjectsToProcess.add(ldapObj);
			
			//	Check that it has all necessary attributes
			if(!ldapObj.hasAttribute("esp.ldap-object.uuid")){
				throw new EspException("InvalidParameterData - ldap object did not have UUID attribute.");
			}
			if(!ldapObj.hasAttribute("esp.ldap-object.dn")){
				throw new EspException("InvalidParameterData - ldap object did not have DN attribute.");			
			}
			if(!ldapObj.hasAttribute("esp.ldap-object.type")){
				throw new EspException("InvalidParameterData - ldap object did not have TYPE attribute.");			
			}
			if(!ldapObj.hasAttribute("esp.ldap-object.lastModified")){
				throw new EspException("InvalidParameterData - ldap object did not have LASTMODIFIED attribute.");			
			}
		}
		//	Sort out trivial User type changes ASAP here
		handleTrivialUserChanges(ldapObjectsToProcess);
		
		//	Pull relevant mapping UUIDs
		if(ldapObjectsToProcess.size() > 0){
			//	Collect the unique UUIDs of the remaining ldap objects
			Set<String> allLdapObjectUuids = new HashSet<String>();
			for(Entity ldapObj : ldapObjectsToProcess){
				String ldapUuid = ldapObj.getAttributeValueString("esp.ldap-object.uuid");						
				if(null != ldapUuid && ldapUuid.length() > 0)allLdapObjectUuids.add(ldapUuid);
				ldapObj.getAttributeValueString("esp.ldap-object.type");				
			}
			
			Collection<Entity> unmappedLdapObjects = new ArrayList<Entity>();
			
			//	We need to map each ldap object set to its parents also
			for(Entity ldapObj  : ldapObjectsToProcess){
				String ldapUuid = ldapObj.getAttributeValueString("esp.ldap-object.uuid");
				String ldapDN = ldapObj.getAttributeValueString("esp.ldap-object.dn");
				
				boolean dirtiedMapping = false;
				
				// Results are cached per UUID, but a null result is not cached and is read again
				// on the next call.
				Collection<IdentityMapping> mappings = getMappingsReferencingLdapUuid(ldapUuid);
				if(null != mappings){
					Iterator<IdentityMapping> mappingIter = mappings.iterator();
					while(mappingIter.hasNext()){
						IdentityMapping mapping = mappingIter.next();
						mappingUuidsToDirty.add(mapping.getUuid());
						dirtiedMapping = true;
					}
				}
				
				//	In addition to processing the object we were handed, we need to consider its parent groups...if a user is added to a group which is added
				//	to mapping X, user won't have a hit in the mapping but we don't want a new entry for our user or group.
				Set<String> parentLdapUuids = getParentGroupOrOULdapUuids(ldapUuid, ldapDN);
				// A null result means this UUID or DN was already walked in this run. An empty set
				// means the item has no parents, is not a group, user or OU, or could not be found
				// and was handled as deleted.
				if(null != parentLdapUuids && parentLdapUuids.size() > 0){
					Iterator<String> parentPosIter = parentLdapUuids.iterator();
					while(parentPosIter.hasNext()){
						String parentLdapUuid = parentPosIter.next();
						// A parent handled earlier in this run is skipped, so its mappings are
						// read only once per run. A skipped parent does not set dirtiedMapping for
						// the current object.
						if(ldapUuidsProcessed.contains(parentLdapUuid))continue;
						ldapUuidsProcessed.add(parentLdapUuid);
						Collection<IdentityMapping> parentMappings = getMappingsReferencingLdapUuid(parentLdapUuid);
						if(null != parentMappings){
							Iterator<IdentityMapping> pMapIter = parentMappings.iterator();
							while(pMapIter.hasNext()){
								IdentityMapping parentMapping = pMapIter.next();
								mappingUuidsToDirty.add(parentMapping.getUuid());
								dirtiedMapping = true;
							}
						}
					}
				}
				
				//	If we didn't dirty a mapping this item is unmapped
				if(!dirtiedMapping){
					unmappedLdapObjects.add(ldapObj);
				}
			}
			
			//	Handle unmapped objects here
			if(unmappedLdapObjects.size() > 0){
				// These objects had no mapping through themselves or any ancestor. They are passed
				// to the delegate as one batch.
				DirectorySyncDelegate delegate = new DirectorySyncDelegate(creds);
				delegate.synchronizeUnmappedLdapObjects(unmappedLdapObjects);
			}
			
			//	And persist the rest
			if(mappingUuidsToDirty.size() > 0){
				// One bulk call dirties every mapping collected. That includes mappings added by
				// handleDeletedLdapUuid during the parent walk.
				persistor.getCrudIF().dirtyIdentityMappingsByUuids(mappingUuidsToDirty, creds);
			}						
			
		}
	}
	
	/**
	 * Opens a new connection on every call. If no identity service is configured, ldapConnection
	 * keeps whatever value it already had.
	 */
	private void resolveLdapConnection() throws EspException {
		//	There exists as yet no support for multiple identity connections, so get the only one there is.
		//	TODO:  Add here a check of all ldap object attributes for UUID's...all should belong to the single logged in connection while
		//	multiple connections are unsupported, and when multiple connections are supported we should be querying the ldap directories
		//	(or the DB) with this data to do light-weight verifications of the source's validity in the DB and to retrieve a managed connection.
		IdentityServiceDescription desc = persistor.getCrudIF().readIdentityService(creds);
		if(null != desc){
			ldapConnection = new IdentityServiceConnection(desc);
			try {
				ldapConnection.connect();
			} catch (Exception e) {
				//	If our connection didn't stick, null out our connection reference
				ldapConnection = null;
				//	TODO:  Log an error here to capture this failure to alert the user
				throw new EspException(e);
			}
		}		
	}
	
	/**
	 * Only non-null results are cached in ldapUuidToMappings, and the cache lasts until clear().
	 */
	private Collection<IdentityMapping> getMappingsReferencingLdapUuid(String ldapUuid) throws EspException {
		if(ldapUuidToMappings.containsKey(ldapUuid)){
			return ldapUuidToMappings.get(ldapUuid);
		}else{
			Collection<IdentityMapping> mappingsAffected = persistor.getCrudIF().readIdentityMappingsWithEntriesOfSourceUuid(ldapUuid, creds);
			if(null != mappingsAffected){
				ldapUuidToMappings.put(ldapUuid, mappingsAffected);
			}
			return mappingsAffected;
		}
	}
	
	/**
	 * Collects the source UIDs of all ancestors, recursively: AD memberOf groups or OD
	 * nested-group matches, plus an OU tree parent. At least one argument must be non-null.
	 */
	private Set<String> getParentGroupOrOULdapUuids(String childUUID, String childDN) throws EspException {
		if(childDN == null && childUUID == null){
			throw new IllegalArgumentException("One of childDN or childUUID must be non-null");
		}
		if(null != childUUID){
			//	Avoid circular retracing
			if(ldapUuidsProcessed.contains(childUUID) || circularLdapUuidGuard.contains(childUUID)){
				//	If we've seen this, then we don't need to follow up further
				return null;
			}else{
				// The node is marked before the lookup and the recursion, so a cycle leading back
				// to it stops at the guard check above.
				circularLdapUuidGuard.add(childUUID);
			}			
		}
		if(null != childDN){
			if(circularLdapDNGuard.contains(childDN)){
				return null;
			}else{
				circularLdapDNGuard.add(childDN);
			}						
		}
						
		Set<String> parentUuids = new HashSet<String>();
		
		IdentityServiceQueryResultItem item = getItemByUuidOrDN(childUUID, childDN);
		
		//	If there is no object by this UUID/dn, it is deleted, and we need to recheck items that map to it for if they have to give up this association
		if(null == item){
			// A missing item counts as deleted. The mappings of workgroups holding users sourced
			// from it, and the mappings with entries sourced from it, are queued for dirtying.
			if(null != childUUID)handleDeletedLdapUuid(childUUID);
			
			if(null != childDN)			
				CoreServiceLog.debug("Could not retrieve ldap item with DN " + childDN);			
			else if(null != childUUID)
				CoreServiceLog.debug("Could not retrieve ldap item with uid " + childUUID);
			//	And we're done
			return parentUuids;
		}else{
			if(!item.isGroup() && !item.isUser() && !item.isOU()){
				//	Only groups, users and OU's can have parents, so if we don't have one of these, we've got nothing to do
				return parentUuids;
			}
		}
		
		Collection<IdentityServiceQueryResultItem> parentItems = new HashSet<IdentityServiceQueryResultItem>();
		
		//	TODO: Nearby here, we'll need to do some work to support multiple Organizational Unit's...first cut is going to look just at containment
		if(!item.isOU()){
			if(ldapConnection.isActiveDirectory()){
				// memberOf holds only direct groups, as DNs. Each DN is resolved and cached, and
				// DNs that cannot be resolved are dropped.
				Collection<String> memberOfDNs = item.getValuesForAttributeName("memberOf");
				if(null != memberOfDNs){
					Iterator<String> memberOfIter = memberOfDNs.iterator();					
					while(memberOfIter.hasNext()){
						String memberOfDN = memberOfIter.next();
						IdentityServiceQueryResultItem memberOfItem = getItemByUuidOrDN(null, memberOfDN);
						if(null != memberOfItem)parentItems.add(memberOfItem);
					}
				}
				
			}else if(ldapConnection.isOpenDirectory()){
				String ldapFilter = null;
				
				//	OD uses Apple specific group attr's
				if(item.isGroup()){
					// The item is always a group or a user here, so the filter is always set. OD
					// stores membership on the group, so the search looks for groups naming this
					// item's source UID.
					ldapFilter = "(apple-group-nestedgroup=" + item.getSourceUid() + ")";
				}else if(item.isUser()){
					ldapFilter = "(apple-group-memberguid=" + item.getSourceUid() + ")";
				}
				String searchBase = IdentityUtils.extractSearchBaseFromDN(childDN);
				if(null == searchBase)searchBase = ldapConnection.getDesc().getDefaultSearchBase();	//	TODO: This may not be super elegant since we stuffed the searchBase provided at the creation of this connection here
																									//	may need to refactor to pass both Connection and searchbase as separate args
				parentItems = IdentityServiceLDAPQueries.queryForLdapUnknownsBySearchFilter(ldapFilter, searchBase, 
																							ldapConnection, IdentityServiceLDAPQueries.OD_RESTRICTED_ATTRS);
			}
			
		}	
		
		//	If we have a non-null tree parent which is an OU, we need to add it also (as we will not be getting nested members for it in AD/OD queries)
		String treeParentDN = IdentityUtils.getDNParent(childDN);
		// The prefix check covers only all-upper or all-lower case "ou="; the found item must also
		// report itself as an OU.
		if(null != treeParentDN && (treeParentDN.startsWith("OU=") || treeParentDN.startsWith("ou="))){
			IdentityServiceQueryResultItem ouParent = getItemByUuidOrDN(null, treeParentDN);
			if(null != ouParent && ouParent.isOU())parentItems.add(ouParent);
		}
		
		Iterator<IdentityServiceQueryResultItem> parentItemIter = parentItems.iterator(); 
		// Every parent is recursed into. The guards make an ancestor already seen return null, so
		// shared ancestors are walked once, though each direct parent is still added.
		while(parentItemIter.hasNext()){
			IdentityServiceQueryResultItem parItem = parentItemIter.next();
			parentUuids.add(parItem.getSourceUid());
			Set<String> grandParentUuids = getParentGroupOrOULdapUuids(parItem.getSourceUid(), parItem.getDn());
			if(null != grandParentUuids && grandParentUuids.size() > 0){
				parentUuids.addAll(grandParentUuids);
			}
		}
		
		return parentUuids;
	}
	
	/**
	 * Queues mapping UUIDs for a UUID that no longer resolves in the directory. A failed read for
	 * one workgroup or for the direct lookup is ignored, so the remaining reads still run.
	 */
	private void handleDeletedLdapUuid(String ldapUuid) throws EspException {
		CoreServiceLog.debug("DIRSYNCTA - handleDeletedLdapUuid - " + ldapUuid);
		//	A missing ldap item means we have a deleted object.
		//	Find the workgroups of the users sourced from it and queue their mappings up for dirtying.
		Entity[] users = persistor.getCommonQueriesIF().getEntitiesWithAttributeValue(IdentityConstants.USER_ENTITY_DEF, IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, ldapUuid, new Entity(), null, creds);
		if(null != users && users.length > 0){

			Set<String> workgroupGuids = new HashSet<String>();
			
			for(Entity user : users){
				Entity[] wgEnts = persistor.getCommonQueriesIF().getSourceEntitiesForTargetGuidAndRelationName(user.getGUID(), "esp.group.user", new Entity(), creds);
				if(null != wgEnts && wgEnts.length > 0){
					Iterator<Entity> wgIter = Arrays.asList(wgEnts).iterator();
					while(wgIter.hasNext()){
						Entity wgEnt = wgIter.next();
						workgroupGuids.add(wgEnt.getGUID());
					}
				}
			}
			
			if(workgroupGuids.size() > 0){
				Iterator<String> wgIter = workgroupGuids.iterator();
				while(wgIter.hasNext()){
					String workgroupGuid = wgIter.next();
					String mappingUuid = workgroupGuidToMappingUuids.get(workgroupGuid);
					if(null != mappingUuid){
						mappingUuidsToDirty.add(mappingUuid);
					}else{
						try{
							IdentityMapping mapping = persistor.getCrudIF().readIdentityMappingForWorkgroupGuid(workgroupGuid, creds);						
							if(null != mapping){
								workgroupGuidToMappingUuids.put(workgroupGuid, mapping.getUuid());						
								mappingUuidsToDirty.add(mapping.getUuid());
							}
						}catch(PersistenceException pe){
							//	Do nothing, just keep looking
						}				
					}
				}
			}			
		}
		//	Also get mappings directly (this maps a LDAP change event to the mapping containing the object)
		try{
			// This read bypasses the ldapUuidToMappings cache.
			Collection<IdentityMapping> mappings = persistor.getCrudIF().readIdentityMappingsWithEntriesOfSourceUuid(ldapUuid, creds);
			if(mappings != null && mappings.size() > 0){					
				Iterator<IdentityMapping> mappingsIter = mappings.iterator();
				while(mappingsIter.hasNext()){
					IdentityMapping mapping = mappingsIter.next();
					mappingUuidsToDirty.add(mapping.getUuid());
				}
			}					
		}catch(PersistenceException pe){
			//	Do nothing, just keep looking
		}		
	}
	
	/**
	 * The UUID wins when both are given. A DN is first translated through dnToUuidLookupMap, and
	 * an unknown DN is queried directly. Hits are cached by UUID and by DN; misses are not cached
	 * and are queried again.
	 */
	private IdentityServiceQueryResultItem getItemByUuidOrDN(String uuid, String dn) throws EspException{
		IdentityServiceQueryResultItem item = null;
		
		if(null == uuid && null != dn){
			uuid = dnToUuidLookupMap.get(dn);
		}
		
		if(null != uuid){
			item = uuidToLdapItemMap.get(uuid);
			if(null == item){
				//	Better do a fresh query
				//	If we have the source uid and we know we're using our [only possible] connection, we'll attempt a object level query here			
				String searchBase = IdentityUtils.extractSearchBaseFromDN(dn);
				if(null == searchBase)searchBase = ldapConnection.getDesc().getDefaultSearchBase();																															
				item = IdentityServiceLDAPQueries.queryForObjectBySourceUid(uuid, searchBase, ldapConnection);
				if(null != item){
					//	Can map an item discovered via the UUID
					uuidToLdapItemMap.put(uuid, item);
					dnToUuidLookupMap.put(item.getDn(), uuid);
				}
			}		
		}else if(null != dn){
			item = IdentityServiceLDAPQueries.queryForLdapUnknownByDN(dn, ldapConnection);
			if(null != item){
				uuid = item.getSourceUid();
				uuidToLdapItemMap.put(uuid, item);
				dnToUuidLookupMap.put(dn, uuid);
			}
		}
			
		return item;		
	}
	
	/**
	 * Handles user objects whose DN is unchanged in one of two ways. Either it writes changed user
	 * attributes directly, or it treats the change as a no-op. In both cases it saves the object's
	 * lastModified and removes the object from ldapObjectsToProcess, so no mapping is dirtied for
	 * it.
	 */
	private void handleTrivialUserChanges(Collection<Entity> ldapObjectsToProcess) throws EspException {
		Collection<Entity> objsToRemove = new ArrayList<Entity>();
		
		Collection<Entity> ldapObjsToUpdateNow = new ArrayList<Entity>();
		Collection<Entity> usersToUpdateNow = new ArrayList<Entity>();
		Set<String> ldapObjGuidsToRemoveFromInput = new HashSet<String>();
		
		Iterator<Entity> ldapObjIter = ldapObjectsToProcess.iterator();
		while(ldapObjIter.hasNext()){
			Entity ldapObj = ldapObjIter.next();
			// parseInt throws NumberFormatException for an empty or non-numeric type; the caller
			// only checked that the attribute is present.
			int objType = Integer.parseInt(ldapObj.getAttributeValueString("esp.ldap-object.type"));
			
			//	Type 3 is a user object
			if(IdentityMappingEntry.SOURCE_TYPE_USER == objType){
				boolean noOp = false;
				boolean attrOnlyUpdate = false;
				
				String ldapUuid = ldapObj.getAttributeValueString("esp.ldap-object.uuid");
				IdentityServiceQueryResultItem userItem = getItemByUuidOrDN(ldapUuid, null);
				if(null != userItem){
					String ldapObjDN = ldapObj.getAttributeValueString("esp.ldap-object.dn");
					// The DN compare ignores case. Any other difference is treated as a move and
					// left for the mapping path.
					if(null != ldapObjDN && ldapObjDN.equalsIgnoreCase(userItem.getDn())){
						//	Still a package deal here.
						attrOnlyUpdate = true;
					}else{
						//	reparenting requires work above this method
						//	OR we can't get the DN
						continue;
					}
				}else{
					continue;	//	Can't do much with this item if we can't get it again
				}
				
				//	So if at this point we haven't detected a reparenting with the obj DN, we have a shot at a trivial change
				
				Entity userEnt = null; 
				try{
					userEnt = persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute(IdentityConstants.USER_ENTITY_DEF, IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, ldapUuid, Query.makeReturnTemplate(true, false), null, creds);
				}catch(UnknownEntityException uee){
					//	Can't find user entity?  Should do a sync of these object ASAP...
				}
				
				if(null == userEnt){
					//	A disabled user doesn't need a user in the mapping so we can skip it
					//	Enabled users MUST have a user in the mapping and cannot possibly be trivially handled if we can't find their record
					if(IdentityUtils.isUserDisabled(userItem)){
						noOp = true;
						CoreServiceLog.debug("DIRSYNC - detected no-op mod-date bump for disabled user " + userItem.getDn() + ", skipping mapping sync and updating here.");						
					}else{						
						attrOnlyUpdate = false;
					}
				}else{
					
					//	A disabled user is not trivial - leave it for further processing
					if(IdentityUtils.isUserDisabled(userItem)){
						CoreServiceLog.debug("This user is disabled : " + userEnt.getAttributeValueString("esp.user.fullname"));
						
						noOp = false;
						attrOnlyUpdate = false;
					} else {
						String newValue = null;
						
						//	Handle a user shortname change
						String oldValue = userEnt.getAttributeValueString("esp.user.shortname");
						newValue = IdentityUtils.detectUserAttributeChange(oldValue, IdentityUtils.getLdapUserItemShortName(userItem));
						if(null != newValue){					
							// A shortname change is never handled here; the user stays in the list
							// for the mapping path.
							attrOnlyUpdate = false;		
						}else{
							boolean changeDetected = false;
							Entity updateUserEnt = new Entity();
							
							//	Handle an email address change
							//	First step - check if we don't already have an email change and update immediately 
							//	(the only time this should be empty is for a disabled user, who should never contain an email address)
							//	But the check makes it nice and safe
							String espUserEmail = userEnt.getAttributeValueString("esp.user.email");
							// An existing non-empty email is never overwritten here. If LDAP holds
							// a different one and nothing else changed, the user counts as a
							// no-op.
							if(null == espUserEmail || espUserEmail.length() == 0){
								//	Having found that we didn't have an email, go back and see if LDAP expects us to have one
								newValue = IdentityUtils.detectUserAttributeChange(userEnt.getAttributeValueString("esp.user.email"), IdentityUtils.getLdapUserItemEmail(userItem));
								if(null != newValue){
									updateUserEnt.setAttribute(new Attribute("esp.user.email", newValue));
									changeDetected = true;									
								}
							}
							
							//	Handle a full name change			
							newValue = IdentityUtils.detectUserAttributeChange(userEnt.getAttributeValueString("esp.user.fullname"), IdentityUtils.getLdapUserItemFullName(userItem));
							if(null != newValue){
								updateUserEnt.setAttribute(new Attribute("esp.user.fullname", newValue));
								changeDetected = true;									
							}
							
							//	Handle a SSO principal change						
							newValue = IdentityUtils.detectUserAttributeChangeIgnoreCase(userEnt.getAttributeValueString(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF), IdentityUtils.getLdapUserItemSSOPrincipalName(userItem, ldapConnection.getDesc()));
							if(null != newValue){
								updateUserEnt.setAttribute(new Attribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF, newValue));
								changeDetected = true;									
							}
							
							//	If any change was detected, we will update the mapping content only here
							if(changeDetected){
								// Only the changed attributes are sent, on the stored user's GUID
								// and entity def.
								updateUserEnt.setGUID(userEnt.getGUID());
								updateUserEnt.setEntityDef(userEnt.getEntityDef());
								updateUserEnt.setVersion(-1);
								usersToUpdateNow.add(updateUserEnt);
								CoreServiceLog.debug("DIRSYNC - detected attr-only change for user " + userEnt.getAttributeValueString("esp.user.shortname") + ", skipping mapping sync and updating here.");						
								attrOnlyUpdate = true;
							}else{
								//	If we get here we didn't detect any attr only changes so we must go NO-OP for this user
								attrOnlyUpdate = false;
								noOp = true;
								CoreServiceLog.debug("DIRSYNC - detected no-op mod-date bump for user " + userEnt.getAttributeValueString("esp.user.shortname") + ", skipping mapping sync and updating here.");						
							}
						}
					}
				}
				
				if(noOp || attrOnlyUpdate){
					//	If we are eligible for trivial update, we copy the ldapobject and add it to the objects to push immediately
					//	AND we remove it from further processing in the list
					
					Entity ldapObjCopy  = new Entity(ldapObj);
					ldapObjCopy.clearAttributes();
					ldapObjCopy.setAttribute(new Attribute("esp.ldap-object.lastModified", IdentityUtils.getLdapObjectModDateAttrAsISO8601String(userItem)));
					ldapObjsToUpdateNow.add(ldapObjCopy);					
					// Removal is by GUID, so every copy of the same object in the batch is
					// removed.
					ldapObjGuidsToRemoveFromInput.add(ldapObj.getGUID());
				}else{
					//	If we fail to update this user now, it follows through to further processing...
				}
			}
		}
		
		//	If we have any objects which can be trivially handled by our method save them out
		if(ldapObjsToUpdateNow!=null&&ldapObjsToUpdateNow.size()>0){			
			//	Remove items we will immediately save from further processing
			Iterator<Entity> iter = ldapObjectsToProcess.iterator();
			while(iter.hasNext()){
				Entity ent = iter.next();
				if(ldapObjGuidsToRemoveFromInput.contains(ent.getGUID())){
					iter.remove();
				}
			}

			//	Save the objects which can be updated immediately.
			entityMgr.updateEntities(ldapObjsToUpdateNow, creds);
		}
		
		if(usersToUpdateNow!=null&&usersToUpdateNow.size()!=0){
			entityMgr.updateEntities(usersToUpdateNow, creds);
		}		
	}
}

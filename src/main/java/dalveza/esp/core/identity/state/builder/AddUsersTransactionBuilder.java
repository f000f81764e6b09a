package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.CollectionUtilities;
import dalveza.esp.util.MacPList;
import dalveza.esp.util.PasswordUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds ADD_USERS data from LDAP user items that have no matching ESP user, then adds those users
 * one per call. Both phases stop early when the shared deferral timer runs over.
 */
public class AddUsersTransactionBuilder
implements DirectorySyncTransactionBuilderIF
{
    /**
     * One shared generator supplies the random seed for every initial password.
     */
    private static final SecureRandom INITIAL_PASSWORD_RANDOM = new SecureRandom();

    @Override
    public void buildTransactionData(DirectorySyncTransactionData data,
                                     DirectorySyncMappingState mappingState)
    throws EspException
    {
        //--------------------------------------------------------------------------
        // Stop building transaction data if we have more to do than our timer
        // will allow us to execute.
        
        if (data.getWorkDeferralTimer().isInOvertime()) {
            // Returns before any data is appended, so this pass adds no users; the flag marks the
            // work for a later pass.
            data.setHasDeferredWork();
            return;
        }
        
        //--------------------------------------------------------------------------
        // Collect up all known LDAP user items
        
        Collection<IdentityServiceQueryResultItem> ldapUserItems =
            new HashSet<IdentityServiceQueryResultItem>();
        Set<String> itemUuids = mappingState.getAllUserItemUuids();
        for (String itemUuid : itemUuids) {
            // UUIDs without a cached LDAP item are skipped.
            IdentityServiceQueryResultItem item = mappingState.getLdapItemByUuid(itemUuid);
            if (null != item) {
                ldapUserItems.add(item);
            }
        }
        
        //--------------------------------------------------------------------------
        // Determine which of them need to be added to ESP as new users.
        
        Set<String> userNamesBeingAdded = new HashSet<String>();
        Collection<IdentityServiceQueryResultItem> itemsToAdd = new HashSet<IdentityServiceQueryResultItem>();
        for (IdentityServiceQueryResultItem userItem : ldapUserItems) {
            if (userItemNeedsNewESPUser(userItem, mappingState)) {
                String userShortName = IdentityUtils.getLdapUserItemShortName(userItem);
                // Only the first item seen for each short name is added. Items come from a
                // HashSet, so which duplicate wins is not fixed by iteration order.
                if (!userNamesBeingAdded.contains(userShortName)) {
                    itemsToAdd.add(userItem);
                    userNamesBeingAdded.add(userShortName);
                }
            }
        }
        
        //--------------------------------------------------------------------------
        // If we have users that need to be added then add them.
        
		if (itemsToAdd.size() > 0) {
	        Collection<Entity> addUsersParam = new ArrayList<Entity>();
	        for (IdentityServiceQueryResultItem itemToAdd : itemsToAdd) {
	            Entity ent = addUsersEntityFromLdapItem(itemToAdd, mappingState);
	            if (null != ent) {
	                addUsersParam.add(ent);
	            }
	        }
	        if (addUsersParam.size() > 0) {
	            // An offset of -1 always appends ADD_USERS to the end of the transaction order.
	            data.appendData(getTransactionType(), addUsersParam, -1, this);
	        }
		}
    }
    
    //--------------------------------------------------------------------------
    
    @Override
    public DirectorySyncTransactionType getTransactionType()
    {
        return DirectorySyncTransactionType.ADD_USERS;
    }
    
    private Entity addUsersEntityFromLdapItem(IdentityServiceQueryResultItem userItem,
                                              DirectorySyncMappingState mappingState)
    {
        IdentityServiceDescription idsvc = mappingState.getLdapConn().getDesc();
        Map<String, String> ldapAttributes = userItem.getAttributesAsMap();
        Entity ent = new Entity();
        ent.setEntityDef(IdentityConstants.USER_ENTITY_DEF);
        String userName = IdentityUtils.getLdapUserItemShortName(userItem);
        ent.addAttribute(new Attribute("esp.user.shortname", userName));
        // Full name comes from 'name', falling back to 'cn'
        String fullName = ldapAttributes.get("name");
        if (fullName == null) {
            // If neither 'name' nor 'cn' is present, the full-name attribute is added with a null
            // value.
            fullName = ldapAttributes.get("cn");
        }
        ent.addAttribute(new Attribute("esp.user.fullname", fullName));
        // First check for the 'mail' attribute.
        String email = ldapAttributes.get("mail");
        if (email == null) {
            // If 'mail' is not present then we look for the OD/APL 'apple-user-mailattribute'
            // This looks like a plist in XML notation, e.g.
            //
            //  <?xml version="1.0" encoding="UTF-8" ?>
            //  <!DOCTYPE plist PUBLIC -//Apple Computer//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            //  <plist version="1.0">
            //  <dict>
            //      <key>kMailAccountLocation</key>
            //      <string>email_domain.com</string>
            //      <key>kMailAccountServer</key>
            //      <string>imap.email_domain.com</string>
            //  </dict>
            //  </plist>

            String mailPListTextXML = ldapAttributes.get("apple-user-mailattribute");
            if (mailPListTextXML != null) {
                try {
                    Map<String, Object> mailMap = MacPList.parseFlatMacPListXML(mailPListTextXML);
                    // A non-String value throws ClassCastException. The catch below absorbs it and
                    // leaves email null.
                    String suffix = (String)mailMap.get("kMailAccountLocation");
                    if (suffix != null) {
                        email = userName + "@" + suffix;
                    }
                } 
                catch (Exception e) {
                    // do nothing - we don't have info to parse an email from mail attributes
                }
            }
        }

        // If we actually found an email either through 'mail' or 'apple-user-mailattribute'
        //  then add that to the entity
        if (email != null) {
            ent.addAttribute(new Attribute("esp.user.email", email));
        }
        ent.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF,
                userItem.getDn()));
        ent.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF,
                userItem.getSourceUid()));
        String ssoprincipal = getSSOPrincipalNameFromLdapAttributes(ldapAttributes, userItem);
        // Without a principal from LDAP, fall back to userName@realm
        // using the identity service's Kerberos realm
        if (ssoprincipal == null && idsvc.getKerberosRealm() != null) {
            ssoprincipal = userName + "@" + idsvc.getKerberosRealm();
        }
        // Only set 'useSSO' and 'ssoprincipal' if we have non-null ssoprincipal.
        if (ssoprincipal != null) {
            ent.addAttribute(new Attribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF, ssoprincipal));
            ent.addAttribute(new Attribute(IdentityConstants.USER_USESSSO_ATTR_DEF, "true"));
        }
        ent.addAttribute(new Attribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF, "true"));
        // ID Service specific
        ent.addAttribute(new Attribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF, idsvc.getUuid()));
        // Initial password is the hash of a randomly generated value
        String pw = PasswordUtils.hash(new BigInteger(160, INITIAL_PASSWORD_RANDOM).toString(32));
        ent.addAttribute(new Attribute("pw", pw));
        return ent;
    }
    
    //--------------------------------------------------------------------------
    // Use "userPrincipalName" if the directory provides it. Otherwise search
    // the 'authAuthority' values for one starting with ";Kerberosv5;" and
    // take its fourth ';'-separated field as the SSO Principal Name.
    
    private String getSSOPrincipalNameFromLdapAttributes(Map<String,String> ldapAttributes,
                                                         IdentityServiceQueryResultItem item)
    {
        String ssoprincipal = item.getAttributeValue("userPrincipalName");
        if (null != ssoprincipal && ssoprincipal.length() > 0) {
            return ssoprincipal;
        }
        // An empty userPrincipalName is treated as absent.
        ssoprincipal = null;
        Collection<String> authEntries = item.getValuesForAttributeName("authAuthority");
        if (authEntries != null) {
            for (String authEntry : authEntries) {
                if (authEntry.startsWith(";Kerberosv5;")) {
                    // The leading ';' yields an empty first field. For
                    // ";Kerberosv5;;jdoe@REALM;REALM", the fields are "", "Kerberosv5", "",
                    // "jdoe@REALM", …, so index 3 is the principal. The loop does not break, so
                    // the last matching entry wins.
                    String[] krb5entries = authEntry.split(";");
                    if (krb5entries != null && krb5entries.length > 3) {
                        ssoprincipal = krb5entries[3];
                    }
                }
            }
        }
        return ssoprincipal;
    }
    
    //--------------------------------------------------------------------------
    // True if user is NOT YET in ESP. False if user found.
    // A known ESP user matches by LDAP source uuid, short name or source DN;
    // otherwise the local store is queried by LDAP uuid/short name and,
    // for Open Directory, by source DN.
    //
    private boolean userItemNeedsNewESPUser(IdentityServiceQueryResultItem userItem,
                                            DirectorySyncMappingState mappingState)
    throws EspException
    {
        boolean foundUser = false;
        String ldapUuid = userItem.getSourceUid();
        String ldapDN = userItem.getDn();
        //--------------------------------------------------------------------------
        // Excluded LDAP users never get a new ESP user.
        //
        if (mappingState.getExcludedUserLdapUUIDs().contains(ldapUuid)) {
            return false;
        }
        //
        //--------------------------------------------------------------------------
        String userShortName = IdentityUtils.getLdapUserItemShortName(userItem);
        Set<String> espUserGuids = mappingState.getESPUserGuids();
        // Any one of uuid, short name or DN matching counts as found. The scan does not stop at
        // the first match.
        for (String espGuid : espUserGuids) {
            Entity user = mappingState.getESPUserByGuid(espGuid);
            if (user == null) {
                continue;
            }
            String checkLdapUuid = user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
            if (null != checkLdapUuid && checkLdapUuid.equals(ldapUuid)) {
                foundUser = true;
                continue;
            }
            String checkShortName = user.getAttributeValueString("esp.user.shortname");
            if (null != checkShortName && checkShortName.equals(userShortName)) {
                foundUser = true;
                continue;
            }
            String checkDN = user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
            if (null != checkDN && checkDN.equals(ldapDN)) {
                foundUser = true;
            }
        }
        // With a null short name, the store query is skipped, and the item needs a new user unless
        // an in-memory match was found.
        if (!foundUser && null != userShortName) {
			Entity[] ents = IdentityServiceLocalQueries
					.queryForUserEntitiesByLdapUuidOrShortName(mappingState.getEntityMgr(), mappingState.getCredentials(), ldapUuid, userShortName);
			if (null != ents && ents.length != 0) {
				foundUser = true;
				//--------------------------------------------------------------------------
				// Duplicates should not exist; demote all but one.
				if (ents.length > 1) {
					CoreServiceLog
							.warn("More than one user found by what should be unique short-name/ldap-uuid combination.");
					for (Entity ent : ents) {
						CoreServiceLog.warn("\n" + ent.toXML(1));
					}
					CoreServiceLog.warn("All but one will be demoted.");
					// The user counts as found whatever is demoted; mappingState decides which
					// duplicates to demote.
					mappingState.determineDupeUsersToDemote(ents);
				}
			}
			else if (null != ldapDN && mappingState.getLdapConn().isOpenDirectory()) {
				Entity ent = IdentityServiceLocalQueries
						.queryForUserEntityBySourceDN(mappingState.getEntityMgr(), mappingState.getCredentials(), ldapDN);
				if (null != ent) {
					foundUser = true;
				}
			}
		}
		// Inverted: true means a new ESP user must be created.
		return !foundUser; // this is a question - do we need a user - not do we have one
    }

    //--------------------------------------------------------------------------
    
    @Override
    public void executeTransaction(DirectorySyncTransactionData transactionData,
                                   DirectorySyncDelegate delegate)
    throws EspException
    {
        // buildTransactionData stores a Collection<Entity> under this key, which makes this cast
        // hold.
        Collection<Entity> param =
                (Collection<Entity>) transactionData.getData(getTransactionType());
        if (null == param || param.size() <= 0) {
            return;
        }
        //------------------------------------------------------------------------------------------
        // Use 1 User per call
        int maxNumberItemsPerIDSvcQuery = 1;
        Collection<Collection<Entity>> userParams =
            CollectionUtilities.partitionEntityCollection(param, maxNumberItemsPerIDSvcQuery);
        int paramCount = userParams.size();
        int callCount = 0;
        Collection<Entity> addUsersResults = new HashSet<Entity>();
        for (Collection<Entity> userParam : userParams) {
            CoreServiceLog.debug("DIRSYNCTA: addUsers: " + userParam.iterator().next().getAttributeValueString(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF));
            Collection<Entity> results =
                delegate.getIdentityModel().addUsers(delegate.getCreds(), userParam);
            if (null != results && results.size() > 0) {
                // Only the first returned entity is kept; with one user per call, that is the
                // added user.
                addUsersResults.add(results.iterator().next());
            }
            ++callCount;
            // Periodically log timing; bail out when in overtime
            if (callCount % 10 == 0) {
                CoreServiceLog.debug("DIRSYNCPROFILE current operation time :" + Long.toString(transactionData.getWorkDeferralTimer().getCurrentOperationTime()) +
                                     " ... max duration: " + transactionData.getWorkDeferralTimer().getMaximumDurationInMillis());
            }
            if (transactionData.getWorkDeferralTimer().isInOvertime()) {
                // Work is deferred only if partitions remain; overtime after the last call just
                // ends the loop. Users already added stay added, and their results are still
                // recorded.
                if (callCount < paramCount) {
                    CoreServiceLog.debug("DIRSYNCTA - addUsers in overtime, deferring work...");
                    transactionData.setHasDeferredWork();
                }
                break;
            }
        }
        if (null != addUsersResults && addUsersResults.size() > 0) {
            transactionData.appendResults(getTransactionType(), addUsersResults);
        }
    }
}

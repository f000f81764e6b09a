/*
 * Decides which ESP users sourced from LDAP should be deleted and deletes them under a work
 * deferral timer. The build step runs only when the connection descriptor enables deleting missing
 * users. It walks all ESP LDAP users and matches each by LDAP UUID, or by DN when the UUID is
 * blank. When the global-deletion check is on, it can also confirm an absence with a direct LDAP
 * query. The execute step drops any user queued for adding in the UPDATE_GROUP data, then deletes
 * users one call at a time so it can stop and defer work when time runs out.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.CollectionUtilities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DeleteUsersTransactionBuilder
	implements
	DirectorySyncTransactionBuilderIF {

	@Override
	public void buildTransactionData (
			DirectorySyncTransactionData data, DirectorySyncMappingState mappingState)
		throws EspException
	{
		long             startTime       = System.currentTimeMillis ();

		if ( !mappingState.getLdapConn ().getDesc ().isDeleteMissingUsersOnUpdate ()) {
			return;
		}

		Set<String>      missingUuids    = mappingState.getMissingLdapUUIDs ();
		Set<String>      missingDNs      = mappingState.getMissingLdapDNs ();
		Set<String>      ldapUserUuids   = mappingState.getAllUserItemUuids ();
		Set<String>      deleteUsersParam = new HashSet<String> ();

		CoreServiceLog.debug ("DIRSYNCPROFILE - deleteUsers data build - before first query: " +
								Long.toString (System.currentTimeMillis () - startTime));

		Entity             returnTemplate = new Entity ();
		returnTemplate.addAttribute (new Attribute (IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, "*"));

		Entity[] utsLdapUsers = mappingState.getAllESPLdapUsers ();

		CoreServiceLog.debug ("DIRSYNCPROFILE - delete_users AD queries start. ms: "
				+	Long.toString (System.currentTimeMillis () - startTime));

		if (null != utsLdapUsers) {

			for (Entity utsUser : utsLdapUsers) {
				String ldapUuid = utsUser.getAttributeValueString (IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
				// Blank UUIDs and DNs are treated as null, so a user with a blank UUID is matched
				// by DN instead.
				if ((null != ldapUuid) && (ldapUuid.trim ().length () == 0)) {
					ldapUuid = null;
				}
				String ldapDN = utsUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
				if (null != ldapDN && ldapDN.trim().length() == 0) {
					ldapDN = null;
				}
				// if the user is not in the current Directory's list of users remove him
				if (null != ldapUuid) {
					if (missingUuids.contains (ldapUuid)) {
						CoreServiceLog.debug ("DIRSYNCPROFILE - MISSING UTS USER LDAP UUID: " + ldapUuid);
						deleteUsersParam.add (utsUser.getGUID ());
					} else if (!ldapUserUuids.contains(ldapUuid) && data.isCheckForGlobalUserDeletions()) {
						// If we did not see the user in our query of all users, just
						// double check by querying them specifically.
						CoreServiceLog.info("Check user for global deletion is set to true.  User: " + ldapUuid);
						// The search base comes from the user's DN when it can be extracted,
						// otherwise from the descriptor's default.
						String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
						if (null == searchBase) {
							searchBase = mappingState.getLdapConn().getDesc().getDefaultSearchBase();
						}
						boolean found = IdentityServiceLDAPQueries.queryExistenceByUuid(ldapUuid, ldapDN,
								searchBase, mappingState.getLdapConn());
						if (!found) {
							CoreServiceLog.info("User not found: " + ldapUuid);
							deleteUsersParam.add(utsUser.getGUID());
							// Records the newly confirmed absence in the mapping state's
							// missing-UUID set as well.
							mappingState.getMissingLdapUUIDs().add(ldapUuid);
						}
					}
				} else {
					if (null != ldapDN) {
						if (missingDNs.contains(ldapDN)) {
							deleteUsersParam.add(utsUser.getGUID());
						}
					}
				}
				// The overtime check runs only after at least one user is queued; the current user
				// stays queued and the rest of the walk is skipped.
				if (deleteUsersParam.size() > 0) {
					// If we have work and are in overtime stop adding users
					// and defer the work ...
					if (data.getWorkDeferralTimer ().isInOvertime()) {
						data.setHasDeferredWork();
						break;
					}
				}
			}

		}

		CoreServiceLog.debug ("DIRSYNCPROFILE - delete_users AD queries end. ms: "
			+	Long.toString (System.currentTimeMillis () - startTime));

		// Nothing is appended when no user qualified, so execute finds null for DELETE_USERS.
		if (deleteUsersParam.size() > 0) {
			data.appendData (getTransactionType(), deleteUsersParam,
							 -1, this);
		}

		CoreServiceLog.debug ("DIRSYNCPROFILE - final: "
			+	Long.toString (System.currentTimeMillis () - startTime));
	}

	@Override
	public DirectorySyncTransactionType getTransactionType() {
		return DirectorySyncTransactionType.DELETE_USERS;
	}

	@Override
	public void executeTransaction(DirectorySyncTransactionData transactionData, DirectorySyncDelegate delegate) throws EspException {
        Set<String> userGuidsToDelete = (Set<String>) transactionData.getData(getTransactionType());
        if (null != userGuidsToDelete && userGuidsToDelete.size() != 0) {
            CoreServiceLog.info("DIRSYNCTA : The number of users to delete " + userGuidsToDelete.size());
            // see if there are any new users we are adding
            // if we are adding those to this work group, then no need to get delete them
            Object[] paramData = (Object[]) transactionData.getData(DirectorySyncTransactionType.UPDATE_GROUP);
            Collection<Entity> usersToAdd = null;
            // Slot 1 of the UPDATE_GROUP array is taken to hold the entities being added.
            if (null != paramData && paramData.length >= 2) {
                // Added users
                usersToAdd = (Collection<Entity>) paramData[1];
            }

            if (null != usersToAdd) {
                for (Entity userAdded : usersToAdd) {
                    // if we are adding it, we don't want to delete it
                    if (userGuidsToDelete.contains(userAdded.getGUID())) {
                        // Removes from the stored set itself, so the transaction data no longer
                        // lists these users.
                        userGuidsToDelete.remove(userAdded.getGUID());
                    }
                }
            }

            if (null != userGuidsToDelete && userGuidsToDelete.size() > 0) {
                // Chunks of size 1, so each deleteUsers call handles a single user and the timer
                // is checked between users.
                final Collection<Collection<String>> singleUserParams =
                        CollectionUtilities.partitionStringCollection(userGuidsToDelete, 1);

                final int paramCount = singleUserParams.size();
                int callCount = 0;

                for (final Collection<String> userParam : singleUserParams) {
                    CoreServiceLog.debug("DIRSYNCTA: deleteUsers: " + userParam.toString());
                    delegate.getIdentityModel().deleteUsers(delegate.getCreds(), userParam);
                    callCount ++;

                    // Logs timer figures every tenth call, for example after calls 10, 20 and 30.
                    if (callCount % 10 == 0) {
                        CoreServiceLog.debug("DIRSYNCPROFILE current operation time :" + Long.toString(transactionData.getWorkDeferralTimer().getCurrentOperationTime()) +
                                " ... max duration: " + transactionData.getWorkDeferralTimer().getMaximumDurationInMillis());
                    }

                    if (transactionData.getWorkDeferralTimer().isInOvertime()) {
                        // Example: with 3 users and overtime after call 2, 2 < 3, so deferred work
                        // is flagged and the third user is left. Overtime after call 3 flags
                        // nothing because none remain.
                        if (callCount < paramCount) {
                            CoreServiceLog.debug("DIRSYNCTA - deleteUsers in overtime, deferring work...");
                            transactionData.setHasDeferredWork();
                        }
                        break;
                    } else {
                        // The global check is turned off after the first call that finishes in
                        // time, provided no deferred work is flagged yet.
                        if (transactionData.isCheckForGlobalUserDeletions() && !transactionData.hasDeferredWork()) {
                            // Switch back the global check
                            transactionData.setCheckForGlobalUserDeletions(false);
                        }
                    }
                }
            }
        }

    }

}

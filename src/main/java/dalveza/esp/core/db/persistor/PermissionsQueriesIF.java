/*
 * Declares access-control and permission queries: access controls by guid, subject, target or
 * target definition, permission entities for a user, group and context, user and group guid
 * lookups, group membership assertions, and authentication identities. Several of the permission
 * queries, such as getUserInGroupCxtPerms, take no Credentials, unlike the rest of the interface.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.AccessControlUndefinedException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

public interface PermissionsQueriesIF
{
	/**
	 * Takes two subject guids and returns a List whose elements each map String keys to sets of
	 * AccessControl.
	 */
	public List<Map<String, Set<AccessControl>>> getAccessControls(String subjectGuid1, String subjectGuid2,
		 Credentials cred)
		 throws PersistenceException;

	/**
	 * The only method here that declares AccessControlUndefinedException; bAllowNonexistent is
	 * passed alongside it.
	 */
	public Set<AccessControl> getAccessControlsForGuids(Set<String> guids, boolean bAllowNonexistent,
		 Credentials cred)
		 throws PersistenceException, AccessControlUndefinedException;

	public Set<AccessControl> getAccessControlsForSubjects(Set<String> guids, Credentials cred)
		 throws PersistenceException;

	public Set<AccessControl> getAccessControlsForTargets(Set<String> guids, Credentials cred)
		 throws PersistenceException;

	/**
	 * Target lookups accept a Domain or collections of entity, attribute or relation definitions,
	 * matching the definition types from DefsIF.
	 */
	public Set<AccessControl> getAccessControlsForTargetDomain(Domain d, Credentials cred)
		 throws PersistenceException;

	public Set<AccessControl> getAccessControlsForTargetEntityDefs(Collection<EntityDef> entityDefs, Credentials cred)
		 throws PersistenceException;

	public Set<AccessControl> getAccessControlsForTargetAttributeDefs(Collection<AttributeDef> attributeDefs, Credentials cred)
		 throws PersistenceException;

	public Set<AccessControl> getAccessControlsForTargetRelationDefs(Collection<RelationDef> relationDefs, Credentials cred)
		 throws PersistenceException;


	/*--------- permissions queries --------------*/

	public List<List<Entity>> getPermissions(String userGuid, String groupGuid,
		 String subjectGuid, Credentials cred)
		 throws PersistenceException;

	/**
	* For this query the groupGuid is NOT optional.
	*/

	public List<Entity> getUserInGroupCxtPerms(String userGuid, String groupGuid,
		 String accessControlGuid) throws PersistenceException;

	/**
	* For this query both userGuid AND groupGuid are required.
	*/
	public Entity[] getUserInGroupContextEntities(String userGuid, String groupGuid)
		 throws PersistenceException;

	/**
	* For this query the groupGuid is NOT optional.
	*/

	public List<Entity> getUserInGroupCxtRolePerms(String userGuid, String groupGuid,
		 String accessControlGuid) throws PersistenceException;

	/**
	 * Takes a contextGuid rather than a group guid and, like its neighbours, has no Credentials
	 * parameter.
	 */
	public List<Entity> getUserSpecificPerms(String userGuid, String contextGuid)
		 throws PersistenceException;

	/**
	 * Parameter order differs between neighbours: here accessControlGuid comes first, while the
	 * group queries put the group guid first.
	 */
	public List<Entity> getGlobalUserRolePerms(String accessControlGuid, String userGuid)
		 throws PersistenceException;

	public List<Entity> getGroupPerms(String groupGuid, String accessControlGuid)
		 throws PersistenceException;

	public List<Entity> getGroupRolePerms(String groupGuid, String accessControlGuid)
		 throws PersistenceException;

	/**
	* Returns the union of the role permissions for the user; the groupGuid is optional.
	*/
	public List<Attribute> getUnionOfLdapRolePermissions(String userGuid, String groupGuid,
		Credentials cred, boolean bLocalGroupsOnly) throws PersistenceException;

	/**
	 * Returns a plain boolean and declares no checked exception, unlike the surrounding queries,
	 * so failures cannot surface as PersistenceException.
	 */
	public boolean doesUserHavePermissionInContext(String userGuid, String groupGuid,
		String subjectGuid, String accessControlGuid, Credentials cred);

	public Entity getDefaultGroup(Entity user, Credentials cred)
		throws PersistenceException;

	public String getGuidForUserName(String userName, Credentials cred)
		throws PersistenceException;

	public String getGuidForGroupName(String groupName, Credentials credentials)
		throws PersistenceException;

	public String[] getUserAndGroupGuids(Credentials cred)
		throws PersistenceException;

	/**
	* Asserts that the argument user is a member of the group named.
	*/
	public void assertUserInGroup(String userGuid, String groupGuid, Credentials cred)
		throws PersistenceException;

	/**
	 * Overload of assertUserInGroup that puts the group guid first and takes an Entity in place of
	 * the user guid; both are void, so a failed assertion can only be reported by throwing.
	 */
	public void assertUserInGroup(String groupGuid, Entity user, Credentials cred)
		throws PersistenceException;

	/**
	 * Declares EspException instead of PersistenceException and takes no Credentials.
	 */
	public String getRoleGuidForUserAndGroup(String userGuid, String groupGuid)
		throws EspException;

	/**
	 * Same as CommonQueriesIF.getCredentialForIdentity, with an added Credentials parameter.
	 */
	public String getCredentialForIdentity(String identityName, boolean bCredentialRequired, Credentials cred)
		throws LoginException, PersistenceException;

	public Set<AuthenticationIdentity> getAuthenticationIdentitiesForNames(Set<String> identityNames
		 , boolean includeLoginSessions, Credentials cred)
		 throws PersistenceException;

	public Set<AuthenticationIdentity> getAllAuthenticationIdentities(Credentials cred)
		 throws PersistenceException;

}

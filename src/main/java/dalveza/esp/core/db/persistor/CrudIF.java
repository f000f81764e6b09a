/*
 * Declares create, read, update and delete operations for entities, login sessions, authentication
 * identities, access controls, change and event records, identity services and identity mappings,
 * each taking Credentials and throwing PersistenceException. Change and Event offer creation
 * alone, and every access-control operation is marked deprecated. The two closing methods take an
 * exception and declare the specific unique-attribute and relation-cardinality exceptions instead
 * of PersistenceException.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationCardinalityViolationException;
import dalveza.esp.db.exception.UniqueAttributeValueAlreadyExistsException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;

import java.util.Collection;
import java.util.Set;

/**
* Whenever possible, KEEP THIS INTERFACE identical to CrudIF of other packages! Modules that use
* the persistor package shouldn't have to care whether they're using this persistor or any other.
*/
public interface CrudIF
{

	/*---------- CRUD METHODS - dalveza.esp.dto.Entity ----------*/
	public Entity createEntity(Entity baby, Credentials cred)
		throws PersistenceException;

	/**
	 * Needs both defname and guid, unlike readLoginSession, which takes the guid alone.
	 */
	public Entity readEntity(String defname, String guid, Entity template,
		Credentials cred)
		throws PersistenceException;

	public void updateEntity(Entity updatedEntity, boolean cascadeUp,
		Credentials cred)
		throws PersistenceException;

	/**
	 * Delete is keyed by defname and guid rather than by an Entity object, so callers do not have
	 * to load the entity first.
	 */
	public void deleteEntity(String defname, String guid, Credentials cred)
		throws PersistenceException;

	// update all entities of defname type, changing <attribute> to value of <guids>
	public void updateEntityBatch(String entityDefName, String attributeDefName,
		Collection<String> guids, Credentials cred)
		throws PersistenceException;

	/*---------- CRUD METHODS - dalveza.esp.dto.LoginSession ----------*/
	public LoginSession createLoginSession(LoginSession eloginsession, Entity user, Credentials cred)
		throws PersistenceException;

	public LoginSession readLoginSession(String guid, Credentials cred)
		throws PersistenceException;

	public void updateLoginSession(LoginSession updsessOjb, Credentials cred)
		throws PersistenceException;

	public void deleteLoginSession(String guid, Credentials cred)
		throws PersistenceException;

	public AuthenticationIdentity createAuthenticationIdentity(AuthenticationIdentity entity, Credentials cred)
		throws PersistenceException;

	/**
	 * Identities are read by name, while update takes a userGuid plus the dto and delete takes the
	 * whole dto.
	 */
	public AuthenticationIdentity readAuthenticationIdentity(String name, Credentials cred)
		throws PersistenceException;

	public void updateAuthenticationIdentity(String userGuid, AuthenticationIdentity identityDto, Credentials cred)
		throws PersistenceException;

	public void deleteAuthenticationIdentity(AuthenticationIdentity authIdentityDto, Credentials cred)
		throws PersistenceException;

	/*---------- CRUD METHODS - dalveza.esp.dto.AccessControl ----------*/
	@Deprecated
	public AccessControl createAccessControl(AccessControl ac, Credentials cred)
		throws PersistenceException;

	/**
	 * Deprecated like the rest of the AccessControl group; PermissionsQueriesIF declares
	 * access-control reads by guid, subject, target and target definition.
	 */
	@Deprecated
	public AccessControl readAccessControl(String accessControlGuid, Credentials cred)
		throws PersistenceException;

	@Deprecated
	public void updateAccessControl(AccessControl updatedAccessControl, Credentials cred)
		throws PersistenceException;

	@Deprecated
	public void deleteAccessControl(String guid, Credentials cred)
		throws PersistenceException;

	/*---------- CRUD METHODS - dalveza.esp.dto.Change ----------*/
	// Only the CREATE method is declared.
	public Change createChange(Change change, Credentials cred)
		throws PersistenceException;

	/*---------- CRUD METHODS - dalveza.esp.dto.Event ----------*/
	// Only the CREATE method is declared.
	public Event createEvent(Event event, Credentials cred)
		throws PersistenceException;

	/*---------- CRUD METHODS - dalveza.esp.core.identity.IdentityMapping ----------*/
	public IdentityServiceDescription createIdentityService(IdentityServiceDescription service, Credentials credentials)
		throws PersistenceException;

	/**
	 * Returns a Collection of IdentityServiceDescription objects, whereas readIdentityService
	 * comes in a credentials-only form and a by-name form.
	 */
	public Collection<IdentityServiceDescription> realAllIdentityServiceDescriptions(Credentials credentials)
		throws PersistenceException;

	public IdentityServiceDescription readIdentityService(Credentials credentials)
		throws PersistenceException;

	public IdentityServiceDescription readIdentityService(String serviceName, Credentials credentials)
		throws PersistenceException;

	public void updateIdentityService(IdentityServiceDescription service, Credentials credentials)
		throws PersistenceException;

	public void deleteIdentityService(IdentityServiceDescription service, Credentials credentials)
		throws PersistenceException;

	/**
	 * Creates mappings in bulk from an array and returns a Collection, unlike the single-object
	 * create methods above.
	 */
	public Collection<IdentityMapping> createIdentityMappings(IdentityMapping[] identityMappings, Credentials credentials)
		throws PersistenceException;

	public Collection<IdentityMapping> readIdentityMappingsForService(String identityServiceName, Credentials credentials)
		throws PersistenceException;

	/**
	 * Single-user form; readIdentityMappings below takes an array of user guids.
	 */
	public IdentityMapping readIdentityMapping(String userGuid, Credentials credentials)
		throws PersistenceException;

	public Collection<IdentityMapping> readIdentityMappings(String[] userGuids, Credentials credentials)
		throws PersistenceException;

	/**
	 * Counterpart of dirtyIdentityMappingsByUuids, which takes a Set of mapping uuids.
	 */
	public Collection<IdentityMapping> readDirtyMappings(Credentials credentials)
		throws PersistenceException;

	public Collection<IdentityMapping> readAllIdentityMappings(Credentials credentials)
		throws PersistenceException;

	/**
	 * Returns one mapping for a workgroup guid; the next method returns a Collection for the same
	 * key.
	 */
	public IdentityMapping readIdentityMappingForWorkgroupGuid(String workgroupGuid, Credentials cred)
		throws PersistenceException;

	public Collection<IdentityMapping> readIdentityMappingsForWorkgroupGuid(String workgroupGuid, Credentials credentials)
		throws PersistenceException;

	public Collection<IdentityMapping> readIdentityMappingsWithEntriesOfSourceUuid(String sourceUuid, Credentials credentials)
		throws PersistenceException;

	public void updateIdentityMapping(IdentityMapping identityMapping, Credentials credentials)
		throws PersistenceException;

	/**
	 * Deletion takes an array of mapping uuids, while update works on a whole IdentityMapping
	 * object.
	 */
	public void deleteIdentityMappings(String[] identityMappingUuids, Credentials credentials)
		throws PersistenceException;

	public void dirtyIdentityMappingsByUuids(Set<String> uuids, Credentials credentials)
		throws PersistenceException;

	/*---------- DEFERRED TO SPECIFIC PERSISTORS ----------*/

	/**
	* Called to ensure that an attempt to insert or modify a value doesn't cause
	* violation of the database integrity constraints.
	*/
	public void isUniqueAttributeViolation(Exception enforceEx)
		throws UniqueAttributeValueAlreadyExistsException;

	/**
	 * Counterpart of isUniqueAttributeViolation for cardinality; because it is void, it can only
	 * signal its result by returning normally or by throwing
	 * RelationCardinalityViolationException.
	 */
	public void isRelationCardinalityViolation(Exception enforceEx)
		throws RelationCardinalityViolationException;

}

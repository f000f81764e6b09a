/*
 * Declares the lookups the persistor offers to managers: entities by guid, defname or attribute
 * value, relation endpoints from either end, login sessions, change records, stored credentials
 * and relation definitions. Nearly every call takes a Credentials argument and reports failure as
 * PersistenceException. The three change queries take no Credentials, and getCredentialForIdentity
 * also declares LoginException.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
* Whenever possible, KEEP THIS INTERFACE identical to CommonQueriesIF of other packages! Modules that use
* the persistor package shouldn't have to care whether they're using this persistor or any other.
*/
public interface CommonQueriesIF
{
	/**
	 * Single-guid form of getEntitiesForGuids; both take the same template and recurse arguments.
	 */
	public Entity getEntityForGuid(String defname, String guid,
		Entity template, boolean recurse, Credentials cred)
		throws PersistenceException;

	public Set<Entity> getEntitiesForGuids(String defname, Set<String> guids,
		Entity template, boolean recurse, Credentials cred)
		throws PersistenceException;

	public Set<Entity> getEntitiesForDefname(String defname, Entity template, Credentials cred)
		throws PersistenceException;

	/**
	 * Returns one Entity, where getEntitiesWithAttributeValue returns an array for the same kind
	 * of match; in both, the value is passed as a String and exclusions as an Attribute array.
	 */
	public Entity getUniqueEntityWithUniqueAttribute(String sourceEntityDefName,
		String attributeDefName, String stringAttributeValue, Entity template,
		Attribute[] exclusions, Credentials cred)
		throws PersistenceException;

	public Entity[] getEntitiesWithAttributeValue(String sourceEntityDefName,
		String attributeDefName, String value, Entity template,
		Attribute[] exclusions, Credentials cred)
		throws PersistenceException;

	public Set<Relation> getRelationsForRelationDefNameAndEntDefNameAndSourceAndOrTarget(String relationdef,
		String defname, String source, String target, Credentials cred)
		throws PersistenceException;

	/**
	 * This guid-only variant returns Set<String>, while its paired method returns Entity[] and
	 * takes a template instead.
	 */
	public Set<String> getTargetGuidsOfRelationsForSourceGuidAndRelationName(String source,
		String relationName, Credentials cred)
		throws PersistenceException;

	public Entity[] getTargetEntitiesForSourceGuidAndRelationName(String source,
		String relationName, Entity template, Credentials cred)
		throws PersistenceException;

	public Set<String> getSourceGuidsOfRelationsForTargetGuidAndRelationName(String target,
		String relationName, Credentials cred)
		throws PersistenceException;

	public Entity[] getSourceEntitiesForTargetGuidAndRelationName(String target,
		String relationName, Entity template, Credentials cred)
		throws PersistenceException;

	/**
	 * The method is void, so the outcome of the cardinality check can only be reported by throwing
	 * PersistenceException.
	 */
	public void checkRelationCardinalityConstraintsForRelationDefAndEntityDef(
		String sourceGuid, String targetGuid, String relationDefName,
		String entityDefName, Credentials cred) throws PersistenceException;

	public Set<LoginSession> getAllLoginSessions(Credentials cred)
		throws PersistenceException;

	public Set<LoginSession> getLoginSessionsForGuids(Set<String> guids, Credentials cred)
		throws PersistenceException;

	public Set<LoginSession> getLoginSessionsForUserNames(Set<String> userNames, Credentials cred)
		throws PersistenceException;

	public Set<LoginSession> getLoginSessionsForUserAndMachine(String userName, String machineName, Credentials cred)
		throws PersistenceException;

	/**
	 * Adds productType to the user and machine filter used by getLoginSessionsForUserAndMachine.
	 */
	public Set<LoginSession> getLoginSessionReuseCandidates(String userName, String machineName
		, String productType, Credentials cred)
		throws PersistenceException;

	public Set<LoginSession> getLoginSessionsForMachine(String machineName, String productType, Credentials cred)
		throws PersistenceException;

	/**
	 * Unlike the other queries here, the change queries take no Credentials.
	 */
	public List<Change> getAllChanges()
		throws PersistenceException;

	/**
	 * Change queries return a List rather than a Set, so results keep an order and the collection
	 * type does not merge duplicates.
	 */
	public List<Change> getChangesGreaterThanChangeNumber(Integer lastChangeNumber)
		throws PersistenceException;

	public List<Change> getLatestChanges(Integer maxChanges)
		throws PersistenceException;

	/**
	 * PermissionsQueriesIF declares an overload of this method that also takes Credentials.
	 */
	public String getCredentialForIdentity(String identityName, boolean bCredentialRequired)
		throws LoginException, PersistenceException;

	/**
	 * Relation definitions are looked up from a source Entity instance rather than from a defname
	 * string.
	 */
	public Collection<RelationDef> getRelationDefsAsCollection(Entity source, Credentials cred)
		throws PersistenceException;

	/**
	 * Given a set of 'guids', this method will return a Map whose keys are the input guids,
	 * and whose values are the specified attribute of given type as a String value.
	 */
	public Map<String, String> getGuidToAttributeValueMap(Set<String> guids, String attributeName,
		String entityDefName, Credentials cred) throws PersistenceException;
}

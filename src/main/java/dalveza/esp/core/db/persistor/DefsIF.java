/*
 * Declares lookups of schema definitions: domains, entity definitions with their parent and child
 * hierarchy, attribute definitions and relation definitions, each resolved by name or through a
 * related definition. The get...ForName lookups declare a specific undefined-definition exception
 * besides PersistenceException, though getEntityDefsForNames and the hierarchy finders declare
 * only PersistenceException.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Set;

/**
* Whenever possible, KEEP THIS INTERFACE identical to DefsIF of other packages! Modules that use
* the persistor package shouldn't have to care whether they're using this persistor or any other.
*/
public interface DefsIF
{

	/**
	 * Unlike the other domain lookups, takes no includeEntityDefs flag.
	 */
	public Set<Domain> getAllDomains(boolean includeDetails, Credentials cred)
		throws PersistenceException;

	public Domain getDomainForName(String domainName, boolean includeEntityDefs, boolean includeDetails, Credentials cred)
		throws DomainUndefinedException,  PersistenceException;

	public Set<Domain> getDomainsForNames(Set<String> domainNames, boolean includeEntityDefs, boolean includeDetails, Credentials cred)
		throws DomainUndefinedException,  PersistenceException;

	/**
	 * Declares EntityDefUndefinedException rather than DomainUndefinedException because the input
	 * is an entity definition name.
	 */
	public Domain getDomainForEntityDefName(String entityDefName, boolean includeEntityDefs, boolean includeDetails, Credentials cred)
		throws EntityDefUndefinedException, PersistenceException;

	public EntityDef getEntityDefForName(String entityDefName, boolean includeAttributes, boolean includeRelations, Credentials cred)
		throws EntityDefUndefinedException, PersistenceException;

	public Set<EntityDef> getEntityDefsForNames(Set<String> entityDefNames, boolean includeAttributes, boolean includeRelations, Credentials cred)
		throws PersistenceException;

	/**
	 * Takes an int includeDepth, where the sibling lookups take boolean include flags.
	 */
	public Set<EntityDef> getEntityDefsForParentDefNames(Set<String> parentEntityDefNames, int includeDepth, Credentials cred)
		throws PersistenceException;

	/**
	 * Maps an attribute definition name back to an EntityDef, and so declares
	 * AttributeDefUndefinedException for that name.
	 */
	public EntityDef getEntityDefForAttributeDefName(String attributeDefName, boolean mininmal, Credentials cred)
		throws AttributeDefUndefinedException, PersistenceException;

	public Set<EntityDef> findAllSubclasses(String entityDefName, Credentials cred)
		throws PersistenceException;

	/**
	 * findAllSuperclasses and findSuperclass each come in a name form and an EntityDef form; the
	 * plural methods return a Set, the singular ones a single EntityDef.
	 */
	public Set<EntityDef> findAllSuperclasses(String entityDefName, Credentials cred)
		throws PersistenceException;

	public Set<EntityDef> findAllSuperclasses(EntityDef e, Credentials cred)
		throws PersistenceException;

	public EntityDef findSuperclass(String entityDefName, Credentials cred)
		throws PersistenceException;

	public EntityDef findSuperclass(EntityDef e, Credentials cred)
		throws PersistenceException;

	public AttributeDef getAttributeDefForName(String attributeDefName, boolean minimal, Credentials cred)
		throws AttributeDefUndefinedException, PersistenceException;

	public Set<AttributeDef> getAttributeDefsForNames(Set<String> attributeDefNames, boolean minimal, Credentials cred)
		throws AttributeDefUndefinedException,  PersistenceException;

	public Set<AttributeDef> getNonInheritedAttributeDefsForEntityDefNames(Set<String> entityDefNames, Credentials cred)
		throws PersistenceException;

	public RelationDef getRelationDefForName(String relationDefName, boolean minimal, Credentials cred)
		throws RelationDefUndefinedException, PersistenceException;

	/**
	 * Here the boolean is includeCards, whereas the single-name getRelationDefForName takes
	 * minimal.
	 */
	public Set<RelationDef> getRelationDefsForNames(Set<String> relationDefNames, boolean includeCards, Credentials cred)
		throws RelationDefUndefinedException, PersistenceException;

	public Set<RelationDef> getRelationDefsForTargetEntityDefName(String entityDefName, Credentials cred)
		throws PersistenceException;

	public Set<RelationDef> getNonInheritedRelationDefsForEntityDefNames(Set<String> entityDefNames, Credentials cred)
		throws PersistenceException;

	public EntityDef getSourceEntityDefForRelationDefName(String relationDefName, boolean minimal, Credentials cred)
		throws RelationDefUndefinedException, PersistenceException;

}

package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * As simple interface to define the methods that should exist in any DefsFinderIF class.
 */
public interface DefsFinderIF
{
	
	/**
	 * Gets all Domains defined in the system.
	 * @param session         A hibernate Session
	 * @param queryRelations  If true, the Domains' associations shall be fetched as well.
	 * @return                All Domains.
	 */
    public Set<Domain> getAllDomains(Session session, boolean queryRelations);
    
    /**
     * Fetches a single Domain.
     *
     * @param domName         The name of the Domain to fetch.
     * @param session         A hibernate Session
     * @param queryRelations  If true, Domain's associations shall be fetched in this hierarhical query. EntityDefs only.
     * @param isPartOfBulkOp  Set true if you don't care about not throwing exceptiosn; good for bulk ops like delete when something may not be there
     * @return                The Domain sought.
     * @throws                DomainUndefinedException If the Domain does not already exist.
     */
    public Domain getDomainForName(final String domName, Session session, boolean queryRelations, boolean isPartOfBulkOp)
            throws DomainUndefinedException;

    /**
     * Gets Domains by name.
     *
     * @param domNames        The Domain names to fetch.
     * @param session         Hibernate Session.
     * @param queryRelations  If true, Domain's associations shall be fetched in this hierarhical query. EntityDefs only.
     * @param isPartOfBulkOp  Set true if you don't care about not throwing exceptiosn; good for bulk ops like delete when something may not be there
     * @return                The Domains sought.
     * @throws                DomainUndefinedException If any Domain does not already exist.
     */
    public Set<Domain> getDomainsForNames( Set<String> domNames, Session session, boolean queryRelations, boolean isPartOfBulkOp)
            throws DomainUndefinedException;    
    
    /**
     * Fetches a single EntityDef.
     *
     * @param entDefName The name of the EntityDef to fetch.
     * @param session Hibernate Session
     * @param queryRelations  If true, EntityDef's AttributeDefs and Relations shall be fetched in this hierarhical query.
     * @param isPartOfBulkOp  Set true if you don't care about not throwing exceptiosn; good for bulk ops like delete when something may not be there
     * @return The EntityDef sought.
     * @throws EntityDefUndefinedException If the EntityDef does not already exist.
     */
    public EntityDef getEntityDefForName(final String entDefName, Session session, boolean queryRelations, boolean isPartOfBulkOp)
            throws EntityDefUndefinedException;

    /**
     * Fetches EntityDefs by name.
     *
     * @param entDefNames The names of the EntityDefs to fetch.
     * @param session Hibernate Session
     * @param queryRelations  If true, EntityDefs' AttributeDefs and Relations shall be fetched in this hierarhical query.
     * @param isPartOfBulkOp  Set true if you don't care about not throwing exceptiosn; good for bulk ops like delete when something may not be there
     * @throws EntityDefUndefinedException If the EntityDef does not already exist.
     * @return The fully formed EntityDefs sought.
     */
    public Set<EntityDef> 
    	getEntityDefsForNames(Set<String> entDefNames, Session session, boolean queryRelations, boolean isPartOfBulkOp)
        throws EntityDefUndefinedException;

    /**
     * Fetches EntityDefs by their parent's name.
     *
     * @param pNames           The names of the EntityDefs to fetch.
     * @param maxInClauseSize  The maximum number of names in a single in clause.
     * @param session          Hibernate Session
     * @return All EntityDefs found
     */    
    public Set<EntityDef> getEntityDefsForParentDefNames( Set<String> pNames, 
    		int maxInClauseSize, Session session );    
    
    /**
     * Gets AttributeDefs by name.
     *
     * @param attrDefNames The AttributeDef names to fetch.
     * @param session Hibernate Session
     * @param isPartOfBulkOp  Set true if you don't care about not throwing exceptiosn; good for bulk ops like delete when something may not be there
     * @return The fully formed AttributeDefs sought.
     * @throws AttributeDefUndefinedException If the AttributeDef does not already exist.
     */
    public Set<AttributeDef> 
    	getAttributeDefsForNames( Set<String> attrDefNames, Session session, boolean isPartOfBulkOp )
        throws AttributeDefUndefinedException;

    /**
     * Gets the AttributeDef for the given name
     * 
     * @param attrDefName The name of the AttributeDef to fetch.
     * @param session Hibernate Session
     * @param isPartOfBulkOp  Set true if you don't care about not throwing exceptiosn; good for bulk ops like delete when something may not be there
     * @return The AttributeDef sought.
     * @throws AttributeDefUndefinedException If the AttributeDef does not already exist.
     */
    public AttributeDef getAttributeDefForName( String attrDefName, Session session, boolean isPartOfBulkOp )
    throws AttributeDefUndefinedException;

    /**
     * Gets the given EntityDefs' AttributeDefs but hierarchically holds constant
     * the inherited members of those EntityDefs that are not originally specified in the query.
     * 
     * @param entDefNames The names of the EntityDefs.
     * @param session Hibernate Session
     * @return The non-inherited AttributeDefs.
     */
    public Set<AttributeDef> getNonInheritedAttributeDefsForEntityDefNames( Set<String> entDefNames, Session session );

    /**
     * Gets RelationDefs by name.
     *
     * @param relDefNames The RelationDef names to fetch.
     * @param session Hibernate Session
     * @param isPartOfBulkOp  Set true if you don't care about not throwing exceptiosn; good for bulk ops like delete when something may not be there
     * @return The fully formed RelationDefs sought.
     * @throws RelationDefUndefinedException If the RelationDef does not already exist.
     */
    public Set<RelationDef> getRelationDefsForNames( Set<String> relDefNames, Session session, boolean isPartOfBulkOp)
        throws RelationDefUndefinedException;

    /**
     * Gets a single rel def by name
     *
     * @param rdName The name of the RelationDef to fetch.
     * @param session Hibernate Session
     * @param isPartOfBulkOp  Set true if you don't care about not throwing exceptions; good for bulk ops like delete when something may not be there
     * @return The RelationDef sought.
     * @throws RelationDefUndefinedException If the RelationDef does not already exist.
     */
    public RelationDef getRelationDefForName(final String rdName, Session session, boolean isPartOfBulkOp)
        throws RelationDefUndefinedException;

    /**
     * Gets the given EntityDefs' RelationDefs but hierarchically holds constant
     * the inherited members of those EntityDefs that are not originally specified in the query. 
     * 
     * @param entDefNames The names of the EntityDefs.
     * @param session Hibernate Session
     * @return The non-inherited RelationDefs.
     */
    public Set<RelationDef> getNonInheritedRelationDefsForEntityDefNames( Set<String> entDefNames, Session session);
    
    /**
     * Gets the EntityDefs' RelationDefs that are not inherited by the given target EntityDefs.
     * Targetting relations that are added to subclasses, which are not inherited. Finally, any matching abstract classes should still
     * be included. 
     * 
     * @param tEntDefNames The names of the target EntityDefs.
     * @param session Hibernate Session
     * @return The non-inherited RelationDefs.
     */    
    public Set<RelationDef> getNonInheritedRelationDefsForTargetEntityDefNames( Set<String> tEntDefNames, Session session);

    
    /**
     * Looks up by EntityDef name. HibernateException is unchecked, so callers are not forced to
     * handle it.
     */
    public Set<EntityDef> findAllSubclasses(String entDefName, Session session) throws HibernateException;
    /**
     * Name-based form of the superclass lookup; results come back as a Set, so each EntityDef
     * appears at most once.
     */
    public Set<EntityDef> findAllSuperclasses(String entDefName, Session session) throws HibernateException;
    /**
     * Same lookup as the name-based overload, taking the EntityDef itself.
     */
    public Set<EntityDef> findAllSuperclasses(EntityDef entDef, Session session) throws HibernateException;

    /**
     * Returns a single EntityDef, unlike the findAll methods, which return sets.
     */
    public EntityDef findSuperclass(EntityDef entDef, Session session) throws HibernateException;
    /**
     * Name-based form of findSuperclass.
     */
    public EntityDef findSuperclass(String entDefName, Session session) throws HibernateException;
}

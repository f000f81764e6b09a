/*
 * Gathers, when a Domain is deleted, the access controls whose target is that Domain, one of its
 * EntityDefs, or an AttributeDef or RelationDef of those EntityDefs, and hands the combined set to
 * deleteAccessControls. Each level is fetched through a named query in AccessControlsQueries, run
 * on the caller's hibernate Session. The results are unioned into one HashSet. The deletion path
 * is static and uses no instance state; the constructor only stores the credentials.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.manager.AccessControlsCascadeStrategy;
import dalveza.esp.core.manager.StandardAccessControlsCascadeStrategy;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

/**
 * Manages domain security access controls.<br/><br/>
 * Collects the access controls that target a Domain and its EntityDefs, AttributeDefs and
 * RelationDefs when the Domain is deleted.
 *
 * @deprecated security is not implemented this way anymore
 */
@Deprecated
public class AccessControlsHandler
{
    Credentials creds;
    static AccessControlsCascadeStrategy cascadeStrategy = new StandardAccessControlsCascadeStrategy();

    private Map<String, Set<AccessControl>> userSpecificAccessControls;
    private Map<String, Set<AccessControl>> globalUserRoleAccessControls;

    private Map<String, Set<AccessControl>> userInGroupContextAccessControls;
    private Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls;

    private Map<String, Set<AccessControl>> groupAccessControls;
    private Map<String, Set<AccessControl>> groupRoleAccessControls;


    public AccessControlsHandler(Credentials creds)
    {
        this.creds = creds;
    }
    
    @Deprecated
    public static void handleDomainDeletion(Domain domain, Session session)
    {
    	// Both arguments are required; a null fails here before any query runs on the session.
    	if(domain == null || session == null)
    		throw new IllegalArgumentException("param is null");
    	
    	Set<AccessControl> aclsToDelete = new HashSet<AccessControl>();

    	// Get all ACLs against Domain
    	Set<AccessControl> domAcls = AccessControlsQueries.getAccessControlsForTargetDomain(domain, session);

    	aclsToDelete.addAll(domAcls);
    	
    	// Get all ACLs against all child EntityDefs
    	Collection<EntityDef> eds = domain.getEntityDefsAsCollection();
    	
    	// An empty EntityDef collection skips both the EntityDef query and the child loop, so a
    	// Domain with no EntityDefs yields only its own access controls.
    	if(eds != null && !eds.isEmpty())
    	{
    		Set<AccessControl> edAcls = AccessControlsQueries.getAccessControlsForTargetEntityDefs(eds, session);
    		aclsToDelete.addAll(edAcls);
    		
    		// For all EntityDefs fetch the ACLs against their children, Attr/Rels
    		Iterator<EntityDef> iter = eds.iterator();
    		// Each EntityDef issues up to two more queries, one for its AttributeDefs and one for
    		// its RelationDefs, so the number of queries grows with the number of EntityDefs.
    		while(iter.hasNext())
    		{
    			EntityDef ed = iter.next();
    			
    			Collection<AttributeDef> ads = ed.getAttributeDefsAsCollection();
    			// This emptiness check is required, not just a shortcut:
    			// getAccessControlsForTargetAttributeDefs throws IllegalArgumentException for an
    			// empty collection, and the RelationDef query below does the same.
    			if(ads != null && !ads.isEmpty())
    			{
    				Collection<AccessControl> adAcls = AccessControlsQueries.getAccessControlsForTargetAttributeDefs(ads, session);
    				aclsToDelete.addAll(adAcls);
    			}
    			
    			Collection<RelationDef> rds = ed.getRelationDefsAsCollection();
    			if(rds != null && !rds.isEmpty())
    			{
    				Collection<AccessControl> rdAcls = AccessControlsQueries.getAccessControlsForTargetRelationDefs(rds, session);
    				aclsToDelete.addAll(rdAcls);

    			}
    		}
    	}
    	
		// Delete all ACLs collected
    	if(!aclsToDelete.isEmpty())
    		deleteAccessControls(aclsToDelete, session);
    }

    
    /**
     * Currently does nothing.
     */
    public static void deleteAccessControls(Set<AccessControl> acs, Session session)
    {
    }
    
    

}

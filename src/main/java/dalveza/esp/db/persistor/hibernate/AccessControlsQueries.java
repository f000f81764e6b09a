package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

/**
 * Convenient query methods to improve readability and encapsulate business logic.
 *
 * @deprecated security is not implemented this way anymore
 */
@Deprecated
public class AccessControlsQueries
{
	/**
	 * Get all ACs that target a Domain.
	 */
	public static Set<AccessControl> getAccessControlsForTargetDomain(Domain domain, Session session)
	{
		// Both arguments are required; the named query binds the domain as the entity parameter
		// "domain".
		if(domain == null)
			throw new IllegalArgumentException("domain parameter cannot be null");
		if(session == null)
			throw new IllegalArgumentException("session parameter cannot be null");
			
		// Copying the result list into a HashSet drops rows that are equal as AccessControl
		// objects.
		Set<AccessControl> accessControls 
			= new HashSet<AccessControl>(session.getNamedQuery("GetAccessControlsForTargetDomain")
				.setEntity("domain", domain)
				.list());
		
		return accessControls;
	}

	/**
	 * Get all ACs that target a set of EntityDefs.
	 */
	public static Set<AccessControl> getAccessControlsForTargetEntityDefs(Collection<EntityDef> entDefs, Session session)
	{
		// Only null is rejected here; an empty collection passes, unlike the AttributeDef and
		// RelationDef lookups. Callers such as AccessControlsHandler check for emptiness first.
		if(entDefs == null)
			throw new IllegalArgumentException("entDefs parameter cannot be null");
		if(session == null)
			throw new IllegalArgumentException("session parameter cannot be null");
			
		Set<AccessControl> accessControls 
			= new HashSet<AccessControl>(session.getNamedQuery("GetAccessControlsForTargetEntityDefs")
					.setParameterList("entDefs", entDefs)
					.list());
		
		return accessControls;
	}

	/**
	 * Get all ACs that target a non-empty set of AttributeDefs.
	 */
	public static Set<AccessControl> getAccessControlsForTargetAttributeDefs(Collection<AttributeDef> attrDefs, Session session)
	{
		// Empty collections are rejected as well as null, so callers must test emptiness before
		// calling.
		if(attrDefs == null || attrDefs.isEmpty())
			throw new IllegalArgumentException("domain parameter cannot be null");
		if(session == null)
			throw new IllegalArgumentException("session parameter cannot be null");
			
		// The parameter name "attrDefs" must match the one declared in the named query.
		Set<AccessControl> accessControls 
			= new HashSet<AccessControl>(session.getNamedQuery("GetAccessControlsForTargetAttributeDefs")
					.setParameterList("attrDefs", attrDefs)
					.list());
		
		return accessControls;
	}

	/**
	 * Get all ACs that target a non-empty set of Relations.
	 */
	public static Set<AccessControl> getAccessControlsForTargetRelationDefs(Collection<RelationDef> relDefs, Session session)
	{
		if(relDefs == null || relDefs.isEmpty())
			throw new IllegalArgumentException("domain parameter cannot be null");
		if(session == null)
			throw new IllegalArgumentException("session parameter cannot be null");
			
		// The parameter name "relDefs" must match the one declared in the named query.
		Set<AccessControl> accessControls 
			= new HashSet<AccessControl>(session.getNamedQuery("GetAccessControlsForTargetRelationDefs")
					.setParameterList("relDefs", relDefs)
					.list());
		
		return accessControls;
	}
	
}

/*
 * Declares the one operation that merges seven permission lists, from user-specific to
 * directory-role sources, into a single cascaded Attribute list.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;

import java.util.List;

public interface PermsCascadeStrategy
	{
	
	public List<Attribute> getCascadedPermissions(List<Attribute> userSpecificPerms
		, List<Attribute> globalUserRolePerms, List<Attribute> userInGroupContectPerms
		, List<Attribute> userInGroupContextRolePerms, List<Attribute> groupPerms
		, List<Attribute> groupRolePerms, List<Attribute> directoryRolePerms);
		
	}

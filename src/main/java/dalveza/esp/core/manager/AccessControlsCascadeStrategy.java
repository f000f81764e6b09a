/*
 * Declares a strategy contract that turns access controls into a flat list. The controls come
 * grouped by the GUID of seven kinds of owner: actor, user, permset, project, style, doc and font.
 * Implementations supply two variants, one cascaded and one uncascaded.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AccessControlsCascadeStrategy {
	
	
	/**
	 * Each map is keyed by a GUID string and holds a set, so a group holds no equal controls
	 * twice.
	 */
	public List<AccessControl> getCascadedAccessControls(
			Map<String, Set<AccessControl>> aclsByActorGuid,
			Map<String, Set<AccessControl>> aclsByUserGuid,
			Map<String, Set<AccessControl>> aclsByPermsetGuid,
			Map<String, Set<AccessControl>> aclsByProjectGuid,
			Map<String, Set<AccessControl>> aclsByStyleGuid,
			Map<String, Set<AccessControl>> aclsByDocGuid,
			Map<String, Set<AccessControl>> aclsByFontGuid);
	
	/**
	 * Takes the same seven groupings as the cascaded variant, so callers can switch between the
	 * two.
	 */
	public List<AccessControl> getUncascadedAccessControls(
			Map<String, Set<AccessControl>> aclsByActorGuid,
			Map<String, Set<AccessControl>> aclsByUserGuid,
			Map<String, Set<AccessControl>> aclsByPermsetGuid,
			Map<String, Set<AccessControl>> aclsByProjectGuid,
			Map<String, Set<AccessControl>> aclsByStyleGuid,
			Map<String, Set<AccessControl>> aclsByDocGuid,
			Map<String, Set<AccessControl>> aclsByFontGuid);
}

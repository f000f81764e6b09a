/*
 * Declares getters that return the canonical defname strings for users, groups, roles, permissions
 * and domains.
 */
package dalveza.esp.core.db.persistor;

public interface CanonicalNamesIF
{
	public String getCanonicalUserDefname();
	public String getCanonicalGroupDefname();
	public String getCanonicalRoleDefname();
	public String getCanonicalPermissionsDefname();
	public String getCanonicalDomainDefname();
}

/*
 * Supplies fixed definition names for the core domain, group, permission set, role and user in the
 * esp namespace, and subclasses override every getter to substitute names of their own.
 */
package dalveza.esp.db.persistor.hibernate.hard;

import dalveza.esp.core.db.persistor.CanonicalNamesIF;

public class CanonicalNames implements CanonicalNamesIF {

    @Override
    public String getCanonicalDomainDefname() {
        return "esp.core";
    }

    @Override
    public String getCanonicalGroupDefname() {
        return "esp.group";
    }

    @Override
    public String getCanonicalPermissionsDefname() {
        return "esp.permset";
    }

    @Override
    public String getCanonicalRoleDefname() {
        return "esp.role";
    }

    @Override
    public String getCanonicalUserDefname() {
        return "esp.user";
    }
}

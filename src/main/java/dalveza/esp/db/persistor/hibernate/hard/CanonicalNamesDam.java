/*
 * Replaces all five canonical definition names of the base class with names in the dam namespace,
 * so groups become dam.catalog and the domain is simply dam.
 */
package dalveza.esp.db.persistor.hibernate.hard;

public class CanonicalNamesDam extends CanonicalNames {

    @Override
    public String getCanonicalDomainDefname() {
        return "dam";
    }

    @Override
    public String getCanonicalGroupDefname() {
        return "dam.catalog";
    }

    @Override
    public String getCanonicalPermissionsDefname() {
        return "dam.permissions";
    }

    @Override
    public String getCanonicalRoleDefname() {
        return "dam.role";
    }

    @Override
    public String getCanonicalUserDefname() {
        return "dam.user";
    }

}

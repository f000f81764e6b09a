/*
 * Replaces all five canonical definition names of the base class with names in the font namespace,
 * so groups become font.workgroup and the domain is simply font.
 */
package dalveza.esp.db.persistor.hibernate.hard;

public class CanonicalNamesFont extends CanonicalNames {

    @Override
    public String getCanonicalDomainDefname() {
        return "font";
    }

    @Override
    public String getCanonicalGroupDefname() {
        return "font.workgroup";
    }

    @Override
    public String getCanonicalPermissionsDefname() {
        return "font.permissions";
    }

    @Override
    public String getCanonicalRoleDefname() {
        return "font.role";
    }

    @Override
    public String getCanonicalUserDefname() {
        return "font.user";
    }

}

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
        return "font.role";
    }

    @Override
    public String getCanonicalRoleDefname() {
        return "font.user";
    }

    @Override
    public String getCanonicalUserDefname() {
        return "dam.user";
    }

}

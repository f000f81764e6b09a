/*
 * Exposes font, license-seat and set operations as session bean methods. Each method wraps its
 * manager call in an anonymous AbstractFacadeMethod built from this bean and the caller's
 * credentials, and hands back what invoke() returns. Font, family and seat calls go to a
 * FontManager that is kept per bean instance and assigned in setSessionContext. Set calls build a
 * fresh SetManager every time. The four methods that add, relate, relicense or remove fonts call
 * verifyCommit after their change, inside the same doTransaction.
 */
package dalveza.font.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.manager.AclManager;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.font.manager.FontManager;
import dalveza.font.manager.SetManager;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ejb.SessionContext;

/**
 * The font methods read fontManager, which is assigned only in setSessionContext. If the container
 * has not called it yet, they fail with a NullPointerException inside doTransaction.
 */
public class FontFacade extends EspSessionBean implements FontFacadeIF {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every call on this bean instance, and replaced each time setSessionContext runs.
     */
    private FontManager fontManager;
    private AclManager aclManager;

    @SuppressWarnings("unchecked")
    @Override
    public List<Entity> addFonts(final Credentials creds, final List<Entity> fontsAndData) throws EspException, RemoteException {

        // The anonymous subclass captures creds and fontsAndData, which is why both parameters are
        // final. The value of invoke() is returned to the caller as is.
        AbstractFacadeMethod<List<Entity>> m = new AbstractFacadeMethod<List<Entity>>(this, creds) {
            @Override
            protected final List<Entity> doTransaction() throws EspException {
                // The result is taken before verifyCommit runs. If verifyCommit throws an
                // EspException, the added fonts are never returned and the exception leaves
                // doTransaction instead.
                List<Entity> result = fontManager.addFonts(creds, fontsAndData);
                fontManager.verifyCommit();
                return result;
            }
        };

        return m.invoke();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void relateFontsToWorkgroup(final Credentials creds, final Entity[] fonts, final Entity workgroupOrSet) throws EspException, RemoteException {
        // A raw wrapper, so doTransaction returns Object. Since the facade method is void, the
        // null from invoke() is dropped.
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                // verifyCommit runs only after the relate call succeeds, and an EspException from
                // either call ends doTransaction before null is returned.
                fontManager.relateFontsToWorkgroup(creds, fonts, workgroupOrSet);
                fontManager.verifyCommit();
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void modifyFontLicenses(final Credentials creds, final String[] fontGuids, final String licenseGuid, final String addOrDelete) throws EspException, RemoteException {
        AbstractFacadeMethod method = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                // addOrDelete is passed through as a plain string, so FontManager decides which
                // values it accepts.
                fontManager.modifyFontLicenses(creds, fontGuids, licenseGuid, addOrDelete);
                fontManager.verifyCommit();
                return null;
            }
        };
        method.invoke();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Entity> removeFontsFromWorkgroup(final Credentials creds, final Entity[] fonts, final Entity workgroupOrSet, final Boolean deleteFromServer)
            throws EspException, RemoteException {
        AbstractFacadeMethod<List<Entity>> m = new AbstractFacadeMethod<List<Entity>>(this, creds) {
            @Override
            protected final List<Entity> doTransaction() throws EspException {
                // deleteFromServer is a Boolean object passed unchanged, so a null reaches
                // FontManager as null, not as false.
                List<Entity> result = fontManager.removeFontsFromWorkgroup(creds, fonts, workgroupOrSet, deleteFromServer);
                fontManager.verifyCommit();
                return result;
            }
        };

        return m.invoke();
    }

    @Override
    public Entity addSet(final Credentials creds, final Entity set) throws EspException, RemoteException {
        AbstractFacadeMethod<Entity> m = new AbstractFacadeMethod<Entity>(this, creds) {
            @Override
            protected final Entity doTransaction() throws EspException {
                // A new SetManager per call means set operations keep no manager state between
                // calls. None of the SetManager paths call verifyCommit.
                Entity result = new SetManager().addSet(creds, set);
                return result;
            }
        };

        return m.invoke();
    }

    @Override
    public Entity[] copySets(final Credentials creds, final Entity[] sets, final Entity parent) throws EspException, RemoteException {
        AbstractFacadeMethod<Entity[]> m = new AbstractFacadeMethod<Entity[]>(this, creds) {
            @Override
            protected final Entity[] doTransaction() throws EspException {
                Entity[] result = new SetManager().copySets(creds, sets, parent);
                return result;
            }
        };

        return m.invoke();
    }

    @Override
    public Entity[] moveSets(final Credentials creds, final Entity[] sets, final Entity parent) throws EspException, RemoteException {
        AbstractFacadeMethod<Entity[]> m = new AbstractFacadeMethod<Entity[]>(this, creds) {
            @Override
            protected final Entity[] doTransaction() throws EspException {
                Entity[] result = new SetManager().moveSets(creds, sets, parent);
                return result;
            }
        };

        return m.invoke();
    }

    @Override
    public Entity[] changeSetType(final Credentials creds, final Entity set) throws EspException, RemoteException {
        AbstractFacadeMethod<Entity[]> m = new AbstractFacadeMethod<Entity[]>(this, creds) {
            @Override
            protected final Entity[] doTransaction() throws EspException {
                // One set goes in, but SetManager returns an array, and that array goes back
                // unchanged.
                Entity[] result = new SetManager().changeSetType(creds, set);
                return result;
            }
        };

        return m.invoke();
    }

    @Override
    public void renameSet(final Credentials creds, final Entity set) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                new SetManager().renameSet(creds, set);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void deleteSets(final Credentials creds, final Entity[] sets) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                new SetManager().deleteSets(creds, sets);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void deleteEmptyFamiliesAndFamilyGroups(final Credentials creds, final Integer maxDeletions) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                // maxDeletions is an Integer forwarded unchanged, so FontManager applies the
                // limit, and a null is passed along too.
                fontManager.deleteEmptyFamiliesAndFamilyGroups(creds, maxDeletions);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public Set<Entity> queryForFontFaces(final Credentials creds, final String[] fontFaceUuids, final String workgroupUuid) throws EspException, RemoteException {
        // A raw wrapper, so invoke() yields Object and the cast below restores Set<Entity>. A
        // result that is not a Set would raise ClassCastException at that cast.
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                Set<Entity> result = fontManager.queryForFontFaces(creds, fontFaceUuids, workgroupUuid);
                return result;
            }
        };
        return (Set<Entity>) m.invoke();
    }

    @Override
    public Collection<Entity> queryForFontsByComplianceStatus(final Credentials creds, final Attribute[] options) throws EspException, RemoteException {

        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                Collection<Entity> result = fontManager.queryForFontsByComplianceStatus(creds, options);
                return result;
            }
        };
        // Same raw wrapper and cast pattern as queryForFontFaces, here restoring
        // Collection<Entity>.
        return (Collection<Entity>) m.invoke();
    }

    @Override
    public String[] consumeFontLicenseSeats(final Credentials creds, final String[] fontGuids) throws EspException, RemoteException {
        AbstractFacadeMethod<String[]> m = new AbstractFacadeMethod<String[]>(this, creds) {
            @Override
            protected final String[] doTransaction() throws EspException {
                // The String array from FontManager is returned directly, and no verifyCommit
                // follows consuming seats.
                String[] result = fontManager.consumeFontLicenseSeats(creds, fontGuids);
                return result;
            }
        };
        return m.invoke();
    }

    @Override
    public void releaseFontLicenseSeats(final Credentials creds, final String[] fontGuids) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                // Releasing seats likewise gets no verifyCommit step and returns nothing.
                fontManager.releaseFontLicenseSeats(creds, fontGuids);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void setSessionContext(SessionContext sessionContext) {
        // The context goes to the base bean first. Then both managers are replaced with new
        // instances, so each call drops the managers built earlier.
        super.setSessionContext(sessionContext);
        fontManager = new FontManager();
        aclManager = new AclManager();
    }
}

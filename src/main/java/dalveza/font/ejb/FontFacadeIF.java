package dalveza.font.ejb;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Font Facade Services
 */
public interface FontFacadeIF {

    /**
     * Adds fonts to the ePresence server
     * 
     * @param creds Valid ePresence credentials
     * @param fontsAndData fonts to add together with their data
     * @return Sucessfully added fonts
     * @exception EspException ePresence Exception
     */
    public List<Entity> addFonts(Credentials creds, List<Entity> fontsAndData) throws EspException,
            RemoteException;

    /**
     * Every method here declares RemoteException because FontFacadeRemote exposes this interface
     * remotely through EJBObject. The facade passes fontGuids, licenseGuid and addOrDelete
     * unchanged to FontManager.modifyFontLicenses, and the accepted addOrDelete values are decided
     * there.
     */
    public void modifyFontLicenses(Credentials creds, String[] fontGuids, String licenseGuid,
            String addOrDelete) throws EspException, RemoteException;

    /**
     * Relates fonts to a workgroup or set
     * 
     * @param creds Valid ePresence credentials
     * @param fonts UUID and Type params
     * @param workgroupOrSet UUID and Type
     * @exception EspException ePresence Exception
     */
    public void relateFontsToWorkgroup(Credentials creds, Entity[] fonts,
            Entity workgroupOrSet) throws EspException, RemoteException;

    /**
     * Removes fonts from a workgroup or set
     * 
     * @param creds Valid ePresence credentials
     * @param fonts UUID and type (font)
     * @param workgroupOrSet UUID and type(workgroupOrSet)
     * @param deleteFromServer - delete from server OR only drop relation to workgroup
     * @exception EspException ePresence Exception
     */
    public List<Entity> removeFontsFromWorkgroup(Credentials creds, Entity[] fonts,
            Entity workgroupOrSet, Boolean deleteFromServer) throws EspException,
            RemoteException;

    /**
     * Adds a new Set
     * 
     * @param creds Valid ePresence credentials
     * @param set Set to add to ePresence
     * @return Sucessfully added Set
     * @exception RemoteException Remote exception
     */
    public Entity addSet(Credentials creds, Entity set) throws EspException, RemoteException;

    /**
     * Moves Sets to a new parent
     * 
     * @param creds Credentials Valid ePresence credentials
     * @param sets Sets to move to the new destination
     * @param parent Destination
     * @return the moved Sets
     * @exception RemoteException Remote Exception
     */
    public Entity[] moveSets(Credentials creds, Entity[] sets, Entity parent)
            throws EspException, RemoteException;

    /**
     * Copies Sets into a new parent
     * 
     * @param creds Credentials Valid ePresence credentials
     * @param sets Sets to copy
     * @param parent Destination into which to copy all pased in sets
     * @return Sucessfully copied Sets
     * @exception RemoteException Remote Exception
     */
    public Entity[] copySets(Credentials creds, Entity[] sets, Entity parent)
            throws EspException, RemoteException;

    /**
     * Changes the type of a Set
     * 
     * @param creds Credentials Valid ePresence credentials
     * @param set Set to change type of
     * @return the converted Sets
     * @exception RemoteException Remote Exception
     */
    public Entity[] changeSetType(Credentials creds, Entity set) throws EspException, RemoteException;

    /**
     * Rename a Set
     * 
     * @param creds Credentials Valid ePresence credentials
     * @param set Set to rename
     * @exception RemoteException Remote Exception
     */
    public void renameSet(Credentials creds, Entity set) throws EspException, RemoteException;

    /**
     * 
     * DeleteSets
     * 
     * @param creds Credentials Valid ePresence credentials
     * @param sets Sets to delete
     * @exception RemoteException Remote Exception
     */
    public void deleteSets(Credentials creds, Entity[] sets) throws EspException, RemoteException;

    /**
     * Delete empty Families and FamilyGroups
     * 
     * 
     * @param creds Credentials
     * @param maxDeletions maximum number of deletions
     * @exception RemoteException Remote Exception
     */
    public void deleteEmptyFamiliesAndFamilyGroups(Credentials creds, Integer maxDeletions)
            throws EspException, RemoteException;

    /**
     * Finds font faces, optionally constrained to a workgroup
     * 
     * @param creds Valid ePresence credentials
     * @param fontNames font face identifiers
     * @param workgroupUuid UUID of the workgroup
     * @return found font faces
     * @exception RemoteException Remote exception
     */
    public Set<Entity> queryForFontFaces(Credentials creds, String[] fontNames,
            String workgroupUuid) throws EspException, RemoteException;

    /**
     * complianceOptions are handed to FontManager.queryForFontsByComplianceStatus as given. The
     * implementation casts the untyped facade result to Collection<Entity>, so element types are
     * not checked at that point.
     */
    public Collection<Entity> queryForFontsByComplianceStatus(Credentials credentials, Attribute[] complianceOptions)
            throws EspException, RemoteException;

    /**
     * Returns whatever String[] FontManager.consumeFontLicenseSeats yields for the given font
     * GUIDs. The implementation runs it without a following verifyCommit call.
     */
    public String[] consumeFontLicenseSeats(Credentials creds, String[] fontGuids) throws EspException,
            RemoteException;

    /**
     * Counterpart to consumeFontLicenseSeats, taking font GUIDs in the same form. Like
     * consumption, it runs without a verifyCommit step afterwards.
     */
    public void releaseFontLicenseSeats(Credentials creds, String[] fontGuids) throws EspException,
            RemoteException;

}

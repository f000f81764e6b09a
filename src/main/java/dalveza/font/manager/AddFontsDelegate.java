package dalveza.font.manager;

import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.util.Base64;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ISO8601;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * This class will receive a list of fonts to add to the database,
 * and will do the real work of verifying and adding those fonts.
 * 
 */
public class AddFontsDelegate
{

    private List<Entity> input; // list of fonts to add
    private List<Entity> result; // list to return.

    /**
     * This list will contain the font files (Attachments) created to contain
     * the font binary data associated with the font entity objects.
     */
    private List<Entity> fontFileEntities = new ArrayList<Entity>();

    /**
     * This collection will contain the metadata entities created to store
     * metadata associated with the font entity objects.
     */
    private List<Entity> newMetadata = new ArrayList<Entity>();

    /**
     * This map will be used to keep track of instance of illegal fonts.
     */
    private Map<Integer, List<String>> illegalFontMap = new HashMap<Integer, List<String>>();

    /**
     * Set of attribute def names that must be found at the root level in the
     * font.face entities passed in.
     */
    private Set<String> requiredAttrDefs = new HashSet<String>();

    /**
     * This map relates relation def names with target entity def names.
     * E.g., "font.face.keyword" (def name) relates to "font.keyword" (ent def
     * name).
     */
    private Map<String, String> defNamesToTargetEntDefNames = new HashMap<String, String>();

    /**
     * Maps between various metadata ent def names and their attr def names.
     * Used to search for and create metadata... these are things like font
     * foundries, etc., values used by a number of font.face entities.
     */
    private Map<String, String> metadataEntDefNamesToAttrDefNames = new HashMap<String, String>();

    /**
     * Map from metadata guid back to name (value of one of its "name type"
     * attributes). This is populated during processing of the metadata
     * relations added to the new font.face entities. After the processing is
     * complete, the map is used to find the metadata names that are already
     * associated with a new font.face entity.
     */
    private Map<String, String> metadataGuidToNameMap = new HashMap<String, String>();

    /**
     * Map of list indices between fonts that are newly dupes. The key is the
     * index of the newly-added dupe font being processed. The value is the
     * index of the font that will be used as the dupe instead.
     */
    private Map<Integer, Integer> newDupeFonts = new HashMap<Integer, Integer>();

    /**
     * Bit set marking fonts that are dupes against what are already in the
     * database.
     */
    private BitSet oldDupeFonts;

    /**
     * Map collects existing metadata in case another face needs to link to it
     * Map key is the attribute (name and value), value is the entity.
     */
    private Map<Attribute, Entity> metadataCache = new HashMap<Attribute, Entity>();

    /**
     * Credentials of user initiating this operation.
     */
    private Credentials creds;

    /**
     * Flag whether or not to commit database changes that were made during
     * this operation. If false, then something was wrong with the batch of
     * adds that was passed in, or with something in the database, and the
     * database should be rolled back to its original state.
     */
    private boolean commit = true;

    /**
     * Entity manager used for interactions with the database.
     */
    private EntityManager entityMgr = null;

    /**
     * Trusted entity manager used for executing internal system service queries.
     */
    private EntityManager trustedEntityMgr = null;

    /**
     * Reference to the FontManager instance that initiated this fonts add.
     */
    private FontManager fontMgr = null;

    /**
     * Constants for looking stuff up.
     */
    private static String FONT_FILE = "font.file";
    private static String FONT_FACE_FILE = "font.face.file";
    private static String FONT_FACE_FILE2 = "font.face.file2";
    private static String FONT_FACE_SHADOW_FILE = "font.face.shadow-file";
    private static String FONT_FACE_SHADOW_FILE2 = "font.face.shadow-file2";
    private static String FONT_FACE_FILE_NAME = "font.face.file.name";
    private static String FONT_FACE_FILE2_NAME = "font.face.file2.name";
    private static String FONT_FACE_FILE_MIME_TYPE = "font.face.file.mime-type";
    private static String FONT_FACE_FILE2_MIME_TYPE = "font.face.file2.mime-type";
    private static String FONT_FACE_FILE_SIZE = "font.face.file.size";
    private static String FONT_FACE_FILE2_SIZE = "font.face.file2.size";

    /**
     * Mock attributes that are required to be present in new font entity
     * objects, and which are not defined by the postscript or the esp server
     * fontFace def.
     */
    static Set<String> requiredMockAttributes = new HashSet<String>();

    static
    {
        // Each of these must appear on every font, as an attribute or as a relation of the same
        // name.
        requiredMockAttributes.add("font.face.scanned-family");
        requiredMockAttributes.add("font.face.scanned-classification");
        requiredMockAttributes.add("font.face.scanned-foundry");
    }

    /**
     * Mock attributes of font entity objects which must be resolved to
     * metadata.
     */
    static Set<String> nonFileMockAttributes = new HashSet<String>();
    static
    {
        nonFileMockAttributes.add("font.face.scanned-family");
        nonFileMockAttributes.add("font.face.scanned-classification");
        nonFileMockAttributes.add("font.face.assigned-classification");
        nonFileMockAttributes.add("font.face.scanned-foundry");
        nonFileMockAttributes.add("font.face.assigned-family");
        nonFileMockAttributes.add("font.face.assigned-foundry");
        nonFileMockAttributes.add("font.face.scanned-style");
        nonFileMockAttributes.add("font.face.assigned-style");
    }

    /**
     * Mock attributes that may appear on a font entity object. Will only
     * validate that the listed attr name is present. Mock attributes that are
     * in turn connected to ent types that have definite values (enums) require
     * special processing to ensure the values are valid.
     */
    static Set<String> mockAttributes = new HashSet<String>();
    static
    {
        mockAttributes.addAll(requiredMockAttributes);
        mockAttributes.add("font.face.assigned-classification");
        mockAttributes.add("font.face.assigned-family");
        mockAttributes.add("font.face.assigned-foundry");
        mockAttributes.add("font.face.scanned-style");
        mockAttributes.add("font.face.assigned-style");
        // FONT_FACE_FILE2 is checked like any mock attribute, but it is not in
        // nonFileMockAttributes, so it is never resolved to metadata.
        mockAttributes.add(FONT_FACE_FILE2);
    }

    static String FAULT = "fault";
    private static String eotGenerator = null;
    static
    {
        // the EOT converter lives in the server's applications directory
        String os = System.getProperty("os.name");
        PreferencesManager prefs = new PreferencesManager();
        File appHomeDir = new File(prefs.getDefaultPreference("server.home"), "applications");
        File convertScript = new File(appHomeDir, os.contains("Win") ? "Geneot.exe" : "Geneot");
        eotGenerator = convertScript.getAbsolutePath();
    }

    /**
     * Constructor set up instance variables, etc.
     * 
     * @param fontsAndData -
     *            list of font entities with font files as Base64 encoded
     *            Strings stored in the attribute with name FONT_FACE_FILE.
     *            The list must not be null and must have non-null elements.
     * @param creds -
     *            credential argument for operations against the repository. This
     *            cannot be null.
     * @param fontMgr -
     *            reference to the calling FontManager instance. This cannot be
     *            null.
     */
    public AddFontsDelegate(List<Entity> fontsAndData, Credentials creds, FontManager fontMgr)
    {
        this.fontMgr = fontMgr;
        input = fontsAndData;
        // result holds one null per input so later steps can set(index, ...) at the font's input
        // position. New font files and metadata are appended after these slots, and only in
        // assembleReturnList. Example: 3 inputs with 2 files and 1 new metadata entity give 6
        // entries, with the fonts at 0 to 2.
        result = new LinkedList<Entity>();
        for (int i = 0; i < fontsAndData.size(); i++)
        {
            result.add(null);
        }

        // Sized to the input. Bit i is set when input i matches a font already in the database.
        oldDupeFonts = new BitSet(fontsAndData.size());
        this.creds = creds;
    }

    /**
     * This method will check font entities passed in to ensure they are well
     * formed and have all required metadata and are valid. Fonts with
     * problems are returned as fault entities and are not added. Otherwise,
     * the list of all fonts that must be added will be added. If any fonts
     * already exist in the repository and were passed in, they will be
     * associated as necessary with new workgroups and sets as needed.
     * 
     * @return list of fonts that were actually added to the repository.
     * @throws EspException -
     *             for any error.
     */
    public List<Entity> addFonts() throws EspException
    {
        entityMgr = new EntityManager();
        trustedEntityMgr = new EntityManager(true);
        fontMgr.verifyCredentials(creds, entityMgr);
        // Fills requiredAttrDefs and the def-name maps that verifyFonts and resolveMetadata read,
        // so it must run before addFontsAlgorithm.
        loadFontFaceEntDefHardCoded();

        addFontsAlgorithm();

        return result;
    }

    /**
     * This method contains the main algorithm for adding fonts.
     * 
     * @throws EspException -
     *             for any error.
     */
    private void addFontsAlgorithm() throws EspException
    {
        CoreServiceLog.debug("CALLING AddFontsDelegate.verifyFonts()...");
        // The order of these steps matters. Verification fills illegalFontMap, which every later
        // step skips on. The scanned foundry relation is in place before duplicates are compared.
        // oldDupeFonts is set before the second metadata pass, which resolves nothing for old
        // dupes. Faults are written into result last, so they overwrite anything set earlier.
        verifyFonts();
        CoreServiceLog.debug("CALLING AddFontsDelegate.resolveFontUniquenessMetadata()...");
        resolveFontUniquenessMetadata();
        CoreServiceLog.debug("CALLING AddFontsDelegate.processDuplicateFonts()...");
        processDuplicateFonts();
        CoreServiceLog.debug("CALLING AddFontsDelegate.resolveNonFontUniquenessMetadata()...");
        resolveNonFontUniquenessMetadata();
        CoreServiceLog.debug("CALLING AddFontsDelegate.addFontEntities()...");
        addFontEntities();
        CoreServiceLog.debug("CALLING AddFontsDelegate.assembleReturnList()...");
        assembleReturnList();
        CoreServiceLog.debug("CALLING AddFontsDelegate... (end of addFontsAlgorithm)");
    }

    /**
     * This method will perform overall validation of the input font.face
     * entities, verifying that they are otherwise well formed and contain all
     * the data and structures that are needed to proceed. It is not intended
     * to validation data values against the database. Note that local processing
     * is done to validate the attributes and relations of the input font.face
     * entities. Some elements, such as font...styles, need to be checked against
     * known values during later processing. Fonts that are seen to be illegal
     * are marked as such and added to a list of such that is returned to the
     * user.
     * 
     * @throws EspException -
     *             for any error.
     */
    private void verifyFonts() throws EspException
    {
        // Empty input throws rather than returning an empty list.
        if (input == null || input.size() == 0)
        {
            throw new EspException("Input to add fonts was null or empty.");
        }

        // step through the list of input entities, adding any illegal ones to
        // the
        // illegal fonts list
        int index = 0;
        for (Entity font : input)
        {

            // check all attributes
            if (font.getAttributes() != null)
            {
                for (Attribute attr : font.getAttributes())
                {
                    // check for empty name, null value
                    if (attr.getName() == null || attr.getName().trim().length() == 0)
                    {
                        markFontAsIllegal(index, "Illegal attribute name: " + attr);
                    }
                    if (attr.getValue() == null)
                    {
                        markFontAsIllegal(index, "Illegal attribute value: " + attr);
                    }
                }
            }
            else
            {
                // must have some attrs running around!!
                markFontAsIllegal(index, "Missing required attributes");
            }

            // check all relations
            boolean workgroupRelationFound = false;
            if (font.getRelations() != null)
            {
                for (Relation rel : font.getRelations())
                {
                    // check for empty name, null entity guid
                    if (rel.getName() == null || rel.getName().trim().length() == 0)
                    {
                        markFontAsIllegal(index, "Illegal relation name: " + rel);
                    }
                    if (rel.getTargetEntityGuid() == null)
                    {
                        markFontAsIllegal(index, "Illegal relation target guid: " + rel);
                    }

                    // check for workgroup relation
                    if ("font.face.workgroup".equals(rel.getName()))
                    {
                        workgroupRelationFound = true;
                    }
                }
            }
            if (!workgroupRelationFound)
            {
                markFontAsIllegal(index, "Font must include relation to a workgroup");
            }

            // Later checks assume attribute and relation names are non-null, so a font that failed
            // the basic checks is not examined further. index must advance on this path too,
            // because it tracks the position in input.
            if (isFontMarkedIllegal(index))
            {
                index++;
                continue; // nothing more to check on this guy
            }

            // now check the attributes: they have to have required attr defs
            for (String attrName : requiredAttrDefs)
            {
                Attribute attr = font.getAttribute(attrName);
                if (attr == null)
                {
                    markFontAsIllegal(index, "Missing required attribute: " + attrName);
                }
            }

            // check that non-attr mock attributes are present as relations
            // instead, and that mock attrs that are required are actually present
            for (String mockAttrDef : mockAttributes)
            {
                // if we can find a relation with this mock name, then ok!!
                boolean foundInRelations = false;
                if (font.getRelations() != null)
                {
                    for (Relation rel : font.getRelations())
                    {
                        // Names are non-null here, because a font with a null relation name was
                        // marked illegal and skipped above.
                        if (rel.getName().equals(mockAttrDef))
                        {
                            foundInRelations = true;
                            break;
                        }
                    }
                }

                Attribute attr = font.getAttribute(mockAttrDef);
                boolean foundInAttrs = attr != null;
                if (foundInAttrs)
                {
                    // ok, we don't want to see it if we also found
                    // a relation with this name
                    if (foundInRelations)
                    {
                        // A mock attribute may be given as an attribute or as a relation, never
                        // both.
                        markFontAsIllegal(index, "Mock attribute found in both attr AND relation: " + mockAttrDef);
                    }

                } // end if mock attr found
                else
                {
                    // mock attribute wasn't found as an attr... so we can
                    // accept
                    // if it was found as a relation...
                    // but if we didn't find it as an attr or a rel..
                    // bad bad bad
                    if (requiredMockAttributes.contains(mockAttrDef) && !foundInRelations)
                    {
                        markFontAsIllegal(index, "Missing required mock attribute: " + mockAttrDef);
                    }

                }
            } // end for each mock attr

            // make sure they didn't provide just file but no file name
            Attribute fontFile = font.getAttribute(FONT_FACE_FILE);
            Attribute fontFile2 = font.getAttribute(FONT_FACE_FILE2);
            Attribute fontFileName = font.getAttribute(FONT_FACE_FILE_NAME);
            Attribute fontFile2Name = font.getAttribute(FONT_FACE_FILE2_NAME);
            // if both are missing, that's ok, the file was optional
            // but if file name isn't there when file is there, that won't
            // be found above, so need to check for it here specifically
            if (fontFile != null && fontFileName == null)
            {
                markFontAsIllegal(index, "Missing required mock attribute: " + FONT_FACE_FILE_NAME);
            }
            if (fontFile2 != null && fontFile2Name == null)
            {
                markFontAsIllegal(index, "Missing required mock attribute: " + FONT_FACE_FILE2_NAME);
            }
            // get the opposite of the above error case
            if (fontFile == null && fontFileName != null)
            {
                markFontAsIllegal(index, "Filename mock attr present but font file not");
            }
            if (fontFile2 == null && fontFile2Name != null)
            {
                markFontAsIllegal(index, "Filename 2 mock attr present but font file 2 not");
            }

            index++;
        } // end for each font to add
    }

    /**
     * This method is the first of two methods which call resolveMetadata<code>()</code>.
     * It is called first because the other metadata is resolved later,
     * after duplicate processing. It resolves only the scanned foundry,
     * which is critical to font uniqueness.
     * 
     * @throws EspException -
     *             for any error.
     */
    private void resolveFontUniquenessMetadata() throws EspException
    {
        resolveMetadata(true);
    }

    /**
     * This method is the last of two methods which call resolveMetadata<code>()</code>.
     * It is called second, after a full uniqueness resolution pass. It
     * resolves the attributes not handled before.
     * 
     * @throws EspException -
     *             for any error.
     */
    private void resolveNonFontUniquenessMetadata() throws EspException
    {
        resolveMetadata(false);
    }

    /**
     * This helper to call the other two metadata resolution methods.
     * 
     * @param resolveFontUniquessMetadataOnly - true to resolve only the
     *            metadata relevant to font uniqueness
     * @throws EspException -
     *             for any error.
     */
    private void resolveMetadata(boolean resolveFontUniquessMetadataOnly) throws EspException
    {
        int index = 0;
        for (Entity font : input)
        {
            String familyName = null;
            String foundryName = null;
            if (isFontMarkedIllegal(index))
            {
                index++;
                continue; // nothing more to check on this guy
            }

            // check existing and/or add any metadata that isn't there yet;
            // as we go, we need to convert these into metadata relations
            // on the font.face object

            Iterator<Attribute> iter = font.getAttributesAsCollection().iterator();
            while (iter.hasNext())
            {
                Attribute attr = iter.next();
                String mockAttrName = attr.getName();
                // save away family and foundry names for resolving
                // font.family-groups
                if (mockAttrName.equals("font.face.scanned-family"))
                {
                    familyName = attr.getValue();
                }
                if (mockAttrName.equals("font.face.scanned-foundry"))
                {
                    foundryName = attr.getValue();
                }

                // This filter lets each pass handle only its own attributes. In the first pass
                // only font.face.scanned-foundry gets through. In the second pass a font marked as
                // an old dupe would only let font.face.workgroup or font.face.set through, and
                // neither is in nonFileMockAttributes, so nothing is resolved for it. Every other
                // font gets all remaining entries of nonFileMockAttributes. Fonts in newDupeFonts
                // are not old dupes, so they are resolved like new fonts.
                if (
                // consider nonfontness for duplicates
                ((resolveFontUniquessMetadataOnly && !mockAttrName.equals("font.face.scanned-foundry")) || (!resolveFontUniquessMetadataOnly &&
                    isFontMarkedAsDupe(index) && !mockAttrName.equals("font.face.workgroup") && !mockAttrName.equals("font.face.set")))
                        || !nonFileMockAttributes.contains(mockAttrName))
                    continue;

                // look up the entity def name corresponding to this
                // mock attribute name
                String defName = defNamesToTargetEntDefNames.get(mockAttrName);
                // sanity - must resolve to a def name
                if (defName == null)
                {
                    // flag font as illegal
                    markFontAsIllegal(index, "Unable to resolve metadata def: " + attr.getName());
                    // bail on verifying this font
                    break;
                }
                // now go find an entity metadata object with that def
                // and matching metadata attribute value
                Entity target = null;

                // lookup the attribute name associated with this ent def name
                // (e.g., font.foundry goes with font.foundry.name)
                String attrName = metadataEntDefNamesToAttrDefNames.get(defName);
                if (attrName == null)
                {
                    // flag font as illegal
                    markFontAsIllegal(index, "Unable to resolve metadata attr def for ent def: " + defName);
                    // bail on verifying this font
                    break;
                }
                String attrVal = attr.getValue();
                boolean isNewMetadata = false;
                target = resolveExistingMetadata(defName, attrName, attrVal);
                if (target == null)
                {
                    // if not found, then create a new metadata entity.
                    target = addNewMetadata(mockAttrName, defName, attrName, attrVal, index);
                    isNewMetadata = true;
                }

                // now, whether one was found or a new one was created,
                // add this metadata as a relation on the font face
                if (target != null)
                {
                    // add guid-name mapping for metadata that is
                    // relevant to font.family-groups
                    if (mockAttrName.equals("font.face.scanned-family")
                        || mockAttrName.equals("font.face.scanned-foundry")
                        || mockAttrName.equals("font.face.assigned-family")
                        || mockAttrName.equals("font.face.assigned-foundry"))
                    {
                        // The first name seen for a GUID is kept. This lets the second pass
                        // recover the scanned foundry name: its attribute is gone by then, but the
                        // first pass recorded the GUID-to-name pair here.
                        if (!metadataGuidToNameMap.containsKey(target.getGUID()))
                        {
                            metadataGuidToNameMap.put(target.getGUID(), attrVal);
                        }
                    }

                    Relation relation = new Relation(mockAttrName, font, target.getGUID());
                    font.addRelation(relation);

                    // if it was newly added metadata, add it to the
                    // list of new metadata returned with the results
                    if (isNewMetadata)
                    {
                        newMetadata.add(target);
                    }

                    // now that we've made the relation *and* moved the
                    // metadata over from the attribute list to the relation
                    // list, we can remove attribute from font face entity
                    iter.remove();

                } // end if target not null
                else
                {
                    // flag font as illegal, if it's not already
                    if (!isFontMarkedIllegal(index))
                    {
                        markFontAsIllegal(index, "Unable to resolve or add metadata for mock attribute " + mockAttrName);
                    }
                    // bail on verifying this font
                    break;
                }

            } // end for each attribute on this font

            // after the above attributes have been resolved to metadata
            // (or were already bogus!), use the resulting mappings to
            // create font.face group relations; this is skipped in the
            // first (uniqueness) pass
            if (!resolveFontUniquessMetadataOnly && !isFontMarkedIllegal(index))
            {
                CoreServiceLog.debug("CALLING AddFontsDelegate.resolveFontFamilyGroup");
                resolveFontFamilyGroup(font, familyName, foundryName, index);
            }
            index++;
        } // end for each font
    }

    // local caches of family groups, family guids and foundry guids
    // resolved during this add
    private Map<String, Entity> localFamilyGroupCache = new HashMap<String, Entity>();
    private Map<String, String> localFamilyNameToGuidCache = new HashMap<String, String>();
    private Map<String, String> localFoundryNameToGuidCache = new HashMap<String, String>();

    /**
     * This method will add the given font.face entity to the font.family-group
     * it is a part of; search for the group with available information; or
     * create it if it doesn't exist. If the family name and foundry of the
     * font are both not known, then that is an error.
     * 
     * @param font -
     *            fontface to add to family group
     * @param familyName - scanned name of matching font family
     * @param foundryName - scanned name of matching font foundry
     * @param index - index of this font in the list of inputs
     * @throws EspException -
     *             for any error.
     */
    private void resolveFontFamilyGroup(Entity font, String familyName, String foundryName, int index) throws EspException
    {
        if (font == null)
        {
            throw new InvalidParameterDataException("Null font passed in to resolveFontFamilyGroup");
        }
        String familyGuid = null;
        String foundryGuid = null;
        String fontType = null;
        // we may pass null family and foundry values for
        // dupes; to know whether we need them, we need to
        // resolve names of family and foundry
        familyGuid = font.getSoleRelationTargetGUID("font.face.scanned-family");
        // These throws abort the whole add rather than marking this one font illegal.
        if (familyName == null && familyGuid == null)
        {
            throw new InvalidParameterDataException("Null family encountered in resolveFontFamilyGroup");
        }
        foundryGuid = font.getSoleRelationTargetGUID("font.face.scanned-foundry");
        if (foundryName == null && foundryGuid == null)
        {
            throw new InvalidParameterDataException("Null foundry encountered in resolveFontFamilyGroup");
        }

        // supports search for existing family groups during dupe checking
        boolean isDupe = isFontMarkedAsDupe(index);

        Attribute attr = font.getAttribute("font.face.type");
        if (attr != null)
        {
            fontType = attr.getValue();
        }

        // if this font is a dupe, we need to resolve
        // familys and foundries if not supplied
        if (isDupe)
        {
            // Only old dupes get here without a scanned-family relation, because the second pass
            // resolved nothing for them. Name-to-GUID lookups that find nothing are not cached.
            if (familyGuid == null)
            {
                // family guid will be null, and we will
                // need family guid and name to locate existing
                // family group
                familyGuid = localFamilyNameToGuidCache.get(familyName);
                if (familyGuid == null)
                {
                    familyGuid = fontMgr.getFamilyGuidByName(familyName, creds, entityMgr);
                    if (familyGuid != null)
                    {
                        localFamilyNameToGuidCache.put(familyName, familyGuid);
                    }
                }
            }
            if (foundryGuid == null)
            {
                // foundry guid will be null, and we will
                // need foundry guid and name to locate existing
                // family group
                foundryGuid = localFoundryNameToGuidCache.get(foundryName);
                if (foundryGuid == null)
                {
                    foundryGuid = fontMgr.getFoundryGuidByName(foundryName, creds, entityMgr);
                    if (foundryGuid != null)
                    {
                        localFoundryNameToGuidCache.put(foundryName, foundryGuid);
                    }
                }
            }
        }
        // In the second pass the scanned foundry name reaches this method as null, so it comes
        // from metadataGuidToNameMap. A GUID missing from that map leaves the name null, and the
        // font is marked illegal below.
        if (familyGuid != null && familyName == null)
        {
        	familyName = metadataGuidToNameMap.get(familyGuid);
        }
        if (familyGuid == null || familyName == null)
        {
            markFontAsIllegal(index, "Missing family information needed for font.family-group");
            return;
        }
        if (foundryGuid != null && foundryName == null)
        {
        	foundryName = metadataGuidToNameMap.get(foundryGuid);
        }
        if (foundryGuid == null || foundryName == null)
        {
            markFontAsIllegal(index, "Missing foundry information needed for font.family-group");
            return;
        }
        if (fontType == null)
        {
            markFontAsIllegal(index, "Missing font type information needed for font.family-group");
            return;
        }
        // at this point, we have the following data to work with:
        // familyGuid, foundryGuid and fontType:
        Entity familyGroup = null;
        // check against cache to avoid wasting time
        String localCacheKey = familyGuid + "." + fontType + "." + foundryGuid;
        // Only groups created during this add are cached. A group found in the database is looked
        // up again for each font that needs it.
        familyGroup = localFamilyGroupCache.get(localCacheKey);
        // if not cached, search for an existing group, then
        // make a new font family group if needed
        if (familyGroup == null)
        {
            familyGroup = fontMgr.findFontFamilyGroup(familyName, familyGuid, foundryGuid, fontType, creds, entityMgr);
        }

        if (familyGroup == null)
        {
            familyGroup = fontMgr.makeFontFamilyGroup(familyName, familyGuid, foundryGuid, fontType);
            familyGroup = entityMgr.addEntity(familyGroup, creds, false);
            // The new group goes into newMetadata so that it is returned with the results.
            newMetadata.add(familyGroup); // to tag for later processing
            localFamilyGroupCache.put(localCacheKey, familyGroup);
        }
        if (familyGroup == null || familyGroup.getGUID() == null)
        {
            markFontAsIllegal(index, "Failed to either retrieve or create font.family-group");
            return;
        }

        // the guy in question gets a relation to the
        // family group as both a scanned and assigned family group
        font.addRelation(new Relation("font.face.scanned-family-group", font, familyGroup.getGUID()));
        font.addRelation(new Relation("font.face.assigned-family-group", font, familyGroup.getGUID()));
    }

    /**
     * Helper method will try to resolve metadata, checking the supplied values
     * first against a local cache, then against existing metadata in the
     * repository. If the metadata is found, then its entity will be returned.
     * 
     * @param entDefName - ent def name of the metadata
     * @param attrName - attr def name of the metadata
     * @param attrVal - metadata attr val
     * @return Entity of matching metadata, or null.
     * @throws EspException -
     *             for any error.
     */
    private Entity resolveExistingMetadata(String entDefName, String attrName, String attrVal) throws EspException
    {
        if (entDefName == null)
            throw new IllegalArgumentException("ent def name cannot be null");
        if (attrName == null)
            throw new IllegalArgumentException("attr def name cannot be null");
        if (attrVal == null)
            throw new IllegalArgumentException("attr val cannot be null");
        // check the local attribute cache first
        {
            // Only metadata found in the database is cached here. Entities created by
            // addNewMetadata are not put in this cache.
            Entity match = getFromMetadataCache(attrName, attrVal);
            if (match != null)
                return match;
        }
        // if not found in cache, check the database
        QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq", attrName, entDefName, new String[]{attrVal}, null);
        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*"));
        Entity[] ents = null;
        Entity match = null;
        try
        {
            ents = entityMgr.queryForEntities(creds, qt, returnTemplate, null);
            if (ents.length > 0)
            {
                match = ents[0];
                addToMetadataCache(attrName, attrVal, match);
            }
        }
        catch (ConcurrencyException e)
        {
            throw e;
        }
        catch (EspException e)
        {
            CoreServiceLog.warn("Was unable to query for metadata: " + e);
            match = null;
        }

        return match;
    }

    /**
     * Helper method will create a new metadata entity of the given type and
     * with the given attribute value. If it is successfully added, the added
     * entity will be returned. Otherwise, null is returned.
     * 
     * @param mockAttrName -
     *            metadata attr name on the original font entity
     * @param entDefName -
     *            ent def name of the metadata
     * @param attrName -
     *            attr def name of the metadata
     * @param attrVal -
     *            metadata attr val, i.e., its name
     * @param index - index of this font in the list of inputs
     * @return Entity of matching metadata, or null.
     * @throws EspException -
     *             for any error.
     */
    private Entity addNewMetadata(String mockAttrName, String entDefName, String attrName, String attrVal, int index) throws EspException
    {
        Entity ret = null;
        // This local shadows the newMetadata field. The caller adds the returned entity to the
        // field.
        Entity newMetadata = new Entity();
        newMetadata.setEntityDef(entDefName);
        newMetadata.setVersion(0);
        newMetadata.addAttribute(new Attribute(attrName, attrVal));
        // set required metadata fields, if any for these guys
        if (entDefName.equals("font.style"))
        {
            // factory-defined is "true" only when the value came from the scanned attribute, and
            // "false" for the assigned one.
            Boolean factoryDefined = mockAttrName.equals("font.face.scanned-style");
            Attribute attr = new Attribute("font.style.factory-defined", factoryDefined.toString());
            newMetadata.addAttribute(attr);
        }

        else if (entDefName.equals("font.classification"))
        {
            Boolean factoryDefined = mockAttrName.equals("font.face.scanned-classification");
            Attribute attr = new Attribute("font.classification.factory-defined", factoryDefined.toString());
            newMetadata.addAttribute(attr);
        }

        else if (entDefName.equals("font.foundry"))
        {
            Boolean factoryDefined = mockAttrName.equals("font.face.scanned-foundry");
            Attribute attr = new Attribute("font.foundry.factory-defined", factoryDefined.toString());
            newMetadata.addAttribute(attr);
        }

        else if (entDefName.equals("font.family"))
        {
            Attribute origName = new Attribute("font.family.originalName", attrVal);
            Attribute displayName = new Attribute("font.family.displayName", attrVal);
            newMetadata.addAttribute(origName);
            newMetadata.addAttribute(displayName);
        }
        else if (entDefName.equals("font.family-group"))
        {
            Attribute origName = new Attribute("font.family-group.scannedName", attrVal);
            Attribute displayName = new Attribute("font.family-group.assignedName", attrVal);
            newMetadata.addAttribute(origName);
            newMetadata.addAttribute(displayName);
        }
        Collection<Entity> entities = new ArrayList<Entity>();
        entities.add(newMetadata);
        Collection<Entity> results = null;
        try
        {
            results = entityMgr.addEntities(entities, creds, true);
            if (results != null && results.size() == 1)
            {
                Iterator<Entity> iter = results.iterator();
                if (iter.hasNext())
                    ret = iter.next();
            }
        }
        catch (ConcurrencyException e)
        {
            throw e;
        }
        catch (EspException e)
        {
            // A failed add marks the font illegal here, so the caller skips its own marking when
            // it sees null.
            markFontAsIllegal(index, e.getClass().getName() + ": " + e.getMessage());
            CoreServiceLog.warn("Was unable to add metadata: " + newMetadata + e.getMessage());
            ret = null;
        }

        return ret;
    }

    /**
     * This method is called to check for fonts that are duplicated within
     * the input list or already in the database.
     * 
     * @throws EspException -
     *             for any error or exception encountered.
     */
    private void processDuplicateFonts() throws EspException
    {
        processLocalDuplicates();
        processDuplicatesAgainstDatabase();
    }

    /**
     * This method will resolve the list of new fonts to see if there are any
     * duplicates that are in the set that is being added. It marks the higher
     * list index as the dupe font.
     */
    private void processLocalDuplicates()
    {
        // Each font is compared with every later one. Fonts already recorded as dupes are skipped
        // as originals, so a dupe always maps to the lowest-index copy and never to another dupe.
        // Example: if inputs 0, 2 and 5 match, newDupeFonts becomes {2→0, 5→0}.
        for (int indexOuter = 0; indexOuter < input.size(); indexOuter++)
        {
            if (newDupeFonts.containsKey(indexOuter) || isFontMarkedIllegal(indexOuter))
            {
                continue;
            }
            Entity font1 = input.get(indexOuter);
            for (int indexInner = indexOuter + 1; indexInner < input.size(); indexInner++)
            {
                if (isFontMarkedIllegal(indexInner))
                {
                    continue;
                }
                if (newDupeFonts.containsKey(indexInner))
                {
                    continue;
                }
                Entity font2 = input.get(indexInner);

                // The reference check keeps the same Entity object, listed twice, from being
                // recorded as its own dupe.
                if (font1 != font2 && FontManager.areFontsDuplicates(font1, font2))
                {
                    if (CoreServiceLog.isDebugEnabled())
                    {
                        StringBuffer dbgBuf = new StringBuffer();
                        dbgBuf.append("Found local dupes: font [");
                        dbgBuf.append(indexInner);
                        dbgBuf.append("] is a dupe of [");
                        dbgBuf.append(indexOuter);
                        // postscript-name is in requiredAttrDefs, so a font that is not marked
                        // illegal always has this attribute.
                        dbgBuf.append("] - " + font1.getAttribute("font.face.postscript-name").getValue());
                        CoreServiceLog.debug(dbgBuf.toString());
                    }
                    newDupeFonts.put(indexInner, indexOuter);
                }
            }
        }
    }

    /**
     * This method will check for any new fonts in the list that match fonts
     * that are already in the database. For any new font matching one that is
     * in the database, the set and/or workgroup relation from the new one will
     * be added to the existing font in the database if it doesn't exist. Note
     * that if there are any set relations on the file to be added, it will only
     * try to match up workgroups in the event that no sets are to be related,
     * and then it will get all of the workgroups on the file and be sure those
     * are related to the existing file. This keeps the wrong workgroup from
     * being populated when the workgroup(s) and set(s) on the new font do not
     * overlap.
     * 
     * @throws EspException -
     *             for any error or exception encountered.
     */
    private void processDuplicatesAgainstDatabase() throws EspException
    {
        int index = 0;
        for (Entity font : input)
        {

            // Only originals are checked against the database. In-batch dupes later take their
            // original's result in assembleReturnList.
            if ((newDupeFonts.containsKey(index) || isFontMarkedIllegal(index)))
            {
                index++;
                continue;
            }

            Entity match = null;
            try
            {
                match = FontManager.loadUniqueFontFromDatabase(font, creds);
            }
            catch (ConcurrencyException e)
            {
                throw e;
            }
            catch (EspException espEx)
            {

                // A failed lookup marks the font illegal. match stays null, so nothing is related
                // for this font.
                markFontAsIllegal(index, espEx.getMessage());
            }
            catch (IllegalArgumentException arxEx)
            {
                markFontAsIllegal(index, arxEx.getMessage());
            }
            // if one was found, verify it's not already linked to a workgroup
            // or set,
            // if not, then relate it
            if (match != null)
            {
                markFontAsOldDupe(index);
                // Every font that reaches this point has passed verifyFonts, so it carries at
                // least a workgroup relation.
                if (font.getRelations() != null && font.getRelations().length > 0)
                {
                    Collection<String> workgroupGuids = font.getRelationTargetGuidsByDefName("font.face.workgroup");
                    Collection<String> setGuids = font.getRelationTargetGuidsByDefName("font.face.set");

                    // don't connect existing fonts to the wrong workgroups;
                    // if there are sets to relate, then don't try to relate
                    // the new font's workgroups to the existing font
                    Collection<String> existingWorkgroupGuids = match.getRelationTargetGuidsByDefName("font.face.workgroup");
                    Collection<String> existingSetGuids = match.getRelationTargetGuidsByDefName("font.face.set");
                    Collection<Entity> relateToWgOrSetTargets = new ArrayList<Entity>();
                    
                    // Sets take precedence: a workgroup is related only when no set needs
                    // relating. If the existing font has no set relations (existingSetGuids is
                    // null), no set is related, and the new font's workgroups are considered
                    // instead.
                    if (setGuids != null)
                    {
                        // this is the important part: relate any sets the new font
                        // was on
                        // to the existing font, if not already related
                        for (String setGuid : setGuids)
                        {
                            if (existingSetGuids != null && !existingSetGuids.contains(setGuid))
                            {
                                Entity setEnt = new Entity();
                                setEnt.setEntityDef("font.set");
                                setEnt.setGUID(setGuid);
                                setEnt.setVersion(-1);
                                relateToWgOrSetTargets.add(setEnt);
                            }
                        }
                    }

                    // Workgroups already on the existing font are not related again.
                    if (relateToWgOrSetTargets.size() == 0 && workgroupGuids != null && existingWorkgroupGuids != null)
                    {
                        // if no sets are to be related, this
                        // will add a workgroup relation to the original file
                        for (String workgroupGuid : workgroupGuids)
                        {
                            if (!existingWorkgroupGuids.contains(workgroupGuid))
                            {
                                Entity wgEnt = new Entity();
                                wgEnt.setEntityDef("font.workgroup");
                                wgEnt.setGUID(workgroupGuid);
                                wgEnt.setVersion(-1);
                                relateToWgOrSetTargets.add(wgEnt);
                            }
                        }
                    }
                    // relate the workgroups and or sets to the original font
                    for (Entity targetWgOrSet : relateToWgOrSetTargets)
                    {
                        // need to reduce size of tree used to set relations for
                        // the font match
                        match.clearAttributesAndRelations();

                        Entity[] fonts = new Entity[] {match};
                        try
                        {
                            fontMgr.relateFontsToWorkgroup(creds, fonts, targetWgOrSet);
                        }
                        catch (ConcurrencyException e)
                        {
                            // if we get a concurrency exception,
                            // this is serious!
                            throw e;
                        }
                        catch (EspException updateEx)
                        {
                            markFontAsIllegal(index, "Could not update duplicate font:" + updateEx.getMessage());
                            CoreServiceLog.error("Could not update duplicate font", updateEx);
                        }

                    }

                }
                // re-load match from the database and overwrite current
                // value used by later steps
                try
                {
                    match = FontManager.loadUniqueFontFromDatabase(font, creds);
                }
                catch (ConcurrencyException e)
                {
                    throw e;
                }
                catch (EspException e)
                {
                    // if this fails, we'll still have the old version to
                    // use
                }

                // use this final version of the duplicate instead of the version
                // passed in to addFonts()
                result.set(index, new Entity(match));
            }
            // now increase the index so that it is pointing to the next
            // font in our list
            index++;
        } // end for each font to add
    }

    /**
     * This method will complete adding any fonts that have passed inspection.
     * 
     * @throws EspException -
     *             for any error or exception encountered.
     */
    private void addFontEntities() throws EspException
    {
        // if there are any new fonts, then create the font.face entities in
        // the database, one at a time

        int index = 0;
        String addedBy = creds.getValueForKey("credentials.esp.user.name");
        // One timestamp is shared by every font in the batch.
        String now = ISO8601.dateToString(new Date());
        List<Entity> fontAddHistoryEvents = new ArrayList<Entity>();
        for (Entity font : input)
        {
            // Only fonts that are legal, not an in-batch dupe and not a database dupe are created.
            if (isFontMarkedIllegal(index) || newDupeFonts.containsKey(index) || isFontMarkedAsDupe(index))
            {
                index++;
                continue;
            }

            // if we reach here, then this is a normal, new font,
            // and we should add it
            // we need to add some extra attributes to the font.face
            // before adding them: date added, user added
            font.addAttribute(new Attribute("font.face.addedBy", addedBy));
            font.addAttribute(new Attribute("font.face.dateAdded", now));
            // and relate it to "all fonts workgroup"
            Relation allFontsRelation = new Relation("font.face.workgroup", font, "55BD3AC3-CEC6-4635-B799-2B4C176392E1");
            font.addRelation(allFontsRelation);

            Collection<Entity> fontFiles = null;
            try
            {
                // now we need to add the two font files, if they're there,
                // and point the zero, one or two relations to the new
                // font files
                fontFiles = addFontFilesForBlobs(font);

                // now we can finally add the font entity to the database!
                Collection<Entity> entities = new ArrayList<Entity>();
                entities.add(font);
                Collection<Entity> results = entityMgr.addEntities(entities, creds, true);
                Entity addedFont = null;
                if (results != null)
                {
                    Iterator<Entity> iter = results.iterator();
                    while (iter.hasNext())
                    {
                        addedFont = iter.next();
                        String fontName = addedFont.getAttributeValueString("font.face.postscript-name");
                        String fontVersion = addedFont.getAttributeValueString("font.face.font-version");
                        addedFont.getAttributeValueString("font.face.font-version");
                        String machineID = null;
                        String machineIP = null;
                        LoginSession login = creds.getDbLoginSession();
                        if (null != login)
                        {
                            machineIP = login.getMachineIP();
                            machineID = login.getMachineUUID();
                        }
                        if (fontMgr.isHistoryReportingEnabled(creds))
                        {
                            fontAddHistoryEvents.add(
                                FontUsageHistoryDelegate.makeNewFontAddRemoveHistoryEntity(
                                    true, addedFont.getGUID(), fontName, fontVersion, 
                                    addedFont.getAttributeValueString("font.face.font-sense-id"), addedBy, machineIP, machineID)
                            );
                            Collection<String> wgGuidsCollection = addedFont.getRelationTargetGuidsByDefName("font.face.workgroup");
                            if (null != wgGuidsCollection)
                            {
                                // Collected into a set so that each workgroup gets one association
                                // event. A workgroup missing from the name map gives a null name
                                // in its event.
                                Set<String> workgroupGuids = new HashSet<String>();
                                workgroupGuids.addAll(wgGuidsCollection);
                                Map<String, String> wgGuidToNameMap = trustedEntityMgr.getPersistor().getCommonQueriesIF().getGuidToAttributeValueMap(
                                    workgroupGuids, "font.workgroup", "esp.group.name", creds);
                                if (null == wgGuidToNameMap)
                                {
                                    CoreServiceLog.warn("query for attribute-value map for workgroup names came back null.");
                                    wgGuidToNameMap = new HashMap<String, String>();
                                }
                                for (String workgroupGuid : workgroupGuids)
                                {
                                    // for each workgroup related to this font, add an association event
                                    fontAddHistoryEvents.add(
                                        FontUsageHistoryDelegate.makeNewFontWorkgroupHistoryEntity(
                                            true, addedFont.getGUID(), fontName, fontVersion, 
                                            addedFont.getAttributeValueString("font.face.font-sense-id"), 
                                            wgGuidToNameMap.get(workgroupGuid),
                                            workgroupGuid, addedBy, machineIP, machineID)
                                    );
                                }
                            }
                        }
                    }
                }

                // keep track of the returned font instead of the input font
                result.set(index, addedFont);

            }
            catch (ConcurrencyException e)
            {
                throw e;
            }
            catch (EspException e)
            {
                CoreServiceLog.error("", e);
                String msg = e.getMessage();
                // Falls back from the message to toString() to the class name, so the fault text
                // is never empty.
                if (msg == null || msg.equals(""))
                    msg = e.toString();
                if (msg == null || msg.equals(""))
                    msg = e.getClass().getCanonicalName();
                markFontAsIllegal(index, msg);
                // fontFiles is still null if addFontFilesForBlobs threw, and in that case that
                // method has already rolled back its own files. Metadata created earlier for this
                // font stays in newMetadata.
                if (fontFiles != null)
                {
                    // the font is marked as illegal, so remove the font files
                    // that were added for it
                    fontFileEntities.removeAll(fontFiles);
                    rollbackNewAddedEntities(fontFiles);
                }
            }
            index++;
        }

        // Events for the whole batch are written in one call after all fonts are processed.
        if (fontMgr.isHistoryReportingEnabled(creds) && (fontAddHistoryEvents.size() > 0))
        {
            FontUsageHistoryDelegate.addNewHistoryEntities(fontAddHistoryEvents, creds, trustedEntityMgr);
        }
    }

    /**
     * This method will add the illegal fonts list to the return value, and
     * overwrite any other settings that may have been found in result. If all
     * fonts are illegal, the changes are marked as not to be committed.
     */
    private void assembleReturnList()
    {
        // Faults are written over whatever result already holds at that index. For example, an old
        // dupe whose workgroup update failed still returns its fault.
        addIllegalFontsToReturnList();

        if (!allFontsAreIllegal())
        {
            // now overwrite any duplicate fonts that were not already added...
            for (int dupe : newDupeFonts.keySet())
            {
                int orig = newDupeFonts.get(dupe);
                // This runs after the faults are placed. A dupe slot therefore always ends up
                // holding exactly what its original's slot holds, a fault entity included, and
                // anything in the dupe's own slot is replaced.
                result.set(dupe, result.get(orig));
            }

            result.addAll(fontFileEntities);
            result.addAll(newMetadata);

            if (CoreServiceLog.isDebugEnabled())
            {
                CoreServiceLog.debug("AddFontsDelegate assembled results:");
                StringBuffer buf = new StringBuffer();
                buf.append("\n<entity-list>\n");
                for (Entity ent : result)
                {
                    buf.append(ent.toXML(1));
                }
                buf.append("</entity-list>\n");
                CoreServiceLog.debug(buf.toString());

            }
        }
        else
        {
            // When every font is illegal, the created files and metadata are not appended, and
            // verifyCommit reports that the changes must not be committed.
            commit = false;
        }
    }

    private boolean allFontsAreIllegal()
    {
        // illegalFontMap keys are input indices, so equal counts mean every index is illegal.
        // Empty input never gets here because verifyFonts throws.
        return (input.size() == illegalFontMap.size());
    }

    /**
     * This method will store font binary data as attachments/font.files in
     * the repository and link them to the font.face entity.
     * 
     * @param fontFace - font face whose file attributes are stored
     * @return the added font file entities, or null if none were added.
     * @throws EspException
     * @throws InternalServerException -
     *             if unable to store font file in repository.
     */
    private Collection<Entity> addFontFilesForBlobs(Entity fontFace) throws EspException
    {
        // attachment file 1 is required, if this fails, fail the blob
        Collection<Entity> result = new ArrayList<Entity>();
        Attribute file1BlobAttr = fontFace.getAttribute(FONT_FACE_FILE, null);
        Attribute file1NameAttr = fontFace.getAttribute(FONT_FACE_FILE_NAME, null);

        Attribute file1MimeType = fontFace.getAttribute(FONT_FACE_FILE_MIME_TYPE, null);
        Attribute file1Size = fontFace.getAttribute(FONT_FACE_FILE_SIZE, null);

        // fail if file blob or file name isn't there
        if (file1BlobAttr != null && file1NameAttr != null)
        {
            Entity fontFile1 = new Entity();
            // set required attributes,
            fontFile1.setEntityDef(FONT_FILE);
            fontFile1.addAttribute(new Attribute("esp.asset.filename", file1NameAttr.getValue()));
            if (file1MimeType != null)
            {
                fontFile1.addAttribute(new Attribute("esp.asset.mime-type", file1MimeType.getValue()));
            }
            if (file1Size != null)
            {
                fontFile1.addAttribute(new Attribute("esp.asset.filesize", file1Size.getValue()));
            }

            // now we try to add it and the binary font file data
            // addNewFontFileEntity expects the file binary data to be handed to
            // it as a byte array
            Collection<Entity> fontFile1s = addNewFontFileEntity(fontFile1, file1BlobAttr.getValue().getBytes());
            if (fontFile1s == null || fontFile1s.size() == 0)
            {
                throw new EspException("Unable to add font file for " + FONT_FACE_FILE);
            }
            result.addAll(fontFile1s);
            this.fontFileEntities.addAll(fontFile1s);
            fontFile1 = fontFile1s.toArray(new Entity[0])[0];

            // attachment file2 is optional
            Attribute file2BlobAttr = fontFace.getAttribute(FONT_FACE_FILE2, null);
            Attribute file2NameAttr = fontFace.getAttribute(FONT_FACE_FILE2_NAME, null);

            Attribute file2MimeType = fontFace.getAttribute(FONT_FACE_FILE2_MIME_TYPE, null);
            Attribute file2Size = fontFace.getAttribute(FONT_FACE_FILE2_SIZE, null);

            Collection<Entity> fontFile2s = null;
            Entity fontFile2 = null;
            // skip if file blob or file name isn't there
            if (file2BlobAttr != null && file2NameAttr != null)
            {
                fontFile2 = new Entity();
                // set required attributes,
                fontFile2.setEntityDef(FONT_FILE);
                fontFile2.addAttribute(new Attribute("esp.asset.filename", file2NameAttr.getValue()));
                if (file2MimeType != null)
                {
                    fontFile2.addAttribute(new Attribute("esp.asset.mime-type", file2MimeType.getValue()));
                }
                if (file2Size != null)
                {
                    fontFile2.addAttribute(new Attribute("esp.asset.filesize", file2Size.getValue()));
                }
                // now we try to add it and the binary font file data
                // addNewFontFileEntity expects the file binary data to be handed
                // to
                // it as a byte array
                fontFile2s = addNewFontFileEntity(fontFile2, file2BlobAttr.getValue().getBytes());
                if (fontFile2s == null || fontFile2s.size() == 0)
                {
                    // The first file is already stored, and the caller never receives this
                    // collection because of the throw. Its cleanup must therefore happen here.
                    this.fontFileEntities.removeAll(result);
                    rollbackNewAddedEntities(result);
                    throw new EspException("Unable to add font file for " + FONT_FACE_FILE2);
                }
                result.addAll(fontFile2s);
                this.fontFileEntities.addAll(fontFile2s);
                fontFile2 = fontFile2s.toArray(new Entity[0])[0];
            }

            // now point the font face to the files...

            if (fontFile1s != null && fontFile1s.size() >= 1)
            {
                Relation rel1 = new Relation();
                rel1.setName(FONT_FACE_FILE);
                rel1.setTargetEntityGuid(fontFile1s.toArray(new Entity[0])[0].getGUID());
                fontFace.addRelation(rel1);

                // now remove font blob and file name attributes
                fontFace.clearAttribute(FONT_FACE_FILE);
                fontFace.clearAttribute(FONT_FACE_FILE_NAME);
                fontFace.clearAttribute(FONT_FACE_FILE_MIME_TYPE);
                fontFace.clearAttribute(FONT_FACE_FILE_SIZE);

                // and if there is an eot shadow for this guy...
                if (fontFile1s.size() >= 2)
                {
                    // link it to the font face
                    Relation rel2 = new Relation();
                    rel2.setName(FONT_FACE_SHADOW_FILE);
                    rel2.setTargetEntityGuid(fontFile1s.toArray(new Entity[0])[1].getGUID());
                    fontFace.addRelation(rel2);

                }

            }

            // now file2

            if (fontFile2s != null && fontFile2s.size() >= 1)
            {
                Relation rel1 = new Relation();
                rel1.setName(FONT_FACE_FILE2);
                rel1.setTargetEntityGuid(fontFile2.getGUID());
                fontFace.addRelation(rel1);

                // now remove font blob and file name attributes
                fontFace.clearAttribute(FONT_FACE_FILE2);
                fontFace.clearAttribute(FONT_FACE_FILE2_NAME);
                fontFace.clearAttribute(FONT_FACE_FILE2_MIME_TYPE);
                fontFace.clearAttribute(FONT_FACE_FILE2_SIZE);

                // and if there is an eot shadow for this guy...
                if (fontFile2s.size() >= 2)
                {
                    // link it to the font face
                    Relation rel2 = new Relation();
                    rel2.setName(FONT_FACE_SHADOW_FILE2);
                    rel2.setTargetEntityGuid(fontFile2s.toArray(new Entity[0])[1].getGUID());
                    fontFace.addRelation(rel2);

                }

            }
            return result;

        }
        else
        {
            return null;
        }
    }

    /**
     * Helper method to add new font files to the repository, and link them to
     * entity objects.
     * 
     * @param fontFile - font file entity to add
     * @param bytes - Base64 encoded font file data
     * @return the added font file entities, or null on failure.
     * @throws EspException
     */
    Collection<Entity> addNewFontFileEntity(Entity fontFile, byte[] bytes) throws EspException
    {
        Collection<Entity> result = null;
        Collection<Entity> fontFiles = new ArrayList<Entity>();
        fontFiles.add(fontFile);
        try
        {
            // add the font file entity so we can get its FUID
            result = entityMgr.prepareToAddAssets(fontFiles, creds);
            if (result.size() != 1)
            {
                throw new EspException("prepareToAddAsset did not return 1 result as expected");
            }
            fontFile = result.toArray(new Entity[0])[0];
        }
        catch (ConcurrencyException e)
        {
            throw e;
        }
        catch (EspException e)
        {
            CoreServiceLog.warn("Unable to prepare to add asset: " + e);
            // Failures before any data is written return null, and the caller raises its own
            // error. Failures after the write throw.
            return null;
        }
        Attribute fuidAttr = fontFile.getAttribute("esp.asset.fuid");
        if (fuidAttr == null)
        {
            CoreServiceLog.warn("Unable to get fuid for new font file");
            return null;
        }
        String fuid = fuidAttr.getValue();
        if (fuid == null)
        {
            CoreServiceLog.warn("Unable to get fuid for new font file");
            return null;
        }
        Attribute repAttr = fontFile.getAttribute("esp.asset.rep");
        if (repAttr == null)
        {
            CoreServiceLog.warn("Unable to get repository key");
            return null;
        }
        String ruid = repAttr.getValue();
        if (ruid == null || ruid.equals(""))
        {
            CoreServiceLog.warn("Unable to get repository key");
            return null;
        }
        RepositoryInfo repInfo = new RepositoryInfo();
        try
        {
            repInfo.setRuid(ruid);
        }
        catch (IllegalQuerySyntaxException ie)
        {
            ie.printStackTrace();
        }

        RepositoryIF rif = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
        if (rif == null)
        {
            throw new InternalServerException("Unable to get repository instance");
        }
        // add the file to the repository
        InputStream is = new Base64.InputStream(new ByteArrayInputStream(bytes));
        // The repository reads the Base64 text through Base64.InputStream rather than directly.
        rif.addFile(fuid, true, is);

        // add the font file entities to the repository
        fontFiles.clear();
        fontFiles.add(fontFile);
        Collection<Entity> addEntitiesResults = entityMgr.addEntities(fontFiles, creds, false);
        // Exactly one entity was sent, so exactly one is expected back.
        if (addEntitiesResults.size() != fontFiles.size())
        {
            throw new EspException("addEntities did not return " + fontFiles.size() + " result as expected");
        }
        
        return addEntitiesResults;
    }

    private Entity convertToEOT(Entity fontFile, String type, RepositoryIF rif,
        String fuid) throws EspException
    {
        Entity shadowFont = null;
        try
        {
            
            InputStream is = rif.getFile(fuid);
            try
            {
                File origFontFile = File.createTempFile("inputFont", "." + type);
                try
                {
                    FileOutputStream fos = new FileOutputStream(origFontFile);
                    try
                    {
                        IOUtils.copy(is,fos);
                        fos.close();
                        fos = null;
                        
                        File eotFontFile = File.createTempFile("outputFont", ".eot");
                        try
                        {
                            convertToEOTEx(origFontFile, eotFontFile);
                            shadowFont = new Entity(fontFile);
                            // need to update file name and file size
                            String fontFileName = fontFile.getAttributeValueString("esp.asset.filename");
                            String newFontFileName = fontFileName.substring(0, fontFileName.length() - (type.length()+1)) + ".eot";
                            shadowFont.clearAttribute("esp.asset.filename");
                            shadowFont.addAttribute(new Attribute("esp.asset.filename", newFontFileName));
                            shadowFont.clearAttribute("esp.asset.filesize");
                            shadowFont.addAttribute(new Attribute("esp.asset.filesize", new Long(eotFontFile.length()).toString()));
                            Collection<Entity> shadowFontFiles = new ArrayList<Entity>();
                            shadowFontFiles.add(shadowFont);
                            Collection<Entity> result = null;
                            try
                            {
                                // generate fuid and hang on to new entity
                                result = entityMgr.prepareToAddAssets(shadowFontFiles, creds);
                                if (result.size() != 1)
                                {
                                    throw new EspException("prepareToAddAsset did not return 1 result as expected");
                                }
                                shadowFont = result.toArray(new Entity[0])[0];
                            }
                            catch (ConcurrencyException e)
                            {
                                throw e;
                            }
                            catch (EspException e)
                            {
                                CoreServiceLog.warn("Unable to prepare to add asset: " + e);
                                return null;
                            }
                            FileInputStream fis = new FileInputStream(eotFontFile);
                            try
                            {
                                rif.addFile(shadowFont.getAttributeValueString("esp.asset.fuid"), true, fis);
                            }
                            finally
                            {
                                fis.close();
                            }
                        }
                        finally
                        {
                            eotFontFile.delete();
                        }
                    }
                    finally
                    {
                        if (fos != null)
                            fos.close();
                    }
                }
                finally
                {
                    origFontFile.delete();
                }
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException e)
        {
            CoreServiceLog.warn("Unable to convert " + type + " file to eot: " + e);
            return null;
        }
        return shadowFont;
    }

    private boolean convertToEOTEx(File origFontFile, File eotFontFile)
    {
        boolean rc = true;
        try
        {
            Process p = new ProcessBuilder(eotGenerator, "--font", origFontFile.getAbsolutePath(), "--eot", eotFontFile.getAbsolutePath()).start();
            if (p.waitFor() != 0)
                rc = false;
        }
        catch (IOException e)
        {
            rc = false;
        }
        catch (InterruptedException e)
        {
            rc = false;
        }
        return rc;
    }

    /**
     * Method to try and clean up new entity objects that were added but whose
     * data wasn't able to be stored in the system or related as needed to
     * other objects. A failure during deletion is logged.
     * 
     * @param ents - entities to delete
     */
    void rollbackNewAddedEntities(Collection<Entity> ents)
    {
        // set their versions back down
        for (Entity ent : ents)
        {
            ent.setVersion(-1);
        }

        try
        {
            // A deletion failure is only logged, so cleanup never replaces the exception that
            // triggered it.
            entityMgr.deleteEntities(ents, creds);
        }
        catch (EspException e)
        {
            CoreServiceLog.warn("Deletion of just-added entities failed", e);
        }
    }

    /**
     * Helper method to mark a font as illegal. Illegal fonts are not added to
     * the database, but instead a fault entity with this message is returned
     * to the user in its place.
     * 
     * @param index - index in the input list of this illegal font.
     * @param message - message describing the problem.
     */
    private void markFontAsIllegal(int index, String message)
    {
        // Messages accumulate across calls. addIllegalFontsToReturnList turns them into one fault
        // entity carrying one fault attribute per message, in order.
        List<String> problems = null;
        if (!illegalFontMap.containsKey(index))
        {
            problems = new ArrayList<String>();
            illegalFontMap.put(index, problems);
        }
        else
        {
            problems = illegalFontMap.get(index);
        }
        problems.add(message);
    }

    /**
     * Helper message to determine if the font is marked illegal.
     * 
     * @param index - index in the input list of this illegal font.
     * @return boolean - true if font is marked illegal, else false.
     */
    private boolean isFontMarkedIllegal(int index)
    {
        return illegalFontMap.containsKey(index);
    }

    /**
     * Helper method to mark a font as an already existing dupe of a font in
     * the database already.
     * 
     * @param index - index in the input list of this remiss font.
     */
    private void markFontAsOldDupe(int index)
    {
        oldDupeFonts.set(index);
    }

    /**
     * Helper method to determine if the font is marked as an old dupe.
     * 
     * @param index - index in the input list of this already dupe font.
     * @return boolean - true if font is marked as an old dupe, else false.
     */
    private boolean isFontMarkedAsDupe(int index)
    {
        // Covers database dupes only. In-batch dupes are tracked in newDupeFonts.
        return oldDupeFonts.get(index);
    }

    /**
     * Helper method to add illegal fonts to the return list. Each illegal
     * font is replaced by a fault entity carrying the error message(s)
     * regarding what made it illegal.
     */
    private void addIllegalFontsToReturnList()
    {
        // do this for every illegal font
        Set<Integer> keys = illegalFontMap.keySet();
        for (Integer index : keys)
        {
            Entity fault = new Entity();
            fault.setEntityDef(FAULT);
            List<String> errors = illegalFontMap.get(index);
            for (String error : errors)
            {
                fault.addAttribute(new Attribute(FAULT, error));
            }
            result.set(index, fault);
        }

    }

    /**
     * Helper method to add metadata to the metadata cache for subsequent lookup.
     * 
     * @param attrName
     * @param attrVal
     * @param entity
     */
    private void addToMetadataCache(String attrName, String attrVal, Entity entity)
    {
        // Keyed by attribute name and value, not by ent def. Lookups match only if Attribute
        // compares by name and value. Each metadata ent def has its own attr name, such as
        // font.foundry.name, so the name also identifies the def.
        Attribute key = new Attribute(attrName, attrVal);
        metadataCache.put(key, entity);
    }

    /**
     * Helper method to return an entity which is cached based on its attribute
     * name and value. This method will return null if the entity is not cached.
     * 
     * @param attrName
     * @param attrVal
     * @return Entity associated with attrname and value, or null.
     */
    private Entity getFromMetadataCache(String attrName, String attrVal)
    {
        Attribute key = new Attribute(attrName, attrVal);
        return metadataCache.get(key);
    }

    /**
     * Currently not used; the hard-coded version below is used instead.
     * 
     * @throws EspException
     */
    private void loadFontFaceEntDef() throws EspException
    {
    }

    /**
     * The names of attributes that must exist in the font.face entity.
     */
    private void loadFontFaceEntDefHardCoded()
    {
        requiredAttrDefs.add("font.face.font-version");
        requiredAttrDefs.add("font.face.postscript-name");
        requiredAttrDefs.add("font.face.font-sense-id");
        requiredAttrDefs.add("font.face.type");

        // relation name, ent def that it maps to
        defNamesToTargetEntDefNames.put("font.face.file2", "font.file");
        defNamesToTargetEntDefNames.put("font.face.keyword", "font.keyword");
        defNamesToTargetEntDefNames.put("font.face.shared-set", "font.sharedSet");
        defNamesToTargetEntDefNames.put("font.face.scanned-family", "font.family");
        defNamesToTargetEntDefNames.put("font.face.assigned-family", "font.family");
        defNamesToTargetEntDefNames.put("font.face.license", "font.license");
        defNamesToTargetEntDefNames.put("font.face.assigned-foundry", "font.foundry");
        defNamesToTargetEntDefNames.put("font.face.workgroup", "font.workgroup");
        defNamesToTargetEntDefNames.put("font.face.scanned-classification", "font.classification");
        defNamesToTargetEntDefNames.put("font.face.assigned-classification", "font.classification");
        defNamesToTargetEntDefNames.put("font.face.scanned-style", "font.style");
        defNamesToTargetEntDefNames.put("font.face.assigned-style", "font.style");
        defNamesToTargetEntDefNames.put("font.face.file", "font.file");
        defNamesToTargetEntDefNames.put("font.face.scanned-foundry", "font.foundry");

        metadataEntDefNamesToAttrDefNames.put("font.family", "font.family.originalName");
        metadataEntDefNamesToAttrDefNames.put("font.classification", "font.classification.name");
        metadataEntDefNamesToAttrDefNames.put("font.foundry", "font.foundry.name");
        metadataEntDefNamesToAttrDefNames.put("font.style", "font.style.name");
    }

    /**
     * Accessor to report whether database changes made in this class for this
     * add should be committed.
     * 
     * @return boolean - true if db changes made during this add operation
     *         should be committed, false otherwise.
     */
    public boolean verifyCommit()
    {
        // false only when every input font was illegal.
        return commit;
    }
}

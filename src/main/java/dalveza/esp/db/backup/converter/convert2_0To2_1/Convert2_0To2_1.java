/*
 * Upgrades a tar database export by rewriting specific table entries and copying the rest
 * unchanged, working through the archive in one forward pass. doDatabaseConversion copies the
 * manifest and the tables-directory header, then sends each later entry to a per-table handler by
 * its cleaned name. Each handler loads the table XML into memory, walks its rows with a
 * RowProcessorIF, may append new rows, and writes the table back out. Ids found while scanning the
 * entityDef table are kept in instance fields and read later when attributeDef and relationDef
 * rows are built, so the order of entries in the archive matters.
 */
package dalveza.esp.db.backup.converter.convert2_0To2_1;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.backup.converter.AbstractConverter;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.util.UUID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jdom.Document;

/**
 * Holds the ids gathered during row traversal as instance fields. A single instance therefore
 * carries that state across every table handled in one doDatabaseConversion call.
 */
public class Convert2_0To2_1 extends AbstractConverter 
{
    public Convert2_0To2_1 ()
    {
        super (1, 0);
    }

    /**
     * Reads the input archive strictly in order and writes the output archive in the same order,
     * so each table entry is copied or rewritten exactly where it was met. The pass and settings
     * arguments are not read here, and the method always returns null once every entry has been
     * handled.
     */
    public Object doDatabaseConversion (TarArchiveInputStream tis, TarArchiveOutputStream tos, int pass, Object settings)
        throws DatastoreOperationFailedException, 
               DatastoreOperationCancelledException
    {
        // The manifest and the tables-directory header must be consumed first. Every entry the
        // loop reads after them is then treated as a table.
        copyManifest (tis, tos);

        copyTablesDirHeader (tis, tos);

        try
        {
            // A null entry means the archive is exhausted. An export with no table entries still
            // succeeds and only the manifest and header are written.
            TarArchiveEntry teTable = tis.getNextTarEntry ();

            // Loop through the database dir in the export and upgrade each table
            while (teTable != null)
            {
                // The switch works on the cleaned name, not the raw entry path. The raw path is
                // still what the handlers pass on when they write the entry back.
                String tableName = cleanTableName (teTable.getName ());

                // Names are compared exactly and case-sensitively. An entry such as "DomainDef"
                // falls through to the plain copy branch.
                if (tableName.equals ("domainDef"))
                {
                    convertDomainDefTable (teTable, tis, tos);
                }
                else if (tableName.equals ("entityDef"))
                {
                    // This handler only records entity ids. It must run before the attributeDef
                    // and relationDef handlers for their appended rows to carry real ids. If that
                    // order is not met, they write the fields' initial value 0.
                    scanEntityDefTable (teTable, tis, tos);
                }
                else if (tableName.equals ("attributeDef"))
                {
                    convertAttributeDefTable (teTable, tis, tos);
                }
                else if (tableName.equals ("relationDef"))
                {
                    convertRelationDefTable (teTable, tis, tos);
                }
                else if (tableName.equals ("font__font.protectedSystemFontV2"))
                {
                    // This is the only table whose existing rows may have a value changed. New
                    // rows are then appended to it for fonts it does not yet list.
                    appendNewProtectedSystemFonts (teTable, tis, tos);
                }
                else
                {
                    // Any table with no special handling passes through unchanged.
                    copyTable (teTable, tis, tos);
                }

                // The next entry is read only after the handler has finished, so each handler must
                // consume exactly its own entry's data from the shared stream.
                teTable = tis.getNextTarEntry ();
            }
        }
        catch (IOException e)
        {
            // Only I/O failures while stepping between entries are wrapped here.
            // DatastoreOperationFailedException thrown by the handlers propagates as it is.
            throw new DatastoreOperationFailedException ("Exception iterating through database tables directory.", e);
        }

        return null;
    }

    /**
     * Sets the version of the domainDef row named font, then writes the whole table back under its
     * original entry name.
     */
    private void convertDomainDefTable (TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException
    {
        Document doc = loadTableXMLIntoMemory (tis);

        DomainDefConverter domainDefConverter = new DomainDefConverter ();
        // DomainDefConverter returns true only for the matching row, which marks it as changed.
        // Every other row is returned as unchanged.
        traverseRows (doc, domainDefConverter);

        writeTableXMLFromMemory (te.getName (), doc, tos);
    }

    /**
     * Rewrites the entityDef table unchanged. The traversal is needed only for its side effect of
     * filling the font entity id fields.
     */
    private void scanEntityDefTable (TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException
    {
        Document doc = loadTableXMLIntoMemory (tis);

        EntityDefScanner entityDefScanner = new EntityDefScanner ();
        // EntityDefScanner always returns false, so no row is marked as changed.
        traverseRows (doc, entityDefScanner);

        writeTableXMLFromMemory (te.getName (), doc, tos);
    }

    /**
     * Finds the highest existing attributeDef id and appends one row whose id is one above it. For
     * example, with existing ids 3, 7 and 5 the maximum is 7 and the new row gets id 8.
     */
    private void convertAttributeDefTable (TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException
    {
        Document doc = loadTableXMLIntoMemory (tis);

        AttributeDefConverter attributeDefConverter = new AttributeDefConverter ();
        traverseRows (doc, attributeDefConverter);

        // A local copy is incremented, so maxAttributeDefId itself keeps the scanned maximum.
        int attributeDefId = maxAttributeDefId;
        // The order of these names must match the positions in the row array below, because
        // appendRow receives the names and values as parallel lists.
        List<String> columnNames = Arrays.asList (COMMON_ID_COLUMN,
                                                  COMMON_LOCKVERSION_COLUMN,
                                                  ATTRIBUTEDEF_EDID_COLUMN,
                                                  ATTRIBUTEDEF_VALUETYPE_COLUMN,
                                                  COMMON_NAME_COLUMN,
                                                  COMMON_ISREQUIRED_COLUMN,
                                                  ATTRIBUTEDEF_ISREADONLY_COLUMN,
                                                  ATTRIBUTEDEF_ISUNIQUE_COLUMN);
        
        // The positions follow columnNames: id, lockVersion 0, edid taken from the
        // font.clientSettings entity, valueType boolean, the attribute name, then "F" for
        // isRequired, isReadOnly and isUnique.
        String[] row = new String[8];
        row[0] = Integer.toString (++attributeDefId);
        row[1] = "0";
        row[2] = Integer.toString (fontClientSettingsEntityDefId);
        row[3] = "boolean";
        row[4] = "font.clientSettings.disable-startup-sets";
        row[5] = "F";
        row[6] = "F";
        row[7] = "F";
        // The row is added to the in-memory document, so it is written out together with the
        // existing rows.
        appendRow (doc, columnNames, Arrays.asList (row));

        writeTableXMLFromMemory (te.getName (), doc, tos);
    }

    /**
     * Scans for the highest relationDef id and appends two rows linking the font.face entity to
     * the font.file entity. With a maximum of 12, they get ids 13 and 14.
     */
    private void convertRelationDefTable (TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException
    {
        Document doc = loadTableXMLIntoMemory (tis);

        RelationDefConverter relationDefConverter = new RelationDefConverter ();
        traverseRows (doc, relationDefConverter);

        // Incrementing the local copy before each row gives consecutive ids that follow the
        // scanned maximum.
        int relationDefId = maxRelationDefId;
        List<String> columnNames = Arrays.asList (COMMON_ID_COLUMN,
                                                  COMMON_LOCKVERSION_COLUMN,
                                                  RELATIONDEF_EDID1_COLUMN,
                                                  RELATIONDEF_EDID2_COLUMN,
                                                  COMMON_NAME_COLUMN,
                                                  COMMON_ISREQUIRED_COLUMN,
                                                  RELATIONDEF_ISPERMISSIONSET_COLUMN,
                                                  RELATIONDEF_SOURCEDEGREE_COLUMN,
                                                  RELATIONDEF_TARGETDEGREE_COLUMN,
                                                  RELATIONDEF_TRACKAUDITDATA_COLUMN,
                                                  RELATIONDEF_CHANGESOURCE_COLUMN,
                                                  RELATIONDEF_CHANGETARGET_COLUMN);

        // Values follow columnNames by position: edid1 is font.face, edid2 is font.file,
        // sourceDegree is "*", targetDegree is "1", and the remaining flags are "F".
        String[] row = new String[12];
        row[0] = Integer.toString (++relationDefId);
        row[1] = "0";
        row[2] = Integer.toString (fontFaceEntityDefId);
        row[3] = Integer.toString (fontFileEntityDefId);
        row[4] = "font.face.shadow-file";
        row[5] = "F";
        row[6] = "F";
        row[7] = "*";
        row[8] = "1";
        row[9] = "F";
        row[10] = "F";
        row[11] = "F";
        appendRow (doc, columnNames, Arrays.asList (row));

        // A fresh array is used for the second row because the first was passed to appendRow
        // through an Arrays.asList view backed by that array. This row differs from the first only
        // in its name.
        row = new String[12];
        row[0] = Integer.toString (++relationDefId);
        row[1] = "0";
        row[2] = Integer.toString (fontFaceEntityDefId);
        row[3] = Integer.toString (fontFileEntityDefId);
        row[4] = "font.face.shadow-file2";
        row[5] = "F";
        row[6] = "F";
        row[7] = "*";
        row[8] = "1";
        row[9] = "F";
        row[10] = "F";
        row[11] = "F";
        appendRow (doc, columnNames, Arrays.asList (row));

        // Both appended rows are written along with the original rows under the original entry
        // name.
        writeTableXMLFromMemory (te.getName (), doc, tos);
    }


    /**
     * Matches the domainDef row by its name column and changes only that row.
     */
    private class DomainDefConverter implements RowProcessorIF
    {

        public boolean processRow (List<String> colNames, List<String> colValues)
            throws DatastoreOperationFailedException
        {
            // A row whose name value is absent or null is simply not matched, because the
            // literal's equals is used.
            String name = getColumnValue (COMMON_NAME_COLUMN, colNames, colValues);
            if ("font".equals (name))
            {
                // The new value is set as the string "9" in the row's version column.
                setColumnValue (COMMON_VERSION_COLUMN, "9", colNames, colValues);
                return true;
            }
            return false;
        }
    }

    /**
     * Records the ids of three named entity definitions while leaving every row as it is. If a
     * name appears more than once, the last row read wins.
     */
    private class EntityDefScanner implements RowProcessorIF
    {

        public boolean processRow (List<String> colNames, List<String> colValues)
            throws DatastoreOperationFailedException
        {
            String name = getColumnValue (COMMON_NAME_COLUMN, colNames, colValues);
            if ("font.face".equals (name))
            {
                // A non-numeric id throws NumberFormatException, which is not caught here and ends
                // the conversion.
                fontFaceEntityDefId = Integer.parseInt (getColumnValue (COMMON_ID_COLUMN, colNames, colValues));
            }
            else if ("font.file".equals (name))
            {
                fontFileEntityDefId = Integer.parseInt (getColumnValue (COMMON_ID_COLUMN, colNames, colValues));
            }
            else if ("font.clientSettings".equals (name))
            {
                fontClientSettingsEntityDefId = Integer.parseInt (getColumnValue (COMMON_ID_COLUMN, colNames, colValues));
            }
            // The scan never modifies rows.
            return false;
        }
    }

    /**
     * Despite its role as a converter, it only tracks the largest id seen across attributeDef rows
     * and never changes a row.
     */
    private class AttributeDefConverter implements RowProcessorIF
    {

        public boolean processRow (List<String> colNames, List<String> colValues)
            throws DatastoreOperationFailedException
        {
            int id = Integer.parseInt (getColumnValue (COMMON_ID_COLUMN, colNames, colValues));
            // A strict greater-than with a start value of 0 means an empty table, or one with only
            // ids of 0 or below, leaves the maximum at 0. The appended row then gets id 1.
            if (id > maxAttributeDefId) 
            {
                maxAttributeDefId = id;
            }
            return false;
        }
    }

    /**
     * Tracks the largest relationDef id in the same way, starting from 0, and never changes a row.
     */
    private class RelationDefConverter implements RowProcessorIF
    {

        public boolean processRow (List<String> colNames, List<String> colValues)
            throws DatastoreOperationFailedException
        {
            int id = Integer.parseInt (getColumnValue (COMMON_ID_COLUMN, colNames, colValues));
            if (id > maxRelationDefId) 
            {
                maxRelationDefId = id;
            }
            return false;
        }
    }

    /**
     * These are filled during row traversal and read later when rows are appended. They start at 0
     * and are not reset between tables.
     */
    private int maxAttributeDefId = 0;
    private int maxRelationDefId = 0;
    /**
     * The three entity ids stay 0 unless EntityDefScanner met a row with the matching name.
     */
    private int fontClientSettingsEntityDefId = 0;
    private int fontFaceEntityDefId = 0;
    private int fontFileEntityDefId = 0;

    private static final String COMMON_ID_COLUMN = "id";
    private static final String COMMON_LOCKVERSION_COLUMN = "lockVersion";
    private static final String COMMON_NAME_COLUMN = "name";
    private static final String COMMON_VERSION_COLUMN = "version";
    private static final String COMMON_ISREQUIRED_COLUMN = "isRequired";
    private static final String ATTRIBUTEDEF_EDID_COLUMN = "edid";
    private static final String ATTRIBUTEDEF_VALUETYPE_COLUMN = "valueType";
    private static final String ATTRIBUTEDEF_ISREADONLY_COLUMN = "isReadOnly";
    private static final String ATTRIBUTEDEF_ISUNIQUE_COLUMN = "isUnique";
    private static final String RELATIONDEF_EDID1_COLUMN = "edid1";
    private static final String RELATIONDEF_EDID2_COLUMN = "edid2";
    private static final String RELATIONDEF_ISPERMISSIONSET_COLUMN = "isPermissionSet";
    private static final String RELATIONDEF_SOURCEDEGREE_COLUMN = "sourceDegree";
    private static final String RELATIONDEF_TARGETDEGREE_COLUMN = "targetDegree";
    private static final String RELATIONDEF_TRACKAUDITDATA_COLUMN = "trackAuditData";
    private static final String RELATIONDEF_CHANGESOURCE_COLUMN = "changeSource";
    private static final String RELATIONDEF_CHANGETARGET_COLUMN = "changeTarget";

    /**
     * File names are matched exactly against the file column of Mac rows. Each name either flags
     * an existing row as default or gets a new row appended.
     */
    private static String[] NEW_2DOT1_PROTECTED_MAC_SYSTEM_FONTS = {"Courier.ttc", 
                                                                    "Geneva.ttf",
                                                                    "Helvetica.ttc",
                                                                    "HelveticaNeue.dfont",
                                                                    "HelveticaNeue.ttc",
                                                                    "LastResort.ttf",
                                                                    "LucidaGrande.ttc",
                                                                    "Monaco.ttf", 
                                                                    "Osaka.ttf", 
                                                                    "OsakaMono.ttf", 
                                                                    "Symbol.ttf",
                                                                    "Times.ttc"
                                                                    };
    /**
     * File names are matched exactly and case-sensitively against the file column of Win rows.
     * Only the OS value is compared ignoring case.
     */
    private static String[] NEW_2DOT1_PROTECTED_WIN_SYSTEM_FONTS = {"aparaj.ttf", 
                                                                    "aparajb.ttf", 
                                                                    "aparajbi.ttf", 
                                                                    "aparaji.ttf", 
                                                                    "batang.ttc", 
                                                                    "ebrima.ttf", 
                                                                    "ebrimabd.ttf", 
                                                                    "Gabriola.ttf", 
                                                                    "gautamib.ttf", 
                                                                    "gulim.ttc", 
                                                                    "iskpotab.ttf", 
                                                                    "kalingab.ttf", 
                                                                                    "kartikab.ttf",
                                                                                    "KhmerUI.ttf",
                                                                                    "KhmerUIb.ttf",
                                                                                    "kokila.ttf", 
                                                                              "kokilab.ttf", 
                                                                              "kokilabi.ttf",
                                                                              "kokilai.ttf", 
                                                                                        "lathab.ttf", 
                                                                                        "LaoUI.ttf",
                                                                                        "LaoUIb.ttf",
                                                                                        "mangalb.ttf", 
                                                                    "meiryo.ttc",
                                                                    "meiryob.ttc", 
                                                                                "mingliu.ttc", 
                                                                              "mingliub.ttc", 
                                                                              "msgothic.ttc", 
                                                                              "msmincho.ttc",
                                                                                      "phagspa.ttf", 
                                                                              "phagspab.ttf", 
                                                                              "raavib.ttf", 
                                                                                      "segoeuil.ttf", 
                                                                                      "seguisb.ttf", 
                                                                              "seguisym.ttf", 
                                                                                      "Shonar.ttf", 
                                                                              "Shonarb.ttf", 
                                                                                  "shrutib.ttf", 
                                                                    "simsun.ttc", 
                                                                    "taile.ttf", 
                                                                              "taileb.ttf", 
                                                                              "tungab.ttf",
                                                                              "utsaah.ttf",
                                                                              "utsaahb.ttf",
                                                                              "utsaahbi.ttf",
                                                                              "utsaahi.ttf", 
                                                                                    "Vani.ttf",
                                                                                    "Vanib.ttf", 
                                                                          "vijaya.ttf", 
                                                                          "vijayab.ttf", 
                                                                          "vrindab.ttf"};

    /**
     * Column names in the table are matched to these ignoring case, so the upper-case names used
     * for appended rows still resolve.
     */
    private static final String SYSFONT_OS_COLUMN = "font_protectedsystemfontv2_os";
    private static final String SYSFONT_FILE_COLUMN = "font_protectedsystemfontv2_file";
    private static final String SYSFONT_ISDEFAULT_COLUMN = "font_protectedsystemfontv2_isdefault";
    private static final String SYSFONT_ID_COLUMN = "id";
    private static final String SYSFONT_OS_MAC = "Mac";
    private static final String SYSFONT_OS_WIN = "Win";
    
    /**
     * Equals the length of ORDERED_SYSFONTV2_COLUMN_NAMES and of the arrays built for appended
     * rows.
     */
    private static final int EXPECTED_NUM_PROTECTEDV2_COLUMNS = 7;
    private static final String SYSFONT_DEFAULT_TRUE = "T";
    private static final String SYSFONT_DEFAULT_FALSE = "F";
    private static final String ZEROSTRING = "0";
    /**
     * Gives the column order for appended rows and must stay aligned with the seven positions
     * filled in appendNewProtectedSystemFonts.
     */
    private static final String[] ORDERED_SYSFONTV2_COLUMN_NAMES = {"id",
                                                                    "LOCKVERSION",
                                                                    "GUID",
                                                                    "VERSION",
                                                                    "FONT_PROTECTEDSYSTEMFONTV2_OS",
                                                                    "FONT_PROTECTEDSYSTEMFONTV2_FILE",
                                                                    "FONT_PROTECTEDSYSTEMFONTV2_ISDEFAULT"
                                                                    };


    /**
     * Holds per-table state: two sets of fonts not yet seen and the highest id met. processRow
     * shrinks the sets as rows are read, and appendNewProtectedSystemFonts reads the leftovers
     * afterwards.
     */
    private class ProtectedSystemFontConverter implements RowProcessorIF
    {
        /**
         * Each instance starts with the full lists, so a new converter must be created for every
         * traversal.
         */
        ProtectedSystemFontConverter()
        {
            for (String macFont : NEW_2DOT1_PROTECTED_MAC_SYSTEM_FONTS)
            {
                macSystemFontsToAdd.add(macFont);
            }

            for (String macFont : NEW_2DOT1_PROTECTED_WIN_SYSTEM_FONTS)
            {
                winSystemFontsToAdd.add(macFont);
            }
        }
        
        /**
         * Validates the row shape, locates the four needed columns by name, tracks the maximum id,
         * and flags a listed font row as default. It returns true only when it changed the
         * isDefault value.
         */
        public boolean processRow (List<String> colNames, List<String> colValues) throws DatastoreOperationFailedException
        {
            boolean rowChanged = false;

            // A row with fewer than seven columns is rejected before any column lookup.
            if (colNames.size() < EXPECTED_NUM_PROTECTEDV2_COLUMNS)
            {
                throw new DatastoreOperationFailedException ("Protected System Font (v2) table data corrupt - only has " +
                                                             Integer.toString(colNames.size()) + " columns");
            }
            
            // Names and values are used as parallel lists, so their sizes must match.
            if (colNames.size() != colValues.size())
            {
                throw new DatastoreOperationFailedException("Protected System Font (v2) table data corrupt - number of columns does not match number of values.");
            }
            
            // Find the columns we are concerned about, if they exist.
            int idIndex = -1;
            int osValueIndex = -1;
            int fileValueIndex = -1;
            int isDefaultValueIndex = -1;
            
            // The column positions are found again for every row, so rows may list their columns
            // in any order. A duplicate name resolves to its last position.
            for (int index = 0; index < colNames.size(); index++)
            {
                if (colNames.get(index).equalsIgnoreCase(SYSFONT_OS_COLUMN))
                {
                    osValueIndex = index;
                }
                else if (colNames.get(index).equalsIgnoreCase(SYSFONT_FILE_COLUMN))
                {
                    fileValueIndex = index;
                }
                else if (colNames.get(index).equalsIgnoreCase(SYSFONT_ISDEFAULT_COLUMN))
                {
                    isDefaultValueIndex = index;
                }
                else if (colNames.get(index).equalsIgnoreCase(SYSFONT_ID_COLUMN))
                {
                    idIndex = index;
                }
            }
            
            // A missing id or OS column, or a missing file or isDefault column, each stop the
            // conversion with their own message.
            if (-1 == idIndex)
            {
                throw new DatastoreOperationFailedException("Protected System Font (v2) table data corrupt - no id column.");
            }
            if (-1 == osValueIndex)
            {
                throw new DatastoreOperationFailedException("Protected System Font (v2) table data corrupt - no font_protectedsystemfontv2_os column.");
            }
            if (-1 == fileValueIndex)
            {
                throw new DatastoreOperationFailedException("Protected System Font (v2) table data corrupt - no font_protectedsystemfontv2_file column.");
            }
            if (-1 == isDefaultValueIndex)
            {
                throw new DatastoreOperationFailedException("Protected System Font (v2) table data corrupt - no font_protectedsystemfontv2_isdefault column.");
            }
            
            // Record the max id
            int id = Integer.parseInt (colValues.get (idIndex));
            // The maximum starts at 0, so for a table with no rows the appended fonts are numbered
            // from 1.
            maxId = Math.max(id, maxId);

            // If we're one of the new mac/win system fonts, make sure isDefault is true
            String os = colValues.get(osValueIndex);
            String filename = colValues.get(fileValueIndex);
            // Only rows flagged "F" are switched to "T". Any other value is left alone, but the
            // font still counts as present.
            if (os.equalsIgnoreCase(SYSFONT_OS_MAC) && macSystemFontsToAdd.contains(filename))
            {
                String isDefault = colValues.get(isDefaultValueIndex);
                if (isDefault.equalsIgnoreCase(SYSFONT_DEFAULT_FALSE))
                {
                    colValues.set(isDefaultValueIndex, SYSFONT_DEFAULT_TRUE);
                    rowChanged = true;
                }
                // Removing the name means later duplicate rows for the same font are neither
                // changed nor counted again, and no new row is appended for it.
                macSystemFontsToAdd.remove(filename);
            }
            else if (os.equalsIgnoreCase(SYSFONT_OS_WIN) && winSystemFontsToAdd.contains(filename))
            {
                String isDefault = colValues.get(isDefaultValueIndex);
                if (isDefault.equalsIgnoreCase(SYSFONT_DEFAULT_FALSE))
                {
                    colValues.set(isDefaultValueIndex, SYSFONT_DEFAULT_TRUE);
                    rowChanged = true;
                }
                winSystemFontsToAdd.remove(filename);
            }
            // Rows for other OS values or unlisted files pass through as they are and return
            // false.
            return rowChanged;
        }

        int getMaxId()
        {
            return maxId;
        }

        /**
         * Both getters return the live sets, not copies, so what they hold reflects every row
         * processed so far.
         */
        Set<String> getRemainingMacSystemFontsToAdd()
        {
            return macSystemFontsToAdd;
        }

        Set<String> getRemainingWinSystemFontsToAdd()
        {
            return winSystemFontsToAdd;
        }

        /**
         * These start empty and are filled by the constructor.
         */
        Set<String> macSystemFontsToAdd = new HashSet<String>();
        Set<String> winSystemFontsToAdd = new HashSet<String>();
        /**
         * The highest id seen across all rows. It is used as the base for numbering the rows
         * appended later.
         */
        int maxId = 0;
    }
    
    /**
     * Traverses the protected font table, then appends a default row for each listed font that was
     * never met. The appended rows are numbered on from the table's highest id.
     */
    private void appendNewProtectedSystemFonts(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
    throws DatastoreOperationFailedException 
    {
        Document doc = loadTableXMLIntoMemory (tis);
        
        ProtectedSystemFontConverter systemFontConverter = new ProtectedSystemFontConverter ();
        // This traversal must finish before the leftover sets are read, since they shrink as rows
        // are processed.
        traverseRows (doc, systemFontConverter);
        
        // With a maximum of 40, two leftover Mac fonts and one leftover Win font, the new ids are
        // 41 and 42 for Mac and 43 for Win.
        int nextId = systemFontConverter.getMaxId();
        // A mutable list is built from the ordered names and used for every appended row.
        List<String> columnNames = new ArrayList<String>();

        for (String s : ORDERED_SYSFONTV2_COLUMN_NAMES)
        {
            columnNames.add(s);
        }
        
        // HashSet order is not fixed, so which leftover font receives which id can vary between
        // runs.
        Set<String> newMacProtectedSystemFonts = systemFontConverter.getRemainingMacSystemFontsToAdd();
        for(String filename : newMacProtectedSystemFonts)
        {
            CoreServiceLog.debug("2.0->2.1 converter: adding mac system font: " + filename);
            // The seven positions follow ORDERED_SYSFONTV2_COLUMN_NAMES, with lockVersion and
            // version both set to "0".
            String[] row = new String[7];
            row[0] = Integer.toString (++nextId);
            row[1] = ZEROSTRING; // lockVersion
            // Each appended row gets its own newly generated GUID.
            row[2] = new UUID().toString(); // GUID
            row[3] = ZEROSTRING; // version
            row[4] = SYSFONT_OS_MAC; // os
            row[5] = filename; // file
            row[6] = SYSFONT_DEFAULT_TRUE;
            
            appendRow (doc, columnNames, Arrays.asList (row));
        }
        
        // Win ids carry on from where the Mac rows stopped, because nextId is shared between both
        // loops.
        Set<String> newWinProtectedSystemFonts = systemFontConverter.getRemainingWinSystemFontsToAdd();
        for(String filename : newWinProtectedSystemFonts)
        {
            CoreServiceLog.debug("2.0->2.1 converter: adding win system font: " + filename);
            String[] row = new String[7];
            row[0] = Integer.toString (++nextId);
            row[1] = ZEROSTRING; // lockVersion
            row[2] = new UUID().toString(); // GUID
            row[3] = ZEROSTRING; // version
            row[4] = SYSFONT_OS_WIN; // os
            row[5] = filename; // file
            row[6] = SYSFONT_DEFAULT_TRUE;
            
            appendRow (doc, columnNames, Arrays.asList (row));
        }
        
        // The original rows, including any switched to default, are written back together with the
        // appended ones.
        writeTableXMLFromMemory (te.getName (), doc, tos);
    }
}

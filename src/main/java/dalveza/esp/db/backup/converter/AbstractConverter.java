package dalveza.esp.db.backup.converter;

import dalveza.esp.db.backup.NonClosingInputStream;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public abstract class AbstractConverter implements ConverterIF {


    /**
     *  Default implementation does nothing and returns null.  Subclasses
     *  override this to perform their own conversion.
     */
    public Object doDatabaseConversion(
        TarArchiveInputStream tis, TarArchiveOutputStream tos,
        int pass, Object previousPassObject)
        throws DatastoreOperationFailedException, DatastoreOperationCancelledException {
        return null;
    }

    public Object doRepositoryConversion(
        TarArchiveInputStream tis, TarArchiveOutputStream tos,
        int pass, Object previousPassObject)
        throws DatastoreOperationFailedException, DatastoreOperationCancelledException {
        return null;
    }


    //
    //  Database-specific ConverterIF methods:
    //

    public boolean isDatabaseConversionRequired() {
        // Any nonzero count, including a negative one, counts as required.
        return (0 != databasePassesRequired);
    }

    public int getDatabasePassesRequired() {
        return databasePassesRequired;
    }


    //
    //  Repository-specific ConverterIF methods:
    //

    public boolean isRepositoryConversionRequired() {
        return (0 != repositoryPassesRequired);
    }

    public int getRepositoryPassesRequired() {
        return repositoryPassesRequired;
    }



    /**
     *  Constructs the object with the indicated pass count.  Concrete subclasses
     *  should indicate how many passes the converter needs to make in its
     *  constructor.
     */
    public AbstractConverter(int databasePassesRequired, int repositoryPassesRequired) {
        // Both counts are stored as given, without range checks.
        this.databasePassesRequired = databasePassesRequired;
        this.repositoryPassesRequired = repositoryPassesRequired;
    }


    /**
     *  Copies the manifest file's entry from the input stream to the
     *  output stream.
     *
     *  @param  tis         Input stream from getDatabaseTarInputStream()
     *  @param  tos         Output stream from getDatabaseTarOutputStream()
     *
     *  @exception  DatastoreOperationFailedException   Thrown if an unrecoverable error
     *                                      occurs.
     */
    protected void copyManifest(TarArchiveInputStream tis, TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException {
        TarArchiveEntry manifestEntry = null;
        try {
            // Because the search only moves forward, the manifest is found only if the stream has
            // not already passed it.
            manifestEntry = getTarEntryByName(tis, "Manifest.mf");
        } catch (IOException e) {
            throw new DatastoreOperationFailedException(
                "Exception attempting to locate Manifest.mf file.", e);
        }
        if (null == manifestEntry) {
            throw new DatastoreOperationFailedException("Unable to locate Manifest.mf file.");
        }
        try {
            writeTarEntry(manifestEntry, tis, tos);
        } catch (IOException e) {
            throw new DatastoreOperationFailedException(
                "Exception attempting to write Manifest.mf file.", e);
        }
    }


    /**
     *  Copies the top-level tables directory from the input stream to the
     *  output stream.
     *
     *  @param  tis         Input stream from getDatabaseTarInputStream()
     *  @param  tos         Output stream from getDatabaseTarOutputStream()
     *
     *  @exception  DatastoreOperationFailedException   Thrown if an unrecoverable error
     *                                      occurs.
     */
    protected void copyTablesDirHeader(TarArchiveInputStream tis, TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException {
        TarArchiveEntry tablesEntry = null;
        try {
            // The search starts wherever the stream currently is, so any entry read before this
            // call is not considered.
            tablesEntry = getTarEntryByName(tis, "tables/");
        } catch (IOException e) {
            throw new DatastoreOperationFailedException(
                "Exception attempting to locate database tables directory.", e);
        }
        if (null == tablesEntry) {
            throw new DatastoreOperationFailedException("Unable to locate database tables directory");
        }
        // A matching name is not enough; the entry must also be a directory.
        if (!tablesEntry.isDirectory()) {
            throw new DatastoreOperationFailedException("The tables entry in the database.tar is not actually a directory");
        }
        try {
            writeTarEntry(tablesEntry, tis, tos);
        } catch (IOException e) {
            throw new DatastoreOperationFailedException(
                "Exception attempting to write 'tables/' directory header.", e);
        }
    }


    /**
     *  Copies the top-level files directory from the input stream to the
     *  output stream.
     *
     *  @param  tis         Input stream from getDatabaseTarInputStream()
     *  @param  tos         Output stream from getDatabaseTarOutputStream()
     *
     *  @exception  DatastoreOperationFailedException   Thrown if an unrecoverable error
     *                                      occurs.
     */
    protected void copyFilesDirHeader(TarArchiveInputStream tis, TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException {
        TarArchiveEntry filesEntry = null;
        try {
            // The search starts wherever the stream currently is, so any entry read before this
            // call is not considered.
            filesEntry = getTarEntryByName(tis, "files/");
        } catch (IOException e) {
            throw new DatastoreOperationFailedException(
                "Exception attempting to locate repository files directory.", e);
        }
        if (null == filesEntry) {
            throw new DatastoreOperationFailedException("Unable to locate repository files directory");
        }
        if (!filesEntry.isDirectory()) {
            throw new DatastoreOperationFailedException("The files entry in the repository.tar is not actually a directory");
        }
        try {
            writeTarEntry(filesEntry, tis, tos);
        } catch (IOException e) {
            throw new DatastoreOperationFailedException(
                "Exception attempting to write 'files/' directory header.", e);
        }
    }


    /**
     *  Copies a given table file from the input stream to the output stream.
     *
     *  @param  te          TarArchiveEntry that corresponds to the given
     *                      table.
     *  @param  tis         Input stream from getDatabaseTarInputStream()
     *  @param  tos         Output stream from getDatabaseTarOutputStream()
     *
     *  @exception  DatastoreOperationFailedException   Thrown if an unrecoverable error
     *                                      occurs.
     */
    protected void copyTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException {
        try {
            // te must be the entry most recently returned by tis, because the data copied is
            // whatever remains of the stream's current entry.
            writeTarEntry(te, tis, tos);
        } catch (IOException e) {
            throw new DatastoreOperationFailedException(
                "Exception attempting to write sql table file.", e);
        }

    }


    protected void copyXmlString(String xmlString, TarArchiveEntry te,
                    TarArchiveOutputStream tos) throws DatastoreOperationFailedException {
        ByteArrayInputStream bais = null;
        try {
            byte[] bytes = xmlString.getBytes("UTF-8");
            bais = new ByteArrayInputStream(bytes);
            // The size must be set before the header is written, and it must be the encoded byte
            // count, not the string length. For example, "é" is one char but two UTF-8 bytes.
            te.setSize(bytes.length);
            writeTarEntry(te, bais, tos);

        } catch (UnsupportedEncodingException e) {
            throw new DatastoreOperationFailedException("Exception writing tar entry from XML string", e);
        } catch (IOException e) {
            throw new DatastoreOperationFailedException("Exception writing tar entry from XML string", e);
        } finally {
            if (null != bais) {
                try {
                    bais.close();
                } catch (IOException e) {
                    throw new DatastoreOperationFailedException("Could not close ByteArrayInputStream", e);
                }
            }
        }
    }



    /**
     *  Retrieves an entry from a tar file by filename.
     */
    protected TarArchiveEntry getTarEntryByName(TarArchiveInputStream tis, String entryName)
    throws IOException {
        TarArchiveEntry te = null;
        // The search only moves forward. Every entry before the match is skipped and cannot be
        // read again from this stream, so callers must ask for entries in archive order. If the
        // name is absent, the stream is left at its end and null is returned. Names must match
        // exactly, including case and any trailing slash.
        for (TarArchiveEntry teTemp = tis.getNextTarEntry(); teTemp != null;
                teTemp = tis.getNextTarEntry()) {

            if (teTemp.getName().equals(entryName)) {
                te = teTemp;
                break;
            }
        }
        return te;
    }


    /**
     *  Writes a given tar entry's data into into an output stream.  This
     *  method is protected so that derived classes can use this method in the
     *  event this class's logic needs to be reused.
     */
    protected void writeTarEntry(TarArchiveEntry te, InputStream is,
                TarArchiveOutputStream tos) throws IOException {

        // The header carries te's size, so the input must supply exactly that many bytes; the tar
        // stream refuses the entry if more or fewer are copied. When the input is a tar stream,
        // the copy stops at the end of its current entry.
        tos.putArchiveEntry(te);
        IOUtils.copy(is, tos);
        tos.closeArchiveEntry();
    }


    /**
     *  Cleans an uncleaned table name.  This strips off for such things as
     *  pre-appended directory name and any file-extension part no longer
     *  needed.
     */
    protected String cleanTableName(String uncleanTableName) {
        String cleanTableName = new String(uncleanTableName);

        // Each strip applies on its own, so "tables/foo" becomes "foo" and "01.bar.xml" becomes
        // "bar".
        if (cleanTableName.startsWith("tables/")) {
            //Generally, cleanTableName will start like this:  tables/01.estableexample1.xml

            cleanTableName = cleanTableName.substring(7);

            //After substring:  01.estableexample1.xml
        }

        if (cleanTableName.endsWith(".xml")) {
            //Generally, cleanTableName will end like this:
            //01.estableexample1.xml

            cleanTableName = cleanTableName.substring(0,
                                        cleanTableName.length()-4);

            //After substring:  01.estableexample1
        }

        // Any two characters followed by a dot count as the prefix, not only digits, so "ab.c"
        // becomes "c". A name of exactly three characters, such as "01.", is left as is.
        if ((cleanTableName.length() > 3) && (cleanTableName.charAt(2) == '.')) {
            //Generally, cleanTableName will start like this:
            //01.estableexample1

            cleanTableName = cleanTableName.substring(3);

            //After substring:  estableexample1
        }
        return cleanTableName;
    }


    /**
     *  Loads the contents of the current tar pointer (i.e. where
     *  getTarEntryByName() or getNextTarEntry() was called on the given
     *  TarArchiveInputStream) into a Document object.
     */
    protected Document loadTableXMLIntoMemory(TarArchiveInputStream tis)
        throws DatastoreOperationFailedException {
        Document doc = null;

        try {
            // The wrapper keeps the parser from closing the tar stream,
            // which is still needed for the following entries.
            SAXBuilder builder = createSAXBuilder();
            // The stream must be positioned at a table entry's data, and parsing consumes that
            // entry.
            doc = builder.build(new NonClosingInputStream(tis));

        } catch (JDOMException je) {
            throw new DatastoreOperationFailedException(je);
        } catch (IOException ioe) {
            throw new DatastoreOperationFailedException(ioe);
        }
        return doc;
    }


    /**
     *  Loads the list of columns from a given table document's column-list
     *  element found in its column list subelement.
     */
    protected List<String> getColumnList(Document doc)
        throws DatastoreOperationFailedException {

        List<String> columnNameList = new ArrayList<String>();
        Element columnListNode = getColumnListNode(doc);
        // Non-element children and elements not named "column" are skipped. The returned order is
        // document order, and that order fixes the index of each value in every row.
        List columnList = columnListNode.getContent();

        for (Iterator iter = columnList.iterator(); iter.hasNext(); ) {
            Object child = iter.next();
            if (!(child instanceof Element)) {
                // Child is a whitespace thing, not a Column element, so skip
                continue;
            }
            Element node = (Element) child;
            if (! "column".equals(node.getName())) {
                // not a column, skip
                continue;
            }
            // Only the first content node of each column is read, and it must be text.
            Object firstContent = ((Element) child).getContent(0);
            if (!(firstContent instanceof Text)) {
                throw new DatastoreOperationFailedException(
                        "Column contains non-text element.");
            }
            String columnName = ((Text) firstContent).getText();
            columnNameList.add(columnName);
        }

        return columnNameList;
    }


    /**
     *  Modifies the list of columns on a given table document's column-list
     *  element found in its column list subelement.
     *
     *  @param  doc             JDOM document object representing the table
     *                          in question.
     *
     *  @param  columnNames     New list of column names.
     */
    protected void modifyColumnList(Document doc, List<String> columnNames)
        throws DatastoreOperationFailedException {
        Element columnListNode = getColumnListNode(doc);
        // All content is removed, including whitespace. Rows are not touched, so the caller must
        // bring every row's values into line with the new column order and count, for example with
        // traverseRows.
        columnListNode.removeContent();

        for (String columnName : columnNames) {
           Element newColumnNode = new Element("column");
           Text newTextNode = new Text(columnName);
           newColumnNode.addContent(newTextNode);
           columnListNode.addContent(newColumnNode);
        }
    }


    /**
     *  Allows ConverterIF implementers a place to create a class that processes
     *  rows for a given table that allows the implementer to classes that
     *  add/remove/modify/reorder rows in a table.
     */
    protected interface RowProcessorIF {
        /**
         *  Called to process a row.
         *
         *  @param  columnNames     List of column names in the table.
         *
         *  @param  columnValues    List of column values in the current row
         *                          (like a cursor)
         *
         *  @return     True if the RowProcessorIF has modified at least one of
         *              the columns in the current row, returns false if the
         *              current row's data is unchanged.
         *
         *  @exception  DatastoreOperationFailedException   Thrown if a fatal,
         *                                      unrecoverable processing error
         *                                      occurs during the conversion.
         */
        public boolean processRow(List<String> columnNames, List<String> columnValues)
            throws DatastoreOperationFailedException;
    }

    /**
     *  Implementation of RowProcessorIF that adds a given set of null column
     *  values to the end of each row.
     */
    protected class AddNullColumnsToEndOfRowConverter implements RowProcessorIF {

        private int numOfNewColumns = 0;

        public AddNullColumnsToEndOfRowConverter(int numOfNewColumns) {
            this.numOfNewColumns = numOfNewColumns;
        }

        /**
         * This returns true even when no columns are added, so every row is rewritten. Only the
         * row values grow; the column list must be extended separately to keep the counts in step.
         * A count of zero or less adds nothing.
         */
        public boolean processRow(List<String> columnNames, List<String> values)
            throws DatastoreOperationFailedException {
            for (int i=0; i<numOfNewColumns; i++) {
                values.add(null);
            }
            return true;
        }
    }


    /**
     *  Traverses each row in a table document, allowing a callback to modify
     *  each row as necessary.
     *
     *  @param  doc             JDOM object representing a table.
     *
     *  @param  rp              This class should implement the processRow
     *                          function.
     */
    protected void traverseRows(Document doc, RowProcessorIF rp)
        throws DatastoreOperationFailedException {
        List<String> columnNames = getColumnList(doc);

        Element rowListNode = getRowListNode(doc);
        List rowListList = rowListNode.getContent();

        for (Iterator iter = rowListList.iterator(); iter.hasNext(); ) {
            Object rowItem = iter.next();
            if (!(rowItem instanceof Element)) {
                // Child is a whitespace thing, not a row element, so skip
                continue;
            }
            Element rowNode = (Element) rowItem;
            if (! "row".equals(rowNode.getName())) {
                // not a row node, skip it
                continue;
            }

            // Values are collected by position, so index i here pairs with index i in columnNames.
            // Nothing checks that the two counts match.
            List<String> values = new ArrayList<String>();

            List columnList = rowNode.getContent();
            for (Iterator columnIter = columnList.iterator(); columnIter.hasNext(); ) {
                Object columnItem = columnIter.next();
                if (!(columnItem instanceof Element)) {
                    // Child is a whitespace thing, not a column element, so skip
                    continue;
                }
                Element columnNode = (Element) columnItem;

                if (! "column".equals(columnNode.getName())) {
                    // not a column, skip it
                    continue;
                }
                String valueAttrValue = columnNode.getAttributeValue("value");
                // A column with value="null", in any case, reads as null. An empty column, or one
                // whose first content is not text, reads as the empty string. This matches how
                // addValuesToRow writes values back.
                if ((null != valueAttrValue) && valueAttrValue.equalsIgnoreCase("null")) {
                    values.add(null);
                } else if (columnNode.getContentSize() > 0) {
                    Object firstContent = columnNode.getContent(0);
                    if (firstContent instanceof Text) {
                        Text text = (Text) firstContent;
                        values.add(text.getText());
                    } else {
                        values.add("");
                    }
                } else {
                    values.add("");
                }

            } // end iteration of each column

            // Only rows the processor reports as changed are rebuilt from the values list.
            if (rp.processRow(columnNames, values)) {
                //  The row processor has changed the row, write the
                //  new values back out
                rowNode.removeContent();
                addValuesToRow(rowNode, values);
            }
        }
    }


    /**
     *  Adds the given list of values to the end of a node that represents
     *  a row.
     *
     *  @param  rowNode         JDOM Element object that represents a <row>
     *                          element.
     *
     *  @param  values          List of values to add as <column> entries
     *                          to the rowNode.
     */
    private void addValuesToRow(Element rowNode, List<String> values) {
        for (String value : values) {
            Element newColumnNode = new Element("column");
            // A null value is written as value="null" with no text, and traverseRows reads it back
            // as null. The text "null" stays text and reads back as the string "null". An empty
            // string gives a column with no content, which reads back as "".
            if (null == value) {
                newColumnNode.setAttribute("value","null");
            } else {
                Text newTextNode = new Text(value);
                newColumnNode.addContent(newTextNode);
            }
            rowNode.addContent(newColumnNode);
        }
    }


    /**
     *  Appends a row to a given table's row list, filling in null for any
     *  columns that did not match/have values set.
     *
     *  @param  doc             JDOM object representing a table.
     *
     *  @param  columnNames     List of column names that the values are named
     *                          by, must be in proper order.
     *
     *  @param  values          List of values for the new row matching
     *                          corresponding indices that columnNames has.
     */
    protected void appendRow(Document doc, List<String> columnNames, List<String> values)
        throws DatastoreOperationFailedException {
        List<String> backupColumnNames = getColumnList(doc);
        // The capacity is only a starting size; setColumnValue grows the list one column at a time
        // in table order.
        List<String> backupValues = new ArrayList<String>(values.size());

        // The new row follows the table's own column order. Names are matched ignoring case and
        // the first match wins. Table columns with no match get null, and given names the table
        // lacks are dropped. Example: table columns [ID, NAME, FLAG] with names [name, id] and
        // values ["x", "7"] give the row [7, x, null].
        for (String backupColumnName : backupColumnNames) {
            int i;
            for (i=0; i<columnNames.size(); i++) {
                String tmpColumnName = columnNames.get(i);
                if ((null != tmpColumnName) &&
                        tmpColumnName.equalsIgnoreCase(backupColumnName)) {
                    break;
                }
            }
            if (i < columnNames.size()) {
                // The value is placed by looking the name up again in the table's columns,
                // ignoring case, so it lands at the table's index for that column.
                setColumnValue(columnNames.get(i), values.get(i), backupColumnNames, backupValues);
            } else {
                setColumnValue(backupColumnName, null, backupColumnNames, backupValues);
            }

        }
        Element rowListNode = getRowListNode(doc);
        Element newRowNode = new Element("row");
        addValuesToRow(newRowNode, backupValues);

        rowListNode.addContent(newRowNode);
    }


    /**
     *  Creates a new empty table document with all empty columns and no data
     *  rows.  This creates the wrapping XML elements, populates the columns,
     *  initializes an empty row list.
     *
     *  @param  columnNames     Array of column names, these must be in the
     *                          proper order.
     */
    protected Document createNewTableDocument(String[] columnNames) {
        // This builds the shape getRowOrColumnListNode looks for: a table element holding
        // column-list and row-list. The row list starts empty.
        Element tableNode = new Element("table");

        Element columnListNode = new Element("column-list");
        tableNode.addContent(columnListNode);

        for (String columnName : columnNames) {
            Element columnNode = new Element("column");
            columnListNode.addContent(columnNode);

            Text columnText = new Text(columnName);
            columnNode.addContent(columnText);
        }

        Element rowListNode = new Element("row-list");
        tableNode.addContent(rowListNode);

        Document doc = new Document(tableNode);

        return doc;
    }


    /**
     *  Creates a full table name, turning something in the form
     *  ###.name to tables/###.name.xml (assuming it's not already so named).
     *
     *  @param  tableName           Name of the table (ideally in the format
     *                              ###.name)
     *
     *  @return     Full name of the table as it should appear in a database
     *              or repository backup file.
     */
    protected String buildFullTableName(String tableName) {
        StringBuffer fullTableName = new StringBuffer();

        // Example: "01.foo" becomes "tables/01.foo.xml", and a name already in that form comes
        // back unchanged. The two checks are separate, so "tables/01.foo" gains only ".xml".
        if (!tableName.startsWith("tables/")) {
            fullTableName.append("tables/");
        }

        fullTableName.append(tableName);

        if (!tableName.endsWith(".xml")) {
            fullTableName.append(".xml");
        }

        return fullTableName.toString();
    }


    /**
     *  Adds a new table to the output stream.  This method creates a new,
     *  empty Document object and then outputs the data as a new file to the
     *  output stream.
     *
     *  @param  tableName           Name of the table (ideally in the format
     *                              ###.name)
     *
     *  @param  columnNames         Columns to add the the table, in proper
     *                              order.
     *
     *  @param  tos                 Output stream where this method will
     *                              write the contents of the new table.
     */
    protected void addNewTable(String tableName, String[] columnNames,
                                   TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException {
        Document doc = createNewTableDocument(columnNames);
        writeTableXMLFromMemory(buildFullTableName(tableName), doc, tos);
    }



    protected void addNewTable(String tableName, String contents,
                                   TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException {
        // This builds the same name buildFullTableName would.
        StringBuffer fullTableName = new StringBuffer();

        if (!tableName.startsWith("tables/")) {
            fullTableName.append("tables/");
        }

        fullTableName.append(tableName);

        if (!tableName.endsWith(".xml")) {
            fullTableName.append(".xml");
        }

        writeTableXMLFromMemory(fullTableName.toString(), buildDocumentFromString(contents), tos);
    }


    /**
     *  Creates a new document by parsing the given contents as XML.
     *
     *  @param  contents        String that is to be interpreted as XML.
     *
     *  @return     Object representing the parsed XML.
     */
    protected Document buildDocumentFromString(String contents)
        throws DatastoreOperationFailedException {
        StringReader sr = null;
        sr = new StringReader(contents);

        SAXBuilder builder = createSAXBuilder();

        Document doc = null;
        try {
            doc = builder.build(sr);
        } catch (JDOMException je) {
            throw new DatastoreOperationFailedException(je);
        } catch (IOException ioe) {
            throw new DatastoreOperationFailedException(ioe);
        }

        return doc;
    }


    /**
     *  Creates a SAXBuilder that accepts a DOCTYPE but does not load
     *  external DTDs or external entities.
     */
    private SAXBuilder createSAXBuilder() {
        // External general entities, external parameter entities and external DTDs are not loaded,
        // so parsing does not fetch files or URLs named in a DOCTYPE or entity declaration. An
        // inline DOCTYPE is still accepted.
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }


    /**
     *  Writes a JDOM Document object to a new tar entry.
     *
     *  @param  tableName           Name of the table (ideally in the format
     *                              ###.name), will be used to set the name of
     *                              the tar entry.
     *
     *  @param  doc                 Object representing the new table.
     *
     *  @param  tos                 Output stream where this method will
     *                              write the contents of the new table.
     */
    protected void writeTableXMLFromMemory(String tableName, Document doc,
                        TarArchiveOutputStream tos)
        throws DatastoreOperationFailedException {

        File file = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
            // The file is created in the system temporary directory and is only needed until its
            // bytes are copied into the archive.
            file = File.createTempFile("table", ".xml");
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, "UTF-8");
            new XMLOutputter().output(doc, osw);
            // Closing the writer flushes the encoder and also closes the file stream, so the file
            // is complete before its size is read. Both references are nulled so the finally block
            // does not close them again.
            osw.close();
            osw = null;
            fos = null;

            // The XML is first written to a temporary file so the tar entry
            // can take its size from the file.
            FileInputStream fis = new FileInputStream(file);

            try {
                // Building the entry from the finished file gives it the file's size, which is why
                // the XML goes to a temporary file first. The name is replaced next because the
                // constructor takes it from the temporary file's path.
                TarArchiveEntry newTarEntry = new TarArchiveEntry(file);
                newTarEntry.setName(tableName);
                newTarEntry.setModTime(new Date());

                tos.putArchiveEntry(newTarEntry);
                IOUtils.copy(fis, tos);
                tos.closeArchiveEntry();

            } finally {
                // The input is closed here, before the outer finally deletes the file.
                fis.close();
            }

        } catch (IOException e) {
            throw new DatastoreOperationFailedException(
                    "Exception while writing " + tableName + "tar entry.", e);
        } finally {
            if (null != osw) {
                try {
                    osw.close();
                    // Closing the writer also closes the file stream it wraps.
                    fos = null;
                } catch (IOException e) {
                    throw new DatastoreOperationFailedException(
                        "Could not close OutputStreamWriter while writing "
                        + tableName + "tar entry.", e);
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new DatastoreOperationFailedException(
                        "Could not close FileOutputStream while writing "
                        + tableName + "tar entry.", e);
                }
            }

            // The temporary file is removed on every path, success or failure. The result of
            // delete is not checked.
            if (null != file) {
                file.delete();
            }
        }
    }


    /**
     *  Writes a JDOM Document object to a string
     *
     *  @param  doc                 Object representing the new table.
     *
     *  @return     The XML passed in the document as a string.
     */
    protected String writeTableXMLFromMemoryToString(Document doc)
        throws DatastoreOperationFailedException {

        StringWriter sw = new StringWriter();

        try {
            new XMLOutputter().output(doc, sw);
        } catch (IOException e) {
            throw new DatastoreOperationFailedException("Exception while writing XML.", e);
        } finally {
            if (null != sw) {
                try {
                    // Closing a StringWriter has no effect, so its contents can still be read
                    // afterward.
                    sw.close();
                } catch (IOException e) {
                    throw new DatastoreOperationFailedException(
                        "Could not close StringWriter while writing XML.", e);
                }
            }
        }

        return sw.toString();
    }


    /**
     *  Retrieves the value for a given column from a list of values.
     */
    protected String getColumnValue(String columnName,
                    List<String> columnNames, List<String> values)
            throws DatastoreOperationFailedException {

        int i;
        // Names match ignoring case, the first match wins, and null entries in columnNames are
        // skipped.
        for (i=0; i<columnNames.size(); i++) {
            String tmpColumnName = columnNames.get(i);
            if ((null != tmpColumnName) &&
                    tmpColumnName.equalsIgnoreCase(columnName)) {
                break;
            }
        }
        if (i >= columnNames.size()) {
            throw new DatastoreOperationFailedException(
                    "Requested column '" + columnName +
                    "' not found in table's column list.");
        }
        // The values list may be shorter than columnNames; this case is reported by name instead
        // of failing with an index error.
        if (i >= values.size()) {
            throw new DatastoreOperationFailedException(
                    "Requested column '" + columnName +
                    "' values cannot be found because columnNames " +
                    "list and values list differ in size.");
        }
        return values.get(i);
    }


    /**
     *  Sets the given columnValue for the provided columnName by searching through
     *  the columnNames list.
     */
    protected void setColumnValue(String columnName, String columnValue,
            List<String> columnNames, List<String> values)
            throws DatastoreOperationFailedException {

        int i;
        // Matching follows the same rules as getColumnValue: ignoring case, first match, null
        // names skipped.
        for (i=0; i<columnNames.size(); i++) {
            String tmpColumnName = columnNames.get(i);
            if ((null != tmpColumnName) &&
                    tmpColumnName.equalsIgnoreCase(columnName)) {
                break;
            }
        }
        if (i >= columnNames.size()) {
            throw new DatastoreOperationFailedException(
                    "Requested column '" + columnName +
                    "' not found in table's column list.");
        }
        // Slots up to index i are filled with null before the value is appended. Example: with two
        // values and a match at index 4, null goes into 2 and 3 and the value into 4. appendRow
        // relies on this to build a row in column order.
        if (i >= values.size()) {
            for (int j=values.size(); j<i; j++) {
                values.add(null);
            }
            values.add(columnValue);
        } else {
            values.set(i, columnValue);
        }
    }


    /**
     *  Finds the column-list node of a given table's Document tree.
     *
     *  @param  doc                 Object representing the table.
     */
    private Element getColumnListNode(Document doc) throws DatastoreOperationFailedException {
        return getRowOrColumnListNode(doc, "column-list");
    }


    /**
     *  Finds the row-list node of a given table's Document tree.
     *
     *  @param  doc                 Object representing the table.
     */
    private Element getRowListNode(Document doc) throws DatastoreOperationFailedException {
        return getRowOrColumnListNode(doc, "row-list");
    }


    /**
     *  Generic function used by getRowListNode() and getColumnListNode() to
     *  locate the specific list node in the document tree.
     */
    private Element getRowOrColumnListNode(Document doc, String elemName)
        throws DatastoreOperationFailedException {
        Element tableNode = null;
        // Only the first "table" element at the root is used, and only its direct children are
        // searched. The first child with the given name is returned.
        List rootList = doc.getContent();
        for (Iterator iter = rootList.iterator(); iter.hasNext(); ) {
            Object obj = iter.next();
            if (!(obj instanceof Element)) {
                continue;
            }
            Element elem = (Element) obj;
            if ("table".equals(elem.getName())) {
                tableNode = elem;
                break;
            }
        }
        if (null == tableNode) {
            throw new DatastoreOperationFailedException("Unable to locate table node.");
        }
        Element rowOrColumnListNode = null;
        List tableList = tableNode.getContent();
        for (Iterator tableIter = tableList.iterator(); tableIter.hasNext(); ) {
            Object obj = tableIter.next();
            if (!(obj instanceof Element)) {
                // Child is a whitespace thing, not a list element, so
                // skip.
                continue;
            }
            Element elem = (Element) obj;
            if (elemName.equals(elem.getName())) {
                rowOrColumnListNode = elem;
                break;
            }
        }
        if (null == rowOrColumnListNode) {
            throw new DatastoreOperationFailedException(
                "Unable to locate " + elemName + " node.");
        }
        return rowOrColumnListNode;
    }


    /**
     *  Number of separate passes needed to make, for database tables.
     *  Implementers should supply a value of zero if database conversion is
     *  not required.
     */
    private int databasePassesRequired;


    /**
     *  Number of separate times this class needs to work through the
     *  repository's input stream.  The value of zero indicates that the
     *  repository tar file does not require modification.
     */
    private int repositoryPassesRequired;


}

/*
 * Drives TableXMLValidaterContentHandler through a JAXP SAX parser on in-memory table XML, with no
 * parent operation. Each test builds a document with a column-list and a row-list, parses it, and
 * judges the outcome by the exception raised. Well-formed input with matching field counts must
 * parse cleanly, even with unknown tags or no rows. Malformed XML must raise SAXParseException,
 * and a short row must surface a DatastoreOperationFailedException wrapped in a SAXException.
 * fail() throws AssertionFailedError, an Error, so the catch (Exception) blocks do not swallow it.
 */
package dalveza.esp.db.backup;

import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.util.EspTestCase;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class TableXMLValidaterContentHandlerTest extends EspTestCase
{
    //=========================================================================
    // Test Methods
    //=========================================================================
    public void testWithValidXML_NoExtraTags_success()
    {
        // Three declared columns and three rows of three fields each, so every row passes the
        // count check.
        String xmlString =
            "<table>" +
                "\t<column-list>" +
                    "\t\t<column>id</column>" +
                    "\t\t<column>column2</column>" +
                    "\t\t<column>column3</column>" +
                "\t</column-list>" +
                "\t<row-list>" +
                    "\t\t<row>" +
                        "\t\t\t<column>1</column>" +
                        "\t\t\t<column>row1column2data</column>" +
                        "\t\t\t<column>row1column3data</column>" +
                    "\t\t</row>" +
                    "\t\t<row>" +
                        "\t\t\t<column>2</column>" +
                        "\t\t\t<column>row2column2data</column>" +
                        "\t\t\t<column>row2column3data</column>" +
                    "\t\t</row>" +
                    "\t\t<row>" +
                        "\t\t\t<column>3</column>" +
                        "\t\t\t<column>row3column2data</column>" +
                        "\t\t\t<column>row3column3data</column>" +
                    "\t\t</row>" +
                "\t</row-list>" +
            "</table>";

        try
        {
            // A new reader is built for each test, with null as the parent operation.
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setContentHandler(new TableXMLValidaterContentHandler("tablename", null));
            // getBytes uses the platform charset; the content is plain ASCII, so the bytes match
            // under any ASCII-compatible charset.
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes());
            try
            {
                 xmlReader.parse(new InputSource(bais));
            }
            finally
            {
                // Closing in finally releases the stream whether or not parsing throws; for a byte
                // array stream, close has no effect.
                bais.close();
            }
        }
        catch (Exception e)
        {
            // Any exception, whether a parse error or a rejection by the row count check, fails
            // the test.
            fail();
        }
    }

    public void testWithValidXML_WithExtraTags_success()
    {
        // Unknown tags appear in three places: in a separate list before column-list, inside
        // column-list and inside a row. The test expects them to be ignored, so the counts stay at
        // three columns and three fields per row.
        String xmlString =
            "<table>" +
                "\t<somebogus-list>" +
                    "\t\t<column>id</column>" +
                    "\t\t<column>bogus2</column>" +
                    "\t\t<column>bogus3</column>" +
                "\t</somebogus-list>" +
                "\t<column-list>" +
                    "\t\t<column>id</column>" +
                    "\t\t<column>column2</column>" +
                    "\t\t<column>column3</column>" +
                    "\t\t<somebogustag>bogus</somebogustag>" +
                "\t</column-list>" +
                "\t<row-list>" +
                    "\t\t<row>" +
                        "\t\t\t<column>1</column>" +
                        "\t\t\t<column>row1column2data</column>" +
                        "\t\t\t<column>row1column3data</column>" +
                        "\t\t\t<somebogustag>bogus</somebogustag>" +
                    "\t\t</row>" +
                    "\t\t<row>" +
                        "\t\t\t<column>2</column>" +
                        "\t\t\t<column>row2column2data</column>" +
                        "\t\t\t<column>row2column3data</column>" +
                    "\t\t</row>" +
                    "\t\t<row>" +
                        "\t\t\t<column>3</column>" +
                        "\t\t\t<column>row3column2data</column>" +
                        "\t\t\t<column>row3column3data</column>" +
                    "\t\t</row>" +
                "\t</row-list>" +
            "</table>";

        try
        {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setContentHandler(new TableXMLValidaterContentHandler("tablename", null));
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes());
            try
            {
                // Passing means the extra tags changed neither the column count nor any row's
                // field count.
                xmlReader.parse(new InputSource(bais));
            }
            finally
            {
                bais.close();
            }
        }
        catch (Exception e)
        {
            fail();
        }
    }

    public void testWithValidXML_WithNoRows_success()
    {
        // With no rows there is nothing for the count check to reject; the test only checks that
        // parsing finishes.
        String xmlString =
            "<table>" +
                "\t<column-list>" +
                    "\t\t<column>id</column>" +
                    "\t\t<column>column2</column>" +
                    "\t\t<column>column3</column>" +
                "\t</column-list>" +
                "\t<row-list>" +
                "\t</row-list>" +
            "</table>";

        try
        {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setContentHandler(new TableXMLValidaterContentHandler("tablename", null));
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes());
            try
            {
                xmlReader.parse(new InputSource(bais));
            }
            finally
            {
                bais.close();
            }
        }
        catch (Exception e)
        {
            fail();
        }
    }

    public void testWithInvalidXML_Malformed_failure()
    {
        // The row-list is never closed before </table>, so the XML is not well-formed and the
        // parser itself must report it.
        String xmlString =
            "<table>" +
                "\t<column-list>" +
                    "\t\t<column>id</column>" +
                "\t</column-list>" +
                "\t<row-list>" +
                    "\t\t<row>" +
                        "\t\t\t<column>1</column>" +
                    "\t\t</row>" +
            "</table>";

        try
        {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setContentHandler(new TableXMLValidaterContentHandler("tablename", null));
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes());
            try
            {
                // A SAXParseException means success; the return skips the final fail().
                xmlReader.parse(new InputSource(bais));
            }
            catch (SAXParseException e)
            {
                return;
            }
            finally
            {
                bais.close();
            }
        }
        catch (Exception e)
        {
            // Any other exception, raised here or while setting up the parser, fails the test.
            fail();
        }

        // Reached only when parsing completed without any exception, which for malformed input is
        // a failure.
        fail();
    }

    public void testWithInvalidXML_RowColumnMismatch_failure()
    {
        // The second row has two fields against three columns, so the check must reject it.
        String xmlString =
            "<table>" +
                "\t<column-list>" +
                    "\t\t<column>id</column>" +
                    "\t\t<column>column2</column>" +
                    "\t\t<column>column3</column>" +
                "\t</column-list>" +
                "\t<row-list>" +
                    "\t\t<row>" +
                        "\t\t\t<column>1</column>" +
                        "\t\t\t<column>row1column2data</column>" +
                        "\t\t\t<column>row1column3data</column>" +
                    "\t\t</row>" +
                    "\t\t<row>" +
                        "\t\t\t<column>2</column>" +
                        "\t\t\t<column>row2column2data</column>" +
                    "\t\t</row>" +
                    "\t\t<row>" +
                        "\t\t\t<column>3</column>" +
                        "\t\t\t<column>row3column2data</column>" +
                        "\t\t\t<column>row3column3data</column>" +
                    "\t\t</row>" +
                "\t</row-list>" +
            "</table>";

        try
        {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setContentHandler(new TableXMLValidaterContentHandler("tablename", null));
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes());
            try
            {
                xmlReader.parse(new InputSource(bais));
            }
            catch (SAXException e)
            {
                // SAXParseException is a subclass of SAXException, so a parse error also lands
                // here; the test passes only if the wrapped exception comes from the count check.
                if (e.getException() instanceof DatastoreOperationFailedException)
                {
                    return;
                }
                else
                {
                    // Any other SAXException is rethrown to the outer catch and fails the test.
                    throw e;
                }
            }
            finally
            {
                bais.close();
            }
        }
        catch (Exception e)
        {
            fail();
        }

        // Getting here means the short row was accepted, which the test treats as a failure.
        fail();
    }
}

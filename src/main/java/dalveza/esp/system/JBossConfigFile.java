/*
 * Reads, queries and rewrites two JBoss XML configuration files with JDOM: the web container's
 * server.xml and jboss-service.xml. Type picks which file a path, load or write refers to. Callers
 * load a Document, select a single element by XPath, change it, and write it back with the same
 * Type. A separate line-by-line text replacement helper copies one file into another.
 */
package dalveza.esp.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class JBossConfigFile
{
    /**
     * Each constant maps to one file path in getConfigFilePath.
     */
    public static enum Type
    {
        SERVER,
        JBOSS_SERVICE
    }
    
    public static Document getServerConfigFileDocument() throws ConfigException 
    {
        return getConfigFileDocument(Type.SERVER);
    }
    
    public static Document getJBossServiceConfigFileDocument() throws ConfigException
    {
        return getConfigFileDocument(Type.JBOSS_SERVICE);
    }    
    
    /**
     * Expects exactly one Service element whose name is jboss.web; anything else ends in a
     * ConfigException.
     */
    public static Element selectServiceNodeFromServerXmlFile(Document doc) throws ConfigException 
    {
        return selectMbeanNodeFromJbossServiceXmlFile(doc, "/Server/Service[@name=\"jboss.web\"]");
    }
    
    public static void writeServerConfigFileXML(Document doc) throws ConfigException
    {
        writeConfigFileXml(Type.SERVER, doc);
    }
    
    public static void writeJBossServiceConfigFileXML(Document doc) throws ConfigException
    {
        writeConfigFileXml(Type.JBOSS_SERVICE, doc);
    }        
    
    /**
     * Despite the name, any XPath expression works. A result is returned only for exactly one
     * match. Zero matches, several matches, or a bad expression all throw a ConfigException; a bad
     * expression is also printed to stderr, because mbeans then stays null.
     */
    public static Element selectMbeanNodeFromJbossServiceXmlFile(Document doc, String xpathExpression) throws ConfigException 
    {
        List<Element> mbeans = null;
        try 
        {
            XPath xpath = XPath.newInstance(xpathExpression);
            mbeans = (List<Element>)xpath.selectNodes(doc);
        } 
        catch (JDOMException je) 
        {
            System.err.println("Internal error parsing server configuration file.: " + je);
        }
        if(mbeans != null && mbeans.size() == 1) 
        {
            Element mbean = mbeans.get(0);
            return mbean;
        }
        else {
            throw new ConfigException("Error parsing jboss configuration file.");
        }
    }    
       
    /**
     * FileNotFoundException is caught before IOException because it is the subclass; reversing the
     * order would not compile.
     */
    static Document getConfigFileDocument(Type type) throws ConfigException 
    {
        try 
        {
            FileInputStream fis = new FileInputStream(getConfigFilePath(type));
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(fis);
            fis.close();
            return doc;
        } 
        catch (FileNotFoundException fnfe) 
        {
            Object[] params = { new String(getConfigFilePath(type)) };
            throw new ConfigException(MessageFormat.format("Internal error opening server configuration file for output " +
                "(file \"{0}\" may be missing or not writable).", params), fnfe);
        } 
        catch (JDOMException je) 
        {
            throw new ConfigException("Internal error parsing server configuration file.", je);
        } 
        catch (IOException ioe) 
        {
            throw new ConfigException("Internal error accessing server configuration file.", ioe);
        }
    }
    
    /**
     * For example, a jboss.home of /opt/jboss with SERVER gives
     * /opt/jboss/server/default/deploy/jbossweb-tomcat55.sar/server.xml. With JBOSS_SERVICE it
     * gives /opt/jboss/server/default/conf/jboss-service.xml.
     */
    static String getConfigFilePath(Type type) throws ConfigException 
    {
        String jbossHome = null;
        try 
        {
            jbossHome = EspServerProperties.getJbossHome();
        } 
        catch (ConfigException ce) 
        {
            // The original exception is wrapped as the cause.
            throw new ConfigException(ce);
        }
        StringBuffer pathBuf = new StringBuffer();        
        switch(type) {
            case SERVER:
            {
                String tomcat = "jbossweb-tomcat55.sar";
                pathBuf.append(jbossHome);
                pathBuf.append(File.separator);
                pathBuf.append("server");
                pathBuf.append(File.separator);
                pathBuf.append("default");
                pathBuf.append(File.separator);
                pathBuf.append("deploy");
                pathBuf.append(File.separator);
                pathBuf.append(tomcat);
                pathBuf.append(File.separator);
                pathBuf.append("server.xml");
                break;
            }
            case JBOSS_SERVICE:
            {
                pathBuf.append(jbossHome);
                pathBuf.append(File.separator);
                pathBuf.append("server");
                pathBuf.append(File.separator);
                pathBuf.append("default");
                pathBuf.append(File.separator);
                pathBuf.append("conf");
                pathBuf.append(File.separator);
                pathBuf.append("jboss-service.xml");
                break;
            }
            // Neither enum constant reaches this branch. An empty buffer makes the method return
            // null instead of a path.
            default:
                pathBuf.setLength(0);
                break;
        }
        String path = null;
        if (pathBuf.length() > 0) 
        {
            path = pathBuf.toString();
        }
        return path;
    }
    
    /**
     * Replaces the whole file with the serialized document, using XMLOutputter's default raw
     * format, which keeps whitespace as it is in the tree.
     */
    static void writeConfigFileXml(Type type, Document doc) throws ConfigException 
    {
        String filePath = getConfigFilePath(type);
        try 
        {
            XMLOutputter xmlOut = new XMLOutputter();
            FileOutputStream fos = new FileOutputStream(filePath);
            xmlOut.output(doc, fos);
            fos.close();
        } 
        catch (FileNotFoundException fnfe) 
        {
            Object[] params = { filePath };
            throw new ConfigException(MessageFormat.format("Internal error opening server configuration file for output " +
                "(file \"{0}\" may be missing or not writable).", params), fnfe);
        } 
        catch (IOException ioe) 
        {
            throw new ConfigException("Internal error accessing server configuration file.", ioe);
        }
    }
    
    /**
     * Works line by line, so a match cannot span lines and out always ends with a line separator.
     * oldstring is a regular expression and newstring a replacement pattern. The out file is
     * truncated on opening, so in and out must be different files.
     */
    public static void replaceInFile(String oldstring, String newstring, File in, File out) throws ConfigException
    {
        try 
        {
            BufferedReader reader = new BufferedReader(new FileReader(in));
            PrintWriter writer = new PrintWriter(new FileWriter(out));
            String line = null;
            //while loop for replacing all lines in INFILE.
            while ((line = reader.readLine()) != null) 
            {
                line = line.replaceAll(oldstring,newstring);
                writer.println(line);
            }
            reader.close();
            writer.close();
        } 
        catch (IOException ioe) 
        {
            throw new ConfigException("ERROR: trying to replace string ", ioe);
        }
    }
}

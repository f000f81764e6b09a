package dalveza.esp.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reading of Mac OS X property lists in their XML form.
 */
public class MacPList
{
    /**
     * Parse a flat property list, a single &lt;dict&gt; of &lt;key&gt;s each followed by a
     * value element such as &lt;string&gt;:
     * <pre>
     *  &lt;plist version="1.0"&gt;
     *  &lt;dict&gt;
     *      &lt;key&gt;kMailAccountLocation&lt;/key&gt;
     *      &lt;string&gt;email_domain.com&lt;/string&gt;
     *  &lt;/dict&gt;
     *  &lt;/plist&gt;
     * </pre>
     *
     * @param xml - the property list XML
     * @return each key mapped to the text of its value element
     * @throws Exception if the XML cannot be parsed
     */
    public static Map<String, Object> parseFlatMacPListXML(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // the plist DOCTYPE names Apple's DTD by URL: do not fetch it
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element dict = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
            .getElementsByTagName("dict").item(0);

        Map<String, Object> map = new HashMap<String, Object>();
        String key = null;
        for (Node node = dict.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ("key".equals(node.getNodeName())) {
                key = node.getTextContent();
            } else if (key != null) {
                map.put(key, node.getTextContent());
                key = null;
            }
        }
        return map;
    }
}

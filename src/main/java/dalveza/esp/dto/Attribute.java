package dalveza.esp.dto;

import dalveza.esp.util.TextUtilities;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A named value: an attribute of an entity, a credential, an option or a query
 * condition. Two attributes are equal if their names and values are equal.
 */
public class Attribute extends DTO {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public Attribute() {
    }

    /**
     * @param name
     *            Name, may be null
     * @param value
     *            Value, may be null
     */
    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Copy constructor.
     * 
     * @param that
     *            Attribute to copy
     */
    public Attribute(Attribute that) {
        super(that);
        this.name = that.getName();
        this.value = that.getValue();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return toXML(0);
    }

    /**
     * Render this attribute as a single <code>attr</code> element, the value
     * being its (escaped) text.
     * 
     * @param numTabs
     *            number of tab characters to indent the element with
     * @return the XML text of the attribute
     */
    public String toXML(int numTabs) {
        StringBuffer sb = new StringBuffer();
        for (int tab = 0; tab < numTabs; tab++) {
            sb.append('\t');
        }

        sb.append("<attr");
        if (getName() != null) {
            sb.append(" defname=\"");
            sb.append(TextUtilities.encodeCommonXmlEscapes(getName()));
            sb.append("\"");
        }

        if (getValue() == null) {
            sb.append("/>\n");
        } else {
            sb.append(">");
            sb.append(TextUtilities.encodeCommonXmlEscapes(getValue()));
            sb.append("</attr>\n");
        }
        return sb.toString();
    }

    /**
     * Parse the attributes of an <code>attr-list</code> XML node, each of its
     * <code>attr</code> children being one attribute.
     * 
     * @param attrListNode
     *            the XML node whose "attr" children are parsed
     * @return the parsed attributes, or null if attrListNode is null
     */
    public static Collection<Attribute> listFromXMLNode(Node attrListNode) {
        if (null == attrListNode) {
            return null;
        }

        Collection<Attribute> attrs = new ArrayList<Attribute>();

        NodeList children = attrListNode.getChildNodes();
        if (null == children) {
            return attrs;
        }

        for (int index = 0; index < children.getLength(); index++) {
            Node attrNode = children.item(index);
            if ("attr".equals(attrNode.getNodeName())) {
                Attribute attr = new Attribute();
                NamedNodeMap xmlNodeAttrs = attrNode.getAttributes();
                Node defnameNode = (xmlNodeAttrs == null) ? null : xmlNodeAttrs.getNamedItem("defname");
                if (null != defnameNode) {
                    attr.setName(defnameNode.getNodeValue());
                }
                if (attrNode.hasChildNodes()) {
                    attr.setValue(attrNode.getTextContent());
                }
                attrs.add(attr);
            }
        }

        return attrs;
    }

    /**
     * Attributes are equal if both their names and their values are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Attribute)) {
            return false;
        }

        Attribute that = (Attribute) obj;
        return ((name == null) ? (that.name == null) : name.equals(that.name))
                && ((value == null) ? (that.value == null) : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        int result = 17;
        if (name != null) {
            result = 37 * result + name.hashCode();
        }
        if (value != null) {
            result = 37 * result + value.hashCode();
        }
        return result;
    }
}

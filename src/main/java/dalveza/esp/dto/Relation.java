package dalveza.esp.dto;

import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines a one-way relationship to exactly one target Entity.
 */
public class Relation extends DTO {

	private static final long serialVersionUID = 1L;

	private String name;
	private String targetEntityGuid;
	private String addedBy;
	private String dateAdded;
	private Entity sourceEntity;

	public Relation() {
	}

	/**
	 * The source entity reference is shared with the copied relation, not duplicated, so both
	 * copies point at the same Entity.
	 */
	public Relation(Relation that) {
		super(that);
		this.name = that.getName();
		this.sourceEntity = that.sourceEntity;
		this.targetEntityGuid = that.getTargetEntityGuid();
		this.addedBy = that.addedBy;
		this.dateAdded = that.dateAdded;
	}

	/**
	 * Name is validated before the GUID, and the source is attached in between, so a bad GUID
	 * still throws after the name and source are set.
	 */
	public Relation(String name, Entity sourceEntity, String targetEntityGuid) {
		setName(name);
		putSourceEntity(sourceEntity);
		setTargetEntityGuid(targetEntityGuid);
	}

	public Relation(String name, String targetEntityGuid) {
		setName(name);
		this.sourceEntity = null;
		setTargetEntityGuid(targetEntityGuid);
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Null is allowed and left as is; only non-null names longer than 255 characters are
		// rejected.
		if ((name != null) && (name.length() > 255)) {
			throw new IllegalArgumentException(
					"IllegalArgumentException: Relation's name field cannot be longer than 255");
		}

		this.name = name;
	}

	@XmlAttribute
	public String getTargetEntityGuid() {
		return targetEntityGuid;
	}

	public void setTargetEntityGuid(String targetEntityGuid)
			throws IllegalArgumentException {
		// Unlike the other setters, null is rejected here, and any non-null value must pass
		// UUID.isValidUUID.
		if ((targetEntityGuid == null) || !UUID.isValidUUID(targetEntityGuid)) {
			throw new IllegalArgumentException(
					"IllegalArgumentException: The GUID is either not "
							+ "valid or not in the proper format.");
		}
		this.targetEntityGuid = targetEntityGuid;
	}

	@XmlAttribute
	public String getAddedBy() {
		return addedBy;
	}

	public void setAddedBy(String addedBy) throws IllegalArgumentException {
		if ((addedBy != null) && (addedBy.length() > 255)) {
			throw new IllegalArgumentException(
					"IllegalArgumentException: Relation's addedBy field cannot be longer than 255");
		}
		this.addedBy = addedBy;
	}

	@XmlAttribute
	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) throws IllegalArgumentException {
		if ((dateAdded != null) && (dateAdded.length() > 255)) {
			throw new IllegalArgumentException(
					"IllegalArgumentException: Relation's dateAdded field cannot be longer than 255");
		}
		this.dateAdded = dateAdded;
	}

	public Entity sourceEntity() {
		return sourceEntity;
	}

	public void putSourceEntity(Entity sourceEntity) {
		this.sourceEntity = sourceEntity;
	}

	public String toString() {
		return toXML(0);
	}

	/**
	 * Render this relation as a single XML element.
	 * @param numTabs number of tab characters to indent the element with
	 * @return the XML text of the relation
	 */
	public String toXML(final int numTabs) {
		// A null name or target GUID omits that attribute, and the line always ends with a
		// newline. For example, numTabs 2 gives two tabs, then <relation defname="..."
		// to-entity="..."/> and a newline.
		StringBuffer sb = new StringBuffer();
		for (int tab = 0; tab < numTabs; tab++) {
			sb.append('\t');
		}

		sb.append("<relation");

		if (getName() != null) {
			sb.append(" defname=\"");
			sb.append(getName());
			sb.append("\"");
		}

		if (getTargetEntityGuid() != null) {
			sb.append(" to-entity=\"");
			sb.append(getTargetEntityGuid());
			sb.append("\"");
		}

		sb.append("/>\n");
		return sb.toString();
	}

	/**
	 * Parse a relation from XML representing a org.w3c.dom Node.
	 * @param relNode the XML node representing a relation
	 * @return a newly constructed relation
	 */
	public static Relation fromXMLNode( Node relNode ) {

		if( null == relNode ) {
			return null;
		}

		// Starts empty, so a node without attributes still yields a relation with null name and
		// target.
		Relation rel = new Relation();

		NamedNodeMap xmlNodeAttrs = relNode.getAttributes();
		if( xmlNodeAttrs != null ) {
			Node defnameNode = xmlNodeAttrs.getNamedItem( "defname" );
			if( null != defnameNode ) {
				rel.setName( defnameNode.getNodeValue() );
			}

			Node toEntityNode = xmlNodeAttrs.getNamedItem( "to-entity" );
			if( null != toEntityNode ) {
				// This goes through the validating setter, so a malformed to-entity value throws
				// IllegalArgumentException rather than returning a relation.
				rel.setTargetEntityGuid( toEntityNode.getNodeValue() );
			}
		}

		return rel;
	}

	/**
	 * Parse a list of relations from XML representing a list of org.w3c.dom
	 * Nodes, each representing one relation.
	 * @param relListNode the XML node whose "relation" children are parsed
	 * @return the parsed relations, or null if relListNode is null
	 */
	public static Collection<Relation> listFromXMLNode( Node relListNode ) {

		if( null == relListNode ) {
			return null;
		}

		Collection<Relation> rels = new ArrayList<Relation>();

		NodeList children = relListNode.getChildNodes();
		// No children gives an empty list, never null, once relListNode itself is non-null.
		if( null == children ) {
			return rels;
		}

		for( int index = 0; index < children.getLength(); index++ ) {
			Node relNode = children.item( index );
			// Only elements named "relation" are parsed; text, whitespace and other child nodes
			// are skipped.
			if( "relation".equals(relNode.getNodeName()) ) {
				Relation rel = fromXMLNode( relNode );
				if( null != rel ) {
					rels.add( rel );
				}
			}
		}

		return rels;
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails the instanceof test and returns false. Only name and target GUID
		// are compared; sourceEntity, addedBy and dateAdded are ignored.
		if (!(obj instanceof Relation)) {
			return false;
		}

		Relation that = (Relation) obj;

		// Match IFF all of the following fields are equal:
		String thisName = getName();
		String thatName = that.getName();
		if (thisName == null) {
			if (thatName != null)
				return false;
		} else if (!thisName.equals(thatName))
			return false;

		String thisTargetEntityGuid = getTargetEntityGuid();
		String thatTargetEntityGuid = that.getTargetEntityGuid();
		if (thisTargetEntityGuid == null) {
			if (thatTargetEntityGuid != null)
				return false;
		} else if (!thisTargetEntityGuid.equals(thatTargetEntityGuid))
			return false;

		return true;
	}

	/**
	 * Method to determine whether a given object is equivalent
	 * to this object.
	 */
	public boolean isEquivalentTo(Object that) {
		return this.equals(that);
	}

	@Override
	public int hashCode() {
		// This uses the same two fields as equals, skipping nulls, so equal relations always hash
		// alike.
		int result = 17;
		if (getName() != null) {
			result = 37 * result + getName().hashCode();
		}
		if (getTargetEntityGuid() != null) {
			result = 37 * result + getTargetEntityGuid().hashCode();
		}
		return result;
	}

}

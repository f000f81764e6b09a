package dalveza.esp.dto;

import dalveza.esp.db.exception.EntityVersionMismatchException;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DTO representing an Entity (or "object") in the ESP, like a user, asset,
 * group, or collection.
 * 
 * Each entity has a GUID which can be used as a reference to it, and a type
 * represented as a string.
 * 
 * Additionally, entities may have any number of relations to other entities
 * and any number of attributes. This class does not provide any inherent data
 * but is merely a data transfer object (DTO).
 */
public class Entity extends DTO {

	public final static String DEFAULT_ALL_ASSETS_GROUP_NAME = "55BD3AC3-CEC6-4635-B799-2B4C176392E1";

	protected String						GUID;
	protected String						entityDef;
	private EntityDef						entityDefObject;
	private Integer							version;
	private Collection<Attribute>			attributes;
	private Collection<Relation>			relations;
	private static final long				serialVersionUID	= -4131329851246130598L;

	/**
	 * Default constructor.
	 * 
	 * @see DTO#DTO()
	 */
	public Entity() {
		super();
	}

	/**
	 * Constructor providing the GUID and entity type.
	 * 
	 * @param guid
	 *            GUID
	 * @param entityDef
	 *            Entity def
	 */
	public Entity( String guid,
					String entityDef ) {
		setGUID( guid );
		setEntityDef( entityDef );
	}


	/**
	 * Copy constructor.
	 * 
	 * @param that
	 *            Entity to copy
	 */
	public Entity( Entity that ) {
		super( that );
		this.GUID = that.GUID;
		this.entityDef = that.getEntityDef();
		this.entityDefObject = that.getEntityDefObject();
		if ( that.version != null ) {
			this.version = new Integer( that.version.intValue() );
		}
		Collection<Attribute> thatsAttrs = that.getAttributesAsCollection();
		if ( thatsAttrs != null ) {
			for ( Attribute attr : thatsAttrs ) {
				addAttribute( new Attribute( attr ) );
			}
		}
		Collection<Relation> thatRelations = that.getRelationsAsCollection();
		if ( thatRelations != null ) {
			for ( Relation relation : thatRelations ) {
				addRelation( new Relation( relation ) );
			}
		}
	}

	/**
	 * Set the attributes associated with this entity. These will replace any or
	 * all attributes originally present.
	 * 
	 * @param attributes
	 *            Attributes
	 */
	public void setAttributes( Attribute attributes[] )
			throws IllegalArgumentException {
		// A null array leaves attributes null. An empty array leaves an empty set. Getters report
		// the first case as null.
		this.attributes = null;
		if ( attributes != null ) {
			addAttributes( Arrays.asList( attributes ) );
		}
	}


	public void addAttribute( Attribute attribute ) {
		// The set is created lazily, so a null collection means attributes were never set.
		// clearAttributes leaves an empty set instead.
		if ( attributes == null ) {
			attributes = new HashSet<Attribute>();
		}
		attributes.add( attribute );
	}


	public void setAttribute( Attribute attribute ) {
		if ( attributes == null ) {
			attributes = new HashSet<Attribute>();
		}
		// Removes every attribute with this name before adding, so afterwards exactly this
		// attribute carries the name.
		clearAttribute( attribute.getName() );
		addAttribute( attribute );
	}

	public void setAttributeValue( String attribute, String value ) {
		setAttribute( new Attribute( attribute, value ) );
	}

	/**
	 * Returns null when no attributes were ever set. Element order follows the HashSet and is
	 * unspecified.
	 */
	public Attribute[] getAttributes() {
		Attribute[] ret = null;
		if ( attributes != null ) {
			ret = attributes.toArray( new Attribute[] {} );
		}

		return ret;
	}

	/**
	 * Returns the live internal collection, or null. Changes made through it change this entity.
	 */
	public Collection<Attribute> getAttributesAsCollection() {
		return attributes;
	}

	public Attribute getAttribute( String attrName ) {
		Collection<Attribute> attributes = getAttributesAsCollection();
		if ( attributes != null ) {
			for ( Attribute attr : attributes ) {
				if ( ( attr.getName() != null ) && ( attr.getName().equals( attrName ) ) ) {
					return attr;
				}
			}
		}
		return null;
	}

	/**
	 * A missing attribute and an attribute with a null value both give "", so callers cannot tell
	 * them apart.
	 */
	public String getAttributeValueString( String attrName ) {
		Attribute attr = getAttribute( attrName );
		if ( ( attr != null ) && ( attr.getValue() != null ) ) {
			return attr.getValue();
		}

		return "";
	}

	/**
	 * Gets an attribute with a name and a non-null value. If the value is null,
	 * then any attribute with the given name and a non-null value is a match.
	 * 
	 * @param name
	 *            Name
	 * @param value
	 *            Value to match, or null for any value
	 * @return Attribute found; null otherwise
	 */
	public Attribute getAttribute( String name,
									Object value ) {
		if ( name == null ) {
			throw new IllegalArgumentException();
		}
		Collection<Attribute> attributes = getAttributesAsCollection();
		if ( attributes != null ) {
			for ( Attribute attr : attributes ) {
				if ( ( attr.getName() != null ) && ( attr.getName().equals( name ) ) && ( attr.getValue() != null )
						&& ( ( value == null ) || ( attr.getValue().equals( value ) ) ) ) {
					return attr;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the first attribute equal to the given one.
	 * 
	 * @param attribute
	 *            Attribute to get
	 * @return First attribute found; null otherwise
	 */
	public Attribute getAttribute( Attribute attribute ) {
		if ( attribute == null ) {
			throw new IllegalArgumentException();
		}
		Collection<Attribute> attributes = getAttributesAsCollection();
		if ( attributes != null ) {
			for ( Attribute attr : attributes ) {
				if ( attr.equals( attribute ) ) {
					return attr;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the relations from this entity to other entities.
	 * 
	 * @return The relations from this entity
	 */
	public Relation[] getRelations() {
		Relation[] ret = null;
		if ( relations != null ) {
			ret = relations.toArray( new Relation[] {} );
		}
		return ret;
	}

	public Collection<Relation> getRelationsAsCollection() {
		return relations;
	}

	public Collection<Relation> getRelationsByDefName( String strRelationDef ) {
		HashSet<Relation> foundRelations = new HashSet<Relation>();
		Relation[] relations = getRelations();
		if ( relations != null ) {
			for ( Relation rel : relations ) {
				if ( rel.getName().equals( strRelationDef ) ) {
					foundRelations.add( rel );
				}
			}
		}
		return foundRelations;

	}

	public boolean hasRelationToTarget( String relationDef,
										String targetGuid ) {
		boolean hasRelation = false;
		if ( relations != null ) {
			for ( Relation rel : relations ) {
				if ( ( rel.getName().equals( relationDef ) && ( rel.getTargetEntityGuid().equals( targetGuid ) ) ) ) {
					hasRelation = true;
					break;
				}
			}
		}
		return hasRelation;
	}
	
	public boolean hasRelationNamed( String relationDef ) {
		boolean hasRelation = false;
		if ( relations != null ) {
			for ( Relation rel : relations ) {
				// The scan continues after a match, but the result is the same as stopping at the
				// first one.
				if ( rel.getName().equals( relationDef ) ) {
					hasRelation = true;
				}
			}
		}
		return hasRelation;
	}
	public boolean hasAttribute( String attrDef ) {
		boolean hasAttribute = false;
		if ( attributes != null ) {
			for ( Attribute attr : attributes ) {
				if ( attr.getName().equals( attrDef ) ) {
					hasAttribute = true;
					break;
				}
			}
		}
		return hasAttribute;
	}
	public Collection<String> getRelationTargetGuidsByDefName( String strRelationDef ) {
		HashSet<String> foundTargets = new HashSet<String>();
		Relation[] relations = getRelations();
		if ( relations != null ) {
			for ( Relation rel : relations ) {
				if ( rel.getName().equals( strRelationDef ) ) {
					foundTargets.add( rel.getTargetEntityGuid() );
				}
			}
		}
		return foundTargets;

	}

	/**
	 * No match gives null and one match gives that relation. More than one match is an error, not
	 * an arbitrary choice.
	 */
	public Relation getSoleRelationByDefName( String strRelationDef ) {
		Collection<Relation> foundRelations = getRelationsByDefName( strRelationDef );
		if ( ( foundRelations == null ) || ( foundRelations.size() == 0 ) ) {
			return null;
		}
		else if ( foundRelations.size() > 1 ) {
			throw new IllegalArgumentException( "Entity " + GUID + " has more than one relation of type " + strRelationDef );
		}
		else {
			return foundRelations.iterator().next();
		}
	}

	public String getSoleRelationTargetGUID( String strRelationDef ) {
		Relation rel = getSoleRelationByDefName( strRelationDef );
		if ( rel != null ) {
			return rel.getTargetEntityGuid();
		}
		return null;
	}

	/**
	 * Sets the relations from this entity. Any and all previous relations are
	 * removed.
	 * 
	 * @param relations
	 *            The relations to set
	 */
	public void setRelations( Relation relations[] )
			throws IllegalArgumentException {

		this.relations = null;
		if ( relations != null ) {
			addRelations( Arrays.asList( relations ) );
		}
	}


	public void addRelation( Relation relation ) {
		if ( relations == null ) {
			relations = new HashSet<Relation>();
		}

		// Points the relation at this entity before storing it. Because the copy constructor goes
		// through this method, copied relations refer to the new entity and not the original.
		relation.putSourceEntity( this );

		relations.add( relation );
	}


	public void addAttributes( Collection<Attribute> attributes ) {
		if ( attributes == null ) {
			return;
		}
		if ( this.attributes == null ) {
			this.attributes = new HashSet<Attribute>();
		}
		this.attributes.addAll( attributes );
	}

	public void clearAttributes() {
		attributes = new HashSet<Attribute>();
	}

	public void clearAttributes( Collection<Attribute> attributes ) {
		if ( attributes == null ) {
			throw new IllegalArgumentException();
		}

		// Each attribute is checked and cleared in turn. If a later one is not found, the earlier
		// ones have already been removed when the exception is thrown. Clearing is by name, so
		// every value under that name goes, not just the given one.
		for ( Attribute attribute : attributes ) {
			if ( getAttribute( attribute.getName() ) == null ) {
				throw new IllegalArgumentException( "Attribute not found: " + attribute );
			}
			clearAttribute( attribute.getName() );
		}
	}

	public void clearAttribute( String name ) {
		Attribute attr;
		// Keeps looking up and removing until no attribute with this name is left, because the set
		// can hold several attributes with the same name. When attributes is null, getAttribute
		// returns null and the loop never runs.
		while ( ( attr = getAttribute( name ) ) != null ) {
			attributes.remove( attr );
		}
	}

	public void clearAttribute( String name,
								Object value ) {
		Attribute attr = getAttribute( name, value );
		if ( attr != null ) {
			attributes.remove( attr );
		}
	}

	public void addRelations( Collection<Relation> relations ) {
		if ( relations == null ) {
			return;
		}
		for ( Relation relation : relations ) {
			addRelation( relation );
		}
	}

	public Relation getRelation( Relation relation ) {
		if ( relation == null ) {
			throw new IllegalArgumentException();
		}
		Collection<Relation> relations = getRelationsAsCollection();
		if ( relations != null ) {
			for ( Relation posMatchRelation : relations ) {
				if ( posMatchRelation.equals( relation ) ) {
					return posMatchRelation;
				}
			}
		}
		return null;
	}

	public void clearRelations() {
		relations = new HashSet<Relation>();
	}

	public void clearRelations( Collection<Relation> relations ) {
		if ( relations == null ) {
			throw new IllegalArgumentException();
		}

		// Like clearAttributes, any relations removed before a missing one is found stay removed
		// when the exception is thrown.
		for ( Relation relation : relations ) {
			if ( getRelation( relation ) == null ) {
				throw new IllegalArgumentException( "Relation not found: " + relation );
			}
			removeRelation( relation );
		}
	}

	public void clearAttributesAndRelations() {
		clearAttributes();
		clearRelations();
	}

	/**
	 * Removes the given relation from the entity.
	 * 
	 * @param relation
	 *            Relation to remove
	 */
	public void removeRelation( Relation relation ) {
		if ( relation == null ) {
			throw new IllegalArgumentException();
		}
		if ( relations != null ) {
			relations.remove( relation );
		}
	}


	/**
	 * Removes relations with the given name from the entity.
	 * 
	 * @param relName
	 *            Name of the relation to remove
	 */
	public void removeRelationsWithName( String relName ) {
		if ( relName == null ) {
			throw new IllegalArgumentException();
		}
		if ( relations != null ) {
			Relation rel = null;
			// Removes through the iterator so the set can be changed while it is being walked.
			for ( Iterator<Relation> iter = relations.iterator(); iter.hasNext(); ) {
				rel = iter.next();
				if ( rel.getName().equals( relName ) ) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Gets the type for the entity.
	 * 
	 * @return Type of the entity
	 */

	@XmlAttribute
	public String getEntityDef() {
		// The name of the type object, when present, takes precedence over the stored type string.
		if ( ( entityDefObject != null ) && ( entityDefObject.getName() != null ) ) {
			return entityDefObject.getName();
		}
		return entityDef;
	}

	/**
	 * Sets the type for this entity.
	 * 
	 * @param entityDef
	 *            The entityDef to set
	 */
	public void setEntityDef( String entityDef ) {
		if ( entityDef != null ) {
			// Type names are limited to 255 characters. Null is accepted.
			if ( entityDef.length() > 255 ) {
				throw new IllegalArgumentException();
			}
		}
		this.entityDef = entityDef;
	}

	/**
	 * Gets the type object for the entity.
	 * 
	 * @return Type object of the entity
	 */
	@XmlTransient
	public EntityDef getEntityDefObject() {
		return entityDefObject;
	}

	/**
	 * Sets the type object for this entity. If no type name is set yet, it is
	 * taken from the type object.
	 * 
	 * @param entityDefObject
	 *            The entityDef object to set
	 */
	public void setEntityDefObject( EntityDef entityDefObject ) {
		// The object is assigned before the name check. If its name exceeds 255 characters,
		// setEntityDef throws with the object already stored.
		this.entityDefObject = entityDefObject;
		if ( ( this.entityDef == null ) && ( entityDefObject != null ) && ( entityDefObject.getName() != null ) ) {
			setEntityDef( entityDefObject.getName() );
		}
	}

	/**
	 * Gets the globally unique identifier (GUID) for the entity.
	 * 
	 * @return the GUID
	 */
	@XmlAttribute(required = false)
	public String getGUID() {
		return GUID;
	}

	/**
	 * Sets a globally unique identifier (GUID) for the entity.
	 * 
	 * @param guid
	 *            The GUID to set
	 * @throws IllegalArgumentException
	 *             Thrown if the GUID is not a valid GUID.
	 * @see UUID#isValidUUID(String)
	 */
	public void setGUID( String guid ) {
		// Every GUID assignment goes through this check, including the two-argument constructor
		// and entityFromXML.
		if ( UUID.isValidUUID( guid ) ) {
			GUID = guid;
		}
		else {
			throw new IllegalArgumentException( "IllegalArgumentException: The GUID is either not valid or not in the proper format." );
		}
	}

	/**
	 * Gets the version of the entity.
	 * 
	 * @return the version
	 */
	@XmlAttribute
	public Integer getVersion() {
		return version;
	}

	/**
	 * Sets the version of this entity. See {@link #getVersion()}.
	 * 
	 * @param version
	 *            the version to set
	 */
	public void setVersion( Integer version ) {
		this.version = version;
	}

	/**
	 * Returns whether or not the entity is a valid asset. If the entity has
	 * <code>esp.asset.rep</code> (asset representation) and
	 * <code>esp.asset.fuid</code> (physical ID) attributes, it's a valid asset.
	 * 
	 * @return asset
	 */
	public boolean isValidAsset() {
		// Only the presence of the two attributes counts; their values are not checked.
		return ( getAttribute( "esp.asset.rep" ) != null && getAttribute( "esp.asset.fuid" ) != null );
	}

	/**
	 * Checks the "staleness" of the client's version of the entity versus this
	 * one. If client version is -1, it will be interpreted as a wildcard and
	 * <code>EntityVersionMismatchException</code> will never be thrown.
	 * 
	 * @param clientVersion
	 *            the client's version of the entity
	 * @throws EntityVersionMismatchException
	 *             in case of version mismatch or a null client version
	 */
	public void checkVersion( Integer clientVersion )
			throws EntityVersionMismatchException {
		// A missing server version is treated as -1. For example, with no stored version a client
		// version of 5 fails, while a client version of -1 passes.
		int ourVersion = -1;
		if ( version != null ) {
			ourVersion = version.intValue();
		}

		// A client version of -1 is a wildcard that always passes. Any other non-null value must
		// equal ours exactly.
		if ( ( clientVersion != null ) && ( clientVersion.intValue() != -1 ) ) {
			if ( clientVersion.intValue() != ourVersion ) {
				throw new EntityVersionMismatchException();
			}
		}
		else {
			// A null client version is always rejected, even when this entity has no version.
			if ( clientVersion == null ) {
				throw new EntityVersionMismatchException();
			}
		}
	}

	/**
	 * Increments the version number by one. Throws an exception if version is
	 * null, negative or already the maximum value.
	 */
	public void bumpVersion() {
		if ( getVersion() == null ) {
			throw new NullPointerException( "Version is null" );
		}
		else if ( getVersion().intValue() < 0 ) {
			throw new ArithmeticException( "Version is negative." );
		}
		else if ( getVersion().intValue() == Integer.MAX_VALUE ) {
			throw new ArithmeticException( "Version is the maximum legal value." );
		}

		setVersion( new Integer( getVersion().intValue() + 1 ) );
	}

	@Override
	public String toString() {
		return toXML( 0 );
	}

	/**
	 * Indentation is numTabs tabs for the entity element, one more for the list elements, and two
	 * more for each attribute or relation. With numTabs 0, attributes start two tabs in. Empty or
	 * null collections produce no list element.
	 */
	public String toXML( int numTabs ) {
		StringBuffer sb = new StringBuffer();

		for ( int n = 0; n < numTabs; n++ ) {
			sb.append( '\t' );
		}

		sb.append( "<entity" );
		if ( getEntityDef() != null ) {
			sb.append( " defname=\"" );
			sb.append( getEntityDef() );
			sb.append( "\"" );
		}

		if ( getGUID() != null ) {
			sb.append( " guid=\"" );
			sb.append( getGUID() );
			sb.append( "\"" );
		}

		if ( getVersion() != null ) {
			sb.append( " version=\"" );
			sb.append( getVersion() );
			sb.append( "\"" );
		}
		sb.append( ">\n" );

		Collection<Attribute> attrs = getAttributesAsCollection();
		if ( ( attrs != null ) && ( attrs.size() > 0 ) ) {
			for ( int n = 0; n < numTabs + 1; n++ ) {
				sb.append( '\t' );
			}
			sb.append( "<attr-list>\n" );
			for ( Iterator iter = attrs.iterator(); iter.hasNext(); ) {
				Attribute attr = (Attribute)iter.next();
				sb.append( attr.toXML( numTabs + 2 ) );
			}
			for ( int n = 0; n < numTabs + 1; n++ ) {
				sb.append( '\t' );
			}
			sb.append( "</attr-list>\n" );
		}

		Collection<Relation> relations = getRelationsAsCollection();
		if ( ( relations != null ) && ( relations.size() > 0 ) ) {
			for ( int n = 0; n < numTabs + 1; n++ ) {
				sb.append( '\t' );
			}
			sb.append( "<relation-list>\n" );
			for ( Iterator iter = relations.iterator(); iter.hasNext(); ) {
				Relation rel = (Relation)iter.next();
				sb.append( rel.toXML( numTabs + 2 ) );
			}
			for ( int n = 0; n < numTabs + 1; n++ ) {
				sb.append( '\t' );
			}
			sb.append( "</relation-list>\n" );
		}

		for ( int n = 0; n < numTabs; n++ ) {
			sb.append( '\t' );
		}
		sb.append( "</entity>\n" );

		return sb.toString();
	}

	/**
	 * Entities are written at indent 1, inside the list element. A null collection produces an
	 * empty entity-list.
	 */
	public static String entityCollectionToXML( Collection<Entity> ents ) {
		StringBuffer sb = new StringBuffer();

		sb.append( "<entity-list>\n" );

		if ( ents != null ) {
			for ( Iterator<Entity> iter = ents.iterator(); iter.hasNext(); ) {
				Entity ent = iter.next();
				sb.append( ent.toXML( 1 ) );
			}
		}

		sb.append( "</entity-list>\n" );

		return sb.toString();
	}

	/**
	 * Extract an Entity object from the given XML <entity> node.
	 * 
	 * @param entNode
	 *            XML entity node
	 * @return The entity, or null if the node is null
	 */
	public static Entity entityFromXML( Node entNode ) {
		if ( null == entNode ) {
			return ( null );
		}

		Entity ent = new Entity();

		// Check for the attributes (defname, version, guid)
		NamedNodeMap xmlAttrs = entNode.getAttributes();
		if ( xmlAttrs != null ) {
			Node defnameNode = xmlAttrs.getNamedItem( "defname" );
			if ( defnameNode != null ) {
				ent.setEntityDef( defnameNode.getNodeValue() );
			}

			Node versionNode = xmlAttrs.getNamedItem( "version" );
			if ( versionNode != null ) {
				// Integer.valueOf throws NumberFormatException when the version text is not an
				// integer.
				ent.setVersion( Integer.valueOf( versionNode.getNodeValue() ) );
			}

			Node guidNode = xmlAttrs.getNamedItem( "guid" );
			if ( guidNode != null ) {
				// An invalid guid attribute makes setGUID throw, so parsing stops with an
				// exception and does not return a partial entity.
				ent.setGUID( guidNode.getNodeValue() );
			}
		}

		// Now check out the children nodes
		NodeList entChildNodes = entNode.getChildNodes();
		if ( null == entChildNodes ) {
			return ( ent );
		}

		Collection<Attribute> attrs;
		Collection<Relation> rels;
		Node child;
		// Only attr-list and relation-list children are read. Text and other nodes, such as
		// whitespace between elements, are skipped.
		for ( int childIndex = 0; childIndex < entChildNodes.getLength(); ++childIndex ) {
			child = entChildNodes.item( childIndex );
			if ( child == null ) {
				continue;
			}

			if ( "attr-list".equals( child.getNodeName() ) ) {
				attrs = Attribute.listFromXMLNode( child );
				if ( attrs != null ) {
					ent.addAttributes( attrs );
				}
			}
			else if ( "relation-list".equals( child.getNodeName() ) ) {
				rels = Relation.listFromXMLNode( child );
				if ( null != rels ) {
					ent.addRelations( rels );
				}
			}
			// else: unknown node type, skip.
		}

		return ( ent );
	}

	/**
	 * A null node gives null. Otherwise the result is a list, possibly empty, that holds only the
	 * children named entity.
	 */
	public static Collection<Entity> entityListFromXml( Node entListNode ) {
		Collection<Entity> ents = null;

		if ( null == entListNode ) {
			return ( ents );
		}

		ents = new ArrayList<Entity>();

		NodeList children = entListNode.getChildNodes();
		if ( null == children ) {
			return ( ents );
		}

		Node childNode;
		Entity ent;
		for ( int index = 0; index < children.getLength(); ++index ) {
			childNode = children.item( index );
			if ( ( childNode == null ) || ( !"entity".equals( childNode.getNodeName() ) ) ) {
				continue;
			}

			ent = entityFromXML( childNode );
			if ( null != ent ) {
				ents.add( ent );
			}
		}
		return ( ents );
	}

	/**
	 * Compares this entity to another using its GUID.
	 * 
	 * @see DTO#equals(Object)
	 */
	@Override
	public boolean equals( Object obj ) {

		// identical references implies equivalence
		if ( this == obj ) {
			return true;
		}

		// unless it's an Entity, obviously it's not equal
		if ( !( obj instanceof Entity ) ) {
			return false;
		}

		Entity that = (Entity)obj;

		// guids are not case sensitive
		String thisGuid = this.getGUID();
		String thatGuid = that.getGUID();

		if ( thisGuid == null ) {
			return ( thatGuid == null );
		}
		else if ( thatGuid == null ) {
			return false;
		}
		else {
			// GUIDs match regardless of letter case, so two entities whose GUIDs differ only in
			// case are equal; hashCode lowercases the GUID to keep that contract.
			return thisGuid.equalsIgnoreCase( thatGuid );
		}
	}

	/**
	 * Generates a suitable hash code based only on the GUID.
	 * 
	 * @see dalveza.esp.dto.DTO#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = 17; // Default prime

		if ( GUID != null ) {
			// Locale.ROOT keeps the lowercasing independent of the default locale, so equal GUIDs
			// always hash alike. An entity with no GUID hashes to 17, and all GUID-less entities
			// are equal to each other.
			result = 37 * result + this.getGUID().toLowerCase( java.util.Locale.ROOT ).hashCode();
		}

		return result;
	}

	/**
	 * Checks whether two entities are equal by GUID and have the same version.
	 * A null version only matches a null version.
	 * 
	 * @param entity
	 *            Entity to compare to
	 * @return <code>true</code> if equivalent, <code>false</code> otherwise
	 */
	public boolean isEquivalentTo( Entity entity ) {
		if ( entity == null ) {
			throw new IllegalArgumentException();
		}
		if ( !equals( entity ) ) {
			return false;
		}

		// Both sides must have no version, or both must have equal versions. GUID equality is
		// required first.
		if ( entity.version == null ) {
			if ( this.version != null ) {
				return false;
			}
		}
		else if ( ( entity.version == null ) || ( !( entity.version.equals( this.version ) ) ) ) {
			return false;
		}

		return true;
	}
}

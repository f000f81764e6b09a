/*
 * Group is a serializable value object for a workgroup that converts to and from an esp Entity
 * whose definition is "font.workgroup". createEntityFromGroup writes each non-null field as an
 * attribute under a fixed key, and writes the default role as a relation; createGroupFromEntity
 * reads the same keys and relation name back into a new Group. The two converters must use
 * matching key strings, or a field stops surviving a round trip. toString goes through
 * createEntityFromGroup, so it shows the entity form rather than the raw fields.
 */
package dalveza.font.user;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

/**
 *
 * A small group representation that can be converted to and
 * from an esp entity.
 *
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 769729810451470246L;
	
	private String uuid;
	private Integer version;
	private String name;
	private String defaultRoleGuid;
	private String notes;
	private String creationDate;
	private String lastModifiedDate;
	private String createdBy;
	private String modifiedBy;
	private Integer type;

	/**
	 * With nillable and required both true, JAXB always emits each of these elements, marking a
	 * null value as nil instead of leaving the element out.
	 */
	@XmlElement ( nillable = true, required = true )
	public String getCreatedBy() { return createdBy; }
	public void setCreatedBy( String createdBy )
		{ this.createdBy = createdBy; }

	@XmlElement ( nillable = true, required = true )
	public String getModifiedBy() { return modifiedBy; }
	public void setModifiedBy( String modifiedBy )
		{ this.modifiedBy = modifiedBy; }
	
	@XmlElement ( nillable = true, required = true )
	public String getName() { return name; }
	public void setName( String name )
		{ this.name = name; }

	@XmlElement ( nillable = true, required = true )
	public String getNotes() { return notes; }
	public void setNotes( String notes ) { this.notes = notes; }
	
	@XmlElement ( nillable = true, required = true )
	public String getUuid() { return uuid; }
	public void setUuid (String uuid ) { this.uuid = uuid; }

	@XmlElement ( nillable = true, required = true )
	public Integer getVersion() { return version; }
	public void setVersion( Integer version ) 
		{ this.version = version; }

	@XmlElement ( nillable = true, required = true )
	public String getCreationDate() { return creationDate; }
	public void setCreationDate( String creationDate )
		{ this.creationDate = creationDate; }

	@XmlElement ( nillable = true, required = true )
	public String getLastModifiedDate() { return lastModifiedDate; }
	public void setLastModifiedDate( String lastModifiedDate )
		{ this.lastModifiedDate = lastModifiedDate; }

	@XmlElement ( nillable = true, required = true )
	public String getDefaultRoleGuid() { return defaultRoleGuid; }
	public void setDefaultRoleGuid( String defaultRoleGuid ) 
		{ this.defaultRoleGuid = defaultRoleGuid; }

	@XmlElement ( nillable = true, required = true )
	public Integer getType() { return type; }
	public void setType( Integer type ) 
		{ this.type = type; }

	/**
	 *
	 * Translate a value object into an esp data model instance.
	 *
	 * @param group - the group to be converted.
	 * @return the esp representation of the group, null
	 *         if the group is also null.
	 *
	 */
	public static Entity createEntityFromGroup( Group group ) {
		// A null group gives a null entity, so callers must check the result before using it.
		if ( group == null )
			return null;

		Entity groupEntity = new Entity();
		groupEntity.setEntityDef( "font.workgroup" );

		if ( group.getUuid() != null )
			groupEntity.setGUID( group.getUuid() );

		// Both null and -1 leave the entity version unset; for example, version 5 is copied, while
		// -1 is skipped exactly like null.
		if ( group.getVersion() != null && group.getVersion() != -1 )
			groupEntity.setVersion( group.getVersion() );

		// Each string field becomes an attribute only when it is non-null, so an absent attribute
		// reads back as null in createGroupFromEntity.
		if ( group.getName() != null ) 
			groupEntity.addAttribute( new Attribute(
					"esp.group.name", group.getName() ) );

		if ( group.getCreatedBy() != null ) 
			groupEntity.addAttribute( new Attribute (
					"font.workgroup.createdBy", group.getCreatedBy() ) );

		if ( group.getCreationDate() != null ) 
			groupEntity.addAttribute( new Attribute ( 
					"font.workgroup.creationDate", group.getCreationDate() ) );

		if ( group.getModifiedBy() != null ) 
			groupEntity.addAttribute( new Attribute (
					"font.workgroup.modifiedBy", group.getModifiedBy() ) );

		if ( group.getLastModifiedDate() != null ) 
			groupEntity.addAttribute( new Attribute (
					"font.workgroup.modificationDate", group.getLastModifiedDate() ) );

		if ( group.getNotes() != null ) 
			groupEntity.addAttribute( new Attribute (
					"font.workgroup.notes", group.getNotes() ) );

		// The type attribute is always written, and a null type is stored as "3", so a group with
		// no type comes back from a round trip with type 3.
		if ( group.getType() == null )
			groupEntity.addAttribute( new Attribute (
					"font.workgroup.type", new Integer( 3 ).toString() ) );
		else 
			groupEntity.addAttribute( new Attribute (
					"font.workgroup.type", group.getType().toString() ) );

		// The new entity is the relation's source and the role guid is its target, which is the
		// getTargetEntityGuid value createGroupFromEntity reads back.
		if ( group.getDefaultRoleGuid() != null ) 
			groupEntity.addRelation( new Relation( 
					"font.workgroup.defaultRole", groupEntity, group.getDefaultRoleGuid() ) );

		return groupEntity;

	}

	/**
	 *
	 * Translate an esp data model object into a group.
	 *
	 * @param ent The esp entity to convert.
	 * @return a group representation.
	 *
	 */
	public static Group createGroupFromEntity ( Entity ent ) {
		if ( ent == null )
			return null;
		
		Group group = new Group();
		Attribute attr = null;
		
		if ( ent.getGUID() != null ) 
			group.setUuid( ent.getGUID() );
		
		// An entity with no version leaves the group version null, and createEntityFromGroup then
		// omits it again.
		if ( ent.getVersion() != null )
			group.setVersion( ent.getVersion() );
		
		attr = ent.getAttribute( "esp.group.name" );
		if ( attr != null )
			group.setName( attr.getValue() );

		attr = ent.getAttribute( "font.workgroup.createdBy" );
		if ( attr != null )
			group.setCreatedBy( attr.getValue() );

		attr = ent.getAttribute( "font.workgroup.creationDate" );
		if ( attr != null )
			group.setCreationDate( attr.getValue() );

		attr = ent.getAttribute( "font.workgroup.modifiedBy" );
		if ( attr != null )
			group.setModifiedBy( attr.getValue() );

		attr = ent.getAttribute( "font.workgroup.modificationDate" );
		if ( attr != null )
			group.setLastModifiedDate( attr.getValue() );

		attr = ent.getAttribute( "font.workgroup.notes" );
		if ( attr != null )
			group.setNotes( attr.getValue() );

		// The stored value is parsed with new Integer, so a value that is not a decimal integer,
		// or is null, throws NumberFormatException instead of being skipped.
		attr = ent.getAttribute( "font.workgroup.type" );
		if ( attr != null ) 
			group.setType( new Integer( attr.getValue() ) );
		
		// The default role is set only when exactly one such relation exists; with zero or several
		// relations it stays null.
		Collection<Relation> relations = ent.getRelationsByDefName( "font.workgroup.defaultRole" );
		if ( relations.size() == 1 )
			group.setDefaultRoleGuid( ((Relation[]) relations.toArray( 
						new Relation[0] ) )[0].getTargetEntityGuid() );

		return group;
	}


	@Override
	public String toString() {
		// A new Entity is built on every call, and this works because the group is never null
		// here.
		return createEntityFromGroup( this ).toString();
	}

}

package dalveza.esp.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Equality and hash code use only the name, so two EntityDefs with the same name are
 * interchangeable in sets and maps even if their domains or defs differ.
 */
public class EntityDef extends DTO {
    private static final long serialVersionUID = 1L;

    /**
     * Name of this entity, e.g. Asset.
     */
    private String name;

    /**
     * Domain that this entity belongs to.
     */
    private Domain domain;

    /**
     * Possibly null, possibly empty.
     */
    protected Collection<AttributeDef> attributeDefs;
    
    /**
     * Possibly null, possibly empty.
     */
    protected Collection<RelationDef> relationDefs;
    
    /**
     * Non-null, possibly empty.
     */
    private Set<AttributeDef> inheritedAttributeDefs = new HashSet<>();
    /**
     * Becomes true on the first addInheritedAttributeDefs call and is never reset; from then on,
     * getAttributeDefsAsCollection returns a merged copy instead of the live attributeDefs field.
     */
    private boolean hasLookedUpInheritedAttributeDefs = false;

    /**
     * Non-null, possibly empty.
     */
    private Set<RelationDef> inheritedRelationDefs = new HashSet<>();
    /**
     * Plays the same role for relations as hasLookedUpInheritedAttributeDefs does for attributes.
     */
    private boolean hasLookedUpInheritedRelationDefs = false;
    
    /**
     * Name of the parent EntityDef, if any. Can be null.
     */
    private String parentDef;

    /**
     * Is this EntityDef a canonical 'Groups' EntityDef? (i.e. does it
     * currently represent the canonical Groups entity in the metamodel)
     */
    private boolean canonicalGroupsEntity;
    
    /**
     * Is this EntityDef a canonical 'Permissions' EntityDef? (i.e. does
     * it currently represent the canonical Permissions entity in the metamodel)
     */
    private boolean canonicalPermissionsEntity;
    
    /**
     * Is this EntityDef a canonical 'Roles' EntityDef? (i.e. does
     * it currently represent the canonical Roles entity in the metamodel)
     */
    private boolean canonicalRolesEntity;
    
    /**
     * Is this EntityDef a canonical 'Users' EntityDef? (i.e. does
     * it currently represent the canonical Users entity in the metamodel)
     */
    private boolean canonicalUsersEntity;
     
    /**
     * Add changes are captured in this entity
     */
    @XmlTransient
    private boolean addChangesEntity;

    /**
     * Delete changes are captured in this entity
     */
    @XmlTransient
    private boolean deleteChangesEntity;
    

    /**
     * Constructs a new EntityDef instance.
     */
    public EntityDef() {}

    /**
     * Copy constructor
     */
    public EntityDef(EntityDef that)
    {
        super(that);
        name = that.getName();
        domain = that.getDomain();
        parentDef = that.getParentDef();
        canonicalGroupsEntity = that.canonicalGroupsEntity;
        canonicalPermissionsEntity = that.canonicalPermissionsEntity;
        canonicalUsersEntity = that.canonicalUsersEntity;
        canonicalRolesEntity = that.canonicalRolesEntity;
        addChangesEntity = that.addChangesEntity;
        deleteChangesEntity = that.deleteChangesEntity;
        
        // This reads through the merging getter, so inherited defs already looked up on the source
        // are copied here as direct defs. The copy's lookup flags stay false.
        Collection<AttributeDef> thatsAttrDefs = that.getAttributeDefsAsCollection(); 
        if (thatsAttrDefs != null) {
                        
            for (AttributeDef attrDef : thatsAttrDefs) {
                // Each def is copied and stored in a HashSet, so defs the set sees as equal
                // collapse to one.
                this.addAttributeDef(new AttributeDef(attrDef));
            }
        }  
        
        Collection<RelationDef> thatRelationDefs = that.getRelationDefsAsCollection(); 
        if (thatRelationDefs != null) {
                        
            for (RelationDef relationDef : thatRelationDefs) {
                this.addRelationDef(new RelationDef(relationDef));
            }
        }
    }

        /**
         * Returns an array of all the AttributeDef instances that describe the
         * attributes specified by this instance of EntityDef.
         * @return an array of AttributeDef instances, or null if no attributes are
         *          defined
         */
        public AttributeDef[] getAttributeDefs() {
                // The result is null, not an empty array, when there are no defs.
                Collection<AttributeDef> attrDefs = getAttributeDefsAsCollection();
                AttributeDef[] ads;
                if (null != attrDefs && !attrDefs.isEmpty()) {
                        ads = (AttributeDef[]) attrDefs.toArray(new AttributeDef[0]);
                } else {
                        ads = null;
                }
                return ads;
        }

        /**
         * Returns a collection of all AttributeDef instances that describe the
         * attributes specified by this instance of EntityDef.
         * @return a collection of AttributeDef instances, possibly null
         */
        public Collection<AttributeDef> getAttributeDefsAsCollection() {
                // Once the flag is set, a new HashSet is built on every call, even if it ends up
                // empty. Changes to the returned set never reach this entity. Inherited defs go in
                // first, and HashSet.add keeps the existing element, so when an inherited def and
                // a direct def are equal, the inherited instance wins.
                if (hasLookedUpInheritedAttributeDefs) {
                        Set<AttributeDef> attrDefs = new HashSet<AttributeDef>();
                        if (null != inheritedAttributeDefs) {
                                attrDefs.addAll(inheritedAttributeDefs);
                        }
                        if (null != attributeDefs) {
                                attrDefs.addAll(attributeDefs);
                        }
                        return attrDefs;
                }
                // Before any inherited lookup, this returns the live field, which may be null. If
                // it came from setAttributeDefs, it is a List and may hold duplicates.
                return attributeDefs;
        }

        /**
         * Returns the AttributeDef instance for the specified attribute.
         * @param name Name of the attribute to locate.
         * @return the AttributeDef instance that represents the specified
         *      attribute, or null if no such attribute is defined on this EntityDef
         */
        public AttributeDef getAttributeDef(String name) {
                if (name == null) {
                        throw new IllegalArgumentException();
                }

                Collection<AttributeDef> attrDefs = getAttributeDefsAsCollection();
                if (attrDefs != null && !attrDefs.isEmpty()) {
                        // A HashSet iterates in no fixed order, so if several defs share a name,
                        // which one is returned is unspecified.
                        for (AttributeDef ad : attrDefs) {
                                if (name.equals(ad.getName())) {
                                        return ad;
                                }
                        }
                }
                return null;
        }

        /**
         * Sets all of the AttributeDef instances to associate with this EntityDef.
         * @param attrDefs the array of attribute definitions to associate
         */
        public void setAttributeDefs(AttributeDef[] attrDefs) {
                // A null array throws NullPointerException here. The field becomes an ArrayList,
                // so later adds can create duplicates instead of collapsing them.
                attributeDefs = new ArrayList<AttributeDef>(Arrays.asList(attrDefs));
        }

        /**
         * Adds a single attribute to the set of AttributeDefs that this EntityDef
         * includes.
         * @param attributeDef the AttributeDef instance to add
         */
        public void addAttributeDef(AttributeDef attributeDef) {
                // The field is created lazily as a HashSet, unless setAttributeDefs has already
                // installed a list.
                if(attributeDefs == null) {
                        attributeDefs = new HashSet<AttributeDef>();
                }
                attributeDefs.add(attributeDef);
        }
        
        /**
         * Adds a collection of attributes to the set of AttributeDefs that this EntityDef
         * includes.
         * @param attributeDefs the collection of AttributeDef instances to add
         */
        public void addAttributeDefs(Collection<AttributeDef> attributeDefs) {
                if (attributeDefs == null) {
                        return;
                }
                // A null collection is ignored rather than rejected.
                for (AttributeDef ed : attributeDefs) {
                        addAttributeDef(ed);
                }
        }

        /**
         * Adds a collection of attributes to the set of AttributeDefs that are
         * directly inherited by this EntityDef
         * @param attributeDefs
         */
    public void addInheritedAttributeDefs(
            Collection<AttributeDef> attributeDefs) {
        // The flag below is set even for a null or empty argument. This marks the lookup as done,
        // so the getter returns an empty set instead of null.
        if (null != attributeDefs && !attributeDefs.isEmpty()) {
            inheritedAttributeDefs.addAll(attributeDefs);
        }
        hasLookedUpInheritedAttributeDefs = true;
    }
        
        /**
         * Returns the AttributeDef for the specified name.
         * @param name the name for which to retrieve the corresponding
         *      AttributeDef
         * @return the AttributeDef, or null if the AttributeDef is not found
         */
        public AttributeDef getAttributeDefForName(String name) {
                if (name == null) {
                        throw new IllegalArgumentException();
                }

                Collection<AttributeDef> attrDefs = getAttributeDefsAsCollection();
                if (attrDefs != null && !attrDefs.isEmpty()) {
                        for (AttributeDef ad : attrDefs) {
                                // Unlike getAttributeDef, this calls equals on each def's own
                                // name, so every def reached here must have a non-null name.
                                if (ad.getName().equals(name)) {
                                        return ad;
                                }
                        }
                }
                return null;

        }

        /**
         * Removes all AttributeDefs from this EntityDef
         */
        public void removeAllAttributeDefs() {
                // Only direct defs are cleared. Inherited defs, and the flag that merges them in,
                // remain.
                if(attributeDefs != null)
                        attributeDefs.clear();
        }

        /**
         * Returns an array of all the RelationDef instances that describe the
         * relationships from this instance of EntityDef.
         * @return an array of RelationDef instances, or null if no relationships are
         *          defined
         */
        public RelationDef[] getRelationDefs() {
                // The result is null, not an empty array, when there are no relations.
                Collection<RelationDef> relDefs = getRelationDefsAsCollection();
                RelationDef[] rds;
                if (null != relDefs && !relDefs.isEmpty()) {
                        rds = (RelationDef[]) relDefs.toArray(new RelationDef[0]);
                } else {
                        rds = null;
                }
                return rds;
        }

    /**
     * Adds a collection of relations to the set of RelationDefs that are
     * directly inherited by this EntityDef.
     * 
     * @param relationDefs
     */
    public void addInheritedRelationDefs(Collection<RelationDef> relationDefs) {
        // The flag is set even for a null or empty argument, so the getter afterwards returns a
        // non-null set.
        if (null != relationDefs && !relationDefs.isEmpty()) {
            inheritedRelationDefs.addAll(relationDefs);
        }
        hasLookedUpInheritedRelationDefs = true;
    }
        
        /**
         * Returns a collection of all the RelationDef instances that describe the
         * relationships from this instance of EntityDef.
         * @return a collection of RelationDef instances, possibly null
         */
        public Collection<RelationDef> getRelationDefsAsCollection() {
                // This builds a fresh merged set on every call. Inherited relations are added
                // first, so among equal relations the inherited instance is kept.
                if (hasLookedUpInheritedRelationDefs) {
                        Set<RelationDef> relDefs = new HashSet<RelationDef>();
                        if (null != inheritedRelationDefs) {
                                relDefs.addAll(inheritedRelationDefs);
                        }
                        if (null != relationDefs) {
                                relDefs.addAll(relationDefs);
                        }
                        return relDefs;
                }
                // Before any inherited lookup, this returns the live field, which may be null.
                return relationDefs;
        }

        /**
         * Returns the RelationDef instance equal to the specified one.
         * @param relationDef RelationDef instance to find
         * @return the RelationDef instance found in this EntityDef, or null
         */
        public RelationDef getRelationDef(RelationDef relationDef) {
                if (relationDef == null) {
                       throw new IllegalArgumentException();
                }
                Collection<RelationDef> relDefs = getRelationDefsAsCollection();
                if (relDefs != null && !relDefs.isEmpty()) {
                        for (RelationDef rd : relDefs) {
                                // Matching uses RelationDef.equals, so the returned instance can
                                // differ from the argument.
                                if (rd.equals(relationDef)) {
                                        return rd;
                                }
                        }
                }
                return null;
        }

        /**
         * Returns the first relation whose name and target name both match; the order is
         * unspecified when the collection is a HashSet. Each RelationDef must have a non-null
         * relation name and target name.
         */
        public RelationDef getRelationDef(String relName, String targetEntityDefName) {
            if (relName == null || targetEntityDefName == null) {
                throw new IllegalArgumentException();
            }

            Collection<RelationDef> relDefs = getRelationDefsAsCollection();
            if (relDefs != null && !relDefs.isEmpty()) {
                    for (RelationDef rd : relDefs) {
                            if (rd.getRelationName().equals(relName) && rd.getTargetEntityDefName().equals(targetEntityDefName)) {
                                    return rd;
                            }
                    }
            }
            return null;
        }
        
        /**
         * Returns the RelationDef for the specified entity.
         * @param entityDef the entity for which to retrieve the corresponding
         *      RelationDef
         * @return the RelationDef, or null if the RelationDef is not found
         */
        public RelationDef getRelationDefForEntityDef(String entityDef) {
                if (entityDef == null) {
                        throw new IllegalArgumentException();
                }

                Collection<RelationDef> relDefs = getRelationDefsAsCollection();
                if (relDefs != null && !relDefs.isEmpty()) {
                        for (RelationDef rd : relDefs) {
                                // Only the first relation to the target is returned, even if
                                // several relations point at the same entity.
                                if (rd.getTargetEntityDefName().equals(entityDef)) {
                                        return rd;
                                }
                        }
                }
                return null;

        }

        /**
         * Returns the RelationDef for the specified name.
         * @param name the name for which to retrieve the corresponding
         *      RelationDef
         * @return the RelationDef, or null if the RelationDef is not found
         */
        public RelationDef getRelationDefForName(String name) {
                if (name == null) {
                        throw new IllegalArgumentException();
                }

                Collection<RelationDef> relDefs = getRelationDefsAsCollection();
                if (relDefs != null && !relDefs.isEmpty()) {
                        for (RelationDef rd : relDefs) {
                                // Each RelationDef must have a non-null relation name.
                                if (rd.getRelationName().equals(name)) {
                                        return rd;
                                }
                        }
                }
                return null;

        }

        /**
         * Sets all of the RelationDef instances to associate with this EntityDef.
         * @param relationDefs the array of relationship definitions to
         *      associate
         */
        public void setRelationDefs(RelationDef[] relationDefs) {
                // A null array throws NullPointerException here. The field becomes an ArrayList,
                // so duplicates are kept.
                this.relationDefs = new ArrayList<RelationDef>(Arrays.asList(relationDefs));
        }

        /**
         * Adds a single relation to the set of RelationDefs that this EntityDef
         * includes.
         * @param relationDef the RelationDef instance to add
         */
        public void addRelationDef(RelationDef relationDef) {
                if(relationDefs == null) {
                        relationDefs = new HashSet<RelationDef>();
                }
                relationDefs.add(relationDef);
        }
        
        /**
         * Only direct relations can be removed; an inherited relation stays visible through the
         * getters.
         */
        public void removeRelationDef(RelationDef relationDef) {
                if(relationDefs != null) {
                        relationDefs.remove(relationDef);
                }
        }
        /**
         * Removes all RelationDefs from this EntityDef
         */
        public void removeAllRelationDefs() {
                // Inherited relations are not cleared.
                if(relationDefs != null)
                        relationDefs.clear();
        }

        /**
         * Adds a collection of relations to the set of RelationDefs that this
         * EntityDef includes.
         * 
         * @param relationDefs
         */
        public void addRelationDefs(Collection<RelationDef> relationDefs) {
                if (relationDefs == null) {
                        return;
                }
                for (RelationDef ed : relationDefs) {
                        addRelationDef(ed);
                }
        }

    /**
     * Written as an XML attribute by JAXB.
     */
    @XmlAttribute
    public String getName() {
        return name;
    }

    /**
     * Changing the name of an EntityDef already held in a hash-based collection breaks lookups
     * there, because the hash code derives from the name.
     */
    public void setName(String name) {

        // Null is accepted, and names of up to 255 characters pass.
        if(name != null && name.length() > 255) {
            throw new IllegalArgumentException();
        }
        this.name = name;
    }

    @XmlTransient
    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    @XmlAttribute
    public String getParentDef() {
        return parentDef;
    }

    public void setParentDef(String parentDef) {
        // Null is accepted, with the same 255-character limit as the name.
        if(parentDef != null && parentDef.length() > 255) {
            throw new IllegalArgumentException();
        }
        this.parentDef = parentDef;
    }
    
    public void setCanonicalGroupsEntity(boolean canonicalGroupsEntity) {
        this.canonicalGroupsEntity = canonicalGroupsEntity;
    }

    @XmlAttribute
    public boolean isCanonicalGroupsEntity() {
        return canonicalGroupsEntity;
    }
    
    public void setCanonicalPermissionsEntity(boolean canonicalPermissionsEntity) {
        this.canonicalPermissionsEntity = canonicalPermissionsEntity;
    }

    @XmlAttribute
    public boolean isCanonicalPermissionsEntity() {
        return canonicalPermissionsEntity;
    }
    
    public void setCanonicalRolesEntity(boolean canonicalRolesEntity) {
        this.canonicalRolesEntity = canonicalRolesEntity;
    }

    @XmlAttribute
    public boolean isCanonicalRolesEntity() {
        return canonicalRolesEntity;
    }
    
    public void setCanonicalUsersEntity(boolean canonicalUsersEntity) {
        this.canonicalUsersEntity = canonicalUsersEntity;
    }

    @XmlAttribute
    public boolean isCanonicalUsersEntity() {
        return canonicalUsersEntity;
    }

    public void setAddChangesEntity(boolean addChangesEntity) {
        this.addChangesEntity = addChangesEntity;
    }
    public void setDeleteChangesEntity(boolean deleteChangesEntity) {
        this.deleteChangesEntity = deleteChangesEntity;
    }

    /**
     * These flags are transient for JAXB and are copied only by the copy constructor.
     */
    @XmlTransient
    public boolean isAddChangesEntity() {
        return addChangesEntity;
    }
    @XmlTransient
    public boolean isDeleteChangesEntity() {
        return deleteChangesEntity;
    }

    @Override
    public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("EntityDef Name=");
            sb.append(this.getName());
            sb.append(", parentDef=");
            sb.append(this.getParentDef());

            // Only direct attribute and relation defs are printed. Inherited defs do not appear
            // even after lookup.
            if (attributeDefs != null) {
                    sb.append(", ");
                    Iterator<AttributeDef> iter = attributeDefs.iterator();
                    while (iter.hasNext()) {
                            AttributeDef attrDef = iter.next();
                            sb.append("\n");
                            sb.append("\t\t");
                            sb.append(attrDef.toString());
                            if (iter.hasNext()) {
                                    sb.append(", ");
                            }
                    }
            }

            if (relationDefs != null) {
                    sb.append(", ");
                    Iterator<RelationDef> iter = relationDefs.iterator();
                    while (iter.hasNext()) {
                            RelationDef relationDef = iter.next();
                            sb.append("\n");
                            sb.append("\t\t");
                            sb.append(relationDef.toString());
                            if (iter.hasNext()) {
                                    sb.append(", ");
                            }
                    }
            }

            sb.append("");
            return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EntityDef)) {
            return false;
        }

        EntityDef that = (EntityDef) obj;
        String thisName = this.getName();
        String thatName = that.getName();
        // Two nameless EntityDefs are equal to each other.
        if (thisName == null) {
            return thatName == null;
        } else {
            if (thatName == null) {
                return false;
            } else {
                return thisName.equals(thatName);
            }
        }
    }

    /**
     * Equivalent here means equal, that is, the names match.
     */
    public boolean isEquivalentTo(Object that) {
        return this.equals(that);
    }

    /**
     * Returns a hash code based on the name.
     */
    @Override
    public int hashCode() {
        // For a non-null name the hash is 37 * 17 = 629 plus the name's hash code, with int
        // overflow wrapping. A null name hashes to 17.
        int result = 17;
        if (this.getName() != null) {
            result = 37 * result + this.getName().hashCode();
        }
        return result;
    }

}

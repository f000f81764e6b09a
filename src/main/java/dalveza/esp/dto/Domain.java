package dalveza.esp.dto;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A domain: a named, versioned group of entity definitions, e.g. "esp.core".
 */
public class Domain extends DTO {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer version;

    /**
     * The entity definitions of this domain (the Hibernate collection
     * <code>entityDefs</code>, accessed through this field). Possibly null.
     */
    private Set<EntityDef> entityDefs;

    public Domain() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * @return the entity definitions of this domain, or null if there are none
     */
    public EntityDef[] getEntityDefs() {
        if ((entityDefs == null) || entityDefs.isEmpty()) {
            return null;
        }
        return entityDefs.toArray(new EntityDef[0]);
    }

    /**
     * Replaces the entity definitions of this domain.
     * 
     * @param entityDefs
     *            the entity definitions, possibly null
     */
    public void setEntityDefs(EntityDef[] entityDefs) {
        this.entityDefs = (entityDefs == null) ? null : new HashSet<EntityDef>(Arrays.asList(entityDefs));
    }

    /**
     * @return the entity definitions of this domain, possibly null
     */
    public Collection<EntityDef> getEntityDefsAsCollection() {
        return entityDefs;
    }

    /**
     * Adds an entity definition to this domain; adding it again has no effect.
     * 
     * @param entityDef
     *            the entity definition to add
     */
    public void addEntityDef(EntityDef entityDef) {
        if (entityDefs == null) {
            entityDefs = new HashSet<EntityDef>();
        }
        entityDefs.add(entityDef);
    }

    /**
     * Domains are equal if their names are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Domain)) {
            return false;
        }
        String thatName = ((Domain) obj).getName();
        return (name == null) ? (thatName == null) : name.equals(thatName);
    }

    /**
     * Returns a hash code based on the name.
     */
    @Override
    public int hashCode() {
        return (name == null) ? 17 : name.hashCode();
    }
}

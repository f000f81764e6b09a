package dalveza.esp.dto;

import dalveza.esp.util.ISO8601;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

/**
 * An entry of the changes feed: an entity (GUID, def name and version) was
 * changed in the way named by the change type ("ADD", "DEL", "MOD", "MOD ATTR",
 * "MOD REL", ...). The change number is the primary key.
 */
public class Change extends DTO {

    private static final long serialVersionUID = 1L;

    private Integer changeNumber;
    private String changeType;
    private String entityDefName;
    private String entityGuid;
    private Integer entityVersion;
    private Date changeDate;

    public Change() {
    }

    /**
     * Copy constructor.
     * 
     * @param that
     *            Change to copy
     */
    public Change(Change that) {
        super(that);
        this.changeNumber = that.changeNumber;
        this.changeType = that.changeType;
        this.entityDefName = that.entityDefName;
        this.entityGuid = that.entityGuid;
        this.entityVersion = that.entityVersion;
        this.changeDate = that.changeDate;
    }

    /**
     * A change of the given type to the given entity, taking its GUID, def name
     * and version.
     * 
     * @param entity
     *            the changed entity
     * @param changeType
     *            the change type
     */
    public Change(Entity entity, String changeType) {
        this.changeType = changeType;
        this.entityDefName = entity.getEntityDef();
        this.entityGuid = entity.getGUID();
        this.entityVersion = entity.getVersion();
    }

    /**
     * The primary key is the change number.
     */
    @Override
    public Long getPrimaryKey() {
        return (changeNumber == null) ? null : Long.valueOf(changeNumber.longValue());
    }

    @Override
    public void setPrimaryKey(Long primaryKey) {
        this.changeNumber = (primaryKey == null) ? null : Integer.valueOf(primaryKey.intValue());
    }

    public Integer getChangeNumber() {
        return changeNumber;
    }

    public void setChangeNumber(Integer changeNumber) {
        this.changeNumber = changeNumber;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getEntityDefName() {
        return entityDefName;
    }

    public void setEntityDefName(String entityDefName) {
        this.entityDefName = entityDefName;
    }

    public String getEntityGuid() {
        return entityGuid;
    }

    public void setEntityGuid(String entityGuid) {
        this.entityGuid = entityGuid;
    }

    public Integer getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Integer entityVersion) {
        this.entityVersion = entityVersion;
    }

    @XmlTransient
    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    /**
     * @return the change date in ISO 8601 form, or null
     */
    public String getChangeDateString() {
        return (changeDate == null) ? null : ISO8601.dateToString(changeDate);
    }

    /**
     * @param changeDateString
     *            the change date in ISO 8601 form; null or empty for none
     */
    public void setChangeDateString(String changeDateString) {
        if ((changeDateString == null) || (changeDateString.length() == 0)) {
            this.changeDate = null;
        } else {
            this.changeDate = ISO8601.stringToDate(changeDateString);
        }
    }

    /**
     * Changes are equal if all their fields are equal (the dates to the
     * millisecond).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Change)) {
            return false;
        }

        Change that = (Change) obj;
        return Objects.equals(changeNumber, that.changeNumber) && Objects.equals(changeType, that.changeType)
                && Objects.equals(entityDefName, that.entityDefName) && Objects.equals(entityGuid, that.entityGuid)
                && Objects.equals(entityVersion, that.entityVersion)
                && Objects.equals(getChangeDateString(), that.getChangeDateString());
    }

    /**
     * Returns a hash code based on the change number.
     */
    @Override
    public int hashCode() {
        return (changeNumber == null) ? 17 : changeNumber.hashCode();
    }
}

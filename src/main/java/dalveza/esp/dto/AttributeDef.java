/*
 * Describes one attribute of an entity: its name, its value type, and its required, read-only and
 * unique flags, plus a link to the owning EntityDef. Only setName and setValueType validate; the
 * minimal constructor goes through them, while the no-arg and copy constructors do not. JAXB
 * annotations expose the name, the type and the flags as XML attributes and keep the EntityDef
 * link out of XML. equals and hashCode use the same five fields and ignore the EntityDef link, so
 * definitions owned by different entities can compare equal.
 */
package dalveza.esp.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class AttributeDef extends DTO {

	private static final long serialVersionUID = 1L;

	// Value types

	public static final String BLOB_VALUE_TYPE = "blob";
	/**
	 * These six strings, starting with blob above, are the only non-null values validateValueType
	 * accepts.
	 */
	public static final String BOOLEAN_VALUE_TYPE = "boolean";
	public static final String FLOAT_VALUE_TYPE = "float";
	public static final String INTEGER_VALUE_TYPE = "integer";
	public static final String STRING_VALUE_TYPE = "string";
	public static final String TIMESTAMP_VALUE_TYPE = "timestamp";

	// Instance variables

	private String name;
	/**
	 * Owning entity; left out of XML and out of equals and hashCode.
	 */
	private EntityDef entityDef;
	private String valueType;
	private boolean required;
	private boolean readOnly;
	private boolean unique;

	/**
	 * Null Object Constructor
	 */
	public AttributeDef() {
	}

	/**
	 * Minimal Constructor
	 */
	public AttributeDef(String name, String valueType, boolean required, boolean readOnly, boolean unique) {

		setName(name);
		// No owner until setEntityDef is called.
		entityDef = null;
		setValueType(valueType);
		this.readOnly = readOnly;
		this.required = required;
		this.unique = unique;

	}

	/**
	 * Copy Constructor
	 */
	public AttributeDef(AttributeDef that) {

		// Fields are assigned directly, bypassing the setName and setValueType checks, and the
		// EntityDef reference is shared with the source rather than cloned.
		super(that);
		this.name = that.getName();
		this.entityDef = that.getEntityDef();
		this.valueType = that.getValueType();
		this.required = that.getRequired();
		this.readOnly = that.getReadOnly();
		this.unique = that.getUnique();

	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Names longer than 255 characters are rejected with an IllegalArgumentException that has
		// no message; null is accepted.
		if (name != null && name.length() > 255) {
			throw new IllegalArgumentException();
		}
		this.name = name;
	}

	@XmlTransient
	public EntityDef getEntityDef() {
		return entityDef;
	}

	public void setEntityDef(EntityDef entityDef) {
		this.entityDef = entityDef;
	}

	@XmlAttribute
	public boolean isRequired() {
		return required;
	}

	/**
	 * Alias of isRequired; getReadOnly and getUnique follow the same pattern, so both getter
	 * styles report the same field.
	 */
	@XmlAttribute
	public boolean getRequired() {
		return isRequired();
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	@XmlAttribute
	public boolean getReadOnly() {
		return isReadOnly();
	}

	@XmlAttribute
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	@XmlAttribute
	public boolean getUnique() {
		return isUnique();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@XmlAttribute
	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {

		// Validation runs before assignment, so an invalid type throws and leaves the previous
		// value in place.
		validateValueType(valueType);
		this.valueType = valueType;

	}

	/**
	 * Produces, for example, "AttributeDef Name=id, Type=integer, Required=true, ReadOnly=false,
	 * Unique=true".
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("AttributeDef Name=");
		sb.append(this.getName());
		sb.append(", Type=");
		sb.append(this.getValueType());
		sb.append(", Required=");
		sb.append(this.isRequired());
		sb.append(", ReadOnly=");
		sb.append(this.isReadOnly());
		sb.append(", Unique=");
		sb.append(this.isUnique());
		sb.append("");
		return sb.toString();

	}

	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (!(obj instanceof AttributeDef)) {
			return false;
		}

		AttributeDef that = (AttributeDef) obj;

		// Names are compared null-safely: two nulls match, but null against non-null does not;
		// value types below follow the same rule.
		String thisName = this.getName();
		String thatName = that.getName();
		if (thisName == null) {
			if (thatName != null) {
				return false;
			}
		} else if (!thisName.equals(thatName)) {
			return false;
		}

		String thisValueType = this.getValueType();
		String thatValueType = that.getValueType();
		if (thisValueType == null) {
			if (thatValueType != null) {
				return false;
			}
		} else if (!thisValueType.equals(thatValueType)) {
			return false;
		}
		
		// The three flags must also match exactly, so two definitions differing only in readOnly
		// are unequal.
		if (this.getReadOnly() != that.getReadOnly()) {
			return false;
		}

		if (this.getRequired() != that.getRequired()) {
			return false;
		}

		if (this.getUnique() != that.getUnique()) {
			return false;
		}

		return true;
	}

	/**
	 * equals() currently means isEquivalentTo().
	 *
	 * @see Object#equals(Object)
	 */
	public boolean isEquivalentTo(Object that) {
		return this.equals(that);
	}

	public int hashCode() {

		// A null name or value type is skipped rather than mixed in as zero; Boolean hashes are
		// 1231 for true and 1237 for false. With everything null or false: 17, then
		// 37*17+1237=1866, then 70279, then 2601560.
		int result = 17;
		if (this.getName() != null) {
			result = 37 * result + this.getName().hashCode();
		}
		if (this.getValueType() != null) {
			result = 37 * result + this.getValueType().hashCode();
		}
		result = 37 * result + new Boolean(this.getRequired()).hashCode();
		result = 37 * result + new Boolean(this.getReadOnly()).hashCode();
		result = 37 * result + new Boolean(this.getUnique()).hashCode();
		return result;
	}

	public static void validateValueType(String valueType) {

		// Null passes, because the final valueType != null term makes the whole condition false.
		// Matching uses case-sensitive String.equals, so "Integer" is rejected.
		if (!BLOB_VALUE_TYPE.equals(valueType)
				&& !BOOLEAN_VALUE_TYPE.equals(valueType)
				&& !FLOAT_VALUE_TYPE.equals(valueType)
				&& !INTEGER_VALUE_TYPE.equals(valueType)
				&& !STRING_VALUE_TYPE.equals(valueType)
				&& !TIMESTAMP_VALUE_TYPE.equals(valueType)
				&& valueType != null) {

			throw new IllegalArgumentException(
					"valueType must be one of: blob, boolean, float, integer, string, timestamp, or null.");

		}

	}

}

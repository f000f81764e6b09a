/*
 * Describes one relation from a source EntityDef to a target EntityDef, with a name, target name,
 * degree on each side and several boolean options. The target can be held both as a plain name and
 * as a linked EntityDef; getTargetEntityDefName prefers the linked object's name, and equals and
 * hashCode use that resolved name. Setters check name length and degree values, while the
 * constructors set most fields directly.
 */
package dalveza.esp.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Defines a one-way relationship from the source EntityDef to a target EntityDef.
 */

public class RelationDef extends DTO {

	private static final long serialVersionUID = 1L;

	private String relationName;
	private EntityDef sourceEntityDef;
	private String targetEntityDefName;
	private EntityDef targetEntityDef;
	private boolean required;
	/**
	 * Both degrees start as many, so objects built with the no-arg or two-argument constructor
	 * keep that default until a setter changes it.
	 */
	private String sourceDegree = DEGREE_MANY;
	private String targetDegree = DEGREE_MANY;
	private boolean changeSource;
	private boolean changeTarget;
	private boolean trackAuditData;
	private boolean isPermissionSet;

	/*
	 * Constants that the relation degrees can have: 1 or *.
	 */
	public final static String DEGREE_ONE = "1";
	public final static String DEGREE_MANY = "*";

	/**
	 * Only the name passes through a setter, so its 255-character limit applies; the degree
	 * strings are stored as given, without the checks in setSourceDegree and setTargetDegree.
	 */
	public RelationDef(String relationName, String targetName,
			boolean required, boolean changeSource, boolean changeTarget,
			boolean isPermissionSet, boolean trackAuditData,
			String sourceDegree, String targetDegree) {

		setRelationName(relationName);
		this.targetEntityDefName = targetName;
		this.required = required;
		this.changeSource = changeSource;
		this.changeTarget = changeTarget;
		this.isPermissionSet = isPermissionSet;
		this.sourceDegree = sourceDegree;
		this.targetDegree = targetDegree;
		this.trackAuditData = trackAuditData;
	}

	public RelationDef() {
	}

	/**
	 * The source and target EntityDef links are not carried over, so the copy resolves its target
	 * through the stored name alone.
	 */
	public RelationDef(RelationDef that) {
		super(that);
		this.relationName = that.relationName;
		this.targetEntityDefName = that.targetEntityDefName;
		this.required = that.required;
		this.sourceDegree = that.sourceDegree;
		this.targetDegree = that.targetDegree;
		this.isPermissionSet = that.isPermissionSet;
		this.changeSource = that.changeSource;
		this.changeTarget = that.changeTarget;
		this.trackAuditData = that.trackAuditData;
	}

	/**
	 * A name over 255 characters throws here with no message; both degrees keep their many
	 * default.
	 */
	public RelationDef(String relationName, String targetEntityDefName) {
		if ((relationName != null) && (relationName.length() > 255))
			throw new IllegalArgumentException();

		this.relationName = relationName;
		this.targetEntityDefName = targetEntityDefName;
	}

	public void setRelationName(String relationName) {
		if ((relationName != null) && (relationName.length() > 255)) {
			throw new IllegalArgumentException(
					"IllegalArgumentException: RelationDef's name field cannot be longer than 255");
		}

		this.relationName = relationName;
	}

	public void setTargetEntityDefName(String targetEntityDefName) {
		this.targetEntityDefName = targetEntityDefName;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * Accepts "1", "*" or null; any other value, such as "2", throws and leaves the old degree in
	 * place.
	 */
	public void setSourceDegree(String sourceDegree) {
		if (!DEGREE_ONE.equals(sourceDegree)
				&& !DEGREE_MANY.equals(sourceDegree) && sourceDegree != null) {
			throw new IllegalArgumentException(
					"IllegalArgumentException: sourceDegree must be one of: 1 or *");
		}

		this.sourceDegree = sourceDegree;
	}

	/**
	 * Unlike setSourceDegree, null is rejected here, because neither constant equals null and the
	 * check then throws.
	 */
	public void setTargetDegree(String targetDegree) {
		if (!DEGREE_ONE.equals(targetDegree)
				&& !DEGREE_MANY.equals(targetDegree)) {
			throw new IllegalArgumentException(
					"IllegalArgumentException: targetDegree must be one of: 1 or *");
		}
		this.targetDegree = targetDegree;
	}

	public void setIsPermissionSet(boolean isPermissionSet) {
		this.isPermissionSet = isPermissionSet;
	}

	public void setChangeSource(boolean changeSource) {
		this.changeSource = changeSource;
	}

	public void setChangeTarget(boolean changeTarget) {
		this.changeTarget = changeTarget;
	}

	public void setTrackAuditData(boolean trackAuditData) {
		this.trackAuditData = trackAuditData;
	}

	@XmlAttribute
	public String getRelationName() {
		return relationName;
	}


	@XmlAttribute
	public String getTargetEntityDefName() {
		// A linked EntityDef with a non-null name wins over the stored name. If the link exists
		// but its name is null, the stored name is returned.
		if (this.getTargetEntityDef() != null && this.getTargetEntityDef().getName() != null) {
			return this.getTargetEntityDef().getName();
		}
		return targetEntityDefName;
	}

	/**
	 * Return the source EntityDef
	 */
	@XmlTransient
	public EntityDef getSourceEntityDef() {
		return this.sourceEntityDef;
	}

	/**
	 * Put the source EntityDef 
	 */
	public void setSourceEntityDef(EntityDef sourceEntityDef) {
		this.sourceEntityDef = sourceEntityDef;
	}

	/**
	 * Return the target EntityDef
	 */
	@XmlTransient
	public EntityDef getTargetEntityDef() {
		return this.targetEntityDef;
	}

	/**
	 * Store the target EntityDef
	 */
	public void setTargetEntityDef(EntityDef targetEntityDef) {
		// Expects a non-null EntityDef, since its name is read at once to keep the stored target
		// name in step with the link.
		this.targetEntityDef = targetEntityDef;
		this.setTargetEntityDefName(targetEntityDef.getName());
	}

	@XmlAttribute
	public String getSourceDegree() {
		return sourceDegree;
	}

	@XmlAttribute
	public String getTargetDegree() {
		return targetDegree;
	}

	@XmlAttribute
	public boolean getChangeSource() {
		return changeSource;
	}

	@XmlAttribute
	public boolean getChangeTarget() {
		return changeTarget;
	}

	@XmlAttribute
	public boolean getTrackAuditData() {
		return trackAuditData;
	}

	/**
	 * Returns the same flag as isIsPermissionSet, but without the XmlAttribute annotation.
	 */
	public boolean getIsPermissionSet() {
		return isPermissionSet;
	}

	@XmlAttribute
	public boolean isChangeSource() {
		return changeSource;
	}

	@XmlAttribute
	public boolean isChangeTarget() {
		return changeTarget;
	}

	@XmlAttribute
	public boolean isRequired() {
		return required;
	}

	@XmlAttribute
	public boolean isIsPermissionSet() {
		return isPermissionSet;
	}

	/**
	 * Leaves out the permission-set flag and both EntityDef links.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RelationDef Name=");
		sb.append(this.getRelationName());
		sb.append(", target=");
		sb.append(this.getTargetEntityDefName());
		sb.append(", required=");
		sb.append(this.isRequired());
		sb.append(", sourceDegree=");
		sb.append(this.getSourceDegree());
		sb.append(", targetDegree=");
		sb.append(this.getTargetDegree());
		sb.append(", changeSource=");
		sb.append(this.getChangeSource());
		sb.append(", changeTarget=");
		sb.append(this.getChangeTarget());
		sb.append(", trackAuditData=");
		sb.append(this.getTrackAuditData());
		return sb.toString();
	}

	/**
	 * Two definitions match when their names and resolved target names match, with null equal only
	 * to null. Degrees, flags and the source link are ignored.
	 */
	@Override
	public boolean equals(Object obj){
		if (!(obj instanceof RelationDef)) {
			return false;
		}

		RelationDef that = (RelationDef) obj;

		// Match IFF all of the following fields are equal:
		String thisRelationName = this.getRelationName();
		String thatRelationName = that.getRelationName();
		if (thisRelationName == null) {
			if (thatRelationName != null)
				return false;
		} else if (!thisRelationName.equals(thatRelationName)) {
			return false;
		}

		// Resolved through the getter, so a definition with a linked target can equal one that
		// holds only the same name as a string.
		String thisTargetEntityDefName = this.getTargetEntityDefName();
		String thatTargetEntityDefName = that.getTargetEntityDefName();
		if (thisTargetEntityDefName == null) {
			if (thatTargetEntityDefName != null)
				return false;
		} else if (!thisTargetEntityDefName.equals(thatTargetEntityDefName))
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

	/**
	 * Hashes the same two values equals compares, so equal objects give equal hashes. With both
	 * values null the result stays 17; with only a name, it is 37 * 17 plus the name's hash.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		if (this.getRelationName() != null) {
			result = 37 * result + this.getRelationName().hashCode();
		}
		if (this.getTargetEntityDefName() != null) {
			result = 37 * result + this.getTargetEntityDefName().hashCode();
		}
		return result;
	}

}

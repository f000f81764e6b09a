package dalveza.font.manager;

import dalveza.esp.db.exception.EntityVersionMismatchException;
import dalveza.esp.db.exception.IllegalSetException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.util.UUID;

import java.util.Collection;

/**
 * Validation delegate for set entities.
 * 
 */
public class SetValidationDelegate {

	/**
	 * Validate that the set array is not null or empty.
	 * 
	 * @param sets Array of sets to be validated.
	 * @throws IllegalSetException
	 */
	public void validateSetsNotNull(Entity[] sets) throws IllegalSetException {
		if(sets == null || sets.length < 1) {
			throw new IllegalSetException("Set list cannot be null or empty");
		}
	}

	/**
	 * Validate that the set is not null.
	 * 
	 * @param set Set to be validated.
	 * @throws IllegalSetException
	 */
	public void validateSetNotNull(Entity set) throws IllegalSetException {
		if(set == null ) {
			throw new IllegalSetException("Set cannot be null");
		}
	}

	/**
	 * Validate that the set guid is not null and is a valid UUID.
	 * 
	 * @param set Set to be validated.
	 * @throws IllegalSetException
	 */
	public void validateSetGuid(Entity set) throws IllegalSetException {
		// The null check comes first, so isValidUUID is never given a null GUID.
		if(set.getGUID() == null || !UUID.isValidUUID(set.getGUID())) {
			throw new IllegalSetException("Set Guid cannot be null or invalid");
		}
	}

	/**
	 * Validate that the set entity def is font.set or font.smartSet.
	 * 
	 * @param set Set to be validated.
	 * @throws IllegalSetException
	 */
	public void validateSetEntDef(Entity set) throws IllegalSetException {
		// Only the exact, case-sensitive values font.set or font.smartSet pass.
		if(set.getEntityDef() == null || (!set.getEntityDef().equals("font.set") && 
				!set.getEntityDef().equals("font.smartSet"))) {
			throw new IllegalSetException("font.set.type" + " must be one of " + "font.set" + 
					" or " + "font.smartSet");
		}
	}



	/**
	 * Validate that the set has a valid type attribute.
	 * 
	 * @param set Set to be validated.
	 * @throws IllegalSetException
	 */
	public void validateSetType(Entity set) throws IllegalSetException {
		Attribute setTypeAttr = set.getAttribute("font.set.type");
		if(setTypeAttr == null ) {
			throw new IllegalSetException("font.set.type" + " is a required attribute");
		}
		validateSetTypeEx(setTypeAttr);
	}

	private void validateSetTypeEx(Attribute setTypeAttr) throws IllegalSetException {
		String setType = setTypeAttr.getValue();
		// The type must be exactly the string "0" or "1". Surrounding spaces are not trimmed and
		// fail.
		if(setType == null || (!setType.equals("0") && 
				!setType.equals("1"))) {
			throw new IllegalSetException("font.set.type" + " must be one of " + 
					"0" + " or " + "1");
		}
	}


	/**
	 * Validate that the set has a valid type and/or perm active attribute.
	 * 
	 * @param set Set to be validated.
	 * @throws IllegalSetException
	 */
	public void validateSetTypeAndPermActive(Entity set) throws IllegalSetException {
		Attribute setTypeAttr = set.getAttribute("font.set.type");
		Attribute setPermActiveAttr = set.getAttribute("font.set.isPermActive");
		// At least one of the two attributes must be present. Each one present is validated, and
		// an absent one is not.
		if(setTypeAttr == null && setPermActiveAttr == null) {
			throw new IllegalSetException("font.set.type" + "and/or" + 
					"font.set.isPermActive" + " are required attributes");
		}
		if(setTypeAttr != null) validateSetTypeEx(setTypeAttr);
		if(setPermActiveAttr != null) validateSetPermActiveEx(setPermActiveAttr);
	}

	/**
	 * Validate that the set version is not null.
	 * 
	 * @param set Set to be validated.
	 * @throws IllegalSetException
	 */
	public void validateSetVersion(Entity set) throws IllegalSetException {
		if(set.getVersion() == null ) {
			throw new IllegalSetException("Set version field cannot be null");
		}
	}

	public void validateSetNotSmart(Entity set) throws IllegalSetException {
		if(set.getEntityDef() == null) {
			throw new IllegalSetException("Set entity def cannot be null");
		}
		if(set.getEntityDef().equals("font.smartSet")) {
			throw new IllegalSetException("Cannot move or copy smart sets to another set");
		}
	}

	public void validateSetName(Entity set) throws IllegalSetException {
		Attribute setNameAttr = set.getAttribute("font.set.name");
		if(setNameAttr == null) {
			throw new IllegalSetException("font.set.name" + " is a required attribute");
		}
		String setName = setNameAttr.getValue();
		// A name made only of whitespace is rejected here by trimming.
		if(setName == null || setName.trim().equals("")) {
			throw new IllegalSetException("font.set.name" + " must be non-null and not empty");
		}
	}

	public void validateRequiredAttribute(Entity set, String attrName) throws IllegalSetException {
		Attribute name = set.getAttribute(attrName);
		// An empty value fails, but a whitespace-only value passes, because nothing is trimmed.
		if(name == null || name.getValue() == null || name.getValue().equals("")) {
			throw new IllegalSetException(attrName + " is a required attribute");
		}
	}

	public void validateRequiredSingleRelation(Entity set, String relName) throws IllegalSetException {
		Collection<Relation> rels = set.getRelationsByDefName(relName);
		// Exactly one relation is required. Both zero and two or more fail.
		if(rels == null || rels.size() != 1) {
			throw new IllegalSetException("Set must have exactly 1 " + relName + " relation");
		}
	}

	public void validateSetPermActive(Entity set) throws IllegalSetException {
		Attribute setPermActiveAttr = set.getAttribute("font.set.isPermActive");
		validateSetPermActiveEx(setPermActiveAttr);
	}

	private void validateSetPermActiveEx(Attribute setPermActiveAttr)
			throws IllegalSetException {
		// An absent attribute passes. A present one must be true or false, ignoring case.
		if(setPermActiveAttr != null) {
			String setPermActive = setPermActiveAttr.getValue();
			if(setPermActive == null || !(setPermActive.equalsIgnoreCase(Boolean.toString(true)) || 
					setPermActive.equalsIgnoreCase(Boolean.toString(false)))) {
				throw new IllegalSetException("font.set.isPermActive" + " must be one of " + 
						Boolean.toString(true) + " or " + Boolean.toString(false));
			}
		}
	}

	public void validateChangeSetTypeInput(Entity set) throws IllegalSetException {
		validateSetNotNull(set);
		validateSetGuid(set);
		validateSetEntDef(set);
		validateSetVersion(set);
		// Changing the type accepts either the type or the perm-active attribute, or both.
		validateSetTypeAndPermActive(set);
	}

	/**
	 * Validate the input set entity to renameSet
	 * @param set
	 * @throws IllegalSetException
	 */
	public void validateRenameSetInput(Entity set) throws IllegalSetException {
		validateSetNotNull(set);
		validateSetGuid(set);
		validateSetEntDef(set);
		validateSetVersion(set);
		// Renaming requires the type attribute, while perm-active stays optional.
		validateSetType(set);
		validateSetPermActive(set);
		validateSetName(set);
	}

	public void validateAddSetInput(Entity set) throws IllegalSetException {
		validateSetNotNull(set);
		validateSetEntDef(set);
		if(set.getEntityDef().equals("font.set")) {
			validateRequiredAttribute(set, "font.set.type");
			validateSetType(set);
			validateRequiredAttribute(set, "font.set.name");
			validateRequiredSingleRelation(set, "font.set.workgroup");
			validateSetPermActive(set);
			// getValue here cannot be null, because validateRequiredAttribute at the top already
			// required a non-empty type. Type "0" also needs exactly one font-user relation.
			if(set.getAttribute("font.set.type").getValue().equals("0")) {
				validateRequiredSingleRelation(set, "font.set.font-user");
			}
		}
		else if(set.getEntityDef().equals("font.smartSet")) {
			// Smart sets are checked by name, query and their two relations, not by type or
			// perm-active.
			validateRequiredAttribute(set, "font.smartSet.name");
			validateRequiredAttribute(set, "font.smartSet.query");
			validateRequiredSingleRelation(set, "font.smartSet.workgroup");
			validateRequiredSingleRelation(set, "font.smartSet.font-user");
		}
	}

	public void validateMoveOrCopyInput(Entity[] sets, Entity parent)
			throws IllegalSetException {
		
		String parentEntDef = null;
		
		/*
		 * Must not have a null parent
		 */
		if(null == parent) {
			throw new IllegalSetException("Copying and Moving a set requires a valid parent (workgroup or regular set).  Parent was null.");
		}
		
		parentEntDef = parent.getEntityDef();
		
		/*
		 * Parent def must not be null
		 */
		if(null != parentEntDef && !parentEntDef.isEmpty()) {
			
			/*
			 * Must have a valid parent ent def
			 */
			if(parentEntDef.equals("font.workgroup") || parentEntDef.equals("font.set")) {
				// The parent, workgroup or set, must have a valid GUID and a version. Each child
				// is checked in order, and the first failure throws.
				validateSetGuid(parent);
				validateSetVersion(parent);
				validateSetsNotNull(sets);
				for(Entity set : sets) {
					validateSetNotNull(set);
					validateSetGuid(set);
					validateSetVersion(set);
					// Smart sets may go under a workgroup but not under a regular set.
					if(parent != null && parentEntDef.equals("font.set")) validateSetNotSmart(set);							
				}
			} else {
				throw new IllegalSetException("Parent entity def must be a " + 
						"font.workgroup" + " or " + "font.set" + ". Found : " + parentEntDef);
			}
		} else {
			throw new IllegalSetException("Parent entity def cannot be null or empty");
		}
	}

	public void validateCopyParent(Entity parent) throws IllegalSetException {
		if(parent.getEntityDef().equals("font.smartSet")) {
			throw new IllegalSetException("Parent entity def must be a workgroup or set");
		}
	}

	/**
	 * Validate that the versions of the sets are the most current.
	 * 
	 * 
	 * @param sets
	 * @param setTrees
	 * @throws IllegalSetException
	 * @throws EntityVersionMismatchException
	 */
	public void validateVersions(Entity[] sets, Collection<Entity> setTrees) throws IllegalSetException,
			EntityVersionMismatchException {

		for(Entity set : sets){
			Entity match = null;
			// Matching uses Entity.equals, and the first match wins. An input set with no match
			// throws before any version is compared.
			for(Entity potentialMatch : setTrees){
				if(potentialMatch.equals(set)){
					match = potentialMatch;
					break;
				}
			}
			if(match == null) throw new IllegalSetException("Could not find set for version comparison");
			validateVersion(set, match);
		}
	}

	/**
	 * Compare versions of two input sets.
	 * 
	 * @param inputSet
	 * @param retrievedSet
	 * @throws EntityVersionMismatchException
	 */
	public void validateVersion(Entity inputSet, Entity retrievedSet)
			throws EntityVersionMismatchException {
		// a version of -1 means no version was specified; skip the check
		if(inputSet.getVersion().intValue() != -1
				
				
				&& !inputSet.getVersion().equals(retrievedSet.getVersion())) throw new EntityVersionMismatchException("Version for set " + 
						inputSet.getGUID() + " not the set's latest version.");
	}

	/**
	 * Assert that the we are not attempting to move or copy type smartSet to
	 * a regular set.
	 * 
	 * @param sets
	 * @param parent
	 * @throws IllegalSetException 
	 */
	public void assertNotCopyingOrMovingSmartSetsToParentSet(
			Collection<Entity> sets, Entity parent) throws IllegalSetException {
		// Only a font.set parent restricts the children. A null parent or a workgroup parent lets
		// smart sets through.
		if(parent != null && parent.getEntityDef().equals("font.set")) {
			for(Entity set : sets) {
				if(set.getEntityDef().equals("font.smartSet")) throw new IllegalSetException(
						"Cannot move or copy smart sets to a parent set");	
			}
		}
	}
}

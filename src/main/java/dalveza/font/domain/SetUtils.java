package dalveza.font.domain;

import dalveza.esp.db.exception.IllegalSetTreeException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.ISO8601;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Helper methods for reading and modifying font set entities.
 *
 */
public class SetUtils {

    /**
     * Only the GUID and entity def are copied. Attributes and relations are left off, and the
     * version is fixed at -1 instead of being taken from the source set.
     */
    public static Entity strippedSet(Entity set) {
        Entity setToUpdate = new Entity();
        setToUpdate.setGUID(set.getGUID());
        setToUpdate.setVersion(-1);
        setToUpdate.setEntityDef(set.getEntityDef());
        return setToUpdate;
    }

    /**
     * Populates the "font.set.createdBy" and "font.set.creationDate" attributes of
     * the set.
     *
     * @param set   The set to add the creation attributes to
     * @param creds Credentials for the request
     */
    public static void addCreationFields(Entity set, Credentials creds) {
        // Only "font.set" entities are touched; any other def, such as "font.smartSet", is
        // returned unchanged. Null creds leave createdBy with a null value.
        if (set.getEntityDef().equals("font.set")) {
            String userName = null;
            if (creds != null) {
                userName = creds.getValueForKey("credentials.esp.user.name");
            }
            //first clear attributes to overwrite ...
            set.clearAttribute("font.set.createdBy");
            // Clearing before adding makes repeated calls replace the values instead of piling up
            // a second createdBy or creationDate.
            set.clearAttribute("font.set.creationDate");
            //then add the attributes
            String nowString = ISO8601.dateToString(new Date(System.currentTimeMillis()));
            set.addAttribute(new Attribute("font.set.createdBy", userName));
            set.addAttribute(new Attribute("font.set.creationDate", nowString));
        }
    }

    /**
     * Gets the type of a set.
     *
     * @param set   The set to retrieve the type attribute from
     * @return String
     */
    public static String getSetType(Entity set) {
        String val;
        // A missing attribute throws. A present attribute whose value is null returns null.
        Attribute attr = set.getAttribute("font.set.type");
        if (attr == null) {
            throw new IllegalArgumentException("Set does not have a type attribute");
        } else {
            val = attr.getValue();
        }

        return val;
    }

    /**
     * Gets the type of a group.
     *
     * @param group The group to retrieve the type attribute from
     * @return String
     */
    public static String getGroupType(Entity group) {
        String val;
        Attribute attr = group.getAttribute("font.workgroup.type");
        if (attr == null) {
            throw new IllegalArgumentException("Group does not have a type attribute");
        } else {
            val = attr.getValue();
        }

        return val;
    }

    /**
     * Gets the workgroup guid associated with a particular set.
     *
     * @param set   The set to retrieve the workgroup guid for
     * @return String
     */
    public static String getWorkgroupGuidForSet(Entity set) {
        String workgroupGuid = null;
        // Only the first relation in iteration order is used. Returns null when the set has none.
        Collection<Relation> rels = set.getRelationsByDefName("font.set.workgroup");
        Iterator i = rels.iterator();
        if (i.hasNext()) {
            Relation rel = (Relation) i.next();
            workgroupGuid = rel.getTargetEntityGuid();
        }
        return workgroupGuid;
    }

    /**
     * Gets the user guid associated with a particular set.
     *
     * @param set   The set to retrieve the user guid for
     * @return String
     */
    public static String getUserGuidForSet(Entity set) {
        String userGuid = null;
        Collection<Relation> rels = set.getRelationsByDefName("font.set.font-user");
        Iterator i = rels.iterator();
        if (i.hasNext()) {
            Relation rel = (Relation) i.next();
            userGuid = rel.getTargetEntityGuid();
        }
        return userGuid;
    }

    /**
     * Gets the name of a set.
     *
     * @param set   The set to retrieve the name attribute from
     * @return String
     */
    public static String getSetName(Entity set) {
        String val;
        Attribute attr = set.getAttribute("font.set.name");
        if (attr == null) {
            throw new IllegalArgumentException("Set does not have a name attribute");
        } else {
            val = attr.getValue();
        }

        return val;
    }

    /**
     * Gets the permanent active flag for a set.
     *
     * @param set   		The set to retrieve the flag attribute from
     * @param defaultValue  The default value to use when blank.
     * @return the flag, or defaultValue when the attribute is missing
     */
    public static Boolean getSetPermActiveFlag(Entity set, Boolean defaultValue) {

        Boolean permActiveFlag = null;
        Attribute attr = set.getAttribute("font.set.isPermActive");

        if (null == attr) {
            return defaultValue;
        } //if
        // Yields true only for "true" in any letter case. Any other value, including null, yields
        // false. defaultValue applies only when the attribute itself is absent.
        return new Boolean(attr.getValue());
    } //getSetPermActiveFlag

    /*
     *  Given an array of sets to update and the list of children of those sets,
     *  this function determines if we have a case where a given set would be
     *  its own grandparent, ad infinitum.
     */
    public static void assertNotDegenerateTree(Entity[] sets, Collection<Entity> children,
            Entity parent) throws EspException
    {

        // Throws on the first set whenever parent is among children. An empty sets array never
        // throws.
        for (Entity set : sets) {
            if (children.contains(parent)) {
                String name = "the set";
                Attribute nameAttr = set.getAttribute("font.set.name");
                if (nameAttr != null && nameAttr.getValue() != null) {
                    name = nameAttr.getValue();
                }

                // The parent must carry a name attribute. Unlike the set's name, no fallback is
                // applied here.
                String parentName = parent.getAttribute("font.set.name").getValue();
                throw new IllegalSetTreeException(name + " cannot be moved or copied under " + parentName + " as this would result in a degenerate set tree.");
            }
        }
    }

    /*
     * 	Set the parent set
     */
    public static void setParentSet(Entity set, String parentGuid) {
        //ensure new set points to its newly minted parent
        set.addRelation(new Relation("font.set.parentSet", set, parentGuid));
    }

    /*
     * 	Set the type
     */
    public static void setSetType(Entity set, String type) {
        // Clearing first leaves exactly one type attribute afterwards.
        set.clearAttribute("font.set.type");
        //then add
        set.addAttribute(new Attribute("font.set.type", type));
    }

    /**
     * The parent must have a type attribute, or getSetType throws before the set is changed.
     */
    public static void setSetType(Entity set, Entity parent) {
        String type = SetUtils.getSetType(parent);
        setSetType(set, type);
    } //setSetType

    /*
     *	Set the permanent active flag
     */
    public static void setSetPermActiveFlag(Entity set, Boolean permActiveFlag) {
        // permActiveFlag must be non-null. Its toString runs after the old attribute has already
        // been cleared, so a null flag throws and leaves the set without a flag.
        set.clearAttribute("font.set.isPermActive");
        //then add
        set.addAttribute(new Attribute("font.set.isPermActive", permActiveFlag.toString()));
    } //setSetPermActiveFlag


    /**
     * A parent without the flag gives the child false.
     */
    public static void setSetPermActiveFlag(Entity set, Entity parent) {
        SetUtils.setSetPermActiveFlag(set, SetUtils.getSetPermActiveFlag(parent, Boolean.FALSE));
    } //setSetPermActiveFlag
    /*
     * 	Set the user
     */

    public static void setUser(Entity newSet, String userGuid) {

        String relName = null;

        //regular set user relation
        if (newSet.getEntityDef().equals("font.smartSet")) {
            relName = "font.smartSet.font-user";
        } else {
            if (!SetUtils.getSetType(newSet).equals("0")) {
                return;
            }
            relName = "font.set.font-user";
        }

        // Old relations of this def are removed first, so the set ends up with exactly one user
        // relation.
        Collection<Relation> relationsToRemove = newSet.getRelationsByDefName(relName);
        if (relationsToRemove != null && !relationsToRemove.isEmpty()) {
            for (Relation rel : relationsToRemove) {
                newSet.removeRelation(rel);
            }
        }

        newSet.addRelation(new Relation(relName, newSet, userGuid));
    }

    /**
     * Determines if a private set belongs to a user.
     *
     * @param set         the set to check.
     * @param userGuid    guid of the user to check for.
     * @return true if the set is a private set and it's owned by the user with the supplied guid else false.
     */
    public static boolean isSetUsersPrivateSet(Entity set, String userGuid)
    {
        if (userGuid == null) {
            throw new IllegalArgumentException("userGuid param cannot be null.");
        } // if

        if (set == null) {
            throw new IllegalArgumentException("set param cannot be null.");
        } // if

        // Smart sets and other defs always return false here.
        if ("font.set".equals(set.getEntityDef())) {
            // set type "0" marks a private set
            if ("0".equals(getSetType(set))) {
                String userGuidForSet = getUserGuidForSet(set);
                // Compares against the first "font.set.font-user" relation only.
                if ((userGuidForSet != null) && userGuidForSet.equals(userGuid)) {
                    return true;
                } // if
            } // if
        } // if

        return false;
    }

    /**
     * Determines if a private set belongs to a user and shares the same workgroup.
     *
     * @param set            the set to check.
     * @param userGuid       guid of the user to check for.
     * @param workgroupGuid  guid of the workgroup to check.
     *
     * @return true if the set is a private set and it's owned by the user with the supplied guid and it
     *         shares the same workgroup else false.
     */
    public static boolean isSetUsersPrivateSetInSameWorkgroup(Entity set, String userGuid, String workgroupGuid)
    {
        // This check runs before isSetUsersPrivateSet, so a null workgroupGuid throws even when
        // set or userGuid is also null.
        if (workgroupGuid == null) {
            throw new IllegalArgumentException("workgroupGuid param cannot be null.");
        } // if

        if (isSetUsersPrivateSet(set, userGuid)) {
            String setWorkgroupGuid = SetUtils.getWorkgroupGuidForSet(set);
            if ((setWorkgroupGuid != null) && setWorkgroupGuid.equals(workgroupGuid)) {
                return true;
            } // if
        } // if

        return false;
    }
}

/*
 * Holds seven categories of permission attributes plus baseline permissions and merges them
 * through a static cascade strategy, adding each baseline permission that no cascaded attribute
 * already covers. Setters copy the lists they receive, except the directory role union, which is
 * stored as given; the categories must be set before getCascadedPermissions or the copying getters
 * run. Separately, processChangingPermsetAttributes prunes permset attributes on create or update
 * when the default permission is grant-all or deny-all, so only the true/false entries that differ
 * from the default remain. An entity counts as a permset when it has an esp.permset.name
 * attribute.
 */
package dalveza.esp.core.manager.handler;

import dalveza.esp.core.manager.DirectoryMultiRolePermsCascadeStrategy;
import dalveza.esp.core.manager.PermsCascadeStrategy;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cascades the categorized permissions via the configured strategy, and
 * rewrites permset attributes on commit for deny-all/grant-all permsets so
 * that only the attributes differing from the default are kept.
 */
public class PermissionsHandler {

    /**
     * Compared case-insensitively against attribute values; only attributes whose value is one of
     * these two are subject to pruning.
     */
    private static final String FALSE = "false";
    private static final String TRUE = "true";

    /**
     * Recognised values of the default-permission attribute, matched case-insensitively; any other
     * value leaves a permset untouched.
     */
    private static final String DENY_ALL = "deny-all";
    private static final String GRANT_ALL = "grant-all";

    private static final String DEFAULT_PERMISSION = "esp.permset.default-permission";

    /**
     * Positions of each category in the list taken by the deprecated setPermissions; they match
     * the argument order of the cascade strategy and of the seven-argument setPermissions.
     */
    public static final int userSpecificPermsIx = 0;
    public static final int globalUserRolePermsIx = 1;
    public static final int userInGroupContextPermsIx = 2;
    public static final int userInGroupContextRolePermsIx = 3;
    
    public static final int groupPermsIx = 4;
    public static final int groupRolePermsIx = 5;
    
    public static final int ldapRoleUnionPermsIx = 6;
    /**
     * The list form of setPermissions requires exactly this size.
     */
    public static final int numPermissionsCategories = 7;

    Credentials creds;

    /**
     * Static and shared across instances; setCascadeStrategy replaces it for every handler at
     * once.
     */
    static PermsCascadeStrategy cascadeStrategy = new DirectoryMultiRolePermsCascadeStrategy();
    /**
     * Baseline permissions only fill gaps: one is added to the cascade result only when no
     * cascaded attribute has the same name. The field may stay null, which adds nothing.
     */
    List<Attribute> baselinePerms;
    List<Attribute> userSpecificPerms;
    List<Attribute> globalUserRolePerms;
    List<Attribute> userInGroupContectPerms;
    List<Attribute> userInGroupContextRolePerms;
    List<Attribute> groupPerms;
    List<Attribute> groupRolePerms;
    /**
     * Unlike the other categories, this list is stored and returned without copying, so later
     * changes by the caller show up here.
     */
    List<Attribute> directoryRolePermsUnion;
    

    public static void setCascadeStrategy(PermsCascadeStrategy strategy) {
        cascadeStrategy = strategy;
    }

    public static boolean isPermset(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Unexpected null");
        }
        // An entity is a permset exactly when it carries an esp.permset.name attribute; the
        // attribute's value is not checked.
        boolean retVal = entity.getAttribute("esp.permset.name") != null;
        return retVal;
    }

    public PermissionsHandler(Credentials creds) {
        this.creds = creds;
    }

    public List<Attribute> getCascadedPermissions() {

        // The strategy's list is appended to below, so it must be mutable; the categories are
        // passed in index order 0 to 6.
        List<Attribute> cascadedPerms = cascadeStrategy.getCascadedPermissions(
                userSpecificPerms, globalUserRolePerms,
                userInGroupContectPerms, userInGroupContextRolePerms,
                groupPerms, groupRolePerms, directoryRolePermsUnion);

        // add the baseline perms, unless some other permission applies to the permission in question
        Set<String> cascadedAttrNames = new HashSet<String>();
        for (Attribute cascadedAttr : cascadedPerms) {
            cascadedAttrNames.add(cascadedAttr.getName());
        }
        if (null != baselinePerms) {
            for (Attribute baselinePerm : baselinePerms) {
                // Example: the cascade result holds read, and the baseline holds read and write.
                // Only write is appended, since read is already named in the cascade result.
                if (!cascadedAttrNames.contains(baselinePerm.getName())) {
                    cascadedPerms.add(new Attribute(baselinePerm));
                }
            }
        }
        return cascadedPerms;
    }

    public List<Attribute> getBaselinePerms() {
        // Returns a copy, but throws NullPointerException if baseline perms were never set; the
        // other copying getters behave the same for their unset lists.
        return new ArrayList<Attribute>(baselinePerms);
    }

    public void setBaselinePerms(List<Attribute> baselinePerms) {
        this.baselinePerms = new ArrayList<Attribute>(baselinePerms);
    }
    
    public List<Attribute> getGlobalUserRolePerms() {
        return new ArrayList<Attribute>(globalUserRolePerms);
    }

    public void setGlobalUserRolePerms(List<Attribute> globalUserRolePerms) {
        this.globalUserRolePerms = new ArrayList<Attribute>(globalUserRolePerms);
    }

    public List<Attribute> getGroupPerms() {
        return new ArrayList<Attribute>(groupPerms);
    }

    public void setGroupPerms(List<Attribute> groupPerms) {
        this.groupPerms = new ArrayList<Attribute>(groupPerms);
    }

    public List<Attribute> getGroupRolePerms() {
        return new ArrayList<Attribute>(groupRolePerms);
    }

    public void setGroupRolePerms(List<Attribute> groupRolePerms) {
        this.groupRolePerms = new ArrayList<Attribute>(groupRolePerms);
        
    }

    public List<Attribute> getUserInGroupContectPerms() {
        return new ArrayList<Attribute>(userInGroupContectPerms);
    }

    public void setUserInGroupContextPerms(List<Attribute> userInGroupContectPerms) {
        this.userInGroupContectPerms = new ArrayList<Attribute>(userInGroupContectPerms);
    }

    public List<Attribute> getUserInGroupContextRolePerms() {
        return new ArrayList<Attribute>(userInGroupContextRolePerms);
    }

    public void setUserInGroupContextRolePerms(List<Attribute> userInGroupContextRolePerms) {
        this.userInGroupContextRolePerms = new ArrayList<Attribute>(userInGroupContextRolePerms);
    }

    public List<Attribute> getUserSpecificPerms() {
        return new ArrayList<Attribute>(userSpecificPerms);
    }

    public void setUserSpecificPerms(List<Attribute> userSpecificPerms) {
        this.userSpecificPerms = new ArrayList<Attribute>(userSpecificPerms);
    }

    /**
     * @deprecated Use the overload taking each perms list separately.
     */
    @Deprecated
    public void setPermissions(List<List<Attribute>> perms) {
        // A null list throws NullPointerException on size, and a null element throws in the
        // copying setter.
        if (perms.size() != numPermissionsCategories) {
            throw new IllegalArgumentException("Perms input has unexpected size.");
        }
        setUserSpecificPerms(perms.get(userSpecificPermsIx));
        setGlobalUserRolePerms(perms.get(globalUserRolePermsIx));
        setUserInGroupContextPerms(perms.get(userInGroupContextPermsIx));
        setUserInGroupContextRolePerms(perms.get(userInGroupContextRolePermsIx));
        setGroupPerms(perms.get(groupPermsIx));
        setGroupRolePerms(perms.get(groupRolePermsIx));
        setDirectoryRolePermsUnion(perms.get(ldapRoleUnionPermsIx));
    }

    /**
     * Sets all the perms lists at once.
     * 
     * @param userSpecificPerms
     * @param globalUserRolePerms
     * @param userInGroupContextPerms
     * @param userInGroupContextRolePerms
     * @param groupPerms
     * @param groupRolePerms
     * @param directoryRolePermsUnion
     */
    public void setPermissions(
            List<Attribute> userSpecificPerms,
            List<Attribute> globalUserRolePerms,
            List<Attribute> userInGroupContextPerms,
            List<Attribute> userInGroupContextRolePerms,
            List<Attribute> groupPerms,
            List<Attribute> groupRolePerms,
            List<Attribute> directoryRolePermsUnion) {
        // Each copying setter throws NullPointerException on a null list; the directory role union
        // setter accepts null.
        setUserSpecificPerms(userSpecificPerms);
        setGlobalUserRolePerms(globalUserRolePerms);
        setUserInGroupContextPerms(userInGroupContextPerms);
        setUserInGroupContextRolePerms(userInGroupContextRolePerms);
        setGroupPerms(groupPerms);
        setGroupRolePerms(groupRolePerms);
        setDirectoryRolePermsUnion(directoryRolePermsUnion);
    }

    /**
     * For a permset whose default permission is grant-all or deny-all, drops the
     * true/false attributes that match the default.  A creation call has
     * oldEntity==null; then newEntity is modified, otherwise oldEntity is.
     * 
     * @param oldEntity
     * @param newEntity
     * @return boolean to indicate whether the entity was modified
     */
    public boolean processChangingPermsetAttributes(final Entity oldEntity, final Entity newEntity) {
        boolean changedEntity = false;

        boolean grantAll = false;
        boolean denyAll = false;

        //Only proceed if one of the entities is a permset
        if (!isPermset(null != oldEntity ? oldEntity : newEntity)) {
            // isPermset tests oldEntity when it is given, else newEntity; with both null it throws
            // IllegalArgumentException.
            return changedEntity;
        }

        // Only proceed if the permset has a default-permission
        Attribute defaultPermAttr = newEntity.getAttribute(DEFAULT_PERMISSION);
        // The default permission is always read from newEntity, even on update, so newEntity must
        // be non-null; the old entity's default is not consulted for this decision.
        if (defaultPermAttr == null) {
            return changedEntity;
        }

        // Only proceed if the default permission is grant-all or deny-all
        String defaultPerm = defaultPermAttr.getValue();
        // The value must be non-null. For example, Grant-All sets grantAll, while read-only leaves
        // both flags false and returns below.
        if (defaultPerm.equalsIgnoreCase(GRANT_ALL)) {
            grantAll = true;
        } else if (defaultPerm.equalsIgnoreCase(DENY_ALL)) {
            denyAll = true;
        }

        if (!grantAll && !denyAll) {
            return changedEntity;
        }

        // Removed true/false attributes are cleared only when the old entity already had a default
        // permission; otherwise the old attributes are pruned as they stand.
        if (oldEntity != null && oldEntity.getAttribute(DEFAULT_PERMISSION) != null) {
            //Delete the removed ones
            deleteRemovedAttributes(oldEntity, newEntity);
        }
        // The result is true from here on, even when no attribute ends up dropped.
        changedEntity = true;

        // On update, oldEntity is rewritten in place and newEntity is left as passed.
        Entity entityToModify = (null != oldEntity) ? oldEntity : newEntity;
        // Read after deleteRemovedAttributes, so attributes it cleared are not re-added.
        Attribute[] entityAttrs = entityToModify.getAttributes();
        entityToModify.clearAttributes();
        for (Attribute entityAttr : entityAttrs) {
            // Every attribute value must be non-null. Example with deny-all: a=true is kept,
            // b=false is dropped, and the default-permission attribute itself, valued deny-all, is
            // kept as a non-boolean.
            if (entityAttr.getValue().equalsIgnoreCase(TRUE) || entityAttr.getValue().equalsIgnoreCase(FALSE)) {
                //Keep only the values that differ from the default permission
                if ((denyAll && entityAttr.getValue().equalsIgnoreCase(TRUE))
                || (grantAll && entityAttr.getValue().equalsIgnoreCase(FALSE))) {
                    entityToModify.addAttribute(entityAttr);
                }
            } else {
                entityToModify.addAttribute(entityAttr);
            }
        }

        return changedEntity;
    }

    /**
     * Clears from oldEntity every true/false-valued attribute whose name is absent from newEntity,
     * leaving other old attributes in place. Example: old has x=true, y=false, z=abc and new has
     * only x; y is cleared, while x and z stay.
     */
    private void deleteRemovedAttributes(Entity oldEntity, Entity newEntity) {
        Attribute[] oldAttributes = oldEntity.getAttributes();
        for (Attribute oldAttribute : oldAttributes) {
            //If the old attribute has true or false as its value...
            if (oldAttribute.getValue().equalsIgnoreCase(TRUE) || oldAttribute.getValue().equalsIgnoreCase(FALSE)) {
                //...then and only then delete the attribute
                //if the new entity doesn't have it
                if (newEntity.getAttribute(oldAttribute.getName()) == null) {
                    oldEntity.clearAttribute(oldAttribute.getName());
                }
            }
        }
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<Attribute> getDirectoryRolePermsUnion() {
        return directoryRolePermsUnion;
    }

    public void setDirectoryRolePermsUnion(List<Attribute> directoryRolePermsUnion) {
        this.directoryRolePermsUnion = directoryRolePermsUnion;
    }

}

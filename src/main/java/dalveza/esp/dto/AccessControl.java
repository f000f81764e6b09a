package dalveza.esp.dto;

import dalveza.esp.db.exception.IllegalAccessControlException;

import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

/**
 * An access control grants or denies an action to a subject (a permission
 * set) within a target scope:
 * <ol>
 * <li>the action alone;</li>
 * <li>the action on a def (all defs if none is named);</li>
 * <li>granting another action (the grantable action) to others, optionally on
 * a def or on one entity;</li>
 * <li>the action on the entity targetGuid;</li>
 * <li>the action on the entities reached from targetGuid through a relation
 * def (navigability to source);</li>
 * <li>the action on the entities that reach targetGuid through a relation def
 * (navigability to target);</li>
 * <li>the action on the entity targetGuid through a relation def.</li>
 * </ol>
 * The kind of the target def follows from the scope and the action (for scope
 * 3, the grantable action): scopes 5 to 7 name a relation def; otherwise the
 * domain actions 2-3 name a domain, the entity actions 4-7 an entity def, the
 * attribute actions 8-9 an attribute def and the relation actions 10-11 a
 * relation def. Once stored, the target def is held as a Domain, EntityDef,
 * AttributeDef or RelationDef.
 */
public class AccessControl extends DTO {

    private static final long serialVersionUID = 1L;

    /** Action names by action code, as named in the permission to ACL mapping. */
    private static final String[] ACTION_NAMES = { null, null, "add-domain", "update-domain", "add-assets",
            "add-entities", "delete-entities", "query-entities", "delete-attributes", "update-attributes",
            "add-relations", "delete-relations", "add-access-controls", "delete-access-controls",
            "update-access-controls", "get-own-access-controls", "get-access-controls", "delete-changes",
            "force-logouts", "get-login-sessions", "add-auth-identities", "get-auth-identities",
            "update-auth-identities", "delete-auth-identities", "change-own-password" };

    /** Target scope names by scope code. */
    private static final String[] SCOPE_NAMES = { null, "action", "action-with-def", "grantable-action",
            "identity", "navigability-to-source", "navigability-to-target", "identity-with-def" };

    private String GUID;
    private String subject;
    private boolean grant;
    private Integer actionInt;
    private Integer targetScopeInt;
    private String targetGuid;
    private Integer targetGrantableActionInt;
    private String targetDefName;
    private Domain targetDomain;
    private EntityDef targetEntityDef;
    private AttributeDef targetAttributeDef;
    private RelationDef targetRelationDef;
    private int sortableValue;

    public AccessControl() {
    }

    /**
     * Copy constructor.
     * 
     * @param that
     *            AccessControl to copy
     */
    public AccessControl(AccessControl that) {
        super(that);
        this.GUID = that.GUID;
        this.subject = that.subject;
        this.grant = that.grant;
        this.actionInt = that.actionInt;
        this.targetScopeInt = that.targetScopeInt;
        this.targetGuid = that.targetGuid;
        this.targetGrantableActionInt = that.targetGrantableActionInt;
        this.targetDefName = that.targetDefName;
        this.targetDomain = that.targetDomain;
        this.targetEntityDef = that.targetEntityDef;
        this.targetAttributeDef = that.targetAttributeDef;
        this.targetRelationDef = that.targetRelationDef;
        this.sortableValue = that.sortableValue;
    }

    /**
     * @param actionName
     *            the name of an action
     * @return the action code
     * @throws IllegalArgumentException
     *             if no action has that name
     */
    public static int convertAction(String actionName) {
        for (int action = 0; action < ACTION_NAMES.length; action++) {
            if ((ACTION_NAMES[action] != null) && ACTION_NAMES[action].equals(actionName)) {
                return action;
            }
        }
        throw new IllegalArgumentException("Unknown action: " + actionName);
    }

    private static String nameFor(String[] names, Integer code) {
        return ((code != null) && (code.intValue() >= 0) && (code.intValue() < names.length)) ? names[code] : null;
    }

    public String getGUID() {
        return GUID;
    }

    public void setGUID(String guid) {
        this.GUID = guid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean getGrant() {
        return grant;
    }

    public void setGrant(boolean grant) {
        this.grant = grant;
    }

    /**
     * @return true if the action is granted, false if it is denied
     */
    public boolean isGranted() {
        return grant;
    }

    public Integer getActionInt() {
        return actionInt;
    }

    public void setActionInt(Integer actionInt) {
        this.actionInt = actionInt;
    }

    /**
     * @return the name of the action, or null if the action is unknown
     */
    public String getAction() {
        return nameFor(ACTION_NAMES, actionInt);
    }

    public Integer getTargetScopeInt() {
        return targetScopeInt;
    }

    public void setTargetScopeInt(Integer targetScopeInt) {
        this.targetScopeInt = targetScopeInt;
    }

    /**
     * @return the name of the target scope, or null if the scope is unknown
     */
    public String getTargetScope() {
        return nameFor(SCOPE_NAMES, targetScopeInt);
    }

    /**
     * @return true for the navigability scopes 5 and 6
     */
    public boolean isNavigabilityScope() {
        return (targetScopeInt != null) && ((targetScopeInt.intValue() == 5) || (targetScopeInt.intValue() == 6));
    }

    public String getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(String targetGuid) {
        this.targetGuid = targetGuid;
    }

    public Integer getTargetGrantableActionInt() {
        return targetGrantableActionInt;
    }

    public void setTargetGrantableActionInt(Integer targetGrantableActionInt) {
        this.targetGrantableActionInt = targetGrantableActionInt;
    }

    /**
     * @return the name of the grantable action, or null if there is none
     */
    public String getTargetGrantableAction() {
        return nameFor(ACTION_NAMES, targetGrantableActionInt);
    }

    /**
     * @return the name of the target def: that of the stored def if there is
     *         one, else the name given by the client; null if there is none
     */
    public String getTargetDefName() {
        if (targetDomain != null) {
            return targetDomain.getName();
        }
        if (targetEntityDef != null) {
            return targetEntityDef.getName();
        }
        if (targetAttributeDef != null) {
            return targetAttributeDef.getName();
        }
        if (targetRelationDef != null) {
            return targetRelationDef.getRelationName();
        }
        return targetDefName;
    }

    public void setTargetDefName(String targetDefName) {
        this.targetDefName = targetDefName;
    }

    @XmlTransient
    public Domain getTargetDomain() {
        return targetDomain;
    }

    public void setTargetDomain(Domain targetDomain) {
        this.targetDomain = targetDomain;
    }

    @XmlTransient
    public EntityDef getTargetEntityDef() {
        return targetEntityDef;
    }

    public void setTargetEntityDef(EntityDef targetEntityDef) {
        this.targetEntityDef = targetEntityDef;
    }

    @XmlTransient
    public AttributeDef getTargetAttributeDef() {
        return targetAttributeDef;
    }

    public void setTargetAttributeDef(AttributeDef targetAttributeDef) {
        this.targetAttributeDef = targetAttributeDef;
    }

    @XmlTransient
    public RelationDef getTargetRelationDef() {
        return targetRelationDef;
    }

    public void setTargetRelationDef(RelationDef targetRelationDef) {
        this.targetRelationDef = targetRelationDef;
    }

    /**
     * The more specific an access control is, the higher its sortable value:
     * 4 for a target entity, plus 2 for a target def, plus 1 for a grantable
     * action. The access controls of a subject are applied in descending order.
     * 
     * @return the sortable value
     */
    public int getSortableValue() {
        return sortableValue;
    }

    public void setSortableValue(int sortableValue) {
        this.sortableValue = sortableValue;
    }

    /**
     * The kind of the target def, see the class comment.
     * 
     * @return Domain, EntityDef, AttributeDef or RelationDef class, or null
     */
    private Class<?> getTargetDefType() {
        if (targetDomain != null) {
            return Domain.class;
        }
        if (targetEntityDef != null) {
            return EntityDef.class;
        }
        if (targetAttributeDef != null) {
            return AttributeDef.class;
        }
        if ((targetRelationDef != null) || (targetScopeInt != null && targetScopeInt.intValue() >= 5)) {
            return RelationDef.class;
        }
        Integer action = (targetScopeInt != null && targetScopeInt.intValue() == 3) ? targetGrantableActionInt : actionInt;
        int code = (action == null) ? 0 : action.intValue();
        if ((code == 2) || (code == 3)) {
            return Domain.class;
        }
        if ((code >= 4) && (code <= 7)) {
            return EntityDef.class;
        }
        if ((code == 8) || (code == 9)) {
            return AttributeDef.class;
        }
        if ((code == 10) || (code == 11)) {
            return RelationDef.class;
        }
        return null;
    }

    public boolean isDomainDef() {
        return Domain.class == getTargetDefType();
    }

    public boolean isEntityDef() {
        return EntityDef.class == getTargetDefType();
    }

    public boolean isAttributeDef() {
        return AttributeDef.class == getTargetDefType();
    }

    public boolean isRelationDef() {
        return RelationDef.class == getTargetDefType();
    }

    /** Scope 1: the action alone. */
    public void setActionTarget(int action) {
        setTarget(1, action, null, null, null, null);
    }

    /** Scope 2: the action on the def with the given name. */
    public void setActionWithDefTarget(int action, String defName) {
        setTarget(2, action, null, null, defName, null);
    }

    /** Scope 2: the action on the given def (a Domain, EntityDef, AttributeDef or RelationDef), or on all defs if null. */
    public void setActionWithDefTarget(int action, DTO def) {
        setTarget(2, action, null, null, null, def);
    }

    /** Scope 3: granting the grantable action. */
    public void setGrantableActionTarget(int action, int grantableAction) {
        setTarget(3, action, grantableAction, null, null, null);
    }

    /** Scope 3: granting the grantable action on the def with the given name. */
    public void setGrantableActionWithDefTarget(int action, int grantableAction, String defName) {
        setTarget(3, action, grantableAction, null, defName, null);
    }

    /** Scope 3: granting the grantable action on the given def. */
    public void setGrantableActionWithDefTarget(int action, int grantableAction, DTO def) {
        setTarget(3, action, grantableAction, null, null, def);
    }

    /** Scope 3: granting the grantable action on the entity with the given GUID. */
    public void setGrantableActionIdentityTarget(int action, int grantableAction, String guid) {
        setTarget(3, action, grantableAction, guid, null, null);
    }

    /** Scope 4: the action on the entity with the given GUID. */
    public void setIdentityTarget(int action, String guid) {
        setTarget(4, action, null, guid, null, null);
    }

    /** Scope 5: the action on the entities reached from guid through the named relation def. */
    public void setNavigabilityToSourceTarget(int action, String relationDefName, String guid) {
        setTarget(5, action, null, guid, relationDefName, null);
    }

    /** Scope 5: the action on the entities reached from guid through the relation def. */
    public void setNavigabilityToSourceTarget(int action, RelationDef relationDef, String guid) {
        setTarget(5, action, null, guid, null, relationDef);
    }

    /** Scope 6: the action on the entities that reach guid through the named relation def. */
    public void setNavigabilityToTargetTarget(int action, String relationDefName, String guid) {
        setTarget(6, action, null, guid, relationDefName, null);
    }

    /** Scope 6: the action on the entities that reach guid through the relation def. */
    public void setNavigabilityToTargetTarget(int action, RelationDef relationDef, String guid) {
        setTarget(6, action, null, guid, null, relationDef);
    }

    /** Scope 7: the action on the entity with the given GUID through the relation def. */
    public void setIdentityWithDefTarget(int action, String guid, RelationDef relationDef) {
        setTarget(7, action, null, guid, null, relationDef);
    }

    private void setTarget(int scope, int action, Integer grantableAction, String guid, String defName, DTO def) {
        this.targetScopeInt = scope;
        this.actionInt = action;
        this.targetGrantableActionInt = grantableAction;
        this.targetGuid = guid;
        this.targetDefName = defName;
        this.targetDomain = (def instanceof Domain) ? (Domain) def : null;
        this.targetEntityDef = (def instanceof EntityDef) ? (EntityDef) def : null;
        this.targetAttributeDef = (def instanceof AttributeDef) ? (AttributeDef) def : null;
        this.targetRelationDef = (def instanceof RelationDef) ? (RelationDef) def : null;
        this.sortableValue = ((guid != null) ? 4 : 0) + ((getTargetDefName() != null) ? 2 : 0)
                + ((grantableAction != null) ? 1 : 0);
    }

    /**
     * Checks that this access control can be stored: a known action, a scope
     * from 1 to 7, a known grantable action for scope 3, a relation def name
     * for scopes 5 to 7, and a target def name only where its kind follows
     * from the action.
     * 
     * @throws IllegalAccessControlException
     *             if a check fails
     */
    public void validate() throws IllegalAccessControlException {
        if (getAction() == null) {
            throw new IllegalAccessControlException("Unknown action: " + actionInt);
        }
        if (getTargetScope() == null) {
            throw new IllegalAccessControlException("Unknown target scope: " + targetScopeInt);
        }
        if ((targetScopeInt.intValue() == 3) && (getTargetGrantableAction() == null)) {
            throw new IllegalAccessControlException("Unknown grantable action: " + targetGrantableActionInt);
        }
        if ((targetScopeInt.intValue() >= 5) && (getTargetDefName() == null)) {
            throw new IllegalAccessControlException("Target scope " + getTargetScope() + " needs a relation def name");
        }
        if ((getTargetDefName() != null) && (getTargetDefType() == null)) {
            throw new IllegalAccessControlException("Action " + getAction() + " takes no target def");
        }
    }

    /**
     * Compares everything but the GUID and the grant: the subject, action,
     * target scope, target def name, target GUID and grantable action.
     * 
     * @param that
     *            AccessControl to compare with
     * @return true if both control the same action on the same target for the
     *         same subject
     */
    public boolean isEquivalent(AccessControl that) {
        return Objects.equals(subject, that.subject) && Objects.equals(actionInt, that.actionInt)
                && Objects.equals(targetScopeInt, that.targetScopeInt)
                && Objects.equals(getTargetDefName(), that.getTargetDefName())
                && Objects.equals(targetGuid, that.targetGuid)
                && Objects.equals(targetGrantableActionInt, that.targetGrantableActionInt);
    }
}

package dalveza.esp.core.manager.handler;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.IllegalAttributeValueException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class contains reusable code for handling User, Group, and Role entities.
 */
public class UserGroupRoleHandler {
    
    
    /**
     * Answers by the persistor's isA check for the "esp.user" type, evaluated under the given
     * credentials.
     */
    public static boolean isUser(PersistorIF persistor, Entity e, Credentials creds) throws PersistenceException {
        return persistor.getUtilsIF().isA(e, "esp.user", creds);
    }
    
    public static boolean isGroup(PersistorIF persistor, Entity e, Credentials creds) throws PersistenceException {
        return persistor.getUtilsIF().isA(e, "esp.group", creds);
    }
    
    /**
     * Only a group whose "esp.group.name" equals "esp.default.all-users" gives true; any other
     * group or any non-group entity gives false.
     */
    public static boolean isAllUserGroup(PersistorIF persistor, Entity e, Credentials creds) throws PersistenceException {
        if (isGroup(persistor, e, creds)) {
            Attribute groupName = e.getAttribute("esp.group.name");
            if ("esp.default.all-users".equals(groupName.getValue())) {
                return true;
            }
        }
        return false;
    }
    
    /** Validation for users that have not yet been saved to the database. */
    public static void validateNewUser(Entity e) throws IllegalAttributeValueException {
        if (null == e) {
            throw new IllegalArgumentException("Entity was null");
        }
        // A new user must carry a shortname, so its absence means the entity is not a user and is
        // rejected as a bad argument rather than a bad value.
        Attribute userName = e.getAttribute("esp.user.shortname");
        if (null == userName) {
            throw new IllegalArgumentException("Entity was not a user: " + e);
        }
        validateUserShortname(userName);
    }
    
    /** Validation for users that have already been saved to the database. */
    public static void validateExistingUser(Entity e) throws IllegalAttributeValueException {
        if (null == e) {
            throw new IllegalArgumentException("Entity was null");
        }
        // An existing user may omit the shortname when it is not being changed; only a supplied
        // value is checked.
        Attribute userName = e.getAttribute("esp.user.shortname");
        if (null != userName) {
            validateUserShortname(userName);
        }
    }

    /**
     * Rules: at least one non-whitespace character and no colon anywhere. For example "  " and
     * "ann:x" fail, while " ann " passes.
     */
    private static void validateUserShortname(Attribute userShortname) throws IllegalAttributeValueException {
        if (userShortname.getValue().trim().length() < 1) {
            throw new IllegalAttributeValueException("esp.user.shortname must contain at least one non whitespace character.");
        }
        if (userShortname.getValue().indexOf(":") != -1) {
            throw new IllegalAttributeValueException("esp.user.shortname cannot contain a colon (':').");
        }
    }
    
    /** Delete any login records that belong to the specified users. */
    public static void handleUserDeletions(Collection<Entity> entities, PersistorIF persistor,
            Credentials creds) throws PersistenceException {  
        
        // Sized to the input as an upper bound. A null collection leaves the set empty, so nothing
        // is deleted.
        Set<String> userNames = new HashSet<String>(entities == null ? 0 : entities.size());
        
        // Find the deleted users' shortnames.
        if (entities != null) {
            for (Iterator<Entity> i = entities.iterator(); i.hasNext(); ) {
                Entity ent = i.next();
                if (isUser(persistor, ent, creds)) {
                    // The set drops repeated names so each shortname is queried only once.
                    String userName = ent.getAttribute("esp.user.shortname").getValue();
                    userNames.add(userName);
                }
            }
        }
            
        // The session query is skipped when no deleted entity was a user.
        if (!userNames.isEmpty()) {
            deleteLoginsForUserNames(userNames, persistor, creds);
        }
        
    }

    
    /** Delete any login records associated with user attribute edits that involve changing a value of a user's
     * 'shortname' attribute. */
    public static void handleUserUpdates(Collection<Entity> entities, PersistorIF persistor, Credentials creds)
            throws PersistenceException {
      
        Set<String> userNamesToDelete = new HashSet<String>(entities == null ? 0 : entities.size());
       
        if (entities != null) {
            
            // Find the updated entities that are users and set aside their GUIDs and their
            // new shortname attributes.
            Map<String, String> userNameToGuidMap = new HashMap<String, String>();
            // The map is keyed by the new shortname with the GUID as value. Users without a
            // shortname value are not being renamed and are skipped.
            for (Iterator<Entity> i = entities.iterator(); i.hasNext(); ) {
                Entity ent = i.next();
                if (isUser(persistor, ent, creds)) {
                    Attribute shortNameAttr = ent.getAttribute("esp.user.shortname");
                    if (shortNameAttr != null && shortNameAttr.getValue() != null) {
                        userNameToGuidMap.put(shortNameAttr.getValue(), ent.getGUID());
                    }
                }
            }
            
            // The database is read only when at least one updated user carries a shortname.
            if (userNameToGuidMap.size() != 0) {
                // Get the stored entity objects from the database. For those that have
                // a different shortname attribute than the new one, add their old shortnames to a set.
                Set<Entity>  entitiesFromDb = persistor.getCommonQueriesIF().getEntitiesForGuids(
                        "esp.user", new HashSet<String>(userNameToGuidMap.values()),
                        Query.makeReturnTemplate(true, false), true, creds);
                
                Map<String, Entity> guidToDbEntityMap = new HashMap<String, Entity>();
                for (Entity entityFromDb : entitiesFromDb) {
                    guidToDbEntityMap.put(entityFromDb.getGUID(), entityFromDb);
                }
                
                // Login records follow the stored shortname. Only a changed name, e.g. stored
                // "ann" edited to "anne", puts "ann" in the delete set; users whose name is
                // unchanged keep their sessions.
                for (String newUserName : userNameToGuidMap.keySet()) {
                    Entity entityFromDb = guidToDbEntityMap.get(userNameToGuidMap.get(newUserName));
                    String userNameFromDb = entityFromDb.getAttribute(
                            "esp.user.shortname").getValue();
                    if (!userNameFromDb.equals(newUserName)) {
                        userNamesToDelete.add(userNameFromDb);
                    }
                }
            }
        }
        
        if (!userNamesToDelete.isEmpty()) {
            deleteLoginsForUserNames(userNamesToDelete, persistor, creds);
        }
    }
    
    /**
     * Deletes the login sessions of users whose auth identities changed, except those of the user
     * named in the credentials, so the caller stays logged in.
     */
    public static void handleAuthIdentityUpdates(Collection<String> userNames, PersistorIF persistor, Credentials creds)
                throws PersistenceException {
                
        Set<String> userNamesToDelete = new HashSet<String>(userNames == null ? 0 : userNames.size());
        
        // For auth identities that have been updated, delete any login sessions associated with
        // the identity's user.

        // Note:
        // Do not delete login for the user who is performing the identity update operation.

        if (userNames != null) {
            
            // Find out who's the currently logged-in user.
            String credentialedUser = creds.getValueForKey("credentials.esp.user.name");
            
            for (Iterator<String> i = userNames.iterator(); i.hasNext(); ) {
                String userName = i.next();
                // The comparison calls equals on each element, so userNames must not contain null.
                if (!userName.equals(credentialedUser)) {
                    userNamesToDelete.add(userName);
                }
            }
        }

        if (!userNamesToDelete.isEmpty()) {
            deleteLoginsForUserNames(userNamesToDelete, persistor, creds);
        }
    }
    
    /**
     * Finds every session for the given names and deletes each one by its session UUID. A null or
     * empty set, or no sessions found, does nothing.
     */
    private static void deleteLoginsForUserNames(Set<String> userNames, PersistorIF persistor, Credentials creds)
            throws PersistenceException {
               
        Set<LoginSession> loginSessions = null;
        if (userNames != null && !userNames.isEmpty()) {
            loginSessions = persistor.getCommonQueriesIF().getLoginSessionsForUserNames(userNames, creds);
        }
        
        if (loginSessions != null && !loginSessions.isEmpty()) {
            for (LoginSession loginSession : loginSessions) {
                persistor.getCrudIF().deleteLoginSession(loginSession.getSessionUUID(), creds);
            }
        }
    }

}

/*
 * Translates Core Services identity calls made with Entity objects into the font product's User
 * and Group objects and hands them to one UMAManager. Where a result is returned, it is converted
 * back into entities or GUIDs. Before an update, a missing version becomes -1, a missing workgroup
 * type is read from the stored group, and a flagged user receives the server's default
 * preferences. Group membership changes, removals included, all end in updateGroup.
 */
package dalveza.esp.product;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.identity.IdentityModelIF;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.font.manager.UMAManager;
import dalveza.font.user.Group;
import dalveza.font.user.User;
import dalveza.font.user.UserDetails;
import dalveza.font.user.UserInGroupInfo;
import dalveza.font.user.UserInGroupInfo2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The font product's users and workgroups as the directory synchronisation adds, updates and
 * removes them: each call goes to the UMAManager, as the UMA facade's calls do.
 */
public class IdentityModel implements IdentityModelIF {

    /** Set by FontClientSettingsUpgradeTransactionBuilder on a user that needs default client settings. */
    public static final String NEEDS_DEFAULT_DETAILS = "uts.mock-attribute.needsDefaultDetails";

    /** The sync builders' initial password (a hash) of a user from LDAP. */
    private static final String PASSWORD_ATTR = "pw";

    /**
     * Each IdentityModel holds its own UMAManager, and every method below delegates to it.
     */
    private UMAManager uma = new UMAManager();

    /**
     * Each entity becomes a User carrying its "pw" attribute as the password. The returned
     * entities are built from the users that uma.addUsers returns, not from the input entities. An
     * empty input sends an empty array.
     */
    public Collection<Entity> addUsers(Credentials creds, Collection<Entity> users) throws EspException {
        Collection<User> param = new ArrayList<User>();
        for (Entity ent : users) {
            User user = User.createUserFromEntity(ent);
            user.setPassword(ent.getAttributeValueString(PASSWORD_ATTR));
            param.add(user);
        }
        Collection<Entity> results = new ArrayList<Entity>();
        for (User added : uma.addUsers(creds, param.toArray(new User[0]))) {
            results.add(User.createEntityFromUser(added));
        }
        return results;
    }

    public Entity createGroup(Credentials creds, Entity group) throws EspException {
        return Group.createEntityFromGroup(uma.addGroup(creds, Group.createGroupFromEntity(group)));
    }

    public void updateUser(Credentials creds, Entity user) throws EspException {
        User param = User.createUserFromEntity(user);
        // A missing version is sent as -1, the same value deleteUsers gives users known only by
        // GUID.
        if (null == param.getVersion()) {
            param.setVersion(-1);
        }
        // Only the exact string "true" triggers this. The new UserDetails replaces whatever
        // details came from the entity, and only the preferences are copied into it.
        if ("true".equals(user.getAttributeValueString(NEEDS_DEFAULT_DETAILS))) {
            // the server's default client settings become the user's own
            UserDetails defaults = uma.getUserDetails(creds, user.getGUID()).getUserDetails();
            param.setUserDetails(new UserDetails());
            param.getUserDetails().setPreferences(defaults.getPreferences());
        }
        uma.updateUser(creds, param);
    }

    public void updateUsersInGroup(Credentials creds, String groupGuid, Collection<Entity> users, Set<String> userGuids)
            throws EspException {
        // The bare entity has only a GUID, so updateGroup sends version -1 and reads the workgroup
        // type from the store.
        Entity group = new Entity();
        group.setGUID(groupGuid);
        updateGroup(creds, group, users, userGuids);
    }

    public void removeUsersFromGroup(Credentials creds, String groupGuid, Collection<String> userGuids) throws EspException {
        // No users are added. The GUIDs are copied into a HashSet to fit the Set parameter, which
        // collapses duplicates, and null stays null.
        updateUsersInGroup(creds, groupGuid, null, null == userGuids ? null : new HashSet<String>(userGuids));
    }

    public void updateGroup(Credentials creds, Entity group, Collection<Entity> users, Set<String> userGuids)
            throws EspException {
        Group param = Group.createGroupFromEntity(group);
        if (null == param.getVersion()) {
            param.setVersion(-1);
        }
        if (null == param.getType()) {
            // keep the workgroup's own type (Group makes a workgroup without one type 3)
            Entity stored = PersistorFactory.getPersistor().getCommonQueriesIF().getEntityForGuid("esp.group",
                    group.getGUID(), Query.makeReturnTemplate(new String[] { "font.workgroup.type" }, null), true, creds);
            // The stored value is parsed with Integer.valueOf, so "3" gives 3 and a non-numeric
            // value throws NumberFormatException. A null value leaves the type unset.
            String type = stored.getAttributeValueString("font.workgroup.type");
            if (null != type) {
                param.setType(Integer.valueOf(type));
            }
        }
        // Only each user's GUID goes into the membership info, and a null users collection yields
        // an empty set.
        Set<UserInGroupInfo> usersToAdd = new HashSet<UserInGroupInfo>();
        if (null != users) {
            for (Entity user : users) {
                UserInGroupInfo info = new UserInGroupInfo();
                info.setUserUUID(user.getGUID());
                usersToAdd.add(info);
            }
        }
        uma.updateGroup(creds, param, usersToAdd, userGuids);
    }

    public Collection<String> getGroupsForUser(Credentials creds, String userGuid, boolean includesNestedGroups)
            throws EspException {
        // A HashSet collapses duplicate group GUIDs and keeps no order.
        Collection<String> groupGuids = new HashSet<String>();
        for (UserInGroupInfo2 info : uma.getGroupsForUser(creds, userGuid)) {
            groupGuids.add(info.getGroupUUID());
        }
        return groupGuids;
    }

    public void deleteUsers(Credentials creds, Collection<String> userGuids) throws EspException {
        Collection<User> param = new ArrayList<User>();
        // Each user to delete is identified only by its GUID, with version -1.
        for (String userGuid : userGuids) {
            User user = new User();
            user.setUuid(userGuid);
            user.setVersion(-1);
            param.add(user);
        }
        uma.deleteUsers(creds, param.toArray(new User[0]));
    }

    public void updateUsers(Credentials creds, Collection<Entity> usersUpdate) throws EspException {
        // There is one UMAManager call per user, so an exception stops the loop and leaves the
        // earlier users already updated.
        for (Entity user : usersUpdate) {
            updateUser(creds, user);
        }
    }
}

/*
 * Declares the user, group and role operations that UMAFacade implements and that UMAFacadeRemote
 * offers to remote clients. Every method takes the caller's Credentials first and declares
 * RemoteException, as methods reached through an EJBObject remote interface must.
 */
package dalveza.font.ejb;

import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.font.user.Group;
import dalveza.font.user.Role;
import dalveza.font.user.User;
import dalveza.font.user.UserInGroupInfo;
import dalveza.font.user.UserInGroupInfo2;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

public interface UMAFacadeIF {

    public Group addGroup(Credentials creds, Group group) throws EspException, RemoteException;

    public void deleteGroup(Credentials creds, Group group) throws EspException, RemoteException;

    /**
     * Group membership changes in one call: usersToAdd holds UserInGroupInfo entries, while
     * usersToRemove holds plain strings.
     */
    public void updateGroup(Credentials creds, Group group, Set<UserInGroupInfo> usersToAdd,
            Set<String> usersToRemove) throws EspException, RemoteException;

    public List<Group> getGroups(Credentials creds) throws EspException, RemoteException;

    public Set<UserInGroupInfo> getUsersInGroup(Credentials creds, String groupGuid) throws EspException,
            RemoteException;

    public Role addRole(Credentials creds, Role role) throws EspException, RemoteException;

    public void deleteRole(Credentials creds, Role role) throws EspException, RemoteException;

    public void updateRole(Credentials creds, Role role) throws EspException, RemoteException;

    public List<Role> getRoles(Credentials creds) throws EspException, RemoteException;

    public User addUser(Credentials creds, User user) throws EspException, RemoteException;

    public void deleteUser(Credentials creds, User user) throws EspException, RemoteException;

    public void deleteUsers(Credentials creds, User[] users) throws EspException, RemoteException;

    public void updateUser(Credentials creds, User user) throws EspException, RemoteException;

    public List<User> getUsers(Credentials creds) throws EspException, RemoteException;

    /**
     * This is the single-user form of the lookup, where one userGuid gives one User.
     * getDetailsForUsers below is the batched form, taking a guid array and returning a User
     * array.
     */
    public User getUserDetails(Credentials creds, String userGuid) throws EspException, RemoteException;

    public User[] getDetailsForUsers(Credentials creds, String[] userGuids) throws EspException, RemoteException;

    public void updateUserDetails(Credentials creds, User user) throws EspException, RemoteException;

    /**
     * Returns an array of UserInGroupInfo2, a different type from the UserInGroupInfo set that
     * getUsersInGroup returns.
     */
    public UserInGroupInfo2[] getGroupsForUser(Credentials creds, String userGuid) throws EspException,
            RemoteException;

}

/*
 * Exposes user, group and role administration as session bean methods, each wrapping one
 * UMAManager call in an anonymous AbstractFacadeMethod built from this bean and the caller's
 * credentials. A new UMAManager is built inside every doTransaction, so the bean keeps no manager
 * between calls and, unlike FontFacade, overrides no setSessionContext. Add and get methods return
 * what invoke() yields, while delete and update methods drop it. No method here has a verifyCommit
 * step.
 */
package dalveza.font.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.font.manager.UMAManager;
import dalveza.font.user.Group;
import dalveza.font.user.Role;
import dalveza.font.user.User;
import dalveza.font.user.UserInGroupInfo;
import dalveza.font.user.UserInGroupInfo2;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

/**
 * Every parameter is final because the anonymous doTransaction bodies capture it.
 */
public class UMAFacade extends EspSessionBean implements UMAFacadeIF {
    private static final long serialVersionUID = 6149328174922773378L;
    /**
     * Looked up once, by the field initializer, when the bean instance is constructed, rather than
     * on each call.
     */
    private SystemManager systemManager = SystemManager.getInstance();

    @Override
    public Group addGroup(final Credentials creds, final Group group) throws EspException, RemoteException {
        // The type parameter already gives invoke() the Group type, so the cast on its result has
        // no effect at runtime.
        AbstractFacadeMethod<Group> m = new AbstractFacadeMethod<Group>(this, creds) {
            @Override
            protected final Group doTransaction() throws EspException {
                return new UMAManager().addGroup(creds, group);
            }
        };
        return (Group) m.invoke();
    }

    @Override
    public Role addRole(final Credentials creds, final Role role) throws EspException, RemoteException {
        AbstractFacadeMethod<Role> m = new AbstractFacadeMethod<Role>(this, creds) {
            @Override
            protected final Role doTransaction() throws EspException {
                return new UMAManager().addRole(creds, role);
            }
        };
        return (Role) m.invoke();
    }

    @Override
    public User addUser(final Credentials creds, final User user) throws EspException, RemoteException {
        AbstractFacadeMethod<User> m = new AbstractFacadeMethod<User>(this, creds) {
            @Override
            protected final User doTransaction() throws EspException {
                return new UMAManager().addUser(creds, user);
            }
        };
        return (User) m.invoke();
    }

    @Override
    public void deleteGroup(final Credentials creds, final Group group) throws EspException, RemoteException {
        // A raw wrapper for a void operation: doTransaction returns null and the value of invoke()
        // is ignored.
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                new UMAManager().deleteGroup(creds, group);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void deleteRole(final Credentials creds, final Role role) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                new UMAManager().deleteRole(creds, role);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void deleteUser(final Credentials creds, final User user) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                new UMAManager().deleteUser(creds, user);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void deleteUsers(final Credentials creds, final User[] users) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                // The whole array goes to UMAManager in one call, so every deletion in it runs
                // within a single doTransaction rather than one invoke() per user.
                new UMAManager().deleteUsers(creds, users);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public List<Group> getGroups(final Credentials creds) throws EspException, RemoteException {
        AbstractFacadeMethod<List<Group>> m = new AbstractFacadeMethod<List<Group>>(this, creds) {
            @Override
            protected final List<Group> doTransaction() throws EspException {
                return new UMAManager().getGroups(creds);
            }
        };
        return (List<Group>) m.invoke();
    }

    @Override
    public UserInGroupInfo2[] getGroupsForUser(final Credentials creds, final String userGuid) throws EspException, RemoteException {
        AbstractFacadeMethod<UserInGroupInfo2[]> m = new AbstractFacadeMethod<UserInGroupInfo2[]>(this, creds) {
            @Override
            protected final UserInGroupInfo2[] doTransaction() throws EspException {
                // userGuid reaches UMAManager as given, with no check in this facade for null or
                // empty values.
                return new UMAManager().getGroupsForUser(creds, userGuid);
            }
        };
        // No cast is needed here, because the type parameter makes invoke() return
        // UserInGroupInfo2[].
        return m.invoke();
    }

    @Override
    public List<Role> getRoles(final Credentials creds) throws EspException, RemoteException {
        AbstractFacadeMethod<List<Role>> m = new AbstractFacadeMethod<List<Role>>(this, creds) {
            @Override
            protected final List<Role> doTransaction() throws EspException {
                return new UMAManager().getRoles(creds);
            }
        };
        return (List<Role>) m.invoke();
    }

    @Override
    public User getUserDetails(final Credentials creds, final String userGuid) throws EspException, RemoteException {
        AbstractFacadeMethod<User> m = new AbstractFacadeMethod<User>(this, creds) {
            @Override
            protected final User doTransaction() throws EspException {
                return new UMAManager().getUserDetails(creds, userGuid);
            }
        };
        return (User) m.invoke();
    }

    @Override
    public User[] getDetailsForUsers(final Credentials creds, final String[] userGuids) throws EspException, RemoteException {
        AbstractFacadeMethod<User[]> m = new AbstractFacadeMethod<User[]>(this, creds) {
            @Override
            protected final User[] doTransaction() throws EspException {
                // The guid array is forwarded whole, so details for several users come from one
                // manager call in one doTransaction.
                return new UMAManager().getDetailsForUsers(creds, userGuids);
            }
        };
        return (User[]) m.invoke();
    }

    @Override
    public List<User> getUsers(final Credentials creds) throws EspException, RemoteException {
        AbstractFacadeMethod<List<User>> m = new AbstractFacadeMethod<List<User>>(this, creds) {
            @Override
            protected final List<User> doTransaction() throws EspException {
                return new UMAManager().getUsers(creds);
            }
        };
        return (List<User>) m.invoke();
    }

    @Override
    public Set<UserInGroupInfo> getUsersInGroup(final Credentials creds, final String groupGuid) throws EspException, RemoteException {
        AbstractFacadeMethod<Set<UserInGroupInfo>> m = new AbstractFacadeMethod<Set<UserInGroupInfo>>(this, creds) {
            @Override
            protected final Set<UserInGroupInfo> doTransaction() throws EspException {
                // The set comes straight from UMAManager.getUsersInGroup and is handed back
                // unchanged.
                return new UMAManager().getUsersInGroup(creds, groupGuid);
            }
        };
        return m.invoke();
    }

    @Override
    public void updateGroup(final Credentials creds, final Group group, final Set<UserInGroupInfo> usersToAdd, final Set<String> usersToRemove) throws EspException,
            RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                // The group and both membership sets go to UMAManager in one call, so the
                // additions and removals share a single doTransaction. usersToAdd holds
                // UserInGroupInfo entries, while usersToRemove holds plain strings.
                new UMAManager().updateGroup(creds, group, usersToAdd, usersToRemove);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void updateRole(final Credentials creds, final Role role) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                new UMAManager().updateRole(creds, role);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void updateUser(final Credentials creds, final User user) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                // updateUser and updateUserDetails take the same User argument but go to different
                // UMAManager methods, and what each one changes is decided there.
                new UMAManager().updateUser(creds, user);
                return null;
            }
        };
        m.invoke();
    }

    @Override
    public void updateUserDetails(final Credentials creds, final User user) throws EspException, RemoteException {
        AbstractFacadeMethod m = new AbstractFacadeMethod(this, creds) {
            @Override
            protected final Object doTransaction() throws EspException {
                // Like updateUser, this is a void call through a raw wrapper, so the result of
                // invoke() is ignored.
                new UMAManager().updateUserDetails(creds, user);
                return null;
            }
        };
        m.invoke();
    }

}

/*
 * Declares user and group operations carried out with caller credentials, each able to fail with
 * EspException.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.Set;

public interface IdentityModelIF {
	  
	  public static final String DEFAULT_ROLE_MOCK_USER_RELATIONDEF = "role";

	  public Collection<Entity> addUsers(Credentials creds, Collection<Entity> users) throws EspException;
	  public Entity createGroup(Credentials creds, Entity group) throws EspException;
	  
	  public void updateUser(Credentials creds, Entity user) throws EspException;
	  /**
	   * The cleanup delegate calls this with null users and a set of user GUIDs to remove from the
	   * group.
	   */
	  public void updateUsersInGroup(Credentials creds, String groupGuid, Collection<Entity> users, Set<String> userGuids) throws EspException;
	  public void removeUsersFromGroup(Credentials creds, String  groupGuid, Collection<String> userGuids) throws EspException;
	  public void updateGroup(Credentials creds, Entity group, Collection<Entity> users, Set<String> userGuids) throws EspException;
	  
	  /**
	   * The cleanup delegate passes true and treats an empty result as a user in no group, which
	   * makes that user a candidate for demotion.
	   */
	  public Collection<String> getGroupsForUser(Credentials creds, String userGuid, boolean includesNestedGroups) throws EspException;
	  public void deleteUsers(Credentials creds, Collection<String> userGuids) throws EspException;
	  public void updateUsers(Credentials creds, Collection<Entity> usersUpdate) throws EspException;
}

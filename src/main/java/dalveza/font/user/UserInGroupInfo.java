/*
 * A serializable value object linking one user UUID to one role UUID, with a flag marking that the
 * user overrides the role. The full constructor routes each argument through its setter.
 */
package dalveza.font.user;

import java.io.Serializable;

public class UserInGroupInfo  implements Serializable {
  
  private static final long serialVersionUID = -2506372202693088788L;
  private String userUUID;
  private String roleUUID;
  /**
   * Primitive field, so the no-argument constructor leaves it false.
   */
  private boolean userOverridesRole;

  public UserInGroupInfo() {
    // nop
  }
  public UserInGroupInfo(String userUUID, String roleUUID,
      boolean userOverridesRole) {
    setUserUUID(userUUID);
    setRoleUUID(roleUUID);
    setUserOverridesRole(userOverridesRole);
  }

  public String getRoleUUID() {
    return roleUUID;
  }

  public void setRoleUUID(String roleUUID) {
    this.roleUUID = roleUUID;
  }

  public boolean isUserOverridesRole() {
    return userOverridesRole;
  }

  public void setUserOverridesRole(boolean userOverridesRole) {
    this.userOverridesRole = userOverridesRole;
  }

  public String getUserUUID() {
    return userUUID;
  }

  public void setUserUUID(String userUUID) {
    this.userUUID = userUUID;
  }
  
}

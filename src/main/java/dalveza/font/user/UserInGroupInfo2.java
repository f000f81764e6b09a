/*
 * A plain holder for a user, group and role identifier triple. Unlike UserInGroupInfo, it does not
 * implement Serializable and has no override flag.
 */
package dalveza.font.user;

public class UserInGroupInfo2 {
  private static final long serialVersionUID = -2506372202693088788L;
  private String userUUID;
  private String roleUUID;
  private String groupGUID;

  public UserInGroupInfo2() {
    // nop
  }

  /**
   * The argument order is user, group, role, which differs from UserInGroupInfo's user, role,
   * flag. Callers porting code between the two classes can easily swap arguments.
   */
  public UserInGroupInfo2(String userUUID, String groupGUID, String roleUUID) {
    setUserUUID(userUUID);
    setRoleUUID(roleUUID);
    setGroupUUID(groupGUID);
  }

  public String getRoleUUID() {
    return roleUUID;
  }

  public void setRoleUUID(String roleUUID) {
    this.roleUUID = roleUUID;
  }

  public String getGroupUUID() {
    return groupGUID;
  }
  
  public void setGroupUUID(String groupGUID) {
    this.groupGUID = groupGUID;
  }

  public String getUserUUID() {
    return userUUID;
  }

  public void setUserUUID(String userUUID) {
    this.userUUID = userUUID;
  }
  
}

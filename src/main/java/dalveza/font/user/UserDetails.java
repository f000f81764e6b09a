/*
 * Holds a user's permissions and preferences as two HashSets, exposed to callers as arrays.
 * Duplicates collapse according to the equals and hashCode methods of Permission and Preference.
 * toString renders both sets as tagged text, with permissions first.
 */
package dalveza.font.user;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Carries a users assigned permissions and the associated preferences.
 */
public class UserDetails implements Serializable {
  private static final long serialVersionUID = -5173927671653085232L;

  private Set<Preference> preferences = new HashSet<Preference>();

  private Set<Permission> permissions = new HashSet<Permission>();

  public UserDetails() {
    // nop
  }

  /**
   * Full constructor.
   * 
   * @param preferences
   * @param permissions
   */
  public UserDetails(Set<Preference> preferences, Set<Permission> permissions) {
    // The caller's sets are stored by reference, so later changes to them show up here. A null set
    // makes later calls throw NullPointerException.
    this.preferences = preferences;
    this.permissions = permissions;
  }

  public Permission[] getPermissions() {
    // Returns a new array on each call; its order follows HashSet iteration, not insertion order.
    return (Permission[]) permissions.toArray(new Permission[0]);
  }

  public void setPermissions(Permission[] permissions) {
    // Replaces the set with a new one; a null array throws NullPointerException from
    // Arrays.asList.
    this.permissions = new HashSet<Permission>(Arrays.asList(permissions));
  }

  public void addPermission(Permission perm) {
    this.permissions.add(perm);
  }

  public Preference[] getPreferences() {
    return (Preference[]) preferences.toArray(new Preference[0]);
  }

  public void setPreferences(Preference[] preferences) {
    this.preferences = new HashSet<Preference>(Arrays.asList(preferences));
  }

  public void addPreference(Preference pref) {
    this.preferences.add(pref);
  }

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<uma-userdetails>\n");
		sb.append("<permissions>\n");
		// A null entry prints as "<null/>". A non-null entry gets a tab plus its own toString,
		// with no newline added here.
		for(Permission perm : this.permissions) {
			if(null != perm){
				sb.append("\t");
				sb.append(perm.toString()); 
			} else {
				sb.append("\t<null/>\n");
			}
		}
		sb.append("</permissions>\n<preferences>\n");
		for(Preference pref : this.preferences) {
			if(null != pref){
				sb.append("\t");
				sb.append(pref.toString()); 
			} else {
				sb.append("\t<null/>\n");
			}
		}
		sb.append("</preferences>\n");
		sb.append("</uma-userdetails>\n");
		return(sb.toString());
	}
}

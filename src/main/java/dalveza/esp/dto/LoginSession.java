/*
 * Holds one login session: session and machine ids, machine IP, login time, user names, client
 * type and version, and active and reused flags. Identity is the session UUID alone, compared
 * ignoring case, and hashCode lowercases it to match. The login time is kept as a Date but exposed
 * to XML binding as a string through getLoginTime and setLoginTime, while the Date accessor and
 * both flags are XmlTransient. toXML writes a tab-indented XML text of six fields, and toString
 * calls it with no indent.
 */
package dalveza.esp.dto;

import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;

import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * LoginSession represents the state of a login session.
 */
public class LoginSession extends DTO {

	private static final long serialVersionUID = 1L;
	public static final String LOOPBACK_IPADDRESS = "127.0.0.1";
	public static final String CLIENT_TYPE_CORE_CLIENT = "CoreClient";

	private String sessionUUID;
	private String machineUUID;
	private String machineIP;
	private Date loginTimeDate;
	private String userShortName;
	private String userLongName;
	private boolean isActive;
	private String clientType;
	private String clientVersion;

	@XmlTransient
	private boolean isReused;

	public LoginSession() {
	}

	/**
	 * Copies the two flags straight from the fields. The Date is the same object in both sessions,
	 * so mutating it through one changes the other.
	 */
	public LoginSession(LoginSession that) {
		super(that);
		this.sessionUUID = that.getSessionUUID();
		this.machineUUID = that.getMachineUUID();
		this.machineIP = that.getMachineIP();
		this.loginTimeDate = that.getLoginTimeDate();
		this.userShortName = that.getUserShortName();
		this.userLongName = that.getUserLongName();
		this.clientType = that.getClientType();
		this.clientVersion = that.getClientVersion();
		this.isActive = that.isActive;
		this.isReused = that.isReused;
	}

	@XmlAttribute
	public String getLoginTime() {
		// A null Date yields null, which toXML turns into an empty loginTime element.
		if (null == this.getLoginTimeDate())
			return null;
		return ISO8601.dateToString(this.getLoginTimeDate());
	}

	public void setLoginTime(String loginTime) {
		// Empty and null strings both clear the time instead of being passed to the parser.
		if (loginTime == null || loginTime.length() == 0)
			this.loginTimeDate = null;
		else
			this.loginTimeDate = ISO8601.stringToDate(loginTime);
	}

	@XmlTransient
	public Date getLoginTimeDate() {
		return this.loginTimeDate;
	}

	public void setLoginTimeDate(Date loginTimeDate) {
		this.loginTimeDate = loginTimeDate;
	}

	@XmlAttribute
	public String getMachineUUID() {
		return this.machineUUID;
	}

	public void setMachineUUID(String machineUUID) {
		this.machineUUID = machineUUID;
	}

	@XmlAttribute
	public String getSessionUUID() {
		return this.sessionUUID;
	}

	@XmlAttribute
	public String getMachineIP() {
		return this.machineIP;
	}

	public void setMachineIP(String machineIP) {
		this.machineIP = machineIP;
	}

	public void setSessionUUID(String sessionUUID) {
		// null is accepted and clears the id. Any other value must pass UUID.isValidUUID, or the
		// call throws and the field keeps its old value.
		if (null != sessionUUID && !UUID.isValidUUID(sessionUUID)) {
			throw new IllegalArgumentException("IllegalArgumentException: The UUID is either not valid or not in the proper format.");
		}
		this.sessionUUID = sessionUUID;
	}

	public String getUserShortName() {
		return this.userShortName;
	}

	public void setUserShortName(String user) {
		this.userShortName = user;
	}

	public String getUserLongName() {
		return this.userLongName;
	}

	public void setUserLongName(String user) {
		this.userLongName = user;
	}

	@XmlAttribute
	public String getClientType() {
		return this.clientType;
	}

	public void setClientType(String clientType) {
		if (clientType != null) {
			// An empty string is treated as null. The only non-empty value accepted is
			// CLIENT_TYPE_CORE_CLIENT, compared case-sensitively.
			if (clientType.length() == 0) {
				clientType = null;
			} else if (!LoginSession.CLIENT_TYPE_CORE_CLIENT.equals(clientType)) {
				throw new IllegalArgumentException("The client type is not valid.");
			}
		}
		this.clientType = clientType;
	}

	@XmlAttribute
	public String getClientVersion() {
		return this.clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	@XmlTransient
	public boolean getIsActive() {
		return this.isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setUser(Entity user) {
		// Each name is copied only when the entity has that attribute, so a missing attribute
		// leaves the earlier value in place.
		Attribute userShortName = user.getAttribute("esp.user.shortname");
		if (userShortName != null)
			setUserShortName(userShortName.getValue());

		Attribute userLongName = user.getAttribute("esp.user.fullname");
		if (userLongName != null)
			setUserLongName(userLongName.getValue());
	}

	public boolean equals(Object obj) {
		if (false == (obj instanceof LoginSession)) {
			return false;
		}
		LoginSession that = (LoginSession) obj;

		// Two sessions with null UUIDs are equal, and UUIDs that differ only in letter case match.
		if (this.sessionUUID == null) {
			if (that.sessionUUID != null) {
				return false;
			}
		} else {
			if (!this.sessionUUID.equalsIgnoreCase(that.sessionUUID)) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		int result = 17;
		if (this.sessionUUID != null) {
			// Lowercasing with Locale.ROOT keeps the hash consistent with equalsIgnoreCase
			// whatever the default locale. A null UUID hashes to 17, matching equals treating all
			// null-UUID sessions alike.
			result = 37 * result + this.sessionUUID.toLowerCase(Locale.ROOT).hashCode();
		}
		return result;
	}

	public void setReused(boolean isReused) {
		this.isReused = isReused;
	}

	@XmlTransient()
	public boolean isReused() {
		return isReused;
	}

	/**
	 * @return Returns a tab-indented string representation
	 */
	public String toString() {
		return this.toXML(0);
	}

	public String toXML(int numTabs) {
		// Example: numTabs 2 puts two tabs before the outer tags. Inner elements get those two
		// tabs plus the tab inside each literal, so they sit one level deeper.
		String tabStr = "";
		for (int n = 0; n < numTabs; n++) {
			tabStr += "\t";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(tabStr);
		sb.append("<loginSession>\n");
		sb.append(tabStr);
		// The element is named loginUUID but carries the session UUID. Client type, client version
		// and the flags are not written.
		sb.append("	<loginUUID>");
		if (null != this.getSessionUUID())
			sb.append(this.getSessionUUID());
		sb.append("</loginUUID>\n");
		sb.append(tabStr);
		sb.append("	<userShortName>");
		if (null != this.getUserShortName())
			sb.append(this.getUserShortName());
		sb.append("</userShortName>\n");
		sb.append(tabStr);
		sb.append("	<userLongName>");
		if (null != this.getUserLongName())
			sb.append(this.getUserLongName());
		sb.append("</userLongName>\n");
		sb.append(tabStr);
		sb.append("	<machineUUID>");
		if (null != this.getMachineUUID())
			sb.append(this.getMachineUUID());
		sb.append("</machineUUID>\n");
		sb.append(tabStr);
		sb.append("	<machineIPAddress>");
		if (null != this.getMachineIP())
			sb.append(this.getMachineIP());
		sb.append("</machineIPAddress>\n");
		sb.append(tabStr);
		sb.append("	<loginTime>");
		if (null != this.getLoginTime())
			sb.append(this.getLoginTime());
		sb.append("</loginTime>\n");
		sb.append(tabStr);
		sb.append("</loginSession>\n");
		return sb.toString();
	}
}

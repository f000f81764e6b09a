package dalveza.esp.dto;

import dalveza.esp.ESPConstants;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The credentials a client sends with every request: attributes such as
 * <code>credentials.esp.user.name</code>, <code>credentials.esp.group.name</code>
 * and <code>credentials.esp.loginID</code>. Once verified, the credentials also
 * hold the login session they belong to; it is not sent over the wire.
 */
public class Credentials extends DTO {

    private static final long serialVersionUID = 1L;

    private Attribute[] attributes;
    private transient LoginSession dbLoginSession;
    private transient boolean verified;

    public Credentials() {
    }

    /**
     * Returns new credentials of the administrator in the default group, for
     * the server's own jobs; callers add the loginID and any other attribute.
     * 
     * @return a new, modifiable Credentials object
     */
    public static Credentials getAdministratorCreds() {
        Credentials creds = new Credentials();
        creds.addOrReplaceAttribute(new Attribute("credentials.esp.user.name", "administrator"));
        creds.addOrReplaceAttribute(new Attribute("credentials.esp.group.name", ESPConstants.DEFAULT_GROUP_NAME));
        return creds;
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    /**
     * @param key
     *            name of the credential attribute
     * @return the value of the first attribute with the given name, or null
     */
    public String getValueForKey(String key) {
        if (attributes != null) {
            for (Attribute attr : attributes) {
                if ((attr != null) && key.equals(attr.getName())) {
                    return attr.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Replaces the attribute with the same name as the given one, or adds the
     * given one if there is none.
     * 
     * @param attribute
     *            the attribute to set
     */
    public void addOrReplaceAttribute(Attribute attribute) {
        if (attributes == null) {
            attributes = new Attribute[] { attribute };
            return;
        }
        for (int i = 0; i < attributes.length; i++) {
            if ((attributes[i] != null) && (attributes[i].getName() != null)
                    && attributes[i].getName().equals(attribute.getName())) {
                attributes[i] = attribute;
                return;
            }
        }
        attributes = Arrays.copyOf(attributes, attributes.length + 1);
        attributes[attributes.length - 1] = attribute;
    }

    /**
     * @return the login session of the verified loginID, or null
     */
    @XmlTransient
    public LoginSession getDbLoginSession() {
        return dbLoginSession;
    }

    public void setDbLoginSession(LoginSession dbLoginSession) {
        this.dbLoginSession = dbLoginSession;
    }

    /**
     * Records whether these credentials have been verified.
     * 
     * @param verified
     *            true once the user and group credentials have been checked
     */
    public void wasVerified(boolean verified) {
        this.verified = verified;
    }
}

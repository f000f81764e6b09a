package dalveza.esp.dto;

/**
 * An authentication identity: a user name (identity) and its stored password
 * hash (credential).
 */
public class AuthenticationIdentity extends DTO {

    private static final long serialVersionUID = 1L;

    private String identity;
    private String credential;

    public AuthenticationIdentity() {
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }
}

package dalveza.esp.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashing. The hash is what is stored as an authentication identity's credential
 * and compared as is, so the same password always gives the same hash.
 */
public class PasswordUtils
{
    private static final String SALT = "dalveza.esp.password.salt:";

    /**
     * @param password - the clear-text password
     * @return the salted SHA-256 hash of the password, as lower-case hex
     */
    public static String hash(String password)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return new HexByteString(digest.digest((SALT + password).getBytes(StandardCharsets.UTF_8))).getHexString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}

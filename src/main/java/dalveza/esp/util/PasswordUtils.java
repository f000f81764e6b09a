package dalveza.esp.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashing. The hash is what is stored as an authentication identity's credential:
 * PBKDF2 with a random salt per hash, written as "pbkdf2-sha256:iterations:salt:hash" (hex).
 * A stored credential of the earlier form, the salted SHA-256 of the password, is still checked.
 */
public class PasswordUtils
{
    private static final String SALT = "dalveza.esp.password.salt:";
    private static final String PREFIX = "pbkdf2-sha256";
    private static final int ITERATIONS = 600000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param password - the clear-text password
     * @return the hash of the password with a new random salt
     */
    public static String hash(String password)
    {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return hash(password, salt, ITERATIONS);
    }

    /**
     * @param password - the clear-text password
     * @param storedCredential - a credential made by hash(), or of the earlier form
     * @return true if the password gives the stored credential
     */
    public static boolean matches(String password, String storedCredential)
    {
        if (storedCredential == null) {
            return false;
        }
        String[] parts = storedCredential.split(":");
        String computed;
        try {
            computed = (parts.length == 4 && PREFIX.equals(parts[0]))
                ? hash(password, new HexByteString(parts[2]).getByteArray(), Integer.parseInt(parts[1]))
                : new HexByteString(MessageDigest.getInstance("SHA-256").digest((SALT + password).getBytes(StandardCharsets.UTF_8))).getHexString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        return MessageDigest.isEqual(computed.getBytes(StandardCharsets.UTF_8), storedCredential.getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String password, byte[] salt, int iterations)
    {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
            return PREFIX + ":" + iterations + ":" + new HexByteString(salt).getHexString() + ":" + new HexByteString(key).getHexString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
        }
    }
}

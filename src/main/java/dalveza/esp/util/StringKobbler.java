package dalveza.esp.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible obfuscation of strings kept in files and database columns (license data,
 * cached directory credentials): AES/CBC with a key fixed in the code and a random IV,
 * written as Base64 text.
 * The original algorithm is unknown, so values kobbled by old installations cannot be unkobbled.
 */
public class StringKobbler
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    // the fixed key: the first 128 bits of a SHA-256 digest of a string in the code
    private static SecretKeySpec key() throws GeneralSecurityException
    {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest("dalveza.esp.util.StringKobbler".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * @param plain - the string to obfuscate
     * @return printable text that {@link #unkobble(String)} turns back into plain
     * @throws GeneralSecurityException if the cipher fails
     */
    public String kobble(String plain) throws GeneralSecurityException
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * @param kobbled - text made by {@link #kobble(String)}
     * @return the original string
     * @throws GeneralSecurityException if the text was not made by kobble
     */
    public String unkobble(String kobbled) throws GeneralSecurityException
    {
        byte[] in;
        try {
            in = Base64.getDecoder().decode(kobbled);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not kobbled text", e);
        }
        if (in.length < IV_LENGTH) {
            throw new GeneralSecurityException("Not kobbled text");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}

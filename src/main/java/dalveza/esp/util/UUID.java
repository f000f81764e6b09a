package dalveza.esp.util;

import java.util.regex.Pattern;

/**
 * A universally unique identifier in its text form, 8-4-4-4-12 hex digits
 * (e.g. "2FAC1234-31F8-11B4-A222-08002B34C003"). New identifiers are generated
 * in upper case; either case is accepted as valid.
 */
public class UUID
{
    /**
     * Either case matches, but the whole string must match, so surrounding spaces or braces make
     * it invalid.
     */
    private static final Pattern UUID_PATTERN =
        Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private final String uuid;

    /**
     * Generate a new random UUID.
     */
    public UUID()
    {
        this(true);
    }

    /**
     * Generate a new random UUID. Every UUID is drawn from a SecureRandom
     * (java.util.UUID.randomUUID), so a secure UUID is made either way.
     *
     * @param secure - whether a cryptographically strong UUID is wanted
     */
    public UUID(boolean secure)
    {
        // Every constructor ends here, so a new UUID is always upper case. The boolean is not
        // read.
        this.uuid = java.util.UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * @return the UUID as 8-4-4-4-12 upper-case hex digits
     */
    @Override
    public String toString()
    {
        // The text is returned as stored; no dashes are added or removed.
        return uuid;
    }

    /**
     * Check whether a string is a UUID in 8-4-4-4-12 hex form (either case), or the
     * wildcard "*" that return templates use for "any target" (new Relation(name, "*")).
     *
     * @param uuid - the string to check
     * @return true if valid; false otherwise, also for null
     */
    public static boolean isValidUUID(String uuid)
    {
        // The null test must come first because the matcher does not accept null. "*" passes
        // although it is not in 8-4-4-4-12 form.
        return uuid != null && ("*".equals(uuid) || UUID_PATTERN.matcher(uuid).matches());
    }

    /**
     * Convert bytes (e.g. a SHA-1 digest) to a lower-case hex string.
     *
     * @param bytes - the bytes
     * @return the hex string
     */
    public static String fromByteArray(byte[] bytes)
    {
        return new HexByteString(bytes).getHexString();
    }

    /**
     * Convert a hex string back to bytes; the inverse of {@link #fromByteArray(byte[])}.
     *
     * @param hex - the hex string
     * @return the bytes
     */
    public static byte[] toByteArray(String hex)
    {
        return new HexByteString(hex).getByteArray();
    }
}

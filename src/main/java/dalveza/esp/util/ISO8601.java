package dalveza.esp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between dates and ISO 8601 strings in UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
 * (e.g. "1902-09-27T23:22:33.856Z"), and from LDAP generalized time.
 */
public class ISO8601
{
    private static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** LDAP generalized time as AD (whenChanged) and OD (modifyTimestamp) give it: yyyyMMddHHmmss[.f]Z */
    private static final Pattern LDAP_DATE = Pattern.compile("(\\d{14})(?:[.,](\\d+))?Z");

    private static SimpleDateFormat utcFormat(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @param date - the date (java.sql.Timestamp and java.sql.Date too)
     * @return the date as an ISO 8601 string in UTC
     */
    public static String dateToString(Date date)
    {
        return utcFormat(ISO8601_PATTERN).format(date);
    }

    /**
     * @param iso8601 - an ISO 8601 string as written by {@link #dateToString(Date)}
     * @return the date
     * @throws IllegalArgumentException if the string cannot be parsed
     */
    public static Date stringToDate(String iso8601)
    {
        try {
            return utcFormat(ISO8601_PATTERN).parse(iso8601);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad ISO 8601 date: " + iso8601, e);
        }
    }

    /**
     * @param ldapDate - an LDAP generalized time, yyyyMMddHHmmss[.f]Z (e.g. "20080826152303.0Z")
     * @return the date
     * @throws IllegalArgumentException if the string is not in that form
     */
    public static Date formatLdapDateIntoISO8601(String ldapDate)
    {
        Matcher m = LDAP_DATE.matcher(ldapDate);
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad LDAP generalized time: " + ldapDate);
        }
        try {
            long time = utcFormat("yyyyMMddHHmmss").parse(m.group(1)).getTime();
            if (m.group(2) != null) {
                time += Integer.parseInt((m.group(2) + "00").substring(0, 3));
            }
            return new Date(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad LDAP generalized time: " + ldapDate, e);
        }
    }

    /**
     * @param ldapDate - an LDAP generalized time, yyyyMMddHHmmss[.f]Z
     * @return the same time as an ISO 8601 string in UTC
     */
    public static String formatLdapDateIntoISO8601String(String ldapDate)
    {
        return dateToString(formatLdapDateIntoISO8601(ldapDate));
    }
}

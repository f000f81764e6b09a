package dalveza.esp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 
 * Miscellaneous string-based utility methods.
 *
 */
public class TextUtilities
{

	/**
	 * Decodes only &amp;, &gt; and &lt;; other entities stay as they are.
	 */
	public static String replaceCommonXmlEscapes( String xmlEscaped )
	{
		return xmlEscaped.replaceAll("&amp;", "&").replaceAll("&gt;", ">").replaceAll("&lt;", "<");
	}
	
	public static String encodeCommonXmlEscapes( String rawXml )
	{
		// & goes first so the ampersands added for > and < are not escaped again: "a<b&c" gives
		// "a&lt;b&amp;c".
		return rawXml.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;");
	}
	
	public static String iso8601ToLocalizedDateTimeString( String iso8601, String iso639locale, int dateFormat )
	{
		Date date = ISO8601.stringToDate(iso8601);
		Locale locale = new Locale(iso639locale);
		// dateFormat is a DateFormat style constant for the date part; the time part is always
		// MEDIUM.
		DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(dateFormat, DateFormat.MEDIUM, locale);
		return dateTimeFormat.format(date);
	}
	
	public static String loadStringFromInputStream( InputStream is, String encoding ) throws IOException
	{
		String result = null;
		
		// A null stream yields null, not an empty string.
		if ( null != is )
		{
			Writer stringWriter = new StringWriter();
			char[] writeBuf = new char[1024];
			Reader bufdStreamReader = new BufferedReader( new InputStreamReader(is,encoding));
			int n;
			while( (n=bufdStreamReader.read(writeBuf)) != -1 )
			{
				stringWriter.write(writeBuf,0,n);
			}
			result = stringWriter.toString();
		}
		return result;
	}
	
	/**
	 * Loads properties-text (key/value pairs in the form foo=bar, one per line) into java.util Properties class.
	 * 
	 * @param propertiesText key value text specially formatted
	 * @return assembled properties information
	 */
	public static Properties propertiesTextToProperties(String propertiesText)
	{
		Properties props = new Properties();
		StringTokenizer lineTokenizer = new StringTokenizer(propertiesText,"\n");
		while(lineTokenizer.hasMoreTokens())
		{
			String line = lineTokenizer.nextToken();
			line = chompCRLFs(line);
			StringTokenizer propTokenizer = new StringTokenizer(line,"=");
			String key = null;
			String value = null;
			if( propTokenizer.hasMoreTokens() )
			{
				key = propTokenizer.nextToken();
			}
			if(propTokenizer.hasMoreTokens())
			{
				// With an empty delimiter set, the rest of the line comes back starting at the '='
				// after the key, and substring(1) drops that '='. So "a=b=c" gives the value
				// "b=c".
				value = propTokenizer.nextToken("").substring(1);
			}
			// Lines such as "a=" or "=a" are skipped, and a repeated key keeps its last value.
			if(null != key && null != value )
			{
				props.setProperty(key, value);
			}
		}
		return props;
	}
	
	public static String chompCRLFs( String orig )
	{
		return chompCRLFs(orig, true, true);
	}

	/**
	 * Strips only '\r' and '\n' at the ends, so "\r\nfoo\r\nfoo\n" becomes "foo\r\nfoo".
	 */
	public static String chompCRLFs( String orig, boolean chompLeading, boolean chompTrailing )
	{
    	// Find characters we can safely strip, starting from the left hand side

		int offsetStart = 0;
		if( chompLeading )
		{
			for(int n=0; n<orig.length(); n++)
			{
				char ch = orig.charAt(n);
				if( ch=='\n' || ch=='\r' ) offsetStart = n+1;
				else break;
			}
		}

    	// Find characters we can safely strip, starting from the right-hand side
    	
		int offsetEnd = orig.length()-1;
		if( chompTrailing )
		{
			for(int n=orig.length()-1; n>=0; n--)
			{
				char ch = orig.charAt(n);
				if( ch=='\n' || ch=='\r' ) offsetEnd = n-1;
				else break;
			}
			// Makes offsetEnd exclusive; for an all-newline input it ends at or below offsetStart.
			offsetEnd++;
		}
		else
		{
			offsetEnd+=1;
		}

		// Truncate the string appropriately based on results of the loops above

		if( (0==offsetStart) && (offsetEnd==orig.length()) )
		{
			// If there is nothing to chomp, then return the parameter to minimize string allocations
			return orig;
		}
		else if( offsetEnd <= offsetStart )
		{
			// If the entire string is ... nothing, return an empty string.
			return "";
		}
		else if( offsetEnd>=orig.length() )
		{
			return orig.substring(offsetStart);
		}
		else
		{
			return orig.substring(offsetStart,offsetEnd);
		}
	}

}

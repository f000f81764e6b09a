/*
 * Loads one properties table per supported language once, when the class initializes, and answers
 * lookups by language code and key. A language whose file cannot be read, is empty or cannot be
 * parsed is left out of the map, so every lookup for it falls back to the key itself.
 */
package dalveza.uts.locale;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.util.TextUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UmaStrings {
    
    /**
     * Lookups must use exactly these codes; a tag such as "en-US" finds no table.
     */
    static final String[] SUPPORTED_LANGUAGES = { "de", "en", "es", "fr", "it", "ja" };
    static Map<String, Properties> langToPropertiesMap = Collections.synchronizedMap(new HashMap<String, Properties>());
    
    static {
        
        // Load the properties files for all supported languages:
        for (String lang : SUPPORTED_LANGUAGES) {
            
            String propsFile = lang + ".properties";
            // A relative resource name resolves against this class's package, so the files must
            // sit beside it.
            InputStream propStream = UmaStrings.class.getResourceAsStream(propsFile);
            
            String propsText = null;
            
            try {
                propsText = TextUtilities.loadStringFromInputStream(propStream, "UTF-8");
            } catch (IOException ex) {
                CoreServiceLog.error("Could not load properties file for language " + lang, ex);
            } finally {
                if (null != propStream) {
                    try {
                        propStream.close();
                    } catch (IOException ex) {
                        CoreServiceLog.error("Could not load properties file for language " + lang, ex);
                    }
                }
            }
            
            // Skipping empty text leaves that language unmapped rather than mapping it to an empty
            // table.
            if (null != propsText && propsText.length() > 0) {
                Properties props = TextUtilities.propertiesTextToProperties(propsText);
                if (null != props) {
                    langToPropertiesMap.put(lang, props);
                }
            }
        }
        
    }
    
    public static String getLocalizedString(String language, String key) {
        
        String locString = null;
        
        Properties props = langToPropertiesMap.get(language);
        if (null != props) {
            locString = props.getProperty(key);
        }
        
        // For example, ("en-US", "title") logs a warning and returns "title".
        if (null == locString) {
            
            CoreServiceLog.warn("Localized string not found for key " + key + ", lanugage " + language);
            
            // fallback:
            locString = key;
        }
        
        return locString;
    }
    
}

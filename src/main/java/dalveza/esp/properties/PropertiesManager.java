/*
 * Builds, on first successful call, an unmodifiable list of name/value attributes from the
 * product's server version Properties and caches it in a static field for later calls.
 * getServerVersion looks up the entry named by SERVER_VERSION_NUMBER in that list and falls back
 * to 0.0.0 when loading fails or the entry is absent.
 */
package dalveza.esp.properties;

import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.util.ProductImplLookup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Properties manager for ESP products. Server properties are loaded once from the product's server version
 * properties and cached.
 * 
 */
@SuppressWarnings("unchecked")
public class PropertiesManager {

    public static final String SERVER_VERSION_NUMBER = "version.product.esp";

    /**
     * Created eagerly at class load; getInstance returns this one object.
     */
    static PropertiesManager propertiesManager = new PropertiesManager();

    public static PropertiesManager getInstance() {
        return propertiesManager;
    }

    /**
     * Stays null until a load succeeds, so a failed load is tried again on the next call.
     */
    static Collection<Attribute> serverInfo = null;

    public Collection<Attribute> getServerProperties() throws InternalServerException {
        if(serverInfo == null) {
            Collection<Attribute> tempInfo = new ArrayList<Attribute>();
            try {
                // The lookup returns an Object that is cast to Properties; any exception here,
                // including a ClassCastException, is wrapped in InternalServerException below.
                Properties versionProperties = (Properties)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.SERVER_VERSION_PROPERTIES);

                if(versionProperties != null) {
                    Set keySet = versionProperties.keySet();
                    if(keySet != null) {
                        Iterator iter = keySet.iterator();
                        String key = null;
                        while(iter.hasNext()) {
                            key = (String)iter.next();
                            tempInfo.add(new Attribute(key, (String)versionProperties.get(key)));
                        }
                    }
                }
                // Assigned only after the loop completes, and wrapped unmodifiable so callers
                // cannot alter the shared cache; a null Properties caches an empty list.
                serverInfo = Collections.unmodifiableCollection(tempInfo);
            }
            catch(FileNotFoundException e) {
                throw new InternalServerException(e);
            }
            catch(IOException ioException) {
                throw new InternalServerException(ioException);
            }
            catch(Exception exception) {
                throw new InternalServerException(exception);
            }
        }
        return serverInfo;
    }

    public String getServerVersion() {
        // Returned when properties can't be loaded or hold no version key; if the list holds only
        // other names, the loop ends without a match and this value stays.
        String currentServerVersion = "0.0.0";
        Collection<Attribute> serverProperties = null;
        try {
            serverProperties = getServerProperties();
        }
        catch(InternalServerException e) {
        }
        // serverProperties is null only when getServerProperties threw, and in that case the
        // default version is returned.
        if(serverProperties != null) {
            for(Attribute attr : serverProperties) {
                if(attr.getName().equals(SERVER_VERSION_NUMBER)) {
                    currentServerVersion = attr.getValue();
                    break;
                }
            }
        }
        return currentServerVersion;
    }
}

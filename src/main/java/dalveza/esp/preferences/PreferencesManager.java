/*
 * Reads and writes string preferences in the system-level java.util.prefs node of a class's
 * package, choosing the product's node when the class loads. A static initializer loads a lookup
 * class by name and asks it for the class whose package names the node; every Default method
 * passes that class to the matching Class-taking method. Writers put or remove entries and flush
 * at once, while readers sync first so they see values flushed by other processes. Backing-store
 * failures are printed and otherwise ignored, so callers get null or an empty map rather than an
 * exception.
 */
package dalveza.esp.preferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Preferences management for ESP products. Uses the java.util.prefs.Preferences API (system nodes). The product
 * specific preferences node is resolved through a ProductPreferencesIdLookupIF implementation loaded by name; if that
 * fails, DefaultPreferences is used.
 */
public class PreferencesManager {

    /**
     * Shared by every instance; if loading the lookup class throws, the assignment in the static
     * block never happens and this initial value stays.
     */
    private static Class productPreferencesIdentifierClass = DefaultPreferences.class;

    static final String PRODUCT_PREFERENCES_LOOKUP_CLASSNAME = "dalveza.esp.product.ProductPreferencesIdLookup";

    static {
        try {
            productPreferencesIdentifierClass = getProductPreferencesClass(PRODUCT_PREFERENCES_LOOKUP_CLASSNAME);
        }
        catch(Exception e) {
            // There may be a problem retrieving the product specific Class... in which case default preferences will be
            // used.
            e.printStackTrace();
        }
    }

    /**
     * Loads the named class, creates it through its no-argument constructor and asks it for the
     * identifying class; failing to find, construct or cast the lookup propagates to the static
     * block.
     */
    static Class getProductPreferencesClass(String prodPreferencesLookupClassName) throws Exception {
        ProductPreferencesIdLookupIF lookup = null;
        Class lookupClass = Class.forName(prodPreferencesLookupClassName);
        if(lookupClass != null) {
            lookup = (ProductPreferencesIdLookupIF)lookupClass.newInstance();
        }
        if(lookup != null) {
            return lookup.getProductPreferencesIdClass();
        }
        return null;
    }

    public PreferencesManager() {
    }

    /**
     * addDefaultPreference() & addDefaultPreferences() add either a single preference, or a set of preferences to the
     * product's Preferences node. Every Preferences action has an overloaded method that takes the Class whose package
     * identifies the preferences node to use.
     */
    public void addDefaultPreference(String key, String value) {
        addPreference(productPreferencesIdentifierClass, key, value);
    }
    
    public void addDefaultPreferences(Map<String, String> preferences) {
        addPreferences(productPreferencesIdentifierClass, preferences);
    }

    public void removeDefaultPreference(String preferenceName) {
        removePreference(productPreferencesIdentifierClass, preferenceName);
    }
    
    public void removeDefaultPreferences(Set<String> preferenceNames) {
        removePreferences(productPreferencesIdentifierClass, preferenceNames);
    }

    public String getDefaultPreference(String preferenceName) {
        return getPreference(productPreferencesIdentifierClass, preferenceName);
    }

    public Map<String, String> getDefaultPreferences(Set<String> names) {
        return getPreferences(productPreferencesIdentifierClass, names);
    }
    
    public Map<String, String> getDefaultPreferences() {
        return getPreferences(productPreferencesIdentifierClass);
    }
    
    public void addPreference(Class preferencesClass, String key, String value) {
        
        // The node path comes from the package, so a class in dalveza.uts.preferences selects
        // /dalveza/uts/preferences, and any class in that package selects the same node.
        Preferences prefs = java.util.prefs.Preferences.systemNodeForPackage(preferencesClass);
        prefs.put(key, value);
        try {
            // Flushing right after the put persists the change immediately, so a separate process
            // sees it on its next sync.
            prefs.flush();
        }
        catch(BackingStoreException e) {
            e.printStackTrace();
        }

    }

    public void addPreferences(Class preferencesClass, Map<String, String> preferences) {

        Preferences prefs = java.util.prefs.Preferences.systemNodeForPackage(preferencesClass);
        Set<String> prefsKeys = preferences.keySet();
        // Every put happens before one flush, so the whole batch is persisted together; a null
        // value in the map makes put throw NullPointerException.
        for(String myKey : prefsKeys) {
            prefs.put(myKey, preferences.get(myKey));
        }
        try {
            prefs.flush();
        }
        catch(BackingStoreException e) {
            e.printStackTrace();
        }

    }
    
    public void removePreference(Class preferencesClass, String preferenceName) {
        
        Preferences prefs = java.util.prefs.Preferences.systemNodeForPackage(preferencesClass);
        // Removing a key that is absent has no effect.
        prefs.remove(preferenceName);
        try {
            prefs.flush();
        }
        catch(BackingStoreException e) {
            e.printStackTrace();
        }

    }

    public void removePreferences(Class preferencesClass, Set<String> preferenceNames) {

        Preferences prefs = java.util.prefs.Preferences.systemNodeForPackage(preferencesClass);
        Iterator<String> iter = preferenceNames.iterator();
        while(iter.hasNext()) {
            prefs.remove(iter.next());
        }
    
        try {
            prefs.flush();
        }
        catch(BackingStoreException e) {
            e.printStackTrace();
        }
    
    }

    public String getPreference(Class preferencesClass, String preferenceName) {
        String answer = null;
        Preferences prefs = java.util.prefs.Preferences.systemNodeForPackage(preferencesClass);
        try {
            // sync reloads the node from the backing store first, so a value flushed by another
            // process is returned; if sync fails, the cached value is still read.
            prefs.sync();
        }
        catch(BackingStoreException e) {

            e.printStackTrace();
        }
        // The null default makes an absent key return null, which callers such as StateManager
        // treat as not set.
        answer = prefs.get(preferenceName, null);
        return answer;
    }

    public Map<String, String> getPreferences(Class preferencesClass, Set<String> preferenceNames) {
        Map<String, String> answer = new HashMap<String, String>();
        Preferences prefs = java.util.prefs.Preferences.systemNodeForPackage(preferencesClass);
        try {
            prefs.sync();
        }
        catch(BackingStoreException e) {

            e.printStackTrace();
        }

        for(String preferenceName : preferenceNames) {
            // Each requested name gets an entry, with a null value when the key is missing, so the
            // map has one entry per distinct name.
            answer.put(preferenceName, prefs.get(preferenceName, null));
        }

        return answer;
    }
    
    public Map<String, String> getPreferences(Class preferencesClass) {
        Map<String, String> answer = new HashMap<String, String>();
        Preferences prefs = java.util.prefs.Preferences.systemNodeForPackage(preferencesClass);
        // Starts empty so that a sync or keys failure yields an empty map instead of a
        // NullPointerException in the loop below.
        String[] keys = new String[0];
        try {
            prefs.sync();
            keys = prefs.keys();
        }
        catch(BackingStoreException e) {

            e.printStackTrace();
        }

        for(String preferenceName : keys) {
            answer.put(preferenceName, prefs.get(preferenceName, null));
        }

        return answer;
    }
}

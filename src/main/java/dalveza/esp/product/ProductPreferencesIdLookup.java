/*
 * Supplies UTSPrefsId as the identifying class, so PreferencesManager keeps this product's
 * defaults in the node for UTSPrefsId's package.
 */
package dalveza.esp.product;

import dalveza.esp.preferences.ProductPreferencesIdLookupIF;
import dalveza.uts.preferences.UTSPrefsId;

/**
 * 
 * Returns the Preferences Class for this product (UTS).
 * 
 */
public class ProductPreferencesIdLookup implements ProductPreferencesIdLookupIF {

    public ProductPreferencesIdLookup() {
    }

    @Override
    public Class getProductPreferencesIdClass() {
        return UTSPrefsId.class;
    }
}

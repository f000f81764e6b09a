package dalveza.esp.preferences;

/**
 * Implemented by the product (dalveza.esp.product.ProductPreferencesIdLookup) to name
 * the class whose package identifies the product's preferences node.
 */
public interface ProductPreferencesIdLookupIF {

    /**
     * @return the class whose package identifies the product's system preferences node
     */
    Class getProductPreferencesIdClass();
}

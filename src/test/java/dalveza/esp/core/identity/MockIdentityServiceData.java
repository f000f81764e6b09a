/*
 * Declares an empty test class with no fields or methods.
 */
package dalveza.esp.core.identity;

public class MockIdentityServiceData {
	
}

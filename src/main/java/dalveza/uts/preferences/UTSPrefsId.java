/*
 * Declares an empty public class with no fields or methods.
 */
package dalveza.uts.preferences;

public class UTSPrefsId
{
}

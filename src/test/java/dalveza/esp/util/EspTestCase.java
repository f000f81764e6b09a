package dalveza.esp.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import junit.framework.TestCase;

/**
 * Base class of the project's JUnit 3 tests: constants for test values and reflective
 * tests of a bean property's setter and getter.
 */
public abstract class EspTestCase extends TestCase
{
    protected static final String NULL = null;
    protected static final Class<?>[] SET_STRING_ARGS = { String.class };
    protected static final Class<?>[] SET_INTEGER_ARGS = { Integer.class };
    protected static final Class<?>[] SET_DATE_ARGS = { Date.class };
    /**
     * Parsed once when the class loads; it includes milliseconds.
     */
    protected static final Date VALID_ISO8601_DATE = ISO8601.stringToDate("2006-05-04T03:02:01.123Z");

    /**
     * Call the setter of a property on a new instance and check that the field of the same
     * name then holds the value. A setter that refuses the value with an
     * IllegalArgumentException passes too.
     *
     * @param cls - the class, with a public no-argument constructor
     * @param prop - the property, also the name of its field
     * @param argTypes - the parameter types of the setter
     * @param valueType - the type of the property
     * @param value - the value to set
     */
    protected void doSetMethodTest(Class<?> cls, String prop, Class<?>[] argTypes, Class<?> valueType, Object value)
    {
        try {
            Object obj = cls.getConstructor().newInstance();
            try {
                // The setter name comes from the property, e.g. "name" gives "setName"; getMethod
                // needs argTypes to match the declared parameters exactly.
                cls.getMethod("set" + capitalize(prop), argTypes).invoke(obj, value);
            } catch (InvocationTargetException e) {
                // A setter's exception arrives wrapped; only IllegalArgumentException counts as a
                // refusal, anything else is rethrown and becomes an AssertionError below.
                if (e.getCause() instanceof IllegalArgumentException) {
                    return;
                }
                throw e;
            }
            // The field must bear the property's name; if the value is not of valueType, cast
            // throws ClassCastException, which is not wrapped below.
            assertEquals(value, valueType.cast(field(cls, prop).get(obj)));
        } catch (ReflectiveOperationException e) {
            // Reflection failures are raised as AssertionError, so JUnit reports a failure and not
            // an error.
            throw new AssertionError("set" + capitalize(prop) + " on " + cls.getName() + " failed: " + e, e);
        }
    }

    /**
     * Put a value into the field of a property on a new instance and check that the getter
     * returns it.
     *
     * @param cls - the class, with a public no-argument constructor
     * @param prop - the property, also the name of its field
     * @param valueType - the type of the property
     * @param value - the value to put into the field
     */
    protected void doGetMethodTest(Class<?> cls, String prop, Class<?> valueType, Object value)
    {
        try {
            Object obj = cls.getConstructor().newInstance();
            // The field is written directly, so the getter is tested without the setter.
            field(cls, prop).set(obj, value);
            assertEquals(value, valueType.cast(cls.getMethod("get" + capitalize(prop)).invoke(obj)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("get" + capitalize(prop) + " on " + cls.getName() + " failed: " + e, e);
        }
    }

    private static String capitalize(String prop)
    {
        // Only the first letter is raised; an empty name throws StringIndexOutOfBoundsException.
        return Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
    }

    // the field of the class or of a superclass, made accessible
    private static Field field(Class<?> cls, String name) throws NoSuchFieldException
    {
        // Walks up to Object; the first declaring class wins, so a subclass field hides one of the
        // same name above it.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // NoSuchFieldException is a ReflectiveOperationException, so callers report it as an
        // assertion failure.
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }
}

/*
 * Declares a checked throwable that extends Throwable directly and adds no members.
 */
package dalveza.esp.core.identity;

public class NoMoreMembersException extends Throwable {
}

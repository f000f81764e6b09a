package dalveza.esp.exception;

/**
 * Implemented by exceptions whose stack traces can be suppressed and reenabled.
 */
public interface SuppressThrowableIF {

    void suppressThrowable(boolean suppress);

}

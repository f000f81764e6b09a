package dalveza.esp.deployer;

/**
 * Thrown when a deployment step (such as running a SQL script) fails.
 */
public class DeployerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeployerException() {
        super();
    }

    public DeployerException(String msg) {
        super(msg);
    }

    public DeployerException(Throwable cause) {
        super("", cause);
    }

    public DeployerException(String msg, Throwable cause) {
        super(msg, cause);
    }

}

/*
 * Builds one-line administrative event messages by joining words from a resource bundle with
 * caller values, then writes them through a Commons Logging logger, nearly all at info and one at
 * debug. Every message first passes through LogDecorator, which prefixes the thread id, IP address
 * and user name. A lazily created singleton holds the logger and the bundle. All public methods
 * are static and follow one path: localize each key, concatenate, then call info or debug. For
 * example, logPortChange("8080") produces localize(PORT) + " " + localize(CHANGED) + ": 8080",
 * which reads "PORT CHANGED: 8080" when the bundle has no entries for those keys.
 */
package dalveza.esp.core.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes localized administrative events to the admin log.
 */
public class AdminLog
{
    // names of identifier & resource bundle config of the admin logger
    private static String ADMIN_LOG_IDENTIFIER = "dalveza.esp.admin";
    /**
     * Logger category and bundle base name; both are read only once, by the constructor.
     */
    private static String ADMIN_LOG_BUNDLE_NAME = "dalveza.esp.core.util.AdminLogStrings";


    // resource string keys
    private static String SERVER = "SERVER";
    private static String STATE = "STATE";
    private static String CHANGED = "CHANGED";
    private static String AUTOSTART = "AUTOSTART";
    private static String PORT = "PORT";
    private static String LOGGING_LEVEL = "LOGGING_LEVEL";
    private static String LOG_DIRECTORY = "LOG_DIRECTORY";
    private static String MAX_BACKUP_LOGS = "MAX_BACKUP_LOGS";
    private static String MAX_BACKUPS = "MAX_BACKUPS";
    private static String BACKUP_SCHEDULE = "BACKUP_SCHEDULE";
    private static String BACKUP_DIRECTORY = "BACKUP_DIRECTORY";
    private static String STARTED = "STARTED";
    private static String STOPPED = "STOPPED";
    private static String STANDBY = "STANDBY";
    private static String ENABLED = "ENABLED";
    private static String DISABLED = "DISABLED";
    private static String LOGIN = "LOGIN";
    private static String LOGOUT = "LOGOUT";
    private static String ADD = "ADD";
    private static String DELETE = "DELETE";
    private static String USER = "USER";
    private static String GROUP = "GROUP";
    private static String DATASTORE = "DATASTORE";
    private static String BACKUP = "BACKUP";
    private static String RESTORE = "RESTORE";
    private static String CREATE = "CREATE";
    private static String REPOSITORY = "REPOSITORY";
    private static String MOVE = "MOVE";
    private static String OPERATION = "OPERATION";
    private static String CANCEL = "CANCEL";
    private static String FAILED = "FAILED";
    /**
     * Not a bundle key: this English text is concatenated directly and never passes through
     * localize.
     */
    private static String CLEANUP_FAILED = "cleanup failed. You may manually delete: ";
    private static String IN_DEMO_MODE = "IN_DEMO_MODE";
    private static String DAYS_REMAINING = "DAYS_REMAINING";
    private static String AUTHIDENTITIES = "AUTHIDENTITIES";
    private static String GET = "GET";
    private static String UPDATE = "UPDATE";
    private static String COMPLETE = "COMPLETE";

    /**
     * Both fields are set once in the constructor and read through getInstance().
     */
    private Log log;
    private ResourceBundle resourceBundle;

    private static AdminLog instance;

    /**
     * ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be found, so
     * construction fails and instance stays null.
     */
    private AdminLog()
    {
        log = LogFactory.getLog( ADMIN_LOG_IDENTIFIER );
        resourceBundle = ResourceBundle.getBundle( ADMIN_LOG_BUNDLE_NAME );
    }

    /**
     * Creates the instance on first use. Every static method reaches the logger and the bundle
     * through here.
     */
    private static AdminLog getInstance( )
    {
        if( instance == null ) {
            instance = new AdminLog( );
        }
        return instance;
    }

    /**
     * A null key yields "" and a key absent from the bundle yields the key itself, so a lookup
     * never throws. For example, localize("FOO") returns "FOO" unless the bundle defines FOO.
     */
    private static String localize( String string )
    {
        if( string == null ) {
            return( "" );
        }

        String ret = null;
        try {
            ret = getInstance( ).resourceBundle.getString( string );
        }
        catch( MissingResourceException e ) {
            // fall back to the key itself
            ret = string;
        }
        return( ret );
    }

    /**
     * All admin events except the seat message go through this method at info level, decorated
     * with the calling thread's details.
     */
    private static void info( String msg )
    {
        getInstance().log.info( LogDecorator.getInstance().decorateLogMessage( msg ) );
    }

    private static void debug( String msg )
    {
        getInstance().log.debug( LogDecorator.getInstance().decorateLogMessage( msg ) );
    }

    /**
     * The state value is localized too, so a value that is a bundle key is translated and any
     * other value is logged as given.
     */
    public static void logServerStateChange( String state )
    {
        info( localize( SERVER ) + " " + localize( STATE ) + ": " + localize( state ) );
    }

    public static void logAutostartStateChange( String state )
    {
        info( localize( AUTOSTART ) + " " + localize( STATE ) + ": " + localize( state ) );
    }

    /**
     * The port is appended as given, without localization.
     */
    public static void logPortChange( String port )
    {
        info( localize( PORT ) + " " + localize( CHANGED ) + ": " + port );
    }

    public static void logUserLoggedOn( String userShortName, String ipAddress )
    {
        info( localize( USER ) + " " + localize( LOGIN ) + ": " + userShortName );
    }

    public static void logUserLoggedOff( String userShortName )
    {
        info( localize( USER ) + " " + localize( LOGOUT ) + ": " + userShortName );
    }

    public static void logUserAdded( String userShortName )
    {
        info( localize( ADD ) + " " + localize( USER ) + ": " + userShortName );
    }
    
    /**
     * The old name sits before the colon and the new name after it. For example, ("u1", "u2")
     * gives "UPDATE USER u1: u2" with fallback keys.
     */
    public static void logUserRenamed( String userOldName, String userNewName )
    {
        info( localize( UPDATE ) + " " + localize( USER ) + " " + userOldName + ": " + userNewName );
    }

    public static void logUserDeleted( String userShortName )
    {
        info( localize( DELETE ) + " " + localize( USER ) + ": " + userShortName );
    }

    public static void logGroupAdded( String groupName )
    {
        info( localize( ADD ) + " " + localize( GROUP ) + ": " + groupName );
    }

    public static void logGroupDeleted( String groupName )
    {
        info( localize( DELETE ) + " " + localize( GROUP ) + ": " + groupName );
    }
    
	public static void logDatastoreCreation( Object parameters )
	{
		info( localize( DELETE ) + " " + localize( DATASTORE ) );
		
		info( localize( CREATE ) + " " + localize( DATASTORE ) );
	}

	public static void logDatastoreDeletion()
	{
		info( localize( DELETE ) + " " + localize( DATASTORE ) );
	}
	
    /**
     * The Started variants add localize(STARTED) after the subject. The parameterless variants
     * below log the subject alone, or with COMPLETE in the restore case.
     */
    public static void logDatastoreBackupStarted( )
    {
    	info( localize( BACKUP ) + " " + localize( DATASTORE ) + " " + localize( STARTED ) );
    }

	/**
	 * String concatenation calls parameters.toString(), so a null argument prints as "null".
	 */
	public static void logDatastoreBackup( Object parameters )
	{
		info( localize( BACKUP ) + " " + localize( DATASTORE ) + ": " + parameters );
	}

	public static void logDatastoreBackup()
	{
		info( localize( BACKUP ) + " " + localize( DATASTORE ) );
	}

    public static void logDatastoreRestoreStarted( )
    {
    	info( localize( RESTORE ) + " " + localize( DATASTORE ) + " " + localize( STARTED ) );
    }

	public static void logDatastoreRestore( Object parameters )
	{
		info( localize( RESTORE ) + " " + localize( DATASTORE ) + ": " + parameters );
	}

	public static void logDatastoreRestore()
	{
		info( localize( RESTORE ) + " " + localize( DATASTORE ) + " " + localize( COMPLETE ) );
	}

	public static void logMoveRepositoryStarted( )
	{
		info( localize( MOVE ) + " " + localize( REPOSITORY ) + " " + localize( STARTED ) );
	}
	
	public static void logMoveRepository( Object parameters )
	{
		info( localize( MOVE ) + " " + localize( REPOSITORY ) );
	}
	
	/**
	 * The path follows the unlocalized CLEANUP_FAILED text, separated by a space.
	 */
	public static void logMoveRepositoryCleanupFailed( String path )
	{
		info( localize( MOVE ) + " " + localize( REPOSITORY ) + ": " + CLEANUP_FAILED + " " + path );
	}

	public static void logDatastoreOperationCancelled( Object parameters )
	{
		info( localize( CANCEL ) + " " + localize( DATASTORE ) + " " + localize( OPERATION ) );
	}

	public static void logDatastoreOperationFailed( String message )
	{
		info( localize( DATASTORE ) + " " + localize( OPERATION ) + " " + localize( FAILED ) + ": " + message );
	}

	/**
	 * The int is appended in decimal. For example, 5 gives "MAX_BACKUPS CHANGED: 5" with fallback
	 * keys.
	 */
	public static void logMaxBackupChange( int numberOfBackups ) 
	{
		info( localize( MAX_BACKUPS ) + " " + localize( CHANGED ) + ": " + numberOfBackups );		
	}

	public static void logBackupScheduleChanged( String schedule ) 
	{
		info( localize( BACKUP_SCHEDULE ) + " " + localize( CHANGED ) + ": " + schedule );		
	}

	public static void logBackupDirectoryChanged( String directory ) 
	{
		info( localize( BACKUP_DIRECTORY ) + " " + localize( CHANGED ) + ": " + directory );		
	}

	/**
	 * This is the only debug-level event, and its English text is not localized.
	 */
	public static void logReapSeats(int numSeats)
	{
		debug( "revoking " + numSeats + " expired seats..." );
	}


    /**
     * The number sits between the two keys. For example, 12 gives "IN_DEMO_MODE: 12
     * DAYS_REMAINING" with fallback keys.
     */
    public static void logDemoMode( int daysRemaining )
    {
        info( localize( IN_DEMO_MODE ) + ": " + daysRemaining + " " + localize( DAYS_REMAINING ) );
    }

    /**
     * The four auth-identity events log only the verb and the subject, with no details.
     */
    public static void logAddAuthIdentities()
    {
        info( localize( ADD ) + " " + localize( AUTHIDENTITIES ) );
    }

    public static void logUpdateAuthIdentities()
    {
        info( localize( UPDATE ) + " " + localize( AUTHIDENTITIES ) );
    }

    public static void logDeleteAuthIdentities()
    {
        info( localize( DELETE ) + " " + localize( AUTHIDENTITIES ) );
    }

    public static void logGetAuthIdentities()
    {
        info( localize( GET ) + " " + localize( AUTHIDENTITIES ) );
    }
}

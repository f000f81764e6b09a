package dalveza.esp.core.util;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static access to three loggers: the core service log, the client message log and the SQL log.
 * Only the core service methods prefix messages with the thread details from LogDecorator.
 */
public class CoreServiceLog
{
    /**
     * This is the logger's name 
     */
    private static String CORESERVICE_LOG_IDENTIFIER = "dalveza.esp.core";

    /**
     * Provides a single convenient access point to a logger for all the 
     * CoreService (bus) classes.
     */
    private static Log log = LogFactory.getLog( CORESERVICE_LOG_IDENTIFIER );


    /**
     * @return the CoreService logger
     */
    public static Log getLog( )
    {
        return log;
    }

    /**
     * The level check comes first so that no decorated string is built when the level is off. The
     * other level methods follow the same pattern.
     */
    public static void debug( String msg )
    {
        if( log.isDebugEnabled( ) ) {
            log.debug( LogDecorator.getInstance().decorateLogMessage( msg ) );
        }
    }

    public static void debug( String msg, Throwable e )
    {
        if( log.isDebugEnabled( ) ) {
            log.debug( LogDecorator.getInstance().decorateLogMessage( msg ), e );
        }
    }

    public static void info( String msg )
    {
        if( log.isInfoEnabled( ) ) {
            log.info( LogDecorator.getInstance().decorateLogMessage( msg ) );
        }
    }

    public static void info( String msg, Throwable e )
    {
        if( log.isInfoEnabled( ) ) {
            log.info( LogDecorator.getInstance().decorateLogMessage( msg ), e );
        }
    }

    public static void warn( String msg )
    {
        if( log.isWarnEnabled( ) ) {
            log.warn( LogDecorator.getInstance().decorateLogMessage( msg ) );
        }
    }

    public static void warn( String msg, Throwable e )
    {
        if( log.isWarnEnabled( ) ) {
            log.warn( LogDecorator.getInstance().decorateLogMessage( msg ), e );
        }
    }

    public static void error( String msg )
    {
        if( log.isErrorEnabled( ) ) {
            log.error( LogDecorator.getInstance().decorateLogMessage( msg ) );
        }
    }

    public static void error( String msg, Throwable e )
    {
        if( log.isErrorEnabled( ) ) {
            log.error( LogDecorator.getInstance().decorateLogMessage( msg ), e );
        }
    }

    public static void fatal( String msg )
    {
        if( log.isFatalEnabled( ) ) {
            log.fatal( LogDecorator.getInstance().decorateLogMessage( msg ) );
        }
    }

    public static void fatal( String msg, Throwable e )
    {
        if( log.isFatalEnabled( ) ) {
            log.fatal( LogDecorator.getInstance().decorateLogMessage( msg ), e );
        }
    }

    public static boolean isDebugEnabled( )
    {
        return log.isDebugEnabled( );
    }

    public static boolean isInfoEnabled( )
    {
        return log.isInfoEnabled( );
    }

    public static boolean isWarnEnabled( )
    {
        return log.isWarnEnabled( );
    }

    public static boolean isErrorEnabled( )
    {
        return log.isErrorEnabled( );
    }

    public static boolean isFatalEnabled( )
    {
        return log.isFatalEnabled( );
    }
    

    /**
     * This is the logger's name.
     */
    private static String ESP_CLIENT_MESSAGE_LOG_IDENTIFIER = "dalveza.esp.client.message.log";
    
    /**
     * Provides single convenient access point to a logger for all
     * messages associated with verbose listing of client API input data.
     */
    private static Log messageLog = LogFactory.getLog( ESP_CLIENT_MESSAGE_LOG_IDENTIFIER );


    /**
     * You should guard every function call to any of 'log()' methods in this static class
     * with a test of this method "isMessageLoggingEnabled()"
     * 
     * The test is very cheap, and will avoid needless creation of temporary objects etc.
     * 
     * @return true if logging of API messages is currently enabled, false otherwise
     */
    public static boolean isMessageLoggingEnabled()
    {
        return( messageLog.isDebugEnabled() );
    }
    
    /**
     * Logs an <b>input</b> <b>to</b> the API at debug level of the client message logger.
     * 
     * @param methodName the method's name
     * @param input any data for a further "human readable" description
     */
    public static void logClientMessage( String methodName, String input )
    {
        // Not guarded and not decorated with thread details. Callers should test
        // isMessageLoggingEnabled() first, because the message string is built before the logger
        // filters it.
        messageLog.debug( methodName + " CLIENT INPUT:\n" + input );
    }
    
    
    /**
     * A null entity is logged as the text "null". Otherwise toXML(0) is used, while list elements
     * elsewhere in this class use toXML(1).
     */
    public static void logClientMessage( String methodName, Entity entity )
    {
        if( isMessageLoggingEnabled() ) {
            StringBuffer buf = new StringBuffer();
            
            if( entity == null ) {
                buf.append( "null" );
            }
            else {
                buf.append( entity.toXML( 0 ) );
            }
        
            logClientMessage( methodName, buf.toString() );
        }
    }

    
    /**
     * A null array gives "null". An empty array gives an empty <entity-list> element.
     */
    public static void logClientMessage( String methodName, Entity[] entities )
    {
        if( isMessageLoggingEnabled() ) {
            StringBuffer buf = new StringBuffer();
            
            if( entities == null ) {
                buf.append( "null" );
            }
            else {
                buf.append( "<entity-list>\n" );
        
                for( Entity ent : entities ) {
                    buf.append( ent.toXML( 1 ) );
                }
                
                buf.append( "</entity-list>\n" );
            }

            logClientMessage( methodName, buf.toString() );
        }
    }


    /**
     * Gives "null" only when both arguments are null. Otherwise the additional entity follows the
     * array elements inside one <entity-list>.
     */
    public static void logClientMessage( String methodName, Entity[] entities, Entity additional )
    {
        if( isMessageLoggingEnabled() ) {
            StringBuffer buf = new StringBuffer();
            
            if( ( entities == null ) && ( additional == null ) ) {
                buf.append( "null" );
            }
            else {
                buf.append( "<entity-list>\n" );
        
                if( entities != null ) {
                    for( Entity ent : entities ) {
                        buf.append( ent.toXML( 1 ) );
                    }
                }

                if( additional != null ) {
                    buf.append( additional.toXML( 1 ) );
                }
                
                buf.append( "</entity-list>\n" );
            }

            logClientMessage( methodName, buf.toString() );
        }
    }

    
    /**
     * Example for {"a"} and "b": "<values>\n\t<value>a</value>\n\t<value>b</value>\n</values>\n".
     * Null elements are written as "null".
     */
    public static void logClientMessage( String methodName, String[] strings, String additional )
    {
        if( isMessageLoggingEnabled() ) {
            StringBuffer buf = new StringBuffer();
            
            if( ( strings == null ) && ( additional == null ) ) {
                buf.append( "null" );
            }
            else {
                buf.append( "<values>\n" );
        
                if( strings != null ) {
                    for( String string : strings ) {
                        buf.append( "\t<value>" );
                        buf.append( string );
                        buf.append( "</value>\n" );
                    }
                }

                if( additional != null ) {
                    buf.append( "\t<value>" );
                    buf.append( additional );
                    buf.append( "</value>\n" );
                }
                
                buf.append( "</values>\n" );
            }

            logClientMessage( methodName, buf.toString() );
        }
    }
    
    
    /**
     * Unlike the entity overloads, there is no null check on the array here.
     */
    public static void logClientMessage( String methodName, Attribute[] attrs )
    {
        if( isMessageLoggingEnabled() ) {
            StringBuffer buf = new StringBuffer();
            
            buf.append( "<attr-list>\n" );
    
            for( Attribute attr : attrs ) {
                buf.append( attr.toXML( 1 ) );
            }
    
            buf.append( "</attr-list>\n" );
    
            logClientMessage( methodName, buf.toString() );
        }
    }

    
    public static void logClientMessage( String methodName, QueryTerm query )
    {
        if( isMessageLoggingEnabled() ) {
            logClientMessage( methodName, query.toXML( 0 ) );
        }
    }

    
    /**
     * The output is a bracketed, comma-separated list. {"a","b","c"} gives "[a,b,c]", an empty
     * array gives "[]" and a null array gives "[null]".
     */
    public static void logClientMessage( String methodName, String[] stringArray )
    {
        if( isMessageLoggingEnabled() ) {
            StringBuffer buf = new StringBuffer();
            
            buf.append( "[" );

            if( null == stringArray ) {
                buf.append( "null" );
            }
            else {
                for( int n = 0; n < stringArray.length; n++ ) {
                    buf.append( stringArray[ n ] );
                    // Adds a comma after every element except the last, so there is no trailing
                    // separator.
                    if( n < ( stringArray.length - 1 ) ) {
                        buf.append( "," );
                    }
                }
            }
            
            buf.append( "]" );
            
            logClientMessage( methodName, buf.toString() );
        }
    }

    
    /**
     * This is the logger's name.
     */
    private static String ESP_SQL_LOG_IDENTIFIER = "dalveza.esp.sql.log";
    
    /**
     * Provides single convenient access point to a logger for all
     * SQL messages
     */
    private static Log sqlLog = LogFactory.getLog( ESP_SQL_LOG_IDENTIFIER );

    
    /**
     * You should guard every function call to any of 'log()' methods in this static class
     * with a test of this method "isSqlLoggingEnabled()"
     * 
     * The test is very cheap, and will avoid needless creation of temporary objects etc.
     * 
     * @return true if logging of SQL messages is currently enabled, false otherwise
     */
    public static boolean isSqlLoggingEnabled()
    {
        return( sqlLog.isDebugEnabled() );
    }

    /**
     * 
     * @param context the group of SQL statements, e.g. "SQL->deleteUser" etc
     * @param data the formatted SQL statements
     */
    public static void logSqlMessage( String context, String data ) 
    {
        // Output is the context, a colon, a newline, then the data. Callers should test
        // isSqlLoggingEnabled() first.
        sqlLog.debug( context + ":\n" + data );
    }
    
}

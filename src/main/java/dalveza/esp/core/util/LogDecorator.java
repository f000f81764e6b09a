/*
 * Keeps an IP address and a user name for each thread, and prefixes log messages with them and the
 * thread id. The setters create the thread's holder on first use. clearDetailsForThread drops the
 * holder, so later messages on that thread show <unknown>. AdminLog and CoreServiceLog pass every
 * message through decorateLogMessage.
 */
package dalveza.esp.core.util;

/**
 * The purpose of this singleton is to associate the userName and the remote
 * client IP address with the current thread.
 */
public class LogDecorator
{
	private static LogDecorator instance = new LogDecorator( );
	
	/**
	 * Holds one ThreadDetails per thread. It is null until a setter runs on that thread, and again
	 * after clearDetailsForThread.
	 */
	private ThreadLocal<ThreadDetails> threadDetails = new ThreadLocal<ThreadDetails>();
	
	private LogDecorator( )
	{
	}

	public static LogDecorator getInstance()
	{
		return instance;
	}
	
	public String getIpAddressForThread()
	{
		String retval = null;
		
		ThreadDetails td = threadDetails.get();
		if( null == td )
		{
			return( null );
		}
		
		retval = td.getIpAddress();
		
		return( retval );
	}
	
	/**
	 * A null address is stored as is, and decorateLogMessage prints it as <unknown>.
	 */
	public void setIpAddressForThread( String ipAddress )
	{
		ThreadDetails td = threadDetails.get();
		if( null == td )
		{
			td = new ThreadDetails();
			threadDetails.set( td );
		}
		td.setIpAddress( ipAddress );
	}

	public String getUserNameForThread()
	{
		String retval = null;
		
		ThreadDetails td = threadDetails.get();
		if( null == td )
		{
			return( null );
		}
		
		retval = td.getUserName();
		
		return( retval );
	}
	
	public void setUserNameForThread( String userName )
	{
		ThreadDetails td = threadDetails.get();
		if( null == td )
		{
			td = new ThreadDetails();
			threadDetails.set( td );
		}
		td.setUserName( userName );
	}

	/**
	 * Setting null, rather than clearing the fields, makes both getters return null again.
	 */
	public void clearDetailsForThread()
	{
		threadDetails.set( null );
	}
	
	public String decorateLogMessage( String logMessage )
	{
		String ipAddress = getIpAddressForThread();
		String userName = getUserNameForThread();
		long   threadId = Thread.currentThread( ).getId( );
		
		if( null == ipAddress )
		{
			ipAddress = "<unknown>";
		}
		if( null == userName)
		{
			userName = "<unknown>";
		}
		
		// The fields are tab-separated. For example, thread 17 with no details set gives
		// "17\t<unknown>\t<unknown>\tmsg".
		return( threadId + "\t" + ipAddress + "\t" + userName + "\t" + logMessage );
	}
	

	/**
	 * This class simply associates all thread specific data in one place
	 */
	private static class ThreadDetails
	{
		private String ipAddress = null;
		private String userName = null;
		
		public String getIpAddress()
		{
			return ipAddress;
		}
		public void setIpAddress( String ipAddress )
		{
			this.ipAddress = ipAddress;
		}
		public String getUserName()
		{
			return userName;
		}
		public void setUserName( String userName )
		{
			this.userName = userName;
		}
	}
}

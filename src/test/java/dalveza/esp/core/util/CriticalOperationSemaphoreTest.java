/*
 * Tests the CriticalOperationSemaphore singleton on one thread. The tests cover balanced
 * lock/unlock and enter/leave, nesting, taking the read side while holding the write side, and the
 * IllegalMonitorStateException raised when a thread releases what it never acquired. The
 * multi-thread tests start a helper thread that acquires one side, signals, holds it for some
 * seconds and releases it, while the test thread times its own acquire with System.nanoTime. Those
 * methods carry a DISABLED_ prefix, so JUnit 3's TestCase, which runs only public methods named
 * test..., skips them. Every test releases what it takes because the singleton's lock state
 * carries over between tests.
 */
package dalveza.esp.core.util;

import junit.framework.TestCase;

public class CriticalOperationSemaphoreTest extends TestCase
{
	/**
	 * The product 1,000,000,000 fits in an int, so the int multiplication does not overflow before
	 * widening.
	 */
	private static final long NANOS_IN_A_SECOND = 1000 * 1000 * 1000;
	private static final long TEST_DURATION_SECS = 1;

	public void testLockUnlock()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		cos.lock();
		cos.unlock();
	}
	
	public void testEnterLeave()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		cos.enter();
		cos.leave();
	}
		
	public void testLockUnlockOutOfOrder()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		try
		{
			// ReentrantReadWriteLock's write lock throws IllegalMonitorStateException when
			// unlocked by a thread that does not hold it.
			cos.unlock();
			fail( "Did not get exception attempting to call unlock() without first calling lock()" );
		}
		catch (IllegalMonitorStateException e)
		{
			// This should happen.
		}
	}
	
	public void testEnterLeaveOutOfOrder()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		try
		{
			cos.leave();
			fail( "Did not get exception attempting to call leave() without first calling enter()" );
		}
		catch (IllegalMonitorStateException e)
		{
			// This should happen.
		}
	}
	
	public void testDuplicateEnterLeave()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		// The read side is reentrant, and each enter() needs its own leave().
		cos.enter();
		cos.enter();
		cos.leave();
		cos.leave();
	}
	
	public void testDuplicateLockUnlock()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		// The write side is reentrant with a hold count, so the second lock() returns at once and
		// both unlock() calls are required.
		cos.lock();
		cos.lock();
		cos.unlock();
		cos.unlock();
	}
	
	public void testEnterAfterLock()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		// A write-lock holder may also take the read lock. The reverse order, enter then lock,
		// would block, because ReentrantReadWriteLock does not upgrade read to write.
		cos.lock();
		cos.enter();
		cos.leave();
		cos.unlock();
	}
	
	public void DISABLED_testEnterAfterEnterInMultipleThreads()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		// Read holds are shared, so this thread's enter() should return while the helper still
		// holds its read lock, and the truncated duration should be 0.
		EnterForXSeconds t = new EnterForXSeconds( 1 );
		long startTime = System.nanoTime( );
		t.start();
		cos.enter();
		long stopTime = System.nanoTime( );
		cos.leave();
		t.waitToFinish();
		long duration = calcDurationInSecs( startTime, stopTime );
		assertTrue( "enter() waited for leave()", duration < 1 );
	}
	
	public void DISABLED_testLockAfterLockInMultipleThreads()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		LockForXSeconds t = new LockForXSeconds( TEST_DURATION_SECS );
		long startTime = System.nanoTime( );
		t.start();
		// This call should block until the helper unlocks after TEST_DURATION_SECS, giving a
		// duration of at least 1.
		cos.lock();
		long stopTime = System.nanoTime( );
		cos.unlock();
		t.waitToFinish();
		long duration = calcDurationInSecs( startTime, stopTime );
		assertTrue( "lock() did not wait for unlock()", 
				duration >= TEST_DURATION_SECS );
	}
	
	public void DISABLED_testEnterAfterLockInMultipleThreads()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		LockForXSeconds t = new LockForXSeconds( TEST_DURATION_SECS );
		long startTime = System.nanoTime( );
		t.start();
		cos.enter();
		long stopTime = System.nanoTime( );
		cos.leave();
		t.waitToFinish();
		long duration = calcDurationInSecs( startTime, stopTime );
		assertTrue( "enter() did not wait for unlock()", 
				duration >= TEST_DURATION_SECS );
	}
	
	public void DISABLED_testLockAfterEnterInMultipleThreads()
	{
		CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
		EnterForXSeconds t = new EnterForXSeconds( TEST_DURATION_SECS );
		long startTime = System.nanoTime( );
		t.start();
		cos.lock();
		long stopTime = System.nanoTime( );
		cos.unlock();
		t.waitToFinish();
		long duration = calcDurationInSecs( startTime, stopTime );
		assertTrue( "lock() did not wait for leave()", 
				duration >= TEST_DURATION_SECS );
	}

	private long calcDurationInSecs( long startTime, long stopTime )
	{
		// Integer division truncates. For example, 999,999,999 ns gives 0 and 1,500,000,000 ns
		// gives 1.
		long duration = ( stopTime - startTime ) / NANOS_IN_A_SECOND;
		return duration;
	}
	
	private abstract class AbstractLockerEnterer implements Runnable
	{
		private Thread t = null;
		private Object started = new Object();

		/**
		 * Returns only after the helper thread has acquired its side, so the caller's later
		 * acquire competes with a held lock.
		 */
		public void start()
		{
			// This sleep causes interleaving of this sleeping thread and the code that called start().
			try
			{
				Thread.sleep( 100 );
			}
			catch (InterruptedException e)
			{
				// We don't care if the sleep is interrupted.
			}
			t = new Thread( this );
			t.start();
			// Wait for started to be notified...
			try
			{
				// Blocks until run() calls notifyStarted, which happens after the helper has
				// acquired its lock.
				synchronized ( started )
				{
					started.wait();
				}
			}
			catch (InterruptedException e)
			{
				// We don't care if the wait is interrupted.
			}
		}
		
		protected void notifyStarted()
		{
			synchronized ( started )
			{
				started.notify();
			}
		}

		/**
		 * Does nothing if start() was never called; otherwise it joins so the helper's release is
		 * finished before the test returns.
		 */
		public void waitToFinish() 
		{
			if ( null != t )
			{
				try
				{
					t.join();
				}
				catch (InterruptedException e)
				{
					// Do nothing...
				}
			}
		}

		public abstract void run();
	}
	
	private class LockForXSeconds extends AbstractLockerEnterer
	{
		private long x;

		public LockForXSeconds( long x )
		{
			super();
			this.x = x;
		}

		/**
		 * Holds the write side for x seconds (x * 1000 ms, so 1 gives 1000 ms), signalling only
		 * after the lock is held.
		 */
		public void run()
		{
			CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
			cos.lock();
			notifyStarted();
			try
			{
				Thread.sleep( x * 1000 );
			}
			catch (InterruptedException e)
			{
				// We don't care
			}
			cos.unlock();
		}
	}

	private class EnterForXSeconds extends AbstractLockerEnterer
	{
		private long x;

		public EnterForXSeconds( long x )
		{
			super();
			this.x = x;
		}

		/**
		 * Same pattern as LockForXSeconds, but on the shared read side through enter() and
		 * leave().
		 */
		public void run()
		{
			CriticalOperationSemaphore cos = CriticalOperationSemaphore.getInstance();
			cos.enter();
			notifyStarted();
			try
			{
				Thread.sleep( x * 1000 );
			}
			catch (InterruptedException e)
			{
				// We don't really care.
			}
			cos.leave();
		}
	}

}

package dalveza.esp.core.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is a lock implementation for global, critical operations on the ESP API.
 * The instance returned by getInstance may be used to lock critical operations.
 * All operations that should excute serially must call lock() when entering
 * the operation and unlock() when leaving.
 * All operations that execute in parallel may call enter() when entering the
 * operation and leave() when leaving.
 * The "lock...wait...release" gives priority to the lock() caller but
 * does not provide priority to any particular enter() caller.
 * It is expected that lock()/unlock() pairs will be much less common than
 * enter()/leave() pairs.
 */
public class CriticalOperationSemaphore
{
	/**
	 * The Singleton CriticalOperationSemaphore instance.
	 */
	protected static CriticalOperationSemaphore instance = new CriticalOperationSemaphore();
	public static CriticalOperationSemaphore getInstance()
	{
		return instance;
	}

	// this object is just a wrapper for a read/write lock
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	/**
	 * Both views belong to one lock. Holding the write lock excludes all read holders, while read
	 * holders share the lock with each other.
	 */
	private ReentrantReadWriteLock.ReadLock rLock = rwLock.readLock();
	private ReentrantReadWriteLock.WriteLock wLock = rwLock.writeLock();

	/**
	 * Construct the CriticalOperationSemaphore instance.
	 */
	private CriticalOperationSemaphore()
	{
		// Nothing to do.
	}

	/**
	 * Lock the CriticalOperationSemaphore, precludes enter() and other lock(),
	 * but allows current enter()/leave() callers to complete
	 */
	public void lock()
	{
		// Reentrant: each lock() needs its own unlock(). The write holder may also enter(). A
		// thread that has called enter() and then calls lock() blocks forever, because a read hold
		// cannot be upgraded.
		wLock.lock();
	}
	
	/**
	 * unlock the CriticalOperationSemaphore
	 */
	public void unlock()
	{
		// Throws IllegalMonitorStateException if the calling thread does not hold the write lock.
		wLock.unlock();
	}
	
	/**
	 * Enter a section protected by this CriticalOperationSemaphore, may be called
	 * only if no lock() or many enter()s are currently in action.
	 * Must be closed by a matching call to leave()
	 */
	public void enter()
	{
		rLock.lock();
	}
	
	/**
	 * Leave a section protected by this CriticalOperationSemaphore, must match an 
	 * earlier call to enter() by the same thread.
	 */
	public void leave()
	{
		// Throws IllegalMonitorStateException if the calling thread holds no read lock.
		rLock.unlock();
	}
}

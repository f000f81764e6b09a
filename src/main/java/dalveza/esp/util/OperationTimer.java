package dalveza.esp.util;

/**
 * Allows the calling object to know how much time has elapsed since the building
 * of the object.
 * 
 *
 */
public class OperationTimer {
	
	/**
	 * A maximum equal to NO_MAXIMUM_TIME means isInOvertime never reports true.
	 */
	public static long NO_MAXIMUM_TIME = -1;
	public static long ONE_MINUTE_IN_MILLIS = 60 * 1000;
	
	/**
	 * Timing starts when the object is built. reset restarts it.
	 */
	long maximumDurationInMillis = NO_MAXIMUM_TIME;
	long startTime = System.currentTimeMillis();
	
	String debugName;
	
	public OperationTimer() {
		
	}
	
	public OperationTimer(long maxTimeInMs) {
		maximumDurationInMillis = maxTimeInMs;
	}
	
	public OperationTimer(String debugname, long maxTimeInMS) {
		debugName = debugname;
		maximumDurationInMillis = maxTimeInMS;
	}
	
	/**
	 * Reset the timer to zero.
	 */
	public void reset() {
		setStartTime(System.currentTimeMillis());
	}

	public long getMaximumDurationInMillis() {
		return maximumDurationInMillis;
	}

	public void setMaximumDurationInMillis(long maximumDurationInMillis) {
		this.maximumDurationInMillis = maximumDurationInMillis;
	}
	
	/**
	 * Increase the timer's maximum duration by specified number of milliseconds.
	 * 
	 * @param Long millisToAdd
	 */
	public void appendMillisToMaximum(Long millisToAdd) {
		// Adding to an unlimited timer sets a real limit: -1 plus 5000 gives 4999 ms. A null
		// argument throws NullPointerException on unboxing.
		maximumDurationInMillis += millisToAdd;
	}
	
	/**
	 * Increase the timer's maximum duration by specified number of seconds.
	 * 
	 * @param Long secondsToAdd
	 */
	public void appendSecondsToMaximum(Long secondsToAdd) {
		maximumDurationInMillis += (secondsToAdd * 1000);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}	
	
	public String getDebugName() {
		return debugName;
	}

	public void setDebugName(String debugName) {
		this.debugName = debugName;
	}

    /**
     * Returns the offset in millis between the time represented by parameter and the time at the calling of this method.
     * 
     * @param startTimeInNanos The start time (from System.nanoTime()) of the process whose duration should be measured
     * @return the elapsed time in milliseconds
     */
    public static Long calculateDurationInMillis(Long startTimeInNanos) {
        // Integer division truncates: 1,999,999 ns gives 1 ms. The argument must come from
        // System.nanoTime, not currentTimeMillis.
        long notedEndTime = (System.nanoTime() - startTimeInNanos) / 1000000;
        return notedEndTime;
    }	

	public long getCurrentOperationTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	public boolean isInOvertime() {
		if (maximumDurationInMillis == NO_MAXIMUM_TIME) return false;
		// Overtime requires elapsed time strictly above the maximum. A maximum of 0 turns true
		// after the first millisecond.
		return getCurrentOperationTime() > maximumDurationInMillis;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("OperationTimer(");
		// An unset debug name prints as "null".
		sb.append(getDebugName());
		sb.append(")");
		sb.append(" - ");
		if (isInOvertime()) {
			sb.append("TIMED OUT - ");
		} 
		sb.append("time (ms): ");
		sb.append(Long.toString(getCurrentOperationTime()));
		return sb.toString();
	}

}

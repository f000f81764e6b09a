/*
 * Converts between nanoseconds and seconds as doubles for the timing logs; secondsToNanoseconds
 * truncates toward zero, so 1.5 seconds gives 1,500,000,000.
 */
package dalveza.esp.core.util;

public class TimeUtils
{
    public static double nanosecondsToSeconds(Long nanoseconds)
    {
        return (double)(nanoseconds) / 1000000000;
    }

    public static Long secondsToNanoseconds(double seconds)
    {
        return (long)(seconds * 1000000000);
    }
    
    public static double secondsSinceNanoTime(Long nanoTime)
    {
        Long sinceTime = System.nanoTime() - nanoTime;
        return nanosecondsToSeconds(sinceTime);
    }
}

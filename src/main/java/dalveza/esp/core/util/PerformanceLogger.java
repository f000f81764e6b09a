/*
 * Times a named block of work with System.nanoTime and logs a start line and a finish line with
 * the total through CoreServiceLog.debug. Call start, then finish; finallyFinish suits a finally
 * clause, since it logs only while a timing is still open. Both finish methods clear startTime and
 * the identifier, so one instance can time block after block.
 */
package dalveza.esp.core.util;

public class PerformanceLogger
{
    private String identifier;
    private Long startTime;

    public PerformanceLogger()
    {
        this.identifier = "";
    }

    public PerformanceLogger(String identifier)
    {
        this.identifier = identifier;
    }

    public void start()
    {
            start(this.identifier);
    }

    public void start(String identifier)
    {
            this.identifier = identifier;

            this.startTime = System.nanoTime();
            logStart();
    }

    public void finish()
    {
            // Expects start to have run first, as logFinish subtracts startTime from the finish
            // time.
            logFinish(false);
            this.startTime = null;
            this.identifier = "";
    }

    public void finallyFinish()
    {
            // False after finish has run, since finish clears both fields, and also when start was
            // given an empty identifier, so such a timing is never logged here.
            if(null != this.startTime && !this.identifier.equals(""))
            {
                logFinish(true);
                this.startTime = null;
                this.identifier = "";
            }
    }

    private void logStart()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("![PERFORMANCE-START identifier=");
        sb.append(this.identifier);
        sb.append(" time=");
        sb.append(TimeUtils.nanosecondsToSeconds(this.startTime));
        sb.append("]!");
        CoreServiceLog.debug(sb.toString());
    }

    private void logFinish(boolean inFinalBlock)
    {
        Long finishTime = System.nanoTime();
        StringBuffer sb = new StringBuffer();
        sb.append("![PERFORMANCE-FINISH identifier=");
        sb.append(this.identifier);
        if (inFinalBlock)
        {
            sb.append(" infinalblock=true");
        }
        sb.append(" time=");
        sb.append(TimeUtils.nanosecondsToSeconds(finishTime));
        sb.append(" total=");
        // The total is the difference of two nanoTime readings, so 1,500,000,000 ns shows as 1.5;
        // the time= values alone have an arbitrary origin.
        sb.append(TimeUtils.nanosecondsToSeconds(finishTime - this.startTime));
        sb.append("]!");
        CoreServiceLog.debug(sb.toString());
    }
}

/*
 * JUnit 3 tests for ProgressTracker. Each method builds fresh trackers, checks argument validation
 * through a try block that calls fail if no IllegalArgumentException is thrown and an empty catch
 * that accepts it, then checks percentages after stepping. testTaskWithSubtasks drives a parent
 * with child trackers and pins down the per-child integer truncation and the effect of growing the
 * subtask array.
 */
package dalveza.esp.core.util;

import junit.framework.TestCase;

public class ProgressTrackerTest extends TestCase
{
    public void testConstructor()
    {
        ProgressTracker pt = new ProgressTracker();

        try
        {
            // Throws because subTasks is still null, not because of the index.
            pt.getSubtask(0);
            fail("Did not get exception attempting to retrieve a subtask" +
            		" without first setting number of subtasks");
        }
        catch(IllegalArgumentException e) 
        {
        }

        // A fresh tracker has stepsTotal 0, which the division guard turns into 0 percent.
        assertEquals("after construction, percentage complete should equal 0",
                     pt.getPercentComplete(), 0);
    }
    
    public void testSetSteps()
    {
        ProgressTracker pt = new ProgressTracker();
       
        try
        {
            // Zero is rejected as well as negatives, since setSteps checks steps <= 0.
            pt.setSteps(0);
            fail("Did not get exception attempting to set steps with a" +
                    " 0 parameter");
        }
        catch(IllegalArgumentException e) 
        {
        }
      

        try
        {
            pt.setSteps(-1);
            fail("Did not get exception attempting to set steps with a" +
                    " negative parameter");
        }
        catch(IllegalArgumentException e) 
        {
        }
    }

    
    public void testStep()
    {
        ProgressTracker pt1 = new ProgressTracker();
        
        pt1.setSteps(4);
        
        // step(0) is accepted; only negative counts throw.
        pt1.step(0);

        try
        {
            pt1.step(-1);
            fail("Did not get exception attempting to step with a" +
                    " negative parameter");
        }
        catch(IllegalArgumentException e) 
        {
        }

        ProgressTracker pt2 = new ProgressTracker();
        
        // Once subtasks exist both step overloads throw, even though no steps were ever set.
        pt2.setSubtasks(2);

        try
        {
            pt2.step();
            fail("Did not get exception attempting to step a tracker" +
                    " with subtasks");
        }
        catch(IllegalArgumentException e) 
        {
        }
       
        try
        {
            pt2.step(2);
            fail("Did not get exception attempting to step a tracker" +
            " with subtasks");
        }
        catch(IllegalArgumentException e) 
        {
        }

    }

    
    public void testSetSubtasks()
    {
        ProgressTracker pt = new ProgressTracker();
       
        try
        {
            pt.setSubtasks(0);
            fail("Did not get exception attempting to set subtasks with a" +
                    " 0 parameter");
        }
        catch(IllegalArgumentException e) 
        {
        }
      

        try
        {
            pt.setSubtasks(-1);
            fail("Did not get exception attempting to set subtasks with a" +
                    " negative parameter");
        }
        catch(IllegalArgumentException e) 
        {
        }
      
        // Starts with three null slots; the next calls grow to five, copying all three, then
        // shrink to four, dropping slot 4 while the first four survive.
        pt.setSubtasks(3);
        
        // call again with larger number of subtasks (the existing tasks
        // ought to be preserved):
        pt.setSubtasks(5);
        
        // call again with smaller number of subtasks (the highest numbered
        // tasks ought to be discarded):
        pt.setSubtasks(4);
    }

    public void testSimpleTask()
    {
        ProgressTracker pt = new ProgressTracker();
        
        // set total steps to 4, then step in increments of 1, then 2,
        // then 1:
        pt.setSteps(4);

        try
        {
            pt.getSubtask(0);
            fail("Did not get exception attempting to retrieve a subtask" +
                    " without first setting number of subtasks");
        }
        catch(IllegalArgumentException e) 
        {
        }
        
        // Steps are set but none taken, so 0 * 100 / 4 = 0.
        assertEquals("after construction, percentage complete should equal 0",
                pt.getPercentComplete(), 0);

        pt.step();
        
        // One of four steps: 1 * 100 / 4 = 25.
        assertEquals("after one step, percentage complete should equal 25",
                pt.getPercentComplete(), 25);

        pt.step(2);
        
        // Three of four: 300 / 4 = 75.
        assertEquals("after three steps, percentage complete should equal 75",
                pt.getPercentComplete(), 75);

        pt.step();
        
        assertEquals("after four steps, percentage complete should equal 100",
                pt.getPercentComplete(), 100);

        // step over limit using different methods and ensure that 
        // the percentage complete returned does not exceed 100:

        pt.step();
        
        assertEquals("after overstep, percentage complete should still equal 100",
                pt.getPercentComplete(), 100);

        // At 4 of 4, step(2) gives 6, which is capped back to 4, so the result stays 100.
        pt.step(2);
        
        assertEquals("after overstep, percentage complete should still equal 100",
                pt.getPercentComplete(), 100);
    }

    public void testTaskWithSubtasks()
    {
        // create main progress tracker with 4 subtasks,
        // each subtask having 4 steps of its own:

        ProgressTracker ptMain = new ProgressTracker();
        ptMain.setSubtasks(4);

        // Four null slots each count as 0.
        assertEquals("after construction, percentage complete should equal 0",
                ptMain.getPercentComplete(), 0);

        // Each first getSubtask call creates and stores the child, so steps on pt0 to pt3 show up
        // in ptMain's result.
        ProgressTracker pt0 = ptMain.getSubtask(0);
        ProgressTracker pt1 = ptMain.getSubtask(1);
        ProgressTracker pt2 = ptMain.getSubtask(2);
        ProgressTracker pt3 = ptMain.getSubtask(3);
        
        pt0.setSteps(4);
        pt1.setSteps(4);
        pt2.setSteps(4);
        pt3.setSteps(4);

        // Each child is 0 of 4, so each share is 0.
        assertEquals("after setting number of steps in subtasks," +
                " percentage complete should still equal 0",
                ptMain.getPercentComplete(), 0);

        pt0.step(4);
        
        assertEquals("after four steps, task 0 percentage complete" +
                " should equal 100",
                pt0.getPercentComplete(), 100);
        
        // Child 0 gives 100 / 4 = 25, the others 0.
        assertEquals("after task 0 completed, overall" +
                " percentage complete should equal 25",
                ptMain.getPercentComplete(), 25);

        pt1.step(2);
        
        assertEquals("after two steps, task 1" +
        		" percentage complete should equal 50",
                pt1.getPercentComplete(), 50);
        
        pt2.step(2);
        
        assertEquals("after two steps, task 2" +
                " percentage complete should equal 50",
                pt2.getPercentComplete(), 50);
        
        // 25 + 50 / 4 + 50 / 4 + 0 = 25 + 12 + 12 = 49: each share is truncated before adding, so
        // the total falls one short of 50.
        assertEquals("after tasks 1 & 2 are half completed, overall" +
                " percentage complete should equal 49",
                ptMain.getPercentComplete(), 49);
        
        pt1.step(2);
        
        assertEquals("after four steps, task 1" +
                " percentage complete should equal 100",
                pt1.getPercentComplete(), 100);
        
        pt2.step(2);
        
        assertEquals("after four steps, task 2" +
                " percentage complete should equal 100",
                pt2.getPercentComplete(), 100);
        
        // Three finished children give 3 * 25 = 75.
        assertEquals("after tasks 0, 1 & 2 are completed, overall" +
                " percentage complete should equal 75",
                ptMain.getPercentComplete(), 75);

        pt3.step(4);
        
        assertEquals("after four steps, task 3" +
                " percentage complete should equal 100",
                pt3.getPercentComplete(), 100);

        // Four shares of 25 reach exactly 100.
        assertEquals("after all tasks are completed, overall" +
                " percentage complete should equal 100",
                ptMain.getPercentComplete(), 100);
        
        // increase number of tasks to 5:
        
        ptMain.setSubtasks(5);

        // Growing to five keeps the four finished children, now worth 100 / 5 = 20 each, and adds
        // a null slot worth 0, so 4 * 20 = 80.
        assertEquals("after adding new task, overall" +
                " percentage complete should equal 80",
                ptMain.getPercentComplete(), 80);

        // The new slot is filled on this first call.
        ProgressTracker pt4 = ptMain.getSubtask(4);

        pt4.setSteps(4);
        pt4.step(2);

        assertEquals("after two steps, task 4" +
                " percentage complete should equal 50",
                pt4.getPercentComplete(), 50);
        
        // 4 * 20 plus 50 / 5 = 10 gives 90.
        assertEquals("after task 4 is half completed, overall" +
                " percentage complete should equal 90",
                ptMain.getPercentComplete(), 90);

        pt4.step(2);

        assertEquals("after four steps, task 4" +
                " percentage complete should equal 100",
                pt4.getPercentComplete(), 100);

        // Five shares of 20 give 100.
        assertEquals("after task 4 is completed, overall" +
                " percentage complete should equal 100",
                ptMain.getPercentComplete(), 100);
    }
}

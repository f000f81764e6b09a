/*
 * Progress comes either from steps, counting stepsCompleted against stepsTotal, or from child
 * trackers made on demand by getSubtask. Callers set steps or subtasks first, then step the
 * leaves; a parent's getPercentComplete adds each child's percentage divided by the slot count,
 * recursing down the tree. Once subtasks are set, step is refused and the step counts are ignored.
 * Every public method locks the instance, and children take their own locks during the recursion.
 */
package dalveza.esp.core.util;

/**
 * an attempt at a system to track long-running tasks with the possibility of 
 * subtasks
 */
public class ProgressTracker
{
    private int stepsTotal;
    private int stepsCompleted;
    /**
     * Null until setSubtasks; each slot stays null until getSubtask fills it, and a null slot
     * counts as 0 percent.
     */
    private ProgressTracker[] subTasks = null;
    
    public ProgressTracker()
    {
        this.stepsTotal = 0;
        this.stepsCompleted = 0;
        this.subTasks = null;
    }

    public synchronized void setSteps(int steps)
    {
        if (steps <= 0)
        {
            throw new IllegalArgumentException("steps parameter must be greater than zero");
        }
        this.stepsTotal = steps;
    }

    public synchronized void step()
    {
        step(1);
    }

    public synchronized void step(int steps)
    {
        if (steps < 0)
        {
            throw new IllegalArgumentException("steps parameter must be greater than or equal to zero");
        }
        
        if (null != this.subTasks)
        {
            throw new IllegalArgumentException("Cannot step a task with subtasks");
        }
        
        this.stepsCompleted += steps;
        
        // Caps at the total: with 3 of 4 done, step(2) gives 5, stored as 4. Before setSteps the
        // total is 0, so any steps taken are dropped.
        if (this.stepsCompleted > this.stepsTotal)
        {
            this.stepsCompleted = this.stepsTotal;
        }
    }

    public synchronized void complete()
    {
        this.subTasks = null;
        // Forces 1 of 1 and drops any subtasks, so the tracker reads 100 percent.
        this.stepsCompleted = 1;
        this.stepsTotal = 1;
    }

    public synchronized void setSubtasks(int subtasks)
    {
        if (subtasks <= 0)
        {
            throw new IllegalArgumentException("subtasks parameter must be greater than zero");
        }

        if (null == this.subTasks)
        {
            // first time, just create new array:
            this.subTasks = new ProgressTracker[subtasks];
        }
        else
        {
            // copy existing subtasks to new array:
            ProgressTracker[] oldSubtasks = this.subTasks;
            this.subTasks = new ProgressTracker[subtasks];
            
            // Keeps the first slots up to the shorter length: shrinking drops the highest numbered
            // children, growing leaves the new slots null.
            for(int i = 0; i < oldSubtasks.length && i < subtasks; i++)
            {
                this.subTasks[i] = oldSubtasks[i];
            }
        }
    }

    public synchronized ProgressTracker getSubtask(int subtask)
    {
        if (subtask < 0)
        {
            throw new IllegalArgumentException("subtask parameter must be greater than or equal to zero");
        }

        if (null == this.subTasks)
        {
            throw new IllegalArgumentException("Before retrieving a subtask, the number of subtasks must be set" +
            		                           " using the setSubtasks method");
        }

        if (subtask >= this.subTasks.length)
        {
            throw new IllegalArgumentException("subtask parameter must be less than the number of subtasks");
        }

        ProgressTracker progressTracker = this.subTasks[subtask];
        
        if (null == progressTracker)
        {
            progressTracker = new ProgressTracker();
        
            this.subTasks[subtask] = progressTracker;
        }
        
        return progressTracker;
    }

    public synchronized int getPercentComplete()
    {
        int percentComplete = 0;
        
        if (null == this.subTasks)
        {
            if (0 != this.stepsTotal)
            {
                percentComplete = this.stepsCompleted * 100 / this.stepsTotal;
            }
        }
        else
        {
            for (ProgressTracker subtask : this.subTasks)
            {
                if (null != subtask)
                {
                    // Each share is truncated before adding: with four slots at 100, 50, 50 and 0
                    // the sum is 25 + 12 + 12 + 0 = 49, not 50.
                    percentComplete += (subtask.getPercentComplete() / this.subTasks.length);
                }
            }
        }
        
        return percentComplete;
    }
}

/*
 * Provides a timer task that, when run, calls cancelRefresh on the target handler given to it. The
 * owner handler is kept alongside the target.
 */
package unnamed;

import java.util.TimerTask;

public class RefreshTask2 extends TimerTask 
{
    private LoadProgressHandler target;
    private final LoadProgressHandler owner;

    public RefreshTask2(LoadProgressHandler owner, LoadProgressHandler target) 
    {
        this.owner = owner;
        this.target = null;
        this.target = target;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() 
    {
        // A null target makes the run do nothing.
        if (this.target != null) 
        {
            this.target.cancelRefresh();
        }
    }
}

/*
 * Keeps one static queue of timed callbacks and fires them from dispatchDue, which tick calls on
 * each pass. A task is keyed by its listener and a mode number. schedule refuses a second task for
 * the same pair, and cancel removes a task by the same key. Type 1 tasks compare wall-clock time
 * with a stored timestamp, while type 2 tasks count a stored value down to zero. startDispatcher
 * must run before schedule or cancel, because it creates the queue and starts the dispatch thread.
 */
package unnamed;

public class EventScheduler {
    public static int timeScale = 1;
    private static int mode;
    private static RenderThread dispatchThread = null;
    private static ObjectList queue = null;
    private static boolean paused = false;
    
    public static void startDispatcher() {
        // A second call does nothing, so the queue and the thread are created only once.
        if (null != dispatchThread) return;
        
        queue = new ObjectList();
        setMode(40);
        dispatchThread = new RenderThread(null);
        dispatchThread.start();
    }

    public static final void setMode(int index) {
        EventScheduler.mode = index;
    }
    
    public static final void setTimeScale(int index) {
        EventScheduler.timeScale = index;
    }
    
    /**
     * value1 selects the task type (1 or 2), and mode is the key that cancel matches and that the
     * listener's onProgress later receives. With cycle false the task is re-armed after firing;
     * with cycle true it is removed after firing.
     */
    public static final void schedule(int value1, 
            int mode, 
            long time, 
            boolean cycle, 
            ProgressListener listener) {
        if (2 != value1 
                && 1 != value1) {
            throw ExceptionConstants.illegalArgument;
        }
        if (indexOf(listener, mode) != -1) {
            throw ExceptionConstants.illegalArgument;
        }
        
        ScheduledTask task = ScheduledTask.create(value1, 
                mode, 
                time, 
                cycle, 
                listener);
        queue.add(task);
        task = null;
    }
    
    public static final void cancel(ProgressListener listener, int mode) {
        int index = indexOf(listener, mode);
        if (index != -1) {
            queue.removeAt(index);
        }
    }
    
    /**
     * Compares the listener by identity together with the mode and returns the first matching
     * position, or -1 when nothing matches.
     */
    private static final int indexOf(ProgressListener listener, int mode) {
        int index = -1;
        ScheduledTask task = null;
        for (int i=0; i<queue.size(); i++) {
            task = (ScheduledTask)queue.get(i);
            if (ScheduledTask.getTarget(task) == listener 
                    && ScheduledTask.getMode(task) == mode) {
                index = i;
                break;
            }
        }
        task = null;
        return index;
    }
    
    private static final void dispatchDue() {
        // The clock is read once per pass, so every type 1 task is judged against the same
        // instant.
        long endTime = System.currentTimeMillis();
        ScheduledTask task = null;
        for (int i=0; i<queue.size(); i++) {
            task = (ScheduledTask)queue.get(i);
            // type 1 fires by elapsed wall time, type 2 by counting ticks down
            if (ScheduledTask.getType(task) == 1) {
                // The test is strictly greater: with timestamp 1000 and delay 500 the task fires
                // at a reading of 1501, not at 1500.
                if (endTime - ScheduledTask.getTimestamp(task) > ScheduledTask.getDelay(task)) {
                    if (!ScheduledTask.isRecurring(task)) {
                        ScheduledTask.setTimestamp(task, endTime);
                    }
                    else {
                        queue.removeAt(i);
                    }
                    // The target is passed as both receiver and source, with the mode as the event
                    // id; the listeners in this program test exactly that pair in onProgress.
                    if (null != ScheduledTask.getTarget(task)) {
                        ScheduledTask.getTarget(task).
                                onProgress(ScheduledTask.getTarget(task), 
                                        ScheduledTask.getMode(task));
                    }
                }
            }
            else if (ScheduledTask.getType(task) 
                    == 2) {
                if (ScheduledTask.getTimestamp(task) <= 0) {
                    if (!ScheduledTask.isRecurring(task)) {
                        // Re-arming reloads the countdown with the delay, so the next firing comes
                        // after that many further passes.
                        ScheduledTask.setTimestamp(task, 
                                ScheduledTask.getDelay(task));
                    }
                    else {
                        queue.removeAt(i);
                    }
                    if (null != ScheduledTask.getTarget(task)) {
                        ScheduledTask.getTarget(task).
                                onProgress(ScheduledTask.getTarget(task), 
                                        ScheduledTask.getMode(task));
                    }
                }
                else {
                    ScheduledTask.countDown(task);
                }
            }
            task = null;
        }
    }
    
    static void tick() {
        dispatchDue();
    }
    
    static int getMode() {
        return mode;
    }
    
    static boolean isPaused() {
        return paused;
    }
}

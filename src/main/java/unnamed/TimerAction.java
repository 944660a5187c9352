package unnamed;

import java.util.TimerTask;

/**
 * Implements a wrapper class for timer actions.
 */
public class TimerAction extends TimerTask {

    /**
     * The loader notified when the timer fires.
     */
    private WmlPageLoader target;

    /**
     * The enclosing loader.
     */
    private final WmlPageLoader owner;

    /**
     * Constructs a timer action.
     *
     * @param newOwner the enclosing loader
     * @param newTarget the loader to notify
     */
    public TimerAction(WmlPageLoader newOwner, WmlPageLoader newTarget) {
        owner = newOwner;
        target = null;
        target = newTarget;
    }

    /**
     * Notifies the target when the timer fires.
     */
    public void run() {
        // With a null target the task does nothing when it fires.
        if (target != null) {
            target.fireTimer();
        }
    }
}

/*
 * Holds the settings of a timed event aimed at a ProgressListener, built only through create and
 * read or changed through static accessors that take the task as an argument. Kind 1 stamps the
 * creation time in milliseconds, kind 2 stores the duration as a counter that countDown
 * decrements, and other kinds start at zero.
 */
package unnamed;

class ScheduledTask {
  private int type;
  
  private int mode;
  
  private long delay;
  
  private boolean recurring;
  
  private ProgressListener target;
  
  private long timestamp;
  
  private ScheduledTask() {}
  
  private static ScheduledTask build(int kind, int moment, long duration, boolean auto, ProgressListener targetWidget) {
    ScheduledTask task = new ScheduledTask();
    task.type = kind;
    task.mode = moment;
    task.delay = duration;
    task.recurring = auto;
    task.target = targetWidget;
    if (kind == 1) {
      task.timestamp = System.currentTimeMillis();
    } else if (kind == 2) {
      task.timestamp = duration;
    } 
    return task;
  }
  
  static ScheduledTask create(int kind, int moment, long duration, boolean auto, ProgressListener targetWidget) {
    return build(kind, moment, duration, auto, targetWidget);
  }
  
  static ProgressListener getTarget(ScheduledTask e) {
    return e.target;
  }
  
  static int getMode(ScheduledTask e) {
    return e.mode;
  }
  
  static int getType(ScheduledTask e) {
    return e.type;
  }
  
  static long getTimestamp(ScheduledTask e) {
    return e.timestamp;
  }
  
  static long getDelay(ScheduledTask e) {
    return e.delay;
  }
  
  static boolean isRecurring(ScheduledTask e) {
    return e.recurring;
  }
  
  static long setTimestamp(ScheduledTask e, long nTimestamp) {
    return e.timestamp = nTimestamp;
  }
  
  /**
   * Returns the value before decrementing, so a counter of 3 yields 3 and is left at 2.
   */
  static long countDown(ScheduledTask e) {
    return e.timestamp--;
  }
}

/*
 * Holds the fields of one timing run: start, end and elapsed times at zero, both flags false, and
 * a new Selection for stats.
 */
package unnamed;

class TimingState {
    public long startTime;
    public long endTime;
    public long elapsed;
    public boolean running;
    public boolean dirty;
    public Selection stats;

    public TimingState() {
        super();
        this.elapsed = 0L;
        this.endTime = 0L;
        this.startTime = 0L;
        this.running = false;
        this.dirty = false;
        this.stats = new Selection();
    }
}

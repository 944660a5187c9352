package unnamed;

/**
 * Holder for a millisecond timestamp and an elapsed value, both starting at zero.
 */
class TimedValue {
	public long timeMillis;
	public long elapsed;

	public TimedValue() {
		timeMillis = 0L;
		elapsed = 0L;
	}
}

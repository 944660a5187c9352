package unnamed;

public abstract class CachedValue {

	/**
	 * Stores a copy of the given bitmap and drops the computed value.
	 *
	 * @param value source bitmap, must not be null
	 */
	public void set(BitmapImage value) {
		if (value == null) {
			throw ExceptionConstants.illegalArgument;
		}
		cache = new BitmapImage(value);
		invalidate();
		// Drops the cached result so the next get recomputes it from the new copy.
		this.value = null;
	}

	/**
	 * Returns the computed bitmap, passed through the parent when there is one.
	 * The result is kept until the next call to set.
	 *
	 * @return the computed bitmap
	 */
	public BitmapImage get() {
		if (value == null) {
			value = compute();
			// With a parent, the computed bitmap is passed through it and the parent's result is
			// what gets kept.
			if (parent != null) {
				parent.set(value);
				value = parent.get();
			}
		}
		return value;
	}

	protected abstract void invalidate();

	/**
	 * @return BitmapImage computed from the stored copy.
	 */
	protected abstract BitmapImage compute();

	protected BitmapImage cache = null;
	private BitmapImage value = null;
	private CachedValue parent;
}

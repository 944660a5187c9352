package unnamed;

public abstract class CachedValue {

	/**
	 * Stores a copy of the given bitmap and drops the computed value.
	 *
	 * @param value source bitmap, must not be null
	 */
	public void set(Bitmap value) {
		if (value == null) {
			throw ExceptionConstants.illegalArgument;
		}
		cache = new Bitmap(value);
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
	public Bitmap get() {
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
	 * @return Bitmap computed from the stored copy.
	 */
	protected abstract Bitmap compute();

	protected Bitmap cache = null;
	private Bitmap value = null;
	private CachedValue parent;
}

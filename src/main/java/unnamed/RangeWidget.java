/*
 * Abstract base for controls holding an int clamped to 0..max. Each change is reported to the
 * event handler as command 513, with the signed difference as the value. Its key handlers all
 * return false.
 */
package unnamed;

public abstract class RangeWidget extends BasePanel {
	private int originX;
	private int originY;
	protected int max;
	private boolean initialized;
	protected int value;

	protected RangeWidget(int x, int y, int max, int originX, int originY) {
		super(0, x, y, false);
		this.initialized = true;
		this.setRange(originX, originY);
		this.max = max;
		this.value = 0;
	}

	protected synchronized void setRange(int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
		if (!this.initialized) {
			this.initialized = false;
		}

	}

	public boolean isLoaded(int keyCode) {
		return false;
	}

	public boolean isPending(int keyCode) {
		return false;
	}

	public boolean isFailed(int keyCode) {
		return false;
	}

	/**
	 * Lowering max below the current value clamps the value and reports a negative difference.
	 */
	public final void setMaximum(int max) {
		this.max = max;
		if (this.value > max) {
			int oldValue = this.value;
			this.value = max;
			this.eventHandler.commandAction2(this, 513, null, max - oldValue);
		}

	}

	/**
	 * With max 10 and value 4, setValue(15) stores 10 and reports +6; an unchanged value reports
	 * nothing.
	 */
	public final void setValue(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > this.max) {
			value = this.max;
		}

		int oldValue = this.value;
		this.value = value;
		if (this.eventHandler != null && oldValue != value) {
			this.eventHandler.commandAction2(this, 513, null, value - oldValue);
		}

	}

	public final int getValue() {
		return this.value;
	}
}

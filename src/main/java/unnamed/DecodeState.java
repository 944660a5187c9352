/*
 * Holds row, column and count counters tied to one ChannelHost; reset sets all three to zero.
 */
package unnamed;

class DecodeState {

	public int row;

	public int column;

	public int count;

	private final ChannelHost decoder;

	public DecodeState(final ChannelHost decoder) {

		this.decoder = decoder;
		this.row = 0;
		this.column = 0;
		this.count = 0;
	}

	public void reset() {

		this.row = 0;
		this.column = 0;
		this.count = 0;
	}
}

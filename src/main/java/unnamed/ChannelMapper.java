/*
 * Replaces one byte lane of a packed int through a lookup table and keeps the other bits.
 */
package unnamed;

public class ChannelMapper implements IntMapper {
	public ChannelMapper(int mask, int[] t) { 
		this.mask	= mask;
		notMask		= ~mask;
		this.table	= t;
		this.shift	= mask == 0xFF000000 ? 24 : (mask == 0x00FF0000 ? 16 : (mask == 0x0000FF00 ? 8 : 0));
	}

	public int map(int original) {
		// With mask 0x0000FF00 and input 0x123456, the index is 0x34, and table[0x34] replaces
		// that middle byte.
		int index	= (original & this.mask) >>> this.shift;
		return (original & notMask) | (table[index] << shift);
	}

    private int mask;
	private int notMask;
	private int shift;
	private int[] table;
}

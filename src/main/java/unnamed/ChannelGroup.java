/*
 * Holds four Region channels for a ChannelHost, plus read and write positions, a count and flags;
 * reset zeroes those counters and clears every channel, and the constructor ends by calling it.
 */
package unnamed;

class ChannelGroup {
	private final ChannelHost owner;
	public int readPos;
	public int writePos;
	public int count;
	public Region[] channels;
	public int flags;
	
	public ChannelGroup(ChannelHost channelHost) {
		this.owner = channelHost;
		this.readPos = 0;
		this.writePos = 0;
		this.count = 0;
		this.flags = 0;
		this.channels = new Region[4];
		for (int idx = 0; idx < this.channels.length; idx++) {
			this.channels[idx] = new Region(channelHost);
		}
		this.reset();
	}

	public void reset() {
		this.readPos = 0;
		this.count = 0;
		this.writePos = 0;
		this.flags = 0;
		for (int idx = 0; idx < this.channels.length; idx++) {
			this.channels[idx].clear();
		}	
	}
}

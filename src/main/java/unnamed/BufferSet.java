/*
 * Holds reset-able scratch state tied to a ChannelHost: a cursor, four counts, four totals and
 * four 64-entry int tables. The constructor allocates them and then calls clear, which resets
 * every array through ChannelHost.resetArray.
 */
package unnamed;

class BufferSet {
    private final ChannelHost owner;
    public int[] counts;
    public int cursor;
    public int[] totals;
    public int[][] tables;
    public BufferSet(ChannelHost h) {
        super();
        this.owner = h;
        this.counts = new int[4];
        this.totals = new int[4];
        this.tables = new int[4][64];
        this.clear();
    }
    public void clear() {
        this.cursor = 0;
        ChannelHost.resetArray(this.counts);
        ChannelHost.resetArray(this.totals);
        int i = 0;
        while(i < this.tables.length) {
            ChannelHost.resetArray(this.tables[i]);
            i++;
        }

    }
}

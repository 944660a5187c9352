/*
 * A plain rectangle of four public edge coordinates tied to a ChannelHost; the constructor and
 * clear both set every edge to zero.
 */
package unnamed;

class Region {
    public int left;
    public int top;
    public int right;
    public int bottom;
    private final ChannelHost owner;
    public Region(ChannelHost h) {
        super();
        this.owner = h;
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }
    public void clear() {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }
}

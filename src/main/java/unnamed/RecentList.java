/*
 * Holds up to fifteen key/value string pairs and a count, tied to the given NewsStore.
 */
package unnamed;

public class RecentList {
	public int count;
	public String[] keys;
	public String[] values;
	private final NewsStore store;

	public RecentList(NewsStore store) {
		this.store = store;
		this.count = 0;
		this.keys = new String[15];
		this.values = new String[15];
	}
}

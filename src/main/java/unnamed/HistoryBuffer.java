/*
 * Keeps title and URL entries for a NewsStore in parallel five-slot arrays, with size counting
 * filled slots from zero.
 */
package unnamed;

public class HistoryBuffer {
	private final NewsStore host;
	public int size;
	public String[] titles;
	public String[] urls;

	public HistoryBuffer(NewsStore host) {
		this.host = host;
		this.size = 0;
		this.titles = new String[5];
		this.urls = new String[5];
	}
}

/*
 * Record for one image slot: index, priority, URL and size, with url starting null.
 */
package unnamed;

public class ImageSlot {
	private final WeatherStore owner;
	public int index;
	public int priority;
	public String url;
	public int size;

	public ImageSlot(WeatherStore weatherStore) {
		this.owner = weatherStore;
		this.url = null;
	}
}

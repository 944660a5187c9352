package unnamed;

/**
 * A data holder whose index -1 means unset and whose strings all start empty rather than null.
 */
public class ImageInfo {
	public int index = -1;
	public String name;
	public String url;
	public String path;
	public String label;
	public String hint;

	public ImageInfo() {
		this.name = "";
		this.url = "";
		this.path = "";
		this.label = "";
		this.hint = "";
	}
}

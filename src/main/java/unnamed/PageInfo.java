/*
 * Plain holder for one page's title, URL and visit count, with two fixed ten-slot arrays for
 * history titles and URLs.
 */
package unnamed;

public class PageInfo {
	public String title;
	public String url;
	public int visitCount;
	public String historyTitles[];
	public String historyUrls[];
	private final ItemGroup owner;
	
	public PageInfo(ItemGroup owner) {
		this.owner = owner;
		title =null;
		url = null;
		visitCount = 0;
		historyTitles = new String[10];
		historyUrls = new String[10];
	}
}

/*
 * Plain record for one listed entry; the constructor sets the text fields to empty strings rather
 * than null.
 */
package unnamed;

public class ItemInfo {

    public ItemInfo()
    {
        timestamp = 0L;
        summary = "";
        url = "";
        title = "";
        thumbnail = null;
    }

    public int kind = 0;

    public String title;

    public String url;

    public String summary;

    public long timestamp;

    public long size = 0L;

    public DownloadTask thumbnail;
}

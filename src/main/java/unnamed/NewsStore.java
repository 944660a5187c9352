/*
 * Saves a news snapshot as one binary record and rebuilds it: story titles and URLs, then
 * headline, source name and language, then category key/value pairs, then tag label/value pairs.
 * Each list is written as a count from writeInt followed by that many pairs of writeUTF strings,
 * so save and load must read and write fields in exactly the same order. Null strings are stored
 * as empty strings, so after a round trip a null comes back as "". A separate static method reads
 * a picture from its own record.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class NewsStore {

    //==========================================================================
    //  Instance variables - meta information.
    //==========================================================================
    /**
     * The headline.
     */
    public String headline = null;

    /**
     * The source name.
     */
    public String sourceName = null;

    /**
     * The language.
     */
    public String language = null;

    /**
     * The news items.
     */
    public HistoryBuffer stories = new HistoryBuffer(this);

    /**
     * The category items.
     */
    public RecentList categories = new RecentList(this);

    /**
     * The tag items.
     */
    public ListState tags = new ListState(this);

    /**
     * Any exception is caught and printed, so the caller gets no sign of whether the record was
     * written.
     */
    public void save() {
        try {
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(outBuffer);
            // Writes the news item.
            outStream.writeInt(stories.size);
            // Only the first size entries are written, so size must not exceed the length of
            // titles or urls or the array access throws.
            for(int i = 0; i < stories.size; i++) {
                outStream.writeUTF(stories.titles[i] == null ? "" : stories.titles[i]);
                outStream.writeUTF(stories.urls[i] == null ? "" : stories.urls[i]);
            }
            // Writes the metadata.
            outStream.writeUTF(headline == null ? "" : headline);
            outStream.writeUTF(sourceName == null ? "" : sourceName);
            outStream.writeUTF(language == null ? "" : language);
            // Writes the category item.
            outStream.writeInt(categories.count);
            for(int i = 0; i < categories.count; i++) {
                outStream.writeUTF(categories.keys[i] == null ? "" : categories.keys[i]);
                outStream.writeUTF(categories.values[i] == null ? "" : categories.values[i]);
            }
            // Writes the tag item.
            outStream.writeInt(tags.type);
            // tags.type is used as the number of tag pairs here and in load.
            for(int i = 0; i < tags.type; i++) {
                outStream.writeUTF(tags.labels[i] == null ? "" : tags.labels[i]);
                outStream.writeUTF(tags.values[i] == null ? "" : tags.values[i]);
            }
            // Saves the record.
            byte[] data = outBuffer.toByteArray();
            // This record name must match the one load reads.
            String filename = "X_NEWS_DATA";
            BrowserUtils.writeRecordStore(filename, data, true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no record exists and when reading fails, for example on truncated
     * data or on a stored count the arrays cannot hold, so callers cannot tell the two cases
     * apart.
     */
    public static NewsStore load() {
        try {
            byte[] data = null;
            String filename = "X_NEWS_DATA";
            data = BrowserUtils.readRecordStore(filename, false);
            if(null == data) {
                return null;
            }
            NewsStore dmt = new NewsStore();
            ByteArrayInputStream inBuffer = new ByteArrayInputStream(data);
            DataInputStream inStream = new DataInputStream(inBuffer);
            // Reads the news item.
            dmt.stories.size = inStream.readInt();
            for(int i = 0; i < dmt.stories.size; i++) {
                dmt.stories.titles[i] = inStream.readUTF();
                dmt.stories.urls[i] = inStream.readUTF();
            }
            // Reads the metadata.
            dmt.headline = inStream.readUTF();
            dmt.sourceName = inStream.readUTF();
            dmt.language = inStream.readUTF();
            // Reads the category item.
            dmt.categories.count = inStream.readInt();
            for(int i = 0; i < dmt.categories.count; i++) {
                dmt.categories.keys[i] = inStream.readUTF();
                dmt.categories.values[i] = inStream.readUTF();
            }
            // Reads the tag item.
            dmt.tags.type = inStream.readInt();
            for(int i = 0; i < dmt.tags.type; i++) {
                dmt.tags.labels[i] = inStream.readUTF();
                dmt.tags.values[i] = inStream.readUTF();
            }
            // Frees unused objects.
            data = null;
            // System.gc only requests a collection from the VM.
            System.gc();
            return dmt;
        } catch(Exception e) {
            // The stored data could not be read.
            return null;
        }
    }

    /**
     * Unlike load, this does not catch exceptions, so read or decode errors reach the caller; a
     * missing record returns null.
     */
    public static BitmapImage loadPicture() {
        byte[] imageData = null;
        // Reads the stored picture.
        imageData = BrowserUtils.readRecordStore("X_NEWS_PIC", false);
        if(null == imageData) {
            return null;
        }
        // Creates the image from the stored bytes.
        ByteArrayInputStream bais2 = new ByteArrayInputStream(imageData);
        BitmapImage image = BitmapImage.loadFromStream(bais2);
        // Frees unused objects.
        imageData = null;
        System.gc();
        return image;
    }
}

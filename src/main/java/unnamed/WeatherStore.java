/*
 * Holds weather image slots and their metadata and persists the used part to a record store. The
 * constructor always creates five slots, while count tracks how many are in use. save writes
 * version, name, count, then index, size, priority and URL for the first count slots into
 * "X_WEATHER_DATA", with nulls stored as empty strings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import com.pellanex.xbrowser.BrowserUtils;

class WeatherStore
{
  public int version;
  public String name;
  private int count;
  private ImageSlot[] entries;
  private final WeatherLoader loader;
  
  public WeatherStore(WeatherLoader loader)
  {
    this.loader = loader;
    
    this.name = null;
    this.count = 0;
    this.entries = new ImageSlot[5];
    for (int i = 0; i < this.entries.length; i++) {
      this.entries[i] = new ImageSlot(this);
    }
  }
  
  /**
   * Indexes at or above the slot count return null instead of throwing.
   */
  public ImageSlot getEntry(int i)
  {
    if (i < this.entries.length) {
      return this.entries[i];
    }
    return null;
  }
  
  public void save()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      
      dos.writeInt(this.version);
      dos.writeUTF(this.name == null ? "" : this.name);
      dos.writeInt(this.count);
      // Only the first count slots are written, so setCount must be updated before save for new
      // slots to persist.
      for (int i = 0; i < this.count; i++)
      {
        dos.writeInt(this.entries[i].index);
        dos.writeInt(this.entries[i].size);
        dos.writeInt(this.entries[i].priority);
        dos.writeUTF(this.entries[i].url == null ? "" : this.entries[i].url);
      }
      BrowserUtils.writeRecordStore("X_WEATHER_DATA", baos.toByteArray(), true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Package-level accessor that sets count and returns the stored value.
   */
  static int setCount(WeatherStore store, int count)
  {
    store.count = count;return count;
  }
  
  static int getCount(WeatherStore store)
  {
    return store.count;
  }
}

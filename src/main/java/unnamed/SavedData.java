/*
 * Holds eleven optional profile strings and persists them as one record-store entry. save writes
 * every field as UTF data in a fixed order, writing null as an empty string. load reads the same
 * order back into a new instance, so the two field lists must stay in step.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public class SavedData
{
  public String userName = null;
  public String email = null;
  public String token = null;
  public String avatarUrl = null;
  public String nickname = null;
  public String city = null;
  public String country = null;
  public String locale = null;
  public String timezone = null;
  public String sessionId = null;
  public String deviceId = null;

  public void save()
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      // Modified-UTF encoding limits each value to 65535 encoded bytes; a longer value throws, the
      // exception is printed below, and nothing is stored.
      out.writeUTF(this.userName == null ? "" : this.userName);
      out.writeUTF(this.email == null ? "" : this.email);
      out.writeUTF(this.token == null ? "" : this.token);
      out.writeUTF(this.avatarUrl == null ? "" : this.avatarUrl);
      out.writeUTF(this.nickname == null ? "" : this.nickname);
      out.writeUTF(this.city == null ? "" : this.city);
      out.writeUTF(this.country == null ? "" : this.country);
      out.writeUTF(this.locale == null ? "" : this.locale);
      out.writeUTF(this.timezone == null ? "" : this.timezone);
      out.writeUTF(this.sessionId == null ? "" : this.sessionId);
      out.writeUTF(this.deviceId == null ? "" : this.deviceId);
      DataOutputStream unusedStream = null;
      // The record name is the fixed prefix followed by the feed id minus one; e.g. feed id 3
      // saves under suffix 2, the number load must be given to read it back.
      StringBuffer recordName = new StringBuffer();
      recordName.append("X_ASTRO_DATA");
      recordName.append(FeedLoader.getFeedId() - 1);
      BrowserUtils.writeRecordStore(recordName.toString(), buffer.toByteArray(), true);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public static SavedData load(int recordNumber)
  {
    try
    {
      Object recordStream = null;
      StringBuffer recordName = new StringBuffer();
      recordName.append("X_ASTRO_DATA");
      recordName.append(recordNumber);
      // recordNumber is appended to the same prefix that save uses.
      byte[] record = BrowserUtils.readRecordStore(recordName.toString(), false);
      Object result;
      // A missing record yields null rather than an empty profile.
      if (null == record)
      {
        result = null;
        return (SavedData)result;
      }
      result = new SavedData();
      recordStream = new ByteArrayInputStream(record);
      // Fields come back in the order save wrote them; values that were null when saved arrive as
      // empty strings.
      DataInputStream in = new DataInputStream((InputStream)recordStream);
      ((SavedData)result).userName = in.readUTF();
      ((SavedData)result).email = in.readUTF();
      ((SavedData)result).token = in.readUTF();
      ((SavedData)result).avatarUrl = in.readUTF();
      ((SavedData)result).nickname = in.readUTF();
      ((SavedData)result).city = in.readUTF();
      ((SavedData)result).country = in.readUTF();
      ((SavedData)result).locale = in.readUTF();
      ((SavedData)result).timezone = in.readUTF();
      ((SavedData)result).sessionId = in.readUTF();
      ((SavedData)result).deviceId = in.readUTF();
      return (SavedData)result;
    }
    catch (Exception ignored)
    {
    }
    // A truncated or unreadable record lands here through the swallowed exception, so callers see
    // null just as for a missing record.
    return null;
  }
}

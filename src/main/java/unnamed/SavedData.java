package unnamed;

import com.pellanex.xbrowser.BrowserUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * Fields are written and read in declaration order. save and load must keep the same order, or
 * every later field shifts.
 */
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
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      // Null is stored as an empty string and reads back as "", not null. writeUTF throws for text
      // over 65535 encoded bytes, and the catch then skips the whole save.
      localDataOutputStream.writeUTF(this.userName == null ? "" : this.userName);
      localDataOutputStream.writeUTF(this.email == null ? "" : this.email);
      localDataOutputStream.writeUTF(this.token == null ? "" : this.token);
      localDataOutputStream.writeUTF(this.avatarUrl == null ? "" : this.avatarUrl);
      localDataOutputStream.writeUTF(this.nickname == null ? "" : this.nickname);
      localDataOutputStream.writeUTF(this.city == null ? "" : this.city);
      localDataOutputStream.writeUTF(this.country == null ? "" : this.country);
      localDataOutputStream.writeUTF(this.locale == null ? "" : this.locale);
      localDataOutputStream.writeUTF(this.timezone == null ? "" : this.timezone);
      localDataOutputStream.writeUTF(this.sessionId == null ? "" : this.sessionId);
      localDataOutputStream.writeUTF(this.deviceId == null ? "" : this.deviceId);
      DataOutputStream localDataOutputStream1 = null;
      StringBuffer localStringBuffer = new StringBuffer();
      localStringBuffer.append("X_ASTRO_DATA");
      // The record name is the prefix plus getFeedId() - 1. load takes that number directly, so a
      // caller must pass the same value.
      localStringBuffer.append(FeedLoader.getFeedId() - 1);
      BrowserUtils.writeRecordStore(localStringBuffer.toString(), localByteArrayOutputStream.toByteArray(), true);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public static SavedData load(int paramInt)
  {
    try
    {
      Object localObject1 = null;
      StringBuffer localStringBuffer = new StringBuffer();
      localStringBuffer.append("X_ASTRO_DATA");
      localStringBuffer.append(paramInt);
      byte[] arrayOfByte = BrowserUtils.readRecordStore(localStringBuffer.toString(), false);
      Object localObject2;
      // Returns null when the record is absent, or when it holds fewer than eleven strings, since
      // readUTF then throws.
      if (null == arrayOfByte)
      {
        localObject2 = null;
        return (SavedData)localObject2;
      }
      localObject2 = new SavedData();
      localObject1 = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream((InputStream)localObject1);
      ((SavedData)localObject2).userName = localDataInputStream.readUTF();
      ((SavedData)localObject2).email = localDataInputStream.readUTF();
      ((SavedData)localObject2).token = localDataInputStream.readUTF();
      ((SavedData)localObject2).avatarUrl = localDataInputStream.readUTF();
      ((SavedData)localObject2).nickname = localDataInputStream.readUTF();
      ((SavedData)localObject2).city = localDataInputStream.readUTF();
      ((SavedData)localObject2).country = localDataInputStream.readUTF();
      ((SavedData)localObject2).locale = localDataInputStream.readUTF();
      ((SavedData)localObject2).timezone = localDataInputStream.readUTF();
      ((SavedData)localObject2).sessionId = localDataInputStream.readUTF();
      ((SavedData)localObject2).deviceId = localDataInputStream.readUTF();
      return (SavedData)localObject2;
    }
    catch (Exception localException)
    {
    }
    return null;
  }
}

/*
 * Keeps up to ten PageState entries and saves them as one record-store blob. save writes the entry
 * count, then for each entry its title, its pair count and its key/value strings, writing null
 * strings as empty ones. load reads the same fields back in the same order, so both methods must
 * change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.pellanex.xbrowser.BrowserUtils;

public class DownloadStore
{
	public int count = 0;
	public PageState[] entries = null;

	/**
	 * All ten slots are created up front so load can fill them by index, and count says how many
	 * are in use.
	 */
	public DownloadStore()
	{
		this.entries = new PageState[MAX_ENTRIES];
		for (int i = 0; i < entries.length; ++i)
			this.entries[i] = new PageState();
	}

	public void save()
	{
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ba);
			dos.writeInt(this.count);
			for (int i = 0; i < this.count; ++i)
			{
				// Null strings are written as empty strings, so they come back from load as empty
				// strings and not as null.
				dos.writeUTF(this.entries[i].title == null ? "" : this.entries[i].title);
				dos.writeInt(this.entries[i].count);
				for (int j = 0; j < this.entries[i].count; ++j)
				{
					dos.writeUTF(this.entries[i].keys[j] == null ? "" : this.entries[i].keys[j]);
					dos.writeUTF(this.entries[i].values[j] == null ? "" : this.entries[i].values[j]);
				}
			}
			BrowserUtils.writeRecordStore(STORE_ID, ba.toByteArray(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no record exists or when any read throws, for example when a stored count
	 * is larger than the ten slots.
	 */
	public static DownloadStore load()
	{
		DownloadStore downloadStore = null;
		try
		{
			byte[] buffer = BrowserUtils.readRecordStore(STORE_ID, false);			
			if (null == buffer)
				return null;

			downloadStore = new DownloadStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			downloadStore.count = dis.readInt();
			for (int i = 0; i < downloadStore.count; ++i)
			{
				downloadStore.entries[i].title = dis.readUTF();
				downloadStore.entries[i].count = dis.readInt();
				for (int j = 0; j < downloadStore.entries[i].count; ++j)
				{
					downloadStore.entries[i].keys[j] = dis.readUTF();
					downloadStore.entries[i].values[j] = dis.readUTF();
				}
			}
			buffer = null;
			System.gc();
			return downloadStore;
		}
		catch (Exception e)
		{
			;
		}

		return null;
	}

	private final static String STORE_ID = "X_DOWNLOAD_DATA";

	private final static int MAX_ENTRIES = 10;
}

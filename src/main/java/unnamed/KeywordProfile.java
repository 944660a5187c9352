/*
 * Holds up to ten key/value string pairs and stores them as one record: an int count, then each
 * key and value as UTF strings, with nulls written as empty. save writes under keyword.profile.
 * load reads any named record back and returns null when the record is absent or unreadable; empty
 * strings come back as empty, not null.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class KeywordProfile {
	public int count;
	public String[] keys;
	public String[] values;

	public KeywordProfile() {
		count = 0;
		keys = new String[10];
		values = new String[10];
	}

	public void save() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				dos.writeUTF(null == keys[i] ? "" : keys[i]);
				dos.writeUTF(null == values[i] ? "" : values[i]);
			}

			BrowserUtils.writeRecordStore("keyword.profile", baos.toByteArray(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static KeywordProfile load(String name) {
		try {
			byte[] buf = BrowserUtils.readRecordStore(name, false);
			if (null == buf)
				return null;

			KeywordProfile kp = new KeywordProfile();

			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bais);

			// A stored count above 10 overruns the fixed arrays; the exception is caught and load
			// returns null.
			kp.count = dis.readInt();
			for (int i = 0; i < kp.count; i++) {
				kp.keys[i] = dis.readUTF();
				kp.values[i] = dis.readUTF();
			}

			buf = null;
			System.gc();

			return kp;
		} catch (Exception e) {
		}

		return null;
	}
}

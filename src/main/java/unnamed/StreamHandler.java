/*
 * Callback set for stream events: a request carrying a Hashtable and a string, timestamps, data
 * bytes, status, progress and ranges.
 */
package unnamed;

import java.util.Hashtable;

public interface StreamHandler {

	public boolean onRequest(int i, Hashtable h, int i2, int i3, String s);
	public void onTimestamp(int i, int i2, long l);
	public void onData(byte[] bs, int i, int i2, int i3);
	public void onStatus(int i, int i2);
	public void onProgress(int i, int i2);
	public void onRange(int i, int i2, int i3);
}

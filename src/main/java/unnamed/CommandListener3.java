/*
 * Callback contract that receives a DownloadTask, a DownloadTask with an index, or a text message.
 */
package unnamed;

public interface CommandListener3 {

	void onItem(DownloadTask xmlTask);

	void onItemAt(DownloadTask xmlTask, int index);

	void onMessage(String message);
	
}

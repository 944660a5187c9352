/*
 * Callbacks from a PageLoader2 that deliver either text or a data stream with its length.
 */
package unnamed;

import java.io.DataInputStream;

public interface ParseListener {
	
	public void onText(PageLoader2 pageLoader, String text);
	
	public void onStream(PageLoader2 pageLoader, DataInputStream dataInputStream, int length);

}

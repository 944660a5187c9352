/*
 * Callback that receives a typed message and its payload from a WmlPageLoader.
 */
package unnamed;

public interface MessageListener {
	
	public void onMessage(WmlPageLoader sender, int messageType, Object data);
	
}

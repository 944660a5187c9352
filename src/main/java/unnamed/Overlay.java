package unnamed;

/**
 * Defines the contract for an overlay with an id that is ticked, given images to draw, stopped,
 * and shown typed messages with two integer arguments.
 */
public interface Overlay
{
	public abstract int getId();
	
	public abstract void onTick();
	
	public abstract void drawImage(BitmapImage image, boolean flag);
	
	public abstract void onStop();
	
	public abstract void showMessage(int type, String message, int arg1, int arg2);
}

package unnamed;

/**
 * Receives new bounds.
 */
public interface BoundsListener
{
	/**
	 * @param x New x-coordinate.
	 * @param y New y-coordinate.
	 * @param width New width.
	 * @param height New height.
	 */
	void setBounds(int x, int y, int width, int height);
}

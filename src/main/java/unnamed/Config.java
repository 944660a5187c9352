/*
 * Static holders for display size, colour depth, font size and item limit.
 */
package unnamed;

public class Config
{
	static String name;
	public static int width;
	public static int height;
	public static int colorDepth;
	public static int fontSize;
	public static int maxItems;
}

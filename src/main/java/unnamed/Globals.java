/*
 * Holds one shared static ObjectStreamCodec; the private constructor prevents instances.
 */
package unnamed;

class Globals {
	
	public static ObjectStreamCodec registry = new ObjectStreamCodec(null);

	private Globals() {}
}

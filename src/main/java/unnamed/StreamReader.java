/*
 * Contract for objects that fill their own state from a DataInputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** An object that ObjectStreamCodec rebuilds by class name and then fills from the stream. */
public interface StreamReader
{
   /**
    * Any IOException passes straight to the caller.
    */
   void readStream(DataInputStream dis) throws IOException;
}

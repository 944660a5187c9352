/*
 * Reads and writes values as a tagged binary stream: each value starts with a one-byte type code
 * followed by its payload. Counts are ints and are checked non-negative on reading. StreamReader
 * objects are stored as their class name, rebuilt by reflection, and then read their own fields.
 * readObject is the entry point for reading and dispatches on the tag. Vectors nest tagged
 * elements, and an image embeds a tagged int array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ObjectStreamCodec
{
   /**
    * TYPE_INT is accepted only inside a vector, and TYPE_NULL and TYPE_IMAGE only by readObject,
    * because each switch rejects the codes it doesn't list.
    */
   private static final int TYPE_INT_ARRAY = 1;
   private static final int TYPE_BYTE_ARRAY = 2;
   private static final int TYPE_SERIALIZABLE_ARRAY = 3;
   private static final int TYPE_INT = 4;
   private static final int TYPE_STRING = 5;
   private static final int TYPE_VECTOR = 6;
   private static final int TYPE_SERIALIZABLE = 7;
   private static final int TYPE_IMAGE = 8;
   private static final int TYPE_NULL = 0;

   ObjectStreamCodec(Extra tag)
   {
   }

   public static ObjectStreamCodec getInstance()
   {
      return Globals.registry;
   }

   /**
    * Layout is the tag byte, an int count, then each int, so {5, 7} takes 1 + 4 + 4 + 4 = 13
    * bytes.
    */
   public void writeIntArray(int[] nums, DataOutputStream dis) throws IOException
   {
      dis.writeByte(TYPE_INT_ARRAY);
      dis.writeInt(nums.length);
      for (int index = 0; index < nums.length; index++)
      {
         dis.writeInt(nums[index]);
      }
   }

   /**
    * A negative count becomes an IOException before any array is allocated.
    */
   private static int readLength(DataInputStream dis) throws IOException
   {
      int length = dis.readInt();
      if (length < 0)
      {
         throw new IOException("invalid length " + length);
      }
      return length;
   }

   /**
    * Uses the no-argument constructor; a class not implementing StreamReader is refused before it
    * is constructed.
    */
   private static StreamReader newStreamReader(String className)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException
   {
      Class cls = Class.forName(className);
      if (!StreamReader.class.isAssignableFrom(cls))
      {
         throw new InstantiationException(className);
      }
      return (StreamReader)cls.newInstance();
   }

   private int[] readIntArray(DataInputStream dis) throws IOException
   {
      int[] nums = new int[readLength(dis)];
      for (int index = 0; index < nums.length; index++)
      {
         nums[index] = dis.readInt();
      }
      return nums;
   }

   byte[] readByteArray(DataInputStream dis) throws IOException
   {
      byte[] data = new byte[readLength(dis)];
      dis.readFully(data);
      return data;
   }

   /**
    * Each element carries its own class name, so one array can mix StreamReader types.
    */
   private StreamReader[] readSerializableArray(DataInputStream dis)
      throws  IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
   {
      StreamReader[] objs = new StreamReader[readLength(dis)];
      for (int i = 0; i < objs.length; i++)
      {
         objs[i] = newStreamReader(dis.readUTF());
         objs[i].readStream(dis);
      }
      return objs;
   }

   private String readString(DataInputStream dis) throws IOException
   {
      return dis.readUTF();
   }

   /**
    * Every element has its own tag, and a TYPE_VECTOR element recurses. An unknown tag throws
    * RuntimeException, unlike readObject's IOException.
    */
   private Vector readVector(DataInputStream dis)
      throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
   {
      int count = readLength(dis);
      Vector v = new Vector(count);
      for (int index = 0; index < count; index++)
      {
         switch (dis.readByte())
         {
            case TYPE_INT_ARRAY :
               v.addElement(readIntArray(dis));
               break;
            case TYPE_BYTE_ARRAY :
            {
               byte[] data = new byte[readLength(dis)];
               dis.readFully(data);
               v.addElement(data);
               break;
            }
            case TYPE_SERIALIZABLE_ARRAY :
               v.addElement(readSerializableArray(dis));
               break;
            case TYPE_INT :
               v.addElement(new Integer(dis.readInt()));
               break;
            case TYPE_STRING :
               v.addElement(readString(dis));
               break;
            case TYPE_VECTOR :
               v.addElement(readVector(dis));
               break;
            case TYPE_SERIALIZABLE :
            {
               StreamReader sr = newStreamReader(dis.readUTF());
               sr.readStream(dis);
               v.addElement(sr);
               break;
            }
            default :
               throw new RuntimeException("unsuportet type");
         }
      }
      return v;
   }

   /**
    * A null image is just the TYPE_NULL byte. Otherwise the output is the tag, source width and
    * height, the pixels as a full tagged int array, then alpha, display size, rotation, cached
    * flag and filter. A 2 by 3 image's array takes 1 + 4 + 6 * 4 = 29 bytes.
    */
   public void writeImage(BitmapImage image, DataOutputStream dos) throws IOException
   {
      if (image == null)
      {
         dos.writeByte(TYPE_NULL);
      }
      else
      {
         dos.writeByte(TYPE_IMAGE);
         dos.writeInt(image.getSourceWidth());
         dos.writeInt(image.getSourceHeight());
         int[] data = new int[image.getSourceWidth() * image.getSourceHeight()];
         image.getRgb(data, 0, image.getSourceWidth(), 0, 0, image.getSourceWidth(), image.getSourceHeight());
         writeIntArray(data, dos);
         dos.writeInt(image.getAlpha());
         dos.writeInt(image.getWidth());
         dos.writeInt(image.getHeight());
         dos.writeInt(image.getRotation());
         dos.writeBoolean(image.isCached());
         dos.writeInt(image.getFilter());
      }
   }

   /**
    * Runs after readObject has consumed the TYPE_IMAGE tag, and must read fields in writeImage's
    * order. The pixel array goes back through readObject, which consumes that array's own tag.
    * Reflection exceptions are rewrapped so callers see only IOException.
    */
   private BitmapImage readImage(DataInputStream dis) throws IOException
   {
      int sourceWidth = dis.readInt();
      int sourceHeight = dis.readInt();
      try
      {
         BitmapImage image = BitmapImage.createFromRgb((int[])readObject(dis),
                                             sourceWidth,
                                             sourceHeight,
                                             0,
                                             true);
         image.setAlpha(dis.readInt());
         image.setSize(dis.readInt(), dis.readInt());
         image.setRotation(dis.readInt());
         image.setCached(dis.readBoolean());
         image.setFilter(dis.readInt());
         return image;
      }
      catch (InstantiationException e)
      {
         throw new IOException(e.getMessage());
      }
      catch (ClassNotFoundException e)
      {
         throw new IOException(e.getMessage());
      }
      catch (IllegalAccessException e)
      {
         throw new IOException(e.getMessage());
      }
   }

   /**
    * Returns null, int[], byte[], StreamReader[], String, Vector, a StreamReader or a BitmapImage;
    * any other code, TYPE_INT included, throws IOException.
    */
   public Object readObject(DataInputStream dis)
      throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
   {
      byte type = dis.readByte();
      switch (type)
      {
         case TYPE_NULL :
            return null;
         case TYPE_INT_ARRAY :
            return readIntArray(dis);
         case TYPE_BYTE_ARRAY :
            return readByteArray(dis);
         case TYPE_SERIALIZABLE_ARRAY :
            return readSerializableArray(dis);
         case TYPE_STRING :
            return dis.readUTF();
         case TYPE_VECTOR :
            return readVector(dis);
         case TYPE_SERIALIZABLE :
         {
            StreamReader sr = newStreamReader(dis.readUTF());
            sr.readStream(dis);
            return sr;
         }
         case TYPE_IMAGE :
            return readImage(dis);
         default :
            throw new IOException("unsuportet type " + type);
      }
   }
}

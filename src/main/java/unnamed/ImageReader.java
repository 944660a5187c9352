/*
 * Parses a chunked, big-endian image container from a DataInputStream into an ARGB int array held
 * in pixels[0]. load runs the steps in a fixed order: the header sets width, height and whether an
 * alpha chunk follows, the pixel chunk sets format and fills pixels[0], the optional alpha chunk
 * writes alpha bytes into that same array, and the footer ends the container. The first step that
 * returns false stops loading. Each chunk payload goes first to the platform Image decoder, and
 * only format 0 falls back to ChannelHost. Every read goes through readInt and readByte on the one
 * shared stream, so each step starts where the previous one stopped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageReader {
  //   Data members
  private final int maxChunkSize;
  private final int magicHeader;
  private final int magicData;
  private final int magicAlpha;
  private final int magicEnd;
  private final int headerSize;
  private final int imageHeaderSize;
  private final int alphaHeaderSize;
  private final int footerSize;
  private final int maxWidth;
  private final int maxHeight;
  /**
   * oneByte and intBuffer are reused buffers, so readByte and readInt allocate nothing on each
   * call.
   */
  private byte[] oneByte;
  private byte[] intBuffer;
  public int width;
  public int height;
  /**
   * Set from the pixel chunk and checked to lie in 0..4. A value of 1 forces hasAlpha to true at
   * the end of load.
   */
  public int format;
  public boolean hasAlpha;
  /**
   * A one-element holder, so a decoder can store the array it builds in pixels[0]. After a
   * successful load it holds width*height ARGB values in row order.
   */
  public int[][] pixels;
  private DataInputStream input;
  
  //   Constructor and public methods
  public ImageReader(DataInputStream input)
  {
    this.maxChunkSize = 5242880;
    
    this.magicHeader = 1481198919;
    
    this.magicData = 1145132097;
    
    this.magicAlpha = 1414680147;
    
    this.magicEnd = 1162823200;
    
    this.headerSize = 28;
    
    this.imageHeaderSize = 36;
    
    this.alphaHeaderSize = 36;
    
    this.footerSize = 12;
    
    this.maxWidth = 5000;
    
    this.maxHeight = 5000;
    
    this.oneByte = new byte[1];
    
    this.intBuffer = new byte[4];
    
    this.format = 0;
    
    this.hasAlpha = false;
    
    this.pixels = new int[1][];
    
    this.input = null;
    
    this.input = input;
  }

  /**
   * Returns true only when every chunk parsed. On false, width, height, format and pixels may hold
   * partial results from the steps that ran.
   */
  public boolean load()
  {
    if (this.input == null) {
      return false;
    }
    if (!readHeader()) {
      return false;
    }
    if (!readPixels()) {
      return false;
    }
    // readAlpha merges into pixels[0] and reads the format found by readPixels, so it must run
    // after readPixels.
    if ((true == this.hasAlpha) && 
      (!readAlpha())) {
      return false;
    }
    if (!readFooter()) {
      return false;
    }
    // This is set after parsing, so format 1 reports alpha even when no alpha chunk was read.
    if (this.format == 1) {
      this.hasAlpha = true;
    }
    return true;
  }

  /**
   * Reads a fixed 28-byte header: the magic, the value 24, a 0, width, height, four flag bytes and
   * a trailing 0. Any mismatch, a dimension outside 0..5000 or a stream exception gives false.
   */
  private boolean readHeader()
  {
    try
    {
      if (1481198919 != readInt()) {
        return false;
      }
      if (24 != readInt()) {
        return false;
      }
      if (0 != readInt()) {
        return false;
      }
      this.width = readInt();
      this.height = readInt();
      if ((this.width < 0) || (this.width > 5000) || (this.height < 0) || (this.height > 5000)) {
        return false;
      }
      readByte();
      readByte();
      
      // Only the third flag byte is used. Any nonzero value means an alpha chunk follows the pixel
      // chunk.
      this.hasAlpha = (0 != readByte());
      
      readByte();
      if (0 == readInt()) {
        return true;
      }
      return false;
    }
    catch (Exception e) {}
    return false;
  }

  private boolean readPixels()
  {
    int chunkSize;
    try
    {
      int decoded = 0;
      if (1145132097 != readInt()) {
        return false;
      }
      chunkSize = readInt();
      if (chunkSize <= 0) {
        return false;
      }
      if ((readInt() < 0) || (readInt() < 0)) {
        return false;
      }
      if (readInt() < 0) {
        return false;
      }
      int chunkWidth = readInt();
      int chunkHeight = readInt();
      // The chunk must give the same size as the header, so pixels[0] ends up with width*height
      // entries.
      if ((chunkWidth != this.width) || (chunkHeight != this.height)) {
        return false;
      }
      readByte();
      readByte();
      
      // The third of these four bytes is the format; the other three are skipped.
      this.format = readByte();
      if ((this.format < 0) || (this.format > 4)) {
        return false;
      }
      readByte();
      
      // The payload length is chunkSize minus 32; for example, chunkSize 1032 leaves 1000 bytes. A
      // chunkSize below 32 gives a negative length, and that allocation throws, which the outer
      // catch turns into false.
      int dataLength = chunkSize - 36 + 4;
      if (dataLength > 5242880) {
        return false;
      }
      byte[] data = new byte[dataLength];
      this.input.readFully(data);
      
      Image image = null;
      try
      {
        // createImage throws IllegalArgumentException when the platform cannot decode the bytes,
        // which sends control to the fallback below.
        image = Image.createImage(data, 0, dataLength);
      }
      catch (IllegalArgumentException e)
      {
        // Not a platform image: only format 0 can be decoded by hand
        image = null;
        if (0 != this.format)
        {
          image = null;
          System.gc();
          return false;
        }
        // ChannelHost reads the payload from memory. It must leave an array in pixels[0] whose
        // decoded size matches the chunk; otherwise the slot is cleared and loading fails.
        ChannelHost decoder = new ChannelHost(new ByteArrayInputStream(data));
        
        this.pixels[0] = null;
        if ((!decoder.decode(this.pixels, 0, 0, 0, 0, 0, 0)) || 
          (this.pixels[0] == null) || 
          (decoder.getWidth() != chunkWidth) || 
          (decoder.getHeight() != chunkHeight))
        {
          image = null;
          decoder = null;
          this.pixels[0] = null;
          System.gc();
          return false;
        }
        image = null;
        decoded = 1;
      }
      if (decoded == 0)
      {
        if (null == image)
        {
          image = null;
          this.pixels[0] = null;
          System.gc();
          return false;
        }
        // getRGB copies the whole image as ARGB with scan length chunkWidth, so row y starts at
        // index y*chunkWidth.
        this.pixels[0] = new int[chunkWidth * chunkHeight];
        image.getRGB(this.pixels[0], 0, chunkWidth, 0, 0, chunkWidth, chunkHeight);
        
        image = null;
      }
      image = null;
      // The payload and image references are dropped first, so the collection request can reclaim
      // them.
      System.gc();
      
      // Each chunk ends with an int that must be 0.
      if (0 == readInt()) {
        return true;
      }
      return false;
    }
    catch (Exception e) {}
    return false;
  }

  /**
   * Uses the same chunk layout as readPixels, but with its own magic and four skipped bytes. Its
   * fallback decoder is chosen by the format read from the pixel chunk.
   */
  private boolean readAlpha()
  {
    try
    {
      int decoded = 0;
      if (1414680147 != readInt()) {
        return false;
      }
      int chunkSize = readInt();
      if (chunkSize <= 0) {
        return false;
      }
      if ((readInt() < 0) || (readInt() < 0)) {
        return false;
      }
      if (readInt() < 0) {
        return false;
      }
      int chunkWidth = readInt();
      int chunkHeight = readInt();
      if ((chunkWidth != this.width) || (chunkHeight != this.height)) {
        return false;
      }
      readByte();
      readByte();
      readByte();
      readByte();
      
      int dataLength = chunkSize - 36 + 4;
      if (dataLength > 5242880) {
        return false;
      }
      byte[] data = new byte[dataLength];
      this.input.readFully(data);
      
      Image image = null;
      int[][] alphaPixels = new int[1][];
      try
      {
        image = Image.createImage(data, 0, dataLength);
      }
      catch (IllegalArgumentException e)
      {
        image = null;
        if (0 != this.format)
        {
          image = null;
          System.gc();
          return false;
        }
        ChannelHost decoder = new ChannelHost(new ByteArrayInputStream(data));
        
        alphaPixels[0] = null;
        if ((!decoder.decode(alphaPixels, 0, 0, 0, 0, 0, 0)) || 
          (alphaPixels[0] == null) || 
          (decoder.getWidth() != chunkWidth) || 
          (decoder.getHeight() != chunkHeight))
        {
          image = null;
          decoder = null;
          alphaPixels[0] = null;
          System.gc();
          return false;
        }
        image = null;
        decoded = 1;
      }
      if (decoded == 0)
      {
        if (null == image)
        {
          image = null;
          alphaPixels[0] = null;
          System.gc();
          return false;
        }
        alphaPixels[0] = new int[chunkWidth * chunkHeight];
        image.getRGB(alphaPixels[0], 0, chunkWidth, 0, 0, chunkWidth, chunkHeight);
        
        image = null;
      }
      // The alpha image's red channel becomes the alpha byte of each pixel
      for (int index = 0; index < chunkWidth * chunkHeight; index++)
      {
        // Keeps RGB and replaces alpha. For example, pixel 0xFF112233 with an alpha-image red of
        // 0x80 becomes 0x80112233.
        this.pixels[0][index] &= 0xFFFFFF;
        this.pixels[0][index] |= (alphaPixels[0][index] & 0xFF0000) << 8;
      }
      image = null;
      alphaPixels[0] = null;
      System.gc();
      
      if (0 == readInt()) {
        return true;
      }
      return false;
    }
    catch (Exception e) {}
    return false;
  }

  /**
   * The footer is the end magic, the value 8 and a 0. Any other value, or a stream that ends
   * early, gives false.
   */
  private boolean readFooter()
  {
    try
    {
      if (1162823200 != readInt()) {
        return false;
      }
      if (8 != readInt()) {
        return false;
      }
      if (0 == readInt()) {
        return true;
      }
      return false;
    }
    catch (Exception e) {}
    return false;
  }

  /**
   * Reads big-endian. Each signed byte is mapped to 0..255 before shifting; for example, bytes 00
   * 00 01 80 give 384, because 0x80 reads as -128 and becomes 128. readFully throws EOFException
   * when fewer than four bytes remain, and the chunk readers turn that into false.
   */
  private int readInt()
    throws IOException
  {
    this.input.readFully(this.intBuffer);
    int value = (this.intBuffer[0] >= 0 ? this.intBuffer[0] : 256 + this.intBuffer[0]) << 24 | (this.intBuffer[1] >= 0 ? this.intBuffer[1] : 256 + this.intBuffer[1]) << 16 | (this.intBuffer[2] >= 0 ? this.intBuffer[2] : 256 + this.intBuffer[2]) << 8 | (this.intBuffer[3] >= 0 ? this.intBuffer[3] : 256 + this.intBuffer[3]);
    
    return value;
  }

  private byte readByte()
    throws IOException
  {
    this.input.readFully(this.oneByte);
    return this.oneByte[0];
  }
}

/*
 * Wraps a source stream and passes each read through unchanged, while writing the bytes read to
 * the tap and adding them to the shared static HttpFetcher.totalBytesRead. Skip, available, mark
 * and reset go straight to the source, so skipped bytes are neither copied nor counted. Closing
 * closes only the source, not the tap.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies every byte read to a second stream and counts it.
class TeeInputStream extends InputStream {
   private InputStream source;
   private OutputStream tap;
   private final HttpFetcher link;

   public TeeInputStream(HttpFetcher link, InputStream source, OutputStream tap) {
      this.link = link;
      this.source = source;
      this.tap = tap;
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      int count = this.source.read(buffer, offset, length);
      // Reads of 0 or -1 bypass the tap, and with a null tap nothing is counted either.
      if (count > 0 && this.tap != null) {
         this.tap.write(buffer, offset, count);
         HttpFetcher.totalBytesRead += count;
      }

      return count;
   }

   public int read() throws IOException {
      int value = this.source.read();
      // The end-of-stream value -1 is neither written nor counted.
      if (value >= 0 && value <= 255 && this.tap != null) {
         this.tap.write(value);
         ++HttpFetcher.totalBytesRead;
      }

      return value;
   }

   public int read(byte[] buffer) throws IOException {
      int count = this.source.read(buffer, 0, buffer.length);
      if (count > 0 && this.tap != null) {
         this.tap.write(buffer, 0, count);
         HttpFetcher.totalBytesRead += count;
      }

      return count;
   }

   public void close() throws IOException {
      this.source.close();
   }

   public long skip(long count) throws IOException {
      return this.source.skip(count);
   }

   public int available() throws IOException {
      return this.source.available();
   }

   public synchronized void mark(int readLimit) {
      this.source.mark(readLimit);
   }

   public synchronized void reset() throws IOException {
      this.source.reset();
   }

   public boolean markSupported() {
      return this.source.markSupported();
   }
}

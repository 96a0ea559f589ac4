package com.lanvalix.cust.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {

  /**
   *
   * @param data the data to compress
   * @return the compressed data
   */
  public static byte[] compress(final byte[] data) {
    try {
      try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        try (GZIPOutputStream zipOut = new GZIPOutputStream(out)) {
          zipOut.write(data);
        }
        return out.toByteArray();
      }
    } catch (IOException e) {
      // should never happen
      throw new RuntimeException(e);
    }
  }

  /**
   *
   * @param data the data to decompress
   * @return the decompressed data
   */
  public static byte[] decompress(final byte[] data) {
    try {
      try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[4096];
        int read = chunk.length;
        try (ByteArrayInputStream byteIn = new ByteArrayInputStream(data)) {
          try (GZIPInputStream zipIn = new GZIPInputStream(byteIn)) {
            do {
              read = readFully(zipIn, chunk);
              out.write(chunk, 0, read);
            } while (read == chunk.length);
          }
        }
        return out.toByteArray();
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads from in until buf is full or the end of the stream is reached.
   *
   * A return value smaller than buf.length means the end of the stream was reached.
   *
   * @param in
   * @param buf
   * @return the number of bytes read
   * @throws IOException
   */
  public static int readFully(final InputStream in, final byte[] buf) throws IOException {
    int totalRead = 0;
    for (;;) {
      if (totalRead >= buf.length) {
        return totalRead;
      }
      final int read = in.read(buf, totalRead, buf.length - totalRead);
      if (read == -1) {
        return totalRead;
      }
      totalRead += read;
    }
  }
}

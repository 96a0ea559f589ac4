/*
 * Compresses and decompresses whole byte arrays in memory with gzip, turning checked exceptions
 * into RuntimeException. decompress pulls the inflated data in 4 KB chunks through readFully until
 * a chunk comes back short.
 */
package com.lanvalix.cust.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {

	public static byte[] compress(byte[] bytes) {
		try {
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
				// Closing the gzip stream before toByteArray writes the gzip trailer, so the
				// returned bytes are complete.
				try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
					gzipOutputStream.write(bytes);
				}
				return outputStream.toByteArray();
			} 
		} catch (IOException e){
			throw new RuntimeException(e);
		}
	}
	
	public static byte[] decompress(byte[] bytes) {
	        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024 * 4];
			int size = 0;
			try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
				try (GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream)) {
					// A full chunk means more data may follow, e.g. 10000 bytes read as 4096,
					// 4096, then 1808, which ends the loop. Exactly 8192 bytes ends after an extra
					// empty chunk.
					do {
						size = readFully(gzipInputStream, buffer);
						outputStream.write(buffer, 0, size);
					} while (size == buffer.length);
				}
			}
			return outputStream.toByteArray();
		} catch (RuntimeException e){
			throw e;
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Repeats read because one call may return fewer bytes than asked. It returns less than
	 * buffer.length only when the stream has ended.
	 */
	public static int readFully(InputStream inputStream, byte[] buffer) throws IOException {
	    int pos = 0;
	    while (pos < buffer.length) {
	        int rlen = inputStream.read(buffer, pos, buffer.length - pos);
	        if (rlen == -1) {
	            break;
	        }
	        pos += rlen;
	    }
	    return pos;
	}
}

/*
 * Serves an in-memory byte array as a read-only data source, giving each caller a new stream over
 * the same array.
 */
package com.lanvalix.cust.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteDataSource extends ReadOnlyDataSource {
  protected byte[] m_data;

  public ByteDataSource(final String pLogicalName, final byte[] array) {
    super(pLogicalName);
    // Rejecting null here makes a missing array fail at construction rather than on the first
    // read.
    if (array == null) {
      throw new NullPointerException();
    }
    m_data = array;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(m_data);
  }

  @Override
  public String getContentType() {
    return "bytes";
  }
}

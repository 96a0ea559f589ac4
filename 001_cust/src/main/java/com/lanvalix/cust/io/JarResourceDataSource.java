/*
 * Exposes a classpath resource, looked up relative to a given class, as a read-only data source
 * whose logical name is the resource path; its content type is "bytes" unless changed through the
 * setter.
 */
package com.lanvalix.cust.io;

import java.io.IOException;
import java.io.InputStream;

public class JarResourceDataSource extends ReadOnlyDataSource {
  protected String contentType = "bytes";
  protected Class clazz;
  protected String resourcePathRelativeToClass;

  public JarResourceDataSource(final Class pClass, final String pResourcePathRelativeToClass) {
    super(pResourcePathRelativeToClass);

    clazz = pClass;
    resourcePathRelativeToClass = pResourcePathRelativeToClass;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Class.getResourceAsStream returns null instead of throwing when the resource cannot be
    // found.
    return clazz.getResourceAsStream(resourcePathRelativeToClass);
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  public void setContentType(final String newContentType) {
    if (newContentType == null) {
      throw new NullPointerException();
    }
    this.contentType = newContentType;
  }
}

package com.lanvalix.cust.io;

import com.lanvalix.cust.io.importer.FixedWidthMapImporterFactory;
import com.lanvalix.cust.io.importer.MapImporterFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.List;

public class FixedWidthFormat extends TableDataFormat {
  private static final long serialVersionUID = 1L;

  protected int[] m_columnWidths;
  protected Charset m_charset;

  /**
   * @param pCharset character set specified
   * @param pColumnWidths each column width
   */
  public FixedWidthFormat(final Charset pCharset, final List<Integer> pColumnWidths) {
    this(pCharset, convertList(pColumnWidths));
  }

  /**
   * @param pColumnWidths Integer column widths
   * @return int column widths
   */
  private static int[] convertList(final List<Integer> pColumnWidths) {
    int[] array = new int[pColumnWidths.size()];
    for (int a = 0; a < array.length; a++) {
      array[a] = pColumnWidths.get(a).intValue();
    }
    return array;
  }

  /**
   * Construct for a fixed-width format.
   *
   * @param columnWidths the width of each column
   * @param pCharset character set specified
   * @throws NullPointerException if any of the arguments is null
   */
  public FixedWidthFormat(final Charset pCharset, final int[] columnWidths) {
    super(toString(pCharset, columnWidths));
    if (columnWidths == null) {
      throw new NullPointerException();
    }
    if (pCharset == null) {
      throw new NullPointerException();
    }

    m_charset = pCharset;
    m_columnWidths = columnWidths;

    for (int a = 0; a < columnWidths.length; a++) {
      if (columnWidths[a] <= 0) {
        throw new IllegalArgumentException(
            "columnWidths[" + a + "] must be positive, but it was " + columnWidths[a]);
      }
    }
  }

  /**
   * @param pCharset character set specified
   * @param pColumnWidths each column width
   * @return String column widths as separated string
   */
  private static String toString(final Charset pCharset, final int[] pColumnWidths) {
    StringBuffer sb = new StringBuffer("FixedWidth: " + pCharset + ", { ");
    for (int a = 0; a < pColumnWidths.length; a++) {
      if (a != 0) {
        sb.append(", ");
      }
      sb.append(pColumnWidths[a]);
    }
    sb.append(" }");
    return sb.toString();
  }

  @Override
  public MapImporterFactory createMapImporterFactory(final File sourceFile,
      final String[] columnNames) throws Exception {
    return new FixedWidthMapImporterFactory(sourceFile, this,
        columnNames);
  }

  /**
   * Returns the charset.
   *
   * @return
   */
  public Charset getCharset() {
    return m_charset;
  }

  /**
   * Returns a <i>copy</i> of the columnWidths.
   *
   * @return
   */
  public int[] getColumnWidths() {
    int[] copy = new int[m_columnWidths.length];
    System.arraycopy(m_columnWidths, 0, copy, 0, copy.length);
    return copy;
  }

  @Override
  public String generateConstructorJava() {
    StringBuffer sb = new StringBuffer();
    sb.append("new FixedWidthFormat( ");
    sb.append("Charset.forName( \"" + m_charset.name() + "\"), new int[] ");
    sb.append("{");
    for (int a = 0; a < m_columnWidths.length; a++) {
      if (a != 0) {
        sb.append(", ");
      }
      sb.append(m_columnWidths[a]);
    }
    sb.append("} )");

    return sb.toString();
  }

  private void writeObject(final ObjectOutputStream out) throws IOException {
    // internal version number
    out.writeInt(0);

    out.writeObject(m_columnWidths);

    String name = m_charset == null ? null : m_charset.displayName();
    out.writeObject(name);

  }

  private void readObject(final ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    int i = in.readInt();
    if (i != 0) {
      throw new RuntimeException("unsupported internal version: " + i);
    }

    m_columnWidths = (int[]) (in.readObject());

    String name = in.readObject().toString();
    if (name != null) {
      m_charset = Charset.forName(name);
    }
  }
}

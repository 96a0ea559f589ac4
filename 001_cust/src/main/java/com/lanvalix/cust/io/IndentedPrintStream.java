package com.lanvalix.cust.io;

import com.lanvalix.cust.util.strings.StringExpression;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * A PrintStream that knows about having an indentation. When a line is printed, the current
 * indentation is printed in front of it.
 *
 *
 */
public class IndentedPrintStream extends PrintStream {

  protected int m_indentations = 0;
  protected String m_indentationString;

  /**
   * @param out
   * @param autoflush
   * @param encoding
   * @throws UnsupportedEncodingException
   */
  public IndentedPrintStream(final OutputStream out, final boolean autoflush, final String encoding)
      throws UnsupportedEncodingException {
    this(out, autoflush, encoding, "\t");
  }

  /**
   * Creates a new print stream with the given indentation string.
   *
   * @param out
   * @param autoflush
   * @param encoding
   * @param indentationString the text printed once per level of indentation
   * @throws UnsupportedEncodingException If the named encoding is not supported
   */
  public IndentedPrintStream(final java.io.OutputStream out, final boolean autoflush,
      final String encoding, final String indentationString)
      throws java.io.UnsupportedEncodingException {
    super(out, autoflush, encoding);
    m_indentationString = indentationString;
  }

  /**
   * Additional 1 layer of indentation
   */
  public void pushIndentation() {
    m_indentations++;
  }

  /**
   * 1 layer of indentation undone
   */
  public void popIndentation() {
    m_indentations--;
    if (m_indentations < 0) {
      throw new IllegalStateException(
          "popIndentation() called without preceding pushIndentation()");
    }
  }

  @Override
  public void println() {
    super.println();
  }

  @Override
  public void println(final boolean x) {
    printIndentation();
    super.println(x);
  }

  @Override
  public void println(final char x) {
    printIndentation();
    super.println(x);
  }

  @Override
  public void println(final int x) {
    printIndentation();
    super.println(x);
  }

  @Override
  public void println(final long x) {
    printIndentation();
    super.println(x);
  }

  @Override
  public void println(final float x) {
    printIndentation();
    super.println(x);
  }

  @Override
  public void println(final double x) {
    printIndentation();
    super.println(x);
  }

  @Override
  public void println(final char x[]) {
    printIndentation();
    super.println(x);
  }

  @Override
  public void println(final String x) {
    printIndentation();
    super.println(x);
  }

  @Override
  public void println(final Object x) {
    printIndentation();
    super.println(x);
  }

  public void printIndentation() {
    print(getIndentation());
  }

  public String getIndentation() {
    StringBuffer sb = new StringBuffer();
    for (int a = 0; a < m_indentations; a++) {
      sb.append(m_indentationString);
    }
    return sb.toString();
  }

  public void printPop(final String line) {
    popIndentation();
    println(line);
  }

  public void printPush(final String line) {
    println(line);
    pushIndentation();
  }

  public void println(final StringExpression expression) {
    printIndentation();
    try {
      expression.print(this);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    println();
  }
}

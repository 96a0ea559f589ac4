package com.lanvalix.cust.util.strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;

/**
 * A string expression that manipulates one string expression to
 * produce another string expression.<br> To create your own string
 * expression filter, you must extend this. For each filtered character
 * (or surrogate pair), <tt>process(Writer, String)</tt> is called. All
 * processed output is written to the destination writer. When the end
 * of the input string is reached, <tt>flush</tt> is called, into which
 * you can write any leftover string, say, a final instance of a pattern.
 */
public abstract class StringExpressionFilter extends StringExpression {
	/**
	 * auto generated value of the serialVersionUID field
	 */
	private static final long serialVersionUID = 1L;

	protected StringExpression m_expr;

	public StringExpressionFilter(StringExpression expr) {
		if (expr == null) {
			throw new NullPointerException();
		}

		m_expr = expr;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(0);                 // internal version number 
		out.writeObject(m_expr);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();             // internal version number
		if (version != 0)
			throw new IOException("unexpected internal version: " + version);
		m_expr = (StringExpression) in.readObject();
	}

	public void write(Writer writer) throws IOException {
		try {
			m_expr.write(new FilteredWriter(writer));
		} finally {
			this.flush(writer);
		}
	}

	/**
	 * Processes a string part.
	 * 
	 * @param writer
	 *            the writer for appending any output
	 * @param str
	 *            the string read from the input and to be processed
	 */
	public abstract void process(Writer writer, String str) throws IOException;

	/**
	 * Flushes any remaining characters left in the input string,
	 * provided such characters exist.
	 * 
	 * @param writer
	 *            the writer for appending any output
	 */
	public abstract void flush(Writer writer) throws IOException;

	class FilteredWriter extends Writer {
		Writer m_writer;

		public FilteredWriter(Writer writer) {
			m_writer = writer;
		}

		public void write(char[] cbuf, int off, int len) throws IOException {
			for (int i = 0; i < len; i++) {
				char ch = cbuf[off + i];
				if (Character.isHighSurrogate(ch) && i < len - 1 && Character.isLowSurrogate(cbuf[off + i + 1])) {
					StringExpressionFilter.this.process(m_writer, ch + "" + cbuf[off + i + 1]);
					i++;
				} else {
					StringExpressionFilter.this.process(m_writer, Character.toString(ch));
				}
			}
		}

		public void flush() throws IOException {
		}

		public void close() throws IOException {
		}
	}
}

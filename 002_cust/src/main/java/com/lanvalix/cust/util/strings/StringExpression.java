package com.lanvalix.cust.util.strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;

/**
 * An abstract class to represent a string, which can be written on
 * demand. A text transformation can be performed through a filter
 * class.<br>
 * 
 * @see StringCombo
 * @see StringLiteral
 * @see StringExpressionFilter
 */
public abstract class StringExpression implements Serializable {
	/**
	 * auto generated value of the serialVersionUID field
	 */
	private static final long serialVersionUID = 1L;

	static class PrintStreamWrapper extends Writer {
		protected PrintStream m_printStream;

		PrintStreamWrapper(PrintStream printStream) {
			this.m_printStream = printStream;
		}

		public void write(char[] cbuf, int off, int len) throws IOException {
			m_printStream.print(new String(cbuf, off, len));
		}

		public void flush() throws IOException {
			m_printStream.flush();
		}

		public void close() throws IOException {
			m_printStream.close();
		}
	}

	public int hashCode() {

		int output = 0;

		// only the first 20 characters contribute to the hash
		try (Reader r = createReader()) {
			int c;
			int x = 0;
			while ((c = r.read()) != -1 && x != 20) {
				output = output ^ (c << 1);
				x++;
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}

		return output;
	}

	public boolean equals(Object obj) {

		if (obj instanceof CharSequence) {
			obj = new StringLiteral((CharSequence) obj);
		}

		if (!(obj instanceof StringExpression)) {
			return false;
		}

		try (Reader r = createReader(); Reader r2 = ((StringExpression) obj).createReader()) {
			int c = r.read();
			int c2 = r2.read();
			while (c == c2 && c != -1) {
				c = r.read();
				c2 = r2.read();
			}
			boolean output = c == c2;
			return output;

		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}

	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(0);                 // internal version number 
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();             // internal version number
		if (version != 0)
			throw new IOException("unexpected internal version: " + version);
	}

	/**
	 * Appends a string onto this.
	 * 
	 * @param expr
	 *            the string to append
	 * @return a new expression combining this and the appended string
	 */
	public StringExpression append(StringExpression expr) {
		StringCombo combo = new StringCombo();
		combo.append(this);
		combo.append(expr);
		return combo;
	}

	/**
	 * Appends a string onto this.
	 * 
	 * @param str
	 *            the string literal to append
	 * @return a new expression combining this and the appended string
	 */
	public StringExpression append(CharSequence str) {
		return this.append(new StringLiteral(str));
	}

	/**
	 * Prepends a string to this.
	 * 
	 * @param expr
	 *            the string to prepend
	 * @return a new expression combining the prepended string and this
	 */
	public StringExpression prepend(StringExpression expr) {
		StringCombo combo = new StringCombo();
		combo.append(expr);
		combo.append(this);
		return combo;
	}

	/**
	 * Prepends a string to this.
	 * 
	 * @param expr
	 *            the string literal to prepend
	 * @return a new expression combining the prepended string and this
	 */
	public StringExpression prepend(CharSequence expr) {
		return this.prepend(new StringLiteral(expr));
	}

	/**
	 * Writes this onto a print stream.
	 * 
	 * @param printStream
	 *            the print stream to write to
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public void print(PrintStream printStream) throws IOException {
		PrintStreamWrapper printStreamWrapper = new PrintStreamWrapper(printStream);
		this.write(printStreamWrapper);
		printStreamWrapper.flush();
	}

	/**
	 * Writes this.
	 * 
	 * @param writer
	 *            the writer to write to
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public abstract void write(Writer writer) throws IOException;

	public String toString() {
		return this.toString(300);
	}

	public String toString(int charLimit) {
		try {
			Writer writer = (charLimit < 0) ? new StringWriter() : new LimitedStringWriter(charLimit);
			this.write(writer);
			return writer.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public long length() {
		try (LimitedStringWriter writer = new LimitedStringWriter(0)) {
			try {
				this.write(writer);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return writer.getOverflow();
		}
	}

	public Reader createReader() throws IOException {
		PipedWriter writer = new PipedWriter();
		Thread writingThread = new Thread("writing-pipe") {
			@Override
			public void run() {
				try {
					StringExpression.this.write(writer); //blocks while consumer processes characters that have been written
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						writer.close();
					} catch (Exception ex) {
					}
				}
			}
		};

		PipedReader reader = new PipedReader(writer);
		writingThread.start();
		return reader;
	}

}

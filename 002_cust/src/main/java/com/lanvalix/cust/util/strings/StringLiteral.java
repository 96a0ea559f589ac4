package com.lanvalix.cust.util.strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * A string expression that represents a literal string.
 */
public class StringLiteral extends StringExpression {
	/**
	 * auto generated value of the serialVersionUID field
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The literal is the m_length characters of m_string starting at m_offset. The other members
	 * read only this range.
	 */
	protected CharSequence m_string;
	protected int m_offset;
	protected int m_length;

	/**
	 * Constructs a string literal.
	 * 
	 * @param str
	 *            the string
	 */
	public StringLiteral(CharSequence str) {
		// A null str throws NullPointerException here.
		this(str, 0, str.length());
	}

	public Reader createReader() throws IOException {
		String s;
		// When the range covers the whole sequence, no sub-sequence is taken.
		if (m_offset == 0 && m_length == m_string.length()) {
			s = (m_string instanceof String) ? (String) m_string : m_string.toString();
		} else {
			// The end index is exclusive: offset 2 and length 3 give characters 2 to 4.
			CharSequence subS = m_string.subSequence(m_offset, m_offset + m_length);
			s = subS.toString();
		}
		return new StringReader(s);
	}

	/**
	 * Constructs a string literal.
	 * 
	 * @param str
	 *            the character sequence
	 * @param offset
	 *            the starting offset and must be non-negative
	 * @param length
	 *            the number of characters contributed by the sequence and must be
	 *            non-negative
	 */
	public StringLiteral(CharSequence str, int offset, int length) {
		// The range is not checked here. An out-of-range offset or length fails only when the
		// literal is read or written.
		this.m_string = str;
		this.m_offset = offset;
		this.m_length = length;
	}

	public StringLiteral() {
		this("", 0, 0);
	}

	/**
	 * Returns the length of this string literal.
	 * 
	 * @return the string length
	 */
	public long length() {
		return this.m_length;
	}

	public void write(Writer writer) throws IOException {
		if (m_string instanceof String) {
			writer.write((String) m_string, m_offset, m_length);
		} else {
			for (int i = 0; i < m_length; i++) {
				writer.write(m_string.charAt(m_offset + i));
			}
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The leading 0 is the format version that readObject expects. The field order must match
		// readObject.
		out.writeInt(0);
		out.writeObject(this.m_string);
		out.writeInt(this.m_offset);
		out.writeInt(this.m_length);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();             // internal version number
		if (version != 0)
			throw new IOException("unexpected internal version: " + version);
		m_string = (CharSequence) in.readObject();
		m_offset = in.readInt();
		m_length = in.readInt();
	}
}

package com.lanvalix.cust.util.strings;

import com.lanvalix.cust.io.html.HtmlEncoder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;

/**
 * A string expression filter to perform HTML encoding.
 */
public class StringHtmlFilter extends StringExpressionFilter {
	/**
	 * auto generated value of the serialVersionUID field
	 */
	private static final long serialVersionUID = 1L;

	protected boolean m_encodeAsTagAttribute = false;

	/**
	 * Constructs a string HTML filter.
	 * 
	 * @param expr
	 *            the text to be performed HTML encoding on
	 * @param encodeAsTagAttribute
	 *            <tt>true</tt> if the text is to be presented as an HTML tag
	 *            attribute
	 */
	public StringHtmlFilter(StringExpression expr, boolean encodeAsTagAttribute) {
		super(expr);
		m_encodeAsTagAttribute = encodeAsTagAttribute;
	}

	public void process(Writer writer, String str) throws IOException {
		String s = m_encodeAsTagAttribute ? HtmlEncoder.encodeAttribute(str) : HtmlEncoder.encode(str);
		writer.write(s);
	}

	public void flush(Writer writer) {
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(0);
		out.writeBoolean(m_encodeAsTagAttribute);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();             // internal version number
		if (version != 0)
			throw new IOException("unexpected internal version: " + version);
		m_encodeAsTagAttribute = in.readBoolean();
	}

}

package com.lanvalix.cust.util.strings;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A string expression made of other string expressions, one after the other.
 */
public class StringCombo extends StringExpression {
	/**
	 * auto generated value of the serialVersionUID field
	 */
	private static final long serialVersionUID = 1L;

	protected List<StringExpression> m_parts = new ArrayList<>();

	/**
	 * Appends a string onto this combo itself.
	 *
	 * @param expr
	 *            the string to append
	 * @return this combo
	 */
	@Override
	public StringExpression append(StringExpression expr) {
		m_parts.add(expr);
		return this;
	}

	/**
	 * Writes each part in turn.
	 *
	 * @see com.lanvalix.cust.util.strings.StringExpression#write(java.io.Writer)
	 */
	@Override
	public void write(Writer writer) throws IOException {
		for (StringExpression part : m_parts) {
			part.write(writer);
		}
	}
}

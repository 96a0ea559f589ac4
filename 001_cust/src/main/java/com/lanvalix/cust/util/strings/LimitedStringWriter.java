package com.lanvalix.cust.util.strings;

import java.io.Writer;

/**
 * A Writer into a String that keeps at most a given number of characters. Characters written past the
 * limit are dropped and counted.
 */
public class LimitedStringWriter extends Writer {
	protected StringBuilder m_buffer = new StringBuilder();
	protected int m_limit;
	protected long m_overflow = 0;

	/**
	 * @param limit the most characters kept
	 */
	public LimitedStringWriter(int limit) {
		m_limit = limit;
	}

	/**
	 * Keeps the characters up to the limit and counts the rest.
	 *
	 * @see java.io.Writer#write(char[], int, int)
	 */
	@Override
	public void write(char[] cbuf, int off, int len) {
		int kept = Math.max(0, Math.min(len, m_limit - m_buffer.length()));
		m_buffer.append(cbuf, off, kept);
		m_overflow += len - kept;
	}

	/**
	 * @return the number of characters dropped because they were past the limit
	 */
	public long getOverflow() {
		return m_overflow;
	}

	/**
	 * @return the characters kept
	 */
	@Override
	public String toString() {
		return m_buffer.toString();
	}

	/**
	 * Does nothing.
	 *
	 * @see java.io.Writer#flush()
	 */
	@Override
	public void flush() {
	}

	/**
	 * Does nothing; the kept text stays available.
	 *
	 * @see java.io.Writer#close()
	 */
	@Override
	public void close() {
	}
}

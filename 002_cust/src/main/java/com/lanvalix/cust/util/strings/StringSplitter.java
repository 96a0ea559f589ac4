package com.lanvalix.cust.util.strings;

import com.lanvalix.cust.io.LookAheadReader;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class StringSplitter {

	/**
	 * A block reader that processes text blocks beginning with a
	 * delimiter.
	 */
	public abstract static class BlockReader implements Serializable {
		/**
		 * Constructs a block reader.
		 */
		public BlockReader() {
		}

		/**
		 * Reads a block of text.<br> Note that this method could be called even
		 * if the input does not contain the starting delimiter
		 * of the text block. In this case, the method should return null.
		 * 
		 * @param startingCharacter
		 *            the starting delimiter of the text block
		 * @param reader
		 *            the reader to read text from
		 * @param precedingText
		 *            the text before the starting delimiter
		 * @return <tt>null</tt> if this method does not read the block, or a
		 *         string (prefixed with the starting delimiter) representing the read text
		 *         block
		 * @throws IOException
		 *             when an I/O error occurs
		 */
		public abstract String readBlock(char startingCharacter, LookAheadReader reader, String precedingText) throws IOException;
	}

	/**
	 * A block reader for reading a string enclosed in matching parentheses. It
	 * is useful for reading parameters surrounded in parentheses.
	 */
	public static class BalancedParenthesesBlockReader extends BlockReader {
		char m_openChar;
		char m_closeChar;
		BlockReader[] m_readers;

		/**
		 * Constructs a parentheses reader with optional sub-block readers.
		 * 
		 * @param readers
		 *            the sub-block readers to identify other blocks of text (the
		 *            other blocks of texts might contain parentheses)
		 */
		public BalancedParenthesesBlockReader(BlockReader... readers) {
			this('(', ')', readers);
		}

		/**
		 * Constructs a balanced parentheses block reader with optional
		 * sub-block readers.
		 * 
		 * @param readers
		 *            the sub-block readers to identify other blocks of text (the
		 *            other blocks of texts might contain parentheses)
		 */
		public BalancedParenthesesBlockReader(char openChar, char closeChar, BlockReader... readers) {
			if (openChar == closeChar) {
				throw new IllegalArgumentException("The opening and closing char cannot be the same: " + openChar);
			}

			m_openChar = openChar;
			m_closeChar = closeChar;
			m_readers = readers;
		}

		/**
		 * Returns null unless startChar is the opening char. The nesting depth starts at 1 for
		 * that char. Each char is appended before it is examined, so the closing char that brings
		 * the depth to 0 is already in the result. If input ends first, the loop stops there.
		 */
		public String readBlock(char startChar, LookAheadReader reader, String precedingText) throws IOException {
			StringBuilder stringBuilder = null;

			if (startChar == m_openChar) {
				stringBuilder = new StringBuilder().append(m_openChar);
				boolean found = false;
				int c;
				int level = 1;
				c = reader.read();
				stringBuilder.append((char) c);
				while (c != -1) {
					found = false;
					if (c == m_openChar) {
						level++;
					} else if (c == m_closeChar) {
						level--;
						if (level == 0) {
							found = false;
							break;
						}
					} else {
						// Sub-readers are tried only for chars that are neither open nor close.
						// This way brackets inside their blocks, such as a quoted '(', leave the
						// depth unchanged.
						for (BlockReader overrider : m_readers) {
							String subS = overrider.readBlock((char) c, reader, precedingText + stringBuilder.toString());
							if (subS != null) {
								// The block's first char was already appended above, so it is
								// dropped here.
								stringBuilder.append(subS.substring(1));
								found = true;
								break;
							}
						}
					}
					c = reader.read();
					stringBuilder.append((char) c);
				}
			}
			return (stringBuilder == null) ? null : stringBuilder.toString();
		}
	}

	/**
	 * A block reader for reading a string literal in a SQL statement.<br> The
	 * literal starts and ends with a single quote character (i.e.,
	 * '). A single quote character that
	 * appears inside the string literal will be
	 * represented by two single quote characters
	 * (i.e., '').
	 */
	public static class SqlStringLiteralBlockReader extends BlockReader {
		public String readBlock(char startChar, LookAheadReader reader, String precedingText) throws IOException {
			StringBuilder stringBuilder = null;

			if (startChar == '\'') {
				int c;
				stringBuilder = new StringBuilder("'");
				c = reader.read();
				while (c != -1) {
					// peek(0) looks at the next char without consuming it. A doubled quote is
					// consumed as a pair and kept doubled in the result: one quote is appended
					// here and one below.
					if (c == '\'') {
						if (reader.peek(0) == '\'') {
							reader.read();
							stringBuilder.append("'");
						} else {
							stringBuilder.append('\'');
							break;
						}
					}
					stringBuilder.append((char) c);
					c = reader.read();
				}
			}
			return (stringBuilder == null) ? null : stringBuilder.toString();
		}
	}

	public static class JavaStringLiteralBlockReader extends BlockReader {
		public String readBlock(char startChar, LookAheadReader reader, String precedingText) throws IOException {
			int prev = -1;
			StringBuilder stringBuilder = null;

			if (startChar == '"') {
				int c;
				stringBuilder = new StringBuilder("\"");
				c = reader.read();
				while (c != -1) {
					stringBuilder.append((char) c);
					// A quote ends the literal unless the previous char is an unescaped backslash.
					if (c == '"' && prev != '\\') break;
					// An escaped backslash resets prev, so in \\" the quote ends the literal.
					prev = (c == '\\' && prev == '\\') ? -1 : c;
					c = reader.read();
				}
			}
			return (stringBuilder == null) ? null : stringBuilder.toString();
		}
	}

	/**
	 * Splits a string into multiple terms.<br> The method is mainly for
	 * handling a more complex case of string splitting that contains terms
	 * delimited by a character. It can be used to separate terms from text blocks.
	 * 
	 * @param str
	 *            the string to split
	 * @param delimiter
	 *            the delimiter that separates terms
	 * @param readers
	 *            the block readers for reading text blocks
	 * @return a list of terms
	 */
	public static List<String> split(String str, char delimiter, BlockReader... readers) {
		try (StringReader reader = new StringReader(str)) {
			return split(reader, delimiter, readers);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Splits a stream into multiple terms.<br> The method is mainly for
	 * handling a more complex case of stream splitting that contains terms
	 * delimited by a character. It can be used to separate terms from text blocks.
	 * 
	 * @param reader
	 *            the reader containing a stream of string to split
	 * @param delimiter
	 *            the delimiter that separates terms
	 * @param readers
	 *            the block readers for reading text blocks
	 * @return a list of terms
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static List<String> split(Reader reader, char delimiter, BlockReader... readers) throws IOException {
		try (LookAheadReader lar = new LookAheadReader(reader)) {
			int i;
			List<String> subStrs = new ArrayList<String>();
			StringBuilder stringBuilder = new StringBuilder();

			for (i = lar.read(); i != -1; i = lar.read()) {
				// Every delimiter closes the current term, even an empty one, so "a,,b" yields
				// "a", "", "b".
				if (i == delimiter) {
					subStrs.add(stringBuilder.toString());
					stringBuilder = new StringBuilder();
				} else {
					boolean overriderHasRead = false;
					// The first reader returning non-null wins, so the order of readers matters. A
					// delimiter inside a block read this way does not split the term.
					for (BlockReader overrider : readers) {
						String subS = overrider.readBlock((char) i, lar, stringBuilder.toString());
						if (subS != null) {
							// The block already starts with i, which is therefore not appended on
							// its own.
							stringBuilder.append(subS);
							overriderHasRead = true;
							break;
						}
					}
					if (!overriderHasRead) {
						stringBuilder.append((char) i);
					}
				}
			}
			// The last term is always added: n delimiters give n+1 terms, and empty input gives
			// one empty term.
			subStrs.add(stringBuilder.toString());
			return subStrs;
		}
	}

}

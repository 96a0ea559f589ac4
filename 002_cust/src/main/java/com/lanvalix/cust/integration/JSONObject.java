/*
 * Reads JSON text from a stream or reader into nested values: objects become JSONObject instances
 * holding an insertion-ordered map, arrays become Object[], and every scalar, quoted or not, comes
 * back as a String such as "12" or "true". Parsing is recursive descent over one shared reader.
 * parse picks object or array from the first non-blank character, parseObject and parseArray call
 * each other for nesting, and readToken with readTokenUntil pull single values. These two push
 * back the terminating character with mark and reset, which needs a mark-capable reader such as
 * the BufferedReader built in parse.
 */
package com.lanvalix.cust.integration;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Parses out a JSON message into an object structure.
 * <p>
 * If there is something wrong with the JSON string you will get an exception.
 * <p>
 * This class is intentionally very forgiving. If you want strict JSON, this is not the class for you.
 */
public class JSONObject {
	/**
	 * Only a top-level array or object is accepted; a leading scalar or an empty stream ends in a
	 * RuntimeException. The stream is decoded with the platform default charset.
	 */
	public static Object parse(InputStream in) throws IOException {
		Reader reader = new BufferedReader(new InputStreamReader(in));
	
		char ch = readNext(reader, true);
		
		if (ch == '[')
			return parseArray(reader, true);
		
		if (ch == '{')
			return parseObject(reader, true);
		
		throw new RuntimeException("Unrecognized character: " + ch);
	}
	
	public static Object[] parseArray(Reader reader) throws IOException {
		return parseArray(reader, false);
	}
	/**
	 * Commas and any other unmatched characters between elements are skipped, so [1 2] and [1,,2]
	 * both give two elements. Scalar elements go through readTokenUntil, so the reader must
	 * support mark.
	 */
	private static Object[] parseArray(Reader reader, boolean consumedOpenBracket) throws IOException {
		List<Object> returnValue = new ArrayList<>();
		
		if (!consumedOpenBracket) {
			char ch = readNext(reader, true);
			if (ch != '[')
				throw new IOException("Expected \"[\" but found \"" + ch + "\"");
		}

		while (true) {
			char ch = readNext(reader, true);

			if (ch == '[') {
				returnValue.add(parseArray(reader, true));
				continue;
			}
			if (ch == '{') {
				returnValue.add(parseObject(reader, true));
				continue;
			}
			
			if (Character.isDigit(ch) || Character.isLetter(ch) || (ch == '-') || (ch == '"')) {
				returnValue.add(readToken(reader, ch));
				continue;
			}
			
			if (ch == ']')
				return returnValue.toArray();
			if (ch == (char)(-1))
				throw new EOFException();
		} 
	}
	
	public static JSONObject parseObject(Reader reader) throws IOException {
		return parseObject(reader, false);
	}
	/**
	 * Example: for {"a": [1, "x"]} the key "a" is read with its closing quote consumed and the
	 * colon is checked. The value token "[" starts parseArray, which yields the Strings "1" and
	 * "x", and the following '}' returns the object, whose toString is {a=[1, x]}.
	 */
	private static JSONObject parseObject(Reader reader, boolean consumedOpenBracket) throws IOException {
		if (!consumedOpenBracket) {
			char ch = readNext(reader, true);
			if (ch != '{')
				throw new IOException("Expected \"{\" but found \"" + ch + "\"");
		}
		
		JSONObject obj = new JSONObject();

		while (true) {
			char first = readNext(reader, true);
			if (first == '}')
				return obj;
			Object token = readToken(reader, first);
			if (token == null)
				continue;
			
			char ch = readNext(reader, true);
			if (ch != ':')
				throw new IllegalStateException("unsupported char "+ ch);
			
			// The value is read with no pre-read character, so readToken skips blanks itself. A
			// nested object or array comes back only as its opening bracket and is then parsed
			// here with the bracket already consumed.
			Object tokenPair = readToken(reader, null);
			if ((tokenPair instanceof String) && ((String)tokenPair).trim().equals("{"))
				tokenPair = parseObject(reader, true);
			else if ((tokenPair instanceof String) && ((String)tokenPair).trim().equals("["))
				tokenPair = parseArray(reader, true);
			
			// A repeated key overwrites the earlier value but keeps the key's first position in
			// the map.
			obj.properties.put(token, tokenPair);
			ch = readNext(reader, true);
			if (ch == '}')
				return obj;
			if (ch != ',')
				throw new IllegalStateException("unsupported char "+ ch);
		}
	}
	/**
	 * A quoted token ends at the next double quote, which is then read and dropped. An unquoted
	 * token keeps its first character and runs up to a comma, closing bracket or brace, space,
	 * newline or tab, which stays unread; for 42} the result is "42" and '}' is read next.
	 */
	private static Object readToken(Reader reader, Character firstChar) throws IOException {
		char ch = (firstChar == null) ? (char)reader.read() : firstChar;

		while (Character.isWhitespace(ch))
			ch = (char)reader.read();
		
		if (ch == '"') {
			String returnValue = readTokenUntil(reader, '"');
			reader.read();
			return returnValue;
		} else if ((ch == '[') || (ch == '{')) {
			return Character.toString(ch);
		}
		
		return ch + readTokenUntil(reader, ',', ']', '}', ' ', '\n', '\t');
	}
	/**
	 * The reader is re-marked before each character so that reset steps back exactly one
	 * character, leaving the terminator for the caller's next read. Running out of input before a
	 * terminator throws EOFException.
	 */
	private static String readTokenUntil(Reader reader, char ... lastChar) throws IOException {
		if (!reader.markSupported())
			throw new IllegalStateException();
		
		reader.mark(1);
		StringBuffer sb = new StringBuffer();
		char ch = (char)reader.read();
		
	      do {
			if (contains(lastChar, ch)) {
	            reader.reset();
	            return sb.toString();
	         }
	         sb.append(ch);
	         reader.mark(1);
	         ch = (char)reader.read();
	      } while (ch != (char)-1);

	      throw new EOFException();
	}
	private static boolean contains(char[] array, char ch) {
		for (char e : array) {
			if (e == ch)
				return true;
		}
		
		return false;
	}
	private static char readNext(Reader reader, boolean skipWhiteSpace) throws IOException {
		char ch = (char)reader.read();

		if (!skipWhiteSpace)
			return ch;
		
		while (Character.isWhitespace(ch))
			ch = (char)reader.read();
		
		return ch;
	}
	
	public JSONObject() {
	}
	
	/**
	 * Keys are the String tokens read in parseObject. LinkedHashMap keeps them in input order,
	 * which toString follows.
	 */
	Map<Object, Object> properties = new LinkedHashMap<Object,Object>();
	
	@Override
	public int hashCode() {
		return properties.hashCode();
	}
	/**
	 * Equality rests only on the map, matching hashCode. Object[] values compare by reference, so
	 * two separately parsed identical arrays are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JSONObject))
			return false;
		
		JSONObject other = (JSONObject)obj;
		if (!this.properties.equals(other.properties))
			return false;
		
		return true;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		for (Object key : properties.keySet()) {
			// A length above 1 means a pair already follows the opening brace, so a separator is
			// needed.
			if (sb.length() > 1)
				sb.append(", ");
			
			Object value = this.properties.get(key);
			sb.append(toString(key)).append('=').append(toString(value));
		}
		sb.append("}");
		
		return sb.toString();
	}
	
	/**
	 * Arrays are expanded element by element, recursing into nested arrays, because an array's own
	 * toString prints only its type and hash. Other values use Objects.toString, which prints null
	 * as "null".
	 */
	private String toString(Object obj) {
		if (obj instanceof Object[]) {
			Object[] array = (Object[])obj;
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			for (int i = 0 ; i < array.length ; i++) {
				if (i != 0)
					sb.append(", ");
				
				sb.append(toString(array[i]));
			}
			sb.append("]");
			
			return sb.toString();
		}
		
		return Objects.toString(obj);
	}
	
	public Object get(String key) {
		return properties.get(key);
	}
}

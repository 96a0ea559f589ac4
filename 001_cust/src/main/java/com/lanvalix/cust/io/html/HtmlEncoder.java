package com.lanvalix.cust.io.html;

/**
 * Encodes text for an HTML page.
 */
public class HtmlEncoder {

	/**
	 * Encodes text for the content of an element: &amp; &lt; &gt; " and ' become character references, and so
	 * do line breaks (&amp;#10; and &amp;#13;), which keeps them in a &lt;pre&gt; block. Works on any part of a
	 * text, down to a single character.
	 *
	 * @param str the text
	 * @return the encoded text
	 */
	public static String encode(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				case '\n':
					sb.append("&#10;");
					break;
				case '\r':
					sb.append("&#13;");
					break;
				default:
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes text for a single-quoted JavaScript string inside a double-quoted attribute, e.g.
	 * <code>onMouseOver="toolTip('...')"</code>: backslashes, single quotes and line breaks are escaped for
	 * JavaScript (\\ \' \n \r), then &amp; &lt; &gt; and " become character references for the attribute.
	 * Works on any part of a text, down to a single character.
	 *
	 * @param str the text
	 * @return the encoded text
	 */
	public static String encodeAttribute(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				default:
					sb.append(ch);
			}
		}
		return sb.toString();
	}
}

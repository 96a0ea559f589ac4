package com.lanvalix.cust.io;

/**
 * Escapes text for the inside of a Java string literal, and reads such text back.
 */
public class JavaEncoding {

    /**
     * Escapes text so that it can stand between the double quotes of a Java string literal: backslashes,
     * double quotes and the characters with a short escape (\b \t \n \f \r) are escaped with a backslash;
     * other control characters and all characters outside printable ASCII become \\uXXXX.
     *
     * @param str the text
     * @return the escaped text
     */
    public static String encode(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (ch < 0x20 || ch > 0x7e) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Reads back the text of a Java string literal (without its quotes): the inverse of {@link #encode(String)}.
     *
     * @param str the escaped text
     * @return the text
     * @throws IllegalArgumentException for an unknown escape
     * @throws StringIndexOutOfBoundsException for an escape cut short by the end of the text
     */
    public static String decode(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i = decode(str, i, sb)) {
            // decode appends each character
        }
        return sb.toString();
    }

    /**
     * Reads one character, which may be escaped, of the text of a Java string literal.
     *
     * @param str the escaped text
     * @param index where the character starts
     * @param out where the character is appended; null if only the end of the character is wanted
     * @return the index just after the character (after the whole escape, e.g. index+2 for \")
     * @throws IllegalArgumentException for an unknown escape
     * @throws StringIndexOutOfBoundsException if index is at or past the end of the text, or an escape is
     *         cut short by the end of the text
     */
    public static int decode(String str, int index, StringBuilder out) {
        char ch = str.charAt(index++);
        if (ch == '\\') {
            ch = str.charAt(index++);
            switch (ch) {
                case '\\':
                case '"':
                case '\'':
                    break;
                case 'b':
                    ch = '\b';
                    break;
                case 't':
                    ch = '\t';
                    break;
                case 'n':
                    ch = '\n';
                    break;
                case 'f':
                    ch = '\f';
                    break;
                case 'r':
                    ch = '\r';
                    break;
                case 'u':
                    ch = (char) Integer.parseInt(str.substring(index, index + 4), 16);
                    index += 4;
                    break;
                default:
                    throw new IllegalArgumentException("unknown escape \\" + ch + " at index " + (index - 2));
            }
        }
        if (out != null) {
            out.append(ch);
        }
        return index;
    }
}

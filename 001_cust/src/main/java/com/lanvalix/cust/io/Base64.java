package com.lanvalix.cust.io;

/**
 * Base64 encoding with the standard alphabet of RFC 4648.
 */
public class Base64 {

    /**
     * @param data the bytes to encode
     * @return the Base64 text of the bytes, with padding and without line breaks
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @param str Base64 text; characters outside the Base64 alphabet (such as line breaks) are ignored
     * @return the decoded bytes
     */
    public static byte[] decode(String str) {
        return java.util.Base64.getMimeDecoder().decode(str);
    }
}

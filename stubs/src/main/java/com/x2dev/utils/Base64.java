/* Stand-in for the host's com.x2dev.utils.Base64: only the members the cust program calls. */
package com.x2dev.utils;

/**
 * Base64 encoding.
 */
public class Base64
{
    /**
     * Encodes bytes as Base64 (the standard alphabet, with padding, no line breaks).
     *
     * @param data byte[]
     * @return the ASCII bytes of the encoded text
     */
    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }
}

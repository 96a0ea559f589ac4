package com.lanvalix.cust.io;

import java.io.ByteArrayOutputStream;

/**
 * This is a one-function class for exposing the underlying byte array in a ByteArrayOutputStream.
 */
public class PublicByteArrayOutputStream extends ByteArrayOutputStream
{
    public byte[] getByteArray()
    {
        return buf;
    }
}

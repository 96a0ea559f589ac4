package com.lanvalix.cust.io;

import java.nio.charset.Charset;

/**
 * The <code>TextParser</code> interface allows different systems to emulate different file formats.
 *
 */
public interface TextParser
{
        /**
         * Returns the Charset this object is written in.
         *
         * @return Charset
         */
        public Charset getCharset();
}

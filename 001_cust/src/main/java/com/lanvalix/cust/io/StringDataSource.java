package com.lanvalix.cust.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * This class is an implementation of the DataSource interface for holding read-only strings.
 *
 */
public class StringDataSource extends ReadOnlyDataSource
{
        public static final String DEFAULT_ENCODING = "UTF-8";

        protected String data;
        protected String encodingName;

        /**
         * Creates a new StringDataSource instance.
         *
         * @param name An arbitrary name for the string (has no effect on the function of this class).
         * @param data The data this object holds.
         * @param encodingName The name of the charset used to encode the data.
         */
        public StringDataSource(String name, String data, String encodingName)
        {
                super(name);
                if (data == null)
                {
                        throw new NullPointerException();
                }
                this.data = data;
                setEncodingName(encodingName);
        }

        /**
         * @return String
         */
        public String getEncodingName()
        {
            return encodingName;
        }


        /**
         * Sets the encoding
         * @param encodingName
         */
        public void setEncodingName(String encodingName)
        {
            this.encodingName = encodingName;
        }

        /**
         * Creates a new StringDataSource instance.
         *
         * @param data The data this object holds.
         */
        public StringDataSource(String data)
        {
                this("String", data, DEFAULT_ENCODING);

        }

        /* (non-Javadoc)
         * @see javax.activation.DataSource#getInputStream()
         */
        @Override
        public InputStream getInputStream() throws IOException
        {
                String charsetName = getEncodingName();
                if (charsetName == null)
                {
                    charsetName = DEFAULT_ENCODING;
                }
                Charset charset = Charset.forName(charsetName);
                return new ByteArrayInputStream(data.getBytes(charset));
        }

        /* (non-Javadoc)
         * @see javax.activation.DataSource#getContentType()
         */
        @Override
        public String getContentType()
        {
                return "text/plain";
        }
}

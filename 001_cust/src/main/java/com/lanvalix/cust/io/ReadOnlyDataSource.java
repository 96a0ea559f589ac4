package com.lanvalix.cust.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * This class implements all but two functions of the javax.activation.DataSource interface.
 * The two functions not implemented are the getInputStream() and getContentType().
 */
public abstract class ReadOnlyDataSource implements DataSource
{
        protected String name;

        protected ReadOnlyDataSource(String name)
        {
                setName(name);
        }

        /* (non-Javadoc)
         * @see javax.activation.DataSource#getName()
         */
        @Override
        public String getName()
        {
                return name;
        }

        /* (non-Javadoc)
         * @see javax.activation.DataSource#getOutputStream()
         */
        @Override
        public final OutputStream getOutputStream() throws IOException
        {
                throw new UnsupportedOperationException();
        }

        /**
         * @param newName
         */
        public void setName(String newName)
        {
                name = newName;
        }
}

package com.lanvalix.cust.io;

import com.x2dev.utils.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The <code>ResettingByteArrayInputStream</code> class extends the ByteArrayInputStream class by automatically
 * resetting the stream when the last byte is read (thereby signalling the end of the stream) or when
 * the stream is closed. Neither the mark() function or the markSupported() function are supported.
 */
public class ResettingByteArrayInputStream extends ByteArrayInputStream
{
        boolean m_resetWhenComplete;
        boolean m_resetAtClose;

        /**
         * Creates a new ResettingByteArrayInputStream instance.
         *
         * @param buf
         * @param resetAtClose If true, then the stream is reset when the close() function is called.
         * @param resetWhenComplete If true, then the stream is reset when the last byte in the stream is read.
         */
        public ResettingByteArrayInputStream(byte[] buf, boolean resetAtClose, boolean resetWhenComplete)
        {
                super(buf);
                m_resetAtClose = resetAtClose;
                m_resetWhenComplete = resetWhenComplete;
        }

        /* (non-Javadoc)
         * @see java.io.ByteArrayInputStream#close()
         */
        @Override
        public void close()
        {
                if (m_resetAtClose)
                {
                        reset();
                }
        }

        /**
         *
         * We do not support the mark function in this ResettingByteArrayInputStream:
         * @throws UnsupportedOperationException always
         * @see java.io.ByteArrayInputStream#mark(int)
         */
        @Override
        public void mark(int readAheadLimit)
        {
                throw new UnsupportedOperationException();
        }

        /**
         * We do not support the markSupported function in the ResettingByteInputStream:
         *
         * @see java.io.ByteArrayInputStream#markSupported()
         */
        @Override
        public boolean markSupported()
        {
                return false;
        }

        /* (non-Javadoc)
         * @see java.io.ByteArrayInputStream#read()
         */
        @Override
        public synchronized int read()
        {
                int returnValue = super.read();
                evaluateResetting();
                return returnValue;
        }

        /* (non-Javadoc)
         * @see java.io.InputStream#read(byte[])
         */
        @Override
        public int read(byte[] buffer) throws IOException
        {
                int returnValue = super.read(buffer);
                evaluateResetting();
                return returnValue;
        }

        /* (non-Javadoc)
         * @see java.io.ByteArrayInputStream#read(byte[], int, int)
         */
        @Override
        public synchronized int read(byte[] buffer, int offset, int length)
        {
                int returnValue = super.read(buffer, offset, length);
                evaluateResetting();
                return returnValue;
        }

        /* (non-Javadoc)
         * @see java.io.ByteArrayInputStream#skip(long)
         */
        @Override
        public synchronized long skip(long count)
        {
                long returnValue = super.skip(count);
                evaluateResetting();
                return returnValue;
        }

        private void evaluateResetting()
        {
                ThreadUtils.checkInterrupt();
                if (pos >= count && m_resetWhenComplete)
                {
                        reset();
                }
        }

}

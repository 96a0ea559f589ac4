package com.lanvalix.cust.io;

/**
 * A TextParserException is an exception the can occur when parsing text as a
 * stream. It includes methods for determining location of the exception
 *
 */
public class TextParserException extends RuntimeException
{
        private static final long serialVersionUID = 1L;
        protected int m_lineNumber;
        protected int m_offset;

        /**
         * Creates a new TextParserException instance.
         *
         * @param msg
         * @param lineNumber
         * @param offset
         */
        public TextParserException(String msg, int lineNumber, int offset)
        {
                super(msg);
                m_lineNumber = lineNumber;
                m_offset = offset;
        }

        /**
         * Gets the line number at which the error occurred.
         *
         * @return int
         */
        public int getLineNumber()
        {
                return m_lineNumber;
        }

        /**
         * Gets the offset of the line at which the error occurred.
         *
         * @return int
         */
        public int getLinePosition()
        {
                return m_offset;
        }
}

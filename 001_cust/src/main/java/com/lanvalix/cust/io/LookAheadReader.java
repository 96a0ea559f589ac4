package com.lanvalix.cust.io;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader that can look ahead of its position: {@link #current()} is the character at the position,
 * {@link #peek(int)} a character up to the queue limit ahead of it. Past the end of the text both give
 * <code>(char) -1</code> (that is, <code>(char) 0xFFFF</code>).
 */
public class LookAheadReader extends Reader {
    /**
     * The queue limit of the constructor without one.
     */
    public static final int DEFAULT_QUEUE_LIMIT = 1024;

    private static final char EOF = (char) -1;

    protected Reader m_reader;
    /* the characters read ahead, a ring of queueLimit characters starting at m_start */
    protected char[] m_queue;
    protected int m_start = 0;
    protected int m_size = 0;
    protected boolean m_endOfInput = false;
    protected long m_position = 0;

    /**
     * @param reader the text to read; it is closed by {@link #close()}
     */
    public LookAheadReader(Reader reader) {
        this(reader, DEFAULT_QUEUE_LIMIT);
    }

    /**
     * @param reader the text to read; it is closed by {@link #close()}
     * @param queueLimit how far ahead peek can look: offsets 0 to queueLimit - 1
     */
    public LookAheadReader(Reader reader, int queueLimit) {
        if (queueLimit < 1) {
            throw new IllegalArgumentException("queueLimit must be at least 1: " + queueLimit);
        }
        m_reader = reader;
        m_queue = new char[queueLimit];
    }

    /**
     * @return the character at the position, or (char) -1 at the end of the text
     * @throws IOException if reading fails
     */
    public char current() throws IOException {
        return peek(0);
    }

    /**
     * @param offset how far ahead of the position, from 0 (the current character) to the queue limit - 1
     * @return the character offset characters ahead of the position, or (char) -1 past the end of the text
     * @throws IOException if reading fails
     * @throws IllegalArgumentException if offset is negative or not less than the queue limit
     */
    public char peek(int offset) throws IOException {
        if (offset < 0 || offset >= m_queue.length) {
            throw new IllegalArgumentException("offset " + offset + " is outside the queue of " + m_queue.length
                    + " characters");
        }
        fill(offset + 1);
        if (offset >= m_size) {
            return EOF;
        }
        return m_queue[(m_start + offset) % m_queue.length];
    }

    /**
     * @param offset how far ahead of the position the text starts
     * @param length the number of characters; offset + length may be at most the queue limit
     * @return the text ahead of the position; shorter than length if the text ends before
     * @throws IOException if reading fails
     * @throws IllegalArgumentException if the text asked for is not inside the queue
     */
    public String peek(int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > m_queue.length) {
            throw new IllegalArgumentException("characters " + offset + " to " + (offset + length)
                    + " are outside the queue of " + m_queue.length + " characters");
        }
        fill(offset + length);
        StringBuilder sb = new StringBuilder(length);
        for (int i = offset; i < offset + length && i < m_size; i++) {
            sb.append(m_queue[(m_start + i) % m_queue.length]);
        }
        return sb.toString();
    }

    /**
     * Moves to the next character.
     *
     * @return true if it moved, false at the end of the text
     * @throws IOException if reading fails
     */
    public boolean next() throws IOException {
        fill(1);
        if (m_size == 0) {
            return false;
        }
        m_start = (m_start + 1) % m_queue.length;
        m_size--;
        m_position++;
        return true;
    }

    /**
     * @return true while there is a current character (also at the last one)
     * @throws IOException if reading fails
     */
    public boolean hasNext() throws IOException {
        fill(1);
        return m_size > 0;
    }

    /**
     * @return the number of characters moved past since the start
     */
    public long getPosition() {
        return m_position;
    }

    /**
     * Reads the rest of the line from the position and moves past its line break (\n, \r or \r\n).
     *
     * @param maxLength the most characters read; a longer line is returned in parts
     * @return the line without its line break, or null at the end of the text
     * @throws IOException if reading fails
     */
    public String readLine(int maxLength) throws IOException {
        if (!hasNext()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() < maxLength && hasNext()) {
            char ch = current();
            if (ch == '\n' || ch == '\r') {
                next();
                if (ch == '\r' && current() == '\n') {
                    next();
                }
                break;
            }
            sb.append(ch);
            next();
        }
        return sb.toString();
    }

    /**
     * Reads characters from the position on, moving past them.
     *
     * @see java.io.Reader#read(char[], int, int)
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int count = 0;
        while (count < len && hasNext()) {
            cbuf[off + count++] = current();
            next();
        }
        return count == 0 ? -1 : count;
    }

    /**
     * Closes the underlying reader.
     *
     * @see java.io.Reader#close()
     */
    @Override
    public void close() throws IOException {
        m_reader.close();
    }

    /**
     * Reads from the underlying reader until the queue holds count characters or the text ends.
     */
    private void fill(int count) throws IOException {
        while (m_size < count && !m_endOfInput) {
            int ch = m_reader.read();
            if (ch == -1) {
                m_endOfInput = true;
            } else {
                m_queue[(m_start + m_size) % m_queue.length] = (char) ch;
                m_size++;
            }
        }
    }
}

/*
 * Splits text on a delimiter character while keeping quoted literals and bracketed groups whole,
 * so a delimiter inside them does not end a term. The Reader-based split reads one character at a
 * time through a LookAheadReader. Each non-delimiter character is offered to the BlockReaders in
 * turn. The first reader that returns a non-null block has read the rest of that block from the
 * same LookAheadReader, so splitting carries on after the block ends. The balanced-parentheses
 * reader can hold other readers, so a quoted closing character inside a group does not close it.
 */
package com.lanvalix.cust.util.strings;

import com.lanvalix.cust.io.LookAheadReader;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class StringSplitter {

    /**
     * Reading from a StringReader over a string in memory does not fail, so the declared
     * IOException is rethrown unchecked instead of being passed to callers.
     */
    public static List<String> split(String str, char delimiter, BlockReader... blockReaders) {
    try (StringReader sr = new StringReader(str);) {
            return split(sr, delimiter, blockReaders);
        } catch (IOException e) {
            throw new RuntimeException(e); // cant happen
        }
    }


    /**
     * Every delimiter ends the current term, even an empty one. For example "a,,b," with ',' gives
     * ["a", "", "b", ""], and an empty input gives [""]. Delimiters inside a block returned by a
     * BlockReader stay in the term as text.
     */
    public static List<String> split(
                                     Reader reader,
                                     char delimiter,
                                     BlockReader... blockReaders) throws IOException {
        try (LookAheadReader lar = new LookAheadReader(reader);) {
            List<String> returnValue = new ArrayList<>();
            StringBuilder uncommittedTerm = new StringBuilder();
            int i = lar.read();
            while (i != -1) {
                // The delimiter test runs before the block readers, so the delimiter character can
                // never start a block.
                if (i == delimiter) {
                    // Commit to the return set
                    returnValue.add(uncommittedTerm.toString());
                    uncommittedTerm = new StringBuilder();
                } else {
                    boolean readBlock = false;
                    // Readers are tried in the order given, and the first non-null result wins.
                    // Order matters when two readers accept the same first character.
                    // precedingText holds only the current term, not earlier terms.
                    for (BlockReader br : blockReaders) {
                        String block = br.readBlock((char) i, lar, uncommittedTerm.toString());
                        if (block != null) {
                            uncommittedTerm.append(block);
                            readBlock = true;
                            break;
                        }
                    }
                    // No reader claimed the character, so it is added as plain text.
                    if (readBlock == false)
                        uncommittedTerm.append((char) i);
                }
                i = lar.read();
            }
            returnValue.add(uncommittedTerm.toString()); // even if it's
                                                         // empty!
            return returnValue;
        }
    }


    /**
     * The implementations below check firstChar before reading anything, so a null result leaves
     * the reader where it was. A non-null result starts with firstChar, because split appends the
     * whole block in place of that character.
     */
    public static abstract class BlockReader implements Serializable {
        /**
         * Should advance LookAheadReader to the end of the block, and return
         * it.
         * Will not be passed a first character of -1.
         *
         * @param firstChar the character that was already read
         * @param lar lookahead reader; best to use peek here
         * @param precedingText the text read before this block
         * @return the entire block that was read, or null if it's not the
         *         start of such a block
         * @throws IOException if reading fails
         */
        public abstract String readBlock(char firstChar, LookAheadReader lar, String precedingText) throws IOException;

    }


    public static class BalancedParenthesesBlockReader extends BlockReader {

        char m_openChar, m_closeChar;
        BlockReader[] m_readers;


        public BalancedParenthesesBlockReader(BlockReader... readers) {
            this('(', ')', readers);
        }


        /**
         * Equal characters are rejected because the level count could not tell an opening from a
         * closing.
         */
        public BalancedParenthesesBlockReader(char openChar, char closeChar, BlockReader... readers) {
            if (openChar == closeChar)
                throw new IllegalArgumentException("The opening and closing char cannot be the same: " + openChar);
            m_openChar = openChar;
            m_closeChar = closeChar;
            m_readers = readers;
        }


        @Override
        public String readBlock(char firstChar, LookAheadReader lar, String precedingText) throws IOException {
            // Check balanced parentheses.
            StringBuilder returnValue = null;
            // level counts unclosed opening characters, starting at 1 for firstChar. The loop
            // stops when a closing character brings it to 0, and that closing character is kept,
            // so "(a(b)c)" comes back whole.
            if (firstChar == m_openChar) {
                int level = 1;
                returnValue = new StringBuilder(String.valueOf(m_openChar));
                // Each character is appended as soon as it is read. A nested reader's block
                // therefore starts with a character already in returnValue, which is why only
                // block.substring(1) is appended.
                int i = lar.read();
                returnValue.append((char) i);
                while (i != -1) {
                    boolean readBlock = false;
                    if (i == m_openChar)
                        level++;
                    else if (i == m_closeChar) {
                        if (--level == 0)
                            break;
                    } else {
                        // See if any of the BlockReaders can read at this
                        // point
                        for (BlockReader br : m_readers) {
                            // Nested readers see only characters that are neither opening nor
                            // closing. With a SqlStringLiteralBlockReader nested, "(')')" stays
                            // one group, because the quoted ')' is read by the literal reader and
                            // never lowers the level.
                            String block =
                                    br.readBlock((char) i, lar, precedingText + returnValue.toString());
                            if (block != null) {
                                // The block's first character was already
                                // appended
                                returnValue.append(block.substring(1));
                                readBlock = true;
                                break;
                            }
                        }
                    }
                    i = lar.read();
                    returnValue.append((char) i);
                }
            }
            return returnValue == null ? null : returnValue.toString();
        }
    }


    public static class SqlStringLiteralBlockReader extends BlockReader {

        @Override
        public String readBlock(char firstChar, LookAheadReader lar, String precedingText) throws IOException {
            StringBuilder returnValue = null;
            // The result is the raw source text, quotes included. A doubled quote keeps both
            // quotes: one is appended in the escape branch and one by the shared append below, so
            // 'it''s' is returned as 'it''s'.
            if (firstChar == '\'') {
                returnValue = new StringBuilder("'");
                int i = lar.read();
                while (i != -1) {
                    char ch = (char) i;
                    if (ch == '\'') {
                        // peek(0) looks at the next character without reading it, so a lone quote
                        // leaves that character for the caller.
                        char peekCh = lar.peek(0);
                        if (peekCh == '\'') {
                            // Two single quotes are an escaped quote
                            lar.read(); // advance past it
                            returnValue.append("'");
                        } else {
                            returnValue.append('\'');
                            // A lone single quote ends the string literal
                            return returnValue.toString();
                        }
                    }
                    returnValue.append(ch);
                    i = lar.read();
                }
            }
            // If the input ends before a closing quote, the text read so far is returned without
            // an error.
            return returnValue == null ? null : returnValue.toString();
        }
    }


    public static class JavaStringLiteralBlockReader extends BlockReader {

        @Override
        public String readBlock(char firstChar, LookAheadReader lar, String precedingText) throws IOException {
            StringBuilder sb = null;
            int lastCh = -1;
            // A quote ends the literal unless the character before it is an unescaped backslash.
            // For "a\\" the second backslash resets lastCh to -1, so the quote after it ends the
            // literal.
            if (firstChar == '"') {
                sb = new StringBuilder("\"");
                int i = lar.read();
                while (i != -1) {
                    sb.append((char) i);
                    if (i == '"' && lastCh != '\\') //this ends the string literal
                        return sb.toString(); //found it
                    lastCh = (lastCh == '\\') ? -1 : i;
                    i = lar.read();
                }
            }
            return sb == null ? null : sb.toString();
        }
    }

}

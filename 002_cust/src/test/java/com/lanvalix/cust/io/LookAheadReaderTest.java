package com.lanvalix.cust.io;

import java.io.StringReader;

import junit.framework.TestCase;

import org.junit.Test;

public class LookAheadReaderTest
    extends TestCase
{
    @Test
    public void testAllMethods()
        throws Exception
    {
        final String text = "Supercalifragilistic";
        try (
             final LookAheadReader r =
                                         new LookAheadReader( new StringReader( text ) ) )
        {
            assertEquals( 'S', r.current() );
            assertTrue( r.hasNext() );

            // Peek offsets are capped at the queue limit, so the loop never asks for more
            // look-ahead than the reader holds, whichever is shorter of the text and the limit.
            int length = Math.min( text.length(), LookAheadReader.DEFAULT_QUEUE_LIMIT );
            for( int a = 0; a < length; a++ )
                assertEquals( text.charAt( a ), r.peek( a ) );

            // After skipping 10, peek(0) is the character at index 10, so each expected value is
            // shifted by the skip count.
            r.skip( 10 );
            length = Math.min( text.length() - 10, LookAheadReader.DEFAULT_QUEUE_LIMIT );
            for( int a = 0; a < length; a++ )
                assertEquals( text.charAt( 10 + a ), r.peek( a ) );

            assertTrue( r.next() );
            assertTrue( r.next() );
            length = Math.min( text.length() - 12, LookAheadReader.DEFAULT_QUEUE_LIMIT );
            for( int a = 0; a < length; a++ )
                assertEquals( text.charAt( 12 + a ), r.peek( a ) );

            // Two next calls leave the reader at index 12, and readLine with a large limit returns
            // the remaining "gilistic" and leaves nothing to read.
            assertEquals( "gilistic", r.readLine( 999 ) );
            assertFalse( r.hasNext() );
            assertFalse( r.next() );
        }
    }

    @Test
    public void testSmallQueue()
        throws Exception
    {
        final String text = "Supercalifragilistic";
        try (
             final LookAheadReader r =
                                         new LookAheadReader( new StringReader( text ), 5 ) )
        {
            assertEquals( 0L, r.getPosition() );
            assertEquals( 'S', r.current() );
            assertEquals( 'S', r.peek( 0 ) );
            assertEquals( 'u', r.peek( 1 ) );
            assertEquals( 'p', r.peek( 2 ) );
            assertEquals( 'e', r.peek( 3 ) );
            assertEquals( 'r', r.peek( 4 ) );
            assertEquals( "Super", r.peek( 0, 5 ) );

            assertTrue( r.hasNext() );
            try
            {
                // With a limit of 5 the valid offsets are 0 to 4, so offset 5 must throw
                // IllegalArgumentException.
                final char ch = r.peek( 5 );
                fail( "'" + ch + "' returned" );
            }
            catch( final IllegalArgumentException x )
            {
                // expected
            }

            r.skip( 2 );
            assertEquals( 2L, r.getPosition() );
            assertEquals( 'p', r.peek( 0 ) );
            assertEquals( 'e', r.peek( 1 ) );
            assertEquals( 'r', r.peek( 2 ) );
            assertEquals( 'c', r.peek( 3 ) );
            assertEquals( 'a', r.peek( 4 ) );
            assertEquals( "perca", r.peek( 0, 5 ) );
            assertEquals( "per", r.peek( 0, 3 ) );
            // peek(start, count) returns count characters from offset start: at index 2, offset 3
            // with count 2 gives "ca".
            assertEquals( "ca", r.peek( 3, 2 ) );

            assertTrue( r.hasNext() );
            assertTrue( r.next() );
            assertTrue( r.next() );
            assertTrue( r.next() );
            // Two skipped characters and three next calls give position 5, which is at 'c'.
            assertEquals( 5L, r.getPosition() );
            assertEquals( 'c', r.peek( 0 ) );
            assertEquals( 'a', r.peek( 1 ) );
            assertEquals( 'l', r.peek( 2 ) );
            assertEquals( 'i', r.peek( 3 ) );
            assertEquals( 'f', r.peek( 4 ) );

            r.skip( 12 );
            assertEquals( 't', r.peek( 0 ) );
            assertEquals( 'i', r.peek( 1 ) );
            assertEquals( 'c', r.peek( 2 ) );
            assertEquals( '\uffff', r.peek( 3 ) );
            assertEquals( '\uffff', r.peek( 4 ) );

            assertTrue( r.next() );
            assertEquals( 'i', r.peek( 0 ) );

            assertTrue( r.next() );
            assertEquals( 'c', r.peek( 0 ) );
            assertTrue( r.hasNext() );
            // From the last character, at index 19, one more next still returns true. The call
            // after it returns false, and the position then equals the text length of 20.
            assertTrue( r.next() );
            assertFalse( r.next() );
            assertFalse( r.hasNext() );

            assertEquals( '\uffff', r.peek( 0 ) );
            assertEquals( '\uffff', r.peek( 1 ) );
            assertEquals( '\uffff', r.peek( 2 ) );
            assertEquals( '\uffff', r.peek( 3 ) );
            assertEquals( '\uffff', r.peek( 4 ) );
            assertEquals( "Supercalifragilistic".length(), r.getPosition() );
        }
    }
}

/*
 * Round-trips arrays of strings through MultiStringEncoder, built once with a null argument and
 * once with "useScrambler". Every encoded value must be alphanumeric, and every decoded array must
 * match the input element by element.
 */
package com.lanvalix.cust.io;

import java.text.ParseException;
import java.util.Random;

import junit.framework.TestCase;

import org.junit.Test;

public class MultiStringEncoderTest
    extends TestCase
{
    @Test
    public void testAlphanumericStrings()
        throws ParseException
    {
        // The final empty string checks that an empty element survives encoding and keeps the
        // array length.
        testStrings( "once", "upon", "a", "midnight", "dreary", "while", "I",
                     "pondered", "weak", "and", "weary", "" );
    }

    @Test
    public void testRandomStrings()
        throws ParseException
    {
        final Random random = new Random();
        for( int a = 0; a < 10; a++ )
        {
            final String[] array = new String[20];
            for( int b = 0; b < array.length; b++ )
                array[b] = createRandomString( random );
            testStrings( array );
        }
    }

    protected String createRandomString( final Random r )
    {
        //just make UTF-16 crap
        final StringBuilder sb = new StringBuilder();
        // Each of the 10 characters is drawn from the full char range 0 to 0xFFFF, so the strings
        // may hold control characters and unpaired surrogates.
        for( int a = 0; a < 10; a++ )
            sb.append( (char)r.nextInt( Character.MAX_VALUE + 1 ) );
        return sb.toString();
    }

    protected void testStrings( final String... strings )
        throws ParseException
    {
        for( final MultiStringEncoder e : new MultiStringEncoder[]
                                            {
                                             new MultiStringEncoder( null ),
                                             new MultiStringEncoder( "useScrambler" )
                                            } )
        {
            final String encodedValue = e.encode( strings );
            assertTrue( AlphanumericEncoder.isAlphanumeric( encodedValue ) );

            final String[] decodedValue = e.decode( encodedValue );

            // The length is checked first so the per-element loop cannot run past the end of the
            // decoded array.
            assertEquals( strings.length, decodedValue.length );
            for( int a = 0; a < strings.length; a++ )
                assertEquals( strings[a], decodedValue[a] );
        }
    }
}

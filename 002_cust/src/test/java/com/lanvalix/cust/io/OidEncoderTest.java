/*
 * Round-trips OIDs through OidEncoder under all eight combinations of its three constructor flags.
 * Each check requires that encode followed by decode returns the input, and that encoders in
 * lower-case mode emit no upper-case letters.
 */
package com.lanvalix.cust.io;

import com.lanvalix.cust.util.OidCluster;

import junit.framework.TestCase;

import org.junit.Test;

public class OidEncoderTest
    extends TestCase
{
    @Test
    public void testSimple()
    {
        for( final OidEncoder encoder : createEncoders() )
        {
            final OidCluster.OidRange r = new OidCluster.OidRange( "std00" );
            // Takes each OID the range reports as missing, tests it and adds it, stopping once the
            // next missing OID no longer starts with "std".
            while( r.getNextMissingOid().startsWith( "std" ) )
            {
                final String oid = r.getNextMissingOid();
                test( encoder, oid );
                r.add( oid );
            }
        }
    }

    @Test
    public void testZeroes()
    {
        for( final OidEncoder encoder : createEncoders() )
        {
            // This 14-character OID with a three-letter prefix takes the underscore path when that
            // flag is set. There, encode strips its eleven zeros down to "0", and decode pads back
            // to 11 digits, which restores the input.
            test( encoder, "std00000000000" );
        }
    }

    @Test
    public void testNumeric()
    {
        // None of these codes is 14 characters long, so each takes the path that encodes the whole
        // string without a prefix.
        for( final OidEncoder encoder : createEncoders() )
            for( final String code : new String[]
                                         {
                                          "00000", "1234567", "9898989898", "0", "55"
                                         } )
                test( encoder, code );
    }

    private OidEncoder[] createEncoders()
    {
        return new OidEncoder[]
                   {
                    new OidEncoder( true, true, true ),
                    new OidEncoder( true, false, true ),
                    new OidEncoder( false, true, true ),
                    new OidEncoder( false, false, true ),
                    new OidEncoder( true, true, false ),
                    new OidEncoder( true, false, false ),
                    new OidEncoder( false, true, false ),
                    new OidEncoder( false, false, false )
                   };
    }

    private void test( final OidEncoder encoder, final String oid )
    {
        final String str = encoder.encode( oid );
        // assertNotSame compares only references, not content.
        assertNotSame( oid, str );

        if( encoder.isLowerCase() )
            assertTrue( str, isLowerCase( str ) );

        final String str2 = encoder.decode( str );
        assertEquals( oid, str2 );
    }

    private boolean isLowerCase( final String str )
    {
        for( int a = 0; a < str.length(); a++ )
        {
            final char ch = str.charAt( a );
            if( Character.isUpperCase( ch ) )
                return false;
        }
        return true;
    }
}

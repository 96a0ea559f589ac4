package com.lanvalix.cust.io;

import com.lanvalix.cust.util.scrambler.Scrambler;
import com.lanvalix.cust.util.scrambler.SimpleScrambler;

/**
 * Invertible alphanumeric encoder for object identifiers.
 * <p>
 * Note: This class is stateful. It never changes internal state, but it does
 * set internal state in its constructor. Only the constructor should call
 * methods that set internal state. Afterwards, no internal state should based
 * on the order of method calls. All method calls once the constructor returns
 * should produce the same results.
 *
 */
public class OidEncoder
{
    /**
     * @param simpleScrambler
     *            Whether to use the simple scrambler instead of the full one.
     * @param includePrefixWithUnderscore
     *            Whether to separate OID prefixes with an underscore.
     * @param alwaysCreateLowerCaseOids
     *            If true, alphanumeric Strings can't contain uppercase letters.
     */
    public OidEncoder( final boolean simpleScrambler,
                       final boolean includePrefixWithUnderscore,
                       final boolean alwaysCreateLowerCaseOids )
    {
        m_includePrefixWithUnderscore = includePrefixWithUnderscore;
        m_isLowerCase = alwaysCreateLowerCaseOids;

        if( simpleScrambler )
            m_simpleScrambler = new SimpleScrambler( SCRAMBLER_PASSWORD );
        else
            m_scrambler = new Scrambler( SCRAMBLER_PASSWORD, ALPHANUMERIC );
    }

    public String decode( final String encodedOid )
    {
        final int underscore = encodedOid.indexOf('_');
        if( underscore == -1 )
        {
            String oid = decodeCaseSensitivity( encodedOid );
            oid = scramble( oid );
            oid = AlphanumericEncoder.decode( oid );
            return oid;
        }

        final String prefix = encodedOid.substring( 0, underscore );
        String other = encodedOid.substring( underscore + 1 );
        other = decodeCaseSensitivity( other );
        other = scramble( other );
        other = AlphanumericEncoder.decode( other );

        while( other.length() < 11 )
            other = '0' + other;
        other = prefix + other;

        return other;
    }

    public String encode( final String oid )
    {
        final String prefix = oid.substring( 0, Math.min( oid.length(), 3 ) );

        if( m_includePrefixWithUnderscore )
        {
            if( oid.length() == 14 &&
                Character.isLetter( prefix.charAt( 0 ) ) &&
                Character.isLetter( prefix.charAt( 1 ) ) &&
                Character.isLetter( prefix.charAt( 2 ) ) )
            {
                String other = oid.substring( 3 );
                while( other.length() > 1 && other.charAt( 0 ) == '0' )
                {
                    other = other.substring( 1 );
                }
                other = AlphanumericEncoder.encode( other );
                other = scramble( other );
                other = encodeCaseSensitivity( other );

                return prefix + '_' + other;
            }
        }

        String encoded = AlphanumericEncoder.encode( oid );

        encoded = scramble( encoded );

        encoded = encodeCaseSensitivity( encoded );

        return encoded;
    }

    /** @return Whether this encoder puts an underscore between prefix and scrambed part. */
    public boolean isShowingPrefix()
    {
        return m_includePrefixWithUnderscore;
    }

    private String decodeCaseSensitivity( final String str )
    {
        if( !isLowerCase() )
            return str;

        final StringBuilder sb = new StringBuilder();
        for( int a = 0; a < str.length(); a++ )
        {
            final char ch = str.charAt( a );
            if( ch == '5' )
            {
                final char next = str.charAt( ++a );
                if( Character.isLetter( next ) )
                    sb.append( Character.toUpperCase( next ) );
                else
                    sb.append( next );
            }
            else
                sb.append( ch );
        }
        return sb.toString();
    }

    private String encodeCaseSensitivity( final String str )
    {
        if( !isLowerCase() )
            return str;

        final StringBuilder sb = new StringBuilder();
        for( int a = 0; a < str.length(); a++ )
        {
            final char ch = str.charAt( a );
            if( Character.isLetter( ch ) && Character.isUpperCase( ch ) )
            {
                sb.append( '5' );
                sb.append( Character.toLowerCase( ch ) );
            }
            else if( ch == '5' )
            {
                sb.append( "55" );
            }
            else
                sb.append( ch );
        }
        return sb.toString();
    }

    private String scramble( final String str )
    {
        if( m_simpleScrambler != null )
            return m_simpleScrambler.encode( str );

        return m_scrambler.encode( str );
    }

    /** @return Whether all encoded strings are lower case alphanumerics. */
    public boolean isLowerCase()
    {
        return m_isLowerCase;
    }

    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    protected Scrambler m_scrambler;
    protected SimpleScrambler m_simpleScrambler;
    protected boolean m_includePrefixWithUnderscore;
    protected boolean m_isLowerCase = true;

    public static final String SCRAMBLER_PASSWORD = "early blink raid fail beaver paper";
}

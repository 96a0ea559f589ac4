/*
 * Packs up to 30 strings into one string of digits and ASCII letters: a header character holding
 * the count, then for each string a length character followed by its text, with the whole result
 * optionally passed through a password-keyed Scrambler. If any input is not alphanumeric, every
 * input is re-encoded with AlphanumericEncoder and the header is raised by 30 to flag it. decode
 * reads the header and lengths back one character at a time with popInt.
 */
package com.lanvalix.cust.io;

import com.lanvalix.cust.util.scrambler.Scrambler;

/**
 * Combine multiple Strings into a single alphanumeric String.
 */
public class MultiStringEncoder
{
    /**
     * When null, encode and decode both skip the scrambler step.
     */
    private final String m_scrambledPassword;
    private final Scrambler m_scrambler;

    public MultiStringEncoder( final String scramblerPassword )
    {
        m_scrambledPassword = scramblerPassword;
        m_scrambler = new Scrambler( m_scrambledPassword, ALPHANUMERIC );
    }

    public String encode( final String[] strings )
    {
        if( strings.length > 30 )
            throw new IllegalArgumentException( "This encoder can only support up to 30 Strings." );

        //encode array to ensure alphanumberic string
        final String[] stringsToAppend = new String[strings.length];

        boolean reencodeAll = false;
        // Stops scanning at the first non-alphanumeric string; one such string forces re-encoding
        // of all of them, so decode can apply a single rule to every term.
        for( int a = 0; ( a < strings.length ) && !reencodeAll; a++ )
            if( !AlphanumericEncoder.isAlphanumeric( strings[a] ) )
                reencodeAll = true;
        for( int a = 0; a < strings.length; a++ )
        {
            if( reencodeAll )
                stringsToAppend[a] = AlphanumericEncoder.encode( strings[a] );
            else
                stringsToAppend[a] = strings[a];
        }

        // For example, three plain strings give a header of 3, while three strings of which any
        // one needs re-encoding give 33.
        int header = stringsToAppend.length;
        if( reencodeAll )
            header += 30; // we won't know until decoding if this value is > 30 or was 0-30

        final int max = ALPHANUMERIC.length();

        final StringBuilder data = new StringBuilder();
        data.append( AlphanumericEncoder.encodeInt( header ) );

        //append to array
        for( int a = 0; a < stringsToAppend.length; a++ )
        {
            final int len = stringsToAppend[a].length();
            // The limit applies to the re-encoded length, which is stored in one character; with
            // 62 symbols, lengths 0 to 61 are allowed.
            if( len >= max )
                throw new IllegalArgumentException( "Strings[" + a + "] was " +
                                                    len + " chars, but each String must be fewer than " +
                                                    max + " chars." );
            data.append( AlphanumericEncoder.encodeInt( len ) );
            data.append( stringsToAppend[a] );
        }

        final StringBuilder toAppendTo = new StringBuilder();
        if( m_scrambledPassword != null )
            toAppendTo.append( m_scrambler.encode( data.toString() ) );
        else
            toAppendTo.append( data );

        return toAppendTo.toString();
    }

    public String[] decode( final String value )
    {
        final StringBuilder s = new StringBuilder();
        // Calls the scrambler's encode here as well, the same call that encode makes on its
        // output.
        if( m_scrambledPassword != null )
            s.append( m_scrambler.encode( value ) );
        else
            s.append( value );

        final int count = popInt( s );
        final boolean reencoded = count > 30;
        // a header of exactly 30 means 30 plain strings; re-encoded headers run from 31 to 60
        final int arraySize = reencoded ? count - 30 : count;
        final String[] returnValue = new String[arraySize];
        for( int a = 0; a < arraySize; a++ )
        {
            final int termSize = popInt( s );

            // Takes exactly termSize characters, then deletes them so the next popInt starts at
            // the following length character.
            returnValue[a] = s.substring( 0, termSize );
            if( reencoded )
                returnValue[a] = AlphanumericEncoder.decode( returnValue[a] );

            s.delete( 0, termSize );
        }
        return returnValue;
    }

    private int popInt( final StringBuilder data )
    {
        // Consumes one character, so every header and length value is read as a single character.
        final int returnValue = AlphanumericEncoder.decodeInt( data.subSequence( 0, 1 ).toString() );
        data.delete( 0, 1 );
        return returnValue;
    }

    private static final String ALPHANUMERIC =
                                                    "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
}

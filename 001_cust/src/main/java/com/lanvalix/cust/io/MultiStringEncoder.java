package com.lanvalix.cust.io;

import com.lanvalix.cust.util.scrambler.Scrambler;

/**
 * The MultiStringEncoder handles encoding and decoding of up to 30 Strings into a single String,
 * prefixing each String with its encoded length and optionally scrambling the result with a
 * Scrambler.
 *
 */
public class MultiStringEncoder
{
    // Members
    private final String m_scrambledPassword;
    private final Scrambler m_scrambler;

    /**
     * Instantiates a MultiStringEncoder.
     *
     * @param scramblerPassword String
     */
    public MultiStringEncoder(String scramblerPassword)
    {
        m_scrambledPassword = scramblerPassword;

        m_scrambler = new Scrambler(m_scrambledPassword,
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
    }

    /**
     * Takes Strings and returns an encoded String.
     *
     * @param strings String[]
     * @return The encoded String
     */
    public String encode(String[] strings)
    {
        if (strings.length > 30)
        {
            throw new IllegalArgumentException("This encoder can only support up to 30 Strings.");
        }
        String[] myArray = new String[strings.length];
        boolean reencodeAll = false;
        for (int index = 0; index < strings.length && reencodeAll == false; index++)
        {
            if (!AlphanumericEncoder.isAlphanumeric(strings[index]))
            {
                reencodeAll = true;
            }

        }
        for (int index = 0; index < strings.length; index++)
        {
            if (reencodeAll)
            {
                myArray[index] = AlphanumericEncoder.encode(strings[index]);
            }
            else
            {
                myArray[index] = strings[index];
            }
        }

        // the header holds the number of Strings, plus 30 if they were re-encoded
        int header = myArray.length;
        if (reencodeAll)
        {
            header += 30;
        }
        int max = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".length();
        StringBuilder data = new StringBuilder();
        data.append(AlphanumericEncoder.encodeInt(header));
        for (int index = 0; index < myArray.length; index++)
        {
            int len = myArray[index].length();
            if (len < max)
            {
                data.append(AlphanumericEncoder.encodeInt(len));
                data.append(myArray[index]);
            }
            else
            {
                throw new IllegalArgumentException("Strings[" + index + "] was " + len + " chars, but each String must be fewer than " + max + " chars.");
            }
        }


        StringBuilder toAppendTo = new StringBuilder();

        if (m_scrambledPassword != null)
        {
            toAppendTo.append(m_scrambler.encode(data.toString()));
        }
        else
        {
            toAppendTo.append(data);
        }

        return toAppendTo.toString();
    }

    /**
     * Decodes the encoded String and returns the constituent String values.
     *
     * @param value
     * @return String[]
     */
    public String[] decode(String value)
    {
        StringBuilder s = new StringBuilder();
        if (m_scrambledPassword != null)
        {
            s.append(m_scrambler.encode(value));
        }
        else
        {
            s.append(value);
        }

        int header = popInt(s);
        boolean reencoded = header > 30;
        header = reencoded ? header - 30 : header;
        String[] returnValue = new String[header];
        for (int index = 0; index < header; index++)
        {
            int termSize = popInt(s);
            returnValue[index] = s.substring(0, termSize);
            if (reencoded)
            {
                returnValue[index] = AlphanumericEncoder.decode(returnValue[index]);
            }
            s.delete(0, termSize);
        }
        return returnValue;
    }

    /**
     * Pops the decoded int off of the front of the given StringBuilder.
     * Valid int values must range from zero (0) to the length of the alphanumeric
     * character set.
     *
     * @param data
     * @return int
     */
    private int popInt(StringBuilder data)
    {
        int returnValue = AlphanumericEncoder.decodeInt(data.subSequence(0, 1).toString());
        data.delete(0, 1);
        return returnValue;
    }

}

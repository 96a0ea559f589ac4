package com.lanvalix.cust.io;

import com.lanvalix.cust.util.scrambler.Scrambler;
import com.lanvalix.cust.util.scrambler.SimpleScrambler;

/**
 * This class encodes and decodes OIDs in the x2 database into a more abbreviated string.
 * <p>
 * It can optionally keep a three-letter prefix readable, encoding ids of the form LLLnnnnnnnnnnn
 * as LLL_ followed by the encoded digits.
 */
public class OidEncoder
{
    public static final String SCRAMBLER_PASSWORD = "early blink raid fail beaver paper";


    protected boolean m_includePrefixWithUnderscore;
    /* controls whether upper case letters are escaped so that encoded oids are lower case */
    protected boolean m_isLowerCase = true;
    protected Scrambler m_scrambler;
    protected SimpleScrambler m_simpleScrambler;

    /**
     * @param simpleScrambler if true, then use the simple Scrambler
     * @param includePrefixWithUnderscore if true, 14-character oids with a 3-letter prefix are encoded as
     * the prefix, an underscore and the encoded remainder
     * @param alwaysCreateLowerCaseOids if true, upper case letters in the encoded string are escaped
     */
    public OidEncoder(boolean simpleScrambler, boolean includePrefixWithUnderscore, boolean alwaysCreateLowerCaseOids)
    {
        // Objects
        m_includePrefixWithUnderscore = includePrefixWithUnderscore;
        m_isLowerCase = alwaysCreateLowerCaseOids;
        if (simpleScrambler)
        {
            m_simpleScrambler = new SimpleScrambler(SCRAMBLER_PASSWORD);
        }
        else
        {
            m_scrambler = new Scrambler(SCRAMBLER_PASSWORD,
                    "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
        }
    }


    public String decode(String encodedOid)
    {
        int underscoreIndex = encodedOid.indexOf('_');
        if (underscoreIndex == -1)
        {
            String oid = decodeCaseSensitivity(encodedOid);
            oid = scramble(oid);
            oid = AlphanumericEncoder.decode(oid);
            return oid;
        }
        else
        {
            String prefix = encodedOid.substring(0, underscoreIndex);
            String other = encodedOid.substring(underscoreIndex + 1);
            other = decodeCaseSensitivity(other);
            other = scramble(other);
            other = AlphanumericEncoder.decode(other);
            while (other.length() < 11)
            {
                other = '0' + other;
            }
            return prefix + other;
        }
    }

    /**
     * @param oid if the prefix on the oid is LLL, then it is converted to an LLL_nnnnnnnnn format
     * if that was what was selected
     */

    public String encode(String oid)
    {
        String prefix = oid.substring(0, Math.min(oid.length(), 3));
        if (m_includePrefixWithUnderscore && oid.length() == 14)
        {
            boolean normalPrefix = Character.isLetter(prefix.charAt(0)) &&
                    Character.isLetter(prefix.charAt(1)) &&
                    Character.isLetter(prefix.charAt(2));
            if (normalPrefix)
            {
                String other = oid.substring(3);
                while (other.length() > 1 && other.charAt(0) == '0')
                {
                    other = other.substring(1);
                }
                other = AlphanumericEncoder.encode(other);
                other = scramble(other);
                other = encodeCaseSensitivity(other);
                return prefix + "_" + other;
            }
        }
        oid = AlphanumericEncoder.encode(oid);
        oid = scramble(oid);
        oid = encodeCaseSensitivity(oid);
        return oid;
    }


    public boolean isShowingPrefix()
    {
        return m_includePrefixWithUnderscore;
    }

    /**
     * Performs decoding of a 2-character sequence that starts with '5' to an uppercase letter:
     *    5b --> B
     * @param str String
     * @return String
     */
    private String decodeCaseSensitivity(String str)
    {
        // strings that were not lower-cased are left as they are
        if (isLowerCase() == false)
        {
            return str;
        }

        StringBuilder sb = new StringBuilder();

        for (int index = 0; ((index < str.length())); index++)
        {
            char ch = str.charAt(index);
            if (ch == '5')
            {
                index++;
                char next = str.charAt(index);
                if (Character.isLetter(next) == true)
                {
                    sb.append(Character.toUpperCase(next));
                }
                else
                {
                    sb.append(next);
                }
            }
            else
            {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Performs encoding of an uppercase letter to a 2-character sequence, beginning with '5':
     *    B --> 5b
     * <p>
     * A literal '5' is encoded as "55", so the result contains only lowercase letters.
     * @param str String
     * @return String
     */
    private String encodeCaseSensitivity(String str)
    {
        // if lower-casing is off, don't encode
        if (isLowerCase() == false)
        {
            return str;
        }

        StringBuilder sb = new StringBuilder();

        for (int index = 0; ((index < str.length())); index++)
        {
            char ch = str.charAt(index);
            if (Character.isLetter(ch) && Character.isUpperCase(ch))
            {
                sb.append('5');
                sb.append(Character.toLowerCase(ch));
            }
            else if (ch == '5')
            {
                sb.append("55");
            }
            else
            {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    private String scramble(String str)
    {
        if (m_simpleScrambler != null)
        {
            return m_simpleScrambler.encode(str);
        }
        return m_scrambler.encode(str);
    }

    /**
     * @return boolean
     */
    public boolean isLowerCase()
    {
        return m_isLowerCase;
    }

}

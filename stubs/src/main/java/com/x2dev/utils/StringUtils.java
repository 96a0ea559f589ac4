/* Stand-in for the host's com.x2dev.utils.StringUtils: only the members the cust program calls. */
package com.x2dev.utils;

/**
 * String helpers.
 */
public class StringUtils
{
    /**
     * Returns true if the string is null or has no characters.
     *
     * @param value String
     * @return boolean
     */
    public static boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * Returns true if the string is not empty and holds only digits.
     *
     * @param value String
     * @return boolean
     */
    public static boolean isNumeric(String value)
    {
        if (isEmpty(value))
        {
            return false;
        }
        for (int i = 0; i < value.length(); i++)
        {
            if (!Character.isDigit(value.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the string cut to at most <code>maxLength</code> characters (null stays null).
     *
     * @param value String
     * @param maxLength int
     * @return String
     */
    public static String truncate(String value, int maxLength)
    {
        if (value == null || value.length() <= maxLength)
        {
            return value;
        }
        return value.substring(0, maxLength);
    }
}

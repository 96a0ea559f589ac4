package com.lanvalix.cust.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * TextUtils provides methods that operate on strings.
 */
public class TextUtils
{

    public static String formatFileSize(long fileSizeInBytes)
    {
        DecimalFormat numberFormat = new DecimalFormat("0.0");
        // Number is in bytes?
        if (fileSizeInBytes < 1024)
        {
            return fileSizeInBytes + " bytes";
        }

        double value = fileSizeInBytes;

        // Number is in kilobytes?
        value = (value / 1024);

        if (value < 1024)
        {
            return numberFormat.format(value) + " KB";
        }

        // Number is in megabytes?
        value = (value / 1024);

        if (value < 1024)
        {
            return numberFormat.format(value) + " MB";
        }

        // Number is in gigabytes?
        value = (value / 1024);

        if (value < 1024)
        {
            return numberFormat.format(value) + " GB";
        }

        // Return terabytes
        value = (value / 1024);
        return numberFormat.format(value) + " TB";
    }

    /**
     * Returns true if list contains searchPhrase, ignoring non-alphanumeric characters, and
     * optionally ignoring case sensitivity.
     *
     * @param list
     * @param searchPhrase
     * @param ignoreCase
     * @return true if list contains searchPhrase
     */
    public static boolean containsMatchingAlphanumericChars(String[] list, String searchPhrase, boolean ignoreCase)
    {

        if (searchPhrase == null || list == null)
        {
            return false;
        }

        searchPhrase = stripToAlphanumericChars(searchPhrase);

        for (String item : list)
        {
            // stripToAlphanumericChars of item
            item = stripToAlphanumericChars(item);
            if (ignoreCase)
            {
                if (item.equalsIgnoreCase(searchPhrase))
                {
                    return true;
                }
            }
            else
            {
                if (item.equals(searchPhrase))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static String stripToAlphanumericChars(String text)
    {
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (Character.isLetterOrDigit(ch))
            {
                temp.append(ch);
            }
        }
        return temp.toString();
    }

    public static String convertToHumanExpression(String text, boolean makeLowerCase)
    {
        StringBuffer sb = new StringBuffer();

        Boolean wasUppercase = null;
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (Character.isLetter(ch))
            {
                if (Character.isUpperCase(ch))
                {
                    if (wasUppercase != null && wasUppercase.booleanValue())
                    {
                        sb.append(Character.toLowerCase(ch));
                    }
                    else
                    {
                        if (wasUppercase != null && !wasUppercase.booleanValue())
                        {
                            if (!Character.isWhitespace(sb.charAt(sb.length() - 1)))
                            {
                                sb.append(' ');
                            }
                        }
                        sb.append(ch);
                    }
                    wasUppercase = Boolean.TRUE;
                }
                else
                {
                    sb.append(ch);
                    wasUppercase = Boolean.FALSE;
                }
            }
            else
            {
                // non-letters become a single separating space
                if (sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1)))
                {
                    sb.append(' ');
                }
                wasUppercase = null;
            }
        }

        String returnValue = sb.toString();
        if (makeLowerCase)
        {
            returnValue = returnValue.toLowerCase();
        }
        return returnValue;
    }

    /**
     * Converts a string to CamelCase (removing spaces, special characters, and lower-casing the
     * first letter)
     *
     * @param s
     * @return the string, converted to camelCase
     */
    public static String convertToCamelCase(String s)
    {
        return convertToCamelCase(s, true, false);
    }

    /**
     * Converts a string to CamelCase, optionally removing spaces/non-alphanumeric characters,
     * optionally lower-casing the first letter
     *
     * @param s
     * @param stripChars whether special chars and spaces should be removed (<code>true</code>) or
     *        included in the output (<code>false</code>)
     * @param capitalizeFirstWord
     * @return
     */
    public static String convertToCamelCase(String s, boolean stripChars, boolean capitalizeFirstWord)
    {
        if (getLowerCaseCount(s) == 0 && getLetterOrDigitCount(s) < s.length())
        {
            s = s.toLowerCase();
        }

        boolean capitalizeNextLetter = capitalizeFirstWord;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (Character.isLetterOrDigit(ch))
            {
                if (capitalizeNextLetter)
                {
                    ch = Character.toUpperCase(ch);
                    capitalizeNextLetter = false;
                }
                else
                {
                    ch = Character.toLowerCase(ch);
                }
                sb.append(ch);
            }
            else
            {
                capitalizeNextLetter = true;
                if (!stripChars)
                {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the number of chars in the given string that are letters or digits.
     *
     * @param s
     * @return the number of chars in the given string that are letters or digits.
     */
    public static int getLetterOrDigitCount(String s)
    {
        int ctr = 0;

        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (Character.isLetterOrDigit(ch))
            {
                ctr++;
            }
        }
        return ctr;
    }

    /**
     * Returns the number of chars in the given string that are lower case letters.
     *
     * @param s
     * @return the number of chars in the given string that are lower case letters.
     */
    public static int getLowerCaseCount(String s)
    {
        int ctr = 0;

        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (Character.isLowerCase(ch))
            {
                ctr++;
            }
        }
        return ctr;
    }

    /**
     * Returns the shared prefix between two strings of equal length or characters.
     */
    public static String getSharedPrefix(String str1, String str2)
    {
        if (str1 == null)
        {
            throw new NullPointerException();
        }
        if (str2 == null)
        {
            throw new NullPointerException();
        }

        StringBuffer sb = new StringBuffer();

        for (int i=0; i<str1.length(); i++)
        {
            char ch = str1.charAt(i);
            if (i>=str2.length())
            {
                return sb.toString();
            }

            char ch2 = str2.charAt(i);
            if (ch != ch2)
            {
                return sb.toString();
            }

            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Returns the shared suffix between two strings of equal length or characters.
     *
     * @param str1
     * @param str2
     * @return
     */
    public static String getSharedSuffix(String str1, String str2) {
        if (str1 == null)
        {
            throw new NullPointerException();
        }
        if (str2 == null)
        {
            throw new NullPointerException();
        }

        StringBuffer sb = new StringBuffer();

        for (int i=0; i<str1.length(); i++)
        {
            int i1 = (str1.length()-1-i); // start at the end
            int i2 = (str2.length()-1-i); // start at the end


            if (i1<0 || i2<0)
            {
                return sb.toString();
            }

            char ch1 = str1.charAt(i1);
            char ch2 = str2.charAt(i2);
            if (ch1 != ch2)
            {
                return sb.toString();
            }

            sb.insert(0, ch1);
        }
        return sb.toString();
    }

    /**
     * Gets string in this template:
     *
     * milliseconds: "### ms" for below 800 (ex: 12 ms, 247 ms) seconds: "#.# s" for below 60
     * seconds (ex: 40.3 s, 59.9) minutes: "#.# m" for below 60 minutes (ex:26 m, 31.4 m) hours"
     * "#.## hr" (ex: 1.52 hr, 4.01, 12.02)
     *
     * @param millis
     * @return
     */
    public static String formatTime(long millis)
    {
        // ms
        if (millis < 800)
        {
            return millis + " ms";
        }

        DecimalFormat format = new DecimalFormat("#.#");
        double number = (millis / 1000d); // s

        // seconds
        if (number < 60)
        {
            return format.format(number) + " s";
        }

        number = (number / 60d); // m
        // minutes
        if (number < 60)
        {
            return format.format(number) + " m";
        }

        number = (number / 60d); // hr
        format = new DecimalFormat("#.##");
        return format.format(number) + " hr";
    }


    /**
     * Returns the output of calling toString(), or in special cases, gets an interesting toString.
     *
     * @param value
     * @return
     */
    public static String toString(Object value)
    {
        if (value == null)
        {
            return "null";
        }

        if (value instanceof SimpleDateFormat)
        {
            return ((SimpleDateFormat)value).toPattern();
        }

        String returnValue = value.toString();

        String ihs = "@" + Integer.toHexString(System.identityHashCode(value));
        if (returnValue.endsWith(ihs))
        {
            returnValue = returnValue.substring(0, returnValue.length() - ihs.length());
        }

        return returnValue;
    }
}

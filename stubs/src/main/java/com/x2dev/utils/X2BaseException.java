/* Stand-in for the host's com.x2dev.utils.X2BaseException: only the members the cust program calls. */
package com.x2dev.utils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * The host's checked exception.
 */
public class X2BaseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Wraps a cause.
     *
     * @param cause Throwable
     */
    public X2BaseException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Creates an exception whose message is the resource <code>key</code> of the bundle, formatted
     * with <code>arguments</code> by {@link MessageFormat}. When the bundle is null or lacks the key,
     * the message is the key followed by the arguments.
     *
     * @param resources ResourceBundle
     * @param key String
     * @param arguments Object[]
     */
    public X2BaseException(ResourceBundle resources, String key, Object[] arguments)
    {
        super(formatMessage(resources, key, arguments));
    }

    /**
     * Formats the message of a resource key.
     *
     * @param resources ResourceBundle
     * @param key String
     * @param arguments Object[]
     * @return String
     */
    private static String formatMessage(ResourceBundle resources, String key, Object[] arguments)
    {
        if (resources != null && resources.containsKey(key))
        {
            return MessageFormat.format(resources.getString(key), arguments);
        }
        return arguments == null ? key : key + " " + Arrays.toString(arguments);
    }
}

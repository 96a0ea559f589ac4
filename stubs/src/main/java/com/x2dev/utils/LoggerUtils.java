/* Stand-in for the host's com.x2dev.utils.LoggerUtils: only the members the cust program calls. */
package com.x2dev.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging helpers.
 */
public class LoggerUtils
{
    /**
     * Returns the throwable's stack trace (with its causes) as text.
     *
     * @param throwable Throwable
     * @return String
     */
    public static String convertThrowableToString(Throwable throwable)
    {
        StringWriter writer = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(writer))
        {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}

/* Stand-in for the host's com.x2dev.utils.types.PlainDate: only the members the cust program calls. */
package com.x2dev.utils.types;

import java.util.Calendar;
import java.util.Date;

/**
 * A date without a time of day: a {@link java.sql.Date} set to local midnight of its day.
 */
public class PlainDate extends java.sql.Date
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates today's date.
     */
    public PlainDate()
    {
        this(System.currentTimeMillis());
    }

    /**
     * Creates the date of the day that holds the given instant (in milliseconds since the epoch).
     *
     * @param time long
     */
    public PlainDate(long time)
    {
        super(toMidnight(time));
    }

    /**
     * Creates the date of the day that holds the given date.
     *
     * @param date Date
     */
    public PlainDate(Date date)
    {
        this(date.getTime());
    }

    /**
     * Returns local midnight of the day that holds the given instant.
     *
     * @param time long
     * @return long
     */
    private static long toMidnight(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}

package com.lanvalix.cust.io;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Converts between Java dates and Excel's serial dates (days since the start of the 1900 or 1904 date
 * system, with the time of day as the fraction), in the local time zone.
 */
public class ExcelDateUtil {
    private static final long DAY_MILLISECONDS = 24L * 60 * 60 * 1000;

    /**
     * The 1900 system counts 1900-01-01 as day 1 and, like Excel, also counts the day 1900-02-29 that never
     * was; this is the day before day 1.
     */
    private static final LocalDate START_1900 = LocalDate.of(1899, 12, 31);

    /**
     * The 1904 system counts 1904-01-01 as day 0.
     */
    private static final LocalDate START_1904 = LocalDate.of(1904, 1, 1);

    /**
     * @param date an Excel serial date
     * @param use1904windowing true for the 1904 date system, false for the 1900 date system
     * @return the date and time it stands for
     */
    public static Date getJavaDate(double date, boolean use1904windowing) {
        long wholeDays = (long) Math.floor(date);
        long millis = Math.round((date - wholeDays) * DAY_MILLISECONDS);
        LocalDate day;
        if (use1904windowing) {
            day = START_1904.plusDays(wholeDays);
        } else {
            // serial days after Excel's 1900-02-29 are one more than the real count
            day = START_1900.plusDays(wholeDays < 61 ? wholeDays : wholeDays - 1);
        }
        LocalDateTime time = day.atStartOfDay().plus(millis, ChronoUnit.MILLIS);
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * @param date a date (also a java.sql.Date; a date at midnight gives a whole number)
     * @param use1904windowing true for the 1904 date system, false for the 1900 date system
     * @return the Excel serial date of it
     */
    public static double getExcelDate(Date date, boolean use1904windowing) {
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
        LocalDate day = time.toLocalDate();
        double fraction = (double) (time.toLocalTime().toNanoOfDay() / 1000000) / DAY_MILLISECONDS;
        long days;
        if (use1904windowing) {
            days = ChronoUnit.DAYS.between(START_1904, day);
        } else {
            days = ChronoUnit.DAYS.between(START_1900, day);
            if (days >= 60) {
                // Excel counts 1900-02-29 too
                days++;
            }
        }
        return days + fraction;
    }
}

/*
 * Formats a Date or a millisecond time value as text with a SimpleDateFormat pattern.
 */
package org.tordelor.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    /** Formats the date with a SimpleDateFormat pattern such as "MMM d, yyyy". */
    public static String displayDate(String format, Date date) {
        // A new SimpleDateFormat for every call, in the default locale and time zone, so no
        // formatter is shared between threads.
        return new SimpleDateFormat(format).format(date);
    }

    public static String displayTimestamp(String format, long millis) {
        // millis counts from the Unix epoch, as the Date constructor takes it.
        return displayDate(format, new Date(millis));
    }
}

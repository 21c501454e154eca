package com.nordedex.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class for working with dates
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * SimpleDateFormat is not thread-safe, which is why parseDate is synchronized. The formats are
     * tried in this order, and the first successful parse wins.
     */
    private static SimpleDateFormat[] formats = {new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy/MM/dd")};

    /**
     * Attempts to parse a date in formats yyyy-MM-dd or yyyy/MM/dd
     *
     * @param dateString the date string to attempt to parse
     * @return the parsed date, or null if it could not be parsed
     */
    public static synchronized Date parseDate(String dateString) {
        for (SimpleDateFormat format : formats) {
            try {
                // SimpleDateFormat.parse may succeed on a leading prefix and ignore any trailing
                // text.
                return format.parse(dateString);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}

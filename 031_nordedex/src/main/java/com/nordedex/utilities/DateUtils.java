/*
 * Parses dates written as year-month-day with dash or slash separators, and returns null when
 * neither pattern fits.
 */
package com.nordedex.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    // accept yyyy-MM-dd, yyyy/MM/dd

    private static SimpleDateFormat[] formats = new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyy/MM/dd"),
    };

    /**
     * Synchronized because the shared SimpleDateFormat instances hold mutable parse state.
     * Patterns are tried in order, and the first success wins.
     */
    synchronized public static Date parse(String date) {
        for (SimpleDateFormat f : formats) {
            try {
                return f.parse(date);
            } catch (ParseException e) {
                //ignore
            }
        }

        return null;
    }

}

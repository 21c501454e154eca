package com.nordedex.activation;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Periods between activation dates.
 */
public class ActivationPeriods {
    private ActivationPeriods() {
    }

    /**
     * @return the number of whole years from start to end (negative if end is before start)
     */
    public static int yearsBetween(Date start, Date end) {
        if (end.before(start)) {
            return -yearsBetween(end, start);
        }
        Calendar from = new GregorianCalendar();
        from.setTime(start);
        Calendar to = new GregorianCalendar();
        to.setTime(end);
        int years = to.get(Calendar.YEAR) - from.get(Calendar.YEAR);
        from.add(Calendar.YEAR, years);
        if (from.after(to)) {
            years--;
        }
        return years;
    }
}

/*
 * Stores the date parsed from a matched element's text in the dd-MMM-yyyy pattern, such as a
 * two-digit day, a three-letter month and a four-digit year joined by hyphens, until reset sets it
 * back to null.
 */
package com.nordedex.plugins.ncbi.documents.importer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles elements containing a date.
 *
 */
class DateElementHandler extends ValueHandler {
    private Date date;

    DateElementHandler(String prefix, String expectedTag) {
        super(prefix, expectedTag);
    }

    @Override
    void setValue(String value) {
        this.date = parseDate(value);
    }

    /**
     * A fresh formatter is built for every parse because SimpleDateFormat keeps mutable state and
     * is not thread-safe.
     */
    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("dd-MMM-yyyy");
    }

    private static Date parseDate(String dateString) {
        try {
            return dateFormat().parse(dateString);
        } catch (ParseException e) {
            // Text that does not fit the pattern gives the current time instead of null.
            return new Date();
        }
    }

    Date getDate() {
        return date;
    }

    @Override
    void reset() {
        this.date = null;
    }
}

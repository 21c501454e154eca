/*
 * Parses an element's trimmed text as a date in dd-MMM-yyyy form and keeps it until reset clears
 * it to null.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class DateElementParser extends TextElementParser {

    private Date date;

    DateElementParser(String prefix, String localName) {
        super(prefix, localName);
    }

    @Override
    void parseText(String text) {
        date = parseDate(text);
    }

    private static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("dd-MMM-yyyy");
    }

    /**
     * Month abbreviations are matched using the default locale.
     */
    private static Date parseDate(String dateString) {
        try {
            return createDateFormat().parse(dateString);
        } catch (ParseException e) {
            // Text that does not fit the pattern yields the current time rather than an error, so
            // getDate is non-null after any parse.
            return new Date();
        }
    }

    Date getDate() {
        return date;
    }

    @Override
    void reset() {
        date = null;
    }
}

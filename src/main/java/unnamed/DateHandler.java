/*
 * Stores the date parsed from a dd-MMM-yyyy element text, falling back to the current time when
 * the text does not parse.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An Element Handler which collects a date from the document
 *
 */
class DateHandler extends TextHandler {
    private Date date;

    DateHandler(String sequenceType, String itemElement) {
        super(sequenceType, itemElement);
    }

    void setText(String text) {
        date = parseDate(text);
    }

    /**
     * A new formatter is made per call because SimpleDateFormat instances keep mutable state.
     */
    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("dd-MMM-yyyy");
    }

    private static Date parseDate(String date) {
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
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

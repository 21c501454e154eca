package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class DocumentFieldParser {
    /**
     * Shared across all calls, so access is guarded by its own lock below.
     */
    private static final java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Parses a string representation of a value into an object of the given type.
     *
     *
     * @param value       the string representation to parse
     * @param type the class the parsed value should have
     * @return the parsed object of the given type.
     * @throws DocumentFieldParseException if there was a problem parsing value into an object of appropriate type
     * @throws UnexpectedClassOfDocumentFieldException
     *                                     if <code>type</code> wasn't one of the supported Classes
     */
    public static Object parseFieldValue(String value, Class<? extends Object> type) throws DocumentFieldParseException, UnexpectedClassOfDocumentFieldException {
        // Passing null for the options turns off the allowed-value check.
        return parseFieldValue(value, type, null);
    }

    /**
     * Equivalent to parseFieldValue(value, <code>String.class</code>), except that value is compared against
     * a list of options.
     *
     * @param value              the value of the String field
     * @param options the list of allowable string options
     * @throws DocumentFieldParseException
     *          if value is not in the list of allowed options
     */
    public static Object parseFieldValue(String value, String[] options) throws DocumentFieldParseException, UnexpectedClassOfDocumentFieldException {
        // Delegates with String.class so the option check applies; a null options array throws
        // before the parse.
        return parseFieldValue(value, String.class, Arrays.asList(options));
    }

    /**
     * Parses a string representation of a value into an object of the given type.  If <code>type</code> is
     * <code>String.class</code> and <code>enumeratedValues</code> is not null, value is compared against that list
     * of allowed options to determine whether it is a valid value.
     *
     * @param value              the value of the String field
     * @param type the class of this field
     * @param enumeratedValues   the list of allowable string options
     * @throws DocumentFieldParseException
     *          if value is not in the list of allowed options
     */
    private static Object parseFieldValue(String value, Class<?> type, List<String> enumeratedValues)
            throws DocumentFieldParseException, UnexpectedClassOfDocumentFieldException {

        // Option lists only make sense for String fields; any other pairing is a caller bug,
        // reported unchecked instead of as a parse error.
        if(type != String.class && enumeratedValues != null) {
            throw new IllegalArgumentException("type wasn't String.class ("+type+"), and enumeratedValues wasn't null "+ Arrays.asList(enumeratedValues)+"");
        }
        try {
            Object toReturn;
            if (type == String.class) {
                // With no list every string is accepted, including null; with a list, matching is
                // exact and case-sensitive.
                if (enumeratedValues == null || enumeratedValues.contains(value)) {
                    toReturn = value;
                }
                else {
                    throw new DocumentFieldParseException(
                            "The value '" + value + "' was not a valid value. Valid values are: \n\n" + StringUtilities.join("\n", enumeratedValues)
                    );
                }
            }
            else if(type == Integer.class) {
                toReturn = new Integer(value);
            }
            else if(type == Long.class) {
                toReturn = new Long(value);
            }
            else if(type == Double.class) {
                toReturn = new Double(value);
            }
            else if(type == Float.class) {
                toReturn = new Float(value);
            }
            else if(type == Percentage.class) {
                Double percent = Double.valueOf(value);
                // Counts the digits after the last '.', so "12.50" gives 5-1-2 = 2 decimal places;
                // with no '.', lastIndexOf is -1, which gives length, so a whole number like "12"
                // gives 2 and the max only guards negatives.
                int indexOfDecimal = value.length()-1-value.lastIndexOf('.');
                toReturn = new Percentage(percent, Math.max(0, indexOfDecimal));
            }
            else if(type == Date.class) {
                // A value that parses as a long is taken as epoch milliseconds; only when it fails
                // is the text tried against the yyyy-MM-dd HH:mm:ss pattern.
                try{
                    long longDate = Long.parseLong(value);
                    toReturn = new Date(longDate);
                }catch(NumberFormatException ex){
                    // SimpleDateFormat is not thread-safe and this single instance is shared by
                    // all callers, so every parse must hold its lock.
                    synchronized (dateFormat){
                        toReturn = dateFormat.parse(value);
                    }
                }
            }
            else if(type == URN.class) {
                toReturn = new URN(value);
            }
            else if(type == URL.class) {
                toReturn = new URL(value);
            }
            else if(type == Boolean.class) {
                // Never fails: anything other than "true" in any case, including null, becomes
                // false.
                toReturn = Boolean.valueOf(value);
            }
            else {
                // Thrown inside the try but not caught by it, so it reaches the caller unchanged.
                throw new UnexpectedClassOfDocumentFieldException(type);
            }
            return toReturn;
        }
        catch (NumberFormatException ex) {
            throw new DocumentFieldParseException(
                    "The text \"" + value + "\" wasn't a valid number", ex
            );
        }
        catch (ParseException ex) {
            throw new DocumentFieldParseException(
                    "The text \"" + value + "\" wasn't a valid " + type+ ".\n\nNote that for dates, " +
                            "the format must either be a single number (millisecond format), or the format " +
                            "yyyy-MM-dd HH:mm:ss",
                    ex
            );
        }
        catch (MalformedURNException ex) {
            throw new DocumentFieldParseException(
                    "The text \"" + value + "\" wasn't a valid Geneious URN", ex
            );
        }
        catch (MalformedURLException ex) {
            throw new DocumentFieldParseException(
                    "The text \"" + value + "\" wasn't a valid URL", ex
            );
        }
    }

    /**
     * Carries the unsupported type so callers can report which field class was rejected.
     */
    public static class UnexpectedClassOfDocumentFieldException extends Exception {
        private Class unexpectedClass;

        public UnexpectedClassOfDocumentFieldException(Class unexpectedClass) {
            this.unexpectedClass = unexpectedClass;
        }

        public Class getUnexpectedClass() {
            return unexpectedClass;
        }
    }

    /**
     * Wraps conversion failures with a message that quotes the offending text.
     */
    public static class DocumentFieldParseException extends Exception {
        public DocumentFieldParseException(String message) {
            super(message);
        }

        public DocumentFieldParseException(String s, Throwable cause) {
            super(s, cause);
        }
    }

}

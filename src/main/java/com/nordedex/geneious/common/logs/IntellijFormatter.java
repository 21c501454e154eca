package com.nordedex.geneious.common.logs;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Formats log records on a single line as time, level, thread id and message, followed by the location
 * of the caller of the logger padded out to the end of the line.
 */
public class IntellijFormatter extends Formatter {

    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Returns just "at " when no Logger frame is on the stack. This happens when format is called
     * outside a Logger.log call, for example from a handler that formats later on another thread.
     */
    private static String callerLocation() {
        StackTraceElement elements[] = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append("at ");
        int i = 0;
        // find the first frame of the logger
        while (i < elements.length) {
            String cn = elements[i].getClassName();
            // The class name must match exactly. A subclass of Logger, or a wrapper around it, is
            // reported as the caller.
            if (loggerClassName.equals(cn)) {
                break;
            }
            i++;
        }

        // skip past the logger frames to the caller
        while (i < elements.length) {
            StackTraceElement e = elements[i];
            String cn = e.getClassName();
            if (!(loggerClassName.equals(cn))) {
                sb.append(cn).append(".").append(e.getMethodName()).append("(").append(e.getFileName()).append(":").append(e.getLineNumber()).append(")");
                break;
            }
            i++;
        }
        return sb.toString();
    }

    private static final String loggerClassName = Logger.class.getName();

    private static final Properties loggingProperties = new Properties();

    static {
        try {
            String f = System.getProperty("java.util.logging.config.file");
            // A missing or unreadable file is ignored, which leaves the properties empty.
            if (f == null) {
                f = System.getProperty("java.home") + "/lib/logging.properties";
            }
            loggingProperties.load(new FileInputStream(f));
        } catch (Exception ignore) {

        }
    }

    private static String formatLevel(Level level) {
        StringBuilder builder = new StringBuilder(level.toString());
        // Pads to 7 characters, for example "INFO" becomes "INFO   ". Longer level names are not
        // cut.
        while(builder.length() < 7) {
            builder.append(' ');
        }
        return builder.toString();
    }

    /**
     * Pads the given integer value with leading '0's so that it has 3 digits
     * when the value is less than 100. If the value is greater than 99, the
     * standard number format is used.
     */
    private static String padMillis(int i) {
        // Expects a millisecond value from 0 to 999.
        if (i < 10) {
            return "00" + i;
        } else if (i < 100) {
            return "0" + i;
        }
        return Integer.toString(i);
    }

    private static String padTwoDigits(int i) {
        if (i < 10) {
            return "0" + i;
        }
        return Integer.toString(i);
    }

    @Override
    public String format(LogRecord record) {
        // A new Calendar is created for each record, so concurrent calls share no calendar. It
        // uses the default time zone.
        final Calendar calendar = Calendar.getInstance();
        StringBuilder builder = new StringBuilder();
        calendar.setTimeInMillis(record.getMillis());
        builder.append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
        builder.append(':');
        builder.append(padTwoDigits(calendar.get(Calendar.MINUTE)));
        builder.append(':');
        builder.append(padTwoDigits(calendar.get(Calendar.SECOND)));
        builder.append('.');
        builder.append(padMillis(calendar.get(Calendar.MILLISECOND)));
        builder.append(' ');

        builder.append(formatLevel(record.getLevel()));
        builder.append(' ');
        builder.append(record.getThreadID());
        builder.append("   ");

        // This is the raw message, so parameters such as {0} are not filled in.
        builder.append(record.getMessage());

        String callerLocation = callerLocation();

        // pad so the caller location ends at a fixed column, with at least 3 spaces
        int neededSpaces = 200 - 47 - builder.length() - callerLocation.length();
        // Example: a 60-character line with a 40-character location gets 200 - 47 - 60 - 40 = 53
        // spaces.
        if (neededSpaces < 3) {
            neededSpaces = 3;
        }
        for(int i=0; i < neededSpaces; i++) {
            builder.append(' ');
        }

        builder.append(callerLocation);

        builder.append(lineSeparator);

        return builder.toString();
    }
}

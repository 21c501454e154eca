package com.nordedex.geneious.common.logs;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.logging.Logger;

/**
 * Used to log information to the console as well as to the shared log
 */
public class Logs {
    private Logs() {
    }

    /**
     * This is the logger every method here writes to. Fine messages only appear if its level
     * allows them.
     */
    public static final Logger SHARED = Logger.getLogger("com.nordedex.geneious.shared");

    /**
     * Helper for formatting the timestamp for temp messages
     * @return The current time formatted as hours:minutes:seconds.milliseconds
     */
    private static String formatTimestamp() {
        long now = SystemUtilities.currentTimeMillis();

        Date d = new Date(now);
        Formatter formatter = new Formatter();
        // %tk gives the hour 0–23 without zero padding, and %< reuses the same date argument. For
        // example: "9:05:07.042".
        formatter.format("%tk:%<tM:%<tS.%<tL", d);
        return formatter.toString();
    }

    /**
     * Will output the message to the console and the logs as a fine level message.
     */
    public static void temp(String message) {
        temp(0, message);
    }

    /**
     * Will output the message to the console and the logs as a fine level message, like {@link #temp(String)}.
     */
    public static void logMessage(String message) {
        temp(0, message);
    }

    /**
     * Will output the message to the console and the logs as a fine level message.
     *
     * @param withStackTraceDepth indicates how many items from the stack trace to display.  Set to 0 to show where the call came from, set to one or more to show what called the function above.
     */
    public static void temp(int withStackTraceDepth, String message) {
        // The console copy is skipped when running from a distribution, but the logger always
        // receives the message.
        if (!Program.isRunningFromADistribution()) {
            printWithTimestamp(message, withStackTraceDepth);
        }
        SHARED.fine(message);
    }

    /**
     * Will output the message to the console and the logs as a fine level message.
     * Allows using a format string as per the Formatter class.
     * @param format The format of the message
     * @param objects The objects to put into the formatter
     */
    public static void temp(String format, Object... objects) {
        // A Formatter with no target builds into an internal StringBuilder, which toString
        // returns.
        Formatter f = new Formatter();
        f.format(format, objects);
        Logs.temp(f.toString());
    }

    private static boolean includeThreadId = false;

    /**
     * This skips frames until the first Logs frame, then skips every Logs frame. It then skips a
     * further withStackTraceDepth non-Logs frames. Depth 0 gives the direct caller and 1 gives
     * that caller's caller. It returns "" when the stack runs out.
     */
    private static String callerLink(int withStackTraceDepth) {
        StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
        int i = 0;
        // The name is compared as a literal string, so renaming or moving this class would make
        // every lookup return "".
        while (i < stackTrace.length && !stackTrace[i].getClassName().equals("com.nordedex.geneious.common.logs.Logs")) {
            i++;
        }
        while (i < stackTrace.length) {
            StackTraceElement element = stackTrace[i];
            if (!element.getClassName().equals("com.nordedex.geneious.common.logs.Logs")) {
                if (withStackTraceDepth <= 0) {
                    return formatAsClickableLinkInIntelliJ(element);
                } else {
                    withStackTraceDepth--;
                }
            }
            i++;
        }
        return "";
    }

    /**
     * Formats a stack trace element as a clickable hyperlink that when clicked launches the source at this stack line in a new window in IntelliJ
     *
     * @param element StacktraceElement to convert
     * @return Link in format "at com.company.ClassName.methodName(SourceFile.java:lineNumber)"
     */
    public static String formatAsClickableLinkInIntelliJ(StackTraceElement element) {
        // This mirrors the standard stack-trace line format, which IDE consoles turn into links.
        return "at " + element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")"; // get a hyperlink to it
    }

    /**
     * Prints the message in the following format:<br>
     * {TimeStamp}  {Message} {FormattedCallStack}
     *
     * @param message             The message to print
     * @param withStackTraceDepth The call stack depth to print the source line for
     */
    private static void printWithTimestamp(String message, int withStackTraceDepth) {
        if (includeThreadId) {
            message = "" + Thread.currentThread().getId() + ":" + message;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The link is computed here, inside Logs, so the frame-skipping above still finds this
        // class on the stack.
        String callerLink = callerLink(withStackTraceDepth);
        stringBuilder.append(formatTimestamp());
        stringBuilder.append(' ');
        stringBuilder.append(message);
        if (callerLink.length() > 0) {
            // Padding is chosen so the link ends near column 153. For example, a 100-character
            // line with a 40-character link gets 13 spaces. Longer lines still get at least 3
            // spaces.
            int remainingSpace = 153 - stringBuilder.length() - callerLink.length();
            if (remainingSpace < 3) { // make sure we always have a space between the message and the caller link
                remainingSpace = 3;
            }
            for (int i = 0; i < remainingSpace; i++) {
                stringBuilder.append(' ');
            }
            stringBuilder.append(callerLink);
        }
        System.out.println(stringBuilder);
    }

    /**
     * Will output the message to the logs as a fine level message.
     *
     * @param message The message to give to the logger
     */
    public static void fine(String message) {
        SHARED.fine(message);
    }

    /**
     * Same as {@link #fine(String)}.
     */
    public static void logFine(String message) {
        fine(message);
    }

    /**
     * Same as {@link #info(String)}.
     */
    public static void log(String message) {
        info(message);
    }

    /**
     * Same as {@link #warning(String)}.
     */
    public static void logWarning(String message) {
        warning(message);
    }

    /**
     * Will output the message to the logs as a fine level message.
     * Allows using a format string as per the Formatter class.
     * @param format The format of the message
     * @param objects The objects to put into the formatter
     */
    public static void fine(String format, Object... objects) {
        Formatter f = new Formatter();
        f.format(format, objects);
        Logs.fine(f.toString());
    }

    /**
     * Will output the message to the console and the logs as an info level message.
     * Will also print a time stamp.
     *
     * @param message The message to give to the logger
     */
    public static void info(String message) {
        if (!Program.isRunningFromADistribution()) {
            printWithTimestamp(message, 0);
        }
        SHARED.info(message);
    }

    /**
     * Will output the message to the console and the logs as an warning level message.
     *
     * @param message The message to give to the logger
     */
    public static void warning(String message) {
        // Warnings and severe messages go to the console even in a distribution, unlike info and
        // temp.
        message = "WARNING: " + message;
        printWithTimestamp(message, 0);
        SHARED.warning(message);
    }


    /**
     * Will output the message to the console and the logs as an severe level message.
     *
     * @param message The message to give to the logger
     */
    public static void severe(String message) {
        printWithTimestamp(message, 0);
        SHARED.severe(message);
    }

    /**
     * Will output the message to the console and the logs as an info level message.
     * Allows using a format string as per the Formatter class.
     * @param format The format of the message
     * @param objects The objects to put into the formatter
     */
    public static void info(String format, Object... objects) {
        Formatter f = new Formatter();
        f.format(format, objects);
        Logs.info(f.toString());
    }

    /**
     * Prints a message if a duration is larger than the supplied threshold.
     * Takes the start time as a parameter, compares with the current time, prints it and returns the duration.
     *
     * @param startTime nanoseconds timestamp, usually from Logs.start()
     * @param thresholdInMilis if the duration is under the threshold, won't print anything
     * @param infoMessage additional information to add to the print
     * @return the duration in milliseconds
     */
    public static long duration(long startTime, long thresholdInMilis, String infoMessage) {
        long durationMillis = (start() - startTime) / 1000;
        if (durationMillis >= thresholdInMilis * 1000) {
            String time;
            if (durationMillis >= 10000) {
                time = String.format("%,d", durationMillis / 1000);
            } else if (durationMillis >= 1000) {
                time = "" + durationMillis / 1000 + "." + (durationMillis % 1000) / 100;
            } else {
                time = "0." + (durationMillis % 1000) / 100 + (durationMillis % 100) / 10;
            }
            temp("Took " + time + " milliseconds " + infoMessage);
        }
        return durationMillis / 1000;
    }

    /**
     * @return the current time relative to an arbitrary origin (nanoseconds).
     *
     */
    public static long start() {
        // nanoTime has an arbitrary origin, so its value is only meaningful as a difference
        // between two calls.
        return System.nanoTime();
    }

    /**
     * Lists each element of the collection on its own line, prefixed by its index and followed by its toString() representation.
     *
     * @param objects Collection to print out
     * @return Collection object as a string, as described
     */
    public static <T> String collectionToString(Collection<T> objects) {
        // Indices start at 0, and each entry ends with a newline, including the last.
        int i = 0;
        StringBuilder stringBuilder = new StringBuilder();
        for (T object : objects) {
            stringBuilder.append(i++).append(": ").append(object).append('\n');
        }
        return stringBuilder.toString();
    }
}

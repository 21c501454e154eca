/*
 * Routes messages to a java.util.logging Logger named "com.nordedex.geneious.shared", and also
 * prints them to standard output through printLine. logMessage, logMessageAt, logFormatted and
 * logInfo print only when Program.isGuiMode() is false, while logWarning and logSevere print in
 * every mode. Each printed line has a timestamp, the message, and the first calling frame outside
 * this class, padded to the right. isDebugEnabled reads the logger level once and keeps the answer
 * in two public static flags.
 */
package com.nordedex.geneious.common.logs;

import com.nordedex.geneious.common.Program;

import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Logs {
    private Logs() { }

    public static final Logger log = Logger.getLogger("com.nordedex.geneious.shared");

    private static String getTimestamp() {
        long l = System.currentTimeMillis();
        final Date d = new Date(l);
        Formatter f = new Formatter();
        // %tk is the hour of a 24-hour clock without a leading zero, so 9:05:03 and 42 ms prints
        // as "9:05:03.042".
        f.format("%tk:%<tM:%<tS.%<tL", d);
        return f.toString();
    }

    public static void logMessage(String message) {
        logMessageAt(0, message);
    }

    /**
     * extraLevels becomes printLine's overrideDepth, which skips that many more caller frames
     * outside this class. A helper that wraps this method can then report its own caller.
     */
    public static void logMessageAt(int extraLevels, String message) {
        if (!Program.isGuiMode()) {
            printLine(message, extraLevels);
        }
        // always pass to the logger
        log.fine(message);
    }

    /**
     * Uses java.util.Formatter syntax, the same as String.format.
     */
    public static void logFormatted(String format, Object... args) {
       Formatter f = new Formatter();
       f.format(format, args);
       logMessage(f.toString());
   }

    public static String toXmlString(Element element) {
        if (element == null) {
            return "(null)";
        }
        return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
    }

    public static boolean loggingChecked = false;
    public static boolean debugEnabled = false;

    /**
     * Only the first call asks the logger. Later calls return the stored flag, so a level changed
     * afterwards is seen only if loggingChecked is reset.
     */
    public static boolean isDebugEnabled() {
        if (loggingChecked) {
            return debugEnabled;
        }
        loggingChecked = true;
        if (log.isLoggable(Level.FINE)) {
            debugEnabled = true;
        }
        return debugEnabled;
    }

    private static String getCallerLocation(int overrideDepth) {
        // The first loop skips frames until the first frame of this class. The second loop passes
        // over the remaining frames of this class and returns the first frame outside it, after
        // skipping overrideDepth such frames. It returns "" if none is left.
        StackTraceElement[] st = new Throwable().getStackTrace();
        int i = 0;
        while (i < st.length && !st[i].getClassName().equals("com.nordedex.geneious.common.logs.Logs")) { // skip frames until we reach this class
            i++;
        }
        while (i < st.length) {
            StackTraceElement ste = st[i];
            String className = ste.getClassName();
            if (!className.equals("com.nordedex.geneious.common.logs.Logs")) {
                if (overrideDepth < 1) {
                    return "at " + className + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
                } else {
                    overrideDepth--;
                }
            }
            i++;
        }
        return "";
    }

    private static boolean includeThreadId = false;

    // formats the message with a timestamp and caller location and prints it to standard output
    private static void printLine(String message, int overrideDepth) {
        if (includeThreadId) {
            message = ""+Thread.currentThread().getId() + ":" + message;
        }
        StringBuilder sb = new StringBuilder();
        String atCallerLocation = getCallerLocation(overrideDepth);
        sb.append(getTimestamp());
        sb.append(" ");
        sb.append(message);
        int atLength = atCallerLocation.length();
        if (atLength > 0) {
            // Pads so that the caller location ends at column 153, with at least 3 spaces.
            // Example: 40 chars of text and a 60-char location give 53 spaces.
            int targetOffset = 153 - sb.length() - atLength;
            if (targetOffset < 3) {
                targetOffset = 3;
            }
            for (int i = 0; i < targetOffset; i++) {
                sb.append(" ");
            }
            sb.append(atCallerLocation);
        }
        System.out.println(sb);
    }

    public static void logFine(String msg) {
        log.fine(msg);
    }

    public static void logInfo(String msg) {
        if (!Program.isGuiMode()) {
            printLine(msg, 0);
        }
        // always pass to the logger
        log.info(msg);
    }

    public static void logWarning(String msg) {
        // The "WARNING: " prefix goes to both the console and the logger.
        String warning = "WARNING: " + msg;
        printLine(warning, 0);

        // always pass to the logger
        log.warning(warning);
    }

    public static void logSevere(String msg) {
        printLine(msg, 0);
        // always pass to the logger
        log.severe(msg);
    }

    /**
     * Always returns the elapsed time but logs only when it reaches maxMillis, so a maxMillis of 0
     * always logs.
     */
    public static long logElapsed(long startMillis, long maxMillis, String message) {
        long elapsedMillis = System.currentTimeMillis()-startMillis;
        if (elapsedMillis>=maxMillis) {
            logMessage("Took "+elapsedMillis+" milliseconds "+message);
        }
        return elapsedMillis;
    }

    /**
     * Numbers the items from 0 and puts each on its own line ending in '\n'. An empty collection
     * gives "".
     */
    public static String formatCollection(Collection objects) {
        int c = 0;
        StringBuilder sb = new StringBuilder();
        for (Object obj : objects) {
            sb.append(c++);
            sb.append(": ");
            sb.append(obj);
            sb.append('\n');
        }
        return sb.toString();
    }
}

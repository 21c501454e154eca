/*
 * Builds TalkbackIncident objects for exceptions, hangs, runs of severe log records and user
 * reports. Each public factory gathers a map of type-specific fields, and buildIncident lays that
 * map over defaults: type, application name and version, time, sequence number, and Java and OS
 * details. Exception and hang incidents also find the first stack frame outside the internal
 * prefixes and ask the optional stack analyser which plugin and address to name. The
 * reportIncident methods pass a new incident straight into TalkbackClient's dialog.
 */
package com.nordedex.geneious.common.talkback.client;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.talkback.shared.Field;
import com.nordedex.geneious.common.talkback.shared.IncidentType;
import com.nordedex.geneious.common.talkback.shared.TalkbackIncident;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.HangWatcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Creates {@link TalkbackIncident} objects.
 */
public final class TalkbackIncidentFactory {

    private static final Logger logger = Logger.getLogger(TalkbackIncidentFactory.class.getName());

    private TalkbackIncidentFactory() {
        // Prevent external instantiation
    }

    /**
     * Static and atomic, so each incident built in this class gets a distinct number, starting at
     * 1, even when incidents are built from several threads.
     */
    private static AtomicInteger sequenceNumber = new AtomicInteger(0);

    private static TalkbackIncident buildIncident(Map<Field, Object> fields) {

        // Default timestamp; a log incident replaces it with the time of its newest record.
        final long TIME_MILLIS = System.currentTimeMillis();

        // Only a warning is logged, and the UNSPECIFIED type set below is kept.
        if(!fields.containsKey(Field.INCIDENT_TYPE)) {
            logger.warning("Unspecified incident type ");
        }

        // Defaults go in first so that the caller's values, put in afterwards, win.
        Map<Field, Object> requiredFields = new HashMap<Field, Object>();
        requiredFields.put(Field.INCIDENT_TYPE, IncidentType.UNSPECIFIED);
        requiredFields.put(Field.IS_TEST, TestGeneious.isRunningTest());
        requiredFields.put(Field.APPLICATION_NAME, Program.name());

        requiredFields.put(Field.INCIDENT_DATETIME, TIME_MILLIS);
        requiredFields.put(Field.APPLICATION_VERSION, Program.version());
        // The number is used up even if the incident is never shown or sent.
        requiredFields.put(Field.INCIDENT_SEQUENCE_NUMBER, sequenceNumber.incrementAndGet());

        String version = System.getProperty("java.version");
        if(version != null) {
            // The version is followed by the data model in parentheses, such as " (64 bit)", or
            // "?" when sun.arch.data.model is absent.
            requiredFields.put(Field.JAVA_VERSION, version + " (" + System.getProperty("sun.arch.data.model", "?") + " bit)");
        }
        if(!Program.buildDate().equals("")) {
            requiredFields.put(Field.APPLICATION_BUILD_DATE, Program.buildDate());
        }

        // System Properties
        String property = System.getProperty("os.name");
        if(property != null) {
            requiredFields.put(Field.APPLICATION_PLATFORM, property + " (" + System.getProperty("os.arch") + ")");
        }

        requiredFields.put(Field.RUNNING_FROM_DISTRIBUTION, Program.isRunningFromADistribution());

        // Then set any fields that were already initialized - this ensures that important values such
        // as stacktraces can never be accidentally overridden.
        for(Map.Entry<Field, Object> entry : fields.entrySet()) {
            // Null caller values are skipped so they never erase a default; for example, an
            // exception with a null message leaves no EXCEPTION_MESSAGE entry at all.
            if(entry.getValue() != null) {
                requiredFields.put(entry.getKey(), entry.getValue());
            }
        }

        return TalkbackIncident.forFields(requiredFields, TestGeneious.isRunningTest());
    }

    public static TalkbackIncident forUserReport(String message) {
        return buildIncident(userReportFields(message));
    }

    public static TalkbackIncident forException(Thread thread, Throwable exception) {
        return buildIncident(exceptionFields(thread, exception));
    }

    public static TalkbackIncident forException(Throwable exception) {
        return forException(Thread.currentThread(), exception);
    }

    /**
     * The records must be non-empty and ordered oldest first; the type is set after summarising.
     */
    public static TalkbackIncident forSevereLog(List<LogRecord> records) {
        Map<Field, Object> fields = summarizeLogRecords(records);
        fields.put(Field.INCIDENT_TYPE, IncidentType.SEVERE_LOG);
        return buildIncident(fields);
    }

    public static TalkbackIncident forHang() {
        return buildIncident(hangFields());
    }

    private static final Formatter logFormatter = new SimpleFormatter();

    /**
     * Uses the last record as LAST_LOG_ENTRY and the newest time as the incident time. An empty
     * list fails at getLast with NoSuchElementException before any ordering check. Equal
     * timestamps are allowed, but a decreasing one throws IllegalArgumentException.
     */
    private static Map<Field, Object> summarizeLogRecords(List<LogRecord> records) {
        Map<Field, Object> fields = new HashMap<Field, Object>();
        LinkedList<LogRecord> orderedRecords = new LinkedList<LogRecord>(records);

        fields.put(Field.LAST_LOG_ENTRY, logFormatter.format(orderedRecords.getLast()));

        long mostRecentDate = 0;

        StringBuffer logHistory = new StringBuffer();
        for(LogRecord record : orderedRecords) {
            // A newline comes before each entry, so the history starts with one.
            logHistory.append('\n').append(logFormatter.format(record));
            if(record.getMillis() < mostRecentDate) {
                throw new IllegalArgumentException("Records not ordered by date");
            }
            mostRecentDate = record.getMillis();
        }

        fields.put(Field.INCIDENT_DATETIME, mostRecentDate);
        fields.put(Field.LOG_HISTORY, logHistory.toString());
        return fields;
    }

    /**
     * Keeps both ends of an overlong string and joins them with middle; if maxLength is shorter
     * than middle, no marker is inserted. For example, with big of length 20, middle "..." of
     * length 3 and maxLength 10, the target is 7, head 3 and tail 4, giving 3 + 3 + 4 = 10
     * characters.
     */
    static String truncateMiddle(String big, String middle, int maxLength) {
        if(big.length() <= maxLength) {
            return big;
        }
        if(maxLength < middle.length()) {
            middle = "";
        }
        int targetLength = maxLength - middle.length();

        int head = targetLength / 2;
        int tail = targetLength - head;

        String truncated = big.substring(0, head) + middle + big.substring(big.length() - tail);

        assert truncated.length() == Math.min(big.length(), maxLength);
        return truncated;
    }

    private static Map<Field, Object> exceptionFields(Thread thread, Throwable exception) {
        Map<Field, Object> fields = new HashMap<Field, Object>();
        if(thread != null) {//in some rare cases the thread may be null?
            fields.put(Field.THREAD, thread);
        }

        // The Class object itself is stored, not its name.
        fields.put(Field.EXCEPTION_CLASS, exception.getClass());
        String stackTrace = ErrorUtilities.getStackTraceOnly(exception);
        // Cut in the middle to fit the STACKTRACE length limit, keeping the start and end of the
        // text.
        stackTrace = truncateMiddle(stackTrace, "\n...\n", Field.STACKTRACE.maxLength());

        fields.put(Field.STACKTRACE, stackTrace);
        fields.put(Field.EXCEPTION_MESSAGE, exception.getMessage());
        fields.put(Field.ALL_STACKTRACES, HangWatcher.getAllThreadStackTraces());
        fields.put(Field.SYSTEM_PROPERTIES, System.getProperties().toString());
        fields.put(Field.INCIDENT_TYPE, IncidentType.EXCEPTION);

        // Now add the stack processed stacktrace fields (line number etc).  First, find the original cause
        // which will be the most useful for fixing
        Throwable originalThrowable = exception;
        while (originalThrowable.getCause() != null) {
            originalThrowable = originalThrowable.getCause();
        }
        // The location fields come from the innermost cause, while STACKTRACE keeps the trace of
        // the exception that was passed in.
        fields.putAll(stackTraceFields(originalThrowable.getStackTrace()));

        return fields;
    }

    /**
     * This is a prefix match, so "java" also covers javax and any class name that begins with
     * those letters.
     */
    private static boolean isInternalFrame(StackTraceElement stackElement){
        for (String prefix : Arrays.asList("java", "com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence", "org.jdom")){
            if (stackElement.getClassName().startsWith(prefix)){
                return true;
            }
        }
        return false;
    }
    
    
    private static Map<Field, Object> stackTraceFields(StackTraceElement[] stackTrace) {
        Map<Field,Object> fields = new HashMap<Field, Object>();

        // An empty trace gives an empty map, so no location or analysis fields are added.
        if (stackTrace.length > 0){
            int tracePoint = 0;
            // Skips leading internal frames to reach the first frame from other code; if every
            // frame is internal, the top frame is used. For example, frames [java.util...,
            // org.jdom..., a plugin class] select index 2.
            while (isInternalFrame(stackTrace[tracePoint])) {
                tracePoint++;
                if (tracePoint == stackTrace.length){//nothing but internal stacks, just take the top stack.
                    tracePoint = 0;
                    break;
                }
            }

            StackTraceElement stackElement= stackTrace[tracePoint];

            fields.put(Field.EXCEPTION_FILENAME, stackElement.getFileName());
            fields.put(Field.EXCEPTION_LINE_NUMBER, stackElement.getLineNumber());
            fields.put(Field.EXCEPTION_DECLARING_CLASS, stackElement.getClassName());
            fields.put(Field.EXCEPTION_METHOD_NAME, stackElement.getMethodName());

            // Analysis is optional: without a registered analyser, no plugin or address field is
            // set. The analyser receives the whole trace, not only the chosen frame.
            ErrorUtilities.StackAnalyser analyser = ErrorUtilities.getStackAnalyser();
            if( analyser != null) {
                String plugin = analyser.analyseStack(stackTrace);
                if(plugin != null) {
                    fields.put(Field.STACK_ANALYSIS, plugin);
                }
                String emailAddressToSubmitReportTo = analyser.getEmailAddressToSubmitReportTo(stackTrace);
                if(emailAddressToSubmitReportTo != null) {
                    fields.put(Field.EMAIL_TO_SEND_REPORT_TO, emailAddressToSubmitReportTo);
                }
            }
            
        }
        
        return fields;
    }

    /**
     * Two full thread dumps taken one second apart and joined by a banner, so threads that have
     * not moved can be spotted; this blocks the caller for about a second.
     */
    private static Map<Field, Object> hangFields() {
        String firstDump = HangWatcher.getAllThreadStackTraces();
        ThreadUtilities.sleep(1000);
        String secondDump = HangWatcher.getAllThreadStackTraces();

        String dump = firstDump + "\n\n" +
                "************************************************\n" +
                "***************** 1 second later: **************\n" +
                "************************************************\n\n" +
                secondDump;

        Map<Field, Object> fields = new HashMap<Field, Object>();
        fields.put(Field.INCIDENT_TYPE, IncidentType.HANG);
        fields.put(Field.ALL_STACKTRACES, dump);
        fields.put(Field.SYSTEM_PROPERTIES, System.getProperties().toString());


        // The location fields come from the event-dispatch thread's stack, if that stack can be
        // obtained.
        StackTraceElement[] swingThreadStackTrace = ErrorUtilities.getSwingThreadStackTrace();

        // Now add the stack processed stacktrace fields (line number etc)
        if (swingThreadStackTrace != null) {
            fields.putAll(stackTraceFields(swingThreadStackTrace));
        }

        return fields;
    }

    private static Map<Field, Object> userReportFields(String userInput) {
        Map<Field, Object> fields = new HashMap<Field, Object>();
        fields.put(Field.INCIDENT_TYPE, IncidentType.USER_REPORT);
        fields.put(Field.USER_MESSAGE, userInput);
        return fields;
    }

    /**
     * Sends an incident for a problem the program noticed and worked around (no exception reaches
     * the user). The incident carries the message and the stack of the caller.
     */
    public static void reportIncident(String message) {
        logger.warning("Incident: " + message);
        // Wraps the message in a new RuntimeException so the incident has a stack trace. The call
        // blocks until the user answers the dialog and any submission finishes.
        TalkbackClient.handleIncident(forException(new RuntimeException(message)), IncidentAge.Current);
    }

    /**
     * Same as {@link #reportIncident(String)}, for a condition found at startup (e.g. a stuck clock).
     */
    public static void recordIncident(String message) {
        reportIncident(message);
    }

    /**
     * Same as {@link #reportIncident(String)}, for an error that was hidden from the user.
     */
    public static void reportMaskedError(String errorMessage) {
        reportIncident(errorMessage);
    }
}

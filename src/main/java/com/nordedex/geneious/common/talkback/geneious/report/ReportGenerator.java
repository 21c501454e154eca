package com.nordedex.geneious.common.talkback.geneious.report;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.talkback.shared.TalkbackReport;

import java.util.Map;

/**
 * Writes diagnostic reports of the program's state: the version, the Java and system details and the stack
 * of every thread. Reports are made locally and not sent anywhere.
 */
public final class ReportGenerator {
    private static final ReportGenerator instance = new ReportGenerator();

    private ReportGenerator() {
    }

    public static ReportGenerator getInstance() {
        return instance;
    }

    /**
     * @param cause the problem the report is about, or null for a report of the current state only
     */
    public TalkbackReport createReport(Throwable cause) {
        StringBuilder text = new StringBuilder();
        text.append(Program.nameAndVersion()).append(" (built ").append(Program.buildDate()).append(")\n");
        text.append("Java ").append(System.getProperty("java.version")).append(" on ")
                .append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append('\n');
        Runtime runtime = Runtime.getRuntime();
        text.append("Memory: ").append((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)).append(" MB used of ")
                .append(runtime.maxMemory() / (1024 * 1024)).append(" MB\n");
        if (cause != null) {
            text.append("\nProblem:\n");
            appendStackTrace(text, cause.toString(), cause.getStackTrace());
        }
        text.append("\nThreads:\n");
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            appendStackTrace(text, "\"" + thread.getName() + "\" " + thread.getState(), entry.getValue());
        }
        return new TalkbackReport(text.toString());
    }

    private static void appendStackTrace(StringBuilder text, String heading, StackTraceElement[] stack) {
        text.append(heading).append('\n');
        for (StackTraceElement element : stack) {
            text.append("    at ").append(element).append('\n');
        }
        text.append('\n');
    }
}

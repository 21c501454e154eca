/*
 * Replaces System.out or System.err with a stream that drops each whole line whose writing
 * caller's class name starts with a registered prefix. The first prefix added for a stream
 * installs its hook once; later prefixes only rebuild the array the hook reads. On the first byte
 * of each line the hook inspects the current stack for the printing class, and that verdict holds
 * until the next newline or carriage return. Bytes that are kept go to a PrintStream on the raw
 * file descriptor, optionally followed by a "printed at" location when tracing is on.
 */
package com.nordedex.utilities;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class StandardOutFilter {

    public StandardOutFilter()
    {
    }

    public static void addOutFilter(String prefix) {
        outFilters.add(prefix);
        // The array is rebuilt on every add, so write() loops over a plain array instead of the
        // list.
        outFilterPrefixes = (String[]) outFilters.toArray(new String[0]);
        installOutHook();
    }

    public static void addErrFilter(String prefix) {
        errFilters.add(prefix);
        errFilterPrefixes = (String[]) errFilters.toArray(new String[0]);
        installErrHook();
    }

    private static String describeCaller(boolean traceEnabled) {

        StackTraceElement[] elements = new Throwable().getStackTrace();

        // Skips frames up to the first java.io frame, where the stream machinery was entered, then
        // takes the first later frame outside java.io and sun.nio.cs; that frame is the code doing
        // the printing.
        int start;
        for (start = 0; start < elements.length; start++)
            if (elements[start].getClassName().startsWith("java.io."))
                break;

        for (int i = start; i < elements.length; i++) {
            StackTraceElement e = elements[i];
            String className = e.getClassName();
            if (!className.startsWith("java.io.")
                    && !className.startsWith("sun.nio.cs.")) {
                if (!traceEnabled) {
                    // don't do fancy output or lines or numbers
                    return className;
                } else {
                    return className + "." + e.getMethodName() + "("
                            + e.getFileName() + ":" + e.getLineNumber() + ")";
                }
            }
        }

        // Returned when no java.io frame, or no later frame outside the stream packages, is found.
        return "";
    }

    private static void installStream(final FileDescriptor fd, final boolean isErr) {

        // Writes straight to the file descriptor rather than through the replaced System stream,
        // so kept output does not pass back through this hook.
        final PrintStream origin = new PrintStream(new FileOutputStream(fd));
        OutputStream intra = new OutputStream() {

            private boolean printedAtPending = false;
            private boolean lineStart = true;
            private boolean filtered = false;

            @Override
            public void write(int b) throws IOException {
                // The caller is looked up only on the first byte of a line, so a line is kept or
                // dropped as a whole.
                if (lineStart) {
                    String caller = getCaller(false);
                    filtered = false;
                    if (!isErr) {
                        for (String prefix: getOutFilterPrefixes()) {
                            if (caller.startsWith(prefix)) {
                                filtered = true;
                            }
                        }
                    } else {
                        for (String prefix: getErrFilterPrefixes()) {
                            if (caller.startsWith(prefix)) {
                                filtered = true;
                            }
                        }
                    }
                }
                // Set before the filter check, so a dropped line still ends at its terminator.
                // With \r\n, the \n also counts as a line end, and the next byte triggers a fresh
                // lookup.
                lineStart = ((b == '\n') || (b == '\r'));

                if (filtered)
                    return;

                origin.write(b);

                if (isTraceEnabled()) {
                    if ((b == '\n') && (!printedAtPending)) {
                        String pointer = getCaller(true);
                        origin.println("printed at " + pointer);
                    }
                    printedAtPending = false;
                    if ((b == '\r')) {
                        String pointer = getCaller(true);
                        origin.print("\nprinted at " + pointer + "\r");
                        printedAtPending = true;
                    }
                }
            }
        };

        if (isErr)
            System.setErr(new PrintStream(intra));
        else
            System.setOut(new PrintStream(intra));
    }

    private static void installOutHook() {
        if (outInstalled)
            return;
        outInstalled = true;
        installStream(FileDescriptor.out, false);
    }

    private static void installErrHook() {
        if (errInstalled)
            return;
        errInstalled = true;
        installStream(FileDescriptor.err, true);
    }

    private static List outFilters = new ArrayList();
    private static String[] outFilterPrefixes = new String[0];
    private static boolean outInstalled = false;
    private static List errFilters = new ArrayList();
    private static String[] errFilterPrefixes = new String[0];
    private static boolean errInstalled = false;
    private static boolean traceEnabled = false;


    public static String getCaller(boolean traceEnabled) {
        return describeCaller(traceEnabled);
    }

    public static String[] getOutFilterPrefixes() {
        return outFilterPrefixes;
    }

    public static String[] getErrFilterPrefixes() {
        return errFilterPrefixes;
    }

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }
}

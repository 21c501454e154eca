/*
 * Replaces System.out and System.err with streams that inspect each byte before passing it to the
 * raw file descriptor. At the first byte of each line, the caller's class is found from the
 * current stack trace. The whole line is dropped if that class name starts with a registered
 * prefix. With printSources on, each printed line is followed by a "printed at" line naming the
 * caller's method, file and line. Each filter is installed once, on the first call that needs it.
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

    /**
     * printed messages and println messages with a specific source package will be ignored
     *
     * @param packageName the package to ignore. Can be a class in the package or however deep you need.
     */
    public static void ignoreStandardOutFromPackage(String packageName) {
        ignoredStdOutPackages.add(packageName);
        // Rebuilt as a fresh array on each addition, so the write path loops over a snapshot
        // instead of the list.
        stdOutPrefixes = ignoredStdOutPackages.toArray(new String[0]);
        installStdOutFilter();
    }

    /**
     * printed messages and println messages with a specific source package will be ignored
     *
     * @param packageName the package to ignore. Can be a class in the package or however deep you need.
     */
    public static void ignoreErrorFromPackage(String packageName) {
        ignoredErrPackages.add(packageName);
        errPrefixes = ignoredErrPackages.toArray(new String[0]);
        installErrFilter();
    }

    private static final List<String> ignoredStdOutPackages = new ArrayList<String>();
    private static String[] stdOutPrefixes = new String[0];
    private static boolean stdOutFilterInstalled = false;

    private static final List<String> ignoredErrPackages = new ArrayList<String>();
    private static String[] errPrefixes = new String[0];
    private static boolean errFilterInstalled = false;

    /**
     * prints the source at the end of every printed line
     *
     * @param show whether the source will be shown or not
     */
    public static void printSources(boolean show) {
        showSources = show;
        installStdOutFilter();
        installErrFilter();
    }

    private static boolean showSources = false;

    /**
     * Skips the filter's own frames up to the first java.io frame. It then skips the java.io,
     * charset encoder and Throwable frames; the first frame left is the code that printed. Returns
     * "" when no such frame exists.
     */
    private static String callerDescription(boolean includeLineAndCode) {
        Throwable t = new Throwable();
        StackTraceElement[] elements = t.getStackTrace();
        int i = 0;
        for (; i < elements.length && !elements[i].getClassName().startsWith("java.io."); i++) {

        }
        for (; i < elements.length; i++) {
            StackTraceElement element = elements[i];
            String className = element.getClassName();
            if (!className.startsWith("java.io.") && !className.startsWith("sun.nio.cs.") && !className.startsWith("java.lang.Throwable")) {
                if (!includeLineAndCode) {
                    return className;
                }
                return className + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
            }
        }
        return "";
    }

    private static void redirectStream(FileDescriptor fd, final boolean isErr) {
        // Writes to the descriptor directly, so output bypasses any System.out or System.err that
        // was set earlier.
        final PrintStream original = new PrintStream(new FileOutputStream(fd));
        OutputStream newStream = new OutputStream() {

            private boolean afterCarriageReturn = false;
            private boolean atLineStart = true;
            private boolean suppressing = false;

            public void write(int b) throws IOException {
                // The decision is taken once per line and holds until the next '\n' or '\r'.
                if (atLineStart) {
                    String caller = callerDescription(false);
                    suppressing = false;
                    if (!isErr) {
                        for (String prefix : stdOutPrefixes) {
                            if (caller.startsWith(prefix)) {
                                suppressing = true;
                            }
                        }
                    } else {
                        for (String prefix : errPrefixes) {
                            if (caller.startsWith(prefix)) {
                                suppressing = true;
                            }
                        }
                    }
                }

                // Updated before the suppression check, so a dropped line also loses its
                // terminator and the next byte starts a fresh check.
                atLineStart = b == '\n' || b == '\r';
                if (suppressing) {
                    return;
                }
                original.write(b);
                if (showSources) {
                    // Skipped after a '\r': for "\r\n", the '\r' branch below has already printed
                    // the source.
                    if (b == '\n' && !afterCarriageReturn) {
                        String caller = callerDescription(true);
                        original.println("printed at " + caller);
                    }
                    afterCarriageReturn = false;
                    if (b == '\r') {
                        String caller = callerDescription(true);
                        // Produces "\r\nprinted at <caller>\r" in all, counting the '\r' already
                        // written; afterCarriageReturn then keeps a following '\n' from printing
                        // the source again.
                        original.print("\nprinted at " + caller + "\r");

                        afterCarriageReturn = true;
                    }
                }
            }
        };
        if (isErr) {
            System.setErr(new PrintStream(newStream));
        } else {
            System.setOut(new PrintStream(newStream));
        }
    }

    /**
     * The flag keeps repeated calls from wrapping the stream a second time.
     */
    private static void installStdOutFilter() {
        if (stdOutFilterInstalled) {
            return;
        }
        stdOutFilterInstalled = true;
        redirectStream(FileDescriptor.out, false);
    }

    private static void installErrFilter() {
        if (errFilterInstalled) {
            return;
        }
        errFilterInstalled = true;
        redirectStream(FileDescriptor.err, true);
    }
}

/*
 * Reads, writes and tests the maximum heap setting kept in the VM options file. readMaxMemory and
 * writeMaxMemory go through VmOptionsUtils on the default config location, and a successful write
 * also records the value in a preferences node. testMemorySetting first checks that any -Xms is
 * not above the proposed maximum. It then swaps the -Xmx argument into a copy of the JVM arguments
 * and launches a separate java -version process with them. A launch that fails for lack of memory
 * surfaces as TestVmDidNotSucceedException and any other failure as
 * ExceptionWhilstTestingMemoryException, so callers such as the memory search in MemoryArguments
 * can tell a too-large setting from a broken test.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.versioncheck.ReleaseCatalog;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileException;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.misc.java.InsufficientMemoryException;
import com.nordedex.misc.java.JavaLaunchFailureDetector;
import com.nordedex.misc.java.JavaLaunchFailureException;
import com.nordedex.misc.java.UnknownLaunchFailureException;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import jebl.util.Cancelable;

public class MaxMemoryChanger {
    public static final int DEFAULT_MEMORY_MB = 1000;
    public static final int MIN_MEMORY_MB = 256;

    /*
     * The 64 suffix keeps a separate stored value for 64 bit Geneious.
     */
    public static final String MEMORY_PREF_KEY = "maxMemory" + (ReleaseCatalog.is64Bit() ? "64" : "");

    /**
     * Returns the -Xmx value held in the default VM options file, as VmOptionsUtils reports it. An
     * unreadable location, a malformed file or option, an I/O error and an absent option all
     * become MaxMemoryReadException, so callers handle one checked type.
     */
    public static int readMaxMemory() throws MaxMemoryReadException {
        Integer currentMaxMemory;
        try {
            // A non-null reason means the default location cannot be read, so the option lookup is
            // skipped entirely.
            String unableMessage = VmOptionsConfigLocation.DEFAULT.getCannotReadReason();
            if (unableMessage != null) {
                throw new MaxMemoryReadException("Cannot read max memory, as we are not currently loading VM options from file.");
            }
            currentMaxMemory = VmOptionsUtils.getOption(VmOptionsUtils.MAX_HEAP_OPTION);
        } catch (VmOptionsFileWasMalformedException e) {
            throw new MaxMemoryReadException("VM options file was malformed so could not read max memory.", e);
        } catch (VmOptionsUtils.VmOptionWasMalformedException e) {
            throw new MaxMemoryReadException("Max memory option malformed so could not read it.", e);
        } catch (IOException e) {
            throw new MaxMemoryReadException("Error whilst reading memory file", e);
        }
        // getOption yields null when the option is absent, and unboxing null on return would throw
        // a NullPointerException, so that case is reported explicitly.
        if (currentMaxMemory == null) {
            throw new MaxMemoryReadException("No max memory is currently specified.");
        }
        // only int, so no overflow
        return currentMaxMemory;
    }

    public static class MaxMemoryReadException extends Exception {
        public MaxMemoryReadException(String message) {
            super(message);
        }

        public MaxMemoryReadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns null on success, otherwise a message for the user; write failures never propagate as
     * exceptions.
     */
    public static String writeMaxMemory(int newMax) {
        return writeMaxMemoryTo(newMax, VmOptionsConfigLocation.DEFAULT);
    }

    /**
     * Takes the location as a parameter, so any VmOptionsConfigLocation can be written, not only
     * DEFAULT. On a 64 bit VM the concurrent mark sweep option is set in the same file as the heap
     * option.
     */
    static String writeMaxMemoryTo(int newMax, VmOptionsConfigLocation configLocation) {
        String cannotWriteReason = configLocation.getCannotWriteReason();
        if (cannotWriteReason != null) {
            return cannotWriteReason + ", so we can't change max memory.";
        }
        try {
            VmOptionsUtils.setOption(configLocation, VmOptionsUtils.MAX_HEAP_OPTION, newMax);
            if (SystemUtilities.is64BitVM()) {
                VmOptionsUtils.setOption(configLocation, VmOptionsUtils.CONC_MARK_SWEEP_OPTION, true);
            }
        } catch (VmOptionsFileException e) {
            // Only the message part of the built error is returned, and the preference below is
            // left unchanged when the file write fails.
            return VmOptionsUtils.buildErrorMessage(e, "change Max Memory").message;
        }
        // Stored as a string only after the file write succeeded, under a key that differs for 64
        // bit builds.
        getMemoryPreferences().put(MEMORY_PREF_KEY, newMax + "");
        return null;
    }

    /**
     * All memory settings live in the memorySettings child of this package's user node obtained
     * from FilePreferencesFactory.
     */
    public static Preferences getMemoryPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(MaxMemoryChanger.class).node("memorySettings");
    }

    /**
     * Tests a new maximum against the arguments this JVM itself was started with.
     */
    public static void testMaxMemory(int memory) throws MemoryTestFailedBaseException {
        testMemorySetting(memory, Utils.getJvmArguments());
    }

    /**
     * The -Xms check runs before any process is started, so an impossible pair costs no launch.
     * The caller's list is not changed, because replaceMaxMemory works on a copy.
     */
    public static void testMemorySetting(int max, List<String> parameters) throws XmsLargerThanXmxException, TestVmDidNotSucceedException, ExceptionWhilstTestingMemoryException {
        checkXmsNotLargerThanXmx(max, parameters);
        parameters = replaceMaxMemory(max, parameters);

        // The java executable is derived from this JVM's native library directory. Example for the
        // last branch with a / separator: in /opt/x/jre/lib/amd64 the text /jre/ is found at index
        // 6, so substring(0, 11) keeps /opt/x/jre/ and bin/java is appended.
        String path = System.getProperties().getProperty("sun.boot.library.path");
        try {
            // getCanonicalPath may throw, in which case we fall back to plain "java" on the path
            String javaExecutable;
            if (path.endsWith("bin")) { // we are running in a JDK of some sort
                javaExecutable = new File(path, "java.exe").getCanonicalPath();
            } else if (path.endsWith("Libraries")) { // mac jre/jdk
                // Resolves the Commands directory beside Libraries, e.g.
                // .../Libraries/../Commands/java, normalised by getCanonicalPath.
                javaExecutable = new File(path + File.separator + ".." + File.separator + "Commands", "java").getCanonicalPath();
            } else { // jre on windows or other default value that should work elsewhere
                // cut the path after 'jre' and add 'bin/java'
                String jreString = File.separator + "jre" + File.separator;
                javaExecutable = path.substring(0, path.indexOf(jreString) + jreString.length()) + "bin" + File.separator + "java";
            }
            try {
                testJavaLaunch(javaExecutable, parameters);
            } catch (JavaLaunchFailureException e) {
                // Only an insufficient memory failure means the setting itself is too big; any
                // other launch problem is wrapped so callers treat it as an error rather than a
                // plain no.
                if (e instanceof InsufficientMemoryException) {
                    throw new TestVmDidNotSucceedException();
                } else {
                    throw new ExceptionWhilstTestingMemoryException(e);
                }
            } catch (InterruptedException e) {
                throw new ExceptionWhilstTestingMemoryException(e);
            }
        } catch (IOException e) {
            // Reached when resolving the path fails or when launching the resolved path throws an
            // IOException, since both sit inside the outer try; this second attempt relies on java
            // being found on the system path.
            String java = "java";
            try {
                testJavaLaunch(java, parameters);
            } catch (JavaLaunchFailureException e2) {
                if (e2 instanceof InsufficientMemoryException) {
                    throw new TestVmDidNotSucceedException();
                } else {
                    throw new ExceptionWhilstTestingMemoryException(e2);
                }
            } catch (InterruptedException e2) {
                throw new ExceptionWhilstTestingMemoryException(e2);
            } catch (IOException e2) {
                // A second I/O failure ends the test, with no further fallback.
                throw new ExceptionWhilstTestingMemoryException(e2);
            }
        }
    }

    /**
     * Passes when no -Xms is present. Example: -Xms512M with a max of 256 throws, naming 512M and
     * 256M; equal values pass.
     */
    private static void checkXmsNotLargerThanXmx(int max, List<String> parameters) throws XmsLargerThanXmxException {
        Integer min = MemoryArguments.getMinMemoryMB(parameters);
        if (min == null) {
            return;
        }
        if (min > max) {
            throw new XmsLargerThanXmxException(min, max);
        }
    }

    /**
     * Appends -version so a working JVM prints its version and exits 0 without starting the
     * application. Throws the detector's exception if it recognised a failure, otherwise
     * UnknownLaunchFailureException for any remaining non-zero exit.
     */
    static void testJavaLaunch(final String java, List<String> parameters) throws JavaLaunchFailureException, IOException, InterruptedException {
        List<String> allParameters = new ArrayList<String>();
        allParameters.add(java);
        allParameters.addAll(parameters);
        allParameters.add("-version");

        // Set by the timer thread below to cancel the test launch.
        final AtomicBoolean canceled = new AtomicBoolean();
        Cancelable cancelable = new Cancelable() {
            @Override
            public boolean isCanceled() {
                return canceled.get();
            }
        };
        JavaLaunchFailureDetector failureDetector = new JavaLaunchFailureDetector();
        // Logs the probed heap size and the full command line to standard output.
        System.out.println("memtestargs: max memory=" + MemoryArguments.getMaxMemoryMB(allParameters) + "M overall parameters=" + StringUtilities.join(" ", allParameters));
        Execution javaExecution = new Execution(allParameters.toArray(new String[allParameters.size()]), cancelable, failureDetector, null, false);
        // This thread always sleeps the full three seconds, even if the launch ends sooner; it
        // only sets the flag read by the Cancelable handed to Execution.
        new Thread() { // Cancel the test launch after three seconds
            @Override
            public void run() {
                ThreadUtilities.sleep(3000);
                canceled.set(true);
            }
        }.start();
        int exitCode = javaExecution.execute();

        // The detector was passed to Execution above; it maps the run and its exit code to a
        // specific failure, or to null when it recognised none.
        JavaLaunchFailureException javaLaunchFailureException = failureDetector.getFailureException(exitCode);
        if (javaLaunchFailureException != null) {
            throw javaLaunchFailureException;
        }
        if (exitCode != 0) {
            // _JAVA_OPTIONS can stop Java from launching, so offer a retry without it
            Map<String, String> environmentVariables = new HashMap<String, String>(System.getenv());
            String offendingVariable = "_JAVA_OPTIONS";
            if (environmentVariables.containsKey(offendingVariable)) {
                environmentVariables.remove(offendingVariable);
                if (!TestGeneious.isRunningTest() && Dialogs.showOkCancelDialog("The " + offendingVariable + " environment variable appears to be set. " +
                        "This is known to interfere with Geneious. Click OK to retry Geneious without it.", "Java Failed to Launch", null)) {
                    // The retry's exit code replaces the first one, so a successful retry passes
                    // the check below.
                    exitCode = javaExecution.execute(environmentVariables);
                }
            }
        }
        if (exitCode != 0) {
            throw new UnknownLaunchFailureException(exitCode, "Java failed to launch, although the error messages do not contain a cause that we're aware of.");
        }
    }

    /**
     * Returns a new list and leaves the input untouched. The first -Xmx is replaced in place,
     * keeping argument order; if none exists the new one is appended. Example: [-Xms100M,
     * -Xmx512M, -Dx] with 2000 gives [-Xms100M, -Xmx2000M, -Dx].
     */
    public static List<String> replaceMaxMemory(int newMax, List<String> parameters) {
        parameters = new ArrayList<String>(parameters);
        ListIterator<String> listIterator = MemoryArguments.iterateToMaxMemory(parameters);
        String maxMemoryArgument = MemoryArguments.toMaxMemoryArgument(newMax);
        if (listIterator != null) {
            // remove drops the element the iterator last returned, the matched -Xmx, and add
            // inserts the new argument at that same position.
            listIterator.remove();
            listIterator.add(maxMemoryArgument);
        } else {
            parameters.add(maxMemoryArgument);
        }
        return parameters;
    }

    /**
     * Common parent, so one catch covers every memory test failure. The message constructor
     * rejects an empty message, and a null message fails with a NullPointerException at isEmpty.
     */
    public static abstract class MemoryTestFailedBaseException extends Exception {
        public MemoryTestFailedBaseException(Throwable cause) {
            super(cause);
        }

        public MemoryTestFailedBaseException(String message) {
            super(message);
            if (message.isEmpty()) {
                throw new IllegalArgumentException("Cannot throw this exception without a message!");
            }
        }
    }

    public static class ExceptionWhilstTestingMemoryException extends MemoryTestFailedBaseException {
        public ExceptionWhilstTestingMemoryException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The memory search treats only this subtype as a setting that does not work; every other
     * subtype aborts the search.
     */
    public static class TestVmDidNotSucceedException extends MemoryTestFailedBaseException {
        public TestVmDidNotSucceedException() {
            super("Could not validate memory setting; Geneious would not be able start up with these settings.");
        }
    }

    public static class InvalidParametersException extends MemoryTestFailedBaseException {
        public InvalidParametersException(String message) {
            super(message);
        }
    }

    /**
     * Raised before any launch when -Xms exceeds the proposed -Xmx.
     */
    public static class XmsLargerThanXmxException extends InvalidParametersException {
        public XmsLargerThanXmxException(int xmsMB, int xmxMB) {
            super("Min memory setting (" + xmsMB + "M) larger than max memory (" + xmxMB + "M). The jvm cannot start with these settings.");
        }
    }
}

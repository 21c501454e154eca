package com.nordedex.utilities;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.datatransfer.ClipboardOwner;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.ToolTipManager;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public final class Utils {
    private Utils() {
    }


    /**
     * Note that this list is not guaranteed to be sorted in anyway.
     * @param directory The directory to list
     * @param includeDirectories Whether to include directories, or only files.  If true, then directories are listed
     * first, then their subcontents
     * @param filter The filter for which files to include
     * @return All the files in a directory and its sub-directories
     */
    public static List<File> listAllFiles(File directory, boolean includeDirectories, FilenameFilter filter) {
        List<File> filesAndFolders = new ArrayList<File>();
        if (directory.isDirectory()) {
            if(includeDirectories) {
                filesAndFolders.add(directory);
            }
            File[] fileArray = directory.listFiles(filter);
            // listFiles returns null if the directory cannot be read, so this loop would then
            // throw a NullPointerException.
            for (File file : fileArray) {
                if (file.isDirectory()) {
                    filesAndFolders.addAll(listAllFiles(file, includeDirectories, filter));
                } else {
                    filesAndFolders.add(file);
                }
            }
//            dive deeper regardless
            fileArray = directory.listFiles(new FileFilter() {
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
            });
            for (File file : fileArray) {
                filesAndFolders.addAll(listAllFiles(file, includeDirectories, filter));
            }

        }
        return filesAndFolders;
    }
    
    /**
     * @param jar The jar file to list the contents of.
     * @return A list of Strings representing the file system paths of all the classes and resources in the JAR file.
     * @throws IOException If there is an error reading the contents of the JAR.
     */
    public static List<String> listJarContents(File jar) throws IOException {
        List<String> contents = new ArrayList<String>();
        ZipFile zipFile = new ZipFile(jar);
        Enumeration zipEntryEnumeration = zipFile.entries();
        while (zipEntryEnumeration.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry)zipEntryEnumeration.nextElement();
            contents.add(zipEntry.getName());
        }
        return contents;
    }

    /**
     * Checks (when assertions are on) that the caller runs on the Swing event thread, as code
     * that builds or changes Swing components must.
     */
    public static void i() {
        assert javax.swing.SwingUtilities.isEventDispatchThread() : "must be called on the Swing event thread";
    }

    /**
     * Checks (when assertions are on) that the caller runs on the Swing event thread.
     */
    public static void assertIsEventThread() {
        i();
    }

    /**
     * Checks (when assertions are on) that the caller does not run on the Swing event thread, as
     * long calculations must not.
     */
    public static void assertNotEventThread() {
        assert !javax.swing.SwingUtilities.isEventDispatchThread() : "must not be called on the Swing event thread";
    }

    /**
     * Rounds a double to the specified number of decimal places
     *
     * @param d a double
     * @param decimalPlaces the number of decimal places to round to when converting to a String
     *
     * @return a double rounded to the number of decimal places specified
     */
    public static double roundDouble(double d, int decimalPlaces) {
        double i = 1;
        // Builds 10^decimalPlaces by repeated multiplication. A zero or negative decimalPlaces
        // leaves the factor at 1, which rounds to a whole number.
        while (decimalPlaces-- > 0) {
            i *= 10;
        }
        // Example: d=3.14159 and decimalPlaces=2 give round(314.159)/100 = 3.14. Math.round
        // returns a long, so d*i above about 9.2e18 saturates.
        return Math.round(d * i) / i;

    }

    /**
     * Clears all the preferences at the given node and all its children and their children recursively.
     * @param node The node to clear recursively.
     * @param whiteListedNodes A list of preferences to not clear recursively. Eg com.nordedex.geneious should not be cleared recursively because it contains other plugins.
     * @throws BackingStoreException If there was an error accessing the preferences.
     */
    public static void clearPreferencesRecursively(Preferences node, List<Preferences> whiteListedNodes) throws BackingStoreException {
        if(node == null) {
            return;
        }
        // A white-listed node is skipped along with its whole subtree, so none of its descendants
        // are cleared either.
        if(whiteListedNodes.contains(node)) {
            return;
        }
        // The node's own keys are cleared before recursing, and the child nodes themselves are
        // kept, only emptied.
        node.clear();
        for(String s : node.childrenNames()) {
            clearPreferencesRecursively(node.node(s), whiteListedNodes);
        }
    }

    /**
     * Pop up a warning saying that the user does not have enough memory.
     * @param estimatedBytesRequired An estimate of the amount of memory required for the given operation
     * @param operationDescription Please include the verb. Eg importing, searching ..
     * @return true if the user clicked 'cancel'.
     */
    public static boolean promptAboutInsufficientMemory(long estimatedBytesRequired, String operationDescription) {
        // Returns false (continue) in tests, so no modal dialog blocks an automated run.
        if (TestGeneious.isRunningTest()) {
            return false;
        }

        // Integer division floors the estimate, so 1.9 MB becomes 1 MB and anything under 1 MB
        // becomes 0.
        long estimatedMegabytesRequired = estimatedBytesRequired / (1024 * 1024);
        if (SystemUtilities.isAvailableMemoryLessThan(estimatedMegabytesRequired)) {
            String yesOption = "Continue Anyway";
            String cancel = "Cancel";

            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{yesOption, cancel}, "Insufficient Memory", null, Dialogs.DialogIcon.INFORMATION);
            options.setDefaultButton(cancel);
            Object selected = Dialogs.showDialog(options, "Your computer appears to have insufficient available memory to " + operationDescription + ". " +
                    "Estimated memory required: " + estimatedMegabytesRequired + " MB. Available memory: " + (SystemUtilities.getAvailableMemory()/1024/1024) + " MB.\n" +
                    "\n" +
                    ErrorUtilities.OUT_OF_MEMORY_SUGGESTION + "\n" +
                    "\n" + "If you choose to continue anyway, " +
                    Geneious.getName() + " may become unresponsive and " +
                    "require forced exit." );
            // Any answer other than Cancel, including a closed dialog, counts as continue.
            if (cancel.equals(selected)) {
                return true;
            }
        }
        return false;
    }

    /** Outcome of {@link #checkAvailableMemory(long, String)}. */
    public enum Memory {
        Sufficient, InsufficientButContinueAnyway, InsufficientAndCancel
    }

    /**
     * Checks whether the estimated memory is available; if not, asks the user (as
     * {@link #promptAboutInsufficientMemory(long, String)}) whether to go on.
     * @param estimatedBytesRequired An estimate of the amount of memory required
     * @param operationDescription Please include the verb. Eg importing, searching ..
     */
    public static Memory checkAvailableMemory(long estimatedBytesRequired, String operationDescription) {
        if (!SystemUtilities.isAvailableMemoryLessThan(estimatedBytesRequired / (1024 * 1024))) {
            return Memory.Sufficient;
        }
        return promptAboutInsufficientMemory(estimatedBytesRequired, operationDescription) ? Memory.InsufficientAndCancel : Memory.InsufficientButContinueAnyway;
    }

    private static boolean performanceTesting = false;

    /**
     * This method to see if there are any special considerations that should
     * be made for the scenario where we are running a performance test
     *
     * @return true if we are performance testing
     */
    public static boolean isPerformanceTesting() {
        return performanceTesting;
    }

    /**
     * This method only affects scripted tests.  It's used to make performances tests more consistent.
     *
     * This method will consume enough memory that slow running time tests will be more consistent.
     *
     * @param isPerformanceTesting true if we are running a test and it's going to be testing the timings.
     */
    public static void setPerformanceTesting(boolean isPerformanceTesting) {
        // The memory churn below runs only on a real state change, so repeated calls with the same
        // value cost nothing.
        if(isPerformanceTesting == performanceTesting) {
            return; // no change
        }
        performanceTesting = isPerformanceTesting;
        // The flag is stored before this check, so outside an auto test the value changes but no
        // memory is consumed.
        if(System.getProperty("test.auto") == null) {
            return; // not in auto test.
        }
        long availableMemory = SystemUtilities.getAvailableMemory();
        long tm = System.currentTimeMillis();
        final List<byte[]> usedMemory = new ArrayList<byte[]>();
        // Fills the heap in 1,000,000-byte blocks until less than 10 MB is free. Releasing that
        // memory and collecting it afterwards is meant to make later timings more consistent.
        while(!SystemUtilities.isAvailableMemoryLessThan(10)) { // consume memory until less than 10 megs are free
            usedMemory.add(new byte[1000000]);
        }
        long availableMemoryAfter10Meg = SystemUtilities.getAvailableMemory();
        usedMemory.clear();
        System.gc();
        // Waits until at least 10 MB is free again, triggering a GC every second. The 60 s limit
        // is measured from the start of the method, so it includes the time spent filling memory.
        while(SystemUtilities.isAvailableMemoryLessThan(10)) { // wait for 10 megs to be free
            if(System.currentTimeMillis() > tm+60000) { // 1 min timeout
                throw new RuntimeException(String.format("Can't free up memory. Only %,d left", SystemUtilities.getAvailableMemory() ));
            }
            ThreadUtilities.sleep(1000);
            System.gc();
        }
        Logs.temp("setPerformanceTesting. Available Mem=%,d Was=%,d and %,d Took %,d ms", SystemUtilities.getAvailableMemory(), availableMemory, availableMemoryAfter10Meg, System.currentTimeMillis()-tm);
    }

    public enum Platform {
        MacOS,
        Windows,
        Linux,
        SolarisX86,
        SolarisSparc,
        Other;

        public boolean isSolaris() {
            // equals on enum constants is an identity comparison, the same as ==.
            return  equals(SolarisSparc) || equals(SolarisX86);
        }
    }

    public static Platform getPlatform() {
        // os.name is a standard property. Matching on the prefix covers version suffixes such as
        // "Windows 10".
        String osName = System.getProperty("os.name");
        if(osName.startsWith("Mac OS")) {
            return Platform.MacOS;
        } else if(osName.startsWith("Windows")) {
            return Platform.Windows;
        } else if(osName.startsWith("Linux")) {
            return Platform.Linux;
        } else if(osName.startsWith("SunOS")) {
            String arch = System.getProperty("os.arch");
            // Only the exact os.arch values "x86" and "sparc" are recognised, so any other SunOS
            // arch falls to Other.
            if("x86".equals(arch)) return Platform.SolarisX86;
            else if("sparc".equals(arch)) return Platform.SolarisSparc;
            else return Platform.Other;
        } else {
            return Platform.Other;
        }
    }

    /**
     * Get text from the clipboard
     *
     * @return Text from clipboard, or null if data flavor is not supported
     */
    public static String getClipboardText() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The requestor argument is ignored by the system clipboard, so null is allowed.
        Transferable transferable = clipboard.getContents(null);

        try {
            if (transferable != null) {   /* clipboard has anything if not null */
                if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    // An unsupported flavor or an IOException while reading falls through and
                    // returns null, the same as an empty clipboard.
                    return (String) transferable.getTransferData(DataFlavor.stringFlavor);
                }
            }
        }
        catch (UnsupportedFlavorException uf) {
        }
        catch (IOException ie) {

        }

        return null;
    }

    /**
     * Set the clipboard text
     *
     * @param text    String to write to the clipboard
     */
    public static void setClipboardText(String text) {
        StringSelection selection = new StringSelection(text);

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        // A null owner means no one is notified when another program replaces the contents.
        clipboard.setContents(selection, null);
    }

    /**
     * Serialize an Element to a String
     *
     * @param element The element to convert
     * @return A string representation of the element in XML format
     */
    public static String elementToString(Element element) {
        return new XMLOutputter().outputString(element);
    }

    /**
     * Returns a read-only list which contains the same element at every position.
     *
     * @param element the element returned for every index
     * @param count the size of the list
     * @return a list of size count whose entries are all element
     */
    public static <T> List<T> repeatedElementList(final T element, final int count) {
        // A negative count is rejected up front, so size() is never negative.
        if (count < 0) {
            throw new IllegalArgumentException(count + " < 0");
        }
        return new AbstractList<T>() {
            @Override
            public T get(int index) {
                // Both ends of the range are checked here, because AbstractList does no bounds
                // checking for get.
                if (index >= 0 && index < count) {
                    return element;
                }
                throw new IndexOutOfBoundsException("Index " + index + " out of bounds for list of length " + count);
            }

            @Override
            public int size() {
                return count;
            }
        };
    }


    private static class OutputStreamCounter extends OutputStream {
        private final ProgressListener progressListener;
        /**
         * This initial value is always overwritten by the constructor.
         */
        private long expectedTotal = 100000;
        private long lastReportedCount = 0;


        private OutputStreamCounter(ProgressListener progressListener, long likelyExpectedTotal) {
            this.progressListener = progressListener;
            this.expectedTotal = likelyExpectedTotal;
        }

        private void reportProgress() throws IOException {
            if(progressListener == null) {
                return;
            }
            // Reports at most about once per 100,000 bytes, so setProgress is not called on every
            // single write.
            if(byteCount > lastReportedCount + 100000) { // i.e. every 100k(+1)
                lastReportedCount = byteCount;
                // The fraction grows toward 1 but never reaches it. With 20,000,000 expected
                // bytes, 20,000,000 bytes written reports 0.5.
                double p = (double)(byteCount) / (byteCount + expectedTotal);
                if((progressListener.setProgress(p))) {
                    // Cancelling the listener is turned into an IOException, which stops the
                    // XMLOutputter part way through the output.
                    throw new IOException("Cancelled");
                }
            }
        }

        @Override
        public void write(int i) throws IOException {
            byteCount++;
            reportProgress();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Counts len bytes without reading the array, since only the length matters.
            byteCount+=len;
            reportProgress();
        }

        public long getCount() {
            return byteCount;
        }
        /**
         * The count includes all bytes passed to write before any cancellation, so a cancelled run
         * returns a partial length.
         */
        long byteCount = 0L;
    }

    /**
     * Count the length of XML data without creating a large in-memory String.
     */
    public static long elementToStringLength(Element element, ProgressListener progressListener) {
        return elementToStringLength(element, new XMLOutputter(), progressListener);
    }

    /**
     * Count the length of XML data without creating a large in-memory String.
     *
     * @param xmlOutputter - A preconfigured XMLOutputter
     */
    public static long elementToStringLength(Element element, XMLOutputter xmlOutputter, ProgressListener progressListener) {
        if(element == null) {
            return 0;
        }
        // The data is written to a counter rather than to a buffer, so memory use stays flat
        // however large the XML is. 20,000,000 only shapes the progress curve.
        OutputStreamCounter outputStreamCounter = new OutputStreamCounter(progressListener, 20000000L);
        try {
            xmlOutputter.output(element, outputStreamCounter);
        } catch (IOException e) {
            // Cancellation or any write error is swallowed, and the bytes counted so far are
            // returned.
            e.printStackTrace();
        }
        return outputStreamCounter.getCount();
    }
    
    /**
     * Escape a file name.  The characters '_', ':', '%', '+', '/' and '\' are each replaced by an underscore
     * followed by a two character hex code, so that the result is usable as a file name on all platforms.
     * @param fileName The file name to escape
     * @return An escaped file name.
     */
    public static String fileNameEncode(String fileName) {
        StringBuilder nameWithNoEscapingUnderscores = new StringBuilder();
        // Works per char, so a character outside the BMP is never split; only the six listed ASCII
        // chars are changed.
        int length = fileName.length();

        for(int i = 0; i < length; i++) {
            char c = fileName.charAt(i);
            if(c == '_') {
                // The underscore is escaped first because it is the escape marker itself. Without
                // this, a literal "_3a" would decode to ":".
                nameWithNoEscapingUnderscores.append("_5F"); // we will encode any underscores
            } else if(c == ':') {
                nameWithNoEscapingUnderscores.append("_3a");
            } else if(c == '%') {
                nameWithNoEscapingUnderscores.append("_25");
            } else if(c == '+') {
                nameWithNoEscapingUnderscores.append("_2b");
            } else if(c == '/') {
                nameWithNoEscapingUnderscores.append("_2f");
            } else if(c == '\\') {
                nameWithNoEscapingUnderscores.append("_5c");
            } else {
                nameWithNoEscapingUnderscores.append(c);
            }
        }
        return nameWithNoEscapingUnderscores.toString();
    }

    /**
     * Reverses {@link #fileNameEncode(String)}.
     * @param fileName The escaped file name
     * @return The original file name
     */
    public static String fileNameDecode(String fileName) {
        StringBuilder builder = new StringBuilder();
        int length = fileName.length();
        for(int i = 0; i < length; i++) {
            char c = fileName.charAt(i);
            // A full escape needs two characters after the '_'. Example: "a_5F" has length 4, and
            // at i=1 the check 1 < 2 holds.
            if(c == '_' && i < length-2) {
                char code1 = fileName.charAt(i+1);
                char code2 = fileName.charAt(i+2);
                i+=2;
                // The hex case must match fileNameEncode exactly ("_5F" uppercase, the others
                // lowercase), so "_5f" or "_3A" are kept as they are.
                if(code1 == '3' && code2 == 'a') {
                    c = ':';
                } else if(code1 == '2' && code2 == 'b') {
                    c = '+';
                } else if(code1 == '2' && code2 == '5') {
                    c = '%';
                } else if(code1 == '2' && code2 == 'f') {
                    c = '/';
                } else if(code1 == '5' && code2 == 'c') {
                    c = '\\';
                } else if(code1 == '5' && code2 == 'F') {
                    c = '_';
                } else {
                    i-=2; // not an escape sequence, keep the "_" as it is
                }

            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Whether this code is being run inside a synchronized block for the given object
     * @param obj The object to check
     * @return True if the current thread is inside a synchronized block for obj, false otherwise
     */
    public static boolean isInsideSynchronizedBlockFor(Object obj) {
        try {
            // wait throws IllegalMonitorStateException at once if the monitor is not held. If it
            // is held, the wait times out after roughly 1 ns and returns true.
            obj.wait(0, 1);
        } catch (IllegalMonitorStateException e) {
            return false;
        } catch (InterruptedException ignored) { }
        return true;
    }

    /**
     * Throws an IllegalStateException if the current thread is within a synchronized block for the given object
     * @param obj the object to check
     */
    public static void assertNotSynchronizedOnObject(Object obj) {
        if (isInsideSynchronizedBlockFor(obj)) {
            throw new IllegalStateException("we are currently synchronized on " + obj);
        }
    }


    public static void assertIsDispatchThread() {
        if (!EventQueue.isDispatchThread()) {
            throw new RuntimeException(
                    "AWT operations should be run in the dispatch thread. \n" +
                            "To fix this, surround code with SwingUtilities.invokeLater(new Runnable() {...}).\n\n");
        }
    }


    /**
     * Asserts that the caller is on the event dispatch thread (the thread viewer state belongs to).
     */
    public static void checkThread() {
        assertIsDispatchThread();
    }

    /**
     * Runs r now when already on the event dispatch thread, else queues it there.
     */
    public static void runOnEventThread(Runnable r) {
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            EventQueue.invokeLater(r);
        }
    }

    /**
     * Puts text on the system clipboard.
     */
    public static void copyToClipboard(String text) {
        setClipboardText(text);
    }

    public static void assertIsNotDispatchThread() {
        if (EventQueue.isDispatchThread()) {
            throw new RuntimeException(
                    "Non-AWT operations should NOT be run in the dispatch thread. \n" +
                            "To fix this, execute in a new thread (new Thread(...).start())");
        }
    }

    /**
     * Run r on the event dispatch thread. This method can only be called from non-event dispatch threads.
     *
     * @param r the Runnable you want to execute on the event dispatch thread.
     */
    public static void invokeLater(final Runnable r) {
        if (EventQueue.isDispatchThread()) {
            // Rejects calls from the dispatch thread. Use invokeLaterReal to queue from the
            // dispatch thread.
            throw new RuntimeException("invokeLater should not be called from the event dispatch(Swing) thread");
        }
        invokeLaterReal(r);
    }

    /**
     * Invoke the runnable later on the event dispatch thread.
     * This method is calls the real EventQueue#invokeLater which can be called from the event dispatch thread
     *
     * @param runnable The runnable to run later
     */
    public static void invokeLaterReal(final Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    /**
     * Queues the runnable on the event dispatch thread; unlike {@link #invokeLater(Runnable)} it may
     * also be called from that thread.
     */
    public static void runLater(Runnable runnable) {
        invokeLaterReal(runnable);
    }

    /**
     * Run r on the event dispatch thread.
     @see #invokeAndWait(Callable) 
     * @param task the Runnable you want to execute on the event dispatch thread.
     */
    public static void invokeAndWait(final RunnableWithException task) {
        if (EventQueue.isDispatchThread()) {
            // On the dispatch thread the task runs directly, because EventQueue.invokeAndWait
            // would throw if called there.
            try {
                task.run();
            } catch (Error e) {
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        } else {
            try {
                // A RuntimeException or Error thrown inside comes back wrapped in an
                // InvocationTargetException, and is then wrapped again in a RuntimeException.
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        try {
                            task.run();
                        } catch (Error e) {
                            throw e;
                            } catch (RuntimeException e) {
                                throw e;
                            } catch (Throwable throwable) {
                                throw new RuntimeException(throwable);
                            }
                        }
                });
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Run the given {@link java.util.concurrent.Callable} on the EDT and return its result
     *
     * @param callable the Callable you want to execute on the event dispatch thread.
     * @return the result of calling the Callable
     */
    public static <T> T invokeAndWait(final Callable<T> callable) {
        if (EventQueue.isDispatchThread()) {
            try {
                return callable.call();
            } catch (Error e) {
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        }

        // Exceptions are caught inside the event and rethrown on the caller's thread, so Errors
        // and RuntimeExceptions keep their original type, unlike the RunnableWithException
        // overload.
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Throwable> exception = new AtomicReference<Throwable>();
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result.set(callable.call());
                    } catch (Throwable throwable) {
                        exception.set(throwable);
                    }
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }

        final Throwable throwable = exception.get();
        if (throwable != null) {
            if (throwable instanceof Error) {
                throw (Error)throwable;
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException)throwable;
            }
            throw new RuntimeException(throwable);
        }
        return result.get();
    }

    /**
     * will run "get" on the dispatch thread.
     *
     * @param gettable a runnable with a return value.
     * @return the value
     */
    public static <T> T invokeAndWait(final Gettable<T> gettable) {
        if (EventQueue.isDispatchThread()) {
            return gettable.get();
        }

        final AtomicReference<T> result = new AtomicReference<T>();

        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    result.set(gettable.get());
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Uses the cause, so the caller sees the gettable's own exception rather than the
            // reflection wrapper.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e); // we must unwrap! whoa...
        }
        return result.get();
    }

    /**
     * Runs the runnable on the dispatch thread.
     * @param runnable The code to run on the dispatch thread.
     */
    public static void invokeAndWait(final Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            try {
                EventQueue.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e); // we must unwrap! whoa...
            }
        }
    }

    /**
     * Queues an event on the dispatch thread which itself queues the given runnable, so the runnable runs after
     * the events that are already queued and any events those queue in turn.
     * Can be called from any thread, including the dispatch thread.
     *
     * @param runLater This will run somewhat later.
     */
    public static void invokeLaterLater(final Runnable runLater) {
        final Runnable runLaterUnwrapped = new Runnable() {
            public void run() {
                // The inner invokeLater runs only when the outer event is processed, so runLater
                // is queued behind everything that was pending at that time.
                EventQueue.invokeLater(runLater);
            }
        };
        EventQueue.invokeLater(runLaterUnwrapped);
    }

    public static void checkSwingErrors() {
        // This replaces the global RepaintManager for the whole application.
        RepaintManager.setCurrentManager(new ThreadCheckingRepaintManager());
    }

    public static byte[] readInputStreamBytes(InputStream inputStream) throws IOException {
        // available() is only a size hint for the initial buffer, and can be 0.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(inputStream.available());
        byte[] bytes = new byte[8192];
        int readBytes;
        // Stops at -1 (end of stream). A read that returns 0 also ends the loop early.
        while((readBytes = inputStream.read(bytes)) > 0) {
            baos.write(bytes, 0, readBytes);
        }
        return baos.toByteArray();
    }

    public static void addTextElement(Element parent, String elementName, String content) {
        Element created = new Element(elementName);
        created.setText(content);
        parent.addContent(created);
    }

    public static boolean temporarySleep(long time) {
        // ThreadUtilities.sleep leaves the interrupt flag set when the sleep is interrupted.
        ThreadUtilities.sleep(time);
        return Thread.currentThread().isInterrupted();
    }

    /**
     * crashes on demand
     */
    public static void crash() {
        throw new RuntimeException("crash testing");
    }

    /**
     * Will crash if the crash.test file exists.
     *
     * This is for testing crash util handling.
     */
    public static void possibleTestCrash() {
        if(new File("crash.test").exists()) {
            crash();
        }
    }

    public static int firstIndexOf(String string, String[] targets) {
        int firstIndex = -1;
        for (String target : targets) {
            int index = string.indexOf(target);
            if (index >= 0) {
                // Keeps the smallest non-negative index across all targets, or -1 if none is
                // found. Example: "abcab" with {"c","b"} gives 1.
                firstIndex = index >= firstIndex && firstIndex != -1 ? firstIndex : index;
            }
        }
        return firstIndex;
    }

    /**
     * Try to guess if the string is going to be a sequence
     * @param text Text to examine
     * @return the type of sequence or null if we couldn't determine
     */
    public static SequenceType guessTextType(String text) {
        return guessIsTextSequence(text) ? jebl.evolution.sequences.Utils.guessSequenceType(text) : null;
    }

    /**
     * Try to guess if the text is a sequence or not it's not totally reliable.
     */
    public static boolean guessIsTextSequence(String s) {
        // if any character is neither a nucleotide nor an amino acid, return false
        boolean isNucleotide = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A character that is neither a nucleotide nor an amino acid code rules the text out
            // as a sequence, however long it is.
            if (Nucleotides.getState(c) == null && AminoAcids.getState(c) == null) {
                return false;
            }
            // Any non-canonical nucleotide state clears isNucleotide, so the shorter length
            // threshold below no longer applies.
            if (!Nucleotides.getCanonicalStates().contains(Nucleotides.getState(c))) {
                isNucleotide = false;
            }
        }

        int consanantes = 0; // number of consonants in a row bigger than five we'll return true
        int sequentialBases = 1; // number of repeating characters in a row > 2 then we'll return true

        char[] chars = s.toCharArray();
        for (int totalChars = 0; totalChars < chars.length; totalChars++) {
            char aChar = chars[totalChars];
            // Every character has already passed the check above, so length alone decides: more
            // than 21 chars, or more than 9 when all are canonical nucleotides.
            if (totalChars > 20 || (isNucleotide && totalChars > 8)) {
                // ok we're way long enough, the file should be ok
                return true;
            }

            // check vowels vs consonants
            String aString = "" + aChar;
            // Vowels are replaced with 'x', so the string stays unchanged only for a non-vowel.
            // Note that 'x' itself counts as a consonant.
            if (aString.equals(aString.replaceAll("[aeiouyAEIOUY]", "x"))) {
                consanantes++;
                // Six consonants in a row return true.
                if (consanantes > 5) {
                    return true;
                }
            } else {
                consanantes = 0;
            }

            // check characters in a row
            if (totalChars > 0 && aChar == chars[totalChars - 1]) {
                sequentialBases++;
                // Three equal characters in a row return true.
                if (sequentialBases > 2) {
                    return true;
                }
            } else {
                sequentialBases = 1;
            }
        }
        return false;
    }

    /**
     * Converts a byte array to a hex string.  It's pretty inefficient so don't call in critical code.
     * @param data bytes
     * @return String of bytes in hex (2 characters long for each byte given).
     */
    public static String bytesToHexStringSlow(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (byte aData : data) {
            // %02x applied to a signed byte gives the two-digit unsigned form, for example -1
            // becomes "ff".
            buf.append(String.format("%02x", aData));
        }
        return buf.toString();
    }

    private static MessageDigest getMessageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            Logs.warning("Message digest " + algorithm + " not found");
            // Without -ea this returns null, and the caller will then throw a NullPointerException
            // on reset.
            assert false;
        }
        return null;
    }

    /**
     * Calculates a digest on a string.  Must be called on a new object if multi threaded.
     */
    private static byte[] computeDigest(MessageDigest digestCalculator, String string) {
        digestCalculator.reset();
        try {
            // ISO-8859-1 maps each char below 256 to one byte. Chars above that become '?', so
            // different strings can give the same digest.
            digestCalculator.update(string.getBytes("ISO-8859-1"));
            return digestCalculator.digest();
        } catch (UnsupportedEncodingException e) {
            assert false;
        }
        return null;
    }

    /**
     * Calculates an Integer crc on a string.
     * @throws IllegalStateException if it can't convert to bytes.
     */
    public static Integer crc32(String string) throws IllegalStateException {
        CRC32 crc32Calculator = new CRC32();
        byte[] bytes;
        try {
            bytes = string.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        crc32Calculator.update(bytes);
        // The unsigned 32-bit value is cast to int and can be negative. Example: 0xFFFFFFFF
        // becomes -1.
        return (int) crc32Calculator.getValue();
    }

    /**
     * Calculates an MD5 digest on a string.  Must be called on a new object if multi threaded.
     */
    public static byte[] md5Sum(String string) {
        // A new MessageDigest is created on every call, so no digest state is shared between
        // threads.
        return computeDigest(getMessageDigest("MD5"), string);
    }

    /**
     * Calculates an SHA digest on a string.  Must be called on a new object if multi threaded.
     */
    public static byte[] sha(String string) {
        // "SHA" is the standard alias for SHA-1.
        return computeDigest(getMessageDigest("SHA"), string);
    }

    public static String getNiceTimeDifference(Date date, int units, int numWanted) {
        Date now = new Date();
        // The value is unsigned, so past and future dates give the same text.
        long time = Math.abs(date.getTime() - now.getTime());

        final int second = 1000;
        final int minute = 60 * second;
        final int hour = 60 * minute;
        final long day = 24 * hour;
        // A month is a fixed 30 days. It is a double, so time %= month below works in floating
        // point.
        final double month = 30L * day;

        String value = "";
        int num = 0;

        // When a unit is requested, its section always prints, even if the value is below one,
        // giving "< 1 month".
        if (time >= month || units == Calendar.MONTH) { // more than a month
            double months = ((double) time) / month;
            String monthsString = ((int)months) + "";
            if(months < 1) {
                monthsString = "< 1";
            }
            value += monthsString+" month"+(((int)months) == 1 ? " " : "s ");
            num ++;
            // numWanted caps how many units are shown. A value of 0 or less never matches, so all
            // units are printed down to seconds.
            if(num == numWanted) {
                return value.trim();
            }
            time %= month;
        }
        if (time >= day || units == Calendar.DAY_OF_YEAR) {
            double days = ((double) time) / day;
            String daysString = ((int) days) + "";
            if (days < 1) {
                daysString = "< 1";
            }
            value += daysString + " day" + (((int) days) == 1 ? " " : "s ");
            num++;
            if (num == numWanted) {
                return value.trim();
            }
            time %= day;
        }

        if (time >= hour || units == Calendar.HOUR) {
            double hours = ((double) time) / hour;
            String hoursString = ((int) hours) + "";
            if (hours < 1) {
                hoursString = "< 1";
            }
            value += hoursString + " hour" + (((int) hours) == 1 ? " " : "s ");
            num++;
            if (num == numWanted) {
                return value.trim();
            }
            time %= hour;
        }

        if (time >= minute || units == Calendar.MINUTE) {
            double minutes = ((double) time) / minute;
            String minutesString = ((int) minutes) + "";
            if (minutes < 1) {
                minutesString = "< 1";
            }
            value += minutesString + " minute" + (((int) minutes) == 1 ? " " : "s ");
            num++;
            if (num == numWanted) {
                return value.trim();
            }
            time %= minute;
        }

        final int secs = (int) (time / second);
        // Seconds use "s" only for more than 1, so 0 gives "0 second". The earlier sections
        // pluralise 0 as "0 days".
        value += (secs) + " second" + (secs > 1 ? "s" : "");

        return value;
    }

    /**
     * Validates that a given string is a network port.
     *
     * @param port
     * @return An error message if the given string is not a valid network port (eg out of range), or null if the
     *         given string is a valid network port
     */
    public static String validatePort(String port) {
        String errorMessage = "Expected integer port number in [0, 65535], but got'" + port + "'";
        try {
            int portInt = Integer.parseInt(port);
            // 0xFFFF is 65535, the largest TCP/UDP port number. Leading '+' and '-' signs are
            // accepted by parseInt.
            return portInt >= 0 && portInt <= 0xFFFF ? null : errorMessage;
        } catch (NumberFormatException e) {
            return errorMessage;
        }
    }

    /**
     * Convenience method for creating a URL that means you don't have to catch a checked exception if you know the URL
     * is well-formed.
     *
     * @param url A string representation of the required URL
     * @return The URL object represented by the given string
     * @throws RuntimeException In the case that an error occurred parsing the URL (this exception will wrap a more
     * specific {@link java.net.MalformedURLException}
     */
    public static URL makeUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Malformed URL '" + url + "'", e);
        }
    }

    /**
     * Returns 'value' if it is between minimum and maximum inclusive, otherwise
     * will return either minimum or maximum, whichever is closest to 'value'
     *
     * @param value   value to check
     * @param minimum value to return if value is less than minimum
     * @param maximum value to return if value is more than maximum
     * @return either value, minimum, or maximum.
     */
    public static int inRange(int value, int minimum, int maximum) {
        if (maximum < minimum) {
            throw new IllegalArgumentException(
                    "maximum (" + maximum + ") can not be less than minimum (" + minimum + ")");
        }
        if (value < minimum) {
            return minimum;
        }
        if (value > maximum) {
            return maximum;
        }
        return value;
    }

    /**
     * Splits the string around each match of the separator, keeping empty tokens (also trailing ones).
     * An empty string gives an empty list.
     */
    public static List<String> split(Pattern separator, String string) {
        if (string.isEmpty()) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(separator.split(string, -1)));
    }

    /**
     * A "smart" tokenise method which handles quoted blocks, ie "Fred | the cheese" can be kept together
     *
     * @param tokenSepartor the pattern to tokenise with, eg ",| " for space or comma separated values
     * @param inString      the string to tokenise
     * @return a List of strings
     */
    public static List<String> tokenizeAllowingQuotedBlocks(Pattern tokenSepartor, String inString) {
        List<String> tokens = new ArrayList<String>();

        Matcher m = tokenSepartor.matcher(inString);
        int from = 0;
        StringBuilder currentToAdd = new StringBuilder();

        boolean weAreInAQuotedBlock = false;
        while (m.find()) {
            String bitBetweenDelimiters = inString.substring(from, m.start());
            // An odd number of quotes in a piece flips the piece into or out of a quoted block.
            boolean containOddNumberOfQuotes = CharSequenceUtilities.count('"', bitBetweenDelimiters) % 2 == 1;
            // Inside a block, the piece and its separator are kept, and appended until a piece
            // with an odd quote count closes the block.
            if (containOddNumberOfQuotes != weAreInAQuotedBlock) {
                weAreInAQuotedBlock = true;
                currentToAdd.append(bitBetweenDelimiters).append(inString.substring(m.start(), m.end()));
            } else {
                tokens.add(currentToAdd + bitBetweenDelimiters);
                currentToAdd = new StringBuilder();
                weAreInAQuotedBlock = false;
            }
            from = m.end();
        }
        // Whatever follows the last separator, plus any unclosed quoted text, forms the final
        // token. An empty input gives a single "" token.
        tokens.add(currentToAdd + inString.substring(from));
        return tokens;
    }

    /**
     * Attempts to find an "Application Data" folder which is accessible by all users.
     *
     * @return The best guess for a directory which is not associated with any user and is accessible by all users.
     */
    public static File getGeneiousApplicationDataFolderForAllUsers() {
        String appData = null;
        if(SystemUtilities.isWindows()) {
            appData = System.getenv("ALLUSERSPROFILE");
        } if(SystemUtilities.isMac()) {
            appData = "/Library/Application Support";
            if(!new File(appData).exists()) {
                // The /Library/Application Support folder may not exist.
                appData = null;
            }
        }

        // Falls back to a relative "data" directory, resolved against the working directory, when
        // no shared folder is found.
        if(appData != null) {
            return new File(appData, Program.name());
        }
        return new File("data");
    }

    /**
     * Java 1.5 has a bug(which was fixed in java1.6.0_03) which would prevent the tooltip from being de-showed
     * if the user scrolled with the wheel and moved the mouse at the same time. This meant that the tooltip would often
     * obscure important details on the screen. To fix this we add a dummy MouseExited event to the ToolTipManager to
     * force the tooltip to disappear.
     */
    public static void clearToolTipHack() {
        String version = System.getProperty("java.version");
        // Only runs on 1.5.x, or on 1.6 update 2 or earlier. A missing update number counts as 0
        // and so qualifies.
        if(version != null && (version.startsWith("1.5.") || (version.startsWith("1.6.") && getJavaUpdateVersion() <= 2))) {
            ToolTipManager.sharedInstance().mouseExited(new MouseEvent(new JLabel(),0, 0, 0, 0, 0, 0, false));
        }
    }

    private static int getJavaUpdateVersion() {
        String version = System.getProperty("java.version");
        if(version == null) {
            return 0;
        }
        // The update number is the digits after the last '_'. Example: "1.6.0_03" gives 3.
        int lastUnderscor = version.lastIndexOf('_');
        if(lastUnderscor < 0) {
            return 0;
        }
        String updateVersionString = version.substring(lastUnderscor+1);
        try {
            return Integer.parseInt(updateVersionString);
        } catch (NumberFormatException ignored) {}
        return 0; // failed
    }

    /** True when running on Mac OS X. Fixed once when the class is loaded. */
    public static final boolean IS_MAC = getPlatform() == Platform.MacOS;

    /** Clipboard flavor of a single sequence document, e.g. a selected region of a sequence. */
    public static final DataFlavor SEQUENCE_DOCUMENT_FLAVOR = new DataFlavor(SequenceDocument.class, "SequenceDocument");

    private static String htmlStylesheet = null; // cached

    /**
     * Read in a uniform stylesheet for all of our HTML, from resources/documentStyle.css. A read
     * failure caches an empty stylesheet, so the file is not tried again.
     *
     * @return the HTML stylesheet we use.
     */
    public static synchronized String getHTMLStylesheet() {
        if (htmlStylesheet == null) {
            try {
                htmlStylesheet = new String(Files.readAllBytes(new File("resources" + File.separator + "documentStyle.css").toPath()), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                ex.printStackTrace();
                htmlStylesheet = "";
            }
        }
        return htmlStylesheet;
    }

    /**
     * @return the HTML head of a document, holding our stylesheet.
     */
    public static String getHTMLHead() {
        return "<head><style type=\"text/css\">" + getHTMLStylesheet() + "</style></head>";
    }

    /**
     * Runs the runnable now if on the event dispatch thread, otherwise queues it there.
     */
    public static void invokeNowOrLater(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }

    /**
     * Runs the runnable now if on the event dispatch thread, otherwise runs it there and waits
     * for it. An exception thrown by the runnable is rethrown wrapped in a RuntimeException.
     */
    public static void invokeNowOrWait(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            try {
                EventQueue.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads the reader to its end.
     */
    public static String readerToString(Reader reader) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        char[] buffer = new char[4096];
        int charactersRead;
        while ((charactersRead = reader.read(buffer)) != -1) {
            stringBuilder.append(buffer, 0, charactersRead);
        }
        return stringBuilder.toString();
    }

    /**
     * Sleeps for the specified number of millis. Beware! might make your UI unresponsive
     *
     * @return true if sleep was interrupted
     */
    public static boolean sleep(int millis) {
        try {
            Thread.sleep(millis);
            return false;
        } catch (InterruptedException e) {
            return true;
        }
    }

    /**
     * Makes sure the AWT toolkit is loaded, e.g. before the system clipboard is fetched.
     */
    public static void ensureToolkitInitialized() {
        Toolkit.getDefaultToolkit();
    }

    /**
     * Puts the contents on the system clipboard, after asking the user whether to go on if there
     * seems not to be enough memory for them.
     *
     * @param contents what to copy; if it is a ClipboardOwner it is told when it loses the clipboard
     * @param sizeInBytes estimated memory needed for the contents, 0 if negligible
     * @param description what is copied, e.g. "document content"
     */
    public static void setClipboardContents(Transferable contents, long sizeInBytes, String description) {
        if (sizeInBytes > 0 && promptAboutInsufficientMemory(sizeInBytes, "copy " + description)) {
            return;
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, contents instanceof ClipboardOwner ? (ClipboardOwner) contents : null);
    }

    private static volatile boolean storeDocumentHistory = true;
    private static volatile boolean shouldTryCreateActiveLinks = true;

    /** @return whether documents keep a history of their changes (a user preference). */
    public static boolean isDocumentHistoryEnabled() {
        return storeDocumentHistory;
    }

    public static void setStoreDocumentHistory(boolean store) {
        storeDocumentHistory = store;
    }

    /** @return whether operations try to link their results actively to their inputs (a user preference). */
    public static boolean isShouldTryCreateActiveLinks() {
        return shouldTryCreateActiveLinks;
    }

    public static void setShouldTryCreateActiveLinks(boolean shouldTry) {
        shouldTryCreateActiveLinks = shouldTry;
    }

    private static final Preferences preferences = Preferences.userNodeForPackage(Utils.class);
    private static final String EMAIL_KEY = "email";

    /** @return the email address the user gave, or "" if none. */
    public static String getEmail() {
        return preferences.get(EMAIL_KEY, "");
    }

    public static void setEmail(String email) {
        preferences.put(EMAIL_KEY, email);
    }

    /** Thrown when the amount of memory of the computer cannot be found out. */
    public static class CantGetSystemMemoryException extends Exception {
        public CantGetSystemMemoryException(String message) {
            super(message);
        }
    }

    /**
     * @return the total physical memory of the computer in bytes
     * @throws CantGetSystemMemoryException if the VM cannot tell
     */
    public static long getTotalSystemMemory() throws CantGetSystemMemoryException {
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            long total = ((com.sun.management.OperatingSystemMXBean) bean).getTotalMemorySize();
            if (total > 0) {
                return total;
            }
        }
        throw new CantGetSystemMemoryException("The total memory of this computer is not available");
    }

    /**
     * @return the arguments this VM was started with (memory settings, system properties...),
     * not including the main class and its arguments
     */
    public static List<String> getJvmArguments() {
        return new ArrayList<String>(ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    /**
     * The order of the values: the indices of the list, sorted by their values (equal values keep
     * their index order). Two lists with the same relative order give the same ordering, e.g.
     * [5, 1, 9] and [20, 3, 40] both give [1, 0, 2].
     */
    public static List<Integer> getOrdering(final List<Integer> values) {
        List<Integer> indices = new ArrayList<Integer>(values.size());
        for (int i = 0; i < values.size(); i++) {
            indices.add(i);
        }
        Collections.sort(indices, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return values.get(a).compareTo(values.get(b));
            }
        });
        return indices;
    }

    /** A condition over a numeric range that is false below some boundary and true above it. */
    public interface SearchCondition {
        boolean test(double value);
    }

    /** Thrown by {@link #binarySearch} when the condition does not change within the bounds. */
    public static class ResultLiesOutOfBoundsException extends Exception {
        public ResultLiesOutOfBoundsException(String message) {
            super(message);
        }
    }

    /**
     * Finds by bisection the boundary in [lowerBound, upperBound] where condition changes from
     * false to true.
     *
     * @param method below 0 to return the highest value found where the condition is false, above
     *               0 the lowest value found where it is true, 0 the middle of the two
     * @param threshold the search stops once the false and true values are this close
     * @param integersOnly whether only whole numbers are tested
     * @return the boundary
     * @throws ResultLiesOutOfBoundsException if the condition is already true at lowerBound or
     * still false at upperBound
     */
    public static double binarySearch(double lowerBound, double upperBound, int method, double threshold, boolean integersOnly, SearchCondition condition) throws ResultLiesOutOfBoundsException {
        if (condition.test(lowerBound)) {
            throw new ResultLiesOutOfBoundsException("The condition already holds at " + lowerBound);
        }
        if (!condition.test(upperBound)) {
            throw new ResultLiesOutOfBoundsException("The condition does not hold at " + upperBound);
        }
        double falseValue = lowerBound;
        double trueValue = upperBound;
        while (trueValue - falseValue > threshold) {
            double middle = (falseValue + trueValue) / 2;
            if (integersOnly) {
                middle = Math.floor(middle);
                if (middle <= falseValue) {
                    break;
                }
            }
            if (condition.test(middle)) {
                trueValue = middle;
            } else {
                falseValue = middle;
            }
        }
        if (method < 0) {
            return falseValue;
        } else if (method > 0) {
            return trueValue;
        }
        double middle = (falseValue + trueValue) / 2;
        return integersOnly ? Math.floor(middle) : middle;
    }

    /** @return true when running from source rather than from a distribution, e.g. for extra warnings */
    public static boolean isDeveloperMode() {
        return !Program.isRunningFromADistribution();
    }

    /** @return true when the VM was started with a debugger agent (so pauses at breakpoints are expected) */
    public static boolean isDebugMode() {
        for (String argument : getJvmArguments()) {
            if (argument.contains("jdwp")) {
                return true;
            }
        }
        return false;
    }

    /** @return true when the data-location background checks must not be started */
    public static boolean isBackgroundCheckingDisabled() {
        return false;
    }

    /** @return true when background server services are not to be started */
    public static boolean shouldSkipBackgroundServices() {
        return false;
    }

    /** @return true when daily timers (e.g. the licence refresh) are switched off */
    public static boolean isTimerDisabled() {
        return false;
    }

    /** @return true when started with -DspecialTestMode=true: only local services are initialized */
    public static boolean isSpecialTestMode() {
        return Boolean.getBoolean("specialTestMode");
    }

    /** @return true when started with -DgeneiousCloud=true, so the cloud plugin is loaded */
    public static boolean isGeneiousCloudEnabled() {
        return Boolean.getBoolean("geneiousCloud");
    }

    private static final String EMAIL_REQUESTED_KEY = "emailRequested";
    private static final String USER_ID_KEY = "userId";
    private static final String MULTI_USER_KEY = "multiUserInstall";

    /** @return whether the user is asked for an email address at startup */
    public static boolean isEmailRequested() {
        return preferences.getBoolean(EMAIL_REQUESTED_KEY, true);
    }

    /** @return a random identifier of this user, made once and kept in the preferences */
    public static synchronized String getUserId() {
        String id = preferences.get(USER_ID_KEY, null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            preferences.put(USER_ID_KEY, id);
        }
        return id;
    }

    /** @return the identifier sent with usage statistics: the user id */
    public static String getUsageIdentifier() {
        return getUserId();
    }

    /** @return whether the program's data folder is shared by all users of this computer */
    public static boolean isMultiUserInstall() {
        return preferences.getBoolean(MULTI_USER_KEY, getGeneiousApplicationDataFolderForAllUsers().isDirectory());
    }

    /** @return names of the other users who have a folder in the all-users data folder */
    public static List<String> getOtherUsers() {
        List<String> users = new ArrayList<String>();
        File[] folders = getGeneiousApplicationDataFolderForAllUsers().listFiles(File::isDirectory);
        if (folders != null) {
            String me = System.getProperty("user.name");
            for (File folder : folders) {
                if (!folder.getName().equals(me)) {
                    users.add(folder.getName());
                }
            }
        }
        return users;
    }

    /** Stores whether the data folder is to be shared by all users. */
    public static void applyMultiUserChoice(boolean multiUser) {
        preferences.putBoolean(MULTI_USER_KEY, multiUser);
    }

    /**
     * @param userSpecific true for the current user's data directory, false for the one shared by all users
     */
    public static File getDataDirectory(boolean userSpecific) {
        return userSpecific ? DataDirectory.getUserDataDirectory() : getGeneiousApplicationDataFolderForAllUsers();
    }

    /** @return the folder of plugins installed by this user */
    public static File getUserPluginsDirectory() {
        return DataDirectory.getFileInUserDataDirectory("plugins");
    }

    /** @return the VM options the program runs with when the user has set none: those of this VM */
    public static List<String> getDefaultVmOptions() {
        return new ArrayList<String>(getJvmArguments());
    }

    /** @return the first selected document that is a sequence, or null */
    public static SequenceDocument getSelectedSequence() {
        for (com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument document : com.nordedex.geneious.publicapi.documents.DocumentUtilities.getSelectedDocuments()) {
            if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return (SequenceDocument) document.getDocumentOrCrash();
            }
        }
        return null;
    }

    /** Loads the user preferences, so that settings are in place before anything reads them. */
    public static void initializeUserSettings() {
        Preferences.userRoot();
    }

    /** Lets network connections use the proxies configured on the computer. */
    public static void prepareNetworkAccess() {
        System.setProperty("java.net.useSystemProxies", "true");
    }

    /** Makes sure the AWT toolkit is up before a window or dialog is shown. */
    public static void prepareWindowing() {
        ensureToolkitInitialized();
    }

    /** Makes sure the AWT toolkit is up before a dialog is shown. */
    public static void prepareForDialog() {
        ensureToolkitInitialized();
    }

    /** Shows uncaught exceptions of any thread, including the event thread, in an error dialog. */
    public static void installSwingErrorDialogs() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                ErrorUtilities.handleException(t, e);
            }
        });
    }

    /**
     * Copies what the connection serves into the file, reporting progress (when the length is known)
     * and stopping when the progress listener is cancelled.
     */
    public static void downloadToFile(ProgressListener progressListener, File destination, java.net.URLConnection connection, String message) throws IOException {
        progressListener.setMessage(message);
        long length = connection.getContentLengthLong();
        if (length <= 0) {
            progressListener.setIndeterminateProgress();
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new java.io.FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (length > 0) {
                    progressListener.setProgress(Math.min(1.0, (double) done / length));
                }
                if (progressListener.isCanceled()) {
                    return;
                }
            }
        }
    }

    /** Hook run before an operation starts; nothing to prepare in this build. */
    public static void prepareForOperation() {
    }

    /** Hook run before generated documents are added; nothing to prepare in this build. */
    public static void beforeAddingDocuments() {
    }

    /** Hook run before the document selection is changed; nothing to prepare in this build. */
    public static void beforeChangingSelection() {
    }

    /** Hook run before a service is initialized; nothing to prepare in this build. */
    public static void prepareServiceInitialization() {
    }

    /** Hook run before sequences are aligned from the API; nothing to prepare in this build. */
    public static void ensureReady() {
    }

    /** Hook run when the licence changes, before the listeners are told; nothing to do in this build. */
    public static void onLicenseChanged() {
    }

    /** Hook run before the tips are loaded; nothing to do in this build. */
    public static void j() {
    }

    /**
     * Splits a progress listener into parts that report independently: part i covers the share
     * weights[i] / sum(weights) of the whole, and the whole shows the weighted sum of the parts.
     * Messages go straight to the parent, and every part is cancelled when the parent is.
     */
    public static List<ProgressListener> createSplitProgress(final ProgressListener parent, double[] weights) {
        double sum = 0;
        for (double weight : weights) {
            sum += weight;
        }
        final double[] shares = new double[weights.length];
        for (int i = 0; i < weights.length; i++) {
            shares[i] = sum > 0 ? weights[i] / sum : 1.0 / weights.length;
        }
        final double[] partProgress = new double[weights.length];
        List<ProgressListener> parts = new ArrayList<ProgressListener>();
        for (int i = 0; i < weights.length; i++) {
            final int index = i;
            parts.add(new SplitProgressPart() {
                protected void _setProgress(double fractionCompleted) {
                    fraction = fractionCompleted;
                    double total = 0;
                    synchronized (partProgress) {
                        partProgress[index] = fractionCompleted;
                        for (int j = 0; j < shares.length; j++) {
                            total += shares[j] * partProgress[j];
                        }
                    }
                    parent.setProgress(Math.min(1.0, total));
                }

                protected void _setIndeterminateProgress() {
                    parent.setIndeterminateProgress();
                }

                protected void _setMessage(String message) {
                    parent.setMessage(message);
                }

                public boolean isCanceled() {
                    return parent.isCanceled();
                }
            });
        }
        return parts;
    }

    /** {@link #createSplitProgress(ProgressListener, double[])} with <code>parts</code> equal parts. */
    public static List<ProgressListener> createSplitProgress(ProgressListener parent, int parts) {
        double[] weights = new double[parts];
        java.util.Arrays.fill(weights, 1.0);
        return createSplitProgress(parent, weights);
    }

    /** One part made by {@link #createSplitProgress(ProgressListener, double[])}; it keeps the fraction it last reported. */
    private abstract static class SplitProgressPart extends ProgressListener {
        volatile double fraction;
    }

    /**
     * @return the fraction (0 to 1) that a part made by {@link #createSplitProgress(ProgressListener, double[])} last
     * reported, or 0 for any other listener
     */
    public static double getSplitProgress(ProgressListener part) {
        return part instanceof SplitProgressPart ? ((SplitProgressPart) part).fraction : 0;
    }

    /**
     * Like {@link String#trim()} but also strips Unicode spaces such as the no-break space that
     * spreadsheets often leave around cell values.
     */
    public static String trim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isTrimmable(text.charAt(start))) {
            start++;
        }
        while (end > start && isTrimmable(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isTrimmable(char c) {
        return c <= ' ' || Character.isSpaceChar(c);
    }

    /**
     * @return the platform the program runs on (the same as {@link #getPlatform()})
     */
    public static Platform getOperatingSystem() {
        return getPlatform();
    }

    /**
     * Splits text around matches of the pattern, keeping empty pieces (the same as {@link #split}).
     * @return a new modifiable list of the pieces
     */
    public static List<String> a(java.util.regex.Pattern pattern, String text) {
        return split(pattern, text);
    }

    /**
     * @return the text as a single line for a note text field: line breaks become spaces
     */
    public static String toNoteText(String text) {
        return text.replaceAll("\\r\\n|\\r|\\n", " ");
    }
}

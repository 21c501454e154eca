package com.nordedex.utilities;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.CRC32;

import javax.swing.RepaintManager;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class contains utility methods that don't really fit anywhere else
 *
 */
public final class Utils
{
    public static final String LOCAL_DATABASE_NAME = "Local Documents";

    private Utils() {}

    public static String htmlStylesheet = null;      // cached;

    /**
     * Fixed once when the class is loaded.
     */
    public static final boolean IS_MAC = getPlatform() == Platform.MacOS;

    /**
     * Read in a uniform stylesheet for all of our HTML.
     *
     * @return the HTML stylesheet we use.
     */
    public synchronized static String getHTMLStylesheet()
    {
        // Loaded once from a path relative to the working directory. A read failure caches an
        // empty stylesheet, so the file is not tried again.
        if (htmlStylesheet==null)
        {
            try
            {
                File file = new File("resources" + File.separator + "documentStyle.css");
                htmlStylesheet = loadTextFromFile(file);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                htmlStylesheet="";
            }
            
        }
        return htmlStylesheet;
    }

    /**
     * Gets the HTML head of a document.
     *
     * @return the HTML head of a document.
     */
    public static String getHTMLHead()
    {
        StringBuilder html = new StringBuilder();
        html.append("<head>");
        html.append("<style type=\"text/css\">");
        html.append(getHTMLStylesheet());
        html.append("</style>");
        html.append("</head>");
        return html.toString();
    }

    /**
     * Lists all the files recursively inside a folder
     *
     * @param directory  The directory to  find the files within
     * @param filter     An optional filter used to restrict the files
     * @param addFolders Whether to add folders to this list.
     * @return a list of all the files inside the directory with optional filter.
     */
    public static List listAllFiles(File directory, boolean addFolders, FilenameFilter filter)
    {
        List files = new ArrayList();
        if (!directory.isDirectory()) return files;

        if (addFolders) files.add(directory);

        // compute the files immediately inside this directory
        for (File file : directory.listFiles(filter))
        {
            if (file.isDirectory())
            {
                // recurse to iterate over child directories
                files.addAll(listAllFiles(file, addFolders, filter));
            }
            else
            {
                files.add(file);
            }

        }

        // Subfolders are walked a second time without the filter, so folders the filter rejected
        // are still searched. Any folder it accepts is visited twice, and its files listed twice.
        File[] folders = directory.listFiles(new FileFilter() {
            public boolean accept(File pathname)
            {
                return pathname.isDirectory();
            }
        });
        // compute any folders inside this directory
        for (File folder : folders)
        {
            // iterate those subdirectories
            files.addAll(listAllFiles(folder, addFolders, filter));
        }

        return files;
    }

    /**
     * Rounds a double value to the specified number of places.
     *
     * @param number The number to be rounded.
     * @param places The number of places to round off to.
     * @return The rounded number as a double.
     */
    public static double roundDouble(double number, int places)
    {
        // 10 to the power of places; with places at 0 or below the value is rounded to a whole
        // number. Example: 3.14159 with 2 places gives 314 / 100 = 3.14.
        double multiplier = 1;
        while (places-- > 0) multiplier *= 10;
        double rounded = Math.round(number * multiplier);
        rounded /= multiplier;
        return rounded;
    }

    private static final Preferences preferences = Preferences.userNodeForPackage(Utils.class);

    public enum Platform {
        MacOS(":"),
        Windows(";"),
        Linux(":"),
        Other(":");

        public final String pathSeparatorInEnvironmentVariable;

        Platform(String pathSeparatorInEnvironmentVariable) {
            this.pathSeparatorInEnvironmentVariable = pathSeparatorInEnvironmentVariable;
        }
    }

    public static Platform getPlatform() {
        String osName = System.getProperty("os.name");
        if(osName.startsWith("Mac OS")) {
            return Platform.MacOS;
        }
        else if(osName.startsWith("Windows")) {
            return Platform.Windows;
        }
        else if(osName.startsWith("Linux")) {
            return Platform.Linux;
        }
        return Platform.Other;
    }

    public static boolean setExecutableFlags(File executable, Platform platform) {
        if(!executable.exists() || !executable.isFile()) {
            // Binary needs to exist and be a file
            return false;
        }
        switch(platform) {
            case Linux:
            case MacOS:
                try {
                    String[] command = new String[]{"chmod", "aug+x", executable.getCanonicalPath()};
                    Process process = runtime.exec(command);
                    // Succeeds only if chmod exits with 0; on Windows and other platforms nothing
                    // is changed and false is returned.
                    return process.waitFor() == 0;
                } catch (IOException e) {
                    return false;
                } catch (InterruptedException e) {
                    return false;
                }
            case Windows:
            default:
                return false;
        }
    }


    public static String getClipboardText()
    {
        Transferable clipboard = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        try
        {
            if(clipboard != null && clipboard.isDataFlavorSupported(DataFlavor.stringFlavor))
            {
                return (String) clipboard.getTransferData(DataFlavor.stringFlavor);
            }
            else
            {
                return null;
            }
        }
        catch (UnsupportedFlavorException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static void setClipboardText(String text)
    {
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
    }

    /**
     * Joins a list of objects using a separator between each one.  Each object will be converted to a string before joining them
     *
     * @param delimiter The object that will be placed inbetween each object to be joined.  Will be converted to a string before insertion.
     * @param list      The list of items to be joined together.  Each item will be converted to a string.
     * @return The list of items joined together.
     */
    public static String join(String delimiter, List list)
    {
        StringBuilder joined = new StringBuilder();
        for (Object o : list)
        {
            if(joined.length() > 0)
            {
                joined.append(delimiter);
            }
            joined.append(o);
        }
        return joined.toString();
    }

    /**
     * Generates an XML string from an element.
     *
     * @param sourceElement The element to generate the string from.
     * @return A string representing the XML element.
     */
    public static String elementToString(Element sourceElement)
    {
        XMLOutputter xmlOutputter = new XMLOutputter();
        return xmlOutputter.outputString(sourceElement);
    }

    /**
     * Gives the serialized XML size in bytes by counting the output without building a string;
     * null gives 0.
     */
    public static long elementToStringLength(Element sourceElement) {
        if (sourceElement == null) return 0;
        XMLOutputter xmlOutputter = new XMLOutputter();
        // counts the bytes written without storing them
        class EmptyOutputStream extends OutputStream {
            public long count = 0;

            @Override
            public void write(int i) throws IOException {
                count++;
            }

            @Override
            public void write(byte[] outArray, int inPos, int inCount) throws IOException {
                count += inCount;
            }
            public long getCount() { return count; }
        }
        OutputStream emptyOutputStream = new EmptyOutputStream();

        try {
            xmlOutputter.output(sourceElement, emptyOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ((EmptyOutputStream) emptyOutputStream).getCount();
    }

    public static void logMemoryusage(PrintStream p)
    {
        p.printf("memory used =%,d maximum =%,d total =%,d free =%,d\n", runtime.totalMemory() - runtime.freeMemory(),
                runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory());
    }

    public static boolean isAvailableMemoryLessThan(long megabytes)
    {
        // Megabytes to bytes, e.g. 64 gives 67108864. Free memory is measured against maxMemory,
        // counting heap the JVM has not yet claimed.
        long minBytes = megabytes * 1024 * 1024;

        // check memory immediately before and after gc()
        if (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) > minBytes) return false;
        // A full collection is requested only when the first measure is already low.
        runtime.gc();
        return (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) <= minBytes);
    }

    private static final Runtime runtime = Runtime.getRuntime();


    /*
     * Returns a string with the text from an input stream.
     * @param inputStream the input stream
     * @return the text read in from the input stream
     */
    public static String loadTextFromInputStream(InputStream inputStream) throws IOException {
        // Uses the platform default charset, and every line ends with "\n" whatever separator the
        // input used.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();

        String line = reader.readLine();
        while (line != null) {
            result.append(line).append("\n");
            line = reader.readLine();
        }

        reader.close();

        return result.toString();
    }

    /**
     * Reads the contents of a text file.
     *
     * @param textFile The text file to be read.
     * @return The contents of the text file.
     */
    public static String loadTextFromFile(File textFile) throws IOException
    {
        // Line separators are normalized to "\n", and a final "\n" is added even if the file had
        // none.
        BufferedReader reader = new BufferedReader(new FileReader(textFile));
        StringBuilder result = new StringBuilder();

        String line = reader.readLine();
        while (line != null)
        {
            result.append(line).append("\n");
            line = reader.readLine();
        }

        reader.close();

        return result.toString();
    }

    /**
     * Saves text to a file.  If file exists, the contents will be overwritten.
     *
     * @param file      The file to write to.  Does not need to exist already
     * @param fileText  The text that should be written to the file.
     * @throws IOException If the file cannot be written to.
     */
    public static void writeTextToFile(File file, String fileText) throws IOException
    {
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(fileText);
        writer.close();
    }


    /**
     * Removes character that can't be contained in a name and should cause problems in filenames
     * @return A string that has the same characters as input with the
     * ':', '%', '+', '/' and '\' characters removed
     * in addition to characters that can't be contained in an XML field (i.e. '_', ' ', '#', '*')
     */
    public static String xmlStripUnsafeChars(String in)
    {
        // Removes characters instead of escaping them, so unlike xmlNameEncode the result cannot
        // be decoded.
        return in.replaceAll("_", "").replaceAll("\\:", "").replaceAll("%", "").replaceAll("\\+", "").replaceAll("\\/", "")
                .replaceAll("\\\\", "").replace("?", "").replace("`", "").replace("!", "").replace("@", "").replace(";", "")
                .replace(",", "").replace("(", "").replace(")", "").replace("{", "").replace("}", "").replace("[", "")
                .replace("]", "").replace("|", "").replace("<", "").replace(">", "").replace("\"", "").replace("'", "")
                .replace("=", "").replace(" ", "").replace("#", "").replace("*", "").replace("&", "").replace("^", "")
                .replace("$", "").replace("~", "").replaceFirst("^W","a");
    }

    /**
     * Escapes characters in a string to make it safe to use as an XML field name
     * @return a string with unsafe XML characters escaped
     */
    public static String xmlNameEncode(String name)
    {
        // File-name escapes run first, so the underscores they add are not escaped again. The _XX
        // codes added here do not all match character codes, so they are only meaningful to
        // xmlNameDecode.
        return fileNameEncode(name).replace("?", "_3F").replace("`", "_60").replace("!", "_69").replace("@", "_40")
                .replace(";", "_3B").replace(",", "_2C").replace("(", "_98").replace(")", "_97").replace("{", "_7B")
                .replace("}", "_7D").replace("[", "_5B").replace("]", "_5D").replace("|", "_7C").replace("<", "_3C")
                .replace(">", "_3E").replace("\"", "_22").replace("'", "_96").replace("=", "_3D").replace(" ", "_20")
                .replace("#", "_23").replace("*", "_99").replace("&", "_26").replace("^", "_5E").replace("$", "_24")
                .replace("~", "_7E").replaceFirst("^W","_00");
    }

    public static String xmlNameDecode(String in)
    {
        // Reverses xmlNameEncode. The XML codes are undone before fileNameDecode, so "_5F" becomes
        // "_" only at the end. Only the first "_00" is removed, matching the single leading
        // replacement made by the encoder.
        return fileNameDecode(in.replace("_20", " ").replace("_3F", "?").replace("_69", "!").replace("_23", "#")
                .replace("_26", "&").replace("_22", "\"").replace("_98", "(").replace("_97", ")").replace("_7B", "{")
                .replace("_7C", "|").replace("_7D", "}").replace("_5B", "[").replace("_3B", ";").replace("_5D", "]")
                .replace("_96", "'").replace("_2C", ",").replace("_3C", "<").replace("_3E", ">").replace("_99", "*")
                .replace("_24", "$").replace("_5E", "^").replace("_3D", "=").replace("_40", "@").replace("_60", "`")
                .replace("_7E", "~").replaceFirst("_00",""));
    }

    /**
     * Escapes characters in a string to make it safe to use as a file name
     * @param name the name to encode
     * @return a string with unsafe file name characters escaped
     */
    public static String fileNameEncode(String name)
    {
        // "_" is escaped first so that the underscores in the later escapes are not escaped again.
        // Example: "a_b:c" becomes "a_5Fb_3ac".
        return name.replaceAll("_", "_5F").replaceAll("\\:", "_3a").replaceAll("%", "_25").replaceAll("\\+", "_2b")
                .replaceAll("\\/", "_2f").replaceAll("\\\\", "_5c");
    }

    public static String fileNameDecode(String name)
    {
        // "_5F" is decoded last so that an underscore it restores cannot combine with following
        // text into another escape.
        return name.replaceAll("_3a", ":").replaceAll("_2b", "+").replaceAll("_25", "%").replaceAll("_2f", "/")
                .replaceAll("_5c", "\\\\").replaceAll("_5F","_");
    }

    /**
     * Asserts that this is not being called while synchronized on the given object.
     * @param object the object.
     */
    public void assertNotSynchronizedOnObject(Object object)
    {
        try
        {
            // wait succeeds only when the current thread holds the object's monitor, so reaching
            // the throw means this thread is synchronized on it. The IllegalMonitorStateException
            // is the expected outcome when it is not.
            object.wait(1);
        }
        catch (IllegalMonitorStateException e)
        {
            return; //all good
        }
        catch (InterruptedException e)
        {

        }
        throw new IllegalStateException("we are currently synchronized on " + object);
    }

    public static void assertIsDispatchThread() {
        if(!EventQueue.isDispatchThread()) {
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            // Checks the outermost frame of the current thread, i.e. where the thread started.
            String elementClass = stackTrace[stackTrace.length - 1].getClassName();
            if(elementClass.contains("javax.swing.JEditorPane")) {
                return;
            }
            for (StackTraceElement element : stackTrace) {
                if (element.getClassName().contains("Icons")) {
                    Logs.logWarning("Icon resized in non-awt thread.");
                    return;
                }
            }
            if(elementClass.contains("sun.awt.image.ImageFetcher")) { // This fetches images in the background.  Can't get around this for HTML stuff.
                return;
            }
            throw new RuntimeException("AWT operations should be run in the dispatch thread. \n" +
                    "To fix this, surround code with SwingUtilities.invokeLater(new Runnable() {...}).\n\n");
        }
    }

    public static void assertIsNotDispatchThread() {
        if(EventQueue.isDispatchThread()) {
            throw new RuntimeException("Non-AWT operations should NOT be run in the dispatch thread. \n" +
                    "To fix this, execute in a new thread (new Thread(...).start())");
        }
    }

    /**
     * Only for callers outside the event thread; use invokeLaterReal or invokeNowOrLater from
     * inside it.
     */
    public static void invokeLater(Runnable runnable) {
        if(EventQueue.isDispatchThread()) {
            throw new RuntimeException("invokeLater should not be called from the event dispatch(Swing) thread");
        }
        EventQueue.invokeLater(runnable);
    }

    public static void invokeNowOrLater(Runnable runnable) {
        if(EventQueue.isDispatchThread()) {
            runnable.run();
        }
        else {
            EventQueue.invokeLater(runnable);
        }
    }

    public static void invokeNowOrWait(Runnable runnable) {
        if(EventQueue.isDispatchThread()) {
            runnable.run();
        }
        else {
            try {
                // Blocks until the runnable has run on the event thread; an exception thrown by
                // the runnable is rethrown wrapped in a RuntimeException.
                EventQueue.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void invokeLaterReal(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    // queues the runnable from within a later event on the Swing EventQueue
    public static void invokeLaterLater(final Runnable runnable) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                EventQueue.invokeLater(runnable);
            }
        });
    }

    // installs a repaint manager that checks Swing is used from the right thread
    public static void checkSwingErrors() {
        RepaintManager.setCurrentManager(
                new ThreadCheckingRepaintManager());
    }


    private static FileLock fileLock;
    private static FileChannel lockChannel;

    public static File getLockFile() {
        return getFileInUserDataDirectory("application.lock");
    }

    /**
     * Obtains the "single instance" lock. If the method returns true, then no other running copies of this program
     * have obtained a lock. When this method returns false, an Exception does not mean that we have not obtained a
     * lock, or that a lock is held by another process.</br>
     * The lock is a file in the user documents directory. If the file exists but we are unable to lock it, then it is
     * being held by another process and this method will return false.</br>
     * If the file does not exist, then this implies that no other process is ruinning. So if we are unable to lock it,
     * then this is likely because this method has been called more than once in this process. We deem this to be a
     * safety measure to prevent other instances from starting and thus return true. It is not considered disastrous
     * if multiple instances of the application are running though it may be a bit confusing.
     *
     * @return true if no other processes currently have the lock, otherwise false.
     *
     * @throws IOException if there is a problem accessing the lock file.
     */
    public static boolean lockSingleInstance() throws IOException {
        File file = getLockFile();
        boolean lockExisted = file.exists();
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        // The channel stays open for as long as the lock is held; releaseLock closes it. Calling
        // this twice in one process replaces the stored channel and lock.
        lockChannel = new RandomAccessFile(file, "rw").getChannel();
        if(lockChannel == null) {
            return false;
        }
        try {
            // tryLock returns null when another process holds the lock, which makes the result
            // false.
            fileLock = lockChannel.tryLock();
        } catch (IOException e) {
            lockChannel.close();
            // A lock file that already existed but cannot be locked is taken to belong to another
            // running instance. A freshly created one that fails is accepted as long as it is
            // writable.
            if(lockExisted) {
                return false;
            }
            e.printStackTrace();
            return file.canWrite();
        }

        return fileLock != null;
    }


    /**
     * @see #lockSingleInstance()
     */
    public static void releaseLock() {
        try {
            // A null lock means locking failed on a file this process created, so the file is
            // deleted instead of released.
            if(fileLock == null) { // If fileLock is null, then the file did not exist while we were trying to obtain the lock so lock was obtained
                //noinspection ResultOfMethodCallIgnored
                getLockFile().delete();
            }
            else {
                fileLock.release();
                fileLock = null;
                lockChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readerToString(Reader reader) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // A full read appends the whole buffer; a partial read appends only the characters
        // actually read.
        int charactersPerBuffer = 4096;
        char[] buffer = new char[charactersPerBuffer];
        boolean finished = false;
        while(!finished) {
            int charactersRead = reader.read(buffer);
            if(charactersRead == -1) {
                finished = true;
            }
            else if(charactersRead == charactersPerBuffer) {
                stringBuilder.append(buffer);
            }
            else {
                stringBuilder.append(new String(buffer, 0, charactersRead));
            }
        }
        return stringBuilder.toString();
    }

    public static void addTextElement(Element e, String name, String text)
    {
        Element e2;
        e.addContent(e2 = new Element(name));
        e2.setText(text);
    }

    public static ArrayList ArrayToList(Object[] array)
    {
        ArrayList list = new ArrayList(array.length);
        for (Object o : array)
        {
            list.add(o);
        }
        return list;
    }

    public static Collection addArray(Collection collection, Object array[])
    {
        for (Object o : array)
        {
            collection.add(o);
        }
        return collection;
    }

    /**
     * Sleeps for specified number of millis. Beware!
     * might make your UI unresponsive
     *
     * @param millis millis to sleep for
     * @return true if sleep was interrupted
     */
    public static boolean sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
            return false;
        }
        catch (InterruptedException e)
        {
            return true;
        }

    }

    /**
     * Sleeps for specified number of millis. Should not be used to poll
     * pending events, but instead should only be used if there is some outside
     * factor which will eventually bring an end to the sleep period by some other
     * means i.e. a tools UI should not make it stop sleeping. Beware! might make
     * your UI unresponsive
     *
     * @param millis millis to sleep for
     * @return true if sleep was interrupted
     */
    public static boolean temporarySleep(int millis)
    {
        return sleep(millis);

    }

    /**
     * @param f file
     * @return the name minus the extension (if any)
     */
    public static String removeExtension(File f)
    {
        String name = f.getName();
        int index = name.lastIndexOf(".");
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar" and ".profile" gives an empty string.
        if (index < 0) return name;
        return name.substring(0, index);
    }

    public static String getExtension(File f)
    {
        String name = f.getName();
        int index = name.lastIndexOf(".");
        // "a.tar.gz" gives "gz"; a name ending in a dot gives an empty string.
        if (index < 0) return "";
        return name.substring(index+1);
    }

    /**
     * Causes the currently running executable to crash.
     */
    public static void crash()
    {
        throw new RuntimeException("crash testing");
    }

    /**
     * Crashes only when a file named crash.test exists in the working directory.
     */
    public static void possibleTestCrash() {
        if (new File("crash.test").exists()) crash();
    }


    public static synchronized File getUserDataDirectory() {
        String dataLocation = System.getProperty("dataLocation", null);
        if(dataLocation != null)
            return new File(dataLocation);
        
        String defaultUserDataDir = null;
        switch(getPlatform()) {
            case Linux:
                defaultUserDataDir = System.getProperty("user.home") + File.separator + "." + Program.getLinuxDirectoryName();
                break;
            case MacOS:
            case Windows:
            case Other:
                defaultUserDataDir = System.getProperty("user.home") + File.separator + Program.getName();
                break;
        }
        //hack for just after we changed the location of the local database. The old local data was in the root of this directory called "local",
        //so if "movedOldLocal" is false and "local" exists, then we move it to the /data/ subfolder
        File oldLocal = new File("local");
        // One-time move of a "local" folder in the working directory into "data/local"; the new
        // folder is then stored as the user data directory. Paths here are relative to the working
        // directory.
        if(!preferences.getBoolean("movedOldLocal", false) && oldLocal.exists()) {
            Logs.logFine("old database exists, moving to /data/ subfolder.");
            defaultUserDataDir = "data";
            File dir = new File(defaultUserDataDir);
            if(!dir.exists())
                dir.mkdir();
            if(!oldLocal.renameTo(new File(defaultUserDataDir + File.separator + "local"))) {
                ErrorUtilities.showErrorMessage("Failed to copy old local data to new location. Your old data will remain inside the "+Program.getName()+" " +
                                        "installation directory as \"Local\". You may wish to try moving this folder to your new data location to recover it.\n\n",
                                new Throwable(""));
            }
            preferences.put("userDataDirectory", dir.getAbsolutePath());
        }
        // Set on every call, so the move is attempted at most once unless setCheckedForOldDatabase
        // resets it.
        preferences.putBoolean("movedOldLocal", true);
        // A stored directory, from setUserDataDirectory or the move above, takes precedence over
        // the platform default. The dataLocation system property overrides both.
        String userDataDir = preferences.get("userDataDirectory", defaultUserDataDir);
        return new File(userDataDir);
    }

    public static void setCheckedForOldDatabase(boolean checkedForOldDatabase) {
        preferences.putBoolean("movedOldLocal", checkedForOldDatabase);
    }

    public static File getFileInUserDataDirectory(String filename) {
        return new File(getUserDataDirectory(), filename);
    }

    public static void setUserDataDirectory(File directory) {
        if(!directory.exists()) {
            throw new IllegalArgumentException("user data directory doesnt exist: "+directory);
        }
        if(!directory.canWrite()) {
            throw new IllegalArgumentException("user data directory isnt writable: "+directory);
        }
        preferences.put("userDataDirectory", directory.getAbsolutePath());
    }

    public static String getMessageAndStackString(Exception ex) {
        StackTraceElement[] elements = ex.getStackTrace();
        String message = ex.getMessage();
        if (message == null) {
            message = "no message";
        }
        StringBuilder sb = new StringBuilder(ex.getClass() + ": " + message);
        sb.append("\n");
        for (StackTraceElement ste : elements) {
            sb.append("\tat ").append(ste).append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    public static final ProgressListener emptyProgressListener = ProgressListener.EMPTY;

    /**
     * Finds the lowest index (if any) at which any of multiple alternatives occurs.  Similar to {@link String#indexOf(String)} but
     * searches for several strings.  For example  the code {@code firstIndexOf("The cat jumped.", new String[]{"cat", "Cat"})}
     * will return {@code 4}.
     *
     * @param text the text to search in
     * @param searchStrings the strings to search for.  Must not contain {@code null}
     * @return the lowest index at which one of the strings is found, or {@code -1} if none is found
     */
    public static int firstIndexOf(String text, String[] searchStrings) {
        int result = -1;
        for (String searchString : searchStrings) {
            int index = text.indexOf(searchString);
            // Keeps the smallest non-negative index seen so far; -1 means nothing has matched yet,
            // so the first match always replaces it.
            result = (index < 0 || index >= result && result != -1) ? result : index;
        }
        return result;

    }

    /**
     * Returns null when the text does not look like a sequence; otherwise the type is chosen by
     * the jebl guesser.
     */
    public static SequenceType guessTextType(String text) {
        if(guessIsTextSequence(text)) {
            return jebl.evolution.sequences.Utils.guessSequenceType(text);
        }
        return null;
    }

    public static boolean guessIsTextSequence(String text) {
        // First pass: any character that is neither a nucleotide nor an amino acid symbol rules
        // out a sequence. A non-canonical nucleotide state or any amino-acid-only symbol clears
        // isNucleotides.
        boolean isNucleotides = true;

        char [] chars = text.toCharArray();
        for(char c : chars) {

            if(Nucleotides.getState(c) != null) {
                if(!Nucleotides.getCanonicalStates().contains(Nucleotides.getState(c))) {
                    isNucleotides = false;
                }
                continue;
            }

            if(AminoAcids.getState(c) == null) {
                return false;
            }
            //possibly amino acids
            isNucleotides = false;
        }

        int commonCharacterCount = 1;
        int consecutiveNonVowelCount = 0;
        for(int index = 0; index < chars.length; index++) {
            char c = chars[index];

            // Reaching this far without an early return is taken as sequence-like: more than 20
            // characters of sequence symbols, or more than 8 if every symbol was a canonical
            // nucleotide.
            if(index > 20 || isNucleotides && index > 8) {
                return true;
            }

            // True when c is not a vowel, since replacing vowels with x leaves a non-vowel
            // unchanged. More than five non-vowels in a row suggests a sequence rather than a
            // word.
            if((c + "").equals((c + "").replaceAll("[aeiouyAEIOUY]", "x"))) {
                consecutiveNonVowelCount++;
                if(consecutiveNonVowelCount > 5) {
                    return true;
                }
            }
            else {
                consecutiveNonVowelCount = 0;
            }

            // Three identical characters in a row are also taken as sequence-like, e.g. "AAA".
            if(index > 0 && c == chars[index - 1]) {
                commonCharacterCount++;
                if(commonCharacterCount > 2) {
                    return true;
                }
            }
            else {
                commonCharacterCount = 1;
            }
        }

        return false;
    }

    public static String bytesToHexStringSlow(byte[] buf) {
        StringBuffer word = new StringBuffer();
        for (byte b : buf) {
            word.append(String.format("%02x", b));
        }
        return word.toString();
    }

    /** A message digest that calculates the MD5 checksum of ISO8859-1 characters */
    private static final MessageDigest md5Digest = createMessageDigest("MD5");

    private static MessageDigest createMessageDigest(String algorithmName) {
        try {
            return MessageDigest.getInstance(algorithmName);
        } catch (NoSuchAlgorithmException e) {
            Logs.logWarning("Message digest " + algorithmName + " not found");
            assert false;
            return null;
        }
    }

    private static final MessageDigest shaDigest = createMessageDigest("SHA");


    /**
     * The shared digests are reset on each call but not synchronized, so concurrent callers can
     * corrupt each other's result. Characters outside ISO-8859-1 are encoded as '?' before
     * hashing.
     */
    private static byte[] hashString(MessageDigest digest, String value) {
        digest.reset();
        try {
            digest.update(value.getBytes("ISO-8859-1"));
            return digest.digest();
        } catch (UnsupportedEncodingException e) {
            assert false;
            return null;
        }
    }

    public static Integer crc32(String value) throws IllegalStateException {
        CRC32 crc32 = new CRC32();
        try {
            crc32.update(value.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException();
        }
        // The unsigned 32-bit CRC is cast to int, so values above 2^31-1 come out negative.
        return (int)crc32.getValue();
    }

    public static byte[] md5Sum(String value) {
        return hashString(md5Digest, value);
    }

    public static byte[] sha(String value) {
        return hashString(shaDigest, value);
    }

    public static String getNiceTimeDifference(Date date, int valueType, int descriptionCount) {

        Date now = new Date();
        long dif = Math.abs(date.getTime()-now.getTime());
        long SECOND_MILLIS = 1000;
        long MINUTE_MILLIS = 60*SECOND_MILLIS;
        long HOUR_MILLIS = 60*MINUTE_MILLIS;
        long DAY_MILLIS = 24 * HOUR_MILLIS;
        double MONTH_MILLIS = 30 * DAY_MILLIS;
        double value = dif;
        String description = "";
        double dvalue;
        int parts = 0;
        // Each unit is emitted when the difference reaches it or when valueType forces it, so a
        // forced unit below one whole shows as "< 1". Months are a flat 30 days here. The
        // difference is absolute, so past and future dates read the same.
        if (value >= MONTH_MILLIS || valueType == Calendar.MONTH)
        {
            dvalue = value/MONTH_MILLIS;
            String svalue = ""+((int)dvalue);
            if(dvalue < 1.0) {
                svalue = "< 1";
            }
            description += svalue+" month" +((int)dvalue == 1 ? " ":"s ");
            parts++;
            if (parts == descriptionCount) {
                return description.trim();
            }

            // Keeps only the remainder for the smaller units, e.g. 45 days leaves 15 days after
            // one month.
            value = value % MONTH_MILLIS;
        }
        if (value >= DAY_MILLIS || valueType == Calendar.DAY_OF_YEAR)
        {
            dvalue = value/DAY_MILLIS;
            String svalue = ""+((int)dvalue);
            if(dvalue < 1.0) {
                svalue = "< 1";
            }
            description += svalue+" day" +((int)dvalue == 1 ? " ":"s ");
            parts++;
            if (parts == descriptionCount) {
                return description.trim();
            }

            value = value % DAY_MILLIS;
        }
        if (value >= HOUR_MILLIS || valueType == Calendar.HOUR)
        {
            dvalue = value/HOUR_MILLIS;
            String svalue = ""+((int)dvalue);
            if(dvalue < 1.0) {
                svalue = "< 1";
            }
            description += svalue+" hour" +((int)dvalue == 1 ? " ":"s ");
            parts++;
            if (parts == descriptionCount) {
                return description.trim();
            }

            value = value % HOUR_MILLIS;
        }
        if (value >= MINUTE_MILLIS || valueType == Calendar.MINUTE)
        {
            dvalue = value/MINUTE_MILLIS;
            String svalue = ""+((int)dvalue);
            if(dvalue < 1.0) {
                svalue = "< 1";
            }
            description += svalue+" minute" +((int)dvalue == 1 ? " ":"s ");
            parts++;
            if (parts == descriptionCount) {
                return description.trim();
            }

            value = value % MINUTE_MILLIS;
        }
        // Whatever remains after the larger units is reported as whole seconds; this part is
        // always appended and does not count toward descriptionCount, so the result can hold one
        // more part than requested. Example: 90 seconds with descriptionCount 3 gives "1 minute 30
        // seconds".
        long seconds = (long) (value/SECOND_MILLIS);
        description += seconds+" second"+(seconds > 1? "s":"");

        return description;
    }

    public static void validatePort(String portNumber) {
        int port;
        try {
            port = Integer.parseInt(portNumber);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Port number must be a positive integer lower than 65536");
        }
        // Accepts 0 through 65535 inclusive.
        if(port < 0) {
            throw new NumberFormatException("Port number must be positive ");
        }
        if(port > 0xFFFF) {
            throw new NumberFormatException("Port number must be lower than 65536");
        }
    }

    public static URL makeUrl(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e1) {
            throw new RuntimeException("Malformed URL '" + urlString + "': " + e1.getMessage());
        }
    }

    /**
     * Returns a value constrained by a range
     * @param value The value to constrain
     * @param min the minimum value
     * @param max the maximum value
     * @return The given value if it lies between or equalling the min and max values given.  Otherwise the nearest acceptable value is returned (i.e. min or max)
     * @throws IllegalArgumentException if {@code max} is less than {@code min}
     */
    public static int inRange(int value, int min, int max) {
        // Example: inRange(15, 0, 10) returns 10.
        if(max < min) {
            throw new IllegalArgumentException("maximum (" + max + ") can not be less than minimum (" + min + ")");
        }
        if(value < min) {
            return min;
        }
        if(value > max) {
            return max;
        }
        return value;
    }

}

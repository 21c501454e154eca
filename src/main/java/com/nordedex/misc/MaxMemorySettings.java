/*
 * Reads and rewrites the JVM maximum-heap setting in a launcher options file, and checks whether a
 * given heap size can actually start a JVM. getVmOptionsFile picks the file: Info.plist on a Mac,
 * a vmoptions file elsewhere. readMaxMemory parses the first -Xmx value from that file, and
 * setMaxMemory rewrites every -Xmx<digits>M entry, replaces two JVM flags after it, then records
 * the size in preferences. testMaxMemory locates a java executable and hands it to runMemoryTest,
 * which launches a child JVM with the requested heap and judges the outcome from its output or a
 * timeout.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FilePreferencesFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import unnamed.Log;

/**
 * Provides methods to read/write the maximum amount of memory Geneious is allowed to use.
 */
public class MaxMemorySettings {
    /**
     * Relative path, resolved against the current working directory: Info.plist two directories
     * up, used only on a Mac.
     */
    private static final File infoPlistFile = new File( ".." + File.separator + ".."+File.separator, "Info.plist" );
    /**
     * Relative to the working directory; used on every platform other than a Mac.
     */
    private static final File vmOptionsFile = new File("Geneious.in.use.vmoptions");

    public static final int minMemoryMb = 1000;
    public static final int defaultHeapMb = 256;
    private static final String compressedOopsFlag = "-XX:+UseCompressedOops";
    private static final String concMarkSweepFlag = "-XX:+UseConcMarkSweepGC";
    /**
     * A 64-bit VM gets the key "maxMemory64" and other VMs get "maxMemory", so the two settings
     * are stored separately.
     */
    public static final String maxMemoryKey = "maxMemory" + (SystemUtilities.is64BitVM() ? "64" : "");

    /**
     * An int of how much memory Geneious can currently use
     *
     * @return an int of how much memory Geneious can currently use
     */
    public static int readMaxMemory(){
        // Returns -1 if the file is missing or unreadable, if reading fails, or if the extracted
        // text is not an integer.
        File file = getVmOptionsFile();
        if(!file.exists()){
            return -1;
        }
        if (!file.canRead()) {
            return -1;
        }
        String contents;
        try {
            contents = FileUtilities.getTextFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // Takes the text after the first "-Xmx" up to the next "M", so "-Xmx2048M" yields "2048".
        String mbTokenStarting = contents.substring(contents.indexOf("-Xmx") + 4, contents.length());
        String memory = mbTokenStarting.substring(0, mbTokenStarting.indexOf("M"));
        try {
            return Integer.parseInt(memory);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static String setMaxMemory(int mb, boolean useCompressedOops) {
        File file = getVmOptionsFile();
        // Appended to each error message returned below, and empty on non-Windows systems.
        String windowsAdminWarning = SystemUtilities.isWindows() ?
                "\nIf you are using Windows Vista or later you must run Geneious as an administrator to change the" +
                " maximum memory (right click on Geneious and choose \"Run as administrator\")." : "";
        if (!file.exists()) {
            return "The file " + file.getAbsolutePath() + " could not be found" + windowsAdminWarning;
        }
        if (!file.canWrite()) {
            return "You do not have permission to modify the file " + file.getAbsolutePath() + windowsAdminWarning;
        }
        try {
            String contents = FileUtilities.getTextFromFile(file);
            String propsLines = mb + "M";
            // The CRLF form is removed before the bare LF form, so no stray "\r" is left behind.
            // Stripping both flags before re-adding them keeps repeated calls from stacking
            // duplicates.
            contents = contents.replace("\r\n"+compressedOopsFlag, "");
            contents = contents.replace("\n"+compressedOopsFlag, "");
            contents = contents.replace("\r\n"+concMarkSweepFlag, "");
            contents = contents.replace("\n"+concMarkSweepFlag, "");
            // The flags go onto the lines after the size. For example, mb=4000 with compressed
            // oops on a 64-bit VM gives "4000M", then "-XX:+UseCompressedOops", then
            // "-XX:+UseConcMarkSweepGC", separated by the platform line separator.
            if(useCompressedOops) {
                propsLines += (System.getProperty("line.separator") + compressedOopsFlag);
            }
            if(SystemUtilities.is64BitVM()) {
                propsLines += (System.getProperty("line.separator") + concMarkSweepFlag);
            }
            // This is a regex replacing every -Xmx<digits>M entry. If none matches, the contents
            // are written back without a heap change, but the preference below is still stored.
            contents = contents.replaceAll("-Xmx\\d+M", "-Xmx" + propsLines);
            // FileWriter truncates the file and writes it in the platform default encoding.
            FileWriter fw = new FileWriter(file);
            fw.write(contents);
            fw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "Could not modify file: " + file.getAbsolutePath() + windowsAdminWarning;
        } catch (IOException e) {
            e.printStackTrace();
            return "An error occurred while trying to modify the memory settings:\n" + e.getMessage();
        }
        // Reached only after a successful write. A null return means success, and any non-null
        // return is a user-facing error message.
        getMemoryPreferences().put(maxMemoryKey, mb + "");
        return null;
    }

    /**
     * The "memorySettings" child of the node that FilePreferencesFactory returns for this class's
     * package; setMaxMemory stores the size under maxMemoryKey here.
     */
    public static Preferences getMemoryPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(MaxMemorySettings.class).node("memorySettings");
    }

    public static File getVmOptionsFile() {
        File file;
        if(SystemUtilities.isMac()){
            file = infoPlistFile;
        }else{
            file = vmOptionsFile;
        }
        return file;
    }

    /**
     * pass means the child JVM printed its usage text. fail means its output ended without usage
     * text before the timeout. unknown means it timed out or could not be launched.
     */
    public enum TestResult {
        pass,
        fail,
        unknown
    }

    public static TestResult testMaxMemory(int mb, boolean useCompressedOops){
        Properties props = System.getProperties();
        // The java executable is derived from the layout of this path. A path ending in "bin" uses
        // java.exe there, and one ending in "Libraries" uses ../Commands/java. Otherwise the path
        // is cut after "/jre/" and bin/java is added, so "/opt/x/jre/lib/amd64" gives
        // "/opt/x/jre/bin/java".
        String bootLibraryPath = props.getProperty("sun.boot.library.path");

        TestResult result;
        try{
            if(bootLibraryPath.endsWith("bin")){
                //PC Windows
                result = runMemoryTest(mb, new File(bootLibraryPath, "java.exe").getCanonicalPath(), useCompressedOops);
            }else if(bootLibraryPath.endsWith("Libraries")){
                //Mac OSX
                result = runMemoryTest(mb, new File(bootLibraryPath + File.separator + ".." + File.separator + "Commands", "java").getCanonicalPath(), useCompressedOops);
            }else{
                //UNIX
                String jreSubstring = File.separator+"jre"+File.separator;
                String java = bootLibraryPath.substring(0, bootLibraryPath.indexOf(jreSubstring) + jreSubstring.length()) + "bin" + File.separator + "java";
                result = runMemoryTest(mb, java, useCompressedOops);
            }
        } catch (IOException e){
            result = TestResult.unknown;
        }

        // After an IOException or a timeout, the test is retried with plain "java", which is
        // resolved through the system PATH.
        if(result == TestResult.unknown){
            result = runMemoryTest(mb, "java", useCompressedOops);
        }

        return result;
    }

    private static TestResult runMemoryTest(int mb, String java, boolean useCompressedOops) {
        // Tests 200 MB above the request, so testing 1000 passes only if a JVM starts with
        // -Xmx1200M.
        int toMb = mb + 200;

        try {
            List<String> options = new ArrayList<String>();
            options.add(java);
            options.add("-Xmx"+toMb+"M");
            if(useCompressedOops) {
                options.add(compressedOopsFlag);
            }
            if(SystemUtilities.is64BitVM()) {
                options.add(concMarkSweepFlag);
            }
            // On a Mac the child is forced to the same 32- or 64-bit data model as the running VM.
            if(SystemUtilities.isMac()) {
                if(SystemUtilities.is64BitVM()) {
                    options.add("-d64");
                } else {
                    options.add("-d32");
                }

            }
            System.out.println("running " + StringUtilities.join("  ", options));

            // No main class is given, so a JVM that accepts these options prints its usage
            // message. Only standard output is read below.
            final Process process = Runtime.getRuntime().exec(options.toArray(new String[options.size()]));
            // Starts as fail. The watchdog sets unknown and destroys the process after 3 seconds,
            // so a stream that ends without "usage:" before then yields fail, and one cut off by
            // the watchdog yields unknown.
            final AtomicReference<TestResult> status = new AtomicReference<TestResult>(TestResult.fail);
            // kill the test JVM after 3 seconds; the result is then unknown
            (new Thread(){
                public void run() {
                    ThreadUtilities.sleep(3000);
                    status.set(TestResult.unknown);
                    process.destroy();
                }
            }).start();
            BufferedReader outStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String outString;
            // readLine blocks until a line arrives, the child exits, or the watchdog destroys it.
            while((outString = outStream.readLine()) != null){
                System.out.println("outString = " + outString);
                if(outString.toLowerCase().contains("usage:")){
                    return TestResult.pass;
                }
            }

            return status.get();
        } catch (IOException e) {
            e.printStackTrace();
            return TestResult.unknown;
        }        
    }

    /**
     * True only on a 64-bit VM running Java 6 or later with a request of at most 32600 MB.
     */
    public static boolean canSetMaxMemory(int maxMemory){
        return SystemUtilities.is64BitVM() && SystemUtilities.isJava6OrLater() && maxMemory <= 32600;
    }

    /**
     * Probes from 900 MB upward in 10 MB steps and logs each result. It stops at the first size
     * that does not pass, so the last logged pass is the highest working size found.
     */
    public static void main(String[] args) {
        for(int mb = 900; mb < 10000; mb += 10){
            TestResult result = testMaxMemory(mb, false);
            Log.info("" + mb + "Mb: " + result);
            if(result != TestResult.pass){
                break;
            }
        }
    }
}

/*
 * Reads and rewrites the JVM maximum heap setting kept in a launcher options file, and checks
 * whether a heap size works by starting a child java process. getVmOptionsFile picks the file:
 * Info.plist on Mac and the vmoptions file elsewhere. getMaxMemory parses the -Xmx value from that
 * file. setMaxMemory rewrites -Xmx together with the compressed-oops and CMS flags, then records
 * the value in preferences. testMaxMemory finds a java executable from sun.boot.library.path and
 * falls back to plain "java" when that attempt gives unknown.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.UpgradeChecker;
import com.nordedex.utilities.FilePreferencesFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

public class MemorySettings {
    /**
     * Resolved against the working directory, two levels up, so it only finds the plist when the
     * process starts from the expected directory inside the app bundle.
     */
    private static final File infoPlistFile = new File(".." + File.separator + ".." + File.separator, "Info.plist");
    private static final File vmOptionsFile = new File("Geneious.current.vmoptions");
    /**
     * The "64" suffix keeps the value saved by a 64-bit JVM apart from the one saved by a 32-bit
     * JVM.
     */
    public static final String maxMemoryKey = "maxMemory" + (UpgradeChecker.is64Bit() ? "64" : "");

    /**
     * Returns -1 when the file is missing, unreadable or fails to load, or when the text after
     * -Xmx is not a number.
     */
    public static int getMaxMemory() {
        File file = getVmOptionsFile();
        if(!file.exists()) {
            return -1;
        }
        if(!file.canRead()) {
            return -1;
        }
        String content;
        try {
            content = FileUtilities.getTextFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // Takes the text after the first "-Xmx", then cuts it at the next "M". For example
        // "-Xmx1024M\n-XX:+UseCompressedOops" becomes "1024M\n-XX:+UseCompressedOops" and then
        // "1024".
        content = content.substring(content.indexOf("-Xmx") + 4, content.length());
        content = content.substring(0, content.indexOf("M"));
        try {
            return Integer.parseInt(content);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     *
     * @param memory The memory to set in megabytes
     *
     * @return An error string. Or null if the operation was successful.
     */
    public static String setMaxMemory(int memory, boolean shouldUseCompressedOops) {
        // The existence and write checks run first, so the error strings can name the absolute
        // path before any read is tried.
        File file = getVmOptionsFile();

        //On Windows Vista or later this error could also mean that Geneious must be run as an administrator.
        String extraErrorMessage = SystemUtilities.isWindows() ? "\nIf you are using Windows Vista or later you must run Geneious as an administrator to change the maximum memory (right click on Geneious and choose \"Run as administrator\")." : "";

        if(!file.exists()) {
            return "The file " + file.getAbsolutePath() + " could not be found" + extraErrorMessage;
        }
        if(!file.canWrite()) {
            return "You do not have permission to modify the file " + file.getAbsolutePath() + extraErrorMessage;
        }
        try {
            String content = FileUtilities.getTextFromFile(file);
            String newMemoryString = memory + "M";

            // Existing flags are stripped in both \r\n and \n forms so that repeated saves don't
            // stack duplicates; the wanted flags are added again right after -Xmx below.
            content = content.replace("\r\n-XX:+UseCompressedOops", "").replace("\n-XX:+UseCompressedOops", "");

            //remove the old CMS GC setting if it was already there (it will not be if we are 32bit)
            content = content.replace("\r\n-XX:+UseConcMarkSweepGC", "").replace("\n-XX:+UseConcMarkSweepGC", "");

            
            // Each flag is joined with the platform line separator, so it lands on its own line
            // directly after the new -Xmx value.
            if(shouldUseCompressedOops) {
                newMemoryString += System.getProperty("line.separator") + "-XX:+UseCompressedOops";
            }
            if(UpgradeChecker.is64Bit()) {
                newMemoryString += System.getProperty("line.separator") + "-XX:+UseConcMarkSweepGC";
            }

            // Replaces every -Xmx<digits>M match. For example, 2048 on a 64-bit JVM with oops
            // turns "-Xmx1024M" into "-Xmx2048M", then "-XX:+UseCompressedOops", then
            // "-XX:+UseConcMarkSweepGC", each on its own line. If nothing matches, the text is
            // written back unchanged.
            content = content.replaceAll("-Xmx\\d+M", "-Xmx" + newMemoryString);
            FileWriter out = new FileWriter(file);
            out.write(content);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "Could not modify file: " + file.getAbsolutePath() + extraErrorMessage;
        } catch (IOException e) {
            e.printStackTrace();
            return "An error occurred while trying to modify the memory settings:\n" + e.getMessage();
        }
        // Reached only after the write succeeded; the megabyte count is stored as a string under
        // maxMemoryKey.
        getMemoryPreferences().put(maxMemoryKey, memory + "");
        return null;
    }

    public static Preferences getMemoryPreferences() {
        // A "memorySettings" child of this package's user node, taken from the preferences factory
        // that FilePreferencesFactory exposes.
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(MemorySettings.class).node("memorySettings");
    }

    public static File getVmOptionsFile() {
        File file;
        if(SystemUtilities.isMac()) {
            file = infoPlistFile;
        } else {
            file = vmOptionsFile;
        }
        return file;
    }

    /**
     * unknown means the test could not decide: the JVM could not be launched or located, or it did
     * not finish within the timeout.
     */
    public enum TestResult {
        pass,
        fail,
        unknown
    }

    /**
     * Runs the java command with the maxMemory set to the value passed in.  This will determine if the requested memory will work on this computer.
     *
     * This is a time consuming method.
     *
     * @param maxMemoryMb the max memory to test
     * @return pass if the test passed.
     */
    public static TestResult testMaxMemory(int maxMemoryMb, boolean includeCompressedRefs) {
        // The java executable is derived from the boot library path. A path ending in "bin" gives
        // java.exe in that folder. A path ending in "Libraries" gives ../Commands/java. Any other
        // path is cut after its first /jre/ and has bin/java added, e.g. "/opt/jdk/jre/lib/amd64"
        // becomes "/opt/jdk/jre/bin/java".
        String libraryPath = System.getProperties().getProperty("sun.boot.library.path");
        TestResult result;

        try {
            if(libraryPath.endsWith("bin")) {
                result = runMemoryTest(maxMemoryMb, new File(libraryPath, "java.exe").getCanonicalPath(), includeCompressedRefs);
            } else if(libraryPath.endsWith("Libraries")) {
                File file = new File(libraryPath + File.separator + ".." + File.separator + "Commands", "java");
                result = runMemoryTest(maxMemoryMb, file.getCanonicalPath(), includeCompressedRefs);
            } else {
                String toBeReplaced = File.separator + "jre" + File.separator;
                result = runMemoryTest(maxMemoryMb, libraryPath.substring(0, libraryPath.indexOf(toBeReplaced) + toBeReplaced.length()) + "bin" + File.separator + "java", includeCompressedRefs);
            }
        } catch (IOException e) {
            // getCanonicalPath failing counts as unknown, which triggers the PATH fallback below.
            result = TestResult.unknown;
        }

        // A second attempt with "java" resolved from the PATH, used when the derived executable
        // timed out or could not be started.
        if(result == TestResult.unknown) {
            result = runMemoryTest(maxMemoryMb, "java", includeCompressedRefs);
        }

        return result;
    }

    private static TestResult runMemoryTest(final int maxMemoryToTest, String command, boolean includeCompressedRefs) {
        // For example, testing 1000 passes -Xmx1200M to the child JVM.
        final int additionalHeap = 200; //the java command uses a little memory so let it use 200 more then we actually asked for to accomodate.
        try {
            List<String> arguments = new ArrayList<String>();
            arguments.add(command);
            arguments.add("-Xmx" + (maxMemoryToTest + additionalHeap) + "M");

            if(includeCompressedRefs) {
                arguments.add("-XX:+UseCompressedOops");
            }

            if(UpgradeChecker.is64Bit()) {
                arguments.add("-XX:+UseConcMarkSweepGC");
            }

            // On Mac the child is forced to the same data model as this JVM, so it tests the same
            // address-space limits.
            if (SystemUtilities.isMac()) {
                if (UpgradeChecker.is64Bit()) {
                    arguments.add("-d64");
                } else {
                    arguments.add("-d32");
                }
            }

            System.out.println("running " + StringUtilities.join("  ", arguments));
            // No main class is given, so a JVM that starts with this heap just prints its usage
            // text and exits.
            final Process process = Runtime.getRuntime().exec(arguments.toArray(new String[arguments.size()]));

            // Defaults to fail: a process whose streams end without any usage line is treated as
            // unable to reserve the heap.
            final AtomicReference<TestResult> result = new AtomicReference<TestResult>(TestResult.fail);

            // Watchdog: after 3 seconds it marks the result unknown and kills the process, which
            // ends the blocking reads below. It still fires after a pass, but by then the value
            // has already been returned.
            new Thread() {
                public void run() {
                    ThreadUtilities.sleep(3000);
                    result.set(TestResult.unknown);
                    process.destroy();
                }
            }.start();

            BufferedReader brError=new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String errString;
            // stderr is drained to the end before stdout is read; only stdout is searched for the
            // usage line.
            while ( (errString=brError.readLine())!=null) {
                System.err.println("errString = " + errString);
            }

            BufferedReader brInput=new BufferedReader(new InputStreamReader(process.getInputStream()));
            String outString;
            while ((outString=brInput.readLine())!=null) {
                System.out.println("outString = " + outString);
                // The match ignores case, so "Usage:" also counts as a pass.
                if(outString.toLowerCase().contains("usage:")) {
                    return TestResult.pass;
                }
            }

            // Either the default fail, or unknown if the watchdog killed the process first.
            return result.get();
        } catch (IOException e) {
            e.printStackTrace();
            return TestResult.unknown;
        }
    }

    /**
     * Allowed only on a 64-bit JVM running Java 6 or later, up to 32600 MB; for example 32768
     * returns false.
     */
    public static boolean canSetMaxMemory(int maxMemoryMb) {
        return UpgradeChecker.is64Bit() && SystemUtilities.isJava6OrLater() && maxMemoryMb <= 32600;
    }
}

/*
 * Reads, rewrites and trial-runs the JVM maximum heap setting (-Xmx) kept in the launcher settings
 * file: Info.plist two folders up on macOS, Geneious.vmoptions in the working directory elsewhere.
 * getSettingsFile picks the file. getMaxMemory parses the first -Xmx value in megabytes.
 * setMaxMemory replaces every -Xmx<digits>M token. testMaxMemory launches a separate java process
 * with a little more heap than requested, to see whether such a VM can start. Problems are
 * reported as -1, an error message string, or TestResult.unknown.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;

public class MaxMemoryConfig {

    /**
     * Both paths are relative, so they resolve against the process's working directory; the plist
     * is looked for two directory levels above it.
     */
    private static final File infoPlistFile = new File(".." + File.separator + ".." + File.separator, "Info.plist");
    private static final File vmOptionsFile = new File("Geneious.vmoptions");

    /**
     * Returns the limit in megabytes, or -1 when the file is missing, unreadable or fails to load,
     * has no -Xmx, or the text before the next M is not a plain integer.
     */
    public static int getMaxMemory() {
        File file = getSettingsFile();
        
        if(!file.exists()) {
            return -1;
        }
        if(!file.canRead()) {
            return -1;
        }

        String contents;
        try {
            contents = FileUtilities.getTextFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        int xMxIndex = contents.indexOf("-Xmx");
        if(xMxIndex < 0) {
            return -1;
        }
        // Everything after the four characters of -Xmx is kept, and the first M after that ends
        // the number, so "-Xmx1024M -Xms64M" gives "1024". With "-Xmx2G -Xms64M" the search
        // reaches the later M, "2G -Xms64" fails to parse, and -1 is returned.
        String xMxText = contents.substring(xMxIndex + 4, contents.length());
        int unitIndex = xMxText.indexOf("M");
        if(unitIndex < 0) {
            return -1;
        }
        String amountText = xMxText.substring(0, unitIndex);

        try {
            return Integer.parseInt(amountText);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Try to set the maximum memory.  If this is successful, null will be returned.  Otherwise an error message will be returned
     *
     * @param amount the maximum memory in megabytes
     * @return null if the maximum memory was set successfully ... otherwise a String error message
     */
    public static String setMaxMemory(int amount) {
        File file = getSettingsFile();

        
        // The hint is empty except on Windows and is appended to the file-related error messages
        // below.
        String adminWarning = SystemUtilities.isWindows() ? "\nIf you are using Windows Vista you must run Geneious as an administrator to change the maximum memory (right click on Geneious and choose \"Run as administrator\")." : "";
        if(!file.exists()) {
            return "The file " + file.getAbsolutePath() + " could not be found" + adminWarning;
        }
        if(!file.canWrite()) {
            return "You do not have permission to modify the file " + file.getAbsolutePath() + adminWarning;
        }

        try {
            String newMemorySetting = amount + "M";
            String contents = FileUtilities.getTextFromFile(file);
			// Every digits-then-M setting is replaced at once; if none matches, the contents are
			// written back unchanged and null is still returned.
			String newContents = contents.replaceAll("-Xmx\\d+M", "-Xmx" + newMemorySetting);
            // FileWriter truncates the file on opening, so the whole rewritten text replaces the
            // old contents.
            FileWriter outputStream = new FileWriter(file);
            outputStream.write(newContents);
            outputStream.close();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            return "Could not modify file: " + file.getAbsolutePath() + adminWarning;
        } catch (IOException e) {
            e.printStackTrace();
            return "An error occurred while trying to modify the memory settings:\n" + e.getMessage();
        }

        return null;
    }

    public static File getSettingsFile() {
        File settingsFile;
        if(SystemUtilities.isMac()) {
            settingsFile = infoPlistFile;
        } else {
            settingsFile = vmOptionsFile;
        }
        return settingsFile;
    }

    public enum TestResult {
        pass, fail, unknown
    }

    /**
     * A java found on the PATH is tried first; only an inconclusive result leads to a retry with
     * an executable derived from sun.boot.library.path, and a pass or fail from the first run is
     * returned as is.
     */
    public static TestResult testMaxMemory(int memory) {
        TestResult result = runTest(memory, "java");
        if(result == TestResult.unknown){
            //try and guess the path of java because java might not be on the path
            String javaHome = System.getProperties().getProperty("sun.boot.library.path");
            try {
                // A library path ending in bin is taken as a folder holding java.exe, and one
                // ending in Libraries as the macOS layout with java under ../Commands; any other
                // path leaves the result unknown.
                if (javaHome.endsWith("bin")) {
                    result = runTest(memory, new File(javaHome, "java.exe").getCanonicalPath());
                }
                // On the Mac, java is in the Commands folder on the root of the java home
                else if (javaHome.endsWith("Libraries")) {
                    result = runTest(memory, new File(javaHome + File.separator + ".." + File.separator + "Commands", "java").getCanonicalPath());
                }
            } catch (IOException e) {
                return TestResult.unknown;
            }

        }
        return result;
    }

    private static TestResult runTest(int memory, String prefix) {
        // The child gets 200 MB more than requested, so 1000 becomes -Xmx1200M, and a pass shows
        // the VM can reserve somewhat more than the value being checked.
        int memoryToTest = memory + 200;
        try {
            // No class is given to run, so a VM that does start is expected to print usage text,
            // which is what the reader below looks for.
            final Process process = Runtime.getRuntime().exec(new String[]{prefix, "-Xmx" + memoryToTest + "M"});

            // Starts as fail; the watchdog switches it to unknown after three seconds and kills
            // the process, so a run that hangs ends unknown, while one that exits sooner without
            // usage text stays fail.
            final AtomicReference<TestResult> result = new AtomicReference<TestResult>(TestResult.fail);
            new Thread() {
                public void run() {
                    ThreadUtilities.sleep(3000);
                    result.set(TestResult.unknown);
                    process.destroy();
                }
            }.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String all = "";
            // Reads the child's standard output until it closes, either because the VM exited or
            // because the watchdog destroyed it; the first line containing "usage:" in any case
            // counts as a pass.
            while((line = reader.readLine()) != null) {
                if(line.toLowerCase().contains("usage:")) {
                    return TestResult.pass;
                }
            }

            return result.get();
        } catch (IOException e) {
            // This includes an executable that cannot be launched, which is what makes
            // testMaxMemory retry with a derived path.
            return TestResult.unknown;
        }
    }

}

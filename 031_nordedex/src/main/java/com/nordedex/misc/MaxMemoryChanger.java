package com.nordedex.misc;

import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class provides a crossplatform method for:
 *     reading the current max memory setting
 *     modifying the max memory setting.
 *     testing the effect of the new max memory setting once it is set.
 *
 */
public class MaxMemoryChanger {

    /**
     * Resolved against the working directory: two levels up on Mac, the working directory itself
     * otherwise.
     */
    private static final File macInfoPlistFile = new File(".." + File.separator + ".." + File.separator, "Info.plist");
    private static final File vmOptionsFile = new File("Geneious.vmoptions");

    /**
     * Reads the current set maximum memory in MB from a config file.
     * @return the max memory, or -1 if the config file could not be located or parsed.
     */
    public static int readMaxMemory() {
        // Returns -1 for a missing, unreadable or unparsable file.
        File configFile = getConfigFile();
        if(!configFile.exists()) {
            return -1;
        }

        if(!configFile.canRead()) {
            return -1;
        }

        String configText;

        try {
            configText = Utils.loadTextFromFile(configFile);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        // If "-Xmx" is absent, indexOf gives -1 and the substring starts at index 3 rather than
        // failing. If no "M" follows, the next substring throws StringIndexOutOfBoundsException,
        // which is not caught.
        String afterXmxName = configText.substring(configText.indexOf("-Xmx") + 4, configText.length());
        // Takes the digits up to the first "M", e.g. "-Xmx1024M" gives 1024. A lowercase "m" or a
        // "G" unit is not matched.
        String maxMemoryString = afterXmxName.substring(0, afterXmxName.indexOf("M"));
        int maxMemory;

        try {
            maxMemory = Integer.parseInt(maxMemoryString);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }

        return maxMemory;
    }

    /**
     * Alters the contents of a config file so that the maximum memory setting for the application
     * is the requested value.
     *
     * @param memory The new requested memory
     * @return null if things were apparently successful, or an Error message to display to the user if it was not.
     */
    public static String setMaxMemory(int memory) {
        File configFile = getConfigFile();

        if(!configFile.exists()) {
            return "The file " + configFile.getAbsolutePath() + " could not be found";
        }

        if(!configFile.canWrite()) {
            return "You do not have permission to modify the file " + configFile.getAbsolutePath();
        }

        try {
            String configText = Utils.loadTextFromFile(configFile);
            String newMemoryString = memory + "M";
            // Rewrites every "-Xmx<digits>M" entry; if none is present the file is rewritten
            // unchanged and null is still returned.
            configText = configText.replaceAll("-Xmx\\d+M", "-Xmx" + newMemoryString);


            // Overwrites the file in place; the writer is not closed if write throws.
            FileWriter configFileWriter = new FileWriter(configFile);
            configFileWriter.write(configText);
            configFileWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "The file " + configFile + " could not be found";
        } catch (IOException e) {
            e.printStackTrace();
            return "An error occurred while trying to modify the memory settings:\n" + e.getMessage();
        }

        return null;
    }

    /**
     * @return the location of the config file containing the maximum memory setting
     * This pathname will be terminated by a suffix appropriate for the OS that the calling code is running on.
     */
    public static File getConfigFile() {
        // Chooses Info.plist on Mac and Geneious.vmoptions elsewhere.
        return Utils.IS_MAC ? macInfoPlistFile : vmOptionsFile;
    }

    /**
     * tests if the JRE executable can be found, and whether it is ok to run it.
     *
     * @param maxMemory The max memory to test for
     * @return pass if the JRE accepted the memory setting, fail if it did not,
     * or unknown if no JRE executable could be run
     */
    public static TestResult testMaxMemory(int maxMemory) {
        TestResult result;

        result = testJavaExecutable(maxMemory, "java");
        // Falls back to a java binary found from the boot library path only when "java" on the
        // path could not be run. A fail result is returned without trying the fallback.
        if(result == TestResult.unknown) {
            String libPathString = System.getProperties().getProperty("sun.boot.library.path");
            try {
                // A path ending in "bin" is taken to hold java.exe; one ending in "Libraries" is
                // taken to have a sibling "Commands" folder holding java. Any other path leaves
                // the result unknown.
                if(libPathString.endsWith("bin")) {
                    result = testJavaExecutable(maxMemory, new File(libPathString, "java.exe").getCanonicalPath());
                }
                else if(libPathString.endsWith("Libraries")) {
                    result = testJavaExecutable(maxMemory, new File(libPathString + File.separator + ".." + File.separator + "Commands", "java").getCanonicalPath());
                }

            } catch(IOException e) {
                return TestResult.unknown;
            }
        }

        return result;
    }

    private static TestResult testJavaExecutable(int maxMemory, String javaExecutablePath) {
        // pass if java -Xmx<number> prints its usage text, else fail

        // test with 200M more than the requested maximum
        int testMemory = maxMemory + 200;

        try {
            // With no main class, a JVM that accepts the heap size prints usage text; one that
            // rejects it prints an error instead.
            Process java = Runtime.getRuntime().exec(new String[] {javaExecutablePath, "-Xmx" + testMemory + "M"});

            BufferedReader javaOutput = new BufferedReader(new InputStreamReader(java.getInputStream()));
            String response = "";
            // Only standard output is scanned, until the process closes it; the process is not
            // waited on or destroyed.
            while((response = javaOutput.readLine()) != null) {
                if (response.toLowerCase().contains("usage:")) {
                    return TestResult.pass;
                }
            }
            return TestResult.fail;
        } catch(IOException e) {
            return TestResult.unknown;
        }
    }

    /**
     * The possible results that we can get when performing a particular test
     */
    public enum TestResult {
        pass, fail, unknown;
    }
}

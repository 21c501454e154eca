package com.nordedex.geneious.common;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.DataDirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

/**
 * Questions and actions about the running application as a whole.
 */
public final class GeneiousUtilities {
    private static final Logger LOG = Logger.getLogger(GeneiousUtilities.class.getName());

    private GeneiousUtilities() {
    }

    /**
     * @return whether the full application is running, rather than a test or a command line tool
     */
    public static boolean isGeneiousRunning() {
        return TestGeneious.isRunningApplication();
    }

    /**
     * @return whether the installed launcher can choose the maximum memory itself, which is the case when
     * running from a distribution
     */
    public static boolean supportsAutomaticMaxMemory() {
        return Program.isRunningFromADistribution();
    }

    /**
     * @return whether the user data was last used by an older version than this one
     */
    public static boolean isUpgradeRequired() {
        return compareVersions(DataDirectory.getLatestVersionThatAccessedCurrentData(), Program.version()) < 0;
    }

    /**
     * Records that the user data now belongs to this version.
     */
    public static void runUpgrade() {
        try {
            DataDirectory.setCurrentVersionAsLatestToAccessCurrentData();
        } catch (BackingStoreException e) {
            LOG.warning("Couldn't record the version using the data: " + e.getMessage());
        }
    }

    /**
     * Starts a new copy of this application with the same command line. The caller exits afterwards.
     */
    public static void restartApplication() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        Optional<String> command = info.command();
        if (!command.isPresent()) {
            LOG.warning("Couldn't restart: the command line of this process is unknown");
            return;
        }
        List<String> commandLine = new ArrayList<String>();
        commandLine.add(command.get());
        commandLine.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
        try {
            new ProcessBuilder(commandLine).inheritIO().start();
        } catch (IOException e) {
            LOG.warning("Couldn't restart: " + e.getMessage());
        }
    }

    /**
     * Compares dotted version numbers part by part, e.g. "5.4.10" is later than "5.4.2". Parts that are not
     * numbers compare as 0.
     */
    /**
     * Starts the downloaded installer and then asks the application to shut down so that it can be replaced.
     *
     * @return false if the installer could not be started
     */
    public static boolean runInstaller(String installerPath) {
        try {
            new ProcessBuilder(installerPath).inheritIO().start();
        } catch (IOException e) {
            LOG.warning("Couldn't start the installer " + installerPath + ": " + e.getMessage());
            return false;
        }
        PrivateApiUtilities.shutdownGeneious();
        return true;
    }

    /**
     * @return the VM argument with which the launcher tells the program it starts where it is installed: the
     * launcher's working directory, which the started program also runs in
     */
    public static String getInstallDirectoryArgument() {
        return "-Diseek.installDirectory=" + System.getProperty("user.dir");
    }

    static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? versionPart(as[i]) : 0;
            int y = i < bs.length ? versionPart(bs[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}

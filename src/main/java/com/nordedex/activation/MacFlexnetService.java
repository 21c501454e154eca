package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;

/**
 * Installs and finds the FlexNet licensing service on macOS.
 */
public class MacFlexnetService {
    private static final String SERVICE_FOLDER = "/Library/Application Support/FLEXnet Publisher/Service";
    private static final String OLD_SERVICE_FOLDER = "/Library/Preferences/FLEXnet Publisher/FLEXnet";

    private MacFlexnetService() {
    }

    /**
     * Runs the service installer (install_fnp.sh in the given folder of the installation
     * directory) with administrator rights; macOS asks the user for them.
     *
     * @param folder the folder, relative to the installation directory, holding the installer
     * @throws DocumentOperationException if the installer could not be run or failed
     */
    public static void install(String folder) throws DocumentOperationException {
        File installDir = new File(System.getProperty("user.dir"), folder);
        File script = new File(installDir, "install_fnp.sh");
        File service = new File(new File(installDir, "mac"), "FNPLicensingService");
        if (!script.isFile()) {
            throw new DocumentOperationException("The licensing service installer is missing: " + script);
        }
        String shellCommand = "/bin/sh " + quote(script.getAbsolutePath()) + " " + quote(service.getAbsolutePath());
        String appleScript = "do shell script \"" + shellCommand.replace("\\", "\\\\").replace("\"", "\\\"") + "\" with administrator privileges";
        try {
            Process process = new ProcessBuilder("osascript", "-e", appleScript).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new DocumentOperationException("The licensing service installer failed with exit code " + exitCode);
            }
        } catch (IOException e) {
            throw new DocumentOperationException("Could not run the licensing service installer: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DocumentOperationException("The licensing service installation was interrupted", e);
        }
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * @param checkOldLocation whether to look where older versions installed the service
     * @return whether the service is installed
     */
    public static boolean isInstalled(boolean checkOldLocation) {
        File folder = new File(checkOldLocation ? OLD_SERVICE_FOLDER : SERVICE_FOLDER);
        return containsService(folder);
    }

    private static boolean containsService(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            if (child.isFile() && child.getName().equals("FNPLicensingService")) {
                return true;
            }
            if (child.isDirectory() && containsService(child)) {
                return true;
            }
        }
        return false;
    }
}

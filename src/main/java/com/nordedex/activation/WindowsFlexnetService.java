/*
 * Checks for and installs the FlexNet licensing service on Windows through one shared instance.
 * isInstalled looks for the service executable under the common program files folder. install runs
 * the installer from the OS-specific licensing folder beneath the working directory and reports
 * progress. A missing installer, a run error, an interruption or a nonzero exit becomes a
 * DocumentOperationException.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

import java.io.File;
import java.io.IOException;

/**
 * Installs and finds the FlexNet licensing service on Windows.
 */
public class WindowsFlexnetService {
    private static final WindowsFlexnetService INSTANCE = new WindowsFlexnetService();

    private WindowsFlexnetService() {
    }

    public static WindowsFlexnetService getInstance() {
        return INSTANCE;
    }

    private static File getServiceFile() {
        String commonFiles = System.getenv("CommonProgramFiles");
        // When the environment variable is unset, this falls back to the default Windows location.
        if (commonFiles == null) {
            commonFiles = "C:\\Program Files\\Common Files";
        }
        return new File(commonFiles, "Macrovision Shared\\FlexNet Publisher\\FNPLicensingService.exe");
    }

    /**
     * @return whether the licensing service is installed
     */
    public boolean isInstalled() {
        return getServiceFile().isFile();
    }

    /**
     * Runs the service installer shipped in the licensing folder of the installation directory.
     *
     * @throws DocumentOperationException if the installer could not be run or failed
     */
    public void install(ProgressListener progress) throws DocumentOperationException {
        // The installation directory is taken to be the working directory (user.dir); on Windows
        // the folder is licensing_service/win64.
        File installer = new File(new File(System.getProperty("user.dir"), OsSpecificDirectory.getDirectory()), "installs.exe");
        if (!installer.isFile()) {
            throw new DocumentOperationException("The licensing service installer is missing: " + installer);
        }
        progress.setMessage("Installing licensing service");
        try {
            Process process = new ProcessBuilder(installer.getAbsolutePath()).redirectErrorStream(true).start();
            // Draining the merged output keeps the installer from blocking on a full pipe before
            // waitFor returns.
            process.getInputStream().readAllBytes();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new DocumentOperationException("The licensing service installer failed with exit code " + exitCode);
            }
        } catch (IOException e) {
            throw new DocumentOperationException("Could not run the licensing service installer: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new DocumentOperationException("The licensing service installation was interrupted", e);
        }
    }
}

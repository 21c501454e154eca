package com.nordedex.iseek.license;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Puts the native libraries that FlexNet trusted storage needs (shipped in the licensing folder
 * for this operating system) into the installation directory, where the JVM loads them from.
 */
class TrustedStorageLibManager {
    private final File installDirectory;
    private final File libraryDirectory;

    private TrustedStorageLibManager(File installDirectory, File libraryDirectory) {
        this.installDirectory = installDirectory;
        this.libraryDirectory = libraryDirectory;
    }

    /**
     * @param installDirectory the installation directory
     * @param osDirectory      the licensing folder for this operating system, relative to it
     */
    static TrustedStorageLibManager getCopier(String installDirectory, String osDirectory) {
        File install = new File(installDirectory);
        return new TrustedStorageLibManager(install, new File(install, osDirectory));
    }

    /**
     * Copies each library that is missing from the installation directory or differs in size or
     * is older. Libraries that cannot be copied are left for the licence check to report.
     */
    void manageTrustedStorageLibs() {
        File[] libraries = libraryDirectory.listFiles((dir, name) -> name.endsWith(".so") || name.endsWith(".dylib") || name.endsWith(".jnilib") || name.endsWith(".dll"));
        if (libraries == null) {
            return;
        }
        for (File library : libraries) {
            File target = new File(installDirectory, library.getName());
            if (target.isFile() && target.length() == library.length() && target.lastModified() >= library.lastModified()) {
                continue;
            }
            try {
                Files.copy(library.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException e) {
                // not writable (e.g. a shared installation); the licence check reports what is missing
            }
        }
    }
}

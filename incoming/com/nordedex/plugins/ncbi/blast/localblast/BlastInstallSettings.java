package com.nordedex.plugins.ncbi.blast.localblast;

import java.io.File;

/**
 * Where the local BLAST installation (with its bin and data folders) is, and which generation of BLAST
 * programs it holds: BLAST+ (blastn, makeblastdb, ...) or legacy BLAST (blastall, formatdb).
 */
public class BlastInstallSettings {
    private static final BlastInstallSettings instance = new BlastInstallSettings();

    private BlastInstallSettings() {
    }

    public static BlastInstallSettings getInstance() {
        return instance;
    }

    /** @return the folder holding the bin and data folders of the installation */
    public String getInstallDirectory() {
        return LocalBlastDatabase.getInstance().getPath();
    }

    /** @return the folder of the installed NCBI tools, the same as {@link #getInstallDirectory()} */
    public String getNcbiFolder() {
        return getInstallDirectory();
    }

    /** @return the installation folder, for messages */
    public String c() {
        return getInstallDirectory();
    }

    /**
     * @return true if the installation holds BLAST+ programs (bin/makeblastdb), false for legacy BLAST
     */
    public static boolean isBlastPlus() {
        return usesMakeblastdb();
    }

    /**
     * @return true if databases are made with makeblastdb, false if with formatdb
     */
    public static boolean usesMakeblastdb() {
        File bin = new File(getInstance().getInstallDirectory(), "bin");
        return new File(bin, "makeblastdb").exists() || new File(bin, "makeblastdb.exe").exists();
    }

    /**
     * BLAST+ writes its warnings to the error stream after a separator line; they are treated as errors.
     */
    public static boolean treatWarningsAsErrors() {
        return isBlastPlus();
    }

    /**
     * BLAST+ always writes an Iteration_hits element, so its "No hits found" message is not needed to tell
     * that an iteration has no hits.
     */
    public static boolean ignoresNoHitsMessage() {
        return isBlastPlus();
    }
}

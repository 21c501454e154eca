package com.nordedex.plugins.ncbi.blast.localblast;

/**
 * Access to the local BLAST installation folder.
 */
public class i {
    private static final i instance = new i();

    private i() {
    }

    public static i a() {
        return instance;
    }

    /** @return the folder of the local BLAST installation */
    public String b() {
        return LocalBlastDatabase.getInstance().getPath();
    }
}

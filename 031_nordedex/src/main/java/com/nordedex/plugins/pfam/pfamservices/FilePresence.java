/*
 * Three fixed instances stand for a file's state and are compared by identity; checkPresence looks
 * for the file in the Pfam directory.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.plugins.pfam.PfamPlugin;

import java.io.File;

public class FilePresence {
    private final String label;

    private FilePresence(String label) {
        this.label = label;
    }


    public static final FilePresence ABSENT = new FilePresence("ABSENT");
    public static final FilePresence PRESENT = new FilePresence("PRESENT");
    public static final FilePresence INVALID = new FilePresence("INVALID");

    /**
     * Only ABSENT or PRESENT is returned: a missing directory or file gives ABSENT, and INVALID is
     * never produced here.
     */
    public static FilePresence checkPresence(String filename) {
        if (!new File(PfamPlugin.getPfamDirectory()).exists()) {
            return ABSENT;
        }
        if (!(new File(PfamPlugin.getPfamDirectory() + File.separator + filename).exists())) {
            return ABSENT;
        }
        return PRESENT;
    }


}

package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import java.util.regex.Pattern;

/**
 * Constants of the Vector NTI text formats.
 */
public class VectorNtiFormat {
    /** splits a value into its pipe-separated parts */
    public static final Pattern pipeSplitter = Pattern.compile("\\|");

    private VectorNtiFormat() {
    }
}

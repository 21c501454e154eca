/*
 * Records one input file, whether it is a reference, and a mutable processed flag and count. The
 * flag and count start as false and zero until set.
 */
package com.nordedex.plugins.chimerafiltering;

import java.io.File;

class FileInfo {
    /**
     * Package-visible and final, so same-package code reads the file directly instead of through a
     * getter.
     */
    final File file;
    private final boolean isReference;
    private boolean processed;
    private int count;

    public FileInfo(boolean isReference, File file) {
        this.isReference = isReference;
        this.file = file;
    }

    boolean isReference() {
        return isReference;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}

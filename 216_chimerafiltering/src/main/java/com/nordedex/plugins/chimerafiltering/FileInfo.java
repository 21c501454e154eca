/*
 * Pairs a file with a keep flag fixed at construction, plus selection and count values that
 * setters can change afterwards.
 */
package com.nordedex.plugins.chimerafiltering;

import java.io.File;

class FileInfo {
    private final boolean keepFile;
    final File file;

    /**
     * Selection and count start as false and zero until their setters are called.
     */
    private boolean selected;
    private int count;

    public FileInfo(boolean keepFile, File file) {
        this.keepFile = keepFile;
        this.file = file;
    }

    boolean isKeepFile() {
        return keepFile;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

/*
 * Accepts a file only when its name has no leading dot and it is not a directory, so hidden files
 * and all folders are skipped.
 */
package com.nordedex.iseek.plugin.fileimport;

import java.io.File;
import java.io.FileFilter;

class VisibleFileFilter implements FileFilter {
    final Object owner;

    VisibleFileFilter(Object owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(File file) {
        return !file.getName().startsWith(".") && !file.isDirectory();
    }
}

package com.nordedex.iseek.plugin.fileimport;

import java.io.File;
import java.io.FileFilter;

class VisibleFileFilter implements FileFilter {
    final FileImporterManager$10 owner;

    VisibleFileFilter(FileImporterManager$10 owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(File file) {
        // Skips hidden dot-files and all directories; the owner field is not used here.
        return !file.getName().startsWith(".") && !file.isDirectory();
    }
}

package com.nordedex.iseek.plugin;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the entries of a plugin folder that make it non-empty: plain files, and sub-folders
 * that the enclosing plugin-folder filter accepts (so a folder holding only empty folders counts
 * as empty).
 */
class NestedPluginFilter implements FileFilter {
    private final FileFilter pluginFolderFilter;

    NestedPluginFilter(FileFilter pluginFolderFilter) {
        this.pluginFolderFilter = pluginFolderFilter;
    }

    public boolean accept(File file) {
        return file.isFile() || pluginFolderFilter.accept(file);
    }
}

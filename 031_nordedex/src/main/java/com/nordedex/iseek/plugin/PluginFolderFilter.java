/*
 * Accepts a directory as a plugin folder only if it is a real directory, is not named like a CVS
 * or ".classes" folder, does not end in a built-in plugin class name, and directly holds at least
 * one ".jar" file.
 */
package com.nordedex.iseek.plugin;

import java.io.File;
import java.io.FileFilter;

class PluginFolderFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        final String name = file.getName();
        if (!file.isDirectory() || name.endsWith("CVS") || name.endsWith(".classes")
            ) {
            return false;
        }
        for (String pluginClassName : PluginLoader.builtInPluginClassNames) {
            if (file.getAbsolutePath().endsWith(pluginClassName)) {
                return false;
            }
        }
        //check for the existence of at least one jar file in the directory
        File[] files = file.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith(".jar");
            }
        });
        // listFiles returns null for an unreadable directory, and that counts the same as a folder
        // with no jars.
        return files != null && files.length != 0;
    }
}

/*
 * Accepts a directory as a plugin folder when its name does not end in "CVS" or ".classes", its
 * absolute path does not end with one of the bundled plugin class names, and it directly contains
 * at least one .jar file.
 */
package com.nordedex.iseek.plugin;

import java.io.File;
import java.io.FileFilter;

class PluginDirectoryFilter implements FileFilter {
    public boolean accept(File pathname) {
        String name = pathname.getName();
        if (pathname.isDirectory() && !name.endsWith("CVS") && !name.endsWith(".classes")) {
            for (String className : PluginLoader.bundledPluginClassNames) {
                String absolutePath = pathname.getAbsolutePath();
                if (absolutePath.endsWith(className)) {
                    return false;
                }
            }
            return pathname.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".jar");
                }
            }).length != 0;
        }
        // Plain files are always rejected here; PluginLoader collects loose jars in a separate
        // pass.
        return false;
    }
}

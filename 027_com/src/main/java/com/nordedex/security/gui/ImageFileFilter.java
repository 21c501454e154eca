/*
 * Swing file-chooser filter that accepts directories, so the user can navigate, and files whose
 * lower-cased name ends with one of the listed image extensions.
 */
package com.nordedex.security.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ImageFileFilter extends FileFilter {

    String[] extensions = {".gif", ".jpg", ".jpeg", ".png"};

    @Override
    public boolean accept(File f) {
        String name = f.getName().toLowerCase();
        for(String e : extensions) {
            if(name.endsWith(e)) {
                return true;
            }

        }
        return f.isDirectory();
    }

    @Override
    public String getDescription() {
        return "Image files (.png, .gif, .jpg)";
    }
}

/*
 * File chooser filter that shows directories and files whose names end, ignoring case, in one of
 * the listed image extensions.
 */
package com.nordedex.security.gui;

import java.awt.event.MouseAdapter;
import java.io.File;

import javax.swing.filechooser.FileFilter;

class ImageFileFilter extends FileFilter {
    String[] imageExtensions = {".gif",".jpg",".jpeg",".png"};

    final MouseAdapter splashListener;

    ImageFileFilter(MouseAdapter splashListener) {
        this.splashListener = splashListener;
    }

    /**
     * Names are lowercased before matching, so "Photo.JPG" matches ".jpg". Directories are
     * accepted so the user can still browse into folders.
     */
    public boolean accept(File file) {
        for(String s : imageExtensions) {
            if(file.getName().toLowerCase().endsWith(s)) {
                return true;
            }
        }
        return file.isDirectory();
    }

    public String getDescription() {
        return "Image files (.png, .gif, .jpg)";
    }
}

/*
 * File chooser filter accepting directories and files whose lowercased names end in .gif, .jpg,
 * .jpeg or .png.
 */
package com.nordedex.security.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ImageFileFilter extends FileFilter {
	String extensions[]={".gif", ".jpg", ".jpeg",  ".png"};

	public boolean accept(File f) {
		for (String extension : this.extensions) {
			if (f.getName().toLowerCase().endsWith(extension)) {
				return true;
			}
		}
		// Directories pass so the chooser can browse into them.
		return f.isDirectory();
	}

	public String getDescription() {
		return "Image files (.png, .gif, .jpg)";
	}

}

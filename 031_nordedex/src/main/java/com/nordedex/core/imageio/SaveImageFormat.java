/*
 * Base for image export formats. accept keeps a file only when its name ends with getExtension(),
 * and that comparison is case-sensitive, so "a.PNG" fails ".png".
 */
package com.nordedex.core.imageio;

import com.nordedex.utilities.FileUtils$SaveFileNameFilter;

import java.awt.Dimension;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

public abstract class SaveImageFormat implements FileUtils$SaveFileNameFilter {
    public boolean accept(File dir, String file) {
        return file.endsWith(getExtension());
    }
	public abstract boolean isVector();
    public abstract boolean isScalable();
    public abstract void print(File file, Printable printable, Dimension size) throws PrinterException, IOException;
}

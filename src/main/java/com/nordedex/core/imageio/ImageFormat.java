package com.nordedex.core.imageio;

import com.nordedex.utilities.FileUtils;

import java.awt.Dimension;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

/**
 * Class that represents an image format, e.g. png
 */
public abstract class ImageFormat implements FileUtils.SaveFileNameFilter {

    /**
     * Matches by suffix only and is case-sensitive, so "A.PNG" does not match ".png".
     */
    public boolean accept(File file, String name) {
        return name.endsWith(getDefaultExtension());
    }

    /**
     * Generate an image in this format from the given Printable
     *
     * @param clipRect the bounds of the image
     */
    public abstract void writeImage(File file, Printable imageable, Dimension clipRect) throws
            PrinterException, IOException;

    /**
     * Reports whether the output is vector rather than bitmap.
     */
    public abstract boolean isVector();
    public abstract boolean isProOnly();
}

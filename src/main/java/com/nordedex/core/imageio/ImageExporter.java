/*
 * Abstract base for exporters that draw a Printable into a file of one format; subclasses supply
 * the extension, the vector flag and the export, and this base adds file filtering and an empty
 * options default.
 */
package com.nordedex.core.imageio;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.FileUtils;

import java.awt.Dimension;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

public abstract class ImageExporter implements FileUtils.LoadFileNameFilter {
    public abstract boolean isVector();

    public abstract boolean supportsTextSelection();

    /**
     * @return the file name extension, with its dot, e.g. ".png"
     */
    public abstract String getDefaultExtension();

    public abstract void exportToFile(File file, Printable printable, Dimension size, Options options) throws PrinterException, IOException;

    public boolean accept(File dir, String name) {
        // The suffix match is case-sensitive, so "A.PNG" is rejected when the extension is ".png".
        return name.endsWith(getDefaultExtension());
    }

    public Options getOptions() {
        return null;
    }
}

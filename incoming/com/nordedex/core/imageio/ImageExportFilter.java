package com.nordedex.core.imageio;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * A file format that a view can be saved in as an image.
 */
public interface ImageExportFilter {

    /**
     * @return the name shown to the user and stored as the remembered choice
     */
    String getName();

    /**
     * @return true if saving in this format needs the pro version
     */
    boolean isProOnly();

    /**
     * @return true for formats that keep the drawing as shapes (which can be scaled) rather than pixels
     */
    boolean isVectorFormat();

    /**
     * @return settings specific to this format, or null if it has none
     */
    Options getOptions();
}

package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

/**
 * Gives the name proposed for an extraction.
 */
public interface ExtractionNameBuilder {

    /** @return the name shown in the extraction dialog before the user changes it */
    String getDefaultName();
}

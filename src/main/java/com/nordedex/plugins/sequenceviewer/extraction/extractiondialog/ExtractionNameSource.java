package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Supplies a name and a lazily computed description for an extraction.
 */
public interface ExtractionNameSource {
    public String getName();

    /**
     * @throws DocumentOperationException if the description cannot be obtained
     */
    public String getDescription() throws DocumentOperationException;

}//end interface ExtractionNameSource

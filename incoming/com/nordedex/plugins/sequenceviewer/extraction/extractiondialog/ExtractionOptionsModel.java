package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * What is to be extracted: its name and residues.
 */
public interface ExtractionOptionsModel {

    String getName();

    /** @return the residues to extract */
    String extractSequence() throws DocumentOperationException;
}

/*
 * Contract for an extraction run. Callers invoke run first, then read the extracted documents, the
 * documents saved along the way, and the ligation task, options and extract type that describe the
 * job.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pointligation.LigationTask;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;

import java.util.List;

import jebl.util.ProgressListener;

public interface ExtractionJob {
    /**
     * Carries out the extraction and reports progress to the listener. Problems surface as
     * DocumentOperationException.
     */
    void run(ProgressListener progressListener) throws DocumentOperationException;

    /**
     * @return the extracted sequences
     */
    List<AnnotatedPluginDocument> getDocuments();

    /**
     * @return documents saved as part of performing this extraction
     */
    List<AnnotatedPluginDocument> getSavedDocuments();

    LigationTask getLigationTask();

    Options getOptions();

    ExtractType getExtractType();
}

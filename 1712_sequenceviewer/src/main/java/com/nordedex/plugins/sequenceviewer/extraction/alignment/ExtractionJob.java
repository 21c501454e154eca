package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * A unit of extraction work that is executed once and then yields its documents.
 */
public interface ExtractionJob {
    /**
     * do any outstanding work required to create documents.
     * @param progressListener used for updating progress.
     */
    void execute(ProgressListener progressListener) throws DocumentOperationException;

    /**
     * @return any documents created from this job.
     */
    List<AnnotatedPluginDocument> getDocuments();

    List<AnnotatedPluginDocument> getOutputDocuments();
    
    com.nordedex.plugins.pointligation.PointLigation getExtractor();
}

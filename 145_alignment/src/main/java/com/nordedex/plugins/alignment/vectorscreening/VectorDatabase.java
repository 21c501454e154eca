/*
 * Defines the contract for a BLAST database that can be used for vector screening; the bundled
 * UniVec enum and DatabaseVectorDatabase implement it. The option list uses the label, tooltip and
 * setup state, and getName is the key that findByName matches.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

import jebl.util.ProgressListener;

public interface VectorDatabase {
    public String getTooltip();

    public String getUse();

    public String displayName();

    public String getName();

    public boolean isSetUp();

    /**
     * Either exception may escape; VectorAnnotationGenerator converts a DatabaseServiceException
     * into a DocumentOperationException.
     */
    public List<List<SequenceAnnotation>> runLocalBlastn(List<AnnotatedPluginDocument> queries, List<? extends SequenceDocument> firstTrimmed, VectorScreeningOptions vectorScreeningOptions, ProgressListener progressListener) throws DocumentOperationException, DatabaseServiceException;
}

/*
 * Sits between a batched BLAST run and the real RetrieveCallback. Each batch works on a copy made
 * by copyForBatch, which carries forward how many documents and property-field calls have already
 * been seen. A batch that reports earlier results again therefore forwards only the new ones, and
 * its progress is mapped into that batch's share of the whole run. With splitHits on, nothing is
 * forwarded as it arrives: "Hits" and "No Hits" documents are gathered across batches, and finish,
 * called on the last copy, emits one merged document of each.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * RetrieveCallback that forwards blast results to a delegate, skipping documents already delivered by earlier
 * batches, and optionally collects the "Hits" and "No Hits" documents so they can be combined at the end.
 */
public class BlastHitCallback extends RetrieveCallback {

    private final boolean splitHits;
    private final RetrieveCallback delegate;
    /**
     * How many documents this instance receives before it starts forwarding; 0 when built by the
     * public constructor.
     */
    private final int documentSkip;
    private int documentCount = 0;
    /**
     * Nonzero once an earlier instance has forwarded property fields. propertyCount rises only
     * when fields are forwarded, so with a nonzero skip this instance never forwards them.
     */
    private final int propertySkip;
    private int propertyCount = 0;

    /**
     * Both are null until set. _setProgress throws while either is null, and copyForBatch carries
     * the current values to the next batch.
     */
    @Nullable
    private Double batchStartProgress;
    @Nullable
    private Double batchFraction;
    /**
     * Each instance owns its own lists. A copy receives the earlier contents through addAll, so
     * documents added to an older instance after copying are not seen by the newer one.
     */
    private List<DefaultSequenceListDocument> hitDocuments = new ArrayList<DefaultSequenceListDocument>();
    private List<DefaultSequenceListDocument> noHitDocuments = new ArrayList<DefaultSequenceListDocument>();


    public BlastHitCallback(boolean splitHits, RetrieveCallback callback) {
        this(splitHits, callback, null, null, 0, 0, Collections.<DefaultSequenceListDocument>emptyList(), Collections.<DefaultSequenceListDocument>emptyList());
    }

    private BlastHitCallback(
            boolean splitHits,
            RetrieveCallback delegate,
            Double batchFraction,
            Double batchStartProgress,
            int documentSkip, int propertySkip,
            List<DefaultSequenceListDocument> hits,
            List<DefaultSequenceListDocument> noHits
    ) {
        super(delegate);
        this.splitHits = splitHits;
        this.delegate = delegate;
        this.batchFraction = batchFraction;
        this.batchStartProgress = batchStartProgress;
        this.documentSkip = documentSkip;
        this.propertySkip = propertySkip;
        hitDocuments.addAll(hits);
        noHitDocuments.addAll(noHits);
    }

    /**
     * The property fields are only forwarded if no earlier batch has already forwarded them.
     */
    @Override
    public void setPropertyFields(List<DocumentField> searchResultProperties, DocumentField defaultSortingField) {
        // Example: the first instance has skip 0, so it forwards and its count becomes 1; its copy
        // gets skip 1 and never forwards. Repeated calls on the first instance all forward.
        if(propertyCount >= propertySkip) {
            delegate.setPropertyFields(searchResultProperties, defaultSortingField);
            propertyCount++;
        }
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        addDocument(document, searchResultProperties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        addDocument(document, searchResultProperties);
    }

    /**
     * In split mode every document must be a DefaultSequenceListDocument named "Hits" or "No
     * Hits"; any other name throws IllegalStateException and any other type fails the cast.
     * Otherwise the document goes to the delegate add that matches its type. The count rises for
     * every document, whether it was skipped or not.
     */
    private void addDocument(Object document, Map<String, Object> searchResultProperties) {
        if(isPastSkip()) {
            if(splitHits) {
                String name = ((DefaultSequenceListDocument)document).getName();
                if("Hits".equals(name)) {
                    hitDocuments.add((DefaultSequenceListDocument) document);
                } else if("No Hits".equals(name)) {
                    noHitDocuments.add((DefaultSequenceListDocument) document);
                } else {
                    throw new IllegalStateException("Unexpected document name, expected hits/no hits name, but was" + name);
                }
            } else if(document instanceof AnnotatedPluginDocument) {
                delegate.add((AnnotatedPluginDocument)document, searchResultProperties);
            } else if(document instanceof PluginDocument) {
                delegate.add((PluginDocument)document, searchResultProperties);
            } else {
                throw new IllegalStateException("Should not be here");
            }
        }
        documentCount++;
    }

    private boolean isPastSkip() {
        // Split mode never skips, because every document is gathered and the lists are merged only
        // in finish.
        if(splitHits) {
            return true;
        }
        return documentCount >= documentSkip;
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        if(batchStartProgress == null || batchFraction == null) {
            throw new IllegalStateException("Calling code neglected to call either setProgressAtStartOfBatch or setProgressFraction. It needs to do this before each new chunk of results");

        }
        // Nothing is reported while documents are still being skipped.
        if(!isPastSkip()) {
            return;
        }
        // Maps the batch's own fraction into the overall range: start 0.5, batch fraction 0.25 and
        // 0.4 done give 0.6.
        super._setProgress(batchStartProgress + (fractionCompleted * batchFraction));
    }

    public BlastHitCallback copyForBatch() {
        // Takes the larger of count and skip because an instance that is still skipping has
        // counted fewer documents than its own skip; e.g. skip 5 with 3 seen carries 5 forward.
        return new BlastHitCallback(splitHits, delegate, batchFraction, batchStartProgress, Math.max(documentCount, documentSkip), Math.max(propertyCount, propertySkip), hitDocuments, noHitDocuments);
    }

    /**
     * Progress passes through only once this callback is past its skip, checked against its
     * current state on each call; messages, indeterminate progress and cancellation always pass
     * through.
     */
    public ProgressListener createProgressListener(final CompositeProgressListener progressListener) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
                if(isPastSkip()) {
                    progressListener.setProgress(fractionComplete);
                }
            }

            @Override
            protected void _setIndeterminateProgress() {
                progressListener.setIndeterminateProgress();
            }

            @Override
            protected void _setMessage(String message) {
                progressListener.setMessage(message);
            }

            @Override
            public boolean isCanceled() {
                return progressListener.isCanceled();
            }
        };
    }

    public void setBatchFraction(double fraction) {
        this.batchFraction = fraction;
    }

    public void setBatchStartProgress(double progress) {
        this.batchStartProgress = progress;
    }

    /**
     * Must be called on the last batch's copy, since only that instance holds every collected
     * list; without split mode it does nothing.
     */
    public void finish() {
        emitCombinedDocuments();
    }

    private void emitCombinedDocuments() {
        if(splitHits) {
            DefaultSequenceListDocument hits = combineDocuments(hitDocuments, "Hits");
            DefaultSequenceListDocument noHits = combineDocuments(noHitDocuments, "No Hits");
            if(hits != null) {
                delegate.add(hits, null);
            }
            if(noHits != null) {
                delegate.add(noHits, null);
            }
        }
    }

    @Nullable
    private static DefaultSequenceListDocument combineDocuments(List<DefaultSequenceListDocument> documents, String name) {
        DefaultSequenceListDocument combinedDocument = new DefaultSequenceListDocument();
        boolean hasHits = false;
        for (DefaultSequenceListDocument hitDocument : documents) {
            for (NucleotideSequenceDocument nucleotideSequence : hitDocument.getNucleotideSequences()) {
                hasHits = true;
                combinedDocument.addNucleotideSequence(nucleotideSequence);
            }
            for (AminoAcidSequenceDocument aminoAcidSequence : hitDocument.getAminoAcidSequences()) {
                hasHits = true;
                combinedDocument.addAminoAcidSequence(aminoAcidSequence);
            }
        }
        if(!hasHits) {
            return null;
        }
        combinedDocument.setName(name);
        return combinedDocument;
    }
}

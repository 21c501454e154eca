/*
 * Extracts one region per row into an on-disk sequence list builder and pairs reads with their
 * mates as both halves arrive. If the source has a reference row, the first extractRegion call is
 * taken as the reference, so callers must extract that row first. A read whose mate has not yet
 * been extracted waits in pendingMates under its own id, and when the mate arrives both are added
 * together. buildAlignment then adds any reads still waiting as single sequences and turns the
 * builder into the alignment document.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.SequenceProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class PairedExtraction<T extends SequenceDocument> extends RegionExtraction {

    static PairedExtraction create(
            ExtractionOptions options,
            ExtractionStrategy strategy,
            ExtractionSource source,
            MatePairResolver helper
    ) throws DocumentOperationException {
        // Any alphabet other than nucleotide, including null, gets a protein builder.
        if(source.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
            return new PairedExtraction(options, strategy, new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true), source, helper);
        } else {
            return new PairedExtraction(options, strategy, new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.PROTEIN, true), source, helper);
        }
    }

    private final SequenceListOnDisk.Builder<T> builder;
    /**
     * Set while the reference row is still to be added; cleared by the first extractRegion call.
     */
    private boolean awaitingReference;

    private PairedExtraction(ExtractionOptions options, ExtractionStrategy strategy, SequenceListOnDisk.Builder<T> builder, ExtractionSource source, MatePairResolver helper) {
        super(options, strategy, helper);
        this.builder = builder;
        awaitingReference = source.getReferenceIndex() != -1;
    }

    /**
     * An extracted read held back until its mate has been extracted too.
     */
    private static class PendingMate {

        private final SequenceDocument document;
        private final int mateIndex;

        PendingMate(SequenceDocument document, int mateIndex) {
            this.document = document;
            this.mateIndex = mateIndex;
        }
    }

    /**
     * Keyed by the waiting read's own id, matePair[0]; insertion order is kept so leftovers are
     * added in extraction order.
     */
    private final Map<Integer, PendingMate> pendingMates = new LinkedHashMap<>();

    @Override
    public void extractRegion(
            Interval interval,
            SequenceDocument sequence,
            SequenceProperties properties,
            int index,
            ProgressListener progress
    ) throws DocumentOperationException {
        SequenceAnnotationInterval sai = ExtractionUtils.toAnnotationInterval(interval, sequence.getSequenceLength(), sequence.isCircular());
        List<SequenceAnnotationInterval> intervals = strategy.normalizeCircular(Collections.singletonList(sai), sequence);
        SequenceDocument extracted = SequenceExtractor.extractSequence(sequence, options, null, intervals, false);
        if(awaitingReference) {
            builder.addAlignmentReferenceSequence(extracted, progress);
            awaitingReference = false;
        } else {
            // The resolver's triple is read as own id, mate id and mate index; a missing resolver
            // or a null pair means the read is added on its own.
            int[] matePair = helper == null ? null : helper.getMatePair(index);
            int mateId = matePair == null ? -1 : matePair[1];
            if(mateId == -1) {
                builder.addSequence(extracted, progress);
            } else {
                // Example: read A with triple (5, 7, a) arrives first, finds nothing under key 7
                // and waits under 5. Read B with (7, 5, b) then removes A from key 5, and both are
                // added with indices b and a.
                PendingMate pending = pendingMates.remove(mateId);
                int mateIndex = matePair[2];
                if(pending == null) {
                    pendingMates.put(matePair[0], new PendingMate(extracted, mateIndex));
                } else {
                    builder.addSequenceWithMate(extracted, pending.document, mateIndex, pending.mateIndex, progress);
                }
            }
        }
    }

    @Override
    public DefaultAlignmentDocument buildAlignment(ProgressListener progress) throws DocumentOperationException {
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Progress is split between adding leftovers and building the document, weighted by the
        // number of pending reads and of sequences already in the builder.
        CompositeProgressListener composite = new CompositeProgressListener(progress, pendingMates.size(), builder.getNumberOfSequences());
        composite.beginSubtask();
        // reads whose mate was never extracted are added on their own
        CompositeProgressListener remaining = new CompositeProgressListener(composite, pendingMates.size());
        for (PendingMate pendingMate : pendingMates.values()) {
            remaining.beginSubtask();
            builder.addSequence(pendingMate.document, remaining);
        }
        // Checked again so a cancel during the leftover adds stops before the document is built.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        composite.beginSubtask();
        return builder.toAlignmentDocument(composite);
    }
}

/*
 * Feeds extracted, gapped sequences into a SequenceListOnDisk builder and converts it into an
 * alignment document at the end. create chooses a nucleotide or protein builder from the context's
 * alphabet. In addInterval, the first sequence becomes the alignment reference when the context
 * has a reference row. Later sequences are added singly or, when their row has a mate, held in
 * pendingMates until the partner arrives so that the pair is added together. buildAlignment adds
 * any mates still waiting as plain sequences before converting.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.AlignedSequenceRow;

public class SequenceListExtraction<T extends SequenceDocument> extends ExtractionTask {
    private final SequenceListOnDisk.Builder<T> listBuilder;
    /**
     * Starts true when the context has a reference row and is cleared after the first addInterval
     * call. That first sequence is always taken as the reference, so the reference row's interval
     * must be added first.
     */
    private boolean expectingReference;

    @SuppressWarnings("unchecked")
    static SequenceListExtraction create(ExtractionOptions dialogOptions, IntervalArranger arranger, AlignmentContext context, GapTracker gapTracker) throws DocumentOperationException {
        // Every alphabet other than nucleotide gets a protein builder.
        if (context.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
            return new SequenceListExtraction<NucleotideSequenceDocument>(dialogOptions, arranger, new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, true), context, gapTracker);
        } else {
            return new SequenceListExtraction<AminoAcidSequenceDocument>(dialogOptions, arranger, new SequenceListOnDisk.Builder<AminoAcidSequenceDocument>(false, SequenceDocument.Alphabet.PROTEIN, true), context, gapTracker);
        }

    }

    private SequenceListExtraction(ExtractionOptions dialogOptions, IntervalArranger arranger, SequenceListOnDisk.Builder<T> listBuilder, AlignmentContext context, GapTracker gapTracker) {
        super(dialogOptions, arranger, gapTracker);
        this.listBuilder = listBuilder;
        this.expectingReference = context.getReferenceIndex() != -1;
    }

    /**
     * Need to wait for both mates of a pair to be encountered before adding them as a single sequence with mate added
     * to the SequenceListOnDisk.Builder.
     */
    private static class PendingMate {
        private final SequenceDocument document;
        private final int mateIndex;

        PendingMate(SequenceDocument document, int mateIndex) {
            this.document = document;
            this.mateIndex = mateIndex;
        }
    }
    //maps the row index of the first mate to the pending mate object
    private final Map<Integer, PendingMate> pendingMates = new HashMap<Integer, PendingMate>();

    @Override
    public void addInterval(Interval interval, SequenceDocument document, AlignedSequenceRow row, int rowIndex, ProgressListener progressListener) throws DocumentOperationException {
        SequenceAnnotationInterval annotationInterval = IntervalUtils.toAnnotationInterval(interval, document.getSequenceLength(), document.isCircular());
        List<SequenceAnnotationInterval> annotationIntervals = arranger.arrangeIntervals(Collections.singletonList(annotationInterval));

        // Gaps are kept and no override name is given, so the rows stay aligned with one another.
        SequenceDocument sequence = SequenceExtraction.extractSequence(document, options, null, annotationIntervals, false);

        if(expectingReference) {
            listBuilder.addAlignmentReferenceSequence(sequence, progressListener);
            expectingReference = false;
        } else {
            // Mate info, when present, holds this row's key in slot 0, its partner's key in slot 1
            // and the mate index in slot 2. Missing info or -1 in slot 1 means an unpaired row.
            int[] mateInfo = this.alignedRows != null ? alignedRows.getMateInfo(rowIndex) : null;
            int id = mateInfo != null ? mateInfo[1] : -1;
            if(id == -1) {
                listBuilder.addSequence(sequence, progressListener);
            } else {
                // For example, a row with info {4, 7, m} finds nothing under 7 and waits under key
                // 4. Its partner, with info {7, 4, n}, then removes that entry and the pair is
                // added.
                PendingMate firstMate = pendingMates.remove(id);
                int mateIndex = mateInfo[2];
                if(firstMate == null) {
                    pendingMates.put(mateInfo[0], new PendingMate(sequence, mateIndex));
                } else {
                    // The later mate's sequence and mate index are passed first, followed by the
                    // stored earlier mate's.
                    listBuilder.addSequenceWithMate(sequence, firstMate.document, mateIndex, firstMate.mateIndex, progressListener);
                }
            }
        }
    }

    @Override
    public DefaultAlignmentDocument buildAlignment(ProgressListener progressListener) throws DocumentOperationException {
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Progress is split between flushing leftover mates and the final conversion, weighted by
        // the number of pending mates and the number of sequences already in the builder.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, new double[] {pendingMates.size(), listBuilder.getNumberOfSequences()});
        composite.beginSubtask();
        CompositeProgressListener pendingMateComposite = new CompositeProgressListener(composite, pendingMates.size());
        // Mates whose partner never arrived are added as ordinary sequences without any mate link.
        for (PendingMate pendingMate : pendingMates.values()) {
            pendingMateComposite.beginSubtask();
            listBuilder.addSequence(pendingMate.document, pendingMateComposite);
        }
        // Cancellation is checked again after the flush so that a cancel during it stops before
        // the conversion starts.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        composite.beginSubtask();
        return listBuilder.toAlignmentDocument(composite);
    }
}

/*
 * Streams extracted subsequences into a SequenceListOnDisk builder instead of holding them in
 * memory. When the source has a reference, the first added subsequence becomes the alignment
 * reference. Later reads that have mates wait in pendingMates until their partner arrives, and are
 * then written as a pair. buildAlignment must come after all addInterval calls: it flushes reads
 * whose partner never came and asks the list builder for the final alignment.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DiskSequenceBuilder<T extends SequenceDocument> extends ExtractionBuilderBase {

    private final SequenceListOnDisk.Builder<T> listBuilder;
    private boolean needsReference;

    /**
     * Uses a nucleotide list for nucleotide sources and a protein list for every other alphabet.
     */
    static DiskSequenceBuilder create(ExtractionOptions options, IntervalTransform strategy, AlignmentSource alignmentSource, MateRangeCalculator mateSource) throws DocumentOperationException {
        if(alignmentSource.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
            return new DiskSequenceBuilder<>(options, strategy,
                    new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true),
                    alignmentSource, mateSource);
        }
        return new DiskSequenceBuilder<>(options, strategy,
                new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.PROTEIN, true),
                alignmentSource, mateSource);
    }

    private DiskSequenceBuilder(ExtractionOptions options, IntervalTransform strategy, SequenceListOnDisk.Builder<T> listBuilder, AlignmentSource alignmentSource, MateRangeCalculator mateSource) {
        super(options, strategy, mateSource);
        this.listBuilder = listBuilder;
        // A reference index of -1 means the source has no reference row.
        this.needsReference = alignmentSource.getReferenceIndex() != -1;
    }

    /**
     * A read parked until its mate arrives, together with the fragment value from its own mate
     * range.
     */
    private static class MateEntry {
        private final SequenceDocument document;
        private final int mateIndex;

        MateEntry(SequenceDocument document, int mateIndex) {
            this.document = document;
            this.mateIndex = mateIndex;
        }
    }

    /**
     * Keyed by the parked read's own index (mates[0]). Insertion order is kept, so unmatched reads
     * are flushed in arrival order.
     */
    private final Map<Integer, MateEntry> pendingMates = new LinkedHashMap<Integer, MateEntry>();

    @Override
    public void addInterval(
            Interval interval, SequenceDocument sequence, SequenceSourceBase sequenceSource, int index,
            ProgressListener progress) throws DocumentOperationException {
        SequenceAnnotationInterval annotationInterval = ExtractionUtils.toAnnotationInterval(
                interval, sequence.getSequenceLength(), sequence.isCircular());
        List<SequenceAnnotationInterval> transformed = strategy.transformForDocument(
                Collections.singletonList(annotationInterval), sequence);
        SequenceDocument subsequence = AlignmentExtractionTask.extractDocument(
                sequence, this.options, null, transformed, false);

        // The first interval added is taken as the reference, so the caller must add the reference
        // row before any other.
        if(needsReference) {
            listBuilder.addAlignmentReferenceSequence(subsequence, progress);
            needsReference = false;
        } else {
            // A mate range is [own index, mate index, fragment value]. A mate index of -1, or no
            // range at all, means the read is added alone.
            int[] mates = mateSource != null ? mateSource.getMateRange(index) : null;
            int mateIndex = mates == null ? -1 : mates[1];

            if(mateIndex == -1) {
                listBuilder.addSequence(subsequence, progress);
            } else {
                // Example: read 4 with mate 7 arrives first, finds nothing under 7 and is parked
                // under 4. Read 7 then removes entry 4, and both are written together, each with
                // its own fragment value.
                MateEntry entry = pendingMates.remove(mateIndex);
                int mateFrag = mates[2];
                if(entry == null) {
                    pendingMates.put(mates[0], new MateEntry(subsequence, mateFrag));
                } else {
                    listBuilder.addSequenceWithMate(subsequence, entry.document,
                            mateFrag, entry.mateIndex, progress);
                }
            }
        }
    }

    @Override
    public DefaultAlignmentDocument buildAlignment(ProgressListener progress) throws DocumentOperationException {
        // Cancellation is checked both before and after unmatched reads are flushed.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Two subtasks, weighted by the pending count and the sequence count: flushing pending
        // reads, then building the document.
        CompositeProgressListener listener = new CompositeProgressListener(progress,
                pendingMates.size(), listBuilder.getNumberOfSequences());
        listener.beginSubtask();
        // sequences whose mate never arrived are added without a mate
        CompositeProgressListener mateListener = new CompositeProgressListener(listener, pendingMates.size());
        for(MateEntry entry : pendingMates.values()) {
            mateListener.beginSubtask();
            listBuilder.addSequence(entry.document, mateListener);
        }
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        listener.beginSubtask();
        return listBuilder.toAlignmentDocument(listener);
    }
}

/*
 * Turns an ordered set of sequence documents into ConcatenatedSequence pieces laid end to end.
 * Data passes through three stages: annotated documents are unwrapped; the list is optionally
 * rearranged around a contig whose two ends become flanking segments, with every document
 * converted to DNA if needed; then each document becomes a piece whose offset is the summed length
 * of the pieces before it. Nucleotide pieces have their overhangs handled according to their
 * Position. Each entry point splits its progress into two equal subtasks, and every per-item loop
 * throws Canceled when the listener reports cancellation.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ConcatenatedSequenceBuilder {
    /**
     * Tells OverhangTrimmer which ends to leave alone. FIRST exempts the 5' end from overhang
     * handling, LAST exempts the 3' end, and NEITHER subjects both ends to it.
     */
    enum Position {
        FIRST,
        NEITHER,
        LAST
    }

    static ConcatenatedSequence[] build(AnnotatedPluginDocument[] apdDocuments, int contigFlankingSequences,
                                        boolean ignoreEndOverhangs, ProgressListener progress) throws DocumentOperationException {

        // The first half of the progress covers unwrapping, and the second half covers the rest of
        // the build.
        CompositeProgressListener subProgresses = new CompositeProgressListener(progress, 2);
        subProgresses.beginSubtask();
        SequenceDocument[] documents = toSequenceDocuments(apdDocuments, subProgresses);
        subProgresses.beginSubtask();
        return build(documents, contigFlankingSequences, ignoreEndOverhangs, subProgresses);
    }

    static ConcatenatedSequence[] build(SequenceDocument[] sequenceDocuments, int contigFlankingSequences,
                                        boolean ignoreEndOverhangs, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener subProgresses = new CompositeProgressListener(progress, 2);
        subProgresses.beginSubtask();
        sequenceDocuments = withFlankingSegments(contigFlankingSequences, sequenceDocuments, subProgresses);
        subProgresses.beginSubtask();
        return buildAll(sequenceDocuments, ignoreEndOverhangs, subProgresses);
    }

    private static SequenceDocument[] toSequenceDocuments(AnnotatedPluginDocument[] apdDocuments, ProgressListener progress) throws DocumentOperationException {
        SequenceDocument[] documents = new SequenceDocument[apdDocuments.length];
        for(int i = 0; i < apdDocuments.length; i++) {
            documents[i] = (SequenceDocument)apdDocuments[i].getDocument();
            // A true result from setProgress means the user cancelled, so the work stops with a
            // Canceled exception.
            if(progress.setProgress(i, apdDocuments.length)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return documents;
    }

    private static ConcatenatedSequence[] buildAll(SequenceDocument[] documents, boolean ignoreEndOverhangs,
                                                   ProgressListener progress) throws DocumentOperationException {
        try {
            List<ConcatenatedSequence> concatenatedSequenceList = new ArrayList<ConcatenatedSequence>();
            // Running start position of the next piece. For example, pieces of lengths 100 and 50
            // get offsets 0 and 100. A null piece from an invalid trim adds nothing and does not
            // advance the offset.
            int currentOffset = 0;
            for (int i = 0; i < documents.length; i++) {
                ConcatenatedSequence concatenatedSequence = createConcatenatedSequence(currentOffset, documents[i], positionOf(i, documents, ignoreEndOverhangs));
                if (concatenatedSequence != null) {
                    concatenatedSequenceList.add(concatenatedSequence);
                    currentOffset += concatenatedSequence.getSequence().getSequenceLength();
                }
                if (progress.setProgress(i, documents.length)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            return concatenatedSequenceList.toArray(new ConcatenatedSequence[concatenatedSequenceList.size()]);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    private static Position positionOf(int index, SequenceDocument[] documents, boolean ignoreEndOverhangs) {
        // When end overhangs are ignored, every document, including the first and last, has its
        // overhangs handled. A lone document is treated as FIRST, because index 0 is tested before
        // the last index.
        if (ignoreEndOverhangs) {
            return Position.NEITHER;
        }
        if (index == 0) {
            return Position.FIRST;
        }
        if (index == documents.length - 1) {
            return Position.LAST;
        }
        return Position.NEITHER;
    }

    private static ConcatenatedSequence createConcatenatedSequence(int contigNumber, SequenceDocument document, Position position) {
        // Non-nucleotide documents are wrapped as they are, with zero overhangs and no carried
        // annotations.
        if (document instanceof NucleotideSequenceDocument) {
            return new OverhangTrimmer(contigNumber, document, position).build();
        }
        return new ConcatenatedSequence(contigNumber, document, 0, 0, Collections.emptyList());
    }

    private static SequenceDocument[] withFlankingSegments(int contigFlankingSequences, SequenceDocument[] sequenceDocuments, ProgressListener progress) throws DocumentOperationException.Canceled {
        // A value of -1 means no contig: the order is kept and each document is only converted to
        // DNA.
        if (contigFlankingSequences == -1) {
            SequenceDocument[] toReturn = new SequenceDocument[sequenceDocuments.length];
            for (int i = 0; i < sequenceDocuments.length; i++) {
                toReturn[i] = toDna(sequenceDocuments[i]);
                if (progress.setProgress(i, sequenceDocuments.length)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            return toReturn;
        }
        // Otherwise the value is the contig's index. The contig's tail, from the split index, goes
        // first, then the documents after the contig, then the documents before it, and finally
        // the contig's head. For example, [A, C, B, D] with contig C at index 1 becomes [Ctail, B,
        // D, A, Chead]. When the split index is 1 the head would be empty, so no last slot is
        // added and the array keeps its original length.
        SequenceDocument contig = sequenceDocuments[contigFlankingSequences];
        boolean shouldCreateThreePrimeFlankingDocument = SplitIndex.of(contig) != 1;
        SequenceDocument[] toReturn = new SequenceDocument[sequenceDocuments.length + (shouldCreateThreePrimeFlankingDocument ? 1 : 0)];
        toReturn[0] = extractFlank(contig, false);
        if (shouldCreateThreePrimeFlankingDocument) {
            toReturn[toReturn.length - 1] = extractFlank(contig, true);
        }
        for (int i = 0; i < contigFlankingSequences; i++) {
            // The documents before the contig fill the slots just after those that followed it. In
            // the example, A at i=0 lands at 4-1+0=3.
            toReturn[sequenceDocuments.length - contigFlankingSequences + i] =
                    toDna(sequenceDocuments[i]);
            if (progress.setProgress(i, sequenceDocuments.length)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        for (int i = contigFlankingSequences + 1; i < sequenceDocuments.length; i++) {
            // The documents after the contig shift down by the contig index. In the example, B at
            // index 2 goes to slot 1.
            toReturn[i - contigFlankingSequences] = toDna(sequenceDocuments[i]);
            if (progress.setProgress(i, sequenceDocuments.length)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return toReturn;
    }

    private static SequenceDocument extractFlank(SequenceDocument contig, boolean fivePrime) {
        // For a split index of 40 on a 100-residue contig, the head is 1..39 and the tail is
        // 40..100, both 1-based and inclusive. The flag chooses the head when true.
        int minMaxLimit = SplitIndex.of(contig);
        SequenceAnnotationInterval intervalToExtract = fivePrime ?
                new SequenceAnnotationInterval(1, minMaxLimit - 1) :
                new SequenceAnnotationInterval(minMaxLimit, contig.getSequenceLength());
        return toDna(SequenceExtractionUtilities.extractIntervals(contig, new SequenceAnnotationInterval[]{intervalToExtract}));
    }

    private static SequenceDocument toDna(SequenceDocument document) {
        SequenceCharSequence sequenceCharSequence = document.getCharSequence();
        // The document is rebuilt only when its DNA form differs from its current characters.
        // Otherwise the same instance is returned.
        if(!sequenceCharSequence.equals(SequenceUtilities.asDna(sequenceCharSequence))) {
            return convertToDna(document);
        }
        return document;
    }

    private static DefaultSequenceDocument convertToDna(SequenceDocument document) {
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(0, document.getCharSequence().length());
        // The whole sequence is first extracted as a new document, then its characters are swapped
        // for the DNA form and the original annotations are put back.
        DefaultSequenceDocument toReturn = SequenceExtractionUtilities.extractIntervals(document, new SequenceAnnotationInterval[] {interval});
        toReturn.setSequenceAndAnnotations(
                SequenceUtilities.asDna(document.getCharSequence()),
                document.getSequenceAnnotations()
        );
        return toReturn;

    }
}

/*
 * Turns reads aligned to one reference into the rows of a contig alignment document. The
 * constructor inserts the coverage map's gaps into the reference, moves its annotations to match,
 * and adds the result as the alignment's reference row. Each read then goes through toSequence:
 * its CIGAR is applied against the same map, '?' bases are filled from the gapped reference, and
 * the row is padded to the gapped reference length so every row is as long as the reference.
 * mergePair joins the two reads of a pair with strand signs taken from the pair statistics, and
 * buildDocument marks the alignment as a contig named after its reference.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.SequenceDocuments;
import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.GapMap;

class ContigImporter extends SequenceImporter {

    /**
     * Gap layout shared by the reference and every read; reads must be laid out with this same map
     * or their columns would not line up with the reference.
     */
    private final GapMap coverageMap;
    private final boolean excludeGaps;
    private final SequenceDocument referenceDocument;
    /**
     * Reference with all coverage gaps inserted; its length is the width every read row is padded
     * to, and fillUnknownBases reads bases from it.
     */
    private final SequenceCharSequence referenceSequence;

    ContigImporter(DocumentFileImporter.ImportCallback callback, SequenceDocument referenceDocument, SubtaskProgress options, GapMap coverageMap, boolean excludeGaps, CompositeProgressListener progress) throws DocumentImportException {
        super(true, callback, options);
        this.referenceDocument = referenceDocument;
        this.coverageMap = coverageMap;
        this.excludeGaps = excludeGaps;
        // The gaps are inserted once, and the same gapped sequence is used both for this field and
        // for the editable reference copy, so the stored reference and the reference row match
        // column for column.
        SequenceCharSequence editedSequence = coverageMap.insertGaps(referenceDocument.getCharSequence()).toCharSequence();
        this.referenceSequence = editedSequence;
        EditableSequenceDocument editableRef = (EditableSequenceDocument) SequenceDocuments.toEditable(referenceDocument);
        // Annotation intervals are recomputed against the gapped sequence so features stay over
        // the same bases after columns are inserted.
        List<SequenceAnnotation> editedAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(editedSequence, editableRef.getSequenceAnnotations());
        editableRef.setSequenceAndAnnotations(editedSequence, editedAnnotations);
        // The builder throws DocumentOperationException, which is rethrown as
        // DocumentImportException because that is the constructor's declared exception.
        try {
            progress.beginSubtask();
            sequenceBuilder.addAlignmentReferenceSequence(editableRef, progress);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    @Override
    protected ImmutableSequence toSequence(PendingRead read) {
        // SAM alignment starts are 1-based, so the start is reduced by one before it is handed to
        // applyCigar.
        ImmutableSequence original = CigarUtils.applyCigar(read.alignment.cigar,  read.sequence, coverageMap, excludeGaps, read.alignment.start - 1);
        // Offset is the 0-based column of the row's first base: the start mapped into gapped
        // coordinates, moved left by any leading insertion so the inserted bases fall into the gap
        // columns before the start. For example, start 10 with 3 gaps before it and a leading
        // insertion of 2 gives 13 - 2 - 1 = 10.
        int offset = toAlignedPosition(read.alignment.start) - CigarUtils.leadingInsertion(read.alignment.cigar) - 1;
        // Unknown bases are filled before padding because fillUnknownBases indexes the reference
        // from the unpadded read using the same offset.
        return padSequence(offset, fillUnknownBases(original, referenceSequence, offset), referenceSequence.length());
    }

    /**
     * Adds the gaps inserted before a position to that position
     * @param position The position in the unaligned sequence
     * @return       The position in the aligned sequence
     */
    private int toAlignedPosition(int position) {
        // Starts at or below zero have no position of their own in the map, so the gaps before
        // position 1 are used: position 0 with 2 gaps before position 1 maps to 2.
        if(position <= 0) {
            return coverageMap.gapsBefore(1) + position;
        }
        return position + coverageMap.gapsBefore(position);
    }

    private ImmutableSequence padSequence(int offset, ImmutableSequence sequence, int referenceLength) {
        // Columns left after the read, so that offset plus read length plus remaining equals the
        // reference length: reference 100, offset 10 and a 30-base read give 60.
        int remaining = referenceLength - offset - sequence.getSequenceLength();
        return sequence.insertGaps(offset, remaining, new int[0], new int[0]);
    }

    /**
     * Replaces each '?' at index i with the gapped reference character at i + offset, so i +
     * offset must lie inside the reference. A '?' at index 2 with offset 10 takes reference column
     * 12. A read with no '?' is returned as the same object.
     */
    private static ImmutableSequence fillUnknownBases(ImmutableSequence sequence, CharSequence referenceSequence2, int offset) {
        char UNKNOWN = '?';
        if(!CharSequenceUtilities.contains(sequence, UNKNOWN)) {
            return sequence;
        }
        int length = sequence.length();
        StringBuilder newBases = new StringBuilder(length);
        for(int i = 0; i < length; i++) {
            if(sequence.charAt(i) == UNKNOWN) {
                newBases.append(referenceSequence2.charAt(i + offset));
            } else {
                newBases.append(sequence.charAt(i));
            }
        }
        // The trim lengths are read before the sequence is rebuilt and then set again on the
        // result, so the trimmed regions stay the same.
        int leading = sequence.getLeadingTrimLength();
        int trailing = sequence.getTrailingTrimLength();
        return sequence.delete(0, sequence.length()).insert(0, newBases).withTrimLengths(leading, trailing);
    }

    @Override
    protected PluginDocument buildDocument(ProgressListener progress) throws DocumentOperationException {
        // The alignment is built from the reference row and every read row added so far.
        DefaultAlignmentDocument alignment = sequenceBuilder.toAlignmentDocument(progress);
        alignment.setContig(true);
        alignment.setName("Assembly to " + referenceDocument.getName());
        return alignment;
    }

    @Override
    protected void mergePair(PairStatistics pairStats, ImmutableSequence sequence, PendingSequence first, ProgressListener progress) throws DocumentOperationException {
        // The expected orientation is the one the statistics recorded for this read group.
        Orientation expectedOrientation = pairStats.getOrientation();
        // A pair cannot be merged without an expected orientation to compare against.
        if(expectedOrientation == null) {
            throw new IllegalStateException("No orientations recorded, yet we are adding a paired read");
        }
        // Each flag is true when the first read's recorded strand for that mate agrees with the
        // expected one.
        boolean firstForwardMatched = first.orientation.firstForward == expectedOrientation.firstForward;
        boolean secondForwardMatched = first.orientation.secondForward == expectedOrientation.secondForward;
        // Which flag applies to the stored read depends on whether it was the first of its pair.
        // For example, if it was first, the first strand matched and the second did not, then
        // firstForward is true and mateForward is false, and both orders get the sign +1.
        boolean firstForward = first.firstOfPair ? firstForwardMatched : secondForwardMatched;
        boolean mateForward = first.firstOfPair ? secondForwardMatched : firstForwardMatched;
        sequenceBuilder.addSequenceWithMate(first.sequence, sequence, first.order * (firstForward ? 1 : -1), first.order * (mateForward ? -1 : 1), progress);
    }
}

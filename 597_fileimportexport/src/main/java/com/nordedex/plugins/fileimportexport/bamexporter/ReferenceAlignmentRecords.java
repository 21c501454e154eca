/*
 * Fills SAM fields for the reads of one alignment against its reference row or consensus by
 * overriding SequenceRecordBuilder's hooks. Placement comes from gapped alignment columns, which
 * are converted to 1-based ungapped reference positions through a GappedPositionMap built from the
 * sanitized reference. When the "=" option is set, bases that match the reference in the same
 * column are written as "=".
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

import unnamed.GappedPositionMap;

/**
 * Creates SAMRecord objects from sequences in a SequenceAlignmentDocument.
 */
class ReferenceAlignmentRecords extends SequenceRecordBuilder {
    private final CigarBuilder cigarBuilder;
    private final SequenceAlignmentDocument alignment;
    private final String referenceName;
    private final GappedPositionMap positionMap;
    private final CharSequence sequenceForMatches;

    ReferenceAlignmentRecords(
            BamExportOptions options,
            SequenceAlignmentDocument alignment,
            Map<Integer, ReadGroupInfo> readGroups,
            SAMFileHeader header
    ) {
        super(alignment, header, readGroups, alignment.getContigReferenceSequenceIndex());
        this.alignment = alignment;

        SequenceDocument reference = options.getSanitizedReference(alignment);


        referenceName = reference.getName();
        SequenceCharSequence referenceSequence = reference.getCharSequence();
        positionMap = GappedPositionMap.fromSequence(referenceSequence);
        cigarBuilder = new CigarBuilder(referenceSequence, options.getUsePadding());
        // Null turns off "=" substitution in createLayout.
        sequenceForMatches = options.getUseEq() ? referenceSequence : null;
    }

    /**
     * In the mate reference field, "=" means the mate lies on the same reference as the read.
     */
    private static String mateReferenceName = "=";

    @Override
    protected void fillAlignedRecord(SAMRecord record, RecordLayout layout, SequenceDocument mate) {
        record.setReferenceName(referenceName);
        // The gapped column is mapped to an ungapped reference position plus one, because SAM
        // positions are 1-based. For example, if column 5 maps to ungapped 3, the start is 4.
        record.setAlignmentStart(toAlignmentStart(layout.leadingGaps + layout.offsets[0]));
        // 255 is the SAM value for an unavailable mapping quality.
        record.setMappingQuality(255);
        record.setCigar(cigarBuilder.build(layout));
        record.setMateUnmappedFlag(false);
        if(mate != null) {
            record.setMateReferenceName(mateReferenceName);
            // The mate's start is found the same way as the read's, from its own leading gaps and
            // first offset.
            int firstIndex = SequenceUtilities.getLeadingGapsLength(mate.getCharSequence()) + offsetsOf(mate)[0];
            record.setMateAlignmentStart(toAlignmentStart(firstIndex));
        }
    }

    private int toAlignmentStart(int index) {
        return positionMap.toUngapped(index) + 1;
    }

    @Override
    protected SequenceDocument getSequenceAt(int i) {
        // Index -1 means there is no such row, so null is returned.
        return i == -1 ? null : alignment.getSequence(i);
    }

    @Override
    protected void setUnmappedFlags(SAMRecord record, boolean mateIsUnmapped) {
        // Reads taken from an alignment are always marked as mapped; only the mate flag varies.
        record.setReadUnmappedFlag(false);
        record.setMateUnmappedFlag(mateIsUnmapped);
    }

    /**
     * Builds the read's bases without gaps and records which internal positions are gaps. With
     * reference "TTAGC", 2 leading gaps and internal "A-C", the gap states are false,true,false.
     * The bases are "==" when a reference is given, or "AC" when it is null.
     */
    protected static RecordLayout createLayout(SequenceDocument sequence, CharSequence referenceSequence) {
        SequenceCharSequence sequenceWithGaps = sequence.getCharSequence();
        CharSequence seq = sequenceWithGaps.getInternalCharSequence();
        boolean[] gapStates = new boolean[seq.length()];
        int length = seq.length();
        StringBuilder ungappedBuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = seq.charAt(i);
            if(c == '-') {
                gapStates[i] = true;
            } else {
                gapStates[i] = false;
                // Internal index i lies at alignment column i plus the leading gap count, so it is
                // compared with the reference base in that column. The comparison is an exact char
                // match.
                boolean match = referenceSequence != null && c == referenceSequence.charAt(i + sequenceWithGaps.getLeadingGapsLength());
                ungappedBuilder.append(match ? '=' : c);
            }
        }

        return new RecordLayout(
                sequenceWithGaps.getLeadingGapsLength(), ungappedBuilder, gapStates, offsetsOf(sequence));
    }

    @Override
    protected RecordLayout createLayoutFor(SequenceDocument sequence) {
        return createLayout(sequence, sequenceForMatches);
    }
}

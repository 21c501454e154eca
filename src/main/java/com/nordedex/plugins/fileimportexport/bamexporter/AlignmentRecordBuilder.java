/*
 * Builds SAM records for the reads of a sequence alignment, mapped to the alignment's reference.
 * The constructor derives everything from the sanitized reference that options supply. Its name
 * goes in the reference field, and a gapped-to-ungapped index mapper gives start positions. A
 * CigarBuilder follows the padding option, and when the '=' option is on, the reference characters
 * are kept to mark matching bases. RecordBuilder drives the work, calling setMateFlags,
 * toAlignedSequence and then fillRecord for each read.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;


class AlignmentRecordBuilder extends RecordBuilder {
    private final CigarBuilder cigarBuilder;
    private final SequenceAlignmentDocument alignment;
    private final String referenceName;
    private final GappedIndexMapper coordinateMapper;
    private final CharSequence alignedChars;

    AlignmentRecordBuilder(BamExportOptions options, SequenceAlignmentDocument alignedSequences, Map<Integer, ReadGroupStats> readGroups, SAMFileHeader header) {
        // The alignment serves as the PairedReads source, and the reference row's index is passed
        // so that RecordBuilder's mate counter steps over it.
        super(alignedSequences, header, readGroups, alignedSequences.getContigReferenceSequenceIndex());
        this.alignment = alignedSequences;

        SequenceDocument referenceAsDN = options.getSanitizedReference(alignedSequences);
        referenceName = referenceAsDN.getName();
        SequenceCharSequence consensus = referenceAsDN.getCharSequence();
        coordinateMapper = GappedIndexMapper.create(consensus);
        cigarBuilder = new CigarBuilder(consensus, options.isUsePaddingOption());
        // Null means bases are written as they are; with the option on, AlignedSequence replaces
        // each base that equals its reference column with '='.
        alignedChars = options.isUseEqOption() ? consensus : null;
    }

    private static String sameReferenceMarker = "=";

    @Override
    protected void fillRecord(SAMRecord record, AlignedSequence sequence, SequenceDocument matePair) {
        record.setReferenceName(referenceName);
        // leadingGaps plus trimLengths[0] plus gapCount is the column of the first untrimmed base,
        // because AlignedSequence moved the gaps inside the trimmed region from trimLengths[0]
        // into gapCount. For example, 10 leading gaps and a 4-column trim holding one gap give 10
        // + 3 + 1 = 14.
        record.setAlignmentStart(toAlignmentStart(sequence.leadingGaps + sequence.trimLengths[0] + sequence.gapCount));
        // 255 is the SAM value for an unavailable mapping quality.
        record.setMappingQuality(255);
        record.setCigar(cigarBuilder.buildCigar(sequence));

        record.setMateUnmappedFlag(false);
        if (matePair != null) {
            // '=' in the mate reference field means the mate lies on the same reference.
            record.setMateReferenceName(sameReferenceMarker);

            // The mate's start uses its raw trim length from getTrimLengths, which already
            // includes any gaps in the trimmed region.
            record.setMateAlignmentStart(toAlignmentStart(SequenceUtilities.getLeadingGapsLength(matePair.getCharSequence()) + getTrimLengths(matePair)[0]));
        }
    }

    private int toAlignmentStart(int mappedIndexLength) {
        // Adds 1 to the mapped index, because SAM alignment positions count from 1.
        return coordinateMapper.toUngapped(mappedIndexLength) + 1;
    }

    @Override
    protected SequenceDocument getSequence(int index) {
        // -1 is the mate index of a read with no mate, so it yields null.
        return index == -1 ? null : alignment.getSequence(index);
    }

    @Override
    protected void setMateFlags(SAMRecord record, boolean mateIsAbsent) {
        // Aligned reads are always marked mapped; the mate is marked unmapped only when there is
        // none.
        record.setReadUnmappedFlag(false);
        record.setMateUnmappedFlag(mateIsAbsent);
    }

    static protected AlignedSequence alignedSequenceOf(SequenceDocument sequence, CharSequence translation) {
        return new AlignedSequence(sequence, translation);
    }

    @Override
    protected AlignedSequence toAlignedSequence(SequenceDocument read) {
        return alignedSequenceOf(read, alignedChars);
    }
}

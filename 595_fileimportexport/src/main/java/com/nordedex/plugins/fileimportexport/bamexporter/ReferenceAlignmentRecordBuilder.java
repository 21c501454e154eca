/*
 * Builds SAM records for the reads of one alignment placed against its contig. The contig is
 * either the alignment's marked reference or a consensus obtained from the ConsensusSelection. The
 * constructor prepares what all records share: the contig's name, a gapped-to-ungapped position
 * map, a CIGAR builder over the contig, and the default mapping quality. populateRecord then fills
 * position, mapping quality, CIGAR, NH and mate fields for each read.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.common.gaps.GappedPositionMap;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.util.Map;

class ReferenceAlignmentRecordBuilder extends SamRecordBuilder
{
    private final CigarBuilder cigarBuilder;
    private final SequenceAlignmentDocument alignmentDocument;
    private final String referenceName;
    private final GappedPositionMap referenceSeq;
    private final CharSequence referenceChars;
    private final boolean hasNoMultiMapping;
    private final int defaultMapQ;

    ReferenceAlignmentRecordBuilder(BamExportOptions options, ConsensusReference.ConsensusSelection contigSelection,
                                    SequenceAlignmentDocument alignmentDocument,
                                    Map<Integer, PairGroupTracker> groupTrackerForInsertSize,
                                    SAMFileHeader header) throws DocumentOperationException
    {
        super(alignmentDocument, header, groupTrackerForInsertSize, alignmentDocument.getContigReferenceSequenceIndex());
        this.alignmentDocument = alignmentDocument;
        hasNoMultiMapping = hasNoReadsMappedToMultipleLocations(alignmentDocument);
        DocumentNameProvider reference = contigSelection.contigForAlignment(new AlignmentNameProvider(alignmentDocument));
        this.referenceName = reference.getSafeName();
        SequenceCharSequence chars = reference.getDocument().getCharSequence();
        if (alignmentDocument.getCircularLength() != 0) {

            //circular alignments: repeat the reference so positions past its end can still be mapped
            chars = SequenceCharSequence.withTerminalGaps(chars.getLeadingGapsLength(), CharSequenceUtilities.repeatedCharSequence(chars.getInternalCharSequence(), 2), 0);
        }
        // Positions are converted against the possibly doubled contig, and the same map serves
        // alignment starts, mate starts and isCovered.
        this.referenceSeq = GappedPositionMap.fromCharSequence(chars);
        cigarBuilder = new CigarBuilder(chars, options.isUsePadding());
        // Reference bases are handed to each SequenceView only when the equals option is set, and
        // null otherwise.
        referenceChars = options.isUseEquals() ? chars : null;
        defaultMapQ = options.getAssignedQuality();
    }

    private boolean hasNoReadsMappedToMultipleLocations(SequenceAlignmentDocument alignmentDocument)
    {
        if(alignmentDocument instanceof SequenceListSummary.Provider)
        {
            SequenceListSummary summary = ((SequenceListSummary.Provider) alignmentDocument).getSummary();
            if (summary == null) {
                return false;
            }
            Boolean b = summary.hasAnyReadsMappedToMultipleLocations();
            // True only when a summary exists and explicitly reports no multi-mapped reads; a
            // missing summary or a null answer means NH is looked up for each read.
            return b != null && !b;
        }
        return false;
    }

    @Override
    protected void populateRecord(SAMRecord record, SequenceView sequenceString, SequenceDocument mate)
    {
        //SAM is always one-based
        record.setAlignmentStart(clampQuality(sequenceString.leadingGaps + sequenceString.documentTrim.start));
        record.setReferenceName(referenceName);
        record.setMappingQuality(mappingQuality(sequenceString.document));
        record.setCigar(cigarBuilder.buildCigar(sequenceString));
        record.setMateUnmappedFlag(false);
        if(!hasNoMultiMapping)
        {
            Integer nh = (Integer)sequenceString.document.getFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode());
            // NH is written only for positive counts, and only when the summary did not rule
            // multi-mapping out.
            if(nh != null && nh > 0) {
                record.setAttribute("NH", nh);
            }
        }
        if (mate != null)
        {
            //SAM is always one-based
            record.setMateReferenceName(referenceName);
            record.setMateAlignmentStart(clampQuality(SequenceUtilities.getLeadingGapsLength(mate.getCharSequence()) + getTrimming(mate).start));

            // Example: own start 100, mate start 150 and mate length 50 give -50, so the mate's
            // length is added for 100, and this leftmost read gets +100. The mate's record sees
            // +50, adds its own 50 bases and gets -100. Equal starts give a negative value on both
            // records.
            int insertSizeNonSigned = record.getAlignmentStart() - record.getMateAlignmentStart();
            //the insert spans from the leftmost start to the end of the rightmost read
            CharSequence chars = insertSizeNonSigned < 0 ? mate.getCharSequence().getInternalCharSequence() : sequenceString.bases;
            int insertSize = Math.abs(insertSizeNonSigned) + chars.length();
            //the rightmost read of the pair gets a negative insert size
            record.setInferredInsertSize(insertSizeNonSigned >= 0 ? -insertSize : insertSize);
        }
    }

    private int mappingQuality(SequenceDocument sequence)
    {
        Integer fieldQ = (Integer)sequence.getFieldValue(DocumentField.MAPPING_QUALITY.getCode());
        int q = fieldQ != null ? fieldQ : defaultMapQ;
        // Negative values become 255, meaning unset; 0 to 254 pass through; 255 and above are
        // capped at 254. Example: -1 becomes 255 and 300 becomes 254.
        return q < 0 ? 0xff : (q < 0xff ? q : 0xff - 1 );//zero is valid, but 0xff is "not set"
    }

    private int clampQuality(int base)
    {
        // Converts a gapped column of the contig to a one-based ungapped SAM position.
        return referenceSeq.toUngappedPosition(base) + 1;
    }

    @Override
    protected SequenceDocument getDocument(int index)
    {
        // An index of -1 marks a read with no mate and yields null.
        return index == -1 ? null : alignmentDocument.getSequence(index);
    }

    @Override
    protected void setUnmappedFlags(SAMRecord record, boolean mateUnmapped)
    {
        // reference alignments cannot be partially unmapped, so the only flag we need to set is mate unmapped
        record.setReadUnmappedFlag(false);
        record.setMateUnmappedFlag(mateUnmapped);
    }

    protected static SequenceView getQualityString(SequenceDocument doc, CharSequence refBases)
    {
        return new SequenceView(doc, refBases);
    }

    @Override
    protected SequenceView getSequenceView(SequenceDocument document)
    {
        return getQualityString(document, referenceChars);
    }

    @Override
    protected boolean shouldSkip(SequenceDocument record)
    {
        // A read is skipped when its whole span lies within a single block of the reference map.
        return ConsensusReference.ConsensusSelection.isCovered(record, referenceSeq);
    }
}

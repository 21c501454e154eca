/*
 * Builds SAM records for the reads of one sequence alignment and places each read against that
 * alignment's reference sequence, or against a consensus from ReferenceSelection when the
 * alignment has none. The constructor sets everything that is the same for every read: the
 * reference name with whitespace already replaced, the reference characters (doubled for circular
 * alignments), a coordinateMap and a CigarBuilder built from those same characters, and the
 * default mapping quality. The overridden AbstractSamRecordBuilder hooks then supply per-read
 * values. applyTrimInfo sets the position, CIGAR, quality, NH tag and mate fields, and the other
 * hooks supply documents, flags and SequenceData.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

class AlignmentRecordFiller extends AbstractSamRecordBuilder {
    private final CigarBuilder cigarBuilder;
    private final SequenceAlignmentDocument alignmentDocument;
    private final String referenceName;
    private final com.nordedex.geneious.common.a.a coordinateMap;
    /**
     * Set only when options.isUseEq() is on, and null otherwise; getSequenceData hands it to every
     * SequenceData it builds.
     */
    private final CharSequence rawSequence;
    /**
     * True only when the alignment's summary states that no read maps to more than one location;
     * while it is false, applyTrimInfo may add an NH tag to each read.
     */
    private final boolean uniqueMapping;
    /**
     * Default quality from the export options, used by getMappingQuality when a read has no
     * MAPPING_QUALITY field of its own.
     */
    private final int mappingQuality;

    AlignmentRecordFiller(BamExportOptions options, ConsensusReference.ReferenceSelection referenceSelection, SequenceAlignmentDocument alignmentDocument, Map<Integer, PairStats> statsMap, SAMFileHeader header) throws DocumentOperationException {
        super(alignmentDocument, header, statsMap, alignmentDocument.getContigReferenceSequenceIndex());
        this.alignmentDocument = alignmentDocument;
        this.uniqueMapping = hasUniqueMappings(alignmentDocument);

        // The reference comes from the same ReferenceSelection method that getSequences uses to
        // supply header references, so the record's reference name and the header's name agree.
        SequenceDocument referenceDocument = referenceSelection.getSequenceWithoutSpaces(alignmentDocument);
        this.referenceName = referenceDocument.getName();
        SequenceCharSequence sequence = referenceDocument.getCharSequence();
        if(alignmentDocument.getCircularLength() != 0) {  // Circular alignments are mapped against the reference repeated twice
            // Leading gaps are kept, trailing gaps are set to zero, and the internal characters
            // are doubled. For example, 1000 internal bases become 2000, so positions up to twice
            // the reference length can be addressed.
            sequence = SequenceCharSequence.withTerminalGaps(sequence.getLeadingGapsLength(), CharSequenceUtilities.repeatedCharSequence(sequence.getInternalCharSequence(), 2), 0);
        }
        // coordinateMap and cigarBuilder are both built from the possibly doubled characters, so
        // they share one coordinate space.
        this.coordinateMap = com.nordedex.geneious.common.a.a.b(sequence);
        this.cigarBuilder = new CigarBuilder(sequence, options.isUsePadding());

        this.rawSequence = options.isUseEq() ? sequence : null;

        this.mappingQuality = options.getAssignedQuality();
    }

    /**
     * Returns true only for a SequenceListSummary.Provider whose summary exists and explicitly
     * reports no multi-mapped reads. A missing summary or a null answer counts as not unique.
     */
    private boolean hasUniqueMappings(SequenceAlignmentDocument document) {
        if(document instanceof SequenceListSummary.Provider) {
            SequenceListSummary summary = ((SequenceListSummary.Provider) document).getSummary();
            if(summary == null) return false;
            Boolean summaryResult = summary.hasAnyReadsMappedToMultipleLocations();
            return summaryResult != null && !summaryResult;
        } else {
            return false;
        }
    }

    @Override
    protected void applyTrimInfo(SAMRecord record, SequenceData sequenceData, SequenceDocument partner) {
        // The start is the read's leading gaps plus its start trim, passed through
        // clampToPrintable. For example, 40 leading gaps and a trim of 5 give 45 before that
        // conversion.
        record.setAlignmentStart(clampToPrintable(sequenceData.leadingGaps + sequenceData.documentTrim.startTrim));
        record.setReferenceName(referenceName);
        record.setMappingQuality(getMappingQuality(sequenceData.document));
        record.setCigar(cigarBuilder.buildCigar(sequenceData));
        record.setMateUnmappedFlag(false);

        // NH is written only when uniqueness is not known and the read carries a positive
        // NUMBER_OF_MAPPED_LOCATIONS value. A null or zero value adds no tag.
        if(!uniqueMapping) {
            Integer possibleLocations = (Integer)sequenceData.document.getFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode());
            if(possibleLocations != null && possibleLocations > 0) {
                record.setAttribute("NH", possibleLocations);
            }
        }

        if(partner != null) {
            record.setMateReferenceName(referenceName);
            // The mate start is derived the same way as the read's start, from the partner's
            // leading gaps and start trim.
            record.setMateAlignmentStart(clampToPrintable(SequenceUtilities.getLeadingGapsLength(partner.getCharSequence()) + getTrimInfo(partner).startTrim));

            int offset = record.getAlignmentStart() - record.getMateAlignmentStart();

            CharSequence sequence = offset < 0 ? partner.getCharSequence().getInternalCharSequence() : sequenceData.chars;
            int insertSize = Math.abs(offset) + sequence.length(); // Add the length of the side in question

            if(offset >= 0) insertSize = -insertSize;
            record.setInferredInsertSize(insertSize);
        }
    }

    /**
     * Example: a stored quality of 300 becomes 254, a stored -1 becomes 255, and no stored value
     * falls back to the assigned option quality before the same limits apply.
     */
    private int getMappingQuality(SequenceDocument document) {
        int quality;
        Integer q = (Integer)document.getFieldValue(DocumentField.MAPPING_QUALITY.getCode());
        if(q != null) quality = q;
        else quality = mappingQuality;

        // SAM spec uses 255 to denote 'no quality information': negative qualities map to 255,
        // and real qualities are capped below it
        if(quality < 0) return 255;
        if(quality >= 255) quality = 254;
        return quality;
    }

    private int clampToPrintable(int position) {
        // Adds one to the value returned by coordinateMap.b, since SAM positions are 1-based.
        return coordinateMap.b(position)+1;
    }

    @Override
    protected SequenceDocument getDocument(int index) {
        // An index of -1 yields null instead of a lookup into the alignment.
        if(index == -1) return null;
        else return alignmentDocument.getSequence(index);
    }

    @Override
    protected void setUnmappedFlags(SAMRecord record, boolean oneSidePaired) {
        // Reads from an alignment are always marked mapped, and only the mate flag depends on
        // oneSidePaired.
        record.setReadUnmappedFlag(false);
        record.setMateUnmappedFlag(oneSidePaired);
    }

    protected static SequenceData getQualityString(SequenceDocument document, CharSequence rawSequence) {
        return new SequenceData(document, rawSequence);
    }

    @Override
    protected SequenceData getSequenceData(SequenceDocument document) {
        return getQualityString(document, rawSequence);
    }

    @Override
    protected boolean isExcluded(SequenceDocument document) {
        // Delegates to isWithinRegion using this alignment's coordinateMap.
        return ConsensusReference.ReferenceSelection.isWithinRegion(document, coordinateMap);
    }
}

/*
 * Reads SAM records through the ReadImporter machinery and, per reference, grows a
 * CoverageAssembly that records how far reads overhang each end and where insertions open gaps.
 * Assemblies are created lazily the first time a mapped read hits a reference of known, non-zero
 * length, and the map of them is read later through getAssemblies. A per-reference read count is
 * kept so each new gap is inserted with the coverage of the reads seen before it. All coordinates
 * are shifted by a fixed offset, which must be zero if reads run past the reference end.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.coverage.CoverageAssembly;
import com.nordedex.geneious.common.coverage.GapList;
import com.nordedex.geneious.plugins.Canceller;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;

/**
 * Creates assemblies for mapped reads in a file so we know the coverage depth at each position
 */
public class CoverageRecorder extends com.nordedex.plugins.fileimportexport.samimporter.ReadImporter {
    /**
     * Keyed by reference name; when unmapped reads are included, the UNKNOWN key maps to null.
     */
    private final Map<String, CoverageAssembly> assemblies = new HashMap<String, CoverageAssembly>();
    /**
     * Reads processed so far per reference, used as the base coverage of gaps opened by later
     * reads.
     */
    private Map<String, Integer> readCounts = new HashMap<String, Integer>();

    private final Map<String, Integer> referenceLengths;
    /**
     * Offset subtracted from every alignment coordinate of a record.
     */
    private final int position;

    CoverageRecorder(ImportOptions importOptions, Canceller canceller, boolean includeUnmapped, Map<String, Integer> referenceLengths, int position, Map<String, String> referenceRenames) throws DocumentImportException {
        super(importOptions, canceller, referenceRenames);
        this.referenceLengths = referenceLengths;
        this.position = position;
        if(includeUnmapped) {
            assemblies.put(UNKNOWN, null);
        }
    }
    Map<String, CoverageAssembly> getAssemblies() {
        return assemblies;
    }


    @Override
    public void processRecord(SAMRecord record, boolean isPairable) throws DocumentImportException {
        String referenceName = record.getReferenceName();
        Cigar cigar = record.getCigar();
        // Unmapped reads, reads without a CIGAR and reads on the UNKNOWN reference add no
        // coverage.
        if(record.getReadUnmappedFlag() || cigar.isEmpty() || UNKNOWN.equals(referenceName)) {
            return;
        }
        CoverageAssembly assembly = assemblies.get(referenceName);
        Integer referenceLength = referenceLengths.get(referenceName);

        if(assembly == null) {
            try {
                // References absent from referenceLengths are ignored, while a zero length is
                // rejected with an error.
                if(referenceLength == null) {
                    return;
                }
                if(referenceLength == 0) {
                    throw new DocumentImportException("Reference " + referenceName + " is of length 0");
                }
                assembly = new CoverageAssembly(referenceLength, false);
            }
            catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            assemblies.put(referenceName, assembly);
        }

        if(canceller.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        int alignmentStart = record.getAlignmentStart();

        if (alignmentStart < 0) {
            throw new DocumentImportException("Records in SAM files must have an alignment start position of 1 or greater. " +
                    "Record " + record.getReadName() + " has alignment start of " + alignmentStart);
        }
        // Coordinates stay 1-based after the shift: with position 100, an alignment start of 150
        // becomes 50.
        alignmentStart -= position;
        int untruncatedEnd = record.getAlignmentEnd() - position;

        // A read running past the reference end marks the assembly, and a final insertion
        // element's length is added to the end as well.
        if(untruncatedEnd > referenceLength) {
            if (position > 0) {
                // sanity check that the offset is not being used incorrectly
                throw new RuntimeException("using an offset: " + position + ", but reads map past end: " + untruncatedEnd + ", " + referenceLength);
            }
            assembly.setExtendsPastEnd(true);
            CigarElement lastCigarElement = cigar.getCigarElements().get(cigar.getCigarElements().size()-1);
            if(lastCigarElement.getOperator() == CigarOperator.INSERTION) {
                untruncatedEnd += lastCigarElement.getLength();
            }
        }
        // Columns the read needs past the reference end: with untruncatedEnd 1005, a reference of
        // 1000 and 3 trailing clipped bases, 3 + 1005 - 1000 = 8. The value is negative when the
        // read ends well inside the reference.
        int trailingOverhang = CigarUtilities.getTrailingClippedLength(cigar) + untruncatedEnd - referenceLength;
        final Integer readCount = readCounts.get(referenceName);
        // Reads already recorded on this reference before the current one; zero for the first
        // read.
        int baseCoverage = readCount == null ? 0 : readCount;

        int trailingGap = 0;
        int leadingGap = 0;

        GapList gapMask = CigarUtilities.getGaps(cigar, true, alignmentStart - 1, referenceLength);
        List<int[]> gaps = new ArrayList<int[]>();
        for (int i = 0; i < gapMask.getGapCount(); i++) {
            // Gap positions from the mask are shifted by the read start minus its leading clip,
            // floored at 0: a start of 11 with 2 clipped bases and a mask position of 5 gives 8 +
            // 5 = 13.
            int ungappedIndex = Math.max(0, alignmentStart - 1 - CigarUtilities.getLeadingClippedLength(cigar)) + gapMask.getGapPosition(i);
            if (ungappedIndex < 0) {
                throw new IllegalStateException("Negative gap position.  Alignment start: " + alignmentStart + "; gap appears before ungapped base: " + gapMask.getGapPosition(i) + ". Entire CIGAR: " + cigar);
            }
            int gapLength = gapMask.getGapLength(i);
            // Gaps at the reference end or start widen the overhang instead of being inserted, and
            // only the widest one on each side counts.
            if (ungappedIndex == referenceLength) {
                trailingGap = Math.max(trailingGap, gapLength);
            }
            else if (ungappedIndex == 0) {
                leadingGap = Math.max(leadingGap, gapLength);
            }
            else {
                gaps.add(new int[]{ungappedIndex, gapLength});
            }
        }

        // Total extension wanted at the far end: the overhang plus any trailing gap.
        int undeclaredEnd = trailingOverhang + trailingGap;

        final List<CigarElement> elements = cigar.getCigarElements();
        for (int i = 0; i < elements.size(); i++) {
            CigarElement e = elements.get(i);
            // For each element CigarSegmentUtilities reports as split, the read bases before and
            // after it are compared with where that element sits on the reference, and the larger
            // overhang at either end wins.
            if(CigarSegmentUtilities.isSplit(e)) {
                int currentLeadingGap = CigarSegmentUtilities.getReadLength(elements.subList(0, i));
                int currentTrailingGap = CigarSegmentUtilities.getReadLength(elements.subList(i + 1, elements.size()));
                
                int start = record.getAlignmentStart() + CigarSegmentUtilities.getReferenceLength(elements.subList(0, i)) - 1;
                int end = record.getAlignmentStart() + CigarSegmentUtilities.getReferenceLength(elements.subList(0, i + 1));

                int currentExtraEnd = currentTrailingGap + start - referenceLength;
                int currentExtraStart = currentLeadingGap - (end - 1);
                undeclaredEnd = Math.max(undeclaredEnd, currentExtraEnd);
                leadingGap = Math.max(leadingGap, currentExtraStart);
            }
        }
        // Both ends are extended by the largest overhangs found, and the internal gaps collected
        // above are inserted afterwards with the coverage of earlier reads.
        assembly.extend(leadingGap, undeclaredEnd);

        for (int[] gap : gaps) {
            try {
                assembly.insertGap(gap[0], gap[1], baseCoverage);
            }
            catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
        Integer oldCount = readCounts.get(referenceName);
        // The count rises only after the gaps are inserted, so a read's own gaps do not include
        // itself in baseCoverage.
        readCounts.put(referenceName, oldCount == null ? 1 : oldCount + 1);
    }
}

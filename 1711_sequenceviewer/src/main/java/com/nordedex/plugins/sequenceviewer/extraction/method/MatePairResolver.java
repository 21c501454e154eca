/*
 * Builds mate-pair records for paired reads inside an extracted region, rewritten for the
 * extracted output. Positions are marked in the shared ColumnMapping through add. getMatePair then
 * turns a read index and its mate into mapped positions plus an expected distance. That distance
 * is shortened by however far either read overhangs the region, and its sign is flipped for
 * reverse-complement output. getMatePairs runs this over every index in the mapping.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.SequenceProperties;

import java.util.List;

class MatePairResolver {

    private final PairedReadManager readManager;
    private final SequenceProperties sequenceProperties;
    private final ExtractType type;
    private final Interval region;
	private final ColumnMapping indexMap;

    MatePairResolver(PairedReadManager readManager, Interval region, ColumnMapping indexMap, SequenceProperties sequenceProperties, ExtractType type) {
        this.readManager = readManager;
        this.sequenceProperties = sequenceProperties;
        this.type = type;
        this.region = region;
		this.indexMap = indexMap;
	}

    void add(int index) {
		indexMap.markIndex(index);
	}

    /**
     * Returns {mapped index, mapped mate index, expected distance}, or null for translations,
     * index -1, no read manager, or an index the mapping reports as -1.
     */
    int[] getMatePair(int index) throws DocumentOperationException {
        if(type == ExtractType.translate) {
            return null;
        }
        if(index == -1) {
            return null;
        }
        if(readManager == null) {
            return null;
        }
        if(indexMap.toMappedPosition(index) == -1) {
            return null;
        }

        int mateIndex = readManager.getMateIndex(index);
        // The mate must be non-negative, no greater than indexMap.maxIndex, and mapped. Otherwise
        // the read is treated as unpaired.
        if((mateIndex >= 0 && mateIndex <= indexMap.maxIndex) && indexMap.toMappedPosition(mateIndex) >= 0) {

            int expectedDistance = readManager.getMateExpectedDistance(index);
            int mateDistance = readManager.getMateExpectedDistance(mateIndex);
            SequenceCharSequence leftChars = sequenceProperties.getSequence(index).getCharSequence();
            SequenceCharSequence rightChars = sequenceProperties.getSequence(mateIndex).getCharSequence();

            //adjust distance for overhanging overlaps in parent document
            int distanceCorrection = 0;
            // The sign of each read's expected distance picks the end to measure: positive checks
            // the leading overhang and non-positive checks the trailing one.
            if(expectedDistance > 0) {
                distanceCorrection += leadingOverhang(region, leftChars);
            } else {
                distanceCorrection += trailingOverhang(region, leftChars);
            }
            if(mateDistance > 0) {
                distanceCorrection += leadingOverhang(region, rightChars);
            } else {
                distanceCorrection += trailingOverhang(region, rightChars);
            }
            // Example: distance 300 with a combined overhang of 20 gives 280. An overhang of 350
            // would give -50, which is clamped to 1, so the sign and a non-zero magnitude survive.
            // Negative distances are clamped to -1 in the same way.
            if(expectedDistance > 0) {
                expectedDistance -= distanceCorrection;
                if(expectedDistance < 1) {
                    expectedDistance = 1;
                }
            } else {
                expectedDistance += distanceCorrection;
                if(expectedDistance > -1) {
                    expectedDistance = -1;
                }
            }
            if(type == ExtractType.reverseComplement) {
                expectedDistance *= -1;
            }

            return new int[] { indexMap.toMappedPosition(index), indexMap.toMappedPosition(mateIndex), expectedDistance};
        }
        return null;
    }

    /**
     * Counts bases before region.getMin(). Leading gaps of 80 with a region min of 100 give 20. If
     * the gaps reach or pass the min, the result is 0.
     */
    private int leadingOverhang(Interval region, SequenceCharSequence seq) {
        if(seq.getLeadingGapsLength() < region.getMin()) {
            return region.getMin() - seq.getLeadingGapsLength();
        }
        return 0;
    }

    /**
     * Counts bases past the region end. Trailing gaps starting at 530 with maxExclusive 500 give
     * 30.
     */
    private int trailingOverhang(Interval region, SequenceCharSequence seq) {
        if(seq.getTrailingGapsStartIndex() > region.getMaxExclusive()) {
            return seq.getTrailingGapsStartIndex() - region.getMaxExclusive();
        }
        return 0;
    }

    /**
     * Visits indexes 0 to getLength()-1. Unpaired indexes contribute the null that getMatePair
     * returns.
     */
    List<int[]> getMatePairs() throws DocumentOperationException {
        List<int[]> mates = new NullIgnoringList();
        for(int i = 0; i < indexMap.getLength(); i++) {
            mates.add(getMatePair(i));
        }
        return mates;
    }
}

package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;

import java.util.List;

/**
 * Calculates the indices and expected distances of paired reads within an extracted region.
 *
 */
class MateRangeCalculator {
    private final PairedReadManager mateSource;
    private final FrameMapper indexMap;
    private final ExtractType extractType;
    private final Interval interval;
    private final SequenceSourceBase documents;

    MateRangeCalculator(PairedReadManager mateSource, Interval interval, FrameMapper indexMap, SequenceSourceBase sequences, ExtractType extractType) {
        this.mateSource = mateSource;
        this.documents = sequences;
        this.extractType = extractType;
        this.interval = interval;
        this.indexMap = indexMap;
    }

    void recordIndex(int sourceIndex) {
        indexMap.advance(sourceIndex);
    }

    /**
     * get the new indices and new split distance of a read and its mate in the extracted region.
     * @param sourceIndex index of the read
     * @return indices and new split distance for the extracted region.
     */
    int[] getMateRange(int sourceIndex) throws DocumentOperationException {
        // Translations, missing sources and absent paired-read information have no mate range.
        if(extractType == ExtractType.translate || sourceIndex == -1 || mateSource == null) {
            return null;
        }
        if(indexMap.mapIndex(sourceIndex) == -1) {
            return null;
        }
                //need a mapping between the mates.
        int mateIndex = mateSource.getMateIndex(sourceIndex);                 
        // A mate outside the mapped indices or not in the region leaves the read unpaired.
        if(mateIndex < 0 || mateIndex > indexMap.maxIndex || indexMap.mapIndex(mateIndex) < 0) {
            return null;
        } else {
            int splitDistance = mateSource.getMateExpectedDistance(sourceIndex);
            int invertedSplitDistance = mateSource.getMateExpectedDistance(mateIndex);
            SequenceCharSequence originalSequence = documents.getSequence(sourceIndex).getCharSequence();
            SequenceCharSequence mateSequence = documents.getSequence(mateIndex).getCharSequence();
            // positions of each read cut off by the interval, at its start for a forward read and at its end for a reverse read
            int gappedOffset = 0;
            if(splitDistance > 0) { // this is the forward mate
                gappedOffset += leadingGapShift(interval, originalSequence);
            } else {// this is the reverse mate
                gappedOffset += trailingGapShift(interval, originalSequence);
            }
            if(invertedSplitDistance > 0) { // this is the forward mate
                gappedOffset += leadingGapShift(interval, mateSequence);
            } else {
                gappedOffset += trailingGapShift(interval, mateSequence);
            }

            if(splitDistance > 0) {
                splitDistance -= gappedOffset;
                // A reverse mate is clamped to -1 in the same way.
                splitDistance = splitDistance < 1 ? 1: splitDistance; // ensure the split distance is still pointing to something coming after this sequence, otherwise adjust the split distance to 1
            } else {
                splitDistance += gappedOffset;
                splitDistance = splitDistance > -1 ? -1: splitDistance;
            }
            if(extractType == ExtractType.reverseComplement) {
                splitDistance *= -1; // need to reverse the split distance for reverse complements of the sequences
            }
            // Holds mapped read index, mapped mate index and adjusted distance.
            return new int[] { indexMap.mapIndex(sourceIndex), indexMap.mapIndex(mateIndex), splitDistance};
        }
    }

    /**
     * the number of positions between the end of the leading gaps and the start of the interval, or 0 if the
     * leading gaps reach the start of the interval
     */
    private int leadingGapShift(Interval interval, SequenceCharSequence originalSequence) {
        if(originalSequence.getLeadingGapsLength() < interval.getMin()) {
            // E.g. leading gaps of 5 and interval start 12 give 7 positions cut off.
            return interval.getMin() - originalSequence.getLeadingGapsLength();
        }
        return 0;
    }

    /**
     * the number of positions between the end of the interval and the start of the trailing gaps, or 0 if the
     * trailing gaps start before the end of the interval
     */
    private int trailingGapShift(Interval interval, SequenceCharSequence originalSequence) {
        if(originalSequence.getTrailingGapsStartIndex() > interval.getMaxExclusive()) {
            // E.g. trailing gaps starting at 50 and interval end 40 give 10 positions cut off.
            return originalSequence.getTrailingGapsStartIndex() - interval.getMaxExclusive();
        }
        return 0;
    }

    @SuppressWarnings("UnusedDeclaration")
    List<int[]> collectMateRanges() throws DocumentOperationException {
        // Reads with no mate range are left out, so entries do not line up with indices.
        List<int[]> result = new NullIgnoringList();
        for (Integer i = 0; i < indexMap.getLength(); i++) {
            result.add(getMateRange(i));
        }
        return result;
    }
}

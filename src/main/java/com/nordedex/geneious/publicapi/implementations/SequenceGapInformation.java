/*
 * Maps positions between a gapped sequence and its residues-only form. The private constructor
 * scans the internal region once, between the leading gaps and the trailing gaps. It records the
 * running gap count at the start of each block of gapped positions, and the gapped index of each
 * block's first residue. Lookups jump to a block and scan forward from its start in the kept
 * sequence. State can be written to XML, with the two arrays placed in a temporary file, and
 * rebuilt from that XML plus a sequence of the same length. Static helpers convert by scanning
 * from the leading gaps without tables, and two methods remap annotation intervals through an
 * instance.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A class that converts between ungapped indexes and gapped indexes, for long sequences.
 * Class has an XML representation for saving the data to disk.
 */
public final class SequenceGapInformation {

    /**
     * leadingGapsLength is the gapped index of the first position after the leading gaps;
     * trailingGapsStartIndex is the gapped index where the trailing gaps begin.
     */
    private final int leadingGapsLength, trailingGapsStartIndex;
    /**
     * blockGapCounts[b] holds the number of gaps, leading gaps included, before gapped position
     * leadingGapsLength + b * blockSize; null when there is no gap data.
     */
    private final int[] blockGapCounts;
    /**
     * blockResidueOffsets[b] holds the gapped index of the residue whose ungapped index is b *
     * blockSize; null exactly when blockGapCounts is.
     */
    private final int[] blockResidueOffsets;
    private final int gappedSequenceLength, ungappedSequenceLength;
    private final SequenceCharSequence sequence;
    /**
     * Log2 of the block size, so shifts replace division and multiplication in the lookups.
     */
    private final int blockSizeBits;
    private Element cachedXmlElement;

    /**
     * The first call builds the element and keeps it, and later calls return a renamed clone, so
     * the temp file is written once per instance. An instance built from XML starts with that
     * element cached and never writes a file here.
     */
    public Element toXML(String elementName) throws IOException {
        if (cachedXmlElement != null) {
            Element cached = (Element)cachedXmlElement.clone();
            cached.setName(elementName);
            return cached;
        }
        Element sequenceGapElement = new Element(elementName);
        // These names are the keys the XML constructor reads back: nonGapBeginIndex stores
        // leadingGapsLength and hashBits stores blockSizeBits, so renaming one side breaks
        // loading.
        sequenceGapElement.setAttribute("nonGapBeginIndex", "" + leadingGapsLength);
        sequenceGapElement.setAttribute("trailingGapsBeginIndex", "" + trailingGapsStartIndex);
        sequenceGapElement.setAttribute("gappedSequenceLength", "" + gappedSequenceLength);
        sequenceGapElement.setAttribute("ungappedSequenceLength", "" + ungappedSequenceLength);
        sequenceGapElement.setAttribute("hashBits", "" + blockSizeBits);
        if (blockGapCounts != null || blockResidueOffsets != null) {
            // Counts are written before offsets, the order the constructor reads them in. Only the
            // file path goes into the element, so loading fails once that file is gone.
            File localFile = FileUtilities.createTempFile("SequenceGapInformation", "", true);
            GeneiousObjectOutputStream localStream = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(localFile)), 100);
            localStream.writeIntArray(blockGapCounts);
            localStream.writeIntArray(blockResidueOffsets);
            localStream.close();
            sequenceGapElement.setAttribute("xmlFileData", localFile.getPath());
        }
        cachedXmlElement = sequenceGapElement;
        return sequenceGapElement;
    }

    /**
     * Rebuilds state saved by toXML. A missing numeric attribute reads as 0, while a non-numeric
     * one makes Integer.parseInt throw NumberFormatException. With no xmlFileData both arrays stay
     * null, which the lookups treat as no gap data.
     */
    public SequenceGapInformation(Element sequenceGapElement, SequenceCharSequence sequence){
        this.leadingGapsLength = getIntAttribute(sequenceGapElement, "nonGapBeginIndex");
        this.trailingGapsStartIndex = getIntAttribute(sequenceGapElement, "trailingGapsBeginIndex");
        this.gappedSequenceLength = getIntAttribute(sequenceGapElement, "gappedSequenceLength");
        this.ungappedSequenceLength = getIntAttribute(sequenceGapElement, "ungappedSequenceLength");
        this.blockSizeBits = getIntAttribute(sequenceGapElement, "hashBits");
        String localFilePath = sequenceGapElement.getAttributeValue("xmlFileData");
        if (localFilePath != null) {
            try {
                GeneiousObjectInputStream localStream = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(localFilePath)));
                this.blockGapCounts = localStream.readIntArray();
                this.blockResidueOffsets = localStream.readIntArray();
            } catch (IOException exception) {
                // Any IOException, including a missing temp file, surfaces as an unchecked
                // exception.
                throw new RuntimeException("Failure reading from local file " + localFilePath, exception);
            }
        } else {
            this.blockGapCounts = null;
            this.blockResidueOffsets = null;
        }
        this.sequence = sequence;
        // Caching the source element lets toXML hand back clones of it instead of writing a new
        // file.
        this.cachedXmlElement = sequenceGapElement;
        //this should prevent a user from storing the wrong sequenceGapInformation against their sequence.
        if (gappedSequenceLength != sequence.length()){
            throw new IllegalArgumentException("lengths don't match " + sequence+ "/" + sequence.length());
        }
    }

    /**
     * Returns 0 when the attribute is absent.
     */
    private static int getIntAttribute(Element sequenceGapElement, String attributeName) {
        String valueString = sequenceGapElement.getAttributeValue(attributeName);
        return valueString != null ? Integer.parseInt(valueString) : 0;
    }


    /**
     * Single-method callback through which an implementing object supplies a
     * SequenceGapInformation; what saveToDisk changes is left to the implementation.
     */
    public interface Provider {
        public SequenceGapInformation getSequenceGapInformation(boolean saveToDisk);
    }


    /**
     * With ProgressListener.EMPTY the scan skips every progress call, so construction cannot stop
     * early.
     */
    public SequenceGapInformation(CharSequence sequence) {
        this(ProgressListener.EMPTY, sequence);
    }


    /**
     * The private constructor returns early when setProgress reports cancellation, leaving the
     * arrays partly filled. This check throws instead, so such an instance never reaches the
     * caller.
     */
    public SequenceGapInformation(CharSequence sequence, ProgressListener progress) throws DocumentOperationException.Canceled {
        this(progress, sequence);
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }


    /**
     * For "--AC-GT--", 9 - 7 gives 2.
     */
    public int getTrailingGapsLength() {
        return gappedSequenceLength - trailingGapsStartIndex;
    }

    public int getTrailingGapsStartIndex() {
        return trailingGapsStartIndex;
    }

    /**
     * Example with "--AC-GT--": leading 2, trailing start 7, gapped length 9, one internal gap, so
     * the ungapped length is 4. With block size 1, blockGapCounts becomes [2,2,2,3,3] and
     * blockResidueOffsets becomes [2,3,5,6].
     */
    private SequenceGapInformation(ProgressListener progress, CharSequence sequence) {

        final SequenceCharSequence seqCS = SequenceCharSequence.valueOf(sequence);
        this.cachedXmlElement = null;
        this.sequence = seqCS;
        this.leadingGapsLength = seqCS.getLeadingGapsLength();
        this.trailingGapsStartIndex = seqCS.getTrailingGapsStartIndex();
        gappedSequenceLength = seqCS.length();

        // Setting forcedBlockSizeBits to a non-negative value overrides the choice. Otherwise
        // sequences over 2, 4 and 10 million positions get blocks of 4, 8 and 16. Larger blocks
        // shrink both arrays, but each lookup then scans up to one block further.
        if (forcedBlockSizeBits >= 0) {
            blockSizeBits = forcedBlockSizeBits;
        } else if (gappedSequenceLength > 10000000) {
            blockSizeBits = 4;
        } else if (gappedSequenceLength > 4000000) {
            blockSizeBits = 3;
        } else if (gappedSequenceLength > 2000000) {
            blockSizeBits = 2;
        } else {
            blockSizeBits = 0;
        }
        final int blockSize = 1 << blockSizeBits;
        // Ungapped length is the internal length minus the gaps inside it; leading and trailing
        // gaps never count as residues.
        int gapsAfterInternalStart = seqCS.countGaps(leadingGapsLength, trailingGapsStartIndex);
        int internalLength = seqCS.getInternalSequenceLength();
        ungappedSequenceLength = internalLength - gapsAfterInternalStart;

        // Equal lengths mean there are no gaps to map, so both arrays stay null and every lookup
        // takes its identity shortcut.
        if (ungappedSequenceLength == gappedSequenceLength) {
            blockGapCounts = null;
            blockResidueOffsets = null;
        } else {
            // Array sizes are ceiling divisions: 5 internal positions with block size 2 give 3 gap
            // counts, and 4 residues give 2 offsets.
            blockGapCounts = new int[(internalLength + blockSize - 1) / blockSize];
            blockResidueOffsets = new int[(ungappedSequenceLength + blockSize - 1) / blockSize];
            // the gap count starts with the leading gaps
            int ungappedIndex = 0, gappedSequenceGapInformation = leadingGapsLength, gapsToNextBlock = 0, blockIndex = 0, ungappedIndexToNextBlock = 0, ungappedBlockIndex = 0;
            // Within this loop gappedSequenceGapInformation is the running count of gaps before i,
            // starting from the leading gaps.
            for (int i = leadingGapsLength; i < trailingGapsStartIndex; i++) {
                // Reports progress when i is a multiple of 1024, keeping listener calls rare on
                // long sequences.
                if ((i & 1023) == 0 && progress != ProgressListener.EMPTY) {
                    if (progress.setProgress(i - leadingGapsLength, trailingGapsStartIndex - leadingGapsLength)) {
                        // Stops with the arrays partly filled; the public constructor taking a
                        // listener turns this into Canceled.
                        return;
                    }
                }
                // At each block boundary in gapped positions, records the gaps seen before the
                // block's first position.
                if (gapsToNextBlock == 0) {
                    blockGapCounts[blockIndex++] = gappedSequenceGapInformation;
                    gapsToNextBlock = blockSize;
                }
                --gapsToNextBlock;
                char c = seqCS.charAt(i);
                if (c != '-') {
                    // Every blockSize-th residue records its gapped index, so computeGappedIndex
                    // can start from the nearest stored residue.
                    if (ungappedIndexToNextBlock == 0) {
                        blockResidueOffsets[ungappedBlockIndex++] = i;
                        ungappedIndexToNextBlock = blockSize;
                    }
                    --ungappedIndexToNextBlock;
                    ++ungappedIndex;
                } else {
                    ++gappedSequenceGapInformation;
                }
            }
            // Checks that the scan found as many residues as the length computed from countGaps.
            assert ungappedIndex == ungappedSequenceLength;

        }
    }

    private boolean hasNoGapData() {
        return blockGapCounts == null;
    }

    /**
     * Leading positions give negative results, for example -2 at index 0 of "--AC-GT--". Trailing
     * positions count on past the ungapped length, so 7 gives 4. An internal gap maps to the
     * previous residue: at 4 the count is 2 plus the gap at 4 itself, and 4 - 3 gives 1.
     */
    public int getUngappedIndexOfThisOrPreviousResidue(int gappedSequenceGapInformation) {
        if (hasNoGapData()) {
            return gappedSequenceGapInformation;
        }
        if (gappedSequenceGapInformation < leadingGapsLength) {
            return gappedSequenceGapInformation - leadingGapsLength;
        }
        if (gappedSequenceGapInformation >= trailingGapsStartIndex) {
            return getUngappedSequenceLength() + (gappedSequenceGapInformation - trailingGapsStartIndex);
        }
        // Finds the block containing the position, counted from the end of the leading gaps.
        int block = (gappedSequenceGapInformation - leadingGapsLength) >> blockSizeBits;
        int ungappedIndex = blockGapCounts[block];
        // The scan includes the position itself, so a gap there is subtracted too and the result
        // falls back to the preceding residue.
        for (int i = leadingGapsLength + (block << blockSizeBits); i <= gappedSequenceGapInformation; ++i) {
            if (sequence.isGap(i)) {
                ++ungappedIndex;
            }
        }
        int result = gappedSequenceGapInformation - ungappedIndex;
        assert result >= 0;
        return result;
    }
    
    /**
     * Unlike getUngappedIndexOfThisOrPreviousResidue, every leading position gives -1 and every
     * trailing gap gives the last residue's index. Positions past the gapped length count on from
     * the ungapped length, and negative input is returned unchanged.
     */
    int getUngappedIndexOfResidueBefore(int gappedSequenceGapInformation) {
        if (hasNoGapData() || gappedSequenceGapInformation < 0) {
            return gappedSequenceGapInformation;
        }
        if (gappedSequenceGapInformation < leadingGapsLength) {
            return -1;
        }
        if (gappedSequenceGapInformation >= gappedSequenceLength) {
            return getUngappedSequenceLength() + (gappedSequenceGapInformation - gappedSequenceLength);
        }
        if (gappedSequenceGapInformation >= trailingGapsStartIndex) {
            return getUngappedSequenceLength() - 1;
        }
        int block = (gappedSequenceGapInformation - leadingGapsLength) >> blockSizeBits;
        int ungappedIndex = blockGapCounts[block];
        for (int i = leadingGapsLength + (block << blockSizeBits); i <= gappedSequenceGapInformation; ++i) {
            if (sequence.isGap(i)) {
                ++ungappedIndex;
            }
        }
        int result = gappedSequenceGapInformation - ungappedIndex;
        assert result >= 0;
        return result;
    }

    /** Returns whether the character at the given location is a gap, including leading and trailing gaps. */
    public boolean isGap(int gappedIndex) {
        return isGapOrDefault(gappedIndex, true);
    }

    /** Returns whether the character at the given location is an <em>internal</em> gap, <b>excluding</b> leading and trailing gaps. */
    public boolean isInternalGap(int gappedIndex) {
        return isGapOrDefault(gappedIndex, false);
    }

    /**
     * Without gap data, or out of range, the answer is false whatever the default. Leading and
     * trailing positions return the caller's default without reading the sequence.
     */
    private boolean isGapOrDefault(int gappedIndex, boolean leadingAndTrailingDefault)  {
        if (hasNoGapData() || gappedIndex < 0 ||
                gappedIndex >= gappedSequenceLength) {
            return false;
        }

        if (gappedIndex < leadingGapsLength || gappedIndex >= trailingGapsStartIndex) {
            return leadingAndTrailingDefault;
        }

        return sequence.isGap(gappedIndex);
    }

    /**
     * returns what the ungapped index of the next residue will be. If the character at gappedIndex is a gap, it
     * will be getUngappedIndexOfResidueBefore + 1.
     * @param gappedIndex a position in the gapped sequence
     * @return the ungapped index of the following residue, which could be one beyond the end of the sequence
     */
    int getUngappedIndexOfNextResidue(int gappedIndex) {
        // The count includes leading and trailing gaps, which are judged by isGap. In "--AC-GT--",
        // 0 gives -1 + 1 = 0, 4 gives 1 + 1 = 2, and 7 gives 3 + 1 = 4, one past the last residue.
        if (hasNoGapData()) {
            return gappedIndex;
        }
        int result = getUngappedIndexOfResidueBefore(gappedIndex);
        if (isGap(gappedIndex)) {
            return result + 1;
        }
        return result;
    }


    /**
     * Returns what the ungapped index of the next residue will be. If the residue at gappedIndex is not a gap, it
     * will be the same as getUngappedIndexOfThisOrPreviousResidue.
     *
     * @param gappedIndex a position in the gapped sequence
     * @return the ungapped index of the following residue, which could be one beyond the end of the sequence
     */
    public int getUngappedIndexOfThisOrNextResidue(int gappedIndex) {
        if (hasNoGapData()) {
            return gappedIndex;
        }
        // Only internal gaps add one, so leading positions keep their negative values: index 0
        // stays -2.
        int result = getUngappedIndexOfThisOrPreviousResidue(gappedIndex);
        if (isInternalGap(gappedIndex)) {
            return result + 1;
        }
        return result;
    }

    // esp. slow, for very long ungapped
    static int countUngappedBefore(SequenceCharSequence sequence, int gappedSequencePosition) {
        if (gappedSequencePosition < 0) {
            return gappedSequencePosition;
        }
        if (gappedSequencePosition >= sequence.length()) {
            // Past the end, every gap, including leading and trailing ones, is subtracted from the
            // position.
            return gappedSequencePosition - sequence.count('-');
        }
        // Any position up to the end of the leading gaps has no residue before it.
        if (gappedSequencePosition <= sequence.getLeadingGapsLength()) {
            return 0;
        }
        int sum = 0;
        for (int i = sequence.getLeadingGapsLength(); i < gappedSequencePosition && i < sequence.getTrailingGapsStartIndex(); i++) {
            if (!sequence.isGap(i)) {
                ++sum;
            }
        }
        return sum;
    }

    /** Slow, for very long ungapped.
     * Does not include leading or trailing gaps.
     */
    public static int getUngappedIndexOfThisOrNextResidue(SequenceCharSequence sequence, int gappedSequencePosition) {
        // Leading positions give position minus the leading-gap count, so the first internal
        // position gives 0. In "--AC-GT--", 4 counts the residues at 2 and 3 and returns 2.
        if (gappedSequencePosition <= sequence.getLeadingGapsLength()) {
            return gappedSequencePosition - sequence.getLeadingGapsLength();
        }
        if (gappedSequencePosition >= sequence.getTrailingGapsStartIndex()) {
            return gappedSequencePosition - sequence.countGaps(0, sequence.getTrailingGapsStartIndex());
        }
        int sum = 0;
        for (int i = sequence.getLeadingGapsLength(); i < gappedSequencePosition && i < sequence.getTrailingGapsStartIndex(); i++) {
            if (!sequence.isGap(i)) {
                ++sum;
            }
        }
        return sum;
    }

    /** Returns the count of the number of residues up to and including gappedSequencePosition
     * This does not include leading or trailing gaps.
     */
    public static int getUngappedIndexOfThisOrPreviousResidue(SequenceCharSequence sequence, int gappedSequencePosition) {
        // Same scan as the ThisOrNext helper, with one less when the position itself is a gap. In
        // "--AC-GT--", 4 gives 2 - 1 = 1, while 5 stays 2.
        int gappedIndex = gappedSequencePosition;
        if (gappedIndex <= sequence.getLeadingGapsLength()) {
            return gappedIndex - sequence.getLeadingGapsLength();
        }
        if (gappedIndex >= sequence.getTrailingGapsStartIndex()) {
            return gappedIndex - sequence.countGaps(0, sequence.getTrailingGapsStartIndex());
        }
        int sum = 0;
        for (int i = sequence.getLeadingGapsLength(); i < gappedIndex && i < sequence.getTrailingGapsStartIndex(); i++) {
            if (!sequence.isGap(i)) {
                ++sum;
            }
        }
        if (sequence.isGap(gappedIndex)) {
            sum--;
        }
        return sum;
    }

    /**
     * Converts from an index without gaps to an index with gaps.
     */
    public int getGappedIndex(int ungappedSequenceIndex) {
        return computeGappedIndex(ungappedSequenceIndex, false);
    }

    /**
     * Like getGappedIndex, but without adding the leading gaps when there is no gap data or the index is negative.
     * @param ungappedSequenceIndex the index
     * @return the gapped index
     */
    int getGappedIndexOfNextResidue(int ungappedSequenceIndex) {
        return computeGappedIndex(ungappedSequenceIndex, true);
    }

    /**
     * getNextResidueIndex only changes the shortcut taken without gap data or for negative input,
     * where the leading-gap offset is then left out.
     */
    private int computeGappedIndex(int ungappedSequenceIndex, boolean getNextResidueIndex) {
        if (hasNoGapData() || ungappedSequenceIndex < 0) {
            return ungappedSequenceIndex + (getNextResidueIndex ? 0 : leadingGapsLength);
        }

        // Beyond the last residue: count on from the start of the trailing gaps, kept below Integer.MAX_VALUE.
        if (ungappedSequenceIndex >= getUngappedSequenceLength()) {
            long result = ((long)trailingGapsStartIndex) + (ungappedSequenceIndex - getUngappedSequenceLength());
            return result < Integer.MAX_VALUE ? (int) result : Integer.MAX_VALUE - 1;
        }
        // Starts from the stored gapped index of the block's first residue and walks forward,
        // counting only residues, until the wanted ungapped index is reached.
        int block = ungappedSequenceIndex >> blockSizeBits;
        int result = blockResidueOffsets[block];
        int ungappedN = block << blockSizeBits;
        // With block size 2 and offsets [2,5] for "--AC-GT--", index 3 starts at 5 with count 2,
        // steps to 6, a residue, and returns 6.
        while (ungappedN < ungappedSequenceIndex) {
            ++result;
            if (!sequence.isGap(result)) {
                ++ungappedN;
            }
        }
        return result;
    }


    public int getUngappedSequenceLength() {
        return ungappedSequenceLength;
    }

    public int getGappedSequenceLength() {
        return gappedSequenceLength;
    }

    /**
     * Each interval is remapped through this instance. An annotation whose interval list ends up
     * empty is dropped, and the others keep name, type and qualifiers. Empty input returns
     * Collections.emptyList().
     */
    public List<SequenceAnnotation> adjustAnnotationsForGapRemoval(List<SequenceAnnotation> oldAnnotations) {
        if (oldAnnotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation a : oldAnnotations) {
            SequenceAnnotation newAnnotation = new SequenceAnnotation(a.getName(), a.getType());

            for (SequenceAnnotationInterval interval : a.getIntervals()) {
                newAnnotation.addInterval(interval.adjustIntervalForGapRemoval(this));
            }

            // Qualifiers are copied only for annotations that are kept.
            if (!newAnnotation.getIntervals().isEmpty()) {
                newAnnotation.setQualifiers(a.getQualifiers());
                newAnnotations.add(newAnnotation);
            }
        }
        return newAnnotations;
    }
    
    /**
     * Same remapping through adjustIntervalForGapInsertion, except that every annotation is kept
     * even if its interval list ends up empty.
     */
    public List<SequenceAnnotation> adjustAnnotationsForGapInsertion(List<SequenceAnnotation> oldAnnotations) {
        if (oldAnnotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation a : oldAnnotations) {
            SequenceAnnotation newAnnotation = new SequenceAnnotation(a.getName(), a.getType());

            for (SequenceAnnotationInterval interval : a.getIntervals()) {
                newAnnotation.addInterval(interval.adjustIntervalForGapInsertion(this));
            }

            newAnnotation.setQualifiers(a.getQualifiers());
            newAnnotations.add(newAnnotation);
                
        }
        return newAnnotations;
    }

    /**
     * Package-level override for the block size. -1 lets the constructor choose by length, and a
     * value must be set before construction to take effect.
     */
    static int forcedBlockSizeBits = -1;
}

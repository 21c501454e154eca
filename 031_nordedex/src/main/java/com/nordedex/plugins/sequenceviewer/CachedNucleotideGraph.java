package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;

import jebl.evolution.sequences.Nucleotides;

/**
 * Editable copy of a chromatogram. Inserting or removing columns changes only site positions,
 * qualities and gap flags; the per-base values and the graph length keep what the document gave.
 */
public final class CachedNucleotideGraph implements NucleotideGraph {
    private String name;
    private String category;
    private int length;
    private int[][] values;
    /**
     * Integer.MIN_VALUE marks a column with no site position.
     */
    private int[] sitePositions;

    /**
     * Null when the document has no qualities; then gapFlags stays null too and every quality step
     * is skipped. Integer.MIN_VALUE marks an unset quality.
     */
    private int[] qualities;
    /**
     * True for columns added by insertGaps, so later means are taken only from columns that were
     * not inserted.
     */
    private boolean[] gapFlags;

    // when set, a quality of 0 next to an insertion is handled like an unset quality
    private final boolean treatZeroAsGap;

    /**
     * Creates a nucleotide graph that can be edited by inserting and removing columns.
     *
     * @param graph the document whose chromatogram is cached
     * @param allowGapsIfProbabilityIsZero whether a quality of 0 next to an insertion lets inserted gaps stay unset
     */
    public CachedNucleotideGraph(NucleotideGraphSequenceDocument graph, boolean allowGapsIfProbabilityIsZero) {
        treatZeroAsGap = allowGapsIfProbabilityIsZero;
        // The document is checked before anything is read from it.
        DefaultNucleotideGraphSequence.checkChromatogramValidity(graph);
        name = graph.getGraphName();
        category = graph.getGraphCategory();
        length = graph.getGraphLength();
        final int alphabetSize = Nucleotides.getCanonicalStateCount();
        values = new int[alphabetSize][];
        for(int i = 0; i < alphabetSize; ++i)
            values[i] = graph.getGraphValues(i);
        sitePositions = graph.getGraphSitePositions();
        qualities = graph.getGraphQualities();
        // All flags start false: every column read from the document counts as not inserted.
        if(qualities != null)
            gapFlags = new boolean[qualities.length];
    }

    public String getGraphName() {
        return name;
    }

    public String getGraphCategory() {
        return category;
    }

    public int getGraphLength() {
        return length;
    }

    public int[] getGraphValues(int alphabetIndex) {
        return values[alphabetIndex];
    }

    public int[] getGraphSitePositions() {
        return sitePositions;
    }

    public int[] getGraphQualities() {
        return qualities;
    }

    /**
     * Inserts one column per character of <code>s</code> at index <code>insertionSite</code>; the following
     * columns are shifted right. Gap characters get an unset site position (Integer.MIN_VALUE), other
     * characters get positions between the neighbouring set positions. Qualities of inserted columns are the
     * mean of the nearest non-inserted neighbours, or unset for leading gaps next to an unset quality.
     */
    public void insertGaps(final int insertionSite, final String s) {
        // insertionSite must be between 0 and the current column count.
        final int insertedLength = s.length();
        final int oldSize = sitePositions.length;

        final int[] newPositions = new int[oldSize + insertedLength];
        final boolean dataExists = (qualities != null);
        final int[] newQualities = new int[oldSize + insertedLength];
        final boolean[] newFlags = new boolean[oldSize + insertedLength];

        for(int i = 0; i < insertionSite; ++i) {
            newPositions[i] = sitePositions[i];
            if(dataExists) {
                newQualities[i] = qualities[i];
                newFlags[i] = gapFlags[i];
            }
        }

        // skip unset positions (Integer.MIN_VALUE) on both sides to find the neighbouring set positions
        int previousIndex = insertionSite - 1;
        while(previousIndex >= 0 && sitePositions[previousIndex] == Integer.MIN_VALUE)
            --previousIndex;

        int nextIndex = insertionSite;
        while(nextIndex < oldSize && sitePositions[nextIndex]==Integer.MIN_VALUE)
            ++nextIndex;

        // With no set position before the site the range starts at 0; with none after it, the
        // range ends at length - 1.
        int pos = previousIndex>=0 ? sitePositions[previousIndex] : 0;
        int nextPos = nextIndex < oldSize ? sitePositions[nextIndex] : length-1;
        // leading gaps stay unset if a neighbouring quality is unset, or 0 when zeros are treated as gaps
        boolean startGap = false;
        int previousQuality = 0;
        int nextQuality = 0;
        if (dataExists) {
            previousQuality = previousIndex >= 0 ? qualities[previousIndex] : 0;
            nextQuality = nextIndex < oldSize ? qualities[nextIndex] : 0;
            startGap = nextQuality == Integer.MIN_VALUE || previousQuality == Integer.MIN_VALUE
                     || (previousQuality == 0 && treatZeroAsGap) || (nextQuality == 0 && treatZeroAsGap);
        }

        // 40 is the default; with qualities it is the mean of the nearest non-inserted neighbours
        int mean = 40;
        if(dataExists) {
            // Skipping flagged columns keeps inserted qualities out of later means. Example: left
            // 30 and right 0 gives 30 on both sides and a mean of 30; left 20 and right 40 gives
            // 30.
            int i = insertionSite - 1;
            while(i >= 0 && gapFlags[i])
                --i;
            int j = insertionSite;
            while(j < oldSize && gapFlags[j])
                ++j;

            int leftQuality = i >= 0 ? qualities[i] : 0;
            int rightQuality = j < oldSize ? qualities[j] : 0;
            if(leftQuality <= 0) leftQuality = rightQuality;
            if(rightQuality <= 0) rightQuality = leftQuality;
            mean = (leftQuality + rightQuality) / 2;

        }

        for (int i=0; i < insertedLength; i++)    {
            if (s.charAt(i)=='-') {
                newPositions[insertionSite + i] = Integer.MIN_VALUE;
            }
            else {
                // Each base takes the midpoint between the last position and nextPos: between 100
                // and 200, "AC" gets 150 then 175. Gaps leave pos unchanged.
                final int nPos = (pos + nextPos) / 2;
                newPositions[insertionSite + i] = nPos;
                pos = nPos;
            }
            // Every inserted column is flagged, gaps and bases alike.
            newFlags[insertionSite + i] = true;
            // Example: with startGap set, "--A-" gets unset, unset, mean, mean.
            if(dataExists)
                // leading gaps keep an unset quality
                if(startGap && s.charAt(i) == '-') {
                    newQualities[insertionSite + i] = Integer.MIN_VALUE;
                }
                // once a character has been found, stop leaving qualities unset; use mean instead
                else {
                    startGap = false;
                    newQualities[insertionSite + i] = mean;
                }
        }

        // Columns from insertionSite on move right by the inserted length.
        for(int i = insertionSite; i < oldSize; ++i) {
            newPositions[i + insertedLength] = sitePositions[i];
            if(dataExists) {
                newFlags[i + insertedLength] = gapFlags[i];
                newQualities[i + insertedLength] = qualities[i];
            }
        }

        // The arrays are swapped only after all copies, so every read above sees the old layout.
        sitePositions = newPositions;
        if(dataExists) {
            gapFlags = newFlags;
            qualities = newQualities;
        }
    }

    /**
     * Removes the columns between <code>fromGraphIndex</code> and <code>toGraphIndex</code>;
     * the following columns are shifted left.
     * Note that <code>toGraphIndex</code> *IS INCLUDED* in the cut region and is limited to the last column.
     */
    public void removeColumns(final int fromGraphIndex, final int toGraphIndex) {
        final int oldSize = sitePositions.length;
        if(fromGraphIndex >= oldSize)
            return;

        // Example: with 10 columns, removing 3 to 20 cuts columns 3 to 9 and leaves 3.
        final int toCutSeq = (toGraphIndex>=oldSize ? oldSize-1 : toGraphIndex);
        final int cutLength = toCutSeq-fromGraphIndex+1;

        // A start after the end gives a zero or negative length, and nothing changes.
        if(cutLength <= 0)
            return;

        final boolean dataExists = (qualities != null);
        final int[] newPositions = new int[oldSize - cutLength];
        final int[] newQualities = new int[oldSize - cutLength];
        final boolean[] newFlags = new boolean[oldSize - cutLength];

        // copy sequence from start to fromGraphIndex
        for(int i = 0; i < fromGraphIndex; ++i) {
            newPositions[i] = sitePositions[i];
            if(dataExists) {
                newFlags[i] = gapFlags[i];
                newQualities[i] = qualities[i];
            }
        }

        // copy sequence from toGraphIndex to end
        for(int i = toCutSeq+1; i < oldSize; ++i) {
            newPositions[i - cutLength] = sitePositions[i];
            if(dataExists) {
                newFlags[i - cutLength] = gapFlags[i];
                newQualities[i - cutLength] = qualities[i];
            }
        }

        sitePositions = newPositions;
        if(dataExists) {
            gapFlags = newFlags;
            qualities = newQualities;
        }
    }
}

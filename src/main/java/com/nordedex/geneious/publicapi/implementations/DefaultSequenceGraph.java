/*
 * Computes a per-column score for one sequence or for an alignment, averages it over a column
 * range, and draws that average as a bar or a line segment. setResidues wraps the rows as
 * SequenceCharSequence, builds end-gap and character-count helpers for alignments, and picks a
 * cache block size from the number of rows. getScore clamps the range, adds up columns one by one
 * until it reaches a block boundary, then uses whole cached blocks where they fit inside the
 * range, computing and storing a block's sum and count the first time it is met. getValue scores a
 * single column through the scorer. performBackgroundCalculations runs getScore over the whole
 * length to fill the cache ahead of drawing.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.common.CharacterCounts;
import com.nordedex.geneious.common.EndGapsManagerFast;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * SequenceGraph implementation.
 */
class DefaultSequenceGraph extends SequenceGraph {

    private DefaultSequenceGraphFactories.GraphProperties properties;
    private DefaultSequenceGraphFactories.SequenceAlignmentScorer scorer;
    private boolean isAlignment;

    private List<SequenceCharSequence> sequences;
    private EndGapsManagerFast endGapsManager;
    private boolean ignoreEndGaps;
    /**
     * Number of rows; it sets both the reported work estimate and the cache block size.
     */
    private int workRequiredPerResidue;
    /**
     * Columns per cache block, at least 1.
     */
    private int cacheGranularity;
    /**
     * Sum of non-null column scores for each block, parallel to cacheCount.
     */
    private double[] cache = null;
    /**
     * Number of non-null scores in each block, or -1 for a block not computed yet.
     */
    private int[] cacheCount = null;
    private CharacterCounts characterCounts = null;
    /**
     * Length of the allocated arrays, or -1 when none are allocated.
     */
    private int allocatedLength = -1;
    private int maximumSequenceLength;

    public DefaultSequenceGraph(DefaultSequenceGraphFactories.GraphProperties properties, DefaultSequenceGraphFactories.SequenceAlignmentScorer scorer, boolean isAlignment) {
        this.properties = properties;
        this.scorer = scorer;
        this.isAlignment = isAlignment;
    }

    public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> annotations, boolean ignoreEndGaps) {
        // Fewer rows give larger cache blocks, since each column is cheaper to score.
        workRequiredPerResidue = sequences.size();

        List<SequenceCharSequence> residuesList = new ArrayList<SequenceCharSequence>();
        for (CharSequence sequence : sequences) {
            residuesList.add(SequenceCharSequence.valueOf(sequence));
        }

        this.sequences = residuesList;

        if(isAlignment) {
            SequenceCharSequence[] sequencesArray = residuesList.toArray(new SequenceCharSequence[residuesList.size()]);
            this.endGapsManager = new EndGapsManagerFast( sequencesArray, 256);

            // This instance serves drawing; performBackgroundCalculations builds its own.
            this.characterCounts = new CharacterCounts(residuesList, null);
        }

        int maxLength = 0;

        for(CharSequence sequence : residuesList) {
            maxLength = Math.max(maxLength, sequence.length());
        }

        this.maximumSequenceLength = maxLength;
        this.ignoreEndGaps = ignoreEndGaps;

        // For example 3 rows give 100 / 3 = 33 columns per block; 150 rows give 0, raised to 1.
        cacheGranularity = 100 / workRequiredPerResidue;
        if(cacheGranularity < 1) cacheGranularity = 1;

        // Passing false never allocates; it only drops arrays too short for the new length and
        // marks old blocks as uncomputed.
        initialiseCache(false);
    }



    public int getApproximateCalculationWorkRequiredPerResidue() {
        // Ten units of work per row for each residue.
        return workRequiredPerResidue * 10;
    }

    public void performBackgroundCalculations(ProgressListener progress) {
        // The score over columns 0 to maximumSequenceLength-1 is discarded; the call is made for
        // the blocks it stores in the cache.
        CharacterCounts characterCounts = isAlignment ? new CharacterCounts(sequences,
                                                                            null) : null;
        getScore(0, maximumSequenceLength-1, characterCounts, progress);
    }

    public String getName() {
        return properties.name;
    }

    public String getDescription() {
        return properties.description;
    }

    public Location getDefaultLocation() {
        return properties.location;
    }

    public boolean supportsSlidingWindows() {
        return true;
    }

    private Double getScore(int start, int end) {
        // Drawing path: uses the shared characterCounts and ProgressListener.EMPTY.
        return getScore(start, end, characterCounts, ProgressListener.EMPTY);
    }

    /**
     * Set when arrays are allocated or a block is stored, so the next initialiseCache resets every
     * count to -1.
     */
    private boolean cacheModified = false;

    /**
     * Example: length 1000 with 33-column blocks needs 1000 / 33 + 1 = 31 entries, and 1031 are
     * allocated.
     */
    private synchronized void initialiseCache(boolean computeIfMissing) {
        final int neededLength = (maximumSequenceLength / cacheGranularity) + 1;
        // Arrays shorter than the current length are dropped so no block index can run past their
        // end.
        if(neededLength > allocatedLength) {
            cache = null;
            cacheCount = null;
            allocatedLength = -1;
        }

        if(cache == null && computeIfMissing) {
            cacheModified = true;
            allocatedLength = neededLength + 1000; // allocate 1000 extra entries beyond the needed length
            cache = new double[allocatedLength];
            cacheCount = new int[allocatedLength];
        }

        // Fresh int arrays start at zero, which would read as computed blocks with no scores;
        // filling with -1 marks them uncomputed.
        if(cache != null && cacheModified) {
            cacheModified = false;
            Arrays.fill(cacheCount, -1);
        }
    }

    public int getDefaultHeight() {
        return properties.defaultHeight;
    }

    public boolean getDefaultVisibility() {
        return properties.defaultVisibility;
    }


    /**
     * Returns the mean of the non-null column scores from start to end inclusive, or null if there
     * are none or progress is canceled. Example with 10-column blocks, start 23 and end 57:
     * columns 23 to 29 are scored one by one, blocks 3 and 4 cover 30 to 49 from the cache, and 50
     * to 57 are scored one by one because a full block would end at 59.
     */
    private Double getScore(int start, int end, CharacterCounts characterCounts, ProgressListener progress) {
        // Both ends are clamped into 0 to maximumSequenceLength-1.
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        if (start > maximumSequenceLength -1) {
            start = maximumSequenceLength -1;
        }
        if (end > maximumSequenceLength -1) {
            end = maximumSequenceLength -1;
        }


        // A start inside a block cannot use that block, so the first usable block index moves up
        // by one and single columns are scored until nextCalculateIndex.
        boolean calculate = start % cacheGranularity == 0;
        int startCacheIndex = start / cacheGranularity;
        int nextCalculateIndex = (start / cacheGranularity + 1) * cacheGranularity;
        if(!calculate) {
            startCacheIndex++;
        }

        double totalValue = 0;
        int totalCount = 0;

        for (int i = start; i <= end; i++) {
            if(calculate) {
                if(progress.isCanceled()) return null;

                // Arrays are allocated lazily, the first time a whole block fits inside the range.
                if(cache == null) initialiseCache(true);

                // Only a block lying entirely within the range may be used, since the cache stores
                // whole-block sums.
                if(i+cacheGranularity-1 <= end) {
                    int count = cacheCount[startCacheIndex];
                    double value = cache[startCacheIndex];
                    // A negative count marks a block not yet computed, so all its columns are
                    // scored and stored.
                    if(count < 0) {
                        value = 0;
                        count = 0;
                        for(int c=0; c<cacheGranularity; c++) {
                            final Double d = getValue(i+c, characterCounts);
                            if(d != null) {
                                value += d;
                                count ++;
                            }
                        }
                        cache[startCacheIndex] = value;
                        cacheCount[startCacheIndex] = count;
                        cacheModified = true;
                    }
                    startCacheIndex++;
                    totalValue += value;
                    totalCount += count;
                    // Moves i to the block's last column; the loop increment then lands on the
                    // next block's first column.
                    i += cacheGranularity-1;
                    continue;
                }
            }
            Double value = getValue(i, characterCounts);
            if(value != null) {
                totalValue += value;
                totalCount++;
            }

            if(!calculate) {
                // Switches to block mode once i reaches the column just before the next block
                // boundary.
                if(i+1 >= nextCalculateIndex) {
                    calculate = true;
                }
            }
        }
        if(totalCount == 0) {
            return null;
        }

        // Dividing the summed values by the summed counts weights each scored column equally,
        // whether it came from the cache or was scored alone.
        return totalValue / totalCount;
    }

    /**
     * Scores a single column.
     *
     * @param base the column index to score
     * @param characterCounts counts for an alignment, or null for a single sequence
     * @return the score of the column, or null if there is nothing to score there
     */
    private Double getValue(int base, CharacterCounts characterCounts) {
        // With no counts there must be exactly one sequence, scored as a single character with
        // count 1.
        if (characterCounts == null) {
            assert sequences.size() == 1;
            SequenceCharSequence sequence = sequences.get(0);
            // With ignoreEndGaps, columns before the leading gaps end or from the trailing gaps
            // start give no score.
            if(ignoreEndGaps && (base < sequence.getLeadingGapsLength() || base >= sequence.getTrailingGapsStartIndex())) {
                return null;
            }
            // this is a regular sequence, not an alignment
            char[] nc = new char[] { sequence.charAt(base) };
            int[] c = new int[] { 1 };
            return this.scorer.getScore(nc, c);
        } else {
            // this is an alignment
            if(ignoreEndGaps) {
                // Only rows that the end-gap manager lists as covering this column are counted.
                int[] sequencesCoveringArray = endGapsManager.getSequencesCoveringArray(base);
                Collection<Integer> sequencesCovering = new ArrayList<Integer>(sequencesCoveringArray.length);
                for(int i : sequencesCoveringArray) {
                    sequencesCovering.add(i);
                }
                characterCounts.selectRowsAndColumn(base, sequencesCovering, null);
            } else {
                characterCounts.selectEntireColumn(base);
            }
            int letterCount = characterCounts.getNumUniqueCharacters();
            // A column with no characters selected gives no score.
            if (letterCount == 0) {
                return null;
            }

            // fill arrays with counts for each letter
            char[] letters = new char[letterCount];
            int[] counts = new int[letterCount];
            for (int i = 0; i < letterCount; ++i) {
                letters[i] = characterCounts.getCharacter(i);
                counts[i] = characterCounts.getCharacterCount(i);
            }
            return this.scorer.getScore(letters, counts);
        }
    }

    public void draw(GeneiousGraphics2D g, int residue, int column, int left, int top, int right, int bottom, double columnWidth, int windowCollumnsBefore, int windowCollumnsAfter, int windowColumnsBeforeActual, int windowColumnsAfterActual) {
        // residue and column are the first and last columns of the averaged window; a null score
        // draws nothing.
        Double d = getScore(residue, column);
        if(d == null) {
            return;
        }
        Color c = this.scorer.getColor(d);
        // The score scales the band height: 0.5 in a band 40 pixels tall gives a point 20 pixels
        // above bottom.
        double score = (bottom - top) * d;

        g.setColor(c);

        if(properties.lineGraph) {
            // Neighbouring windows set the line ends; when a neighbour has no score, the line
            // stays flat at this window's height.
            Double beforeD = getScore(residue -windowColumnsBeforeActual, residue -1);
            Double afterD = getScore(column +1, column +windowColumnsAfterActual);

            double beforeScore = (bottom - top) * (beforeD != null ? beforeD : d);
            double afterScore = (bottom - top) * (afterD != null ? afterD : d);
            int y = (int) (bottom - score);
            int beforeY = (int) (bottom - beforeScore);
            int afterY = (int) (bottom - afterScore);
            
            int here = (left + right) / 2;
            // Midpoint between left-windowCollumnsBefore and left-1: left 100 with 10 columns
            // before gives (90 + 99) / 2 = 94.
            int before = (left - windowCollumnsBefore + (left - 1)) / 2;
            int after = (right + 1 + (right + windowCollumnsAfter)) / 2;

            g.drawLine(before, beforeY, here, y);
            g.drawLine(here, y, after, afterY);
        } else {
            int y = (int) (bottom - score);

            //noinspection SuspiciousNameCombination
            g.fillRect(left - 1, y, right - left + 3, bottom - y + 1);

            // draw a black line along the top of each bar
            g.setColor(Color.BLACK);
            //noinspection SuspiciousNameCombination
            g.fillRect(left - 1, y, right - left + 3, 1);
        }
    }
}

/*
 * Builds and draws a sequence logo track for an alignment. For each column it tallies the
 * canonical residues of the covering sequences, turns their relative entropy into a stack height,
 * and sorts the letters by count, with the largest drawn at the top. setResidues stores the rows
 * and clears old results. columnData then computes each column on demand into an array cache, and
 * averageValue adds per-100-column block sums for wide ranges. ensureCache must run before
 * computeColumn, because it fetches the end-gaps manager that computeColumn reads. draw fills
 * either a solid bar or a stack of letters or coloured rectangles, performBackgroundCalculations
 * fills both caches ahead of time, and any option change invalidates them.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Shows a sequence logo graph
 */

class SequenceLogoGraph extends SequenceGraph {
    /**
     * Alignment rows, indexed by sequence and then by column; the first row's length is taken as
     * the column count everywhere, including cache sizing.
     */
    private List<CharSequence> residues;
    /**
     * Per-sequence quality graphs, parallel to residues; computeColumn receives them only when
     * quality weighting is switched on.
     */
    private List<NucleotideGraph> graphs;
    private boolean useCounts;
    private static final int ASCII_SIZE = 128;
    /**
     * Largest possible column entropy: 2 bits for four nucleotides and log2(20), about 4.32, for
     * amino acids. computeColumn divides by it to get a value from 0 to 1.
     */
    private double maxBits;
    private State[] canonicalStates;
    private boolean isAminoAcid;
    EndGapsManager endGapsManager;

    private boolean isLongSequence = false;
    private static final Font LABEL_FONT = new Font("serif", Font.PLAIN, 12);

    /**
     * Scratch buffer reused by every computeColumn call, one slot per canonical state; it is
     * zeroed at the start of each column.
     */
    private double[] residueCounts;
    /**
     * For each ASCII code, the canonical states that character stands for; gaps and unrecognised
     * characters map to an empty array.
     */
    private State[][] stateLookup = new State[ASCII_SIZE][];

    private static final double LOG_2 = Math.log(2);
    /**
     * isRna caches its answer in these two flags, and invalidateCache resets rnaChecked so the
     * check runs again on new data.
     */
    private boolean rnaChecked = false;
    private boolean rnaDetected = false;
    private boolean countBySequence;

    /**
     * performBackgroundCalculations fills a block sum after every BLOCK_SIZE columns, which
     * matches CACHE_BLOCK_SIZE.
     */
    private static final int BLOCK_SIZE = 100;
    /**
     * Quality value at which the linear weight reaches 1.
     */
    private static final double MAX_QUALITY = 60.0;

    public SequenceLogoGraph(boolean isAminoAcid, boolean qualities, final boolean countBySequence) {
        this.countBySequence = countBySequence;
        options = new LogoOptions(qualities, countBySequence);
        // Any option change clears cached columns, so the next draw recomputes them with the new
        // weighting.
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                invalidateCache();
            }
        });

        this.isAminoAcid = isAminoAcid;
        if (isAminoAcid) {
            // computeColumn indexes residueCounts by State.getIndex and reads canonicalStates at
            // the same positions, so the two orders are treated as matching.
            canonicalStates = AminoAcids.getCanonicalStates().toArray(new State[AminoAcids.getCanonicalStates().size()]);
            maxBits = Math.log(20) / LOG_2;
        } else {
            canonicalStates = Nucleotides.getCanonicalStates().toArray(new State[Nucleotides.getCanonicalStates().size()]);
            maxBits = 2f;
        }
        residueCounts = new double[canonicalStates.length];
        // map each ASCII character to the canonical states it stands for
        for (char i = 0; i < ASCII_SIZE; i++) {
            State nucleotide;
            if (isAminoAcid) {
                nucleotide = AminoAcids.getState(i);
            } else {
                nucleotide = Nucleotides.getState(i);
            }
            if (nucleotide != null && !nucleotide.isGap()) {
                Set<State> canonicals = nucleotide.getCanonicalStates();
                // A stop codon is spread over the canonical states of X instead of being counted
                // as a state of its own.
                if (AminoAcids.STOP_STATE == nucleotide) {
                    canonicals = AminoAcids.X_STATE.getCanonicalStates();
                }
                int numberOfCanonicals = canonicals.size();
                stateLookup[i] = new State[numberOfCanonicals];
                int index = 0;
                for (State canonicalState : canonicals) {
                    stateLookup[i][index++] = canonicalState;
                }
            } else {
                stateLookup[i] = new State[0];
            }
        }
    }

    public boolean supportsSlidingWindows() {
        return false;
    }

    public String getName() {
        return "Sequence Logo";
    }

    public int getDefaultHeight() {
        return 50;
    }

    public void setResidues(List<CharSequence> residues, List<NucleotideGraph> graphs, boolean abs) {
        this.residues = residues;
        this.graphs = graphs;
        // Alignments over 100000 columns are flagged, so draw renders nothing when zoomed out and
        // background precomputation is skipped.
        this.isLongSequence = residues.get(0).length() > 100000;
        // When counts are used, a column's height is divided by the number of sequences actually
        // counted there rather than by all rows.
        this.useCounts = countBySequence;
        invalidateCache();
    }

    private boolean isRna()
    {
        if(isAminoAcid){
            return false;
        }
        if(!rnaChecked){
            // Samples at most the first 100 rows. RNA is reported only when more than half of them
            // look predominantly RNA, so 6 of 10 qualifies but 5 of 10 does not.
            int numSequencesToCheck = 100;
            int rnaCount = 0;
            int numSequencesConsidered = Math.min(residues.size(), numSequencesToCheck);
            for (int i = 0; i < numSequencesConsidered ; i++) {
                if(SequenceUtilities.isPredominantlyRna(residues.get(i), 100)){
                   rnaCount++;
                }
            }
            rnaDetected = rnaCount > numSequencesConsidered / 2;
            rnaChecked = true;
        }
        return rnaDetected;
    }

    /**
     * Computes one column. It tallies weighted state counts, derives a height fraction from
     * relative entropy and coverage or quality, and returns the counts sorted in descending order
     * with their display letters.
     */
    private ColumnData computeColumn(
            int i, double residueCounts[],
            List<CharSequence> residues, List<NucleotideGraph> graphs,
            State[][] stateLookup, State canonicalStates[],
            double maxBits) {
        ColumnData result = new ColumnData();
        int nStates = canonicalStates.length;

        for (int s = 0; s < nStates; s++) residueCounts[s] = 0.0f;

        int residueCount = 0;
        int nOverall = residues.size();

        double qualitySum = 0;
        double unknownQualitySum = 0;

        // Only sequences whose span covers column i are visited; trimmed positions and the
        // reference sequence are skipped in both loops below.
        int[] indices = endGapsManager.getSequencesCoveringArray(i);
        // In counts mode the denominator becomes the number of sequences visited, so sequences
        // ending before this column do not lower its height; otherwise it is every row.
        if (usesCounts()) {
            nOverall = 0;
        }
        int reference = getSequencePropertyRetriever().getReferenceSequenceIndex();
        for (int j : indices) {
            if (getSequencePropertyRetriever().isTrimmed(j, i) || reference == j) continue;

            if (usesCounts()) {
                nOverall++;
            }
            char c = residues.get(j).charAt(i);

            double weight = 1;  //by default

            if (graphs != null) {
                weight = residueWeight(graphs.get(j), i);
            }

            // A character with several canonical states splits its weight evenly, so a two-state
            // code with weight 1 adds 0.5 to each state. Gaps and unknown characters add only to
            // unknownQualitySum.
            State states[] = stateLookup[c];
            if (states.length == 0) {
                unknownQualitySum += weight;
            } else {
                qualitySum += weight;

                residueCount++;
                double contribution = (1 / ((double)states.length)) * weight;
                for (State s : states) {
                    residueCounts[s.getIndex()] += contribution;
                }
            }
        }

        double ceiling = 1;
        // With quality weighting, the height is capped by the chance that at least one read really
        // shows the most common state: 1 minus the product of (1 − share × weight). Two reads of
        // that state with weight 0.5 each give 1 − 0.5 × 0.5 = 0.75.
        if (graphs != null) {

            int maxIndex = 0;
            for (int s = 1; s < nStates; s++) {
                if (residueCounts[s] > residueCounts[maxIndex]) maxIndex = s;
            }

            double invProduct = 1.0;
            State major = canonicalStates[maxIndex];

            for (int j : indices) {
                if (getSequencePropertyRetriever().isTrimmed(j, i) || reference == j) continue;

                char c = residues.get(j).charAt(i);
                State states[] = stateLookup[c];

                double contribution = (1 / ((double)states.length));
                for (State s : states) {
                    if (s == major) {
                        invProduct *= 1 - contribution * residueWeight(graphs.get(j), i);
                    }
                }
            }

            ceiling = 1 - invProduct;
        }

        // Four equal nucleotide counts give entropy 2 and a value of 0; a single nucleotide
        // present gives entropy 0 and a value of 1.
        double relativeEntropy = (maxBits - entropy(residueCounts)) / maxBits;
        relativeEntropy *= ceiling;

        // The height is scaled by how much of the column holds real residues. With relative
        // entropy 1, 3 residues among 4 counted sequences give 0.75. A column with no counted
        // sequences gets height 0.
        double fraction;
        if (nOverall == 0) {
            fraction = 0;
        } else if (options.isUseQuality()) {
            // Quality-weighted share: the weight of recognised residues over all weight, including
            // gaps and unknown characters.
            double themTotalDudsInnit = qualitySum + unknownQualitySum;
            if (themTotalDudsInnit == 0) {
                fraction = 1;  //no quality data was entered at all.  show all the data
            } else {
                fraction = relativeEntropy * qualitySum / themTotalDudsInnit;
            }
        } else {
            fraction = relativeEntropy * (double)residueCount / (double)nOverall;
        }

        double values[] = new double[nStates];
        char letters[] = new char[nStates];

        int q = 0;

        // insertion sort, largest values first
        for (int s = 0; s < nStates; s++) {
            double value = residueCounts[s];
            int r;
            for (r = q; r >= 1; r--) {
                // Stopping on >= keeps equal counts in canonical order.
                if (values[r - 1] >= value) break;

                values[r] = values[r - 1];
                letters[r] = letters[r - 1];
            }

            values[r] = value;
            char aChar = canonicalStates[s].getCode().charAt(0);
            //if RNA, display U rather than T.
            if(aChar == 'T' && isRna()){
                aChar = 'U';
            }
            letters[r] = aChar;
            q++;
        }

        result.values = values;
        result.letters = letters;
        result.weight = fraction;

        return result;
    }

    /**
     * Converts the base quality at column i into a weight from 0 to 1. Linear weighting caps
     * quality at MAX_QUALITY, so 30 gives 0.5 and 90 gives 1. A missing or negative quality gives
     * weight 0.
     */
    private double residueWeight(NucleotideGraph graph, int i){
        double quality = 0;
        if (graph.hasSequenceQualities()) {
            quality = graph.getSequenceQuality(i);
        }
        if (quality < 0) {
            quality = 0;
        }

        double weight;
        if (options.isLinearQuality()) {
            weight = Math.min(quality, MAX_QUALITY) / MAX_QUALITY;
        } else {
            weight = 1 - Math.pow(10, quality / -10);
        }
        return weight;
    }

    /**
     * Cached result for one column: values and letters in descending count order, plus weight, the
     * fraction of the plot height the column fills.
     */
    private static class ColumnData {
        double[] values;
        char[] letters;
        double weight;
    }

    private ColumnData[] cache = null;
    /**
     * One entry per aligned 100-column block, holding the sum of its column weights, or UNCACHED
     * (−1) until computed.
     */
    private double[] blockCache = null;
    private int cachedLength = -1;
    /**
     * Set once any column has been computed since the last clear, so invalidateCache empties the
     * arrays only when they hold data.
     */
    private boolean cacheDirty = false;
    private static final int CACHE_BLOCK_SIZE = 100;
    private static final double UNCACHED = -1.0;
    private LogoOptions options;

    /**
     * Runs on new residues and on option changes. An alignment longer than the cache drops both
     * arrays; otherwise the existing arrays are emptied in place.
     */
    private void invalidateCache() {
        if (residues == null) {
            return;
        }
         rnaChecked = false;
        if (residues.get(0).length() > cachedLength) {
            cache = null;
            blockCache = null;
            cachedLength = -1;
        }
        if (cache == null || !cacheDirty) return;

        cacheDirty = false;
        Arrays.fill(cache, null);
        // set all block values to -1 = uncached
        Arrays.fill(blockCache, UNCACHED);
    }

    /**
     * Reallocates when the alignment has outgrown the cache, and refreshes the end-gaps manager.
     * columnData and averageValue call it before any cache access.
     */
    private void ensureCache() {
        int len = residues.get(0).length();

        if (len > cachedLength) {
            cache = null;
            blockCache = null;
            cachedLength = -1;
        }
        if (cache == null) {
            // Slack of 1000 columns: an alignment of length 500 gets 1500 column slots and 15
            // blocks.
            cachedLength = len + 1000;
            cache = new ColumnData[cachedLength];
            // the block cache holds one entry per CACHE_BLOCK_SIZE columns
            blockCache = new double[cachedLength / CACHE_BLOCK_SIZE];
            Arrays.fill(blockCache, UNCACHED);
            cacheDirty = false;
        }

        endGapsManager = getSequencePropertyRetriever().getEndGapsManager();
    }

    private ColumnData columnData(int i) {
        ensureCache();

        // The quality graphs are passed only when quality weighting is on; otherwise every residue
        // gets weight 1.
        if (cache[i] == null) {
            cache[i] = computeColumn(
                    i, residueCounts,
                    residues, options.isUseQuality() ? graphs : null,
                    stateLookup, canonicalStates,
                    maxBits
            );
            cacheDirty = true;
        }
        return cache[i];
    }

    /**
     * Mean of column weights over an inclusive range. With useBlocks, each column that starts an
     * aligned block lying wholly inside the range uses that block's sum. For 50..260, columns
     * 50–99 and 200–260 are read one at a time, and 100–199 come from one block.
     */
    double averageValue(int start, int end, boolean useBlocks) {
        assert start <= end;
        ensureCache();
        double average = 0;
        // start and end both inclusive
        for (int i = start; i <= end; i++) {
            if (useBlocks && (i % CACHE_BLOCK_SIZE) == 0 && (i+CACHE_BLOCK_SIZE-1) <= end ) {
                // block caching, block size is CACHE_BLOCK_SIZE long
                // calculate average for bigger chunks from sub caches when possible,
                // skip used values
                int blockIdx = i / CACHE_BLOCK_SIZE;

                if (blockCache[blockIdx] == UNCACHED) {
                    // calculate average for this block
                    blockCache[blockIdx] = averageValue(i, i+CACHE_BLOCK_SIZE-1, false) * CACHE_BLOCK_SIZE;
                }
                average += blockCache[blockIdx];
                // jump to next "blockidx", -1 because i++ is ending each for iteration
                i += CACHE_BLOCK_SIZE-1;
            } else {
                ColumnData columnData = columnData(i);
                average += columnData.weight;
            }
        }
        return average / (end - start + 1);
    }

    public boolean hasValues() {
        return true;
    }

    public Double getValue(int base) {
        // scaled so that the max value is 2
        return averageValue(base, base, false) * 2;
    }

    double getValueCached(int base) {
        // Uses block sums, so wide ranges reuse work across calls.
        return averageValue(base, base, true);
    }

    /**
     * A range of columns, or any zoom below 1, is drawn as one black bar of the averaged height. A
     * single column at zoom 1 or more is drawn as stacked letters above zoom 3, and as coloured
     * rectangles otherwise.
     */
    public void draw(GeneiousGraphics2D g2d, int start, int end, int startX, int startY, int endX, int endY, double scale, int orientation, int direction, int selectedIndex, int selectedIndexDirection) {
        g2d.setFont(LABEL_FONT);

        if (isLongSequence && scale < 1) {
            //drawing a very long sequence when scaled out is too expensive
            //and not useful anyway
            return;
        }

        assert end >= start;
        ColumnData columnData = null;


        assert end >= start;
        double bits;
        // for greater than 1 base length "windows"
        if (end - start + 1 > 1) {
            // average all values across interval
            bits = averageValue(start, end, true);
        } else {
            // use single column data for one base length interval
            columnData = columnData(start);
            bits = columnData.weight;
        }

        int plotHeight = (endY - startY + 1);
        // With a plot height of 50 and a weight of 0.6, the column is 30 pixels tall and its top
        // sits 20 pixels below startY.
        int columnHeight = (int)(plotHeight * bits);

        int columnWidth = endX - startX + 1;

        double runningTotal = 0;

        int columnTop = startY + (plotHeight - columnHeight);
        int currentY = columnTop;
        int lastY = currentY;

        if (scale < 1 || start < end) {
            //draw whole column as solid block

            g2d.setColor(Color.BLACK);
            g2d.fillRect(startX, lastY, columnWidth, endY - lastY + 1);
            return;
        }

        int numLetters = columnData.values.length;
        double total = 0;
        for (int i = 0; i < numLetters; i++) {
            total += columnData.values[i];
        }

        // Letters use foreground colours when the scheme gives a sample residue a foreground
        // colour that is neither black nor white; otherwise they use background colours.
        Color averageColour = getCurrentForegroundColorFor(isAminoAcid ? 'R' : 'A');
        boolean colorAsFg = averageColour != null && !averageColour.equals(Color.BLACK) && !averageColour.equals(Color.WHITE);

        for (int i = 0; i < numLetters; i++) {
            char aChar = columnData.letters[i];
            String letter = "" + aChar;
            runningTotal += columnData.values[i];

            // Each slice ends at the rounded cumulative share of the column, so rounding does not
            // build up and the last slice ends exactly at the column's base.
            currentY = columnTop + (int)Math.round((runningTotal * columnHeight) / total);
            int height = currentY - lastY;

            Color color = null;
            if(colorAsFg){
                color = getCurrentForegroundColorFor(aChar);
            } else {
                color = getCurrentBackgroundColorFor(aChar);
            }
            if (color == null) color = Color.BLACK;
            if (scale > 3) {
                if (height > 0) {  //force it as cumulative rounding can erronously make it negative.
                    g2d.setColor(color);
                    g2d.drawStringWithinBounds(letter, startX, lastY, columnWidth, height, false);
                }
            } else {
                g2d.setColor(color);
                g2d.fillRect(startX, lastY, columnWidth, height);
            }

            lastY = currentY;
        }
    }

    private boolean usesCounts() {
        return useCounts;
    }

    @Override
    public int getApproximateCalculationWorkRequiredPerResidue() {
        //rough estimate only
        long result = residues.size() * 2;
        if (usesCounts()) {
            result *= (long)residues.get(0).length();
        }
        if (result > Integer.MAX_VALUE) result = Integer.MAX_VALUE;
        return (int)result;
    }

    /**
     * Computes every column in order and, after each 100th, the sum for the block just finished.
     * It returns early for long or empty alignments, or when the listener asks to stop.
     */
    public void performBackgroundCalculations(ProgressListener progressListener) {
        int len = residues.get(0).length();
        if (isLongSequence) return;  //we don't need to pre-calculate for these
        if (len == 0) return;

        double progress = 0;
        double increment = 1.0 / (double)len;

        for (int i = 0; i < len; i += 1) {
            columnData(i);

            progress += increment;
            if (i % BLOCK_SIZE == BLOCK_SIZE - 1) {
                averageValue(i - BLOCK_SIZE + 1, i, true);
            }
            if (progressListener.setProgress(progress)) return;
        }
    }

    /**
     * Shannon entropy in bits of the normalised counts; zero counts are skipped because they add
     * nothing and log(0) is undefined.
     */
    private static double entropy(double values[]) {
        double total = 0;
        for (double v : values) total += v;

        double result = 0;
        for (double v : values) {
            if (v == 0) continue;

            double p = v / total;
            result -= p * Math.log(p) / LOG_2;
        }

        return result;
    }

    public int getScaleBarWidth() {
        return 17;
    }

    /**
     * Draws a tick at fraction t down the bar (0 at the top, 1 at the bottom) and centres its
     * label on the tick, clamped so the text stays between startY and endY.
     */
    private static void drawScaleLabel(GeneiousGraphics2D g2d, String label, double t,
                                       int startY, int labelDistance, int endY) {
        int length = endY - startY + 1;
        int textHeight = length >= 12 ? 6 : 5;
        int y = (int)(startY + (length - 1) * t);
        g2d.setColor(Color.BLACK);
        g2d.drawLine(labelDistance, y, labelDistance - 3, y);
        y -= textHeight / 2;
        if (y < startY) {
            y = startY;
        }
        if (y > endY - textHeight) {
            y = endY - textHeight;
        }
        g2d.setColor(Color.GRAY);
        g2d.drawStringWithinBounds(label, labelDistance - 10, y, 6, textHeight, false);
    }

    public void drawScaleBar(GeneiousGraphics2D g2d, int startX, int startY, int labelDistance, int endY) {
        int middleY = (startY + endY) / 2;
        g2d.setColor(Color.BLACK);
        g2d.drawLine(labelDistance - 1, startY, labelDistance - 1, endY);

        int length = endY - startY + 1;
        if (isAminoAcid) {
            // Scale ranges from 0 to 4 so have the labels correspond
            drawScaleLabel(g2d, "4", 0.074, startY, labelDistance, endY);
            // Middle labels are drawn only when the bar is taller than 20 pixels.
            if (length > 20) {
                drawScaleLabel(g2d, "2", 0.537, startY, labelDistance, endY);
            }
            drawScaleLabel(g2d, "0", 1, startY, labelDistance, endY);
        } else {   
            // Scale ranges from 0 to 2 so have the labels correspond
            drawScaleLabel(g2d, "2", 0, startY, labelDistance, endY);
            if (length > 20) {
                drawScaleLabel(g2d, "1", 0.5, startY, labelDistance, endY);
            }
            drawScaleLabel(g2d, "0", 1, startY, labelDistance, endY);
        }

        // The "Bits" label box is at most 24 pixels tall and a quarter as wide, centred vertically
        // on the bar.
        int textHeight = Math.min(length, 24);
        int textWidth = textHeight / 4;
        g2d.setColor(Color.GRAY);
        g2d.drawStringWithinBounds("Bits", startX, middleY - textHeight / 2 + 1, textWidth,
                textHeight, true);
    }

    public SequenceGraph.Location getDefaultLocation() {
        return SequenceGraph.Location.ABOVE_RESIDUES;
    }

    /**
     * The quality checkbox exists only when qualities are available; without it, isUseQuality
     * returns false.
     */
    public static class LogoOptions extends Options {
        public BooleanOption useQualityOption;
        public LogoOptions(boolean useQuality, boolean countBySequence) {
            super(LogoOptions.class);

            if (useQuality) {
                useQualityOption = addBooleanOption("useQuality", "Weight by quality", true);
                useQualityOption.setDescription("Weight by quality information from the chromatograms");
            }
        }

        public boolean isUseQuality()
        {
            return useQualityOption != null && useQualityOption.getValue();
        }

        public boolean isLinearQuality() {
            return true;
        }
    }

    public LogoOptions getLogoOptions() {
        return options;
    }

    public Options getOptions() {
        return options;
    }

    public boolean getDefaultVisibility() {
        return false;
    }

    public String getDescription() {
        return "<html>Shows a <a href=\"http://en.wikipedia.org/wiki/Sequence_logo\">sequence logo</a> for the alignment</html>";
    }
}

/*
 * Builds a sequence-logo graph for an alignment. For each position it counts the residues of the
 * covering sequences, optionally weighted by chromatogram quality, into a frequency stack and an
 * information-content height. Columns are cached in one of two ways. Ordinary alignments use an
 * array indexed by position. Alignments over 100,000 residues use a bounded insertion-ordered map.
 * Sums over aligned 100-column blocks speed up averages across wide ranges. setResidues must run
 * before drawing or background work, and option changes or new residues clear the caches through
 * resetCache.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class SequenceLogoGraph extends SequenceGraph {
    private List<CharSequence> sequences;
    private List<NucleotideGraph> graphs;
    private boolean useContig;

    private static final int ALPHABET_SIZE = 128;

    /**
     * Largest possible entropy in bits for the alphabet; a column's height is the drop from this
     * value.
     */
    private double maxEntropy;
    //these give info on the states the nucleotides can take. X (unknown states) have more than 1 state
    private State[] residueStates;//TODO: these aren't alphabet specific. Should use appropriate canonical states based on alphabet. Then we can use isProtein to determine colour stuff
    private boolean protein;
    private EndGapsManager endGapsManager;
    /**
     * Set in setResidues from the first sequence's length. It switches columns to the bounded map
     * cache, skips background precomputation and lets deep columns become a placeholder.
     */
    private boolean longSequences = false;//over 100kb

    private static final Font LOGO_FONT = new Font("serif", Font.PLAIN, 12);
    /**
     * Per-state accumulator that every computeColumn call reuses, sized to the canonical state
     * count, so two column computations must not overlap.
     */
    private double[] scratch;

    //maps nucleotide codes to the corresponding states. ie 'A' -> [A], 'N' -> [C,G,A,T] etc
    private State[][] charStates = new State[ALPHABET_SIZE][];
    private static final double LOG_2 = Math.log(2);
    /**
     * isRna keeps its answer here until resetCache clears rnaChecked.
     */
    private boolean rnaChecked = false;
    private boolean rnaResult = false;
    private boolean contig;
    private static final int SAMPLE_SIZE = 100;

    /**
     * The listener drops cached columns on any option change, since quality weighting alters every
     * column's values.
     */
    public SequenceLogoGraph(boolean isProtein, boolean isChromatogram, boolean isContig) {
        this.contig = isContig;
        options = new LogoOptions(isChromatogram, isContig);
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                resetCache();
            }
        });

        //remember whether this is a protein alignment
        this.protein = isProtein;
        if (isProtein) {
        	//the canonical amino acid states
            residueStates = AminoAcids.getCanonicalStates().toArray(new State[AminoAcids.getCanonicalStates().size()]);
            // log2(20) ≈ 4.32 bits is the entropy of 20 equally likely amino acids; four
            // nucleotides give log2(4) = 2.
            maxEntropy = Math.log(20) / LOG_2;
        } else {
        	//the canonical nucleotide states
            residueStates = Nucleotides.getCanonicalStates().toArray(new State[Nucleotides.getCanonicalStates().size()]);
            maxEntropy = 2;
        }
        scratch = new double[residueStates.length];
        //create arrays of states, forEach char seq
        for (char c = 0; c < ALPHABET_SIZE; c++) {
        	Object state;
        	if(isProtein) {
        		state = AminoAcids.getState(c);
        	}
        	else {
        		state = Nucleotides.getState(c);
        	}
            if (state == null || ((State) state).isGap()) {
            	//no state for code or the state is a gap. Make it empty array (used to record quality weight)
            	charStates[c] = new State[0];
            } else {
                //TODO: we're interested in canonical states here?
                Set set = ((State) state).getCanonicalStates();
                // A stop code is spread over the canonical states of X instead of its own set.
                if(AminoAcids.STOP_STATE == state){
                	set = AminoAcids.X_STATE.getCanonicalStates();// TODO: why is this?
                }
                int charStatesLength = set.size();
                charStates[c] = new State[charStatesLength];
                int i = 0;
                for (Object state1 : set) {
                    charStates[c][i++] = (State) state1;
                }

            }
        }
    }

    @Override
    public boolean supportsSlidingWindows() {
        return false;
    }

    public String getName() {
        return "Sequence Logo";
    }



    public int getDefaultHeight() {
        return 50;
    }

    /**
     * The first sequence's length is taken as the alignment length throughout, so the list must
     * hold at least one sequence. resetCache runs last so that the caches match the new data.
     */
    public void setResidues(List<CharSequence> residues, List<NucleotideGraph> nucleotideGraphs, boolean ignoreEndGaps) {
        this.sequences = residues;
        this.graphs = nucleotideGraphs;
        longSequences = residues.get(0).length() > 100000;
        this.useContig = contig;
        resetCache();
    }

    /**
     * Samples at most the first 100 sequences and caches a majority vote; protein graphs never
     * count as RNA.
     */
    private boolean isRna() {
        if (protein) {
            return false;
        }
        if (!rnaChecked) {
            rnaChecked = true;
            int rnaCount = 0;
            int length = Math.min(sequences.size(), SAMPLE_SIZE);
            for (int i = 0; i < length; i++) {
                if (SequenceUtilities.isPredominantlyRna(sequences.get(i), 100)) {
                    rnaCount++;
                }
            }
            // A strict majority is needed: 51 of 100 sampled sequences, or 2 of 3.
            rnaResult = rnaCount > length / 2;
        }
        return rnaResult;
    }

    /**
     * Placeholder returned for long alignments whose coverage exceeds 1000: a single '?' at half
     * height.
     */
    private static Column EMPTY_COLUMN = new Column();
    static {
        EMPTY_COLUMN.heights = new double[]{1};
        EMPTY_COLUMN.total = 0.5;
        EMPTY_COLUMN.symbols = new char[]{'?'};
    }

    private static final double MAX_QUALITY = 60;

    /**
     * Accumulates per-state weights from every covering, untrimmed, non-reference sequence. It
     * turns them into an entropy-based height, scales that by the share of non-gap residues, and
     * sorts the states by weight for drawing.
     */
    private Column computeColumn(int pos, double[] scratch, List<CharSequence> sequences, List<NucleotideGraph> graphs, State[][] charStates, State[] residueStates, double maxEntropy) {
        // Zero out the scratch buffer
        Column column = new Column();
        int length = residueStates.length;
        for (int i = 0; i < length; i++) {
            scratch[i] = 0.0;
        }
        int actualChars = 0;
        int count = sequences.size();
        double qCount = 0;
        double qActualChars = 0;

        // Very deep long alignments skip counting entirely and return the shared placeholder.
        if (longSequences) {
            if (endGapsManager == null) {
                endGapsManager = getSequencePropertyRetriever().getEndGapsManager();
            }
            SequenceListSummary summary = getSequencePropertyRetriever().getSequenceListSummary();
            if (summary != null) {
                SequenceListSummary.Coverage coverage =
                        summary.getCoverage(endGapsManager.getSamePotentialSequencesLowerBound(pos), endGapsManager.getSamePotentialSequencesUpperBoundExclusive(pos));
                if (coverage.getMaximumCoverage() > 1000) {
                    return EMPTY_COLUMN;
                }
            }
        }

        // Only sequences covering pos are visited; endGapsManager must already be set, either by
        // ensureCache or by the branch above.
        int[] covering = endGapsManager.getSequencesCoveringArray(pos);
        // In contig mode the denominator counts only the sequences visited below, not the whole
        // list.
        if(isUseContig()) {
            count = 0;
        }

        // TODO: apply this to websequences/blasts/etc
        int referenceIndex = getSequencePropertyRetriever().getReferenceSequenceIndex();

        for (Integer index : covering) {
            int i = index;
            // Trimmed residues and the reference sequence add nothing to counts or weights.
            if (!getSequencePropertyRetriever().isTrimmed(i, pos) && referenceIndex != i) {

                if(isUseContig()) {
                    count++;
                }

                char c = sequences.get(i).charAt(pos);
                double quality = 1;
                if(graphs != null) {
                    quality = qualityWeight(graphs.get(i), pos);
                }

                State[] states = charStates[c];
                // Gaps and unrecognised characters add only to the gap weight, which lowers the
                // column total but not the residue mix.
                if (states.length == 0) {
                    qCount += quality;
                } else {
                    qActualChars += quality;
                    actualChars++;
                    // An ambiguous code splits its weight: 'N' with four canonical states adds
                    // 0.25 × quality to each state.
                    double weight = 1.0 / states.length * quality;
                    for (State state : states) {
                        scratch[state.getIndex()] += weight;
                    }
                }
            }
        }

        double uncertainty = 1.0;
        // With quality data, the height is also scaled by the chance that at least one read of the
        // majority residue is correct.
        if(graphs != null) {

            // get majority Nt
            int majorityNtIndex = 0;
            for (int i = 1; i < length; i++) {
                if (scratch[i] > scratch[majorityNtIndex]) {
                    majorityNtIndex = i;
                }
            }
            double confidence = 1.0;
            State majorityNt = residueStates[majorityNtIndex];
            for (Integer index : covering) {
                int i = index;
                if (!getSequencePropertyRetriever().isTrimmed(i, pos) && referenceIndex != i) {
                    State[] states = charStates[sequences.get(i).charAt(pos)];
                    double weight = 1.0 / states.length;

                    for(State s: states) {
                        if (s == majorityNt) {
                            // Chance of misreading the current nucleotide and this sequence is majority
                            confidence *= 1.0 - (weight * qualityWeight(graphs.get(i), pos));
                        }
                    }
                }
            }
            // Example: two reads of the majority base, each with weight 1 and quality 0.5, give
            // confidence 0.25 and uncertainty 0.75.
            uncertainty = 1.0 - confidence;
        }


        double entropy = entropy(scratch);
        // Example: for nucleotides, two equally common bases give entropy 1, so height = (2 − 1) /
        // 2 × uncertainty = 0.5 × uncertainty.
        double height = (maxEntropy - entropy) / maxEntropy * uncertainty;
        double total;

        // total scales the height by the non-gap share: 8 residues among 10 counted sequences give
        // height × 0.8. With no counted sequences the column total is 0.
        if (count == 0) {
            total = 0.0;
        } else if(options.isWeightedByQuality()) {
            double qCountTotal = qCount + qActualChars;

            if(qCountTotal == 0) {
                // When every weight is zero the fraction would be 0/0, so the total is set to 1.
                total = 1;
            } else {
                total = height * qActualChars / qCountTotal;
            }
        } else {
            total = height * actualChars / count;
        }
        //sort the heights
        int i = 0;
        double[] heights = new double[length];
        char[] symbols = new char[length];
        column.heights = heights;
        column.symbols = symbols;
        // Insertion sort into descending order of weight that moves the symbols with their
        // heights, so the most common residue comes first and is drawn at the top.
        for (int j = 0; j < length; j++) {
            double value = scratch[j];
            int k = i;
            while (k >= 1 && heights[k - 1] < value) {
                heights[k] = heights[k - 1];
                symbols[k] = symbols[k - 1];
                k--;
            }
            heights[k] = value;
            //sort the co-responding symbol/residues as well
            char symbol = residueStates[j].getCode().charAt(0);
            // 'T' is shown as 'U' when the sampled sequences look like RNA.
            if(symbol == 'T' && isRna()) {
                symbol = 'U';
            }
            symbols[k] = symbol;
            i++;
        }

        column.total = total;
        return column;
    }

    /**
     * Maps a Phred-style quality to a weight in [0, 1]; a missing graph or missing qualities give
     * 0. In linear mode quality 30 gives 0.5, and anything from 60 up gives 1. Otherwise the
     * weight is 1 − 10^(−q/10), so q = 20 gives 0.99.
     */
    private double qualityWeight(NucleotideGraph graph, int pos) {
        double nucleotideQuality = graph == null || !graph.hasSequenceQualities() ? 0 : graph.getSequenceQuality(pos);
        if(nucleotideQuality < 0) {
            nucleotideQuality = 0;
        }
        double quality;

        if (options.isLinearQualityWeight()) {
            double clippedQuality = Math.min(nucleotideQuality, MAX_QUALITY);
            quality = clippedQuality / MAX_QUALITY;
        } else {
            quality = 1 - Math.pow(10, nucleotideQuality / -10.0);
        }

        return quality;
    }

    /**
     * Cached result for one position. It holds the state weights sorted in descending order with
     * their matching symbols, and total, the column height as a fraction of the graph height.
     */
    private static class Column {
        double[] heights;
        char[] symbols;
        double total;
    }

    /**
     * Array cache indexed by position, used when sequences are not long; columnMap takes its place
     * for long ones. blockCache holds each aligned 100-column block's summed totals, or UNCACHED.
     */
    private Column[] columnCache = null;
    private Map<Integer, Column> columnMap = null;
    private double[] blockCache = null;
    private int cacheLength = -1;
    /**
     * Becomes true once a column is stored in the array, so resetCache only wipes the arrays when
     * something was written.
     */
    private boolean cacheDirty = false;
    private static final int BLOCK_SIZE = 100;
    private static final double UNCACHED = -1;

    /**
     * Called from setResidues and on option changes. It clears the RNA verdict, the column map and
     * the end gaps manager, and empties or drops the array caches.
     */
    private void resetCache() {
        if (sequences == null) {
            return;
        }
        rnaChecked = false;
        // An alignment longer than the cache can hold forces a fresh allocation on the next
        // ensureCache call.
        if (sequences.get(0).length() > cacheLength) {
            columnCache = null;
            blockCache = null;
            cacheLength = -1;
        }
        if (columnCache != null && cacheDirty) {
            cacheDirty = false;
            Arrays.fill(columnCache, null);
            Arrays.fill(blockCache, UNCACHED);
        }

        columnMap = null;
        endGapsManager = null;
    }

    /**
     * Allocates the array and block caches with 1000 spare positions, so small growth in length
     * does not force a new allocation. It refetches endGapsManager before any column is computed.
     */
    private void ensureCache() {
        // TODO: Threadsafe - there are similar issues with other graphs
        int length = sequences.get(0).length();
        // this probably always false because callers to this are swing
        if (length > cacheLength) {
            columnCache = null;
            blockCache = null;
            cacheLength = -1;
        }
        if (columnCache == null) {
        	/*Columns are thin and have heights and symbols stored. makes sense to be one big array
        	 * 
        	 * Each columnCache index corresponds to a base position*/
            cacheLength = length + 1000;
            columnCache = new Column[cacheLength];
            //limit number of blocks cached- to be an average height for this constant set size.
            blockCache = new double[cacheLength / BLOCK_SIZE];
            Arrays.fill(blockCache, UNCACHED);
            cacheDirty = false;
        }
        endGapsManager = getSequencePropertyRetriever().getEndGapsManager();
    }

    /**
     * Returns a column, computing it once per position and caching it, in the map for long
     * alignments and in the array otherwise.
     */
    private Column getColumn(int pos) {
        if (longSequences) {
            if (columnMap == null) {
                columnMap = new LinkedHashMap<Integer, Column>();
            }
            Column col = columnMap.get(pos);
            if (col == null) {
                col = createColumn(pos);
                columnMap.put(pos, col);
                // At 10,000 entries the earliest inserted position is evicted, since LinkedHashMap
                // iterates in insertion order.
                if (columnMap.size() == 10000) {
                    Iterator it = columnMap.keySet().iterator();
                    it.next();
                    it.remove();
                }
            }
            return col;
        }
        
        ensureCache();
        if (columnCache[pos] == null) {
            columnCache[pos] = createColumn(pos);
            cacheDirty = true;
        }

        return columnCache[pos];
    }

    private Column createColumn(int pos) {
        return computeColumn(pos, scratch, sequences, options.isWeightedByQuality() ? graphs : null, charStates, residueStates, maxEntropy);
    }

    /**
     * Mean of column totals over start..end inclusive. With useBlocks, each 100-column block that
     * starts on a multiple of 100 and lies wholly inside the range adds its cached sum. Example:
     * 50..349 reads columns 50–99 singly, then blocks 1 and 2, then 300–349 singly, because block
     * 3 would end at 399.
     */
    double averageHeight(int start, int end, boolean useBlocks) {
        assert start <= end;
        ensureCache();
        double sum = 0;
        int effBlockSize = BLOCK_SIZE;
        for (int pos = start; pos <= end; pos++) {
            if (useBlocks && pos % effBlockSize == 0 && (pos + effBlockSize - 1 <= end)) {
                int block = pos / effBlockSize;
                if (blockCache[block] == UNCACHED) {
                    double average = averageHeight(pos, pos + effBlockSize - 1, false);
                    // Stored as a sum rather than an average, so it can be added straight into
                    // sum.
                    blockCache[block] = average * effBlockSize;
                }
                sum += blockCache[block];
                pos += effBlockSize - 1;
            } else {
                sum += getColumn(pos).total;
            }
        }
        return sum / (end - start + 1);
    }

    public boolean hasValues() {
        return true;
    }

    public Double getValue(int position) {
        // The single-column height is doubled, which places nucleotide columns on their 0–2 bit
        // scale.
        return averageHeight(position, position, false) * 2;
    }

    double heightAt(int position) {
        return averageHeight(position, position, true);
    }

    public void draw(GeneiousGraphics2D graphics, int startResidue,
                     int finishResidue, int x1, int y1, int x2, int y2,
                     double averageResidueWidth, int previousSectionWidth, int nextSectionWidth, int previousSectionResidueCount, int nextSectionResidueCount) {
        graphics.setFont(LOGO_FONT);
        // Long alignments draw nothing when residues are under 4 pixels wide.
        if(longSequences && averageResidueWidth < 4) {
            return;
        }
        assert finishResidue >= startResidue;
        Column column = null;
        assert finishResidue >= startResidue;

        double height;

        // A range uses the block-cached average; a single residue needs its full column for the
        // letter stack.
        if (finishResidue - startResidue + 1 > 1) {
            height = averageHeight(startResidue, finishResidue, true);
        } else {
            column = getColumn(startResidue);
            height = column.total;
        }

        // ysize is the vertical height of the 2D section
        int ysize = y2 - y1 + 1;

        // offset is the height of the logo column within the 2D section.
        // The column is drawn so that it ends at the bottom.
        int offset = (int) (ysize * height);

        // the width of a single 2D residue in pixels
        int xsize = x2 - x1 + 1;

        // y is the current y position being filled.
        // We'll use it as the starting point in iterations below.
        y1 += ysize - offset;

        double percentage = 0.0;
        int lastY = y1;

        // Special conditions under which we draw the histogram:
        if (averageResidueWidth < 1.0 || startResidue != finishResidue) {
            // When zoomed out or spanning several residues, the height is drawn as one black bar.
            graphics.setColor(Color.BLACK);
            graphics.fillRect(x1, lastY, xsize, y2 - lastY + 1);

        } else {

            //the number of symbols
            int length = column.heights.length;
            // Letters share the offset in proportion to heights[i] / sum, so the stack fills the
            // bar whatever the scale of the weights.
            double sum = 0;
            for (int i = 0; i < length; i++) {
                sum += column.heights[i];
            }

            // If a foreground colour has been set and is not the default (a particular amino acid!)
            boolean fillByForeground = false;
            // A foreground colour for a sample residue that is neither black nor white means
            // symbols take foreground colours; otherwise they take background colours.
            Color debugForegroundCol = getCurrentForegroundColorFor(protein ? 'R' : 'A');

            if (debugForegroundCol != null && !debugForegroundCol.equals(Color.BLACK) && !debugForegroundCol.equals(Color.WHITE)) {
                fillByForeground = true;
            }

            //here we draw chars scaled by column height from top to bottom
            for (int i = 0; i < length; i++) {
                char symbol = column.symbols[i];
                String str = "" + symbol;
                double h = column.heights[i];
                percentage += h;
                // Example: heights {3, 1} with offset 20 put the first letter's bottom at y1 + 15
                // and the second's at y1 + 20.
                int y = y1 + (int) Math.round(percentage * offset / sum);

                int residueHeight = y - lastY;

                Color color = fillByForeground ? getCurrentForegroundColorFor(symbol) :
                        getCurrentBackgroundColorFor(symbol);

                if (color == null) {
                    color = Color.BLACK;
                }

                // Draw letters when residues are wider than 3 pixels, otherwise plain bars.
                if (averageResidueWidth > 3.0) {
                    if (residueHeight > 0) {
                        graphics.setColor(color);
                        graphics.drawStringWithinBounds(str, x1, lastY, xsize, residueHeight, false);
                    }
                } else {
                    graphics.setColor(color);

                    graphics.fillRect(x1, lastY, xsize, residueHeight);
                }
                lastY = y;
            }
        }
    }

    private boolean isUseContig() {
        return useContig;
    }

    /**
     * Estimates two units per sequence; in contig mode this is multiplied by the alignment length
     * and capped at Integer.MAX_VALUE before the narrowing cast.
     */
    public int getApproximateCalculationWorkRequiredPerResidue() {
        long work = sequences.size() * 2;
        if(isUseContig()) {
            work *= sequences.get(0).length();
        }
        if (work > Integer.MAX_VALUE) {
            work = Integer.MAX_VALUE;
        }
        return (int)work;
    }

    /**
     * Precomputes every column, plus each block sum once its 100th column is done, so later draws
     * hit the caches. Long alignments compute on demand instead, and a true return from monitor
     * stops the loop.
     */
    public void performBackgroundCalculations(ProgressListener monitor) {
        int length = sequences.get(0).length();

        if(longSequences) {
            return;
        }

        if (length == 0) {
            return;
        }
        
        double progress = 0.0;
        double inc = 1.0/length;
        for (int i = 0; i < length; i++) {
            getColumn(i);
            progress += inc;
            if (i % BLOCK_SIZE == BLOCK_SIZE - 1) {
                averageHeight(i - (BLOCK_SIZE - 1), i, true);
            }
            if (monitor.setProgress(progress)) {
                break;
            }
        }
    }

    /**
     * Shannon entropy in bits of the normalised weights; zero entries are skipped. Example: {2, 2,
     * 0, 0} gives p = 0.5 twice and so 1 bit, while an all-zero array gives 0.
     */
    private static double entropy(double[] freq) {
        double count = 0;
        for (double aFreq : freq) {
            count += aFreq;
        }

        double shannon = 0;
        for (double aFreq : freq) {
            if (aFreq != 0) {
                double p = aFreq / count;
                shannon -= p * Math.log(p) / LOG_2;
            }
        }

        return shannon;
    }

    public int getScaleBarWidth() {
        return GuiUtilities.getScaledValue(17);
    }

    /**
     * Draws a tick at the given fraction of the way down, then a gray label centred on it and
     * clamped so it stays between y1 and y2.
     */
    private static void drawScaleLabel(GeneiousGraphics2D g2, String label, double percent, int y1, int x2, int y2) {
        int height = y2 - y1 + 1;
        int labelHeight = GuiUtilities.getScaledValue(height >= 12 ? 6 : 5);
        int labelY = (int) (y1 + ((height - 1) * percent));
        g2.setColor(Color.BLACK);
        g2.drawLine(x2, labelY, x2 - 3, labelY);

        labelY = labelY - labelHeight / 2;
        if (labelY < y1) {
            labelY = y1;
        }
        if (labelY > y2 - labelHeight) {
            labelY = y2 - labelHeight;
        }
        g2.setColor(Color.GRAY);
        int scaledLabelWidth = GuiUtilities.getScaledValue(6);
        int labelX = x2 - scaledLabelWidth - 4;
        g2.drawStringWithinBounds(label, labelX, labelY, scaledLabelWidth, labelHeight, false);
    }

    public void drawScaleBar(GeneiousGraphics2D g2, int x1, int y1, int x2, int y2) {
        int midY = (y1 + y2) / 2;
        g2.setColor(Color.BLACK);
        g2.drawLine(x2 - 1, y1, x2 - 1, y2);

        int height = y2 - y1 + 1;
        // Labels sit at fractions from the top of a scale running from maxEntropy down to 0. For
        // proteins, 4 bits is at 1 − 4/4.32 ≈ 0.074 and 2 bits at 1 − 2/4.32 ≈ 0.537.
        if (protein) {
            drawScaleLabel(g2, "4", 0.074, y1, x2, y2);
            if (height > 20) {
                drawScaleLabel(g2, "2", 0.537, y1, x2, y2);
            }
            drawScaleLabel(g2, "0", 1.0, y1, x2, y2);
        } else {
            drawScaleLabel(g2, "2", 0.0, y1, x2, y2);
            if (height > 20) {
                drawScaleLabel(g2, "1", 0.5, y1, x2, y2);
            }
            drawScaleLabel(g2, "0", 1.0, y1, x2, y2);
        }

        int labelY = midY;
        int labelHeight = GuiUtilities.getScaledValue(Math.min(height, 24));
        int labelX = x1;
        int labelWidth = labelHeight / 4;
        g2.setColor(Color.GRAY);
        // The vertical "Bits" label is centred on midY, its height capped at 24 before scaling.
        g2.drawStringWithinBounds("Bits", labelX, labelY - labelHeight / 2 + 1, labelWidth, labelHeight, true);
    }

    @Override
    public Location getDefaultLocation() {
        return Location.ABOVE_RESIDUES;
    }

    /**
     * Quality weighting is offered only for chromatograms; otherwise useQuality stays null and
     * isWeightedByQuality returns false.
     */
    public static class LogoOptions extends Options {
        public BooleanOption useQuality;

        public LogoOptions(boolean chromatogram, boolean contig) {
            super(LogoOptions.class);
            if (chromatogram) {
                useQuality = addBooleanOption("useQuality", "Weight by quality", true);
                useQuality.setDescription("Weight by quality information from the chromatograms");
            }
        }

        public boolean isWeightedByQuality() {
            return useQuality != null && useQuality.getValue();
        }

        public boolean isLinearQualityWeight() {
            return true;
        }
    }

    private LogoOptions options;
    public LogoOptions getLogoOptions() {
        return options;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public boolean getDefaultVisibility() {
        return false;
    }

    public String getDescription() {
        return "<html>Shows a <a href=\"http://en.wikipedia.org/wiki/Sequence_logo\">sequence logo</a> for the alignment</html>";
    }
}

package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.common.EndGapsManagerFast;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.License;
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
 * Sequence graph that draws a sequence logo for an alignment.
 *
 */
class SequenceLogoGraph extends SequenceGraph {

    private List<CharSequence> sequences;
    private boolean gapsReady = false;
    private List<NucleotideGraph> nucleotideGraphs;
    private boolean coverageMode;

    private double maxBits;
    private State[] canonicalStates;
    private boolean proteins;

    EndGapsManagerFast gapsManager;

    private boolean longSequences = false;

    private static final Font labelFont = new Font("serif", Font.PLAIN, 12);


    private double[] entropyBuffer;
    /**
     * The canonical states for each character.
     * Includes ambiguity codes as well as standard nucleotides.
     */
    private State[][] statesByCharacter = new State[128][];
    private static final double LOG_2 = Math.log(2.0);
    private boolean rnaChecked = false;
    private boolean rnaFlag = false;
    private boolean qualityEnabled;

    public SequenceLogoGraph(boolean proteins, boolean qualityFromPlugin, boolean qualityEnabled) {
        this.qualityEnabled = qualityEnabled;
        this.options = new LogoOptions(qualityFromPlugin, qualityEnabled);
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                resetCache();
            }
        });

        this.proteins = proteins;
        if (proteins) {
            canonicalStates = AminoAcids.getCanonicalStates().toArray(new State[AminoAcids.getCanonicalStates().size()]);
            // For proteins the maximum is log2(20), about 4.32 bits; for nucleotides it is log2(4)
            // = 2.
            maxBits = Math.log(20.0) / LOG_2;
        } else {
            canonicalStates = Nucleotides.getCanonicalStates().toArray(new State[Nucleotides.getCanonicalStates().size()]);
            maxBits = 2.0;
        }

        // A single reusable buffer, so buildColumn must not run concurrently.
        entropyBuffer = new double[canonicalStates.length];
        for (char c = 0; c < 128; c++) {
            State state;
            if (proteins) {
                state = (State) AminoAcids.getState(c);
            } else {
                state = (State) Nucleotides.getState(c);
            }
            // Unknown characters and gaps get an empty array; buildColumn treats that as a gap.
            if (state == null || state.isGap()) {
                statesByCharacter[c] = new State[0];
            } else {
                // Reads the canonical states of an ambiguity code, e.g. a nucleotide code for two
                // bases yields two entries.
                Set canonicalStates = state.getCanonicalStates();
                // The stop state is tallied as if it were X, so it spreads over every amino acid
                // instead of one state.
                if (AminoAcids.STOP_STATE == state) {
                    canonicalStates = AminoAcids.X_STATE.getCanonicalStates();
                }
                int size = canonicalStates.size();
                statesByCharacter[c] = new State[size];
                int i =0;
                for (Object canonicalState : canonicalStates) {
                    State s = (State) canonicalState;
                    statesByCharacter[c][i++] = s;
                }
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

    public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> nucleotideGraphs, boolean residuesChanged) {
        this.sequences = sequences;
        this.nucleotideGraphs = nucleotideGraphs;                                                                                                   
        // Sequences longer than 100000 skip background calculation and are not drawn when zoomed
        // out.
        this.longSequences = sequences.get(0).length() > 100000;
        this.coverageMode = qualityEnabled;
        resetCache();
    }

    private boolean isRna() {
        if (proteins)
            return false;
        if (!rnaChecked) {
            int count = 0;
            int size = sequences.size();
            for (CharSequence sequence : sequences)  {
                if (SequenceUtilities.isPredominantlyRna(sequence, 100))
                    count++;
            }
            // Counts as RNA only when a strict majority of sequences is predominantly RNA.
            rnaFlag = count > size / 2;
            rnaChecked = true;
        }

        return rnaFlag;
    }

    /**
     *
     * @param column The column number (position in the alignment to consider)
     * @param statesBuffer A place into which the weighted state counts will be stored.
     *                     Will be overwritten.  Must be at least as long as <code>residueStates</code>.
     * @param sequences A list of sequences
     * @param nucleotideGraphs A list of sequences' NucleotideGraphs (if quality is to be included)
     * @param statesByCharacter The states for a look-up for each character in the alphabet
     * @param residueStates The total list of states that may be used in an alignment
     * @param maxBits The maximum number of bits per column (2 for nucleotides, about 4.32 for proteins)
     * @return An object describing the column's information content
     */
    private ColumnProfile buildColumn(int column, double[] statesBuffer,
                                      List<CharSequence> sequences, List<NucleotideGraph> nucleotideGraphs,
                                      State[][] statesByCharacter, State[] residueStates, double maxBits) {
        ColumnProfile columnInfo = new ColumnProfile();
        
        final int numStates = residueStates.length;

        for (int s = 0; s < numStates; s++) {
            statesBuffer[s] = 0;
        }

        int numResidues = 0;
        double sumSeqConfidence = 0.0;
        double sumGapConfidence = 0.0;

        // Only sequences the gaps manager reports as covering this column are tallied; gapsManager
        // is built in ensureCache, which every caller runs first.
        int[] considered = gapsManager.getSequencesCoveringArray(column);
        // With coverage the denominator counts only sequences covering this column; otherwise
        // every sequence counts, so end gaps lower the column weight.
        final int numConsidered = useCoverage() ? considered.length : sequences.size();
        for (int seqNum : considered) {
            CharSequence seq = sequences.get(seqNum);
            char c = seq.charAt(column);
            double conf = 1.0;
            if (nucleotideGraphs != null) {
                NucleotideGraph graph = nucleotideGraphs.get(seqNum);
                conf = sequenceConfidence(graph, column);
            }
            // Characters are used as direct indexes into the 128-entry table, so a character code
            // of 128 or above would throw ArrayIndexOutOfBoundsException.
            State[] states = statesByCharacter[c];
            if (states.length == 0) {
                sumGapConfidence += conf;
            } else {
                sumSeqConfidence += conf;
                numResidues++;
                // An ambiguous code spreads its confidence evenly over its canonical states, e.g.
                // a two-state code with confidence 0.9 adds 0.45 to each.
                double weight = (1.0 / (double)states.length) * conf; // Assumes equal distribution of possibilities for ambiguous bases
                for (State state : states) {
                    int index = state.getIndex();
                    statesBuffer[index] += weight;
                }
            }
        }

        double gapWeight = 1.0;

        if (nucleotideGraphs != null) {
            //Note: when using sequence quality to weight bases one should also consider
            // the confidence with which a base is a gap. It is possible to filter out bases with a certain
            //level of quality which will then appear as gaps when they otherwise would not be. This falsely
            // raises the gap count thereby penalizing the weighting
            int stateIndex = 0;
            // Picks the state with the largest weighted count; ties keep the lowest index, and an
            // all-zero column picks index 0.
            for(int i = 1; i < numStates; i++){
                if(statesBuffer[i] > statesBuffer[stateIndex]){
                    stateIndex = i;
                }
            }
            double gapProb = 1;
            State state = residueStates[stateIndex];//this is the best guess base
            // This loop reads every sequence, not only the covering ones, and needs
            // nucleotideGraphs to be index-aligned with sequences.
            for(int i = 0; i < sequences.size(); i++){
                CharSequence seq = sequences.get(i);
                char c = seq.charAt(column);
                State[] states = statesByCharacter[c];//states for this sequence character
                double weight = 1/(double)states.length;
                for(State s : states){
                    if(!(s  == state))//if the state is not the one thought to be the best,
                        continue;     //they are irrelevant
                    NucleotideGraph graph = nucleotideGraphs.get(i);
                    double confidence = sequenceConfidence(graph, column);
                    // gapProb is the product of (1 - weight * confidence) over sequences that may
                    // hold the best state, e.g. two sequences at 0.5 give 0.25, so gapWeight is
                    // 0.75.
                    gapProb *= 1 - weight*confidence;
                }
            }//This calculates the probability at least one sequence had the best guess base
            gapWeight = 1 - gapProb;//this approximates the probability its not a gap (using best guess base)
        }

        // Height is the information content scaled to [0, 1]: 1 for a fully conserved column, 0
        // when the weighted counts are spread evenly over all states.
        double height = gapWeight * ((maxBits - entropy(statesBuffer)) / maxBits);

        double columnWeight;
        if (numConsidered == 0) {
            columnWeight = 0.0;
        } else if (options.useQuality()) {
            double denominator =  (sumSeqConfidence + sumGapConfidence);
            // When every confidence is zero the weight falls back to 1.0, not to height.
            if(denominator == 0){
                columnWeight = 1.0;
            }else{
                columnWeight = height * sumSeqConfidence / denominator;
            }
        } else {
            columnWeight = height * (double) numResidues / (double) numConsidered;
        }

        int v = 0;
        double[] values = new double[numStates];
        char[] chars = new char[numStates];
        columnInfo.values = values;
        columnInfo.characters = chars;
        // insertion sort
        for (int s = 0; s < numStates; s++) {
            double val = statesBuffer[s];
            int i = v;
            while (i >= 1 && values[i - 1] < val) {
                values[i] = values[i - 1];
                chars[i] = chars[i - 1];
                i = i - 1;
            }
            values[i] = val;
            char charForState = residueStates[s].getCode().charAt(0);
            // RNA columns show 'U' in place of 'T'; isRna is computed once and reset by
            // resetCache.
            if (charForState == 'T' && isRna()) {
                charForState = 'U';
            }
            chars[i] = charForState;
            v++;
        }


        columnInfo.weight = columnWeight;
        return columnInfo;
    }

    private static class ColumnProfile {
        //These arrays are index-linked and so should be thought of as a single array of tuples.
        //Both are ordered by size of values
        private double[] values; //The height(bits) each character will take (a character may be repeated)
        private char[] characters; //The character for each height category
        double weight; //The relative thickness of the column in the context of the alignment.
    }

    private ColumnProfile[] columnCache = null;
    private double[] confidenceCache = null;
    private int cacheLength = -1;
    private boolean cacheDirty = false;

    private LogoOptions options;

    private double sequenceConfidence(NucleotideGraph graph, int column){
        double q = 0.0;
        double confidence;
        if(graph.hasSequenceQualities()) q = graph.getSequenceQuality(column);
        if(q < 0.0) q = 0.0;
        if (options.useConfidence()) {
            //Quality values are capped at 60 and scaled to [0, 1].
            confidence = Math.min(q, 60.0) / 60.0;
        } else {
            // The Phred error-probability conversion: quality 20 gives 1 - 0.01 = 0.99.
            confidence = (1.0 - Math.pow(10.0, q / -10.0));
        }
        return confidence;
    }

    /**
     * Clears the cache.
     * <p/>
     * This method does not necessarily clear the entire cache. Aggressive clearing is
     * not required for correctness - the calculated cache is not dependent on former
     * state.
     */
    private void resetCache() {
        if (sequences == null) {
            return;
        }
        gapsReady = false;
        rnaChecked = false;

        // Only a longer alignment drops the arrays; ensureCache then reallocates them.
        if (sequences.get(0).length() > cacheLength) {
            columnCache = null;
            confidenceCache = null;
            cacheLength = -1;
        }
        // Entries are cleared only after some column has been computed since the last clear.
        if (columnCache != null && cacheDirty) {
            cacheDirty = false;
            // This check is to avoid immediate recalculation
            // The entire cache will be recreated if it doesn't exist.
            Arrays.fill(columnCache, null);
            Arrays.fill(confidenceCache, -1.0);
        }
    }

    /**
     * Ensures the cache arrays are created and sufficiently large.
     */
    private void ensureCache() {
        int length = sequences.get(0).length();
        if (length > cacheLength) {
            columnCache = null;
            confidenceCache = null;
            cacheLength = -1;
        }
        if (columnCache == null) {
            // 1000 spare columns allow small growth without reallocating; confidenceCache holds
            // one entry per 100-column block.
            cacheLength = length + 1000;
            columnCache = new ColumnProfile[cacheLength];
            // -1 marks a block average that has not been computed yet.
            confidenceCache = new double[cacheLength / 100];
            Arrays.fill(confidenceCache, -1.0);
            cacheDirty = false;
        }
        if (!gapsReady) {
            gapsReady = true;
            SequenceCharSequence[] sequenceArray = new SequenceCharSequence[sequences.size()];
            for (int i = 0; i < sequenceArray.length; i++) {
                sequenceArray[i] = SequenceCharSequence.valueOf(sequences.get(i));
            }
            // Rebuilt after every reset, since the residues or options may have changed.
            gapsManager = new EndGapsManagerFast(sequenceArray, 256);
        }
    }

    private ColumnProfile getColumn(int n) {
        ensureCache();
        if (columnCache[n] == null) {
            columnCache[n] = buildColumn(n, entropyBuffer, sequences, options.useQuality() ? nucleotideGraphs : null, statesByCharacter, canonicalStates, maxBits);
            cacheDirty = true;
        }

        return columnCache[n];
    }

    /**
     * Calculate an estimate of the level of conservation over the given range of positions.
     *
     * @param positionStart The (inclusive) start position, 0 indexed.
     * @param positionEnd   The (inclusive) end position, 0 indexed.
     * @param cheap         Method should be cheap to run. Suitable for use when drawing to screen.
     * @return An average of the number of bits making up the visible region.
     */
    double averageBits(int positionStart, int positionEnd, boolean cheap) {
        assert positionStart <= positionEnd;
        ensureCache();
        double bitsTotal = 0.0;
        for (int i = positionStart; i <= positionEnd; i++) {
            // In cheap mode each aligned, complete 100-column block uses a cached block total,
            // e.g. 0..299 takes three lookups instead of 300 columns.
            if (cheap &&  i % 100 == 0 && i + 100 - 1 <= positionEnd) {
                final int blockNo = i / 100;
                if (confidenceCache[blockNo] == -1) {
                    // Stores the block's total, average times 100, so it can be added directly to
                    // bitsTotal.
                    confidenceCache[blockNo] = averageBits(i, i + 100 - 1, false) * 100;
                }
                bitsTotal += confidenceCache[blockNo];
                // Skips the rest of the block; the loop's own increment adds the last one.
                i += 100 - 1;
            } else {
                ColumnProfile column = getColumn(i);
                bitsTotal += column.weight;
            }
        }
        return bitsTotal / (positionEnd - positionStart + 1);
    }
    /**
     * @param g A graphics context. It has been previously translated so that (0,0) is the top left of the visible region.
     *          You should not modify the translation.
     * @param start          The (inclusive) start position of the region passed in, 0 indexed.
     * @param end            The inclusive end position of the region the plugin should consider.
     * @param xPos Points just beyond the first x-coordinate that should be drawn to in the space available.
     *                       This is an exclusive coordinate.
     * @param yPos Points just beyond the first y-coordinate that should be drawn to in the space available.
     *                       This is an exclusive coordinate.
     * @param width The total number of pixels available.
     *              This will be >= <code>xEndExclusive - xStartInclusive</code>.
     * @param height The total number of pixels available.
     *              This will be >= <code>yEndExclusive - yStartInclusive</code>.
     * @param residueDrawWidth If this had been called from the residues drawer, the width in pixels of each residue.
     * @param scaleFactorX The horizontal scale that is being applied by the given graphics. It represents the ratio
     * of generic pixels to actual screen pixels. Values greater than 1 suggest the graph should try to keep details
     * as small as possible. Even if available to render to, lines smaller than {@code scaleFactorX} should be avoided
     * thick lines (smaller than 1 / scaleFactorX) should be avoided.
     * @param scaleFactorY The vertical scale that is being applied by the given graphics. It represents the ratio
     * of generic pixels to actual screen pixels. Values greater than 1 suggest the graph should try to keep details
     * as small as possible. Even if available to render to, lines smaller than {@code scaleFactorY} should be avoided
     * thick lines (smaller than 1 / scaleFactorY) should be avoided.
     */
    public void draw(GeneiousGraphics2D g, int start, int end, int xPos, int yPos, int width, int height, double residueDrawWidth, int zoom, int position, int maxX, int minY) {


        g.setFont(labelFont);

        // zoomed way out
        if (longSequences && residueDrawWidth < 1.0) {
            return;
        }

        assert end >= start;

        int xEndExclusive = width;
        int yEndExclusive = height;

            assert end >= start;
            final boolean oneBase = end - start + 1 <= 1;

            double columnWeight;
            ColumnProfile column = null;
            if (oneBase) {
                column = getColumn(start);
                columnWeight = column.weight;
            } else {
                columnWeight = averageBits(start, end, true);
            }

            int columnHeightAvailable = yEndExclusive - yPos + 1;
            // columnWeight lies in [0, 1], so the bar is that fraction of the available height,
            // drawn from the bottom.
            int columnHeight = (int) (columnHeightAvailable * columnWeight);
            int columnTop = (xEndExclusive-xPos + 1);


            int y = yPos + (columnHeightAvailable - columnHeight);
            int cStart = y;

            boolean simplified = residueDrawWidth < 1.0 || start != end;//Revert to just drawing a block if not single-sequence-logo
            if (simplified) {
                g.setColor(Color.BLACK);
                g.fillRect(xPos, y, columnTop, yEndExclusive - y + 1);
            } else {

                int nStates = column.values.length;
                double total = 0.0;

                for (int i = 0; i < nStates; i++) {
                    total += column.values[i];
                }

                Color currentForegroundColorFor = getCurrentForegroundColorFor(proteins ? 'R' : 'A');
                // The residue foreground colours are used only when they differ from plain black
                // or white; otherwise the background colours are used.
                final boolean ignoreForeColourOfResidues = currentForegroundColorFor != null && !currentForegroundColorFor.equals(Color.BLACK) && !currentForegroundColorFor.equals(Color.WHITE);
                double sum = 0.0;
                for (int i = 0; i < nStates; i++) {
                    char c = column.characters[i];
                    String s = "" + c;

                    sum += column.values[i];
                    // Block boundaries come from a cumulative rounded sum, so the rounding does
                    // not add up and the blocks fill the column exactly.
                    int end2 = y + (int) Math.round(sum * columnHeight / total);

                    int blockHeight = end2 - cStart;
                    Color color;
                    if(ignoreForeColourOfResidues){
                        color = getCurrentForegroundColorFor(c);
                    }else{
                       color = getCurrentBackgroundColorFor(c);
                    }
                    if(color == null){
                        color = Color.BLACK;
                    }
                    // Letters are drawn only when a residue is wider than 3 pixels; narrower
                    // columns get coloured bars.
                    if (residueDrawWidth > 3) {
                        if (blockHeight > 0) {
                            g.setColor(color);
                            g.drawStringWithinBounds(s, xPos, cStart,  columnTop, blockHeight, false);
                        }
                    }else{
                        g.setColor(color);
                        g.fillRect(xPos, cStart, columnTop, blockHeight);
                    }
                    cStart = end2;
                }
                
            }
    }

    private boolean useCoverage() {
        return coverageMode;
    }

    public int getApproximateCalculationWorkRequiredPerResidue() {
        // long is used so multiplying by the alignment length cannot overflow before the clamp.
        long work = sequences.size() * 2;
        if (useCoverage()) {
            work *= sequences.get(0).length();
        }
        if (work > Integer.MAX_VALUE) {
            work = Integer.MAX_VALUE;
        }
        return (int) work;
    }

    public void performBackgroundCalculations(ProgressListener progressListener) {
        int length = sequences.get(0).length();
        if (longSequences) {
            return;
        }
        if (length == 0) {
            return;
        }

        double totalProgress = 0.0;
        double incPerResidue = 1.0 / (double) length;

        for (int i = 0; i < length; i++) {
            getColumn(i);
            totalProgress += incPerResidue;
            // Fills the block cache every 100 columns while the column profiles are still fresh.
            if (i % 100 == 99) {
                averageBits(i - 99, i, true);
            }
            // A true return means cancellation, so the calculation stops early.
            if (progressListener.setProgress(totalProgress)) {
                return;
            }
        }
    }

    private static double entropy(double[] counts) {
        double total = 0.0;
        for (double count : counts) {
            total += count;
        }
        double entropy = 0.0;
        for (double count : counts) {
            // Zero counts are skipped because 0 * log 0 is taken as 0; an all-zero buffer gives
            // entropy 0.
            if (count != 0) {
                double prob = count / (double) total;
                entropy -= prob * Math.log(prob) / LOG_2;
            }
        }
        return entropy;
    }


    public int getScaleBarWidth() {
        return 17;
    }

    private static void drawScaleLabel(GeneiousGraphics2D g, String label, double proportion, int top, int left, int bottom) {
        final int totalHeight = bottom - top + 1;
        final int sideLabelHeight = (totalHeight < 12) ? 5 : 6;

        // proportion 0 is the top row and 1 is the bottom; 0.074 for "4" puts it at about (4.32 -
        // 4) / 4.32 of the height.
        final int rowForLabel = (int) (top + (totalHeight - 1) * proportion);
        g.setColor(Color.BLACK);
        g.drawLine(left, rowForLabel, left - 3, rowForLabel);
        int labelTop = rowForLabel - sideLabelHeight / 2;
        if (labelTop < top) {
            labelTop = top;
        }
        if (labelTop > bottom - sideLabelHeight) {
            labelTop = bottom - sideLabelHeight;
        }
        g.setColor(Color.GRAY);
        g.drawStringWithinBounds(label, left - 10, labelTop,  6,  sideLabelHeight, false);
    }

    public void drawScaleBar(GeneiousGraphics2D g, int width, int top, int left, int bottom) {


        int middle = (top + bottom) / 2;

        g.setColor(Color.BLACK);
        g.drawLine(left - 1, top, left - 1, bottom);

        int scaleHeight = bottom - top + 1;

        if (proteins) {
            drawScaleLabel(g, "4", 0.074, top, left, bottom);
            if (scaleHeight > 20) {
                drawScaleLabel(g, "2", 0.537, top, left, bottom);
            }
            drawScaleLabel(g, "0", 1.0, top, left, bottom);
        } else {

            drawScaleLabel(g, "2", 0.0, top, left, bottom);
            if (scaleHeight > 20) {
                drawScaleLabel(g, "1", 0.5, top, left, bottom);

            }
            drawScaleLabel(g, "0", 1.0, top, left, bottom);
        }

        int availableForBits = Math.min(scaleHeight, 24);
        int xLeft = availableForBits / 4;
        g.setColor(Color.GRAY);
        g.drawStringWithinBounds("Bits", width,middle - availableForBits / 2 + 1, xLeft,  availableForBits, true);
    }

    public Location getDefaultLocation() {
        return Location.ABOVE_RESIDUES;
    }

    public static class LogoOptions extends Options {
        public BooleanOption useQuality;

        public LogoOptions(boolean quality, boolean confidenceOption) {
            super(LogoOptions.class);
            if (quality) {
                useQuality = addBooleanOption("useQuality", "Weight by quality", true);
                useQuality.setProOnly(true);
                useQuality.setDescription("Weight by quality information from the chromatograms");
            }
        }

        public boolean useQuality() {
            // True only when the option exists, is ticked and the licence is Pro.
            return useQuality != null && useQuality.getValue() && License.isProVersion();
        }

        public boolean useConfidence(){
            return true;
        }
    }

    public Options getOptions() {
        return options;
    }

    public boolean isProOnly() {
        return true;
    }

     public boolean getDefaultVisibility() {
        return false;
    }
}

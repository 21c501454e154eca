/*
 * Draws a sequence logo above aligned rows. For each column it spreads every row's residue over
 * the alphabet's canonical states, turns that spread into a height, and stacks the states' letters
 * in descending weight order. setResidues stores the rows and optional quality graphs and clears
 * stale caches. getColumn and averageInformation fill a per-column cache and a per-100-column
 * block cache lazily, with ensureCache run first to size the arrays. performBackgroundCalculations
 * pre-fills both caches for draw, and any LogoOptions change clears them through a listener.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.implementations.EndGapsHelper;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * A graph that displays a sequence logo
 */
class SequenceLogoGraph extends SequenceGraph {

    //the stored residues
    private List<CharSequence> residues;
    //whether end gaps code is ready to trigger
    private boolean endGapsReady = false;
    //the stored Q graphs
    private List<NucleotideGraph> graphs;

    //whether there are end gaps in the stored residues
    private boolean endGaps;
    //the maximum possible information (e.g. log2 N)
    private double maxInformation;

    //all the states in the alphabet
    private State[] states;
    //whether the sequence is a protein
    private boolean protein;

    /**
     * Built by ensureCache only when end gaps are on; computeColumn asks it which gaps are end
     * gaps so they can leave the row total.
     */
    EndGapsHelper endGapsHelper;

    // so as to not keep reallocating this array, will be #states long
    private double [] scratchWeights;

    /**
     * characters are mapped to an array of states; usually the state array will have
     * just one element, for nt and aa codes it may have more. Stored as 128-char
     * ascii table.
     */
    private State[][] statesByChar = new State[128][]; //[char][states]

    /**
     * Divides natural logs to give bits.
     */
    private static final double LOG2 = Math.log(2);
    //whether #rna chars checked - performed once for all residues
    private boolean rnaChecked = false;
    //if rnaChecked, then this is true for rna sequences, else false.
    private boolean rna = false;
    /*** is contig - depends on end gaps */
    private boolean contig;

    /**
     * Creates a new SequenceLogoGraph
     * @param protein if the graph is for a protein sequence
     * @param qualityOption whether to add the option to weight by quality
     * @param contig whether the graph is for a contig
     */
    public SequenceLogoGraph(boolean protein, boolean qualityOption, boolean contig) {
        super();
        this.contig = contig;
        this.options = new LogoOptions(qualityOption, contig);
        // Every option change empties the cached columns and blocks so heights are recomputed with
        // the new settings.
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                SequenceLogoGraph.this.invalidateCache();
            }
        });

        this.protein = protein;
        if(protein) {
            states = AminoAcids.getCanonicalStates().toArray(new State[0]);
            // Maximum entropy in bits: log2 of 20, about 4.32, for amino acids; 2 bits for the
            // four nucleotide states.
            maxInformation = (Math.log(20.0)/LOG2);
        } else {
            states = Nucleotides.getCanonicalStates().toArray(new State[0]);
            maxInformation = 2.0;
        }

        // Reused by every computeColumn call and indexed by state.getIndex(), so it must hold one
        // slot per state.
        scratchWeights = new double[states.length];

        // Builds a lookup for every 7-bit character; unknown characters and gaps get an empty
        // array, which computeColumn treats as a gap.
        for(char c=0; c<128; c++) {
            Object state;
            if(protein)
                state = AminoAcids.getState(c);
            else
                state = Nucleotides.getState(c);

            if(state == null || ((State)state).isGap() ) {
                statesByChar[c] = new State[0];
            } else {
                Set<State> canonicalStates = ((State)state).getCanonicalStates();
                // A stop spreads its weight like X, over all amino acid states.
                if(AminoAcids.STOP_STATE == state){
                    canonicalStates = AminoAcids.X_STATE.getCanonicalStates();
                }
                int size = canonicalStates.size();
                statesByChar[c] = new State[size];

                int i=0;
                for(State s : canonicalStates) {
                    statesByChar[c][i++] = s;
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
     * endGaps follows the contig flag, so only contigs drop end gaps from a column's row count;
     * lengths are taken from the first row.
     */
    public void setResidues(List<CharSequence> newResidues, List<NucleotideGraph> graphs, boolean circular) {
        residues = newResidues;
        this.graphs = graphs;
        endGaps = contig;
        invalidateCache();
    }

    /**
     * Returns whether the sequence is an RNA sequence.
     * returns true if more than half of residues are RNA.
     * @return whether the sequence is an RNA sequence
     */
    private boolean isRna() {
        if(protein)
            return false;

        // The verdict is cached until invalidateCache clears rnaChecked for new rows.
        if(!rnaChecked) {
            int rnas = 0;
            int size = residues.size();
            for (CharSequence sequence : residues) {
                if (SequenceUtilities.isPredominantlyRna(sequence, 100))
                    rnas++;
            }
            // Needs a strict majority: with 3 rows 2 must be RNA, with 4 rows 3 must be.
            rna = rnas > size / 2;
            rnaChecked = true;
        }
        return rna;
    }


    /**
     * letters runs parallel to probabilities, both sorted by descending weight; information holds
     * the final relative height, not the raw information.
     */
    private static class Column {
        double[] probabilities;
        char[] letters;
        double information;
    }

    /**
     * Fills weights in place, so it must not run concurrently with itself on the shared scratch
     * array.
     */
    private Column computeColumn(int column,
                                 double[] weights,
                                 List<CharSequence> residues,
                                 List<NucleotideGraph> graphs,
                                 State[][] statesByChar,
                                 final State[] states,
                                 double maxInformation) {
        Column col = new Column();

        final int length = states.length;

        // The array is shared across columns and must start from zero.
        for(int i=0; i<length; i++) {
            weights[i] = 0;
        }

        int numNonGapResidues = 0;
        // Starts at the row count and loses one per end gap, so end gaps don't lower the height
        // while internal gaps still do.
        int total = residues.size();
        double totalWeights = 0;
        double qgapTotal = 0;

        // loop over the rows of this column
        for(int i=0, residuesLength = residues.size(); i < residuesLength; i++) {

            // Characters must be below 128 to index the lookup table.
            char charactor = residues.get(i).charAt(column);

            // Without graphs every row counts fully.
            double qweight = 1;
            if(graphs != null)
                qweight = qualityWeight(graphs.get(i), column);

            State[] states1 = statesByChar[charactor];
            if(states1.length == 0)      // a gap ...
            {
                // endGapsHelper exists here because computeColumn is reached only through
                // getColumn, which runs ensureCache first.
                if(hasEndGaps() && endGapsHelper.isEndGap(i, column)) {
                    total--;
                }
                qgapTotal += qweight;
            }
            else
            {
                totalWeights += qweight;
                numNonGapResidues++;
                // ambiguous residues share their weight between their canonical states
                double weight = 1.0/states1.length * qweight;

                // loop over states per residue
                for(State state : states1) {
                    // Example: nucleotide 'R' maps to A and G, each getting half the row's weight.
                    weights[state.getIndex()] += weight;
                }

            }
        }

        // qualityProbablilty is compressed down from 1 -
        // product(i=1 to N)' (1 - mciAi*e(i))

        //Wm[i,j]^[q] = information factor * (1-max(j)prod(A)'[[1-m^[q]ij * Aij)
        double qualityProbability = 1.0;
        // Quality factor: pick the heaviest state, multiply (1 - share × quality weight) over the
        // rows carrying it, and take 1 minus the product. Two A rows with weights 0.9 and 0.5 give
        // 1 - 0.1×0.5 = 0.95.
        if (graphs != null) {
            //find the character with the highest normalized weight
            int maxWeightCharacterIndex = 0;
            for (int i = 1; i < weights.length; i++) {
                // Strict comparison, so ties keep the lower index.
                if (weights[i] > weights[maxWeightCharacterIndex]) {
                    maxWeightCharacterIndex = i;
                }
            }
            double probabilitySum = 1.0;
            State maxState = states[maxWeightCharacterIndex];

            for (int i = 0; i < residues.size(); i++) {
                State[] charStates = statesByChar[residues.get(i).charAt(column)];
                double perState = 1.0/((double)charStates.length);

                for(State charState : charStates){
                    if(charState == maxState){
                        probabilitySum *= 1.0 - (perState * qualityWeight(graphs.get(i), column));
                    }
                }
            }
            qualityProbability = 1.0 - probabilitySum;
        }

        // Example: an all-A nucleotide column has entropy 0 and information 1; an even A/G split
        // has entropy 1, giving (2-1)/2 = 0.5.
        double information = ((maxInformation - entropy(weights))/maxInformation)*qualityProbability;

        double relativeHeight;
        // Zero only when every row is an end gap.
        if(total == 0)
            relativeHeight = 0.0;
        else if(options.useQuality())
        {
            // Scales by the quality weight on non-gaps against all quality weight; if every
            // quality weight is zero the column gets full height.
            if(totalWeights + qgapTotal == 0)
                relativeHeight = 1.0;
            else
                relativeHeight = information*totalWeights/(totalWeights + qgapTotal);
        } else {
            // Example: 10 rows with 2 internal gaps and 1 end gap give total 9 and 7 non-gaps, so
            // the height is information×7/9.
            relativeHeight = information*numNonGapResidues/total;
        }

        int numLetters = 0;
        double [] probabilities = new double[length];
        char [] letters = new char[length];
        col.probabilities = probabilities;
        col.letters = letters;

        // insertion sort of the letters by descending weight
        for(int i=0; i<length; i++)
        {
            double p = weights[i];
            int j = numLetters;
            // Strict comparison keeps equal weights in state order.
            while(j >= 1 && probabilities[j - 1] < p)
            {
                probabilities[j] = probabilities[j - 1];
                letters[j] = letters[j - 1];
                j--;
            }
            probabilities[j] = p;

            // Uses the first character of the state's code.
            char letter = states[i].getCode().charAt(0);
            // transform 'T' into 'U' if we are probably an RNA sequence
            if (letter=='T' && isRna()) {
                letter='U';
            }

            // The letter lands at the sorted slot j, beside its weight.
            letters[j] = letter;

            numLetters++;
        }
        col.information = relativeHeight;
        return col;
    }

    /**
     * Returns the weight to be used during consensus generation for the given quality graph and position.
     *
     * @param graph    the quality graph
     * @param position the position on the consensus sequence
     * @return the weight to be used for the given quality graph and position. This will be between 0 and 1 inclusive.
     */
    private double qualityWeight(NucleotideGraph graph, int position) {
        // Missing qualities count as 0, so such rows get zero weight.
        double quality = 0;
        if (graph.hasSequenceQualities()) {
            quality = graph.getSequenceQuality(position);
        }
        if (quality < 0) {
            quality = 0;
        }
        double qweight;
        // useConfidence always returns true, so quality q maps linearly: 30 gives 0.5, and 60 or
        // more gives 1.
        if (options.useConfidence()) {
            // confidence algorithm
            qweight = Math.min(quality, 60) / 60.0;
        } else {
            // probability given by ABI qualities
            qweight = 1.0 - Math.pow(10.0, quality / -10.0);
        }
        return qweight;
    }



    /**
     * columnCache holds one Column per column position; blockCache holds each 100-column block's
     * summed height, with -1 meaning not yet computed.
     */
    private Column [] columnCache = null;
    private double [] blockCache = null;

    /**
     * Capacity of the cache arrays, or -1 when none exist.
     */
    private int cachedLength = -1;
    /**
     * Set once any column is computed, so a clear is skipped when nothing was cached.
     */
    private boolean cacheDirty = false;
    private LogoOptions options;

    /**
     * Does nothing before residues are set; resetting endGapsReady and rnaChecked makes the helper
     * and RNA verdict rebuild for the new rows.
     */
    private void invalidateCache() {
        if(residues == null)
            return;
        endGapsReady = false;
        rnaChecked = false;
        // Rows longer than the capacity drop the arrays; otherwise existing arrays are cleared in
        // place below.
        if(residues.get(0).length() > cachedLength) {
            columnCache = null;
            blockCache = null;
            cachedLength = -1;
        }
        if(columnCache != null && cacheDirty) {
            cacheDirty = false;
            Arrays.fill(columnCache, null);
            Arrays.fill(blockCache, -1);
        }
    }

    private void ensureCache() {
        int length = residues.get(0).length();
        if(length > cachedLength)
        {
            columnCache = null;
            blockCache = null;
            cachedLength = -1;
        }
        if(columnCache == null)
        {
            // Spare room lets rows grow by up to 1000 columns without reallocating; length 250
            // gives capacity 1250 and 12 blocks.
            cachedLength = length + 1000;

            columnCache = new Column[cachedLength];
            // Integer division: blocks cover only whole hundreds of the capacity.
            int nBlocks = cachedLength/100;
            blockCache = new double[nBlocks];
            Arrays.fill(blockCache, -1.0);
            cacheDirty = false;
        }
        // The helper is rebuilt at most once per invalidation.
        if(!endGapsReady && hasEndGaps()) {
            endGapsReady = true;
            endGapsHelper = new EndGapsHelper(residues.toArray(new CharSequence[0]), true);
        }
    }

    private Column getColumn(int column) {
        ensureCache();
        if(columnCache[column] == null)
        {
            // Graphs are passed only when quality weighting is on, so otherwise quality has no
            // effect.
            columnCache[column] = computeColumn(column, scratchWeights, residues, options.useQuality() ? graphs : null, statesByChar, states, maxInformation);
            cacheDirty = true;
        }
        return columnCache[column];
    }

    /**
     * Mean column height over first..last inclusive. With allowBlocks, every aligned full hundred
     * uses blockCache. For 50..349, columns 50-99 are read singly, blocks 1 and 2 cover 100-299,
     * and 300-349 are read singly.
     */
    double averageInformation(int first, int last, boolean allowBlocks) {
        assert first <= last;
        ensureCache();
        double total = 0;
        for(int i=first; i<=last; i++)
        {
            if(allowBlocks && i%100 == 0 && i + 99 <= last) {
                int block = i/100;
                if(blockCache[block] == -1)
                    blockCache[block] = averageInformation(i, i + 100 - 1, false)*100;
                total += blockCache[block];
                // The loop's own increment supplies the final step to i+100.
                i += 100 - 1;
            } else {
                total += getColumn(i).information;
            }
        }
        return total/(last - first + 1);
    }

    /**
     * A range, or any view zoomed out, draws a black bar at the average height. A single column at
     * zoom 1 or more stacks its letters with the heaviest on top.
     */
    public void draw(GeneiousGraphics2D g, int start, int end, int left, int top, int right, int bottom, double zoom, int startX, int startY, int endX, int endY) {
        assert end >= start;
        Column column = null;

        assert end >= start;

        double relativeHeight;
        if (end - start + 1 > 1) {
            relativeHeight = averageInformation(start, end, true);
        } else {
            // Only here is column set; the letter branch runs only when start equals end, so it is
            // non-null there.
            column = getColumn(start);
            relativeHeight = column.information;
        }

        int height = bottom - top + 1;
        int columnHeight = (int)(height*relativeHeight);

        int width = right - left + 1;

        double sum = 0.0;

        int columnTop = top + (height - columnHeight);
        int prevY = columnTop;
        if(zoom < 1.0 || start != end) {
            //draw where zoomed out, or if there is a selction.
            g.setColor(Color.BLACK);
            g.fillRect(left, prevY, width, bottom - prevY + 1);
        }
        else {
            int v = column.probabilities.length;
            double vSum = 0.0;
            for(int i=0; i<v; i++) {
                vSum += column.probabilities[i];
            }
            // Probes one residue's foreground color. Any color other than black or white means the
            // residue coloring shows in the foreground, so letters use foreground colors;
            // otherwise they use background colors.
            Color foregroundColor = getCurrentForegroundColorFor(protein ? 'R' : 'A');
            boolean coloredResidues = foregroundColor != null && !foregroundColor.equals(Color.BLACK) && !foregroundColor.equals(Color.WHITE);
            for(int i=0; i<v; i++) {
                char c = column.letters[i];
                String s = "" + c;
                sum += column.probabilities[i];
                // Cell edges come from the running sum, so rounding doesn't build up: height 40
                // with weights 3 and 1 puts the edges at 30 and 40.
                int y = columnTop + (int)Math.round(sum*columnHeight/vSum);
                int cellHeight = y - prevY;

                Color color;

                if (coloredResidues){
                    color = getCurrentForegroundColorFor(c);
                }
                else {
                    color = getCurrentBackgroundColorFor(c);
                }
                if (color == null) {
                    color = Color.BLACK;
                }
                // Above zoom 3 letters are drawn as text; below that, as solid colored cells.
                if (zoom > 3.0) {
                    if (cellHeight > 0) {
                        g.setColor(color);
                        g.drawStringWithinBounds(s, left, prevY, width, cellHeight, false);
                    }
                } else {
                    g.setColor(color);
                    g.fillRect(left, prevY, width, cellHeight);
                }
                prevY = y;
            }
        }
    }



    private boolean hasEndGaps() {
        return endGaps;
    }


    /**
     * With end gaps the estimate also grows with row length.
     */
    public int getApproximateCalculationWorkRequiredPerResidue() {
            if(hasEndGaps())
                return residues.size()*2*residues.get(0).length();
            else
                return residues.size()*2;
    }

    /**
     * Fills every column and every completed hundred-block so draw later reads cached values;
     * stops early when the listener returns true.
     */
    public void performBackgroundCalculations(ProgressListener progressListener) {
        int resLength = residues.get(0).length();
        if(resLength == 0) return;

        double progress = 0;
        double increment = 1.0/resLength;
        for(int i=0; i<resLength; i++)
        {
            getColumn(i);
            progress += increment;

            // At i = 99 this sums block 0 (columns 0-99), all of which are already cached.
            if(i % 100 == 99)
                averageInformation(i - 99, i, true);

            if(progressListener.setProgress(progress))
                break;
        }
    }

    /**
     * Shannon entropy in bits of the weights after normalizing them to sum 1; zero weights are
     * skipped. Weights 0.5, 0.5, 0, 0 give 1 bit, and all zeros give 0.
     */
    private static double entropy(double[] probabilities) {
        double sum = 0;
        for(double p : probabilities) {
            sum += p;
        }
        double entropy = 0;
        for(double p : probabilities)
        {
            if(p == 0)
                continue;
            p = p/sum;
            entropy -= p*Math.log(p)/LOG2;
        }
        return entropy;
    }

    public int getScaleBarWidth() {
        return 17;
    }


    /**
     * r is a fraction down from top (0 at top, 1 at bottom); draws a 3-pixel tick and a gray label
     * clamped inside the bar.
     */
    private static void drawScaleLabel(GeneiousGraphics2D g, String s, double r, int top, int xRight, int bottom) {
        int height = bottom - top + 1;
        int fontHeight = height >= 12 ? 6 : 5;
        int Y = (int)(top + (height - 1)*r);
        g.setColor(Color.BLACK);
        g.drawLine(xRight, Y, xRight - 3, Y);
        int extra = 10;
        int y = Y - fontHeight/2;
        if(y < top)
            y = top;
        if(y > bottom - fontHeight)
            y = bottom - fontHeight;
        g.setColor(Color.GRAY);
        g.drawStringWithinBounds(s, xRight - extra, y, extra - 4, fontHeight, false);
    }


    public void drawScaleBar(GeneiousGraphics2D g, int left, int middle, int right, int bottom) {
        int top = (middle + bottom)/2;
        g.setColor(Color.BLACK);
        g.drawLine(right - 1, middle, right - 1, bottom);
        int height = bottom - middle + 1;
        if(protein) {
            // Positions follow the 4.32-bit maximum: (4.32-4)/4.32 ≈ 0.074 and (4.32-2)/4.32 ≈
            // 0.537 from the top.
            drawScaleLabel(g, "4", 0.074, middle, right, bottom);
            if(height > 20)
                drawScaleLabel(g, "2", 0.537, middle, right, bottom);
            drawScaleLabel(g, "0", 1, middle, right, bottom);
        } else {
            drawScaleLabel(g, "2", 0.0, middle, right, bottom);
            // The middle label is drawn only when there is room, above 20 pixels.
            if(height > 20)
                drawScaleLabel(g, "1", 0.5, middle, right, bottom);
            drawScaleLabel(g, "0", 1, middle, right, bottom);
        }

        int h = Math.min(height, 24);
        int width = h/4;
        g.setColor(Color.GRAY);
        g.drawStringWithinBounds("Bits", left, top - h/2 + 1, width, h, true);
    }

    @Override
    public Location getDefaultLocation() {
        return Location.ABOVE_RESIDUES;
    }

    /**
     * The quality option exists only when the graph was created with quality available.
     */
    public static class LogoOptions extends Options {
        public BooleanOption useQuality;

        private boolean contig;

        public LogoOptions(boolean addShowGraph, boolean contig) {
            super(LogoOptions.class);
            this.contig = contig;

            if(addShowGraph) {
                useQuality = addBooleanOption("useQuality", "Weight by quality", true);
                useQuality.setProOnly(true);
                useQuality.setDescription("Weight by quality information from the chromatograms");
            }
        }

        public boolean useQuality() {
            // True only when the option exists, is ticked, and the license is Pro.
            return useQuality != null && useQuality.getValue() && License.isProVersion();
        }

        public boolean useConfidence() {
            return true; //if false will use ABI confidence
        }
    }

    public Options getOptions() {
        return options;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public boolean getDefaultVisibility() {
        return false;
    }
}

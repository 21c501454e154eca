/*
 * Registers a sequence graph that plots the G and C fraction, and optionally the A and T fraction,
 * along a nucleotide sequence. The plugin hands out one factory, which builds a GCContentGraph for
 * nucleotide views that are not alignments. The viewer loads the sequence through setResidues,
 * builds the shared Options through getOptions, and calls draw for each section of the view. draw
 * reduces each section to an averaged value through averageGc, which widens short ranges to the
 * sliding window and weights ambiguity codes with gcWeight, then joins the section's centre to the
 * centres of its neighbours. In frame mode the same path runs three times over FrameSequence
 * views.
 */
package com.nordedex.plugins.gcgraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class GCGraphPlugin extends NordedexGeneiousPlugin {

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "GC/AT Content Graph";
    }

    /** {@inheritDoc} */
    @Override
    public String getHelp() {
        return "GC/AT Content Graph Plugin";
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "GC/AT Content Graph Plugin";
    }

    /** {@inheritDoc} */
    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    /** {@inheritDoc} */
    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    /** {@inheritDoc} */
    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /** {@inheritDoc} */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /** {@inheritDoc} */
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new GCContentGraphFactory()};
    }

    /**
     * Creates the GC content graph for nucleotide sequences that are not alignments.
     */
    public static class GCContentGraphFactory extends SequenceGraphFactory {

        /** {@inheritDoc} */
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            // Alignments and protein sequences get null, so no GC graph is offered for them.
            if (alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) && !isAlignment) {
                return new GCContentGraph();
            } else {
                return null;
            }
        }
    }

    /**
     * Holds the residues set by setResidues and the Options built by getOptions; draw, getValue
     * and averageGc read both, so those two must run before any drawing or value lookup.
     */
    public static class GCContentGraph extends SequenceGraph {

        /**
         * For circular sequences this is three copies of the sequence back to back, otherwise the
         * sequence itself.
         */
        CharSequence residues;
        /**
         * Indexed by frame: frame 0 dark green, frame 1 the standard DNA blue, frame 2 dark red.
         */
        private static final Color[] FRAME_COLORS = new Color[]{Color.green.darker(), UI.General.getStandardDnaBlue(), Color.red.darker()};
        Options options;
        /**
         * Overwritten from the option on every averageGc call, so it only holds the last window
         * size used.
         */
        Integer slidingWindowSize;

        boolean showFrames = false;
        /**
         * Added to every residue index so circular sequences are read from the middle copy; a
         * window crossing the origin then reads into the first or third copy instead of leaving
         * the sequence.
         */
        private int residueOffset = 0;
        /**
         * Trimmed from the top and bottom in both draw and drawScaleBar, so the curve and the
         * scale share one vertical range.
         */
        private static final int VERTICAL_PADDING = 10;

        @Override
        public boolean getDefaultVisibility() {
            return false;
        }

        @Override
        public boolean supportsRenderingLargeRegions() {
            return false;
        }

        @Override
        public boolean isProOnly() {
            return true;
        }

        @Override
        public void draw(GeneiousGraphics2D graphics, int startResidue, int endResidue, int startX, int startY, int endX, int endY, double averageResidueWidth, int previousSectionWidth, int nextSectionWidth, int previousSectionResidueCount, int nextSectionResidueCount) {
            if (averageResidueWidth < 0.001) {
                return;
            }

            startY += VERTICAL_PADDING;
            endY -= VERTICAL_PADDING;

            if ((Boolean)options.getValue("showFrameGraph")) {
                showFrames = true;
            } else {
                showFrames = false;
            }

            if(!(Boolean)options.getValue("showATGraph")) {
                graphics.setColor(Color.gray.brighter());
                int height = endY - startY;
                // Grey 50% line, rounded as in drawScaleBar's centre tick: for startY 10 and endY
                // 91, height 81 gives 91 - 40 - 1 = 50.
                graphics.drawLine(startX, endY - height / 2 - height % 2, endX, endY - height / 2 - height % 2);
            }

            // Shifted after the padding and before averaging, so every window lookup in averageGc
            // indexes the possibly tripled residues.
            startResidue += residueOffset;
            endResidue += residueOffset;

            if (!showFrames) {
                drawGraph(graphics, startResidue, endResidue, startX, startY, endX, endY, previousSectionWidth, nextSectionWidth, previousSectionResidueCount, nextSectionResidueCount, residues, UI.General.getStandardDnaBlue());
            } else {
                // One curve per reading frame, each over a FrameSequence that returns only that
                // frame's codon positions.
                for (int i = 0; i < 3; i++) {
                    drawGraph(graphics, startResidue, endResidue, startX, startY, endX, endY, previousSectionWidth, nextSectionWidth, previousSectionResidueCount, nextSectionResidueCount, new FrameSequence(residues, i), FRAME_COLORS[i]);
                }
            }
        }

        private void drawGraph(GeneiousGraphics2D graphics, int startResidue, int endResidue, int startX, int startY, int endX, int endY, int previousSectionWidth, int nextSectionWidth, int previousSectionResidueCount, int nextSectionResidueCount, CharSequence sequence, Color color) {
            // The neighbouring sections are averaged too, so this section can draw its half of the
            // line towards them; any of the three may be null near the ends, and the matching
            // segment is then left out.
            Double previousPercent = averageGc(startResidue - previousSectionResidueCount, startResidue - 1, sequence);
            Double currentPercent = averageGc(startResidue, endResidue, sequence);
            Double nextPercent = averageGc(endResidue + 1, endResidue + nextSectionResidueCount, sequence);


            int centreX = (startX + endX) / 2;
            // Midpoint of the previous section, which spans startX - previousSectionWidth to
            // startX - 1; for startX 100 and width 50 it is (50 + 99) / 2 = 74. nextCentreX is
            // found the same way.
            int previousCentreX = (startX - previousSectionWidth + (startX - 1)) / 2;
            int nextCentreX = (endX + 1 + (endX + nextSectionWidth)) / 2;

            graphics.setColor(color);
            // Each section draws both segments that touch its centre, so the segment between two
            // neighbours is drawn by each of them.
            drawSegment(graphics, previousCentreX, previousPercent, centreX, currentPercent, startY, endY, false);
            drawSegment(graphics, centreX, currentPercent, nextCentreX, nextPercent, startY, endY, false);

            if((Boolean)options.getValue("showATGraph")) {
                graphics.setColor(Color.green.darker());
                // The AT curve reuses the GC averages, drawn in dark green as 1 minus each value.
                drawSegment(graphics, previousCentreX, previousPercent, centreX, currentPercent, startY, endY, true);
                drawSegment(graphics, centreX, currentPercent, nextCentreX, nextPercent, startY, endY, true);
            }
        }

        @Override
        public boolean hasValues() {
            return true;
        }

        @Override
        public Double getValue(int position) {
            // A single position is widened to the full window, giving the windowed average around
            // it, or null near the ends.
            return averageGc(position, position, residues);
        }

        private void drawSegment(GeneiousGraphics2D graphics, int startX, Double startHeight, int endX, Double endHeight, int startY, int endY, boolean inverted){
            if(startHeight == null || endHeight == null) {
                return;
            }
            if(inverted){
                startHeight = 1 - startHeight;
                endHeight = 1 - endHeight;
            }
            // A fraction of 1 maps to startY at the top and 0 maps to endY; for startY 10, endY 90
            // and 0.5 the y is 90 - 40 = 50.
            graphics.drawLine(startX, (int) (endY - (startHeight * (endY - startY))), endX, (int) (endY - (endHeight * (endY - startY))));
        }

        private Double averageGc(int startResidue, int endResidue, CharSequence sequence) {
            slidingWindowSize = (Integer)options.getValue("slidingWindowSize");
            int range = endResidue - startResidue + 1;
            // A range shorter than the window grows to exactly the window size, with the odd extra
            // residue on the right; a wider range is used as is. For window 48 and start = end =
            // 100, widthToExtend is 47, giving residues 77 to 124, which is 48 residues.
            int widthToExtend = Math.max(0, slidingWindowSize - range);
            startResidue = startResidue-widthToExtend/2;
            endResidue = endResidue+widthToExtend/2+widthToExtend %2;
            // Keeping the window at least one residue from each end also keeps FrameSequence
            // inside the sequence, because it may read one position either side of the index it is
            // given.
            if(startResidue<1 || endResidue>sequence.length()-2){
                return null;
            }

            double gcSum = 0;
            for (int residueToCheck = startResidue; residueToCheck <= endResidue; residueToCheck++) {
                gcSum += gcWeight(sequence.charAt(residueToCheck));
            }
            // The mean lies between 0 and 1 because every gcWeight does.
            return gcSum / (endResidue - startResidue + 1);
        }

        @Override
        public String getName() {
            return "GC Content";
        }

        @Override
        public String getLegendName() {
            return "GC Content";
        }

        @Override
        public void setResidues(List<CharSequence> underlyingRows, List<NucleotideGraph> nucleotideGraphs, boolean ignoreEndGaps) {
            // Only the first row is plotted.
            CharSequence sequence = underlyingRows.get(0);
            if (getSequencePropertyRetriever().isCircularSequence(0)) {
                this.residues = CharSequenceUtilities.concatenate(Arrays.asList(sequence, sequence, sequence));
                this.residueOffset = sequence.length();
            } else {
                this.residues = sequence;
                this.residueOffset = 0;
            }
        }

        @Override
        public String getDescription() {
            return "GC(blue)/AT(green) Content for selected sequence";
        }

        /**
         * @return a set of {@link Options} that display options for this graph.
         * Results should always be non-null, even if arbitrary.
         */
        @Override
        public Options getOptions() {
            // Built once and reused, so draw and averageGc read the instance returned here.
            if (options == null) {
                options = new Options(this.getClass(), getName());
                final Options.BooleanOption atGraphOption = options.addBooleanOption("showATGraph", "Show AT Graph", false);
                atGraphOption.setDisabledValue(false);
                final Options.BooleanOption framePlotOption = options.addBooleanOption("showFrameGraph", "Frame plot", false);
                framePlotOption.addDependent(atGraphOption, false);
                framePlotOption.setDescription("<html>Show GC content in the 3rd codon position of each frame independently<br>frame 1 = red, 2 = green, 3 = blue</html>");

                final Options.IntegerOption windowOption = options.addIntegerOption("slidingWindowSize", "Sliding Window Size:", 48, 3, 500);
                framePlotOption.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        // With frame plot on, the window is rounded down to a multiple of 3 and
                        // then steps by 3, so 50 becomes 48; the minimum of 3 keeps the result at
                        // least 3. Turning frame plot off only restores a step of 1 and leaves the
                        // value unchanged.
                        if((Boolean)framePlotOption.getValue()) {
                            Integer windowSize = (Integer)windowOption.getValue();
                            windowOption.setValue(windowSize - (windowSize%3));
                            windowOption.setIncrement(3);
                        } else {
                            windowOption.setIncrement(1);
                        }
                    }
                });
            }
            return options;
        }

        @Override
        public boolean supportsSlidingWindows() {
            // Windowing is done in averageGc from this graph's own slidingWindowSize option.
            return false;
        }

        @Override
        public int getDefaultHeight() {
            return 100;
        }

        @Override
        public int getScaleBarWidth() {
            return GuiUtilities.getScaledValue(35);
        }

        @Override
        public void drawScaleBar(GeneiousGraphics2D graphics, int startX, int startY, int endX, int endY) {

            startY += VERTICAL_PADDING;
            endY -= VERTICAL_PADDING;

            // height is negative because startY lies above endY: for startY 10 and endY 90 it is
            // -80, and ycentre is 90 - 40 + 0 = 50, the same y as draw's grey midline.
            int height = startY - endY;
            int ycentre = endY + height / 2 + height % 2;

            graphics.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
            // Ticks at the top, middle and bottom of an axis along endX, matching the 100%, 50%
            // and 0% heights that drawSegment maps fractions to.
            graphics.drawLine(endX - 5, startY, endX, startY);
            graphics.drawLine(endX, startY, endX, endY);

            graphics.drawLine(endX - 5, ycentre, endX, ycentre);

            graphics.drawLine(endX - 5, endY, endX, endY);

            int rowHeight = GuiUtilities.getScaledValue(8);
            int characterWidth = GuiUtilities.getScaledValue(5);
            // Labels end 8 pixels left of the axis, each box sized to its character count times
            // the scaled character width.
            int labelRight = endX - 8;
            graphics.drawStringWithinBounds("100%", labelRight - characterWidth * 4, startY, characterWidth * 4,rowHeight, false);
            graphics.drawStringWithinBounds("50%", labelRight - characterWidth * 3, ycentre - rowHeight/2, characterWidth * 3, rowHeight, false);
            graphics.drawStringWithinBounds("0%", labelRight - characterWidth * 2, endY - rowHeight, characterWidth * 2, rowHeight, false);
        }

        /**
         * Fraction of G/C represented by a (possibly ambiguous) nucleotide code.
         */
        double gcWeight(char nucleotide) {
            // Each IUPAC code counts the share of its possible bases that are G or C: B (C, G or
            // T) gives 0.67, D (A, G or T) gives 0.33, and N gives 0.5. Gap characters and any
            // unlisted character count as 0.
            switch(Character.toUpperCase(nucleotide)){
                case 'G' : return 1;
                case 'C' : return 1;
                case 'S' : return 1;
                case 'B' : return 0.67;
                case 'V' : return 0.67;
                case 'K' : return 0.5;
                case 'M' : return 0.5;
                case 'Y' : return 0.5;
                case 'R' : return 0.5;
                case 'N' : return 0.5;
                case '?' : return 0.5;
                case 'D' : return 0.33;
                case 'H' : return 0.33;
                case 'W' : case 'A' : case 'U' : case 'T' : return 0;
                default: return 0;
            }
        }
    }
    /**
     * Presents one reading frame of a sequence at full length, so averageGc windows line up with
     * the plain sequence; only length and charAt are supported.
     */
    private static class FrameSequence implements CharSequence {

        private CharSequence sequence;
        private int frame;

        private FrameSequence(CharSequence sequence, int frame) {
            this.sequence = sequence;
            if(frame < 0 || frame > 2){
                throw new NumberFormatException("Frame needs to be between 0 and 2, value is " + frame);
            }
            this.frame = frame;
        }

        @Override
        public int length() {
            return sequence.length();
        }

        @Override
        public char charAt(int index) {
            // Codon start plus frame is that frame's position in the same codon. When this lands
            // two away, the corrections move it to the nearer position of the same frame: frame 2
            // at index 3 gives 5, corrected to 2; frame 0 at index 5 gives 3, corrected to 6. The
            // result is at most one away from index.
            int actualPosition = index - index % 3 + frame;
            //For the end frames, they hang off the end so we just take
            //the previous 3rd position if it is off the end
            if (actualPosition == (index+2)) {
                actualPosition -= 3;
            }
            if (actualPosition == (index-2)) {
                actualPosition += 3;
            }
            assert actualPosition < sequence.length();
            assert actualPosition >= 0;
            return sequence.charAt(actualPosition);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException("subSequence not supported");
        }

        @Override
        public String toString() {
            throw new UnsupportedOperationException("toString() not supported");
        }
    }

}

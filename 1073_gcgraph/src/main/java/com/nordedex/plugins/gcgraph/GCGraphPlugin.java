/*
 * Draws a sliding-window GC content line under a nucleotide sequence view, and optionally its AT
 * complement, as a Geneious sequence graph. The plugin hands out one factory, whose graph receives
 * residues through setResidues and its settings through the lazily built Options, and both must
 * exist before draw or getValue run. Each draw pass computes three window averages, one left of,
 * one inside and one right of the visible range, and joins them with two line segments. In frame
 * mode the same drawing runs three times over FrameSequence views that read only positions in one
 * codon frame, and circular sequences are tripled so windows can wrap across the origin.
 */
package com.nordedex.plugins.gcgraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class GCGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "GC/AT Content Graph";
    }

    public String getHelp() {
        return "GC/AT Content Graph Plugin";
    }

    public String getDescription() {
        return "GC/AT Content Graph Plugin";
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    public int getMaximumApiVersion() {
        return 4;
    }  

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new GCContentGraphFactory()};
    }

    /**
     * Offers the graph only for the nucleotide alphabet and only when the containsResidues flag is
     * false; every other combination gets null, meaning no graph.
     */
    public static class GCContentGraphFactory extends SequenceGraphFactory {

        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet,
                                                     boolean containsResidues,
                                                     boolean containsGaps,
                                                     boolean containsAmbiguousResidues) {
            if (alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) && !containsResidues) {
                return new GCContentGraph();
            }
            return null;
         }
    }


    /**
     * State set by setResidues and getOptions is shared by draw, drawGraph, windowAverage and
     * getValue; options is dereferenced without a null check, so getOptions must have run first.
     */
    public static class GCContentGraph extends SequenceGraph {

        /**
         * Residues as given, or three joined copies for a circular sequence.
         */
        CharSequence residues;


        /**
         * Indexed by frame number 0, 1, 2 as passed to FrameSequence, giving green, blue and red
         * lines in that order.
         */
        private static final Color[] FRAME_COLORS = {Color.green.darker(), Color.blue.darker(), Color.red.darker()};
        Options options;
        /**
         * Holds the window size option, refreshed on every windowAverage call.
         */
        Integer windowSize;

        boolean showFrames = false;

        //drawing offset
        private int offset = 0;

        public boolean getDefaultVisibility() {
            return false;
        }

        public boolean supportsRenderingLargeRegions() {
            return false;
        }

        public boolean isProOnly() {
            return true;
        }

        public void draw(GeneiousGraphics2D g,
                         int x, int y,
                         int left, int top,
                         int right, int bottom,
                         double scale, int intStart, int intEnd, int windowStart, int windowEnd) {

            // Below this zoom level nothing is drawn at all.
            if(scale < 0.001) {
                return;
            }

            final int MARGIN = 10;

            // Keeps 10 pixels free above and below the plotted line, the same margin drawScaleBar
            // applies.
            top += MARGIN;
            bottom -= MARGIN;                        

            if(((Boolean)options.getValue("showFrameGraph"))) {
                showFrames = true;
            }
            else {
                showFrames = false;
            }

            // With the AT line hidden, a grey reference line marks 50%; for top 10 and bottom 90,
            // midSpan is 80 and the line sits at 90 - 40 - 0 = 50.
            if(!((Boolean)options.getValue("showATGraph"))) {
                g.setColor(Color.gray.brighter());
                int midSpan = bottom - top;
                g.drawLine(left, bottom - midSpan / 2 - midSpan % 2, right, bottom - midSpan / 2 - midSpan % 2);
            }

            // For circular sequences offset is the original length, so positions land in the
            // middle copy and windows reaching past either end still find residues.
            x = x + offset;
            y = y + offset;

            if(!showFrames) {
                drawGraph(g, x, y, left, top, right, bottom, intStart, intEnd, windowStart, windowEnd, residues, Color.blue);
            }
            else {
                // Each frame is drawn independently over the same coordinates, in its own colour.
                for (int frame = 0; frame < 3; frame++) {
                    drawGraph(g, x, y, left, top, right, bottom, intStart, intEnd, windowStart, windowEnd,
                            new FrameSequence(residues, frame), FRAME_COLORS[frame]);
                }
            }
        }    

        private void drawGraph(GeneiousGraphics2D g, int x, int y, int left, int top, int right, int bottom, int intStart, int intEnd, int windowStart, int windowEnd, CharSequence residues, Color graphColor) {

            //Note: windowStart is position to the left of visible region where window data is retrieved from
            Double leftValue = windowAverage(x - windowStart, x - 1, residues);

            // leftValue averages the windowStart residues just before x, currentValue the visible
            // residues x to y, and rightValue the windowEnd residues after y; windowAverage widens
            // any of these that is shorter than the window size.
            Double currentValue = windowAverage(x, y, residues);

            Double rightValue = windowAverage(y + 1, y + windowEnd, residues);


            int midPosition = (left + right)/2;
            // Each outer point sits midway through its off-screen region: for left 100 and
            // intStart 40, (60 + 99) / 2 = 79, so the segment starts outside the visible area.
            int leftMidPosition = (left - intStart + (left - 1)) / 2;
            int rightMidPosition = (right + 1 + (right + intEnd)) / 2;

            g.setColor(graphColor);
            drawSegment(g, leftMidPosition, leftValue, midPosition, currentValue, top, bottom, false);
            drawSegment(g, midPosition, currentValue, rightMidPosition, rightValue, top, bottom, false);

            // The AT line reuses the GC averages, inverted in drawSegment, instead of recomputing
            // windows.
            if ((Boolean) options.getValue("showATGraph")) {
                g.setColor(Color.green.darker());
                drawSegment(g, leftMidPosition, leftValue, midPosition, currentValue, top, bottom, true);
                drawSegment(g, midPosition, currentValue, rightMidPosition, rightValue, top, bottom, true);
            }
        }

        public boolean hasValues() {
            return true;
        }

        /**
         * A range of one position is widened by windowAverage to a full window around it, so this
         * is the window value centred on position, or null near the ends.
         */
        public Double getValue(int position) {
            return windowAverage(position, position, residues);
        }

        private void drawSegment(GeneiousGraphics2D g, int leftMidPosition, Double leftValue, int midPosition, Double currentValue, int top, int bottom, boolean ATSegment) {
            // A null value from windowAverage means the window fell outside the usable residues,
            // so that segment is simply left out.
            if (!(leftValue == null || currentValue == null)) {
                // The AT fraction is taken as 1 minus the GC fraction.
                if(ATSegment) {leftValue = 1 - leftValue; currentValue = 1 - currentValue;}
                // Maps value 1 to top and value 0 to bottom; with top 10 and bottom 90, a value of
                // 0.25 lands at 90 - 20 = 70.
                g.drawLine(leftMidPosition, (int) (bottom - leftValue * (bottom - top)), midPosition, (int) (bottom - currentValue * (bottom - top)));
            }
        }     

        private Double windowAverage(int start, int end, CharSequence residues) {
            // The window size is read from options on every call, so a change takes effect on the
            // next draw.
            windowSize = (Integer) options.getValue("slidingWindowSize");

            double total = 0;
            int size = end - start + 1;
            // Widens a short range to windowSize, putting the odd extra residue on the right:
            // window 48 at position 100 gives split 47, start 77 and end 124, 48 residues in all.
            // A range already longer than the window stays as given.
            int split = Math.max(0, windowSize - size);
            start -= split/2;
            end += split/2 + split % 2;

            // Index 0 and the last two indices are never read; this margin also keeps
            // FrameSequence, which can look one position either way, inside the sequence.
            if(start < 1 || end > residues.length() - 2) {return null;}

            for (int i = start; i <= end; i++) {
                total += weightOf(residues.charAt(i));
            }
            // Returns the mean weight, from 0 for all A/T to 1 for all G/C.
            return total/(end - start + 1);
        }

        public String getName() {
            return "GC Content";
        }

        public String getLegendName() {
            return "GC Content";
        }


        /**
         * Only the first entry of residuesList is used; the other arguments are ignored.
         */
        public void setResidues(List<CharSequence> residuesList, List<NucleotideGraph> ignoredNucleotideGraphs, boolean split) {
            CharSequence residues = residuesList.get(0);
            if (getSequencePropertyRetriever().isCircularSequence(0)) {
                // Tripling the sequence lets a window around any position of a circular sequence
                // wrap across its origin.
                this.residues = CharSequenceUtilities.concatenate(Arrays.asList(residues, residues, residues));
                this.offset = residues.length();
            } else {
                this.residues = residues;
                this.offset = 0;
            }
        }

        public String getDescription() {
            return "GC(blue)/AT(green) Content for selected sequence";
        }

        public Options getOptions() {
            // Options are built once and cached; later calls return the same object, whose values
            // draw reads.
            if (options == null) {

                options = new Options(this.getClass(), getName());

                Options.BooleanOption atOption = options.addBooleanOption("showATGraph", "Show AT Graph", true);
                // The AT option reads false while it is disabled.
                atOption.setDisabledValue(false);

                final Options.BooleanOption frameOption = options.addBooleanOption("showFrameGraph", "Frame plot", false);
                // Registers the AT option as a dependent of the frame option, keyed on the value
                // false.
                frameOption.addDependent(atOption, false);
                frameOption.setDescription("<html>Show GC content in the 3rd codon position of each frame independently<br>" +
                        "frame 1 = red, 2 = green, 3 = blue</html>");

                //change increment of window size spinner when frame graph checkbox changes value
                final Options.IntegerOption windowOption = options.addIntegerOption("slidingWindowSize", "Sliding Window Size:", 48, 3, 500);

                // In frame mode the window size (default 48, range 3 to 500) is rounded down to a
                // multiple of 3, so 50 becomes 48, and the spinner steps by 3; leaving frame mode
                // only restores steps of 1.
                frameOption.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        if((Boolean)frameOption.getValue()) {
                            Integer value = (Integer)windowOption.getValue();
                            windowOption.setValue(value - value % 3);
                            windowOption.setIncrement(3);
                        } else {
                            windowOption.setIncrement(1);
                        }
                    }
            });

            }
            return options;
        }

        public boolean supportsSlidingWindows() {
            return false;
        }

        public int getDefaultHeight() {
            return 100;
        }

        public int getScaleBarWidth() {
            return 35;
        }

        /**
         * Here left carries the top y coordinate of the graph area, and the same 10 pixel margin
         * as in draw is applied to it and to bottom.
         */
        public void drawScaleBar(GeneiousGraphics2D g, int x, int left, int right, int bottom) {
            final int MARGIN = 10;
            left += MARGIN;
            bottom -= MARGIN;

            // scaleBarHeight is negative: for left 0 and bottom 100, the adjusted values 10 and 90
            // give -80, and midPoint = 90 - 40 + 0 = 50, the row draw uses for its 50% line.
            int scaleBarHeight = left - bottom;
            int midPoint = bottom + (scaleBarHeight / 2) + (scaleBarHeight % 2);

            g.setColor(Color.BLACK);

            // Draws a vertical bar on the right edge with 5 pixel ticks at 100%, 50% and 0%.
            g.drawLine(right - 5, left, right, left);
            g.drawLine(right, left, right, bottom);
            g.drawLine(right - 5, midPoint, right, midPoint);
            g.drawLine(right - 5, bottom, right, bottom);
            
            g.drawStringWithinBounds("100%", x + 4, left, 20, 8, false);
            g.drawStringWithinBounds("50%", x + 6, midPoint - 4, 18, 8, false);
            g.drawStringWithinBounds("0%", x + 6, bottom - 8, 18, 8, false);
        }


        /**
         * Scores each residue, case-insensitively, by the fraction of G or C among the bases its
         * IUPAC code stands for.
         */
        double weightOf(char residue) {
            double value;
            switch (Character.toUpperCase(residue)) {
                case 'A':
                case 'T':
                case 'U':
                    value = 0;
                    break;

                case 'G':
                case 'C':
                case 'S':
                    value = 1;
                    break;

                // W covers A or T, so it scores like them.
                case 'W':
                    value = 0;
                    break;

                // Two-base codes holding one G or C, plus N and ?, score one half.
                case 'M':
                case 'R':
                case 'Y':
                case 'K':
                case 'N':
                case '?':
                    value = 0.5;
                    break;

                // Three-base codes with one G or C score about a third; B and V, with two, score
                // about two thirds.
                case 'H':
                case 'D':
                    value = .33;
                    break;

                case 'B':
                case 'V':
                    value = .67;
                    break;

                // Gaps and any other character count as 0, the same as A or T, and still add to
                // the count that the average divides by.
                default:
                    value = 0;
                    break;
            }
            return value;
        }
    }

    //used for frame plot. Values returned are based on position, not index in input sequence
    private static class FrameSequence implements CharSequence {

        private CharSequence sequence;
        private int frame;

        /**
         * Frames outside 0 to 2 are rejected with NumberFormatException.
         */
        private FrameSequence(CharSequence sequence, int frame) {
            this.sequence = sequence;
            if(frame < 0 || frame > 2) {
                throw new NumberFormatException("Frame needs to be between 0 and 2, value is " + frame);
            }
            this.frame = frame;
        }

        public int length() {
            return sequence.length();
        }

        /**
         * Returns the residue at the nearest position whose remainder modulo 3 equals frame, so a
         * window reads only every third residue, each one repeated for up to three neighbouring
         * positions.
         */
        public char charAt(int position) {
            // Frame 0 at position 5 first gives 3, two below, so it becomes 6; at position 4 it
            // gives 3, one below, and stays.
            int index = position - position % 3 + frame;
            if(index == position + 2) {
                index -= 3;
            }
            if(index == position - 2) {
                index += 3;
            }
            // With windowAverage keeping positions between 1 and length minus 3, index stays
            // between 0 and length minus 2.
            assert index < sequence.length();
            assert index >= 0;
            return sequence.charAt(index);
        }

        /**
         * Only length and charAt are supported, which is all windowAverage calls.
         */
        public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException("subSequence not supported");
        }

        public String toString() {
            throw new UnsupportedOperationException("toString() not supported");
        }
    }
}

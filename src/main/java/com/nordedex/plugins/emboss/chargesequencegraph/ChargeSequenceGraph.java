/*
 * Plots amino acid charge along a protein by running the EMBOSS charge program with a sliding
 * window and parsing its tabular output. getOptions must be called before the calculation, since
 * it creates the window size option that performBackgroundCalculations reads. The calculation
 * fills values, minPosition, maxPosition and subtitle and records any DocumentOperationException;
 * draw and getValue then read that shared state. Any text collected into subtitle makes draw paint
 * nothing and getValue return null.
 */
package com.nordedex.plugins.emboss.chargesequencegraph;

import com.nordedex.plugins.emboss.BaseEmbossOptions;
import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.emboss.EmbossToolsPlugin;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ChargeSequenceGraph extends SequenceGraph {

    private static final String PROGRAM_NAME = "charge";

    //we are precalculating our values in the background. Values is the precalculated array (indexed array, not 1-based)
    private double[] values;
    //The sequence for which we are calculating values
    private String sequence;
    //The subtitle in the graph's name
    private StringBuilder subtitle = new StringBuilder();

    /**
     * The 0-based range of residues the program output covered; values outside it stay 0 and are
     * not drawn or reported.
     */
    private int minPosition;
    private int maxPosition;

    public ChargeSequenceGraph(String sequence) {
        this.sequence = sequence;
    }

    public String getName() {
        return "Amino Acid Charge"+(subtitle.length()>0 ? " "+subtitle.toString() : "");
    }

    public int getScaleBarWidth() {
        return GuiUtilities.getScaledValue(15);
    }

    public Options getOptions() {
        Options options = new BaseEmbossOptions(getClass(), PROGRAM_NAME);
        // Default window min(5, length), minimum min(1, length), maximum the length, e.g. a
        // 3-residue sequence gives default 3, range 1..3.
        windowSizeOption = options.addIntegerOption(SLIDING_WINDOW_KEY, "Sliding Window Size: ",
                Math.min(5, sequence.length()), Math.min(1, sequence.length()), sequence.length());
        // Stepping by 2 from an odd value keeps the window odd.
        windowSizeOption.setIncrement(2);

        // Even values are bumped up by one, e.g. 4 becomes 5; calling the listener once right away
        // corrects the initial value too.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                int value = windowSizeOption.getValue();
                if(value%2 == 0) {
                    windowSizeOption.setValue(value+1);
                }
            }
        };
        windowSizeOption.addChangeListener(listener);
        listener.objectChanged();

        return options;
    }

    @Override
    public boolean getDefaultVisibility() {
        return false;
    }

    public void drawScaleBar(GeneiousGraphics2D g, int startX, int startY, int width, int height) {
        //draw 0 axis
        g.setColor(Color.BLUE.darker());
        // Midpoint between startY and height marks charge 0; the vertical line carries ticks at
        // the top, bottom and middle.
        int midPoint = (height+startY)/2;
    	g.drawLine(width-2, startY+2, width-2, height-2);
    	g.drawLine(width-4, startY+2, width-2, startY+2);
    	g.drawLine(width-4, height-2, width-2, height-2);
    	g.drawLine(width-4, midPoint, width-2, midPoint);

    	//label it
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        Font font = g.getFont();
        Rectangle2D boundsInfo = font.getStringBounds("0", frc);
    	g.drawString("0", width-6-(int)boundsInfo.getWidth(), midPoint+((int)boundsInfo.getHeight()/2)-2);

        //draw + and - signs to indicate which part is which
        boundsInfo = font.getStringBounds("+", frc);
        g.setColor(Color.GREEN.darker());
        g.drawString("+", width-6-(int)boundsInfo.getWidth(), startY+2+((int)boundsInfo.getHeight()/2));
        g.setColor(Color.RED.darker());
        g.drawString("-", width-6-(int)boundsInfo.getWidth(), height-2);
    }

    /**
     * Result of the last calculation: the DocumentOperationException if execute threw it,
     * otherwise null; draw and getValue check it first.
     */
    private AtomicReference<Exception> calculationException = new AtomicReference<Exception>();
    public void performBackgroundCalculations(final ProgressListener progress) {
        Integer windowSizeOptionValue = windowSizeOption.getValue();

        // Integer half of the window, e.g. 5 gives 2, used to shift output positions onto
        // residues.
        final int halfWindow = windowSizeOptionValue/2;
        // One slot per residue, with a fresh array each run; slots the output never reaches stay
        // 0.
        values = new double[sequence.length()];
        // Start inverted so the first parsed line sets both bounds.
        minPosition = Integer.MAX_VALUE;
        maxPosition = Integer.MIN_VALUE;

        List<String> parameters = new ArrayList<String>();
        parameters.add("-window");
        parameters.add(windowSizeOptionValue.toString());
        parameters.add("-graph");
        parameters.add("data");
        parameters.add("-filter");

        try {
            EmbossApplicationRunner.OutputListener listener = new EmbossApplicationRunner.OutputListener() {
                private static final int POSITION_COLUMN = 0, CHARGE_COLUMN = 2;
                private boolean headerFound = false;
                public void stdoutWritten(String line) {

                    // Lines up to and including the one starting with "Position" are skipped;
                    // every later line is split on runs of whitespace.
                    if(!headerFound) {
                        if(line.startsWith("Position")){
                            headerFound = true;
                        }
                    }
                    else {
                        String[] parts = line.split("\\s+");
                        // E.g. window 5: output position 1 goes to index 1 - 1 + 2 = 2, the centre
                        // of the first window.
                        int locationInSequence = Integer.parseInt(parts[POSITION_COLUMN])-1+halfWindow; //-1 to make it 0-based, then add halfWindow to account for the fact that the first point in the graph will be halfWindow away from the start of the sequence

                        if(locationInSequence < minPosition) {
                            minPosition = locationInSequence;
                        }
                        if(locationInSequence > maxPosition) {
                            maxPosition = locationInSequence;
                        }
                        values[locationInSequence] = Double.parseDouble(parts[CHARGE_COLUMN]);
                    }
                }

                // Every line received here is appended to subtitle, which then appears in getName
                // and turns off drawing and values.
                public void a(String line) {
                    subtitle.append(line);
                }
            };

            // The window size travels in the parameters; the listener receives the output line by
            // line and fills the fields above.
            EmbossApplicationRunner.execute(EmbossToolsPlugin.class, PROGRAM_NAME, parameters, sequence, new BaseEmbossOptions(getClass(), PROGRAM_NAME), listener, ProgressListener.EMPTY, true);
            calculationException.set(null);
        } catch (DocumentOperationException e) {
            calculationException.set(e);
        }
    }

    public int getApproximateCalculationWorkRequiredPerResidue() {
        return Integer.MAX_VALUE;
    }

    public int getDefaultHeight() {
        return 50;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public void draw(GeneiousGraphics2D g, int startResidue, int endResidue, int startX, int startY, int endX, int endY, double averageResidueWidth, int previousSectionWidth, int nextSectionWidth, int previousSectionResidueCount, int nextSectionResidueCount) {
        // Once any subtitle text is present, nothing is drawn.
        if(subtitle.length() > 0) {
            return; //we can't do multiple regions
        }

        Exception calculationException = this.calculationException.get();
        // The failure message is drawn in red in place of the graph.
        if(calculationException != null) {
            g.setColor(Color.RED);
            if(calculationException instanceof DocumentOperationException) {
                g.drawString(calculationException.getMessage(), startX, startY);
            }
            else if(calculationException instanceof InterruptedException) {
                g.drawString("Calculations were interrupted", startX, startY);
            }
            return;
        }

        final int graphRegionEnd =  maxPosition;
        final int graphRegionStart =  minPosition;

		// Sections lying wholly after maxPosition or before minPosition draw nothing.
		if(startResidue > graphRegionEnd) {
            return;
        }
        if(endResidue > graphRegionEnd) {
            endX = endResidue - (int)((double)(endResidue - graphRegionEnd)*averageResidueWidth);
		}

        if(endResidue < graphRegionStart) {
            return; //if we are drawing over a place where there is no data, then don't draw anything
        }
        if(startResidue < graphRegionStart) {
            startX = startResidue - (int)((double)(graphRegionStart - startResidue)*averageResidueWidth);
        }

        g.setColor(Color.RED);

        // Each section's value is plotted at its horizontal middle.
        int averageX = (endX + startX) / 2;

        double averageValue = 0;
        // Mean over the inclusive residue range, e.g. residues 10..13 are summed and divided by 4.
        for (int i = startResidue; i <= endResidue; i++) {
                averageValue += values[i];
        }

        averageValue = averageValue / (double)(endResidue - startResidue + 1);

        //a line is only drawn towards a neighbouring section that lies completely within the calculated data
        boolean first = true;
        // If any residue of the previous section lies before minPosition, first becomes false and
        // no left segment is drawn.
        double averageValueForPrevious = startResidue == 0 ? averageValue : 0.0;
        for (int i = startResidue - 1; i >= startResidue - previousSectionResidueCount; i--) {
            if (i < minPosition)
            {
                first = false;
                break;
            }
            averageValueForPrevious += values[i];
        }

        // The left segment starts at the mean of the two section averages, e.g. 0.2 and 0.4 give
        // 0.3.
        averageValueForPrevious = averageValueForPrevious / previousSectionResidueCount;
        averageValueForPrevious += averageValue;
        averageValueForPrevious /= 2;
        int averageYForPrevious = scaleY(averageValueForPrevious, startY, endY);

        if (first) {
            int y = scaleY(averageValue, startY, endY);
            g.drawLine(startX, averageYForPrevious, averageX, y); //extend a half-value back from our left
        }

        first = true;
        double averageValueForNext = endResidue == values.length-1 ? averageValue : 0.0;
        // When the section ends past maxPosition the method returns before the right segment.
        if (endResidue <= graphRegionEnd) {
            for (int i = endResidue + 1; i <= endResidue + nextSectionResidueCount; i++) {
                // Stops at the first residue past maxPosition, so the right segment appears only
                // if the whole next section has data.
                if (i > maxPosition) {
                    first = false;
                    break;
                }
                averageValueForNext += values[i];
            }
        } else {
            return;
        }

        // As on the left, the segment ends halfway between the two section averages.
        averageValueForNext = averageValueForNext / nextSectionResidueCount;
        averageValueForNext += averageValue;
        averageValueForNext /= 2;
        int averageYForNext = scaleY(averageValueForNext, startY, endY);

        if (first) {
            int y = scaleY(averageValue, startY, endY);
            g.drawLine(averageX, y, endX, averageYForNext); //extend a half-value forward
        }
    }

    private int scaleY(double y, int startY, int endY) {
        // Maps +1 to the top edge, 0 to the middle and -1 to the bottom, e.g. startY 0, endY 50
        // and value 0.4 give 25 - 25 * 0.4 = 15.
        int averageY = (int)((endY+startY)/2-(endY-startY)/2*y);
        return averageY;
    }

    public boolean hasValues() {
        return true;    
    }

    private static final String SLIDING_WINDOW_KEY = "SLIDING_WINDOW";
    /**
     * Created by getOptions and read when the calculation starts.
     */
    private Options.IntegerOption windowSizeOption;
    /**
     * Null when subtitle is set, when the last run failed, or outside the computed range;
     * otherwise the stored charge for that 0-based residue.
     */
    public Double getValue(int residue) {
    	//we can't do values for sections with multiple regions
        if(subtitle.length() > 0) {
            return null;
        }

        Exception calculationException = this.calculationException.get();
        if(calculationException != null) {
            return null;
        }

        //values will be 0 outside the actual region over which we precalculated the data, so we return null in those cases
        if(residue < minPosition || residue > maxPosition) {
            return null;
        }

        return values[residue];
    }
}

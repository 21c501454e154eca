/*
 * Plots the charge of each residue of an amino acid sequence by running the EMBOSS charge program
 * in the background and drawing the result as a line. getOptions must run before
 * performBackgroundCalculations, because it creates the window-size option that the calculation
 * reads. The calculation fills residueCharges and the minResidue/maxResidue bounds from the rows
 * the program prints, and keeps any error text in stderrOutput. draw and getValue then read those
 * fields. Both stop early, drawing nothing or returning null, once error text or a calculation
 * exception has been recorded.
 */
package com.nordedex.plugins.emboss.chargesequencegraph;

import com.nordedex.geneious.privateApi.emboss.BaseEmbossOptions;
import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.publicapi.laf.UI;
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
    private static final String programName = "charge";
    /**
     * Holds one charge per residue index and is sized to the sequence length; entries outside
     * minResidue..maxResidue stay 0.
     */
    private double[] residueCharges;
    private String sequence;
    /**
     * Error text from every run is appended here, and nothing in this class clears it.
     */
    private StringBuilder stderrOutput = new StringBuilder();
    /**
     * These hold the first and last residue indices that received a value. Each run resets them to
     * MAX_VALUE/MIN_VALUE, so if no rows arrive min exceeds max, draw returns at once and getValue
     * gives null for every position.
     */
    private int minResidue;
    private int maxResidue;

    @Override
    public String getName() {
        // When there is error text, it is shown after the graph name, separated by a space.
        return "Amino Acid Charge" + (stderrOutput.length() > 0 ? " " + stderrOutput.toString() : "");
    }

    @Override
    public int getScaleBarWidth() {
        return GuiUtilities.getScaledValue(15);
    }

    public ChargeSequenceGraph(String sequence) {
        this.sequence = sequence;
    }

    private static final String windowSizeKey = "SLIDING_WINDOW";

    private Options.IntegerOption windowSizeOption;

    @Override
    public Options getOptions() {
        Options options = new BaseEmbossOptions(this.getClass(), programName);
        // The default is 5, the minimum 1 and the maximum the sequence length, each clamped to the
        // length; a 3-residue sequence gets default 3 and range 1..3.
        windowSizeOption = options.addIntegerOption(windowSizeKey, "Sliding Window Size: ", Math.min(5, sequence.length()), Math.min(1, sequence.length()), sequence.length());
        // Steps of 2 keep an odd value odd when it is stepped up or down.
        windowSizeOption.setIncrement(2);
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                int windowSize = windowSizeOption.getValue();
                // An even window has no centre residue, so it is raised by one; for example 4
                // becomes 5.
                if (windowSize % 2 == 0) {
                    windowSizeOption.setValue(windowSize + 1);
                }
            }
        };
        windowSizeOption.addChangeListener(listener);
        // Running the listener once here makes the initial value odd too, not only later edits.
        listener.objectChanged();
        return options;
    }

    @Override
    public boolean getDefaultVisibility() {
        return false;
    }


    @Override
    public void drawScaleBar(GeneiousGraphics2D g, int x, int y, int width, int height) {
        g.setColor(UI.General.getTextColor());
        // The vertical centre between y and height marks zero charge; this matches the centre that
        // valueToY uses.
        int midY = (height + y) / 2;
        // Draws the axis 2 px inside the right edge, with 2 px ticks at the top, the bottom and
        // the zero line.
        g.drawLine(width - 2, y + 2, width - 2, height - 2);

        g.drawLine(width - 4, y + 2, width - 2, y + 2);
        g.drawLine(width - 4, height - 2, width - 2, height - 2);

        g.drawLine(width - 4, midY, width - 2, midY);
        Font f = g.getFont();
        // The labels are measured with an identity transform so that each can be right-aligned 6
        // px left of the axis.
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        Rectangle2D bounds = f.getStringBounds("0", frc);
        g.drawString("0", width - 6 - (int) bounds.getWidth(), midY + (int) bounds.getHeight() / 2 - 2);

        // These bounds of "+" are also used to place "-".
        bounds = f.getStringBounds("+", frc);
        g.setColor(Color.GREEN.darker());
        g.drawString("+", width - 6 - (int) bounds.getWidth(), y + 2 + (int) bounds.getHeight() / 2);

        g.setColor(Color.RED.darker());
        g.drawString("-", width - 6 - (int) bounds.getWidth(), height - 2);
    }

    /**
     * performBackgroundCalculations writes this and draw and getValue read it; it is null after a
     * run that threw no DocumentOperationException.
     */
    private AtomicReference<Exception> calculationError = new AtomicReference<Exception>();

    @Override
    public void performBackgroundCalculations(ProgressListener progressListener) {
        Integer returnVal = windowSizeOption.getValue();
        // This is half the window, rounded down, so window 5 gives 2; it shifts each output row
        // onto the centre residue of its window.
        final int halfSize = returnVal / 2;

        // A new array for each run means values from an earlier window size are not kept.
        residueCharges = new double[sequence.length()];
        minResidue = Integer.MAX_VALUE;
        maxResidue = Integer.MIN_VALUE;

        List<String> cmdArgs = new ArrayList<String>();
        cmdArgs.add("-window");
        cmdArgs.add(returnVal.toString());
        cmdArgs.add("-graph");
        cmdArgs.add("data");
        cmdArgs.add("-filter");

        try {
            EmbossApplicationRunner.execute(EmbossToolsPlugin.class, programName, cmdArgs, sequence, new BaseEmbossOptions(this.getClass(), programName), new EmbossApplicationRunner.OutputListener() {
                private static final int POSITION_INDEX = 0;
                private static final int VALUE_INDEX = 2;
                // Lines up to and including the header that starts with "Position" are skipped;
                // every later line is split on whitespace.
                boolean seenStarter = false;

                @Override
                public void stdoutWritten(String output) {
                    if (!seenStarter) {
                        if (output.startsWith("Position")) {
                            seenStarter = true;
                        }
                    } else {
                        String[] values = output.split("\\s+");
                        // Converts the 1-based start of a window to the 0-based index of its
                        // centre residue; with window 5, position 1 becomes 1 - 1 + 2 = 2.
                        int position = Integer.parseInt(values[POSITION_INDEX]) - 1 + halfSize;
                        
                        if (position < minResidue)
                            minResidue = position;
                        if (position > maxResidue)
                            maxResidue = position;
                        
                        // The charge is the third whitespace-separated field.
                        residueCharges[position] = Double.parseDouble(values[VALUE_INDEX]);
                    }
                }

                // collects the program's error output
                @Override
                public void a(String output) {
                    stderrOutput.append(output);
                }
            }, ProgressListener.EMPTY, true);
            
            // A successful run clears the exception kept from an earlier run.
            calculationError.set(null);
        } catch (DocumentOperationException e) {
            calculationError.set(e);
        }
    }

    @Override
    public int getApproximateCalculationWorkRequiredPerResidue() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getDefaultHeight() {
        return 50;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public void draw(GeneiousGraphics2D g, int startResidue, int endResidue, int startXWithExtraDrawSpace, int y1, int endXWithExtraDrawSpace, int y2, double averageResidueWidth, int previousSectionWidth, int nextSectionWidth, int previousSectionResidueWidth, int nextSectionResidueWidth) {
        //if the emboss program has outputted to stderr, something went wrong
        if (stderrOutput.length() > 0)
            return;
        final Exception error = calculationError.get();
        if (error != null) {
            g.setColor(Color.RED);
            if (error instanceof DocumentOperationException) {
                g.drawString(error.getMessage(), startXWithExtraDrawSpace, y1);
            } else if (error instanceof InterruptedException) {
                g.drawString("Calculations were interrupted", startXWithExtraDrawSpace, y1);
            }
            return;
        }
        int finalMaxResidue = maxResidue;
        int finalMinResidue = minResidue;
        if (startResidue > finalMaxResidue)//the range of the calculation
            return;

        if (endResidue > finalMaxResidue)//this section contains some part of the range of the calculation
            endXWithExtraDrawSpace = endResidue - (int) ((endResidue - finalMaxResidue) * averageResidueWidth);

        if (endResidue < finalMinResidue)
            return;

        if (startResidue < finalMinResidue)
            startXWithExtraDrawSpace = startResidue - (int) ((finalMinResidue - startResidue) * averageResidueWidth);

        g.setColor(Color.RED);
        int middle = (startXWithExtraDrawSpace + endXWithExtraDrawSpace) / 2;

        // Averages the charge over the residues in this section; residues 10..12 with 0.2, 0.4 and
        // 0.6 give 0.4.
        double charge = 0;
        for (int i = startResidue; i <= endResidue; i++) {
            charge += residueCharges[i];
        }
        charge /= endResidue - startResidue + 1;

        // The left half-segment rises from the mean of the previous section's average and this
        // section's average, drawn at the left edge, to this section's average, drawn at the
        // middle. The right half-segment mirrors it, so neighbouring sections meet at the same
        // height. For example, 0.2 before and 0.4 here put the left edge at 0.3.
        double previousCharge = startResidue == 0 ? charge : 0;//handle the edge
        boolean drawPrevious = true;
        for (int i = startResidue - 1; i >= startResidue - previousSectionResidueWidth; i--) {
            // If the previous section reaches before the first computed residue, no left segment
            // is drawn.
            if (i < minResidue) {
                drawPrevious = false;
                break;
            }
            previousCharge += residueCharges[i];
        }
        previousCharge = ((previousCharge / previousSectionResidueWidth) + charge) / 2;
        if (drawPrevious)
            g.drawLine(startXWithExtraDrawSpace, valueToY(previousCharge, y1, y2), middle, valueToY(charge, y1, y2));

        // The right segment is left out when this section runs past the last computed residue.
        if (endResidue > finalMaxResidue)
            return;

        double nextCharge = endResidue == residueCharges.length - 1 ? charge : 0;//handle the edge
        boolean drawNext = true;
        for (int i = endResidue + 1; i <= endResidue + nextSectionResidueWidth; i++) {
            if (i > maxResidue) {
                drawNext = false;
                break;
            }
            nextCharge += residueCharges[i];
        }
        nextCharge = ((nextCharge / nextSectionResidueWidth) + charge) / 2;
        if (drawNext)
            g.drawLine(middle, valueToY(charge, y1, y2), endXWithExtraDrawSpace, valueToY(nextCharge, y1, y2));
    }

    /**
     * Maps a charge to a y coordinate, with 0 at the middle and ±1 near y1 or y2; values beyond ±1
     * fall outside the band. With y1 = 0 and y2 = 50, a charge of 0.5 gives 25 - 25 * 0.5 = 12.5,
     * which truncates to 12.
     */
    private int valueToY(double value, int y1, int y2) {
        return (int) ((y2 + y1) / 2 - ((y2 - y1) / 2 * value));
    }

    @Override
    public boolean hasValues() {
        return true;
    }

    @Override
    public Double getValue(int position) {
        // Gives null after any error, and for positions outside the computed range, so callers
        // never see the zero padding.
        if (stderrOutput.length() > 0)
            return null;
        //if an exception has occurred, value is null
        if (calculationError.get() != null)
            return null;

        if (position < minResidue)
            return null;
        
        if (position > maxResidue)
            return null;

        return residueCharges[position];
    }
}

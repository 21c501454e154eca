/*
 * Builds a per-residue amino acid charge track by running the EMBOSS "charge" program on the
 * sequence and parsing its tabular output. getOptions has to run before
 * performBackgroundCalculations, because the sliding-window option it creates is read there. The
 * background step fills charges, minIndex, maxIndex, detail and failure, which draw, getName and
 * getValue then read. Any stderr text or caught failure hides the plotted values. draw averages
 * charges over the visible span, joins that average to the averages of the neighbouring windows
 * with line segments, and uses toY to place each charge vertically.
 */
package com.nordedex.plugins.emboss.chargesequencegraph;

import com.nordedex.geneious.privateApi.emboss.BaseEmbossOptions;
import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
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

    /**
     * Indexed by residue. Entries the program never reports stay 0.0, so only the
     * minIndex..maxIndex range holds real data.
     */
    private double[] charges;
    private String sequence;
    /**
     * Collects everything the program writes to stderr. It is appended to the graph name, and
     * while it is non-empty draw shows nothing and getValue returns null.
     */
    private StringBuilder detail = new StringBuilder();
    /**
     * Bounds of the positions actually parsed. They start inverted (MAX_VALUE, MIN_VALUE), so a
     * run with no data rows leaves getValue always null and makes draw return early.
     */
    private int minIndex;
    private int maxIndex;

    public ChargeSequenceGraph(String sequence) {
        this.sequence = sequence;
    }

    public String getName() {
        return "Amino Acid Charge" + (detail.length() > 0 ? " " + detail.toString() : "");
    }

    @Override
    public int getScaleBarWidth() {
        return 15;
    }

    private static final String WINDOW_OPTION =  "SLIDING_WINDOW";
    private Options.IntegerOption windowOption;
    public Options getOptions() {
        Options options = new BaseEmbossOptions(getClass(), PROGRAM_NAME);
        // Default is 5, capped at the sequence length. Steps of 2 keep an odd value odd, so the
        // window has a centre residue.
        windowOption = options.addIntegerOption(WINDOW_OPTION, "Sliding Window Size:", Math.min(5, sequence.length()), Math.min(1, sequence.length()), sequence.length());
        windowOption.setIncrement(2);
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                int windowSize = windowOption.getValue();
                // An even size such as 4 is raised to 5, so the window stays centred on one
                // residue.
                if(windowSize % 2 == 0) {
                    windowOption.setValue(windowSize + 1);
                }
            }
        };
        windowOption.addChangeListener(listener);
        // Run once right away so that an even default, such as a sequence length of 2, is also
        // made odd.
        listener.objectChanged();
        return options;
    }

    @Override

    public boolean getDefaultVisibility() {
        return false;
    }

    @Override
    public void drawScaleBar(GeneiousGraphics2D g, int rulerStartX, int rulerStartY, int width, int rulerEndY) {
        g.setColor(Color.BLUE.darker());
        int middle = (rulerEndY + rulerStartY)/2;
        // A bracket 2 px in from the right edge, with ticks at the top, the middle (zero charge)
        // and the bottom, lines up with the scale used by toY.
        g.drawLine(width - 2, rulerStartY + 2, width - 2, rulerEndY - 2);
        g.drawLine(width - 4, rulerStartY + 2, width - 2, rulerStartY + 2);
        g.drawLine(width - 4, rulerEndY - 2, width - 2, rulerEndY - 2);
        g.drawLine(width - 4, middle, width - 2, middle);

        Font font = g.getFont();
        FontRenderContext context = new FontRenderContext(new AffineTransform(), true, true);

        Rectangle2D zero = font.getStringBounds("0", context);
        g.drawString("0", width - 10 - (int)zero.getWidth()/2, middle + (int)zero.getHeight()/2-2);

        Rectangle2D plus = font.getStringBounds("+", context);
        g.setColor(Color.GREEN.darker());
        g.drawString("+", width - 10 - (int)plus.getWidth()/2, rulerStartY + 2 + (int)plus.getHeight()/2);

        g.setColor(Color.RED.darker());
        // "-" is centred using the width of "+", so both signs share one column.
        g.drawString("-", width - 10 - (int)plus.getWidth()/2, rulerEndY - 2);
    }

    /**
     * Written by the background calculation and read by draw and getValue, so it is held in an
     * atomic reference. It is reset to null after each successful run.
     */
    private AtomicReference<Exception> failure = new AtomicReference<Exception>();

    public void performBackgroundCalculations(ProgressListener progressListener) {
        Integer window = windowOption.getValue();
        // The program reports each window by its first residue. Adding halfWindow moves the value
        // to the window's centre.
        final int halfWindow = window/2;
        charges = new double[sequence.length()];
        minIndex = Integer.MAX_VALUE;
        maxIndex = Integer.MIN_VALUE;

        List<String> args = new ArrayList<String>();
        args.add("-window");
        args.add(window.toString());
        args.add("-graph");
        args.add("data");
        // "-graph data" and "-filter" make the program write its data table to stdout, where the
        // listener parses it.
        args.add("-filter");
        try {
            EmbossApplicationRunner.OutputListener listener = new EmbossApplicationRunner.OutputListener() {
                private static final int STATE_IDLE = 0;
                private static final int STATE_READING = 2;
                private boolean headerSeen = false;

                public void stdoutWritten(String text) {
                    // Lines before the one starting with "Position" are header text and are
                    // skipped.
                    if(!headerSeen) {
                        if(text.startsWith("Position")) {
                            headerSeen = true;
                        }
                    } else {
                        String[] pieces = text.split("\\s+");
                        // The first field is 1-based. For example, with a window of 5, row "1"
                        // maps to index 1-1+2 = 2, the centre of residues 0..4. The third field
                        // holds the charge.
                        int pos = Integer.parseInt(pieces[0])-1+halfWindow;
                        if(pos < minIndex) {
                            minIndex = pos;
                        }
                        if(pos > maxIndex) {
                            maxIndex = pos;
                        }
                        charges[pos] = Double.parseDouble(pieces[2]);
                    }
                }

                public void stderrWritten(String text) {
                    detail.append(text);
                }
            };
            EmbossApplicationRunner.execute(EmbossToolsPlugin.class, PROGRAM_NAME, args, sequence, new BaseEmbossOptions(getClass(), PROGRAM_NAME), listener, ProgressListener.EMPTY, true);
            failure.set(null);
        } catch (DocumentOperationException e) {
            failure.set(e);
        }
    }

    @Override
    public int getApproximateCalculationWorkRequiredPerResidue() {
        // Reports the largest possible per-residue cost for this graph.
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

    public void draw(GeneiousGraphics2D g, int startX, int endX, int scorePositionStartX, int top, int scorePositionEndX, int bottom, double unitsPerPixel, int firstVisible, int lastVisible, int windowLeft, int windowRight) {
        // Any stderr output suppresses drawing entirely, even when the run itself did not fail.
        if(detail.length()>0) {
            return;
        }
        final Exception e = failure.get();
        if(e != null) {            
            g.setColor(Color.RED);
            if(e instanceof DocumentOperationException) {
                g.drawString(e.getMessage(), scorePositionStartX, top);
            } else if(e instanceof InterruptedException) {
                g.drawString("Calculations were interrupted", scorePositionStartX, top);
            }
            return;
        }

        int maxIndex = this.maxIndex;
        int minIndex = this.minIndex;

        // Nothing is drawn when the visible span starts after the last computed position.
        if(startX > maxIndex) {
            //[-----] [======]
            return;
        } else {
            if(endX > maxIndex) {
                //[-----[=]=====]
                scorePositionEndX = endX - (int)((endX - maxIndex)*unitsPerPixel);
            }
        }

        if(endX < minIndex) {
            //[=======] [------]
            return;
        } else {
            if(startX < minIndex) {
                //[-----[=]=====]
                scorePositionStartX = startX - (int)((minIndex - startX)*unitsPerPixel);
            }
        }

        g.setColor(Color.RED);
        int middleX = (scorePositionStartX + scorePositionEndX)/2;

        double sum = 0.0;
        for(int i=startX; i<=endX; i++) {
            sum += charges[i];
        }
        // The mean charge over residues startX..endX. It is plotted at middleX.
        double innerAvg = sum/(endX - startX + 1);

        double centerWindowAvg;
        boolean ok = true;
        // At the sequence start the inner average seeds the left sum.
        if(startX == 0) {
            sum = innerAvg;
        } else {
            sum = 0.0;
        }
        // Walks back windowLeft residues. If any of them falls before the first computed position,
        // the left segment is dropped.
        for(int i=startX-1; i>=startX-windowLeft; i--) {
            if(i<this.minIndex) {
                ok = false;
                break;
            }
            sum += charges[i];
        }
        // The left edge point is the midpoint of the left-window mean and the inner mean. For
        // example, left charges 0.2 and 0.6 give 0.4, and with an inner mean of 0.4 the edge lands
        // at 0.4.
        centerWindowAvg = (sum/windowLeft + innerAvg) / 2.0;

        if(ok) {
            g.drawLine(scorePositionStartX, toY(centerWindowAvg, top, bottom), middleX, toY(innerAvg, top, bottom));
        }

        ok = true;
        // The right segment is attempted only when the span ends at or before the last computed
        // position. It mirrors the left case, seeding from innerAvg at the final residue.
        if(endX <= maxIndex) {
            if(endX == charges.length-1) {
                sum = innerAvg;
            } else {
                sum = 0.0;
            }
            for(int i=endX + 1; i<=endX + windowRight; i++) {
                if(i>this.maxIndex) {
                    ok = false;
                    break;
                }
                sum += charges[i];
            }
            centerWindowAvg = (sum/windowRight + innerAvg) / 2.0;
            if(ok) {
                g.drawLine(middleX, toY(innerAvg, top, bottom), scorePositionEndX, toY(centerWindowAvg, top, bottom));
            }
        }
    }

    private int toY(double charge, int top, int bottom) {
        // Zero charge maps to the vertical middle, +1 to the top and -1 to the bottom. For
        // example, with top 0 and bottom 50, a charge of 0.4 gives 25 - 25*0.4 = 15.
        return (int)((bottom + top)/2-(bottom-top)/2 * charge);
    }

    @Override
    public boolean hasValues() {
        return true;
    }


    @Override
    public Double getValue(int index) {
        // Values are withheld after stderr output or a failed run, and outside the parsed position
        // range.
        if(detail.length() > 0) {
            return null;
        }
        if(failure.get() != null) {
            return null;
        }
        if(index >= minIndex && index <= maxIndex) {
            return charges[index];
        }
        return null;
    }
}

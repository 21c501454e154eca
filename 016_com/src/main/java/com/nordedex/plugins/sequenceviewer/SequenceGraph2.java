/*
 * Wraps one SequenceGraph for the sequence viewer and adds per-instance visibility, selection,
 * height and a background calculation cycle. The owner passes residues through setResidues and may
 * call calculateInBackground to run the graph's heavy work on a low-priority thread. It then calls
 * draw, which cancels any running calculation and waits for it to end before painting inside a
 * clip. The calculating, cancelRequested and stale flags are shared between the painting thread
 * and the calculation thread and are guarded by this object's monitor.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceRenderContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SequenceGraph2 {
    private boolean visible;
    /**
     * Selects what setResidues passes on: -2 hands over every sequence, 0 or more hands over one
     * sequence, and any other negative value hands over the combined residues.
     */
    private int sequenceIndex;
    private boolean residueMode;
    private SequenceGraph graph;
    private int graphHeight;
    private boolean selected;
    /**
     * Set only outside residue mode, when more than the current sequence is shown; draw and
     * drawScaleBar then do nothing.
     */
    private boolean skipDrawing = false;
    private Options options;
    private boolean largeData = false;
    private boolean defaultVisible;

    public SequenceGraph2(boolean largeData, int sequenceIndex, boolean residueMode, SequenceGraph graph, SequenceGraph.SequencePropertyRetriever propertyRetriever) {
        graph.setPropertyRetrievalCallback(propertyRetriever);
        options = graph.getOptions();
        this.sequenceIndex = sequenceIndex;
        this.residueMode = residueMode;
        this.graph = graph;
        // Large-data handling applies only when the caller asks for it and there are more than
        // 1,000,000 sequences. For example, 2,000,000 sequences with the flag set gives true, and
        // 500,000 gives false.
        this.largeData = largeData && propertyRetriever.getEndGapsManager().getSequenceCount() > 1000000;
        // With large data, only graphs whose name contains "coverage", in any letter case, keep
        // their default visibility; all others start hidden.
        this.defaultVisible = graph.getDefaultVisibility() && (!this.largeData || graph.getName().toLowerCase().contains("coverage"));
    }

    public boolean supportsLargeRegions() {
        return graph.supportsRenderingLargeRegions();
    }

    public Options getOptions() {
        return options;
    }

    public String getName() {
        return graph.getName();
    }

    public String getLegendName() {
        return graph.getLegendName();
    }

    public String getLabel() {
        // Per-sequence graphs (index 0 or more) get one leading space before the legend name; -1
        // and -2 get the bare name.
        if (getSequenceIndex() >= 0) {
            return " " + getLegendName();
        } else {
            return getLegendName();
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setResidues(CharSequence allResidues, List<CharSequence> residuesPerSequence, int start, int endExclusive, boolean showingOnlyCurrentSequence, List<NucleotideGraph> graphsPerSequence, boolean dataRetrievedPartialSequence) {
        if (residueMode) {
            // Index -2 passes every sequence's residues and graphs through unchanged and keeps the
            // partial-sequence flag.
            if (sequenceIndex == -2) {
                graph.setResidues(residuesPerSequence, graphsPerSequence, dataRetrievedPartialSequence);
            } else if (sequenceIndex < residuesPerSequence.size()) {
                CharSequence res = sequenceIndex >= 0 ? residuesPerSequence.get(sequenceIndex) : allResidues;
                NucleotideGraph graph2 = sequenceIndex >= 0 ? graphsPerSequence.get(sequenceIndex) : null;
                List<CharSequence> residues = Collections.singletonList(res);
                List<NucleotideGraph> graphs2 = Collections.singletonList(graph2);
                graph.setResidues(residues, graphs2, false);
            }
        } else {
            // Outside residue mode nothing is handed to the graph; drawing is simply switched off
            // whenever other sequences are shown too.
            skipDrawing = !showingOnlyCurrentSequence;
        }
        // Clearing stale lets the next calculateInBackground start a new calculation for these
        // residues.
        stale = false;
    }

    /**
     * Allows a new background calculation without supplying residues.
     */
    public void markFresh() {
        stale = false;
    }

    private boolean calculating = false;
    private boolean cancelRequested = false;
    /**
     * Set after a calculation finishes without being cancelled; while true, calculateInBackground
     * does nothing until setResidues or markFresh clears it.
     */
    private boolean stale = false;

    public boolean isCalculating() {
        synchronized (this) {
            return calculating;
        }
    }

    /**
     * The check-and-set of calculating happens under the lock, so two callers cannot both start a
     * thread. The listener is told after the calculation ends, also when it was cancelled, but not
     * when the graph throws.
     */
    public void calculateInBackground(final SimpleListener listener) {
        synchronized (this) {
            if (calculating) {
                return;
            }
            if (stale) {
                return;
            }
            calculating = true;
        }
        Thread calculatingThread = new Thread("Calculate sequence graph in background for " + getName()) {
            @Override
            public void run() {
                runCalculation();
                listener.objectChanged();
            }
        };
        // Minimum priority makes the scheduler favour other threads, such as painting, over this
        // calculation.
        calculatingThread.setPriority(Thread.MIN_PRIORITY);
        calculatingThread.start();
    }

    /**
     * Only sets a flag. The graph sees it through the progress listener's isCanceled and must stop
     * on its own, which is why draw polls isCalculating afterwards.
     */
    public synchronized void cancelCalculation() {
        if (!calculating) {
            return;
        }
        cancelRequested = true;
    }


    /**
     * Runs on the background thread. The progress listener ignores progress and messages and only
     * reports cancellation to the graph.
     */
    private void runCalculation() {
        long start = Logs.start();
        ProgressListener progress = new ProgressListener() {
            protected void _setProgress(double progress) {
            }

            protected void _setIndeterminateProgress() {
            }

            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                synchronized (this) {
                    return cancelRequested;
                }
            }
        };
        try {
            graph.performBackgroundCalculations(progress);
            Logs.duration(start, 500, "calculate graph values for " + getName());
        } finally {
            // The finally block clears calculating even if the graph throws, so draw's wait loop
            // ends. Only a run that was not cancelled marks its results as current, and
            // cancelRequested is reset so the next run starts uncancelled.
            synchronized (this) {
                calculating = false;
                if (!cancelRequested) {
                    stale = true;
                }
                cancelRequested = false;
            }
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Stops any background calculation and polls every 10 ms until it has ended, so the graph is
     * never drawn while its values are being computed.
     */
    public void draw(SequenceRenderContext context, double horizontalZoomLevel, int firstVisibleResidue, int firstNonVisibleResidue) {
        if (skipDrawing) {
            return;
        }
        cancelCalculation();
        while (isCalculating()) {
            ThreadUtilities.sleep(10);
        }
        Shape clip = context.graphics.getClip();
        // When the painter pads, the clip grows 3 pixels on each side horizontally: left 10 and
        // right 109 give x 7 and width 100 + 6 = 106.
        int extra = context.viewer.painter.hasPadding() ? 3 : 0;
        context.viewer.painter.clipToRegion(context.graphics, context.left - extra, context.top, context.right - context.left + 1 + extra * 2, context.bottom - context.top + 1);
        long start = Logs.start();
        graph.draw(context.geneiousGraphics, context.xOffset, context.yOffset, context.left, context.top, context.right, context.bottom, horizontalZoomLevel, context.firstResidue, firstVisibleResidue, context.lastResidue, firstNonVisibleResidue);
        Logs.duration(start, 100, "to draw graph section for " + getName());
        // Restores the caller's clip so later painting is not confined to this graph.
        context.graphics.setClip(clip);
    }

    public long getCalculationWorkPerResidue() {
        return graph.getApproximateCalculationWorkRequiredPerResidue();
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getGraphHeight() {
        return graphHeight;
    }

    /**
     * Adds 2 pixels to the graph height for layout.
     */
    public int getPaddedHeight() {
        return graphHeight + 2;
    }

    /**
     * Graphs drawn above the residues are shifted down 1 pixel; drawScaleBar adds this to its top
     * edge.
     */
    public int getVerticalOffset() {
        return graph.getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES ? 1 : 0;
    }

    public SequenceGraph.Location getDefaultLocation() {
        return graph.getDefaultLocation();
    }

    public void setSequenceIndex(int i) {
        sequenceIndex = i;
    }

    public void setGraphHeight(int graphHeight) {
        this.graphHeight = graphHeight;
    }

    /**
     * Draws nothing for skipped or invisible graphs, or when the scale bar has zero width. The bar
     * is right-aligned at rightX and centred on centreY: with centreY 50, height 20 and an
     * above-residue graph, top is 50 - 10 + 1 = 41 and the bar covers rows 41 to 60.
     */
    public void drawScaleBar(Graphics2D g, GeneiousGraphics2D showCoordinatePlugins, int rightX, int centreY, boolean highlighted) {
        if (skipDrawing) {
            return;
        }
        if (graph.getScaleBarWidth() == 0) {
            return;
        }
        if (!isVisible()) {
            return;
        }
        int leftX = rightX - graph.getScaleBarWidth();
        int top = centreY - graphHeight / 2 + getVerticalOffset();
        Shape clip = g.getClip();
        // The clip covers leftX through rightX inclusive, while the graph is given rightX-1 as its
        // right edge.
        g.clipRect(leftX, top, rightX - leftX + 1, graphHeight);
        graph.drawScaleBar(showCoordinatePlugins, leftX, top, rightX-1, top + graphHeight - 1);
        g.setClip(clip);
    }

    public SequenceGraph getGraph() {
        return graph;
    }

    public boolean isSkipDrawing() {
        return skipDrawing;
    }

    public boolean isProOnly() {
        return graph.isProOnly();
    }

    public boolean isDefaultVisible() {
        return defaultVisible;
    }
}

/*
 * Wraps one sequence graph for the viewer: it keeps the graph's height and visibility in
 * Preferences, runs its background calculation on a worker thread, and draws its sections and
 * scale bar. Each key combines "show" or "height", the view mode and the graph name, so a graph
 * named GC in a single-sequence view uses "show_graph_single_GC". Calculation and drawing
 * coordinate through the calculating, cancelRequested and stale flags. Drawing cancels any running
 * calculation and waits for it to end. A completed calculation marks the wrapper stale, which
 * blocks new calculations until updateResidues or clearStale resets it.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.utilities.Utils;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGraphWrapper {
    private SequenceGraph graph;
    private Options options;
    private String heightKey;
    private String visibilityKey;
    private boolean enabled;
    private boolean calculating;
    private boolean skipDrawing = false;

    private boolean cancelRequested;
    private Preferences preferences;
    private int sequenceIndex;
    private int height;
    /**
     * Set from dataIsWhole; when it is false, updateResidues passes no residues to the graph and
     * only sets skipDrawing.
     */
    private boolean singleSequence;
    private boolean stale;

    public SequenceViewerGraphWrapper(boolean viewIsSingle, int sequenceIndex, boolean dataIsWhole, SequenceGraph graph, Preferences preferences) {
        this.options = graph.getOptions();
        calculating = false;
        stale = false;
        cancelRequested = false;
        this.sequenceIndex = sequenceIndex;
        singleSequence = dataIsWhole;
        this.graph = graph;
        this.preferences = preferences;

        String base = viewIsSingle? "_graph_single_" : "_graph_alignment_";

        visibilityKey = "show" + base + graph.getName();
        heightKey = "height" + base + graph.getName();
        
        loadHeight();
    }

    public Options getOptions() {
        return options;
    }

    public void loadHeight() {
        height = preferences.getInt(heightKey, graph.getDefaultHeight());
    }

    public String getName() {
        return graph.getName();
    }

    public String getLegendName() {
        return graph.getLegendName();
    }

    public String getLabel() {
        return getSequenceIndex() >= 0 ? " " + getLegendName() : getLegendName();
    }

    public void setVisible(boolean visible) {
        preferences.putBoolean(visibilityKey, visible);
    }

    public boolean isVisible() {
        return preferences.getBoolean(visibilityKey, graph.getDefaultVisibility());
    }

    public void updateResidues(CharSequence singleSequenceResidues, CharSequence[] allSequenceResidues, int cons, int leng, boolean nonSquash, NucleotideGraph[] ambiguousBases) {
        if (singleSequence) {
            // an index of -2 means the graph covers all sequences
            if (sequenceIndex == -2)
                graph.setResidues(allSequenceResidues, ambiguousBases);
            else if (sequenceIndex < allSequenceResidues.length) {
                // A non-negative index supplies that sequence and its ambiguous-base graph, while
                // any other negative index uses the separate single-sequence residues with no
                // ambiguous-base graph. Indexes at or beyond the array length leave the graph's
                // residues unchanged.
                CharSequence residues = sequenceIndex >= 0? allSequenceResidues[sequenceIndex] : singleSequenceResidues;
                NucleotideGraph graphRes = sequenceIndex >= 0? ambiguousBases[sequenceIndex] : null;
                graph.setResidues(new CharSequence[] { residues }, new NucleotideGraph[] { graphRes });
            }
        } else
            skipDrawing = !nonSquash;

        stale = false;
    }

    public void clearStale() {
        stale = false;
    }

    public boolean isCalculating() {
        return calculating;
    }

    public void startCalculation(final SimpleListener listener) {
        // Nothing is started while a calculation is running, or while the last finished one has
        // not been cleared by new residues or clearStale.
        if (calculating)
            return;

        if (stale)
            return;

        calculating = true;
        
        // The listener is notified from the worker thread after calculate returns, including after
        // a cancelled run.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                calculate();
                listener.objectChanged();
            }
        });

        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Synchronized with the end of calculate, so a cancel either reaches the running calculation
     * or is ignored once calculating has been cleared.
     */
    public synchronized void requestCancel() {
        if (!calculating)
            return;

        cancelRequested = true;
    }

    private void calculate() {
        long t = System.currentTimeMillis();
        
        // The graph learns of a cancel only by polling isCanceled; progress values and messages
        // are discarded.
        ProgressListener prog = new ProgressListener() {
            public void _setProgress(double progress) {}
            public void _setIndeterminateProgress() {}
            public void _setMessage(String message) {}

            public boolean isCanceled() {
                return cancelRequested;
            }
        };

        graph.performBackgroundCalculations(prog);

        Logs.logIfSlow(t, 500, "calculate graph values for " + getName());

        // A cancelled run leaves stale false, so a later startCalculation can retry; the cancel
        // flag is then reset for the next run.
        synchronized (this) {
            calculating = false;
            
            if (!cancelRequested)
                stale = true;

            cancelRequested = false;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void drawSection(SequenceCanvasGraphRenderer.DrawGraphSection section, double xScale, int min, int max) {
        if (skipDrawing)
            return;
            
        // Drawing needs a settled graph, so this cancels any calculation and polls every 10 ms
        // until the worker clears calculating.
        requestCancel();

        while (isCalculating())
            Utils.sleep(10);

        // The clip is saved before the frame and graph are drawn and restored afterwards, so clip
        // changes made while drawing do not carry over to later painting.
        Shape prevClip = section.graphics.getClip();

        section.renderer.transformer.drawRectangle(section.graphics, section.left, section.top, section.right - section.left + 1, section.bottom - section.top + 1);

        long t = System.currentTimeMillis();
        graph.draw(section.canvas, section.startResidue, section.endResidue, section.left, section.top, section.right, section.bottom, xScale, section.graphWidth, min, section.graphHeight, max);
        Logs.logIfSlow(t, 100, "to draw graph section for " + getName());

        section.graphics.setClip(prevClip);
    }

    public long getCalculationWorkPerResidue() {
        return graph.getApproximateCalculationWorkRequiredPerResidue();
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getHeight() {
        return height;
    }

    public int getTotalHeight() {
        return height + 2;
    }

    public int getLocationOffset() {
        return graph.getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES? 2 : 0;
    }

    public void setSequenceIndex(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    public void setHeight(int height) {
        // Unlike loadHeight, this also stores the height in Preferences, where later wrappers for
        // the same graph name and view mode read it.
        this.height = height;
        preferences.putInt(heightKey, height);
    }

    public void drawScaleBar(Graphics2D graphics, GeneiousGraphics2D lineDrawer, int right, int sequenceTop, boolean squash) {
        if (skipDrawing)
            return;
            
        if (graph.getScaleBarWidth() == 0)
            return;

        if (!getEnabled())
            return;

        int left = right - graph.getScaleBarWidth();
        // The scale bar is centred vertically on sequenceTop. Height 40 at sequenceTop 100 gives a
        // clip from 80 to 119, and the bar is drawn one pixel inside the clip's right edge.
        int top = sequenceTop - height / 2;

        Shape prevClip = graphics.getClip();
        graphics.clipRect(left, top, right - left + 1, height);

        graph.drawScaleBar(lineDrawer, left, top, right - 1, top + height - 1);

        graphics.setClip(prevClip);
    }

    public SequenceGraph getGraph() {
        return graph;
    }

    public boolean getSkipDrawing() {
        return skipDrawing;
    }

    public boolean isProOnly() {
        return graph.isProOnly();
    }
}

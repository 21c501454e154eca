/*
 * Wraps one SequenceGraph as a viewer track. The track keeps its height and visibility in
 * Preferences, under keys built from the graph name and whether it is a single-sequence or
 * alignment track. setSequences pushes residues into the graph and clears the calculated flag.
 * calculateInBackground then runs the graph's background work on a low-priority thread,
 * coordinated through the synchronized calculating, calculated and cancelRequested flags, and
 * notifies a listener when done. draw first cancels any running calculation and waits for it to
 * end, then clips and delegates to the graph. A track marked outdated skips both drawing and its
 * scale bar.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.GraphSegment;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SequenceGraphTrack {
    /**
     * Current overall 'enabled' flag.
     */
    private boolean enabled;
    private Preferences preferences;
    /**
     * When multiSequence is set, -2 selects the whole alignment, other negative values select the
     * reference, and values of zero or more index into the sequence list.
     */
    private int sequenceIndex;
    private boolean multiSequence;
    private SequenceGraph graph;
    private int height;
    private String showKey;
    private String heightKey;
    /**
     * Set only for tracks that are not multi-sequence, from the upToDate argument of setSequences.
     */
    private boolean outdated = false;
    private Options options;


    /**
     * The retrieval callback is registered before anything else reads the graph. For a graph named
     * Coverage with showAlways true, the keys become "show_graph_single_Coverage" and
     * "height_graph_single_Coverage".
     */
    public SequenceGraphTrack(boolean showAlways, int sequenceIndex, boolean multiSequence, SequenceGraph graph, Preferences preferences, SequenceGraph.SequencePropertyRetriever callback) {

        graph.setPropertyRetrievalCallback(callback);

        options = graph.getOptions();
        
        this.sequenceIndex = sequenceIndex;
        this.multiSequence = multiSequence;
        this.graph = graph;
        this.preferences = preferences;
        String keyBase = "_graph_" + (showAlways ? "single_" : "alignment_") + graph.getName();
        showKey = "show" + keyBase;
        heightKey = "height" + keyBase;


        loadHeight();
    }

    public boolean supportsLargeRegions() {
        return graph.supportsRenderingLargeRegions();
    }

    public Options getOptions() {
        return options;
    }

    public void loadHeight() {
        // The graph's default height is used when no height has been stored under this track's
        // key.
        height = preferences.getInt(heightKey, graph.getDefaultHeight());
    }

    public String getName() {
        return graph.getName();
    }

    public String getLegendName() {
        return graph.getLegendName();
    }

    public String getLabel() {
        // Tracks tied to one sequence (index 0 or more) get a leading space before the legend
        // name; reference and whole-alignment tracks do not.
        if(getSequenceIndex() >= 0) {
            return " " + getLegendName();
        } else {
            return getLegendName();
        }
    }

    public void setVisible(boolean show) {
        // Visibility is not cached in a field, so every track using the same Preferences node and
        // key sees the change at once.
        preferences.putBoolean(showKey, show);
    }

    public boolean isVisible() {
        return preferences.getBoolean(showKey, graph.getDefaultVisibility());
    }

    public void setSequences(CharSequence reference, List<CharSequence> seqs, int startIndex, int endIndex, boolean upToDate, List<NucleotideGraph> alignmentGraphs, boolean hasGaps) {
        if(multiSequence) {
            // The whole-alignment track hands over every sequence, its graph and the gap flag. A
            // single-sequence index at or beyond the list size leaves the graph's residues
            // untouched.
            if(sequenceIndex == -2) {
                //whole alignment
                graph.setResidues(seqs, alignmentGraphs, hasGaps);
            } else if(sequenceIndex < seqs.size()) {
                // single sequence
                CharSequence sequence = sequenceIndex >= 0 ? seqs.get(sequenceIndex) : reference;
                // The reference has no per-sequence nucleotide graph, so null is passed for it.
                NucleotideGraph nucleotideGraph = sequenceIndex >= 0 ? alignmentGraphs.get(sequenceIndex) : null;

                graph.setResidues(Collections.singletonList(sequence), Collections.singletonList(nucleotideGraph), false);
            }
        } else {
            // A non-multi track only records whether its data is stale; no residues are passed to
            // the graph here.
            this.outdated = !upToDate;
        }
        // Reached on every path, including the skipped index case, so the next
        // calculateInBackground always recomputes.
        calculated = false;
    }

    public void invalidate() {
        calculated = false;
    }

    /**
     * All three flags are read and written under this track's monitor. calculating stays true from
     * the claim in calculateInBackground until calculate finishes.
     */
    private boolean calculating = false;
    private boolean cancelRequested = false;
    private boolean calculated = false;

    public boolean isCalculating() {
        synchronized(this) {
            return calculating;
        }
    }

    public void calculateInBackground(final SimpleListener listener) {
        synchronized(this) {
            // The check and the claim share one lock, so two callers cannot both start a thread,
            // and results already calculated are not recomputed.
            if(calculating) {
                return;
            }
            if(calculated) {
                return;
            }
            calculating = true;
        }

        Thread thread = new Thread("Calculate sequence graph in background for " + getName()) {
            @Override
            public void run() {
                calculate();
                // The listener is notified on the worker thread after every run, including a
                // cancelled one.
                listener.objectChanged();
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public synchronized void cancelCalculation() {
        if(!calculating) {
            return;
        }
        // Cancelling only raises a flag; the graph stops early only if it polls isCanceled on the
        // progress listener below.
        cancelRequested = true;
    }

    private void calculate() {
        long s = Logs.start();
        ProgressListener pl = new ProgressListener() {
            protected void _setProgress(double percentage) {

            }

            protected void _setIndeterminateProgress() {

            }

            protected void _setMessage(String message) {

            }

            // Exposes the track's cancelRequested flag to the graph's calculation so
            // cancelCalculation can cut it short.
            @Override
            public boolean isCanceled() {
                synchronized(this) {
                    return cancelRequested;
                }
            }
        };
        graph.performBackgroundCalculations(pl);
        Logs.duration(s, 500, "calculate graph values for " + getName());
        synchronized(this) {
            calculating = false;
            // A cancelled run leaves calculated false so the next request starts again, and the
            // flag is cleared so it does not cancel that next run.
            if(!cancelRequested) {
                calculated = true;
            }
            cancelRequested = false;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void draw(GraphSegment segment, double zoomFactor, int zoomStartInSequenceD, int zoomEndInSequenceD) {
        if(outdated) {
            return;
        }
        // Any running calculation is cancelled, and the draw then polls every 10 ms until it ends,
        // so graph.draw never runs alongside performBackgroundCalculations; the cancelled work is
        // redone on a later request.
        cancelCalculation();
        while(isCalculating()) {
            ThreadUtilities.sleep(10);
        }

        Shape oldClip = segment.graphics.getClip();

        // The clip is widened by 3 pixels on each side when the renderer asks. With left 10 and
        // right 109 it starts at x 7 and is 106 wide; the edges are inclusive, hence the +1.
        int extraClipSpace = segment.viewer.graphRenderer.needsExtraClipSpace() ? 3 : 0;
        segment.viewer.graphRenderer.clip(segment.graphics, segment.left - extraClipSpace, segment.top, segment.right - segment.left + 1 + extraClipSpace*2, segment.bottom - segment.top + 1);

        long s = Logs.start();
        graph.draw(segment.geneiousGraphics, segment.firstResidue, segment.lastResidue, segment.left, segment.top, segment.right, segment.bottom, zoomFactor, segment.sequenceStart, zoomStartInSequenceD, segment.sequenceEnd, zoomEndInSequenceD);
        Logs.duration(s, 100, "to draw graph section for " + getName());

        // Restores the caller's clip so later painting on the same graphics is not confined to
        // this segment.
        segment.graphics.setClip(oldClip);
    }

    public long getApproximateWorkPerResidue() {
        return graph.getApproximateCalculationWorkRequiredPerResidue();
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getHeight() {
        return height;
    }

    public int getPaddedHeight() {
        // Two extra pixels of padding around the graph's own height.
        return height + 2;
    }

    public int getLabelOffset() {
        // Graphs drawn above the residues are shifted down one pixel, which drawScaleBar applies
        // to its top edge.
        return graph.getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES ? 1 : 0;
    }

    public SequenceGraph.Location getDefaultLocation() {
        return graph.getDefaultLocation();
    }

    public void setSequenceIndex(int index) {
        sequenceIndex = index;
    }

    public void setHeight(int height) {
        this.height = height;
        // Persisted immediately, so the next loadHeight for the same key returns this value.
        preferences.putInt(heightKey, height);
    }

    public void drawScaleBar(Graphics2D g, GeneiousGraphics2D baseGraphics, int xRightEdge, int yCentre, boolean left) {
        if(outdated) {
            return;
        }
        if(graph.getScaleBarWidth() == 0) {
            return;
        }
        if(!isEnabled()) {
            return;
        }
        int xLeftEdge = xRightEdge - graph.getScaleBarWidth();
        // The bar is centred on yCentre. For height 40, yCentre 100 and a graph above the
        // residues, yTop is 100 - 20 + 1 = 81 and the bar covers rows 81 to 120.
        int yTop = yCentre - height/2 + getLabelOffset();

        Shape clipArea = g.getClip();
        g.clipRect(xLeftEdge, yTop, xRightEdge - xLeftEdge + 1, height);

        // Right and bottom are passed as inclusive edges, one less than the clip's exclusive
        // extent.
        graph.drawScaleBar(baseGraphics, xLeftEdge, yTop, xRightEdge - 1, yTop + height - 1);

        g.setClip(clipArea);
    }

    public SequenceGraph getGraph() {
        return graph;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public boolean isProOnly() {
        return graph.isProOnly();
    }

}

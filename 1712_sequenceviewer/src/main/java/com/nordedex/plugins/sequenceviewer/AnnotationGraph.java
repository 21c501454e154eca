/*
 * Wraps one SequenceGraph for the sequence viewer: it feeds the graph residue data, runs its
 * background calculations on a separate thread, and draws the graph and its scale bar inside a
 * clipped region. A sequence index of -2 means the graph sees every sequence through the caller's
 * retriever. Any other index wraps the retriever so the graph sees one sequence as index 0. A
 * negative index other than -2 selects the consensus in setResidueData. The running,
 * cancelRequested and backgroundDone flags are shared between calculateInBackground, the worker
 * thread and render, which cancels a running calculation and waits briefly before drawing.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.RenderContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class AnnotationGraph {
    private boolean calculated;
    private int sequenceIndex;
    /**
     * When false, setResidueData gives the graph no residues and only disables it when there is no
     * trimming.
     */
    private boolean updateResidues;

    private SequenceGraph graph;
    private int scaleBarHeight;
    private boolean highlighted;
    /**
     * Set by setResidueData; while true, render and drawScaleBar draw nothing.
     */
    private boolean disabled = false;
    private Options options;
    /**
     * True only for an all-sequence graph (index -2) built as calculated over more than 1,000,000
     * sequences; such graphs start hidden unless they are coverage graphs.
     */
    private boolean largeDataset = false;
    private boolean defaultVisible;

    public AnnotationGraph(boolean calculated, int sequenceIndex, boolean updateResidues, SequenceGraph graph, SequenceGraph.SequencePropertyRetriever state) {
        this.sequenceIndex = sequenceIndex;

        //if we use -2 as index, then the graph can handle multiple sequences itself, so we don't need to wrap
        //otherwise, we wrap so that it only has to handle one sequence
        if(sequenceIndex != -2) {
            // The wrapped retriever accepts only index 0 and forwards sequenceIndex in its place,
            // so the graph can treat its single sequence as sequence 0.
            state = wrapRetriever(state);
        }
        graph.setPropertyRetrievalCallback(state);
        this.options = graph.getOptions();

        this.updateResidues = updateResidues;
        this.graph = graph;

        // The end-gaps manager is required only when an all-sequence graph is built as calculated,
        // and its sequence count decides largeDataset.
        if(calculated) {
            if(sequenceIndex == -2) {
                EndGapsManager endgapsManager = state.getEndGapsManager();
                if(endgapsManager == null) {
                    throw new IllegalStateException();
                }
                int seqCount = endgapsManager.getSequenceCount();
                largeDataset = seqCount > 1000000;
            }
        }

        // Example: a graph that is visible by default and named "Read Coverage" stays visible over
        // 2,000,000 sequences, while any other graph there starts hidden; for smaller datasets the
        // graph's own default is used.
        this.defaultVisible = graph.getDefaultVisibility() && (!largeDataset || graph.getName().toLowerCase().contains("coverage"));
    }

    /**
     * Returns a single-sequence view of callback. Per-sequence methods accept only index 0 and
     * forward sequenceIndex, while the alignment-wide queries (reference index, free end gaps,
     * end-gaps manager, circular alignment length) throw IllegalStateException.
     */
    private SequenceGraph.SequencePropertyRetriever wrapRetriever(final SequenceGraph.SequencePropertyRetriever callback) {
        return new SequenceGraph.SequencePropertyRetriever() {
            // Ignores its argument and reads sequenceIndex at call time, so a later
            // setSequenceIndex changes which sequence every forwarded query reaches.
            private int idx(int query) {
                return sequenceIndex;
            }
            private void checkIndex(int idx) {
                // Any index other than 0 is rejected with IllegalArgumentException before the
                // callback is reached.
                if(idx != 0) {
                    throw new IllegalArgumentException("sequenceIndex must be 0 for sequence based graphs");
                }
            }

            public String getSequenceName(int i) {
                checkIndex(i);
                return callback.getSequenceName(idx(i));
            }

            public boolean isReferenceSequnece(int i) {
                checkIndex(i);
                return callback.isReferenceSequnece(idx(i));
            }

            public int getReferenceSequenceIndex() {
                throw new IllegalStateException("Can't call getReferenceSequenceIndex on sequence based graphs");
            }

            public boolean isFreeEndGapAlignment() {
                throw new IllegalStateException("Can't call isFreeEndGapAlignment on sequence based graphs");
            }

            public boolean isTrimmed(int i, int j) {
                checkIndex(i);
                return callback.isTrimmed(idx(i), j);
            }

            public int getLeadingTrimLength(int i) {
                checkIndex(i);
                return callback.getLeadingTrimLength(idx(i));
            }

            public int getTrailingTrimLength(int i) {
                checkIndex(i);
                return callback.getTrailingTrimLength(idx(i));
            }

            public ExtendedNucleotideGraph getNucleotideGraph(int i) {
                checkIndex(i);
                return callback.getNucleotideGraph(idx(i));
            }

            // Alphabet and maximum sequence length do not depend on a sequence, so they pass
            // straight through without an index check.
            public SequenceDocument.Alphabet getAlphabet() {
                return callback.getAlphabet();
            }

            public EndGapsManager getEndGapsManager() {
                throw new IllegalStateException("Can't call getEndGapsManager on sequence based graphs");
            }

            public SequenceCharSequence getSequenceCharSequence(int i) {
                checkIndex(i);
                return callback.getSequenceCharSequence(idx(i));
            }

            public boolean isCircularSequence(int i) {
                checkIndex(i);
                return callback.isCircularSequence(idx(i));
            }

            public int getCircularAlignmentLength() {
                throw new IllegalStateException("Can't call getCircularAlignmentLength on sequence based graphs");
            }

            public int getNumberOfMappedLocations(int i) {
                checkIndex(i);
                return callback.getNumberOfMappedLocations(idx(i));
            }

            public int getMappingQuality(int i) {
                checkIndex(i);
                return callback.getMappingQuality(idx(i));
            }

            public int getMaximumSequenceLength() {
                return callback.getMaximumSequenceLength();
            }
        };
    }


    public boolean supportsLargeRegions() {
        return graph.supportsRenderingLargeRegions();
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Always throws RuntimeException, whatever the arguments.
     */
    public Double getScoreFromChars(char[] chars, boolean visible) {
        throw new RuntimeException("should not be used, getScore(int index) should be used instead");
    }

    public String getGraphName() {
        return graph.getName();
    }

    public String getLegendName() {
        return graph.getLegendName();
    }

    /**
     * Graphs for one sequence (index 0 or above) get a leading space before the legend name, while
     * the consensus and all-sequence graphs use the legend name as is.
     */
    public String getLabel() {
        if(getSequenceIndex() >= 0) {
            return " "+getLegendName();
        }
        return getLegendName();
    }

    public void setHighlighted(boolean b) {
        highlighted = b;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * With updateResidues set, an all-sequence graph receives every residue and graph. A
     * single-sequence graph receives only its own row, or the consensus with a null graph when its
     * index is negative. It is left untouched when its index is past the end of residues; for
     * example, index 3 with 2 residues passes nothing. Without updateResidues the graph is only
     * disabled when hasTrimming is false. In every case background results and the calculated flag
     * are reset.
     */
    public void setResidueData(CharSequence consensus, List<CharSequence> residues, int endGapsRemoved, int endGapsLeft, boolean hasTrimming, List<NucleotideGraph> graphs, boolean deleteOldGraphs) {
        if(updateResidues) {
            if(sequenceIndex == -2) {
                //this graph handles all sequences
                graph.setResidues(residues, graphs, deleteOldGraphs);
            } else {
                if(sequenceIndex < residues.size()) {
                    CharSequence sequence = sequenceIndex >= 0 ? residues.get(sequenceIndex) : consensus;

                    //the consensus has no nucleotide graph
                    NucleotideGraph sequenceGraph = sequenceIndex >= 0 ? graphs.get(sequenceIndex) : null;
                    // Single-entry lists are always passed with deleteOldGraphs false, whatever
                    // the caller asked for.
                    graph.setResidues(Collections.singletonList(sequence), Collections.singletonList(sequenceGraph), false);
                }
            }
        } else {
            disabled = !hasTrimming;
        }

        backgroundDone = false;
        calculated = false;
    }


    /**
     * Lets the next calculateInBackground call run again without new residue data.
     */
    public void resetFinished() {
        backgroundDone = false;
    }


    /**
     * These flags are shared between the caller's thread and the worker thread started by
     * calculateInBackground.
     */
    private boolean running = false;
    private boolean cancelRequested = false;
    private boolean backgroundDone = false;
    public boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }

    /**
     * Starts at most one worker: it returns at once if a calculation is running, or if one
     * finished uncancelled since the last reset. running is set under the lock before the thread
     * starts, so two concurrent callers cannot both launch a thread.
     */
    public void calculateInBackground(final SimpleListener callback) {
        synchronized (this) {
            if(running) {
                return;
            }
            if(backgroundDone) {
                return;
            }
            running = true;
        }
        // The callback runs on the worker thread after the calculation, including a cancelled one,
        // but is skipped if the calculation throws.
        Thread thread = new Thread("Calculate sequence graph in background for " + getGraphName()) {
            public void run() {
                runBackgroundCalculations();
                callback.objectChanged();
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Only raises the request; the running calculation sees it through the progress listener's
     * isCanceled, so stopping depends on performBackgroundCalculations polling it.
     */
    public synchronized void cancelBackground() {
        if(!running) { //don't care
            return;
        }
        cancelRequested = true;
    }

    private void runBackgroundCalculations() {
        long st = DebugLog.startTimer();
        // The listener ignores progress and messages; it exists only to pass cancel requests to
        // the graph.
        ProgressListener log = new ProgressListener() {

            @Override
            protected void _setProgress(double progress) {

            }

            @Override
            protected void _setIndeterminateProgress() {

            }

            @Override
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
            graph.performBackgroundCalculations(log);
            DebugLog.logIfSlow(st, 500, "calculate graph values for "+getGraphName());
        } finally {
            // Runs even if the calculation throws, so running is cleared. A cancelled run leaves
            // backgroundDone false so a later call recomputes, and the cancel request is cleared
            // for the next run.
            synchronized (this) {
                running = false;
                if(!cancelRequested) {
                    backgroundDone = true;
                }
                cancelRequested = false;
            }
        }
    }

    public void setCalculated(boolean b) {
        calculated = b;
    }

    public boolean isCalculated() {
        return calculated;
    }


    /**
     * Draws nothing when disabled or while a cancelled calculation is still winding down.
     * Otherwise it cancels any calculation and polls every 10 ms for it to stop. After more than
     * 100 ms it asks for a repaint and returns without drawing.
     */
    public void render(RenderContext context, double zoom, int firstRow, int lastRow) {
        if(disabled) {
            return;
        }
        if(isRunning() && cancelRequested) {
            return;
        }
        cancelBackground();
        long started = SystemUtilities.milliTime();
        while(isRunning()) {
            //wait for it to stop...
            ThreadUtilities.sleep(10);
            if(SystemUtilities.milliTime() - started > 100) {
                //give up on this paint and ask for a repaint later
                DebugLog.warning("Graph background abort is taking too long for "+getGraphName()+". It could be deadlock (GEN-21206). Giving up rendering and will repaint soon");
                context.manager.repaintCanvas();
                return;
            }
        }
        // The clip is narrowed for this draw and restored afterwards, so later painting on the
        // same graphics is unaffected.
        Shape orig = context.graphics.getClip();
        // When the transformer needs padding, the clip widens by 3 pixels on each side. Example:
        // left 10 and right 109 give x 7 and width 106 instead of 10 and 100.
        int dblPad = context.manager.graphicsTransformer.needsPadding() ? 1 + 2 : 0;
        context.manager.graphicsTransformer.setClip(context.graphics, context.left-dblPad, context.top, context.right - context.left + 1 + dblPad * 2, context.bottom - context.top + 1);
        long t = DebugLog.startTimer();
        graph.draw(context.geneiousGraphics, context.startResidue, context.endResidue, context.left, context.top, context.right, context.bottom, zoom, context.rowOffset, firstRow, context.rowCount, lastRow);
        DebugLog.logIfSlow(t, 100, "to draw graph section for "+getGraphName());
        context.graphics.setClip(orig);
    }

    public long getCalculationWork() {
        return graph.getApproximateCalculationWorkRequiredPerResidue();
    }


    public int getSequenceIndex() {
        return sequenceIndex;
    }
    public int getScaleBarHeight() {
        return scaleBarHeight;
    }
    public int getRowHeight() {
        return scaleBarHeight + 2;
    }
    /**
     * Graphs placed above the residues are shifted down one pixel, and drawScaleBar adds this
     * offset to its top edge.
     */
    public int getLocationOffset() {
        if(graph.getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
            return 1;
        }
        return 0;
    }

    public SequenceGraph.Location getDefaultLocation() {
        return graph.getDefaultLocation();
    }


    public void setSequenceIndex(int i) {
        sequenceIndex = i;
    }

    public void setScaleBarHeight(int scaleBarHeight) {
        this.scaleBarHeight = scaleBarHeight;
    }

    /**
     * Draws nothing when disabled, when the graph has no scale bar, or before setCalculated(true).
     * The bar is right-aligned at width and centred on topY. Example: width 300, bar width 40,
     * height 20, topY 50 and placement above residues give left 260, top 41 and bottom 61, and the
     * graph receives right 299 and bottom 60.
     */
    public void drawScaleBar(Graphics2D g, GeneiousGraphics2D gg, int width, int topY, boolean forRuler) {
        if(disabled) {
            return;
        }
        if(graph.getScaleBarWidth() == 0) {
            return;
        }
        if(!isCalculated()) {
            return;
        }

        int left = width - graph.getScaleBarWidth();
        int right = width;
        int top = topY - scaleBarHeight / 2 + getLocationOffset();
        int bottom = top + scaleBarHeight;
        Shape clip = g.getClip();
        // clipRect intersects with the current clip, which is put back once the bar is drawn.
        g.clipRect(left, top, right - left + 1, scaleBarHeight);
        graph.drawScaleBar(gg, left, top, right-1, bottom - 1);
        g.setClip(clip);
    }

    public SequenceGraph getGraph() {
        return graph;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isProOnly() {
        return graph.isProOnly();
    }

    public boolean isDefaultVisible() {
        return defaultVisible;
    }

}

/*
 * Wraps a SequenceGraph with the per-row state the viewer needs. That state covers the sequence
 * the graph belongs to (-2 for an alignment-wide graph), visibility, layout height, a dirty flag
 * for scale bars, and a background calculation lifecycle. calculateInBackground runs the graph's
 * calculation on one low-priority thread at a time. drawSection aborts any running calculation and
 * waits briefly before drawing. updateResidues resets completion so the next calculateInBackground
 * recomputes, and the calculation flags are shared between the painting thread and the worker
 * thread.
 */
package com.nordedex.plugins.sequenceviewer;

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
import com.nordedex.plugins.sequenceviewer.rendering.GraphRenderContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

public class SequenceGraphWrapper {
    /**
     * Cleared by updateResidues and set from outside through setDirty; drawScaleBar draws only
     * while it is true.
     */
    private boolean dirty;
    private int sequenceIndex;
    /**
     * When true, updateResidues pushes residues into the graph; when false it only updates hidden
     * from its visible argument.
     */
    private boolean ownsResidues;
    private SequenceGraph graph;
    private int graphHeight;
    private boolean highlighted;
    private boolean hidden = false;
    private Options options;
    private boolean largeDataset = false;
    private boolean defaultVisible;

    /**
     * For any index other than -2 the graph sees a single sequence at index 0, mapped to this
     * wrapper's row. The large-dataset check runs only for alignment graphs when requested, and it
     * needs an EndGapsManager or throws.
     */
    public SequenceGraphWrapper(boolean checkForMassiveDataset, int sequenceIndex, boolean ownsResidues, SequenceGraph graph, final SequenceGraph.SequencePropertyRetriever propertyRetriever) {
        this.sequenceIndex = sequenceIndex;
        // if this is a sequence graph we need to wrap the property retriever so that sequenceIndex refers to the sequence
        SequenceGraph.SequencePropertyRetriever wrappedRetriever = propertyRetriever;
        if(sequenceIndex != -2) {
            wrappedRetriever = wrapPropertyRetriever(wrappedRetriever);
        }
        graph.setPropertyRetrievalCallback(wrappedRetriever);
        this.options = graph.getOptions();
        this.ownsResidues = ownsResidues;
        this.graph = graph;

        // We do this check only for alignments (because they can be massive).

        if(checkForMassiveDataset && sequenceIndex == -2) {
            EndGapsManager endGapsManager = propertyRetriever.getEndGapsManager();
            if(endGapsManager == null) {
                throw new IllegalStateException();
            }
            // More than 1,000,000 sequences counts as large. With 2,000,000 rows a graph named
            // "Identity" starts hidden, while one whose name contains "coverage" in any letter
            // case keeps its default visibility.
            largeDataset = endGapsManager.getSequenceCount() > 1000000;
        }
        defaultVisible = graph.getDefaultVisibility() && !(largeDataset && !graph.getName().toLowerCase().contains("coverage"));
    }

    /**
     * Reads sequenceIndex from the field on every call, so a later setSequenceIndex retargets the
     * graph without registering a new retriever. Per-sequence calls must pass 0 or throw
     * IllegalArgumentException. Alignment-wide queries throw IllegalStateException, while alphabet
     * and maximum length pass straight through.
     */
    private SequenceGraph.SequencePropertyRetriever wrapPropertyRetriever(final SequenceGraph.SequencePropertyRetriever wrapped) {

        return new SequenceGraph.SequencePropertyRetriever() {

            private int getOuterSequenceIndex() {
                return sequenceIndex;
            }

            private void checkArgument(int sequenceIndex) {
                if(sequenceIndex != 0) {
                    throw new IllegalArgumentException("sequenceIndex must be 0 for sequence based graphs");
                }
            }


            public String getSequenceName(int sequenceIndex) {
                checkArgument(sequenceIndex);
                return wrapped.getSequenceName(getOuterSequenceIndex());
            }

            public boolean isReferenceSequnece(int sequenceIndex) {
                checkArgument(sequenceIndex);
                return wrapped.isReferenceSequnece(getOuterSequenceIndex());
            }

            public int getReferenceSequenceIndex() {
                throw new IllegalStateException("Can't call getReferenceSequenceIndex on sequence based graphs");
            }

            public boolean isFreeEndGapAlignment() {
                throw new IllegalStateException("Can't call isFreeEndGapAlignment on sequence based graphs");
            }

            public boolean isTrimmed(int sequenceIndex, int index) {
                checkArgument(sequenceIndex);
                return wrapped.isTrimmed(getOuterSequenceIndex(), index);
            }

            public int getLeadingTrimLength(int sequenceIndex) {
                checkArgument(sequenceIndex);
                return wrapped.getLeadingTrimLength(getOuterSequenceIndex());
            }

            public int getTrailingTrimLength(int sequenceIndex) {
                checkArgument(sequenceIndex);
                return wrapped.getTrailingTrimLength(getOuterSequenceIndex());
            }

            public ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex) {
                checkArgument(sequenceIndex);
                return wrapped.getNucleotideGraph(getOuterSequenceIndex());
            }

            public SequenceDocument.Alphabet getAlphabet() {
                return wrapped.getAlphabet();
            }

            public EndGapsManager getEndGapsManager() {
                throw new IllegalStateException("Can't call getEndGapsManager on sequence based graphs");
            }

            public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) {
                checkArgument(sequenceIndex);
                return wrapped.getSequenceCharSequence(getOuterSequenceIndex());
            }

            public boolean isCircularSequence(int sequenceIndex) {
                checkArgument(sequenceIndex);
                return wrapped.isCircularSequence(getOuterSequenceIndex());
            }

            public int getCircularAlignmentLength() {
                throw new IllegalStateException("Can't call getCircularAlignmentLength on sequence based graphs");
            }

            @Override
            public int getNumberOfMappedLocations(int sequenceIndex) {
                checkArgument(sequenceIndex);
                return wrapped.getNumberOfMappedLocations(getOuterSequenceIndex());
            }

            @Override
            public int getMaximumSequenceLength() {
                return wrapped.getMaximumSequenceLength();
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
     * Always throws a RuntimeException, whatever the arguments.
     */
    public Double getScore2(char[] bases, boolean isAminoAcids) {
        throw new RuntimeException("should not be used, getScore(int index) should be used instead");
    }

    public String getGraphName() {
        return graph.getName();
    }

    public String getLegendName() {
        return graph.getLegendName();
    }

    /**
     * Sequence-specific graphs (index 0 or above) get a leading space before the legend name.
     */
    public String getLabel() {
        if (getSequenceIndex() >= 0) {
            return " " + getLegendName();
        } else {
            return getLegendName();
        }
    }

    public void setHighlighted(boolean b) {
        this.highlighted = b;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * With ownsResidues, an alignment graph (-2) receives every sequence, every graph and the trim
     * flag. Any other index below the list size gets a single-element list of its own row, or
     * sequenceChar with a null nucleotide graph when the index is negative, with trimming off. An
     * index at or beyond the list size leaves the graph untouched. Without ownsResidues only
     * visibility changes, and either way completion and dirty are cleared.
     */
    public void updateResidues(CharSequence sequenceChar, List<CharSequence> sequenceChars, int sequenceLength, int residueIndex, boolean visible, List<NucleotideGraph> graphs, boolean isTrimmed) {
        if (ownsResidues) {
            if (sequenceIndex == -2) {
                graph.setResidues(sequenceChars, graphs, isTrimmed);
            } else if (sequenceIndex < sequenceChars.size()) {
                CharSequence localSequenceChar = sequenceIndex >= 0 ? sequenceChars.get(sequenceIndex) : sequenceChar;
                NucleotideGraph nucleotideGraph = sequenceIndex >= 0 ? graphs.get(sequenceIndex) : null;

                List<CharSequence> sequences = Collections.singletonList(localSequenceChar);
                List<NucleotideGraph> nucleotideGraphs = Collections.singletonList(nucleotideGraph);

                graph.setResidues(sequences, nucleotideGraphs, false);
            }
        } else {
            hidden = !visible;
        }
        calculationComplete = false;
        dirty = false;
    }

    public void markCalculationPending() {
        calculationComplete = false;
    }

    private boolean calculating = false;
    private boolean abortRequested = false;
    private boolean calculationComplete = false;

    public boolean isCalculating() {
        synchronized (this) {
            return calculating;
        }

    }

    /**
     * The check-and-set under the lock allows at most one worker and skips work already finished.
     * The listener is notified after every run, aborted runs included.
     */
    public void calculateInBackground(final SimpleListener listener) {

        synchronized (this) {
            if (calculating) {
                return;
            }
            if (calculationComplete) {
                return;
            }
            calculating = true;
        }
        Thread t = new Thread("Calculate sequence graph in background for " + getGraphName()) {
            public void run() {
                runCalculation();
                listener.objectChanged();
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Ignored when nothing is running, so a stale request cannot cancel the next calculation.
     */
    public synchronized void requestAbort() {
        if (!calculating)
            return;
        abortRequested = true;
    }

    private void runCalculation() {
        // The listener built below reports no progress; it exists only so the graph can poll
        // isCanceled and stop once an abort is requested.
        long start = DebugLog.startTimer();

        // the progress listener only serves to let the calculation be aborted

        ProgressListener progress = new ProgressListener() {
            protected void _setProgress(double progress) {

            }

            protected void _setIndeterminateProgress() {

            }

            protected void _setMessage(String message) {
            }

            public boolean isCanceled() {
                synchronized (this) {
                    return abortRequested;
                }
            }
        };

        try {
            graph.performBackgroundCalculations(progress);
            DebugLog.logIfSlow(start, 500L, "calculate graph values for " + getGraphName());
        } finally {
            // Clears calculating even if the calculation throws. An aborted run is not marked
            // complete, so a later calculateInBackground starts over, and the abort flag is reset
            // for that next run.
            synchronized (this) {
                calculating = false;
                if (!abortRequested) {
                    calculationComplete = true;
                }
                abortRequested = false;
            }
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Draws nothing when hidden, or when a calculation is already being aborted for another draw.
     * Otherwise it requests an abort and polls every 10 ms. If the worker has not stopped within
     * about 100 ms, it asks the panel to repaint soon and returns without drawing.
     */
    public void drawSection(GraphRenderContext context, double zoomX, int firstLocation, int lastLocation) {
        if (hidden)
            return;

         if (isCalculating() && abortRequested) {
            return;
        }

        requestAbort();
        long startWait = SystemUtilities.milliTime();
        while (isCalculating()) {
            ThreadUtilities.sleep(10L);
            if (SystemUtilities.milliTime() - startWait > 100L) {
                DebugLog.warning("Graph background abort is taking too long for " + getGraphName() + ". It could be deadlock (GEN-21206). Giving up rendering and will repaint soon");
                context.panel.repaintSoon();
                return;
            }
        }

        Shape oldClip = context.graphics.getClip();

        // With a background margin the cleared strip is widened by 3 pixels on each side; for left
        // 10 and right 109 it fills from x=7 with width 106.
        int clearWidth = context.panel.backgroundPainter.hasMargin() ? 3 : 0;
        context.panel.backgroundPainter.fillBackground(context.graphics, context.left - clearWidth, context.top, context.right - context.left + 1 + clearWidth * 2, context.bottom - context.top + 1);

        long start = DebugLog.startTimer();
        graph.draw(context.surface, context.residueStart, context.residueEnd, context.left, context.top, context.right, context.bottom, zoomX, context.startOffset, firstLocation, context.endOffset, lastLocation);
        DebugLog.logIfSlow(start, 100L, "to draw graph section for " + getGraphName());

        // Restores the clip saved before drawing, since the background fill or graph drawing may
        // have changed it.
        context.graphics.setClip(oldClip);
    }

    public long getWorkPerResidue() {
        return graph.getApproximateCalculationWorkRequiredPerResidue();
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getGraphHeight() {
        return graphHeight;
    }

    public int getPaddedHeight() {
        // Layout height plus 2 pixels of padding.
        return graphHeight + 2;
    }

    /**
     * Gets a number of pixels to offset the graph vertically by when placing/drawing
     */
    public int getLocationOffset() {
        // Graphs placed above the residues are shifted down by one pixel.
        if(graph.getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
            return 1;
        }
        return 0;
    }

    public SequenceGraph.Location getDefaultLocation() {
        return graph.getDefaultLocation();
    }

    public void setSequenceIndex(int newSequenceIndex) {
        this.sequenceIndex = newSequenceIndex;
    }

    public void setGraphHeight(int layoutHeight) {
        this.graphHeight = layoutHeight;
    }

    /**
     * Draws nothing when hidden, when the graph has no scale bar width, or when not dirty. The top
     * argument is treated as the row centre, and the bar is clipped to its own width and height.
     * With top 200, height 40 and an above-residues graph, the bar spans y 181 to 220.
     */
    public void drawScaleBar(Graphics2D g, GeneiousGraphics2D surface, int scaleBarRight, int top,boolean last) {
        if (hidden)
            return;

        if (graph.getScaleBarWidth() == 0) {
            return;
        }

        if (!isDirty()) {
            return;
        }

        int scaleBarLeft = scaleBarRight - graph.getScaleBarWidth();
        top = top - (graphHeight / 2) + getLocationOffset();

        Shape oldClip = g.getClip();
        g.clipRect(scaleBarLeft, top, scaleBarRight - scaleBarLeft + 1, graphHeight);
        int bottom = top + graphHeight - 1;
        graph.drawScaleBar(surface, scaleBarLeft, top, scaleBarRight - 1, bottom);
        g.setClip(oldClip);

    }

    public SequenceGraph getGraph() {
        return graph;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isProOnly() {
        return graph.isProOnly();
    }

    public boolean isDefaultVisible() {
        return defaultVisible;
    }
}

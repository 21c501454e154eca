/*
 * Holds one SequenceGraph together with its display state (height, selection, hidden, readiness,
 * default visibility) and drives its drawing and its background calculation. A sequence index of
 * -2 gives the graph the full property retriever; any other index gives it a wrapper that accepts
 * only index 0 and forwards calls to this holder's current sequenceIndex. Residues are pushed in
 * through setResidues, after which startBackgroundCalculation may run the graph's costly work on a
 * low-priority thread. The calculating, cancelRequested and needsRecalculation flags coordinate
 * that thread with draw, which cancels any run and waits for it to end before painting inside a
 * clip.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.RenderParams;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.PerformanceLogger;

public class SequenceGraphHolder {

    private boolean ready;
    private int sequenceIndex;
    /**
     * When false, setResidues never passes residues to the graph and only sets hidden from its
     * visible argument.
     */
    private boolean hasResidues;
    private SequenceGraph graph;
    private int height;

    private boolean selected;
    /**
     * When true, draw and drawScaleBar return without painting.
     */
    private boolean hidden = false;
    private Options options;
    /**
     * Set only for an all-sequence graph with end gaps over more than 1,000,000 sequences, and
     * used only to work out visibleByDefault.
     */
    private boolean largeSequence = false;
    private boolean visibleByDefault;

    /**
     * The retriever is attached to the graph before its options are read. For an all-sequence
     * graph with end gaps an EndGapsManager is required, and IllegalStateException is thrown if
     * there is none.
     */
    public SequenceGraphHolder(boolean useEndGaps, int sequenceIndex, boolean hasResidues,
                               SequenceGraph graph, SequenceGraph.SequencePropertyRetriever propertyRetriever)
    {

        this.sequenceIndex = sequenceIndex;
        // -2 marks a graph that covers all sequences rather than a single one
        if(sequenceIndex != -2) {
            propertyRetriever = wrapRetriever(propertyRetriever);
        }
        graph.setPropertyRetrievalCallback(propertyRetriever);
        options = graph.getOptions();
        this.hasResidues = hasResidues;
        this.graph = graph;
        if(useEndGaps && sequenceIndex == -2) {
            EndGapsManager endGapsManager = propertyRetriever.getEndGapsManager();
            if(endGapsManager == null) {
                throw new IllegalStateException();
            }
            largeSequence = endGapsManager.getSequenceCount() > 1000000;
        }
        // In a large alignment only graphs whose name contains "coverage", in any case, keep their
        // default visibility. For example, with 2,000,000 sequences a default-visible graph named
        // Identity starts hidden while one named Coverage starts visible.
        visibleByDefault = graph.getDefaultVisibility() && !(largeSequence && !graph.getName().toLowerCase().contains("coverage"));
    }

    /**
     * Presents a single sequence to the graph as sequence 0. wrappedIndex reads the field at call
     * time, so after setSequenceIndex the same wrapper forwards to the new index. Any index other
     * than 0 throws IllegalArgumentException, and the reference index and end gaps manager calls
     * throw IllegalStateException.
     */
    private SequenceGraph.SequencePropertyRetriever wrapRetriever(final SequenceGraph.SequencePropertyRetriever propertyRetriever) {
        return new SequenceGraph.SequencePropertyRetriever() {
            private int wrappedIndex() {
                return sequenceIndex;
            }

            private void checkIndex(int index) {
                if(index != 0) {
                    throw new IllegalArgumentException("sequenceIndex must be 0 for sequence based graphs");
                }

            }

            @Override
            public String getSequenceName(int sequenceIndex) {
                checkIndex(sequenceIndex);
                return propertyRetriever.getSequenceName(wrappedIndex());
            }

            @Override
            public boolean isReferenceSequnece(int sequenceIndex) {
                checkIndex(sequenceIndex);
                return propertyRetriever.isReferenceSequnece(wrappedIndex());
            }

            public int getReferenceSequenceIndex() {
                throw new IllegalStateException("Can't call getReferenceSequenceIndex on sequence based graphs");
            }

            @Override
            public boolean isTrimmed(int sequenceIndex, int residueNumber) {
                checkIndex(sequenceIndex);
                return propertyRetriever.isTrimmed(wrappedIndex(), residueNumber);
            }

            @Override
            public int getLeadingTrimLength(int sequenceIndex) {
                checkIndex(sequenceIndex);
                return propertyRetriever.getLeadingTrimLength(wrappedIndex());
            }

            @Override
            public int getTrailingTrimLength(int sequenceIndex) {
                checkIndex(sequenceIndex);
                return propertyRetriever.getTrailingTrimLength(wrappedIndex());
            }

            @Override
            public ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex) {
                checkIndex(sequenceIndex);
                return propertyRetriever.getNucleotideGraph(wrappedIndex());
            }

            @Override
            public EndGapsManager getEndGapsManager() {
                throw new IllegalStateException("Can't call getEndGapsManager on sequence based graphs");
            }

            @Override
            public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) {
                checkIndex(sequenceIndex);
                return propertyRetriever.getSequenceCharSequence(wrappedIndex());
            }

            @Override
            public boolean isCircularSequence(int sequenceIndex) {
                checkIndex(sequenceIndex);
                return propertyRetriever.isCircularSequence(wrappedIndex());
            }
        };
    }

    public boolean canRenderLargeRegions() {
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

    /**
     * Per-sequence graphs (index 0 or above) get a leading space before the legend name, while -1
     * and -2 return the name as is.
     */
    public String getLabel() {
        if(getSequenceIndex() >= 0) {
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


    /**
     * An all-sequence graph gets the full lists. Otherwise the graph gets a one-element list: the
     * entry at sequenceIndex, or for a negative index other than -2, the sequence argument with a
     * null chromatogram. An index at or beyond residuesList.size() leaves the graph unchanged.
     * Every call clears needsRecalculation, which lets a new background run start.
     */
    public void setResidues(CharSequence sequence, List<CharSequence> residuesList, int start, int end, boolean visible, List<NucleotideGraph> nucleotideGraphs, boolean isCircular) {
        if(hasResidues) {
            if(sequenceIndex == -2) {
                graph.setResidues(residuesList, nucleotideGraphs, isCircular);
            } else if(sequenceIndex < residuesList.size()) {
                CharSequence sequenceResidues = sequenceIndex >= 0 ? residuesList.get(sequenceIndex) : sequence;
                NucleotideGraph sequenceChromatogram = sequenceIndex >= 0 ? nucleotideGraphs.get(sequenceIndex) : null;

                List<CharSequence> chars = Collections.singletonList(sequenceResidues);
                List<NucleotideGraph> graphs = Collections.singletonList(sequenceChromatogram);
                graph.setResidues(chars, graphs, false);
            }
        } else {
            hidden = !visible;
        }


        needsRecalculation = false;
    }

    /**
     * Clears needsRecalculation, the flag that makes startBackgroundCalculation return early, so
     * the next call starts a new run.
     */
    public void markRecalculationNeeded() {
        needsRecalculation = false;
    }

    private boolean calculating = false;
    /**
     * calculating is true while a background thread runs, cancelRequested asks that thread to
     * stop, and needsRecalculation becomes true when a run finishes without being cancelled.
     */
    private boolean cancelRequested = false, needsRecalculation = false;

    /**
     * Returns true if background calculations are currently running.
     * <p/>
     * Note that there is a possibility that the background calculation thread may terminate after this method returns
     * true but before this class takes further action.
     *
     * @return true if background calculations are running, false otherwise
     */
    public boolean isCalculating() {
        synchronized (this) {
            return calculating;
        }
    }


    /**
     * Asynchronously starts to load up any non-cheap-to-request data in a background thread.
     * <p/>
     * Does nothing if:
     * <p/>
     * 1) The calculations are already complete and data has been cached, or 2) The calculations are already running in a
     * background thread.
     *
     * @param listener a SimpleListener that will be called on completion of the background calculations (or when cancelled). It will be called from the background thread.
     */
    public void startBackgroundCalculation(final SimpleListener listener) {
        // The check and the set happen under one lock so two callers cannot both start a thread;
        // the thread itself is started outside the lock.
        synchronized (this) {
            if (calculating) {
                return;
            }
            if (needsRecalculation) {
                return;
            }
            calculating = true;
        }
        Thread thread = new Thread("Calculate sequence graph in background for " + getName()) {
            public void run() {
                // The listener is called after both completed and cancelled runs. If the
                // calculation throws, the finally block in runCalculation still clears
                // calculating, but the listener is not called.
                runCalculation();
                listener.objectChanged();
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Only sets a flag, which the running thread sees through its progress listener's isCanceled;
     * the flag is cleared when that run ends. With no run in progress it does nothing, so a later
     * run is not cancelled in advance.
     */
    public synchronized void cancelCalculation() {
        if (!calculating) {
            return;
        }
        cancelRequested = true;
    }

    private void runCalculation() {
        long start = PerformanceLogger.start();
        // Progress and messages are discarded; the listener only reports cancelRequested to
        // performBackgroundCalculations.
        ProgressListener progress = new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {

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
            graph.performBackgroundCalculations(progress);
            PerformanceLogger.log(start, 500, "calculate graph values for " + getName());
        } finally {
            // Runs even if the calculation throws: calculating is cleared so a new run can start,
            // a run that was not cancelled sets needsRecalculation, and cancelRequested is reset
            // for the next run.
            synchronized (this) {
                calculating = false;
                if (!cancelRequested) {
                    needsRecalculation = true;
                }
                cancelRequested = false;
            }
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void draw(RenderParams params, double scale, int left, int right) {
        if(hidden) {
            return;
        }
        // Any background run is cancelled and waited for in 10 ms steps, so the graph is never
        // drawn while its calculation thread is still running.
        cancelCalculation();
        while(isCalculating()) {
            ThreadUtilities.sleep(10);
        }

        Shape oldClip = params.graphics.getClip();
        // When the clipper needs padding the clip is widened by 3 pixels on each side; for example
        // left 10 and right 109 give a clip starting at x 7 with width 106. The previous clip is
        // restored after drawing.
        int padClipSize = params.state.clipper.needsPadding() ? 3 : 0;
        params.state.clipper.clipTo(
                params.graphics,
                params.left - padClipSize, params.top, (params.right - params.left + 1) + (padClipSize * 2), params.bottom - params.top + 1);

        long start = PerformanceLogger.start();
        graph.draw(params.canvas, params.sequenceData, params.regionData, params.left, params.top, params.right, params.bottom, scale, params.selection, left, params.colors, right);
        PerformanceLogger.log(start, 100, "to draw graph section for " + getName());

        params.graphics.setClip(oldClip);
    }


    public long getCalculationWork() {
        return graph.getApproximateCalculationWorkRequiredPerResidue();
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getHeight() {
        return height;
    }

    public int getPaddedHeight() {
        return height + 2;
    }

    public int getVerticalOffset()
    {
    	//slight offset from the top
        return (graph.getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES ? 1 : 0);
    }

    public SequenceGraph.Location getDefaultLocation() {
        return graph.getDefaultLocation();
    }

    public void setSequenceIndex(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }


    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Draws nothing when hidden, when the graph has no scale bar width, or before setReady(true).
     * The bar sits against right and is centred on middle; for example middle 50, height 20 and an
     * above-residues graph give top 50 - 10 + 1 = 41.
     */
    public void drawScaleBar(Graphics2D graphics, GeneiousGraphics2D graphics2D, int right, int middle, boolean isProVersion) {
        if(hidden) {
            return;
        }
        if(graph.getScaleBarWidth() == 0) {
            return;
        }

        if(!isReady()) {
            return;
        }

        int left = right - graph.getScaleBarWidth();
        int top = middle - height / 2 + getVerticalOffset();

        Shape oldClip = graphics.getClip();
        graphics.clipRect(left, top, right - left + 1, height);
        // The bottom edge is top + height - 1 so the bar stays within the height rows of the clip
        // set just before.
        graph.drawScaleBar(graphics2D, left, top, right - 1, top + height - 1);
        graphics.setClip(oldClip);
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

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

}

/*
 * Decides whether gap columns are hidden in the sequence viewer and keeps the current
 * GapHidingInfo, which maps between full column indices and the columns left visible. Setting
 * changes and invalidate all lead to recompute. recompute first tries to reuse a matching cached
 * result, or to compute one at once when the data is small enough. Otherwise it shows any older
 * cached result in the meantime and schedules the background worker. The worker posts its result
 * through viewer.updateQueue and stores it only if the percentage and column mask still match;
 * then the synchronous path runs again and makes it current. Index queries answer as identity when
 * no hiding is active.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.lang.ref.SoftReference;

import jebl.util.ProgressListener;

public class GapHidingController {
    private final SequenceViewerManager viewer;
    /**
     * The current information on hiding gaps; null if up-to-date information is not immediately available
     */
    private GapHidingInfo currentHiding;
// The thread used for the potentially-slow procedure of recalculating information on hiding gaps.
    private com.nordedex.plugins.sequenceviewer.annotations.AnnotationUpdater worker;

    /**
     * Whether the user has demanded that gaps be hidden
     */
    private boolean gapHidingEnabled;

    /**
     * Columns whose proportion of gaps exceeds this threshold are hidden
     */
    private int percentage;

    /**
     * Thresholds on the same scale as percentage: GapHidingInfo.create divides by 10000, so 5000
     * means a gap proportion above 0.5 and 9999 means one above 0.9999.
     */
    public static final int[] THRESHOLDS = new int[] {
            5000,
            7500, 9000, 9500, 9800, 9900, 9990, 9999,
    };


    /**
     * Last computed result, held softly so the garbage collector can reclaim it; get() then
     * returns null and the result has to be rebuilt. It may have been built for other settings, so
     * tryComputeSynchronously checks matches before using it.
     */
    private SoftReference<GapHidingInfo> cachedResult = null;

    /**
     * Whether columns are hidden whenever a column mask is set
     */
    private boolean forceHideGaps;


    private static final String EVALUATING_MESSAGE = "Evaluating gap columns to hide.";

    /**
     * Same test as isHidingActive: a result exists and it hides columns.
     */
    private boolean hasActiveHidingResult() {
        return isHidingActive();
    }

    /**
     * Drops the cached result before recomputing, so neither the synchronous path nor the interim
     * display in recompute can reuse data built before the change.
     */
    public void invalidate() {
        cachedResult = null;
        recompute();
    }


    /**
     * Posts the evaluating message; clearStatus cancels this task and removes the message once a
     * computation finishes or a new one starts.
     */
    private Runnable showStatusTask = new Runnable() {
        public void run() {
            viewer.statusBar.addMessage(EVALUATING_MESSAGE);
        }
    };

    public GapHidingController(final SequenceViewerManager viewer) {
        this.viewer = viewer;

        // Computation run by the worker. It queues the status message, builds a result with the
        // worker's progress listener, and clears the status in every case. A null result comes
        // only from cancellation and is dropped; any other result goes to the update queue.
        worker = new com.nordedex.plugins.sequenceviewer.annotations.AnnotationUpdater(viewer, 50, progressListener -> {
                CallSoon.add(showStatusTask, 50, true);
                final GapHidingInfo gapHidingInfo = GapHidingInfo.create(viewer, getEffectivePercentage(), viewer.columnMask.getMaskedColumns(), progressListener);
                clearStatus();
                if(gapHidingInfo != null) {
                viewer.updateQueue.invoke(() -> {
                        // Settings may have changed while the worker ran, so the result is cached
                        // only if it was built for the current effective percentage and mask.
                        // tryComputeSynchronously then finds it in the cache and makes it current.
                        if(gapHidingInfo.matches(getEffectivePercentage(), viewer.columnMask.getMaskedColumns())) {
                        cachedResult = new GeneiousSoftReference<GapHidingInfo>(gapHidingInfo);
                        tryComputeSynchronously();
                        }
                });
                }
                return null;
        });
    }

    /**
     * Returns -1 when a column mask is set and the option to also hide gap columns with a mask is
     * off, so GapHidingInfo.create hides only the masked columns. Otherwise it returns the user's
     * percentage, even when hiding is only forced by the mask.
     */
    private int getEffectivePercentage() {
        if(viewer.columnMask.getMaskedColumns() != null && !viewer.options.gapOptions.hideGapColumnsWithMask.getValue()) {
            return -1;
        }
        return  percentage;
    }

    private void clearStatus() {
        // Goes through ThreadUtilities.invokeNowOrLater because this method is called both from
        // recompute and from the worker's computation.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                CallSoon.cancel(showStatusTask);
                viewer.statusBar.removeMessage(EVALUATING_MESSAGE);
            }
        });

    }

    /**
     * && binds tighter than ||, so hiding applies when the user enabled it, or when forced hiding
     * is on and a mask exists. In either case it does not apply while the viewer is disposed or
     * the editor is editing.
     */
    private boolean shouldHideGaps() {
        return (gapHidingEnabled || forceHideGaps && viewer.columnMask.getMaskedColumns() != null) && !viewer.isDisposed() && !viewer.editor.isEditing();
    }

    public void setGapHiding(boolean enabled, int percentage) {
        this.gapHidingEnabled = enabled;
        this.percentage = percentage;
        recompute();
    }

    public void setForceHide(boolean forceHiding) {
        this.forceHideGaps = forceHiding;
        recompute();
    }

    /**
     * Runs after every settings change. currentHiding is cleared first, so index queries answer as
     * unhidden until a result is put in place.
     */
    public void recompute() {
        clearStatus();
        currentHiding = null;

        if(shouldHideGaps()) {
            // A matching cached result, or an immediate computation, makes the worker unnecessary,
            // so it is switched off.
            if(tryComputeSynchronously()) {
                worker.setActive(false);
                return;
            }

            // With no matching result yet, any cached result that survives is shown in the
            // meantime, even one built for other settings, until the worker's result replaces it.
            final GapHidingInfo result = cachedResult == null ? null : cachedResult.get();
            //will return null if cached result was gc'd, or if there wasn't a cached result
            if (result != null) {
                currentHiding = result;
            }

            worker.setActive(false);
            // The background result arrives later through the update-queue task set up in the
            // constructor.
            worker.schedule();
            refreshView();
        }
        else {
            // Hiding is off, so the worker is stopped and the view is refreshed with currentHiding
            // already cleared.
            worker.setActive(false);
            refreshView();
        }
    }

    /**
     * Returns true once currentHiding holds a result valid for the current settings, taken from
     * the cache or computed here with a no-op progress listener. Returns false if hiding is off,
     * the data is too large, or create gave no result.
     */
    private boolean tryComputeSynchronously() {
        if(!shouldHideGaps()) {
            return false;
        }

        final GapHidingInfo result = cachedResult == null ? null : cachedResult.get();
        if (result != null && result.matches(getEffectivePercentage(), viewer.columnMask.getMaskedColumns())) {
            currentHiding = result;
            refreshView();
            return true;
        }

        if (isSmallEnoughToCompute()) {
            final GapHidingInfo computed = GapHidingInfo.create(viewer, getEffectivePercentage(), viewer.columnMask.getMaskedColumns(), ProgressListener.EMPTY);
            if(computed != null) {
            cachedResult = new GeneiousSoftReference<GapHidingInfo>(computed);
            currentHiding = computed;
            refreshView();
            return true;
            }
        }
        return false;
    }

    /**
     * For alignments: false above 10,000,000 columns, true below 10,000 sequences, and otherwise
     * true only when the summary already has the gap columns for this percentage. For other
     * documents the limit is on cells, e.g. 5,000 columns by 3,000 sequences is 15,000,000 cells
     * and is refused.
     */
    private boolean isSmallEnoughToCompute() {
        if(viewer.isAlignment()) {
            if(viewer.alignmentLength > 10000000) {
                return false;
            }
            if(viewer.getSequenceCount() < 10000) {
                return true;
            }
            SequenceListSummary summary = viewer.getSequenceListSummary();
            // The summary is queried with percentage/100, the same scale create uses when it asks
            // the summary, so a hit here means create can take those columns without scanning.
            return summary != null && summary.getColumnsWithGapsOverPercentage(((double)percentage)/100) != null;
        }
        else {
            // The product is formed in long so that a large length times a large count cannot
            // overflow int.
            long size = (long) viewer.alignmentLength * viewer.getSequenceCount();
            return size < 10000000;
        }
    }

    private void refreshView() {
        if(!viewer.isUpdatingSuspended()) {
            viewer.revalidateLayout();
            viewer.options.gapStatusLabel.refresh();
        }
    }

    public boolean isHidingActive() {
        return currentHiding != null && currentHiding.hasHiddenColumns();
    }

    /**
     * Indices at or past the consensus width are shifted back by one width before lookup, e.g.
     * with a width of 100, index 130 is looked up as column 30. With no consensus width the index
     * is used unchanged.
     */
    public boolean isColumnHidden(int aboveResiduesIndex) {
        if(!isHidingActive()) {
            return false;
        } 
        int consensusWidth = viewer.getConsensusWidth();
        if (consensusWidth > 0) {
            if (aboveResiduesIndex >= consensusWidth) {
                aboveResiduesIndex = aboveResiduesIndex - consensusWidth;
            }
        }
        return !isHidingActive() ? false : currentHiding.isColumnHidden(aboveResiduesIndex);
    }

    /**
     * Both conversions are the identity when no hiding result is active, so callers can use them
     * unconditionally.
     */
    public int getUngappedIndex(int sequenceIndex) {
        return hasActiveHidingResult() ? currentHiding.getUngappedIndex(sequenceIndex) : sequenceIndex;
    }

    public int getGappedIndex(int nonGappedIndex) {
        return hasActiveHidingResult() ? currentHiding.getGappedIndex(nonGappedIndex) : nonGappedIndex;
    }
    public void setWorkerEnabled(boolean workerEnabled) {
        this.worker.setActive(workerEnabled);     
    }
    public void cancelWorker() {
        this.worker.cancel();
    }
    /**
     * Get the number of hidden columns; if hiding is not active, return 0
     */
    public long getHiddenColumnCount() {
        return isHidingActive() ? currentHiding.getHiddenColumnCount() : 0;
    }
}

/*
 * Hides alignment columns that a GapColumnIndex marks as gaps at a threshold, and maps indexes
 * between raw and displayed columns. setGapHiding and clearCache both lead to recalculate. It
 * reuses a soft-cached index built for the same threshold, or builds one at once when the
 * alignment is small enough; otherwise it shows the last cached index and starts the deferred
 * evaluator. gapIndex is the active index read by the query methods, and while it is null or
 * invalid, indexes pass through unchanged and no column is a gap. The evaluator's listener shows a
 * progress message on start and clears it on completion or cancellation.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.DeferredEvaluator;

import java.lang.ref.SoftReference;

import jebl.util.ProgressListener;

public class GapColumnHider {
    private final SequenceViewer viewer;
    private GapColumnIndex gapIndex;
    private DeferredEvaluator gapEvaluator;
    private boolean gapHidingEnabled;
    /**
     * Passed to GapColumnIndex.build and compared with a cached index's own threshold; it is
     * divided by 100.0 before querying the summary.
     */
    int thresholdPercent;
    public static final int[] THRESHOLD_STEPS = {5000, 7500, 9000, 9500, 9800, 9900, 9990, 9999};
    /**
     * A soft reference may be cleared by the garbage collector under memory pressure, so every
     * read handles a null get().
     */
    SoftReference<GapColumnIndex> cachedColumns = null;
    private static final String EVALUATING_MESSAGE = "Evaluating gap columns to hide.";

    private boolean isReady() {
        return isHidingColumns();
    }

    /**
     * Dropping the reference makes recalculate rebuild or re-evaluate instead of reusing the old
     * index.
     */
    public void clearCache() {
        cachedColumns = null;
        recalculate();
    }

    Runnable progressMessageTask = new Runnable() {
        @Override
        public void run() {
            viewer.progress.showMessage(EVALUATING_MESSAGE);
        }
    };

    public GapColumnHider(SequenceViewer viewer) {
        this.viewer = viewer;
        this.gapEvaluator = new DeferredEvaluator(viewer, 50, new EvaluationListener() {

            @Override
            public void evaluationStarted() {
                CallSoon.signal(progressMessageTask);
            }

            @Override
            public void evaluationCompleted() {
                clearProgressMessage();
            }

            @Override
            public void evaluationCancelled() {
                clearProgressMessage();
            }
        });
    }

    /**
     * Cancels the task signalled by evaluationStarted and hides the message, run now or later
     * through ThreadUtilities.
     */
    final void clearProgressMessage() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                CallSoon.cancel(progressMessageTask);
                viewer.progress.hideMessage(EVALUATING_MESSAGE);
            }
        });
    }

    /**
     * Hiding is held off while the viewer is busy or being edited, even when enabled.
     */
    private boolean shouldHideGaps() {
        return gapHidingEnabled && !viewer.isBusy() && !viewer.editState.isEditing();
    }

    public void setGapHiding(boolean enabled, int percentage) {
        gapHidingEnabled = enabled;
        thresholdPercent = percentage;
        recalculate();
    }

    /**
     * The active index is cleared first, so until a new one is set every query passes indexes
     * through unchanged.
     */
    private void recalculate() {
        clearProgressMessage();
        gapIndex = null;
        if (!shouldHideGaps()) {
            gapEvaluator.setPaused(false);
            refreshViewer();
        } else {
            if (computeColumns()) {
                gapEvaluator.setPaused(false);
            } else {
                // apply provisional gap selection until full recomputation is completed
                GapColumnIndex provisionalGaps = cachedColumns != null ? cachedColumns.get() : null;
                // The cached index is applied here whatever its threshold, so the earlier hiding
                // stays visible until the evaluator finishes.
                if (provisionalGaps != null) {
                    gapIndex = provisionalGaps;
                }
                gapEvaluator.setPaused(false);
                gapEvaluator.start();
                refreshViewer();
            }
        }
    }

    /**
     * Returns true only when an index was installed, either a cached one for the current threshold
     * or one built synchronously; a null build result counts as failure.
     */
    final boolean computeColumns() {
        if (!shouldHideGaps()) {
            return false;
        }
        GapColumnIndex cached = cachedColumns != null ? cachedColumns.get() : null;
        if (cached != null && cached.getThreshold() == thresholdPercent) {
            gapIndex = cached;
            refreshViewer();
            return true;
        }
        if (isComputationAffordable()) {
            GapColumnIndex computedGaps = GapColumnIndex.build(viewer, thresholdPercent, ProgressListener.EMPTY);
            if (computedGaps != null) {
                cachedColumns = new SoftReference<GapColumnIndex>(computedGaps);
                gapIndex = computedGaps;
                refreshViewer();
                return true;
            }
        }
        return false;
    }

    /**
     * With summary statistics, more than 10,000,000 columns is refused, fewer than 10,000
     * sequences accepted, and larger sequence counts fall to the summary check. Without them the
     * columns-times-sequences product, taken as long so it cannot overflow, must stay below
     * 10,000,000: 2,000 columns by 4,000 sequences gives 8,000,000 and is built at once, 5,000 by
     * 3,000 is not.
     */
    private boolean isComputationAffordable() {
        if (viewer.hasSummaryStatistics()) {
            if (viewer.columnCount > 10000000) {
                return false;
            }
            if (viewer.getSequenceCount() < 10000) {
                return true;
            }
            // with many sequences, only proceed when the summary can already report the gap columns
            SequenceListSummary summary = viewer.getSummary();
            return summary != null && summary.getColumnsWithGapsOverPercentage(thresholdPercent / 100.0) != null;
        }
        return (long) viewer.columnCount * viewer.getSequenceCount() < 10000000L;
    }

    private void refreshViewer() {
        // Skipped while the viewer is already refreshing.
        if (!viewer.isRefreshing()) {
            viewer.invalidateLayout();
            viewer.renderHost.painter.paint();
        }
    }

    public boolean isHidingColumns() {
        return gapIndex != null && gapIndex.isValid();
    }

    public boolean isGapColumn(int i) {
        if (!isHidingColumns()) {
            return false;
        }
        //indexes at or past the left offset are shifted back by it before the lookup
        int leftOffset = viewer.getLeftOffset();
        if (leftOffset > 0 && i >= leftOffset) {
            i -= leftOffset;
        }
        return isHidingColumns() && gapIndex.isGap(i);
    }

    /**
     * Both mappings return the index unchanged while no valid index is active.
     */
    public int toDisplayIndex(int index) {
        return isReady() ? gapIndex.toDisplay(index) : index;
    }

    public int toRawIndex(int index) {
        return isReady() ? gapIndex.toRaw(index) : index;
    }

    public void setEvaluationPaused(boolean paused) {
        gapEvaluator.setPaused(paused);
    }

    public void refreshExtensions() {
        gapEvaluator.refresh();
    }

    /**
     * Zero whenever no valid index is active.
     */
    public long getGapCount() {
        return isHidingColumns() ? gapIndex.count() : 0;
    }

}

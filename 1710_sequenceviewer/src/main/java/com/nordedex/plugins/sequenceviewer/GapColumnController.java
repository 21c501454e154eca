/*
 * Decides which alignment columns the sequence viewer hides because they hold mostly gaps, and
 * keeps that decision current as settings change. Each call to refresh first tries a mask that is
 * cached or quick enough to build on the calling thread. Otherwise it keeps showing any older
 * cached mask while a BackgroundTaskRunner builds a new one through GapColumnMask.create. The
 * background result is posted to the viewer's event queue and stored in a soft cache only if the
 * threshold and manual column mask still match. Index queries go straight to the current mask, or
 * pass through unchanged when no mask is in effect.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.BackgroundTaskRunner;

import java.lang.ref.SoftReference;

import jebl.util.ProgressListener;

/**
 * Manages the hiding of columns that mostly contain gaps in the sequence viewer
 */
@SuppressWarnings("FieldCanBeLocal")
public class GapColumnController {
    private final SequenceViewerContext viewer;
    private GapColumnMask gapColumns;
    private BackgroundTaskRunner evaluator;
    private boolean gapHidingEnabled;
    private int gapThreshold;
    /**
     * On the scale GapColumnMask.create uses for its threshold, where it divides by 10000.0, an
     * entry such as 9500 corresponds to a gap fraction of 0.95.
     */
    public static final int[] PERCENTAGE_STEPS = new int[]{5000, 7500, 9000, 9500, 9800, 9900, 9990, 9999};
    /**
     * Soft reference, so the garbage collector may drop the mask under memory pressure; every
     * reader treats a null get() the same as having no cache.
     */
    private SoftReference<GapColumnMask> cachedGaps = null;
    
    private boolean forceHide;

    private boolean hasGapMask() {
        return hasGapColumns();
    }

    public void invalidate() {
        cachedGaps = null;
        refresh();
    }

    private static final String EVALUATING_STATUS = "Evaluating gap columns to hide.";

    /**
     * Scheduled with a 50 ms delay when an evaluation starts, so the "evaluating" status only
     * appears if the work outlasts that delay; cancelPendingStatus cancels it and removes the
     * status.
     */
    private Runnable clearStatusTask = new Runnable() {
        public void run() {
            viewer.statusDisplay.addStatus(EVALUATING_STATUS);
        }
    };

    public GapColumnController(final SequenceViewerContext viewer) {
        this.viewer = viewer;
        // Background job: build a mask from the current threshold and manual mask, clear the
        // status, then hand the result to the event queue; a null mask from create means the
        // progress listener cancelled the work.
        evaluator = new BackgroundTaskRunner(viewer, 50, progressListener -> {
            CallSoon.add(clearStatusTask, 50, true);
            final GapColumnMask newGaps = GapColumnMask.create(viewer, getPercentageThreshold(), viewer.columnMasking.getMaskedColumns(), progressListener);
            cancelPendingStatus();
            if(newGaps == null) {
                // it was canceled
                return null;
            }
            // Settings may have changed while the mask was being built, so it is cached only if
            // its threshold and manual mask still equal the current ones; a stale result is
            // dropped.
            viewer.eventQueue.invokeLater(() -> {
                // Ensure that we never update to an invalid set
                if (newGaps.matchesSettings(getPercentageThreshold(), viewer.columnMasking.getMaskedColumns())) {
                    cachedGaps = new SoftReference<>(newGaps);
                    // pick up new columns
                    updateViewer();
                }
            });
            return null;
        });
    }

    /**
     * Returns -1 when there is a manual column mask but the hide-gaps option is off; create then
     * hides only the manually masked columns and scans nothing for gaps.
     */
    private int getPercentageThreshold() {
        if(viewer.columnMasking.getMaskedColumns() != null && !(Boolean) viewer.controls.generalControls.hideGapsOption.getValue()) {
            return -1;
        }
        return gapThreshold;
    }
    
    private void cancelPendingStatus() {
        ThreadUtilities.invokeNowOrLater(() -> {
            CallSoon.cancel(clearStatusTask);
            viewer.statusDisplay.removeStatus(EVALUATING_STATUS);
        });                                                              
    }
    
    /**
     * Gaps are hidden when the user enabled it, or when hiding is forced and a manual mask exists;
     * never in summary view or while gaps are being edited.
     */
    private boolean shouldHideGaps() {
        return (gapHidingEnabled || (forceHide && viewer.columnMasking.getMaskedColumns() != null)) 
                && !viewer.isSummaryView()
                && !viewer.editor.isEditingGaps();
    }
    
    public void setGapHiding(boolean shouldHideGaps, int percentageThreshold) {
        gapHidingEnabled = shouldHideGaps;
        gapThreshold = percentageThreshold;
        refresh();
    }
    
    public void setForceHide(boolean hide) {
        this.forceHide = hide;
        refresh();
    }

    /**
     * Clearing gapColumns first means any path that finds nothing leaves the viewer with no hidden
     * columns.
     */
    public void refresh() {
        cancelPendingStatus();
        gapColumns = null;
        if(shouldHideGaps()) {
            if(loadFromCache()) {
                evaluator.cancelTask(false);
                return;  
            }
            // Show the last mask, even if built for other settings, so the layout does not jump
            // back to all columns while the background job runs.
            GapColumnMask cachedGaps = this.cachedGaps != null ? this.cachedGaps.get() : null;
            if(cachedGaps != null) {
                // use out of date columns until the new ones are ready
                gapColumns = cachedGaps; 
            }    
            // Cancelling before scheduling drops any run that started under older settings, so
            // only one evaluation reflects the latest state.
            evaluator.cancelTask(false);// don't keep work
            evaluator.scheduleTask(); // start work on the background thread
            updateViewer();
               
        }
        else {
            // clear everything done before
            evaluator.cancelTask(false);
            updateViewer();
        }
    }

    /**
     * Returns true only when gapColumns was set here: either from a cached mask built with the
     * same threshold and manual mask, or from a mask computed synchronously on this thread when
     * the data is small.
     */
    private boolean loadFromCache() {
        if(!shouldHideGaps()) {
            return false;
        }
        
        GapColumnMask mask = cachedGaps != null ? cachedGaps.get() : null;
        if(mask != null && mask.matchesSettings(getPercentageThreshold(), viewer.columnMasking.getMaskedColumns())) {
            gapColumns = mask;
            updateViewer();
            return true;
        }
        else if(isSmallEnoughToCompute()) {
            GapColumnMask newMask = GapColumnMask.create(viewer, getPercentageThreshold(), viewer.columnMasking.getMaskedColumns(), ProgressListener.EMPTY);
            if(newMask != null) {
                cachedGaps = new SoftReference<GapColumnMask>(newMask);
                gapColumns = newMask;
                updateViewer();
                return true;
            }
        }
        return false;
    }

    /**
     * For fully loaded data, the product of length and sequence count must stay under ten million.
     * For example, 5,000 columns by 1,000 sequences is 5,000,000 and is computed at once, while
     * 10,000 by 1,000 is not. The long casts keep the product from overflowing int.
     */
    private boolean isSmallEnoughToCompute() {
        if(viewer.usesLazyLoading()) {
            if(viewer.totalLength > 10000000) { // ten million
                return false;
            }
            if(viewer.getSequenceCount() < 10000) { // not too many sequences - should be fast enough
                return true;
            }
            SequenceListSummary sequenceListSummary = viewer.getSequenceListSummary();
            // With many lazily loaded sequences, synchronous work is allowed only when the summary
            // can already supply the gap columns, so create need not scan.
            return sequenceListSummary != null && sequenceListSummary.getColumnsWithGapsOverPercentage(gapThreshold / 100.0) != null;
        }
        else {
            return ((long)viewer.totalLength)*((long)viewer.getSequenceCount()) < 10000000;
        }
    }

    /**
     * Skipped during batch updates; the layout and track controls are not refreshed for those
     * changes here.
     */
    private void updateViewer() {
        if(!viewer.isBatchUpdating()) {
            viewer.revalidateLayout();
            viewer.controls.trackControls.refresh();
        }
    }
    
    /**
     * @return whether a mask of hidden gap columns is currently in effect
     */
    public boolean hasGapColumns() {
        return gapColumns != null && gapColumns.hasMask();
    }

    public boolean isColumnHidden(int columnIndex) {
        if(!hasGapColumns()) {
            return false;
        }
        // When the viewer repeats its columns, indices at or past the repeat length are shifted
        // back once. With a repeat length of 100, column 130 reads mask bit 30.
        int trimmed = viewer.getRepeatLength();
        if(trimmed>0) {
            if(columnIndex>=trimmed) {
                columnIndex -= trimmed;
            }
        }
        return hasGapColumns() && gapColumns.isColumnHidden(columnIndex);
    }

    public int getUngappedIndex(int gappedIndex) {
        return hasGapMask() ? gapColumns.getUngappedIndex(gappedIndex) : gappedIndex;
    }

    public int getGappedIndex(int ungappedIndex) {
        return hasGapMask() ? gapColumns.getGappedIndex(ungappedIndex) : ungappedIndex;
    }

    public void setEvaluationEnabled(boolean enabled) {
        evaluator.cancelTask(enabled);
    }

    /**
     * Blocks until the background evaluator has finished its current work.
     */
    public void reset() {
        evaluator.waitUntilDone();
    }

    public long getGapCount() {
        return hasGapColumns() ? gapColumns.getGapCount() : 0; 
    }
}

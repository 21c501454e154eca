package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationJobRunner;

import java.lang.ref.SoftReference;

import jebl.util.ProgressListener;

/**
 * Controls the hiding of gap columns in the sequence viewer.
 *
 * <pre>
 *   disabled : shouldHideGaps() == false
 *   idle     : hiding should happen, gapColumns == null, possibly job in flight
 *   active   : gapColumns != null
 * </pre>
 *
 * Gap columns that are too expensive to compute straight away are computed in the
 * background by an {@link AnnotationJobRunner}.
 */
public class GapHidingController {

    private final SequenceViewerManager viewer;

    // --- State ---

    /** Non-null when hiding is active (the "active" state). */
    private GapColumnSet gapColumns;

    /** Background computation: finds gap columns, hands them to controller. */
    private AnnotationJobRunner hideTask;

    /** Gap-hiding preferences. */
    private boolean gapHidingEnabled;
    private int gapThreshold;

    // --- Cache ---

    /** Available gap threshold values. */
    public static final int[] thresholdSteps = {5000, 7500, 9000, 9500, 9800, 9900, 9990, 9999};

    /** Last computed result, kept through a soft reference. */
    private SoftReference<GapColumnSet> cachedGapColumns = null;

    /** Requests gap hiding whenever the corpus has a reference. */
    private boolean hideGapsRequested;

    // --- Constants ---

    private static final String evaluatingStatus = "Evaluating gap columns to hide.";

    /**
     * Runs on a CallSoon delay of 50 ms after a background computation starts, so the evaluating
     * status only shows for computations that outlast that delay; clearStatus cancels it when the
     * work ends sooner.
     */
    private Runnable clearStatusTask = new Runnable() {
        @Override
        public void run() {
            viewer.statusMessages.add(evaluatingStatus);
        }
    };

    // --- Construction ---

    public GapHidingController(final SequenceViewerManager viewer) {
        this.viewer = viewer;
        // The job computes off the UI thread and posts the result back through backgroundRunner,
        // so gapColumns and the cache are only written from that runner.
        this.hideTask = new AnnotationJobRunner(viewer, 50, progressListener -> {
            CallSoon.add(clearStatusTask, 50L, true);
            GapColumnSet newGapColumns = GapColumnSet.compute(viewer,
                    effectiveThreshold(), viewer.corpus.getReference(), progressListener);
            clearStatus();
            if (newGapColumns != null) {
                // Apply the result through the viewer's runner
                viewer.backgroundRunner.post(() -> {
                    // The threshold or reference may have changed while the job ran; a result that
                    // no longer matches is dropped rather than cached.
                    if (newGapColumns.matches(effectiveThreshold(), viewer.corpus.getReference())) {
                        cachedGapColumns = new SoftReference<>(newGapColumns);
                        // Goes through tryLoadGapColumns, not a direct assignment, so
                        // shouldHideGaps is checked again and a result is not applied after hiding
                        // was switched off.
                        tryLoadGapColumns();
                    }
                });
            }
            // The job's result is unused; its only output is the posted cache update.
            return null;
        });
    }

    // --- State queries ---

    /** True when gap hiding is active and hides columns. */
    public boolean isActive() {
        return gapColumns != null && gapColumns.hasHiddenColumns();
    }

    /** Same as {@link #isActive()}. */
    private boolean hasActiveResult() {
        return isActive();
    }

    /**
     * Invalidate the cached gap-column result and re-run the refresh pipeline.
     */
    public void clearCache() {
        cachedGapColumns = null;
        refresh();
    }

    // --- Effective gap-hiding threshold ---

    /**
     * Returns the threshold to apply, or {@code -1} when the corpus has a reference
     * and the layout option to hide gaps in that case is off.
     */
    private int effectiveThreshold() {
        // A reference with the hide-in-reference option off gives -1, and the same -1 is passed to
        // compute and matches, so a cached set is only reused under the same setting.
        return (viewer.corpus.getReference() == null || (Boolean) viewer.controls.layoutOptions.hideGapsInReferenceOption.getValue())
                ? gapThreshold : -1;
    }

    // --- State machine helpers (private) ---

    /** Cancels the pending status task and removes the "evaluating gaps" status message. */
    private void clearStatus() {
        ThreadUtilities.invokeNowOrLater(() -> {
            CallSoon.cancel(clearStatusTask);
            viewer.statusMessages.remove(evaluatingStatus);
        });
    }

    /** True when the preferences say hiding should be active (given current gating). */
    private boolean shouldHideGaps() {
        // Editing gaps or the dedicated annotations viewer always turns hiding off, whatever the
        // preferences or the force request say.
        return (gapHidingEnabled || (hideGapsRequested && viewer.corpus.getReference() != null))
                && !viewer.isDedicatedAnnotationsViewer()
                && !viewer.editing.isEditingGaps();
    }

    // --- Event handlers (called when conditions for hiding may have changed) ---

    /** Apply new gap-hiding preferences and refresh. */
    public void setGapHiding(boolean enabled, int thresh) {
        this.gapHidingEnabled = enabled;
        this.gapThreshold = thresh;
        refresh();
    }

    /** Request gap hiding whenever the corpus has a reference. */
    public void setForceHide(boolean force) {
        this.hideGapsRequested = force;
        refresh();
    }

    /**
     * Reconcile the controller's state with the current preferences and corpus, kicking off
     * background gap-column computation if needed and applying a cached result if available.
     */
    public void refresh() {
        clearStatus();

        // Cleared first so the display never keeps columns computed for an older threshold,
        // reference or preference while the new result is pending.
        gapColumns = null;
        if (shouldHideGaps()) {
            // Try cached or cheaply computed result immediately
            if (tryLoadGapColumns()) {
                // A result is already in place, so any job still running for older criteria is
                // stopped.
                hideTask.cancel(false);
                return;
            }
            // Apply any cached result while computing the current one
            GapColumnSet cached = cachedGapColumns != null ? cachedGapColumns.get() : null;
            if (cached != null) {
                // A cached set that no longer matches is still shown while the new one is
                // computed, which avoids the view flashing back to all columns.
                gapColumns = cached;
            }
            // Cancel before start so at most one computation is in flight and it uses the current
            // criteria.
            hideTask.cancel(false);
            hideTask.start();
            refreshView();
        } else {
            hideTask.cancel(false);
            refreshView();
        }
    }

    /**
     * Try to load gap columns from cache if they match our current criteria, or compute
     * them directly when that is cheap. Returns true if successful.
     */
    private boolean tryLoadGapColumns() {
        if (!shouldHideGaps()) return false;
        GapColumnSet cached = cachedGapColumns != null ? cachedGapColumns.get() : null;
        if (cached != null && cached.matches(effectiveThreshold(), viewer.corpus.getReference())) {
            gapColumns = cached;
            refreshView();
            return true;
        }
        // If a synchronous calc is safe, do it now
        if (canComputeGaps()) {
            GapColumnSet newGaps = GapColumnSet.compute(viewer,
                    effectiveThreshold(), viewer.corpus.getReference(), ProgressListener.EMPTY);
            if (newGaps != null) {
                cachedGapColumns = new SoftReference<>(newGaps);
                gapColumns = newGaps;
                refreshView();
                return true;
            }
        }
        return false;
    }

    /**
     * Whether gap-column evaluation can run synchronously against the current
     * viewer without risking a UI hang. Uses cheap upper bounds only.
     */
    private boolean canComputeGaps() {
        if (viewer.isContig()) {
            // Contigs longer than 10,000,000 residues are never computed synchronously; below
            // 10,000 sequences they always are.
            if (viewer.maxSequenceLength > 10000000) return false;
            if (viewer.getSequenceCount() < 10000) return true;
            SequenceListSummary summary
                    = viewer.getSequenceListSummary();
            // gapThreshold is in hundredths of a percent, e.g. 9500 / 100.0 = 95.0%. Synchronous
            // only when the summary can already give columns for that percentage.
            return summary != null && summary.getColumnsWithGapsOverPercentage(gapThreshold / 100.0) != null;
        } else {
            // Cast to long so length times count cannot overflow int; e.g. 100,000 residues by 200
            // sequences is 20,000,000, too many for synchronous work.
            return (long) viewer.maxSequenceLength * viewer.getSequenceCount() < 10000000L;
        }
    }

    /** Update the UI after a state change. */
    private void refreshView() {
        if (!viewer.isSequenceListMode()) {
            viewer.refreshDisplay();
            viewer.controls.statisticsControls.refresh();
        }
    }

    // --- Column coordinate translation ---

    /** True when display column {@code i} is hidden by gap hiding. */
    public boolean isColumnHidden(int i) {
        if (!isActive()) return false;
        int maxLength = viewer.getDisplayMaxLength();
        // An index at or past the display length is folded back by one length, so e.g. with length
        // 1000, column 1005 is checked as column 5.
        if (maxLength > 0 && i >= maxLength) {
            i -= maxLength;
        }
        return isActive() && gapColumns.isHidden(i);
    }

    /** View column → underlying source column. Returns view as-is when gap hiding is off. */
    public int toSourceColumn(int viewColumn) {
        return hasActiveResult() ? gapColumns.toSourceColumn(viewColumn) : viewColumn;
    }

    /** Underlying source column → view column. Returns source as-is when gap hiding is off. */
    public int toDisplayColumn(int sourceColumn) {
        return hasActiveResult() ? gapColumns.toDisplayColumn(sourceColumn) : sourceColumn;
    }

    // --- Background task control ---

    /** Cancels the background gap-column task, passing the flag on to the runner. */
    public void setTaskEnabled(boolean enabled) {
        // Passes the flag straight to AnnotationJobRunner.cancel; the runner decides what it
        // means.
        hideTask.cancel(enabled);
    }

    /** Waits for the background gap-column task through the runner. */
    public void cancelTask() {
        hideTask.waitUntilDone();
    }

    /** Count of columns currently hidden by gap hiding (0 when not active). */
    public long getHiddenColumnCount() {
        return isActive() ? gapColumns.getHiddenColumnCount() : 0L;
    }
}

/*
 * Holds every annotation a sequence viewer shows, for each sequence row, where row -1 is the
 * consensus. A row has primary wrappers built from the documents, trim wrappers made from
 * immutable-sequence trim lengths, added grouped wrappers, and a set of tracks. Within a row,
 * indices run through the primary list, then the leading and trailing trim wrappers, then the
 * added list, and every lookup, count and reindex relies on that order. Residue edits adjust
 * wrappers and record editing-history annotations. refreshSequences then compacts the lists and
 * schedules a repaint scheduler whose onChange recomputes translations, statistics, trim offsets,
 * counts and row heights.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.AddAnnotationsEvent;
import com.nordedex.plugins.sequenceviewer.FindTextEvent;
import com.nordedex.plugins.sequenceviewer.RemoveAnnotationsEvent;
import com.nordedex.plugins.sequenceviewer.SelectedAnnotationHighlight;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.editing.ResidueEdit;
import com.nordedex.plugins.sequenceviewer.graphics.AnnotationRepaintScheduler;
import com.nordedex.plugins.sequenceviewer.graphics.AnnotationSequenceHelper;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.plugins.sequenceviewer.rendering.VisibleRegions;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.ColorGenerator;
import com.nordedex.utilities.Counter;

/**
 * One instance serves the single SequenceViewerManager passed to the constructor and reads most of
 * its state through it: residues, controls, history, selection, status bar and task queue. Many
 * fields are indexed by sequence row and must stay aligned with the viewer's rows. That is why
 * shiftAnnotations, reorderAnnotations and removeAnnotations move every per-row structure
 * together, and why a new per-row field must be added to all three.
 */
public final class SequenceViewerAnnotations {
    /**
     * Read once from a user-editable setting, with a default of 10000. Above this many sequences,
     * editing history is recorded only on the reference sequence (see isWithinEditLimit).
     */
    private final int maxSequencesForEditingAnnotations = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesForEditingAnnotations", 10000);
    private SequenceViewerManager viewer;
    /**
     * Created last in the constructor. The repaint scheduler's onChange updates it at the end of
     * each pass, ensureInitialLayout feeds it annotations, and residueToPosition asks it whether a
     * junction sits at a trimmed edge.
     */
    public final SequenceViewerJunctionAnnotations junctionAnnotations;
    /**
     * Set when a real layout pass puts the too-many-annotations message in the status bar. A later
     * real pass without that message clears the status bar once and resets this flag, so an
     * unrelated status message is not wiped on every pass.
     */
    private boolean showingLayoutWarning;

    /**
     * Primary annotation lists, one slot per sequence row. The array stays null while at most one
     * sequence has primary annotations; that sequence uses singleSequenceAnnotations instead.
     * getOrCreateSequenceList and initialize create the array when a second sequence gains
     * annotations.
     */
    @SuppressWarnings("unchecked")
    private List<SequenceAnnotationWrapper>[] sequenceAnnotationLists;

    /**
     * Lists of annotations added through addGroupAnnotations, one slot per row. Their indices
     * continue after the row's primary and trim annotations. initialize keeps these lists when the
     * new sequence count equals the array length, and reindexes them against the rebuilt primary
     * lists.
     */
    @SuppressWarnings("unchecked")
    private List<SequenceAnnotationWrapper>[] otherSequenceAnnotationLists;

    /**
     * True unless the document has more sequences than maxSequencesForEditingAnnotations and the
     * row is not the reference. For example, with 12000 sequences and reference 0, row 0 is
     * allowed and row 5 is refused. With 500 sequences every row is allowed. Each caller that
     * records or cleans editing history checks this first.
     */
    private boolean isWithinEditLimit(int sequenceIndex) {
        if (viewer.getSequenceCount() > maxSequencesForEditingAnnotations && sequenceIndex != viewer.referenceSequence.getIndex()) {
            return false;
        }
        return true;
    }

    /**
     * What getSequenceList(-1) returns: the added list for the consensus row. A non-empty list
     * pulls getVisibleRange down to row -1.
     */
    private List<SequenceAnnotationWrapper> pendingGlobalAnnotations = new ArrayList<SequenceAnnotationWrapper>();
    /**
     * What getOrCreateSequenceList(-1) returns: the primary list for the consensus row. initialize
     * rebuilds it, and refreshRange replaces it with a compacted copy.
     */
    private List<SequenceAnnotationWrapper> globalAnnotations = new ArrayList<SequenceAnnotationWrapper>();
    /**
     * Extracted-region wrappers per row, rebuilt by updateSequenceLayout. A non-null entry makes
     * hasOverhang and hasExtractedRegions true, and mapResidue walks it to map residue indices.
     */
    private IndexedList<List<SequenceAnnotationWrapper>> trimmedAnnotationsBySequence;
    /**
     * One TranslationLayer per row, built by updateTranslation from the row's visible annotations.
     * isHighlighted and findSelectedWrapper query it by residue.
     */
    private IndexedList<TranslationLayer> translationAnnotations;
    /**
     * Display info and statistics per row, rebuilt by updatePerSequence. Rows without annotations
     * keep a null entry, so getDisplayInfo returns null for them.
     */
    private IndexedList<PerSequenceInfo> perSequenceInfo;
    /**
     * Number of extracted-region wrappers found in the last layoutAll. It is reset to 0 at the
     * start of each pass and exposed through hasPendingLayout.
     */
    private int pendingLayoutCount = 0;

    /**
     * Statistics combined over all rows. They exist only for an alignment with more than one
     * sequence and are finished after every row has been added in updatePerSequence.
     * getSequenceStats(-2) returns them.
     */
    private SequenceStatistics alignmentStats;
    /**
     * Row index of the only sequence with primary annotations, or -2 when there is none or when
     * sequenceAnnotationLists has taken over. The value -2 never equals a real row or the
     * consensus row -1, so comparisons against a row index fail safely.
     */
    private int singleAnnotatedSequence = -2;
    private List<SequenceAnnotationWrapper> singleSequenceAnnotations;
    /**
     * Per-row trim and overhang extents, counted in residues from the left or right end. Each
     * array is allocated to the sequence count only when some row first needs a non-zero value;
     * null stands for all zeros. The OverhangOffsets pair records overhangs that are not
     * left-directed, and the OverhangLengths pair records left-directed ones.
     */
    private int[] leadingTrimOffsets;
    private int[] trailingTrimOffsets;
    private int[] leadingOverhangOffsets;
    private int[] trailingOverhangOffsets;
    private int[] leftOverhangLengths;
    private int[] rightOverhangLengths;
    /**
     * Set during layout when a below-the-sequence annotation has type "Excluded Region".
     * layoutInParallel then lays out text for the inactive layouts immediately.
     */
    private boolean hasExcludedRegions = false;
    /**
     * Current search, rebuilt by refreshAnnotations from filterText and null when that text is
     * empty. applyVisibility treats null as matching everything.
     */
    public SearchQuery search = null;
    /**
     * Never null: setFilterText maps null to an empty string, and refreshAnnotations tests the
     * length.
     */
    private String filterText = "";
    /**
     * The search key captured by applySearchFilter. Trim wrappers are created fresh on every
     * request, so createTrimWrapper, createTrimLayout and evaluateVisibility read this captured
     * key to decide whether trims match.
     */
    private String filterKey;

    /**
     * Runs applyVisibility off the event thread when a search is active (see createLayoutTask). It
     * is cancelled and reset around each new query.
     */
    private FilterTask layoutTask;
    /**
     * Editing-history wrappers per row, kept sorted by position. updateInvalidatedSequence
     * rebuilds them, addEditingHistory and removeEditingHistory change them, and cleanupSequence
     * and applyDeletion read them.
     */
    @SuppressWarnings("unchecked")
    private List<SequenceAnnotationWrapper>[] editHistoryLists;

    /**
     * A null argument counts as empty text. Text equal to the current filter returns at once, so
     * no FindTextEvent is recorded and no refresh happens. Otherwise the new text is stored, the
     * change is pushed to the viewer history, and annotations are re-filtered.
     */
    public void setFilterText(String filterText) {
        if (filterText == null) {
            filterText = "";
        }
        if (filterText.equals(this.filterText)) {
            return;
        }
        this.filterText = filterText;
        viewer.history.add(new FindTextEvent(filterText));
        refreshAnnotations();
    }

    /**
     * The filter task is cancelled and reset before the query is rebuilt, so a background pass
     * still running under the old query does not carry on against the new one. With a query,
     * matching restarts in the background. Without one, the work runs later on the viewer's queue.
     */
    public void refreshAnnotations() {
        suspendLayout();
        resumeLayout();
        search = this.filterText.length() > 0 ? new SearchQuery(this.filterText, viewer) : null;
        if (search != null) {
            layoutTask.restart();
        } else {
            viewer.tasks.runLater(() -> {
                // A query may have been installed between scheduling and running. In that case the
                // background pass owns the refresh and this deferred one does nothing.
                if (search != null) {
                    return;
                }

                // The background pass is cancelled, then visibility is applied here with a null
                // monitor. applyVisibility then never stops early, and every annotation's search
                // flag is reset to match.
                layoutTask.cancel(false);
                applyVisibility((Cancelable) null);
                refreshViews();
            });
        }
    }

    /**
     * The background body applies search matches, checking the listener for cancellation, and logs
     * if this took more than 100 ms. Only an uncancelled pass queues refreshViews on the viewer's
     * queue, then sets the status hint when at least one match is visible and tells the query its
     * matches changed. The body always returns null.
     */
    private void createLayoutTask(final SequenceViewerManager viewer) {
        layoutTask = new FilterTask(viewer, 50, listener -> {
            long startMs = DebugLog.startTimer();
            applyVisibility(listener);
            DebugLog.logIfSlow(startMs, 100L, "evaluateNextMatchesFilter in background thread");
            if (!listener.isCanceled()) {
                viewer.tasks.runLater(() -> {
                    refreshViews();

                    viewer.statusBar.setHint((viewer.annotations.getVisibleMatchCount() > 0) ? "<Enter> zooms to match" : "", false);
                    if (search != null) {
                        search.matchesUpdated();
                    }
                });
            }
            return null;
        });
    }

    /**
     * Draws the filter task's progress onto the main panel while a background pass runs.
     */
    public void paint(JComponent mainPanel) {
        layoutTask.paintProgress(mainPanel);
    }

    public void suspendLayout() {
        layoutTask.cancel(true);
    }

    public void resumeLayout() {
        layoutTask.reset();
    }

    /**
     * The order matters. Filter flags must be set before evaluateVisibility reads them.
     * Whole-document layout then runs on the new visibility, and the viewer's layout and controls
     * are refreshed. Per-row statistics and the overview follow, and listeners fire last, once
     * everything is consistent.
     */
    private void refreshViews() {
        applySearchFilter();
        evaluateVisibility();
        layoutForEntireDocument();
        viewer.revalidateLayout(false, true);
        viewer.controls.refresh();
        updatePerSequence();
        viewer.overview.refresh(true);
        viewer.listeners.fireVisibleAnnotationsChangedListeners();
    }

    /**
     * Both counters are zeroed and rebuilt on every evaluateVisibility. A match counts only when
     * the annotation is also visible.
     */
    private int visibleAnnotationCount = 0;
    private int visibleMatchCount = 0;
    /**
     * Per-row layouts rebuilt on each doLayoutAnnotations. Rows whose annotations
     * isVisibleForSequence accepts go into activeLayouts and the rest into inactiveLayouts. Each
     * list stays null until some row needs it, so every reader checks for null first.
     */
    private IndexedList<AnnotationLayer> inactiveLayouts;
    private IndexedList<AnnotationLayer> activeLayouts;

    /**
     * Coalesces annotation-change notifications on the viewer's timer; onChange does the full
     * refresh. refreshSequences, applyEdit and applyDeletion schedule it, and notifyLayoutChanged
     * runs it at once.
     */
    private final AnnotationRepaintScheduler repaintNotifier;
    /**
     * True at construction and after every refreshSequences. ensureInitialLayout clears it only
     * after junctionAnnotations.update returns true, so junction data is fed at most once per
     * pending pass.
     */
    private boolean pendingLayoutPass = true;
    /**
     * Set when an annotation that affects layout is added, removed or replaced. onChange then
     * recalculates row heights even if layoutAll reports no change, and clears the flag.
     */
    private boolean editHistoryDirty = false;

    /**
     * createLayoutTask must run here because refreshAnnotations, suspendLayout, resumeLayout and
     * paint all use layoutTask without a null check.
     */
    public SequenceViewerAnnotations(SequenceViewerManager viewer) {
        this.viewer = viewer;
        createLayoutTask(viewer);
        final SequenceViewerManager vr = viewer;
        // onChange runs the whole refresh chain after annotations change. It returns early for a
        // closed viewer, runs a refresh that was deferred while history was busy, restarts an
        // active search, recomputes layouts, counts and row heights, then refreshes controls,
        // groups, colours, side panel and overview.
        repaintNotifier = new AnnotationRepaintScheduler(viewer.tasks.getTimer()) {
            @Override
            protected void onChange() {

                DebugLog.info("annotationsChanged");

                if (vr.isClosed()) {
                    return;
                }

                // refreshSequences defers refreshAll while history is busy. Flushing here makes
                // that deferred work happen before the layout below reads visibility.
                flushPending();

                // The annotation set has changed, so earlier matches may be stale. The query is
                // reset and background filtering restarted.
                if (search != null) {
                    search.reset();
                    layoutTask.restart();
                }

                ensureInitialLayout();

                // The annotations-changed event is not fired while the main panel is validating.
                if (!vr.mainPanel.isValidating()) {
                    vr.listeners.fireAnnotationsChanged(true, false);
                }

                // layoutAll recomputes translations, per-row statistics and trim and overhang
                // offsets. Its result, together with editHistoryDirty, decides whether row heights
                // need recalculating.
                boolean layoutAllChanged = layoutAll();

                if (editHistoryDirty || layoutAllChanged) {
                    vr.rowHeights.recalculate();
                    editHistoryDirty = false;
                }
                validateRows();
                vr.controls.refresh();
                vr.groups.refresh();
                vr.colors.refresh();

                // The second argument is false while history is busy.
                vr.revalidateLayout(false, !vr.history.isBusy());

                vr.setAnnotationsChanged(true);
                vr.sidePanel.update();
                vr.overview.refresh(true);
                repaint();
                // repaint() has just scheduled the listener runnable. repaintIfScheduled cancels
                // that scheduled run and fires it immediately, so listeners hear about the change
                // now and only once.
                repaintIfScheduled();
                SequenceViewerAnnotations.this.junctionAnnotations.update();
            }
        };
        // Built after the scheduler. onChange and ensureInitialLayout use it only when the timer
        // fires or a refresh runs, which is after construction finishes.
        junctionAnnotations = new SequenceViewerJunctionAnnotations(viewer);
    }

    /**
     * Does its work only while a layout pass is pending and junctionAnnotations.update reports
     * true. It then feeds the junction annotations the primary list of every row in
     * getVisibleRange, without trim wrappers or added annotations, and resets each track's layout
     * on those rows.
     */
    private void ensureInitialLayout() {
        if (pendingLayoutPass && junctionAnnotations.update()) {
            pendingLayoutPass = false;
            Interval range = getVisibleRange();
            for (int i = range.getFrom(); i < range.getToExclusive(); i++) {
                junctionAnnotations.addAnnotations(getAllAnnotations(i, false, false));
                TrackSet trackSet = getTrackSet(i);
                if (trackSet != null) {
                    for (SequenceViewerAnnotationTrack track : trackSet.getTracks()) {
                        track.resetLayout();
                    }
                }
            }
        }
    }

    /**
     * Returns the built main layout for the row or, failing that, a trim-only layout. Track
     * layouts are not included; getLayouts adds them.
     */
    public AnnotationLayer getActiveLayout(int sequenceIndex) {
        return getSequenceLayout(sequenceIndex, true);
    }

    public AnnotationLayer getInactiveLayout(int sequenceIndex) {
        return getInactiveSequenceLayout(sequenceIndex, true);
    }

    /**
     * Track layouts come first and the main layout last, which matches the active ordering in
     * buildLayoutList.
     */
    public List<AnnotationLayer> getLayouts(int sequenceIndex) {
        return buildLayoutList(sequenceIndex, getSequenceLayout(sequenceIndex, true), true);
    }

    /**
     * Single-row caches of renderable lists, one for the active side and one for the inactive
     * side. Both are null unless enableRowCache was called.
     */
    private RowCache rowCacheActive = null;
    private RowCache rowCacheInactive = null;
    private AnnotationLayer cachedSelectionLayout;

    /**
     * The row value -2 never equals a requested index, so the first request after enabling fills
     * the cache. While enabled, only the most recent row is kept, and repeated requests for it
     * return the same list even if layouts change in between. disableRowCache drops both caches.
     */
    public void enableRowCache() {
        rowCacheActive = new RowCache(-2, null);
        rowCacheInactive = new RowCache(-2, null);
    }

    public void disableRowCache() {
        rowCacheActive = null;
        rowCacheInactive = null;
    }

    private static class RowCache {
        int row;
        List<AnnotationRenderable> renderables;

        private RowCache(int row, List<AnnotationRenderable> renderables) {
            this.row = row;
            this.renderables = renderables;
        }
    }

    /**
     * With the cache enabled, a request for a different row replaces the cached list; a request
     * for the same row reuses it. With the cache disabled, the list is rebuilt on every call.
     */
    public List<AnnotationRenderable> getRenderables(int sequenceIndex) {
        if (rowCacheActive != null) {
            if (rowCacheActive.row != sequenceIndex) {
                rowCacheActive = new RowCache(sequenceIndex, collectRenderables(sequenceIndex));
            }
            return rowCacheActive.renderables;
        }
        return collectRenderables(sequenceIndex);
    }

    private List<AnnotationRenderable> collectRenderables(int sequenceIndex) {
        return buildRenderableList(sequenceIndex, getSequenceLayout(sequenceIndex, true), true);
    }

    public List<AnnotationRenderable> getInactiveRenderables(int sequenceIndex) {
        if (rowCacheInactive != null) {
            if (rowCacheInactive.row != sequenceIndex) {
                rowCacheInactive = new RowCache(sequenceIndex, collectInactiveRenderables(sequenceIndex));
            }
            return rowCacheInactive.renderables;
        }
        return collectInactiveRenderables(sequenceIndex);
    }

    private List<AnnotationRenderable> collectInactiveRenderables(int sequenceIndex) {
        return buildRenderableList(sequenceIndex, getInactiveSequenceLayout(sequenceIndex, true), false);
    }

    /**
     * With a track set on the row, the inactive side puts the main layout before the track layouts
     * and the active side puts it after them. The main layout is added even if it is EMPTY.
     * Without a track set, an EMPTY main layout yields EMPTY_LIST; any other yields a one-element
     * list.
     */
    private List<AnnotationLayer> buildLayoutList(int sequenceIndex, AnnotationLayer mainLayout, boolean active) {
        TrackSet trackSet = trackSets.get(sequenceIndex);
        if (trackSet != null) {
            List<AnnotationLayer> layouts = new ArrayList<AnnotationLayer>();
            if (!active) {
                layouts.add(mainLayout);
            }
            layouts.addAll(trackSet.getLayouts(active));

            if (active) {
                layouts.add(mainLayout);
            }
            return layouts;
        }
        if (mainLayout != AnnotationLayer.EMPTY) {
            return Collections.singletonList(mainLayout);
        }
        return AnnotationLayer.EMPTY_LIST;
    }

    /**
     * Same ordering rules as buildLayoutList, producing renderables. A row without tracks and with
     * an EMPTY main layout returns the shared EMPTY_RENDERABLES.
     */
    private List<AnnotationRenderable> buildRenderableList(int sequenceIndex, AnnotationLayer mainLayout, boolean active) {
        TrackSet trackSet = trackSets.get(sequenceIndex);
        if (trackSet != null) {
            List<AnnotationRenderable> layouts = new ArrayList<AnnotationRenderable>();
            if (!active) {
                layouts.add(mainLayout);
            }
            layouts.addAll(trackSet.getRenderables(active));

            if (active) {
                layouts.add(mainLayout);
            }
            return layouts;
        }
        if (mainLayout != AnnotationLayer.EMPTY) {
            return Collections.singletonList((AnnotationRenderable) mainLayout);
        }
        return AnnotationLayer.EMPTY_RENDERABLES;
    }

    /**
     * A layout built by doLayoutAnnotations wins. Otherwise a trim-only layout is made when trims
     * exist, are shown above this row and are visible. createTrimWrapper calls this with
     * includeTrim false so that building a trim layout cannot recurse back into createTrimLayout.
     */
    private AnnotationLayer getSequenceLayout(int sequenceIndex, boolean includeTrim) {
        if (activeLayouts != null && activeLayouts.get(sequenceIndex) != null) {
            return activeLayouts.get(sequenceIndex);
        }

        if (sequenceIndex >= 0 && includeTrim && trimmedRegionCount > 0 && isTrimInActiveLayout(sequenceIndex) && trimmedType.visible) {
            return createTrimLayout(sequenceIndex);
        }

        return AnnotationLayer.EMPTY;
    }

    public void clearSelectionLayout() {
        cachedSelectionLayout = null;
    }

    /**
     * Returns one shared empty layout at the current row height. The conditions are: the trimmed
     * type is drawn on the requested side, it is visible with a non-zero count, and annotations
     * are shown. The layout is cached until clearSelectionLayout, so a change of row height needs
     * that call to take effect.
     */
    public AnnotationLayer getSelectionLayout(int sequenceIndex, boolean active) {
        if (isTrimInActiveLayout(sequenceIndex) == active
                && trimmedType.visible && trimmedType.count > 0 && (Boolean) viewer.controls.annotationControls.showAnnotations.getValue()) {
            if (cachedSelectionLayout == null) {
                cachedSelectionLayout = AnnotationLayer.createEmpty(viewer.controls.styleControls.rowHeight.get().intValue(), 0);
            }
            return cachedSelectionLayout;
        }
        return AnnotationLayer.EMPTY;
    }

    public List<AnnotationLayer> getInactiveLayouts(int sequenceIndex) {
        return buildLayoutList(sequenceIndex, getInactiveSequenceLayout(sequenceIndex, true), false);
    }

    /**
     * Mirror of getSequenceLayout for annotations not shown above. The trim-only layout is made
     * here only when trims are not shown above the row.
     */
    private AnnotationLayer getInactiveSequenceLayout(int sequenceIndex, boolean includeTrim) {
        if (inactiveLayouts != null && inactiveLayouts.get(sequenceIndex) != null) {
            return inactiveLayouts.get(sequenceIndex);
        }

        if (sequenceIndex >= 0 && includeTrim && trimmedRegionCount > 0 && !isTrimInActiveLayout(sequenceIndex) && trimmedType.visible) {
            return createTrimLayout(sequenceIndex);
        }
        return AnnotationLayer.EMPTY;
    }

    /**
     * A layout row of -1 means the wrapper was left out of the last layout, so there is nothing to
     * return. Non-track wrappers map straight to their side's main layout. Track wrappers are
     * looked for in the active layouts first, then in the inactive ones, and null is returned if
     * neither contains them.
     */
    public AnnotationLayer getLayoutFor(SequenceAnnotationWrapper wrapper) {
        if (wrapper.getLayoutRow() == -1) {
            return null;
        }
        Location location = wrapper.getLocation();
        int sequenceIndex = location.getSequenceIndex();
        if (location.getTrackIndex() == -1) {
            return wrapper.isInActiveLayout() ? getSequenceLayout(sequenceIndex, true) : getInactiveSequenceLayout(sequenceIndex, true);
        }
        for (AnnotationLayer layout : getLayouts(sequenceIndex)) {
            if (layout.contains(wrapper, true)) {
                return layout;
            }
        }
        for (AnnotationLayer layout : getInactiveLayouts(sequenceIndex)) {
            if (layout.contains(wrapper, false)) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Returns the position within the layout list and which side it was found on. The active list
     * is searched before the inactive list. When the wrapper is in neither, the result is
     * NOT_FOUND if allowed, otherwise null.
     */
    public AnnotationLayer.LayoutPosition findLayoutPosition(SequenceAnnotationWrapper wrapper, boolean notFoundAllowed) {
        int sequenceIndex = wrapper.getSequenceIndex();
        List<AnnotationLayer> layouts = getLayouts(sequenceIndex);
        for (int i = 0; i < layouts.size(); i++) {
            if (layouts.get(i).contains(wrapper, true)) {
                return AnnotationLayer.LayoutPosition.of(i, true);
            }
        }

        List<AnnotationLayer> inactiveLayouts = getInactiveLayouts(sequenceIndex);
        for (int i = 0; i < inactiveLayouts.size(); i++) {
            if (inactiveLayouts.get(i).contains(wrapper, true)) {
                return AnnotationLayer.LayoutPosition.of(i, false);
            }
        }

        return notFoundAllowed ? AnnotationLayer.LayoutPosition.NOT_FOUND : null;
    }

    /**
     * Returns EMPTY when the row has no immutable sequence, has no trim at either end, or the
     * captured filter key excludes trimmed regions. Otherwise the layout holds the row's trim
     * wrappers at the current row height.
     */
    private AnnotationLayer createTrimLayout(int sequenceIndex) {
        ImmutableSequence seq = viewer.residues.getImmutableSequence(sequenceIndex);
        if (seq == null) {
            return AnnotationLayer.EMPTY;
        }
        if (seq.getLeadingTrimLength() == 0 && seq.getTrailingTrimLength() == 0) {
            return AnnotationLayer.EMPTY;
        }
        if (!SearchQuery.matchesTrimmed(filterKey)) {
            return AnnotationLayer.EMPTY;
        }
        return AnnotationLayer.createForTrim(viewer.controls.styleControls.rowHeight.get().intValue(), getTrimWrappers(sequenceIndex));
    }

    /**
     * Keyed by lowercased type name so lookups ignore case; insertion order is kept for
     * getAnnotationTypes.
     */
    private Map<String, AnnotationOptionsProvider> annotationTypes = new LinkedHashMap<String, AnnotationOptionsProvider>();
    /**
     * trimmedRegionCount counts trimmed ends. ungroupedCount and groupedCount count other
     * annotations by whether they have a group, and types flagged uncounted are left out.
     * manualCount is changed only through adjustManualCount.
     */
    private int trimmedRegionCount = 0;
    private int ungroupedCount = 0;
    private int groupedCount = 0;
    private int manualCount = 0;

    /**
     * A user preference node under this class's package, holding stored highlight-residue choices
     * per type.
     */
    static Preferences highlightPreferences() {
        return Preferences.userNodeForPackage(SequenceViewerAnnotations.class).node("annotationHighlightResidues");
    }

    /**
     * Clearing the stored preferences may fail, in which case the trace is printed. Every known
     * type is still reset to its default highlight setting, so the live state matches defaults
     * even when storage could not be cleared.
     */
    public void resetHighlights() {
        try {
            highlightPreferences().clear();
        } catch (BackingStoreException e1) {
            e1.printStackTrace();
        }
        for (AnnotationOptionsProvider type : annotationTypes.values()) {
            type.highlightResidues = type.defaultHighlightResidues();
        }
    }

    /**
     * The returned list is read-only when nothing is recorded for the row (see getOrCreate), so
     * callers must not add to it.
     */
    public List<SequenceAnnotationWrapper> getEditingHistory(int sequenceIndex) {
        return getEditHistoryList(sequenceIndex, false);
    }

    /**
     * After rows move, each wrapper and track set in the inclusive range is told its new row
     * index. Both the primary and the added list of each row are relabelled.
     */
    private void relayoutRange(int first, int last) {
        for (int i = first; i <= last; i++) {
            for (SequenceAnnotationWrapper annotation : getOrCreateSequenceList(i, false)) {
                annotation.setSequenceIndex(i);
            }

            for (SequenceAnnotationWrapper annotation : getSequenceList(i, false)) {
                annotation.setSequenceIndex(i);
            }

            TrackSet trackSet = getTrackSet(i);
            if (trackSet != null) {
                trackSet.setSequenceIndex(i);
            }
        }
    }

    /**
     * Every per-row structure moves the same way for rows first to last. The relabelled range
     * covers both old and new positions: for example, first 3, last 5 and shift -2 relabel rows 1
     * through 5.
     */
    public void shiftAnnotations(int firstSequence, int lastSequence, int shift) {
        IndexedList.shiftNullable(activeLayouts, firstSequence, lastSequence, shift);
        IndexedList.shiftNullable(inactiveLayouts, firstSequence, lastSequence, shift);
        trackSets.shift(firstSequence, lastSequence, shift);
        trimmedAnnotationsBySequence.shift(firstSequence, lastSequence, shift);
        if (translationAnnotations != null) {
            translationAnnotations.shift(firstSequence, lastSequence, shift);
        }
        perSequenceInfo.shift(firstSequence, lastSequence, shift);

        ArrayUtilities.shift(leadingTrimOffsets, firstSequence, lastSequence, shift);
        ArrayUtilities.shift(trailingTrimOffsets, firstSequence, lastSequence, shift);
        ArrayUtilities.shift(leadingOverhangOffsets, firstSequence, lastSequence, shift);
        ArrayUtilities.shift(trailingOverhangOffsets, firstSequence, lastSequence, shift);
        ArrayUtilities.shift(leftOverhangLengths, firstSequence, lastSequence, shift);
        ArrayUtilities.shift(rightOverhangLengths, firstSequence, lastSequence, shift);

        ArrayUtilities.shiftLists(editHistoryLists, firstSequence, lastSequence, shift);
        ArrayUtilities.shiftLists(sequenceAnnotationLists, firstSequence, lastSequence, shift);
        ArrayUtilities.shiftLists(otherSequenceAnnotationLists, firstSequence, lastSequence, shift);
        singleAnnotatedSequence = IndexedList.shiftIndex(singleAnnotatedSequence, firstSequence, lastSequence, shift);

        relayoutRange(Math.min(firstSequence, firstSequence + shift), Math.max(lastSequence, lastSequence + shift));
    }

    /**
     * Applies one permutation to every per-row structure. Any row may move, so every row is
     * relabelled afterwards.
     */
    public void reorderAnnotations(int[] fromIndices, int[] toIndices) {
        IndexedList.reorderNullable(activeLayouts, fromIndices, toIndices);
        IndexedList.reorderNullable(inactiveLayouts, fromIndices, toIndices);
        trackSets.reorder(fromIndices, toIndices);
        trimmedAnnotationsBySequence.reorder(fromIndices, toIndices);
        if (translationAnnotations != null) {
            translationAnnotations.reorder(fromIndices, toIndices);
        }
        perSequenceInfo.reorder(fromIndices, toIndices);

        GeneralUtilities.reorder(leadingTrimOffsets, fromIndices);
        GeneralUtilities.reorder(trailingTrimOffsets, fromIndices);
        GeneralUtilities.reorder(leadingOverhangOffsets, fromIndices);
        GeneralUtilities.reorder(trailingOverhangOffsets, fromIndices);
        GeneralUtilities.reorder(leftOverhangLengths, fromIndices);
        GeneralUtilities.reorder(rightOverhangLengths, fromIndices);

        ArrayUtilities.reorderLists(editHistoryLists, fromIndices);
        ArrayUtilities.reorderLists(sequenceAnnotationLists, fromIndices);
        ArrayUtilities.reorderLists(otherSequenceAnnotationLists, fromIndices);
        singleAnnotatedSequence = IndexedList.reorderIndex(singleAnnotatedSequence, toIndices);

        relayoutRange(0, viewer.getSequenceCount() - 1);
    }

    /**
     * Each of the count rows starting at firstSequenceIndex first has its primary annotations
     * marked deleted. removeFrom is then applied at firstSequenceIndex to every per-row list. The
     * track-set check runs before trackSets is trimmed so removed tracks still trigger a layout
     * update, and a single annotated row at or after the index is dropped.
     */
    public void removeAnnotations(int firstSequenceIndex, int count) {
        boolean updateLayout = false;
        for (int seq = 0; seq < count; seq++) {
            if (removeSequenceAnnotations(seq + firstSequenceIndex)) {
                updateLayout = true;
            }
        }

        if (activeLayouts != null) {
            activeLayouts.removeFrom(firstSequenceIndex);
        }
        if (inactiveLayouts != null) {
            inactiveLayouts.removeFrom(firstSequenceIndex);
        }
        if (trimmedAnnotationsBySequence != null) {
            trimmedAnnotationsBySequence.removeFrom(firstSequenceIndex);
        }
        if (perSequenceInfo != null) {
            perSequenceInfo.removeFrom(firstSequenceIndex);
        }
        if (translationAnnotations != null) {
            translationAnnotations.removeFrom(firstSequenceIndex);
        }

        if (singleAnnotatedSequence >= firstSequenceIndex) {
            singleAnnotatedSequence = -2;
            singleSequenceAnnotations = null;
        }
        for (int seq = 0; seq < count; seq++) {
            if (trackSets.get(firstSequenceIndex + seq) != null) {
                updateLayout = true;
            }
        }

        trackSets.removeFrom(firstSequenceIndex);
        if (updateLayout) {
            updateLayout();
        }
    }

    /**
     * Only the primary list is touched. Wrappers already deleted are skipped, and each remaining
     * one goes through removeAnnotation, which marks it deleted and fixes counts. The result is
     * true if at least one wrapper was removed.
     */
    public boolean removeSequenceAnnotations(int sequenceIndex) {
        List<SequenceAnnotationWrapper> list = getOrCreateSequenceList(sequenceIndex, false);
        boolean removed = false;
        for (SequenceAnnotationWrapper wrapper : list) {
            if (wrapper.isDeleted()) {
                continue;
            }
            removeAnnotation(wrapper);
            removed = true;
        }
        return removed;
    }

    /**
     * Fired at the end of layoutAll and at the start of initialize.
     */
    private SimpleListenerManager listeners = new SimpleListenerManager();
    /**
     * Remembers the last type found so that repeated lookups of the same name, in any letter case,
     * skip the map.
     */
    private AnnotationOptionsProvider lastLookedUpType;

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * The consensus row is computed only when the reference row is -1, and track layouts are
     * always computed. With force, only row 0 plus the reference row are computed, or row 1 when
     * the reference is 0. For example, reference 3 computes rows 0 and 3, and an unset reference
     * computes only row 0. Without force, every built layout is computed.
     */
    public void calculateRowHeights(double zoom, boolean force) {
        long start = DebugLog.startTimer();
        int firstVisibleResidue = viewer.viewport.getFirstVisibleResidue();
        int lastVisibleResidue = viewer.viewport.getLastVisibleResidue();

        if (viewer.getReferenceRow() == -1) {
            calculateSequenceRowHeights(-1, zoom, firstVisibleResidue, lastVisibleResidue);
        }

        for (TrackSet trackSet : trackSets) {
            for (SequenceViewerAnnotationTrack track : trackSet.getTracks()) {
                track.getLayout().calculateRowHeights(zoom, firstVisibleResidue, viewer.viewport.isNucleotide(), lastVisibleResidue);
            }
        }

        if (activeLayouts == null && inactiveLayouts == null) {
            return;
        }
        if (force) {
            calculateSequenceRowHeights(0, zoom, firstVisibleResidue, lastVisibleResidue);
            int ref = viewer.referenceSequence.getIndex();
            if (ref > 0) {
                calculateSequenceRowHeights(ref, zoom, firstVisibleResidue, lastVisibleResidue);
            } else if (ref == 0) {
                calculateSequenceRowHeights(1, zoom, firstVisibleResidue, lastVisibleResidue);
            }
        } else {
            if (activeLayouts != null) {
                for (AnnotationLayer layer : activeLayouts) {
                    layer.calculateRowHeights(zoom, firstVisibleResidue, viewer.viewport.isNucleotide(), lastVisibleResidue);
                }
            }
            if (inactiveLayouts != null) {
                for (AnnotationLayer layer : inactiveLayouts) {
                    layer.calculateRowHeights(zoom, firstVisibleResidue, viewer.viewport.isNucleotide(), lastVisibleResidue);
                }
            }
        }
        DebugLog.logIfSlow(start, viewer.slowThresholdMs, "SequenceViewerAnnotations.calculateRowHeights");
    }

    /**
     * Either side may lack a layout for the row, so each is null-checked separately.
     */
    private void calculateSequenceRowHeights(int index, double zoom, int firstVisibleResidue, int lastVisibleResidue) {
        if (activeLayouts != null && activeLayouts.get(index) != null) {
            activeLayouts.get(index).calculateRowHeights(zoom, firstVisibleResidue, viewer.viewport.isNucleotide(), lastVisibleResidue);
        }
        if (inactiveLayouts != null && inactiveLayouts.get(index) != null) {
            inactiveLayouts.get(index).calculateRowHeights(zoom, firstVisibleResidue, viewer.viewport.isNucleotide(), lastVisibleResidue);
        }
    }

    private PerSequenceInfo getPerSequenceInfo(int sequenceIndex) {
        return perSequenceInfo.get(sequenceIndex);
    }

    public DisplayInfo getDisplayInfo(int sequenceIndex) {
        PerSequenceInfo perSequence = getPerSequenceInfo(sequenceIndex);
        return perSequence != null ? perSequence.getDisplayInfo() : null;
    }

    /**
     * Row -2 asks for alignment-wide statistics. When none exist, the request is allowed only for
     * a one-sequence document, where it falls back to row 0. Any other count throws. A row without
     * per-row info yields null.
     */
    private SequenceStatistics getSequenceStats(int sequenceIndex) {
        if (sequenceIndex == -2) {
            if (alignmentStats != null) {
                return alignmentStats;
            }
            if (viewer.getSequenceCount() != 1) {
                throw new IllegalStateException("#seqs=" + viewer.getSequenceCount());
            }
            sequenceIndex = 0;
        }
        PerSequenceInfo perSequence = getPerSequenceInfo(sequenceIndex);
        return perSequence != null ? perSequence.getStatistics() : null;
    }

    public TypeStatistics getTypeStatistics(int sequenceIndex, String type) {
        SequenceStatistics stats = getSequenceStats(sequenceIndex);
        return stats != null ? stats.getTypeStatistics(type) : null;
    }

    private TypeStatistics getStrandStatistics(int sequenceIndex, boolean forward) {
        SequenceStatistics stats = getSequenceStats(sequenceIndex);
        return stats != null ? stats.getStrandStatistics(forward) : null;
    }

    /**
     * Adjustments for generated (trimmed) wrappers go to trimmedRegionCount. Other wrappers go to
     * groupedCount or ungroupedCount depending on whether they have a group, unless their type is
     * uncounted. The type's own count and group counts are always adjusted.
     */
    private void adjustCount(AnnotationOptionsProvider type, String group, int adjustment, boolean generated, String niceName) {
        if (!generated) {
            if (!type.uncounted) {
                if (group == null) {
                    ungroupedCount += adjustment;
                } else {
                    groupedCount += adjustment;
                }
            }
        } else {
            trimmedRegionCount += adjustment;
        }
        type.adjustCount(group, adjustment, niceName);
    }

    public void setSearchEnabled(boolean enabled) {
        if (search != null) {
            search.setEnabled(enabled);
        }
    }

    public String getSearchDescription() {
        return search != null ? search.getKey() : "";
    }

    /**
     * Creates and stores an empty track set for the row on first use.
     */
    public TrackSet getOrCreateTrackSet(int sequenceIndex) {
        TrackSet trackSet = trackSets.get(sequenceIndex);
        if (trackSet == null) {
            trackSet = new TrackSet(sequenceIndex);
            trackSets.set(sequenceIndex, trackSet);
        }
        return trackSet;
    }

    public Collection<AnnotationOptionsProvider> getAnnotationTypes() {
        return annotationTypes.values();
    }

    public AnnotationOptionsProvider getAnnotationType(String name) {
        return findAnnotationType(name, true);
    }

    /**
     * The cache comparison and the lowercase map key both ignore case. An unknown name with
     * createIfNecessary builds a new type with no count, and that path leaves the cache unchanged.
     * A miss without creation stores null in the cache, so the next lookup goes to the map.
     */
    public AnnotationOptionsProvider findAnnotationType(String name, boolean createIfNecessary) {
        if (lastLookedUpType != null && (lastLookedUpType.type.equals(name) || lastLookedUpType.type.equalsIgnoreCase(name))) {
            return lastLookedUpType;
        }
        AnnotationOptionsProvider type = annotationTypes.get(name.toLowerCase());
        if (type == null && createIfNecessary) {
            return createAnnotationType(name, false, 0, null);
        }
        lastLookedUpType = type;
        return type;
    }

    /**
     * A type other than "trimmed" that is not an invisible annotation type counts as visible.
     */
    @SuppressWarnings("unchecked")
    private static boolean hasVisibleAnnotationTypes(SequenceListSummary summary) {
        for (String type : (Set<String>) (Set) summary.getAnnotationTypes()) {
            if (!"trimmed".equals(type) && !SequenceAnnotation.isInvisibleAnnotationType(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When a summary is available, the answer comes from it alone. Otherwise any track on a row
     * that is neither the consensus nor the reference means false. With no added lists, having no
     * primary lists, or having only the reference's, means true. The last test compares the
     * trimmed type's count with the sum of grouped, ungrouped and trimmed-region counts.
     */
    public boolean hasNoVisibleAnnotations() {
        SequenceListSummary summary = viewer.getSummary();
        if (summary != null) {
            if (summary.getNumberOfAnnotations() == 0L) {
                return true;
            }
            if (hasVisibleAnnotationTypes(summary)) {
                return false;
            }
            return true;
        }

        for (SequenceViewerAnnotationTrack track : getAllTracks()) {
            int seq = track.getSequenceIndex();
            if (seq >= 0 && !viewer.referenceSequence.isReference(seq)) {
                return false;
            }
        }

        if (otherSequenceAnnotationLists == null) {
            if (sequenceAnnotationLists == null && singleAnnotatedSequence == -2) {
                return true;
            }
            if (singleAnnotatedSequence > -2 && singleAnnotatedSequence == viewer.referenceSequence.getIndex()) {
                return true;
            }
        }

        if (trimmedType.count == groupedCount + ungroupedCount + trimmedRegionCount) {
            return true;
        }
        return false;
    }

    /**
     * True when any displayable type has at least one counted annotation. doLayoutAnnotations and
     * layoutViewportRegions stop early when this is false.
     */
    public boolean hasVisibleEditableTypes() {
        for (AnnotationOptionsProvider option : getAnnotationTypes()) {
            if (AnnotationSequenceHelper.isDisplayableType(option.type) && option.count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasVisibleEditableTypes, but excluded annotations are first subtracted from each type's
     * count.
     */
    public boolean hasHiddenEditableTypes() {
        for (AnnotationOptionsProvider option : getAnnotationTypes()) {
            if (AnnotationSequenceHelper.isDisplayableType(option.type) && option.count - option.excludedCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the type up without creating it. An unknown type gets its stored colour, falling back
     * to the default colour for the name.
     */
    public Color getTypeColor(String type) {
        AnnotationOptionsProvider option = findAnnotationType(type, false);
        return option != null ? option.color : AnnotationOptionsProvider.getColor(type, getDefaultColor(type));
    }

    public boolean isHideFilteredAnnotations() {
        return viewer.document.settings.filters.isHideFilteredAnnotations();
    }

    /**
     * Trimmed wrappers return at once; createTrimWrapper sets their visibility. A wrapper failing
     * the filter is added to its type's filteredCount once, and only if it is off-track or its
     * track shows the type. Then visibility is decided from type and group, the track's type
     * switch, and showHiddenAnnotations. The two counters are updated to match.
     */
    private void updateVisibility(SequenceAnnotationWrapper wrapper) {
        if (wrapper.isTrimmed()) {
            return;
        }
        boolean matchesFilter = wrapper.isFilterMatch();
        if (!matchesFilter) {
            AnnotationOptionsProvider option = getAnnotationType(wrapper.getType());
            if (wrapper.isCounted()) {
                SequenceViewerAnnotationTrack track = getTrack(wrapper.getLocation());
                if (track == null || track.isTypeVisible(wrapper.getType())) {
                    option.filteredCount++;
                }
            }
            // Hiding filtered annotations makes the wrapper invisible without adding it to
            // visibleAnnotationCount.
            if (isHideFilteredAnnotations()) {
                wrapper.setVisible(false);
                return;
            }
        }

        boolean visible = isTypeVisible(wrapper.getType(), wrapper.getGroup());
        if (visible && wrapper.isOnTrack()) {
            SequenceViewerAnnotationTrack t = viewer.annotations.getTrack(wrapper.getLocation());
            assert t != null;
            if (t != null) {
                visible = t.isTypeVisible(wrapper.getType());
            }
        }

        // With showHiddenAnnotations false, only wrappers on a track can stay visible here.
        if (visible && !showHiddenAnnotations && !wrapper.isOnTrack()) {
            visible = false;
        }

        if (visible) {
            visibleAnnotationCount++;
        }
        if (visible && matchesFilter) {
            visibleMatchCount++;
        }

        wrapper.setVisible(visible);
    }

    /**
     * A hidden group overrides the type's own switch. A null group means only the type decides.
     * Looking up an unknown type creates it.
     */
    private boolean isTypeVisible(String type, String group) {
        AnnotationOptionsProvider option = getAnnotationType(type);
        if (group != null && !viewer.groups.isVisible(group)) {
            return false;
        }
        return option.visible;
    }

    /**
     * Returns an empty list when annotations are switched off. Otherwise the lists are fetched
     * afresh on every iterator() call, so each iteration sees current data, including newly made
     * trim wrappers.
     */
    public Iterable<SequenceAnnotationWrapper> iterateAnnotations(final int sequenceIndex, final boolean includeTrim) {
        if (!(Boolean) viewer.controls.annotationControls.showAnnotations.getValue()) {
            return Collections.emptyList();
        }
        return () -> {
            List<SequenceAnnotationWrapper> sequenceList = getAnnotationsForSequence(sequenceIndex, true);
            TrackSet trackSet = getTrackSet(sequenceIndex);
            return new AnnotationIterator(sequenceList, trackSet, includeTrim);
        };
    }

    /**
     * A single flag controls both the trim wrappers and the added list.
     */
    public List<SequenceAnnotationWrapper> getAnnotationsForSequence(int sequenceIndex, boolean includeTrim) {
        return getAllAnnotations(sequenceIndex, includeTrim, includeTrim);
    }

    /**
     * Lists are joined in global index order: primary, then trim wrappers, then added. When
     * neither of the last two contributes anything, the primary list itself is returned rather
     * than a joined view.
     */
    @SuppressWarnings("unchecked")
    public List<SequenceAnnotationWrapper> getAllAnnotations(int seq, boolean withFake, boolean withTrack) {
        List<SequenceAnnotationWrapper> list1 = getOrCreateSequenceList(seq, false);
        List<SequenceAnnotationWrapper> list2 = withFake ? getTrimWrappers(seq) : Collections.<SequenceAnnotationWrapper>emptyList();
        List<SequenceAnnotationWrapper> list3 = withTrack ? getSequenceList(seq, false) : Collections.<SequenceAnnotationWrapper>emptyList();
        if (list2.isEmpty() && list3.isEmpty()) {
            return list1;
        }
        return ConcatenatedList.create(new List[]{list1, list2, list3});
    }

    /**
     * The count covers the primary list plus the row's trimmed ends, and the added list too when
     * includeTrim is set. With includeTrim false, the result is the base that added-list indices
     * start from.
     */
    public int countAnnotations(int sequenceIndex, boolean includeTrim) {
        return countAnnotationsWithFake(sequenceIndex, includeTrim, true);
    }

    public boolean hasGeneAnnotations() {
        return getTypeCounts("gene").total > 0;
    }

    /**
     * Trimmed ends are counted only when some trimmed region exists and the row is a real sequence
     * (not -1). For example, 3 primary, 2 added and both ends trimmed give 7 with both flags and 5
     * with includeTrim false.
     */
    public int countAnnotationsWithFake(int sequenceIndex, boolean includeTrim, boolean includeFake) {
        int count = getOrCreateSequenceList(sequenceIndex, false).size();
        if (includeTrim) {
            count += getSequenceList(sequenceIndex, false).size();
        }
        if (includeFake && trimmedRegionCount > 0 && sequenceIndex >= 0) {
            count += countTrimmedEnds(viewer.residues.getSequence(sequenceIndex));
        }
        return count;
    }

    public int getTrimmedRegionCount() {
        return trimmedRegionCount;
    }

    public int getUngroupedCount() {
        return ungroupedCount;
    }

    public int getGroupedCount() {
        return groupedCount;
    }

    public int getAdjustmentCount() {
        return manualCount;
    }

    /**
     * The size of the added list.
     */
    private int countNonGenerated(int sequenceIndex) {
        return getSequenceList(sequenceIndex, false).size();
    }

    /**
     * A track location must resolve to a track or this throws, with viewer debug info. Any other
     * location uses the row's global annotation index.
     */
    public SequenceAnnotationWrapper findAnnotation(Location location) {
        if (location.getTrackIndex() >= 0) {
            SequenceViewerAnnotationTrack track = getTrack(location);
            if (track == null) {
                throw new IllegalStateException("Can't find track for " + location + viewer.getDebugInfo());
            }
            return track.getAnnotation(location.getAnnotationIndex());
        }
        return getAnnotationAt(location.getSequenceIndex(), location.getAnnotationIndex());
    }

    /**
     * Walks the global index order. For example, with 3 primary, both trims and 2 added, index 5
     * leaves remaining 2; the leading trim takes it to 1 and the trailing trim to 0, so added item
     * 0 is returned. Trim wrappers are rebuilt on every call, so the same index yields a new
     * object each time. Indices past the end throw.
     */
    public SequenceAnnotationWrapper getAnnotationAt(int sequenceIndex, int global) {
        int adjIndex = global;
        List<SequenceAnnotationWrapper> list = getOrCreateSequenceList(sequenceIndex, false);
        if (global < list.size()) {
            return list.get(global);
        }

        int remaining = global - list.size();
        if (trimmedRegionCount > 0) {
            ImmutableSequence seq = viewer.residues.getImmutableSequence(sequenceIndex);
            if (seq != null) {
                if (seq.getLeadingTrimLength() > 0) {
                    remaining--;
                }
                if (remaining < 0) {
                    return createTrimWrapper(sequenceIndex, list.size(), seq, true);
                }

                if (seq.getTrailingTrimLength() > 0) {
                    remaining--;
                }
                if (remaining < 0) {
                    return createTrimWrapper(sequenceIndex, list.size() + (seq.getLeadingTrimLength() > 0 ? 1 : 0), seq, false);
                }
            }
        }

        List<SequenceAnnotationWrapper> list2 = getSequenceList(sequenceIndex, false);
        if (remaining >= 0 && remaining < list2.size()) {
            return list2.get(remaining);
        }
        throw new IllegalStateException(" on sequence" + sequenceIndex + " annotationIndex=" + adjIndex + "/" + remaining + " of " + list2.size() + " / " + list.size() + " fake=" + trimmedRegionCount + viewer.getDebugInfo());
    }

    /**
     * Static, so every viewer in the process shares it. When set, the name of every trim
     * annotation created afterwards is replaced.
     */
    public static String trimAnnotationName = null;

    /**
     * Coordinates are 1-based and inclusive. A leading trim spans gaps+1 to gaps+trim, so 2 gaps
     * and a trim of 5 give 3..7. A trailing trim ends at the trailing-gaps start index: start 100
     * with a trim of 10 gives 91..100. The wrapper has track index -1 and no group.
     */
    private SequenceAnnotationWrapper createTrimWrapper(int sequenceIndex, int adjGlobalIndex, ImmutableSequence seq, boolean leading) {
        SelectedAnnotationHighlight highlighted = viewer.highlighter.getHighlight();
        SequenceAnnotation annotation;
        if (leading) {
            annotation = SequenceAnnotation.createTrimAnnotation(seq.getLeadingGapsLength() + 1, seq.getLeadingGapsLength() + seq.getLeadingTrimLength());
        } else {
            annotation = SequenceAnnotation.createTrimAnnotation(seq.getTrailingGapsStartIndex() - seq.getTrailingTrimLength() + 1, seq.getTrailingGapsStartIndex());
        }
        if (trimAnnotationName != null) {
            annotation.setName(trimAnnotationName);
        }
        SequenceAnnotationWrapper trimWrapper = new SequenceAnnotationWrapper(annotation, -1, adjGlobalIndex, sequenceIndex, null, trimmedType);
        if (leading) {
            trimWrapper.setLeadingTrim(true, viewer);
        } else {
            trimWrapper.setTrailingTrim(true, viewer);
        }
        // Rows are assigned only when trims are visible. If the row has other annotations, the row
        // comes from the built layout, but only once some layout zoom has been recorded. If it has
        // none, the trim's own index is its row.
        if (trimmedType.visible) {
            boolean hasAnnotations = countAnnotationsWithFake(sequenceIndex, true, false) > 0;
            if (isTrimInActiveLayout(sequenceIndex)) {
                if (hasAnnotations) {
                    if (!isLayoutClean()) {
                        trimWrapper.setLayoutRow(getSequenceLayout(sequenceIndex, false).getRowOf(adjGlobalIndex), true);
                    }
                } else {
                    trimWrapper.setLayoutRow(adjGlobalIndex, true);
                }
            } else {
                if (hasAnnotations) {
                    if (!isLayoutClean()) {
                        trimWrapper.setLayoutRow(getInactiveSequenceLayout(sequenceIndex, false).getRowOf(adjGlobalIndex), false);
                    }
                } else {
                    trimWrapper.setLayoutRow(adjGlobalIndex, false);
                }
            }
        }
        // The wrapper is new, so a highlight pointing at this row and index is moved onto it.
        // Otherwise the highlight would keep referring to an older object.
        if (highlighted != null && highlighted.getAnnotation().getLocation().getTrackIndex() == -1 && highlighted.getAnnotation().getSequenceIndex() == sequenceIndex && highlighted.getAnnotation().getIndex() == adjGlobalIndex) {
            highlighted.setAnnotation(trimWrapper);
        }
        // Trimmed ends are already included in trimmedRegionCount, so the wrapper is marked
        // counted instead of going through addToTypeCount.
        trimWrapper.setCounted(true);

        // Filter and visibility are set from the captured filter key and the trimmed type's
        // switch, because updateVisibility skips trimmed wrappers.
        trimWrapper.setFilterMatch(SearchQuery.matchesTrimmed(filterKey));
        trimWrapper.setVisible(trimWrapper.isFilterMatch() && trimmedType.visible);
        return trimWrapper;
    }

    /**
     * The wrappers here get local indices 0 and 1, not global ones: a row with only a trailing
     * trim gets a single wrapper with index 0. getAnnotationAt passes global indices instead.
     */
    private List<SequenceAnnotationWrapper> getTrimWrappers(int sequenceIndex) {
        if (trimmedRegionCount > 0) {
            ImmutableSequence seq = viewer.residues.getImmutableSequence(sequenceIndex);
            if (seq != null && (seq.getLeadingTrimLength() > 0 || seq.getTrailingTrimLength() > 0)) {
                int adjGlobalIndex = 0;
                List<SequenceAnnotationWrapper> list = new ArrayList<SequenceAnnotationWrapper>();
                if (seq.getLeadingTrimLength() > 0) {
                    list.add(createTrimWrapper(sequenceIndex, adjGlobalIndex++, seq, true));
                }
                if (seq.getTrailingTrimLength() > 0) {
                    list.add(createTrimWrapper(sequenceIndex, adjGlobalIndex, seq, false));
                }
                return list;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Deleted wrappers are skipped. The flags choose whether trim wrappers and the added list are
     * included.
     */
    public List<SequenceAnnotation> getAnnotationsForExport(int sequenceIndex, boolean withFake, boolean withTrack) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotationWrapper wrapper : getAllAnnotations(sequenceIndex, withFake, withTrack)) {
            if (wrapper.isDeleted()) {
                continue;
            }
            result.add(wrapper.toSequenceAnnotation(true));
        }
        return result;
    }

    /**
     * Set while building translation inputs whenever a visible annotation is found.
     * updateTranslations compares it with the previous pass to decide whether translation controls
     * need repainting.
     */
    private boolean hasUpdatedTranslations = false;

    /**
     * Fewer than 1000 sequences.
     */
    public boolean isSmallDocument() {
        return viewer.getSequenceCount() < 1000;
    }

    /**
     * Only small documents widen getVisibleRange to every row just because trims exist.
     */
    private boolean shouldUseTrimWrappers() {
        return trimmedRegionCount > 0 && isSmallDocument();
    }

    /**
     * Returns a half-open range of rows that may hold annotations. A single annotated row 4 gives
     * [4,5). Any per-row array, or trims in a small document, gives [0, count). Global annotations
     * pull the start to -1, so only globals give [-1,0). Rows with tracks widen the range. Nothing
     * at all gives the empty [0,0).
     */
    public Interval getVisibleRange() {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        if (singleSequenceAnnotations != null) {
            min = singleAnnotatedSequence;
            max = singleAnnotatedSequence;
        }

        if (sequenceAnnotationLists != null || otherSequenceAnnotationLists != null || shouldUseTrimWrappers()) {
            min = 0;
            max = viewer.getSequenceCount() - 1;
        }

        if ((globalAnnotations != null && !globalAnnotations.isEmpty()) || (pendingGlobalAnnotations != null && !pendingGlobalAnnotations.isEmpty())) {
            min = -1;
            if (max < -1) {
                max = -1;
            }
        }

        for (TrackSet trackSet : trackSets) {
            List<SequenceViewerAnnotationTrack> list = trackSet.getTracks();
            if (list.size() > 0) {
                int seq = list.get(0).getSequenceIndex();
                if (seq < min) {
                    min = seq;
                }
                if (seq > max) {
                    max = seq;
                }
            }
        }

        if (min == Integer.MAX_VALUE) {
            return new Interval(0, 0);
        }
        return new Interval(min, max + 1);
    }

    /**
     * Skipped while the viewer is loading. The translation list is resized to the sequence count,
     * and every row in the visible range is rebuilt. Translation repaints are flushed when the
     * has-updates flag differs from the previous pass.
     */
    public void updateTranslations() {
        if (viewer.isLoading()) {
            return;
        }
        boolean hadChangedTranslations = hasUpdatedTranslations;
        hasUpdatedTranslations = false;
        translationAnnotations = IndexedList.ensureSize(translationAnnotations, viewer.getSequenceCount(), true);

        Interval range = getVisibleRange();
        long startMs = DebugLog.startTimer();
        String message = "Update translation annotations over range " + range + " of " + viewer.getSequenceCount() + " sequences; Visible annos=" + getVisibleAnnotationCount();
        DebugLog.info(message);

        for (int sequenceIndex = range.getMin(); sequenceIndex < range.getMaxExclusive(); sequenceIndex++) {
            updateTranslation(sequenceIndex);
        }
        DebugLog.logIfSlow(startMs, 100L, message);
        if (hasUpdatedTranslations != hadChangedTranslations && viewer.controls != null) {
            viewer.controls.translationControls.flushRepaints();
        }
    }

    public boolean hasTranslationChanges() {
        return hasUpdatedTranslations;
    }

    /**
     * Returns null both when the row has nothing and no earlier translation layer, and when
     * nothing is visible. Generated wrappers count only if their group is visible. Loaded tracks
     * add their visible wrappers. An unloaded track with visible annotations sets the update flag
     * without being loaded.
     */
    public List<SequenceAnnotationWrapper> getVisibleAnnotations(int sequenceIndex) {
        if (!hasAnnotations(sequenceIndex, true) && translationAnnotations.get(sequenceIndex) == null) {
            return null;
        }
        List<SequenceAnnotationWrapper> list = null;

        List<SequenceAnnotationWrapper> sequenceAnnotations = getAnnotationsForSequence(sequenceIndex, true);
        for (int i = 0; i < sequenceAnnotations.size(); i++) {
            SequenceAnnotationWrapper wrapper = sequenceAnnotations.get(i);
            if ((!wrapper.isGenerated() || viewer.groups.isVisible(wrapper.getGroup())) &&
                    !wrapper.isDeleted() && wrapper.isVisible()) {

                if (list == null) {
                    list = new ArrayList<SequenceAnnotationWrapper>();
                }
                list.add(wrapper);
                hasUpdatedTranslations = true;
            }
        }
        TrackSet trackSet = getTrackSet(sequenceIndex);
        if (trackSet != null) {
            for (SequenceViewerAnnotationTrack t : trackSet.getTracks()) {
                if (t.isLoaded()) {
                    for (SequenceAnnotationWrapper wrapper : t.getAnnotations()) {
                        if (!wrapper.isDeleted() && wrapper.isVisible()) {
                            if (list == null) {
                                list = new ArrayList<SequenceAnnotationWrapper>();
                            }
                            list.add(wrapper);
                            hasUpdatedTranslations = true;
                        }
                    }
                } else if (t.hasVisibleAnnotations()) {
                    hasUpdatedTranslations = true;
                }
            }
        }
        return list;
    }

    private boolean hasTranslationExceptions = false;
    private boolean translationWarningShown = false;

    /**
     * A null result leaves the row's previous translation layer in place. More than 100
     * annotations are logged with the row length.
     */
    private void updateTranslation(int sequenceIndex) {
        List<SequenceAnnotationWrapper> visibleAnnotations = getVisibleAnnotations(sequenceIndex);
        if (visibleAnnotations != null) {
            if (visibleAnnotations.size() > 100) {
                DebugLog.info("Updating translationAnnotations for seq " + sequenceIndex + " #translationAnnotations=" + visibleAnnotations.size()
                        + " seqLength=" + viewer.residues.getLength(sequenceIndex));
            }
            TranslationLayer layer = new TranslationLayer(visibleAnnotations, viewer.residues.getLength(sequenceIndex), viewer.isCircular(sequenceIndex));
            translationAnnotations.set(sequenceIndex, layer);
            // Once one row has a transl_except qualifier, later rows are not scanned.
            if (!hasTranslationExceptions) {
                hasTranslationExceptions = hasTranslationException(visibleAnnotations);
            }
        }
    }

    private boolean hasTranslationException(List<SequenceAnnotationWrapper> annotations) {
        for (SequenceAnnotationWrapper annotation : annotations) {
            if (!annotation.getQualifierValue("transl_except").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The warning appears at most once per instance. It needs a transl_except qualifier, a
     * nucleotide view with translation shown, and the annotation-frame option selected. Any other
     * frame returns without marking the warning as shown, so it can still appear later.
     */
    public void warnTranslationExceptions() {
        if (!translationWarningShown && hasTranslationExceptions) {
            if (viewer.viewport.isNucleotide() && (Boolean) viewer.controls.translationControls.showTranslation.getValue()) {
                if (!((SequenceViewerTranslationFrameOption) viewer.controls.translationControls.frameControls.frame.getValue()).isAnnotationFrame()) {
                    return;
                }
                translationWarningShown = true;
                viewer.statusBar.setMessage("NCBI transl_except properties are ignored for the translation displayed here. Use the Translate button to create a protein sequence with the correct translation.", true);
            }
        }
    }

    private boolean hasCustomColorScheme() {
        ColorScheme scheme = viewer.colors.getScheme();
        return scheme != null && scheme.usesAnnotationColors();
    }

    /**
     * Sets each annotation's search-match flag. A null search matches everything. Returning false
     * from the visitor stops forEachAnnotation once the monitor reports cancellation.
     */
    private void applyVisibility(final Cancelable monitor) {
        forEachAnnotation(new AnnotationVisitor() {
            private int visited = 0;

            @Override
            public boolean apply(SequenceAnnotationWrapper annotation) {
                annotation.setSearchMatch(search == null || search.matches(annotation));
                // Check for cancellation every hundred annotations
                if (visited++ > 100 && monitor != null) {
                    visited = 0;
                    return !monitor.isCanceled();
                }
                return true;
            }
        });
    }

    /**
     * The key is captured before visiting, so trim wrappers created later in this refresh test
     * against the same key. Each visited wrapper then recomputes its own filter match.
     */
    private void applySearchFilter() {
        filterKey = search != null ? search.getKey() : null;
        forEachAnnotation((AnnotationVisitor) annotation -> {
            annotation.setFilterMatch(annotation.evaluateFilterMatch());
            return true;
        });
    }

    /**
     * Per-type filtered and hidden-on-track counters start from zero. Trim wrappers are skipped by
     * updateVisibility, so when the filter excludes trims, the trimmed type's filtered count is
     * set straight to trimmedRegionCount. Visiting then rebuilds both visibility counters, and
     * tracks are handled afterwards.
     */
    public void evaluateVisibility() {
        long startMs = DebugLog.startTimer();

        for (AnnotationOptionsProvider option : annotationTypes.values()) {
            option.filteredCount = 0;
            option.hiddenOnTrackCount = 0;
        }

        if (trimmedRegionCount > 0 && !SearchQuery.matchesTrimmed(filterKey)) {
            getAnnotationType("trimmed").filteredCount = trimmedRegionCount;
        }

        visibleAnnotationCount = 0;
        visibleMatchCount = 0;
        forEachAnnotation((AnnotationVisitor) annotation -> {
            updateVisibility(annotation);
            return true;
        });

        for (SequenceViewerAnnotationTrack track : getAllTracks()) {
            if (!track.isLoaded()) {
                // Unloaded tracks are counted without loading their annotations
                for (String type : track.getTypes()) {
                    // Every annotation of every type on an unloaded track adds to
                    // hiddenOnTrackCount.
                    getAnnotationType(type).hiddenOnTrackCount += track.countAnnotations(type, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none).total;
                }
                continue;
            }
            // On loaded tracks, only types switched off on that track add to the hidden count. The
            // track then updates its own wrappers' visibility.
            for (String type : track.getTypes()) {
                AnnotationOptionsProvider option = getAnnotationType(type);
                if (!track.isTypeVisible(type)) {
                    option.hiddenOnTrackCount += track.countAnnotations(type, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none).total;
                }
            }
            track.updateVisibility();
        }

        DebugLog.logIfSlow(startMs, 50L, "evaluateAnnotationVisible");
    }

    /**
     * Visits rows in getVisibleRange. Each row yields primary, trim and added wrappers, then
     * loaded tracks. The first false from the visitor ends the whole walk. Trim wrappers are new
     * objects on each visit, so flags set on them do not persist.
     */
    public void forEachAnnotation(AnnotationVisitor visitor) {
        Interval range = getVisibleRange();
        for (int i = range.getMin(); i < range.getMaxExclusive(); i++) {
            if (!forEachOnTrack(i, null, visitor)) {
                return;
            }
        }
    }

    /**
     * A generated wrapper whose group is hidden.
     */
    private boolean isInEditedRange(SequenceAnnotationWrapper wrapper) {
        return wrapper.isGenerated() && !viewer.groups.isVisible(wrapper.getGroup());
    }

    /**
     * Type matching ignores case. Wrappers in hidden generated groups are left out unless
     * requested. Only loaded tracks are visited (see forEachOnTrack).
     */
    public List<SequenceAnnotationWrapper> getAnnotationsOfType(String type, boolean includeEditedRanges) {
        final ArrayList<SequenceAnnotationWrapper> matchingAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        forEachAnnotation((AnnotationVisitor) wrapper -> {
            if (wrapper.getType().equalsIgnoreCase(type) && (includeEditedRanges || !isInEditedRange(wrapper))) {
                matchingAnnotations.add(wrapper);
            }
            return true;
        });
        return matchingAnnotations;
    }

    /**
     * The track name selects what is visited; see forEachOnTrack for how "No Track" and null are
     * treated.
     */
    public List<SequenceAnnotationWrapper> getAnnotationsOfTypeOnTrack(String type, int sequenceIndex, String trackName, boolean includeEditedRanges) {
        final ArrayList<SequenceAnnotationWrapper> matchingAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        forEachOnTrack(sequenceIndex, trackName, wrapper -> {
            if (wrapper.getType().equalsIgnoreCase(type) && (includeEditedRanges || !isInEditedRange(wrapper))) {
                matchingAnnotations.add(wrapper);
            }
            return true;
        });
        return matchingAnnotations;
    }

    /**
     * Same selection as getAnnotationsOfTypeOnTrack, but only counts.
     */
    public int countAnnotationsOfType(String type, int sequenceIndex, String trackName, boolean includeEditedRanges) {
        final Counter matchingAnnotations = new Counter(0);
        forEachOnTrack(sequenceIndex, trackName, wrapper -> {
            if (wrapper.getType().equalsIgnoreCase(type) && (includeEditedRanges || !isInEditedRange(wrapper))) {
                matchingAnnotations.increment();
            }
            return true;
        });
        return matchingAnnotations.get();
    }

    /**
     * "No Track" visits only the row's non-track wrappers. null visits those plus every loaded
     * track. Any other name visits a track with that name, loading it first if needed; a failed
     * load posts a status message and skips it. Returns false as soon as the visitor does.
     */
    private boolean forEachOnTrack(int sequenceIndex, String trackName, AnnotationVisitor visitor) {
        List<SequenceAnnotationWrapper> sequenceAnnotations = getAnnotationsForSequence(sequenceIndex, true);
        if (trackName == null || trackName.equals("No Track")) {
            for (SequenceAnnotationWrapper wrapper : sequenceAnnotations) {
                if (!visitor.apply(wrapper)) {
                    return false;
                }
            }
        }

        if (trackName == null || !trackName.equals("No Track")) {
            TrackSet trackSet = getTrackSet(sequenceIndex);
            if (trackSet != null) {
                for (SequenceViewerAnnotationTrack track : trackSet.getTracks()) {
                    if (track.isLoaded() && trackName == null || track.getName().equals(trackName)) {
                        if (!track.isLoaded() && !track.load(ProgressListener.EMPTY, false, null)) {
                            viewer.statusBar.setMessage("Not enough free memory to load track: " + trackName, true);
                            continue;
                        }
                        for (SequenceAnnotationWrapper wrapper : track.getAnnotations()) {
                            if (!visitor.apply(wrapper)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The per-row list is resized, and fresh alignment statistics are started for multi-sequence
     * alignments. Row info is rebuilt only for rows that may hold annotations: every row when
     * per-row arrays exist, the single annotated row, and -1 when globals exist. Alignment
     * statistics are finished only after all rows are added. Tracks update last.
     */
    public void updatePerSequence() {
        long start = DebugLog.startTimer();
        perSequenceInfo = IndexedList.ensureSize(perSequenceInfo, viewer.getSequenceCount(), true);
        alignmentStats = viewer.getSequenceCount() > 1 && viewer.isAlignment() ? new SequenceStatistics(viewer.getAlignmentLength(), viewer.getCircularLength() > 0 || viewer.isTranslated()) : null;
        if (otherSequenceAnnotationLists != null || sequenceAnnotationLists != null) {
            int sequenceCount = viewer.getSequenceCount();
            for (int i = 0; i < sequenceCount; i++) {
                updatePerSequenceAnnotations(i);
            }
        }
        if (singleSequenceAnnotations != null) {
            updatePerSequenceAnnotations(singleAnnotatedSequence);
        }
        if (!globalAnnotations.isEmpty()) {
            updatePerSequenceAnnotations(-1);
        }
        if (alignmentStats != null) {
            alignmentStats.finish();
        }
        for (SequenceViewerAnnotationTrack track : getAllTracks()) {
            track.updatePerSequenceInfo();
        }
        DebugLog.logIfSlow(start, 100L, "updatePerSequenceAnnotations");
    }

    /**
     * Returns early when the row has nothing and no old info. A row whose list is empty keeps its
     * old info. For alignments, length and circularity come from the alignment rather than the
     * row.
     */
    private void updatePerSequenceAnnotations(int seq) {
        if (!hasAnnotations(seq, false) && perSequenceInfo.get(seq) == null) {
            return;
        }

        List<SequenceAnnotationWrapper> annotations = getAnnotationsForSequence(seq, true);
        if (!annotations.isEmpty()) {
            PerSequenceInfo options = new PerSequenceInfo();
            perSequenceInfo.set(seq, options);
            int length = viewer.residues.getLength(seq);
            boolean circular = viewer.isCircular(seq);
            if (viewer.isAlignment()) {
                length = viewer.getAlignmentLength();
                circular = viewer.getCircularLength() > 0;
            }

            options.compute(annotations, length, circular, hasCustomColorScheme());
            options.finish();
            if (alignmentStats != null) {
                alignmentStats.add(annotations);
            }
        }
    }

    /**
     * Rebuilds editing-history lists for the inclusive range when per-row arrays exist, and for
     * the single annotated row when it does.
     */
    private void updateInvalidated(int firstSequence, int lastSequence) {
        if (sequenceAnnotationLists != null || otherSequenceAnnotationLists != null) {
            for (int i = firstSequence; i <= lastSequence; i++) {
                updateInvalidatedSequence(i);
            }
        }
        if (singleSequenceAnnotations != null) {
            updateInvalidatedSequence(singleAnnotatedSequence);
        }
    }

    /**
     * The consensus row has no editing history. The row's slot is cleared, then refilled with
     * non-deleted editing-history wrappers from the primary, trim and added lists, and sorted by
     * position.
     */
    private void updateInvalidatedSequence(int seq) {
        if (seq == -1) {
            return;
        }

        List<SequenceAnnotationWrapper> list1 = getAnnotationsForSequence(seq, true);
        if (editHistoryLists != null) {
            editHistoryLists[seq] = null;
        }
        for (int i = 0; i < list1.size(); i++) {
            SequenceAnnotationWrapper wrapper = list1.get(i);
            if (!wrapper.isDeleted() && wrapper.isEditingHistory()) {
                getEditHistoryList(seq, true).add(wrapper);
            }
        }
        GeneralUtilities.sort(getEditHistoryList(seq, false), SequenceAnnotationWrapper.BY_POSITION);
    }

    /**
     * More than 10000 manual, ungrouped and grouped annotations together. Layout passes then show
     * progress in the status bar.
     */
    private boolean isLarge() {
        return manualCount + ungroupedCount + groupedCount > 10000;
    }

    /**
     * Translations and per-row statistics are rebuilt first. Trim, overhang and extracted-region
     * state is then recomputed row by row, using the same row choice as updatePerSequence.
     * Listeners fire at the end, and the status bar shows progress for large documents.
     */
    private boolean layoutAll() {
        if (isLarge()) {
            viewer.statusBar.startProgress("Scanning annotations");
        }

        updateTranslations();
        updatePerSequence();

        pendingLayoutCount = 0;
        boolean layoutChanged = false;

        if (sequenceAnnotationLists != null || otherSequenceAnnotationLists != null) {
            int sequenceCount = viewer.getSequenceCount();
            for (int i = 0; i < sequenceCount; i++) {
                layoutChanged = updateSequenceLayout(layoutChanged, i);
            }
        }
        if (singleSequenceAnnotations != null) {
            layoutChanged = updateSequenceLayout(layoutChanged, singleAnnotatedSequence);
        }

        listeners.fire();

        if (isLarge()) {
            viewer.statusBar.endProgress();
        }

        return layoutChanged;
    }

    /**
     * Counts primary, trimmed-end and added annotations, and optionally treats a row with tracks
     * as having annotations.
     */
    private boolean hasAnnotations(int sequenceIndex, boolean checkTrack) {
        return countAnnotationsWithFake(sequenceIndex, true, false) > 0 || (checkTrack && getTrackSet(sequenceIndex) != null);
    }

    /**
     * Rows with no annotations are skipped unless they still carry trim, overhang or extracted
     * state. Such a row is still recomputed, so values left from annotations that have gone are
     * written back as zero. The extracted-region list is cleared before the scan rebuilds it.
     */
    private boolean updateSequenceLayout(boolean layoutChanged, int seq) {
        if (!hasAnnotations(seq, false) && !hasOverhang(seq)) {
            return false;
        }
        int leftTrim = 0;
        int rightTrim = 0;
        int leftOverhang = 0;
        int rightOverhang = 0;
        int leftOverhang2 = 0;
        int rightOverhang2 = 0;
        trimmedAnnotationsBySequence.set(seq, (List<SequenceAnnotationWrapper>) null);

        List<SequenceAnnotationWrapper> list1 = getAnnotationsForSequence(seq, true);

        List<SequenceAnnotationInterval> leftTrimIntervals = null;
        // Residues are needed only when the list is non-empty. With an empty list the loop never
        // runs, so the null is never read.
        SequenceCharSequence residues = list1.size() > 0 ? viewer.residues.getSequence(seq) : null;

        for (int i = 0; i < list1.size(); i++) {
            SequenceAnnotationWrapper wrapper = list1.get(i);
            // Extracted regions are checked against the row length and collected for mapResidue.
            if (!wrapper.isDeleted() && wrapper.isExtractedRegion()) {
                validateExtraction(wrapper, viewer.residues.getLength(seq));
                getTrimmedList(seq, true).add(wrapper);
                pendingLayoutCount++;
            }

            // A "trimmed" interval that starts within the leading gaps, or one residue past them,
            // extends the left trim to its end. One that reaches into the trailing gaps extends
            // the right trim, counted from the end. For example, length 100, no trailing gaps and
            // interval 91..100 give a right trim of 10. Intervals touching neither edge are kept
            // for the step below.
            if (!wrapper.isDeleted() && wrapper.getType().equalsIgnoreCase("trimmed")) {
                int count = wrapper.getNumberOfIntervals();
                for (int j = 0; j < count; j++) {
                    SequenceAnnotationInterval interval = wrapper.getInterval(j);

                    boolean atEdge = false;
                    if (interval.getMinimumIndex() <= 1 + residues.getLeadingGapsLength()) {
                        leftTrim = Math.max(leftTrim, interval.getMaximumIndex());
                        atEdge = true;
                    }
                    int residueCount = viewer.residues.getLength(seq);
                    if (interval.getMaximumIndex() >= residueCount - residues.getTrailingGapsLength()) {
                        rightTrim = Math.max(rightTrim, residueCount - interval.getMinimumIndex() + 1);
                        atEdge = true;
                    }
                    if (!atEdge) {
                        if (leftTrimIntervals == null) {
                            leftTrimIntervals = new ArrayList<SequenceAnnotationInterval>();
                        }
                        leftTrimIntervals.add(interval);
                    }
                }
            }
            // Only single-interval "overhang" annotations are read. Left-directed ones go to the
            // OverhangLengths pair and the rest to the OverhangOffsets pair, each measured from
            // the edge it touches.
            if (!wrapper.isDeleted() && wrapper.getType().equalsIgnoreCase("overhang") && wrapper.getNumberOfIntervals() == 1) {
                SequenceAnnotationInterval interval = wrapper.getInterval(0);
                if (interval.getMinimumIndex() <= 1 + residues.getLeadingGapsLength()) {
                    if (interval.getDirection().isDirectedLeft()) {
                        leftOverhang2 = Math.max(leftOverhang2, interval.getMaximumIndex());
                    } else {
                        leftOverhang = Math.max(leftOverhang, interval.getMaximumIndex());
                    }
                }
                int residueCount = viewer.residues.getLength(seq);
                if (interval.getMaximumIndex() >= residueCount - residues.getTrailingGapsLength()) {
                    if (interval.getDirection().isDirectedLeft()) {
                        rightOverhang2 = Math.max(rightOverhang2, residueCount - interval.getMinimumIndex() + 1);
                    } else {
                        rightOverhang = Math.max(rightOverhang, residueCount - interval.getMinimumIndex() + 1);
                    }
                }
            }
        }
        // Interior trims that reach the current edge widen it. Scanning in ascending start order
        // lets chains join. For example, left trim 10 and intervals 11..20 and 25..30 give 20,
        // because 11 is at most 11 and 25 exceeds 21. The reversed list does the same from the
        // right end.
        if (leftTrimIntervals != null) {
            GeneralUtilities.sort(leftTrimIntervals, Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex));

            // Extend the trimmed ends over adjoining interior trimmed regions
            for (SequenceAnnotationInterval interval : leftTrimIntervals) {
                if (interval.getMinimumIndex() <= 1 + leftTrim) {
                    leftTrim = Math.max(leftTrim, interval.getMaximumIndex());
                }
            }
            Collections.reverse(leftTrimIntervals);
            int residueCount = viewer.residues.getLength(seq);
            for (SequenceAnnotationInterval interval : leftTrimIntervals) {
                if (interval.getMaximumIndex() >= residueCount - rightTrim) {
                    rightTrim = Math.max(rightTrim, residueCount - interval.getMinimumIndex() + 1);
                }
            }
        }

        // An immutable sequence's own trim lengths, plus its end gaps, take over whenever they
        // reach further than the annotations.
        SequenceCharSequence residues2 = viewer.residues.getSequence(seq);
        if (residues2 instanceof ImmutableSequence) {
            ImmutableSequence immSeq = (ImmutableSequence) residues2;
            if (immSeq.getLeadingTrimLength() > 0) {
                leftTrim = Math.max(leftTrim, immSeq.getLeadingGapsLength() + immSeq.getLeadingTrimLength());
            }
            if (immSeq.getTrailingTrimLength() > 0) {
                rightTrim = Math.max(rightTrim, immSeq.getTrailingGapsLength() + immSeq.getTrailingTrimLength());
            }
        }

        // Earlier values are read before being overwritten, so the change flag compares old and
        // new trims.
        int previousLeftTrim = getLeadingTrim(seq);
        int previousRightTrim = getTrailingTrim(seq);
        if (leftTrim != previousLeftTrim || rightTrim != previousRightTrim) {
            layoutChanged = true;
        }

        // Each array is allocated only when a non-zero value first appears. Once it exists, every
        // processed row writes into it, zeros included, so values from earlier annotations are
        // cleared.
        if (leftTrim > 0 && leadingTrimOffsets == null) {
            leadingTrimOffsets = new int[viewer.getSequenceCount()];
        }
        if (leadingTrimOffsets != null) {
            leadingTrimOffsets[seq] = leftTrim;
        }

        if (rightTrim > 0 && trailingTrimOffsets == null) {
            trailingTrimOffsets = new int[viewer.getSequenceCount()];
        }
        if (trailingTrimOffsets != null) {
            trailingTrimOffsets[seq] = rightTrim;
        }

        if (leftOverhang > 0 && leadingOverhangOffsets == null) {
            leadingOverhangOffsets = new int[viewer.getSequenceCount()];
        }
        if (leadingOverhangOffsets != null) {
            leadingOverhangOffsets[seq] = leftOverhang;
        }

        if (rightOverhang > 0 && trailingOverhangOffsets == null) {
            trailingOverhangOffsets = new int[viewer.getSequenceCount()];
        }
        if (trailingOverhangOffsets != null) {
            trailingOverhangOffsets[seq] = rightOverhang;
        }

        if (leftOverhang2 > 0 && leftOverhangLengths == null) {
            leftOverhangLengths = new int[viewer.getSequenceCount()];
        }
        if (leftOverhangLengths != null) {
            leftOverhangLengths[seq] = leftOverhang2;
        }

        if (rightOverhang2 > 0 && rightOverhangLengths == null) {
            rightOverhangLengths = new int[viewer.getSequenceCount()];
        }
        if (rightOverhangLengths != null) {
            rightOverhangLengths[seq] = rightOverhang2;
        }
        return layoutChanged;
    }

    /**
     * A non-null extracted-region list counts even if it is empty. Row -1 has no slot in the
     * offset arrays.
     */
    private boolean hasOverhang(int seq) {
        if (trimmedAnnotationsBySequence.get(seq) != null) {
            return true;
        }
        if (seq < 0) {
            return false;
        }
        return hasNonZero(leadingTrimOffsets, seq)
                || hasNonZero(trailingTrimOffsets, seq)
                || hasNonZero(leadingOverhangOffsets, seq)
                || hasNonZero(trailingOverhangOffsets, seq)
                || hasNonZero(leftOverhangLengths, seq)
                || hasNonZero(rightOverhangLengths, seq);
    }

    /**
     * A null array means every row is zero.
     */
    private boolean hasNonZero(int[] values, int seq) {
        return values != null && values[seq] != 0;
    }

    /**
     * Valid means exactly one interval within 1..length. Anything else is logged as an error, and
     * the assert fails only when assertions are enabled.
     */
    private void validateExtraction(SequenceAnnotationWrapper wrapper, int sequenceLength) {
        List<SequenceAnnotationInterval> intervals = wrapper.getIntervals();

        boolean valid = intervals.size() == 1 && intervals.get(0).getMinimumIndex() >= 1 && intervals.get(0).getMaximumIndex() <= sequenceLength;
        if (!valid) {
            String msg = "Found invalid sequence extraction annotation. This should only happen when dealing " +
                    "with sequences created prior to 3.5 or alignments created prior to 7.1 from the alignment concatenation operation." +
                    " Sequence length=" + sequenceLength + " Annotation intervals=" + Arrays.toString(intervals.toArray());
            DebugLog.error(msg);
            assert false : msg;
        }
    }

    /**
     * Goes through addAnnotation, so the wrapper lands in the primary list, is counted and
     * triggers a groups notification. It throws if the result is not an editing-history type. The
     * per-row history list is re-sorted so cleanupSequence can walk it in position order.
     */
    private void addEditingHistory(int sequenceIndex, SequenceAnnotation annotation) {
        SequenceAnnotationWrapper wrapper = addAnnotation(sequenceIndex, annotation, false);
        if (!wrapper.isEditingHistory()) {
            throw new IllegalArgumentException("Annotation type " + annotation.getType() + " is not type Editing History");
        }
        List<SequenceAnnotationWrapper> list = getEditHistoryList(sequenceIndex, true);
        list.add(wrapper);
        GeneralUtilities.sort(list, SequenceAnnotationWrapper.BY_POSITION);
    }

    /**
     * Row -1 maps to the global list, and the single annotated row to its own list. The first add
     * for a row with no array takes the single slot. A second row's add creates the array at the
     * sequence count and moves the single list into it. For example, single row 2 plus an add on
     * row 5 leaves array slots 2 and 5 filled and the single slot at -2.
     */
    @SuppressWarnings("unchecked")
    private List<SequenceAnnotationWrapper> getOrCreateSequenceList(int sequenceIndex, boolean add) {
        if (sequenceIndex == -1) {
            return globalAnnotations;
        }

        if (sequenceIndex == singleAnnotatedSequence) {
            return singleSequenceAnnotations;
        }
        if (sequenceAnnotationLists == null && add) {
            if (singleAnnotatedSequence <= -2) {
                singleAnnotatedSequence = sequenceIndex;
                singleSequenceAnnotations = new ArrayList<SequenceAnnotationWrapper>(0);
                return singleSequenceAnnotations;
            }

            sequenceAnnotationLists = new List[viewer.getSequenceCount()];
            sequenceAnnotationLists[singleAnnotatedSequence] = singleSequenceAnnotations;
            singleAnnotatedSequence = -2;
            singleSequenceAnnotations = null;
        }
        return getOrCreate(sequenceAnnotationLists, sequenceIndex, add);
    }

    /**
     * Row -1 gets an immutable empty list. The array is created on the first add.
     */
    @SuppressWarnings("unchecked")
    private List<SequenceAnnotationWrapper> getEditHistoryList(int sequenceIndex, boolean add) {
        if (sequenceIndex == -1) {
            return Collections.emptyList();
        }
        if (editHistoryLists == null && add) {
            editHistoryLists = new List[viewer.getSequenceCount()];
        }
        return getOrCreate(editHistoryLists, sequenceIndex, add);
    }

    /**
     * Without add, a missing entry gives an immutable empty list, which must not be modified.
     */
    private List<SequenceAnnotationWrapper> getTrimmedList(int sequenceIndex, boolean add) {
        List<SequenceAnnotationWrapper> result = trimmedAnnotationsBySequence.get(sequenceIndex);
        if (result == null) {
            if (add) {
                result = new ArrayList<SequenceAnnotationWrapper>();
                trimmedAnnotationsBySequence.set(sequenceIndex, result);
            } else {
                result = Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * Row -1 gets the pending global list. For other rows, the array is created on the first add.
     */
    @SuppressWarnings("unchecked")
    private List<SequenceAnnotationWrapper> getSequenceList(int sequenceIndex, boolean add) {
        if (sequenceIndex == -1) {
            return pendingGlobalAnnotations;
        }
        if (otherSequenceAnnotationLists == null && add) {
            otherSequenceAnnotationLists = new List[viewer.getSequenceCount()];
        }
        return getOrCreate(otherSequenceAnnotationLists, sequenceIndex, add);
    }

    /**
     * Without add, a null array or a missing slot returns an immutable empty list that callers
     * must not modify; a null array with add set trips the assert. With add, the slot is filled
     * with a new list the first time.
     */
    @SuppressWarnings("unchecked")
    private static List<SequenceAnnotationWrapper> getOrCreate(List[] lists, int sequenceIndex, boolean add) {
        if (lists == null) {
            assert !add;
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> temp = lists[sequenceIndex];
        if (temp == null) {
            if (!add) {
                return Collections.emptyList();
            }
            temp = new ArrayList<SequenceAnnotationWrapper>();
            lists[sequenceIndex] = temp;
        }
        return temp;
    }

    /**
     * Throws if the wrapper is not editing history, or if it is missing from its row's sorted
     * history list.
     */
    private void removeEditingHistory(SequenceAnnotationWrapper wrapper) {
        if (!wrapper.isEditingHistory()) {
            throw new IllegalArgumentException("Annotation type " + wrapper.getType() + " is not type Editing History");
        }
        if (!getEditHistoryList(wrapper.getSequenceIndex(), false).remove(wrapper)) {
            throw new RuntimeException("Could not find annotation to remove: " + wrapper);
        }
    }

    private static int countTrimmed(SequenceDocument sequence) {
        return countTrimmedEnds(sequence.getCharSequence());
    }

    /**
     * Returns 0, 1 or 2: one for each end with a positive trim length. Sequences that are not
     * immutable always give 0.
     */
    public static int countTrimmedEnds(SequenceCharSequence sequence) {
        int result = 0;
        if (sequence instanceof ImmutableSequence) {
            ImmutableSequence immSeq = (ImmutableSequence) sequence;
            if (immSeq.getLeadingTrimLength() > 0) {
                result++;
            }
            if (immSeq.getTrailingTrimLength() > 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * A zero adjustment does nothing. Otherwise any selected ranges are cleared first, then both
     * the region counter and the trimmed type's count move by the adjustment.
     */
    public void addFakeAnnotations(int adjustment) {
        if (adjustment == 0) {
            return;
        }
        if (!viewer.selection.getSelectedRanges().isEmpty()) {
            viewer.selection.clear();
        }
        trimmedRegionCount += adjustment;
        trimmedType.adjustCount(null, adjustment, null);
    }

    /**
     * Rebuilds everything from the documents. Global wrappers are created, the single-row state is
     * reset and added lists are kept only if the count is unchanged. Trim and overhang state is
     * dropped, and tracks and primary wrappers are rebuilt per row. Then counts, editing history,
     * layoutAll and visibility are recomputed in that order, and a repaint is scheduled.
     */
    @SuppressWarnings("unchecked")
    public void initialize(List<SequenceDocument> sequences, List<SequenceAnnotation> globalAnnotations) {
        long start = DebugLog.startTimer();
        int maxAnnotationCount = 0;

        sequenceAnnotationLists = null;
        this.globalAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        for (int i = 0; i < globalAnnotations.size(); i++) {
            SequenceAnnotationWrapper wrapper = createWrapper(globalAnnotations.get(i), -1, i, -1, null);
            this.globalAnnotations.add(wrapper);
        }

        pendingGlobalAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        singleAnnotatedSequence = -2;
        singleSequenceAnnotations = null;

        // Added lists survive only when they still line up with the new rows. Their indices are
        // rebuilt later in the loop by reindexSequence.
        boolean keepOtherLists = otherSequenceAnnotationLists != null && otherSequenceAnnotationLists.length == sequences.size();
        if (!keepOtherLists) {
            otherSequenceAnnotationLists = null;
        }
        trimmedAnnotationsBySequence = new IndexedList<>(sequences.size(), false);
        leadingTrimOffsets = null;
        trailingTrimOffsets = null;
        leadingOverhangOffsets = null;
        trailingOverhangOffsets = null;
        leftOverhangLengths = null;
        rightOverhangLengths = null;
        editHistoryLists = null;
        listeners.fire();

        int count = sequences.size();
        trimmedRegionCount = 0;

        // The summary supplies the trimmed-region count directly. Without one, the loop counts
        // trimmed ends per sequence.
        SequenceListSummary summary = viewer.getSummary();
        if (summary != null) {
            trimmedRegionCount = (int) summary.getNumberOfImmutableSequenceTrimmedRegions();
        }

        int first = 0;
        int end = count;
        // A summary that reports no annotations limits the scan to the reference row, or to no
        // rows when no reference is set. For example, reference 3 scans only row 3.
        if (summary != null && summary.getNumberOfAnnotations() == 0L) {
            if (viewer.referenceSequence.isSet()) {
                first = viewer.referenceSequence.getIndex();
                end = first + 1;
            } else {
                end = 0;
            }
        }

        // Track sets are rebuilt, and alignments also get consensus tracks on row -1.
        trackSets = new IndexedList<>(viewer.getSequenceCount(), true);
        if (viewer.isAlignment()) {
            createTracks(-1, viewer.consensusTracks.wrap(SequenceTrack.getTrackManager(viewer.getConsensusDocument())));
        }
        for (int i = first; i < end; i++) {
            SequenceDocument sequence = sequences.get(i);
            if (summary == null) {
                trimmedRegionCount += countTrimmed(sequence);
            }
            List<SequenceAnnotation> list = sequence.getSequenceAnnotations();

            createTracks(i, SequenceTrack.getTrackManager(sequence));

            if (list != null && !list.isEmpty()) {
                int annoCount = list.size();
                List<SequenceAnnotationWrapper> wrappers = new ArrayList<SequenceAnnotationWrapper>(annoCount);
                // The first annotated row takes the single slot. The second creates the array
                // sized to the document and moves the first list into it.
                if (sequenceAnnotationLists != null) {
                    sequenceAnnotationLists[i] = wrappers;
                } else if (singleSequenceAnnotations != null) {
                    sequenceAnnotationLists = new List[count];
                    sequenceAnnotationLists[singleAnnotatedSequence] = singleSequenceAnnotations;
                    singleAnnotatedSequence = -2;
                    singleSequenceAnnotations = null;
                    sequenceAnnotationLists[i] = wrappers;
                } else {
                    singleAnnotatedSequence = i;
                    singleSequenceAnnotations = wrappers;
                }

                for (int j = 0; j < annoCount; j++) {
                    wrappers.add(createWrapper(list.get(j), -1, j, i, null));
                }

                // With byLocations false and no cap, wrappers are grouped by type, with types
                // holding fewer annotations first and the longest spans first within a type.
                // Indices are reassigned afterwards to match the new order.
                sortAnnotations(wrappers, false, Integer.MAX_VALUE);

                for (int j = 0; j < annoCount; j++) {
                    wrappers.get(j).setIndex(j);
                }

                // A changed size means the document's annotation list was modified during the
                // scan.
                if (list.size() != annoCount) {
                    throw new RuntimeException(" annotations.size() was=" + annoCount + " annotations.size() is now=" + list.size());
                }

                maxAnnotationCount = Math.max(maxAnnotationCount, annoCount);
            }

            // Kept added lists are renumbered to follow the rebuilt primary list.
            if (keepOtherLists && countNonGenerated(i) > 0) {
                reindexSequence(i);
            }
        }

        // Layouts are cleared so that the next layout pass rebuilds them from the new wrappers.
        activeLayouts = null;
        inactiveLayouts = null;
        refreshTypeCounts();
        updateInvalidated(0, count - 1);
        layoutAll();
        evaluateVisibility();

        DebugLog.logIfSlow(start, viewer.slowThresholdMs / 2, "Initialize Sequence Viewer Annotations");

        repaint();
    }

    /**
     * Schedules the listener runnable on the viewer's queue; repaintIfScheduled can run it early.
     */
    private void repaint() {
        viewer.tasks.schedule(repaintRunnable);
    }

    private Runnable repaintRunnable = new Runnable() {
        @Override
        public void run() {
            SequenceViewerAnnotations.this.viewer.listeners.fireVisibleAnnotationsChangedListeners();
        }
    };

    /**
     * Runs the listener runnable only if a scheduled run was still pending and could be cancelled,
     * so listeners fire once.
     */
    public void repaintIfScheduled() {
        if (viewer.tasks.cancel(repaintRunnable)) {
            repaintRunnable.run();
        }
    }

    private boolean duplicateTrackWarningShown = false;
    /**
     * Set by refreshTypeCounts, which initialize calls. Many methods read its visible flag and
     * count directly, so it must be set before they run.
     */
    private AnnotationOptionsProvider trimmedType;

    /**
     * A missing manager leaves the row's track set untouched. Otherwise the row gets a new set. A
     * repeated track name triggers a warning dialog at most once per instance, shown on the Swing
     * event thread, and the duplicate track is still added.
     */
    private void createTracks(int sequenceIndex, SequenceTrack.Manager trackManager) {
        if (trackManager == null) {
            return;
        }
        trackSets.set(sequenceIndex, new TrackSet(sequenceIndex));
        List<SequenceTrack> tracks = trackManager.getTracks();
        Set<String> names = new HashSet<String>();
        int trackCount = tracks.size();
        for (int i = 0; i < trackCount; i++) {
            SequenceTrack track = tracks.get(i);
            String trackName = track.getName();
            if (!names.add(trackName) && !duplicateTrackWarningShown) {
                duplicateTrackWarningShown = true;
                final String seqName = viewer.names.getName(sequenceIndex);
                SwingUtilities.invokeLater(() ->
                        Dialogs.showMessageDialog("There are duplicate tracks called '" + trackName + "' on sequence '" + seqName + "'. " +
                                "This shouldn't be happening. Tracks on this document are unlikely to behave correctly.", "Duplicate tracks", viewer.getDialogParent(), Dialogs.DialogIcon.WARNING));
            }
            trackSets.get(sequenceIndex).addTrack(new SequenceViewerAnnotationTrack(viewer, track, sequenceIndex, i, false));
        }
    }

    /**
     * Wrappers are grouped by type in first-seen order, and each group keeps at most maxPerType+1
     * wrappers. Whole groups are then appended while the total stays within maxPerType, and the
     * first group that would overflow stops the rest. For example, with a cap of 5 and groups of
     * 2, 3 and 4, only the first two are kept. The list is changed in place.
     */
    public static void sortAnnotations(final List<SequenceAnnotationWrapper> list, final boolean byLocations, final int maxPerType) {
        if (list.size() <= 1) {
            return;
        }
        final long startMs = DebugLog.startTimer();
        List<AnnotationOptionsProvider> types = new ArrayList<AnnotationOptionsProvider>();
        final Map<AnnotationOptionsProvider, List<SequenceAnnotationWrapper>> typeToList = new HashMap<AnnotationOptionsProvider, List<SequenceAnnotationWrapper>>();

        for (SequenceAnnotationWrapper wrapper : list) {
            List<SequenceAnnotationWrapper> subList = typeToList.get(wrapper.getTypeOptions());
            if (subList == null) {
                types.add(wrapper.getTypeOptions());
                subList = new ArrayList<SequenceAnnotationWrapper>();
                typeToList.put(wrapper.getTypeOptions(), subList);
            }
            if (subList.size() <= maxPerType) {
                subList.add(wrapper);
            }
        }

        // Types with fewer annotations come first
        GeneralUtilities.sort(types, (type1, type2) -> {
            // With byLocations the type's overall count is compared; otherwise the size of its
            // group in this list. Ties fall back to the type name.
            int annotationCount1 = byLocations ? type1.count : typeToList.get(type1).size();
            int annotationCount2 = byLocations ? type2.count : typeToList.get(type2).size();
            if (annotationCount1 != annotationCount2) {
                return annotationCount1 - annotationCount2;
            }
            return type1.type.compareTo(type2.type);
        });

        list.clear();
        for (AnnotationOptionsProvider type : types) {
            List<SequenceAnnotationWrapper> subList = typeToList.get(type);
            if (list.size() + subList.size() > maxPerType) {
                break;
            }
            // Longest span first within a type.
            GeneralUtilities.sort(subList, (wrapper1, wrapper2) -> -(wrapper1.getSpan() - wrapper2.getSpan()));
            list.addAll(subList);
        }
        DebugLog.logIfSlow(startMs, 100L, "sort " + list.size());
    }

    /**
     * Works on the added list only. Selected wrappers are given either by set membership or by
     * group, where a null group selects all. Removal swaps the last element into the slot and
     * repeats the index, so the swapped element is checked too. Survivors after the first removal
     * are renumbered from base. A history event and a group-removed notification follow any
     * removal.
     */
    public boolean removeMatchingAnnotations(final int sequenceIndex, final String group, final boolean saveStateFirst, Set<SequenceAnnotation> annotationsToRemove) {
        List<SequenceAnnotationWrapper> list = getSequenceList(sequenceIndex, false);
        int base = countAnnotations(sequenceIndex, false);

        boolean any = false;
        int annotationCount = list.size();

        if (annotationCount > 0) {
            clearEditedFlags(sequenceIndex);
        }

        for (int i = 0; i < annotationCount; i++) {
            SequenceAnnotationWrapper annotation = list.get(i);
            boolean remove;
            if (annotationsToRemove != null) {
                remove = annotationsToRemove.contains(annotation.getSequenceAnnotation());
            } else {
                remove = group == null || group.equals(annotation.getGroup());
            }
            if (remove) {
                // State is saved at most once, just before the first removal.
                if (!any && saveStateFirst) {
                    viewer.residues.saveState();
                }
                any = true;
                viewer.selection.forget(annotation);
                // Move the last annotation into the freed slot
                list.set(i, list.get(annotationCount - 1));
                // Each removed wrapper leaves the selection and the type counts. The index steps
                // back so the element swapped in is examined on the next pass.
                list.remove(annotationCount - 1);
                annotationCount--;
                removeFromTypeCount(annotation);
                i--;
            } else if (any) {
                viewer.selection.updateIndex(annotation, i + base);
                annotation.setIndex(i + base);
            }
        }
        if (any) {
            viewer.history.add(new RemoveAnnotationsEvent(sequenceIndex, group, saveStateFirst, annotationsToRemove));
            viewer.groups.groupRemoved(group, sequenceIndex);
        }
        return any;
    }

    /**
     * Acts only when the selection holds a grouped annotation on this row. Generated wrappers on
     * the row are deselected, and every other selected wrapper is kept by location.
     */
    private void clearEditedFlags(int sequenceIndex) {
        if (hasNamedAnnotation(sequenceIndex)) {
            List<Location> remaining = new ArrayList<Location>();
            for (SequenceAnnotationWrapper wrapper : viewer.selection.getSelectedAnnotations()) {
                if (wrapper.getSequenceIndex() == sequenceIndex && wrapper.isGenerated()) {
                    wrapper.setSelected(false);
                    continue;
                }
                remaining.add(wrapper.getLocation());
            }
            viewer.selection.setSelectedLocations(remaining);
        }
    }

    private boolean hasNamedAnnotation(int sequenceIndex) {
        for (SequenceAnnotationWrapper wrapper : viewer.selection.getSelectedAnnotations()) {
            if (wrapper.getSequenceIndex() == sequenceIndex && wrapper.getGroup() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks rows -1 through the last with a null group, so every added annotation is removed.
     * Primary annotations are left alone.
     */
    public void removeAllAnnotations() {
        for (int i = -1; i < viewer.getSequenceCount(); i++) {
            removeMatchingAnnotations(i, null, false, null);
        }
    }

    public List<SequenceAnnotation> getAllGroupAnnotations(int sequenceIndex, String group) {
        return getGroupAnnotations(sequenceIndex, group, false);
    }

    /**
     * The group must not be null because equals is called on it. A row with no added annotations
     * returns an immutable empty list.
     */
    public List<SequenceAnnotation> getGroupAnnotations(int sequenceIndex, String group, final boolean selectedOnly) {
        List<SequenceAnnotationWrapper> temp = getSequenceList(sequenceIndex, false);
        if (temp.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotationWrapper wrapper : temp) {
            if (group.equals(wrapper.getGroup()) && (!selectedOnly || wrapper.isSelected())) {
                result.add(wrapper.toSequenceAnnotation(true));
            }
        }
        return result;
    }

    /**
     * The history event is recorded before the wrappers are added. Indices continue after the
     * primary and trim base: with a base of 4 and 2 added annotations already present, the first
     * new one gets 6. Each wrapper is counted with settings adjustment, so a new displayable type
     * can become visible.
     */
    public void addGroupAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations, String group) {
        if (annotations.isEmpty()) {
            return;
        }
        viewer.history.add(new AddAnnotationsEvent(sequenceIndex, annotations, group));
        final int base = countAnnotations(sequenceIndex, false);
        List<SequenceAnnotationWrapper> temp = getSequenceList(sequenceIndex, true);
        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotationWrapper wrapper = createWrapper(annotation, -1, temp.size() + base, sequenceIndex, group);
            temp.add(wrapper);
            addToTypeCount(wrapper, true);
        }
    }

    /**
     * trimmedRegionCount is not reset here; refreshTypeCounts re-seeds the trimmed type from it.
     */
    public void resetCounts() {
        groupedCount = 0;
        ungroupedCount = 0;
        manualCount = 0;

        for (AnnotationOptionsProvider type : annotationTypes.values()) {
            type.count = 0;
            type.excludedCount = 0;
            type.trackCount = 0;
            type.groupCounts.clear();
        }
    }

    /**
     * The adjustment is applied before the check, so a negative result stays stored when this
     * throws.
     */
    public void adjustManualCount(int adjustment) {
        manualCount += adjustment;
        if (manualCount < 0) {
            throw new IllegalStateException("adjustment=" + adjustment);
        }
    }

    /**
     * Only counted wrappers are touched. The type is matched case-insensitively by scanning all
     * types, and the counted flag is cleared so the same wrapper cannot be subtracted twice.
     */
    private void removeFromTypeCount(SequenceAnnotationWrapper wrapper) {
        if (!wrapper.isCounted()) {
            return;
        }
        String type = wrapper.getType();
        String group = wrapper.getGroup();

        for (AnnotationOptionsProvider option : annotationTypes.values()) {
            if (option.type.equalsIgnoreCase(type)) {
                adjustCount(option, group, -1, wrapper.isTrimmed(), null);
                wrapper.setCounted(false);
                return;
            }
        }
    }

    private static String niceName(String type) {
        AnnotationTypeDefault forTypeString = AnnotationTypeDefault.forTypeString(type);
        if (forTypeString != null) {
            return forTypeString.niceName;
        }
        return AnnotationTypeDefault.createNiceAnnotationName(type);
    }

    /**
     * Non-countable wrappers are ignored. The first annotation of a type passes a nice name into
     * the count. adjustSettings makes a newly seen displayable type visible and adds it to the
     * controls. Qualifier names are collected here only when the type's count reaches 1, and an
     * unknown type is created with count 1.
     */
    private void addToTypeCount(SequenceAnnotationWrapper wrapper, boolean adjustSettings) {
        assert !wrapper.isCounted();
        if (!wrapper.isCountable()) {
            return;
        }
        if (wrapper.affectsLayout()) {
            editHistoryDirty = true;
        }
        wrapper.setCounted(true);
        String type = wrapper.getType();
        String group = wrapper.getGroup();
        for (AnnotationOptionsProvider option : annotationTypes.values()) {
            if (option.type.equalsIgnoreCase(type)) {
                adjustCount(option, group, 1, wrapper.isTrimmed(), option.count == 0 ? niceName(type) : null);
                if (adjustSettings && !viewer.controls.annotationControls.getShownTypes().contains(type) && AnnotationSequenceHelper.isDisplayableType(type)) {
                    option.visible = true;
                    viewer.controls.annotationControls.addType(option);
                }
                if (option.count == 1) {
                    updateOptionsQualifiers(wrapper);
                }
                return;
            }
        }
        createAnnotationType(type, adjustSettings, 1, group);
        updateOptionsQualifiers(wrapper);
    }

    /**
     * Adds each qualifier name to the type's option list, plus "Editing History" for
     * editing-history wrappers.
     */
    public void updateOptionsQualifiers(SequenceAnnotationWrapper wrapper) {
        AnnotationOptionsProvider option = getAnnotationType(wrapper.getType());
        for (SequenceAnnotationQualifier qualifier : wrapper.getQualifiers()) {
            option.addQualifier(qualifier.getName());
        }
        if (wrapper.isEditingHistory()) {
            option.addQualifier("Editing History");
        }
    }

    /**
     * A known type default wins. Next, a colour is parsed from a BED-style type name. Otherwise
     * one of 24 generated colours is picked from the lowercased name's hash, so the same name
     * always gets the same colour.
     */
    private static Color getDefaultColor(String type) {
        AnnotationTypeDefault forTypeString = AnnotationTypeDefault.forTypeString(type);
        if (forTypeString != null) {
            return forTypeString.color;
        }

        Color rgb = parseBedColor(type);
        if (rgb == null) {
            return ColorGenerator.getColor(Math.abs(type.toLowerCase().hashCode() % 24));
        }
        return rgb;
    }

    /**
     * Type defaults override visibility, nice name, labels and shown-above placement.
     * Non-displayable types are hidden and kept out of the controls, and "trimmed" follows the
     * user's show-trimmed preference. The type is registered under its lowercased name, replacing
     * any type with the same key.
     */
    private AnnotationOptionsProvider createAnnotationType(String type, boolean adjustSettings, int adjustment, String group) {
        Color color = getDefaultColor(type);

        boolean visible = true;
        boolean labelsOn = true;
        boolean aboveVisible = false;
        String niceName = AnnotationTypeDefault.createNiceAnnotationName(type);
        AnnotationTypeDefault forTypeString = AnnotationTypeDefault.forTypeString(type);
        if (forTypeString != null) {
            visible = forTypeString.defaultVisible;
            niceName = forTypeString.niceName;
            labelsOn = forTypeString.showLabels;
            aboveVisible = forTypeString.showAboveSequence;
        }

        if (!AnnotationSequenceHelper.isDisplayableType(type)) {
            visible = false;
            adjustSettings = false;
        }

        if ("trimmed".equals(type)) {
            visible = viewer.preferences.showTrimmedRegions;
            if (!visible) {
                adjustSettings = false;
            }
        }

        AnnotationOptionsProvider option = new AnnotationOptionsProvider(type, niceName, color, visible, labelsOn, aboveVisible);
        if (adjustment > 0) {
            adjustCount(option, group, adjustment, false, null);
            if (adjustSettings) {
                viewer.controls.annotationControls.addType(option);
            }
        }
        // Types sharing a nice name fall back to their raw type names
        for (AnnotationOptionsProvider existing : annotationTypes.values()) {
            // When the new type's nice name equals its raw name, ignoring case, the existing
            // clashing type reverts to its raw name. Otherwise the new type does, so two entries
            // never share a label through this path.
            if (existing.niceName.equals(niceName)) {
                if (option.niceName.equalsIgnoreCase(option.type)) {
                    existing.niceName = existing.type;
                    continue;
                }
                option.niceName = option.type;
            }
        }
        annotationTypes.put(option.type.toLowerCase(), option);
        return option;
    }

    /**
     * The text after the last case-insensitive occurrence of the prefix is parsed as "r,g,b"; no
     * prefix gives null.
     */
    private static Color parseBedColor(final String type) {
        String prefix = "Bed annotation ";
        if (type.toLowerCase().contains(prefix.toLowerCase())) {
            return parseRgbColor(type.substring(type.toLowerCase().lastIndexOf(prefix.toLowerCase()) + prefix.length()));
        }
        return null;
    }

    /**
     * Exactly three comma-separated integers, each within 0..255, are required, otherwise the
     * result is null. Spaces are not trimmed, so "10, 20,30" fails because " 20" does not parse.
     */
    private static Color parseRgbColor(final String colorString) {
        String[] split = colorString.split(",");
        assert split.length == 3;
        if (split.length != 3) {
            return null;
        }
        try {
            int red = Integer.parseInt(split[0]);
            int green = Integer.parseInt(split[1]);
            int blue = Integer.parseInt(split[2]);
            if (red > 255 || red < 0) {
                return null;
            }
            if (green > 255 || green < 0) {
                return null;
            }
            if (blue > 255 || blue < 0) {
                return null;
            }
            return new Color(red, green, blue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Counts are rebuilt from scratch. The trimmed type is looked up, and created if missing, then
     * seeded with the region count. Each row's primary and added wrappers are then counted again,
     * and tracks recount. Alignments also include row -1. A very large number of extracted regions
     * on tracks is logged as a warning, or as an error above 100000.
     */
    private void refreshTypeCounts() {
        resetCounts();
        this.trimmedType = getAnnotationType("trimmed");
        if (trimmedRegionCount > 0) {
            trimmedType.adjustCount(null, trimmedRegionCount, null);
        }

        int start = viewer.isAlignment() ? -1 : 0;
        int count = viewer.getSequenceCount();
        SequenceListSummary summary = viewer.getSummary();
        // A summary with no annotations and no added lists limits counting to the reference row,
        // which must be row 0 or this throws. No reference set means no rows.
        if (summary != null && summary.getNumberOfAnnotations() == 0L && otherSequenceAnnotationLists == null) {
            count = 0;
            if (viewer.referenceSequence.isSet()) {
                count = viewer.referenceSequence.getIndex() + 1;
                if (count != 1) {
                    throw new IllegalStateException("ref index=" + (count - 1));
                }
            }
        }

        for (int i = start; i < count; i++) {
            List<SequenceAnnotationWrapper> list = getOrCreateSequenceList(i, false);
            for (int j = 0; j < list.size(); j++) {
                SequenceAnnotationWrapper ann = list.get(j);
                ann.setCounted(false);
                addToTypeCount(ann, false);
            }

            List<SequenceAnnotationWrapper> list2 = getSequenceList(i, false);
            for (int j = 0; j < list2.size(); j++) {
                SequenceAnnotationWrapper ann = list2.get(j);
                ann.setCounted(false);
                addToTypeCount(ann, false);
                // Added wrappers are numbered right after the primary list here.
                ann.setIndex(list.size() + j);
            }
        }

        for (SequenceViewerAnnotationTrack track : getAllTracks()) {
            track.recount();
        }

        AnnotationOptionsProvider extracted = viewer.annotations.findAnnotationType("extracted region", false);
        if (extracted != null && extracted.trackCount > 10000) {
            String message = "There are " + StringUtilities.commaFormat(extracted.trackCount) + " extracted region annotations on this document. Performance is likely to be bad.";
            if (extracted.trackCount > 100000) {
                DebugLog.error(message);
            } else {
                DebugLog.warning(message);
            }
        }
    }

    /**
     * The zoom at the last whole-document layout. -1 forces the next call to lay out again.
     */
    private double lastZoom = -1.0;

    /**
     * Skipped when the zoom has not changed, or when only the viewport is laid out. The factor is
     * the zoom relative to the base zoom and never below 1. For example, level 4 over base 2 gives
     * 2.0, which doubles the per-row cap in LayoutContext.
     */
    public void layoutForEntireDocument() {
        if (viewer.zoomState.level == lastZoom) {
            return;
        }
        if (isViewportLayoutOnly()) {
            return;
        }

        lastZoom = viewer.zoomState.level;
        long start = DebugLog.startTimer();
        layoutAnnotations(Math.max(1.0, viewer.zoomState.level / viewer.viewport.baseZoom), true, null);
        DebugLog.logIfSlow(start, 50L, "layoutAnnotationsForEntireDocumentIfApplicable");
    }

    /**
     * With no wrapping, no labels and the find bar closed, only the visible viewport is laid out.
     */
    private boolean isViewportLayoutOnly() {
        return !viewer.controls.layoutControls.wrapSequences.get().booleanValue() && !(Boolean) viewer.controls.textControls.showLabels.getValue() && !viewer.findBar.isOpen();
    }

    /**
     * The ranges and zoom of the last viewport layout. layoutViewportRegions skips work when both
     * are unchanged, and -1 zoom forces a new pass.
     */
    private List<VisibleRegions.WrappedRange> lastViewportRegions = null;
    private double lastViewportZoom = -1.0;

    public boolean layoutViewport() {
        return layoutForViewport(false);
    }

    /**
     * Returns false without work while history is busy or layout is disabled. Laying out can
     * change scroll bars and so the visible ranges, hence the loop. On the third successful pass,
     * the current ranges and zoom are recorded so later calls stop, and true is returned.
     */
    public boolean layoutForViewport(boolean fromRepaint) {
        if (viewer.history.isBusy()) {
            return false;
        }

        if (!viewer.layoutEnabled) {
            return false;
        }

        viewer.viewport.validate();
        int recursionCount = 0;
        while (true) {
            List<VisibleRegions.WrappedRange> mainPanelVisibleResidues = viewer.mainPanel.getVisibleRanges(false);
            if (mainPanelVisibleResidues == null || !layoutViewportRegions(mainPanelVisibleResidues, fromRepaint)) {
                break;
            }
            if (recursionCount > 0) {
                DebugLog.info("Did an extra iteration in layoutAnnotationsForViewport. This should only happen when scroll bar visibility has changed from the first iteration. iterationsDone=" + recursionCount);
            }

            if (recursionCount > 1) {
                DebugLog.warning("********* Too many layout iterations. This should be a fairly rare situation where annotations near the edge of the " +
                        "viewport determine whether scrollbars would show or not and showing " +
                        "scrollbars would cause the annotation to then appear outside the viewport making scrollbars unnecessary again");
                lastViewportRegions = viewer.mainPanel.getVisibleRanges(false);
                lastViewportZoom = viewer.zoomState.level;
                if (fromRepaint && !BuildInfo.isReleaseBuild() && System.currentTimeMillis() > lastWarningTime + 10000L) {
                    String message = "Tell Sam: This shouldn't happen. If it is it could either be a performance issue or " +
                            "we might be rendering the view port wrongly. " +
                            "If you can reproduce it, uncomment the GeneralUtilities.println(\"layout for viewport region... in " +
                            "SequenceViewerAnnotations and send standard out to Sam";
                    showLayoutWarning(message);
                }
                return true;
            }

            recursionCount++;
        }
        // True when at least one pass laid something out. That also ends any reuse requested by
        // preventLayoutRecursion.
        boolean layoutChanged = recursionCount > 0;
        if (layoutChanged && reuseViewportLayout) {
            reuseViewportLayout = false;
        }
        return layoutChanged;
    }

    /**
     * Callers check lastWarningTime first, so this fires at most about once every 10 seconds. It
     * logs, prints a stack trace to standard output and shows a dialog on the Swing event thread.
     */
    private void showLayoutWarning(String message) {
        lastWarningTime = System.currentTimeMillis();
        DebugLog.error(message);
        new RuntimeException().printStackTrace(System.out);
        SwingUtilities.invokeLater(() -> Dialogs.showMessageDialog(message));
    }

    /**
     * Set by preventLayoutRecursion. While set, layoutViewportRegions records the regions and
     * reports success without laying out again.
     */
    private boolean reuseViewportLayout = false;

    public void preventLayoutRecursion() {
        DebugLog.warning("Preventing infinite layout recursion. This should be a fairly rare situation where annotations near the edge of the " +
                "viewport determine whether scrollbars would show or not and showing " +
                "scrollbars would cause the annotation to then appear outside the viewport making scrollbars unnecessary again");
        reuseViewportLayout = true;
    }

    /**
     * Static, so the 10-second warning limit is shared by every viewer instance.
     */
    private static long lastWarningTime = 0L;

    /**
     * Returns true when the viewport was processed, and false when there is nothing to do. That is
     * the case outside viewport-only mode, with no visible editable types, with annotations
     * hidden, or with the regions and zoom unchanged.
     */
    private boolean layoutViewportRegions(List<VisibleRegions.WrappedRange> mainPanelVisibleResidues, boolean fromRepaint) {
        if (!isViewportLayoutOnly()) {
            return false;
        }

        if (!hasVisibleEditableTypes()) {
            return false;
        }

        if (!(Boolean) viewer.controls.annotationControls.showAnnotations.getValue()) {
            return false;
        }

        if (mainPanelVisibleResidues.equals(lastViewportRegions) && viewer.zoomState.level == lastViewportZoom) {
            return false;
        }

        if (fromRepaint && !BuildInfo.isReleaseBuild() && System.currentTimeMillis() > lastWarningTime + 10000L) {
            String message = "Tell Sam: Annotation layout should have already been done earlier (prior to the paint) " +
                    "mainPanelVisibleResidues=" + mainPanelVisibleResidues + " zoom=" + viewer.zoomState.level + " layoutAnnotationsDoneForViewport=" + lastViewportRegions + " layoutAnnotationsDoneForViewportZoom=" + lastViewportZoom +
                    " reusePreviousAnnotationViewportLayout=" + reuseViewportLayout +
                    " getVisibleRect=" + viewer.scrollPane.getVisibleRect() +
                    " getViewportSize=" + viewer.scrollPane.getViewportSize() +
                    " hasVerticalScrollbars=" + viewer.scrollPane.hasVerticalScrollbars();
            showLayoutWarning(message);
        }

        // The regions and zoom are recorded before any early return, so the same viewport is not
        // processed twice.
        lastViewportRegions = mainPanelVisibleResidues;
        lastViewportZoom = viewer.zoomState.level;

        if (reuseViewportLayout) {
            return true;
        }

        // Two ranges come from a view that wraps past the end of a circular sequence; they are
        // joined into one range running past the end. For example, with consensus length 1000,
        // starts 950 and 0 and an end of 30, the result starts at 950 and ends at 1030.
        VisibleRegions.WrappedRange wrappedRange = mainPanelVisibleResidues.get(0);
        if (mainPanelVisibleResidues.size() != 1) {
            // A region wrapping past the end of a circular sequence
            assert mainPanelVisibleResidues.size() == 2;
            VisibleRegions.WrappedRange r1 = mainPanelVisibleResidues.get(0);
            VisibleRegions.WrappedRange r2 = mainPanelVisibleResidues.get(1);

            if (r1.start == 0) {
                VisibleRegions.WrappedRange t = r1;
                r1 = r2;
                r2 = t;
            }
            assert r2.start == 0;
            wrappedRange = new VisibleRegions.WrappedRange(r1.start, r2.end + viewer.getConsensusLength());
        }

        long start = DebugLog.startTimer();
        // The end is padded by 2. Fit-all zoom passes null so every annotation is laid out.
        SequenceAnnotationInterval wrappedInterval = new SequenceAnnotationInterval(wrappedRange.start, wrappedRange.end + 2);
        if (viewer.zoomState.isFitAll()) {
            wrappedInterval = null;
        }
        layoutAnnotations(1.0, true, wrappedInterval);
        // If the scroll bars changed, true is returned without refreshing the panel, and the
        // caller loops again with the new visible ranges.
        if (viewer.viewport.updateScrollBars(true)) {
            return true;
        }
        viewer.mainPanel.refresh(true);

        DebugLog.logIfSlow(start, 50L, "layoutAnnotations for view port " + wrappedInterval);
        return true;
    }

    /**
     * Both zoom markers are cleared so later whole-document or viewport calls lay out again.
     * reallyDoIt is false here, so the status bar message is left alone.
     */
    public void relayoutAll() {
        lastZoom = -1.0;
        resetViewportZoom();
        layoutAnnotations(1.0, false, null);
    }

    /**
     * In forward-only translation mode, an annotation is on the active side unless its first
     * interval points left. Otherwise the type's shown-above setting decides.
     */
    private boolean isVisibleForSequence(int sequenceIndex, SequenceAnnotationWrapper wrapper) {
        if ((Boolean) viewer.controls.translationControls.forwardOnly.getValue()) {
            return !(wrapper.getNumberOfIntervals() > 0 && wrapper.getInterval(0).getDirection().isDirectedLeft());
        }
        return isShownAbove(sequenceIndex, getAnnotationType(wrapper.getType()));
    }

    /**
     * Trims are active when the trimmed type is shown above this row, or when the viewport shows
     * everything above.
     */
    private boolean isTrimInActiveLayout(int sequenceIndex) {
        return isShownAbove(sequenceIndex, trimmedType) || viewer.viewport.isShowingAllAbove();
    }

    /**
     * In pairwise view only row 0 counts as above, whatever the type.
     */
    private boolean isShownAbove(int sequenceIndex, AnnotationOptionsProvider option) {
        if (viewer.isPairwise()) {
            return sequenceIndex == 0;
        }
        return option.isShownAbove();
    }

    /**
     * NONE never draws text. INSIDE counts only text that the wrapper's style does not place
     * inside. Any other location counts any wrapper with text.
     */
    private boolean hasTextToDraw(SequenceAnnotationWrapper[] wrappers) {
        if (viewer.controls.textControls.getTextLocation() == AnnotationTextLocation.NONE) {
            return false;
        }
        if (viewer.controls.textControls.getTextLocation() == AnnotationTextLocation.INSIDE) {
            for (SequenceAnnotationWrapper wrapper : wrappers) {
                if (wrapper.hasText() && !wrapper.getTextStyle().isInside()) {
                    return true;
                }
            }
            return false;
        }
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (wrapper.hasText()) {
                return true;
            }
        }
        return false;
    }

    private int layoutPassCount = 0;
    private IndexedList<TrackSet> trackSets;
    /**
     * set copies the list given to it; get returns an empty list while none has been set.
     */
    private List<AnnotationColorer> annotationColorers;

    public int getLayoutPassCount() {
        return layoutPassCount;
    }

    public List<AnnotationColorer> getAnnotationColorers() {
        if (annotationColorers == null) {
            return Collections.emptyList();
        }
        return annotationColorers;
    }

    public void setAnnotationColorers(List<AnnotationColorer> annotationColorers) {
        this.annotationColorers = new ArrayList<AnnotationColorer>(annotationColorers);
    }

    public TrackSet getTrackSet(int sequenceIndex) {
        return trackSets.get(sequenceIndex);
    }

    public Iterable<TrackSet> getTrackSets() {
        return trackSets;
    }

    /**
     * Builds a new list on each call, skipping null sets.
     */
    public List<SequenceViewerAnnotationTrack> getAllTracks() {
        List<SequenceViewerAnnotationTrack> list = new ArrayList<SequenceViewerAnnotationTrack>();
        for (TrackSet set : getTrackSets()) {
            if (set != null) {
                list.addAll(set.getTracks());
            }
        }
        return list;
    }

    public List<SequenceViewerAnnotationTrack> getTracks(int sequenceIndex) {
        TrackSet set = getTrackSet(sequenceIndex);
        if (set != null) {
            return set.getTracks();
        }
        return Collections.emptyList();
    }

    /**
     * Returns null for a location with Integer.MIN_VALUE as its row, with track index -1, or on a
     * row without tracks.
     */
    public SequenceViewerAnnotationTrack getTrack(Location location) {
        if (location.getSequenceIndex() != Integer.MIN_VALUE && location.getTrackIndex() != -1) {
            TrackSet set = trackSets.get(location.getSequenceIndex());
            if (set != null) {
                return set.findTrack(location);
            }
            return null;
        }
        return null;
    }

    /**
     * Every track is laid out with the shared context, and progress is logged about every thousand
     * tracks.
     */
    private void layoutTracks(LayoutContext context) {
        int count = 0;
        for (TrackSet set : trackSets) {
            for (SequenceViewerAnnotationTrack track : set.getTracks()) {
                track.layout(context);
                if (count++ > 1000) {
                    DebugLog.info("Done layout for " + count + " tracks. MAXIMUM_VISIBLE_ANNOTATIONS=" + maximumVisibleAnnotations);
                    count = 0;
                }
            }
        }
    }

    /**
     * Read from a user-editable setting, default 500. LayoutContext scales it by zoom to cap how
     * many annotations per row are laid out.
     */
    private final int maximumVisibleAnnotations = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maximumVisibleAnnotations", 500);

    /**
     * Carries one layout pass's zoom, its mode (real or not) and its optional residue interval. It
     * also keeps the first too-many-annotations message, which doLayoutAnnotations shows at the
     * end of a real pass.
     */
    public class LayoutContext {
        double zoom;
        boolean reallyDoIt;
        SequenceAnnotationInterval interval;
        String message = "";

        /**
         * For example, 500 at zoom 2.0 allows 1000, and at zoom 1.0 allows 500.
         */
        public int getMaxVisibleCount() {
            return (int) (maximumVisibleAnnotations * zoom);
        }

        private LayoutContext(double zoom, boolean reallyDoIt, SequenceAnnotationInterval interval) {
            this.zoom = zoom;
            this.reallyDoIt = reallyDoIt;
            this.interval = interval;
        }

        /**
         * Only the first overflowing row builds a message. The row number is shown 1-based and
         * only when there is more than one sequence.
         */
        public void warnTooManyAnnotations(int count, int seq) {
            if (message.equals("")) {
                message = "There are too many visible annotations";
                if (viewer.getSequenceCount() > 1) {
                    message = message + " on sequence " + (seq + 1);
                }
                message = message + " to display them all. Either zoom in, turn off some annotation types, or apply a filter. Displaying up to " +
                        StringUtilities.commaFormat(getMaxVisibleCount()) + " out of " + StringUtilities.commaFormat(count);
            }
        }
    }

    /**
     * For large documents the layout is wrapped in status-bar progress.
     */
    private void layoutAnnotations(double zoom, boolean reallyDoIt, SequenceAnnotationInterval interval) {
        if (isLarge()) {
            viewer.statusBar.startProgress("Positioning annotations");
        }
        doLayoutAnnotations(zoom, reallyDoIt, interval);
        if (isLarge()) {
            viewer.statusBar.endProgress();
        }
    }

    /**
     * Tracks are laid out first, then both per-row layout lists are cleared. With no visible
     * editable types it returns here, before the status message and row heights are updated. Rows
     * are processed only when grouped or ungrouped annotations are counted.
     */
    private void doLayoutAnnotations(double zoom, boolean reallyDoIt, SequenceAnnotationInterval interval) {
        LayoutContext context = new LayoutContext(zoom, reallyDoIt, interval);
        layoutTracks(context);

        layoutPassCount++;
        long startTime = DebugLog.startTimer();
        hasExcludedRegions = false;
        inactiveLayouts = null;
        activeLayouts = null;
        if (!hasVisibleEditableTypes()) {
            return;
        }

        int seqCount = viewer.getSequenceCount();
        if (groupedCount > 0 || ungroupedCount > 0) {
            Interval range = getVisibleRange();

            for (int seq = range.getMin(); seq < range.getMaxExclusive(); seq++) {
                // Rows without annotations, or with annotations switched off, get no layout.
                if (countAnnotationsWithFake(seq, true, false) == 0 || !(Boolean) viewer.controls.annotationControls.showAnnotations.getValue()) {
                    continue;
                }

                // Trimmed ends are included so getAnnotationAt can reach the trim wrappers.
                int length = countAnnotationsWithFake(seq, true, true);
                int max = context.getMaxVisibleCount();
                List<SequenceAnnotationWrapper> visible = new ArrayList<SequenceAnnotationWrapper>();
                List<SequenceAnnotationWrapper> hidden = new ArrayList<SequenceAnnotationWrapper>();
                // The overlap test offsets by the circular length when the viewer uses one,
                // otherwise by the row's residue offset.
                int offset = viewer.usesCircularOffset() ? viewer.getCircularLength() : viewer.residues.getOffset(seq);
                for (int i = 0; i < length; i++) {
                    SequenceAnnotationWrapper annotation = getAnnotationAt(seq, i);
                    if (annotation.isDeleted()) {
                        continue;
                    }
                    // Rows are reset to -1 first, so wrappers left out of this pass report no
                    // layout through getLayoutFor.
                    annotation.setLayoutRow(-1, false);
                    // Wrappers overlapping the interval, or every wrapper when no interval is
                    // given, are split by side. The highlighted annotation is always kept.
                    if (annotation.isDisplayable() && (interval == null ||
                            annotation.overlaps(interval, offset, true) ||
                            annotation == viewer.highlighter.getHighlightedAnnotation())) {
                        if (isVisibleForSequence(seq, annotation)) {
                            visible.add(annotation);
                        } else {
                            hidden.add(annotation);
                        }
                    }
                }
                int annotationCount = visible.size() + hidden.size();
                // Above the cap, a warning is recorded. The cap is halved when both sides have
                // wrappers: for example, 300 active and 400 inactive with a cap of 500 sort each
                // side with a cap of 250, which also trims the lists.
                if (annotationCount > max) {
                    context.warnTooManyAnnotations(annotationCount, seq);
                    if (!visible.isEmpty() && !hidden.isEmpty()) {
                        max /= 2;
                    }
                    sortAnnotations(hidden, true, max);
                    sortAnnotations(visible, true, max);
                } else {
                    sortAnnotations(hidden, true, Integer.MAX_VALUE);
                    sortAnnotations(visible, true, Integer.MAX_VALUE);
                }
                SequenceAnnotationWrapper[] visibleCopy = visible.toArray(new SequenceAnnotationWrapper[visible.size()]);
                SequenceAnnotationWrapper[] hiddenCopy = hidden.toArray(new SequenceAnnotationWrapper[hidden.size()]);

                for (int i = 0; i < hiddenCopy.length; i++) {
                    hasExcludedRegions = hasExcludedRegions || "Excluded Region".equals(hiddenCopy[i].getType());
                }

                boolean hasTrackShown = false;
                boolean hasTrackHidden = false;
                TrackSet trackSet = getTrackSet(seq);
                if (trackSet != null) {
                    hasTrackShown = !trackSet.getLayouts(true).isEmpty();
                    hasTrackHidden = !trackSet.getLayouts(false).isEmpty();
                }

                // Compact display never draws text. Inactive text is drawn only when the row has
                // no inactive track layouts. Active text also needs wrapping or more than one
                // sequence, and no active track layouts.
                boolean hasHiddenText = !viewer.display.isCompact() && hasTextToDraw(hiddenCopy) && !hasTrackHidden;
                boolean hasTextShown = !viewer.display.isCompact() && (viewer.controls.layoutControls.wrapSequences.get().booleanValue() || seqCount > 1) &&
                        hasTextToDraw(visibleCopy) && !hasTrackShown;

                if (hiddenCopy.length > 0) {
                    AnnotationLayer layout = createLayout(seq, -1, hiddenCopy, hasHiddenText, false);
                    if (inactiveLayouts == null) {
                        inactiveLayouts = new IndexedList<AnnotationLayer>(viewer.getSequenceCount(), true);
                    }
                    inactiveLayouts.set(seq, layout);
                }
                if (visibleCopy.length > 0) {
                    AnnotationLayer layout = createLayout(seq, -1, visibleCopy, hasTextShown, true);
                    if (activeLayouts == null) {
                        activeLayouts = new IndexedList<AnnotationLayer>(viewer.getSequenceCount(), true);
                    }
                    activeLayouts.set(seq, layout);
                }
            }
        }

        // Inactive layouts lay out text immediately only when excluded regions were found; active
        // layouts never do here.
        if (inactiveLayouts != null) {
            layoutInParallel(hasExcludedRegions, inactiveLayouts);
        }

        if (activeLayouts != null) {
            layoutInParallel(false, activeLayouts);
        }

        // Only real passes touch the status bar. A warning is shown if annotations are on, and an
        // earlier warning is cleared once when none occurred.
        if (reallyDoIt) {
            if (context.message.length() > 0 && (Boolean) viewer.controls.annotationControls.showAnnotations.getValue()) {
                showingLayoutWarning = true;
                viewer.statusBar.setMessage(context.message, true);
            } else if (showingLayoutWarning) {
                viewer.statusBar.setMessage("", true);
                showingLayoutWarning = false;
            }
        }

        DebugLog.logIfSlow(startTime, viewer.slowThresholdMs / 2, "layoutAnnotations");

        // Row heights use the viewport's current zoom, not the layout zoom.
        calculateRowHeights(viewer.viewport.zoom, false);
    }

    /**
     * Layouts are handed to a pool of up to 8 worker threads, and this blocks until every layout
     * finishes. A DocumentOperationException is rethrown unchecked.
     */
    private void layoutInParallel(final boolean layoutTextNow, IndexedList<AnnotationLayer> layouts) {
        MultiThreadedProcessingSystem<AnnotationLayer> processor = new MultiThreadedProcessingSystem<AnnotationLayer>("SequenceViewerLayout_", 10, 100, Math.min(8, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors())) {
            public void layout(AnnotationLayer toLayout) {
                toLayout.layout(layoutTextNow);
            }

            @Override
            public void process(Object element) throws DocumentOperationException {
                layout((AnnotationLayer) element);
            }
        };
        try {
            for (AnnotationLayer layout : layouts) {
                processor.add(layout);
            }
            processor.waitForCompletion();
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The array is sorted in place and each wrapper's row is set to its position. A row is
     * circular if the display or the sequence is. The reference and consensus rows use the
     * circular length when one exists. Padding is min(5 × residue width, 20) halved: width 2 gives
     * 5, and width 10 gives 10.
     */
    public AnnotationLayer createLayout(int sequenceIndex, int lineIndex, SequenceAnnotationWrapper[] wrappers, boolean layoutTextNow, boolean forRowHeights) {
        SequenceAnnotationWrapper.sortForLayout(wrappers);
        for (int i = 0; i < wrappers.length; i++) {
            wrappers[i].setLayoutRow(i, forRowHeights);
        }
        boolean circular = viewer.display.isCircular() || viewer.isCircular(sequenceIndex);
        boolean concatenateOverlapping = (Boolean) viewer.controls.textControls.concatenateOverlapping.getValue();
        int sequenceLength = viewer.residues.getLength(sequenceIndex);
        if (viewer.getCircularLength() > 0 && (viewer.referenceSequence.isReference(sequenceIndex) || sequenceIndex == -1)) {
            circular = true;
            sequenceLength = viewer.getCircularLength();
        }
        int rangeCheckPadding = Math.min(viewer.viewport.residueWidth * 5, 20);
        return new AnnotationLayer(sequenceIndex, lineIndex, wrappers, circular, sequenceLength, concatenateOverlapping, viewer.controls.textControls.getLabelFont(), layoutTextNow, viewer.viewport.getRenderer(), forRowHeights, false, viewer.controls.styleControls.rowHeight.get().intValue(), rangeCheckPadding / 2);
    }

    private static boolean isAllGaps(SequenceCharSequence chars) {
        return isGapRange(chars, 0, chars.length());
    }

    /**
     * Inserted text shifts annotations on rows first to last, and a wrapper that reports it should
     * go is removed. Editing history covers the non-gap span of the inserted text. For example,
     * position 10 with "--AC-" records 13..14 as an insertion. All-gap text records nothing
     * because start exceeds end. Any change refreshes the rows; otherwise a repaint is scheduled
     * if annotations were touched.
     */
    public void applyEdit(final ResidueEdit edit) {
        final boolean allGaps = isAllGaps(edit.residues);
        boolean changed = false;
        boolean mightHaveChanged = false;
        for (int seq = edit.firstSequence; seq <= edit.lastSequence; seq++) {
            boolean hasEditHistory = false;
            for (SequenceAnnotationWrapper wrapper : getAnnotationsForSequence(seq, false)) {
                if (wrapper.isDeleted()) {
                    continue;
                }
                // An annotation on the consensus row is reported to history as an annotation
                // change on row -1.
                if (wrapper.getSequenceIndex() == -1) {
                    viewer.history.annotationsChanged(-1);
                }
                mightHaveChanged = true;
                // An existing editing-history wrapper covering both sides of the insertion point
                // already records this spot, so no new history is added.
                if (wrapper.isEditingHistory() && wrapper.contains(edit.position) && wrapper.contains(edit.position + 1)) {
                    hasEditHistory = true;
                }
                if (wrapper.adjustForInsertion(edit.position + 1, edit.residues.length(), allGaps, viewer.residues.getOffset(seq))) {
                    removeAnnotation(wrapper);
                    changed = true;
                }
            }
            // History is recorded only on real rows within the edit limit, and only when the
            // position is not past the row's end.
            if (seq != -1 && !hasEditHistory && isWithinEditLimit(seq) && edit.position <= viewer.residues.getLength(seq)) {
                int editStart = edit.residues.length();
                int editEnd = -1;
                for (int i = 0; i < edit.residues.length(); i++) {
                    if (edit.residues.charAt(i) != '-') {
                        editStart = i;
                        break;
                    }
                }
                for (int i = edit.residues.length() - 1; i >= 0; i--) {
                    if (edit.residues.charAt(i) != '-') {
                        editEnd = i;
                        break;
                    }
                }

                // editStart greater than editEnd means the text had no residues, so nothing is
                // recorded.
                if (edit.recordHistory && editStart <= editEnd) {
                    addEditingHistory(seq, createEditingAnnotation(edit.position + 1 + editStart, edit.position + 1 + editEnd, ""));
                    changed = true;
                }
            }

            // Cleanup may merge, shrink or drop editing-history annotations after the new one is
            // added.
            if (seq != -1 && cleanupSequence(seq)) {
                changed = true;
            }
            // Track annotations get the same adjustment. The transformer always returns the
            // wrapper it was given.
            List<SequenceViewerAnnotationTrack> tracks = getTracks(seq);
            if (!tracks.isEmpty()) {
                final int offset = viewer.residues.getOffset(seq);
                AnnotationTransformer transformer = new AnnotationTransformer() {
                    @Override
                    public SequenceAnnotationWrapper transform(SequenceAnnotationWrapper wrapper) {
                        if (wrapper.adjustForInsertion(edit.position + 1, edit.residues.length(), allGaps, offset)) {
                            removeAnnotation(wrapper);
                        }
                        return wrapper;
                    }
                };
                for (SequenceViewerAnnotationTrack track : tracks) {
                    if (track.transform(transformer)) {
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            refreshSequences(edit.firstSequence, edit.lastSequence);
        } else if (mightHaveChanged) {
            repaintNotifier.schedule();
        }
    }

    /**
     * Typed text must not contain gaps. It shifts annotations, and wrappers that report they
     * should go are removed. Unless history already covers the span, a history entry is added
     * whose original bases are the typed text, so typing "AG" at position 5 records 6..7 as a
     * replacement. The layout is updated only when something changed.
     */
    public void applyEditAt(final int seq, final int position, final String t) {
        assert t.indexOf('-') < 0;
        boolean changed = false;
        boolean hasEditHistory = false;
        for (SequenceAnnotationWrapper wrapper : getAnnotationsForSequence(seq, false)) {
            if (wrapper.isDeleted()) {
                continue;
            }
            if (wrapper.isEditingHistory() && wrapper.contains(position + 1) && wrapper.contains(position + t.length())) {
                hasEditHistory = true;
            }
            if (wrapper.adjustForTypedInsertion(position + 1, t.length(), viewer.residues.getOffset(seq))) {
                removeAnnotation(wrapper);
                changed = true;
            }
        }
        if (isWithinEditLimit(seq) && position <= viewer.residues.getLength(seq) && !hasEditHistory) {
            addEditingHistory(seq, createEditingAnnotation(position + 1, position + t.length(), t));
            changed = true;
        }
        List<SequenceViewerAnnotationTrack> tracks = getTracks(seq);
        if (!tracks.isEmpty()) {
            // Returns the wrapper only when it was removed and null otherwise.
            AnnotationTransformer transformer = new AnnotationTransformer() {
                @Override
                public SequenceAnnotationWrapper transform(SequenceAnnotationWrapper wrapper) {
                    if (wrapper.adjustForTypedInsertion(position + 1, t.length(), viewer.residues.getOffset(seq))) {
                        removeAnnotation(wrapper);
                        return wrapper;
                    }
                    return null;
                }
            };
            for (SequenceViewerAnnotationTrack track : tracks) {
                if (track.transform(transformer)) {
                    changed = true;
                }
            }
        }
        if (cleanupSequence(seq)) {
            changed = true;
        }
        if (changed) {
            updateLayout();
        }
    }

    /**
     * Only cleanupSequence checks this flag; while false, editing history is never merged or
     * dropped.
     */
    private boolean annotationsEnabled = true;

    public void setAnnotationsEnabled(boolean annotationsEnabled) {
        this.annotationsEnabled = annotationsEnabled;
    }

    /**
     * Walks the row's sorted editing history and builds a cleaned list. Invalid and overlapping
     * entries are dropped, and entries separated only by gaps are merged. Entries whose residues
     * again equal the original bases are dropped. The rest are shrunk by matching prefix and
     * suffix. If anything changed, every old history wrapper is removed and the cleaned list is
     * added back.
     */
    public boolean cleanupSequence(int seq) {
        if (!annotationsEnabled) {
            return false;
        }
        if (!isWithinEditLimit(seq)) {
            return false;
        }
        List<SequenceAnnotationWrapper> list = getEditHistoryList(seq, false);
        if (list.isEmpty()) {
            return false;
        }

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        SequenceCharSequence residues = viewer.residues.getSequence(seq);
        boolean changed = false;
        for (SequenceAnnotationWrapper wrapper : list) {
            SequenceAnnotation n = wrapper.getSequenceAnnotation();
            // Entries with more than one interval, or lying wholly outside the sequence, are
            // dropped.
            if (n.getIntervals().size() != 1) {
                changed = true;
                DebugLog.error("cleanup - remove invalid annotation : " + n);
                continue;
            }
            SequenceAnnotationInterval ni = n.getIntervals().get(0);

            if (ni.getMaximumIndex() < 0 || ni.getMinimumIndex() > residues.length() + 1) {
                changed = true;
                DebugLog.error("cleanup - remove invalid annotation : " + n);
                continue;
            }

            if (result.size() > 0) {
                SequenceAnnotation last = result.get(result.size() - 1);
                SequenceAnnotationInterval lastInterval = last.getIntervals().get(0);

                // An entry starting at or before the end of the kept entry before it overlaps and
                // is dropped.
                if (lastInterval.getMaximumIndex() > ni.getMinimumIndex() - 1) {
                    changed = true;
                    DebugLog.error("cleanup - remove overlapping annotation : " + n + " which overlaps with " + last);
                    continue;
                }

                // Merge with the previous annotation when only gaps separate them
                if (isGapRange(residues, lastInterval.getMaximumIndex(), ni.getMinimumIndex() - 1)) {
                    // The merged entry joins both original-base strings and spans from the earlier
                    // start to this end; the earlier entry is taken out of the result.
                    String originalBaseResidues = StringUtilities.join("", Arrays.asList(new String[]{last.getQualifierValue("Original Bases"), n.getQualifierValue("Original Bases")}));
                    SequenceAnnotation merged = createEditingAnnotation(lastInterval.getMinimumIndex(), ni.getMaximumIndex(), originalBaseResidues);
                    ni = merged.getIntervals().get(0);
                    result.remove(result.size() - 1);
                    n = merged;
                    changed = true;
                }
            }

            // Residues now under the entry are taken clamped to the sequence bounds, and a
            // zero-length entry gives an empty string.
            CharSequence residuesExtracted = ni.getLength() == 0 ? "" : residues.subSequence(Math.max(0, ni.getMinimumIndex() - 1), Math.min(ni.getMaximumIndex(), residues.length()));
            CharSequence residuesExtractedUngapped = SequenceUtilities.removeGaps(residuesExtracted);
            String originalBases = n.getQualifierValue("Original Bases");

            // Current ungapped residues equal to the original bases, ignoring case, mean the edit
            // was undone, so the entry is dropped.
            if (CharSequenceUtilities.equalsIgnoreCase(residuesExtractedUngapped, originalBases)) {
                DebugLog.info("remove redundant annotation :" + n);
                changed = true;
                continue;
            }

            int leadingGapAdjust = 0;
            int trailingGapAdjust = 0;

            String nb = originalBases;

            // Bases matching at the start are removed, and the start moves past them, skipping
            // gaps. For example, 5..8 holding "AC-G" with original "ATG" shares "A", so the start
            // moves to 6. The shared "G" at the end, and the gap before it, move the end to 6. The
            // entry becomes 6..6 with original "T".
            int prefix = commonPrefixLength(residuesExtractedUngapped, nb);
            if (prefix > 0) {
                nb = nb.substring(prefix);
                residuesExtractedUngapped = residuesExtractedUngapped.subSequence(prefix, residuesExtractedUngapped.length());
                while (prefix > 0) {
                    while (leadingGapAdjust < residuesExtracted.length() && residuesExtracted.charAt(leadingGapAdjust) == '-') {
                        leadingGapAdjust++;
                    }
                    prefix--;
                    leadingGapAdjust++;
                }
            }

            // Gaps left at the new start are skipped too.
            while (leadingGapAdjust < residuesExtracted.length() && residuesExtracted.charAt(leadingGapAdjust) == '-') {
                leadingGapAdjust++;
            }

            CharSequence trimmedResidues = residuesExtracted.subSequence(leadingGapAdjust, residuesExtracted.length());
            // The same trimming runs from the end, with trailingGapAdjust counting down through
            // gaps and matched bases.
            int suffix = commonSuffixLength(residuesExtractedUngapped, nb);
            if (suffix > 0) {
                nb = nb.substring(0, nb.length() - suffix);
                while (suffix > 0) {
                    while (trimmedResidues.length() - 1 + trailingGapAdjust >= 0 && trimmedResidues.charAt(trimmedResidues.length() - 1 + trailingGapAdjust) == '-') {
                        trailingGapAdjust--;
                    }
                    suffix--;
                    trailingGapAdjust--;
                }
            }

            while (trimmedResidues.length() - 1 + trailingGapAdjust >= 0 && trimmedResidues.charAt(trimmedResidues.length() - 1 + trailingGapAdjust) == '-') {
                trailingGapAdjust--;
            }

            // An empty annotation is moved inside the ungapped part of the sequence
            if (ni.getMinimumIndex() + leadingGapAdjust == ni.getMaximumIndex() + trailingGapAdjust + 1) {
                if (ni.getMinimumIndex() + leadingGapAdjust <= residues.getLeadingGapsLength()) {
                    int trim = residues.getLeadingGapsLength() - (ni.getMinimumIndex() + leadingGapAdjust) + 1;
                    leadingGapAdjust += trim;
                    trailingGapAdjust += trim;
                }
                if (ni.getMinimumIndex() + leadingGapAdjust > residues.getTrailingGapsStartIndex() + 1) {
                    int trim = ni.getMinimumIndex() + leadingGapAdjust - (residues.getTrailingGapsStartIndex() + 1);
                    leadingGapAdjust -= trim;
                    trailingGapAdjust -= trim;
                }
            }

            // A moved boundary gives a new entry with the reduced original bases.
            if (leadingGapAdjust != 0 || trailingGapAdjust != 0) {
                n = createEditingAnnotation(ni.getMinimumIndex() + leadingGapAdjust, ni.getMaximumIndex() + trailingGapAdjust, nb);
                changed = true;
            }

            result.add(n);
        }
        // All old wrappers are removed before the cleaned list is added, so indices and counts are
        // rebuilt through the normal add path.
        if (changed) {
            for (SequenceAnnotationWrapper wrapper : list) {
                removeAnnotation(wrapper);
            }
            addAnnotations(seq, result, false, false);
        }

        return changed;
    }

    /**
     * The half-open 0-based range [from, to) is first clamped to lie between the leading gaps and
     * the start of the trailing gaps. It is true when every character left is '-' or nothing is
     * left. For example, entries 3..5 and 8..9 check characters 5 and 6, the residues between
     * them.
     */
    private static boolean isGapRange(SequenceCharSequence residues, int from, int to) {
        if (from < residues.getLeadingGapsLength()) {
            from = residues.getLeadingGapsLength();
        }
        if (to > residues.getTrailingGapsStartIndex()) {
            to = residues.getTrailingGapsStartIndex();
        }
        for (int i = from; i < to; i++) {
            if (residues.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the wrapper deleted; it stays in its list until compactList removes it. A track
     * annotation makes its track unload and invalidate. Counts are reduced only for off-track,
     * non-trim wrappers. Deleting a trim wrapper zeroes that trim end on the sequence, which
     * replaces the row's residues.
     */
    public void removeAnnotation(SequenceAnnotationWrapper wrapper) {
        if (wrapper.affectsLayout()) {
            editHistoryDirty = true;
        }

        if (wrapper.isOnTrack()) {
            SequenceViewerAnnotationTrack track = getTrack(wrapper.getLocation());
            assert track != null;
            if (track != null) {
                track.unload();
            }
            track.invalidate();
        }
        if (!wrapper.isOnTrack() && !wrapper.isTrimmed()) {
            removeFromTypeCount(wrapper);
        }

        viewer.selection.deselect(wrapper);

        wrapper.markDeleted();
        if (wrapper.isTrimmed()) {
            updateTrim(wrapper);
        }
    }

    /**
     * Compares lowercased views, so matching ignores case.
     */
    private int commonPrefixLength(CharSequence a, CharSequence b) {
        return CharSequenceUtilities.commonPrefixLength(CharSequenceUtilities.asLowerCase(a), CharSequenceUtilities.asLowerCase(b));
    }

    /**
     * The common suffix is found as the common prefix of the reversed sequences.
     */
    private int commonSuffixLength(CharSequence a, CharSequence b) {
        return commonPrefixLength((CharSequence) CharSequenceUtilities.reverse(a), (CharSequence) CharSequenceUtilities.reverse(b));
    }

    /**
     * An empty interval (first equals last plus one, such as 6..5) is a deletion. Non-empty bases
     * make a replacement, and anything else is an insertion. The upper-cased bases become both the
     * name and the "Original Bases" qualifier.
     */
    public static SequenceAnnotation createEditingAnnotation(int first, int last, String t) {
        String bases = t.toUpperCase();
        String type;
        if (first == last + 1) {
            type = "Editing History Deletion";
        } else if (bases.length() > 0) {
            type = "Editing History Replacement";
        } else {
            type = "Editing History Insertion";
        }

        SequenceAnnotation annotation = new SequenceAnnotation(bases, type);
        annotation.addInterval(new SequenceAnnotationInterval(first, last, SequenceAnnotationInterval.Direction.none));
        annotation.addQualifier("Original Bases", bases.toUpperCase());
        return annotation;
    }

    /**
     * Each row's deleted slice comes from deletedResidues[seq - firstTo], and empty slices are
     * skipped. The slice's last column must not pass rangeTo: rangeFrom 10 with 4 characters ends
     * at 13. Editing history touching the range is merged into one new entry, other annotations
     * are adjusted, and tracks are transformed too.
     */
    public void applyDeletion(int firstTo, int lastTo, final int rangeFrom, int rangeTo, SequenceCharSequence[] deletedResidues) {
        boolean editHistoryChanges = false;
        boolean mightBeDelete = false;

        for (int seq = firstTo; seq <= lastTo; seq++) {
            final SequenceCharSequence deleted = deletedResidues[seq - firstTo];
            if (deleted.length() == 0) {
                continue;
            }
            int rangeTo2 = rangeFrom + deleted.length() - 1;
            if (rangeTo2 > rangeTo) {
                throw new IllegalArgumentException("Deleted characters " + rangeFrom + " -> " + rangeTo + " inclusive but deletedResidues has length " + deleted.length() + "which means allSequenceTo should have been at least " + rangeTo2);
            }

            List<SequenceAnnotationWrapper> edited = new ArrayList<SequenceAnnotationWrapper>();
            for (SequenceAnnotationWrapper wrapper : getAnnotationsForSequence(seq, false)) {
                if (wrapper.isDeleted()) {
                    continue;
                }
                if (wrapper.getSequenceIndex() == -1) {
                    viewer.history.annotationsChanged(-1);
                }
                mightBeDelete = true;
                boolean remove = true;
                // Editing history overlapping the 0-based deleted range, or an empty deletion
                // marker touching either end of it, is kept aside for merging instead of being
                // adjusted.
                if (seq != -1 && wrapper.isEditingHistory()) {
                    int editedMin = wrapper.getFirstIndex() - 1;
                    int editedMax = wrapper.getLastIndex() - 1;
                    if (editedMin <= rangeTo2 && editedMax >= rangeFrom || (editedMin - 1 == editedMax && (editedMin == rangeFrom || editedMax == rangeTo2))) {
                        edited.add(wrapper);
                        remove = false;
                    }
                }

                // Other annotations are adjusted, and those that report they should go are
                // removed. Editing history reaching this point must have lost all its intervals,
                // otherwise this throws.
                if (remove && wrapper.adjustForDeletion(rangeFrom + 1, deleted, viewer.residues.getOffset(seq))) {
                    viewer.history.residuesChanged(seq);
                    if (wrapper.isEditingHistory() && wrapper.getNumberOfIntervals() > 0) {
                        throw new IllegalStateException("this should not happen for annotation " + wrapper);
                    }
                    assert !wrapper.isEditingHistory();
                    removeAnnotation(wrapper);
                    editHistoryChanges = true;
                }
            }

            // The recorded range leaves out gaps at either end of the deleted slice; an all-gap
            // slice leaves an empty range.
            if (seq != -1 && isWithinEditLimit(seq)) {
                int trimmedRangeFrom = rangeFrom + deleted.getLeadingGapsLength();
                int trimmedRangeTo = rangeTo2 - deleted.getTrailingGapsLength();
                if (deleted.isAllGaps()) {
                    trimmedRangeTo = rangeFrom - 1;
                }
                // The default entry is an empty deletion marker just after rangeFrom: rangeFrom 10
                // gives 11..10.
                int combinedFrom = rangeFrom + 1;
                int combinedTo = combinedFrom - 1;

                GeneralUtilities.sort(edited, SequenceAnnotationWrapper.BY_POSITION);
                if (edited.size() > 0) {
                    for (SequenceAnnotationWrapper w : edited) {
                        removeEditingHistory(w);
                    }
                    // Merged edits widen the entry: the earliest start, and the latest end minus
                    // the deleted length.
                    combinedFrom = Math.min(edited.get(0).getFirstIndex(), combinedFrom);
                    combinedTo = Math.max(edited.get(edited.size() - 1).getLastIndex() - deleted.length(), combinedTo);
                }

                // Combine the deleted residues with the original bases of the overlapped edits
                StringBuilder combinedResidues = new StringBuilder();
                Iterator<SequenceAnnotationWrapper> iterator = edited.iterator();
                SequenceAnnotationWrapper nextEdited = iterator.hasNext() ? iterator.next() : null;
                // Deleted residues are copied up to each merged edit, whose original bases are
                // then used in place of its span. For example, rangeFrom 10 with "ABCD" deleted
                // and an edit at 0-based 11 with original "X" gives "AXCD".
                for (int i = trimmedRangeFrom; i <= trimmedRangeTo || nextEdited != null; i++) {
                    int editedMin = nextEdited != null ? nextEdited.getFirstIndex() - 1 : trimmedRangeTo + 1;
                    if (editedMin > i) {
                        combinedResidues.append((CharSequence) SequenceUtilities.removeGaps(deleted.subSequence(i - rangeFrom, editedMin - rangeFrom)));
                        i = editedMin;
                    } else {
                        assert nextEdited != null;
                        combinedResidues.append(nextEdited.getQualifierValue("Original Bases"));
                        i = nextEdited.getLastIndex() - 1;
                        nextEdited = iterator.hasNext() ? iterator.next() : null;
                    }
                }

                // The merged edits were already taken out of the history list; here they are
                // marked deleted and uncounted.
                if (edited.size() > 0) {
                    for (SequenceAnnotationWrapper w : edited) {
                        removeAnnotation(w);
                        editHistoryChanges = true;
                    }
                }

                // A history entry is recorded when there are original residues or the range is
                // non-empty, and cleanup then runs over the row.
                if (combinedResidues.length() > 0 || combinedFrom <= combinedTo) {
                    addEditingHistory(seq, createEditingAnnotation(combinedFrom, combinedTo, combinedResidues.toString()));
                    editHistoryChanges = true;
                }
                if (cleanupSequence(seq)) {
                    editHistoryChanges = true;
                }
            }

            // Track annotations get the same deletion adjustment.
            List<SequenceViewerAnnotationTrack> tracks = getTracks(seq);
            if (!tracks.isEmpty()) {
                final int offset = viewer.residues.getOffset(seq);
                AnnotationTransformer transformer = new AnnotationTransformer() {
                    @Override
                    public SequenceAnnotationWrapper transform(SequenceAnnotationWrapper wrapper) {
                        if (wrapper.adjustForDeletion(rangeFrom + 1, deleted, offset)) {
                            removeAnnotation(wrapper);
                        }
                        return wrapper;
                    }
                };
                for (SequenceViewerAnnotationTrack track : tracks) {
                    if (track.transform(transformer)) {
                        editHistoryChanges = true;
                    }
                }
            }
        }

        if (editHistoryChanges) {
            refreshSequences(firstTo, lastTo);
        } else if (mightBeDelete) {
            repaintNotifier.schedule();
        }
    }

    /**
     * Tracks flagged as removed are dropped, using a copy of the list while removing. The primary
     * list is then compacted. The compacted list replaces the single, global or array slot it came
     * from, and the added list is renumbered after it.
     */
    public void refreshRange(int firstSequence, int lastSequence) {
        for (int i = firstSequence; i <= lastSequence; i++) {
            TrackSet trackSet = getTrackSet(i);
            if (trackSet != null) {
                for (SequenceViewerAnnotationTrack track : new ArrayList<SequenceViewerAnnotationTrack>(trackSet.getTracks())) {
                    if (track.isRemoved()) {
                        trackSet.removeTrack(track, viewer);
                    }
                }
            }

            List<SequenceAnnotationWrapper> newList = compactList(getOrCreateSequenceList(i, false));
            if (newList != null) {
                if (i == singleAnnotatedSequence) {
                    singleSequenceAnnotations = newList;
                } else if (i == -1) {
                    this.globalAnnotations = newList;
                } else {
                    this.sequenceAnnotationLists[i] = newList;
                }
                reindexSequence(i);
            }
        }
    }

    /**
     * Returns null when nothing is deleted, so callers keep the list unchanged. Otherwise deleted
     * wrappers leave the selection, and survivors are renumbered in order, with their selection
     * indices updated.
     */
    public List<SequenceAnnotationWrapper> compactList(List<SequenceAnnotationWrapper> list) {
        int deleteCount = 0;
        for (SequenceAnnotationWrapper wrapper : list) {
            if (wrapper.isDeleted()) {
                deleteCount++;
            }
        }
        if (deleteCount == 0) {
            return null;
        }

        List<SequenceAnnotationWrapper> newList = new ArrayList<SequenceAnnotationWrapper>(list.size() - deleteCount);
        for (SequenceAnnotationWrapper wrapper : list) {
            if (wrapper.isDeleted()) {
                viewer.selection.forget(wrapper);
                continue;
            }
            viewer.selection.updateIndex(wrapper, newList.size());
            wrapper.setIndex(newList.size());
            newList.add(wrapper);
        }
        return newList;
    }

    /**
     * Added wrappers are numbered after the primary and trim base: with a base of 5, they become
     * 5, 6 and so on.
     */
    public void reindexSequence(int sequenceIndex) {
        List<SequenceAnnotationWrapper> list = getSequenceList(sequenceIndex, false);
        final int base = countAnnotations(sequenceIndex, false);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setIndex(base + i);
        }
    }

    /**
     * Does nothing while the viewer is closing or batch updating. Otherwise it clears the
     * highlight and refreshes every row from -1. For an alignment whose summary reports no
     * annotations, it refreshes only -1 and row 0 when a reference is set, or only -1.
     */
    public void updateLayout() {
        if (!viewer.isClosing() && !viewer.isBatchUpdating()) {
            viewer.highlighter.clear();
            int start = -1;
            int end = viewer.getSequenceCount();
            SequenceListSummary summary = viewer.getSummary();
            if (summary != null && summary.getNumberOfAnnotations() == 0L && viewer.isAlignment()) {
                if (viewer.referenceSequence.isSet()) {
                    end = 1;
                } else {
                    end = 0;
                }
            }
            refreshSequences(start, end - 1);
        }
    }

    /**
     * True only when no whole-document or viewport layout zoom has been recorded since the last
     * reset.
     */
    public boolean isLayoutClean() {
        return lastViewportZoom == -1.0 && lastZoom == -1.0;
    }

    /**
     * Both layout zoom markers and the pending pass are reset, the rows are compacted and the
     * repaint scheduler is armed. Editing history is rebuilt for the range. While history is busy,
     * refreshAll waits until onChange calls flushPending.
     */
    public void refreshSequences(int firstSequence, int lastSequence) {
        lastZoom = -1.0;
        pendingLayoutPass = true;
        resetViewportZoom();
        refreshRange(firstSequence, lastSequence);
        repaintNotifier.schedule();
        updateInvalidated(firstSequence, lastSequence);
        if (viewer.history.isBusy()) {
            pendingRefresh = true;
        } else {
            refreshAll();
        }
    }

    public void flushPending() {
        if (pendingRefresh) {
            pendingRefresh = false;
            refreshAll();
        }
    }

    /**
     * Visibility is evaluated before the row layout is invalidated and the viewport laid out, so
     * layout sees current flags.
     */
    private void refreshAll() {
        evaluateVisibility();
        viewer.rowLayout.invalidate();
        layoutViewport();
        viewer.mainPanel.refresh(true);
    }

    private boolean pendingRefresh = false;

    public void resetViewportZoom() {
        lastViewportZoom = -1.0;
    }

    public void repaintNow() {
        repaintNotifier.schedule();
    }

    /**
     * Runs onChange right away. The assert requires no progress to be running unless history is
     * recording.
     */
    public void notifyLayoutChanged() {
        assert !viewer.progress.isRunning() || viewer.history.isRecording();
        repaintNotifier.runNow();
    }

    /**
     * A track location is replaced by its track. Any other location must not be generated, or this
     * throws. Replacing a trim turns that trim, and any trim at the other end, into ordinary
     * annotations, and clears both trim lengths on the sequence. Otherwise the new wrapper takes
     * the old one's index and selection, and type counts move over.
     */
    public SequenceAnnotationWrapper replaceAnnotation(final Location location, SequenceAnnotation annotation, boolean firesChangeEvents) {
        int sequenceIndex = location.getSequenceIndex();

        SequenceAnnotationWrapper result;
        if (location.getTrackIndex() >= 0) {
            SequenceViewerAnnotationTrack track = viewer.annotations.getTrack(location);
            assert track != null;
            result = track.replaceAnnotation(location, annotation);
            result.updateResidues(viewer.residues.getCharSequence(sequenceIndex), sequenceIndex >= 0);
            viewer.history.trackChanged(location.getSequenceIndex());
        } else {
            viewer.history.annotationsChanged(location.getSequenceIndex());
            int index = location.getAnnotationIndex();

            SequenceAnnotationWrapper wrapper = findAnnotation(location);
            if (wrapper.isGenerated()) {
                throw new IllegalStateException();
            }

            if (wrapper.affectsLayout()) {
                editHistoryDirty = true;
            }

            if (wrapper.isTrimmed()) {
                ImmutableSequence sequence = viewer.residues.getImmutableSequence(sequenceIndex);
                assert sequence != null;
                // The trim becomes a normal annotation; the other trimmed end is kept as an annotation too
                ImmutableSequence newSequence = sequence.withTrimLengths(0, 0);
                if (wrapper.isTrailingTrim() && sequence.getLeadingTrimLength() > 0) {
                    addAnnotation(sequenceIndex, createTrimWrapper(sequenceIndex, wrapper.getIndex() - 1, sequence, true).getSequenceAnnotation(), false);
                }
                SequenceAnnotationWrapper added = addAnnotation(sequenceIndex, annotation, false);
                if (wrapper.isLeadingTrim() && sequence.getTrailingTrimLength() > 0) {
                    addAnnotation(sequenceIndex, createTrimWrapper(sequenceIndex, wrapper.getIndex() + 1, sequence, false).getSequenceAnnotation(), false);
                }

                viewer.residues.setSequence(sequenceIndex, newSequence);
                if (firesChangeEvents) {
                    refreshSequences(sequenceIndex, sequenceIndex);
                }
                return added;
            }

            List<SequenceAnnotationWrapper> list = getAnnotationsForSequence(sequenceIndex, false);
            removeFromTypeCount(wrapper);
            result = createWrapper(annotation, location.getTrackIndex(), index, sequenceIndex, null);
            result.setSelected(wrapper.isSelected());

            if (result.affectsLayout()) {
                editHistoryDirty = true;
            }

            result.updateResidues(viewer.residues.getCharSequence(sequenceIndex), sequenceIndex >= 0);
            list.set(index, result);
            addToTypeCount(result, true);
        }
        notifyChanged(sequenceIndex);
        if (firesChangeEvents) {
            refreshSequences(sequenceIndex, sequenceIndex);
        }

        return result;
    }

    /**
     * A zero-length row is left alone. The truncator replaces each primary wrapper it changes and
     * is applied to every track as well. Only a real change notifies groups and refreshes the row.
     */
    public void truncateAnnotations(int sequenceIndex, boolean partial) {
        int length = viewer.residues.getLength(sequenceIndex);
        if (length == 0) {
            return;
        }
        List<SequenceAnnotationWrapper> list = getAnnotationsForSequence(sequenceIndex, false);
        boolean changed = false;

        AnnotationTransformer truncator = new AnnotationTruncator(length, partial);

        int count = list.size();
        for (int i = 0; i < count; i++) {
            SequenceAnnotationWrapper replacement = truncator.transform(list.get(i));
            if (replacement != null) {
                list.set(i, replacement);
                changed = true;
            }
        }

        TrackSet trackSet = viewer.annotations.getTrackSet(sequenceIndex);
        if (trackSet != null) {
            for (SequenceViewerAnnotationTrack track : trackSet.getTracks()) {
                if (track.transform(truncator)) {
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyChanged(sequenceIndex);
            refreshSequences(sequenceIndex, sequenceIndex);
        }
    }

    /**
     * One selected grouped wrapper is enough to clear the whole selection.
     */
    private void clearSelectionIfGrouped() {
        for (SequenceAnnotationWrapper wrapper : viewer.selection.getSelectedAnnotations()) {
            if (wrapper.isSelected() && wrapper.getGroup() != null) {
                viewer.selection.clear();
                return;
            }
        }
    }

    /**
     * firesChangeEvents also controls whether counting may adjust type visibility; the first
     * returned wrapper is given back.
     */
    public SequenceAnnotationWrapper addAnnotation(int sequenceIndex, SequenceAnnotation annotation, boolean firesChangeEvents) {
        return addAnnotations(sequenceIndex, Collections.singletonList(annotation), firesChangeEvents, false).get(0);
    }

    /**
     * Wrappers join the primary list with indices continuing from its size, and their residues are
     * refreshed. With fromSelection, a wrapper on a real row that lies wholly within leading or
     * trailing gaps is dropped. Counting happens after all are added, then the added list is
     * renumbered. Type controls refresh only under the shown conditions.
     */
    public List<SequenceAnnotationWrapper> addAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations, boolean firesChangeEvents, boolean fromSelection) {
        if (annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> result = new ArrayList<SequenceAnnotationWrapper>();
        clearSelectionIfGrouped();
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationWrapper> temp = getOrCreateSequenceList(sequenceIndex, true);
            SequenceAnnotationWrapper wrapper = createWrapper(annotation, -1, temp.size(), sequenceIndex, null);
            CharSequence residues = viewer.residues.getCharSequence(sequenceIndex);
            wrapper.updateResidues(residues, sequenceIndex >= 0);

            if (fromSelection && sequenceIndex != -1 && !overlapsSequence(wrapper, (SequenceCharSequence) residues)) {
                continue;
            }

            temp.add(wrapper);
            result.add(wrapper);
        }

        for (SequenceAnnotationWrapper wrapper : result) {
            addToTypeCount(wrapper, firesChangeEvents);
        }

        reindexSequence(sequenceIndex);
        if (firesChangeEvents && (viewer.isShowingNewTypes() || !(Boolean) viewer.controls.layoutControls.autoShowTypes.getValue())) {
            viewer.controls.annotationControls.refreshTypes();
        }

        notifyChanged(sequenceIndex);
        return result;
    }

    /**
     * A track without annotations is returned unchanged. Otherwise a copy is made without
     * annotations and given only those that overlap the row's non-gap residues.
     */
    public SequenceTrack trackWithAnnotations(final int sequenceIndex, SequenceTrack original) {
        if (original.getSequenceAnnotationCount() == 0) {
            return original;
        }

        List<SequenceAnnotation> annotations = original.getSequenceAnnotations(ProgressListener.EMPTY);
        SequenceTrack result = original.createCopyWithoutAnnotations();
        result.setAnnotations(filterAnnotations(sequenceIndex, annotations));
        return result;
    }

    /**
     * Row -1 keeps every annotation; other rows keep those overlapping their non-gap span.
     */
    private List<SequenceAnnotation> filterAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations) {
        if (sequenceIndex == -1) {
            return annotations;
        }
        SequenceCharSequence residues = viewer.residues.getSequence(sequenceIndex);
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            if (annotationOverlapsSequence(annotation, residues)) {
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * For example, with 10 leading gaps the annotation must reach past 10, and it must start at or
     * before the trailing-gaps start index.
     */
    private boolean overlapsSequence(SequenceAnnotationWrapper a, SequenceCharSequence residues) {
        int min = Math.min(a.getLastIndex(), a.getFirstIndex());
        return Math.max(a.getLastIndex(), a.getFirstIndex()) > residues.getLeadingGapsLength()
                && min <= residues.getTrailingGapsStartIndex();
    }

    private boolean annotationOverlapsSequence(SequenceAnnotation annotation, SequenceCharSequence residues) {
        return maxIndex(annotation) > residues.getLeadingGapsLength()
                && minIndex(annotation) <= residues.getTrailingGapsStartIndex();
    }

    /**
     * Returns Integer.MIN_VALUE for an annotation without intervals, so the overlap test rejects
     * it.
     */
    private static int maxIndex(SequenceAnnotation a) {
        int result = Integer.MIN_VALUE;
        int count = a.getNumberOfIntervals();
        for (int i = 0; i < count; i++) {
            SequenceAnnotationInterval ni = a.getInterval(i);
            if (ni.getMinimumIndex() > result) {
                result = ni.getMinimumIndex();
            }
            if (ni.getMaximumIndex() > result) {
                result = ni.getMaximumIndex();
            }
        }
        return result;
    }

    /**
     * Returns Integer.MAX_VALUE for an annotation without intervals.
     */
    private static int minIndex(SequenceAnnotation a) {
        int result = Integer.MAX_VALUE;
        int count = a.getNumberOfIntervals();
        for (int i = 0; i < count; i++) {
            SequenceAnnotationInterval ni = a.getInterval(i);
            if (ni.getMinimumIndex() < result) {
                result = ni.getMinimumIndex();
            }
            if (ni.getMaximumIndex() < result) {
                result = ni.getMaximumIndex();
            }
        }
        return result;
    }

    public void notifyChanged(int sequenceIndex) {
        viewer.groups.sequencesChanged(sequenceIndex, sequenceIndex);
    }

    public void deleteAnnotationAndRefresh(SequenceAnnotationWrapper wrapper) {
        deleteAnnotation(wrapper, true);
    }

    /**
     * Any grouped selection is cleared, the wrapper is marked deleted and groups are notified.
     * Layout updates now only when refreshNow is set.
     */
    public void deleteAnnotation(SequenceAnnotationWrapper wrapper, boolean refreshNow) {
        clearSelectionIfGrouped();
        int sequenceIndex = wrapper.getSequenceIndex();
        removeAnnotation(wrapper);
        notifyChanged(sequenceIndex);
        if (refreshNow) {
            updateLayout();
        }
    }

    /**
     * The trimmed end matching the wrapper is set to zero and the other end is kept, and the new
     * sequence replaces the row's residues.
     */
    private void updateTrim(SequenceAnnotationWrapper wrapper) {
        int sequenceIndex = wrapper.getSequenceIndex();
        ImmutableSequence sequence = viewer.residues.getImmutableSequence(sequenceIndex);
        assert sequence != null;
        ImmutableSequence newSequence = sequence.withTrimLengths(wrapper.isLeadingTrim() ? 0 : sequence.getLeadingTrimLength(), wrapper.isTrailingTrim() ? 0 : sequence.getTrailingTrimLength());
        viewer.residues.setSequence(sequenceIndex, newSequence);
    }

    public List<Integer> removeAnnotationsWithId(final String id, final int sequenceIndex) {
        return removeMatching(false, (AnnotationMatcher) wrapper -> id.equals(wrapper.getUniqueId()), sequenceIndex);
    }

    /**
     * Type matching ignores case, and a null track name matches any. The selected-region test is
     * optional. Removing "trimmed" also covers trim wrappers.
     */
    public List<Integer> removeAnnotationsOfType(final String type, final String trackName, final int sequenceIndex, final boolean intersectsSelectedRegion) {
        return removeMatching("trimmed".equalsIgnoreCase(type),
                (AnnotationMatcher) wrapper -> type.equalsIgnoreCase(wrapper.getType()) && (trackName == null || trackName.equals(wrapper.getTrackName()))
                        && (!intersectsSelectedRegion || hasSelectedInterval(wrapper)), sequenceIndex);
    }

    /**
     * Row -2 means all rows. Wrappers with no track never match.
     */
    public List<Integer> removeAnnotationsOfTypeOnTrack(final String type, final String trackName) {
        return removeMatching("trimmed".equalsIgnoreCase(type), (AnnotationMatcher) wrapper -> {
            SequenceViewerAnnotationTrack track = viewer.annotations.getTrack(wrapper.getLocation());
            if (track == null) {
                return false;
            }
            return type.equalsIgnoreCase(wrapper.getType()) && trackName.equals(track.getTrack().getName());
        }, -2);
    }

    private boolean hasSelectedInterval(SequenceAnnotationWrapper a) {
        for (SequenceAnnotationInterval interval : a.getIntervals()) {
            if (viewer.selection.isRegionSelected(a.getSequenceIndex(), interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Global lists are scanned whatever row is given. Each primary list, and the single list, is
     * scanned when the row matches or is -2. Trim wrappers are rebuilt per row under progress, and
     * cancelling drops the pending edit. Loaded tracks are then scanned. Every affected row is
     * notified and the layout updated, and a row may appear more than once in the result.
     */
    private List<Integer> removeMatching(final boolean includeFake, final AnnotationMatcher matcher, final int sequenceIndex) {
        final List<Integer> result = new LinkedList<Integer>();
        int index = 0;
        clearSelectionIfGrouped();
        if (globalAnnotations != null && removeMatchingFrom(matcher, globalAnnotations)) {
            result.add(-1);
        }
        if (sequenceAnnotationLists != null) {
            for (List<SequenceAnnotationWrapper> list : sequenceAnnotationLists) {
                if (sequenceIndex != -2 && index != sequenceIndex) {
                    index++;
                } else {
                    if (removeMatchingFrom(matcher, list)) {
                        result.add(index);
                    }
                    index++;
                }
            }
        }
        if (singleSequenceAnnotations != null && (sequenceIndex == -2 || sequenceIndex == singleAnnotatedSequence) && removeMatchingFrom(matcher, singleSequenceAnnotations)) {
            result.add(singleAnnotatedSequence);
        }
        // Removing a trim wrapper zeroes that trim on the sequence through removeAnnotation.
        if (includeFake && trimmedRegionCount > 0) {
            viewer.progress.runWithProgress("Deleting annotations", viewer.history.getProgressOwner(), (RunnableWithProgress) listener -> {
                int seqCount = viewer.getSequenceCount();
                for (int seq = 0; seq < seqCount; seq++) {
                    if (listener.setProgress(seq, seqCount)) {
                        viewer.history.cancelPendingEdit();
                        return null;
                    }
                    if (seq == sequenceIndex || sequenceIndex == -2) {
                        List<SequenceAnnotationWrapper> list2 = getTrimWrappers(seq);
                        if (!list2.isEmpty() && removeMatchingFrom(matcher, list2)) {
                            result.add(seq);
                        }
                    }
                }
                return null;
            });
        }
        for (SequenceViewerAnnotationTrack track : getAllTracks()) {
            if (track.isLoaded() && (track.getSequenceIndex() == sequenceIndex || sequenceIndex == -2) && removeMatchingFrom(matcher, track.getAnnotations())) {
                result.add(track.getSequenceIndex());
            }
        }

        for (Integer seq : result) {
            notifyChanged(seq.intValue());
        }
        updateLayout();
        return result;
    }

    /**
     * Same row selection as removeMatching, but wrappers are replaced and trim wrappers are not
     * visited. Track rows are recorded once each, in first-seen order. Every affected row is
     * notified, then the layout is updated.
     */
    public List<Integer> transformAnnotations(final AnnotationTransformer transformer, int sequenceIndex) {
        List<Integer> result = new LinkedList<Integer>();
        int index = 0;
        clearSelectionIfGrouped();
        if (globalAnnotations != null && replaceMatching(transformer, globalAnnotations)) {
            result.add(-1);
        }
        if (sequenceAnnotationLists != null) {
            for (List<SequenceAnnotationWrapper> list : sequenceAnnotationLists) {
                if (sequenceIndex == -2 || index == sequenceIndex) {
                    if (replaceMatching(transformer, list)) {
                        result.add(index);
                    }
                }
                index++;
            }
        }
        if (singleSequenceAnnotations != null && (sequenceIndex == -2 || sequenceIndex == singleAnnotatedSequence) && replaceMatching(transformer, singleSequenceAnnotations)) {
            result.add(singleAnnotatedSequence);
        }

        Set<Integer> seen = new LinkedHashSet<Integer>();
        for (SequenceViewerAnnotationTrack track : getAllTracks()) {
            if (track.isLoaded() && (sequenceIndex == -2 || track.getSequenceIndex() == sequenceIndex) && track.transform(transformer)) {
                seen.add(track.getSequenceIndex());
            }
        }
        result.addAll(seen);

        for (Integer seq : result) {
            notifyChanged(seq.intValue());
        }
        updateLayout();
        return result;
    }

    /**
     * A non-null result replaces the wrapper in place, keeps its selected state and moves its type
     * count. Deleted wrappers are skipped.
     */
    private boolean replaceMatching(AnnotationTransformer transformer, List<SequenceAnnotationWrapper> annotations) {
        boolean replaced = false;
        if (annotations != null) {
            for (int i = 0; i < annotations.size(); i++) {
                SequenceAnnotationWrapper annotation = annotations.get(i);
                if (annotation.isDeleted()) {
                    continue;
                }
                SequenceAnnotationWrapper result = transformer.transform(annotation);
                if (result != null) {
                    if (annotation.isSelected()) {
                        result.setSelected(true);
                    }
                    removeFromTypeCount(annotation);
                    annotations.set(i, result);
                    addToTypeCount(result, true);
                    replaced = true;
                }
            }
        }
        return replaced;
    }

    /**
     * Matches are marked deleted rather than taken out of the list; compactList removes them
     * later.
     */
    private boolean removeMatchingFrom(AnnotationMatcher matcher, List<SequenceAnnotationWrapper> annotations) {
        boolean removed = false;
        if (annotations != null) {
            for (SequenceAnnotationWrapper annotation : annotations) {
                if (annotation.isDeleted() || !matcher.matches(annotation)) {
                    continue;
                }
                removeAnnotation(annotation);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * True when the last layoutAll found at least one extracted region.
     */
    public boolean hasPendingLayout() {
        return pendingLayoutCount > 0;
    }

    public boolean hasExtractedRegions(int seq) {
        if (seq < 0) {
            return false;
        }
        return !getTrimmedList(seq, false).isEmpty();
    }

    /**
     * Without extracted regions, a reversed row mirrors the base index: ungapped length 100 maps
     * base 0 to 99. Otherwise the region containing the residue maps base minus the ungapped index
     * of its start. Failing that, a region at an edge handles residues beyond that edge. In every
     * other case base is returned unchanged.
     */
    public int mapResidue(int seq, int residue, int base, SimpleListener cancelable) {
        if (seq < 0) {
            return base;
        }
        List<SequenceAnnotationWrapper> list = getTrimmedList(seq, false);
        if (list.isEmpty()) {
            if (viewer.names.isReversed(seq)) {
                int length = viewer.residues.getUngappedLength(seq, cancelable);
                if (length >= 0) {
                    return length - 1 - base;
                }
            }
            return base;
        }
        for (SequenceAnnotationWrapper wrapper : list) {
            if (!wrapper.isDeleted() && wrapper.contains(residue + 1)) {
                int annotationStart = wrapper.getInterval(0).getFrom() - 1;
                assert annotationStart >= 0;
                if (annotationStart < 0) {
                    annotationStart = 0;
                }
                assert annotationStart <= residue : "annotationStart=" + annotationStart + " residueIndex=" + residue;
                int unreduced = viewer.residues.getUngappedIndex(seq, annotationStart, cancelable);
                assert unreduced >= 0;
                return wrapper.mapIndex(base - unreduced);
            }
        }
        for (SequenceAnnotationWrapper wrapper : list) {
            if (!wrapper.isDeleted() && wrapper.getNumberOfIntervals() == 1) {
                SequenceAnnotationInterval interval = wrapper.getInterval(0);
                boolean outside = false;
                SequenceCharSequence residues = viewer.residues.getSequence(seq);
                if ((residue < interval.getMinimumIndex() - 1 && interval.getMinimumIndex() - 1 <= residues.getLeadingGapsLength())
                        || (residue >= residues.getTrailingGapsStartIndex() && interval.getMaximumIndex() >= residues.getTrailingGapsStartIndex())) {
                    outside = true;
                }
                if (outside) {
                    int annotationStart = wrapper.getInterval(0).getFrom() - 1;
                    assert annotationStart >= 0;
                    int unreduced = viewer.residues.getUngappedIndex(seq, annotationStart, cancelable);
                    if (unreduced == Integer.MIN_VALUE) {
                        return base;
                    }
                    return wrapper.mapIndex(base - unreduced);
                }
            }
        }
        return base;
    }

    /**
     * On a circular alignment, a residue inside the row's leading gaps is moved on by the circular
     * length. For example, length 1000 and 50 leading gaps move 20 to 1020. It is then outside if
     * before the leading trim or at or past the trimmed end.
     */
    public boolean isOutsideVisible(int seq, int residueIndex) {
        if (seq == -1) {
            return false;
        }
        if (viewer.getCircularLength() > 0 && viewer.residues.getLeadingGapsLength(seq) > residueIndex) {
            residueIndex += viewer.getCircularLength();
        }
        if (residueIndex < getLeadingTrim(seq)) {
            return true;
        }
        if (residueIndex >= getTrimmedEnd(seq)) {
            return true;
        }
        return false;
    }

    /**
     * Returns how far past a trimmed edge the residue lies, but only when a reference is set,
     * history is not replaying and a junction sits at that edge. Sequence view measures in
     * columns. For example, a leading trim of 30 and residue 25 give 5. Any other case gives 0.
     */
    public int residueToPosition(int seq, int residueIndex, boolean sequenceView) {
        if (viewer.referenceSequence.isSet() && !viewer.history.isReplaying() && isOutsideVisible(seq, residueIndex)) {
            if (seq == -1) {
                return 0;
            }
            if (viewer.getCircularLength() > 0) {
                while (viewer.residues.getLeadingGapsLength(seq) > residueIndex) {
                    residueIndex += viewer.getCircularLength();
                }
            }

            int leadingEdge = getLeadingTrim(seq);
            if (residueIndex < leadingEdge && junctionAnnotations.isJunctionAt(leadingEdge, false)) {
                if (sequenceView) {
                    return viewer.columns.getColumn(leadingEdge) - viewer.columns.getColumn(residueIndex);
                }
                return leadingEdge - residueIndex;
            }
            int trailingEdge = getTrimmedEnd(seq);
            if (residueIndex >= trailingEdge && junctionAnnotations.isJunctionAt(trailingEdge - 1, true)) {
                if (sequenceView) {
                    return viewer.columns.getColumn(residueIndex) - viewer.columns.getColumn(trailingEdge) + 1;
                }
                return residueIndex - trailingEdge + 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Arguments arrive last index first. The range is outside when its first index precedes the
     * leading trim or its last index reaches the trimmed end.
     */
    public boolean isOutside(int seq, int lastIndex, int firstIndex) {
        if (seq == -1) {
            return false;
        }
        if (firstIndex < getLeadingTrim(seq)) {
            return true;
        }
        if (lastIndex >= getTrimmedEnd(seq)) {
            return true;
        }
        return false;
    }

    /**
     * An immutable sequence's own trim wins, counting its leading gaps: 4 gaps and a trim of 6
     * give 10. Otherwise the value from updateSequenceLayout is used, or 0 if none was recorded.
     */
    public int getLeadingTrim(int seq) {
        if (seq == -1) {
            return 0;
        }
        if (trimmedRegionCount > 0) {
            SequenceCharSequence residues = viewer.residues.getSequence(seq);
            if (residues instanceof ImmutableSequence) {
                ImmutableSequence immSeq = (ImmutableSequence) residues;
                int leadingTrim = immSeq.getLeadingTrimLength();
                if (leadingTrim > 0) {
                    return leadingTrim + immSeq.getLeadingGapsLength();
                }
            }
        }
        if (leadingTrimOffsets != null) {
            return leadingTrimOffsets[seq];
        }
        return 0;
    }

    /**
     * A trim, if any, otherwise the leading gaps.
     */
    public int getLeadingExtent(int seq) {
        int leftTrim = getLeadingTrim(seq);
        if (leftTrim > 0) {
            return leftTrim;
        }
        return viewer.residues.getLeadingGapsLength(seq);
    }

    private int getTrailingExtent(int seq) {
        int rightTrim = getTrailingTrim(seq);
        if (rightTrim > 0) {
            return rightTrim;
        }
        return viewer.residues.getTrailingGapsLength(seq);
    }

    /**
     * Length minus the trailing trim, or minus the trailing gaps when there is no trim: length 100
     * with a trailing trim of 10 gives 90.
     */
    public int getVisibleLength(int seq) {
        return viewer.residues.getLength(seq) - getTrailingExtent(seq);
    }

    public int getTrailingTrim(int seq) {
        if (seq == -1) {
            return 0;
        }
        if (trimmedRegionCount > 0) {
            SequenceCharSequence residues = viewer.residues.getSequence(seq);
            if (residues instanceof ImmutableSequence) {
                ImmutableSequence immSeq = (ImmutableSequence) residues;
                int trailingTrim = immSeq.getTrailingTrimLength();
                if (trailingTrim > 0) {
                    return trailingTrim + immSeq.getTrailingGapsLength();
                }
            }
        }
        if (trailingTrimOffsets != null) {
            return trailingTrimOffsets[seq];
        }
        return 0;
    }

    /**
     * Exclusive end of the untrimmed part; row -1 uses the consensus length.
     */
    private int getTrimmedEnd(int seq) {
        if (seq == -1) {
            return viewer.getConsensusLength();
        }
        return viewer.residues.getLength(seq) - getTrailingTrim(seq);
    }

    /**
     * leading chooses the overhangs that are not left-directed, otherwise the left-directed ones.
     * For example, a left value of 5 covers indices 0..4, and a right value of 3 on length 100
     * covers 97..99.
     */
    public boolean isOverhang(int seq, int index, boolean leading) {
        int[] leadingEdges = leading ? leadingOverhangOffsets : leftOverhangLengths;
        int[] trailingEdges = leading ? trailingOverhangOffsets : rightOverhangLengths;
        if (seq == -1) {
            return false;
        }
        if (leadingEdges != null && index < leadingEdges[seq]) {
            return true;
        }
        if (trailingEdges != null && index >= viewer.residues.getLength(seq) - trailingEdges[seq]) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isOverhang applied to a span, with the last index given before the first.
     */
    public boolean isOverhangInRange(int sequenceIndex, int lastIndex, int firstIndex, boolean leading) {
        int[] leadingEdges = leading ? leadingOverhangOffsets : leftOverhangLengths;
        int[] trailingEdges = leading ? trailingOverhangOffsets : rightOverhangLengths;
        if (sequenceIndex == -1) {
            return false;
        }
        if (leadingEdges != null && firstIndex < leadingEdges[sequenceIndex]) {
            return true;
        }
        if (trailingEdges != null && lastIndex >= viewer.residues.getLength(sequenceIndex) - trailingEdges[sequenceIndex]) {
            return true;
        }
        return false;
    }

    public int getVisibleAnnotationCount() {
        return visibleAnnotationCount;
    }

    public int getVisibleMatchCount() {
        return visibleMatchCount;
    }

    /**
     * The type names are copied into a set first, so duplicates count once. A hidden type
     * contributes only its total.
     */
    public AnnotationCounts getCombinedTypeCounts(Set<String> types) {
        AnnotationCounts result = new AnnotationCounts();
        for (String type : new HashSet<String>(types)) {
            AnnotationCounts counts = viewer.annotations.getTypeCounts(type);
            if (!isTypeVisible(type, null)) {
                counts.visible = 0;
                counts.hidden = 0;
            }
            result.add(counts);
        }
        return result;
    }

    public void ignoreLocation(Location location, int length) {
    }

    /**
     * Shown means visible minus hidden. For example, visible 10, hidden 2 and total 12 print as "8
     * of 12"; a shown count equal to the total prints alone; all zeros print as an empty string.
     */
    public static class AnnotationCounts {
        public int total;
        public int visible;
        public int hidden;

        public int getShownCount() {
            return visible - hidden;
        }

        @Override
        public String toString() {
            if (getShownCount() == 0 && total == 0) {
                return "";
            }
            String result = StringUtilities.commaFormat(getShownCount());
            if (getShownCount() != total) {
                result = result + String.format(" of %,d", Integer.valueOf(total));
            }
            return result;
        }

        /**
         * Annotations exist but none are visible.
         */
        public boolean isAllHidden() {
            return total > 0 && visible == 0;
        }

        /**
         * Annotations exist but the filter leaves none shown.
         */
        public boolean isAllFiltered() {
            return total > 0 && getShownCount() == 0;
        }

        public String describe() {
            String result = toString();
            if (result.length() == 0) {
                return "";
            }
            return "(" + result + ")";
        }

        public void add(AnnotationCounts other) {
            total += other.total;
            visible += other.visible;
            hidden += other.hidden;
        }
    }

    /**
     * The total starts from the type's count and loses the counts of hidden groups. Visible adds
     * the counts of visible groups and the type's count on tracks. Filtered annotations are taken
     * off visible when filtered ones are hidden, otherwise reported as hidden, and track-hidden
     * ones always come off visible. For example, count 20, visible group 5, hidden group 3, tracks
     * 4 and filtered 2 give "7 of 17".
     */
    public AnnotationCounts getTypeCounts(String singleType) {
        AnnotationCounts result = new AnnotationCounts();
        AnnotationOptionsProvider type = viewer.annotations.getAnnotationType(singleType);
        if (type != null) {
            result.total += type.count;
            for (Map.Entry<String, Integer> entry : type.groupCounts.entrySet()) {
                String groupName = entry.getKey();
                if (viewer.groups.isVisible(groupName)) {
                    result.visible += entry.getValue().intValue();
                    continue;
                }
                result.total -= entry.getValue().intValue();
            }

            result.visible += type.trackCount;

            if (viewer.annotations.isHideFilteredAnnotations()) {
                result.visible -= type.filteredCount;
            } else {
                result.hidden = type.filteredCount;
            }

            result.visible -= type.hiddenOnTrackCount;
        }
        return result;
    }

    /**
     * Looking up the annotation's type creates it if unknown, so the wrapper always has type
     * options.
     */
    public SequenceAnnotationWrapper createWrapper(SequenceAnnotation annotation, int trackIndex, int annotationIndex, int sequenceIndex, String group) {
        return new SequenceAnnotationWrapper(annotation, trackIndex, annotationIndex, sequenceIndex, group, getAnnotationType(annotation.getType()));
    }

    public boolean hasExcludedRegions() {
        return hasExcludedRegions;
    }

    /**
     * A selected region counts, as does a highlight in the row's translation layer. Row -1 with a
     * reference set falls back to the reference row.
     */
    public boolean isHighlighted(int sequenceIndex, int from, int to) {
        if (viewer.selection.isRegionSelected(sequenceIndex, from, to)) {
            return true;
        }
        TranslationLayer layer = getTranslationLayer(sequenceIndex);
        if (layer != null && layer.isHighlighted(from, to)) {
            return true;
        }
        if (sequenceIndex == -1 && viewer.referenceSequence.isSet()) {
            return isHighlighted(viewer.referenceSequence.getIndex(), from, to);
        }
        return false;
    }

    public SequenceAnnotationWrapper findSelected(SequenceViewerSelectionState state, int sequenceIndex, int index) {
        SequenceAnnotationWrapper result = findSelectedWrapper(state, sequenceIndex, index);
        if (result == null && sequenceIndex == -1 && viewer.referenceSequence.isSet()) {
            result = findSelectedWrapper(state, viewer.referenceSequence.getIndex(), index);
        }
        return result;
    }

    /**
     * A selected translation-layer annotation at the index wins. Next comes the row's selected
     * annotation if it covers the residue. Otherwise the translation annotation is returned even
     * when unselected, or null.
     */
    private SequenceAnnotationWrapper findSelectedWrapper(SequenceViewerSelectionState state, int sequenceIndex, int index) {
        SequenceAnnotationWrapper result = null;
        TranslationLayer layer = getTranslationLayer(sequenceIndex);
        if (layer != null) {
            result = layer.getAnnotationAt(index);
        }
        if (result != null && result.isSelected()) {
            return result;
        }
        if (state.hasAnnotationSelection()) {
            SequenceAnnotationWrapper selected = state.getSelectedAnnotation(sequenceIndex);
            if (selected != null && selected.containsResidue(index + 1, viewer.residues.getOffset(sequenceIndex))) {
                return selected;
            }
        }
        return result;
    }

    private TranslationLayer getTranslationLayer(int sequenceIndex) {
        return translationAnnotations.get(sequenceIndex);
    }

    /**
     * Checks only documents of at most 10 rows, and each row only when it has no more than 100
     * annotations.
     */
    public void validateRows() {
        int seqCount = viewer.getSequenceCount();
        // Only checked for small documents
        if (seqCount > 10) {
            return;
        }
        for (int seq = 0; seq < seqCount; seq++) {
            validateSequence(seq);
        }
    }

    /**
     * Every index reached through getAnnotationAt must equal the wrapper's own index. A selected
     * non-track location must also lie within the row's count. Either failure throws with
     * diagnostic details.
     */
    private void validateSequence(int seq) {
        int count = countAnnotations(seq, true);
        if (count > 100) {
            return;
        }
        for (int index = 0; index < count; index++) {
            SequenceAnnotationWrapper annotation = viewer.annotations.getAnnotationAt(seq, index);
            if (annotation.getIndex() != index) {
                throw new IllegalStateException("Annotation has index " + annotation.getIndex() + " but expected it to be " + index + " out of " + count + ". seq=" + seq +
                        " of " + viewer.getSequenceCount() + " isGenerated=" + annotation.isGenerated() +
                        " annoCount=" + countAnnotations(seq, false) + "/" + countAnnotations(seq, true) + "/" + countAnnotationsWithFake(seq, true, false) + " refSeq=" + viewer.referenceSequence.getIndex() + " isAlignment=" + viewer.isAlignment());
            }
        }

        SequenceViewerSelectionState state = viewer.selection.getState();
        Location location = state.getAnnotationLocation();
        if (location != null && location.getSequenceIndex() == seq && location.getAnnotationIndex() >= count && location.getTrackIndex() == -1) {
            throw new IllegalStateException("State=" + state + " but number of annotations on sequence " + seq + "=" + count);
        }
    }

    public boolean isTrackProvider(int seq) {
        if (seq == -1) {
            return viewer.getConsensusDocument() instanceof SequenceTrack.Manager.Provider;
        }
        return viewer.getDocument(seq) instanceof SequenceTrack.Manager.Provider;
    }

    /**
     * When false, only track annotations can be visible (see updateVisibility).
     */
    private boolean showHiddenAnnotations = true;

    public void setShowHiddenAnnotations(boolean show) {
        showHiddenAnnotations = show;
    }

    public boolean isShowHiddenAnnotations() {
        return showHiddenAnnotations;
    }

    /**
     * True when the strand's coverage at that residue is above zero; rows without statistics give
     * false.
     */
    public boolean hasStatisticsAt(int seq, int residue, boolean forward) {
        TypeStatistics stats = viewer.annotations.getStrandStatistics(seq, forward);
        return stats != null && stats.getCoverage().getFraction(residue, residue) > 0.0;
    }

    /**
     * The largest counts reported so far for types and tracks. Zero means no warning has been
     * shown for that kind yet.
     */
    private int annotationTypeMax = 0;
    private int trackMax = 0;

    /**
     * The limit comes from a user setting, default 200, and counts within it return false. The
     * first overflow of each kind shows a dialog with a don't-show-again option unless headless.
     * That dialog reads the recorded maximum when it runs, so it reports the largest count seen by
     * then. Counts divisible by 1000 are logged.
     */
    public boolean warnTooManyTypes(int count, final boolean tracks) {
        final int max = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maximumAnnotationTypesToShow", 200);
        if (count <= max) {
            return false;
        }
        final boolean firstWarning = (tracks ? trackMax : annotationTypeMax) == 0;
        String countType = tracks ? "tracks" : "annotation types";
        if (count % 1000 == 0 || firstWarning) {
            DebugLog.info("Too many " + countType + ". So far " + count);
        }
        if (firstWarning && !viewer.isHeadless()) {
            ThreadUtilities.invokeLater(() -> {
                String message = "There are too many " + countType + " (" + StringUtilities.commaFormat(tracks ? (long) trackMax : annotationTypeMax) + ") to display them all in " +
                        "the controls on the right. Only checkboxes for the first " + max + " are displayed.";
                DebugLog.warning(message);
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Too many " + countType, viewer.panel, Dialogs.DialogIcon.INFORMATION), message, "SequenceViewer.tooMany" + countType, "Don't show again");
            });
        }
        if (tracks) {
            if (count > trackMax) {
                trackMax = count;
            }
        } else if (count > annotationTypeMax) {
            annotationTypeMax = count;
        }
        return true;
    }

    private interface AnnotationMatcher {
        boolean matches(SequenceAnnotationWrapper wrapper);
    }

    /**
     * Returning false stops the walk in forEachAnnotation and forEachOnTrack.
     */
    public interface AnnotationVisitor {
        boolean apply(SequenceAnnotationWrapper wrapper);
    }
}

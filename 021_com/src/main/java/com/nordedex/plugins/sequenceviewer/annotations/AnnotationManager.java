/*
 * Holds every annotation the sequence viewer shows and derives from them group counts, visibility,
 * layouts, trim and overhang widths, and editing-history records. Annotations sit in parallel
 * per-sequence stores, with index -1 for the alignment level: core lists, extra lists added under
 * a track name, synthetic trim annotations made on demand, sorted edit-history indexes and track
 * sets, and insertSpace and reorderAnnotations must move all of them together. setTracks loads a
 * document, then rebuilds groups, edit history, layouts and visibility in that order. Edits adjust
 * intervals, record editing history and call refreshRange, which compacts deleted entries and
 * queues the deferred layout job; updateLayout and applyZoom then build and size the drawn
 * layouts.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.BackgroundTask;
import com.nordedex.geneious.common.ReleaseInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.AnnotationEditState;
import com.nordedex.plugins.sequenceviewer.ViewOptions;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.plugins.sequenceviewer.rendering.RenderRange;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ColorGenerator;
import com.nordedex.utilities.ArrayIndexUtilities;
import com.google.common.base.Function;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Utils;
import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import com.nordedex.geneious.common.logging.ActivityLog;
import unnamed.DeferredRunner;
import unnamed.AnnotationUtilities;

public final class AnnotationManager {
    private SequenceViewer viewer;
    /**
     * Set once updateLayout posts the too-many-annotations status text, so that a later
     * visible-only layout with no overflow knows it must clear the status bar rather than leave a
     * stale message.
     */
    private boolean statusShown;

    /**
     * Core annotation lists indexed by sequence, with null entries for sequences that have none.
     * The array stays null while at most one sequence has a core list; that list is then held in
     * singleSequenceAnnotations, and getSequenceAnnotationList or setTracks allocate this array
     * once a second sequence needs one.
     */
    private List<Annotation>[] perSequenceAnnotations;

    /**
     * Lists appended by addAnnotations under a track name and read through getTrimList. Their
     * indices continue after the core list and the synthetic trim annotations, so entry k has the
     * global index getAnnotationCount(seq, false) + k, which updateTrackIndices restores after any
     * change ahead of them.
     */
    private List<Annotation>[] extraAnnotations;

    /**
     * The getTrimList store for index -1, the alignment level; setTracks replaces it with an empty
     * list.
     */
    private List<Annotation> unassignedAnnotations = new ArrayList<Annotation>();
    /**
     * Core list for index -1; setTracks fills it from the document-level annotations, each with
     * sequence index -1.
     */
    private List<Annotation> alignmentAnnotations = new ArrayList<Annotation>();
    /**
     * Per-sequence extracted-region annotations gathered by computeTrim and read by hasTrimState,
     * hasEditHistory and countAnnotationsAt. computeTrim clears a sequence's entry before
     * refilling it, so it reflects only the last pass.
     */
    private SparseList<List<Annotation>> highlightedAnnotations;
    /**
     * Per-sequence caches of annotations that still needed layout, built by
     * layoutSequenceAnnotations and queried by isHighlighted and findAnnotationAt. It stays null
     * until the first updateLayoutCache, which is why insertSpace, reorderAnnotations and
     * deleteRange test it first.
     */
    private SparseList<LayoutCache> layoutCache;
    private SparseList<TextLayout> textLayouts;
    /**
     * Number of extracted-region annotations seen by the last recalculateLayouts; isBusy reports
     * true while it is above zero.
     */
    private int pendingLayoutCount = 0;
    private LabelLayout labelLayout;
    /**
     * Sequence that owns singleSequenceAnnotations, or -2 when there is none. insertSpace and
     * reorderAnnotations move it like the arrays, and it returns to -2 once a second sequence gets
     * a core list.
     */
    private int singleSequenceIndex = -2;
    private List<Annotation> singleSequenceAnnotations;
    /**
     * Column widths computed by computeTrim. Each of these six arrays stays null until some
     * sequence needs a non-zero value; null reads as zero for every sequence in hasTrimState,
     * getLeadingTrimWidth, getTrailingTrimWidth, isInRegion and isExcludedAt.
     */
    private int[] leadingTrimRequired;
    private int[] trailingTrimRequired;
    private int[] leftOverhang;
    private int[] rightOverhang;
    private int[] leftExtension;
    private int[] rightExtension;
    /**
     * Set by updateLayout when any annotation of type "Excluded Region" lands in the non-above
     * layouts; those layouts are then told to show excluded regions.
     */
    private boolean hasExcludedRegion = false;
    /**
     * Null when the search text is empty; otherwise decides each annotation's search match.
     */
    private SearchFilter searchFilter = null;
    private String searchText = "";
    private SearchPanel2 searchPanel;
    /**
     * Per-sequence editing-history annotations sorted by position, used by isExcludedRegionAt to
     * merge and prune edits. The same annotations also sit in the core list; this array is a
     * sorted index over them.
     */
    private List<Annotation>[] editHistoryLists;
    /**
     * Number of annotations placed into layouts by the last updateLayout.
     */
    private int visibleCount = 0;
    /**
     * Number of annotations updateVisibility marked visible; evaluateVisibility zeroes it before
     * each pass.
     */
    private int shownCount = 0;

    /**
     * Per-sequence layouts built by updateLayout. sequenceLayouts holds visible annotations whose
     * group isn't placed above the sequence, selectedSequenceLayouts those whose group is
     * (isVisibleAnnotation). Either array may be null, and entries are null for sequences with
     * nothing to draw.
     */
    private AnnotationLayout[] sequenceLayouts;
    private AnnotationLayout[] selectedSequenceLayouts;

    /**
     * Counterparts of the two layout arrays for index -1, the alignment-level annotations.
     */
    private AnnotationLayout unplacedLayout;
    private AnnotationLayout unplacedSelectedLayout;

    /**
     * Runs the full relayout and UI refresh away from the caller; schedule() queues it and flush()
     * runs pending work at once.
     */
    private final DeferredRunner layoutJob;
    
    /**
     * Groups keyed by annotation type name. Entries are added but never removed; rebuildGroups
     * only recounts them.
     */
    private Map<String, AnnotationGroup> annotationGroups = new HashMap<String, AnnotationGroup>();

    /**
     * Counts trimmed regions, where a leading and a trailing trim each count one; while it is zero
     * every synthetic trim lookup is skipped.
     */
    private int trimCount = 0;
    /**
     * Counts of counted non-trim annotations without and with a track name, kept by adjustCount;
     * hasNoVisibleAnnotations compares their sum with the trim group.
     */
    private int unnamedAnnotationCount = 0;
    private int namedAnnotationCount = 0;
    /**
     * Saved visibility per group, keyed by type name; resetHighlightPreferences clears it.
     */
    private static final Preferences highlightPreferences = Preferences.userNodeForPackage(AnnotationManager.class).node("annotationHighlightResidues");
    private SimpleListenerManager changeListeners = new SimpleListenerManager();
    /**
     * Last group found by getOrCreateGroup, so runs of annotations of one type skip the map
     * lookup.
     */
    private AnnotationGroup lastGroup;
    /**
     * When set, overrides the name of each synthetic trim annotation.
     */
    public static String trimAnnotationName = null;
    /**
     * Set when some annotation needed layout during the last updateLayoutCache; isLayoutPending
     * reports it.
     */
    private boolean needsLayout = false;
    /**
     * Limits the duplicate-track warning dialog to one per manager.
     */
    private boolean duplicateWarningShown = false;
    /**
     * Group names that start hidden unless ViewOptions.showInternalTypes is set.
     */
    private static final List<String> reservedGroupNames = Arrays.asList("extracted region", "translated region", "origin");

    /**
     * Marker in a group name after which an "r,g,b" colour follows; see parseBedColor.
     */
    private static String bedColorPrefix = "Bed annotation ";
    /**
     * The "trimmed" group, created by rebuildGroups; methods reading it assume setTracks has run.
     */
    private AnnotationGroup trimGroup;
    /**
     * Zoom of the last whole-document layout; -1 means none, so the next layoutEntireDocument
     * runs.
     */
    private double layoutZoom = -1;
    /**
     * viewportLayoutRanges and layoutZoomCache record what the last viewport layout covered;
     * layoutVisible skips work while both match, and -1 marks the cache invalid.
     */
    private List<RenderRange.RenderRangeSpan> viewportLayoutRanges = null;
    private double layoutZoomCache = -1;
    /**
     * When true, the next layoutVisible records the ranges but keeps the current layouts; see
     * preventLayoutRecursion.
     */
    private boolean reuseViewportLayout = false;
    /**
     * Time of the last diagnostic dialog, limiting it to one per 10 seconds.
     */
    private static long lastDebugMessageTime = 0;
    /**
     * Raised on every updateLayout so holders of layouts can tell whether theirs are out of date.
     */
    private int layoutGeneration = 0;
    /**
     * Per-sequence track sets, including index -1 for alignment tracks; setTracks recreates it.
     */
    private SparseList<AnnotationTrackSet> trackLists;

    /**
     * Copy stored by setColorers; null reads as an empty list.
     */
    private List<AnnotationTrack.AnnotationColorer> colorers;

    /**
     * Documents with up to 10,000 sequences allow every sequence; above that only the reference
     * qualifies, so with 12,000 sequences and reference 3 only index 3 returns true.
     * Editing-history recording and edit cleanup are gated by this.
     */
    public boolean isWithinDisplayLimit(int sequenceIndex) {
        return viewer.getSequenceCount() <= 10000 || sequenceIndex == viewer.referenceSequence.getIndex();
    }

    public void setSearchText(String searchText) {
        // A null text counts as empty, and an unchanged text returns at once so no search
        // restarts.
        if(searchText == null) {
            searchText = "";
        }
        if(searchText.equals(this.searchText)) {
            return;
        }
        // The panel is suspended and refreshed before the filter is swapped so it stops presenting
        // results for the old text.
        suspendSearch();
        refreshSearch();

        this.searchText = searchText;
        // An empty text leaves no filter; with no filter, filterAnnotations marks every annotation
        // as matching.
        this.searchFilter = searchText.length() > 0 ? new SearchFilter(searchText, viewer) : null;
        if(searchFilter != null) {
            searchPanel.startSearch();
        }
        else {
            // Clearing runs later on the viewer task queue: unsuspend the panel, mark all
            // annotations as matching (searchFilter is null by then) and rebuild visibility and
            // layouts.
            viewer.tasks.invokeLater(new Runnable() {
                public void run() {
                    searchPanel.setSuspended(false);
                    filterAnnotations(null);

                    refreshAnnotations();
                }
            });            
        }
    }

    /**
     * Bridges the search panel to this manager: its default text is kept in a view option, and
     * each callback posts its work through viewer.tasks instead of running it inline, so a changed
     * or finished search updates annotation state and layouts later on that queue.
     */
    private void createSearchPanel(final SequenceViewer viewer) {
        searchPanel = new SearchPanel2(viewer, 50, new SearchPanel2.SearchTextSource() {
            public String getDefaultText() {
                return viewer.viewOptions.getStringOption(ViewOptions.ANNOTATION_SEARCH_FILTER_TEXT).getValue();
            }

            public void setDefaultText(String text) {
                viewer.viewOptions.getStringOption(ViewOptions.ANNOTATION_SEARCH_FILTER_TEXT).setValue(text);
            }

            public void setSearchString(final String s) {
                viewer.tasks.invokeLater(new Runnable() {
                    public void run() {
                        setSearchText(s);
                        refreshAnnotations();
                    }
                });
            }

            public void searchFinished() {
                viewer.tasks.invokeLater(new Runnable() {
                    public void run() {
                        refreshAnnotations();
                    }
                });
            }

            public String getSearchedSummary() {
                return getSearchSummary();
            }
        });
    }

    public void attachSearchComponent(JComponent component) {
        searchPanel.attach(component);
    }

    public void suspendSearch() {
        searchPanel.setSuspended(true);
    }

    public void refreshSearch() {
        searchPanel.refresh();
    }
    
    /**
     * Order matters: resetVisibility copies each search match into the included flag,
     * evaluateVisibility derives visibility and counts from it, and only then are layouts,
     * controls, per-sequence text layouts and the ruler rebuilt.
     */
    final void refreshAnnotations() {
        resetVisibility();
        evaluateVisibility();
        layoutEntireDocument();
        viewer.refresh(false, true);
        viewer.controls.update();
        updatePerSequenceLayouts();
        viewer.rulerPanel.invalidate(true);
    }

    public AnnotationManager(final SequenceViewer viewer) {
        this.viewer = viewer;
        createSearchPanel(viewer);
        layoutJob = new DeferredRunner(viewer.tasks.getExecutor()) {
            @Override
            protected void performPending() {
                // The deferred job redoes everything that depends on annotation content, and does
                // nothing once the viewer is disposed.
                if(viewer.isDisposed()) {
                    return;
                }
                // An active search is re-run because edits may change which annotations match.
                if(searchFilter != null) {
                    searchFilter.refresh();
                    searchPanel.startSearch();
                }
                // The trim display refreshes only when recalculateLayouts reports a changed
                // leading or trailing trim width.
                if(recalculateLayouts()) {
                    viewer.trimDisplay.refresh();
                }
                // verifyIndices throws on an index mismatch but only inspects small documents.
                verifyIndices();
                viewer.controls.update();

                viewer.trackPanel.refresh();

                viewer.colorSchemes.refresh();

                viewer.refresh(false, !viewer.editSession.isSuspended());

                viewer.revalidate(true);

                viewer.overview.refresh();

                viewer.rulerPanel.invalidate(true);
            }
        };
    }

    public AnnotationLayout getLayoutAt(int col) {
        // Layout for annotations placed above sequence col (-1 for the alignment level), falling
        // back to a trim layout or EMPTY.
        return getLayoutFor(col, true);
    }

    public AnnotationLayout getOverlayLayout(int sequence) {
        return getPrimaryLayout(sequence, true);
    }

    public List<AnnotationLayout> getRenderLayouts(int sequence) {
        // Track layouts of the sequence come first and the above-sequence layout last in the list.
        return collectLayouts(sequence, getLayoutFor(sequence, true), true);
    }

    public List<AnnotationRenderable> getPrimaryRenderLayouts(int sequence) {
        return collectRenderLayouts(sequence, getLayoutFor(sequence, true), true);
    }

    public List<AnnotationRenderable> getAllLayouts(int sequence) {
        return collectRenderLayouts(sequence, getPrimaryLayout(sequence, true), false);
    }

    /**
     * With a track set, the primary layout leads the list for the non-above case and trails it for
     * the above case; without one the result is the primary alone, or the shared EMPTY_LIST when
     * the primary is EMPTY. Callers may receive an immutable list.
     */
    private List<AnnotationLayout> collectLayouts(int sequence, AnnotationLayout primary, boolean selectedAnnotations) {
        AnnotationTrackSet trackList = trackLists.get(sequence);
        if(trackList != null) {
            List<AnnotationLayout> result = new ArrayList<AnnotationLayout>();
            if (!selectedAnnotations) {
                result.add(primary);
            }
            result.addAll(trackList.getLayouts(selectedAnnotations));
            if (selectedAnnotations) {
                result.add(primary);
            }
            return result;
        }
        if(primary != AnnotationLayout.EMPTY) {
            return Collections.singletonList(primary);
        }
        return AnnotationLayout.EMPTY_LIST;
    }

    /**
     * Same ordering as collectLayouts but takes render layers from the tracks; without tracks an
     * EMPTY primary yields EMPTY_LAYERS.
     */
    private List<AnnotationRenderable> collectRenderLayouts(int sequence, AnnotationLayout primary, boolean selectedAnnotations) {
        AnnotationTrackSet trackList = trackLists.get(sequence);
        if(trackList != null) {
            List<AnnotationRenderable> result = new ArrayList<AnnotationRenderable>();
            if (!selectedAnnotations) {
                result.add(primary);
            }
            result.addAll(trackList.getRenderLayers(selectedAnnotations));
            if (selectedAnnotations) {
                result.add(primary);
            }
            return result;
        }
        if(primary != AnnotationLayout.EMPTY) {
            return Collections.<AnnotationRenderable>singletonList(primary);
        }
        return AnnotationLayout.EMPTY_LAYERS;
    }

    private AnnotationLayout getLayoutFor(int col, boolean trimAnnotationVisible) {
        // col -1 selects the alignment-level layout. Otherwise a built above-sequence layout wins;
        // failing that, when trims exist, are visible and their group is placed above this
        // sequence, a fresh trim layout is built; else EMPTY.
        if(col == -1) {
            return unplacedSelectedLayout != null ? unplacedSelectedLayout : AnnotationLayout.EMPTY;
        }
        if(selectedSequenceLayouts != null && selectedSequenceLayouts[col] != null) {
            return selectedSequenceLayouts[col];
        }
        if(trimAnnotationVisible && trimCount > 0 && isVisibleInGroup(col, trimGroup) && trimGroup.visible) {
            return getTrimLayout(col);
        }
        return AnnotationLayout.EMPTY;
    }

    public AnnotationLayout getHighlightLayout(int col, boolean withinTrim) {
        // Returns TRIM_HIGHLIGHT when the trim group's above-sequence placement for col equals
        // withinTrim and the group is visible with at least one trim; with the group placed above
        // and withinTrim true, trims are highlighted.
        if(isVisibleInGroup(col, trimGroup) == withinTrim && trimGroup.visible && trimGroup.count > 0) {
            return AnnotationLayout.TRIM_HIGHLIGHT;
        }
        return AnnotationLayout.EMPTY;
    }

    public List<AnnotationLayout> getAnnotationLayouts(int sequence) {
        return collectLayouts(sequence, getPrimaryLayout(sequence, true), false);
    }

    public AnnotationLayout getPrimaryLayout(int col, boolean trimAnnotationVisible) {
        // Mirror of getLayoutFor for annotations not placed above the sequence: here the trim
        // fallback applies only when the trim group isn't placed above col.
        if(col == -1) {
            return unplacedLayout != null ? unplacedLayout : AnnotationLayout.EMPTY;     
        }
        if(sequenceLayouts != null && sequenceLayouts[col] != null) {
            return sequenceLayouts[col];
        }
        if(trimAnnotationVisible && trimCount > 0 && !isVisibleInGroup(col, trimGroup) && trimGroup.visible) {
            return getTrimLayout(col);
        }
        return AnnotationLayout.EMPTY;
    }

    /**
     *
     * @param annotation annotation
     * @return null if the annotation is not placed in any layout
     */
    public AnnotationLayout findLayoutFor(Annotation annotation) {
        // A layout index of -1 means updateLayout placed the annotation in no layout, for instance
        // because it was hidden, outside the viewport or over the limit.
        if(annotation.getLayoutIndex() == -1) {
            return null;
        }
        AnnotationPosition id = annotation.getId();
        int sequence = id.getSequenceIndex();
        // Non-track annotations live in the above or primary layout according to isAboveSequence;
        // track annotations are searched in the track layouts, above-sequence ones first, then the
        // rest.
        if(id.getTrackIndex() == -1) {
            return annotation.isAboveSequence() ? getLayoutAt(sequence) : getPrimaryLayout(sequence, true);
        }
        for (AnnotationLayout layout : getRenderLayouts(sequence)) {
            if(layout.contains(annotation, true)) {
                return layout;
            }
        }
        for (AnnotationLayout layout : getAnnotationLayouts(sequence)) {
            if(layout.contains(annotation, false)) {
                return layout;
            }
        }
        return null;
    }

    public AnnotationLayout.Position findLayoutIndex(Annotation annotation, boolean selectedOnly) {
        // Returns the position of the first layout, in the sequence's above list and then its
        // other list, that contains the annotation; the boolean in the result records which list
        // matched. When neither does, selectedOnly chooses NONE over null.
        int sequence = annotation.getSequenceIndex();
        List<AnnotationLayout> selected = getRenderLayouts(sequence);
        for(int layoutIndex = 0; layoutIndex < selected.size(); layoutIndex++) {
            AnnotationLayout layout = selected.get(layoutIndex);
            if(layout.contains(annotation, true)) {
                return AnnotationLayout.Position.of(layoutIndex, true);
            }
        }
        List<AnnotationLayout> unselected = getAnnotationLayouts(sequence);
        for(int layoutIndex = 0; layoutIndex < unselected.size(); layoutIndex++) {
            AnnotationLayout layout = unselected.get(layoutIndex);
            if(layout.contains(annotation, true)) {
                return AnnotationLayout.Position.of(layoutIndex, false);
            }
        }
        return selectedOnly ? AnnotationLayout.Position.NONE : null;
    }

    private AnnotationLayout getTrimLayout(int col) {
        // Builds a new layout on every call from freshly made trim annotations, so nothing here is
        // cached; missing sequences and sequences without trims get EMPTY.
        ImmutableSequence sequence = viewer.sequences.getImmutableSequence(col);
        if(sequence == null) {
            return AnnotationLayout.EMPTY;
        }
        if(sequence.getLeadingTrimLength() == 0 && sequence.getTrailingTrimLength() == 0) {
            return AnnotationLayout.EMPTY;
        }
        List<Annotation> showInTrim = getTrimGroupAnnotations(col);
        return AnnotationLayout.forAnnotations(showInTrim);
    }

    public void resetHighlightPreferences() {
        // Stored preferences are cleared, a storage failure only being printed, and each group's
        // saved visibility falls back to its default; the groups' current visible flags are left
        // as they are.
        try {
            highlightPreferences.clear();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        for(AnnotationGroup group : annotationGroups.values()) {
            group.savedVisible = group.defaultVisibility();
        }
    }


    private void updateSequenceIndices(int fromSequence, int toSequence) {
        // Rewrites the stored sequence index of core annotations, extra annotations and tracks for
        // each sequence from fromSequence to toSequence inclusive, after their slots moved.
        for(int i = fromSequence; i <= toSequence; i++) {
            for(Annotation annotation : getSequenceAnnotationList(i, false)) {
                annotation.setSequenceIndex(i);
            }
            for(Annotation annotation : getTrimList(i, false)) {
                annotation.setSequenceIndex(i);
            }
            AnnotationTrackSet trackList = getTrackList(i);
            if(trackList != null) {
                for(AnnotationTrack track : trackList.getTracks()) {
                    track.setSequenceIndex(i);
                }
            }
        }
    }


    public void insertSpace(int index, int size, int sign) {
        // Every per-sequence structure is shifted with the same index, size and sign so that slot
        // i in each still refers to one sequence; leaving one out would attach annotations, widths
        // or layouts to the wrong row.
        ArrayIndexUtilities.shift(selectedSequenceLayouts, index, size, sign);
        ArrayIndexUtilities.shift(sequenceLayouts, index, size, sign);
        trackLists.shift(index, size, sign);
        highlightedAnnotations.shift(index, size, sign);
        if(layoutCache != null) {
            layoutCache.shift(index, size, sign);
        }
        textLayouts.shift(index, size, sign);
        ArrayIndexUtilities.shiftInts(leadingTrimRequired, index, size, sign);
        ArrayIndexUtilities.shiftInts(trailingTrimRequired, index, size, sign);
        ArrayIndexUtilities.shiftInts(leftOverhang, index, size, sign);
        ArrayIndexUtilities.shiftInts(rightOverhang, index, size, sign);
        ArrayIndexUtilities.shiftInts(leftExtension, index, size, sign);
        ArrayIndexUtilities.shiftInts(rightExtension, index, size, sign);
        ArrayIndexUtilities.shift(editHistoryLists, index, size, sign);
        ArrayIndexUtilities.shift(perSequenceAnnotations, index, size, sign);
        ArrayIndexUtilities.shift(extraAnnotations, index, size, sign);
        singleSequenceIndex = SparseList.shiftIndex(singleSequenceIndex, index, size, sign);
        updateSequenceIndices(Math.min(index, index + sign), Math.max(size, size + sign));
    }

    public void reorderAnnotations(int[] oldIndices, int[] newIndices) {
        // Arrays are permuted by oldIndices alone while sparse lists also take newIndices;
        // afterwards every stored sequence index from 0 to the last sequence is rewritten, since
        // any annotation may have moved.
        ArrayIndexUtilities.reorder(selectedSequenceLayouts, oldIndices);
        ArrayIndexUtilities.reorder(sequenceLayouts, oldIndices);

        trackLists.reorder(oldIndices, newIndices);

        highlightedAnnotations.reorder(oldIndices, newIndices);
        if(layoutCache != null) {
            layoutCache.reorder(oldIndices, newIndices);
        }
        textLayouts.reorder(oldIndices, newIndices);
        GeneralUtilities.reorder(leadingTrimRequired, oldIndices);
        GeneralUtilities.reorder(trailingTrimRequired, oldIndices);
        GeneralUtilities.reorder(leftOverhang, oldIndices);
        GeneralUtilities.reorder(rightOverhang, oldIndices);
        GeneralUtilities.reorder(leftExtension, oldIndices);
        GeneralUtilities.reorder(rightExtension, oldIndices);
        ArrayIndexUtilities.reorder(editHistoryLists, oldIndices);

        ArrayIndexUtilities.reorder(perSequenceAnnotations, oldIndices);
        ArrayIndexUtilities.reorder(extraAnnotations, oldIndices);
        singleSequenceIndex = SparseList.remapIndex(singleSequenceIndex, newIndices);

        updateSequenceIndices(0, viewer.getSequenceCount()-1);
    }

    public void deleteRange(int rangeStart, int length) {
        // Annotations of the range are only marked deleted here; refreshAll compacts them. A
        // refresh is needed only when some annotation was removed or a track set sat in the range.
        boolean needsRefresh = false;
        for(int i = 0; i < length; i++) {
            if(removeSequenceAnnotations(rangeStart + i)) {
                needsRefresh = true;
            }
        }
        if(highlightedAnnotations != null) {
            highlightedAnnotations.remove(rangeStart);
        }
        if(textLayouts != null) {
            textLayouts.remove(rangeStart);
        }
        if(layoutCache != null) {
            layoutCache.remove(rangeStart);
        }
        // The single-sequence store is dropped whenever its index is at or after rangeStart, not
        // only inside the range.
        if(singleSequenceIndex >= rangeStart) {
            singleSequenceIndex = -2;
            singleSequenceAnnotations = null;
        }
        for(int i = 0; i < length; i++) {
            if(trackLists.get(rangeStart + i) != null) {
                needsRefresh = true;
            }
        }
        trackLists.remove(rangeStart);

        if(needsRefresh) {
            refreshAll();
        }
    }

    public boolean removeSequenceAnnotations(int seq) {
        // Marks each not-yet-deleted core annotation of seq deleted through removeAnnotation,
        // which also fixes group counts; entries stay in the list until compaction. Returns
        // whether any was marked.
        List<Annotation> annotations = getSequenceAnnotationList(seq, false);
        boolean changed = false;

        for(Annotation annotation : annotations) {
            if(!annotation.isDeleted()) {
                removeAnnotation(annotation);
                changed = true;
            }
        }

        return changed;
    }

    public void addListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void applyZoom(final double zoom, boolean forEntireDocument) {
        // Sizes the built layouts for a zoom over the visible columns from first to last.
        ActivityLog.start();
        int start = viewer.viewport.getFirstVisibleColumn();
        int end = viewer.viewport.getLastVisibleColumn();
        int sequenceCount = viewer.getSequenceCount();
        // Alignment-level layouts are sized only when no sequence has focus.
        if(viewer.getFocusedSequence() == -1) {
            if(unplacedSelectedLayout != null) {
                unplacedSelectedLayout.layout(zoom, start, end);
            }
            if(unplacedLayout != null) {
                unplacedLayout.layout(zoom, start, end);
            }
        }

        for(AnnotationTrackSet set : trackLists) {
            for(AnnotationTrack track : set.getTracks()) {
                track.getLayout().layout(zoom, start, end);
            }
        }

        // Returns after the tracks when updateLayout built no per-sequence layouts.
        if(selectedSequenceLayouts == null && sequenceLayouts == null) {
            return;
        }
        // The forEntireDocument path sizes sequence 0 and the reference; when the reference is 0
        // itself, sequence 1 instead, and with a negative reference index only sequence 0.
        // Otherwise every sequence is sized.
        if(forEntireDocument) {
            layoutSequence(0, zoom, start, end);

            int index = viewer.referenceSequence.getIndex();
            if(index > 0) {
                layoutSequence(index, zoom, start, end);
            }
            else if(index == 0) {
                layoutSequence(1, zoom, start, end);
            }
        }
        else {
            for(int i = 0; i < sequenceCount; i++) {
                layoutSequence(i, zoom, start, end);
            }
        }
    }

    private void layoutSequence(int sequence, double zoom, int start, int end) {
        if(selectedSequenceLayouts != null && selectedSequenceLayouts[sequence] != null) {
            selectedSequenceLayouts[sequence].layout(zoom, start, end);
        }
        if(sequenceLayouts != null && sequenceLayouts[sequence] != null) {
            sequenceLayouts[sequence].layout(zoom, start, end);
        }
    }

    public TextLayout getTextLayout(int sequence) {
        return textLayouts.get(sequence);
    }

    public TextStyle getTextStyle(int sequence) {
        TextLayout layout = getTextLayout(sequence);
        return layout != null ? layout.getStyle() : null;
    }

    private LabelLayout getLabelLayoutFor(int sequence) {
        // -2 asks for the shared label layout, which exists only when the viewer has more than one
        // sequence; without it the viewer must hold exactly one sequence, whose text layout
        // supplies labels, so with three sequences and no shared layout this throws.
        if(sequence == -2) {
            if(labelLayout != null) {
                return labelLayout;
            }
            if(viewer.getSequenceCount() != 1) {
                throw new IllegalStateException("#seqs=" + viewer.getSequenceCount());
            }
            sequence = 0;
        }

        TextLayout layout = getTextLayout(sequence);
        return layout != null ? layout.getLabelLayout() : null;
    }

    public LabelStyle getLabelFor(int index, String name) {
        LabelLayout layout = getLabelLayoutFor(index);
        return layout != null ? layout.getLabel(name) : null;
    }

    private void adjustCount(AnnotationGroup group, String qualifierName, int delta, boolean isTrim) {
        // Non-trim annotations count toward unnamedAnnotationCount without a track name and
        // namedAnnotationCount with one; trims count toward trimCount instead. The group's
        // per-track or unnamed count and total move by delta in every case.
        if(!isTrim) {
            if(qualifierName == null) {
                unnamedAnnotationCount += delta;
            }
            else {
                namedAnnotationCount += delta;
            }
        }
        else {
            trimCount += delta;
        }
        group.addQualifierCount(qualifierName, delta);
    }

    public void setSearchFilterEnabled(boolean enabled) {
        if(searchFilter != null) {
            searchFilter.setEnabled(enabled);
        }
    }

    /**
     * A Summary of the current search
     *
     * @return returns Search Summary
     */
    public String getSearchSummary() {
        return searchFilter != null ? searchFilter.getSummary() : "";
    }

    public AnnotationTrackSet getOrCreateTrackList(int sequence) {
        // Creates and stores an empty track set for the sequence on first request.
        AnnotationTrackSet trackSet = trackLists.get(sequence);
        if(trackSet == null) {
            trackSet = new AnnotationTrackSet();
            trackLists.set(sequence, trackSet);
        }
        return trackSet;
    }

    public Collection<AnnotationGroup> getAnnotationGroups() {
        return annotationGroups.values();
    }
    public AnnotationGroup getOrCreateGroup(String name) {
        // The lastGroup shortcut avoids a map lookup for runs of one type. An unknown name creates
        // a group with a zero count and its default visibility, without touching the controls.
        if(lastGroup != null && lastGroup.name.equals(name)) {
            return lastGroup;
        }
        AnnotationGroup group = annotationGroups.get(name);
        if(group == null) {
            return addGroup(name, false, 0, null);
        }
        else {
            lastGroup = group;
        }
        return group;
    }

    public boolean hasNoVisibleAnnotations() {
        // With a summary the answer comes from its counts alone: no annotations, or only "trimmed"
        // ones, means nothing to show.
        SequenceListSummary summary = viewer.getSummary();
        if(summary != null) {
            if (summary.getNumberOfAnnotations() == 0) {
                return true;
            }
            if (summary.getNumberOfAnnotationsOfType("trimmed") == summary.getNumberOfAnnotations()) {
                return true;
            }
            return false;
        }
        // Without a summary, any track on a non-reference sequence counts as content.
        for (AnnotationTrack t : getAllTracks()) {
            int seqIndex = t.getSequenceIndex();
            if(seqIndex >= 0 && !viewer.referenceSequence.isReference(seqIndex)) {
                return false;
            }
        }

        // With no extra lists, having no core lists at all, or only a single core list belonging
        // to the reference, means nothing to show.
        if(extraAnnotations == null) {
            if(perSequenceAnnotations == null && singleSequenceIndex == -2) {
                return true;
            }

            if(singleSequenceIndex > -2 && singleSequenceIndex == viewer.referenceSequence.getIndex()) {
                return true;
            }
        }

        // Lastly, when the trim group holds every counted annotation, for example 2 trims and no
        // named or unnamed annotations, only trims exist.
        if(trimGroup.count == namedAnnotationCount + unnamedAnnotationCount + trimCount) {
            return true;
        }
        return false;
    }

    public boolean hasVisibleGroups() {
        // True when some group that AnnotationUtilities treats as displayable has a non-zero
        // count; the group's visible flag isn't consulted.
        for (AnnotationGroup annotationGroup : getAnnotationGroups()) {
            if (!AnnotationUtilities.isDisplayable(annotationGroup.name)) {
                continue;
            }
            if (annotationGroup.count > 0) {
                return true;
            }
        }
        return false;
    }

    public Color getGroupColor(String typeName) {
        return getOrCreateGroup(typeName).color;
    }

    public void updateVisibility(Annotation annotation) {
        // Annotations excluded by the search are hidden; counted ones add to their group's
        // deletedCount unless their track hides their type. Included annotations are visible when
        // their group is visible, their track isn't hidden in the track panel and, for track
        // annotations, the track shows their type; each visible one raises shownCount.
        if (!annotation.isIncluded()) {
            AnnotationGroup group = getOrCreateGroup(annotation.getType());
            if (annotation.isCounted()) {
                AnnotationTrack track = getTrackFor(annotation.getId());
                if(track == null || track.isTypeVisible(annotation.getType())) {
                    group.deletedCount++;
                }
            }
            annotation.setVisible(false);
        }
        else {
            boolean visible = isGroupVisible(annotation.getType(), annotation.getTrackName());
            if(visible && annotation.isTrackAnnotation()) {
                AnnotationTrack track = viewer.annotations.getTrackFor(annotation.getId());
                assert track != null;
                if(track != null) {
                    visible = track.isTypeVisible(annotation.getType());
                }
            }
            if(visible) {
                shownCount++;
            }
            annotation.setVisible(visible);
        }
    }

    public boolean isGroupVisible(String groupName, String qualifierName) {
        // A track name hidden in the track panel hides the annotation whatever the group flag
        // says; looking up the group may create it.
        AnnotationGroup group = getOrCreateGroup(groupName);
        if(qualifierName != null) {
            if(!viewer.trackPanel.isTrackVisible(qualifierName)) {
                return false;
            }
        }
        return group.visible;
    }

    public Iterable<Annotation> getAnnotationIterable(final int sequence) {
        // don't iterate over annotations if they are not shown
        if(!(Boolean)viewer.controls.annotationControls.showAnnotationsOption.getValue()) {
            return Collections.emptyList();
        }
        return new Iterable<Annotation>() {
            public Iterator<Annotation> iterator() {
                List<Annotation> list = getAnnotationList(sequence, true);
                AnnotationTrackSet set = getTrackList(sequence);
                return new AnnotationIterator(list, set);
            }
        };
    }

    public List<Annotation> getAnnotationList(int sequence, boolean includeImplicit) {
        // includeImplicit selects both the synthetic trim annotations and the extra lists.
        return getAnnotationsCombined(sequence, includeImplicit, includeImplicit);
    }

    public List<Annotation> getAnnotationsCombined(int sequence, boolean includeTrimGroups, boolean includeEditingHistory) {
        // Order is core list, synthetic trims, then the getTrimList extras, matching
        // getAnnotationAt's indices; extras can only be asked for together with trims. When
        // nothing is appended the core list itself is returned, otherwise a read-only
        // ConcatenatedList view: core 3, trims 2 and extras 1 give size 6, and index 4 is the
        // second trim.
        if(includeEditingHistory && !includeTrimGroups) {
            throw new IllegalArgumentException();
        }
        List<Annotation> core = getSequenceAnnotationList(sequence, false);
        if (!includeTrimGroups) {
            return core;
        }
        List<Annotation> trim = getTrimGroupAnnotations(sequence);
        if (includeEditingHistory) {
            List<Annotation> editHistory = getTrimList(sequence, false);
            if(trim.isEmpty() && editHistory.isEmpty()) {
                return core;
            }
            return new ConcatenatedList<Annotation>(core, trim, editHistory);
        }
        else if(!trim.isEmpty()) {
            return new ConcatenatedList<Annotation>(core, trim, Collections.<Annotation>emptyList());
        }
        return core;
    }

    public int getAnnotationCount(int col, boolean includeExtracted) {
        // With includeExtracted false this is the core count plus synthetic trims, which is where
        // extra-list indices begin.
        return countAnnotations(col, includeExtracted, true);
    }

    public int countAnnotations(int col, boolean includeExtracted, boolean computeTrimGroup) {
        // Trims are counted from the sequence itself, 0 to 2, and never for index -1.
        int count = getSequenceAnnotationList(col, false).size();
        if(includeExtracted) {
            count += getTrimList(col, false).size();
        }
        if(computeTrimGroup && trimCount > 0 && col >= 0) {
            count += countTrimsFor(viewer.sequences.getSequence(col));
        }
        return count;
    }

    public int getTrackAnnotationCount(int index) {
        return getTrimList(index, false).size();
    }

    public Annotation getAnnotationById(AnnotationPosition id) {
        // Track ids resolve through their track; others through the combined index scheme of
        // getAnnotationAt.
        if(id.getTrackIndex() >= 0) {
            return getTrackFor(id).getAnnotation(id.getAnnotationIndex());
        }
        else {
            return getAnnotationAt(id.getSequenceIndex(), id.getAnnotationIndex());
        }
    }

    public Annotation getAnnotationAt(int seq, int ann) {
        // Indices per sequence run through core annotations, then a leading trim if present, a
        // trailing trim if present, then the extras. With 3 core annotations and both trims, ann 3
        // gives the leading trim, 4 the trailing trim and 5 the first extra. Trim annotations are
        // built anew on each call.
        List<Annotation> annotations = getSequenceAnnotationList(seq, false);
        if(ann < annotations.size()) {
            return annotations.get(ann);
        }

        ann -= annotations.size();
        if(trimCount > 0) {
            ImmutableSequence sequence = viewer.sequences.getImmutableSequence(seq);
            if(sequence != null) {
                boolean hasLeadingTrim = sequence.getLeadingTrimLength() > 0;
                if(hasLeadingTrim) {
                    ann--;
                }
                if(ann < 0) {
                    return createTrimAnnotation(seq, annotations.size(), sequence, true);
                }
                if(sequence.getTrailingTrimLength() > 0) {
                    ann--;
                }
                if(ann < 0) {
                    return createTrimAnnotation(seq, annotations.size() + (hasLeadingTrim ? 1 : 0), sequence, false);
                }
            }
        }

        annotations = getTrimList(seq, false);
        return annotations.get(ann);
    }

    private Annotation createTrimAnnotation(int sequence, int index, ImmutableSequence trimSeq, boolean leading) {
        // Builds a synthetic annotation for a trim stored on an immutable sequence, using 1-based
        // intervals: 2 leading gaps and 5 trimmed residues give 3..7, and a trailing-gap start of
        // 100 with 10 trimmed residues gives 91..100.
        AnnotationEditState editState = viewer.editing.getEditState();
        SequenceAnnotation trimAnnotation;
        if(leading) {
            trimAnnotation = SequenceAnnotation.createTrimAnnotation(
                    trimSeq.getLeadingGapsLength() + 1,
                    trimSeq.getLeadingGapsLength() + trimSeq.getLeadingTrimLength());
        }
        else {
            trimAnnotation = SequenceAnnotation.createTrimAnnotation(trimSeq.getTrailingGapsStartIndex() - trimSeq.getTrailingTrimLength() + 1, trimSeq.getTrailingGapsStartIndex());
        }

        if (trimAnnotationName != null) {
            trimAnnotation.setName(trimAnnotationName);
        }

        Annotation annotation = new Annotation(trimAnnotation, -1, index, sequence, null, trimGroup);
        if (leading) {
            annotation.setLeading(true);
        } else {
            annotation.setTrailing(true);
        }
        // When the sequence has other stored annotations the layout row comes from the existing
        // layout, but only once a layout has run; with none, the trim takes its own index. The
        // boolean passed alongside follows whether the trim group is placed above this sequence.
        if (trimGroup.visible) {
            boolean otherVisible = countAnnotations(sequence, true, false) > 0;
            if(isVisibleInGroup(sequence, trimGroup)) {                
                if (otherVisible) {
                    if (!isLayoutIdle()) {
                        annotation.setLayoutIndex(getLayoutFor(sequence, false).getRowFor(index), true);
                    }
                } else {
                    annotation.setLayoutIndex(index, true);
                }
            }
            else {
                if(otherVisible) {
                    if(!isLayoutIdle()) {
                        annotation.setLayoutIndex(getPrimaryLayout(sequence, false).getRowFor(index), false);
                    }
                }
                else {
                    annotation.setLayoutIndex(index, false);
                }
            }
        }

        // An edit in progress on this slot is re-pointed at the new object so editing continues on
        // the instance callers now hold.
        if(editState != null && editState.getAnnotation().getId().getTrackIndex() == -1 && editState.getAnnotation().getSequenceIndex() == sequence && editState.getAnnotation().getIndex() == index) {
            editState.setAnnotation(annotation);
        }
        // Marked counted because trimCount already includes it.
        annotation.setCounted(true);
        return annotation;
    }

    public List<Annotation> getTrimGroupAnnotations(int sequence) {
        // Returns 0 to 2 fresh trim annotations, leading first with index 0 and trailing next;
        // empty when there are no trims or the sequence isn't immutable.
        if(trimCount > 0) {
            ImmutableSequence trimSeq = viewer.sequences.getImmutableSequence(sequence);
            if(trimSeq != null && (trimSeq.getLeadingTrimLength() > 0 || trimSeq.getTrailingTrimLength() > 0)) {
                List<Annotation> annotations = new ArrayList<Annotation>();
                int index = 0;
                if(trimSeq.getLeadingTrimLength() > 0) {
                    annotations.add(createTrimAnnotation(sequence, index++, trimSeq, true));
                }
                if(trimSeq.getTrailingTrimLength() > 0) {
                    annotations.add(createTrimAnnotation(sequence, index, trimSeq, false));
                }
                return annotations;
            }
        }
        return Collections.emptyList();
    }

    public List<SequenceAnnotation> getSequenceAnnotations(int sequence, boolean includeImplicit) {
        // Returns copies and skips deleted entries, so callers can't alter the stored annotations
        // through the result.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(Annotation a : getAnnotationList(sequence, includeImplicit)) {
            if(!a.isDeleted()) {
                annotations.add(new SequenceAnnotation(a.getSequenceAnnotation()));
            }
        }
        return annotations;
    }

    //returns the range in which annotations of interest could exist
    public Interval getAnnotationInterval() {
        // Starts from an empty range (MAX_VALUE..MIN_VALUE) that each store present widens.
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;

        if(singleSequenceAnnotations != null) {
            start = singleSequenceIndex;
            end = singleSequenceIndex;
        }
        if(perSequenceAnnotations != null || extraAnnotations != null) {
            start = 0;
            end = viewer.getSequenceCount()-1;
        }
        // Alignment-level content pulls start to -1, and end up to -1 when nothing else set it. A
        // single core list on sequence 4 plus alignment annotations gives start -1 and end 4,
        // returned as -1 to 5 exclusive.
        if(alignmentAnnotations != null && !alignmentAnnotations.isEmpty() || unassignedAnnotations != null && !unassignedAnnotations.isEmpty()) {
            start = -1;
            if (end < -1) {
                end = -1;
            }
        }
        // Each track set widens the range to its first track's sequence.
        for(AnnotationTrackSet set : trackLists) {
            List<AnnotationTrack> tracks = set.getTracks();
            if(tracks.size() > 0) {
                int seq = tracks.get(0).getSequenceIndex();
                if(seq < start) {
                    start = seq;
                }
                if(seq > end) {
                    end = seq;
                }
            }
        }
        // With no stores at all the empty range 0..0 is returned.
        if(start == Integer.MAX_VALUE) {
            return new Interval(0, 0);
        }
        return new Interval(start, end+1);
    }

    public void updateLayoutCache() {
        // Skipped while the viewer loads. The cache is resized to the sequence count before the
        // pass, and colour controls refresh only when the pending flag changed.
        if(viewer.isLoading()) {
            return;
        }
        boolean wasNeedingLayout = needsLayout;
        needsLayout = false;
        layoutCache = SparseList.resize(layoutCache, viewer.getSequenceCount(), true);
        Interval interval = getAnnotationInterval();
        for(int i = interval.getMin(); i < interval.getMaxExclusive(); i++) {
            layoutSequenceAnnotations(i);
        }
        if(needsLayout != wasNeedingLayout && viewer.controls != null) {
            viewer.controls.colorControls.refresh();
        }
    }

    public boolean isLayoutPending() {
        return needsLayout;
    }

    private void layoutSequenceAnnotations(int sequence) {
        // A sequence without stored annotations or an earlier cache entry is skipped. Generated
        // annotations join only when their track is visible. When nothing needs layout, the
        // earlier cache entry is kept unchanged.
        if(!hasAnnotations(sequence) && layoutCache.get(sequence) == null) {
            return;
        }
        List<Annotation> list = null;
        List<Annotation> annotations = getAnnotationList(sequence, true);
        for(int j = 0; j < annotations.size(); j++) {
            Annotation a = annotations.get(j);
            if((!a.isGenerated() || viewer.trackPanel.isTrackVisible(a.getTrackName())) && !a.isDeleted() && a.needsLayout()) {
                if(list == null) {
                    list = new ArrayList<Annotation>();
                }
                list.add(a);
                needsLayout = true;
            }
        }

        AnnotationTrackSet trackSet  = getTrackList(sequence);
        if(trackSet != null) {
            for(AnnotationTrack track : trackSet.getTracks()) {
                if(track.hasAnnotations()) {
                    for(Annotation a : track.getAnnotations()) {
                        if (!a.isDeleted() && a.needsLayout()) {
                            if (list == null) {
                                list = new ArrayList<Annotation>();
                            }
                            list.add(a);
                            needsLayout = true;
                        }
                    }
                }
            }
        }

        if(list != null) {
            LayoutCache layout = new LayoutCache(list, viewer.sequences.getLength(sequence), viewer.isCircular(sequence));
            layoutCache.set(sequence, layout);
        }
    }
    private boolean isColorSchemeDark() {
        ColorScheme cs = viewer.colorSchemes.getCurrentScheme();
        return cs != null && cs.isDark();
    }

    private void filterAnnotations(final Cancelable cancelable) {
        // Stores each annotation's search match; with no filter all match. The counter checks
        // cancellation only once it passes 100, on the 102nd call and every 102nd after, and a
        // false return stops forEachAnnotation.
        forEachAnnotation(new Function<Annotation, Boolean>() {
            private int count = 0;
            public Boolean apply(Annotation a) {
                a.setMatchesSearch(searchFilter == null || searchFilter.matches(a));
                // only check for cancellation every hundred annotations
                if(count++ > 100 && cancelable != null) {
                    count = 0;
                    return !cancelable.isCanceled();
                }
                return true;
            }
        });
    }

    private void resetVisibility() {
        // The search match becomes the included flag that updateVisibility reads.
        forEachAnnotation(new Function<Annotation, Boolean>() {
            public Boolean apply(Annotation a) {
                a.setIncluded(a.matchesSearch());
                return true;
            }
        });
    }

    public void evaluateVisibility() {
        long start = ActivityLog.start();
        // Deleted and hidden counts and shownCount are zeroed first because the pass adds to them.
        // Tracks whose annotations aren't loaded count all their annotations per type as hidden;
        // loaded tracks count only the types they hide, then refresh their own visible counts.
        for(AnnotationGroup group : annotationGroups.values()) {
            group.deletedCount = 0;
            group.hiddenCount = 0;
        }
        shownCount = 0;
        forEachAnnotation(new Function<Annotation, Boolean>() {
            public Boolean apply(Annotation a) {
                updateVisibility(a);
                return true;
            }
        });
        for(AnnotationTrack track : getAllTracks()) {
            if(!track.hasAnnotations()) {
                for(String name : track.getTypes()) {
                    getOrCreateGroup(name).hiddenCount += track.countAnnotations(name, AnnotationTrack.TypeVisibilityToRespect.none).total;
                }
            }
            else {
                for(String name : track.getTypes()) {
                    AnnotationGroup group = getOrCreateGroup(name);
                    if(!track.isTypeVisible(name)) {
                        group.hiddenCount += track.countAnnotations(name, AnnotationTrack.TypeVisibilityToRespect.none).total;
                    }
                }
                track.updateVisibleCounts();
            }
        }
        ActivityLog.logIfSlow(start, 50, "evaluateAnnotationVisible");
    }

    private boolean forEachAnnotation(Function<Annotation, Boolean> internalRunnable) {
        // Walks sequences across getAnnotationInterval and returns false as soon as the callback
        // does.
        Interval interval = getAnnotationInterval();
        for(int i = interval.getMin(); i < interval.getMaxExclusive(); i++) {
            if(!forEachAnnotationAt(i, internalRunnable)) {
                return false;
            }
        }
        return true;
    }

    private boolean forEachAnnotationAt(int i, Function<Annotation, Boolean> internalRunnable) {
        // Visits the combined list (core, trims, extras), then loaded track annotations.
        for(Annotation a : getAnnotationList(i, true)) {
            if(!internalRunnable.apply(a)) {
                return false;
            }
        }
        AnnotationTrackSet set = getTrackList(i);
        if(set != null) {
            for(AnnotationTrack track : set.getTracks()) {
                if(track.hasAnnotations()) {
                    for(Annotation trackAnnotation : track.getAnnotations()) {
                        if(!internalRunnable.apply(trackAnnotation)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


    public void updatePerSequenceLayouts() {
        long start = ActivityLog.start();
        // Text layouts are resized and rebuilt for each sequence with stored annotations. A shared
        // label layout exists only for more than one sequence, takes circularity from sequence 0,
        // and is finished after all annotations were added to it.
        textLayouts = SparseList.resize(textLayouts, viewer.getSequenceCount(), true);
        labelLayout = viewer.getSequenceCount() > 1 ? new LabelLayout(viewer.labelSettings, viewer.isCircular(0)) : null;
        if(extraAnnotations != null || perSequenceAnnotations != null) {
            int sequenceCount = viewer.getSequenceCount();
            for(int i = 0; i < sequenceCount; i++) {
                updateSequenceLayout(i);
            }
        }
        if(singleSequenceAnnotations != null) {
            updateSequenceLayout(singleSequenceIndex);
        }
        if(!alignmentAnnotations.isEmpty()) {
            updateSequenceLayout(-1);
        }
        if(labelLayout != null) {
            labelLayout.finish();
        }
        for (AnnotationTrack track : getAllTracks()) {
            track.refreshLayout();
        }
        ActivityLog.logIfSlow(start, 100, "updatePerSequenceAnnotations");
    }

    private void updateSequenceLayout(int sequence) {
        // A new text layout replaces the old one only when the combined list is non-empty;
        // sequences with neither annotations nor an earlier layout are skipped.
        if(!hasAnnotations(sequence) && textLayouts.get(sequence) == null) {
            return;
        }
        List<Annotation> list = getAnnotationList(sequence, true);
        if (!list.isEmpty()) {
            TextLayout layout = new TextLayout();
            textLayouts.set(sequence, layout);
            layout.layout(list, viewer.sequences.getLength(sequence), viewer.isCircular(sequence), isColorSchemeDark());
            layout.measure();
            if(labelLayout != null) {
                labelLayout.addAnnotations(list);
            }
        }
    }

    private void resetEditHistory(int fromSequence, int toSequence) {
        // Rebuilds the sorted edit-history indexes for the inclusive range and for the
        // single-sequence list.
        if(perSequenceAnnotations != null || extraAnnotations != null) {
            for(int i = fromSequence; i <= toSequence; i++) {
                sortEditHistory(i);
            }
        }
        if(singleSequenceAnnotations != null) {
            sortEditHistory(singleSequenceIndex);
        }
    }

    private void sortEditHistory(int sequence) {
        // The alignment level keeps no edit history. The slot is cleared and refilled with
        // non-deleted editing-history annotations from the combined list, then sorted by position.
        if(sequence == -1) {
            return;
        }
        List<Annotation> annotations = getAnnotationList(sequence, true);
        if(editHistoryLists != null) {
            editHistoryLists[sequence] = null;
        }
        for(int j = 0; j < annotations.size(); j++) {
            Annotation a = annotations.get(j);
            if(!a.isDeleted() && a.isEditingHistory()) {
                getEditHistoryList(sequence, true).add(a);
            }
        }
        GeneralUtilities.sort(getEditHistoryList(sequence, false), Annotation.BY_POSITION);
    }

    private boolean recalculateLayouts() {
        // Refreshes caches and text layouts, recomputes trim and overhang widths for each sequence
        // with annotations, fires change listeners, and returns whether any trim width changed.
        updateLayoutCache();
        updatePerSequenceLayouts();
        pendingLayoutCount = 0;
        boolean trimChanged = false;
        if(perSequenceAnnotations != null || extraAnnotations != null) {
            int sequenceCount = viewer.getSequenceCount();
            for(int i = 0; i < sequenceCount; i++) {
                trimChanged = computeTrim(trimChanged, i);
            }
        }
        if(singleSequenceAnnotations != null) {
            trimChanged = computeTrim(trimChanged, singleSequenceIndex);
        }
        changeListeners.fire();
        return trimChanged;
    }

    private boolean hasAnnotations(int sequence) {
        // Counts core and extra annotations only; synthetic trims are left out.
        return countAnnotations(sequence, true, false) > 0;
    }

    private boolean computeTrim(boolean trimChanged, int sequence) {
        // Sequences with neither annotations nor stored trim state are skipped; checking stored
        // state means a sequence whose annotations were all removed still gets its widths reset to
        // zero.
        if(!hasAnnotations(sequence) && !hasTrimState(sequence)) {
            return false;
        }
        int leadingTrim = 0;
        int trailingTrim = 0;
        int leftOverhangTrim = 0;
        int rightOverhangTrim = 0;
        int leftExtendTrim = 0;
        int rightExtendTrim = 0;
        // The extracted-region list is rebuilt from scratch on each pass.
        highlightedAnnotations.set(sequence, (List<Annotation>)null);
        List<Annotation> annotations = getAnnotationList(sequence, true);
        List<SequenceAnnotationInterval> traditionalTrims = null;
        // Sequence data is fetched only when there are annotations, and only the loop body that
        // runs in that case reads it.
        SequenceCharSequence sequenceData = annotations.size() > 0 ? viewer.sequences.getSequence(sequence) : null;
        for(int j = 0; j < annotations.size(); j++) {
            Annotation a = annotations.get(j);

            if(!a.isDeleted() && a.isExtractedRegion()) {
                validateExtraction(a, viewer.sequences.getLength(sequence));
                getHighlightList(sequence, true).add(a);
                pendingLayoutCount++;
            }

            // A "trimmed" interval touching the start (at or before 1 + leading gaps) sets the
            // leading width to its end; one touching the end sets the trailing width to length −
            // min + 1. For length 100 with 5 trailing gaps, 90..97 reaches 95 and gives 11.
            // Intervals touching neither end are kept for chaining below.
            if(!a.isDeleted() && a.getType().equals("trimmed")) {
                List<SequenceAnnotationInterval> realIntervals = a.getIntervals();
                int size = realIntervals.size();
                for(int k = 0; k < size; k++) {
                    SequenceAnnotationInterval realInterval = realIntervals.get(k);
                    boolean isTrim = false;
                    if(realInterval.getMinimumIndex() <= 1+sequenceData.getLeadingGapsLength()) {
                        leadingTrim = Math.max(leadingTrim, realInterval.getMaximumIndex());
                        isTrim = true;
                    }
                    int length = viewer.sequences.getLength(sequence);
                    if(realInterval.getMaximumIndex() >= length-sequenceData.getTrailingGapsLength()) {
                        trailingTrim = Math.max(trailingTrim, (length - realInterval.getMinimumIndex())+1);
                        isTrim = true;
                    }
                    if(!isTrim) {
                        if(traditionalTrims == null) {
                            traditionalTrims = new ArrayList<SequenceAnnotationInterval>();
                        }
                        traditionalTrims.add(realInterval);
                    }
                }
            }

            // Only single-interval "overhang" annotations count. At either end, left-directed
            // intervals feed the extension widths and the rest the overhang widths, with the same
            // arithmetic as trims.
            if(a.isDeleted() || !a.getType().equals("overhang") || a.getIntervals().size() != 1) {
                continue;
            }
            SequenceAnnotationInterval interval = a.getIntervals().get(0);
            if(interval.getMinimumIndex() <= 1+sequenceData.getLeadingGapsLength()) {
                if(interval.getDirection().isDirectedLeft()) {
                    leftExtendTrim = Math.max(leftExtendTrim, interval.getMaximumIndex());
                }
                else {
                    leftOverhangTrim = Math.max(leftOverhangTrim, interval.getMaximumIndex());
                }
            }
            int length = viewer.sequences.getLength(sequence);
            if(interval.getMaximumIndex() >= length-sequenceData.getTrailingGapsLength()) {
                if(interval.getDirection().isDirectedLeft()) {
                    rightExtendTrim = Math.max(rightExtendTrim, (length - interval.getMinimumIndex())+1);
                }
                else {
                    rightOverhangTrim = Math.max(rightOverhangTrim, (length - interval.getMinimumIndex())+1);
                }
            }
        }
        // Inner trims chain onto the ends: sorted by start, each one beginning at or before 1 +
        // the current leading width extends it, so leading 10 with 5..20 and 21..30 grows to 20,
        // then 30. The reversed pass chains trailing trims from the end the same way.
        if(traditionalTrims != null) {
            GeneralUtilities.sort(traditionalTrims, new Comparator<SequenceAnnotationInterval>() {
                public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                    return o1.getMinimumIndex() - o2.getMinimumIndex();
                }
            });
            for(SequenceAnnotationInterval interval : traditionalTrims) {
                if(interval.getMinimumIndex() <= 1+leadingTrim) {
                    leadingTrim = Math.max(leadingTrim, interval.getMaximumIndex());
                }
            }
            Collections.reverse(traditionalTrims);
            int length = viewer.sequences.getLength(sequence);
            for(SequenceAnnotationInterval interval : traditionalTrims) {
                if(interval.getMaximumIndex() >= length-trailingTrim) {
                    trailingTrim = Math.max(trailingTrim, (length - interval.getMinimumIndex())+1);
                }
            }
        }
        // Trims stored on an immutable sequence also count, as gaps plus trim length, and the
        // larger width wins.
        SequenceCharSequence charSequence = viewer.sequences.getSequence(sequence);
        if(charSequence instanceof ImmutableSequence) {
            ImmutableSequence sequence1 = (ImmutableSequence) charSequence;
            if (sequence1.getLeadingTrimLength() > 0) {
                leadingTrim = Math.max(leadingTrim, sequence1.getLeadingGapsLength() + sequence1.getLeadingTrimLength());
            }
            if (sequence1.getTrailingTrimLength() > 0) {
                trailingTrim = Math.max(trailingTrim, sequence1.getTrailingGapsLength() + sequence1.getTrailingTrimLength());
            }
        }
        // Old widths come from getLeadingTrimWidth and getTrailingTrimWidth, so a change is judged
        // against what was last reported.
        int oldLeadingTrim = getLeadingTrimWidth(sequence);
        int oldTrailingTrim = getTrailingTrimWidth(sequence);
        if(leadingTrim != oldLeadingTrim || trailingTrim != oldTrailingTrim) {
            trimChanged = true;
        }
        // An array is allocated only when a non-zero value first appears; after that every
        // sequence's slot is written, zeros included.
        if(leadingTrim > 0 && leadingTrimRequired == null) {
            leadingTrimRequired = new int[viewer.getSequenceCount()];
        }
        if(leadingTrimRequired != null) {
            leadingTrimRequired[sequence] = leadingTrim;
        }
        if(trailingTrim > 0 && trailingTrimRequired == null) {
            trailingTrimRequired = new int[viewer.getSequenceCount()];
        }
        if(trailingTrimRequired != null) {
            trailingTrimRequired[sequence] = trailingTrim;
        }

        if(leftOverhangTrim > 0 && leftOverhang == null) {
            leftOverhang = new int[viewer.getSequenceCount()];
        }
        if(leftOverhang != null) {
            leftOverhang[sequence] = leftOverhangTrim;
        }
        if(rightOverhangTrim > 0 && rightOverhang == null) {
            rightOverhang = new int[viewer.getSequenceCount()];
        }
        if(rightOverhang != null) {
            rightOverhang[sequence] = rightOverhangTrim;
        }

        if (leftExtendTrim > 0 && leftExtension == null) {
            leftExtension = new int[viewer.getSequenceCount()];
        }
        if(leftExtension != null) {
            leftExtension[sequence] = leftExtendTrim;
        }

        if (rightExtendTrim > 0 && rightExtension == null) {
            rightExtension = new int[viewer.getSequenceCount()];
        }
        if(rightExtension != null) {
            rightExtension[sequence] = rightExtendTrim;
        }

        return trimChanged;
    }

    private boolean hasTrimState(int sequence) {
        // Stored state means an extracted-region list or any non-zero width; the alignment level
        // (-1) can only have the former.
        if(highlightedAnnotations.get(sequence) != null) {
            return true;
        }
        if(sequence < 0) {
            return false;
        }
        return isNonZero(leadingTrimRequired, sequence)
                || isNonZero(trailingTrimRequired, sequence)
                || isNonZero(leftOverhang, sequence)
                || isNonZero(rightOverhang, sequence) ||
                isNonZero(leftExtension, sequence) ||
                isNonZero(rightExtension, sequence);
    }

    private boolean isNonZero(int[] array, int index) {
        return array != null && array[index] != 0;
    }

    /**
     * @param length sequence length
     */
    private void validateExtraction(Annotation a, int length) {
        // Valid means one interval within 1..length. The result only feeds an assertion, so with
        // assertions disabled this has no effect.
        List<SequenceAnnotationInterval> intervals = a.getIntervals();
        boolean valid = (intervals.size() == 1 && intervals.get(0).getMinimumIndex() >= 1 && intervals.get(0).getMaximumIndex() <= length);
        if(!valid) {
            String message = "Found invalid sequence extraction annotation. This should only happen when dealing with sequences created prior to 3.5. Sequence length=" +
                length + " Annotation intervals=" + Arrays.toString(intervals.toArray());

            assert false : message;
        }
    }

    private void addEditingHistory(int sequence, SequenceAnnotation annotation) {
        // createAnnotation already stores the annotation in the core list and counts it in its
        // group; it is then also added to the sorted edit-history index. The type check runs after
        // that storage.
        Annotation a = createAnnotation(sequence, annotation, false);
        if(!a.isEditingHistory()) {
            throw new IllegalArgumentException("Annotation type " + annotation.getType() + " is not type Editing History");
        }
        List<Annotation> list = getEditHistoryList(sequence, true);
        list.add(a);
        GeneralUtilities.sort(list, Annotation.BY_POSITION);
    }

    private List<Annotation> getSequenceAnnotationList(int sequence, boolean lazilyCreate) {
        // Index -1 maps to the alignment list. The first sequence to need a list takes the single
        // slot and a second one promotes storage: if sequence 3 holds the single list, a request
        // for 5 allocates the array, moves 3's list into slot 3, clears the single slot, then
        // creates 5's list. Without lazilyCreate a missing list reads as an immutable empty list.
        if(sequence == -1) {
            return alignmentAnnotations;
        }

        if(sequence == singleSequenceIndex) {
            return singleSequenceAnnotations;
        }

        if(perSequenceAnnotations == null && lazilyCreate) {
            if(singleSequenceIndex <= -2) {
                singleSequenceIndex = sequence;
                singleSequenceAnnotations = new ArrayList<Annotation>(0);
                return singleSequenceAnnotations;
            }
            perSequenceAnnotations = new List[viewer.getSequenceCount()];
            perSequenceAnnotations[singleSequenceIndex] = singleSequenceAnnotations;
            singleSequenceIndex = -2;
            singleSequenceAnnotations = null;
        }

        return getListAt(perSequenceAnnotations, sequence, lazilyCreate);
    }

    private List<Annotation> getEditHistoryList(int sequence, boolean lazilyCreate) {
        // Alignment-level requests get an immutable empty list; the array is allocated on first
        // lazy creation.
        if(sequence == -1) {
            return Collections.emptyList();
        }
        if(editHistoryLists == null && lazilyCreate) {
            editHistoryLists = new List[viewer.getSequenceCount()];
        }

        return getListAt(editHistoryLists, sequence, lazilyCreate);
    }

    private List<Annotation> getHighlightList(int sequence, boolean lazilyCreate) {
        // Without lazilyCreate a missing entry reads as an immutable empty list, so callers that
        // add must pass true.
        List<Annotation> list = highlightedAnnotations.get(sequence);
        if(list == null) {
            if(lazilyCreate) {
                list = new ArrayList<Annotation>();
                highlightedAnnotations.set(sequence, list);
            }
            else {
                list = Collections.emptyList();
            }
        }
        return list;
    }

    private List<Annotation> getTrimList(int sequence, boolean lazilyCreate) {
        // Index -1 maps to unassignedAnnotations.
        if(sequence == -1) {
            return unassignedAnnotations;
        }
        if(extraAnnotations == null && lazilyCreate) {
            extraAnnotations = new List[viewer.getSequenceCount()];
        }

        return getListAt(extraAnnotations, sequence, lazilyCreate);
    }

    private static List<Annotation> getListAt(List[] main, int sequence, boolean lazilyCreate) {
        // Returns the list in slot sequence, creating it when asked. A null array is allowed only
        // when not creating, which the assertion checks; empty results are immutable, so callers
        // must not add to them.
        if(main == null) {
            assert !lazilyCreate;
            return Collections.emptyList();
        }
        List<Annotation> list = main[sequence];
        if(list == null) {
            if(!lazilyCreate) {
                return Collections.emptyList();
            }
            list = new ArrayList<Annotation>();
            main[sequence] = list;
        }
        return list;
    }

    private void removeEditHistory(Annotation annotation) {
        // Removes from the sorted index only; the core-list entry is dealt with separately through
        // removeAnnotation. Throws when the annotation isn't in the index.
        if(!annotation.isEditingHistory()) {
            throw new IllegalArgumentException("Annotation type " + annotation.getType() + " is not type Editing History");
        }
        if(!getEditHistoryList(annotation.getSequenceIndex(), false).remove(annotation)) {
            throw new RuntimeException("Could not find annotation to remove: " + annotation);
        }
    }
    public static int countTrims(SequenceDocument doc) {
        return countTrimsFor(doc.getCharSequence());
    }
    public static int countTrimsFor(SequenceCharSequence sequence) {
        // Counts 0 to 2: one for a leading and one for a trailing trim on an immutable sequence;
        // other sequence types give 0.
        int trimCount = 0;
        if(sequence instanceof ImmutableSequence) {
            ImmutableSequence sequence1 = (ImmutableSequence)sequence;
            if (sequence1.getLeadingTrimLength() > 0) {
                trimCount++;
            }
            if (sequence1.getTrailingTrimLength() > 0) {
                trimCount++;
            }
        }
        return trimCount;
    }

    public void addTrimCount(int difference) {
        // Keeps trimCount and the trim group's unnamed count in step; a zero difference does
        // nothing.
        if(difference == 0) {
            return;
        }
        trimCount += difference;
        trimGroup.addQualifierCount(null, difference);
    }

    public void setTracks(List<SequenceDocument> sequences, List<SequenceAnnotation> annotations) {
        // Rebuilds every store from a document: alignment-level annotations, core lists, track
        // sets and trim counts, then groups, edit history, layouts and visibility.
        ActivityLog.start();
        int maxCount = 0;
        perSequenceAnnotations = null;
        alignmentAnnotations = new ArrayList<Annotation>();
        for(int i = 0; i < annotations.size(); i++) {
            Annotation annotation = newAnnotation(annotations.get(i), -1, i, -1, null);
            alignmentAnnotations.add(annotation);
        }
        unassignedAnnotations = new ArrayList<Annotation>();
        singleSequenceIndex = -2;
        singleSequenceAnnotations = null;
        
        // Extra lists survive a reload only when the sequence count is unchanged; their indices
        // are renumbered below once the core lists are rebuilt.
        boolean resetAlignViewTrackList = extraAnnotations == null || extraAnnotations.length != sequences.size();
        if (resetAlignViewTrackList) {
            extraAnnotations = null;
        }

        highlightedAnnotations = new SparseList<List<Annotation>>(sequences.size(), false);
        leadingTrimRequired = null;
        trailingTrimRequired = null;
        leftOverhang = null;
        rightOverhang = null;
        leftExtension = null;
        rightExtension = null;
        editHistoryLists = null;

        // Listeners hear of the reset before the new content is loaded.
        changeListeners.fire();
        int size = sequences.size();
        trimCount = 0;
        SequenceListSummary summary = viewer.getSummary();
        if(summary != null) {
            trimCount = (int)summary.getNumberOfImmutableSequenceTrimmedRegions();
        }
        int startAnnotationCount = 0;
        int endSequenceCount = size;

        // A summary reporting no annotations limits loading to the reference sequence, or to no
        // sequence when no reference is set.
        if (summary != null && summary.getNumberOfAnnotations() == 0) {
            if (viewer.referenceSequence.isSet()) {
                startAnnotationCount = viewer.referenceSequence.getIndex();
                endSequenceCount = startAnnotationCount + 1;
            } else {
                endSequenceCount = 0;
            }
        }

        trackLists = new SparseList<AnnotationTrackSet>(viewer.getSequenceCount(), true);
        if(viewer.isAlignment()) {
            setTracksFor(-1, viewer.trackManagers.wrap(SequenceTrack.getTrackManager(viewer.getAlignmentDocument())));
        }

        for(int i = startAnnotationCount; i < endSequenceCount; i++) {
            SequenceDocument sequence = sequences.get(i);
            trimCount += countTrims(sequence);
            List<SequenceAnnotation> seqAnnotations = sequence.getSequenceAnnotations();
            setTracksFor(i, SequenceTrack.getTrackManager(sequence));
            if(seqAnnotations != null && !seqAnnotations.isEmpty()) {
                int count = seqAnnotations.size();
                List<Annotation> list = new ArrayList<Annotation>(count);
                // Same promotion rule as getSequenceAnnotationList: the first sequence with
                // annotations takes the single slot, the second forces the array.
                if(perSequenceAnnotations != null) {
                    perSequenceAnnotations[i] = list;
                }
                else {
                    if(singleSequenceAnnotations != null) {
                        perSequenceAnnotations = new List[size];
                        perSequenceAnnotations[singleSequenceIndex] = singleSequenceAnnotations;
                        singleSequenceIndex = -2;
                        singleSequenceAnnotations = null;
                        perSequenceAnnotations[i] = list;
                    }
                    else {
                        singleSequenceIndex = i;
                        singleSequenceAnnotations = list;
                    }
                }

                for(int j = 0; j < count; j++) {
                    list.add(newAnnotation(seqAnnotations.get(j), -1, j, i, null));
                }
                // Reorders by group size and length (see limitAnnotations) without dropping any,
                // then indices are reassigned to match the new order.
                limitAnnotations(list, false, Integer.MAX_VALUE);
                for(int j = 0; j < count; j++) {
                    list.get(j).setIndex(j);
                }

                // Throws if the document's annotation list changed size while it was copied.
                if(seqAnnotations.size() != count) {
                    throw new RuntimeException(" annotations.size() was=" + count + " annotations.size() is now=" + seqAnnotations.size());
                }


                if(count > maxCount) {
                    maxCount = count;
                }
            }

            if(!resetAlignViewTrackList && getTrackAnnotationCount(i) > 0) {
                updateTrackIndices(i);
            }
        }
        // Layouts are dropped so nothing refers to the old annotation objects; rebuildGroups runs
        // before evaluateVisibility because visibility reads the group flags and counts.
        selectedSequenceLayouts = null;
        sequenceLayouts = null;
        unplacedLayout = null;
        unplacedSelectedLayout = null;
        rebuildGroups();
        resetEditHistory(0, size-1);
        recalculateLayouts();
        evaluateVisibility();
    }

    private void setTracksFor(int i, SequenceTrack.Manager list) {
        // Creates a track set for index i (-1 for the alignment) with one AnnotationTrack per
        // track, in order; a null manager leaves the slot empty. A duplicate track name shows a
        // warning at most once per manager, but the track is still added.
        if(list != null) {
            trackLists.set(i, new AnnotationTrackSet());
            List<SequenceTrack> tracks = list.getTracks();
            Set<String> names = new HashSet<String>();
            int sequence = i;
            for(int j = 0, max = tracks.size(); j < max; j++) {
                final SequenceTrack track = tracks.get(j);
                final String a = track.getName();
                if(!names.add(a)) {
                    if(!duplicateWarningShown) {
                        duplicateWarningShown = true;
                        final String b = viewer.names.getName(sequence);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Dialogs.showMessageDialog("There are duplicate tracks called '" + a + "' on sequence '" + b + "'. " +
                                        "This shouldn't be happening. Tracks on this document are unlikely to behave correctly.",
                                        "Duplicate tracks", viewer.component, Dialogs.DialogIcon.WARNING);
                            }
                        });
                    }
                }
                trackLists.get(sequence).add(new AnnotationTrack(viewer, track, sequence, j, false));
            }
        }
    }


    public static void limitAnnotations(final List<Annotation> list, final boolean selected, final int max) {
        // Reorders list in place by group and, when max is below the total, drops whole groups.
        // Groups sort ascending by size (the group's total count when selected, else the number
        // collected here), ties by name, and are added smallest first until the next would exceed
        // max; within a group longer annotations come first. With max 5 and groups of 2 and 4,
        // only the 2 remain. Lists of 0 or 1 are left alone.
        if(list.size() <= 1) {
            return;
        }
        long start = ActivityLog.start();
        List<AnnotationGroup> types = new ArrayList<AnnotationGroup>();
        final Map<AnnotationGroup, List<Annotation>> typeToAnnotations = new HashMap<AnnotationGroup, List<Annotation>>();
        for(Annotation a : list) {
            List<Annotation> annotations = typeToAnnotations.get(a.getGroup());
            if(annotations == null) {
                types.add(a.getGroup());
                annotations = new ArrayList<Annotation>();
                typeToAnnotations.put(a.getGroup(), annotations);
            }
            // Each group's collection stops at max + 1 entries, enough to know it can't fit.
            if(annotations.size() <= max) {
                annotations.add(a);
            }
        }
        GeneralUtilities.sort(types, new Comparator<AnnotationGroup>() {
            public int compare(AnnotationGroup a1, AnnotationGroup a2) {
                int count1 = selected ? a1.count : typeToAnnotations.get(a1).size();
                int count2 = selected ? a2.count : typeToAnnotations.get(a2).size();
                if(count1 != count2) {
                    return count1 - count2;
                }
                return a1.name.compareTo(a2.name);
            }
        });
        list.clear();

        for(AnnotationGroup type : types) {
            List<Annotation> annotations = typeToAnnotations.get(type);
            if(list.size() + annotations.size() > max) {
                break;
            }
            GeneralUtilities.sort(annotations, new Comparator<Annotation>() {
                public int compare(Annotation o1, Annotation o2) {
                    return -(o1.getTotalLength() - o2.getTotalLength());
                }
            });
            list.addAll(annotations);
        }

        ActivityLog.logIfSlow(start, 100, "sort " + list.size());
    }

    public boolean removeAnnotationsOfType(int sequence, String annotationType, boolean checkSelection) {
        // Removes extra-list annotations whose track name equals annotationType (null removes all)
        // by moving the last entry into slot i and revisiting i. After a removal, later survivors
        // get indices counted from startIndex and their selection ids move with them. With
        // checkSelection the first removal opens an edit on the sequences.
        List<Annotation> extracted = getTrimList(sequence, false);
        int startIndex = getAnnotationCount(sequence, false);
        boolean encounteredType = false;
        for(int i = 0, max = extracted.size(); i < max; i++) {
            Annotation annotation = extracted.get(i);
            if(annotationType == null || annotationType.equals(annotation.getTrackName())) {
                if(!encounteredType && checkSelection) {
                    viewer.sequences.beginEdit();
                }
                encounteredType = true;
                viewer.selection.remove(annotation.getId());
                extracted.set(i, extracted.get(max-1));
                extracted.remove(max-1);
                max--;
                removeFromGroup(annotation);
                i--;
            }
            else if(encounteredType) {
                viewer.selection.move(annotation.getId(), startIndex+i);
                annotation.setIndex(startIndex+i);
            }
        }
        return encounteredType;
    }

    public void resetAll() {
        // Clears the extra lists of every sequence, including the alignment level -1.
        for(int i = -1; i < viewer.getSequenceCount(); i++) {
            removeAnnotationsOfType(i, null, false);
        }
    }

    public List<SequenceAnnotation> getAnnotationsOfType(int sequence, String annotationType) {
        List<Annotation> extracted = getTrimList(sequence, false);
        if(extracted.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(int i = 0, max = extracted.size(); i < max; i++) {
            Annotation annotation = extracted.get(i);
            if(annotationType.equals(annotation.getTrackName())) {
                annotations.add(annotation.getSequenceAnnotation());
            }
        }
        return annotations;
    }

    public boolean addAnnotations(int sequence, List<SequenceAnnotation> annotations, String trackName) {
        // New annotations go after existing extras with global indices continuing past core and
        // trims, so 4 core, 2 trims and 1 extra give the next one index 7. Each is counted in its
        // group and forces that group visible.
        if(annotations.isEmpty()) {
            return false;
        }
        int start = getAnnotationCount(sequence, false);
        List<Annotation> list = getTrimList(sequence, true);
        for(SequenceAnnotation a : annotations) {
            Annotation annotation = newAnnotation(a, -1, list.size()+start, sequence, trackName);
            list.add(annotation);
            addToGroup(annotation, true);
        }
        return true;
    }


    public void resetCounts() {
        // Clears totals, shown, unnamed and per-track counts; deleted and hidden counts are reset
        // by evaluateVisibility.
        namedAnnotationCount = 0;
        unnamedAnnotationCount = 0;
        for(AnnotationGroup group : annotationGroups.values()) {
            group.count = 0;
            group.shownCount = 0;
            group.unnamedCount = 0;
            group.qualifierCounts.clear();
        }
    }

    private void removeFromGroup(Annotation annotation) {
        // Only counted annotations are subtracted, and the flag is cleared so a repeat call does
        // nothing. When no group has the type's name the annotation stays counted.
        if(!annotation.isCounted()) {
            return;
        }
        String type = annotation.getType();
        String track = annotation.getTrackName();

        for(AnnotationGroup group : annotationGroups.values()) {
            if(group.name.equals(type)) {
                adjustCount(group, track, -1, annotation.isTrim());
                annotation.setCounted(false);
                return;
            }
        }
    }

    private void addToGroup(Annotation annotation, boolean paackRebuild) {
        // Precondition: not yet counted. Annotations without intervals stay uncounted. The
        // paackRebuild flag forces the group visible. Qualifier names are recorded when the
        // annotation is the group's first counted member or creates the group.
        assert !annotation.isCounted();
        if(annotation.getIntervals().isEmpty()) {
            return;
        }
        annotation.setCounted(true);
        String type = annotation.getType();
        String track = annotation.getTrackName();
        
        for(AnnotationGroup group : annotationGroups.values()) {
            if(group.name.equals(type)) {
                adjustCount(group, track, 1, annotation.isTrim());
                if(paackRebuild) {
                    group.visible = true;
                }
                if(group.count == 1) {
                    addQualifierNames(annotation);
                }
                return;
            }
        }

        addGroup(type, paackRebuild, 1, track);
        addQualifierNames(annotation);
    }

    private void addQualifierNames(Annotation annotation) {
        AnnotationGroup ag = getOrCreateGroup(annotation.getType());
        for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            ag.addQualifier(q.getName());
        }
        if(annotation.isEditingHistory()) {
            ag.addQualifier("Editing History");
        }
    }

    private AnnotationGroup addGroup(String groupName, boolean visible, int startingCount, String track) {
        // Known annotation types supply default visibility, colour, display name, label and
        // placement settings. Other names take a colour embedded after the BED prefix, or a
        // palette colour chosen by hash, where Math.abs(hashCode % 24) lies in 0..23. Reserved
        // names start hidden unless internal types are shown. A positive starting count is
        // credited under the track name and, with visible set, the controls show the group.
        boolean def = true;
        boolean showLabels = true;
        boolean aboveView = false;

        String displayName = SequenceViewerAnnotationType.createNiceAnnotationName(groupName);
        SequenceViewerAnnotationType type = SequenceViewerAnnotationType.forTypeString(groupName);
        Color color;
        if (type != null) {
            def = type.defaultVisible;
            color = type.color;
            displayName = type.niceName;
            showLabels = type.showLabels;
            aboveView = type.showAboveSequence;
        } else {
            Color bedColor = parseBedColor(groupName);
            if (bedColor == null) {
                color = ColorGenerator.getColor(Math.abs(groupName.hashCode() % 24));
            } else {
                color = bedColor;
            }
        }

        if (!ViewOptions.showInternalTypes && reservedGroupNames.contains(groupName)) {
            def = false;
        }

        AnnotationGroup group = new AnnotationGroup(groupName, displayName, color, def, showLabels, aboveView);
        if(startingCount > 0) {
            adjustCount(group, track, startingCount, false);
            if(visible) {
                viewer.controls.annotationControls.showGroup(group);
            }
        }
        annotationGroups.put(group.name, group);
        return group;
    }

    /**
     *
     * @param groupName group name to check for a bed file color
     * @return null if not a bed file annotation
     */
    private static Color parseBedColor(String groupName) {
        // Parses the text after the last occurrence of the prefix, so "Bed annotation 255,0,0"
        // yields pure red; names without the prefix give null.
        if(groupName.contains(bedColorPrefix)) {
            return parseRgb(groupName.substring(groupName.lastIndexOf(bedColorPrefix) + bedColorPrefix.length()));
        }
        return null;
    }

    /**
     *
     * @param rgb should be of the form 255,43,43
     * @return null for invalid value
     */
    static Color parseRgb(String rgb) {
        // Accepts exactly three comma-separated integers in 0..255; a wrong count also trips an
        // assertion. Spaces around a number make parseInt fail, so " 43" gives null, as does any
        // value out of range.
        String[] rgbComponents = rgb.split(",");
        assert rgbComponents.length == 3;
        if(rgbComponents.length != 3) {
            return null;
        }
        try {
            int r = Integer.parseInt(rgbComponents[0]);
            int g = Integer.parseInt(rgbComponents[1]);
            int b = Integer.parseInt(rgbComponents[2]);

            if (r > 255 || r < 0) return null;
            if (g > 255 || g < 0) return null;
            if (b > 255 || b < 0) return null;
            return new Color(r,g,b);
        }
        catch(NumberFormatException e) {
            return null;
        }
    }

    private void rebuildGroups() {
        // Recounts every group from scratch; the trim group is created first and credited with
        // trimCount as unnamed.
        resetCounts();
        trimGroup = getOrCreateGroup("trimmed");
        if(trimCount > 0) {
            trimGroup.addQualifierCount(null, trimCount);
        }

        // Alignment documents also count index -1.
        int startSequence = viewer.isAlignment() ? -1 : 0;
        int endSequence = viewer.getSequenceCount();
        SequenceListSummary summary = viewer.getSummary();
        // With a summary reporting no annotations only the reference is counted, and it must be
        // sequence 0 or this throws.
        if (summary != null && summary.getNumberOfAnnotations() == 0) {
            endSequence = 0;
            if (viewer.referenceSequence.isSet()) {
                endSequence = viewer.referenceSequence.getIndex() + 1;
                if(endSequence != 1) {
                    throw new IllegalStateException("ref index=" + (endSequence-1));
                }
            }
        }
        for(int i = startSequence; i < endSequence; i++) {
            List<Annotation> annotations = getSequenceAnnotationList(i, false);
            for(int j = 0; j < annotations.size(); j++) {
                Annotation annotation = annotations.get(j);
                // Counted flags are cleared first so addToGroup's precondition holds, and no group
                // visibility is forced during the rebuild.
                annotation.setCounted(false);
                addToGroup(annotation, false);
            }
            List<Annotation> extracted = getTrimList(i, false);
            for(int j = 0; j < extracted.size(); j++) {
                Annotation annotation = extracted.get(j);
                annotation.setCounted(false);
                addToGroup(annotation, false);
            }
        }

        for(AnnotationTrack track : getAllTracks()) {
            track.initialize();
        }
    }

    public void layoutEntireDocument() {
        // Runs only when the zoom changed since the last whole-document layout and whole-document
        // mode is on. The layout zoom is the ratio to the base zoom, never below 1: zoom 8 at base
        // 2 gives 4, allowing 2,000 annotations per list; zoom 0.5 gives 1.
        if(viewer.zoomState.zoom == layoutZoom) {
            return;
        }
        if(isAnnotationLayoutEnabled()) {
            return;
        }

        layoutZoom = viewer.zoomState.zoom;
        long start = ActivityLog.start();
        updateLayout(Math.max(1.0d, viewer.zoomState.zoom / viewer.viewport.baseZoom), true, null);
        ActivityLog.logIfSlow(start, 50, "layoutAnnotationsForEntireDocumentIfApplicable");
    }

    // true when annotations are laid out per viewport rather than for the whole document
    private boolean isAnnotationLayoutEnabled() {
        return !viewer.controls.layoutControls.wholeDocumentLayout.get();
    }

    public boolean layoutViewport() {
        return layoutForViewport(false);
    }

    public boolean layoutForViewport(boolean isTranslationAvailableProbably) {
        // Nothing happens during a suspended edit session. Each pass asks the renderer for visible
        // ranges and lays out when they changed; laying out can toggle scrollbars and so change
        // the ranges, hence a second pass is allowed, and a third trips an assertion and stops.
        // Returns whether any pass laid out, clearing the reuse flag in that case.
        if (viewer.editSession.isSuspended())
            return false;
        viewer.viewport.validate();
        int counter = 0;
        while(true) {
            List<RenderRange.RenderRangeSpan> ranges = viewer.renderer.getVisibleRanges(false);
            if(ranges == null || !layoutVisible(ranges, isTranslationAvailableProbably)) {
                break;
            }
            if (counter > 0) {
                ActivityLog.warn("Did an extra iteration in layoutAnnotationsForViewport. This should only happen when scroll bar visibility has changed from the first iteration");
            }
            if(counter > 1) {
                assert false : "This shouldn't happen. If it is it could either be a performance issue or we might be rendering the viewport wrongly";
                return true;
            }
            counter++;
        }
        boolean didLayout = counter > 0;
        if(didLayout && reuseViewportLayout) {
            reuseViewportLayout = false;
        }
        return didLayout;
    }

    public void preventLayoutRecursion() {
        // Makes the next viewport layout keep the current layouts, breaking the cycle in which
        // scrollbar visibility and annotation placement keep reversing each other.
        GeneralUtilities.println("Preventing infinite layout recursion." +
                " This should be a fairly rare situation where annotations near the edge of the viewport determine whether" +
                " scrollbars would show or not and showing scrollbars would cause the annotation to then appear outside the viewport making scrollbars unncessary again", new Object[0]);
        reuseViewportLayout = true;
    }

    /**
     * @return whether the layout was performed
     */
    private boolean layoutVisible(List<RenderRange.RenderRangeSpan> mainPanelVisibleResidues, final boolean isTranslationAvailableProbably) {
        // Skipped in whole-document mode, with no countable groups, or when ranges and zoom match
        // the cached ones.
        if(!isAnnotationLayoutEnabled()) {
            return false;
        }
        if(!hasVisibleGroups()) {
            return false;
        }

        if(mainPanelVisibleResidues.equals(viewportLayoutRanges) && viewer.zoomState.zoom == layoutZoomCache) {
            return false;
        }
        // In non-release builds a layout requested during painting prints a stack trace and shows
        // a diagnostic dialog, at most once per 10 seconds.
        if(isTranslationAvailableProbably && !ReleaseInfo.isRelease() &&
                System.currentTimeMillis() > lastDebugMessageTime + 10000) {
            lastDebugMessageTime = System.currentTimeMillis();
            new RuntimeException().printStackTrace();
            final String message = "Tell Sam: Annotation layout should have already been done earlier (prior to the paint) mainPanelVisibleResidues=" +
                    mainPanelVisibleResidues + " zoom=" + viewer.zoomState.zoom + " layoutAnnotationsDoneForViewport=" + viewportLayoutRanges + " layoutAnnotationsDoneForViewportZoom=" +
                    layoutZoomCache + " reusePreviousAnnotationViewportLayout=" + reuseViewportLayout;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog(message);
                }
            });
        }
        // The cache is updated before the reuse check, so a kept layout still counts as done for
        // these ranges.
        viewportLayoutRanges = mainPanelVisibleResidues;
        layoutZoomCache = viewer.zoomState.zoom;

        if(reuseViewportLayout) {
            return true;
        }
        RenderRange.RenderRangeSpan first = mainPanelVisibleResidues.get(0);
        // Two spans mean the view wraps past the end; the span not starting at 0 is joined to the
        // other shifted by the alignment length, so with length 1000 the spans 950..1000 and 0..30
        // become 950..1030.
        if(mainPanelVisibleResidues.size() != 1) {
            // the visible region wraps around; join the two spans into one
            assert mainPanelVisibleResidues.size() == 2;
            RenderRange.RenderRangeSpan positive = mainPanelVisibleResidues.get(0);
            RenderRange.RenderRangeSpan negative = mainPanelVisibleResidues.get(1);
            if(positive.start == 0) {
                RenderRange.RenderRangeSpan x = positive;
                positive = negative;
                negative = x;
            }
            assert negative.start == 0;

            first = new RenderRange.RenderRangeSpan(positive.start, negative.end + viewer.getAlignmentLength());
        }
        long start = ActivityLog.start();
        // The interval is widened by two at its end; when the whole sequence is shown no interval
        // is passed and every annotation is laid out.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(first.start, first.end + 2);
        if(viewer.zoomState.isShowingAll()) {
            interval = null;
        }
        updateLayout(1.0d, true, interval);
        // When scrollbars changed, returns before repainting so layoutForViewport runs another
        // pass.
        if(viewer.viewport.updateScrollBars(true)) {
            return true;
        }
        viewer.renderer.repaint(true);
        ActivityLog.logIfSlow(start, 50, "layoutAnnotations for view port " + interval);
        
        return true;
    }

    public void hasExcludedRegionReset() {
        // Invalidates both layout caches and lays out everything at zoom 1 without visible-only
        // handling, so the status bar isn't touched.
        layoutZoom = -1;
        layoutZoomCache = -1;
        updateLayout(1.0d, false, null);
    }

    public boolean isVisibleAnnotation(int sequenceIndex, Annotation annotation) {
        AnnotationGroup group = getOrCreateGroup(annotation.getType());
        return isVisibleInGroup(sequenceIndex, group);
    }

    private boolean isVisibleInGroup(int sequence, AnnotationGroup group) {
        // In single-row mode only sequence 0 counts as above-sequence, whatever the group;
        // otherwise the group's flag decides.
        if(viewer.isSingleRowMode()) {
            return sequence == 0;
        }
        return group.isAboveSequence();
    }

    private boolean isTextLocationVisible(Annotation[] annotations) {
        // Text location NONE means no label space. INSIDE needs some labelled annotation whose
        // label doesn't fit inside it; any other location needs only one labelled annotation.
        if(viewer.controls.textControls.textLocationOption.getValue() == AnnotationTextLocation.NONE) {
            return false;
        }
        if(viewer.controls.textControls.textLocationOption.getValue() == AnnotationTextLocation.INSIDE) {
            for(Annotation a : annotations) {
                if(a.hasLabel() && !a.getLabelInfo().isInside()) {
                    return true;
                }
            }
            return false;
        }
        else {
            for(Annotation a : annotations) {
                if(a.hasLabel()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getLayoutGeneration() {
        return layoutGeneration;
    }

    public List<AnnotationTrack.AnnotationColorer> getColorers() {
        return colorers == null ? Collections.<AnnotationTrack.AnnotationColorer>emptyList() : colorers;
    }

    public void setColorers(List<AnnotationTrack.AnnotationColorer> colorers) {
        this.colorers = new ArrayList<AnnotationTrack.AnnotationColorer>(colorers);
    }

    public AnnotationTrackSet getTrackList(int sequence) {
        return trackLists.get(sequence);
    }

    public Iterable<AnnotationTrackSet> getTrackLists() {
        return trackLists;
    }

    public Iterable<AnnotationTrack> getAllTracks() {
        // Collects into a new list on each call, skipping empty slots.
        List<AnnotationTrack> tracks = new ArrayList<AnnotationTrack>();
        for (AnnotationTrackSet annotationTrackSet : getTrackLists()) {
            if(annotationTrackSet != null) {
                tracks.addAll(annotationTrackSet.getTracks());
            }
        }
        return tracks;
    }

    public List<AnnotationTrack> getTracksAt(int sequence) {
        AnnotationTrackSet set = getTrackList(sequence);
        if(set != null) {
            return set.getTracks();
        }
        return Collections.emptyList();
    }

    /**
     *
     * @param id ID of annotation
     * @return null if no tracks are associated with this annotation (or the Annotation does not exist)
     */
    public AnnotationTrack getTrackFor(AnnotationPosition id) {
        // A sequence index of Integer.MIN_VALUE or a track index of -1 means the id has no track.
        if(id.getSequenceIndex() == Integer.MIN_VALUE || id.getTrackIndex() == -1) {
            return null;
        }
        AnnotationTrackSet set = trackLists.get(id.getSequenceIndex());
        if(set != null) {
            return set.findTrack(id);
        }
        return null;
    }

    private void forEachTrack(LayoutContext context) {
        for(AnnotationTrackSet set : trackLists) {
            for(AnnotationTrack track : set.getTracks()) {
                track.applyLayout(context);
            }
        }
    }

    public void updateLayout(double zoom, boolean visibleOnly, SequenceAnnotationInterval viewportInterval) {
        // Rebuilds both layout families for every sequence, first letting tracks apply the same
        // context. Without countable groups both arrays are dropped. Existing arrays are cleared
        // in place and keep their size.
        final LayoutContext context = new LayoutContext(zoom, visibleOnly, viewportInterval);
        forEachTrack(context);
        layoutGeneration++;
        ActivityLog.start();
        this.visibleCount = 0;
        this.hasExcludedRegion = false;
        unplacedLayout = null;
        unplacedSelectedLayout = null;
        if(!hasVisibleGroups()) {
            sequenceLayouts = null;
            selectedSequenceLayouts = null;
            return;
        }
        int activeSequenceCount = viewer.getSequenceCount();
        if(sequenceLayouts != null) {
            Arrays.fill(sequenceLayouts, null);
        }
        if(selectedSequenceLayouts != null) {
            Arrays.fill(selectedSequenceLayouts, null);
        }
        // Only runs when non-trim annotations exist.
        if(namedAnnotationCount > 0 || unnamedAnnotationCount > 0) {
            Interval interval = getAnnotationInterval();
            for(int j = interval.getMin(); j < interval.getMaxExclusive(); j++) {
                if(countAnnotations(j, true, false) == 0) {
                    continue;
                }
                if(!(Boolean)viewer.controls.annotationControls.showAnnotationsOption.getValue()) {
                    continue;
                }
                int sequenceAnnotationCount = countAnnotations(j, true, true);
                int softLimit = context.getMaxAnnotations();
                List<Annotation> selected = new ArrayList<Annotation>();
                List<Annotation> unselected = new ArrayList<Annotation>();
                int grainsLength = viewer.sequences.getDisplayLength(j);
                // All indices are walked, synthetic trims included; every non-deleted annotation
                // first loses its layout index, so only those placed below get one again through
                // createLayout. With a viewport interval, annotations outside it are left out
                // unless currently being edited.
                for(int k = 0; k < sequenceAnnotationCount; k++) {
                    Annotation a = getAnnotationAt(j, k);
                    if(!a.isDeleted()) {
                        a.setLayoutIndex(-1, false);
                        if(!a.isVisible()) {
                            continue;
                        }
                        if(viewportInterval != null && !a.overlaps(viewportInterval, grainsLength, true) && a != viewer.editing.getEditedAnnotation()) {
                            continue;
                        }
                        if(!isVisibleAnnotation(j, a)) {
                            unselected.add(a);
                            continue;
                        }
                        selected.add(a);
                    }
                }
                // The soft limit is 500 × zoom, halved when both families have entries. At zoom 1
                // with 400 above and 300 below, 700 exceeds 500, the status message is set and
                // each family keeps whole groups up to 250.
                sequenceAnnotationCount = selected.size() + unselected.size();
                if(sequenceAnnotationCount > softLimit) {
                    context.updateMessage(sequenceAnnotationCount, j);
                    if(!selected.isEmpty() && !unselected.isEmpty()) {
                        softLimit /= 2;
                    }
                    limitAnnotations(unselected, true, softLimit);
                    limitAnnotations(selected, true, softLimit);
                }
                else {
                    limitAnnotations(unselected, true, Integer.MAX_VALUE);
                    limitAnnotations(selected, true, Integer.MAX_VALUE);
                }
                Annotation[] annotations = selected.toArray(new Annotation[selected.size()]);
                Annotation[] invisibleAnnotations = unselected.toArray(new Annotation[unselected.size()]);
                for(int k = 0; k < invisibleAnnotations.length; k++) {
                    // Excluded regions are looked for only among non-above annotations.
                    hasExcludedRegion = hasExcludedRegion || "Excluded Region".equals(invisibleAnnotations[k].getType());
                }
                this.visibleCount += unselected.size() + selected.size();

                boolean hasTrackAnnotations = false;
                boolean annotationOverlapsSequence = false;
                AnnotationTrackSet trackList = getTrackList(j);
                if(trackList != null) {
                    hasTrackAnnotations = !trackList.getLayouts(true).isEmpty();
                    annotationOverlapsSequence = !trackList.getLayouts(false).isEmpty();
                }

                // Labels may reach outside the lane except in compact mode or where tracks occupy
                // that space; the above family also needs whole-document mode or more than one
                // sequence.
                boolean partiallyVisible = !viewer.displayMode.isCompact() && isTextLocationVisible(invisibleAnnotations) && !annotationOverlapsSequence;
                boolean selectedPartiallyVisible =  !viewer.displayMode.isCompact() && (viewer.controls.layoutControls.wholeDocumentLayout.get() || activeSequenceCount > 1) && isTextLocationVisible(annotations) && !hasTrackAnnotations;

                if(invisibleAnnotations.length > 0) {
                    AnnotationLayout layout = createLayout(j, -1, invisibleAnnotations, partiallyVisible, false);
                    if(j == -1) {
                        unplacedLayout = layout;
                    }
                    else {
                        // The layout arrays are allocated on first use, sized to the current
                        // sequence count.
                        if(sequenceLayouts == null) {
                            sequenceLayouts = new AnnotationLayout[activeSequenceCount];
                        }
                        sequenceLayouts[j] = layout;
                    }
                }
                if(annotations.length > 0) {
                    AnnotationLayout unselectedLayout = createLayout(j, -1, annotations, selectedPartiallyVisible, true);
                    if(j == -1) {
                        unplacedSelectedLayout = unselectedLayout;
                    }
                    else {
                        if(selectedSequenceLayouts == null) {
                            selectedSequenceLayouts = new AnnotationLayout[activeSequenceCount];
                        }
                        selectedSequenceLayouts[j] = unselectedLayout;
                    }
                }
            }
        }
        // Only non-above layouts show excluded regions, and only when one was found anywhere.
        if(sequenceLayouts != null || selectedSequenceLayouts != null) {
            for(int j = 0; j < activeSequenceCount; j++) {
                if(sequenceLayouts != null && sequenceLayouts[j] != null) {
                    sequenceLayouts[j].setShowExcluded(hasExcludedRegion);
                }
                if(selectedSequenceLayouts != null && selectedSequenceLayouts[j] != null) {
                    selectedSequenceLayouts[j].setShowExcluded(false);
                }
            }
        }
        if(unplacedLayout != null) {
            unplacedLayout.setShowExcluded(hasExcludedRegion);
        }
        if(unplacedSelectedLayout != null) {
            unplacedSelectedLayout.setShowExcluded(false);
        }
        // The status message is posted only for visible-only layouts while annotations are shown,
        // and cleared once no longer needed.
        if(visibleOnly) {
            if(context.statusMessage.length() > 0 && (Boolean)viewer.controls.annotationControls.showAnnotationsOption.getValue()) {
                statusShown = true;
                viewer.statusBar.setStatus(context.statusMessage, true);
            }
            else if(statusShown) {
                viewer.statusBar.setStatus("", true);
                statusShown = false;
            }
        }

        // Finally sizes all layouts for the viewport zoom.
        applyZoom(viewer.viewport.zoom, false);
    }

    public AnnotationLayout createLayout(int sequence, int annotation, Annotation[] annotations, boolean partiallyVisible, boolean selectedOnly) {
        // Sorts the array in place and gives each annotation its sorted position as layout index,
        // which getRowFor and findLayoutFor rely on. Stacking is tolerated in stacked mode or on
        // circular sequences.
        Annotation.sort(annotations);
        for(int k = 0; k < annotations.length; k++) {
            annotations[k].setLayoutIndex(k, selectedOnly);
        }
        boolean tolerateStacking = viewer.displayMode.isStacked() || viewer.isCircular(sequence);
        boolean showLabels = (Boolean)viewer.controls.textControls.showLabelsOption.getValue();
        int nucleotideCount = viewer.sequences.getLength(sequence);
        return new AnnotationLayout(sequence, annotation, annotations, tolerateStacking, nucleotideCount, showLabels, viewer.controls.textControls.getLabelSettings(), partiallyVisible, viewer.viewport.getCharWidth(), selectedOnly, false);
    }

    public int translatePosition(int sourceSeq, int pos) {
        int pointInAlignment = viewer.sequences.toAlignmentPosition(sourceSeq, pos, null);
        // Integer.MIN_VALUE means the position has no alignment column and is passed through
        // unchanged.
        if(pointInAlignment == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return viewer.toDisplayPosition(sourceSeq, pos, pointInAlignment);
    }
    private SequenceAnnotationInterval translateInterval(int seq, SequenceAnnotationInterval interval) {
        // Maps a 1-based interval to display positions through 0-based lookups; if either end
        // can't be mapped, the original interval is returned.
        int from = translatePosition(seq, interval.getMinimumIndex()-1);
        int to = translatePosition(seq, interval.getMaximumIndex() - 1);
        if(from == Integer.MIN_VALUE || to == Integer.MIN_VALUE) {
            return interval;
        }
        from++;
        to++;
        boolean fromRestricted = interval.isTruncatedAtMinimumIndex();
        boolean toRestricted = interval.isTruncatedAtMaximumIndex();
        // A between-bases point (min = max + 1) stays a point: ascending mapped ends are swapped
        // and the direction reversed, then the point is placed after 'to' when a gap sits at its
        // left position, else before 'from'.
        if(interval.getMinimumIndex() == interval.getMaximumIndex()+1) {
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            if(to > from) {
                direction = direction.reverse();
                int temp = to;
                to = from;
                from = temp;
            }
            if(viewer.sequences.isGapAt(seq, interval.getMinimumIndex()-1)) {
                return new SequenceAnnotationInterval(to+1, to, direction);
            }
            else {
                return new SequenceAnnotationInterval(from, from-1, direction);
            }
        }
        // A reversed mapping swaps the ends, reverses the direction and swaps the truncation flags
        // with them.
        if(to >= from) {
            return new SequenceAnnotationInterval(from, to, interval.getDirection(),
                    fromRestricted, toRestricted);
        }
        else {
            return new SequenceAnnotationInterval(to, from, interval.getDirection().reverse(),
                    toRestricted, fromRestricted);
        }
    }
    private String describeInterval(SequenceAnnotationInterval interval, boolean html) {
        // 6..5 reads "between 5 and 6", and 6..6 without direction reads "6"; anything else uses
        // the interval's own text, with angle brackets escaped for HTML.
        if(interval.getMinimumIndex() == interval.getMaximumIndex()+1) {
            return "between " + interval.getMaximumIndex() + " and " + interval.getMinimumIndex();
        }
        else if(interval.getMinimumIndex() == interval.getMaximumIndex() && interval.getDirection() == SequenceAnnotationInterval.Direction.none) {
            return "" + interval.getMinimumIndex();
        }
        String s = interval.toString(true, true);
        if(html) {
            s = s.replace("<", "&lt;").replace(">", "&gt;");
        }
        return s;
    }

    private String residuesOf(int seq, SequenceAnnotationInterval interval, int maxRead) {
        return interval.getResidues(viewer.sequences.getCharSequence(seq), maxRead, viewer.isNucleotide()).toString();
    }

    public String getAnnotationTooltip(AnnotationPosition annotationId, int intervalIndex, boolean html, boolean forPopup, boolean includeTranslation) {
        // Builds a tooltip in HTML or plain text. Popups cap residues at 21 characters and long
        // values at 100, and list only intervals near intervalIndex.
        int index = annotationId.getSequenceIndex();
        Annotation annotation = getAnnotationById(annotationId);
        SequenceAnnotation sequenceAnnotation = annotation.getSequenceAnnotation();
        StringBuilder sb = new StringBuilder(html ? "<html>" : "");
        String newLine = html ? "<br>" : "\n";
        String bases = viewer.isNucleotide() ? "Bases" : "Residues";

        // Single-interval editing-history annotations are described as an edit instead of by name
        // and type.
        if (annotation.isEditingHistory() && sequenceAnnotation.getIntervals().size() == 1) {
            String editDescription = describeEdit(annotation, forPopup);

            sb.append(bold("Editing History: ", html)).append(editDescription);
        } else {
            sb.append(bold("Name: ", html)).append(truncateValue(forPopup, sequenceAnnotation.getName())).append(newLine);
            sb.append(bold("Type: ", html)).append(sequenceAnnotation.getType());
        }
        if(viewer.userPreferences.isAdvancedMode()) {
            sb.append(newLine).append(bold("Identifier: ", html)).append(annotationId);
        }

        String creator = null;
        boolean modified = false;
        // "modified by" wins over "created by" whichever order they come in.
        for (SequenceAnnotationQualifier q : sequenceAnnotation.getQualifiers()) {
            if(q.getName().equals("created by") && !modified) {
                creator = "Created by " + q.getValue();
            } else if(q.getName().equals("modified by")) {
                creator = "Modified by " + q.getValue();
                modified = true;
            }
        }
        if (creator != null) {
            sb.append(" (").append(creator).append(")");
        }
        sb.append(newLine);

        List<SequenceAnnotationInterval> intervals = sequenceAnnotation.getIntervals();
        appendLength(sb, html, intervals, newLine, intervalIndex);
        int maxRead = forPopup ? 21 : 10000;
        if(intervalIndex >= 0 && intervalIndex < intervals.size() && intervals.size() > 1) {
            SequenceAnnotationInterval interval = intervals.get(intervalIndex);
            String intervalName = "Interval " + (intervalIndex +1);
            sb.append(bold(intervalName + ": ", html) + describeInterval(interval, html) + newLine);
            String residues = residuesOf(index, interval, maxRead);
            if(residues.length() > 0) {
                sb.append(bold(intervalName + " " + bases + ": ",  html) + residues + newLine);
            }
        }
        sb.append(bold("Interval" + (intervals.size() > 1 ? "s" : "") + ": ", html));
        boolean needComma = false;
        long totalLength = 0;
        StringBuilder translated = new StringBuilder();
        boolean translationDiffers = false;
        // In a popup the window covers two intervals either side of intervalIndex, or the first
        // four when none is given; 10 intervals and index 5 show 3..7 with "..." on both sides.
        // Otherwise every interval is listed.
        int firstVisibleInterval = intervalIndex >= 0 && forPopup ? Math.max(0, intervalIndex - 2) : 0;
        int lastVisibleInterval = intervalIndex >= 0 && forPopup ? Math.min(intervals.size() - 1, intervalIndex + 2) : intervals.size() - 1;
        if (forPopup && intervalIndex < 0) {
            lastVisibleInterval = Math.min(intervals.size() - 1, 3);
        }
        if(firstVisibleInterval > 0) {
            sb.append("...");
            translated.append("....");
        }
        for(int i = firstVisibleInterval; i <= lastVisibleInterval; i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            // Only listed intervals add to totalLength, which gates the automatic translation at
            // below 999,999.
            totalLength += Math.abs(interval.getFrom() - interval.getTo());
            if(needComma) {
                sb.append(", ");
                translated.append(", ");
            }
            needComma = true;
            String desc = describeInterval(interval, html);
            if (i == intervalIndex && intervals.size() > 1) {
                desc = bold(desc, html);
            }
            sb.append(desc);
            SequenceAnnotationInterval translatedInterval = translateInterval(index, interval);
            // Display-position translations are appended in brackets only when at least one
            // differs.
            translationDiffers |= !translatedInterval.equals(interval);
            translated.append(describeInterval(translatedInterval, html));
        }
        if(lastVisibleInterval < intervals.size() - 1) {
            sb.append("...");
            translated.append("...");
        }
        if(translationDiffers) {
            sb.append(" (").append(translated).append(")");
        }

        sb.append(newLine);


        // Residues come from the first interval; exactly two single-residue intervals are joined,
        // and any other multi-interval case gets "...".
        if(intervals.size() > 0 && !annotation.suppressesResidues()) {
            SequenceAnnotationInterval interval = intervals.get(0);
            String residues = residuesOf(index, interval, maxRead);
            if(intervals.size() > 1) {
                if(intervals.size() == 2 && intervals.get(0).getLength() == 1 && intervals.get(1).getLength() == 1) {
                    residues += residuesOf(index, intervals.get(1), maxRead);
                }
                else {
                    residues += "...";
                }
            }
            if(residues.length() > 0 && !annotation.isEditingHistory()) {
                sb.append(bold(bases + ": ", html)).append(residues).append(newLine);
            }
        }

        String translation = null;
        String translationLabel = null;
        if(totalLength < 999999) {
            translation = getTranslation(annotation);
            if(translation != null) {
                translation = truncateValue(forPopup, translation);
                translationLabel = bold("Automatic Translation: ", html) + translation + newLine;
            }
        }

        for(SequenceAnnotationQualifier q : sequenceAnnotation.getQualifiers()) {
            String name = q.getName();
            // Hidden and bookkeeping qualifiers, and the original bases of edits, are left out.
            if((annotation.isEditingHistory() && "Original Bases".equals(name))
                    || name.equals("created by") || name.equals("modified by") || name.equals("annotation group")
                    || name.startsWith(".hidden_")) {
                continue;
            }
            String value = q.getValue();
            if(value == null) {
                value = "";
            }
            value = truncateValue(forPopup, value);
            String suffix = null;
            // An annotated translation equal to the automatic one, or to it with "*" appended,
            // replaces it; otherwise it is relabelled "Annotated Translation" and the automatic
            // one follows. An automatic translation not yet written goes at the end.
            if(name.equalsIgnoreCase("translation") && translationLabel != null) {
                if(!translation.equals(value) && !translation.equals(value +"*")) {
                    suffix = translationLabel;
                    name = "Annotated Translation";
                }
                translationLabel = null;
            }
            if(html) {
                value = HtmlEscaper.escape(value);
            }
            sb.append(bold(name + ": ", html)).append(value).append(newLine);
            if(suffix != null) {
                sb.append(suffix);
            }
        }
        if(translationLabel != null) {
            sb.append(translationLabel);
        }
        sb.append(html ? "</html>" : "");

        String toolTip = sb.toString();
        if(includeTranslation) {
            toolTip = HtmlFormatter.format(toolTip);
        }
        
        return toolTip;
    }


    public String describeEdit(Annotation annotation, boolean forPopup) {
        // Describes an editing-history annotation from its first interval and its "Original Bases"
        // qualifier. Current residues are cut to the sequence bounds and, in popups, to 21, with
        // "..." marking each cut; a between-bases interval yields an empty span.
        SequenceAnnotation sequenceAnnotation = annotation.getSequenceAnnotation();
        int index = annotation.getSequenceIndex();
        SequenceAnnotationInterval interval = sequenceAnnotation.getIntervals().get(0);
        String original = annotation.getQualifierValue("Original Bases");
        if (forPopup && original.length() > 21) {
            original = original.substring(0, 21) + "...";
        }
        SequenceCharSequence gappedSeq = viewer.sequences.getSequence(index);

        int gappedSeqStart = interval.getMinimumIndex() - 1;
        int gappedSeqEnd = interval.getMaximumIndex();

        boolean truncatedAtStart = false;
        boolean truncatedAtEnd = false;

        if(gappedSeqStart < 0) {
            truncatedAtStart = true;
            gappedSeqStart = 0;
        }

        if(gappedSeqEnd > gappedSeq.length()) {
            truncatedAtEnd = true;
            gappedSeqEnd = gappedSeq.length();
        }

        if (forPopup && (gappedSeqEnd > gappedSeqStart + 21)) {
            truncatedAtEnd = true;
            gappedSeqEnd = gappedSeqStart + 21;
        }

        if (gappedSeqStart > gappedSeqEnd) {
            gappedSeqStart = gappedSeqEnd;
        }


        String newSequence = gappedSeq.subSequence(gappedSeqStart, gappedSeqEnd).toString().toUpperCase();

        if (truncatedAtStart) {
            newSequence = "..." + newSequence;
        }

        if (truncatedAtEnd) {
            newSequence += "...";
        }

        String editDescription;
        // Between-bases means the originals were deleted; otherwise non-empty originals mean a
        // replacement, such as "Replaced AC with GTT", and empty ones an insertion.
        if (interval.isBetweenBases()) {
            editDescription = "Deleted " + original;
        } else
            if (original.length() > 0) {
                editDescription = "Replaced " + original + " with " + newSequence;
            } else {
                editDescription = "Inserted " + newSequence;
            }

        return editDescription;
    }

    private void appendLength(StringBuilder sb, boolean html, List<SequenceAnnotationInterval> intervals, String newLine, int intervalIndex) {
        // Sums interval lengths and writes nothing for no intervals or a zero total; several
        // intervals also report the count and, given intervalIndex, that interval's own length.
        if(intervals.size() == 0) {
            return;
        }
        int length = 0;
        for(SequenceAnnotationInterval interval : intervals) {
            length += interval.getLength();
        }
        if(length == 0) {
            return;
        }
        if (intervals.size() > 1) {
            sb.append(bold("Total Length: ", html)).append(length).append(" (over ").append(intervals.size()).append(" intervals)").append(newLine);
             if(intervalIndex >= 0) {
                 sb.append(bold("Interval " + (intervalIndex +1) + " Length: ", html)).append(intervals.get(intervalIndex).getLength()).append(newLine);
            }
        }
        else {
            sb.append(bold("Length: ", html)).append(length).append(newLine);
        }
    }

    private static String truncateValue(boolean forPopup, String value) {
        // Popup values over 100 characters become 97 characters plus "...", exactly 100.
        if(forPopup && value.length() > 100) {
            value = value.substring(0, 97) + "...";
        }
        return value;
    }

    private String bold(String type, boolean html) {
        if(html) {
            return "<b>" + type + "</b>";
        }
        return type;
    }
    public String getTranslation(Annotation annotation) {
        // Translates with the genetic code attached to the annotation, or returns null when there
        // is none or the sequence is empty. Each interval is clamped to the sequence, stripped of
        // gaps and reverse-complemented when left-directed; directionless intervals contribute
        // nothing.
        GeneticCode code = SequenceExtractionUtilities.getGeneticCode(annotation.getSequenceAnnotation());

        if(code == null) {
            return null;
        }
        CharSequence characterSequence = viewer.sequences.getCharSequence(annotation.getSequenceIndex());
        if(characterSequence.length() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        for(SequenceAnnotationInterval interval : intervals) {
            int from = Utils.inRange(interval.getMinimumIndex()-1, 0, characterSequence.length()-1);
            int to = Utils.inRange(interval.getMaximumIndex()-1, 0, characterSequence.length()-1);
            StringBuilder intervalBases = new StringBuilder();
            for(int seq = from; seq <= to; seq++) {
                char c = characterSequence.charAt(seq);
                if(c != '-') {
                    intervalBases.append(c);
                }
            }
            if(interval.getDirection().isDirectedRight()) {
                sb.append(intervalBases);
            }
            else if(interval.getDirection().isDirectedLeft()) {
                sb.append(Utils.reverseComplementWithGaps(intervalBases.toString()));
            }
        }
        // Translation counts as ongoing unless the first interval is truncated at its starting
        // end, which for left-directed intervals is the maximum index.
        boolean ongoingTranslation = false;
        if(intervals.size() > 0) {
            SequenceAnnotationInterval firstInterval = intervals.get(0);
            if(firstInterval.getDirection().isDirectedLeft()) {
                ongoingTranslation = !firstInterval.isTruncatedAtMaximumIndex();
            }
            else {
                ongoingTranslation = !firstInterval.isTruncatedAtMinimumIndex();
            }
        }
        String translationSource = sb.toString();
        int translationIndex = annotation.getTranslationOffset();
        // An offset within 1..length drops that many leading residues, so 2 turns ATGCCC into
        // GCCC.
        if(translationIndex > 0 && translationIndex <= translationSource.length()) {
            translationSource = translationSource.substring(translationIndex);
        }
        return Utils.translateCharSequence(translationSource, code, ongoingTranslation);
    }
    private static boolean isAllGaps2(String insertedResidues) {
        // An empty string also counts as all gaps.
        for(int i = 0; i < insertedResidues.length(); i++) {
            if(insertedResidues.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    public void removeAnnotationsIn(int startSeq, int endSeq, final int index, final String insertedResidues) {
        // Handles insertedResidues placed after 0-based index in each sequence from startSeq to
        // endSeq; annotations shift, or are removed when adjustForInsertion says so.
        final boolean isAllGaps = isAllGaps2(insertedResidues);
        boolean needsRefresh = false;
        boolean layoutRequired = false;
        for(int seq = startSeq; seq <= endSeq; seq++) {
            boolean aroundInsertion = false;
            for(Annotation annotation : getAnnotationList(seq, false)) {
                if(annotation.isDeleted()) {
                    continue;
                }
                layoutRequired = true;
                // An insertion inside an existing edit is absorbed by it, so no new record is
                // made.
                if(annotation.isEditingHistory() && annotation.containsPosition(index) && annotation.containsPosition(index+1)) {
                    //inserting inside editing history
                    aroundInsertion = true;
                }
                if(annotation.adjustForInsertion(index+1, insertedResidues.length(), isAllGaps)) {
                    removeAnnotation(annotation);
                    needsRefresh = true;
                }
            }
            // Leading and trailing gaps of the inserted text are ignored: inserting "--AC-" at
            // index 10 records an insertion over 13..14, while all-gap text leaves first above
            // last and records nothing. The alignment level, sequences beyond the display limit
            // and positions past the end get no record.
            if(seq != -1 && !aroundInsertion && isWithinDisplayLimit(seq) && index <= viewer.sequences.getLength(seq)) {
                int firstBaseIndex = insertedResidues.length();
                int lastBaseIndex = -1;
                for(int j = 0; j < insertedResidues.length(); j++) {
                    if(insertedResidues.charAt(j) != '-') {
                        firstBaseIndex = j;
                        break;
                    }
                }
                for(int j = insertedResidues.length() - 1; j >= 0; j--) {
                    if(insertedResidues.charAt(j) != '-') {
                        lastBaseIndex = j;
                        break;
                    }
                }

                if(firstBaseIndex <= lastBaseIndex) {
                    addEditingHistory(seq, createEditAnnotation(index+1+firstBaseIndex, index+1+lastBaseIndex, ""));
                    needsRefresh = true;
                }
            }
            // Edit records are then merged and pruned, and any change forces a refresh.
            if(seq != -1 && isExcludedRegionAt(seq)) {
                needsRefresh = true;
            }
            final List<AnnotationTrack> tracks = getTracksAt(seq);
            if(!tracks.isEmpty()) {
                AnnotationAction action = new AnnotationAction() {
                    @Override
                    public Annotation apply(Annotation ann) {
                        if(ann.adjustForInsertion(index+1, insertedResidues.length(), isAllGaps)) {
                            removeAnnotation(ann);
                        }
                        return ann;
                    }
                };
                for(AnnotationTrack track : tracks) {
                    if(track.applyAction(action)) {
                        needsRefresh = true;
                    }
                }
            }
        }
        // Structural changes refresh the range at once; mere shifts only queue the layout job.
        if(needsRefresh) {
            refreshRange(startSeq, endSeq);
        }
        else if(layoutRequired) {
            layoutJob.schedule();
        }
    }

    public void insertResidue(int sequence, final int index, final char insertedResidue) {
        // Single-residue counterpart of removeAnnotationsIn; the residue must not be a gap. The
        // record covers the single position index + 1 and carries the residue as its residues.
        assert insertedResidue != '-';
        boolean needsRefresh = false;
        boolean aroundInsertion = false;
        for(Annotation annotation : getAnnotationList(sequence, false)) {
            if(annotation.isDeleted()) {
                continue;
            }
            if(annotation.isEditingHistory() && annotation.containsPosition(index+1)) {
                //inserting inside editing history
                aroundInsertion = true;
            }
            if(annotation.adjustForSingleInsertion(index+1)) {
                removeAnnotation(annotation);
                needsRefresh = true;
            }
        }
        if(isWithinDisplayLimit(sequence) && index <= viewer.sequences.getLength(sequence) && !aroundInsertion) {
            addEditingHistory(sequence, createEditAnnotation(index+1, index+1, "" + insertedResidue));
            needsRefresh = true;
        }
        final List<AnnotationTrack> tracks = getTracksAt(sequence);
        if(!tracks.isEmpty()) {
            AnnotationAction action = new AnnotationAction() {
                // This track action returns the annotation only when it was removed, null
                // otherwise.
                @Override
                public Annotation apply(Annotation a) {
                    if(a.adjustForSingleInsertion(index+1)) {
                        removeAnnotation(a);
                        return a;
                    }
                    return null;
                }
            };
            for(AnnotationTrack track : tracks) {
                if(track.applyAction(action)) {
                    needsRefresh = true;
                }
            }
        }
        if(isExcludedRegionAt(sequence)) {
            needsRefresh = true;
        }
        if(needsRefresh) {
            refreshAll();
        }
    }

    private boolean isExcludedRegionAt(int seq) {
        // Cleans up the sorted edit-history list of seq and returns whether it changed. Records
        // with several intervals or outside the sequence are dropped, as is one overlapping its
        // predecessor; two records separated only by gaps merge into one with joined original
        // residues.
        if(!isWithinDisplayLimit(seq)) {
            return false;
        }
        List<Annotation> list = getEditHistoryList(seq, false);
        if(list.isEmpty()) {
            return false;
        }
        List<SequenceAnnotation> updated = new ArrayList<SequenceAnnotation>();
        SequenceCharSequence seqData = viewer.sequences.getSequence(seq);
        boolean changed = false;
        for(Annotation annotation : list) {
            SequenceAnnotation seqAnnotation = annotation.getSequenceAnnotation();
            if(seqAnnotation.getIntervals().size() != 1) {
                changed = true;
                ActivityLog.debug("cleanup - remove invalid annotation : " + seqAnnotation);
                continue;
            }
            SequenceAnnotationInterval interval = seqAnnotation.getIntervals().get(0);
            if(interval.getMaximumIndex() < 0 || interval.getMinimumIndex() > seqData.length()+1) {
                changed = true;
                ActivityLog.debug("cleanup - remove invalid annotation : " + seqAnnotation);
                continue;
            }
            if(updated.size() > 0) {
                SequenceAnnotation lastAnnotation = updated.get(updated.size() - 1);
                SequenceAnnotationInterval lastInterval = lastAnnotation.getIntervals().get(0);
                if(lastInterval.getMaximumIndex() > interval.getMinimumIndex()-1) {
                    changed = true;
                    ActivityLog.debug("cleanup - remove overlapping annotation : " + seqAnnotation + " which overlaps with " + lastAnnotation);
                    continue;
                }
                else if(seqData.subSequence(lastInterval.getMaximumIndex(), interval.getMinimumIndex()-1).isAllGaps()) {
                    // only gaps between two edits, so merge them into one
                    String original = StringUtilities.join("", Arrays.asList(lastAnnotation.getQualifierValue("Original Bases"), seqAnnotation.getQualifierValue("Original Bases")));
                    SequenceAnnotation merged = createEditAnnotation(lastInterval.getMinimumIndex(), interval.getMaximumIndex(), original);
                    interval = merged.getIntervals().get(0);
                    updated.remove(updated.size()-1);
                    seqAnnotation = merged;
                    changed = true;
                }
            }
            CharSequence gappedSeq = interval.getLength() == 0 ? "" : seqData.subSequence(Math.max(0, interval.getMinimumIndex()-1), Math.min(interval.getMaximumIndex(), seqData.length()));
            CharSequence ungapped = SequenceUtilities.removeGaps(gappedSeq);
            String orig = seqAnnotation.getQualifierValue("Original Bases");

            // A record whose current residues equal its originals, ignoring case, has been undone
            // and is dropped.
            if(CharSequenceUtilities.equalsIgnoreCase(ungapped, orig)) {
                // the edit has been undone, so the annotation is redundant
                ActivityLog.info("remove redundant annotation :" + seqAnnotation);
                changed = true;
                continue;
            }
            // Residues shared with the originals at each end are trimmed off, the edges stepping
            // over gaps. With "A-CG" at 5..8 and originals "ATG", the shared A moves the start
            // past A and the gap to 7, the shared G pulls the end to 7, leaving C recorded over T.
            int redundantRegionLeadingEdge = 0;
            int redundantRegionTrailingEdge = 0;
            // shrink the edit by the residues it shares with the original at either end
            int preLength = commonPrefixLength(ungapped, orig);
            if(preLength > 0) {
                orig = orig.substring(preLength);
                ungapped =  ungapped.subSequence(preLength, ungapped.length());
                while(preLength > 0) {
                    while(redundantRegionLeadingEdge < gappedSeq.length() && gappedSeq.charAt(redundantRegionLeadingEdge) == '-') {
                        redundantRegionLeadingEdge++;
                    }
                    preLength--;
                    redundantRegionLeadingEdge++;
                }
            }

            while(redundantRegionLeadingEdge < gappedSeq.length() && gappedSeq.charAt(redundantRegionLeadingEdge) == '-') {
                redundantRegionLeadingEdge++;
            }

            CharSequence gappedTrailingEdge = gappedSeq.subSequence(redundantRegionLeadingEdge, gappedSeq.length());
            int postLength = commonSuffixLength(ungapped, orig);
            if(postLength > 0) {
                orig = orig.substring(0, orig.length() - postLength);
                while(postLength > 0) {
                    while(gappedTrailingEdge.length()-1+redundantRegionTrailingEdge >= 0 && gappedTrailingEdge.charAt(gappedTrailingEdge.length()-1+redundantRegionTrailingEdge) == '-') {
                        redundantRegionTrailingEdge--;
                    }
                    postLength--;
                    redundantRegionTrailingEdge--;
                }
            }
            while(gappedTrailingEdge.length()-1+redundantRegionTrailingEdge >= 0 && gappedTrailingEdge.charAt(gappedTrailingEdge.length()-1+redundantRegionTrailingEdge) == '-') {
                redundantRegionTrailingEdge--;
            }
            // A record shrunk to a between-bases point is moved just past the leading gaps, or
            // back to the trailing-gap start, so it stays beside residues.
            if(interval.getMinimumIndex() + redundantRegionLeadingEdge == interval.getMaximumIndex() + redundantRegionTrailingEdge + 1) {
                if(interval.getMinimumIndex() + redundantRegionLeadingEdge <= seqData.getLeadingGapsLength()) {
                    int delta = seqData.getLeadingGapsLength() - (interval.getMinimumIndex() + redundantRegionLeadingEdge) + 1;
                    redundantRegionLeadingEdge += delta;
                    redundantRegionTrailingEdge += delta;
                }
                if(interval.getMinimumIndex() + redundantRegionLeadingEdge > seqData.getTrailingGapsStartIndex()+1) {
                    int delta = interval.getMinimumIndex() + redundantRegionLeadingEdge - (seqData.getTrailingGapsStartIndex()+1);
                    redundantRegionLeadingEdge -= delta;
                    redundantRegionTrailingEdge -= delta;
                }
            }

            if(redundantRegionLeadingEdge != 0 || redundantRegionTrailingEdge != 0) {
                seqAnnotation = createEditAnnotation(interval.getMinimumIndex() + redundantRegionLeadingEdge, interval.getMaximumIndex() + redundantRegionTrailingEdge, orig);
                changed = true;
            }
            updated.add(seqAnnotation);
        }
        // On any change every old record is removed and the survivors are added afresh, which also
        // rebuilds their group counts.
        if(changed) {
            for(Annotation annotation : list) {
                removeAnnotation(annotation);
            }
            addAnnotationList(seq, updated, false, false);
        }            
        return changed;
    }

    public void removeAnnotation(Annotation annotation) {
        // The annotation stays in its list, marked deleted, until compaction. Track annotations
        // flag their track modified; group counts drop only for annotations outside tracks and
        // trims. Removing a trim also rewrites the sequence's trim lengths.
        if(annotation.isTrackAnnotation()) {
            AnnotationTrack track = getTrackFor(annotation.getId());
            assert track != null;
            if(track != null) {
                track.markModified();
            }
        }
        if(!annotation.isTrackAnnotation() && !annotation.isTrim()) {
            removeFromGroup(annotation);
        }

        viewer.selection.deselect(annotation);
        annotation.markDeleted();
        if(annotation.isTrim()) {
            updateTrimState(annotation);
        }
    }

    private int commonPrefixLength(CharSequence a, CharSequence b) {
        // Case-insensitive; commonSuffixLength reuses it on reversed text.
        return CharSequenceUtilities.commonPrefixLength(CharSequenceUtilities.asLowerCase(a), CharSequenceUtilities.asLowerCase(b));
    }

    private int commonSuffixLength(CharSequence a, CharSequence b) {
        return commonPrefixLength(CharSequenceUtilities.reverse(a), CharSequenceUtilities.reverse(b));
    }


    public static SequenceAnnotation createEditAnnotation(int from, int to, String insertedResidues) {
        // Types by shape: from = to + 1 is a deletion point, otherwise non-empty residues make a
        // replacement and empty ones an insertion. Name and "Original Bases" both hold the
        // upper-cased residues, so (11, 10, "ac") gives a deletion recording "AC".
        insertedResidues = insertedResidues.toUpperCase();
        String type;
        if(from == to+1) {
            type = "Editing History Deletion";
        }
        else if(insertedResidues.length() > 0) {
            type = "Editing History Replacement";
        }
        else {
            type = "Editing History Insertion";
        }
        SequenceAnnotation seqAnnotation = new SequenceAnnotation(insertedResidues, type);
        seqAnnotation.addInterval(new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.none));
        seqAnnotation.addQualifier("Original Bases", insertedResidues.toUpperCase());
        return seqAnnotation;
    }

    public void deleteResidues(int startSeq, int endSeq, final int from, final int to, SequenceCharSequence[] deletedResidues) {
        // Handles removal of 0-based columns from..to in sequences startSeq..endSeq;
        // deletedResidues[seq − startSeq] holds what left each sequence, and sequences that lost
        // nothing are skipped. The deleted span may not end after to.
        boolean needsRefresh = false;
        boolean layoutRequired = false;
        for(int seq = startSeq; seq <= endSeq; seq++) {
            SequenceCharSequence charSequence = deletedResidues[seq-startSeq];
            if(charSequence.length() == 0) {
                continue;
            }
            final int toSequence = from + charSequence.length() - 1;
            if(toSequence > to) {
                throw new IllegalArgumentException("Deleted characters " + from + " -> " + to + " inclusive but deletedResidues has length " + charSequence.length() + "which means allSequenceTo should have been at least " + toSequence);
            }
            final boolean isAllGaps = charSequence.isAllGaps();

            List<Annotation> editingAnnotationsTouching = new ArrayList<Annotation>();


            for(Annotation annotation : getAnnotationList(seq, false)) {
                if(annotation.isDeleted()) {
                    continue;
                }
                layoutRequired = true;
                boolean deleteAnnotation = true;
                // Records overlapping the deleted span, or between-bases records touching it, are
                // set aside to merge into one new record instead of being adjusted.
                if(seq != -1 && annotation.isEditingHistory()) {
                    int annotationStart = annotation.getFrom() - 1;
                    int annotationEnd = annotation.getTo() - 1;

                    boolean touchedAndDoesNotOverlap = annotationStart-1 == annotationEnd && (annotationStart == from || annotationEnd == toSequence);
                    if((annotationStart <= toSequence && annotationEnd >= from) || touchedAndDoesNotOverlap) {
                        // edits that overlap or abut the deletion are merged into a new edit below
                        editingAnnotationsTouching.add(annotation);
                        deleteAnnotation = false;
                    }
                }

                if(deleteAnnotation && annotation.adjustForDeletion(from + 1, toSequence + 1, isAllGaps)) {
                    viewer.editSession.markChanged(seq);
                    // Other annotations shrink or are removed; an editing-history annotation
                    // removed with intervals left throws.
                    if(annotation.isEditingHistory() && annotation.getIntervals().size() > 0) {
                        throw new IllegalStateException("this should not happen for annotation " + annotation);
                    }
                    assert !annotation.isEditingHistory();
                    removeAnnotation(annotation);
                    needsRefresh = true;
                }
            }

            if(seq != -1 && isWithinDisplayLimit(seq)) {
                // Leading and trailing gaps of the deleted text are excluded; all-gap text leaves
                // an empty span.
                int deleteStart = from + charSequence.getLeadingGapsLength();
                int deleteEnd = toSequence - charSequence.getTrailingGapsLength();
                if(charSequence.isAllGaps()) {
                    deleteEnd = from - 1;
                }

                // The new record starts as a between-bases point at from + 1 and widens over
                // touching records, its end pulled left by the deleted length.
                int herringStart = from + 1;
                int herringEnd = herringStart-1;
                GeneralUtilities.sort(editingAnnotationsTouching, Annotation.BY_POSITION);
                if(editingAnnotationsTouching.size() > 0) {
                    for(Annotation touching : editingAnnotationsTouching) {
                        removeEditHistory(touching);
                    }
                    herringStart = Math.min(editingAnnotationsTouching.get(0).getFrom(), herringStart);
                    herringEnd = Math.max(editingAnnotationsTouching.get(editingAnnotationsTouching.size()-1).getTo() - charSequence.length(), herringEnd);
                }

                // Deleting "AC" at from 10 with no touching records copies both residues and
                // creates (11, 10, "AC"), a deletion between 10 and 11; a touching record
                // contributes its own originals in place of its span.
                StringBuilder insertedResidueBuilder = new StringBuilder();
                Iterator<Annotation> it = editingAnnotationsTouching.iterator();
                Annotation nextDeletedAnnotation = it.hasNext() ? it.next() : null;
                // collect the original residues: deleted residues plus those recorded by the touching edits
                for(int pos = deleteStart; pos <= deleteEnd || nextDeletedAnnotation != null; pos++) {
                    int nextDeletedAnnotationStart = nextDeletedAnnotation != null ? nextDeletedAnnotation.getFrom()-1 : deleteEnd+1;
                    if(nextDeletedAnnotationStart > pos) {
                        insertedResidueBuilder.append(SequenceUtilities.removeGaps(charSequence.subSequence(pos-from, nextDeletedAnnotationStart-from)));
                        pos = nextDeletedAnnotationStart;
                    }
                    else {
                        insertedResidueBuilder.append(nextDeletedAnnotation.getQualifierValue("Original Bases"));
                        pos = nextDeletedAnnotation.getTo()-1;
                        nextDeletedAnnotation = it.hasNext() ? it.next() : null;
                    }
                }
                // Touching records are removed only after their originals were read.
                if(editingAnnotationsTouching.size() > 0) {
                    for(Annotation deletedAnnotation : editingAnnotationsTouching) {
                        removeAnnotation(deletedAnnotation);
                        needsRefresh = true;
                    }
                }

                if(insertedResidueBuilder.length() > 0 || herringStart <= herringEnd) {
                    addEditingHistory(seq, createEditAnnotation(herringStart, herringEnd, insertedResidueBuilder.toString()));
                    needsRefresh = true;
                }

                if(isExcludedRegionAt(seq)) {
                    needsRefresh = true;
                }

                final List<AnnotationTrack> tracks = getTracksAt(seq);
                if(!tracks.isEmpty()) {
                    AnnotationAction action = new AnnotationAction() {
                        @Override
                        public Annotation apply(Annotation a) {
                            if(a.adjustForDeletion(from + 1, toSequence + 1, isAllGaps)) {
                                removeAnnotation(a);
                            }
                            return a;
                        }
                    };
                    for(AnnotationTrack track : tracks) {
                        if(track.applyAction(action)) {
                            needsRefresh = true;
                        }
                    }
                }
            }
        }
        if(needsRefresh) {
            refreshRange(startSeq, endSeq);
        }
        else if(layoutRequired) {
            layoutJob.schedule();
        }
    }


    private void resetEditHistoryRange(int startSequence, int endSequence) {
        // Compacts each sequence in the inclusive range: tracks compact themselves, and a core
        // list with deleted entries is replaced by a compacted copy written back to the slot it
        // came from, after which extra-list indices are renumbered.
        for(int i = startSequence; i <= endSequence; i++) {
            AnnotationTrackSet set = getTrackList(i);
            if(set != null) {
                for(AnnotationTrack track : set.getTracks()) {
                    track.compact();
                }
            }

            //remove annotations which have been deleted
            List<Annotation> annotations = compactList(getSequenceAnnotationList(i, false));
            if(annotations != null) {
                if(i == singleSequenceIndex) {
                    singleSequenceAnnotations = annotations;
                }
                else if(i == -1) {
                    alignmentAnnotations = annotations;

                }
                else {
                    perSequenceAnnotations[i] = annotations;
                }
                updateTrackIndices(i);
            }
        }
    }
    public List<Annotation> compactList(List<Annotation> annotations) {
        // Returns null when nothing is deleted, so callers keep the list they have. Otherwise
        // survivors get consecutive indices and their selection ids move with them, while deleted
        // ones leave the selection.
        int removedAnnotations = 0;
        for(Annotation anno : annotations) {
            if(anno.isDeleted()) {
                removedAnnotations++;
            }
        }
        if(removedAnnotations == 0) {
            return null;
        }
        List<Annotation> updatedList = new ArrayList<Annotation>(annotations.size()-removedAnnotations);
        for(Annotation anno : annotations) {
            if(anno.isDeleted()) {
                viewer.selection.remove(anno.getId());
            }
            else {
                viewer.selection.move(anno.getId(), updatedList.size());
                anno.setIndex(updatedList.size());
                updatedList.add(anno);
            }
        }
        return updatedList;
    }

    private void updateTrackIndices(int sequence) {
        // Renumbers extras to follow core annotations and synthetic trims.
        List<Annotation> annotations = getTrimList(sequence, false);
        int startIndex = getAnnotationCount(sequence, false);
        for(int i = 0; i < annotations.size(); i++) {
            annotations.get(i).setIndex(startIndex+i);
        }
    }

    public void refreshAll() {
        // Refreshes -1 through the last sequence unless refresh is suspended; for an alignment
        // whose summary reports no annotations, only -1 and, with a reference set, sequence 0.
        if(viewer.isRefreshSuspended()) {
            return;
        }
        int startSequence = -1;
        int endSequence = viewer.getSequenceCount();
        SequenceListSummary summary = viewer.getSummary();
        if (summary != null && summary.getNumberOfAnnotations() == 0 && viewer.isAlignment()) {
            endSequence = viewer.referenceSequence.isSet() ? 1 : 0;
        }
        refreshRange(startSequence, endSequence-1);
    }

    private boolean isLayoutIdle() {
        // True only when both zoom caches were invalidated, as refreshRange does;
        // createTrimAnnotation then doesn't consult layouts.
        return layoutZoomCache == -1 && layoutZoom == -1;
    }

    /**
     * @param endSequence inclusive
     */
    public void refreshRange(int startSequence, int endSequence) {
        // Order matters: caches are invalidated so the next layouts run, deleted entries are
        // compacted before anything reads indices, the layout job is queued, then visibility,
        // edit-history indexes, the panel and the viewport layout are redone before repainting.
        layoutZoom = -1;
        layoutZoomCache = -1;
        resetEditHistoryRange(startSequence, endSequence);
        layoutJob.schedule();
        evaluateVisibility();
        resetEditHistory(startSequence, endSequence);
        viewer.annotationPanel.refresh();
        layoutViewport();
        viewer.renderer.repaint(true);
    }

    public void cancelLayout() {
        // Re-queues the layout job.
        layoutJob.schedule();
    }

    public void resumeLayout() {
        // Runs pending layout work at once; must not overlap a running background task.
        assert !viewer.backgroundTasks.isRunning();
        layoutJob.flush();
    }

    public Annotation replaceAnnotation(AnnotationPosition id, SequenceAnnotation annotation) {
        // Track annotations are replaced by their track. A core replacement keeps its index and
        // moves the group count; generated annotations can't be replaced.
        Annotation annotationObject;
        int index = id.getSequenceIndex();
        if (id.getTrackIndex() >= 0) {
            annotationObject = viewer.annotations.getTrackFor(id).replaceAnnotation(id, annotation);
            annotationObject.updateResidues(viewer.sequences.getCharSequence(index), index >= 0);
            viewer.editSession.markTrackChanged(id.getSequenceIndex());
        }
        else {
            viewer.editSession.markSequenceChanged(id.getSequenceIndex());
            int annotationIndex = id.getAnnotationIndex();
            Annotation existing = getAnnotationById(id);
            if(existing.isGenerated()) {
                throw new IllegalStateException();
            }
            // Replacing a trim clears both trims from the sequence: the other trim, if present,
            // becomes a stored annotation, a leading one placed before the replacement and a
            // trailing one after, so stored order follows the former trim order.
            if(existing.isTrim()) {
                ImmutableSequence original = viewer.sequences.getImmutableSequence(index);
                ImmutableSequence trimmed = original.withTrimLengths(0, 0);
                if(existing.isTrailing() && original.getLeadingTrimLength() > 0) {
                    createAnnotation(index, createTrimAnnotation(index, existing.getIndex()-1, original, true).getSequenceAnnotation(), false);
                }
                annotationObject = createAnnotation(index, annotation, false);
                if(existing.isLeading() && original.getTrailingTrimLength() > 0) {
                    createAnnotation(index, createTrimAnnotation(index, existing.getIndex() + 1, original, false).getSequenceAnnotation(), false);
                }
                viewer.sequences.setSequence(index, trimmed);
                refreshRange(index, index);
                return annotationObject;
            }
            List<Annotation> annotations = getAnnotationList(index, false);
            removeFromGroup(existing);
            annotationObject = newAnnotation(annotation, id.getTrackIndex(), annotationIndex, index, null);
            annotationObject.updateResidues(viewer.sequences.getCharSequence(index), index >= 0);
            annotations.set(annotationIndex, annotationObject);
            addToGroup(annotationObject, true);
        }
        repaintSequence(index);
        refreshRange(index, index);

        return annotationObject;
    }

    public void remapAnnotations(int seq, boolean reverse) {
        // Rewrites core and track annotations through an AnnotationRemapper built from the
        // sequence length and direction; empty sequences are skipped and a refresh follows only
        // when something changed.
        int alignedLength = viewer.sequences.getLength(seq);
        if(alignedLength == 0) {
            return;
        }
        boolean updated = false;
        List<Annotation> listContainingAnnotations = getAnnotationList(seq, false);
        AnnotationAction action = new AnnotationRemapper(alignedLength, reverse);


        for(int i = 0, max = listContainingAnnotations.size(); i < max; i++) {
            Annotation updatedAnnotation = action.apply(listContainingAnnotations.get(i));
            if(updatedAnnotation != null) {
                listContainingAnnotations.set(i, updatedAnnotation);
                updated = true;
            }
        }

        AnnotationTrackSet set = viewer.annotations.getTrackList(seq);
        if(set != null) {
            for(AnnotationTrack track : set.getTracks()) {
                if(track.applyAction(action)) {
                    updated = true;
                }
            }
        }

        if(updated) {
            repaintSequence(seq);
            refreshRange(seq, seq);
        }
    }
    private void clearSelection() {
        // Clears the selection only when the selected annotation belongs to a track.
        Annotation selection = viewer.selection.getSelectedAnnotation();
        if(selection != null && selection.getTrackName() != null) {
            viewer.selection.clear();
        }
    }

    public Annotation createAnnotation(int index, SequenceAnnotation annotation, boolean removeExistingAnnotations) {
        // With discarding off the single annotation is always stored, so get(0) exists.
        List<SequenceAnnotation> list = Collections.singletonList(annotation);
        return addAnnotationList(index, list, removeExistingAnnotations, false).get(0);
    }

    public List<Annotation> addAnnotationList(int index, List<SequenceAnnotation> annotations, boolean removeExistingAnnotations, boolean discardNullSequenceAnnotations) {
        // Each annotation takes the next index of the core list and gets residues from the current
        // sequence; when discarding is asked for, those lying wholly in leading or trailing gaps
        // are skipped. Groups are counted after all are stored, and the removeExistingAnnotations
        // flag forces their groups visible and turns the show-annotations option on.
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<Annotation> addedAnnotations = new ArrayList<Annotation>();
        clearSelection();

        for (SequenceAnnotation a : annotations) {
            List<Annotation> sequenceAnnotationList = getSequenceAnnotationList(index, true);
            Annotation annotation = newAnnotation(a, -1, sequenceAnnotationList.size(), index, null);
            CharSequence sequence = viewer.sequences.getCharSequence(index);
            annotation.updateResidues(sequence, index >= 0);
            if(discardNullSequenceAnnotations && index != -1 && !fitsSequence(annotation, (SequenceCharSequence)sequence)) {
                continue;
            }
            sequenceAnnotationList.add(annotation);
            addedAnnotations.add(annotation);
        }
        for (Annotation addedAnnotation : addedAnnotations) {
            addToGroup(addedAnnotation, removeExistingAnnotations);                    
        }

        updateTrackIndices(index);
        if(removeExistingAnnotations && !(Boolean)viewer.controls.annotationControls.showAnnotationsOption.getValue()) {
            viewer.controls.annotationControls.showAnnotationsOption.setValue(true);
        }
        repaintSequence(index);

        return addedAnnotations;
    }


    private boolean fitsSequence(Annotation annotation, SequenceCharSequence charSequence) {
        // True when the span reaches past the leading gaps and starts no later than the
        // trailing-gap start: with 5 leading gaps, 3..5 doesn't fit and 3..6 does.
        int startSequence = Math.min(annotation.getTo(), annotation.getFrom());
        int endSequence = Math.max(annotation.getTo(), annotation.getFrom());
        return endSequence > charSequence.getLeadingGapsLength() && startSequence <= charSequence.getTrailingGapsStartIndex();
    }

    public void repaintSequence(int sequence) {
        viewer.trackPanel.invalidateSequences(sequence, sequence);
    }

    public void deleteAnnotation(Annotation annotation) {
        // Clears a track selection, marks the annotation deleted and refreshes every sequence.
        clearSelection();
        int index = annotation.getSequenceIndex();
        removeAnnotation(annotation);
        repaintSequence(index);
        refreshAll();
    }

    private void updateTrimState(Annotation trimAnnotation) {
        // Clears only the side the trim annotation covers; removing the leading trim keeps the
        // trailing length.
        int seq = trimAnnotation.getSequenceIndex();
        ImmutableSequence gseq = viewer.sequences.getImmutableSequence(seq);
        ImmutableSequence newGseq = gseq.withTrimLengths(trimAnnotation.isLeading() ? 0 : gseq.getLeadingTrimLength(), trimAnnotation.isTrailing() ? 0 : gseq.getTrailingTrimLength());
        viewer.sequences.setSequence(seq, newGseq);
    }

    public List<Integer> removeAnnotationsNamed(final String regionName, int sequenceIndex) {
        // Removes annotations whose label equals regionName on one sequence.
        return removeMatching(false, new AnnotationFilter() {
            public boolean matches(Annotation annotation) {
                return regionName.equals(annotation.getLabel());
            }
        }, sequenceIndex);
    }

    public List<Integer> removeAnnotationsOfGroup(final String groupName, final String regionName, int selectedSequenceIndex, final boolean withinCurrentView) {
        // Removes annotations of the group, optionally only those with the given name or with an
        // interval in the current selection; for the trimmed group synthetic trims are scanned as
        // well.
        return removeMatching("trimmed".equalsIgnoreCase(groupName), new AnnotationFilter() {
            public boolean matches(Annotation annotation) {
                return groupName.equals(annotation.getType()) && (regionName == null || regionName.equals(annotation.getName())) &&
                        (!withinCurrentView || isInSelection(annotation));
            }
        }, selectedSequenceIndex);
    }

    public List<Integer> getAnnotationsByTrack(final String groupName, final String trackName) {
        // Passes the filter to removeMatching, so annotations of groupName in the track named
        // trackName are removed from every sequence (-2), and the changed sequence indices are
        // returned.
        return removeMatching("trimmed".equalsIgnoreCase(groupName), new AnnotationFilter() {
            public boolean matches(Annotation annotation) {
                AnnotationTrack track = viewer.annotations.getTrackFor(annotation.getId());
                if(track == null) {
                    return false;
                }
                return groupName.equals(annotation.getType()) && trackName.equals(track.getTrack().getName());
            }
        }, -2);
    }

    private boolean isInSelection(Annotation annotation) {
        // True when any interval, converted to 0-based columns, is selected.
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(viewer.selection.isSelected(annotation.getSequenceIndex(), interval.getMinimumIndex()-1, interval.getMaximumIndex()-1)) {
                return true;
            }
        }
        return false;
    }

    private List<Integer> removeMatching(boolean checkSelection, final AnnotationFilter filter, final int selectedSequenceIndex) {
        // Marks matches deleted in alignment, core and track annotations of selectedSequenceIndex,
        // or of every sequence for -2. With checkSelection and trims present, synthetic trims are
        // scanned in a cancellable background task, where removal rewrites sequence trims. A track
        // left with only deleted annotations is removed from its set. Changed sequences are
        // repainted, possibly more than once, then everything refreshes.
        final List<Integer> changedSequences = new LinkedList<Integer>();
        int i = 0;
        clearSelection();
        if(alignmentAnnotations != null && removeMatchingIn(filter, alignmentAnnotations)) {
            changedSequences.add(-1);
        }

        
        if(perSequenceAnnotations != null) {
            for (List<Annotation> annotations : perSequenceAnnotations) {
                if(selectedSequenceIndex == -2 || i == selectedSequenceIndex) {
                    if(removeMatchingIn(filter, annotations)) {
                        changedSequences.add(i);
                    }
                }
                i++;
            }
        }
        if(singleSequenceAnnotations != null && (selectedSequenceIndex == -2 || selectedSequenceIndex == singleSequenceIndex) && removeMatchingIn(filter, singleSequenceAnnotations)) {
            changedSequences.add(singleSequenceIndex);
        }

        if(checkSelection && trimCount > 0) {
            viewer.backgroundTasks.execute("Deleting annotations", viewer.editSession.getComponent(), new BackgroundTask<Object>() {
                public Object run(ProgressListener listener) {
                    int sequenceCount = viewer.getSequenceCount();
                    for(int j = 0; j < sequenceCount; j++) {
                        if(listener.setProgress(j, sequenceCount)) {
                            viewer.editSession.cancel();
                            return null;
                        }
                        if(j == selectedSequenceIndex || selectedSequenceIndex == -2) {
                            List<Annotation> trimGroupAnnotations = getTrimGroupAnnotations(j);
                            if(!trimGroupAnnotations.isEmpty() && removeMatchingIn(filter, trimGroupAnnotations)) {
                                changedSequences.add(j);
                            }
                        }
                    }
                    return null;
                }
            });
        }
        for(AnnotationTrack track : getAllTracks()) {
            if(!track.hasAnnotations()) {
                continue;
            }
            if(track.getSequenceIndex() == selectedSequenceIndex || selectedSequenceIndex == -2) {
                List<Annotation> annotations = track.getAnnotations();
                if(removeMatchingIn(filter, annotations)) {
                    changedSequences.add(track.getSequenceIndex());
                    boolean allDeleted = true;
                    for (Annotation annotation : annotations) {
                        if(!annotation.isDeleted()) {
                            allDeleted = false;
                        }
                    }
                    if (allDeleted) {
                        getTrackList(track.getSequenceIndex()).removeTrack(track, viewer);
                    }
                }
            }
        }
        for (Integer integer : changedSequences) {
            repaintSequence(integer);
        }
        refreshAll();
        return changedSequences;
    }

    public List<Integer> applyAction(AnnotationAction action, int selectedSequenceIndex) {
        // Same scope rules as removeMatching, but replaces annotations with the action's results;
        // track changes are gathered in a set so each sequence is added once.
        List<Integer> changedSequences = new LinkedList<Integer>();
        int i = 0;

        clearSelection();
        if(alignmentAnnotations != null && applyToList(action, alignmentAnnotations)) {
            changedSequences.add(-1);
        }


        if(perSequenceAnnotations != null) {
            for (List<Annotation> annotations : perSequenceAnnotations) {
                if(selectedSequenceIndex == -2 || i == selectedSequenceIndex) {
                    if(applyToList(action, annotations)) {
                        changedSequences.add(i);
                    }
                }
                i++;
            }
        }
        if(singleSequenceAnnotations != null && (selectedSequenceIndex == -2 || selectedSequenceIndex == singleSequenceIndex) && applyToList(action, singleSequenceAnnotations)) {
            changedSequences.add(singleSequenceIndex);
        }


        Set<Integer> seqTrackUpdates = new HashSet<Integer>();
        for(AnnotationTrack track : getAllTracks()) {
            if(!track.hasAnnotations()) {
                continue;
            }
            if((selectedSequenceIndex == -2 || track.getSequenceIndex() == selectedSequenceIndex) && track.applyAction(action)) {
                seqTrackUpdates.add(track.getSequenceIndex());
            }
        }

        for (Integer c : seqTrackUpdates) {
            changedSequences.add(c);
        }

        for (Integer integer : changedSequences) {
            repaintSequence(integer);
        }
        refreshAll();
        return changedSequences;
    }
    private boolean applyToList(AnnotationAction action, List<Annotation> annotations) {
        // A non-null result replaces the annotation in place and moves the group count from the
        // old object to the new one.
        boolean updated = false;
        if(annotations != null) {
            for(int i = 0; i < annotations.size(); i++) {
                Annotation a = annotations.get(i);
                if(!a.isDeleted()) {
                    Annotation updatedAnnotation = action.apply(a);
                    if(updatedAnnotation != null) {
                        removeFromGroup(a);
                        annotations.set(i, updatedAnnotation);
                        addToGroup(updatedAnnotation, true);
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }

    private boolean removeMatchingIn(AnnotationFilter filter, List<Annotation> annotations) {
        // Marks matching, not-yet-deleted annotations deleted and leaves the lists uncompacted.
        boolean updated = false;
        if(annotations != null) {
            for (Annotation a : annotations) {
                if (!a.isDeleted() && filter.matches(a)) {
                    removeAnnotation(a);
                    updated = true;
                }
            }
        }
        return updated;
    }
    
    public boolean isBusy() {
        // True while the last recalculateLayouts found extracted-region annotations.
        return pendingLayoutCount > 0;
    }

    public boolean hasEditHistory(int index) {
        // True when computeTrim stored extracted-region annotations for the sequence; negative
        // indices give false.
        if(index < 0) {
            return false;
        }
        return !getHighlightList(index, false).isEmpty();
    }

    public int countAnnotationsAt(int seq, int x, int ccolumnpx) {
        // Maps alignment column ccolumnpx through an extracted-region annotation of seq. If
        // residue x lies inside one, the offset from the alignment column of its start goes
        // through mapColumn; otherwise one reaching into the leading gaps left of x, or into the
        // trailing gaps at x, is used the same way. With none, the column is returned unchanged.
        if(seq < 0){
            return ccolumnpx;
        }
        List<Annotation> list = getHighlightList(seq, false);
        if(list.isEmpty()) {
            return ccolumnpx;
        }
        for(Annotation a : list) {
            if(a.isDeleted()) {
                continue;
            }
            if(a.containsPosition(x + 1)) {
                int annotStartPos = a.getIntervals().get(0).getFrom()-1;
                assert annotStartPos >= 0;
                if(annotStartPos < 0) {
                    annotStartPos = 0;
                }
                assert annotStartPos <= x : "annotationStart=" + annotStartPos + " residueIndex=" + x;
                int from = viewer.sequences.toAlignmentPosition(seq, annotStartPos, null);
                assert from >= 0;
                return a.mapColumn(ccolumnpx-from);
            }
        }
        for(Annotation a : list) {
            if(a.isDeleted()) {
                continue;
            }
            if(a.getIntervals().size() != 1) {
                continue;
            }        
            SequenceAnnotationInterval interval = a.getIntervals().get(0);
            boolean isOverhang = false;
            SequenceCharSequence seqData = viewer.sequences.getSequence(seq);
            if(x < interval.getMinimumIndex()-1 && interval.getMinimumIndex()-1 <= seqData.getLeadingGapsLength()) {
                isOverhang = true;
            }
            else if(x >= seqData.getTrailingGapsStartIndex() && interval.getMaximumIndex() >= seqData.getTrailingGapsStartIndex()) {
                isOverhang = true;
            }
            if(isOverhang) {
                int annotStartPos = a.getIntervals().get(0).getFrom()-1;
                assert annotStartPos >= 0;
                int from = viewer.sequences.toAlignmentPosition(seq, annotStartPos, null);
                if(from == Integer.MIN_VALUE) {
                    return ccolumnpx;
                }
                return a.mapColumn(ccolumnpx - from);
            }
        }
        return ccolumnpx;
    }


    public boolean isInTrim(int sequence, int column) {
        // For length 100 with leading width 5 and trailing width 10, columns 0–4 and 90–99 are in
        // a trim; the alignment level has none.
        if(sequence == -1) {
            return false;
        }
        if (column < getLeadingTrimWidth(sequence)) {
            return true;
        }
        if (column >= getTrailingTrimStart(sequence)) {
            return true;
        }
        return false;
    }

    public boolean isInTrimRange(int sequence, int from, int to) {
        // True when from..to lies wholly inside one trimmed end.
        if (sequence == -1) {
            return false;
        }
        if (to < getLeadingTrimWidth(sequence)) {
            return true;
        }
        if (from >= getTrailingTrimStart(sequence)) {
            return true;
        }
        return false;
    }

    public int getLeadingTrimWidth(int sequence) {
        // A trim stored on an immutable sequence wins over computed widths: 5 trimmed residues
        // after 2 leading gaps give 7. Otherwise the computeTrim width, or 0.
        if(sequence == -1) {
            return 0;
        }

        if(trimCount > 0) {
            SequenceCharSequence charSequence = viewer.sequences.getSequence(sequence);
            if(charSequence instanceof ImmutableSequence) {
                ImmutableSequence gseq = (ImmutableSequence)charSequence;
                int width = gseq.getLeadingTrimLength();
                if(width > 0) {
                    return width+gseq.getLeadingGapsLength();
                }
            }
        }
        if(leadingTrimRequired != null) {
            return leadingTrimRequired[sequence];
        }
        return 0;
    }
    public int getTrailingTrimWidth(int sequence) {
        // Same rule as the leading width, using trailing gaps and trailing trim length.
        if(sequence == -1) {
            return 0;
        }

        if(trimCount > 0) {
            SequenceCharSequence charSequence = viewer.sequences.getSequence(sequence);
            if(charSequence instanceof ImmutableSequence) {
                ImmutableSequence gseq = (ImmutableSequence)charSequence;
                int width = gseq.getTrailingTrimLength();
                if(width > 0) {
                    return width+gseq.getTrailingGapsLength();
                }
            }
        }
        if(trailingTrimRequired != null) {
            return trailingTrimRequired[sequence];
        }
        return 0;
    }

    public int getTrailingTrimStart(int sequence) {
        // The alignment level returns the alignment length, meaning no trailing trim.
        if(sequence == -1) {
            return viewer.getAlignmentLength();
        }
        return viewer.sequences.getLength(sequence)-getTrailingTrimWidth(sequence);
    }
    
    public boolean isInRegion(int seq, int column, boolean leading) {
        // leading selects the overhang widths, otherwise the extension widths; true when the
        // column lies in the left region or in the last right-width columns.
        int[] leftTrim = leading ? leftOverhang : leftExtension;
        int[] rightTrim =  leading ? rightOverhang : rightExtension;
        if(seq == -1) {
            return false;
        }
        if(leftTrim != null && column < leftTrim[seq]) {
            return true;
        }
        if(rightTrim != null && column >= viewer.sequences.getLength(seq)-rightTrim[seq]) {
            return true;
        }
        return false;
    }

    public boolean isExcludedAt(int sequence, int fCur, int alignmentEnd, boolean leading) {
        // Like isInRegion but tests the left region against alignmentEnd and the right one against
        // fCur, so a span counts when it ends inside the left region or starts inside the right.
        int[] leftTrim = leading ? leftOverhang : leftExtension;
        int[] rightTrim =  leading ? rightOverhang : rightExtension;
        if(sequence == -1) {
            return false;
        }
        if(leftTrim != null && alignmentEnd < leftTrim[sequence]) {
            return true;
        }
        if(rightTrim != null && fCur >= viewer.sequences.getLength(sequence)-rightTrim[sequence]) {
            return true;
        }
        return false;
    }

    public int getShownCount() {
        return shownCount;
    }

    public Counts getCountsForNames(Set<String> names) {
        // Copying the names drops duplicates; hidden groups add to the total but show nothing.
        Counts total = new Counts();
        for (String groupName : new HashSet<String>(names)) {
            Counts groupCounts = viewer.annotations.getGroupCounts(groupName);
            if (!isGroupVisible(groupName, null)) {
                groupCounts.shown = 0;
            }
            total.add2(groupCounts);
        }
        return total;
    }

    public void updateFilter(AnnotationPosition id, int sequenceIndex) {
    }

    public Counts getGroupCounts(String groupName) {
        // Total is the group count minus annotations of hidden tracks; shown is annotations of
        // visible tracks plus unnamed ones, minus deleted and hidden. Count 10 with track A
        // holding 4 (visible), track B 3 (hidden), 3 unnamed and 1 deleted gives total 7 and shown
        // 6.
        Counts counts = new Counts();
        AnnotationGroup group = viewer.annotations.getOrCreateGroup(groupName);
        if (group != null) {
            counts.total += group.count;
            for (Map.Entry<String, Integer> entry : group.qualifierCounts.entrySet()) {
                String key = entry.getKey();
                if (viewer.trackPanel.isTrackVisible(key)) {
                    counts.shown += entry.getValue();
                    continue;
                }
                counts.total -= entry.getValue();
            }
            counts.shown += group.unnamedCount;
            counts.shown -= group.deletedCount;
            counts.shown -= group.hiddenCount;
        }
        return counts;
    }

    public Annotation newAnnotation(SequenceAnnotation annotation, int trackIndex, int index, int sequence, String trackName) {
        // Looking up the group may create it.
        return new Annotation(annotation, trackIndex, index, sequence, trackName, getOrCreateGroup(annotation.getType()));
    }

    public boolean hasExcludedRegion() {
        return hasExcludedRegion;
    }

    public boolean isHighlighted(int sequence, int from, int to) {
        // Selection is checked first, then whether the layout cache covers the range.
        if (viewer.selection.isSelected(sequence, from, to)) {
            return true;
        }
        LayoutCache cache = getLayoutCache(sequence);
        if (cache != null) {
            return cache.covers(from, to);
        }
        return false;
    }

    private static Annotation getSelectedAnnotation(SequenceViewer viewer, SequenceViewerSelectionState state) {
        AnnotationPosition id = state.getAnnotationId();
        return id != null ? viewer.annotations.getAnnotationById(id) : null;
    }

    public Annotation findAnnotationAt(SequenceViewerSelectionState state, int sequence, int column) {
        // Columns are 0-based while containsColumn takes 1-based, hence the + 1. The globally
        // selected annotation wins, then the sequence's own selection, then whatever the layout
        // cache places at the column.
        if (state.hasAnnotationSelection()) {
            Annotation selected = getSelectedAnnotation(viewer, state);
            if (selected != null && selected.getSequenceIndex() == sequence && selected.containsColumn(column + 1, viewer.sequences.getDisplayLength(sequence))) {
                return selected;
            }
            Annotation selectedOnSequence = state.getSelectedAnnotation(sequence);
            if (selectedOnSequence != null && selectedOnSequence.containsColumn(column + 1, viewer.sequences.getDisplayLength(sequence))) {
                return selectedOnSequence;
            }
        }
        LayoutCache cache = getLayoutCache(sequence);
        if (cache != null) {
            return cache.getAnnotationAt(column);
        }
        return null;
    }

    private LayoutCache getLayoutCache(int sequence) {
        return layoutCache.get(sequence);
    }

    public void verifyIndices() {
        // Checks only documents of up to 10 sequences with at most 100 annotations each, keeping
        // it cheap; throws when an annotation's index differs from its position or a selected id
        // lies past the end.
        int sequenceCount = viewer.getSequenceCount();
        if (sequenceCount > 10) {
            return;
        }
        for (int i = 0; i < sequenceCount; i++) {
            verifySequenceIndices(i);
        }
    }

    private void verifySequenceIndices(int sequence) {
        int count = getAnnotationCount(sequence, true);
        if (count > 100) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Annotation annotation = viewer.annotations.getAnnotationAt(sequence, i);
            if (annotation.getIndex() != i) {
                throw new IllegalStateException("Annotation has index " + annotation.getIndex() + " but expected it to be " + i
                        + " out of " + count + ". seq=" + sequence + " of " + viewer.getSequenceCount() + " isGenerated=" + annotation.isGenerated()
                        + " annoCount=" + getAnnotationCount(sequence, false) + "/" + getAnnotationCount(sequence, true) + "/" + countAnnotations(sequence, true, false) + " refSeq="
                        + viewer.referenceSequence.getIndex() + " isAlignment=" + viewer.isAlignment());
            }
        }
        SequenceViewerSelectionState state = viewer.selection.getState();
        AnnotationPosition id = state.getAnnotationId();
        if (id != null && id.getSequenceIndex() == sequence && id.getAnnotationIndex() >= count && id.getTrackIndex() == -1) {
            throw new IllegalStateException("State=" + state + " but number of annotations on sequence " + sequence + "="
                    + count);
        }
    }

    public boolean isAnnotationSourceTrack(int selectedSequenceIndex) {
        // -1 asks about the alignment document.
        if (selectedSequenceIndex == -1) {
            return viewer.getAlignmentDocument() instanceof SequenceTrack.Manager.Provider;
        }
        return viewer.getDocument(selectedSequenceIndex) instanceof SequenceTrack.Manager.Provider;
    }

    /**
     * Shown and total figures for a label, added together across groups by add2.
     */
    public static class Counts {
        public int total;
        public int shown;

        /**
         * Both zero gives an empty string; otherwise "1,234", or "1,234 of 5,000" when they
         * differ.
         */
        @Override
        public String toString() {
            if (shown == 0 && total == 0) {
                return "";
            }
            String text = StringUtilities.commaFormat(shown);
            if (shown != total) {
                text += String.format(" of %,d", total);
            }
            return text;
        }

        /**
         * True when annotations exist but all are filtered out.
         */
        public boolean isFilteredOnly() {
            return total > 0 && shown == 0;
        }

        /**
         * Wraps the text in brackets, or returns empty when there is nothing to show.
         */
        public String getDisplayText() {
            String text = toString();
            if (text.length() == 0) {
                return "";
            }
            return "(" + text + ")";
        }

        public void add2(Counts counts) {
            total += counts.total;
            shown += counts.shown;
        }
    }

    private interface AnnotationFilter {
        boolean matches(Annotation annotation);
    }

    /**
     * Settings for one updateLayout pass and the first overflow message it produced.
     */
    public class LayoutContext {
        double zoom;
        boolean visibleOnly;
        SequenceAnnotationInterval viewportInterval;
        String statusMessage = "";

        public int getMaxAnnotations() {
            // 500 annotations per unit of zoom, truncated: zoom 2.5 allows 1,250.
            return (int)(500.0 * zoom);
        }

        private LayoutContext(double zoom, boolean visibleOnly, SequenceAnnotationInterval viewportInterval) {
            this.zoom = zoom;
            this.visibleOnly = visibleOnly;
            this.viewportInterval = viewportInterval;
        }

        public void updateMessage(int total, int sequence) {
            // Only the first overflowing sequence writes the message, numbered from 1 when there
            // are several sequences.
            if(statusMessage.equals("")) {
                statusMessage = "There are too many visible annotations";
                if(viewer.getSequenceCount() > 1) {
                    statusMessage = statusMessage + " on sequence " + (sequence + 1);
                }
                statusMessage = statusMessage
                        + " to display them all. Either zoom in, or change visible annotation options. Displaying up to "
                        + StringUtilities.commaFormat(getMaxAnnotations()) + " out of " + StringUtilities.commaFormat(total);
            }
        }
    }

    /**
     * Read-only view over three lists that reflects later changes to them; write methods keep
     * AbstractList's unsupported behaviour.
     */
    private static class ConcatenatedList<T> extends AbstractList<T> {
        private List<T> first;
        private List<T> second;
        private List<T> third;

        private ConcatenatedList(List<T> first, List<T> second, List<T> third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        @Override
        public T get(int i) {
            if(i < 0 || i >= size()) {
                throw new IndexOutOfBoundsException("index=" + i + " out of bounds 0->" + first.size() + "+" + second.size() + "+" + third.size());
            }
            // With parts of 3, 2 and 1, index 4 subtracts 3 and lands at second.get(1).
            if(i < first.size()) {
                return first.get(i);
            }
            else {
                i -= first.size();
                if(i < second.size()) {
                    return second.get(i);
                }
                i -= second.size();
                return third.get(i);
            }
        }

        @Override
        public int size() {
            return first.size() + second.size() + third.size();
        }
    }

    /**
     * Per-type state: visibility, colour, placement and counts. count is the total, split into
     * unnamedCount for annotations without a track name and qualifierCounts per track name.
     */
    public static class AnnotationGroup {
        public final String name;
        public final String displayName;

        public Color color;

        public Color defaultColor;
        public boolean visible;
        public final boolean defaultVisible;
        public int count;
        public int shownCount;
        public int deletedCount;
        public int hiddenCount;
        private int unnamedCount;
        private final Map<String,Integer> qualifierCounts = new HashMap<String, Integer>();
        private boolean enabled;
        public boolean shown;
        private boolean savedVisible;
        private boolean aboveSequence;
        public boolean aboveSequenceFlag;
        private boolean showLabels = true;
        private boolean hidden = false;
        /**
         * qualifierNames holds the allowed names set by setQualifierNames; allQualifierNames
         * gathers every name seen, without duplicates, and never shrinks.
         */
        private List<String> qualifierNames = new ArrayList<String>();
        private List<String> allQualifierNames = new ArrayList<String>();

        public GeneiousAction primaryAction;
        public GeneiousAction secondaryAction;

        public int getQualifierCount(String qualifierName) {
            if(qualifierName == null) {
                return unnamedCount;
            }
            Integer value = qualifierCounts.get(qualifierName);
            return value != null ? value : 0;
        }

        public void addTrackCount(int diff) {
            // Track totals are credited as unnamed and shown.
            count += diff;
            shownCount += diff;
            unnamedCount += diff;
        }
        
        private void addQualifierCount(String qualifierName, int nameCount) {
            // nameCount may be negative; a null name goes to unnamedCount, and the total moves
            // either way.
            this.count += nameCount;
            if (qualifierName != null) {
                Integer n = qualifierCounts.get(qualifierName);
                if (n == null) {
                    n = 0;
                }
                n += nameCount;
                qualifierCounts.put(qualifierName, n);
            } else {
                unnamedCount += nameCount;
            }
        }


        public AnnotationGroup(String name, String displayName, Color defaultColor, boolean defaultVisible, boolean enabled, boolean aboveSequence) {
            this.name = name;
            this.displayName = displayName;
            this.defaultColor = defaultColor;
            this.color = defaultColor;
            this.defaultVisible = defaultVisible;
            this.visible = defaultVisible;
            this.enabled = enabled;
            this.shown = enabled;
            // Saved visibility is read from preferences under the group name, falling back to the
            // default.
            this.savedVisible = highlightPreferences.getBoolean(name, defaultVisibility());
            this.aboveSequence = aboveSequence;
            this.aboveSequenceFlag = aboveSequence;
            allQualifierNames.addAll(qualifierNames);
            for(String name1 : qualifierNames) {
                addQualifier(name1);
            }
        }

        private boolean defaultVisibility() {
            return defaultVisible;
        }

        public void addQualifier(String name) {
            if (!allQualifierNames.contains(name)) {
                allQualifierNames.add(name);
            }
        }

        @Override
        public String toString() {
            return name;
        }

        public void setEnabled(boolean enable) {
            this.enabled = enable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setVisibleSaved(boolean f) {
            // Persists immediately under the group name.
            savedVisible = f;
            highlightPreferences.putBoolean(name, f);
        }

        public boolean isVisibleSaved() {
            return savedVisible;
        }

        public void setColor(Color color) {
            this.color = color;
        }


        public boolean isAboveSequence() {
            return aboveSequence;
        }

        public void setAboveSequence(boolean aboveSequence) {
            this.aboveSequence = aboveSequence;
        }

        public void setQualifierNames(List<String> names) {
            // Replaces the allowed list; the names also join the cumulative list, which keeps
            // every earlier entry.
            qualifierNames.clear();
            qualifierNames.addAll(names);
            for(String n : names) {
                addQualifier(n);
            }
        }
        
        public List<String> getQualifierNames() {
            return allQualifierNames;
        }

        public boolean hasQualifier(String name) {
            return qualifierNames.contains(name);
        }

        public List<String> getAllowedQualifiers() {
            return qualifierNames;
        }

        public boolean isShowLabels() {
            return showLabels;
        }

        public void setShowLabels(boolean showLabels) {
            this.showLabels = showLabels;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

    }
}

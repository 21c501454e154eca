/*
 * Holds one sequence track's annotations for the viewer. It copies the source track and loads its
 * annotations only when asked, wrapping each one as an EditableAnnotation. It then filters them
 * into a row layout and writes edits back to a track on save. Annotations released on unload stay
 * in a soft-referenced cache unless the track is dirty, and most counting methods answer from
 * track metadata while nothing is loaded. The flags dirty, annotationsEdited, layoutStale and
 * needsSort record what must be saved, rebuilt or re-sorted. Per-type counts are pushed into the
 * viewer's annotation registry through showAll and hideAll, and the colourer is recomputed by the
 * loader task.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.MemoryMessages;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEditUtils;
import com.nordedex.plugins.sequenceviewer.rendering.Layouter;

import java.awt.Color;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.AppLogger;
import unnamed.SequenceAnnotationNames;

/**
 * Layouter for a single annotation track row: getRequiredHeight and getAnnotationGroup report the
 * layout built by filterAnnotations.
 */
public class AnnotationTrack extends Layouter {

    //Overall visibility of this track
    private boolean loaded;

    //Whether to display the annotation track of a sequence so
    // we can hide/show a single track independent of sequence.
    private boolean visible;

    //Whether this track has been flagged
    private boolean flagged;
    
    /**
     * Working copy of the original track; edits are applied to this copy.
     */
    SequenceTrack workingTrack;

    /** Contains the index of the track within the viewer */
    private int trackIndex;

    /** Contains the index of the track's row when rendering */
    private int rowIndex;

    private SequenceViewer2 sequenceView;

    // loaded annotations, or null when not loaded
    private List<EditableAnnotation> annotations;

    /**
     * Pairs a released annotation list with its summary, so both come back together in
     * restoreFromCache.
     */
    private static class CachedAnnotations {
        List<EditableAnnotation> annotations;
        AnnotationSummary summary;

        private CachedAnnotations(List<EditableAnnotation> newAnnotations, AnnotationSummary cachedSummary) {
            annotations = newAnnotations;
            summary = cachedSummary;
        }
    }

    // annotations released when the track was unloaded, kept while memory allows
    private SoftReference<CachedAnnotations> cachedAnnotations = null;

    /**
     * Current row layout; replaced by an empty group for the row on construction, setRow and
     * unload, and by a filtered layout in filterAnnotations.
     */
    private AnnotationGroup layout;

    /**
     * Per-type visibility inside this track, keyed by lower-cased type name; types with no entry
     * count as visible.
     */
    private Map<String, Boolean> visibilityByType;
    private SequenceTrack originalTrack;
    /**
     * Set by markChanged and applyEdit, cleared only by a successful saveTo; a dirty track keeps
     * its annotations in memory when unloaded.
     */
    private boolean dirty = false;
    /**
     * True when the annotation list must be re-sorted before use; sortAnnotations clears it only
     * when it actually sorts.
     */
    private boolean needsSort = true;
    /**
     * True when the annotation list differs from the working track, so copyTrack and saveTo write
     * each annotation out instead of copying the track's own list.
     */
    private boolean annotationsEdited = false;
    private boolean layoutStale = false;  // summary must be rebuilt

    /**
     * Colourer published by the loader task, or null when no colouring qualifier is set.
     */
    AnnotationColorer colorer;
    /**
     * Triggers showAll in the constructor, is cleared by revert, and is what isDeleted returns.
     */
    private boolean autoLoad;

    /**
     * Shared by all tracks, so a run of low-memory failures across many tracks produces at most
     * one dialog every five seconds.
     */
    private static long lastWarningTime = 0;
    /**
     * Summary built from the loaded annotations; rebuilt by getSummary when null or when
     * layoutStale is set.
     */
    AnnotationSummary cachedSummary;
    /**
     * Non-deleted annotation count per type for the loaded list; getAnnotationTypes and
     * countsForType use it whenever annotations are loaded.
     */
    private AnnotationTypeSet typeCounts = new AnnotationTypeSet();
    /**
     * Per-type count of annotations that are not expanded, subtracted from typeCounts to give the
     * visible count.
     */
    private AnnotationTypeSet hiddenTypeCounts = new AnnotationTypeSet();
    /**
     * Runs the colourer-computing task given in the constructor; its cancelled flag is set by
     * resetLoader and cleared by resetCancelledLoad.
     */
    AnnotationLoader loader;
    /**
     * True after filtering when matching annotations existed but the limit trimmed them all away.
     */
    private boolean hasHiddenAnnotations;
    /**
     * Incremented from outside through incrementEditCount; compactDeleted compares it with the
     * list size and resets it to zero.
     */
    private int editCount = 0;

    public void incrementEditCount() {
        editCount++;
    }

    /**
     * Sorts at most once per needsSort cycle; when the track is not loaded the flag stays set, so
     * the sort happens on a later call.
     */
    public void sortAnnotations() {
        if (needsSort && isLoaded() && annotations != null) {
            needsSort = false;
            AnnotationSorter.sortAnnotations(annotations);
        }

    }

    public AnnotationTrack(SequenceViewer2 sequenceView,
                           SequenceTrack originalTrack,
                           int trackIndex, int rowIndex,
                           final boolean autoLoad) {
        // Starts with the row's empty group, so the track contributes no annotations until
        // filterAnnotations builds a real layout.
        layout = AnnotationGroup.forRow(rowIndex);
        this.sequenceView = sequenceView;
        this.originalTrack = originalTrack;
        // Edits go to this copy; originalTrack stays untouched so revert can make a fresh copy
        // from it.
        this.workingTrack = originalTrack.createCopy();
        this.autoLoad = autoLoad;
        this.trackIndex = trackIndex;
        this.rowIndex = rowIndex;
        // A track with no restricting document is visible; otherwise it is visible only while that
        // document is among the viewer's visible documents.
        this.visible = originalTrack.getDocumentVisibleByDefaultOn() == null ||
            sequenceView.getVisibleDocuments().contains(originalTrack.getDocumentVisibleByDefaultOn());
        // The task builds a colourer from the working track's current qualifier and colour map
        // each time the loader runs it, reading the annotations field at that moment.
        this.loader = new AnnotationLoader(sequenceView, 50, new ProgressTask() {
            public Object compute(ProgressListener progressListener) {
                String coloringQualifier = workingTrack.getAnnotationColoringQualifier();
                Map<Double, Color> colors = workingTrack.getAnnotationColoringQualifierColors().get(coloringQualifier);
                final AnnotationColorer colorer = createColorer(coloringQualifier, colors, progressListener);

                // A cancelled run discards its result; otherwise the field assignment and the
                // refresh are deferred through the view's dispatcher instead of being done inside
                // compute.
                if(!progressListener.isCanceled()) {
                    sequenceView.dispatcher.runLater(new Runnable() {
                        public void run() {
                            AnnotationTrack.this.colorer = colorer;
                            sequenceView.refreshTracks();
                        }
                    });
                }
                return null;
            }
        });
        // showAll runs before visibilityByType is created; it reads only the per-type counts, not
        // that map.
        if(autoLoad) {
            showAll();
        }

        visibilityByType = new LinkedHashMap<String, Boolean>();
    }

    public void showAll() {
        // Adds this track's total per type to the registry's annotation types; hideAll subtracts
        // the same amounts, so the two must be called with unchanged counts to cancel out.
        adjustVisibility(+1);
    }

    public void hideAll() {
        adjustVisibility(-1);
    }

    public void adjustVisibility(int delta) {
        // Uses the total count, not the visible one; for example a track with 40 CDS annotations
        // adds 40 to the CDS type on showAll and removes 40 on hideAll.
        for (String type : getAnnotationTypes()) {
            AnnotationType annotationType = sequenceView.annotationRegistry.getAnnotationType(type);
            AnnotationFilter.CountSummary countsToAdjust =
                countsForType(type, TypeVisibilityToRespect.none);
            annotationType.applyTo(sequenceView, delta * countsToAdjust.total);
        }
    }

    public String getName() {
        return workingTrack.getName();
    }

    public List<String> getAnnotationTypes() {
        List<String> result = new ArrayList<String>();
        // While unloaded the types come from track metadata, so a cached but unloaded list is not
        // consulted.
        if (annotations == null) {
            // if cached, don't load them just to get the types
            result.addAll(workingTrack.getSequenceAnnotationTypes());
        } else {
            // Loaded types come from typeCounts, which excludes deleted annotations.
            result.addAll(typeCounts.getTypes());
        }
        // Case-insensitive sort, so "cds" and "CDS" sort next to each other.
        GeneralUtilities.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    // recounts the annotations that are not expanded, per type
    public void updateHiddenCounts() {
        hiddenTypeCounts.clear();
        // Reads the soft-cached list when unloaded, so the counts can still be rebuilt after
        // setLoaded(false).
        for (EditableAnnotation editable : getCurrentAnnotations()) {
            if (!editable.isExpanded()) {
                hiddenTypeCounts.add(editable.getType());
            }
        }
    }

    public void resetLoader() {
        // Marks any running colour computation as cancelled before resetting, so an edit cannot be
        // overwritten by a colourer computed from the old list.
        loader.setCancelled(true);
        loader.reset();
    }

    /**
     * Requires loaded annotations: this.annotations is used directly.
     */
    public void addAnnotations(List<SequenceAnnotation> annotations) {
        resetLoader();
        for (SequenceAnnotation annotation : annotations) {
            // Each new annotation takes the current list size as its index, so indices continue
            // after the existing ones.
            this.annotations.add(sequenceView.annotationRegistry.createEditable(
                annotation, rowIndex, this.annotations.size(), trackIndex, null));
        }
        // Re-sync the registry totals with the new counts, then flag the track as edited, which
        // also triggers recolouring.
        refreshAll();
        markModified();
    }

    /**
     * Returns the loaded list, else the cached list if the soft reference has not been cleared,
     * else null.
     */
    private List<EditableAnnotation> getCurrentAnnotations() {
        if (annotations != null) {
            return annotations;
        }
        if (cachedAnnotations == null) {
            return null;
        }
        CachedAnnotations cached = cachedAnnotations.get();
        return cached != null ? cached.annotations : null;
    }

    /**
     * Resets the layout to the empty group for the new row, and stores the new row number on every
     * annotation through setTrackIndex.
     */
    public void setRow(int rowIndex) {
        this.rowIndex = rowIndex;
        layout = AnnotationGroup.forRow(rowIndex);
        List<EditableAnnotation> annotations = getCurrentAnnotations();
        if (annotations != null) {
            for (EditableAnnotation editable : annotations) {
                editable.setTrackIndex(rowIndex);
            }
        }
    }

    public enum TypeVisibilityToRespect {
        none,
        topLevelOnly,
        inTrackAndTopLevel
    }

    /**
     * How many annotations are in a track, and how many are visible?
     *
     * @param type                 type of annotation
     * @param visibilityToRespect  which visibility settings are applied to the visible count
     * @return A count of annotations of this type, and how many are visible.
     */
    public AnnotationFilter.CountSummary countsForType(String type, TypeVisibilityToRespect visibilityToRespect) {

        // Example: total 10 and 3 collapsed gives visible 7; topLevelOnly or inTrackAndTopLevel
        // then zero the visible count for a non-top-level type, and inTrackAndTopLevel also zeroes
        // it for a type hidden in this track.
        AnnotationFilter.CountSummary summary = new AnnotationFilter.CountSummary();
        // if not loaded, don't load them just to compute the count
        if (annotations == null) {
            summary.total = workingTrack.getSequenceAnnotationTypeCount(type);
            // Nothing can be collapsed before loading, so visible equals total.
            summary.visible = summary.total;  // not loaded so everything is visible
        } else {
            summary.total = typeCounts.getCount(type);
            summary.visible = summary.total - hiddenTypeCounts.getCount(type);
        }

        if (visibilityToRespect != TypeVisibilityToRespect.none
            && !sequenceView.annotationRegistry.getAnnotationType(type).topLevel) {
            summary.visible = 0;
        }

        if (visibilityToRespect == TypeVisibilityToRespect.inTrackAndTopLevel && !isTypeVisible(type)) {
            summary.visible = 0;
        }
        return summary;
    }


    /**
     * Sums countsForType over every type listed by getAnnotationTypes, with the same visibility
     * rule applied to each.
     */
    public AnnotationFilter.CountSummary countsForAll(TypeVisibilityToRespect visibilityToRespect) {
        AnnotationFilter.CountSummary total = new AnnotationFilter.CountSummary();
        for (String type : getAnnotationTypes()) {
            total.add(countsForType(type, visibilityToRespect));
        }
        return total;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Loaded and visible move together: a failed load resets both to false and the method returns
     * false.
     */
    public boolean setLoaded(boolean loaded, ProgressListener progress, boolean wait) {
        this.loaded = loaded;
        visible = loaded;
        if (this.loaded) {
            if (!load(progress, wait)) {
                this.loaded = false;
                visible = false;
            }
        }

        if (!this.loaded) {
            resetCancelledLoad(); // in case of aborted progress events
            layout = AnnotationGroup.forRow(rowIndex); // make invisible
            // Only an unmodified list is released into the soft cache; a dirty list stays in the
            // field so unsaved edits are not lost to garbage collection.
            if (annotations != null && !dirty) {
                cachedAnnotations =
                    new SoftReference<>(new CachedAnnotations(annotations, cachedSummary));
                annotations = null;
                cachedSummary = null;
            }
        }

        // set all annotations to 'expanded' so they show up
        List<EditableAnnotation> annotations = getCurrentAnnotations();
        // Runs on both load and unload, expanding every annotation so none start hidden, then
        // recounts so hiddenTypeCounts is empty.
        if (annotations != null) {
            for (EditableAnnotation editable : annotations) {
                editable.setExpanded(true);
            }
            updateHiddenCounts();
        }
        return this.loaded;
    }

    /**
     * True if any type in the working track's metadata has a non-negative priority, checked
     * without loading annotations.
     */
    public boolean hasKnownType() {
        for (String type : workingTrack.getSequenceAnnotationTypes()) {
            if (EditableAnnotation.typePriority(type) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Success means the annotations field is non-null afterwards, whether it was restored from
     * cache or freshly loaded.
     */
    public boolean load(ProgressListener progress, boolean wait) {
        loadAnnotations(progress, wait);
        return !(annotations == null);
    }

    private static void showLowMemoryWarning(final String trackName) {
        // The dialog is raised later via SwingUtilities.invokeLater, and the time check happens
        // inside the posted task.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Throttle: a second failure within 5000 ms of the last dialog shows nothing.
                if (System.currentTimeMillis() > lastWarningTime + 5000) {
                    lastWarningTime = System.currentTimeMillis();
                    Dialogs.showMessageDialog("<html>There is not enough free memory to show track " + trackName +
                            ".<br><br>" + MemoryMessages.LOW_MEMORY_ADVICE + "</html>");
                    lastWarningTime = System.currentTimeMillis();
                }
            }
        });
    }


    /**
     * Does nothing when already loaded or nothing is cached.
     */
    private void restoreFromCache() {
        if (annotations != null || cachedAnnotations == null) {
            return;
        }

        CachedAnnotations cached = cachedAnnotations.get();
        if (cached != null) {

            // restore from cached annotations
            annotations = cached.annotations;
            cachedSummary = cached.summary;
            // Forces a re-sort, because needsSort may have been cleared before the list was
            // cached.
            needsSort = true;
            sortAnnotations();
        }
        // A cleared soft reference cannot come back, so the cache holder is dropped either way; a
        // null here makes loadAnnotations read from the track.
        cachedAnnotations = null;  // throw it away no matter what
    }

    /**
     * Sums getAnnotationCount over the tracks returned by tracksForType for the given name; the
     * result is an annotation count, not bytes.
     */
    private static long estimateMemory(String typeName, SequenceViewer2 viewer) {
        long estimate = 0;
        for (AnnotationTrack track : AnnotationEditUtils.tracksForType(typeName, viewer)) {
            estimate += track.getAnnotationCount();
        }
        return estimate;
    }


    private List<EditableAnnotation> loadAnnotations(ProgressListener progress, boolean wait) {
        // A cached list, if still reachable, is restored first so the track is not read again.
        restoreFromCache();

        if (annotations == null) {
            // Progress is split into two subtasks: fetching the raw annotations, then wrapping
            // them.
            CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
            List<SequenceAnnotation> originals;
            try {
                originals = workingTrack.getSequenceAnnotations(composite);
            } catch (RuntimeException e) {
                // Only a non-waiting load treats an out-of-memory message as a soft failure with a
                // warning; a waiting load, or any other exception, rethrows.
                if (!wait && e.getMessage() != null && e.getMessage().toLowerCase().contains("out of memory")) {
                    AppLogger.warn("Not enough memory to load 1 track " + getName());
                    showLowMemoryWarning(getName());
                    return null;
                }
                throw e;
            }
            // Cancelled during the fetch: a waiting caller gets an exception, others get null and
            // the track stays unloaded.
            if (progress.isCanceled()) {
                if (wait) {
                    throw new RuntimeException("Cancelled");
                }
                return null;
            } else {
                composite.beginNextSubtask();
            }
            List<EditableAnnotation> editableList = new ArrayList<>();

            long estimatedCount = AnnotationTrack.estimateMemory(getName(), sequenceView);
            // The free-memory threshold starts at a tenth of the maximum heap in megabytes,
            // clamped to 100..500, then adds 130 MB per million annotations. Example: a
            // 4,000,000,000-byte heap gives 400, and 2,000,000 annotations add 260, for 660 MB.
            long lowLimitMb = Runtime.getRuntime().maxMemory() / 1000 / 1000 / 10;
            if (lowLimitMb < 100) {
                lowLimitMb = 100;
            }
            if (lowLimitMb > 500) {
                lowLimitMb = 500;
            }
            long factor = 130L;
            lowLimitMb += factor * estimatedCount / 1000L / 1000L;

            Set<String> typesRegistered = new HashSet<String>();
            int num = originals.size();
            for (int i = 0; i < originals.size(); i++) {
                SequenceAnnotation original = originals.get(i);
                EditableAnnotation editable = createAnnotation(i, original);
                // Set.add returns true only for a type's first occurrence, so the registry gets
                // one registerAnnotation call per distinct type per load.
                if (typesRegistered.add(editable.getType())) {
                    sequenceView.annotationRegistry.registerAnnotation(editable);
                }
                editableList.add(editable);
                boolean cancelled = false;
                // Progress and memory are checked every 1000 annotations and on the last one; for
                // 2500 annotations that is at 0, 1000, 2000 and 2499.
                if (i % 1000 == 0 || i == originals.size() - 1) {
                    if (composite.setProgress(i, num)) {
                        cancelled = true;
                    }

                    // Cancellation throws for a waiting caller; only non-waiting loads run the
                    // memory check, and a failing check abandons the whole partial list.
                    if (cancelled) {
                        if (wait) {
                            throw new RuntimeException("Cancelled");
                        }
                    } else if (!wait) {
                        long estimate = lowLimitMb;
                        if (SystemUtilities.isAvailableMemoryLessThan(estimate)) {
                            AppLogger.warn("Not enough memory to load 2 track " + getName());
                            showLowMemoryWarning(getName());
                            return null;
                        }
                    }
                }
                if (cancelled) {
                    return null;
                }
            }

            // Assigned before colouring, because applyColoringQualifier refreshes the loader only
            // when annotations is non-null.
            this.annotations = editableList;
            String coloringQualifier = workingTrack.getAnnotationColoringQualifier();
            if (coloringQualifier != null) {
                applyColoringQualifier(coloringQualifier);
            }
            // Counts are rebuilt after the list is assigned; they are not pushed to the registry
            // here.
            rebuildTypeCounts();
            sortAnnotations();
        }
        return annotations;
    }

    /**
     * Deleted annotations are left out, so counts and getAnnotationTypes describe only live
     * annotations.
     */
    private void rebuildTypeCounts() {
        typeCounts.clear();
        for (EditableAnnotation editable : annotations) {
            if (!editable.isDeleted()) {
                typeCounts.add(editable.getType());
            }
        }
    }

    private void refreshAll() {
        // Order matters: the old totals are subtracted with the old counts before rebuilding, then
        // the new totals are added, so the registry ends up matching this track.
        hideAll();
        rebuildTypeCounts();
        showAll();
    }

    private EditableAnnotation createAnnotation(int index, SequenceAnnotation original) {
        EditableAnnotation editable = new EditableAnnotation(
            original,
            rowIndex,
            index, trackIndex,
            null,
            sequenceView.annotationRegistry.getAnnotationType(
                original.getType()));
        // Every newly created annotation starts with its selected flag set.
        editable.setSelectedFlag(true);
        return editable;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public int getRow() {
        return rowIndex;
    }

    public void filterAnnotations(AnnotationFilter.FilterCriteria criteria) {

        // Cleared first, so an unloaded track reports not empty-after-filter and keeps its
        // previous layout.
        hasHiddenAnnotations = false;

        if (!isLoaded()) {
            return;
        }

        List<EditableAnnotation> prefiltered = getAnnotations2();
        List<EditableAnnotation> filtered = new ArrayList<EditableAnnotation>();

        int layer = sequenceView.trackModel.getTrackLevel(trackIndex);
        // A forced layer above zero overrides the track's own level when testing overlap.
        if (sequenceView.forcedLayer() > 0) {
            layer = sequenceView.forcedLayer();
        }

        for (EditableAnnotation editable : prefiltered) {
            // Every annotation's interval selection is reset, including ones that are then
            // filtered out.
            editable.selectInterval(-1, false);
            if (!editable.isDeleted() && editable.isDisplayable()) {
                // A null range keeps all live displayable annotations; otherwise only overlapping
                // ones are kept, plus the focused annotation even if it lies outside the range.
                if (criteria.range == null
                    || editable.overlaps(criteria.range, layer, true)
                    || editable == sequenceView.selectionState.focusAnnotation()) {
                    filtered.add(editable);
                }
            }
        }
        final int limit = criteria.getLimit();
        final int size = filtered.size();
        // The size is taken before trimming so an over-limit count can be reported with the real
        // number of matches.
        AnnotationFilter.trimToLimit(filtered, true, limit);
        if (size > limit) {
            criteria.reportCount(size, getTrackIndex());
        }

        // Matches existed but trimming left none, for example with a limit of zero;
        // isEmptyAfterFilter reports this and getRequiredHeight then still reserves height.
        if (size > 0 && filtered.isEmpty()) {
            hasHiddenAnnotations = true;
        }

        EditableAnnotation[] latest = filtered.toArray(new EditableAnnotation[filtered.size()]);
        layout = sequenceView.annotationRegistry.createLayout(
            trackIndex, rowIndex, latest, false, false);
        layout.setCompact(false);
    }

    public AnnotationGroup getLayout() {
        return layout;
    }

    @Override
    public AnnotationGroup getAnnotationGroup() {
        return layout;
    }

    @Override
    public int getTopMargin() {
        return 2; // top padding
    }

    public void setName2(String name) {
        // Renames the working track only; the original stays unchanged until saveTo copies the
        // data over.
        getTrack().setName(name);
        markChanged();
    }

    /**
     * Returns hasHiddenAnnotations, which is true only when filtering trimmed away all of a
     * non-empty match list.
     */
    public boolean isEmptyAfterFilter() {
        return hasHiddenAnnotations;
    }

    public EditableAnnotation getAnnotation(int index) {
        List<EditableAnnotation> annotations = getAnnotations2();
        // Throws on loaded lists only; getAnnotations2 has already thrown IllegalStateException if
        // nothing is loaded.
        if (index < 0 || index >= annotations.size()) {
            throw new IndexOutOfBoundsException("index=" + index + " size=" + annotations.size() + " for track " + getName() + " annotations=" + annotations);
        }
        return annotations.get(index);
    }

    /**
     * Precondition: annotations must be loaded, through load, setLoaded or applyEdit.
     */
    public List<EditableAnnotation> getAnnotations2() {
        checkLoaded();
        return annotations;
    }

    private void checkLoaded() {
        if (annotations == null) {
            throw new IllegalStateException("Annotations have not yet been loaded - call getAnnotations(ProgressListener) first! track=" + trackIndex + "/" + rowIndex + " vis=" + loaded + "/" + visible + sequenceView.describe());
        }
    }

    public int getPreferredHeight() {
        return getRequiredHeight();
    }

    public SequenceTrack getTrack() {
        return workingTrack;
    }

    /**
     * An unedited track is copied whole; an edited one is rebuilt from the working track's other
     * data plus each editable annotation's current form.
     */
    public SequenceTrack copyTrack() {
        if (!annotationsEdited) {
            // if not edited, use the unedited workingTrack
            return workingTrack.createCopy();
        } else {
            //re-use most of the original track
            SequenceTrack result = workingTrack.createCopyWithoutAnnotations();
            //write the current version of each annotation
            List<SequenceAnnotation> annotations1 = new ArrayList<SequenceAnnotation>();
            for (EditableAnnotation annotation : annotations) {
                annotations1.add(annotation.getAnnotationOrCopy(true));
            }
            result.setAnnotations(annotations1);
            return result;
        }
    }

    public AnnotationColorer getColorer() {
        return colorer;
    }

    public void setColoringQualifier(String qualifierName) {
        // Returns early when the qualifier is unchanged, so setting the same qualifier twice
        // neither marks the track changed nor recolours.
        if (GeneralUtilities.safeEquals(qualifierName, getTrack().getAnnotationColoringQualifier())) {
            return;
        }
        applyColoringQualifier(qualifierName);
    }

    private void applyColoringQualifier(String coloringQualifierName) {
        // Clears a cancellation left by an earlier edit so the loader's recolour can run.
        if(annotations != null) {
            resetCancelledLoad();
        }

        if (!GeneralUtilities.safeEquals(coloringQualifierName, getTrack().getAnnotationColoringQualifier())) {
            getTrack().setAnnotationColoringQualifier(coloringQualifierName);
            markChanged();
        }
        // A null qualifier drops the colourer at once; otherwise the loader is refreshed, but only
        // when annotations are loaded because the colouring task reads them.
        if (coloringQualifierName == null) {
            colorer = null;
        } else if (annotations != null) {
            loader.refresh();
        }
    }

    /**
     * The qualifier is already stored, so applyColoringQualifier skips markChanged and only
     * refreshes the colouring.
     */
    public void refreshColoring() {
        String coloringQualifierName = getTrack().getAnnotationColoringQualifier();
        if (coloringQualifierName != null) {
            applyColoringQualifier(coloringQualifierName);
        }
    }

    /**
     * Counterpart of resetLoader: resets the loader with cancellation cleared rather than set.
     */
    private void resetCancelledLoad() {
        loader.setCancelled(false);
        loader.reset();
    }

    /**
     * Sets dirty so saveTo writes the working track, and tells the view's change tracker which
     * track index changed.
     */
    public void markChanged() {
        dirty = true;
        sequenceView.trackChanges.markTrackChanged(trackIndex);
    }

    /**
     * Marks the list itself as edited, so saving writes each annotation, the summary is rebuilt
     * and the next sortAnnotations call sorts again.
     */
    public void markModified() {
        annotationsEdited = true;
        layoutStale = true;
        needsSort = true;
        markChanged();
        if (colorer != null && annotations != null) {
            loader.refresh(); // recompute colors
        }
    }

    /**
     * Only marks the summary stale; needsSort is not touched.
     */
    public void markSortNeeded() {
        layoutStale = true;
    }

    /**
     * Replaces the working copy with a fresh copy of the original; the loaded annotation list and
     * the dirty flags are left as they are.
     */
    public void revert() {
        this.autoLoad = false;
        resetCancelledLoad();
        this.workingTrack = originalTrack.createCopy();
    }

    public boolean isDeleted() {
        return autoLoad;
    }

    /**
     * Save changes to the given track from this class.
     *
     * @param track   the track to save the edits to
     * @param success true to clear the modified state afterwards
     */
    public void saveTo(SequenceTrack track, boolean success) {

        // Nothing is written unless the track is dirty; a null target only produces a message,
        // shown in a dialog or logged when running under test.
        if (dirty) {
            if (track == null) {
                String msg = "Can't save changes to track " + getName() +
                    " because it has been deleted";
                if (!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(msg);
                } else {
                    AppLogger.info(msg);
                }
            } else {
                // Track data is copied first, then the annotation list is overwritten with current
                // versions only if annotations were edited.
                track.copyDataFrom(workingTrack);
                if (annotationsEdited) {
                    List<SequenceAnnotation> annotations1 = new ArrayList<SequenceAnnotation>();
                    for (EditableAnnotation annotation : annotations) {
                        annotations1.add(annotation.getAnnotationOrCopy(true));
                    }
                    track.setAnnotations(annotations1);
                }
            }
        }


        // The flags are cleared whenever success is true, even if nothing was written.
        if (success) {
            annotationsEdited = false;
            dirty = false;
        }
    }

    private void checkIdentifier(AnnotationKey id) {
        // A key belongs to this track only if both its track index and its row index match.
        if (id.getTrackIndex() != this.trackIndex || id.getRowIndex() != this.rowIndex) {
            throw new IllegalArgumentException("Invalid identifier for " + trackIndex + "/" + rowIndex + ": " + id);
        }
    }

    private AnnotationSummary createSummary() {
        // In summary-only mode the summary covers the viewer's summary documents and takes the
        // forced layer into account, instead of this track's data.
        if (sequenceView.isSummaryOnly()) {
            return new AnnotationSummary(sequenceView.getSummaryDocuments(), sequenceView.forcedLayer() > 0);
        }
        return new AnnotationSummary(sequenceView.trackModel.getTrackData(trackIndex),
            sequenceView.isTrackShown(trackIndex));
    }

    public AnnotationSummary getSummary() {
        // While unloaded, a fresh summary is returned without accumulating any annotations and
        // without caching it.
        if (annotations == null) {
            // don't load the entire track just to get the summary
            return createSummary();
        }
        // Rebuilt when missing or stale: accumulate, then finish, then clear layoutStale so later
        // calls reuse it.
        if (cachedSummary == null || layoutStale) {
            cachedSummary = createSummary();
            cachedSummary.accumulate(annotations);
            cachedSummary.finish();
            layoutStale = false;
        }
        return cachedSummary;
    }

    /**
     * Adjusts both this track's type count and the registry total by the same amount, keeping them
     * consistent.
     */
    private void applyUpdate(AnnotationType type, int count) {
        typeCounts.adjust(type.name, +count);
        type.applyTo(sequenceView, count);
    }

    public EditableAnnotation replaceAnnotation(AnnotationKey id, SequenceAnnotation original) {
        checkLoaded();
        resetLoader();
        checkIdentifier(id);
        // The replacement takes the old index, so its position in the list is kept, and it
        // inherits the previous annotation's selection.
        EditableAnnotation replacement = createAnnotation(id.getIndex(), original);
        EditableAnnotation prev = annotations.get(id.getIndex());
        replacement.setSelectedState(prev.isSelected());
        // Old type minus one and new type plus one; for example replacing a gene with a CDS moves
        // one count from gene to CDS.
        applyUpdate(prev.getAnnotationType(), -1);
        annotations.set(id.getIndex(), replacement);
        applyUpdate(replacement.getAnnotationType(), +1);
        markModified();
        return replacement;
    }

    /**
     * Remove the annotations marked as deleted from the in-memory set.
     *
     * @return true if all annotations were deleted
     */
    public boolean compactDeleted() {
        // Nothing is compacted unless the track is loaded and edits were counted.
        if (annotations == null || editCount == 0) {
            return false;
        }
        resetLoader();
        // All deleted is judged by comparing the edit count with the list size before filtering.
        boolean allDeleted = editCount == annotations.size();
        List<EditableAnnotation> filtered = sequenceView.annotationRegistry.applyFilter(getAnnotations2());
        // A null filter result leaves the list unchanged, but editCount is still reset.
        if (filtered != null) {
            this.annotations = filtered;
            refreshAll();
            markModified();
        }
        editCount = 0;
        return allDeleted;
    }

    @Override
    public int getRequiredHeight() {

        // Unloaded tracks, or all tracks when annotation tracks are switched off in the settings,
        // take no height.
        if (!loaded) {
            return 0;
        }

        // show/hide annotation tracks
        if (!(Boolean) sequenceView.preferences.annotationSettings.showAnnotationTracks.getValue()) {
            return 0;
        }

        // Space is reserved when the layout has annotations, or when filtering trimmed everything
        // away, so the row does not collapse.
        if ((layout != null && layout.getCount() != 0) || isEmptyAfterFilter()) {
            final int rowHeight = sequenceView.layoutSettings.getRowHeight();

            // four additional pixels of padding
            return layout != null ? Math.max(layout.getHeight(), rowHeight) + 4 : 0;
        }
        return 0;
    }

    public int getAnnotationCount() {
        // Answered from track metadata while unloaded; once loaded it is the list size, which
        // includes deleted annotations.
        if (annotations == null) {
            // don't load just to return number of annotations
            return workingTrack.getSequenceAnnotationCount();
        } else {
            return getAnnotations2().size();
        }
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }

    public String getQualifierValue(String qualifierName) {
        // Returns the first qualifier with an exactly matching name, or an empty string when there
        // is none.
        List<SequenceAnnotationQualifier> qualifiers = getTrack().getQualifiers();
        for(SequenceAnnotationQualifier q : qualifiers) {
            if(q.getName().equals(qualifierName)) {
                return q.getValue();
            }
        }
        return "";
    }

    /**
     * Apply the AnnotationEdit to every annotation on this track.  The changes will applied to every affected
     * annotation in the track.  Any annotation which is not changed by the edit will be left untouched.
     */
    public boolean applyEdit(AnnotationEdit edit) {
        // Loads with wait set, so a cancelled or failed load throws instead of returning null.
        loadAnnotations(ProgressListener.EMPTY, true);
        resetLoader();

        boolean annotationsChanged = false;

        List<EditableAnnotation> newAnnotations = new ArrayList<EditableAnnotation>();
        for(EditableAnnotation a : annotations) {
            // A null replacement means the edit leaves that annotation alone and the original
            // object is kept.
            EditableAnnotation newAnnotation = edit.replacementFor(a);
            if(newAnnotation != null) {
                annotationsChanged = true;

                // Selection is carried over to a replacement only when the old annotation was
                // selected.
                if (a.isSelected()) {
                    newAnnotation.setSelectedState(true);
                }

                newAnnotations.add(newAnnotation);
            } else {
                newAnnotations.add(a);
            }
        }

        // The flags are set directly here rather than through markModified, so no change-tracker
        // notification or colour refresh is issued by this method.
        if(annotationsChanged) {
            annotations = newAnnotations;
            refreshAll();
            dirty = true;
            annotationsEdited = true;
            layoutStale = true;
            return true;
        }
        return false;
    }

    public SequenceTrack getOriginalTrack() {
        return originalTrack;
    }

    /**
     * An explicit colour map gives a gradient colourer; otherwise the qualifier values decide
     * between categorical and numeric colouring.
     */
    public AnnotationColorer createColorer(String coloringQualifierName, Map<Double, Color> colorMap, ProgressListener p) {
        if(coloringQualifierName == null) {
            return null;
        } else if(colorMap != null) {
            return new GradientAnnotationColorer(coloringQualifierName, colorMap);
        } else {
            final Set<BigDecimal> negatives = new HashSet<BigDecimal>();
            final Set<BigDecimal> positives = new HashSet<BigDecimal>();

            boolean numericOnly = true;
            for (EditableAnnotation a : annotations) {
                // A cancelled run returns null, which the loader task then discards.
                if (p.isCanceled()) {
                    return null;
                }
                if (a.isDeleted()) {
                    continue;
                }
                String value = a.getQualifierValue(coloringQualifierName);
                // Percent signs are stripped and empty values skipped, so "12%" counts as 12.
                value = value.replace("%", "");
                if (value.length() <= 0) {
                    continue;
                }
                BigDecimal val;
                try {
                    val = new BigDecimal(value);
                    // Zero counts as positive; for values 12, 0 and -3 the positives are {0, 12}
                    // and the negatives {-3}.
                    if (val.compareTo(new BigDecimal(0)) < 0) {
                        negatives.add(val);
                    } else {
                        positives.add(val);
                    }
                } catch (NumberFormatException ex) {
                    // A single non-numeric value switches the whole track to categorical
                    // colouring.
                    numericOnly = false;
                    break;
                }
            }

            if (!numericOnly) {
                return new AnnotationColorer(coloringQualifierName);
            } else {

                // The sets hold distinct values by BigDecimal.equals, so 1.0 and 1.00 are kept as
                // two entries.
                List<BigDecimal> posVals = new ArrayList<BigDecimal>(positives);
                Collections.sort(posVals);

                List<BigDecimal> negVals = new ArrayList<BigDecimal>(negatives);
                Collections.sort(negVals);

                // If either side is empty a one-sided colourer is built from whichever side has
                // values; if both are empty it gets an empty sample array.
                if(negVals.size() <= 0 || posVals.size() <= 0) {
                    return new NumericAnnotationColorer(coloringQualifierName,
                            sampleValues(posVals.size() > 0 ? posVals : negVals));
                } else {
                    return new NumericAnnotationColorer(coloringQualifierName,
                            sampleValues(posVals), sampleValues(negVals));
                }
            }
        }
    }

    /**
     * Picks at most 10 evenly spaced ticks. Example: 25 sorted values give a step of 25 / 10 = 2,
     * so indices 0, 2, ..., 18; 5 values give all five; an empty list gives an empty array.
     */
    private BigDecimal[] sampleValues(List<BigDecimal> values) {
        BigDecimal[] majorTicks = new BigDecimal[Math.min(values.size(), 10)];
        int i = 0, tick = 0;
        while(i < values.size() && tick < majorTicks.length) {
            majorTicks[tick] = values.get(i);
            tick++;
            i += Math.max(values.size() / majorTicks.length, 1);
        }
        return majorTicks;
    }

    public void setQualifiers2(List<SequenceAnnotationQualifier> qualifiers) {
        getTrack().setQualifiers(qualifiers);
        markChanged();
    }

    public void setTrackIndex(int trackIndex) {
        if(trackIndex == this.trackIndex) {
            return;
        }
        // The new index is pushed to every annotation, loaded or soft-cached, through
        // setSequenceIndex.
        this.trackIndex = trackIndex;
        List<EditableAnnotation> annotations = getCurrentAnnotations();
        if(annotations != null) {
            for(EditableAnnotation a : annotations) {
                a.setSequenceIndex(trackIndex);
            }
        }
    }

    public boolean isTypeVisible(String type) {
        // Lookups lower-case the type as setTypeVisible does, so "CDS" and "cds" share one
        // setting.
        Boolean visible = visibilityByType.get(type.toLowerCase());
        if(visible == null) {
            return true;
        }
        else {
            return visible.booleanValue();
        }
    }

    public void setTypeVisible(String type, boolean visible) {
        visibilityByType.put(type.toLowerCase(), visible);
    }

    public List<String> getHiddenTypes() {
        List<String> hiddentTypes = new ArrayList<String>();
        for(String type : getAnnotationTypes()) {
            if(!isTypeVisible(type)) {
                hiddentTypes.add(type);
            }
        }
        return hiddentTypes;
    }

    /**
     * Checks run in order, and the last one actually loads the track without waiting, so calling
     * this can load annotations.
     */
    public boolean shouldShowByDefault() {
        if(!sequenceView.areAnnotationsEnabled()) {
            return false;
        }

        //a loaded track with CDS or mRNA annotations is shown
        if(isLoaded() && hasCdsOrMrna()) {
            return true;
        }

        URN visibleByDefaultOn = workingTrack.getDocumentVisibleByDefaultOn();
        if(visibleByDefaultOn == null) {
            return false;
        }

        AnnotationFilter.CountSummary defaultCounts = countsForType(SequenceAnnotationNames.DEFAULT_TYPE, TypeVisibilityToRespect.none);

        // The track also needs annotations of the default type and its default-visibility document
        // currently shown.
        if(defaultCounts.total == 0) {
            return false;
        }
        if(!sequenceView.getVisibleDocuments().contains(visibleByDefaultOn)) {
            return false;
        }
        return load(ProgressListener.EMPTY, false);
    }

    /**
     * Counts come from metadata or the loaded counts, so this does not itself load the track.
     */
    private boolean hasCdsOrMrna() {
        AnnotationFilter.CountSummary cdsCounts = countsForType("CDS", TypeVisibilityToRespect.none);
        if(cdsCounts.total > 0) {
            return true;
        }
        AnnotationFilter.CountSummary mrnaCounts = countsForType("mRNA", TypeVisibilityToRespect.none);
        return mrnaCounts.total > 0;
    }

    public AnnotationKey getKey() {
        // The index slot holds Integer.MIN_VALUE, a value that no list position can take.
        return new AnnotationKey(getTrackIndex(), getRow(), Integer.MIN_VALUE);
    }

    public List<String> getColoringQualifiers() {
        return workingTrack.getTrackColoringQualifiers();
    }
}

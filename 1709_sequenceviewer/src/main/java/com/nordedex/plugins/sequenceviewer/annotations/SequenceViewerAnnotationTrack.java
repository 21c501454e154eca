/*
 * Holds one annotation track of a sequence in the viewer, loading its annotations on demand,
 * wrapping them for display, filtering them into row layouts and writing edits back to a
 * SequenceTrack. Edits go to workingTrack, a copy of originalTrack, and saveTo copies them to a
 * target track. setLoaded drives loading through fetchAnnotations; unloading moves unmodified
 * annotations into a soft cache that restoreFromCache can bring back without a reload. Per-type
 * counts are kept in visibleTypes and topLevelTypes and mirrored into the manager's shared
 * annotationTypes, so every add, replace or remap must subtract the old counts and add the new
 * ones. Colouring is computed through an AnnotationUpdater whose colorer factory loads the
 * annotations, builds a colorer and schedules its installation.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerTrack;

import java.awt.Color;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * In-memory representation of an AnnotationTrack from an AnnotatedSequence.
 */
public class SequenceViewerAnnotationTrack extends SequenceViewerTrack {

    /**
     * Set by setLoaded; only while true do applyFilter, applyPendingAnnotations and
     * getPreferredHeight do any work.
     */
    private boolean loaded;

    /**
     * Starts from the rule in the constructor; setLoaded then sets it to match the loaded flag.
     */
    private boolean visible;

    private boolean highlighted;

    /**
     * Mutable copy that all edits go to; originalTrack stays as the baseline for revert.
     */
    SequenceTrack workingTrack;

    private int sequenceIndex;

    private int trackIndex;

    /**
     * Shared viewer state: options, selection, the global annotationTypes registry and document
     * change tracking.
     */
    private SequenceViewerManager manager;

    // lazy loaded
    private List<SequenceAnnotationWrapper> annotations;

    // memory cache
    private SoftReference<AnnotationSnapshot> cachedAnnotations = null;

    /**
     * Rows computed by applyFilter; reset to RowLayout.forTrack(trackIndex) whenever the track is
     * unloaded or renumbered.
     */
    private RowLayout rowLayout;

    /**
     * Per-track type visibility, keyed by lower-cased type name; a missing key means visible.
     */
    private Map<String, Boolean> typeVisibility;

    private SequenceTrack originalTrack;

    /**
     * True once the track or its annotations have been changed; while true, unloading keeps
     * annotations in memory instead of moving them to the soft cache.
     */
    private boolean dirty = false;

    /**
     * When true, the next applyPendingAnnotations call sorts the annotation list, so the list is
     * sorted again after a load, a cache restore or an edit.
     */
    private boolean pendingLoad = true;

    /**
     * True when the wrapper list, not only track settings, differs from workingTrack; saveTo and
     * getTrackCopy then rebuild the annotations from the wrappers.
     */
    private boolean annotationsEdited = false;

    /**
     * Makes getLayout rebuild the cached TrackLayout on its next call.
     */
    private boolean layoutStale = false;

    AnnotationColorer colorer;
    /**
     * True for a track created in this session; the constructor then adds its counts to the global
     * type registry, and revert clears it.
     */
    private boolean newTrack;

    TrackLayout layout;

    /**
     * Counts per type of the loaded, non-hidden annotations; only meaningful while annotations is
     * non-null.
     */
    private TypeSet visibleTypes = new TypeSet();
    /**
     * Counts per type of loaded annotations that are not sub-annotations, hidden ones included;
     * used as the collapsed or compact count in getTypeCounts.
     */
    private TypeSet topLevelTypes = new TypeSet();

    /**
     * The number of calls to markChanged() since the last commitEdits()
     */
    private int pendingChangeCount;

    AnnotationUpdater updater;
    /**
     * Set by applyFilter when some annotations matched but AnnotationLimits.limit removed all of
     * them; lets getPreferredHeight reserve space for an empty track.
     */
    private boolean allFilteredOut;

    public void markChanged() {
        pendingChangeCount++;
    }

    /**
     * Sorts at most once per pendingLoad cycle and only when the track is loaded and its
     * annotations are in memory; otherwise the flag stays set for a later call.
     */
    public void applyPendingAnnotations() {
        if (pendingLoad && isLoaded() && annotations != null) {
            pendingLoad = false;
            AnnotationSorter.sort(annotations);
        }
    }

    /**
     * Pairs the annotation list with its layout so that both come back together from the soft
     * cache.
     */
    private static class AnnotationSnapshot {

        List<SequenceAnnotationWrapper> annotations;

        TrackLayout layout;

        private AnnotationSnapshot(List<SequenceAnnotationWrapper> annotations1, TrackLayout layout1) {
            this.annotations = annotations1;
            this.layout = layout1;
        }
    }

    public SequenceViewerAnnotationTrack(final SequenceViewerManager manager, SequenceTrack track, int sequenceIndex, int trackIndex, boolean newTrack) {
        this.rowLayout = RowLayout.forTrack(trackIndex);
        this.manager = manager;
        this.originalTrack = track;
        this.workingTrack = originalTrack.createCopy();
        this.newTrack = newTrack;
        this.sequenceIndex = sequenceIndex;
        this.trackIndex = trackIndex;
        // Starts hidden in an alignment with many sequences; otherwise visible unless the track
        // names a default document that is not among the manager's documents.
        this.visible = !(manager.isAlignment() && manager.hasManySequences()) && (track.getDocumentVisibleByDefaultOn() == null || manager.getDocumentUrns().contains(track.getDocumentVisibleByDefaultOn()));
        this.updater = new AnnotationUpdater(manager, 50, new AnnotationUpdater.ColorerFactory() {
            public void run(AnnotationUpdater updater, ProgressListener listener) {
                final AnnotationColorer colorer;
                // With no colouring qualifier the factory does nothing, and the track's colorer
                // field keeps its value.
                if (workingTrack.getAnnotationColoringQualifier() == null) {
                    colorer = null;
                } else {
                    // The colorer reads qualifier values from the wrappers, so the annotations
                    // must be in memory; if loading fails the factory gives up.
                    if (!loadAnnotations(listener, false, null)) {
                        return;
                    }
                    colorer = createColorer(workingTrack.getAnnotationColoringQualifier(), workingTrack.getAnnotationColoringQualifierColors().get(workingTrack.getAnnotationColoringQualifier()), listener);
                    // The new colorer is installed, and the manager refreshed, through
                    // updater.schedule rather than directly, and only while the track is still
                    // loaded.
                    if (isLoaded()) {
                        updater.schedule(new Runnable() {
                            public void run() {
                                SequenceViewerAnnotationTrack.this.colorer = colorer;
                                manager.refreshAnnotations();
                            }
                        });
                    }
                }
            }
        });
        if (newTrack) {
            // showAllTypes runs before typeVisibility is assigned; it only asks for counts with
            // TypeVisibilityToRespect.none, which never reads typeVisibility.
            showAllTypes();
        }
        typeVisibility = new LinkedHashMap<String, Boolean>();
    }

    public void showAllTypes() {
        adjustTypeVisibility(1);
    }

    public void hideAllTypes() {
        adjustTypeVisibility(-1);
    }

    /**
     * Adds or removes this track's full count of each type in the manager's shared registry; delta
     * is 1 or -1. Example: 12 "gene" annotations with delta -1 adjust the "gene" entry by -12.
     */
    public void adjustTypeVisibility(int delta) {
        for (String type : getAnnotationTypes()) {
            manager.annotationTypes.getType(type).adjustCount(manager, delta * getTypeCounts(type, TypeVisibilityToRespect.none).total);
        }
    }

    /**
     * @return the name of this track.
     */
    public String getTrackName() {
        return workingTrack.getName();
    }

    /**
     * @return all the types of annotations in this AnnotationTrack.
     *         Note that this does not take filtering into account (i.e. all types are returned,
     *         even if certain types are hidden).
     */
    public List<String> getAnnotationTypes() {
        // A new list on every call, sorted case-insensitively, so callers may change it freely.
        List<String> types = new ArrayList<String>();
        if (annotations == null) {
            // annotations not loaded yet; use the types recorded on the track
            types.addAll(workingTrack.getSequenceAnnotationTypes());
        } else {
            // Once loaded, types come from visibleTypes, which only ever receives types of
            // non-hidden annotations.
            types.addAll(visibleTypes.getTypes());
        }
        GeneralUtilities.sort(types, String.CASE_INSENSITIVE_ORDER);
        return types;
    }

    /**
     * Counts non-sub-annotation wrappers per type; works on the cached list as well, and does
     * nothing if neither list is available.
     */
    public void rebuildTopLevelTypes() {
        topLevelTypes.clear();
        for (SequenceAnnotationWrapper wrapper : getAnnotationList()) {
            if (!wrapper.isSubAnnotation()) {
                topLevelTypes.add(wrapper.getType());
            }
        }
    }

    /**
     * Unlike resetUpdater, sets the updater to discard results before cancelling, because the
     * annotation list is about to change and a colorer computed from the old list should not be
     * installed.
     */
    public void cancelPendingUpdates() {
        updater.setDiscardResults(true);
        updater.cancel();
    }

    /**
     * Appends the given annotations to the loaded annotations of this track.
     */
    public void addAnnotations(List<SequenceAnnotation> list) {
        // Stops any colouring in progress before the list grows.
        cancelPendingUpdates();
        for (SequenceAnnotation annotation : list) {
            // Each new wrapper gets the current list size as its index, so indexes keep following
            // list positions.
            annotations.add(manager.annotationTypes.createWrapper(annotation, trackIndex, annotations.size(), sequenceIndex, null));
        }
        // refreshTypes must come before markAnnotationsChanged so the global counts include the
        // new annotations before the colouring restarts.
        refreshTypes();
        markAnnotationsChanged();
    }

    /**
     * Prefers the live list, then the soft-cached snapshot; returns null when neither exists or
     * the cache has been cleared by the garbage collector.
     */
    private List<SequenceAnnotationWrapper> getAnnotationList() {
        if (annotations != null) {
            return annotations;
        }
        if (cachedAnnotations == null) {
            return null;
        }
        AnnotationSnapshot ok = cachedAnnotations.get();
        return ok == null ? null : ok.annotations;
    }

    /**
     * Updates cached wrappers too, so that a later cache restore carries the new index.
     */
    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
        this.rowLayout = RowLayout.forTrack(trackIndex);
        List<SequenceAnnotationWrapper> list = getAnnotationList();
        if (list != null) {
            for (SequenceAnnotationWrapper wrapper : list) {
                wrapper.setTrackIndex(trackIndex);
            }
        }
    }

    public enum TypeVisibilityToRespect {
        none,           // report counts for every type
        topLevelOnly,   // zero the counts of types hidden in the viewer
        inTrackAndTopLevel, // also zero the counts of types hidden in this track
    }

    /**
     * Example with 10 visible "gene" annotations of which 4 are top-level: compact mode gives
     * shown 6 and collapsed 0, otherwise shown 10 and collapsed 4; respecting visibility then
     * zeroes shown and collapsed, but never total.
     */
    public AnnotationLimits.TypeCounts getTypeCounts(String type, TypeVisibilityToRespect respect) {
        // Determine the number of annotations that match the type
        AnnotationLimits.TypeCounts counts = new AnnotationLimits.TypeCounts();
        if (annotations == null) {
            // annotations not loaded yet; use the count recorded on the track
            counts.total = workingTrack.getSequenceAnnotationTypeCount(type);
            counts.shown = counts.total;
        } else {
            counts.total = visibleTypes.getCount(type);
            counts.shown = counts.total;
            if (manager.annotationTypes.isCompactMode()) {
                counts.shown -= topLevelTypes.getCount(type);
            } else {
                counts.collapsed = topLevelTypes.getCount(type);
            }
        }
        if (respect != TypeVisibilityToRespect.none && !manager.annotationTypes.getType(type).visible) {
            counts.shown = 0;
            counts.collapsed = 0;
        }
        if (respect == TypeVisibilityToRespect.inTrackAndTopLevel && !isTypeVisible(type)) {
            counts.shown = 0;
            counts.collapsed = 0;
        }
        return counts;
    }

    /**
     * Sums getTypeCounts over every type from getAnnotationTypes, so it follows the same loaded or
     * unloaded source.
     */
    public AnnotationLimits.TypeCounts getTotalCounts(TypeVisibilityToRespect respect) {
        AnnotationLimits.TypeCounts result = new AnnotationLimits.TypeCounts();
        for (String type : getAnnotationTypes()) {
            result.add(getTypeCounts(type, respect));
        }
        return result;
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
     * Returns whether the track ended up loaded. loaded is set before loadAnnotations so that
     * applyPendingAnnotations inside the load sees isLoaded() as true and sorts the new list.
     */
    public boolean setLoaded(boolean loaded, ProgressListener progress, boolean throwExceptionIfLowMemory, SystemUtilities.LowMemoryChecker checker) {
        this.loaded = loaded;
        this.visible = loaded;
        if (this.loaded) {
            if (!loadAnnotations(progress, throwExceptionIfLowMemory, checker)) {
                // A failed or cancelled load leaves the track both unloaded and hidden.
                this.loaded = false;
                this.visible = false;
            }
        }
        if (!this.loaded) {
            // Running colour work is cancelled, but its results are not marked for discarding.
            resetUpdater();
            rowLayout = RowLayout.forTrack(trackIndex);
            // Edited annotations are never cached, because markAnnotationsChanged sets dirty
            // through markModified; they stay in memory so saveTo can still write them.
            if (annotations != null && !dirty) {
                // unmodified annotations are kept in a soft cache so they can be restored without reloading
                cachedAnnotations = new GeneiousSoftReference<AnnotationSnapshot>(new AnnotationSnapshot(annotations, layout));
                annotations = null;
                layout = null;
            }
        }
        List<SequenceAnnotationWrapper> list = getAnnotationList();
        if (list != null) {
            for (SequenceAnnotationWrapper wrapper : list) {
                // Wrappers in either the live or cached list get their layout redone on the next
                // display.
                wrapper.setNeedsLayout(true);
            }
            rebuildTopLevelTypes();
        }
        return this.loaded;
    }

    /**
     * True if at least one type recorded on the track has a non-negative type order; works without
     * loading annotations.
     */
    public boolean hasDisplayableTypes() {
        for (String type : workingTrack.getSequenceAnnotationTypes()) {
            if (SequenceAnnotationWrapper.getTypeOrder(type) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when fetching gave up on low memory or cancellation; with
     * throwExceptionIfLowMemory those cases throw instead.
     */
    public boolean loadAnnotations(ProgressListener progress, boolean throwExceptionIfLowMemory, SystemUtilities.LowMemoryChecker checker) {
        fetchAnnotations(progress, throwExceptionIfLowMemory, checker);
        return annotations != null;
    }

    private static long lastMemoryWarning = 0;

    /**
     * Shows at most one dialog every five seconds across all tracks; the check and dialog run on
     * the Swing event thread through invokeLater.
     */
    private static void showLowMemoryWarning(final String trackName) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() > lastMemoryWarning + 5000) {
                    lastMemoryWarning = System.currentTimeMillis();
                    Dialogs.showMessageDialog("<html>There is not enough free memory to show track " + trackName + ".<br><br>" + ErrorUtilities.LOW_MEMORY_ADVICE + "</html>");
                    lastMemoryWarning = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * The cache is used once: it is dropped whether or not its content survived, so a cleared
     * reference leads to a full reload.
     */
    private void restoreFromCache() {
        if (annotations != null || cachedAnnotations == null) {
            return;
        }
        AnnotationSnapshot ok = cachedAnnotations.get();
        if (ok != null) {
            annotations = ok.annotations;
            layout = ok.layout;
            // A restored list is sorted again through the pendingLoad path.
            pendingLoad = true;
            applyPendingAnnotations();
        }
        cachedAnnotations = null;
    }

    /**
     * Estimates how many annotations a track will hold, for sizing the low memory check. With long sequences the
     * estimate scales with the number of bases; otherwise it sums the counts of the tracks with the same name.
     */
    private static long estimateMemory(String trackName, SequenceViewerManager manager, int numberOfAnnotations) {
        long basesPerTrack = manager.getBasesPerTrack();
        // Example: 2000 bases per track and 3000 annotations give 6,000,000; 10,000 annotations
        // would give 20,000,000 and be capped at 10,000,000. The product is long, so it cannot
        // overflow.
        if (basesPerTrack > 1000) {
            return Math.min(10000000, numberOfAnnotations * basesPerTrack);
        }
        // For short sequences, the estimate is the annotation count of every track with this name,
        // whether loaded or not.
        return sumAnnotationCounts(SequenceViewerAnnotationTrackActions.getTracksNamed(trackName, manager));
    }

    private static long sumAnnotationCounts(Collection<SequenceViewerAnnotationTrack> tracks) {
        long count = 0;
        for (SequenceViewerAnnotationTrack track : tracks) {
            count += track.getAnnotationCount();
        }
        return count;
    }

    /**
     * Loads in two progress subtasks, fetching then wrapping. Returns null and leaves annotations
     * null on low memory or cancellation unless throwExceptionIfLowMemory is set, in which case
     * those cases throw.
     */
    private List<SequenceAnnotationWrapper> fetchAnnotations(ProgressListener progress, boolean throwExceptionIfLowMemory, SystemUtilities.LowMemoryChecker checker) {
        restoreFromCache();
        if (annotations == null) {
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
            List<SequenceAnnotation> seqAnnotations;
            try {
                seqAnnotations = workingTrack.getSequenceAnnotations(compositeProgress);
            } catch (RuntimeException ex) {
                // Only a RuntimeException whose message contains "out of memory", in any case, is
                // turned into a warning; all others are rethrown.
                if (!throwExceptionIfLowMemory && ex.getMessage() != null && ex.getMessage().toLowerCase().contains("out of memory")) {
                    Logs.warning("Not enough memory to load 1 track " + getTrackName());
                    showLowMemoryWarning(getTrackName());
                    return null;
                } else {
                    throw ex;
                }
            }
            if (progress.isCanceled()) {
                if (throwExceptionIfLowMemory) {
                    throw new RuntimeException("Cancelled");
                } else {
                    return null;
                }
            }
            compositeProgress.beginNextSubtask();
            List<SequenceAnnotationWrapper> list = new ArrayList<SequenceAnnotationWrapper>();

            if (!throwExceptionIfLowMemory && checker == null) {
                checker = createLowMemoryCheckerForSize(estimateMemory(getTrackName(), manager, seqAnnotations.size()));
            }
            Set<String> seenTypes = new HashSet<String>();
            // wrap the annotations
            for (int i = 0; i < seqAnnotations.size(); i++) {
                SequenceAnnotationWrapper wrapper = createWrapper(i, seqAnnotations.get(i));
                // Each distinct type is registered with the manager once per load, on its first
                // wrapper.
                if (seenTypes.add(wrapper.getType())) {
                    manager.annotationTypes.registerType(wrapper);  // register each type once
                }
                list.add(wrapper);
                // Progress and memory are checked on the first annotation, every thousandth and
                // the last. Example: 2500 annotations are checked at indexes 0, 1000, 2000 and
                // 2499.
                if (i % 1000 == 0 || i == seqAnnotations.size() - 1) {
                    if (compositeProgress.setProgress(i, seqAnnotations.size())) {
                        if (throwExceptionIfLowMemory) {
                            throw new RuntimeException("Cancelled");
                        } else {
                            return null;
                        }
                    }
                    if (!throwExceptionIfLowMemory && checker.isLowOnMemory()) {
                        Logs.warning("Not enough memory to load 2 track " + getTrackName());
                        showLowMemoryWarning(getTrackName());
                        return null;
                    }
                }
            }
            // Assigned only after every wrapper is built, so a failed load never leaves a partial
            // list.
            annotations = list;
            String coloringQualifier = workingTrack.getAnnotationColoringQualifier();
            if (coloringQualifier != null) {
                // The settings passed match the track's own, so this does not mark the track
                // modified; it restarts the colour computation for the new list.
                applyColoringQualifier(coloringQualifier, workingTrack.getAnnotationColoringQualifierColors().get(coloringQualifier));
            }
            rebuildVisibleTypes();
            applyPendingAnnotations();
        }
        return annotations;
    }

    public static SystemUtilities.LowMemoryChecker createLowMemoryChecker(Collection<SequenceViewerAnnotationTrack> tracks) {
        return createLowMemoryCheckerForSize(sumAnnotationCounts(tracks));
    }

    /**
     * The threshold is a tenth of the maximum heap, in megabytes, kept between 100 and 500 MB,
     * plus 130 bytes per annotation. Example: a 4,000,000,000-byte heap gives 400 MB; 10,000
     * annotations add 1,300,000 bytes.
     */
    private static SystemUtilities.LowMemoryChecker createLowMemoryCheckerForSize(long sizeInAnnotations) {
        long warningSize = Runtime.getRuntime().maxMemory();
        warningSize /= 1000;
        warningSize /= 1000;
        warningSize = warningSize / 10;
        if (warningSize < 100) {
            warningSize = 100;
        }
        if (warningSize > 500) {
            warningSize = 500;
        }
        warningSize *= 1000 * 1000;

        warningSize += 130 * sizeInAnnotations; // adjust for the track
        return new SystemUtilities.LowMemoryChecker(warningSize);
    }

    /**
     * Hidden wrappers are left out, so counts drawn from visibleTypes ignore them.
     */
    private void rebuildVisibleTypes() {
        visibleTypes.clear();
        for (SequenceAnnotationWrapper wrapper : annotations) {
            if (wrapper.isHidden()) {
                continue;
            }
            visibleTypes.add(wrapper.getType());
        }
    }

    /**
     * Global counts are removed using the old visibleTypes, rebuilt, then added from the new ones;
     * any other order would leave the manager's totals unbalanced.
     */
    private void refreshTypes() {
        hideAllTypes();
        rebuildVisibleTypes();
        showAllTypes();
    }

    private SequenceAnnotationWrapper createWrapper(int i, SequenceAnnotation annotation1) {
        // The wrapper's index is its position i in the track, matching the annotation index in
        // AnnotationId.
        SequenceAnnotationWrapper item = new SequenceAnnotationWrapper(annotation1, trackIndex, i, sequenceIndex, null, manager.annotationTypes.getType(annotation1.getType()));
        item.setFromTrack(true);
        return item;
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Rebuilds rowLayout from the annotations that pass the filter; unloaded tracks keep their
     * previous layout.
     */
    public void applyFilter(AnnotationLimits.FilterSettings filter) {
        allFilteredOut = false;
        if (!isLoaded()) {
            return;
        }
        List<SequenceAnnotationWrapper> loadedAnnotations = getLoadedAnnotations();
        List<SequenceAnnotationWrapper> selected = new ArrayList<SequenceAnnotationWrapper>();
        int sequenceLength = manager.sequences.getSequenceLength(sequenceIndex);
        // In an alignment, filters measure positions against the alignment length instead of the
        // ungapped sequence length.
        if (manager.getAlignmentLength() > 0) {
            sequenceLength = manager.getAlignmentLength();
        }
        for (SequenceAnnotationWrapper annotationWrapper : loadedAnnotations) {
            // Every wrapper loses its row first, so annotations dropped below get no row.
            annotationWrapper.setRow(-1, false);
            if (annotationWrapper.isHidden() || !annotationWrapper.isDisplayable()) {
                continue;
            }
            // The focused annotation is kept even when it fails the filter.
            if (filter.filter == null || annotationWrapper.matchesFilter(filter.filter, sequenceLength, true) || annotationWrapper == manager.selection.getFocusedAnnotation()) {
                selected.add(annotationWrapper);
            }
        }
        int maxAnnotationsPerRow = filter.getMaxAnnotations();

        int originalSize = selected.size();
        // Truncation is reported when more annotations passed than the per-row maximum, using the
        // size measured before limiting.
        AnnotationLimits.limit(selected, true, maxAnnotationsPerRow);
        if (originalSize > maxAnnotationsPerRow) {
            filter.reportTruncated(originalSize, getSequenceIndex());
        }
        if (originalSize > 0 && selected.isEmpty()) {
            allFilteredOut = true;
        }

        rowLayout = manager.annotationTypes.layoutRows(sequenceIndex, trackIndex, selected.toArray(new SequenceAnnotationWrapper[selected.size()]), false, false);
        rowLayout.setStale(false);
    }

    public RowLayout getRowLayout() {
        return rowLayout;
    }

    public void setTrackName(String name) {
        getTrack().setName(name);
        markModified();
    }

    public boolean isAllFilteredOut() {
        return allFilteredOut;
    }

    /**
     * Throws with the track name and the whole list in the message when the index is outside the
     * loaded list.
     */
    public SequenceAnnotationWrapper getAnnotation(int index2) {
        List<SequenceAnnotationWrapper> list = getLoadedAnnotations();
        if (index2 < 0 || index2 >= list.size()) {
            throw new IndexOutOfBoundsException("index=" + index2 + " size=" + list.size() + " for track " + getTrackName() + " annotations=" + list);
        }
        return list.get(index2);
    }

    public List<SequenceAnnotationWrapper> getLoadedAnnotations() {
        checkLoaded();
        return annotations;
    }

    private void checkLoaded() {
        // Thrown whenever annotations are not in memory, including when only the soft cache holds
        // them.
        if (this.annotations == null) {
            throw new IllegalStateException("Annotations have not yet been loaded - call getAnnotations(ProgressListener) first! track=" + sequenceIndex + "/" + trackIndex + " vis=" + loaded + "/" + visible + manager.getStateDescription());
        }
    }

    /**
     * Height follows getPreferredHeight, so an unloaded or empty track is 0 pixels high.
     */
    public int getHeight() {
        return getPreferredHeight();
    }

    public SequenceTrack getTrack() {
        return workingTrack;
    }

    /**
     * @return a copy of the track, including any edited annotations
     */
    public SequenceTrack getTrackCopy() {
        // Without annotation edits, the working track already holds the right annotations and is
        // copied directly.
        if (!annotationsEdited) {
            return workingTrack.createCopy();
        }
        SequenceTrack copy = workingTrack.createCopyWithoutAnnotations();
        List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>();
        // Relies on annotations being in memory, which holds because edited annotations are never
        // moved to the soft cache.
        for (SequenceAnnotationWrapper wrapper : annotations) {
            list.add(wrapper.toSequenceAnnotation(true));
        }
        copy.setAnnotations(list);
        return copy;
    }

    public AnnotationColorer getColorer() {
        return colorer;
    }

    /**
     * Does nothing when both the qualifier and its colour map already match the track, so no
     * modification is recorded and colouring is not recomputed.
     */
    public void setColoringQualifier(String coloringQualifier, Map<Double, Color> colors) {
        boolean coloringSettingsAreTheSame =
                GeneralUtilities.safeEquals(coloringQualifier, getTrack().getAnnotationColoringQualifier()) &&
                        GeneralUtilities.safeEquals(colors, getTrack().getAnnotationColoringQualifierColors().get(coloringQualifier));
        if (coloringSettingsAreTheSame) {
            return;
        }
        applyColoringQualifier(coloringQualifier, colors);
    }

    /**
     * Writes the settings to the track only when they differ, then clears the colorer for a null
     * qualifier or restarts the updater when annotations are loaded.
     */
    private void applyColoringQualifier(String coloringQualifier, Map<Double, Color> colors) {
        if (annotations != null) {
            // Cancels earlier colour work without discarding results before the restart.
            resetUpdater();
        }
        boolean coloringSettingsAreTheSame =
                GeneralUtilities.safeEquals(coloringQualifier, getTrack().getAnnotationColoringQualifier()) &&
                        GeneralUtilities.safeEquals(colors, getTrack().getAnnotationColoringQualifierColors().get(coloringQualifier));
        if (!coloringSettingsAreTheSame) {
            getTrack().setAnnotationColoringQualifier(coloringQualifier);
            if (coloringQualifier != null) {
                getTrack().setAnnotationColoringQualifierColors(coloringQualifier, colors);
            }
            markModified();
        }
        if (coloringQualifier == null) {
            colorer = null;
        } else {
            if (annotations != null) {
                updater.restart();
            }
        }
    }

    /**
     * Goes straight to applyColoringQualifier, so the colorer is rebuilt even though the settings
     * are unchanged.
     */
    public void reapplyColoring() {
        String coloringQualifier = getTrack().getAnnotationColoringQualifier();
        if (coloringQualifier != null) {
            applyColoringQualifier(coloringQualifier, getTrack().getAnnotationColoringQualifierColors().get(coloringQualifier));
        }
    }

    private void resetUpdater() {
        updater.setDiscardResults(false);
        updater.cancel();
    }

    /**
     * Sets dirty and tells the manager the sequence's document has unsaved changes.
     */
    public void markModified() {
        dirty = true;
        manager.documentChanges.markChanged(sequenceIndex);
    }

    /**
     * Mark that the annotations have changed, and a new layout will need to be calculated.
     */
    public void markAnnotationsChanged() {
        this.annotationsEdited = true;
        this.layoutStale = true;
        this.pendingLoad = true;
        markModified();
        // The colorer is recomputed only when one is in use, since qualifier values may have
        // changed.
        if (colorer != null && annotations != null) {
            updater.restart();
        }
    }

    /**
     * Mark that a new layout will need to be calculated, but leave the annotations in memory.
     */
    public void markLayoutStale() {
        this.layoutStale = true;
    }

    /**
     * A fresh working copy is always taken from originalTrack; when dirty, that baseline is first
     * replaced by the current working track and the dirty flag cleared.
     */
    public void revert() {
        newTrack = false;
        resetUpdater();
        if (dirty) {
            originalTrack = workingTrack;
            dirty = false;
        }
        workingTrack = originalTrack.createCopy();
    }

    public boolean isNewTrack() {
        return newTrack;
    }

    /**
     * Writes only when dirty: track settings are copied and, if annotations were edited, the
     * annotation list is rebuilt from the wrappers; a null target means the track was deleted and
     * the user is told. reset clears both flags whether or not anything was written.
     */
    public void saveTo(SequenceTrack track, boolean reset) {
        if (dirty) {
            if (track == null) {
                String msg = "Can't save changes to track " + getTrackName() + " because it has been deleted";
                if (!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(msg);
                } else {
                    Logs.info(msg);
                }
            } else {
                track.copyDataFrom(workingTrack);
                if (annotationsEdited) {
                    List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>();
                    for (SequenceAnnotationWrapper wrapper : annotations) {
                        list.add(wrapper.toSequenceAnnotation(true));
                    }
                    track.setAnnotations(list);
                }
            }
        }
        if (reset) {
            this.annotationsEdited = false;
            this.dirty = false;
        }
    }

    /**
     * Rejects identifiers whose sequence or track index differ from this track's current indexes.
     */
    private void checkIdentifier(AnnotationId id) {
        if (!(id.getSequenceIndex() == sequenceIndex && id.getTrackIndex() == trackIndex)) {
            throw new IllegalArgumentException("Invalid identifier for " + sequenceIndex + "/" + trackIndex + ": " + id);
        }
    }

    /**
     * In consensus mode the layout is built on the consensus, with bases included only when there
     * is an alignment.
     */
    private TrackLayout createLayout() {
        if (manager.isConsensusMode()) {
            return new TrackLayout(manager.getConsensus(), manager.getAlignmentLength() > 0);
        } else {
            return new TrackLayout(manager.sequences.getSequence(sequenceIndex), manager.includeBases(sequenceIndex));
        }
    }

    /**
     * Get the layout of the track.
     * @return TrackLayout - the cached track layout if annotations are loaded, otherwise a new empty layout.
     */
    public TrackLayout getLayout() {
        // Without loaded annotations a new empty layout is returned on every call and nothing is
        // cached.
        if (annotations == null) {
            return createLayout();
        }
        if (layout == null || layoutStale) {
            this.layout = createLayout();
            layout.addAnnotations(annotations);
            layout.calculate();
            layoutStale = false;
        }
        return layout;
    }

    /**
     * Keeps this track's visibleTypes and the manager's global style count in step by the same
     * delta.
     */
    private void moveEntry(AnnotationStyle entry, int delta) {
        visibleTypes.adjust(entry.type, delta);
        entry.adjustCount(manager, delta);
    }

    public SequenceAnnotationWrapper replaceAnnotation(AnnotationId identifier, SequenceAnnotation newAnnotation) {
        checkLoaded();
        cancelPendingUpdates();
        checkIdentifier(identifier);
        SequenceAnnotationWrapper wrapper = createWrapper(identifier.getAnnotationIndex(), newAnnotation);
        SequenceAnnotationWrapper existing = annotations.get(identifier.getAnnotationIndex());
        // The new wrapper keeps the selection state of the one it replaces.
        wrapper.setSelected(existing.isSelected());

        // The old type loses one and the new type gains one, so replacing a "gene" by a "CDS"
        // moves one count between the two.
        moveEntry(existing.getStyle(), -1);
        annotations.set(identifier.getAnnotationIndex(), wrapper);
        moveEntry(wrapper.getStyle(), 1);

        markAnnotationsChanged();
        return wrapper;
    }

    public boolean commitEdits() {
        if (annotations == null || pendingChangeCount == 0) {
            return false;
        }
        cancelPendingUpdates();
        // The result is true only when the number of markChanged calls equals the annotation
        // count, measured before applyEdits runs.
        boolean actuallyChanged = pendingChangeCount == annotations.size();
        List<SequenceAnnotationWrapper> newAnnotations = manager.annotationTypes.applyEdits(getLoadedAnnotations());
        // A null result from applyEdits leaves the list and counts untouched, but the pending
        // count is still reset.
        if (newAnnotations != null) {
            annotations = newAnnotations;
            refreshTypes();
            markAnnotationsChanged();
        }
        pendingChangeCount = 0;
        return actuallyChanged;
    }

    @Override
    public int getPreferredHeight() {
        // Unloaded tracks, or any track while annotations are switched off in the options, take no
        // space.
        if (!loaded) {
            return 0;
        }
        boolean show = (Boolean) manager.options.annotationOptions.showAnnotations.getValue();
        if (!show) {
            return 0;
        }
        // A track whose every match was filtered out still takes at least the renderer's minimum
        // track height, so it stays visible.
        if (rowLayout != null && rowLayout.getRowCount() != 0 || isAllFilteredOut()) {
            // Adds 4 pixels to the row layout height and never drops below the renderer's minimum.
            return rowLayout == null ? 0 : Math.max(rowLayout.getHeight() + 4, manager.renderer.getMinimumTrackHeight());
        } else {
            return 0;
        }
    }

    @Override
    public RowLayout getRowLayoutOverride() {
        return rowLayout;
    }

    @Override
    public int getRenderType() {
        return 2;
    }

    /**
     * Before loading, the count comes from the track itself, so no annotations are read.
     */
    public int getAnnotationCount() {
        if (annotations == null) {
            return workingTrack.getSequenceAnnotationCount();
        }
        List<SequenceAnnotationWrapper> temp = getLoadedAnnotations();
        return temp.size();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(Boolean isHighlighted) {
        this.highlighted = isHighlighted;
    }

    /**
     * Returns the value of the first track-level qualifier with this exact name, or an empty
     * string when none matches.
     */
    public String getQualifierValue(String qualifierName) {
        List<SequenceAnnotationQualifier> qualifiers = getTrack().getQualifiers();
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if (qualifier.getName().equals(qualifierName)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Allows annotations to be replaced by different ones.
     * @param factory provides mappings
     * @return true if a replacement occurred
     */
    public boolean applyWrapperMapping(AnnotationTransform factory) {
        // Loads with throwExceptionIfLowMemory set, so low memory or cancellation throws instead
        // of returning null.
        loadAnnotations(ProgressListener.EMPTY, true, null);
        cancelPendingUpdates();
        List<SequenceAnnotationWrapper> replacement = new ArrayList<SequenceAnnotationWrapper>();
        boolean changed = false;
        // Each annotation is passed to the transform; a null result keeps the existing wrapper,
        // and a replacement inherits a true selection.
        for (SequenceAnnotationWrapper existing : annotations) {
            SequenceAnnotationWrapper newWrapper = factory.transform(existing);
            if (newWrapper != null) {
                changed = true;
                if (existing.isSelected()) {
                    newWrapper.setSelected(true);
                }
                replacement.add(newWrapper);
            } else {
                replacement.add(existing);
            }
        }
        // On any replacement the global type counts are rebuilt and dirty, edited and stale-layout
        // flags set, but annotations are not re-sorted.
        if (changed) {
            annotations = replacement;
            refreshTypes();
            dirty = true;
            annotationsEdited = true;
            layoutStale = true;
            return true;
        } else {
            return false;
        }
    }

    public SequenceTrack getOriginalTrack() {
        return originalTrack;
    }

    /**
     * A gradient map wins; otherwise non-hidden qualifier values choose between a numeric colorer
     * and a plain AnnotationColorer. Empty values are skipped, and the first non-numeric value
     * selects the plain colorer.
     */
    public AnnotationColorer createColorer(String coloringQualifier, Map<Double, Color> gradientColors, ProgressListener progress) {
        AnnotationColorer colorer;
        if (coloringQualifier == null) {
            return null;
        }
        if (gradientColors != null) {
            return new GradientAnnotationColorer(coloringQualifier, gradientColors);
        }
        Set<BigDecimal> numbers = new HashSet<BigDecimal>();
        Set<BigDecimal> negative = new HashSet<BigDecimal>();
        boolean allValuesNumeric = true;
        // Cancellation is checked per annotation and returns null, so no colorer is installed.
        for (SequenceAnnotationWrapper wrapper : annotations) {
            if (progress.isCanceled()) {
                return null;
            }
            if (wrapper.isHidden()) {
                continue;
            }
            String value = wrapper.getQualifierValue(coloringQualifier);
            if (value.length() > 0) {
                try {
                    BigDecimal d = NumericAnnotationColorer.parseNumber(value);
                    // Zero counts as non-negative.
                    if (d.compareTo(new BigDecimal(0)) < 0) {
                        negative.add(d);
                    } else {
                        numbers.add(d);
                    }
                } catch (NumberFormatException e) {
                    allValuesNumeric = false;
                    break;
                }
            }
        }
        if (allValuesNumeric) {
            List<BigDecimal> list = new ArrayList<BigDecimal>(numbers);
            Collections.sort(list);
            List<BigDecimal> negativeList = new ArrayList<BigDecimal>(negative);
            Collections.sort(negativeList);
            // Positive and negative values get separate samples only when both exist; otherwise
            // the non-empty set is sampled, or an empty array if no value was numeric.
            if (negativeList.size() > 0 && list.size() > 0) {
                colorer = new NumericAnnotationColorer(coloringQualifier, sampleDecimals(list), sampleDecimals(negativeList));
            } else {
                colorer = new NumericAnnotationColorer(coloringQualifier, sampleDecimals(list.size() > 0 ? list : negativeList));
            }
        } else {
            colorer = new AnnotationColorer(coloringQualifier);
        }
        return colorer;
    }

    /**
     * Picks at most 10 values at an even stride from the sorted list. Example: 25 values give a
     * stride of 2 and indexes 0, 2, …, 18; 15 values give a stride of 1 and the first ten; an
     * empty list gives an empty array.
     */
    private BigDecimal[] sampleDecimals(List<BigDecimal> list) {
        BigDecimal[] sample = new BigDecimal[Math.min(list.size(), 10)];
        for (int i = 0, j = 0; j < list.size() && i < sample.length; i++, j += Math.max(list.size() / sample.length, 1)) {
            sample[i] = list.get(j);
        }
        return sample;
    }

    public void setTrackQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
        getTrack().setQualifiers(qualifiers);
        markModified();
    }

    /**
     * Also updates cached wrappers, so a restored snapshot carries the new index.
     */
    public void setSequenceIndex(int newIndex) {
        if (newIndex == sequenceIndex) {
            return;
        }
        this.sequenceIndex = newIndex;
        List<SequenceAnnotationWrapper> annotationList = getAnnotationList();
        if (annotationList != null) {
            for (SequenceAnnotationWrapper wrapper : annotationList) {
                wrapper.setSequenceIndex(newIndex);
            }
        }
    }

    /**
     * Lookup is case-insensitive, and types never set are reported visible.
     */
    public boolean isTypeVisible(String type) {
        Boolean visible = typeVisibility.get(type.toLowerCase());
        return visible == null ? true : visible;
    }

    public void setTypeVisible(String type, boolean visible) {
        typeVisibility.put(type.toLowerCase(), visible);
    }

    public List<String> getHiddenTypes() {
        List<String> hidden = new ArrayList<String>();
        List<String> types = getAnnotationTypes();
        for (String type : types) {
            if (!isTypeVisible(type)) {
                hidden.add(type);
            }
        }
        return hidden;
    }

    /**
     * Shown by default only when the manager shows default tracks and either the track is loaded
     * with CDS or mRNA, or it has Junction annotations and names a default document the manager
     * holds. That last case also needs the annotations to load.
     */
    public boolean isVisibleByDefault() {
        if (!manager.isShowingDefaultTracks()) {
            return false;
        }

        if (isLoaded() && hasCdsOrMrna()) {
            // was already loaded and has CDS or mRNA so continue to show it
            return true;
        }

        URN documentVisibleByDefaultOn = workingTrack.getDocumentVisibleByDefaultOn();
        if (documentVisibleByDefaultOn == null) {
            return false;
        }
        if (getTypeCounts("Junction", TypeVisibilityToRespect.none).total == 0) {
            return false;
        }
        if (!manager.getDocumentUrns().contains(documentVisibleByDefaultOn)) {
            return false;
        }
        return loadAnnotations(ProgressListener.EMPTY, false, null);
    }

    private boolean hasCdsOrMrna() {
        return getTypeCounts("CDS", TypeVisibilityToRespect.none).total > 0 || getTypeCounts("mRNA", TypeVisibilityToRespect.none).total > 0;
    }

    public AnnotationId getKey() {
        // Integer.MIN_VALUE in the annotation index slot gives a key for the track as a whole,
        // distinct from every valid annotation index.
        return new AnnotationId(getSequenceIndex(), getTrackIndex(), Integer.MIN_VALUE);
    }

    public List<String> getColoringQualifiers() {
        return workingTrack.getTrackColoringQualifiers();
    }
}

/*
 * Wraps one annotation track of a sequence in the viewer, holding an editable copy of the source
 * SequenceTrack and loading its annotations into wrappers only when the track is activated.
 * Deactivating parks unmodified wrappers and their layout behind a soft reference, so the garbage
 * collector may reclaim them and reactivation can restore them without a reload. Edits first call
 * beginUpdate to cancel pending recoloring, then rebuild the per-type count index, adjust the
 * manager's global type counts through collapse and expand, and mark the track modified so saveTo
 * can copy it back to the source track. filter builds the render item whose rows and content
 * height drive calculateHeight, and the expanded-details flag is stored per track name in the
 * document's preferences.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.rendering.BaseTrack;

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
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SequenceViewerAnnotationTrack extends BaseTrack {

    /**
     * active means annotations were requested and loaded; setActive forces shown to match it,
     * while the constructor and setShown set shown on its own.
     */
    private boolean active;
    private boolean shown;
    private boolean marked;

    /**
     * Working copy of originalTrack; every edit goes here until saveTo copies it back or
     * resetTrack replaces it.
     */
    SequenceTrack track;

    private int sequenceIndex;
    private int trackIndex;

    private SequenceViewerManager manager;
    /**
     * Null while the track is unloaded; in that state counts and type names come from track
     * metadata instead of the wrappers.
     */
    private List<SequenceAnnotationWrapper> annotations;
    /**
     * Holds wrappers and layout of a deactivated, unmodified track; the referent may be cleared at
     * any time, so every reader checks get() for null.
     */
    private SoftReference<CachedState> cachedState = null;
    private AnnotationTrackItem trackItem;
    /**
     * Keys are lower-cased type names; a missing key counts as visible.
     */
    private Map<String, Boolean> typeVisibility;

    private SequenceTrack originalTrack;
    private boolean modified = false;

    /**
     * Set whenever the wrapper list is replaced or restored, so linkGenes runs once for each new
     * list.
     */
    private boolean linkPending = true;


    /**
     * When true, saveTo and createTrackCopy rebuild the annotation list from the wrappers instead
     * of relying on the working copy's own annotations.
     */
    private boolean annotationsReplaced = false;
    /**
     * Forces getLayout to rebuild the layout on its next call.
     */
    private boolean layoutDirty = false;

    AnnotationColorer colorer;
    private boolean newTrack;
    AnnotationLayout layout;

    /**
     * Counts non-deleted loaded annotations per type; it is only meaningful while annotations is
     * non-null.
     */
    private AnnotationTypeIndex typeIndex = new AnnotationTypeIndex();
    /**
     * Counts, per type, the annotations that fail the current filter, as collected by
     * updateHiddenTypes.
     */
    private AnnotationTypeIndex hiddenTypes = new AnnotationTypeIndex();

    private boolean detailsExpanded = false;
    private static final String DETAILS_PREFERENCE_NODE = "expandedTrackDetails";
    
    /**
     * commitPendingChanges compares this count with the annotation count to report whether every
     * annotation had a pending change.
     */
    private int pendingCount = 0;

    public void incrementPendingChanges() {
        pendingCount++;
    }

    /**
     * The flag is cleared before linking, so each wrapper list is linked once; unloaded or
     * inactive tracks keep the flag set until a later call.
     */
    public void linkGenes() {
        if(linkPending && isActive() && annotations != null) {
            linkPending = false;
            GeneLinker.linkAll(annotations);
        }
    }

    public boolean isDetailsExpanded() {
        return detailsExpanded;
    }

    /**
     * The in-memory flag is updated even when no preferences node is available; a failed write is
     * only logged.
     */
    public void setDetailsExpanded(boolean detailsExpanded) {
        this.detailsExpanded = detailsExpanded;
        Preferences preferences = detailsPreferences();
        if (preferences != null) {
            try {
                preferences.putBoolean(preferenceKey(track.getName()), detailsExpanded);
            } catch (RuntimeException e) {
                Logs.warning("Failed to persist track details expanded state", e);
            }
        }
    }

    /**
     * Defaults to collapsed when there is no document, no URN, or the read fails.
     */
    private void loadDetailsExpanded() {
        Preferences preferences = detailsPreferences();
        if (preferences == null) {
            return;
        }
        try {
            detailsExpanded = preferences.getBoolean(preferenceKey(track.getName()), false);
        } catch (RuntimeException e) {
            detailsExpanded = false;
        }
    }

    /**
     * Removes the stored flag for a name that is no longer in use, as rename does.
     */
    private void clearDetailsExpanded(String trackName) {
        Preferences preferences = detailsPreferences();
        if (preferences != null) {
            try {
                preferences.remove(preferenceKey(trackName));
            } catch (RuntimeException e) {
                Logs.warning("Failed to clear track details expanded preference", e);
            }
        }
    }

    /**
     * Keys longer than the Preferences limit keep a prefix plus "_" and the hex hash, so the
     * result never exceeds MAX_KEY_LENGTH. Example: a 100-character name with a hash of ff →
     * suffix "_ff" (3 chars) → first 77 chars + "_ff" = 80 chars. Long names that share a prefix
     * still differ through their hashes.
     */
    private static String preferenceKey(String trackName) {
        if (trackName.length() <= Preferences.MAX_KEY_LENGTH) {
            return trackName;
        }
        String suffix = "_" + Integer.toHexString(trackName.hashCode());
        return trackName.substring(0, Preferences.MAX_KEY_LENGTH - suffix.length()) + suffix;
    }

    /**
     * Preferences are keyed on the URN of the manager's first document; any exception gives null,
     * so callers skip persistence instead of failing.
     */
    private Preferences detailsPreferences() {
        try {
            AnnotatedPluginDocument doc = manager.getDocument(0, true, false);
            if (doc == null) {
                return null;
            }
            URN urn = doc.getURN();
            if (urn == null) {
                return null;
            }
            return SequenceViewerManager.getDocumentPreferences(urn).node(DETAILS_PREFERENCE_NODE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Snapshot parked in cachedState; the layout is kept with the wrappers so a restored track
     * doesn't need to lay out again.
     */
    private static class CachedState {
        List<SequenceAnnotationWrapper> annotations;
        AnnotationLayout layoutState;

        private CachedState(List<SequenceAnnotationWrapper> annotations, AnnotationLayout layoutState) {
            this.annotations = annotations;
            this.layoutState = layoutState;
        }
    }

    /**
     * The track starts shown unless the manager is in overview mode and hides new tracks, and only
     * if it either has no default document or that document is one of the manager's documents.
     */
    public SequenceViewerAnnotationTrack(final SequenceViewerManager manager, SequenceTrack track, int sequenceIndex, int trackIndex, boolean newTrack) {
        trackItem = AnnotationTrackItem.forTrack(trackIndex);
        this.manager = manager;
        originalTrack = track;
        this.track = this.originalTrack.createCopy();
        this.newTrack = newTrack;
        this.sequenceIndex = sequenceIndex;
        this.trackIndex = trackIndex;
        this.shown = !(manager.isOverviewMode() && manager.hidesNewTracks()) && (track.getDocumentVisibleByDefaultOn() == null || manager.getDocumentUrns().contains(track.getDocumentVisibleByDefaultOn()));
        // Builds colorers off the event thread and posts the assignment and refresh to the
        // manager's event queue; a canceled run discards its result. beginUpdate and endUpdate
        // cancel pending runs.
        redrawScheduler = new RedrawScheduler(manager, 50, new RunnableWithProgress(){
            public Object run(ProgressListener progress) {
                String name = SequenceViewerAnnotationTrack.this.track.getAnnotationColoringQualifier();
                Map<Double, Color> colors = SequenceViewerAnnotationTrack.this.track.getAnnotationColoringQualifierColors().get(name);
                final AnnotationColorer colorer = createColorer(name, colors, progress);
                if(!progress.isCanceled()) {
                    manager.eventQueue.post(new Runnable() {
                        public void run() {
                            SequenceViewerAnnotationTrack.this.colorer = colorer;
                            manager.refresh();
                        }
                    });
                }
                return null;
            }
        });

        // A new track adds its per-type totals to the manager's global counts right away; collapse
        // later removes the same amounts.
        if(newTrack) {
            expand();
        }
        typeVisibility = new LinkedHashMap<String, Boolean>();
        loadDetailsExpanded();
    }

    public void expand() {
        changeExpansion(1);
    }

    public void collapse() {
        changeExpansion(-1);
    }

    /**
     * Adds by times this track's total per type (with no visibility filtering) to each global type
     * entry, so expand (+1) and collapse (-1) are exact inverses as long as the type index is
     * unchanged between them.
     */
    public void changeExpansion(int by) {
        for(String type : typeNames()) {
            manager.annotationTypes.getType(type).adjustCount(manager, by*typeCounts(type, TypeVisibilityToRespect.none).total);
        }
    }

    public String getName() {
        return track.getName();
    }

    /**
     * Comes from track metadata while unloaded and from typeIndex once loaded, so deleted
     * annotations drop out only after loading; the result is sorted case-insensitively.
     */
    public List<String> typeNames() {
        List<String> types = new ArrayList<String>();
        if(annotations==null) {
            types.addAll(track.getSequenceAnnotationTypes());
        }
        else {
            types.addAll(typeIndex.getTypes());
        }
        GeneralUtilities.sort(types, String.CASE_INSENSITIVE_ORDER);
        return types;
    }

    /**
     * Runs over cached wrappers too, which lets setActive refresh hidden counts after
     * deactivation.
     */
    public void updateHiddenTypes() {
        hiddenTypes.clear();
        for(SequenceAnnotationWrapper wrapper : currentAnnotations()) {
            if(!wrapper.passesFilter()) {
                hiddenTypes.add(wrapper.getType());
            }
        }
    }

    /**
     * Cancels any scheduled recolor and lets a running one be interrupted before the wrapper list
     * changes.
     */
    public void beginUpdate() {
        redrawScheduler.setMayInterrupt(true);
        redrawScheduler.cancel();
    }

    /**
     * Requires loaded annotations; each new wrapper takes the next index at the end of the list,
     * and refreshAfterChange keeps the global type counts in step.
     */
    public void addAnnotations(List<SequenceAnnotation> added) {
        beginUpdate();
        for(SequenceAnnotation annotation : added) {
            annotations.add(manager.annotationTypes.createWrapper(annotation, trackIndex, annotations.size(), sequenceIndex, null));
        }
        refreshAfterChange();
        markAnnotationsChanged();
    }

    /**
     * Returns the loaded list, else the soft-cached list if it hasn't been cleared, else null; it
     * never restores the cache into annotations.
     */
    private List<SequenceAnnotationWrapper> currentAnnotations() {
        if(annotations != null) {
            return annotations;
        }
        else if(cachedState==null) {
            return null;
        }
        CachedState state = cachedState.get();
        return state != null ? state.annotations : null;
    }

    /**
     * Wrappers carry their own track index, so each one, cached ones included, must be updated
     * along with the render item.
     */
    public void setTrackIndex(int newIndex) {
        trackIndex = newIndex;
        trackItem = AnnotationTrackItem.forTrack(newIndex);
        List<SequenceAnnotationWrapper> annos = currentAnnotations();
        if(annos != null) {
            for(SequenceAnnotationWrapper wrapper : annos) {
                wrapper.setTrackIndex(newIndex);
            }
        }
    }

    /**
     * none ignores all visibility, topLevelOnly zeroes types hidden globally in the manager, and
     * inTrackAndTopLevel also zeroes types hidden in this track.
     */
    public enum TypeVisibilityToRespect {none, topLevelOnly, inTrackAndTopLevel}

    /**
     * Example for a loaded track with 10 annotations of a type, 3 of which fail the filter: with
     * hideFiltered, visible=7 and filtered is left as is; otherwise visible=10 and filtered=3.
     * Unloaded tracks report visible=total, because no filter results exist yet.
     */
    public AnnotationFilter.TypeCounts typeCounts(String type, TypeVisibilityToRespect respect) {
        AnnotationFilter.TypeCounts counts = new AnnotationFilter.TypeCounts();
        if(annotations==null) {
            counts.total = track.getSequenceAnnotationTypeCount(type);
            counts.visible = counts.total;
        }
        else {
            counts.total = typeIndex.getCount(type);
            counts.visible = counts.total;
            if(manager.annotationTypes.hideFiltered()) {
                counts.visible -= hiddenTypes.getCount(type);
            }
            else {
                counts.filtered = hiddenTypes.getCount(type);
            }
        }
        if(respect != TypeVisibilityToRespect.none && !manager.annotationTypes.getType(type).visible) {
            counts.visible = 0;
            counts.filtered = 0;
        }
        if(respect == TypeVisibilityToRespect.inTrackAndTopLevel) {
            if(!isTypeVisible(type)) {
                counts.visible = 0;
                counts.filtered = 0;
            }
        }
        return counts;
    }

    /**
     * Sums the per-type counts over typeNames, so it follows the same loaded/unloaded source rule.
     */
    public AnnotationFilter.TypeCounts typeCounts(TypeVisibilityToRespect respect) {
        AnnotationFilter.TypeCounts counts = new AnnotationFilter.TypeCounts();
        for(String type : typeNames()) {
            counts.add(typeCounts(type, respect));
        }
        return counts;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean b) {
        shown = b;
    }    

    /**
     * Returns the resulting active state; a failed load resets both flags. On deactivation,
     * pending recolor is cancelled without interruption, and unmodified annotations move into the
     * soft cache. Modified ones stay held, so unsaved edits can't be reclaimed. Any remaining
     * wrappers, live or cached, are marked stale and hidden counts are recomputed.
     */
    public boolean setActive(boolean newActive, ProgressListener progress, boolean forceLoad, SystemUtilities.LowMemoryChecker lowMemoryChecker) {
        this.active = newActive;
        shown = newActive;
        if(active) {
            if(!loadAnnotations(progress, forceLoad, lowMemoryChecker)) {
                active = false;
                shown = false;
            }
        }

        if(!active) {
            endUpdate();
        }
        if(!active) {
            trackItem = AnnotationTrackItem.forTrack(trackIndex);
            if(annotations != null && !modified) {
                cachedState = new GeneiousSoftReference<CachedState>(new CachedState(annotations, layout));
                annotations = null;
                layout = null;
            }
        }
        List<SequenceAnnotationWrapper> annos = currentAnnotations();
        if(annos != null) {
            for(SequenceAnnotationWrapper wrapper : annos) {
                wrapper.setStale(true);
            }
            updateHiddenTypes();
        }
        return active;
    }

    /**
     * Reads type names from track metadata, so it works whether or not annotations are loaded.
     */
    public boolean hasTypeWithIndex() {
        for(String type : track.getSequenceAnnotationTypes()) {
            if(SequenceAnnotationWrapper.indexOfType(type) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when wrappers are now held; cancellation or low memory in a non-forced
     * load yields false.
     */
    public boolean loadAnnotations(ProgressListener progress, boolean forceLoad, SystemUtilities.LowMemoryChecker lowMemoryChecker) {
        loadWrappers(progress, forceLoad, lowMemoryChecker);
        return annotations != null;
    }

    /**
     * Shared by all tracks and only read or written on the Swing thread inside warnLowMemory.
     */
    private static long lastWarningTime = 0;

    /**
     * Throttles the dialog to at most one per 5 seconds across every track, so loading many tracks
     * in low memory shows one warning.
     */
    private static void warnLowMemory(final String trackName) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            if(System.currentTimeMillis() > lastWarningTime + 5000) {
                lastWarningTime = System.currentTimeMillis();
                Dialogs.showMessageDialog("<html>There is not enough free memory to show track " + trackName + ".<br><br>" + ErrorUtilities.f + "</html>");
                lastWarningTime = System.currentTimeMillis();                
            }
        }});
    }

    /**
     * The cache reference is dropped whether or not its referent survived; a restored list is
     * relinked because linking state isn't cached.
     */
    private void restoreCache() {
        if(annotations == null && cachedState!=null) {
            CachedState state = cachedState.get();
            if(state != null) {
                annotations = state.annotations;
                layout = state.layoutState;
                linkPending = true;
                linkGenes();
            }
            cachedState = null;
        }
    }

    /**
     * With more than 1000 bytes per annotation, the estimate is count times that size, capped at
     * 10,000,000. Example: 2000 bytes × 8000 annotations = 16,000,000 → 10,000,000. Otherwise the
     * total annotation count of all tracks with this name is returned.
     */
    private static long estimateMemory(String name, SequenceViewerManager manager, int count) {
        long mem = manager.getBytesPerAnnotation();

        if(mem > 1000) {
            return Math.min(10000 * 1000, count*mem);
        }
        return totalAnnotationCount(SequenceViewerAnnotationTrackActions.getTracksNamed(name, manager));
    }

    /**
     * Unloaded tracks contribute their metadata count, so the sum needs no loading.
     */
    private static long totalAnnotationCount(Collection<SequenceViewerAnnotationTrack> tracks) {
        long n = 0;
        for(SequenceViewerAnnotationTrack track : tracks) {
            n += track.annotationCount();
        }
        return n;
    }

    /**
     * Fetching the raw annotations and wrapping them are the two halves of the progress. A forced
     * load rethrows errors and turns cancellation into an exception; a non-forced load returns
     * null on out-of-memory, cancellation or low memory, and annotations stays null.
     */
    private List<SequenceAnnotationWrapper> loadWrappers(ProgressListener progress, boolean forceLoad, SystemUtilities.LowMemoryChecker lowMemoryChecker) {
        restoreCache();
        if(annotations==null) {
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
            List<SequenceAnnotation> originalAnnotations;
            try {
                originalAnnotations = track.getSequenceAnnotations(compositeProgress);
            } catch (RuntimeException e) {
                // Out-of-memory failures are recognized only from the exception message text;
                // other runtime errors always propagate.
                if(!forceLoad && e.getMessage() != null && e.getMessage().toLowerCase().contains("out of memory")) {
                    Logs.warning("Not enough memory to load 1 track " + getName());
                    warnLowMemory(getName());
                    return null;
                }
                throw e;
            }
            if(progress.isCanceled()) {
                if(forceLoad) {
                    throw new RuntimeException("Cancelled");
                }
                return null;
            }
            compositeProgress.beginNextSubtask();
            List<SequenceAnnotationWrapper> wrappers = new ArrayList<SequenceAnnotationWrapper>();

            // Forced loads get no checker built here, and the check below is skipped for them
            // anyway, so they ignore memory pressure.
            if(!forceLoad && lowMemoryChecker == null) {
                lowMemoryChecker = lowMemoryChecker(estimateMemory(getName(), manager, originalAnnotations.size()));
            }

            Set<String> typesFound = new HashSet<String>();

            for(int i=0; i < originalAnnotations.size(); i++) {
                SequenceAnnotationWrapper wrapper = createWrapper(i, originalAnnotations.get(i));
                // Each type is registered with the manager once per load, on its first wrapper.
                if(typesFound.add(wrapper.getType())) {
                    manager.annotationTypes.registerType(wrapper);
                }
                wrappers.add(wrapper);
                // Progress and memory are checked every 1000 annotations and on the last one; for
                // 2500 annotations that is i = 0, 1000, 2000 and 2499.
                if(i % 1000 == 0 || i==originalAnnotations.size()-1) {
                    if(compositeProgress.setProgress(i, originalAnnotations.size())) {
                        if(forceLoad) {
                            throw new RuntimeException("Cancelled");
                        }
                        return null;
                    }
                    if(!forceLoad && lowMemoryChecker.isLowOnMemory()) {
                        Logs.warning("Not enough memory to load 2 track " + getName());
                        warnLowMemory(getName());
                        return null;
                    }
                }
            }
            // The list is published only after every wrapper is built, so an aborted load leaves
            // no partial list behind.
            annotations = wrappers;
            // Coloring is applied after annotations is set, so applyColoringQualifier schedules
            // the colorer build instead of skipping it.
            String name = track.getAnnotationColoringQualifier();
            if(name != null) {
                applyColoringQualifier(name, track.getAnnotationColoringQualifierColors().get(name));
            }
            rebuildTypeIndex();
            linkGenes();
        }
        return annotations;
    }

    /**
     * Sizes the checker from the combined annotation count of the given tracks.
     */
    public static SystemUtilities.LowMemoryChecker lowMemoryCheckerFor(Collection<SequenceViewerAnnotationTrack> tracks) {
        return lowMemoryChecker(totalAnnotationCount(tracks));
    }

    /**
     * The base margin is 10% of the maximum heap in MB, clamped to 100–500 MB, plus 130 bytes for
     * each estimated unit. Example: a 4000 MB heap gives 400 MB, so 400,000,000 + 130 × estimate
     * is passed to LowMemoryChecker.
     */
    private static SystemUtilities.LowMemoryChecker lowMemoryChecker(long estimatedBytes) {
        long maxMemoryInMB = Runtime.getRuntime().maxMemory()/1000/1000;
        long thresholdSize = maxMemoryInMB / 10;
        if(thresholdSize < 100) {
            thresholdSize = 100;
        }
        if(thresholdSize > 500) {
            thresholdSize = 500;
        }
        return new SystemUtilities.LowMemoryChecker(thresholdSize*1000*1000 + 130*estimatedBytes);
    }

    /**
     * Deleted wrappers are excluded, so counts reflect only live annotations.
     */
    private void rebuildTypeIndex() {
        typeIndex.clear();
        for(SequenceAnnotationWrapper wrapper : annotations) {
            if(!wrapper.isDeleted()) {
                typeIndex.add(wrapper.getType());
            }
        }
    }

    /**
     * The order matters: collapse subtracts the counts of the old index, the rebuild applies the
     * change, and expand adds the new counts. Reordering would leave the global type counts off.
     */
    private void refreshAfterChange() {
        collapse();
        rebuildTypeIndex();        
        expand();
    }

    /**
     * Track wrappers are flagged as coming from a track; the index is the annotation's position in
     * this track's list.
     */
    private SequenceAnnotationWrapper createWrapper(final int trackAnnoIndex, SequenceAnnotation annotation) {
        SequenceAnnotationWrapper result = new SequenceAnnotationWrapper(annotation, trackIndex, trackAnnoIndex, sequenceIndex, null, manager.annotationTypes.getType(annotation.getType()));
        result.setFromTrack(true);
        return result;
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Lookup is case-insensitive because setTypeVisible stores lower-cased keys.
     */
    public boolean isTypeVisible(String type) {
        Boolean b = typeVisibility.get(type.toLowerCase());
        return b == null || b;
    }

    public void setTypeVisible(String type, boolean visible) {
        typeVisibility.put(type.toLowerCase(), visible);
    }

    public List<String> getHiddenTypeNames() {
        List<String> hidden = new ArrayList<String>();
        for(String type : typeNames()) {
            if(!isTypeVisible(type)) {
                hidden.add(type);
            }
        }
        return hidden;
    }


    /**
     * True when annotations passed the filter but the display limit cut them all; calculateHeight
     * then still reserves space for the track.
     */
    private boolean emptyAfterFilter;

    /**
     * Inactive tracks only clear the flag and keep their old item. Every wrapper's row is reset
     * before filtering, so excluded ones carry no stale row. When the viewer has an alignment, the
     * alignment length replaces the sequence length for overlap tests.
     */
    public void filter(AnnotationFilter.DisplayLimit displayLimit) {
        emptyAfterFilter = false;
        if(!isActive()) {
            return;
        }
        List<SequenceAnnotationWrapper> originalAnnotations = getAnnotations();
        List<SequenceAnnotationWrapper> visible = new ArrayList<SequenceAnnotationWrapper>();

        int seqLength = manager.sequences.getLength(sequenceIndex);
        if(manager.getAlignmentLength() > 0) {
            seqLength = manager.getAlignmentLength();
        }

        for(SequenceAnnotationWrapper wrapper : originalAnnotations) {
            wrapper.setRow(-1, false);
            if (wrapper.isDeleted() || !wrapper.isVisible()) {
                continue;
            }

            // The annotation being edited stays in even outside the displayed region, so editing
            // it never makes it vanish.
            if (displayLimit.region != null
                && !wrapper.overlaps(displayLimit.region, seqLength, true)
                && wrapper != manager.selection.getEditingAnnotation()) {
                continue;
            }
            visible.add(wrapper);
        }
        // Truncation is reported only when the count before limiting exceeds the maximum.
        int maxNumber = displayLimit.getMaximum();
        int originalVisible = visible.size();
        AnnotationFilter.limit(visible, true, maxNumber);
        if(originalVisible > maxNumber) {
            displayLimit.reportTruncated(originalVisible, getSequenceIndex());
        }

        if(originalVisible > 0 && visible.isEmpty()) {
            emptyAfterFilter = true;
        }
        // The new item is built from the filtered array and marked as not needing layout.
        trackItem = manager.annotationTypes.createTrackItem(this.sequenceIndex, trackIndex, visible.toArray(new SequenceAnnotationWrapper[visible.size()]), false, false);
        trackItem.setNeedsLayout(false);
    }

    public AnnotationTrackItem getItem() {
        return trackItem;
    }

    /**
     * The details preference is keyed by name, so a real rename drops the old key and collapses
     * the details; markModified runs even if the name is unchanged.
     */
    public void rename(String newName) {
        String oldName = getTrack().getName();
        getTrack().setName(newName);
        markModified();
        if (!Objects.equals(oldName, newName)) {
            clearDetailsExpanded(oldName);
            detailsExpanded = false;
        }
    }

    public boolean isEmptyAfterFilter() {
        return emptyAfterFilter;
    }

    /**
     * Throws with the track name and list contents when the index is out of range; it requires
     * loaded annotations.
     */
    public SequenceAnnotationWrapper getAnnotation(int trackAnnoIndex) {
        List<SequenceAnnotationWrapper> originalAnnotations = getAnnotations();
        if(trackAnnoIndex < 0 || trackAnnoIndex >= originalAnnotations.size()) {
            throw new IndexOutOfBoundsException("index=" + trackAnnoIndex + " size=" + originalAnnotations.size() + " for track " + getName() + " annotations=" + originalAnnotations);
        }
        return originalAnnotations.get(trackAnnoIndex);
    }

    public List<SequenceAnnotationWrapper> getAnnotations() {
        checkLoaded();
        return annotations;
    }

    /**
     * Unloaded access is a caller error; the message carries indexes, flags and manager state to
     * help diagnose it.
     */
    private void checkLoaded() {
        if(annotations == null) {
            throw new IllegalStateException("Annotations have not yet been loaded - call getAnnotations(ProgressListener) first! track=" + sequenceIndex + "/" + trackIndex + " vis=" + active + "/" + shown + manager.describeState());
        }
    }

    public int getHeight() {
        return calculateHeight();
    }

    public SequenceTrack getTrack() {
        return track;
    }

    /**
     * Without replaced annotations, a plain copy of the working track is enough. Otherwise the
     * annotations are rebuilt from the wrappers, which hold the edits.
     */
    public SequenceTrack createTrackCopy() {
        if(!annotationsReplaced) {
            return track.createCopy();
        }
        SequenceTrack out = track.createCopyWithoutAnnotations();
        List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotationWrapper wrapper : annotations) {
            list.add(wrapper.toSequenceAnnotation(true));
        }
        out.setAnnotations(list);
        return out;
    }

    public AnnotationColorer getColorer() {
        return colorer;
    }

    /**
     * Skips the work when both the qualifier and its color map already match the working track.
     */
    public void setColoringQualifier(String qualifier, Map<Double,Color> colors) {
        if(!GeneralUtilities.safeEquals(qualifier, getTrack().getAnnotationColoringQualifier()) || !GeneralUtilities.safeEquals(colors, getTrack().getAnnotationColoringQualifierColors().get(qualifier))) {
            applyColoringQualifier(qualifier, colors);
        }
    }

    /**
     * Running recolors are cancelled without interruption. The track is updated and marked
     * modified only on a real change. A null qualifier clears the colorer at once; otherwise a
     * background build is scheduled if annotations are loaded, and unloaded tracks get theirs from
     * loadWrappers.
     */
    private void applyColoringQualifier(String qualifier, Map<Double,Color> colors) {
        if(annotations != null) {
            endUpdate();
        }
        if(!GeneralUtilities.safeEquals(qualifier, getTrack().getAnnotationColoringQualifier()) || !GeneralUtilities.safeEquals(colors, getTrack().getAnnotationColoringQualifierColors().get(qualifier))) {
            getTrack().setAnnotationColoringQualifier(qualifier);
            if(qualifier != null) {
                getTrack().setAnnotationColoringQualifierColors(qualifier, colors);
            }
            markModified();
        }
        if(qualifier == null) {
            colorer = null;
        }
        else if(annotations != null) {
            redrawScheduler.schedule();
        }
    }

    /**
     * Passes the stored values, so the track is left unchanged but the colorer build is scheduled
     * again.
     */
    public void reapplyColoring() {
        String name = getTrack().getAnnotationColoringQualifier();
        if(name != null) {
            applyColoringQualifier(name, getTrack().getAnnotationColoringQualifierColors().get(name));
        }
    }

    /**
     * Unlike beginUpdate, a running colorer build is not interrupted, only pending ones are
     * cancelled.
     */
    private void endUpdate() {
        redrawScheduler.setMayInterrupt(false);
        redrawScheduler.cancel();
    }

    /**
     * Created in the constructor; runs the colorer build described there.
     */
    RedrawScheduler redrawScheduler;

    /**
     * Also tells the manager's modification tracker that this sequence changed.
     */
    public void markModified() {
        modified = true;
        manager.modifications.markModified(sequenceIndex);
    }

    /**
     * Invalidates the layout and gene links and recolors when a colorer is in use, since the
     * wrapper list no longer matches.
     */
    public void markAnnotationsChanged() {
        annotationsReplaced = true;
        layoutDirty = true;
        linkPending = true;
        markModified();
        if(colorer != null && annotations !=null) {
            redrawScheduler.schedule();
        }
    }

    public void markLayoutDirty() {
        layoutDirty = true;
    }

    /**
     * A modified working copy becomes the new baseline; in every case a fresh working copy is then
     * made from the baseline.
     */
    public void resetTrack() {
        newTrack = false;
        endUpdate();
        if(modified) {
            originalTrack = track;
            modified = false;
        }
        track = originalTrack.createCopy();
    }

    public boolean isNewTrack() {
        return newTrack;
    }

    /**
     * A null source track means the track was deleted, so changes are reported in a dialog, or
     * only logged under tests, and not saved. With clearFlags the flags are reset even when
     * nothing was written.
     */
    public void saveTo(SequenceTrack originalTrack, boolean clearFlags) {
        if(modified) {
            if(originalTrack == null) {
                String message = "Can't save changes to track " + getName() + " because it has been deleted";
                if(!com.nordedex.geneious.publicapi.plugin.TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(message);
                }
                else {
                    Logs.info(message);
                }
            }
            else {
                originalTrack.copyDataFrom(track);
                if(annotationsReplaced) {
                    List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>();
                    for(SequenceAnnotationWrapper wrapper : annotations) {
                        list.add(wrapper.toSequenceAnnotation(true));
                    }
                    originalTrack.setAnnotations(list);
                }
            }
        }
        if(clearFlags) {
            annotationsReplaced = false;
            modified = false;
        }
    }

    /**
     * Rejects positions that belong to another sequence or track before an index is used on this
     * list.
     */
    private void checkIdentifier(AnnotationPosition identifier) {
        if(identifier.getSequenceIndex() != sequenceIndex || identifier.getTrackIndex() != trackIndex) {
            throw new IllegalArgumentException("Invalid identifier for " + sequenceIndex + "/" + trackIndex + ": " + identifier);
        }
    }
    
    /**
     * Contigs lay out against the consensus sequence; other views use this track's sequence.
     */
    private AnnotationLayout createLayout() {
        if(manager.isContig()) {
            return new AnnotationLayout(manager.getConsensusSequence(), manager.getAlignmentLength()>0);
        }
        else {
            return new AnnotationLayout(manager.sequences.getSequence(sequenceIndex), manager.hasFixedLength(sequenceIndex));
        }
    }

    /**
     * While unloaded, a new empty layout is returned each call and never stored. Loaded tracks
     * reuse the stored layout until it is dirty.
     */
    public AnnotationLayout getLayout() {
        if(annotations == null) {
            return createLayout();
        }
        else if(layout == null || layoutDirty) {
            layout = createLayout();
            layout.setAnnotations(annotations);
            layout.layout();
            layoutDirty = false;
        }
        return layout;
    }

    /**
     * Keeps the track index and the manager's global count in step for a single annotation.
     */
    private void updateType(AnnotationType type, int incrementBy) {
        typeIndex.add(type.name, incrementBy);
        type.adjustCount(manager, incrementBy);
    }

    /**
     * The replacement keeps the old wrapper's selection, and one count moves from the old type to
     * the new type before the change is recorded.
     */
    public SequenceAnnotationWrapper replaceAnnotation(AnnotationPosition identifier, SequenceAnnotation annotation) {
        checkLoaded();
        beginUpdate();
        checkIdentifier(identifier);
        SequenceAnnotationWrapper wrapper = createWrapper(identifier.getAnnotationIndex(), annotation);
        SequenceAnnotationWrapper old = annotations.get(identifier.getAnnotationIndex());
        wrapper.setSelected(old.isSelected());
        updateType(old.getAnnotationType(), -1);
        annotations.set(identifier.getAnnotationIndex(), wrapper);
        updateType(wrapper.getAnnotationType(), 1);
        markAnnotationsChanged();
        return wrapper;
    }

    /**
     * Returns true only if every annotation had a pending change. A null result from
     * applyPendingChanges leaves the list as is, and the pending count is reset either way.
     */
    public boolean commitPendingChanges() {
        if(annotations == null || pendingCount == 0) {
            return false;
        }
        beginUpdate();
        boolean all = pendingCount == annotations.size();
        List<SequenceAnnotationWrapper> changed = manager.annotationTypes.applyPendingChanges(getAnnotations());
        if(changed != null) {
            annotations = changed;
            refreshAfterChange();
            markAnnotationsChanged();
        }
        pendingCount = 0;
        return all;
    }

    /**
     * Example: content height 30 with a minimum track height of 20 gives 34; expanded details with
     * visible qualifiers can raise this to the details renderer's height.
     */
    @Override
    public int calculateHeight() {
        if(!active) {
            return 0;
        }
        if(!(Boolean)manager.options.annotations.showAnnotations.getValue()) {
            return 0;
        }
        if(trackItem != null && trackItem.getRowCount() != 0 || isEmptyAfterFilter()) {
            // content height plus 4 pixels of padding, at least the minimum track height
            int trackH = trackItem != null ? Math.max(trackItem.getContentHeight() + 4, manager.metrics.getMinimumTrackHeight()) : 0;
            if(detailsExpanded && !getVisibleQualifiers().isEmpty()) {
                return Math.max(trackH, manager.renderers.trackDetails.getHeight(this));
            }
            return trackH;
        }
        else {
            return 0;
        }
    }

    @Override
    public AnnotationTrackItem getRenderItem() {
        return trackItem;
    }

    @Override
    public int getTrackType() {
        return 2;
    }

    /**
     * Uses metadata while unloaded, so no load is triggered.
     */
    public int annotationCount() {
        if(annotations == null) {
            return track.getSequenceAnnotationCount();
        }
        else {
            return getAnnotations().size();
        }
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(Boolean marked) {
        this.marked = marked;
    }

    /**
     * Matches names exactly and returns the first hit, or an empty string when the track has no
     * such qualifier.
     */
    public String getQualifierValue(String name) {
        List<SequenceAnnotationQualifier> qualifiers = getTrack().getQualifiers();
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if(qualifier.getName().equals(name)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Forces a load first, so it may throw. The mapper returns null to keep an annotation as is; a
     * mapped copy inherits the original's selection. State changes only if at least one annotation
     * was mapped.
     */
    public boolean applyChanges(AnnotationMapper mapper) {
        loadWrappers(ProgressListener.EMPTY, true, null);
        beginUpdate();
        boolean anyChanged = false;
        List<SequenceAnnotationWrapper> newAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        for(SequenceAnnotationWrapper anno : annotations) {
            SequenceAnnotationWrapper copy = mapper.map(anno);
            if(copy!=null) {
                anyChanged = true;
                if(anno.isSelected()) {
                    copy.setSelected(true);
                }
                newAnnotations.add(copy);
            }
            else {
                newAnnotations.add(anno);
            }
        }
        if(anyChanged) {
            annotations = newAnnotations;
            refreshAfterChange();
            modified = true;
            annotationsReplaced = true;
            layoutDirty = true;
        }
        return anyChanged;
    }

    public SequenceTrack getSourceTrack() {
        return originalTrack;
    }

    /**
     * An explicit color map gives a gradient colorer. Otherwise every non-empty value must parse
     * as a number; the first failure gives a plain qualifier colorer. Distinct numbers are split
     * by sign and sampled, with zero counted as positive, and both scales are passed only when
     * both signs occur.
     */
    public AnnotationColorer createColorer(String qualifierName, Map<Double, Color> qualifierColorMap, ProgressListener progress) {
        if(qualifierName == null) {
            return null;
        }
        if(qualifierColorMap != null) {
            return new GradientAnnotationColorer(qualifierName, qualifierColorMap);
        }
        Set<BigDecimal> negatives = new HashSet<BigDecimal>();
        Set<BigDecimal> positives = new HashSet<BigDecimal>();
        boolean allNumeric = true;
        for(SequenceAnnotationWrapper wrapper : annotations) {
            if(progress.isCanceled()) {
                return null;
            }
            if(wrapper.isDeleted()) {
                continue;
            }
            String value = wrapper.getQualifierValue(qualifierName);
            if(value.length() <= 0) {
                continue;
            }
            try {
                BigDecimal number = NumericAnnotationColorer.parseValue(value);
                if(number.compareTo(new BigDecimal(0)) < 0) {
                    negatives.add(number);                    
                }
                else {
                    positives.add(number);
                }
            } catch (NumberFormatException e) {
                allNumeric = false;
                break;
            }
        }
        if(allNumeric) {
            List<BigDecimal> positivesList = new ArrayList<BigDecimal>(positives);
            Collections.sort(positivesList);
            List<BigDecimal> negativesList = new ArrayList<BigDecimal>(negatives);
            Collections.sort(negativesList);
            if(negativesList.size() > 0 && positivesList.size() > 0) {
                return new NumericAnnotationColorer(qualifierName, sampleBins(positivesList), sampleBins(negativesList));
            }
            else {
                return new NumericAnnotationColorer(qualifierName, sampleBins(positivesList.size() > 0 ? positivesList : negativesList));
            }
        }
        else {
            return new AnnotationColorer(qualifierName);
        }
    }

    /**
     * Takes at most 10 samples spaced size/length apart. Example: 25 values → 10 slots, step 2 →
     * indices 0, 2, …, 18; 7 values → all 7; an empty list gives an empty array.
     */
    private BigDecimal[] sampleBins(List<BigDecimal> values) {
        BigDecimal[] sampled = new BigDecimal[Math.min(values.size(), 10)];
        for(int i=0, j=0; i < values.size() && j<sampled.length; j++, i += Math.max(values.size() / sampled.length, 1) ) {
            sampled[j] = values.get(i);
        }
        return sampled;
    }

    public void setQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
        getTrack().setQualifiers(qualifiers);
        markModified();
    }

    /**
     * Wrappers store the sequence index too, so live and cached ones are renumbered; an unchanged
     * index returns early.
     */
    public void setSequenceIndex(int sequenceIndex) {
        if(sequenceIndex == this.sequenceIndex) {
            return;
        }
        this.sequenceIndex = sequenceIndex;
        List<SequenceAnnotationWrapper> annos = currentAnnotations();
        if(annos != null) {
            for(SequenceAnnotationWrapper wrapper : annos) {
                wrapper.setSequenceIndex(sequenceIndex);
            }
        }
    }

    /**
     * Never true outside interactive mode. An active track with CDS or mRNA qualifies at once.
     * Otherwise the track needs a default document that is open here and at least one Junction
     * annotation, and then it must load successfully without forcing.
     */
    public boolean isVisibleByDefault() {
        if (!manager.isInteractive()) {
            return false;
        }
        if(isActive() && hasCodingFeatures()) {
            return true;
        }
        URN visibleByDefaultOn = track.getDocumentVisibleByDefaultOn();
        if(visibleByDefaultOn == null) {
            return false;
        }
        if(typeCounts("Junction", TypeVisibilityToRespect.none).total ==0) {
            return false;
        }
        if(!manager.getDocumentUrns().contains(visibleByDefaultOn)) {
            return false;
        }

        return loadAnnotations(ProgressListener.EMPTY, false, null);
    }

    private boolean hasCodingFeatures() {
        return typeCounts("CDS", TypeVisibilityToRespect.none).total > 0 || typeCounts("mRNA", TypeVisibilityToRespect.none).total > 0;
    }

    /**
     * Uses Integer.MIN_VALUE as the annotation index, a value no list position can take.
     */
    public AnnotationPosition getHandle() {
        return new AnnotationPosition(getSequenceIndex(), getTrackIndex(), Integer.MIN_VALUE);
    }

    public List<String> getColoringQualifiers() {
        return track.getTrackColoringQualifiers();
    }

    /**
     * Values of any ".hidden_TrackDetails" qualifier name other qualifiers to hide; hidden
     * qualifiers and Description are also excluded. An empty result keeps calculateHeight from
     * reserving space for details.
     */
    public List<SequenceAnnotationQualifier> getVisibleQualifiers() {
        Set<String> hiddenList = track.getQualifiers().stream().filter(q -> q.getName().equalsIgnoreCase(".hidden_TrackDetails")).map(SequenceAnnotationQualifier::getValue).collect(Collectors.toSet());
        List<SequenceAnnotationQualifier> result = new ArrayList<SequenceAnnotationQualifier>();
        for (SequenceAnnotationQualifier q : track.getQualifiers()) {
            if (!q.isHidden()
                    && !q.getName().equals("Description")
                    && !hiddenList.contains(q.getName())) {
                result.add(q);
            }
        }
        return result;
    }
}

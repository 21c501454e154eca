/*
 * Holds one annotation track of one sequence in the viewer. It keeps an editable copy of the
 * source track next to the original and loads that copy's annotations into wrappers on demand.
 * setLoaded drives loading: wrappers come back from a soft-referenced cache if it survives, or are
 * rebuilt from the track copy with progress, cancel and free-memory checks; unloading parks
 * unedited wrappers in that cache. Per-type counts come from the track copy while unloaded and
 * from liveTypes/fixedTypes once loaded, and they drive the shared annotation types' shifts. Edits
 * set flags that saveTo and toSequenceTrack use to write wrappers back, and colouring is computed
 * on layoutRunner and handed over through the manager's background runner.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;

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

public class SequenceViewerAnnotationTrack extends AnnotationRenderable {

    /**
     * Set only by setLoaded, and reset to false there when the annotations could not be loaded.
     */
    private boolean loaded;
    private boolean visible;
    private boolean flagged;

    /**
     * Working copy made from originalTrack; name, qualifier and colouring edits go here, and
     * reloadFromOriginal replaces it with a fresh copy.
     */
    SequenceTrack trackCopy;

    private int sequenceIndex;
    private int trackIndex;
    
    private SequenceViewerManager manager;

    /**
     * Null while unloaded; otherwise the loaded wrappers, where a wrapper's list position is its
     * annotation index as used by AnnotationPosition and getAnnotation.
     */
    private List<SequenceAnnotationWrapper> annotations;
    /**
     * Keeps unedited wrappers and their type index after unloading, so a reload can skip rereading
     * the track while the garbage collector has not cleared the reference.
     */
    private SoftReference<CachedAnnotations> cachedAnnotations = null;
    
    /**
     * Reset to the empty per-track layout on construction, on index change and on unload; replaced
     * by layoutAnnotations.
     */
    private SequenceAnnotationLayout layout;
    /**
     * Keyed by lower-cased type name; a type with no entry counts as visible.
     */
    private Map<String, Boolean> typeVisibility;
    private SequenceTrack originalTrack;
    /**
     * Set by markEdited and applyTransform; it stops unload from moving wrappers into the soft
     * cache and gates whether saveTo writes anything.
     */
    private boolean edited = false;
    /**
     * linkGenes runs only while this is true and clears it; markAnnotationsChanged and
     * restoreFromCache set it again.
     */
    private boolean syncPending = true;
    /**
     * When true, the wrappers rather than the track copy's own annotations are the source of
     * annotations for saveTo and toSequenceTrack.
     */
    private boolean annotationsChanged = false;
    /**
     * Forces getTypeIndex to rebuild the index from the current wrappers on its next call.
     */
    private boolean typeIndexStale = false;

    AnnotationColorer colorer;
    private boolean newTrack;
    AnnotationTypeIndex typeIndex;
    /**
     * liveTypes counts non-deleted wrappers per type; fixedTypes counts wrappers that are not
     * movable, per type.
     */
    private QualifierMap liveTypes = new QualifierMap();
    private QualifierMap fixedTypes = new QualifierMap();
    
    /**
     * Runs the colorer computation set up in the constructor; every change to the annotation list
     * first cancels it and waits, because the job iterates that list.
     */
    AnnotationJobRunner layoutRunner;

    /**
     * True when layoutAnnotations had candidates but none survived the limit; getHeight then keeps
     * a visible height for an empty layout.
     */
    private boolean allFilteredOut;

    /**
     * Counted by recordEdit; removeDeletedAnnotations compares it with the list size and then
     * resets it to zero.
     */
    private int editCount = 0;

    public void recordEdit() {
        ++editCount;
    }

    public void linkGenes() {
        // Links genes at most once per pending sync, and only once wrappers are actually loaded.
        if (!syncPending || !isLoaded() || annotations == null) {
            return;
        }
        syncPending = false;
        geneLinker.linkGeneAnnotations(annotations);
    }

    /**
     * Keeps the wrappers and the type index built from them together, so both are restored as one
     * consistent pair.
     */
    private static class CachedAnnotations {
        List<SequenceAnnotationWrapper> annotations;
        AnnotationTypeIndex typeIndex;

        private CachedAnnotations(List<SequenceAnnotationWrapper> annotations, AnnotationTypeIndex typeIndex) {
            this.annotations = annotations;
            this.typeIndex = typeIndex;
        }
    }
    
    /**
     * Builds the working copy from the original track and wires up the colouring job. A new track
     * also adds its counts to the shared annotation types right away.
     */
    public SequenceViewerAnnotationTrack(final SequenceViewerManager manager, SequenceTrack track, int sequenceIndex, int trackIndex, boolean newTrack) {
        this.layout = SequenceAnnotationLayout.ofTrack(trackIndex);
        this.manager = manager;
        this.originalTrack = track;
        this.trackCopy = originalTrack.createCopy();
        this.newTrack = newTrack;
        this.sequenceIndex = sequenceIndex;
        this.trackIndex = trackIndex;
        // Hidden in sequence-list mode under a parent manager; otherwise visible unless the track
        // names a document it shows on by default and that URN is not among the manager's visible
        // URNs.
        visible = !(manager.isSequenceListMode() && manager.hasParentManager())
                && (track.getDocumentVisibleByDefaultOn() == null || manager.getVisibleUrns().contains(track.getDocumentVisibleByDefaultOn()));
        layoutRunner = new AnnotationJobRunner(manager, 50, new RunnableWithProgress() {
            @Override
            public Object run(ProgressListener progressListener) {

                // Reads the current qualifier and any preset colour map stored for it on the track
                // copy, so a restarted job always uses the latest settings.
                String qualifierName = trackCopy.getAnnotationColoringQualifier();
                Map<Double,Color> colors = trackCopy.getAnnotationColoringQualifierColors().get(qualifierName);

                final AnnotationColorer colorer = createColorer(qualifierName, colors, progressListener);
                // A cancelled run hands nothing over, so the previous colorer stays in use until a
                // later run completes.
                if (!progressListener.isCanceled()) {
                    manager.backgroundRunner.schedule(new Runnable() {
                        @Override
                        public void run() {
                            SequenceViewerAnnotationTrack.this.colorer = colorer;
                            manager.repaintCanvas();
                        }
                    });
                }
                return null;
            }
        });
        // expand counts with TypeVisibilityToRespect.none and never reads typeVisibility, so it
        // can run before that map is created below.
        if (newTrack) {
            expand();
        }
        this.typeVisibility = new LinkedHashMap<String, Boolean>();
    }

    public void expand() {
        shiftAll(1);
    }

    public void collapse() {
        shiftAll(-1);
    }

    /**
     * Shifts each shared AnnotationType by amount times this track's total count of that type; for
     * example, 3 genes with amount -1 shift the gene type by -3. expand and collapse are the
     * inverse pair this relies on.
     */
    public void shiftAll(int amount) {
        for (String type : getAnnotationTypes()) {
            AnnotationType annotationType = manager.annotations.getAnnotationType(type);
            annotationType.shiftBy(manager, amount * getTypeCounts(type, TypeVisibilityToRespect.none).totalCount);
        }
    }

    public String getName() {
        return trackCopy.getName();
    }
    
    /**
     * Types come from the track copy while unloaded and from liveTypes once loaded, so a type
     * whose wrappers are all deleted drops out after loading. The result is a new list sorted
     * case-insensitively.
     */
    public List<String> getAnnotationTypes() {
        List<String> rawTypes = new ArrayList<String>();
        if (annotations == null) {
            rawTypes.addAll(trackCopy.getSequenceAnnotationTypes());
        } else {
            rawTypes.addAll(liveTypes.getTypes());
        }
        GeneralUtilities.sort(rawTypes, String.CASE_INSENSITIVE_ORDER);
        return rawTypes;
    }

    /**
     * Counts immovable wrappers from the live list or, failing that, from the cached list.
     */
    public void rebuildFixedTypes() {
        fixedTypes.clear();
        for (SequenceAnnotationWrapper wrapper : getAnnotationsOrCached()) {
            if (!wrapper.isMovable()) {
                fixedTypes.increment(wrapper.getType());
            }
        }
    }

    /**
     * Cancels the colouring job and blocks until it ends; cancelLayout does the same but passes
     * false to cancel.
     */
    public void cancelLayoutAndWait() {
        layoutRunner.cancel(true);
        layoutRunner.waitUntilDone();
    }

    /**
     * Needs the list loaded. New wrappers take indices after the existing ones, so a list of 5
     * gives them 5, 6 and so on. The colouring job is stopped first because it iterates this list,
     * and the final mark restarts it when a colorer exists.
     */
    public void addAnnotations(List<SequenceAnnotation> documentAnnotations) {
        cancelLayoutAndWait();
        for (SequenceAnnotation annotation : documentAnnotations) {
            annotations.add(manager.annotations.createWrapper(annotation, trackIndex, annotations.size(), sequenceIndex, null));
        }
        refreshAfterChange();
        markAnnotationsChanged();
    }

    /**
     * Prefers the live list, then a cache the collector has not cleared; returns null when neither
     * exists.
     */
    private List<SequenceAnnotationWrapper> getAnnotationsOrCached() {
        if (annotations != null) {
            return annotations;
        }
        if (cachedAnnotations == null) {
            return null;
        }
        CachedAnnotations cache = cachedAnnotations.get();
        return cache != null ? cache.annotations : null;
    }

    public void setTrackIndex(int newTrackIndex) {
        // Cached wrappers are renumbered too, so a later restore from the cache carries the
        // current track index.
        this.trackIndex = newTrackIndex;
        this.layout = SequenceAnnotationLayout.ofTrack(newTrackIndex);

        List<SequenceAnnotationWrapper> oldAnnotations = getAnnotationsOrCached();
        if (oldAnnotations != null) {
            for (SequenceAnnotationWrapper wrapper : oldAnnotations) {
                wrapper.setTrackIndex(newTrackIndex);
            }
        }
    }

    /**
     * none ignores visibility; topLevelOnly zeroes shown and filtered counts when the shared type
     * is hidden; inTrackAndTopLevel also zeroes them when the type is hidden in this track.
     */
    public enum TypeVisibilityToRespect {
        none,
        topLevelOnly,
        inTrackAndTopLevel
    }

    /**
     * totalCount is never zeroed by visibility. For example, a loaded track with 10 live genes of
     * which 3 are fixed gives shown 7 and filtered 0 when hiding filtered annotations, or shown 10
     * and filtered 3 otherwise. An unloaded track has no fixed counts, so shown equals total.
     */
    public SequenceViewerAnnotations.AnnotationCounts getTypeCounts(String type, TypeVisibilityToRespect respect) {
        SequenceViewerAnnotations.AnnotationCounts result = new SequenceViewerAnnotations.AnnotationCounts();
        if (annotations == null) {
            result.totalCount = trackCopy.getSequenceAnnotationTypeCount(type);
            result.shownCount = result.totalCount;
        } else {
            result.totalCount = liveTypes.getCount(type);
            result.shownCount = result.totalCount;
            if (manager.annotations.isHideFilteredAnnotations()) {
                result.shownCount -= fixedTypes.getCount(type);
            } else {
                result.filteredCount = fixedTypes.getCount(type);
            }
        }
        if (respect != TypeVisibilityToRespect.none && !manager.annotations.getAnnotationType(type).visible) {
            result.shownCount = 0;
            result.filteredCount = 0;
        }
        if (respect == TypeVisibilityToRespect.inTrackAndTopLevel && !isTypeVisible(type)) {
            result.shownCount = 0;
            result.filteredCount = 0;
        }
        return result;
    }

    /**
     * Sums getTypeCounts over every type this track currently reports.
     */
    public SequenceViewerAnnotations.AnnotationCounts getCounts(TypeVisibilityToRespect respectVisibility) {
        SequenceViewerAnnotations.AnnotationCounts result = new SequenceViewerAnnotations.AnnotationCounts();
        for (String annotationType : getAnnotationTypes()) {
            result.addCounts(getTypeCounts(annotationType, respectVisibility));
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
     * visible follows loaded, and both fall back to false when loading fails. Returns whether the
     * track ended up loaded.
     */
    public boolean setLoaded(boolean loaded, ProgressListener progress, boolean blocking) {
        this.loaded = loaded;
        this.visible = loaded;
        
        if (this.loaded) {
            if (!loadAnnotations(progress, blocking)) {
                this.loaded = false;
                this.visible = false;
            }
        }
        // On unload, colouring stops and the layout empties. Unedited wrappers move to the soft
        // cache, while edited ones stay in annotations so their changes are kept.
        if (!this.loaded) {
            cancelLayout();
            layout = SequenceAnnotationLayout.ofTrack(trackIndex);
            if (annotations != null && !edited) {
                cachedAnnotations = new SoftReference<CachedAnnotations>(new CachedAnnotations(annotations, typeIndex));
                annotations = null;
                typeIndex = null;
            }
        }

        // Every wrapper, live or cached, is made movable, so rebuildFixedTypes leaves fixedTypes
        // empty after either call.
        List<SequenceAnnotationWrapper> oldAnnotations = getAnnotationsOrCached();
        if (oldAnnotations != null) {
            for (SequenceAnnotationWrapper wrapper : oldAnnotations) {
                wrapper.setMovable(true);
            }
            rebuildFixedTypes();
        }

        return this.loaded;
    }

    /**
     * Reads types from the track copy even when loaded; a type priority of zero or more counts as
     * prioritized.
     */
    public boolean hasPrioritizedType() {
        for (String type : trackCopy.getSequenceAnnotationTypes()) {
            if (SequenceAnnotationWrapper.getTypePriority(type) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Success means a list exists afterwards; a non-blocking load that hits low memory or a cancel
     * returns false.
     */
    public boolean loadAnnotations(ProgressListener progress, boolean blocking) {
        loadAnnotationList(progress, blocking);
        return annotations != null;
    }

    /**
     * Shared by all tracks and touched only inside invokeLater, which limits memory dialogs to one
     * per 5000 ms across the viewer.
     */
    private static long lastMemoryWarning = 0;

    private static void showMemoryWarning(final String trackName) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > lastMemoryWarning + 5000) {
                    lastMemoryWarning = System.currentTimeMillis();
                    Dialogs.showMessageDialog("<html>There is not enough free memory to show track " + trackName + ".<br><br>" +
                            ErrorUtilities.OUT_OF_MEMORY_ADVICE + "</html>");
                    lastMemoryWarning = System.currentTimeMillis();
                }
            }
        });
    }

    private void restoreFromCache() {
        // Does nothing when already loaded or when there is no cache. The reference is dropped
        // either way, so a cleared cache leads to a full reload by the caller.
        if (annotations != null || cachedAnnotations == null) {
            return;
        }
        CachedAnnotations cache = cachedAnnotations.get();
        if (cache != null) {
            annotations = cache.annotations;
            typeIndex = cache.typeIndex;
            // A restored list may predate gene changes, so linking is forced to run again.
            syncPending = true;
            linkGenes();
        }
        cachedAnnotations = null;
    }

    /**
     * Sums annotation counts over every track with this name, this track included, to size the
     * memory reserve while loading.
     */
    private static long totalAnnotationCount(String trackName, SequenceViewerManager manager) {
        long total = 0;
        for (SequenceViewerAnnotationTrack track : AnnotationTrackMenus.findTracksByName(trackName, manager)) {
            total += track.getAnnotationCount();
        }
        return total;
    }

    private List<SequenceAnnotationWrapper> loadAnnotationList(ProgressListener progress, boolean blocking) {

        // A surviving cache makes this call skip reading entirely, and only gene linking and the
        // return follow.
        restoreFromCache();
        if (annotations == null) {

                // Two subtasks: reading the annotations from the track copy, then wrapping them.
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);
                List<SequenceAnnotation> documentAnnotations;

                try {
                    documentAnnotations = trackCopy.getSequenceAnnotations(compositeProgressListener);
                } catch (RuntimeException e) {
                    // Only a non-blocking load turns an out-of-memory message into a warning and a
                    // null result; blocking callers get the exception.
                    if (!blocking && e.getMessage() != null && e.getMessage().toLowerCase().contains("out of memory")) {
                        DebugLog.error("Not enough memory to load 1 track " + getName());
                        showMemoryWarning(getName());
                        return null;
                    }
                    throw e;
                }

                // A blocking caller cannot continue without a list, so cancellation throws; a
                // non-blocking caller just gets null and stays unloaded.
                if (progress.isCanceled()) {
                    if (blocking) {
                        throw new RuntimeException("Cancelled");
                    } else {
                        return null;
                    }
                }
                compositeProgressListener.beginNextSubtask();


                List<SequenceAnnotationWrapper> wrappers = new ArrayList<SequenceAnnotationWrapper>();
                long totalCount = totalAnnotationCount(getName(), manager);
                // free memory (MB) that must stay available while loading, grown by the size of all tracks with this name
                long warningLimitForBigTracks = Runtime.getRuntime().maxMemory()/1000/1000/10;
                // The base reserve is clamped to 100..500 MB, and each annotation under this name
                // adds 130 bytes. For example, a 4000 MB heap gives 400, and 2,000,000 annotations
                // add 260, so the limit is 660 MB.
                if (warningLimitForBigTracks < 100) warningLimitForBigTracks = 100;
                if (warningLimitForBigTracks > 500) warningLimitForBigTracks = 500;
                long trackMemoryWarningLimit = warningLimitForBigTracks + totalCount*130/1000/1000;

                // countQualifiers runs once per distinct type, on the first wrapper of that type.
                Set<String> countedTypes = new HashSet<String>();

                for (int ii = 0; ii < documentAnnotations.size(); ++ii) {
                    SequenceAnnotationWrapper wrapper = createWrapper(ii, documentAnnotations.get(ii));
                    if (countedTypes.add(wrapper.getType())) {
                        manager.annotations.countQualifiers(wrapper);
                    }
                    wrappers.add(wrapper);
                    // Progress, cancel and memory are checked at every 1000th index and at the
                    // last one; 2500 annotations check at 0, 1000, 2000 and 2499. A true result
                    // from setProgress is treated as cancellation.
                    if (ii % 1000 == 0 || ii == documentAnnotations.size() - 1) {
                        if (compositeProgressListener.setProgress(ii, documentAnnotations.size())) {
                            if (blocking) {
                                throw new RuntimeException("Cancelled");
                            } else {
                                return null;
                            }
                        }
                        // Returning here drops the partial wrapper list, and annotations stays
                        // null.
                        if (!blocking && SystemUtilities.isAvailableMemoryLessThan(trackMemoryWarningLimit)) {
                            DebugLog.error("Not enough memory to load 2 track " + getName());
                            showMemoryWarning(getName());
                            return null;
                        }
                    }
                }
                // The list is assigned before applying colouring, because applyColoringQualifier
                // starts the job only when annotations is non-null.
                annotations = wrappers;
                String qualifierName = trackCopy.getAnnotationColoringQualifier();
                if (qualifierName != null) {
                    applyColoringQualifier(qualifierName);
                }
                rebuildLiveTypes();

            linkGenes();
        }

        return annotations;
    }

    /**
     * Deleted wrappers are skipped, so counts and types reflect only annotations still shown.
     */
    private void rebuildLiveTypes() {
        liveTypes.clear();
        for (SequenceAnnotationWrapper wrapper : annotations) {
            if (wrapper.isDeleted()) {
                continue;
            }
            liveTypes.increment(wrapper.getType());
        }
    }

    /**
     * The collapse must run with the old counts before the rebuild and the expand with the new
     * ones. For example, a gene count going from 4 to 6 nets a shared shift of +2.
     */
    private void refreshAfterChange() {
        collapse();
        rebuildLiveTypes();
        expand();
    }

    /**
     * The wrapper's annotation index is the caller's list position, and it starts with its
     * selected flag set.
     */
    private SequenceAnnotationWrapper createWrapper(int annotationIndex, SequenceAnnotation annotation) {
        SequenceAnnotationWrapper result = new SequenceAnnotationWrapper(annotation, trackIndex, annotationIndex, sequenceIndex, null, manager.annotations.getAnnotationType(annotation.getType()));
        result.setSelectedFlag(true);
        return result;
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Unloaded tracks keep their previous layout. Each wrapper's display index is first reset to
     * -1, so wrappers left out of the layout end up at -1.
     */
    public void layoutAnnotations(SequenceViewerAnnotations.LayoutRequest request) {
        allFilteredOut = false;
        if (!isLoaded()) {
            return;
        }
        List<SequenceAnnotationWrapper> sourceAnnotations = getAnnotationsChecked();
        List<SequenceAnnotationWrapper> annotations = new ArrayList<SequenceAnnotationWrapper>();
        // A positive display max length overrides the sequence's own length for the overlap test.
        int maxLength = manager.residues.getSequenceLength(sequenceIndex);
        if (manager.getDisplayMaxLength() > 0) {
            maxLength = manager.getDisplayMaxLength();
        }
        for (SequenceAnnotationWrapper annotation : sourceAnnotations) {
            annotation.setDisplayIndex(-1, false);
            if (annotation.isDeleted() || !annotation.isDisplayable()) {
                continue;
            }
            if (request.interval != null) {
                // Outside the requested interval a wrapper is dropped, unless it is the annotation
                // that is currently active for scrolling.
                if (!annotation.overlapsInterval(request.interval, maxLength, true) && annotation != manager.scrollHandler.getActiveAnnotation()) {
                    continue;
                }
            }
            annotations.add(annotation);
        }
        int maxCount = request.getMaxCount();
        int annotationsSize = annotations.size();
        SequenceViewerAnnotations.sortAndLimit(annotations, true, maxCount);
        // Overflow is reported with the count before limiting; for example, 300 candidates against
        // a limit of 200 record 300.
        if (annotationsSize > maxCount) {
            request.recordOverflow(annotationsSize, getSequenceIndex());
        }

        // Candidates existed but the limit kept none, for example with a maximum count of 0.
        if (annotationsSize > 0 && annotations.isEmpty()) {
            allFilteredOut = true;
        }

        layout = manager.annotations.createLayout(sequenceIndex, trackIndex, annotations.toArray(new SequenceAnnotationWrapper[annotations.size()]), false, false);
        layout.layoutRows(false);

    }

    public SequenceAnnotationLayout getLayout() {
        return layout;
    }

    public void setName(String newName) {
        getTrackCopy().setName(newName);
        markEdited();
    }

    public boolean isAllFilteredOut() {
        return allFilteredOut;
    }

    /**
     * Needs the list loaded; an out-of-range index throws with the size and list contents in the
     * message.
     */
    public SequenceAnnotationWrapper getAnnotation(int annotationIndex) {
        List<SequenceAnnotationWrapper> annotations = getAnnotationsChecked();
        if (annotationIndex < 0 || annotationIndex >= annotations.size()) {
            throw new IndexOutOfBoundsException("index=" + annotationIndex + " size=" + annotations.size() + " for track " + getName() + " annotations=" + annotations);
        }
        return annotations.get(annotationIndex);
    }

    /**
     * Throws IllegalStateException when unloaded, instead of returning null.
     */
    public List<SequenceAnnotationWrapper> getAnnotationsChecked() {
            checkLoaded();
            return annotations;
    }

    private void checkLoaded() {
        if (annotations == null) {
            throw new IllegalStateException("Annotations have not yet been loaded - call getAnnotations(ProgressListener) first!" +
                            " track=" + sequenceIndex + "/" + trackIndex +
                            " vis=" + loaded + "/" + visible + manager.toDetailedDebugString() );
        }
    }

    public int getRowHeight() {
        return getHeight();
    }

    public SequenceTrack getTrackCopy() {
        return trackCopy;
    }

    /**
     * When annotations are unchanged, a plain copy of the track copy is enough. Otherwise the
     * annotations are rebuilt from the loaded wrappers in list order.
     */
    public SequenceTrack toSequenceTrack() {
        if (!annotationsChanged) {
            return trackCopy.createCopy();
        }
        SequenceTrack track = trackCopy.createCopyWithoutAnnotations();
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotationWrapper wrapper : annotations) {
            newAnnotations.add(wrapper.getAnnotation(true));
        }
        track.setAnnotations(newAnnotations);
        return track;
    }

    public AnnotationColorer getColorer() {
        return colorer;
    }

    public void setColoringQualifier(String newQualifier) {
        // The comparison treats two nulls as equal, so clearing an already-cleared qualifier does
        // nothing.
        if (GeneralUtilities.safeEquals(newQualifier, getTrackCopy().getAnnotationColoringQualifier())) {
            return;
        }
        applyColoringQualifier(newQualifier);
    }

    private void applyColoringQualifier(String newQualifier) {
        // The running colouring job is stopped before the qualifier changes, so it cannot hand
        // over a colorer built for the old one.
        if (annotations != null) {
            cancelLayout();
        }
        if (!GeneralUtilities.safeEquals(newQualifier, getTrackCopy().getAnnotationColoringQualifier())) {
            getTrackCopy().setAnnotationColoringQualifier(newQualifier);
            markEdited();
        }
        // A null qualifier clears colouring at once. While unloaded, no job starts here;
        // loadAnnotationList starts it after loading.
        if (newQualifier == null) {
            colorer = null;
        } else if (annotations != null) {
            layoutRunner.start();
        }
    }

    /**
     * Reruns colouring for the current qualifier even though it is unchanged, because
     * applyColoringQualifier does not skip equal values.
     */
    public void refreshColoring() {
        String newQualifier = getTrackCopy().getAnnotationColoringQualifier();
        if (newQualifier != null) {
            applyColoringQualifier(newQualifier);
        }
    }

    private void cancelLayout() {
        layoutRunner.cancel(false);
        layoutRunner.waitUntilDone();
    }

    /**
     * Also tells manager.editing that this sequence was edited.
     */
    public void markEdited() {
        edited = true;
        manager.editing.sequenceEdited(sequenceIndex);
    }

    /**
     * The colouring job is restarted only if a colorer already exists, since new or removed
     * qualifier values can change its scale.
     */
    public void markAnnotationsChanged() {
        annotationsChanged = true;
        typeIndexStale = true;
        syncPending = true;
        markEdited();
        if (colorer != null && annotations != null) {
            layoutRunner.start();
        }
    }

    public void markTypeIndexStale() {
        typeIndexStale = true;
    }

    /**
     * Only the track copy is replaced; loaded wrappers and the edited flags are left as they are.
     */
    public void reloadFromOriginal() {
        newTrack = false;
        cancelLayout();
        trackCopy = originalTrack.createCopy();
    }

    public boolean isNewTrack() {
        return newTrack;
    }

    /**
     * @param target The track to write changes to.  Null reports that the track has been deleted.
     * @param discard If true, the edited flags are cleared afterwards.
     */
    public void saveTo(SequenceTrack target, boolean discard) {
        // Nothing is written unless edited. A null target is reported by dialog, or by debug log
        // while tests run.
        if (edited) {
            if (target == null) {
                String message = "Can't save changes to track " + getName() + " because it has been deleted";
                if (!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(message);
                } else {
                    DebugLog.log(message);
                }
            } else {
                // All track data is copied first, and then the annotations are overwritten from
                // the wrappers when they changed.
                target.copyDataFrom(trackCopy);
                if (annotationsChanged) {
                    List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
                    for (SequenceAnnotationWrapper wrapper : this.annotations) {
                        annotations.add(wrapper.getAnnotation(true));
                    }
                    target.setAnnotations(annotations);
                }
            }
        }
        // Discarding clears the flags even when nothing was written.
        if (discard) {
            annotationsChanged = false;
            edited = false;
        }
    }

    /**
     * Accepts only positions on this track's sequence and track index; any other position throws.
     */
    private void validatePosition(AnnotationPosition position) {
        if (position.getSequenceIndex() == sequenceIndex &&
                position.getTrackIndex() == trackIndex) {
            return;
        }
        throw new IllegalArgumentException("Invalid identifier for " + sequenceIndex + "/" + trackIndex + ": " + position);
    }

    /**
     * Alignments size the index by the manager's maximum length and whether a display max length
     * is set; single sequences use the residue count and circularity.
     */
    private AnnotationTypeIndex createTypeIndex() {
        if (manager.isAlignment()) {
            return new AnnotationTypeIndex(manager.getMaxLength(), manager.getDisplayMaxLength() > 0);
        }
        return new AnnotationTypeIndex(manager.residues.getResidueCount(sequenceIndex), manager.isCircularSequence(sequenceIndex));
    }

    /**
     * While unloaded, each call returns a new empty index that is not stored. Once loaded, the
     * index is built lazily and rebuilt when stale, with indexAll before finish.
     */
    public AnnotationTypeIndex getTypeIndex() {
        if (annotations == null) {
            return createTypeIndex();
        }
        if (typeIndex == null || typeIndexStale) {
            typeIndex = createTypeIndex();
            typeIndex.indexAll(annotations);
            typeIndex.finish();
            typeIndexStale = false;
        }
        return typeIndex;
    }

    /**
     * Keeps the track's live count and the shared type's shift moving by the same delta.
     */
    private void shiftType(AnnotationType annotationType, int delta) {
        liveTypes.adjust(annotationType.name, delta);
        annotationType.shiftBy(manager, delta);
    }

    /**
     * Needs the list loaded and a position on this track. The replacement takes over the old
     * wrapper's selection and index. The old type goes down by one and the new type up by one, so
     * replacing with the same type nets zero.
     */
    public SequenceAnnotationWrapper replaceAnnotation(AnnotationPosition position, SequenceAnnotation newannotation) {
        checkLoaded();
        cancelLayoutAndWait();
        validatePosition(position);
        SequenceAnnotationWrapper replacement = createWrapper(position.getAnnotationIndex(), newannotation);
        SequenceAnnotationWrapper toReplace = annotations.get(position.getAnnotationIndex());

        replacement.setSelected(toReplace.isSelected());

        shiftType(toReplace.getAnnotationType(), -1);

        annotations.set(position.getAnnotationIndex(), replacement);
        shiftType(replacement.getAnnotationType(), 1);

        markAnnotationsChanged();

        return replacement;
    }

    /**
     * Returns false when nothing was recorded. removeAll compares the edit count with the size
     * before removal, so 5 edits on 5 wrappers returns true. A null list leaves the current
     * wrappers in place, and the edit count resets either way.
     */
    public boolean removeDeletedAnnotations() {
        if (annotations == null || editCount == 0) {
            return false;
        }
        cancelLayoutAndWait();
        boolean removeAll = editCount == annotations.size();
        List<SequenceAnnotationWrapper> newList = manager.annotations.removeDeletedAnnotations(getAnnotationsChecked());
        if (newList != null) {
            annotations = newList;
            refreshAfterChange();
            markAnnotationsChanged();
        }
        editCount = 0;
        return removeAll;
    }

    @Override
    public int getHeight() {
        // Zero when unloaded, when annotations are switched off, or when the layout is empty and
        // not all filtered out. Otherwise the height is the layout size plus 4, raised to the
        // minimum track height; a total of 30 with a minimum of 40 gives 40.
        if (!loaded) {
            return 0;
        }
        Boolean showTracks = (Boolean) manager.controls.annotationOptions.showAnnotations.getValue();
        if (!showTracks) {
            return 0;
        }
        if (layout == null || layout.getRowCount() == 0) {
            if (!isAllFilteredOut()) {
                return 0;
            }
        }
        return layout != null ? Math.max(layout.getTotalSize() + 4, manager.layout.getMinimumTrackHeight()) : 0;
    }

    @Override
    public SequenceAnnotationLayout getAnnotationLayout() {
        return layout;
    }

    @Override
    public int getDisplayOrder() {
        return 2;
    }

    /**
     * While unloaded, the count comes from the track copy without loading anything.
     */
    public int getAnnotationCount() {
        if(annotations == null) {
            return trackCopy.getSequenceAnnotationCount();
        }
        return getAnnotationsChecked().size();
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Returns the value of the first track qualifier whose name matches exactly, or an empty
     * string when none matches.
     */
    public String getQualifierValue(String qualifierName) {
        for (SequenceAnnotationQualifier qualifier : getTrackCopy().getQualifiers()) {
            if (qualifier.getName().equals(qualifierName)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Loads blocking first, so a cancel throws. A null result from the transform keeps the
     * original wrapper, and a replacement inherits selection. The flags are set directly rather
     * than through markAnnotationsChanged, so here manager.editing is not notified and colouring
     * is not restarted.
     */
    public boolean applyTransform(AnnotationTransform transform) {
        loadAnnotationList(ProgressListener.EMPTY, true);
        cancelLayoutAndWait();
        List<SequenceAnnotationWrapper> newList = new ArrayList<SequenceAnnotationWrapper>();
        boolean changed = false;
        for (SequenceAnnotationWrapper wrapper : annotations) {
            SequenceAnnotationWrapper transformedWrapper = transform.transform(wrapper);
            if (transformedWrapper != null) {
                changed = true;
                if (wrapper.isSelected()) {
                    transformedWrapper.setSelected(true);
                }
                newList.add(transformedWrapper);
            } else {
                newList.add(wrapper);
            }
        }

        if (changed) {
            annotations = newList;
            refreshAfterChange();
            edited = true;
            annotationsChanged = true;
            typeIndexStale = true;
            return true;
        } else {
            return false;
        }
    }

    public SequenceTrack getOriginalTrack() {
        return originalTrack;
    }

    /**
     * Runs on the colouring job. A preset colour map gives a gradient. Otherwise qualifier values,
     * with "%" removed and empty values skipped, are parsed as numbers and split at zero, with
     * zero counted as positive. Any non-number stops the scan and gives a plain colorer. For
     * example, "12%", "-3" and "0" give positives {0, 12} and negatives {-3}, so a two-sided
     * numeric colorer.
     */
    public AnnotationColorer createColorer(String qualifierName, Map<Double, Color> colors, ProgressListener progress) {
        if (qualifierName == null) {
            return null;
        }
        if (colors != null) { 
            return new GradientAnnotationColorer(qualifierName, colors);
        }

        Set<BigDecimal> negatives = new HashSet<BigDecimal>();
        Set<BigDecimal> positives = new HashSet<BigDecimal>();

        boolean allNumbers = true;
        for (SequenceAnnotationWrapper wrapper : annotations) {
            if (progress.isCanceled()) {
                return null;
            }
            if (wrapper.isDeleted()) {
                continue;
            }
            String value = wrapper.getQualifierValue(qualifierName).replace("%", "");
            if (value.length() <= 0) {
                continue;
            }
            try {
                BigDecimal number = new BigDecimal(value);
                if (number.compareTo(new BigDecimal(0)) < 0) {
                    negatives.add(number);
                } else {
                    positives.add(number);
                }
            } catch (NumberFormatException e) {
                allNumbers = false;
                break;
            }
        }
        if (allNumbers) {
            List<BigDecimal> positiveList = new ArrayList<BigDecimal>(positives);
            Collections.sort(positiveList);
            List<BigDecimal> negativeList = new ArrayList<BigDecimal>(negatives);
            Collections.sort(negativeList);
            if (negativeList.size() > 0 && positiveList.size() > 0) {
                return new NumericAnnotationColorer(qualifierName, sampleValues(positiveList), sampleValues(negativeList));
            } else {
                return new NumericAnnotationColorer(qualifierName, sampleValues(positiveList.size() > 0 ? positiveList : negativeList));
            }
        } else {
            return new AnnotationColorer(qualifierName);
        }
    }

    /**
     * Picks up to 10 evenly spaced values from a sorted list, stepping by size divided by length
     * but at least 1. For example, 25 values step by 2 and take indices 0 to 18, 7 values take all
     * of them, and an empty list gives an empty array.
     */
    private BigDecimal[] sampleValues(List<BigDecimal> values) {
        BigDecimal[] result = new BigDecimal[Math.min(values.size(), 10)];
        for (int ii = 0, jj = 0; ii < values.size() && jj < result.length; ++jj, ii += Math.max(values.size() / result.length, 1)) {
            result[jj] = values.get(ii);
        }
        return result;
    }

    public void setQualifiers(List<SequenceAnnotationQualifier> newQualifiers) {
        getTrackCopy().setQualifiers(newQualifiers);
        markEdited();
    }

    /**
     * An unchanged index is a no-op; cached wrappers are updated too, so a restore carries the new
     * index.
     */
    public void setSequenceIndex(int newIndex) {
        if (newIndex == sequenceIndex) {
            return;
        }
        sequenceIndex = newIndex;
        List<SequenceAnnotationWrapper> annotations = getAnnotationsOrCached();
        if (annotations != null) {
            for (SequenceAnnotationWrapper wrapper : annotations) {
                wrapper.setSequenceIndex(newIndex);
            }
        }
    }

    /**
     * The lower-cased lookup makes visibility case-insensitive, and unknown types default to
     * visible.
     */
    public boolean isTypeVisible(String type) {
        Boolean entry = typeVisibility.get(type.toLowerCase());
        if (entry == null) {
            return true;
        }
        return entry;
    }

    public void setTypeVisible(String type, boolean visible) {
        typeVisibility.put(type.toLowerCase(), visible);
    }

    public List<String> getHiddenTypes() {
        List<String> hiddenTypes = new ArrayList<String>();
        for (String type : getAnnotationTypes()) {
            if (!isTypeVisible(type)) {
                hiddenTypes.add(type);
            }
        }
        return hiddenTypes;
    }

    /**
     * Only contigs qualify. A loaded track with CDS or mRNA annotations qualifies at once.
     * Otherwise the track needs a default-visible document URN, at least one Junction annotation,
     * and that URN among the manager's visible URNs. Then the result is whether a non-blocking
     * load succeeds, and that load leaves the annotations in place without setting the loaded
     * flag.
     */
    public boolean shouldBeVisible() {
        if (!manager.isContig()) {
            return false;
        }
        if (isLoaded() && hasCodingAnnotations()) {
            return true;
        }
        URN visibleUrn = trackCopy.getDocumentVisibleByDefaultOn();
        if (visibleUrn == null) {
            return false;
        }
        if (getTypeCounts("Junction", TypeVisibilityToRespect.none).totalCount == 0) {
            return false;
        }
        if (!manager.getVisibleUrns().contains(visibleUrn)) {
            return false;
        }
        return loadAnnotations(ProgressListener.EMPTY, false);
    }

    private boolean hasCodingAnnotations() {
        return getTypeCounts("CDS", TypeVisibilityToRespect.none).totalCount > 0 ||
                getTypeCounts("mRNA", TypeVisibilityToRespect.none).totalCount > 0;
    }


    /**
     * Integer.MIN_VALUE as the annotation index cannot match any list position, so the position
     * names the track as a whole.
     */
    public AnnotationPosition getPosition() {
        return new AnnotationPosition(getSequenceIndex(), getTrackIndex(), Integer.MIN_VALUE);
    }

    /**
     * Returned straight from the track copy.
     */
    public List<String> getColoringQualifiers() {
        return trackCopy.getTrackColoringQualifiers();
    }
}

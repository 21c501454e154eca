/*
 * Wraps one SequenceTrack as a rendered row of annotations in the sequence viewer and keeps edits
 * on a working copy until saveChanges writes them back to a given track. Annotations are loaded
 * lazily into DisplayedAnnotation objects; when the row is unloaded and unedited they move into a
 * soft-reference cache, so reloading can reuse them unless the garbage collector has cleared them.
 * Per-type counts are kept alongside the list and pushed into the viewer's annotation manager
 * through expand and collapse. applyFilter turns the loaded annotations into the layout that
 * getHeight and rendering use. Colouring by a qualifier runs on a background worker, and the
 * result is handed back through the viewer's dispatcher.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.MemoryHelp;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.editing.TrackLookup;
import com.nordedex.plugins.sequenceviewer.rendering.RenderedRow;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.DebugLog;

/**
 * A track that displays annotations.
 */

public class AnnotationTrack extends RenderedRow {
    private boolean loaded;
    private boolean visible;
    private boolean selected;
    /**
     * Working track that edits go to. When copyOfOriginal is true this is the original object
     * itself; otherwise it starts as a copy of originalTrack.
     */
    SequenceTrack track;
    private int trackId;
    private int row;
    private SequenceViewer viewer;

    /**
     * Null until loadAnnotationsInternal succeeds. Many methods check for null and fall back to
     * the counts and types the track reports; getAnnotationList throws instead.
     */
    private List<DisplayedAnnotation> annotations;
    /**
     * Holds the annotation list and its index after an unedited track is unloaded, so a later load
     * can skip rebuilding them if memory has not been reclaimed.
     */
    private SoftReference<CachedAnnotations> cachedAnnotations = null;

    /**
     * Replaced only by applyFilter, and reset to EMPTY when the track is unloaded.
     */
    private AnnotationLayout layout = AnnotationLayout.EMPTY;


    /**
     * Per-track type visibility overrides; a type with no entry counts as visible.
     */
    private Map<String, Boolean> typeVisibility;

    private SequenceTrack originalTrack;

    /**
     * modified means the working track or its annotations differ from what was last saved.
     * annotationsEdited means the annotation list must be written back. forceRebuild makes
     * getAnnotationCollection rebuild its index.
     */
    private boolean modified = false;
    private boolean annotationsEdited = false;
    private boolean forceRebuild = false;

    AnnotationColorer colorer;
    private boolean copyOfOriginal;
    /**
     * Spatial index over the loaded annotations, built lazily by getAnnotationCollection and moved
     * into the cache together with the list.
     */
    AnnotationIndex indexer;
    /**
     * Counts of non-deleted annotations per type; hiddenTypeCounts counts those whose isVisible is
     * false.
     */
    private TypeCounter typeCounts = new TypeCounter();
    private TypeCounter hiddenTypeCounts = new TypeCounter();

    /**
     * Runs createColorer in the background; it is started only once annotations are loaded,
     * because createColorer reads the list.
     */
    BackgroundWorker worker;

    /**
     * Indicates that after the last filter was applied there was no annotations left in this track.
     */
    private boolean emptyAfterFilter;

    /**
     * Keeps the list and its index together so both come back, or neither does, when the soft
     * reference is read.
     */
    private static class CachedAnnotations {
        List<DisplayedAnnotation> annotations;
        AnnotationIndex collection;

        private CachedAnnotations(List<DisplayedAnnotation> annotations, AnnotationIndex collection) {
            this.annotations = annotations;
            this.collection = collection;
        }
    }

    //we use a new track copy, and do not modify the track itself until data is successfully committed to that track.
    public AnnotationTrack(final SequenceViewer viewer, SequenceTrack seqTrack, int trackId, int startRow, boolean copyOfOriginal) {
        // Everything that follows reads the viewer, so it is assigned first.
        this.viewer = viewer;
        originalTrack = seqTrack;
        track = copyOfOriginal ? originalTrack : originalTrack.createCopy();
        this.copyOfOriginal = copyOfOriginal;
        this.trackId = trackId;
        this.row = startRow;
        // Tracks with no default document are visible; otherwise the track is visible only when
        // that document is among the viewer's visible documents.
        visible = seqTrack.getDocumentVisibleByDefaultOn() == null || viewer.getVisibleDocuments().contains(seqTrack.getDocumentVisibleByDefaultOn());

        // The task builds the colorer off the calling thread. It then assigns the field and
        // refreshes through the dispatcher, and a cancelled run installs nothing.
        worker = new BackgroundWorker(viewer, 50, new ProgressTask() {
            @Override
            public Object run(ProgressListener progressListener) {
                final AnnotationColorer colorer = createColorer(track.getAnnotationColoringQualifier(), progressListener);
                if(!progressListener.isCanceled()) {
                    
                    viewer.dispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            AnnotationTrack.this.colorer = colorer;
                            viewer.refresh();
                        }
                    });
                }
                return null;
            }
        });
        // For the track that is the original itself, its type counts are added to the manager's
        // totals straight away.
        if(copyOfOriginal) {
            expand();
        }

        typeVisibility = new LinkedHashMap<String, Boolean>();
    }
    
    /**
     * Adds this track's per-type totals to the manager's counts; collapse subtracts them. Calls
     * must be paired so the shared totals stay balanced.
     */
    public void expand() {
        adjustRowHeight(1);
    }
    
    public void collapse() {
        adjustRowHeight(-1);
    }
    
    /**
     * For each type, changes the manager's count by sign times this track's total, ignoring
     * visibility. For example, a track with 3 "gene" annotations and sign -1 lowers the gene count
     * by 3.
     */
    public void adjustRowHeight(final int sign) {
        for(String type : getAnnotationTypes()) {
            viewer.annotationManager.getTypeInfo(type).adjustAnnotationCount(sign * getTypeCounts(type, TypeVisibilityToRespect.none).total);
        }
    }

    public String getName() {
        return track.getName();
    }

    /**
     * Before loading, the types come from the track; after loading, they come from typeCounts,
     * which excludes deleted annotations. In both cases the result is sorted case-insensitively.
     */
    public List<String> getAnnotationTypes() {
        List<String> list = new ArrayList<String>();
        if(annotations == null) {
            list.addAll(track.getSequenceAnnotationTypes());
        }
        else {
            list.addAll(typeCounts.getTypes());
        }
        GeneralUtilities.sort(list, String.CASE_INSENSITIVE_ORDER);
        return list;
    }

    /**
     * Reads the loaded or cached list, so at least one of them must exist when this is called.
     */
    public void rebuildHiddenTypeCounts() {
        hiddenTypeCounts.clear();
        for(DisplayedAnnotation annotation : getLoadedAnnotations()) {
            if(!annotation.isVisible()) {
                hiddenTypeCounts.add(annotation.getType());
            }
        }        
    }

    /**
     * Cancels any running colorer task and blocks until it ends, so the annotation list is not
     * changed while the worker iterates it.
     */
    public void resetWorker() {
        worker.cancel(true);
        worker.waitUntilDone();
    }

    /**
     * Requires loaded annotations. Each new annotation takes the list's current size as its
     * position, so positions stay equal to list indices.
     */
    public void addAnnotations(List<SequenceAnnotation> soloAnnotations) {
        resetWorker();
        for(SequenceAnnotation annotation : soloAnnotations) {
            annotations.add(viewer.annotationManager.createAnnotation(annotation, row, annotations.size(), trackId, null));
        }
        refreshAfterChange();
        markAnnotationsEdited();
    }

    /**
     * Unlike ensureCacheRestored, this only peeks at the cache and leaves the fields unchanged.
     */
    private List<DisplayedAnnotation> getLoadedAnnotations() {
        if(annotations != null) {
            return annotations;
        }
        if(cachedAnnotations == null) {
            return null;
        }
        final CachedAnnotations cached = cachedAnnotations.get();
        return cached != null ? cached.annotations : null;
    }

    /**
     * Cached annotations are updated too, so a list restored later already carries the current
     * row.
     */
    public void setRow(int row) {
        this.row = row;
        List<DisplayedAnnotation> annotations = getLoadedAnnotations();
        if(annotations != null) {
            for(DisplayedAnnotation annotation : annotations) {
                annotation.setRow(row);
            }
        }
    }

    /**
     * none ignores visibility settings, topLevelOnly honours the manager's per-type switch, and
     * inTrackAndTopLevel also honours this track's typeVisibility.
     */
    public static enum TypeVisibilityToRespect {
        none,
        topLevelOnly,
        inTrackAndTopLevel;
    }

    /**
     * When loaded, visible is total minus hidden. For example, 10 genes with 3 hidden give total
     * 10 and visible 7. If the type is switched off globally in topLevelOnly mode, visible drops
     * to 0 while total stays 10. Before loading, every annotation counts as visible.
     */
    public AnnotationRows.Counts getTypeCounts(String annotationType, TypeVisibilityToRespect respectMode) {
        AnnotationRows.Counts counts = new AnnotationRows.Counts();
        if(annotations == null) {
            counts.total = track.getSequenceAnnotationTypeCount(annotationType);
            counts.visible = counts.total;
        }
        else {
            counts.total = typeCounts.getCount(annotationType);
            counts.visible = counts.total - hiddenTypeCounts.getCount(annotationType);
        }
        if(respectMode != TypeVisibilityToRespect.none && !viewer.annotationManager.getTypeInfo(annotationType).visible) {
            counts.visible = 0;
        }
        if(respectMode == TypeVisibilityToRespect.inTrackAndTopLevel && !isTypeVisible(annotationType)) {
            counts.visible = 0;
        }
        return counts;
    }

    /**
     * Adds up getTypeCounts across all current types using the same respect mode.
     */
    public AnnotationRows.Counts getTotalCounts(TypeVisibilityToRespect respectMode) {
        AnnotationRows.Counts counts = new AnnotationRows.Counts();
        for(String type : getAnnotationTypes()) {
            counts.add(getTypeCounts(type, respectMode));
        }
        return counts;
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
     * loaded and visible are set together, and a failed load turns both off again. Unloading drops
     * the layout and, if nothing is modified, moves the list into the soft cache; modified lists
     * stay in memory so their edits are kept. Afterwards, every loaded or cached annotation is
     * collapsed and the hidden counts are recounted. Returns whether the track ended up loaded.
     */
    public boolean setLoaded(final boolean loaded, ProgressListener progress, boolean allowSwing) {
        this.loaded = loaded;
        visible = loaded;
        if(this.loaded) {
            if(!loadAnnotations(progress, allowSwing)) {
                this.loaded = false;
                visible = false;
            }
        }
        if(!this.loaded) {
            layout = AnnotationLayout.EMPTY;

            //we store a soft reference to the annotations, if not modified.  Saves reloading if this track is re-loaded
            if(annotations != null && !modified) {
                cachedAnnotations = new SoftReference<CachedAnnotations>(new CachedAnnotations(annotations, indexer));
                annotations = null;
                indexer = null;
            }
        }
        List<DisplayedAnnotation> loadedAnnotations = getLoadedAnnotations();

        if(loadedAnnotations != null) {
            for(DisplayedAnnotation annotation : loadedAnnotations) {
                annotation.setCollapsed(true);
            }
            rebuildHiddenTypeCounts();
        }
        return this.loaded;
    }

    /**
     * Read and written only inside invokeLater, so all access happens on the Swing event thread.
     */
    private static long lastMemoryWarning = 0;
    private static void showLowMemoryWarning(final String rowTitle) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                //show at most one warning every 5 seconds
                if(System.currentTimeMillis() > lastMemoryWarning + 5 * 1000) {
                    lastMemoryWarning = System.currentTimeMillis();
                    Dialogs.showMessageDialog("<html>There is not enough free memory to show track " + rowTitle + ".<br><br>" + MemoryHelp.increaseMemoryText + "</html>");
                    lastMemoryWarning = System.currentTimeMillis();
                }
            }
        });

    }

    /**
     * The soft reference is dropped either way. If it was already cleared, annotations stays null
     * and the caller does a full load.
     */
    private void ensureCacheRestored() {
        if(annotations == null && cachedAnnotations != null) {
            final CachedAnnotations cached = cachedAnnotations.get();
            if(cached != null) {
                annotations = cached.annotations;
                indexer = cached.collection;
            }
            cachedAnnotations = null;
        }
    }

    /**
     * Sums the counts of every track the lookup finds under this name, this one included; unloaded
     * tracks report the count their SequenceTrack gives.
     */
    private static long totalAnnotationCount(String trackName, SequenceViewer viewer) {
        long total = 0;
        for(AnnotationTrack track : TrackLookup.findTracks(trackName, viewer)) {
            total += track.getAnnotationCount();
        }
        return total;
    }

    //the allowSwing parameter is to mean that if we fail to load all annotations, whether we
    //complain with a dialog about low memory, or if we should throw
    //so it is basically a synchronous/asynch choice thing
    public boolean loadAnnotations(final ProgressListener progress, final boolean allowSwing) {
        // Returns true when the list is present afterwards, whether it came from the cache or a
        // fresh load.
        loadAnnotationsInternal(progress, allowSwing);
        return annotations != null;
    }

    /**
     * When allowSwing is true, cancellation throws a RuntimeException and no memory checks are
     * made. When it is false, cancellation or low memory return null and a dialog is queued. An
     * early return leaves annotations null.
     */
    private List<DisplayedAnnotation> loadAnnotationsInternal(final ProgressListener progress, final boolean allowSwing) {
        ensureCacheRestored();

        if(annotations == null) {
            // Progress is split into two equal subtasks: fetching from the track, then wrapping
            // each annotation.
            final CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
            final List<SequenceAnnotation> dAnnotations;
            try {
                dAnnotations = track.getSequenceAnnotations(composite);
            } catch (RuntimeException e) {
                // Only an out-of-memory message while allowSwing is false turns into a warning;
                // every other exception is rethrown.
                if (!allowSwing && e.getMessage() != null && e.getMessage().toLowerCase().contains("out of memory")) {
                    DebugLog.debug("Not enough memory to load 1 track " + getName());
                    showLowMemoryWarning(getName());
                    return null;
                } else {
                    throw e;
                }
            }
            if(progress.isCanceled()) {
                if (allowSwing) throw new RuntimeException("Cancelled");
                return null;
            }
            composite.beginNextSubtask();

            List<DisplayedAnnotation> list = new ArrayList<DisplayedAnnotation>();
            final long msPerMB = 30;
            final long minMemoryAvailable = 50; //always leave at least 50MB of memory available
            // The threshold is 50 plus 30 times the same-named annotation total divided by one
            // million, in integer arithmetic. For example, 2,000,000 annotations give 50 +
            // 60000000/1000000 = 110 MB, and 20,000 give 50 + 0 = 50 MB.
            long MBToLoad = minMemoryAvailable + msPerMB * totalAnnotationCount(getName(), viewer) / 1000 / 1000;

            for(int i = 0; i < dAnnotations.size(); i++) {
                list.add(createAnnotation(i, dAnnotations.get(i)));
                //check progress and available memory every 1000 annotations and after the last one
                if(i % 1000 == 0 || i == dAnnotations.size() - 1) {
                    // A true return from setProgress is treated as cancellation.
                    if(composite.setProgress(i, dAnnotations.size())) {
                        if (allowSwing) throw new RuntimeException("Cancelled");
                        return null;
                    }
                    if(!allowSwing && SystemUtilities.isAvailableMemoryLessThan(MBToLoad)) {
                        DebugLog.debug("Not enough memory to load 2 track " + getName());
                        showLowMemoryWarning(getName());
                        return null;
                    }
                }
            }
            // Assigned only after every annotation is wrapped, so an aborted load never leaves a
            // partial list.
            annotations = list;

            //the colorer is only computed when annotations are freshly loaded, not when they are restored from the cache
            String qualifierName = track.getAnnotationColoringQualifier();
            // Runs only on a fresh load; a list restored from the cache keeps whatever colorer is
            // already set. The qualifier equals the track's, so nothing is marked modified, and
            // because annotations is now set the worker starts.
            if(qualifierName != null) {
                applyColoringQualifier(qualifierName);
            }
            rebuildTypeCounts();
        }
        return this.annotations;
    }

    /**
     * Deleted annotations stay in the list but are left out of the counts.
     */
    private void rebuildTypeCounts() {
        //regenerate the type counts
        typeCounts.clear();
        for(DisplayedAnnotation annotation : annotations) {
            if(annotation.isDeleted()) {
                continue;
            }
            typeCounts.add(annotation.getType());
        }
    }

    /**
     * Order matters: collapse must subtract the old counts before rebuildTypeCounts replaces them,
     * and expand then adds the new ones. For example, 3 genes growing to 4 gives -3 then +4 in the
     * manager.
     */
    private void refreshAfterChange() {
        collapse();
        rebuildTypeCounts();
        expand();
    }

    /**
     * position is the annotation's index in the list; marking it as coming from the track sets it
     * apart from annotations created through the manager with a null argument in addAnnotations.
     */
    private DisplayedAnnotation createAnnotation(int position, SequenceAnnotation annotation) {
        DisplayedAnnotation cachedAnnotation = new DisplayedAnnotation(annotation, row, position, trackId, null, viewer.annotationManager.getTypeInfo(annotation.getType()));
        cachedAnnotation .setFromTrack(true);
        return  cachedAnnotation;
    }

    public int getTrackId() {
        return trackId;
    }

    public int getRow() {
        return row;
    }

    /**
     * Does nothing on an unloaded track, leaving the previous layout. Each annotation's layout row
     * is reset to -1 first, so those the filter drops carry no stale row.
     */
    public void applyFilter(AnnotationRows.FilterIntent filterIntent) {
        emptyAfterFilter = false;
        if(!isLoaded()) {
            return;
        }
        List<DisplayedAnnotation> allAnnotations = getAnnotationList();
        List<DisplayedAnnotation> selectedAnnotations = new ArrayList<DisplayedAnnotation>();

        final int size = viewer.sequenceInfo.getLength(trackId);
        for(DisplayedAnnotation annotation : allAnnotations) {
            annotation.setLayoutRow(-1, false);
            // Deleted or hidden annotations never take part, even the selected one.
            if (annotation.isDeleted() || !annotation.isShown()) continue;
            // The selected annotation is kept even when it does not match, so filtering cannot
            // remove the current selection from view.
            if (filterIntent.filter == null
                    || annotation.matches(filterIntent.filter, size, true)
                    || annotation == viewer.selection.getSelectedAnnotation())
                selectedAnnotations.add(annotation);
        }

        int maxPerRow = filterIntent.getMaxPerRow();
        int count = selectedAnnotations.size();
        // Trims the candidate list in place to at most maxPerRow. Any excess is reported with the
        // original count, so the viewer can say how many were hidden.
        AnnotationRows.truncate(selectedAnnotations, true, maxPerRow);
        if(count > maxPerRow) {
            filterIntent.reportHidden(count, getTrackId());
        }
        // Flags the case where candidates existed but truncation left none, as distinct from a
        // track with nothing to show.
        if(count > 0 && selectedAnnotations.isEmpty()) {
            emptyAfterFilter = true;
        }

        // The fresh layout is marked clean because it already reflects the current filter.
        layout = viewer.annotationManager.createLayout(trackId, row, selectedAnnotations.toArray(new DisplayedAnnotation[selectedAnnotations.size()]), false, false);
        layout.setDirty(false);
    }

    public AnnotationLayout getAnnotationLayout() {
        return layout;
    }

    public void setTrackName(String newTrackName) {
        getTrack().setName(newTrackName);
        markModified();
    }

    public boolean isEmptyAfterFilter() {
        return emptyAfterFilter;
    }

    public DisplayedAnnotation getAnnotation(int position) {
        final List<DisplayedAnnotation> annotationList = getAnnotationList();
        // Checked here so the error names the track and its contents instead of giving only a bare
        // list index.
        if (position < 0 || position >= annotationList.size()) throw new IndexOutOfBoundsException("index=" + position + " size=" + annotationList.size() + " for track " + getName() + " annotations=" + annotationList);
        return annotationList.get(position);
    }

    public List<DisplayedAnnotation> getAnnotationList() {
        if(annotations == null) {
            throw new IllegalStateException("Annotations have not yet been loaded - call getAnnotations(ProgressListener) first!");
        }
        return annotations;
    }

    public int getRenderedHeight() {
        return getHeight();
    }

    public SequenceTrack getTrack() {
        return track;
    }

    //here we reconstruct our track based on our internal structure
    //should be reasonably efficient since we already have our internal annotations
    //so if annotations were not edited, we just return a copy of track directly
    public SequenceTrack createTrackCopy() {
        // Without annotation edits, copying the working track is enough. Otherwise the copy is
        // built without annotations, and the current DisplayedAnnotation list supplies them in
        // list order.
        if(!annotationsEdited) {
            return track.createCopy();
        }
        //we copy the properties from the current track minus the annotations, and just
        //add back the annotations we know about...
        SequenceTrack saveTrack = track.createCopyWithoutAnnotations();
        List<SequenceAnnotation> oAnnotations = new ArrayList<SequenceAnnotation>();
        for(DisplayedAnnotation annotation : annotations) {
            oAnnotations.add(annotation.getSequenceAnnotation());
        }
        saveTrack.setAnnotations(oAnnotations);
        return saveTrack;
    }

    public AnnotationColorer getColorer() {
        return colorer;
    }

    /**
     * Setting the same qualifier again, null included, does nothing, so no modified event fires
     * and no recolouring starts.
     */
    public void setColoringQualifier(String qualifierName) {
        if(GeneralUtilities.safeEquals(qualifierName, getTrack().getAnnotationColoringQualifier())) {
            return;
        }
        applyColoringQualifier(qualifierName);
    }

    /**
     * Stores the qualifier on the track and marks it modified only when it differs. Any running
     * worker is stopped and awaited before a new run. A null qualifier removes colouring;
     * otherwise the worker starts only if annotations are loaded, since the load path calls this
     * method again.
     */
    private void applyColoringQualifier(String qualifierName) {
        if(!GeneralUtilities.safeEquals(qualifierName, getTrack().getAnnotationColoringQualifier())) {
            getTrack().setAnnotationColoringQualifier(qualifierName);
            markModified();
        }
        if(annotations != null) {
            worker.cancel(false);
            worker.waitUntilDone();
        }
        if(qualifierName == null) {
            colorer = null;
        }
        else if(annotations != null) {
            worker.start();
        }
        //otherwise the annotations are not loaded yet; applyColoringQualifier is called again
        //when they are loaded and will then set the annotation colorer
    }

    /**
     * Call this method _after_ you have updated the {@link #track}.  If you do not, you are doomed!!
     */
    public void markModified() {
        // Every track edit ends here, so listeners of trackEvents hear about each change by
        // trackId.
        this.modified = true;
        viewer.trackEvents.fireTrackModified(trackId);
    }

    /**
     * Call this method _after_ you have updated the {@link #track}.  If you do not, you are doomed!!
     */
    public void markAnnotationsEdited() {
        // Annotation edits also invalidate the spatial index, so the next getAnnotationCollection
        // rebuilds it.
        this.annotationsEdited = true; 
        this.forceRebuild = true;
        markModified();
    }

    public void markForceRebuild() {
        this.forceRebuild = true; 
    }

    /**
     * Only the working track is replaced; the annotation list and the modified flags are left as
     * they are.
     */
    public void resetTrackCopy() {
        //all edits will be lost, and the track (as we know it) will be exactly like the original one
        this.copyOfOriginal = false;
        this.track = originalTrack.createCopy();
    }

    /**
     * This information may be useful in the instance that the {@link #track} is a copy of the {@link #originalTrack}.  Then again
     * if it is not true, this may be due to an edit or a copy.
     */
    public boolean isCopyOfOriginal() {
        return copyOfOriginal;
    }

    /**
     * If modified, the working track's data is copied into origTrack, and when annotations were
     * edited origTrack's annotations are replaced with the current list. A null origTrack only
     * produces a message: logged under tests, a dialog otherwise. commitModified clears both flags
     * whether or not anything was written.
     */
    public void saveChanges(final SequenceTrack origTrack, boolean commitModified) {
        if(modified) {
            if(origTrack == null) {
                final String message = "Can't save changes to track " + getName() + " because it has been deleted";
                if(TestGeneious.isRunningTest()) {
                    DebugLog.log(message);
                }
                else {
                    Dialogs.showMessageDialog(message);
                }
            }
            else {
                origTrack.copyDataFrom(track);
                if(annotationsEdited) {
                    List<SequenceAnnotation> oAnnotations = new ArrayList<SequenceAnnotation>();
                    for(DisplayedAnnotation annotation : annotations) {
                        oAnnotations.add(annotation.getSequenceAnnotation());
                    }
                    origTrack.setAnnotations(oAnnotations);
                }
            }
        }
        if(commitModified) {
            annotationsEdited = false;
            modified = false;
        }
    }

    /**
     * An identifier belongs to this track only when its sequence index equals trackId and its
     * track index equals the current row.
     */
    private void validateIdentifier(AnnotationPosition id) {
        if(id.getSequenceIndex() != trackId || id.getTrackIndex() != row) {
            throw new IllegalArgumentException("Invalid identifier for " + trackId  + "/" + row + ": " + id);
        }
    }

    /**
     * Before loading, a new empty index is returned each time and not kept. After loading, the
     * index is built once and reused until forceRebuild is set.
     */
    public AnnotationIndex getAnnotationCollection() {
        if(annotations == null) {
            return new AnnotationIndex(viewer.sequenceInfo.getStart(trackId), viewer.getTrackOffset(trackId));
        }
        if(indexer == null || forceRebuild) {
            indexer = new AnnotationIndex(viewer.sequenceInfo.getStart(trackId), viewer.getTrackOffset(trackId));
            indexer.addAll(annotations);
            indexer.build();
            forceRebuild = false;
        }
        return indexer;
    }

    /**
     * Keeps the track's own counts and the shared type entry moving together by the same amount.
     */
    private void applyTypeCount(AnnotationRows.TypeEntry typeCount, int change) {
        typeCounts.adjust(typeCount.type, change);
        typeCount.adjust(change);      
    }

    //replace an existing annotation, as specified by the id.
    public DisplayedAnnotation replaceAnnotation(AnnotationPosition id, SequenceAnnotation annotation) {
        if(annotations == null) {
            throw new IllegalStateException("Annotations have not been loaded.  Call getAnnotations(ProgressListener) first!");
        }
        resetWorker();
        validateIdentifier(id);
        DisplayedAnnotation replacement = createAnnotation(id.getAnnotationIndex(), annotation);
        applyTypeCount(annotations.get(id.getAnnotationIndex()).getTypeEntry(), -1);
        annotations.set(id.getAnnotationIndex(), replacement);
        applyTypeCount(replacement.getTypeEntry(), 1);
        markAnnotationsEdited();
        return replacement;
    }

    public void reloadAnnotations() {
        if(annotations != null) {
            resetWorker();
            // A null result from the manager means nothing to reload, and the current list and
            // counts are kept.
            List<DisplayedAnnotation> oAnnotations = viewer.annotationManager.reloadAnnotations(getAnnotationList());
            if(oAnnotations != null) {
                annotations = oAnnotations;
                refreshAfterChange();
                markAnnotationsEdited();
            }
        }
    }


    @Override
    public int getHeight() {
        // Zero when unloaded or when annotations are switched off in the viewer options. Otherwise
        // the larger of the layout height and the label text height, plus 4; for example, a layout
        // of 10 and a label of 14 give 18.
        if(!loaded) {
            return 0;
        }
        if(!((Boolean)viewer.options.annotationOptions.showAnnotations.getValue())) {
            return 0;
        }
        int minimum = TextMetrics.getStringHeight(getName(), viewer.fonts.getLabelFont());
        return layout != null ? Math.max(layout.getHeight(), minimum) + 4 : 0;
    }

    @Override
    public AnnotationLayout getLayout() {
        return layout;
    }

    @Override
    public int getLayoutType() {
        return 2;
    }

    /**
     * Once loaded, deleted annotations still count, because this is the raw list size.
     */
    public int getAnnotationCount() {
        if(annotations == null) {
            //it may not be possible to know how many annotations there are before loading them
            return track.getSequenceAnnotationCount();
        }
        return getAnnotationList().size();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the first qualifier whose name matches exactly, or an empty string when none does.
     */
    public String getQualifierValue(String name) {
        for(SequenceAnnotationQualifier qualifier : getTrack().getQualifiers()) {
            if(qualifier.getName().equals(name)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Loads with allowSwing true, so a cancelled load throws rather than leaving the list null.
     * The updater returns null to keep an annotation unchanged. Flags are set directly, so unlike
     * markAnnotationsEdited no trackModified event is fired. Returns whether any annotation was
     * replaced.
     */
    public boolean applyAnnotationUpdates(AnnotationUpdater updater) {
        loadAnnotationsInternal(ProgressListener.EMPTY, true);
        resetWorker();
        boolean dirty = false;
        List<DisplayedAnnotation> updatedAnnotations = new ArrayList<DisplayedAnnotation>();
        for (DisplayedAnnotation current : annotations) {
            final DisplayedAnnotation updated = updater.update(current);
            if (updated != null) {
                updatedAnnotations.add(updated);
                dirty = true;
            } else {
                updatedAnnotations.add(current);
            }
        }
        if (dirty) {
            annotations = updatedAnnotations;
            refreshAfterChange();
            modified = true;
            annotationsEdited = true;
            forceRebuild = true;
            return true;
        }
        return false;
    }

    /**
     * @return the original track passed into the SequenceViewer. This should not be mutated.
     */
    public SequenceTrack getOriginalTrack() {
        return originalTrack;
    }

    /**
     * Maps each qualifier value to a colour and memoises it per value. XML keeps only the
     * qualifier name, so colours are recomputed after a reload.
     */
    public static class AnnotationColorer implements XMLSerializable {

        private Map<String, Color> colorsByValue;
        private String qualifier;    

        public AnnotationColorer(Element e) throws XMLSerializationException {
            fromXML(e);
        }

        public AnnotationColorer(String qualifier) {
            this.qualifier = qualifier;
            colorsByValue = new HashMap<String, Color>();
        }

        public String getQualifier() {
            return qualifier;
        }

        /**
         * Annotations with an empty value for the qualifier get no colour, signalled by null.
         */
        public Color getColor(DisplayedAnnotation annotation) {
            String value = annotation.getQualifierValue(qualifier);
            if(value.length() == 0) {
                return null;
            }
            Color color = colorsByValue.get(value);
            if(color == null) {
                color = computeColor(value);
                colorsByValue.put(value, color);
            }
            return color;
        }

        /**
         * Hashes the value's bytes in the platform default charset and builds an RGB colour from
         * the first three digest bytes: byte 0 gives red, byte 2 green and byte 1 blue. Equal
         * values therefore always get the same colour. An empty value gives fully transparent
         * black.
         */
        protected Color computeColor(String value) {
            if(value == null || value.length() == 0) {
                return new Color(0, 0, 0, 0);
            }
            MessageDigest digester = null;
            try {
                digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                try {
                    digester = MessageDigest.getInstance("SHA");
                } catch (NoSuchAlgorithmException e1) {
                    assert false : e1.getMessage();   // We'd better have one of these two!
                    // fall back...
                    Random r = new Random(value.hashCode());
                    ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    float rand1 = r.nextFloat();
                    float rand2 = r.nextFloat();
                    float rand3 = r.nextFloat();
                    float[] floats = colorSpace.fromCIEXYZ(new float[] {rand1, rand2, rand3});
                    return new Color(floats[0], floats[1], floats[2]);
                }
            }
            byte[] hash = digester.digest(value.getBytes());
            int hashCode = (hash[0] & 0xFF) << 16 | (hash[2] & 0xFF) << 8 | (hash[1] & 0xFF);
            return new Color(hashCode);
        }

        public Element toXML() {
            Element coloringScheme = new Element("Colorer");
            coloringScheme.addContent(new Element("Qualifier").setText(qualifier));
            return coloringScheme;
        }

        /**
         * Resets the colour cache along with the qualifier, since colours are derived from values
         * only.
         */
        public void fromXML(Element element) throws XMLSerializationException {
            this.colorsByValue = new HashMap<String, Color>();
            qualifier = element.getChildText("Qualifier");
        }
    }
    
    /**
     * Shades numeric values by the bin they fall in: white to red for values of zero and above,
     * and blue to white for negative values when negative bins exist.
     */
    public static class NumericAnnotationColorer extends AnnotationColorer {

        private BigDecimal[] positiveBins;
        private BigDecimal[] negativeBins;

        public NumericAnnotationColorer(Element e) throws XMLSerializationException {
            super(e);
            Element positiveBinsElement = e.getChild("PositiveBins");
            if(positiveBinsElement != null) {
                positiveBins = parseBins(positiveBinsElement);
            }
            else {
                positiveBins = new BigDecimal[0];
            }
            // When no NegativeBins element is present, negativeBins stays null and every value is
            // placed using the positive bins.
            Element negativeBinsElement = e.getChild("NegativeBins");
            if(negativeBinsElement != null) {
                negativeBins = parseBins(negativeBinsElement);
            }
        }

        /**
         * @param qualifier the qualifier to use
         * @param positiveBins the boundaries of the bins for colour mapping
         */
        public NumericAnnotationColorer(String qualifier, BigDecimal[] positiveBins) {
            super(qualifier);
            this.positiveBins = positiveBins;
        }

        /**
         * @param qualifier the qualifier
         * @param positiveBins boundaries of positive bins
         * @param negativeBins boundaries of negative bins
         */
        public NumericAnnotationColorer(String qualifier, BigDecimal[] positiveBins, BigDecimal[] negativeBins) {
            super(qualifier);
            this.positiveBins = positiveBins;
            this.negativeBins = negativeBins;
        }

        /**
         * Values that do not parse as numbers get no colour.
         */
        @Override
        protected Color computeColor(String value) {
            try {
                return colorForValue(new BigDecimal(value));
            }
            catch(NumberFormatException e) {
                return null;
            }
        }

        /**
         * position counts the bin boundaries strictly below the value. For example, bins [1, 5, 9]
         * and value 6 give position 2 and colorValue (int)(2 * 85.0) = 170, so the colour is (255,
         * 85, 85). With negative bins [-9, -5, -1], value -6 gives position 1 and the colour (85,
         * 85, 255).
         */
        private Color colorForValue(BigDecimal value) {
            BigDecimal[] bins;
            if(negativeBins != null) {
                if(value.compareTo(new BigDecimal(0)) >= 0) {
                    bins = positiveBins;
                }
                else {
                    bins = negativeBins;
                }
            }
            else {
                bins = positiveBins;
            }
            int position = 0;
            while(position < bins.length && bins[position].compareTo(value) < 0) {
                position++;
            }
            // With an empty bin array, 255.0 / 0 is infinity and 0 times infinity is NaN, which
            // casts to 0, so the value shows as white or pure blue.
            int colorValue = (int)(position * (255.0 / bins.length));
            if(value.compareTo(new BigDecimal(0)) >= 0) {
                return new Color(255, 255 - colorValue, 255 - colorValue);
            }
            else {
                return new Color(colorValue, colorValue, 255);
            }
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            if(positiveBins != null) {
                element.addContent(createBinsElement("PositiveBins", positiveBins));
            }
            if(negativeBins != null) {
                element.addContent(createBinsElement("NegativeBins", negativeBins));
            }
            return element;
        }

        private Element createBinsElement(String name, BigDecimal[] bins) {
            Element binsElement = new Element(name);
            for(BigDecimal bin : bins) {
                binsElement.addContent(new Element("val").setText(bin.toString()));
            }
            return binsElement;
        }
        
        /**
         * Each val child holds one boundary written by BigDecimal.toString and read back in
         * document order.
         */
        private BigDecimal[] parseBins(Element binsElement) {
            @SuppressWarnings("unchecked")
            List<Element> children = binsElement.getChildren("val");
            BigDecimal[] bins = new BigDecimal[children.size()];
            for(int i = 0; i < children.size(); i++) {
                final Element child = children.get(i);
                bins[i] = new BigDecimal(child.getText());
            }
            return bins;
        }
    }

    /**
     * Scans the non-deleted annotations, skipping empty values. One non-numeric value switches to
     * hash-based colouring. A numeric result gets split bins only when both signs occur; a single
     * sign, zero counting as positive, uses one bin array. Returns null if cancelled.
     */
    public AnnotationColorer createColorer(String qualifierName, ProgressListener progressListener) {
        boolean allNumbers = true;
        double maximum = 0;
        // Sets keep each distinct number once, so repeated values do not crowd the bins.
        Set<BigDecimal> positiveNumbers = new HashSet<BigDecimal>();
        Set<BigDecimal> negativeNumbers = new HashSet<BigDecimal>();
        for (DisplayedAnnotation annotation : annotations) {
            if (progressListener.isCanceled()) {
                return null;
            }
            if(annotation.isDeleted()) {
                continue;
            }
            String value = annotation.getQualifierValue(qualifierName);
            if(value.length()  <= 0) {
                continue;
            }

            try {
                final BigDecimal bigValue = new BigDecimal(value);
                if(bigValue.compareTo(new BigDecimal(0)) < 0) {
                    negativeNumbers.add(bigValue);
                }
                else {
                    positiveNumbers.add(bigValue);
                }
            }
            catch(NumberFormatException ignore) {
                allNumbers = false;
                break;
            }
        }

        if(allNumbers) {
            // Sort the numbers so we can figure out the bins
            List<BigDecimal> sortedPositiveNumbers = new ArrayList<BigDecimal>(positiveNumbers);
            Collections.sort(sortedPositiveNumbers);
            List<BigDecimal> sortedNegativeNumbers = new ArrayList<BigDecimal>(negativeNumbers);
            Collections.sort(sortedNegativeNumbers);
            if(sortedNegativeNumbers.size() > 0 && sortedPositiveNumbers.size() > 0) {
                //We want to have bins for both positive and negative numbers
                return new NumericAnnotationColorer(qualifierName, pickBinBoundaries(sortedPositiveNumbers), pickBinBoundaries(sortedNegativeNumbers));
            }
            //We want to have bins for only positive (or only negative)
            return new NumericAnnotationColorer(qualifierName, pickBinBoundaries(sortedPositiveNumbers.size() > 0 ? sortedPositiveNumbers : sortedNegativeNumbers));
        }
        return new AnnotationColorer(qualifierName);
    }

    /**
     * Pick boundaries for bins for a list of values (must be ordered).  At most 10 bins are made.
     *
     * @param values the values to create bins for (must be sorted in order)
     * @return boundaries of bins, where first bin ends with first value in array
     */
    private BigDecimal[] pickBinBoundaries(List<BigDecimal> values) {
        // Takes at most 10 boundaries, evenly spaced by index. For example, 25 values give a step
        // of 25 / 10 = 2, so indices 0, 2, ..., 18; 5 values give all five. An empty list gives an
        // empty array.
        BigDecimal[] bins = new BigDecimal[Math.min(values.size(), 10)];
        for(int i = 0, j = 0; i < values.size() && j < bins.length; i += Math.max(values.size() / bins.length, 1)) {
            bins[j++] = values.get(i);
        }
        return bins;
    }


    public void setTrackQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
        getTrack().setQualifiers(qualifiers);
        markModified();
    }

    /**
     * After modifying the assigned track ID, we update our internal track ID to also reflect this reality,
     * @param newTrackId the new track ID
     */
    public void setTrackId(int newTrackId) {
        // The new id is pushed to loaded or cached annotations so their identifiers keep matching
        // this track.
        if(newTrackId == trackId) {
            return; //nothing else to do
        }
        trackId = newTrackId;
        List<DisplayedAnnotation> annotations = getLoadedAnnotations();
        if(annotations != null) {
            for(DisplayedAnnotation annotation : annotations) {
                annotation.setTrackId(newTrackId);
            }
        }
    }

    public boolean isTypeVisible(String annotationType) {
        final Boolean visible = typeVisibility.get(annotationType);
        if(visible == null) {
            return true;
        }
        return visible;
    }

    public void setTypeVisible(String type, boolean visible) {
        typeVisibility.put(type, visible);
    }

    /**
     * Only types currently present in the track are reported, even if typeVisibility holds entries
     * for others.
     */
    public List<String> getHiddenTypes() {
        List<String> hiddenTypes = new ArrayList<String>();
        for(String type : getAnnotationTypes()) {
            if(!isTypeVisible(type)) {
                hiddenTypes.add(type);
            }
        }
        return hiddenTypes;
    }

    /**
     * Integer.MIN_VALUE stands in the annotation index slot, so this identifier points at the
     * track rather than at any list position.
     */
    public AnnotationPosition getIdentifier() {
        return new AnnotationPosition(getTrackId(), getRow(), Integer.MIN_VALUE);
    }

}

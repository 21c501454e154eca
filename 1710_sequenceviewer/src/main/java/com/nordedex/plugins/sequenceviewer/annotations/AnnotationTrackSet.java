/*
 * Keeps the annotation tracks of one sequence row in two ordered lists, one drawn above the
 * residues and one below, plus a master list of every track the set owns, and counts how many
 * leading below tracks stay shown without scrolling. The calls moveTrack, sortTracksBy,
 * setTrackLists and setTracksFromIds edit the above and below lists. Lookups by name or by slot
 * and row, and removal, go through the master list. The static restoreTrackState applies a saved
 * SequenceViewerState across all rows, decides which tracks should be visible, loads them under a
 * progress dialog and then rebuilds the colorer list. The static runTrackAction loads the tracks
 * with a given name on demand.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logging.Logger;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.rendering.TrackRenderable;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds the annotation tracks of one row, split into the tracks above and below the residues.
 */
public class AnnotationTrackSet {

    /**
     * Tracks placed below the residues, in display order. Despite the name, moveTrack,
     * isBelowTrack and the renderable getters treat this list as the below list, and visibleCount
     * counts from its start.
     */
    private List<SequenceViewerAnnotationTrack> allTracks = new ArrayList<SequenceViewerAnnotationTrack>();
    /**
     * Tracks drawn above the residues, top to bottom. When the last entry moves down, moveTrack
     * puts it at position 0 of allTracks.
     */
    private List<SequenceViewerAnnotationTrack> aboveTracks = new ArrayList<SequenceViewerAnnotationTrack>();
    /**
     * Every track added through addTrack and not yet removed, in insertion order. Name and slot
     * lookups search it, and removeTrack renumbers track indexes from it. Moving and sorting never
     * change its order.
     */
    private List<SequenceViewerAnnotationTrack> belowTracks = new ArrayList<SequenceViewerAnnotationTrack>();
    /**
     * Non-persistent tracks taken out by removeTrack, kept until clearRemovedTracks runs. The
     * getter hands out this live list.
     */
    private List<SequenceViewerAnnotationTrack> removedTracks = new ArrayList<SequenceViewerAnnotationTrack>();

    //number of leading tracks in the allTracks list that are shown without scrolling
    private int visibleCount = 1;
    /**
     * Key of the last sortTracksBy call, used to flip the direction when the same key is sorted
     * again. moveTrack clears it, so the next sort starts ascending.
     */
    private String sortKey;
    private boolean sortAscending = true;

    /**
     * Height pushed to each track by setRowHeight.
     */
    private int rowHeight;

    public AnnotationTrackSet(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    /**
     * New tracks go into the master list and to the end of the below list, never above.
     */
    public void addTrack(SequenceViewerAnnotationTrack track){
        allTracks.add(track);
        belowTracks.add(track);
    }

    /**
     * Returns the live master list, not a copy, so changes made by a caller alter the set itself.
     */
    public List<SequenceViewerAnnotationTrack> getAllTracks(){
        return belowTracks;
    }

    /**
     * Returns a copy, so callers can change it without touching the set.
     */
    public List<SequenceViewerAnnotationTrack> getAboveTracks(){
        return new ArrayList<SequenceViewerAnnotationTrack>(aboveTracks);
    }

    /**
     * Returns a copy of allTracks, the list that holds the tracks below the residues.
     */
    public List<SequenceViewerAnnotationTrack> getBelowTracks(){
        return new ArrayList<SequenceViewerAnnotationTrack>(allTracks);
    }

    /* return true if id refers to a track below the ref */
    public boolean isBelowTrack(AnnotationLocation id) {
        // Checks the below list first, then the above list. An id in neither list throws, so
        // callers must pass an id that belongs to this set.
        for (SequenceViewerAnnotationTrack track : allTracks) {
            if (track.getId().equals(id)) return true;
        }
        for (SequenceViewerAnnotationTrack track : aboveTracks) {
            if (track.getId().equals(id)) return false;
        }
        throw new IllegalArgumentException("invalid track id " + id);
    }

    /**
     * Returns the lanes of tracks whose isVisible is true, in the chosen list's order. The
     * visibleCount limit is not applied here.
     */
    public Collection<? extends AnnotationLane> getVisibleTrackItems(boolean above) {
        List<SequenceViewerAnnotationTrack> tracks = above ? aboveTracks : allTracks;
        List<AnnotationLane> items = new ArrayList<AnnotationLane>();
        for (SequenceViewerAnnotationTrack track : tracks) {
            if (track.isVisible()) items.add(track.getLane());
        }
        return items;
    }

    public boolean isTrackAbove(SequenceViewerAnnotationTrack track1, SequenceViewerAnnotationTrack track2){
        // Scans the above list and then the below list as one top-to-bottom sequence, so whichever
        // track comes first is the upper one. For example, any above track beats any below track,
        // and passing the same track twice returns true.
        for (List<SequenceViewerAnnotationTrack> tracks : Arrays.asList(aboveTracks, allTracks)) {
            for(SequenceViewerAnnotationTrack t: tracks){
                if(track1 == t) return true;
                if(track2 == t) return false;
            }
        }
        // Reached only when neither track is placed. The message separates tracks that the set
        // owns but that are missing from both placement lists from tracks that are foreign to the
        // set.
        boolean b1 = belowTracks.contains(track1);
        boolean b2 = belowTracks.contains(track2);
        if (b1 || b2) throw new IllegalArgumentException("Neither of the supplied tracks exist in the above and below tracks, but do exist in the overall set " + b1 + " " + b2);
        throw new IllegalArgumentException("Neither of the supplied tracks exist in this track set");
    }

    /**
     * Moves a track one step up or down through the combined above-then-below sequence, or, when
     * movingUp is null, only changes how many below tracks are shown without scrolling. Crossing
     * the residues happens at the boundary: the last above track moving down becomes the first
     * below track, and the first below track moving up becomes the last above track.
     */
    public void moveTrack(SequenceViewerAnnotationTrack track, Boolean movingUp, boolean startReveal) {
        // Any manual move invalidates the current sort, so a later sortTracksBy with the same key
        // restarts ascending.
        sortKey = null;

        for (int i = 0; i < aboveTracks.size(); i++){
            SequenceViewerAnnotationTrack t = aboveTracks.get(i);
            if(t == track){
                if (movingUp != null) {
                    if (movingUp) {
                        if (i > 0) {
                            aboveTracks.set(i, aboveTracks.get(i - 1));
                            aboveTracks.set(i - 1, t);
                        }
                    } else {
                        // At the bottom of the above list, moving down crosses the residues to
                        // index 0 of the below list, which shifts every below track down one. With
                        // startReveal the shown count grows so the same tracks stay shown; for
                        // example visibleCount 2 becomes 3.
                        if (i == aboveTracks.size() - 1) {
                            aboveTracks.remove(t);
                            allTracks.add(0, t);
                            if (startReveal) {
                                visibleCount++;
                            }
                        } else {
                            aboveTracks.set(i, aboveTracks.get(i + 1));
                            aboveTracks.set(i + 1, t);
                        }
                    }
                }
                return;
            }
        }

        //search the below tracks list
        for (int i = 0; i < allTracks.size(); i++){
            SequenceViewerAnnotationTrack t = allTracks.get(i);
            if(t == track){
                // A null direction only moves the scroll boundary. Hiding the last shown track
                // (index visibleCount-1) without startReveal shrinks the count, and revealing the
                // first hidden track (index visibleCount) with startReveal grows it. Any other
                // index leaves the count unchanged.
                if (movingUp == null) {
                    if (i == visibleCount - 1 && !startReveal) {
                        visibleCount--;
                    } else if (i == visibleCount && startReveal) {
                        visibleCount++;
                    }
                } else if (movingUp) {
                    // The first below track moving up goes to the end of the above list.
                    // visibleCount drops so the tracks after it keep their shown state, but it
                    // never goes below zero.
                    if (i == 0) {
                        aboveTracks.add(t);
                        allTracks.remove(t);
                        if (visibleCount > 0) {
                            visibleCount--;
                        }
                    } else {
                        // When the first hidden track moves up with startReveal, the count grows
                        // so that the track it displaces also stays shown after the swap.
                        if (i == visibleCount && startReveal) {
                            visibleCount++;
                        }
                        allTracks.set(i, allTracks.get(i - 1));
                        allTracks.set(i - 1, t);
                    }
                } else {
                    // The last below track cannot move further down. When the last shown track
                    // moves down, the count shrinks to its index, so the hidden track swapped into
                    // its slot stays hidden.
                    if (i < allTracks.size() - 1) {
                        if (i == visibleCount - 1) {
                            visibleCount--;
                        }
                        allTracks.set(i, allTracks.get(i + 1));
                        allTracks.set(i + 1, t);
                    }
                }
                return;
            }
        }
    }

    /**
     * Each track is itself a TrackRenderable, so the chosen list is copied element by element into
     * a new list.
     */
    public Collection<TrackRenderable> getTrackRenderables(boolean above){
        List<SequenceViewerAnnotationTrack> tracks = above ? aboveTracks : allTracks;
        List<TrackRenderable> renderables = new ArrayList<TrackRenderable>();
        for(TrackRenderable renderable : tracks) {
            renderables.add(renderable);
        }
        return renderables;
    }

    /**
     * Adopts the given lists themselves rather than copies, so later edits by the caller change
     * this set. The master list is left as it is.
     */
    public void setTrackLists(List<SequenceViewerAnnotationTrack> aboveTracks, List<SequenceViewerAnnotationTrack> belowTracks, int visibleCount){
        this.aboveTracks = aboveTracks;
        this.allTracks = belowTracks;
        this.visibleCount = visibleCount;
    }

    /**
     * Resolves each id through the context-wide lookup and silently drops ids that do not resolve,
     * then replaces the above and below lists and the shown count.
     */
    public void setTracksFromIds(List<AnnotationLocation> aboveTracks, List<AnnotationLocation> belowTracks, SequenceViewerContext context, int visibleCount){
        List<SequenceViewerAnnotationTrack> aboveTrackObjects = new ArrayList<SequenceViewerAnnotationTrack>();
        List<SequenceViewerAnnotationTrack> belowTrackObjects = new ArrayList<SequenceViewerAnnotationTrack>();

        for(AnnotationLocation id : aboveTracks){
            SequenceViewerAnnotationTrack t = context.annotationTrackSets.findTrack(id);
            if(t != null){
                aboveTrackObjects.add(t);
            }
        }
        for(AnnotationLocation id : belowTracks){
            SequenceViewerAnnotationTrack t = context.annotationTrackSets.findTrack(id);
            if(t != null){
                belowTrackObjects.add(t);
            }
        }
        this.aboveTracks = aboveTrackObjects;
        this.allTracks = belowTrackObjects;
        this.visibleCount = visibleCount;
    }

    /**
     * Any track not in the above list is reported as below the residues, including a track that is
     * foreign to this set.
     */
    public SequenceViewerLocations.CanvasPosition getCanvasPosition(SequenceViewerAnnotationTrack track){
        return aboveTracks.contains(track) ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES :
                                             SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
    }

    /**
     * Calling again with the same key flips the direction. A new key, or the first call after
     * moveTrack cleared the key, sorts ascending.
     */
    public void sortTracksBy(final String key) {
        if (sortKey != null && sortKey.equals(key)) {
            sortAscending = !sortAscending;
        } else {
            sortKey = key;
            sortAscending = true;
        }

        final int direction = sortAscending ? 1 : -1;
        Comparator<? super SequenceViewerAnnotationTrack> comparator = new Comparator<SequenceViewerAnnotationTrack>() {
            @Override
            public int compare(SequenceViewerAnnotationTrack o1, SequenceViewerAnnotationTrack o2) {
                // Multiplying by -1 reverses the order for descending sorts. Each list is sorted
                // on its own, so no track crosses the residues, and ties keep their previous order
                // because Collections.sort is stable.
                return o1.getSortValue(key).compareTo(o2.getSortValue(key)) * direction;
            }
        };
        Collections.sort(aboveTracks, comparator);
        Collections.sort(allTracks, comparator);
    }

    public String getSortKey() {
        return sortKey;
    }

    public SequenceViewerAnnotationTrack findTrackById(AnnotationLocation location) {
        // Matches on slot and row rather than on id equality and searches the master list. Returns
        // null when nothing matches.
        for (SequenceViewerAnnotationTrack track : belowTracks) {
            if (track.getSlot() == location.getSlot() && track.getRow() == location.getRow()) {
                return track;
            }
        }
        return null;
    }

    /**
     * Tears a track down in a fixed order: strips its annotation wrappers from the context if the
     * row requires it, drops its group, releases the track, adjusts the shown count, then takes it
     * out of every list and renumbers the rest.
     */
    public void removeTrack(SequenceViewerAnnotationTrack track, SequenceViewerContext context) {
        if (!belowTracks.contains(track)) {
            throw new IllegalArgumentException("This SequenceViewerAnnotationTracks does not contain the track " + track.getGroupName());
        }
        if (context.annotationTrackSets.isRowRequired(track.getRow())) {
            // Loads the track's annotations before reading its wrappers, which are then removed
            // one by one from the context.
            track.loadAnnotations(ProgressListener.EMPTY, true, null);
            for (SequenceAnnotationWrapper wrapper : track.getWrappers()) {
                context.annotationTrackSets.removeWrapper(wrapper);
            }
        }
        context.trackGroups.removeGroup(track.getGroupName());
        // The group refresh is skipped when no group names remain.
        if (!context.trackGroups.getSpecification().getNames().isEmpty()) {
            context.trackGroups.refresh();
        }

        track.dispose();
        track.clearCache();
        // The count must be fixed before the track leaves allTracks, because isTrackShown checks
        // its position there. Without ignoreVisibility, only the first visibleCount below tracks
        // count as shown.
        if (isTrackShown(track.getId(), false)) {
            visibleCount--;
        }
        // Only non-persistent tracks are queued in removedTracks.
        if (!track.isPersistent()) {
            removedTracks.add(track);
        }
        aboveTracks.remove(track);
        allTracks.remove(track);
        belowTracks.remove(track);
        // The removed track gets index -1 and the remaining tracks are renumbered 0..n-1 in
        // master-list order. For example, removing index 1 of three tracks leaves indexes 0 and 1.
        track.setIndex(-1);
        for (int i = 0; i < belowTracks.size(); i++) {
            belowTracks.get(i).setIndex(i);
        }
    }

    public SequenceViewerAnnotationTrack getTrackByName(String name) {
        return findTrackByName(name, false);
    }

    public SequenceViewerAnnotationTrack findTrackByName(String name, boolean ignoreCase) {
        for (SequenceViewerAnnotationTrack track : belowTracks) {
            String trackName = track.getAnnotationTrack().getName();
            // An exact match always wins. With ignoreCase a case-insensitive match also counts,
            // and the first match in master-list order is returned.
            if (trackName.equals(name) || ignoreCase && trackName.equalsIgnoreCase(name)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Collects every track with exactly this name, since several tracks can share a name. Returns
     * an empty list when none match.
     */
    public List<SequenceViewerAnnotationTrack> getTracksByName(String name) {
        List<SequenceViewerAnnotationTrack> tracks = new ArrayList<SequenceViewerAnnotationTrack>();
        for (SequenceViewerAnnotationTrack track : belowTracks) {
            if (track.getAnnotationTrack().getName().equals(name)) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    public List<SequenceViewerAnnotationTrack> getRemovedTracks() {
        return removedTracks;
    }

    public void clearRemovedTracks() {
        removedTracks.clear();
    }

    /**
     * Runs in three stages: per-row layout from the saved state, per-track visibility decisions
     * over all rows, then loading the tracks chosen as visible and rebuilding the colorers. A null
     * savedState skips the first stage, and a fresh state is created and registered when the first
     * track is met.
     */
    public static void restoreTrackState(SequenceViewerState savedState, SequenceViewerContext context) {
        Set<SequenceViewerAnnotationTrack> visibleTracks = new LinkedHashSet<SequenceViewerAnnotationTrack>();
        Set<String> colorerNames = new LinkedHashSet<String>();
        if (savedState != null) {
            for (Map.Entry<Integer, Map<String, SequenceViewerState.TrackProperties>> trackStateForRow : savedState.getTrackStates().entrySet()) {
                int row = trackStateForRow.getKey();
                // Saved rows beyond the current row count, or rows without a track set, are
                // ignored.
                if (row >= context.getRowCount()) continue;
                AnnotationTrackSet trackSet = context.annotationTrackSets.getTrackSet(row);
                if (trackSet == null) continue;
                if (context.rowVisibility.isVisible(row)) {
                    // Only visible rows take the saved floating track count.
                    trackSet.setVisibleCount(savedState.getReferenceFloatingTrackCount());
                }
                Map<String, SequenceViewerState.TrackProperties> trackPropertiesForRow = trackStateForRow.getValue();
                List<SequenceViewerAnnotationTrack> aboveTracks = new ArrayList<SequenceViewerAnnotationTrack>();
                List<SequenceViewerAnnotationTrack> belowTracks = new ArrayList<SequenceViewerAnnotationTrack>();

                for (Map.Entry<String, SequenceViewerState.TrackProperties> trackProperties : trackPropertiesForRow.entrySet()) {

                    // Each saved entry is keyed by track name, so it applies to every track that
                    // shares that name.
                    List<SequenceViewerAnnotationTrack> rowTracks = trackSet.getTracksByName(trackProperties.getKey());

                    for (SequenceViewerAnnotationTrack track : rowTracks) {
                        SequenceViewerState.TrackProperties properties = trackProperties.getValue();
                        track.setVisible(properties.isVisible());
                        for (String invisibleType : properties.getInvisibleTypes()) {
                            track.setTypeVisible(invisibleType, false);
                        }
                        if (properties.isAbove()) {
                            aboveTracks.add(track);
                        } else {
                            belowTracks.add(track);
                        }
                    }
                }
                // Tracks that the saved state does not mention are appended below, in master-list
                // order, so no track drops out of the layout.
                for (SequenceViewerAnnotationTrack track : trackSet.getAllTracks()) {
                    if (!aboveTracks.contains(track) && !belowTracks.contains(track)) {
                        belowTracks.add(track);
                    }
                }
                // The lists are assigned directly, and the shown count set earlier is kept.
                trackSet.aboveTracks = aboveTracks;
                trackSet.allTracks = belowTracks;
                context.annotationTrackSets.setEmptyAllowed(trackSet.getAllTracks().isEmpty() || savedState.isNonTrackAnnotationsVisible());
            }
        }
        // Group sizes are summed over every row before any visibility is decided, because the size
        // check needs a group's total across all rows.
        Map<String, Boolean> groupVisibility = new HashMap<String, Boolean>();
        Map<String, Integer> groupSize = new HashMap<String, Integer>();
        for (AnnotationTrackSet trackSet : context.annotationTrackSets.getTrackSets()) {
            for (SequenceViewerAnnotationTrack track : trackSet.getAllTracks()) {
                Integer currentSize = groupSize.get(track.getGroupName());
                if (currentSize == null) {
                    currentSize = 0;
                }
                currentSize += track.getSize();
                groupSize.put(track.getGroupName(), currentSize);
            }
        }

        for (AnnotationTrackSet trackSet : context.annotationTrackSets.getTrackSets()) {
            for (SequenceViewerAnnotationTrack track : trackSet.getAllTracks()) {
                Integer currentSize = groupSize.get(track.getGroupName());
                // A group whose total size exceeds the preference (default 500000) is hidden only
                // before the renderer is initialized and only when restore is not suppressed. For
                // example, two tracks of 300000 in one group total 600000 and are hidden.
                boolean groupTooLargeToShow = !context.renderer.isInitialized() && !context.stateTracker.isRestoreSuppressed() && currentSize > UserEditablePreferences.getIntSettingIfNotPresent("Tracks.minimumSizeToNeverAutomaticallyLoad",
                        500000);
                if (groupTooLargeToShow) {
                    track.setVisible(false);
                }

                colorerNames.addAll(track.getColorerNames());
                List<String> groupNames = new ArrayList<String>(track.getGroupNames());
                // A track in several groups gets each group's visibility applied per type. A track
                // in one group takes its whole visibility from that group, or, when restore is
                // suppressed, writes its own state back to the group.
                boolean hasMultipleGroups = groupNames.size() > 1;
                for (String groupName : groupNames) {
                    AnnotationTrackGroup group = context.annotationTrackSets.getGroup(groupName);
                    // The visibility rule is evaluated once per group key and cached for the
                    // remaining tracks.
                    Boolean groupIsVisible = groupVisibility.get(group.key);
                    if (groupIsVisible == null) {
                        groupIsVisible = context.visibilityRules.rules.isVisible(group);
                        groupVisibility.put(group.key, groupIsVisible);
                    }
                    if (groupIsVisible) {
                        if (hasMultipleGroups) {
                            track.setTypeVisible(groupName, group.visible);
                        } else {
                            track.setTypeVisible(groupNames.get(0), true);
                            if (!context.stateTracker.isRestoreSuppressed()) {
                                track.setVisible(group.visible && !groupTooLargeToShow);
                            } else {
                                group.visible = track.shouldBeVisible();
                            }
                        }
                    }
                }
                if (savedState == null) {
                    savedState = new SequenceViewerState(context);
                    context.stateTracker.setState(savedState);
                }
                // Records every track's placement and visibility into the state, so the state
                // reflects what was restored.
                savedState.recordTrackState(track, trackSet.getAboveTracks().contains(track), track.shouldBeVisible());

                // Debug output is limited to rows below 10.
                if (track.getRow() < 10) {
                    Logger.debug("Track " + track.getId() + ": " + track.getGroupName() + " shouldBeVisible=" + track.shouldBeVisible());
                }
                // Tracks to show are collected for loading, and the others are hidden right away
                // with an empty progress listener.
                if (track.shouldBeVisible()) {
                    visibleTracks.add(track);
                } else {
                    track.makeVisible(false, ProgressListener.EMPTY, false, null);
                }
            }
        }

        // Loading runs here only when restore is not suppressed and the viewer is not locked. A
        // deferred state instead loads in the branch below and throws on failure.
        if (!context.stateTracker.isRestoreSuppressed() && !context.isLocked()) {
            RunnableWithProgress<Boolean> loadTracksTask = new RunnableWithProgress<Boolean>() {
                @Override
                public Boolean run(ProgressListener progressListener) {
                    return loadVisibleTracks(progressListener);
                }

                public Boolean loadVisibleTracks(ProgressListener pListener) {
                    boolean success;
                    CompositeProgressListener progressListener = new CompositeProgressListener(pListener, visibleTracks.size());

                    SystemUtilities.LowMemoryChecker lowMemoryChecker = SequenceViewerAnnotationTrack.createLowMemoryChecker(visibleTracks);

                    // Returns false on cancel or on the first track that fails to become visible.
                    // All tracks share one low-memory checker.
                    for (SequenceViewerAnnotationTrack track : visibleTracks) {
                        progressListener.beginSubtask();
                        if (progressListener.isCanceled()) {
                            return false;
                        }
                        success = track.makeVisible(true, progressListener, false, lowMemoryChecker);
                        if (!success) {
                            return false;
                        }
                    }
                    progressListener.setComplete();
                    return true;
                }
            };
            // terminatedNormally stays false if runWithProgress throws, so the finally block can
            // log and undo before the exception propagates.
            boolean success = false;
            boolean terminatedNormally = false;
            try {
                success = (Boolean) context.progressRunner.runWithProgress("Loading annotation tracks", true, true, loadTracksTask);
                terminatedNormally = true;
            } finally {
                if (!terminatedNormally) {
                    Logger.error("Failed to make all tracks visible due to crash. Turning them off again before handling the crash...");
                }
                // On failure or crash, every track chosen as visible is hidden again and its group
                // removed, not only the tracks already loaded.
                if (!success) {
                    SystemUtilities.LowMemoryChecker lowMemoryChecker = SequenceViewerAnnotationTrack.createLowMemoryChecker(visibleTracks);
                    for (SequenceViewerAnnotationTrack track : visibleTracks) {
                        track.makeVisible(false, ProgressListener.EMPTY, false, lowMemoryChecker);
                        context.trackGroups.removeGroup(track.getGroupName());
                    }
                }
            }
            if (success && visibleTracks.size() > 0) {
                context.annotationTrackSets.refresh();
            }
            context.stateTracker.setRestored(success);
        } else if (context.stateTracker.isDeferred()) {
            // The deferred path turns cancellation or a failed load into an IllegalStateException
            // and posts the refresh through uiExecutor instead of calling it directly.
            RunnableWithProgress<Boolean> loadTracksTask = new RunnableWithProgress<Boolean>() {
                @Override
                public Boolean run(ProgressListener progressListener) {
                    return loadVisibleTracks(progressListener);
                }

                public Boolean loadVisibleTracks(ProgressListener pListener) {
                    boolean success;
                    CompositeProgressListener progressListener = new CompositeProgressListener(pListener, visibleTracks.size());
                    for (SequenceViewerAnnotationTrack track : visibleTracks) {
                        progressListener.beginSubtask();
                        if (progressListener.isCanceled()) {
                            throw new IllegalStateException();
                        }
                        success = track.makeVisible(true, progressListener, true, null);
                        if (!success) {
                            throw new IllegalStateException();
                        }
                    }
                    progressListener.setComplete();
                    if (visibleTracks.size() > 0) {
                        context.uiExecutor.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                context.annotationTrackSets.refresh();
                            }
                        });
                    }
                    return true;
                }
            };
            boolean success = (Boolean) context.progressRunner.runWithProgress("Loading annotation tracks", false, true, loadTracksTask);
            if (!success) {
                throw new IllegalStateException();
            }
        }

        // Starts from the saved colorers and adds one colorer per qualifier name gathered from the
        // tracks. It skips names the saved state has already seen and names that already have a
        // colorer; for example, with a saved colorer for note, a new qualifier product gets a
        // colorer but note is not duplicated.
        List<AnnotationColorer> colorers = new ArrayList<AnnotationColorer>();

        if (savedState != null) {
            colorers.addAll(savedState.getColorers());
        }

        for (final String newColorerName : colorerNames) {
            if ((savedState == null || !savedState.getTrackQualifiersSeen().contains(newColorerName))
                    && !Lists.transform(colorers, new Function<AnnotationColorer, String>() {
                @Override
                public String apply(AnnotationColorer colorer) {
                    return colorer.getName();
                }
            }).contains(newColorerName)) {
                colorers.add(new AnnotationColorer(newColorerName));
            }
        }

        context.annotationTrackSets.setColorers(colorers);
    }

    /**
     * Used by restoreTrackState to apply the saved floating track count to a visible row.
     */
    private void setVisibleCount(int referenceFloatingTrackCount){
        visibleCount = referenceFloatingTrackCount;
    }

    /**
     * Loads the annotations of the tracks with the given name and optionally reveals them.
     *
     * @param context           the sequence viewer
     * @param setVisible        True to make the track visible
     * @return true if the annotations were loaded and, where requested, the tracks were revealed
     */
    public static boolean runTrackAction(String selectedTrackName, final SequenceViewerContext context, boolean setVisible, boolean withLimits) {
        // Loads the annotations of each matching track under a progress dialog and hides them all
        // again if loading failed or was cancelled. Only on success, and when setVisible is set,
        // are the tracks revealed by name; a failed reveal returns false.
        final List<SequenceViewerAnnotationTrack> tracks = SequenceViewerAnnotationTrackActions.findTracksByName(selectedTrackName, context);

        RunnableWithProgress<Boolean> loadTracksTask = new RunnableWithProgress<Boolean>() {
            @Override
            public Boolean run(ProgressListener progressListener) {
                return loadTracks(progressListener);
            }

            public Boolean loadTracks(ProgressListener pListener) {
                CompositeProgressListener progressListener = new CompositeProgressListener(pListener, tracks.size());
                SystemUtilities.LowMemoryChecker lowMemoryChecker = SequenceViewerAnnotationTrack.createLowMemoryChecker(tracks);
                for (SequenceViewerAnnotationTrack track : tracks) {
                    progressListener.beginSubtask();
                    if (progressListener.isCanceled()) break;
                    if (!track.loadAnnotations(progressListener, false, lowMemoryChecker)) return false;
                }
                // A cancel that breaks out of the loop still reports false.
                return !progressListener.isCanceled();
            }
        };
        boolean success = (Boolean) context.progressRunner.runWithProgress("Loading Annotations", true, false, loadTracksTask);
        if (!success) {
            for (SequenceViewerAnnotationTrack track : tracks) {
                track.makeVisible(false, ProgressListener.EMPTY, false, null);
            }
        }
        if (success && setVisible) {
            if (!SequenceViewerAnnotationTrackActions.revealTracks(selectedTrackName, context, withLimits)) {
                return false;
            }
        }
        return success;
    }

    /**
     * @return the number of visible tracks among those which are shown in the UI at the same time without the list scrolling.
     */
    public int countVisibleTracks(){
        int result = 0;
        // Counts only within the first visibleCount below tracks, capped at the list size. For
        // example, visibleCount 3 with tracks visible, hidden, visible gives 2.
        for(int i = 0; i < Math.min(allTracks.size(), visibleCount); i++){
            if(allTracks.get(i).isVisible()){
                result++;
            }
        }
        return result;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    /**
     * With ignoreVisibility, any above track counts as shown. In all cases a below track counts
     * only when it sits within the first visibleCount positions.
     */
    public boolean isTrackShown(AnnotationLocation trackId, boolean ignoreVisibility) {
        if (ignoreVisibility) {
            for(SequenceViewerAnnotationTrack track : aboveTracks){
                if (track.getId().equals(trackId)){
                    return true;
                }
            }
        }

        for(int i = 0; i < Math.min(allTracks.size(), visibleCount); i++){
            if (allTracks.get(i).getId().equals(trackId)){
                return true;
            }
        }
        return false;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        // Pushes the new height to every track in the master list.
        for (SequenceViewerAnnotationTrack track : getAllTracks()) {
            track.setRowHeight(rowHeight);
        }
    }

    public int getRowHeight() {
        return rowHeight;
    }
}

/*
 * Keeps the annotation tracks of one sequence in two ordered display lists, one above and one
 * below the residues, plus allTracks, which holds membership and index order. Tracks added later
 * go below; moveTrack swaps neighbours and lets a track cross between the two lists, and
 * sortTracks orders each list separately. removeTrack renumbers every remaining track's index and
 * shifts the selected annotation to match. The static applyState restores saved placement and
 * visibility for every sequence's set, then loads the visible tracks either on a background task
 * or synchronously, and finally sets the colorers.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.BackgroundTask;
import com.nordedex.plugins.sequenceviewer.SequenceCanvas.CanvasPosition;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.editing.TrackSearcher;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasLayer;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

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

public class AnnotationTrackSet {

    /**
     * The two display lists together give the drawing order; setTracks and restoreTracks replace
     * them without touching allTracks.
     */
    private List<AnnotationTrack> tracksBelow = new ArrayList<AnnotationTrack>();
    private List<AnnotationTrack> tracksAbove = new ArrayList<AnnotationTrack>();
    private List<AnnotationTrack> allTracks = new ArrayList<AnnotationTrack>();

    /**
     * Non-temporary tracks removed by removeTrack, kept until clearRemovedTracks is called.
     */
    private List<AnnotationTrack> removedTracks = new ArrayList<AnnotationTrack>();

    /**
     * The key of the last sort, or null once a manual move has made the order unsorted;
     * sortAscending flips when the same key is sorted again.
     */
    private String sortKey;
    private boolean sortAscending = true;

    /**
     * Adds the track (it is added below the other tracks)
     */
    public void addTrack(AnnotationTrack track) {
        tracksBelow.add(track);
        allTracks.add(track);
    }

    /**
     * Returns the live list, whereas the above and below getters return copies.
     */
    public List<AnnotationTrack> getAllTracks() {
        return allTracks;
    }

    public List<AnnotationTrack> getTracksAbove() {
        return new ArrayList<AnnotationTrack>(tracksAbove);
    }

    public List<AnnotationTrack> getTracksBelow() {
        return new ArrayList<AnnotationTrack>(tracksBelow);
    }

    /**
     * Hidden tracks are skipped, unlike getTrackLayouts, which returns every track in the chosen
     * list.
     */
    public Collection<? extends TrackViewer> getTrackViewers(boolean tracksAbove) {
        List<AnnotationTrack> tracks = tracksAbove ? this.tracksAbove : tracksBelow;
        List<TrackViewer> result = new ArrayList<TrackViewer>();
        for(AnnotationTrack t : tracks) {
            if(t.isShown()) {
                result.add(t.getRunQueue());
            }
        }
        return result;
    }

    /**
     * The above list is scanned before the below list, so whichever track turns up first decides
     * the answer. A track above is therefore before any track below, and a found first track
     * returns true even if second is absent. Only when neither is in a display list does it throw,
     * reporting whether each is still in allTracks.
     */
    public boolean isBefore(AnnotationTrack first, AnnotationTrack second) {
        for(List<AnnotationTrack> track : Arrays.asList(tracksAbove, tracksBelow)) {
            for (AnnotationTrack t : track) {
                if(first == t) {
                    return true;
                }
                if(second == t) {
                    return false;
                }
            }
        }

        boolean first_exists = allTracks.contains(first);
        boolean second_exists = allTracks.contains(second);

        if(first_exists || second_exists) {
            throw new IllegalArgumentException("Neither of the supplied tracks exist in the above and below tracks, but " +
                    "do exist in the overall set " + first_exists + " " + second_exists);
        }
        else {
            throw new IllegalArgumentException("Neither of the supplied tracks exist in this track set");
        }
    }

    /**
     * The last track of the above list and the first of the below list sit on either side of the
     * residues. Moving that last above track down puts it at index 0 below, and moving the first
     * below track up appends it to the end of above. Moving up from the top of above or down from
     * the bottom of below changes nothing, and so does a track in neither list, apart from
     * clearing sortKey.
     */
    public void moveTrack(AnnotationTrack track, boolean up) {
        sortKey = null; // If we move a track set is no longer sorted
        for(int i = 0; i < tracksAbove.size(); i++) {
            AnnotationTrack thisTrack = tracksAbove.get(i);
            if(thisTrack == track) {
                if(up) {
                    if(i > 0) {
                        tracksAbove.set(i, tracksAbove.get(i-1));
                        tracksAbove.set(i-1, thisTrack);
                    }
                }
                else {
                    if(i == tracksAbove.size()-1) {
                        tracksAbove.remove(thisTrack);
                        tracksBelow.add(0, thisTrack);
                    }
                    else {
                        tracksAbove.set(i, tracksAbove.get(i + 1));
                        tracksAbove.set(i + 1, thisTrack);
                    }
                }
                return;
            }
        }
        for(int i = 0; i < tracksBelow.size(); i++) {
            AnnotationTrack thisTrack = tracksBelow.get(i);
            if(thisTrack == track) {                
                if(up) {
                    if(i==0) {
                        tracksAbove.add(thisTrack);
                        tracksBelow.remove(thisTrack);
                    }
                    else {
                        tracksBelow.set(i, tracksBelow.get(i-1));
                        tracksBelow.set(i-1, thisTrack);
                    }
                }
                else {
                    if(i < tracksBelow.size()-1) {
                        tracksBelow.set(i, tracksBelow.get(i+1));
                        tracksBelow.set(i+1, thisTrack);
                    }
                }
                return;
            }
        }
 
    }

    public Collection<CanvasLayer> getTrackLayouts(boolean above) {
        List<AnnotationTrack> tracks = above ? tracksAbove : tracksBelow;
        List<CanvasLayer> result = new ArrayList<CanvasLayer>();
        for(AnnotationTrack t : tracks) {
            result.add(t);
        }
        return result;
    }

    /**
     * The given lists are stored as they are, so later changes to them by the caller change this
     * set.
     */
    public void setTracks(List<AnnotationTrack> tracksAbove, List<AnnotationTrack> tracksBelow) {
        this.tracksAbove = tracksAbove;
        this.tracksBelow = tracksBelow;
    }

    /**
     * Each id is resolved through the viewer's annotation manager, and ids with no track are
     * dropped. Tracks not named in either list leave the display lists but stay in allTracks.
     */
    public void restoreTracks(List<AnnotationId> annotationsAbove, List<AnnotationId> annotationsBelow, SequenceViewer viewer) {
        List<AnnotationTrack> above = new ArrayList<AnnotationTrack>();
        List<AnnotationTrack> below = new ArrayList<AnnotationTrack>();

        for (AnnotationId id : annotationsAbove) {
            AnnotationTrack track = viewer.annotationManager.getTrackFor(id);
            if(track != null) {
                above.add(track);
            }
        }

        for (AnnotationId id : annotationsBelow) {
            AnnotationTrack track = viewer.annotationManager.getTrackFor(id);
            if(track != null) {
                below.add(track);
            }
        }

        this.tracksAbove = above;
        this.tracksBelow = below;
    }

    /**
     * Any track not in the above list, including one not in this set, is reported as below.
     */
    public CanvasPosition getCanvasPosition(AnnotationTrack track) {
        return tracksAbove.contains(track) ? CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
    }

    /**
     * Calling twice with the same key sorts ascending and then descending; a new key restarts
     * ascending. Because the lists are sorted separately, no track moves between above and below.
     */
    public void sortTracks(final String key) {
        if(sortKey != null && sortKey.equals(key)) {
            sortAscending = !sortAscending;
        }
        else {
            sortKey = key;
            sortAscending = true;
        }
        final int sortDirection = sortAscending ? 1 : -1;

        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                AnnotationTrack t1 = (AnnotationTrack)o1;
                AnnotationTrack t2 = (AnnotationTrack)o2;
                return sortDirection * t1.getSortValue(key).compareTo(t2.getSortValue(key));
            }
        };
        Collections.sort(tracksAbove, comparator);
        Collections.sort(tracksBelow, comparator);
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * Matches both the track index and the sequence index, returning the first match or null.
     */
    public AnnotationTrack findTrack(AnnotationId aId) {
        for(AnnotationTrack track : allTracks) {
            if(track.getIndex() == aId.position() && track.getSequenceIndex() == aId.sequenceIndex()) {
                return track;
            }
        }
        return null;
    }

    /**
     * The selected id and the removed index are read before the track is detached and the rest are
     * renumbered, because renumbering changes what the old index points to.
     */
    public void removeTrack(AnnotationTrack track, SequenceViewer viewer) {
        if(!allTracks.contains(track)) {
            throw new IllegalArgumentException("This SequenceViewerAnnotationTracks does not contain the track " + track.getName());
        }

        viewer.selection.removeName(track.getName());

        AnnotationId oldSelectedId = viewer.selection.getState().getSelectedAnnotationId();
        int removedTrackIndex = track.getIndex();

        track.detach();
        track.dispose();

        if(!track.isTemporary()) {
            removedTracks.add(track);
        }

        tracksAbove.remove(track);
        tracksBelow.remove(track);
        allTracks.remove(track);
        track.setIndex(-1);

        // Renumbers the remaining tracks 0 to n-1 in allTracks order, closing the gap left by the
        // removed track.
        for(int i = 0; i < allTracks.size(); i++) {
            AnnotationTrack tempTrack = allTracks.get(i);
            tempTrack.setIndex(i);
        }

        //reselect the correct annotation if same sequence and if selected track is now one lower
        if(oldSelectedId != null && oldSelectedId.sequenceIndex() == track.getSequenceIndex() && oldSelectedId.position() > removedTrackIndex) {
            SequenceViewerSelectionState selectionState1 = viewer.selection.getState();
            oldSelectedId = oldSelectedId.withPosition(oldSelectedId.position() - 1); //remove one from index as one less track now
            selectionState1.setAnnotationId(oldSelectedId);
            viewer.selection.setState(selectionState1);
        }
    }

    /**
     * @return AnnotationTrack track with document name 'name', or null if no such track exists
     */
    public AnnotationTrack findTrackByName(String name){
        // Matches on the document name and returns the first such track; findTracksByName returns
        // every match.
        for(AnnotationTrack track : allTracks){
            if(track.getDocument().getName().equals(name))
                return track;
        }
        return null;
    }

    public List<AnnotationTrack> findTracksByName(String name){
        List<AnnotationTrack> result = new ArrayList<AnnotationTrack>();
        for(AnnotationTrack track : allTracks){
            if(track.getDocument().getName().equals(name))
                result.add(track);
        }
        return result;        
    }

    /**
     * @return The List of non-temporary tracks which have been removed from the AnnotationTrackSet
     */
    public List<AnnotationTrack> getRemovedTracks(){
        return removedTracks;
    }

    public void clearRemovedTracks() {
        removedTracks.clear();
    }

    /**
     * Applies the annotation track state defined in {@link SequenceViewerState}. Determines which tracks should be loaded at this point.
     * @param state The state. Can be null.
     */
    public static void applyState(SequenceViewerState state, SequenceViewer viewer) {

        // A LinkedHashSet keeps the discovery order for loading and holds each track once.
        Set<AnnotationTrack> tracksToLoad = new LinkedHashSet<AnnotationTrack>();
        
        if(state != null) {
            for(Map.Entry<Integer, Map<String, SequenceViewerState.TrackSettings>> entry : state.getTrackSettingsMap().entrySet()) {
                
                int sequenceIndex = entry.getKey();
                // Settings for sequences the viewer no longer has, or with no track set, are
                // skipped.
                if(sequenceIndex >= viewer.getSequenceCount()) {
                    continue;
                }
                
                AnnotationTrackSet trackSet = viewer.annotationManager.getTrackList(sequenceIndex);
                if(trackSet == null) {
                    continue;
                }
                Map<String, SequenceViewerState.TrackSettings> trackSettingsMap = entry.getValue();

                // Apply the saved visibility, hidden qualifiers and position of each track
                List<AnnotationTrack> tracksAbove = new ArrayList<AnnotationTrack>();
                List<AnnotationTrack> tracksBelow = new ArrayList<AnnotationTrack>();

                // Every track whose document name matches a saved entry gets that entry's
                // visibility, hides each listed qualifier and goes above or below in the map's
                // iteration order.
                for (Map.Entry<String, SequenceViewerState.TrackSettings> trackSettingsEntry : trackSettingsMap.entrySet()) {
                    List<AnnotationTrack> annotationTracks = trackSet.findTracksByName(trackSettingsEntry.getKey());
                    for (AnnotationTrack track : annotationTracks) {
                        SequenceViewerState.TrackSettings trackSettings = trackSettingsEntry.getValue();
                        track.setVisible(trackSettings.isVisible());
                        for(String qualifier : trackSettings.getQualifiers()) {
                            track.setQualifierVisible(qualifier, false);
                        }
                        if(trackSettings.isAbove()){
                            tracksAbove.add(track);
                        }
                        else{
                            tracksBelow.add(track);
                        }
                    }
                }
                // Tracks with no saved entry are appended below, after the placed ones.
                for (AnnotationTrack track : trackSet.getAllTracks()) {
                    if (!tracksAbove.contains(track) && !tracksBelow.contains(track)) {
                        tracksBelow.add(track);
                    }
                }
                trackSet.setTracks(tracksAbove, tracksBelow);

            }
        }


        // determine which tracks to load
        Map<String, Boolean> visibilityCache = new HashMap<String, Boolean>();
        for(AnnotationTrackSet trackSet : viewer.annotationManager.getTrackLists()) {
            for(AnnotationTrack track : trackSet.getAllTracks()) {
                List<String> qualifiers = new ArrayList<String>(track.getQualifiers());
                boolean hasMultipleQualifiers = qualifiers.size() > 1;

                for(String qualifier : qualifiers) {
                    AnnotationGroups.AnnotationGroup group = viewer.annotationManager.getOrCreateGroup(qualifier);
                    Boolean savedVisible = visibilityCache.get(group.name);

                    if(savedVisible == null) {
                        savedVisible = viewer.preferences.annotationPreferences.isVisibleSaved(group);
                        visibilityCache.put(group.name, savedVisible);
                    }

                    // With a saved preference, a multi-qualifier track takes each qualifier's
                    // visibility from its group. A single-qualifier track shows that qualifier; in
                    // asynchronous loading the track follows the group's visibility, and in
                    // synchronous loading the group takes the track's visibility instead.
                    if(savedVisible) {
                        if(hasMultipleQualifiers) {
                            track.setQualifierVisible(qualifier, group.visible);
                        }
                        else {
                            track.setQualifierVisible(qualifiers.get(0), true);
                            if(!viewer.loadState.isSynchronous()) {
                                track.setVisible(group.visible);
                            }
                            else {
                                group.visible = track.isVisible();
                            }
                        }
                    }
                }
                
                // Only visible tracks are queued for loading; hidden ones get loadAnnotations with
                // false as the first argument right away.
                if(track.isVisible()) {
                    tracksToLoad.add(track);
                }
                else {
                    track.loadAnnotations(false, ProgressListener.EMPTY, false);
                }
            }
        }
        
        if(!viewer.loadState.isSynchronous()) {
            // Load tracks
            BackgroundTask<Boolean> task = new BackgroundTask<Boolean>() {
                public Boolean run(ProgressListener progressListener) {
                    CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, tracksToLoad.size());
                    for(AnnotationTrack annotationTracks : tracksToLoad) {
                        compositeProgressListener.beginSubtask();
                        if(compositeProgressListener.isCanceled()) {
                            return false;
                        }
                        boolean result = annotationTracks.loadAnnotations(true, compositeProgressListener, false);
                        if(!result) {
                            return false;
                        }
                    }
                    compositeProgressListener.setComplete();
                    return true;
                }
            };
            boolean loaded = viewer.taskRunner.runTask("Loading annotation tracks", true, true, task);
            // On failure or cancel, every queued track gets loadAnnotations with false and its
            // name is removed from the selection. On success, annotations are refreshed only if
            // there was at least one track to load.
            if(!loaded) {
                for (AnnotationTrack track : tracksToLoad) {
                    track.loadAnnotations(false, ProgressListener.EMPTY, false);
                    viewer.selection.removeName(track.getName());
                }
            } else if (tracksToLoad.size() > 0) {
                viewer.annotationManager.refreshAll();
            }
            viewer.loadState.setLoadResult(loaded);
        }
        else if(viewer.loadState.isLoadRequested()) {
            Boolean loaded = viewer.taskRunner.runTask("Loading annotation tracks", false, true, new BackgroundTask<Boolean>() {
                public Boolean run(ProgressListener progressListener) {
                    CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, tracksToLoad.size());
                    for(AnnotationTrack annotationTracks : tracksToLoad) {
                        compositeProgressListener.beginSubtask();
                        if(!annotationTracks.loadAnnotations(true, compositeProgressListener, false)) {
                            return false;
                        }
                    }
                    compositeProgressListener.setComplete();
                    return true;
                }
            });
            if(!loaded) {
                throw new IllegalStateException();//Shouldn't fail when synchronous
            }
        }

        // A null state resets the colorers to an empty list.
        if(state != null) {
            viewer.annotationManager.setColorers(state.getColorerList()); 
        }
        else {
            viewer.annotationManager.setColorers(Collections.emptyList());
        }
    }


    /**
     * Loads the tracks matched by the descriptor through TrackSearcher on a background task and
     * returns whether loading finished. Cancellation breaks the loop, so the task returns false,
     * just as it does when a load fails.
     */
    public static boolean loadTracks(String tracksDescriptor, final SequenceViewer sequenceViewer) {
        final List<AnnotationTrack> tracks = TrackSearcher.findTracks(tracksDescriptor, sequenceViewer);

        BackgroundTask<Boolean> task = new BackgroundTask<Boolean>() {
            public Boolean run(ProgressListener progressListener) {
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, tracks.size());
                for(AnnotationTrack annotationTracks : tracks) {
                    compositeProgressListener.beginSubtask();
                    if(compositeProgressListener.isCanceled()) {
                        break;
                    }
                    boolean result = annotationTracks.loadAnnotations(compositeProgressListener, false);
                    if(!result) {
                        return false;
                    }
                }
                return !compositeProgressListener.isCanceled();
            }
        };

        boolean loaded = sequenceViewer.taskRunner.runTask("Loading Annotations", true, false, task);
        if(!loaded) {
            // Every matched track, including any that loaded before the failure or cancel, gets
            // loadAnnotations with false.
            for(AnnotationTrack track : tracks) {
                track.loadAnnotations(false, ProgressListener.EMPTY, false);
            }
        }
        return loaded;
    }
}

package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.rendering.BaseTrack;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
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
 * Contains a set of annotation tracks, split into those shown above and those shown below the residues.
 */
public class AnnotationTrackSet {
    
    /**
     * Only the first visibleCount below tracks count as shown; the rest of the below list is kept
     * in order but is not shown.
     */
    private List<SequenceViewerAnnotationTrack> belowTracks = new ArrayList<SequenceViewerAnnotationTrack>();
    private List<SequenceViewerAnnotationTrack> aboveTracks = new ArrayList<SequenceViewerAnnotationTrack>();
    // All tracks of this set, whether above or below
    private List<SequenceViewerAnnotationTrack> allTracks = new ArrayList<SequenceViewerAnnotationTrack>();  
    /**
     * Non-transient tracks removed by removeTrack are kept here until clearRemovedTracks is
     * called.
     */
    private List<SequenceViewerAnnotationTrack> removedTracks = new ArrayList<SequenceViewerAnnotationTrack>();
    /**
     * Number of leading below tracks that are shown, starting at 1. Moves, removals and applyState
     * adjust it, but nothing clamps it to the list size, so readers use
     * Math.min(belowTracks.size(), visibleCount).
     */
    private int visibleCount = 1;

    private String sortKey;
    private boolean sortAscending = true;

    private int trackHeight;

    public AnnotationTrackSet(int trackHeight) {
        this.trackHeight = trackHeight;
    }

    /**
     * Adds the track to below the sequence.
     * @param track The track to add
     */
    public void addTrack(SequenceViewerAnnotationTrack track) {
        // New tracks go at the end of the below list, so they sit past visibleCount unless the
        // count already reaches that far.
        belowTracks.add(track);
        allTracks.add(track);
    }

    /**
     * Gets all tracks in this set
     * @return The tracks
     */
    public List<SequenceViewerAnnotationTrack> getTracks() {
        // Returns the live list rather than a copy, unlike getAboveTracks and getBelowTracks.
        return allTracks;
    }

    /**
     * Get the list of tracks above the residues
     * @return A copy of the aboveTracks
     */
    public List<SequenceViewerAnnotationTrack> getAboveTracks() {
        return new ArrayList<SequenceViewerAnnotationTrack>(aboveTracks);
    }
    
    /**
     * Get the list of tracks below the residues
     * @return A copy of the belowTracks
     */
    public List<SequenceViewerAnnotationTrack> getBelowTracks() {
        return new ArrayList<SequenceViewerAnnotationTrack>(belowTracks);
    }
    
    /**
     * Throws IllegalArgumentException when the handle is in neither list; the below list is
     * searched first.
     */
    public boolean isBelowTrack(AnnotationPosition id) {
       for(SequenceViewerAnnotationTrack t : belowTracks) {
           if(t.getHandle().equals(id)) {
               return true;
           }
       }
       for(SequenceViewerAnnotationTrack t : aboveTracks) {
           if(t.getHandle().equals(id)) {
               return false;
           }
       }
       throw new IllegalArgumentException("invalid track id "+id);
    }

    public Collection<? extends AnnotationTrackItem> getTrackItems(boolean above) {
        List<SequenceViewerAnnotationTrack> tracks = above ? aboveTracks : belowTracks;
        List<AnnotationTrackItem> items = new ArrayList<AnnotationTrackItem>();
        for(SequenceViewerAnnotationTrack t : tracks) {
            if(t.isVisible()) {
                items.add(t.getTrackItem());
            }
        }
        return items;
    }
    
    /**
     * Whichever of the two tracks turns up first, searching the above list and then the below
     * list, decides the answer. A track found in the above list gives true and one found in the
     * below list gives false, so prevTrack being first in the below list also gives true.
     */
    public boolean isAboveTrack(SequenceViewerAnnotationTrack prevTrack, SequenceViewerAnnotationTrack nextTrack) {
        List[] lists = new List[] {this.aboveTracks, this.belowTracks};
        for(List<SequenceViewerAnnotationTrack> list : lists) {
            for(SequenceViewerAnnotationTrack t : list) {
                if(prevTrack == t) {
                    return true;
                }
                if(nextTrack == t) {
                    return false;
                }
            }
        }
        // Reached only when neither track is in the above or below list; the message says whether
        // either one is still in allTracks.
        boolean prev = allTracks.contains(prevTrack);
        boolean next = allTracks.contains(nextTrack);
        if(prev || next) {
            throw new IllegalArgumentException("Neither of the supplied tracks exist in the above and below tracks, but do exist in the overall set "+
                prev+" "+next);
        }
        else {
            throw new IllegalArgumentException("Neither of the supplied tracks exist in this track set");
        }
    }      

    /**
     * Moves a track one place up or down. Moving down from the bottom of the above tracks places it at the start
     * of the below tracks; moving up from the top of the below tracks places it at the end of the above tracks.
     * @param track The track to move
     * @param moveUp true to move up, false to move down, or null to only move the end of the visible tracks
     * @param doMoveVisibleTrackStart whether the visible track count should grow with the move
     */
    public void moveTrack(SequenceViewerAnnotationTrack track, Boolean moveUp, boolean doMoveVisibleTrackStart) {
        // A manual move breaks any sort order, so the next sortTracks call by the same key sorts
        // ascending again instead of reversing.
        sortKey = null;
        for(int x = 0; x<aboveTracks.size(); x++) {
            SequenceViewerAnnotationTrack t = aboveTracks.get(x);
            if(t==track) {
                if(moveUp != null) {
                    if (moveUp) {
                        // swap with one above
                        if(x > 0) {
                            aboveTracks.set(x, aboveTracks.get(x-1));
                            aboveTracks.set(x-1, t);
                        }
                    }
                    else {
                        // move below or swap with one below
                        if(x == aboveTracks.size()-1) {
                            // Moving down from the last above slot puts the track first in the
                            // below list. For example, with visibleCount 2, growing the count to 3
                            // keeps the two tracks that were shown still shown.
                            aboveTracks.remove(t);
                            belowTracks.add(0, t);
                            if(doMoveVisibleTrackStart) {
                                visibleCount++;
                            }
                        }
                        else {
                            aboveTracks.set(x, aboveTracks.get(x+1));
                            aboveTracks.set(x+1, t);
                        }

                    }

                }
                // A null moveUp for an above track does nothing.
                return;
            }
        }
        for(int x = 0; x<belowTracks.size(); x++) {
            SequenceViewerAnnotationTrack t = belowTracks.get(x);
            if(t==track) {
                // A null moveUp changes only the shown boundary. Giving the last shown track (x ==
                // visibleCount-1) without doMoveVisibleTrackStart hides it; giving the first
                // hidden track (x == visibleCount) with the flag shows it.
                if(moveUp == null) {
                    if(x==visibleCount-1 && !doMoveVisibleTrackStart) {
                        visibleCount--;
                    }
                    else if(x==visibleCount && doMoveVisibleTrackStart) {
                        visibleCount++;
                    }
                }
                else {
                    if(moveUp) {
                        if(x==0) {
                            // move to above
                            aboveTracks.add(t);
                            belowTracks.remove(t);
                            // The track leaves the top of the below list, so one fewer below track
                            // falls inside the count. It never goes below 0.
                            if(visibleCount > 0) {
                                visibleCount--;
                            }
                        }
                        else {
                            // swap with one above
                            if(x==visibleCount && doMoveVisibleTrackStart) {
                                visibleCount++;
                            }
                            belowTracks.set(x, belowTracks.get(x-1));
                            belowTracks.set(x-1, t);
                        }

                    }
                    else {
                        if(x < belowTracks.size()-1) {
                            // swap with one below
                            if(x == visibleCount-1) {
                                visibleCount--;
                            }
                            belowTracks.set(x, belowTracks.get(x+1));
                            belowTracks.set(x+1, t);
                        }

                    }

                }
                return;
            }
        }
    }
    
    public Collection<BaseTrack> getTrackViews(boolean above) {
        List<SequenceViewerAnnotationTrack> tracks = above ? aboveTracks : belowTracks;
        List<BaseTrack> views = new ArrayList<BaseTrack>();
        for(SequenceViewerAnnotationTrack t : tracks) {
            views.add(t);
        }
        return views;
    }

    /**
     * Stores the given lists as they are, with no copy; allTracks is not updated.
     */
    public void setTrackLists(List<SequenceViewerAnnotationTrack> aboveTracks, List<SequenceViewerAnnotationTrack> belowTracks, int visibleCount) {
        this.aboveTracks = aboveTracks;
        this.belowTracks = belowTracks;
        this.visibleCount = visibleCount;
    }

    /**
     * Handles that no longer resolve to a track are dropped. allTracks is left alone, and
     * visibleCount is taken as given even if the below list came out shorter.
     */
    public void restoreTrackLists(List<AnnotationPosition> aboveIds, List<AnnotationPosition> belowIds, SequenceViewerManager context, int visibleCount) {
        List<SequenceViewerAnnotationTrack> aboveTracks = new ArrayList<SequenceViewerAnnotationTrack>();
        List<SequenceViewerAnnotationTrack> belowTracks = new ArrayList<SequenceViewerAnnotationTrack>();
        for(AnnotationPosition id : aboveIds) {
            SequenceViewerAnnotationTrack t = context.annotationModel.findTrack(id);
            if(t!=null) {
                aboveTracks.add(t);
            }
        }
        for(AnnotationPosition id : belowIds) {
            SequenceViewerAnnotationTrack t = context.annotationModel.findTrack(id);
            if(t!=null) {
                belowTracks.add(t);
            }
        }       
        this.aboveTracks = aboveTracks;
        this.belowTracks = belowTracks;
        this.visibleCount = visibleCount;
    }

    /**
     * Gets the canvas position of the passed track, which tells on which side of the sequence the track is.
     * If the track is above the residues, returns ANNOTATION_LAYOUTER_ABOVE_RESIDUES.
     *
     * @param yThisTrack The track to get the position of
     * @return The canvas position of the passed track
     */
    public SequenceViewerLocations.CanvasPosition getCanvasPosition(SequenceViewerAnnotationTrack yThisTrack) {
        // Any track not in the above list, including one that is not in this set, is reported as
        // below.
        if(aboveTracks.contains(yThisTrack)) {
            return SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES;
        }
        return SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
    }

    /** Sorts this TrackSet's tracks by the supplied key. Sorting again by the same key reverses the order. */
    public void sortTracks(final String key) {
        // Sorting twice by the same key flips the direction; a new key, or a first sort after a
        // moveTrack, starts ascending.
        if(sortKey!=null && sortKey.equals(key)) {
            sortAscending = !sortAscending;
        }
        else {
            sortKey = key;
            sortAscending = true;
        }

        final int direction = sortAscending ? 1 : -1;

        Comparator<SequenceViewerAnnotationTrack> comparator = new Comparator<SequenceViewerAnnotationTrack>() {

            public int compareTracks(SequenceViewerAnnotationTrack t1, SequenceViewerAnnotationTrack t2) {
                // The whole comparison is negated for descending order. getSortValue must not
                // return null for either track.
                return t1.getSortValue(key).compareTo(t2.getSortValue(key)) * direction;
            }

            @Override
            public int compare(SequenceViewerAnnotationTrack t1, SequenceViewerAnnotationTrack t2) {
                return compareTracks(t1, t2);
            }
        };

        Collections.sort(aboveTracks, comparator);
        Collections.sort(belowTracks, comparator);
    }

    public String getSortKey() {
        return sortKey;
    }

    public SequenceViewerAnnotationTrack findTrackById(AnnotationPosition handle) {
        for(SequenceViewerAnnotationTrack track : allTracks) {
            // Matched on track number and sequence index, not on handle equality.
            if(track.getTrackNumber() == handle.getTrackIndex() && track.getSequenceIndex() == handle.getSequenceIndex()) {
                return track;
            }
        }
        return null;
    }
    

    
    /**
     * Hides and removes the track from this SequenceViewerAnnotationTracks. Also hides and removes the given track
     * from the context.
     *
     * @param track   The track to remove
     * @param context The context for our track
     * @throws IllegalArgumentException if the given track is not in this set
     */
    public void removeTrack(SequenceViewerAnnotationTrack track, SequenceViewerManager context) {
        if(!allTracks.contains(track)) {
            throw new IllegalArgumentException("This SequenceViewerAnnotationTracks does not contain the track " + track.getTrackId());
        }

        // Stored annotations are loaded synchronously first so every one of them can be removed
        // from the model.
        if(context.annotationModel.hasStoredAnnotations(track.getSequenceIndex())) {
            //ensure annotations are loaded before removing
            track.loadAnnotations(ProgressListener.EMPTY, true, null);
            for(SequenceAnnotationWrapper annotation : track.getAnnotations()) {
                context.annotationModel.removeAnnotation(annotation);
            }
        }

        context.selectionModel.deselectTrack(track.getTrackId());
        if (!context.selectionModel.getSelection().getAnnotations().isEmpty()) {
            context.selectionModel.fireSelectionChanged();
        }
        track.detach();
        track.clearCache();

        // This must run while the track is still in belowTracks, because isTrackShown checks its
        // position against visibleCount.
        if(isTrackShown(track.getHandle(), false)) {
            visibleCount--;
        }

        if(!track.isTransient()) {
            removedTracks.add(track);
        }

        belowTracks.remove(track);
        aboveTracks.remove(track);
        allTracks.remove(track);
        track.setPosition(-1);

        // Positions are renumbered 0..n-1 to follow allTracks order once the removal has closed
        // the gap.
        for (int i=0; i < allTracks.size(); i++) {
            SequenceViewerAnnotationTrack aTrack = allTracks.get(i);
            aTrack.setPosition(i);
        }
    }

    /**
     * Finds the first track in the set of SequenceViewerAnnotationTracks with the given name, or null if none has the name.
     *
     * @param name the name to look for
     * @return the track with name <code>name</code> or <code>null</code>
     */
    public SequenceViewerAnnotationTrack findTrackByName(String name) {
        return findTrackByName(name, false);
    }

    public SequenceViewerAnnotationTrack findTrackByName(String name, boolean ignoreCase) {
        for (SequenceViewerAnnotationTrack track : allTracks) {
            String trackName = track.getDescriptor().getName();
            // The exact match is tried first; the case-insensitive match is only used when
            // ignoreCase is set.
            if (trackName.equals(name) || (ignoreCase && trackName.equalsIgnoreCase(name))) {
                return track;
            }
        }
        return null;
    }
    
    /** Finds ALL tracks in the collection of SequenceViewerAnnotationTracks with the given name, 
     * or an empty list if none has the given name. */
    public List<SequenceViewerAnnotationTrack> getTracksByName(String name) {
        List<SequenceViewerAnnotationTrack> tracks = new ArrayList<SequenceViewerAnnotationTrack>();
        for(SequenceViewerAnnotationTrack t : allTracks) {
            if(t.getDescriptor().getName().equals(name)) {
                tracks.add(t);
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

    public static void applyState(SequenceViewerState state, final SequenceViewerManager context) {
        final Set<SequenceViewerAnnotationTrack> visibleTracks = new LinkedHashSet<SequenceViewerAnnotationTrack>();
        Set<String> trackQualifiersSeen = new LinkedHashSet<String>();
    
        if(state!=null) {
            for(Map.Entry<Integer, Map<String, SequenceViewerState.TrackState>> indexEntry : state.getTrackStates().entrySet()) {
                int trackIndex = indexEntry.getKey();
                // States for sequence indexes past the current sequence count are skipped.
                if(trackIndex>=context.getSequenceCount()) {
                    continue;
                }
                AnnotationTrackSet trackSet = context.annotationModel.getTrackSet(trackIndex);
                if(trackSet!=null) {
                    if(context.searchTracker.isSearchResult(trackIndex)) {
                        trackSet.setVisibleCount(state.getFloatingTracksBelow());
                    }
                    Map<String, SequenceViewerState.TrackState> stateMap = indexEntry.getValue();
                    List<SequenceViewerAnnotationTrack> aboveTracks = new ArrayList<SequenceViewerAnnotationTrack>();
                    List<SequenceViewerAnnotationTrack> belowTracks = new ArrayList<SequenceViewerAnnotationTrack>();
                    for(Map.Entry<String, SequenceViewerState.TrackState> trackEntry : stateMap.entrySet()) {
                        // A saved state is applied by name to every track with that name. Saved
                        // names that match no track add nothing to the lists.
                        for(SequenceViewerAnnotationTrack track : trackSet.getTracksByName(trackEntry.getKey())) {
                            SequenceViewerState.TrackState ts = trackEntry.getValue();
                            track.setShouldBeVisible(ts.isVisible());
                            for(String type : ts.getInvisibleTypes()) {
                                track.setTypeVisible(type, false);
                            }
                            if(ts.isAbove()) {
                                aboveTracks.add(track);
                            }
                            else {
                                belowTracks.add(track);
                            }
                        }
                    }
                    for(SequenceViewerAnnotationTrack track : trackSet.getTracks()) {
                        if(!aboveTracks.contains(track) && !belowTracks.contains(track)) {
                            // new tracks we don't know the location of go at the end of below tracks
                            belowTracks.add(track);
                        }
                    }
                    // The lists are replaced in the order rebuilt from the state; visibleCount is
                    // only changed for search results.
                    trackSet.aboveTracks = aboveTracks;
                    trackSet.belowTracks = belowTracks;
                    // Show non-track annotations when this set has no tracks or the state asks for them
                    context.annotationModel.setShowNonTrackAnnotations(trackSet.getTracks().isEmpty() || state.isShowNonTrackAnnotations());
                }
            }
        }

        Map<Object, Integer> annotationsOnTrack = new HashMap<Object, Integer>();
        Map<Object, Boolean> usuallyVisible = new HashMap<Object, Boolean>();

        // Count the annotations per track over all track sets, so that large tracks are not loaded automatically
        for(AnnotationTrackSet set : context.annotationModel.getTrackSets()) {
            for(SequenceViewerAnnotationTrack track : set.getTracks()) {
                // Counts are summed by track id over all sets. For example, 300000 in each of two
                // sequences gives 600000, which is above the 500000 default limit.
                Integer count = annotationsOnTrack.get(track.getTrackId());
                if(count == null) {
                    count = 0;
                }
                count += track.getAnnotationCount();
                annotationsOnTrack.put(track.getTrackId(), count);
            }
        }

        for(AnnotationTrackSet set : context.annotationModel.getTrackSets()) {

            for(SequenceViewerAnnotationTrack track : set.getTracks()) {
                Integer count = annotationsOnTrack.get(track.getTrackId());
                // The size check applies only before the first load and when no track options have
                // been set yet.
                boolean shouldAsk = !context.trackOptions.isInitialized() && !context.trackLoadState.isLoaded() && count > UserEditablePreferences.getIntSettingIfNotPresent("Tracks.minimumSizeToNeverAutomaticallyLoad", 500000);
                if(shouldAsk) {
                    track.setShouldBeVisible(false);
                }

                trackQualifiersSeen.addAll(track.getQualifiers());
                List<String> usedTypes = new ArrayList<String>(track.getUsedTypes());
                // With a single used type, type visibility and track visibility are tied together:
                // on first load the type decides the track, and after that the track decides the
                // type.
                boolean canToggleTypeVisibility = usedTypes.size() > 1;
                for (String usedType : usedTypes) {
                    AnnotationType type = context.annotationModel.getAnnotationType(usedType);
                    Boolean visibleNormally = usuallyVisible.get(type.name);
                    if(visibleNormally == null) {
                        visibleNormally = context.preferences.typeVisibility.isVisibleByDefault(type);
                        usuallyVisible.put(type.name, visibleNormally);
                    }
                    if(visibleNormally) {
                        if(canToggleTypeVisibility) {
                            track.setTypeVisible(usedType, type.visible);
                        } else {
                            track.setTypeVisible(usedTypes.get(0), true);
                            if(!context.trackLoadState.isLoaded()) {
                                // On first load use the annotation type's visibility, unless the track is too large
                                // to load automatically
                                track.setShouldBeVisible(type.visible && !shouldAsk);
                            } else {
                                type.visible = track.shouldBeVisible();
                            }
                        }
                    }
                }
                if(state == null) {
                    // A state is created lazily so that the layout of every track gets recorded.
                    state = new SequenceViewerState(context);
                    context.trackLoadState.setState(state);
                }

                state.setTrackState(track, set.getAboveTracks().contains(track), track.shouldBeVisible());
                if(track.getSequenceIndex() < 10) {
                    Logs.fine("Track "+track.getHandle()+": "+track.getTrackId()+" shouldBeVisible="+track.shouldBeVisible());
                }
                if(track.shouldBeVisible()) {
                    visibleTracks.add(track);
                }
                else {
                    track.setVisible(false, ProgressListener.EMPTY, false, null);
                }
            }                          
        }
        
        // Already-loaded or non-interactive views load again only when a reload is asked for, and
        // they throw if the loader does not finish.
        if(context.trackLoadState.isLoaded() || context.isNonInteractive()) {
            if(context.trackLoadState.needsReload()) {
                RunnableWithProgress<Boolean> runnable = new TrackLoader(visibleTracks, context);
                if(!context.progressRunner.runWithProgress("Loading annotation tracks", false, true, runnable) ) {
                    throw new IllegalStateException();
                }
            }
        }
        else {
           RunnableWithProgress<Boolean> runnable = new RunnableWithProgress<Boolean>() {
               /**
                * Loads the annotations for the visible tracks and shows them.
                *
                * @param pl The objects that listens to our progress.
                * @return false if cancelled or a track failed to load, true otherwise
                */
               public Boolean loadTracks(ProgressListener pl) {
                   CompositeProgressListener progressListener = new CompositeProgressListener(pl, visibleTracks.size());
                   SystemUtilities.LowMemoryChecker lowMemoryChecker = SequenceViewerAnnotationTrack.createLowMemoryChecker(visibleTracks);
    
                   for(final SequenceViewerAnnotationTrack track : visibleTracks) {
                       progressListener.beginSubtask();
                       if(progressListener.isCanceled()) {
                           return false;
                       }
    
                       if(!track.setVisible(true, progressListener, false, lowMemoryChecker)) {
                           return false;
                       } 
                   }
                   progressListener.setComplete();
                   return true;
               }
    
               @Override
               public Boolean run(ProgressListener pl) {
                   return loadTracks(pl);
               }
           };
           boolean complete = false;
           // crash stays true only if runWithProgress throws; in that case the finally block still
           // hides the tracks before the exception propagates.
           boolean crash = true;
           try {
               complete = context.progressRunner.runWithProgress("Loading annotation tracks", true, true, runnable);
               crash = false;
           }
           finally {
               if(crash) {
                   Logs.warning("Failed to make all tracks visible due to crash. Turning them off again before handling the crash...");
               }
               // Any failure, cancel or exception turns every requested track off again and
               // deselects it, so no track is left half shown.
               if(!complete) {
                   SystemUtilities.LowMemoryChecker lowMemoryChecker = SequenceViewerAnnotationTrack.createLowMemoryChecker(visibleTracks);
                   for(SequenceViewerAnnotationTrack track : visibleTracks) {
                       track.setVisible(false, ProgressListener.EMPTY, false, lowMemoryChecker);
                       context.selectionModel.deselectTrack(track.getTrackId());
                   }
               }
           }

           if(complete && visibleTracks.size() > 0) {
               context.annotationModel.refreshVisibleTracks();
           }

           context.trackLoadState.setLoaded(complete);
       }


        // Add a colorer for each newly seen qualifier
        List<AnnotationColorer> colorers = new ArrayList<AnnotationColorer>();
        if(state != null) {
            colorers.addAll(state.getColorers());
        }
        for(String qualifier : trackQualifiersSeen) {
            // A qualifier gets a new colorer only if the saved state has not seen it and no
            // existing colorer already uses it.
            if(state != null && state.getTrackQualifiersSeen().contains(qualifier) ||
                    Lists.transform(colorers, new Function<AnnotationColorer, String>() {
                        public String colorerName(AnnotationColorer colorer) {
                            return colorer.getQualifier();
                        }
                        @Override
                        public String apply(AnnotationColorer colorer) {
                            return colorerName(colorer);
                        }
                    }).contains(qualifier)) {
                continue;
            }
            colorers.add(new AnnotationColorer(qualifier));
        }
        context.annotationModel.setColorers(colorers);
    }

    private void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    /**
     * Loads the annotations of the tracks with the given name.
     * @param trackToLoad the name of the tracks to load
     * @param context the viewer context
     * @param postLoad whether to run the post-load step after a successful load
     * @param shouldBeVisible passed to the post-load step
     * @return true if the annotations were loaded and the post-load step (if run) succeeded
     */
    public static boolean loadAnnotations(final String trackToLoad, final SequenceViewerManager context, final boolean postLoad, final boolean shouldBeVisible) {
        // prepare iteration
        final List<SequenceViewerAnnotationTrack> tracks = SequenceViewerAnnotationTrackActions.getTracksToLoad(trackToLoad, context);


        RunnableWithProgress<Boolean> runnable = new RunnableWithProgress<Boolean>() {

            public Boolean loadTracks(ProgressListener pl) {
                CompositeProgressListener progressListener = new CompositeProgressListener(pl, tracks.size());
                SystemUtilities.LowMemoryChecker lowMemoryChecker = SequenceViewerAnnotationTrack.createLowMemoryChecker(tracks);
                for(final SequenceViewerAnnotationTrack track : tracks) {
                    progressListener.beginSubtask();

                    if(progressListener.isCanceled()) {
                        // A cancel is caught by the final isCanceled check, so the method returns
                        // false.
                        break;
                    }
                    if(!track.loadAnnotations(progressListener, false, lowMemoryChecker)) {
                        return false;
                    }
                }
                return !progressListener.isCanceled();
            }

            @Override
            public Boolean run(ProgressListener pl) {
                return loadTracks(pl);
            }
        };
        boolean complete = context.progressRunner.runWithProgress("Loading Annotations", true, false, runnable);
        // On failure or cancel every requested track is hidden, including those that had already
        // loaded.
        if(!complete) {
            for(SequenceViewerAnnotationTrack track : tracks) {
                track.setVisible(false, ProgressListener.EMPTY, false, null);
            }
        }
        if(complete && postLoad) {
            if(!SequenceViewerAnnotationTrackActions.afterTracksLoaded(trackToLoad, context, shouldBeVisible)) {
                return false;
            }
        }
        return complete;
    }

    /**
     * @return The number of visible tracks among the shown tracks below the residues
     */
    public int countShownTracks() {
        int tracksShown = 0;
        // The count is capped at the list length because visibleCount can be larger than the
        // number of below tracks.
        for(int x = 0; x<Math.min(belowTracks.size(), visibleCount); x++) {
            if(belowTracks.get(x).isVisible()) {
                tracksShown++;
            }
        }
        return tracksShown;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public boolean isTrackShown(AnnotationPosition id, boolean includeAbove) {
        if(includeAbove) {
            for(SequenceViewerAnnotationTrack t : aboveTracks) {
                if(t.getHandle().equals(id)) {
                    return true;
                }
            }
        }
        for(int x = 0; x<Math.min(belowTracks.size(), visibleCount); x++) {
            if(belowTracks.get(x).getHandle().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void setTrackHeight(int trackHeight) {
        this.trackHeight = trackHeight;
        for(SequenceViewerAnnotationTrack t : getTracks()) {
            t.setHeight(trackHeight);
        }
    }

    /**
     * The height of the tracks in this set (all tracks are the same height).
     *
     * @return the height of the tracks in pixels
     */
    public int getTrackHeight() {
        return trackHeight;
    }
}

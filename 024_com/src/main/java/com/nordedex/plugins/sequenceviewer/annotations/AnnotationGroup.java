/*
 * Keeps one group's annotation tracks in two display-ordered lists, one for tracks drawn above the
 * residues and one for tracks drawn below, plus a master list that fixes each track's index. Only
 * the first visibleCount entries of the below list count as the visible block, so moves, removals
 * and counts all shift that boundary along with the lists. The static restoreState applies a saved
 * viewer state to every group in the context, decides which tracks are shown, loads those tracks
 * inside a progress task and then builds the colorers. The static loadAnnotations loads the tracks
 * picked by an ordering string in the same way.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.sequenceviewer.SequenceViewerCanvas.CanvasPosition;
import com.nordedex.plugins.sequenceviewer.ViewerContext;
import com.nordedex.plugins.sequenceviewer.editing.TrackOrdering;
import com.nordedex.plugins.sequenceviewer.rendering.RenderedTrackItem;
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

import unnamed.DebugLog;

/**
 * A list of SequenceViewerAnnotationTracks with some additional information
 */
public class AnnotationGroup {

    /**
     * Display order matters here, because the first visibleCount entries form the visible block
     * read by countVisible, isTrackVisible and moveTrack.
     */
    private List<AnnotationTrack> belowTracks = new ArrayList<AnnotationTrack>();
    private List<AnnotationTrack> aboveTracks = new ArrayList<AnnotationTrack>();
    /**
     * Master list in insertion order; removeTrack renumbers each remaining track to its position
     * in this list.
     */
    private List<AnnotationTrack> allTracks = new ArrayList<AnnotationTrack>();
    /**
     * Holds only non-persistent tracks passed to removeTrack, until clearRemovedTracks empties it.
     */
    private List<AnnotationTrack> removedTracks = new ArrayList<AnnotationTrack>();
    /**
     * Size of the visible block at the head of belowTracks; it may exceed the list size, so
     * readers cap it with Math.min.
     */
    private int visibleCount = 1;
    /**
     * Key of the last sortTracks call; moveTrack resets it to null, so the next sort starts
     * ascending.
     */
    private String sortKey;
    private boolean sortAscending = true;
    private int priority;

    public AnnotationGroup(int priority) {
        this.priority = priority;
    }

    /**
     * A new track goes to the end of the below list, so it lies outside the visible block unless
     * visibleCount already reaches past the list end.
     */
    public void addTrack(AnnotationTrack track) {
        belowTracks.add(track);
        allTracks.add(track);
    }

    /**
     * Returns the live list, unlike the above and below getters, which return copies.
     */
    public List<AnnotationTrack> getAllTracks() {
        return allTracks;
    }

    public List<AnnotationTrack> getAboveTracks() {
        return new ArrayList<AnnotationTrack>(aboveTracks);
    }
    
    public List<AnnotationTrack> getBelowTracks() {
        return new ArrayList<AnnotationTrack>(belowTracks);
    }

    /**
     * The below list is searched first; an id found in neither list throws instead of returning
     * false.
     */
    public boolean isTrackBelow(AnnotationTrackId id) {
        for(AnnotationTrack track : belowTracks) {
            if(track.getId().equals(id)) {
                return true;
            }
        }
        for(AnnotationTrack track : aboveTracks) {
            if(track.getId().equals(id)) {
                return false;
            }
        }
        throw new IllegalArgumentException("invalid track id "+id);
    }

    /**
     * Gets the items of the visible tracks in this group
     * @param above true if this is to get the tracks to display above the sequence text
     */
    public Collection<? extends AnnotationItem> getVisibleItems(boolean above) {
        // Filters by each track's own isVisible flag only; visibleCount plays no part here.
        List<AnnotationTrack> list = above ? aboveTracks : belowTracks;
        List<AnnotationItem> items = new ArrayList<AnnotationItem>();
        for(AnnotationTrack track : list) {
            if(track.isVisible()) {
                AnnotationItem item = track.getItem();
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns true if the first track is above the second in the set.
     */
    public boolean isTrackAbove(AnnotationTrack t1, AnnotationTrack t2) {
        // Walks the tracks in screen order, the above list first and then the below list, and
        // whichever of t1 and t2 turns up first decides the result by identity. With above [A] and
        // below [B, C], isTrackAbove(C, A) meets A first and returns false; if t1 == t2 the result
        // is true.
        for(List<AnnotationTrack> list : Arrays.asList(aboveTracks, belowTracks)) {
            for(AnnotationTrack track : list) {
                if(t1 == track) {
                    return true;
                }
                if(t2 == track) {
                    return false;
                }
            }
        }
        // Reached only when neither track is in the two display lists; the message reports whether
        // each track is still in the master list.
        boolean t1Present = allTracks.contains(t1);
        boolean t2Present = allTracks.contains(t2);
        if (!t1Present && !t2Present) {
            throw new IllegalArgumentException("Neither of the supplied tracks exist in this track set");
        } else {
            throw new IllegalArgumentException("Neither of the supplied tracks exist in the above and below tracks, but do exist " +
                    "in the overall set " + t1Present + " " + t2Present);
        }
    }

    /**
     * above == null leaves the track where it is and only moves the visible boundary, true moves
     * it one step up and false one step down; ties says whether a move over the boundary pulls the
     * track into the visible block.
     */
    public void moveTrack(AnnotationTrack track, Boolean above, boolean ties) {
        sortKey = null;
        for(int i=0; i<aboveTracks.size(); i++) {
            AnnotationTrack t = aboveTracks.get(i);
            if(t == track) {
                if(above != null) {
                    if(above) {
                        if(i > 0) {
                            aboveTracks.set(i, aboveTracks.get(i-1));
                            aboveTracks.set(i-1, t);
                        }
                    } else {
                        // The bottom above track moving down becomes the first below track; with
                        // ties the count grows so it joins the visible block.
                        if(i == aboveTracks.size()-1) {
                            aboveTracks.remove(t);
                            belowTracks.add(0, t);
                            if(ties) {
                                visibleCount++;
                            }
                        } else {
                            aboveTracks.set(i, aboveTracks.get(i+1));
                            aboveTracks.set(i+1, t);
                        }
                    }
                }
                return;
            }
        }
        for(int i=0; i<belowTracks.size(); i++) {
            AnnotationTrack t = belowTracks.get(i);
            if(t == track) {
                // Boundary toggle: the last visible track (i == visibleCount-1) is dropped from
                // the block without ties, and the first hidden track (i == visibleCount) is added
                // to it with ties.
                if(above == null) {                    
                    if(i == visibleCount - 1 && !ties) {
                        visibleCount--;
                    } else if(i == visibleCount && ties) {
                        visibleCount++;
                    }
                } else {
                    if(above) {
                        // Moving up from the top of the below list crosses into the above list;
                        // the below list shrinks at its front, so the count drops by one but never
                        // below 0.
                        if(i == 0) {
                            aboveTracks.add(t);
                            belowTracks.remove(t);
                            if(visibleCount > 0) {
                                visibleCount--;
                            }
                        } else {
                            // With visibleCount 2 and ties, a track at index 2 raises the count to
                            // 3 and then swaps to index 1, so both swapped tracks stay in the
                            // block.
                            if(i == visibleCount && ties) {
                                visibleCount++;
                            }
                            belowTracks.set(i, belowTracks.get(i-1));
                            belowTracks.set(i - 1, t);
                        }
                    } else {
                        // Moving down from the last visible slot shrinks the block: with
                        // visibleCount 2, the track at index 1 moves to index 2 and the count
                        // drops to 1.
                        if(i < belowTracks.size() - 1) {
                            if(i == visibleCount - 1) {
                                visibleCount--;
                            }
                            belowTracks.set(i, belowTracks.get(i+1));
                            belowTracks.set(i + 1, t);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Tracks are themselves rendered items, so each one is added as is.
     */
    public Collection<RenderedTrackItem> getTrackItems(boolean above) {
        List<AnnotationTrack> list = above ? aboveTracks : belowTracks;
        List<RenderedTrackItem> items = new ArrayList<RenderedTrackItem>();
        for(AnnotationTrack track : list) {
            items.add(track);
        }
        return items;
    }

    /**
     * Takes the given lists as the group's own lists without copying them and leaves allTracks
     * untouched, so the caller must pass lists that hold only this group's tracks.
     */
    public void setTrackLists(List<AnnotationTrack> aboveTracks, List<AnnotationTrack> belowTracks, int visibleCount) {
        this.aboveTracks = aboveTracks;
        this.belowTracks = belowTracks;
        this.visibleCount = visibleCount;
    }


    /**
     * Rebuilds the track order based on track identifiers rather than existing track objects
     */
    public void restoreTrackLists(List<AnnotationTrackId> aboveTracks, List<AnnotationTrackId> belowTracks, ViewerContext context, int visibleCount) {
        // Ids are resolved through the context's annotations rather than this group; ids that
        // resolve to null are skipped, so saved ids with no track drop out of the order.
        List<AnnotationTrack> above = new ArrayList<AnnotationTrack>();
        List<AnnotationTrack> below = new ArrayList<AnnotationTrack>();
        for(AnnotationTrackId id : aboveTracks) {
            AnnotationTrack track = context.annotations.findTrackById(id);
            if(track != null) {
                above.add(track);
            }
        }
        for(AnnotationTrackId id : belowTracks) {
            AnnotationTrack track = context.annotations.findTrackById(id);
            if(track != null) {
                below.add(track);
            }
        }
        this.aboveTracks = above;
        this.belowTracks = below;
        this.visibleCount = visibleCount;
    }

    public CanvasPosition getCanvasPosition(AnnotationTrack track) {
        // Any track not in the above list, including one from another group, is reported as below
        // the residues.
        return aboveTracks.contains(track) ? CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
    }

    public void sortTracks(final String key) {
        // Sorting twice by the same key flips the direction; a new key starts ascending.
        if(sortKey != null && sortKey.equals(key)) {
            sortAscending = !sortAscending;
        } else {
            sortKey = key;
            sortAscending = true;
        }
        final int sortSign = sortAscending ? 1 : -1;
        Comparator comparator = new Comparator() {
            public int compareTracks(AnnotationTrack t1, AnnotationTrack t2) {
                return t1.getSortValue(key).compareTo(t2.getSortValue(key)) * sortSign;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareTracks((AnnotationTrack) o1, (AnnotationTrack) o2);
            }
        };

        // Each list is sorted on its own with a stable sort, and visibleCount is not changed, so
        // after a sort a different set of tracks may fall inside the visible block.
        Collections.sort(aboveTracks, comparator);
        Collections.sort(belowTracks, comparator);
    }

    public String getSortKey() {
        return sortKey;
    }

    public AnnotationTrack findTrackById(AnnotationTrackId id) {
        for(AnnotationTrack track : allTracks) {
            // Matches on sequence index and track index instead of calling equals on the id.
            if(track.getSequenceIndex() == id.getSequenceIndex() && track.getTrackIndex() == id.getTrackIndex()) {
                return track;
            }
        }
        return null;
    }

    public void removeTrack(AnnotationTrack track, ViewerContext context) {
        if(!allTracks.contains(track)) {
            throw new IllegalArgumentException("This SequenceViewerAnnotationTracks does not contain the track "+track.getKey());
        }
        // Clears the cached data for this track's key, and invalidates the whole cache only if the
        // cache still holds other tracks.
        context.sequenceCache.clearTrackCache(track.getKey());
        if(!context.sequenceCache.getTracks().getNames().isEmpty()) {
            context.sequenceCache.invalidate();
        }
        track.detach();
        track.dispose();
        // Must run while the track is still in belowTracks, because isTrackVisible looks up its
        // position there.
        if(isTrackVisible(track.getId(), false)) {
            visibleCount--;
        }
        if(!track.isPersistent()) {
            removedTracks.add(track);
        }
        aboveTracks.remove(track);
        belowTracks.remove(track);
        allTracks.remove(track);
        // Marks the removed track as unindexed, then renumbers the rest so that indexes stay equal
        // to positions in allTracks.
        track.setIndex(-1);
        for(int i=0; i<allTracks.size(); i++) {
            allTracks.get(i).setIndex(i);
        }
    }

    /**
     * Returns the first track whose type name equals name, in master-list order, or null.
     */
    public AnnotationTrack findTrackByName(String name) {
        for(AnnotationTrack track : allTracks) {
            if(track.getType().getName().equals(name)) {
                return track;
            }
        }
        return null;
    }

    public List<AnnotationTrack> findTracksByName(String name) {
        List<AnnotationTrack> list = new ArrayList<AnnotationTrack>();
        for(AnnotationTrack track : allTracks) {
            if(track.getType().getName().equals(name)) {
                list.add(track);
            }
        }
        return list;
    }

    public List<AnnotationTrack> getRemovedTracks() {
        return removedTracks;
    }

    public void clearRemovedTracks() {
        removedTracks.clear();
    }

    /**
     * Runs in phases: rebuild group order from the saved state, sum track sizes, decide each
     * track's visibility, load the visible tracks, then build colorers. The state may be null, and
     * a state is created here when tracks must be recorded.
     */
    public static void restoreState(SequenceViewerState state, ViewerContext context) {
        final Set<AnnotationTrack> visibleTracks = new LinkedHashSet<AnnotationTrack>();
        Set<String> qualifiers = new LinkedHashSet<String>();

        if(state != null) {
            for(Map.Entry<Integer, Map<String, SequenceViewerState.TrackState>> entry : state.getTrackStates().entrySet()) {
                int index = entry.getKey();
                // Saved group indexes beyond the current group count are skipped.
                if(index >= context.getGroupCount()) {
                    continue;
                }
                AnnotationGroup group = context.annotations.getGroup(index);
                if(group != null) {
                    if(context.groupVisibility.isGroupVisible(index)) {
                        group.setVisibleCount(state.getReferenceSequenceFloatingTracksBelow());
                    }
                    Map<String, SequenceViewerState.TrackState> states = entry.getValue();
                    List<AnnotationTrack> above = new ArrayList<AnnotationTrack>();
                    List<AnnotationTrack> below = new ArrayList<AnnotationTrack>();
                    // Tracks are placed in the iteration order of the saved name map; every track
                    // of a saved name takes that saved entry's visibility, hidden types and side.
                    for(Map.Entry<String, SequenceViewerState.TrackState> stateEntry : states.entrySet()) {
                        List<AnnotationTrack> tracks = group.findTracksByName(stateEntry.getKey());
                        for(AnnotationTrack track : tracks) {
                            SequenceViewerState.TrackState stateObj = stateEntry.getValue();
                            track.setVisible(stateObj.isVisible());
                            for(String typeName : stateObj.getAnnotationsNotVisible()) {
                                track.setAnnotationVisible(typeName, false);
                            }
                            if(stateObj.isAbove()) {
                                above.add(track);
                            } else {
                                below.add(track);
                            }
                        }
                    }
                    // Tracks that the saved state does not mention are appended below, so no track
                    // of the group is lost from the display lists.
                    for (AnnotationTrack track : group.getAllTracks()) {
                        if (!above.contains(track) && !below.contains(track)) {
                            below.add(track);
                        }
                    }
                    group.aboveTracks = above;
                    group.belowTracks = below;

                    context.annotations.setTrackGroupsVisible(group.getAllTracks().isEmpty() || state.isShowNonTrackAnnotations());
                }
            }
        }

        Map<Object, Boolean> map = new HashMap<Object, Boolean>();
        Map<Object, Integer> counting = new HashMap<Object, Integer>();
        // Sums sizes per track key across all groups, so tracks that share a key are judged by
        // their combined size.
        for(AnnotationGroup group : context.annotations.getAllGroups()) {
            for(AnnotationTrack track : group.getAllTracks()) {
                Integer size = counting.get(track.getKey());
                if(size == null) {
                    size = 0;
                }
                size += track.getSize();
                counting.put(track.getKey(), size);
            }
        }
        for(AnnotationGroup group : context.annotations.getAllGroups()) {
            for(AnnotationTrack track : group.getAllTracks()) {
                Integer size = counting.get(track.getKey());
                boolean bigTrack = false;
                // Only before initialization and before any state is restored: a track whose
                // summed size is over the preference value, 500000 when the preference is unset,
                // is hidden to avoid loading it.
                if(!context.initTracker.isInitialized() && !context.stateHolder.isStateRestored() && size > UserEditablePreferences.getIntSettingIfNotPresent("Tracks.minimumSizeToNeverAutomaticallyLoad", 500000)) {
                    bigTrack = true;
                }
                if(bigTrack) {
                    track.setVisible(false);
                }
                qualifiers.addAll(track.getQualifierNames());
                List<String> types = new ArrayList<String>(track.getTypeNames());
                boolean multi = types.size() > 1;
                for(String typeName : types) {
                    AnnotationType type = context.annotations.getAnnotationType(typeName);
                    // Caches the shown decision per type key, so each type is asked of the
                    // settings only once.
                    Boolean wanted = map.get(type.key);
                    if(wanted == null) {
                        wanted = context.settings.annotationTypes.isTypeShown(type);
                        map.put(type.key, wanted);
                    }
                    if(wanted) {
                        // A track holding several types sets each type's visibility from the type;
                        // a single-type track instead drives its own visibility.
                        if(multi) {
                            track.setAnnotationVisible(typeName, type.visible);
                        } else {
                            track.setAnnotationVisible(types.get(0), true);
                            // On a first load the type decides the track's visibility and the
                            // choice is recorded in the state; once a state has been restored, the
                            // track's visibility is copied back into the type.
                            if(!context.stateHolder.isStateRestored()) {
                                track.setVisible(type.visible && !bigTrack);
                                if(state == null) {
                                    state = new SequenceViewerState(context);
                                    context.stateHolder.setState(state);
                                }
                                state.addTrackState(track, group.getAboveTracks().contains(track), type.visible);
                            } else {
                                type.visible = track.shouldBeVisible();
                            }
                        }
                    }
                }
                if(track.getTrackIndex() < 10) {
                    DebugLog.log("Track "+track.getId()+": "+track.getKey()+" shouldBeVisible="+track.shouldBeVisible());
                }
                if(track.shouldBeVisible()) {
                    visibleTracks.add(track);
                } else {
                    // Tracks that should not be shown are unloaded.
                    track.setLoaded(false, ProgressListener.EMPTY, false);
                }
            }
        }
        // First load: the loading task is cancelable, and on failure or cancellation every chosen
        // track is unloaded and its cache cleared; the outcome is stored with setLoaded.
        if(!context.stateHolder.isStateRestored()) {
            final Set<AnnotationTrack> finalVisibleTracks = visibleTracks;
            boolean success = false;
            ProgressTask<Boolean> task = new ProgressTask<Boolean>() {
                @Override
                public Boolean run(ProgressListener progressListener) {
                    CompositeProgressListener composite = new CompositeProgressListener(progressListener, finalVisibleTracks.size());
                    for(AnnotationTrack track : finalVisibleTracks) {
                        composite.beginSubtask();
                        if(composite.isCanceled()) {
                            return false;
                        }
                        if(!track.setLoaded(true, composite, false)) {
                            return false;
                        }
                    }
                    composite.setComplete();
                    return true;
                }
            };
            success = (Boolean) context.progress.runTask("Loading annotation tracks", true, true, task);
            if(!success) {
                for(AnnotationTrack track : finalVisibleTracks) {
                    track.setLoaded(false, ProgressListener.EMPTY, false);
                    context.sequenceCache.clearTrackCache(track.getKey());
                }
            } else {
                if(finalVisibleTracks.size() > 0) {
                    context.annotations.refreshAnnotations();
                }
            }
            context.stateHolder.setLoaded(success);
        } else {
            // After a restore, loading runs only when one is pending, cannot be canceled, and a
            // failure throws.
            if(context.stateHolder.hasPendingLoad()) {
                ProgressTask<Boolean> task = new ProgressTask<Boolean>() {
                    @Override
                    public Boolean run(ProgressListener progressListener) {
                        CompositeProgressListener composite = new CompositeProgressListener(progressListener, visibleTracks.size());
                        for(AnnotationTrack track : visibleTracks) {
                            composite.beginSubtask();
                            if(!track.setLoaded(true, composite, false)) {
                                return false;
                            }
                        }
                        composite.setComplete();
                        return true;
                    }
                };
                if(!(Boolean) context.progress.runTask("Loading annotation tracks", false, true, task)) {
                    throw new IllegalStateException();
                }
            }
        }
        List<AnnotationColorer> colorers = new ArrayList<AnnotationColorer>();
        if(state != null) {
            colorers.addAll(state.getColorers());
        }
        for(String qualifier : qualifiers) {
            // A qualifier gets a new colorer only if the state has not already seen it and no
            // existing colorer has that name.
            if((state != null && state.getTrackQualifiersSeen().contains(qualifier)) || Lists.transform(colorers, new Function<AnnotationColorer, String>() {
                @Override
                public String apply(AnnotationColorer colorer) {
                    return colorer.getName();
                }
            }
            ).contains(qualifier)) {
                continue;
            }
            colorers.add(new AnnotationColorer(qualifier));
        }
        context.annotations.setColorers(colorers);
    }

    private void setVisibleCount(int i) {
        this.visibleCount = i;
    }

    /**
     * Returns false when loading is canceled or any track fails to load, and then unloads every
     * collected track; with incrementalAdd a successful load still returns false if the ordering
     * is no longer valid afterwards, and the tracks stay loaded.
     */
    public static boolean loadAnnotations(String ordering, final ViewerContext context, boolean incrementalAdd) {
        final List<AnnotationTrack> tracks = TrackOrdering.collectTracks(ordering, context);
        ProgressTask<Boolean> loadTracks = new ProgressTask<Boolean>() {
            @Override
            public Boolean run(ProgressListener progressListener) {
                CompositeProgressListener listener = new CompositeProgressListener(progressListener, tracks.size());
                for(AnnotationTrack track : tracks) {
                    listener.beginSubtask();
                    if(listener.isCanceled()) {
                        break;
                    }
                    if(!track.load(listener, false)) {
                        return false;
                    }
                }
                return !listener.isCanceled();
            }
        };
        boolean success = (Boolean) context.progress.runTask("Loading Annotations", true, false, loadTracks);
        if(!success) {
            for (AnnotationTrack track : tracks) {
                track.setLoaded(false, ProgressListener.EMPTY, false);
            }
        }
        if(success && incrementalAdd && !TrackOrdering.isValid(ordering, context)) {
            return false;
        }
        return success;
    }

    public int countVisible() {
        int count = 0;
        // Counts tracks inside the visible block whose own isVisible flag is set; the Math.min
        // guards a visibleCount larger than the list.
        for(int i=0; i<Math.min(belowTracks.size(), visibleCount); i++) {
            if(belowTracks.get(i).isVisible()) {
                count++;
            }
        }
        return count;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    /**
     * Position decides here, not the tracks' isVisible flags: with any == true, above tracks count
     * as visible, and below tracks count only inside the first visibleCount entries.
     */
    public boolean isTrackVisible(AnnotationTrackId id, boolean any) {
        if(any) {
            for(AnnotationTrack track : aboveTracks) {
                if(track.getId().equals(id)) {
                    return true;
                }
            }
        }
        for(int i=0; i<Math.min(belowTracks.size(), visibleCount); i++) {
            if(belowTracks.get(i).getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the new priority down to every track in the group.
     */
    public void setPriority(int priority) {
        this.priority = priority;
        for(AnnotationTrack track : getAllTracks()) {
            track.setPriority(priority);
        }
    }

    public int getPriority() {
        return priority;
    }
}

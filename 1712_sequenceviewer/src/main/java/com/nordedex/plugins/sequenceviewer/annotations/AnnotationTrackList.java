/*
 * Keeps the ordering of annotation tracks for one sequence in three lists. allTracks holds every
 * track in insertion order and defines each track's index. aboveTracks and belowTracks give the
 * displayed order of tracks drawn above and below the residues. Only the first visibleTrackCount
 * entries of belowTracks count as visible, and moveTrack, removeTrack and the layout setters keep
 * that counter in step as tracks shift. The static applyState restores saved placement and
 * visibility, picks which tracks to load, runs the loading through the manager's sequence loader,
 * and builds the colourer list.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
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
 * Specifies the order and above/below relationship among the tracks displayed for a single sequence.
 */
public class AnnotationTrackList {

    /**
     * New tracks are appended here, and only the first visibleTrackCount entries of this list
     * count as visible.
     */
    private List<SequenceViewerAnnotationTrack> belowTracks = new ArrayList<>();
    private List<SequenceViewerAnnotationTrack> aboveTracks = new ArrayList<>();
    /**
     * Its order defines each track's index: removeTrack renumbers the surviving tracks by their
     * position in this list.
     */
    private List<SequenceViewerAnnotationTrack> allTracks = new ArrayList<>();
    /**
     * Tracks that have been removed and are not document-only.
     */
    private List<SequenceViewerAnnotationTrack> removedTracks = new ArrayList<>();
    /**
     * Number of leading belowTracks entries that are visible; it starts at 1. Readers clamp it
     * with Math.min against belowTracks.size(), since it can exceed the list size.
     */
    private int visibleTrackCount = 1;
    /**
     * moveTrack clears this key, so sorting again on the same key afterwards starts ascending
     * instead of flipping the direction.
     */
    private String sortKey;
    private boolean sortAscending = true;
    /**
     * The sequence index this list belongs to; setIndex also pushes the index to every track.
     */
    private int index;

    public AnnotationTrackList(int index1) {
        index = index1;
    }

    /**
     * visibleTrackCount is not changed here, so a track appended beyond the visible prefix of
     * belowTracks is not reported as visible.
     */
    public void addTrack(SequenceViewerAnnotationTrack track1) {
        belowTracks.add(track1);
        allTracks.add(track1);
    }

    /**
     * Returns the live list, unlike the above and below getters, which return copies.
     */
    public List<SequenceViewerAnnotationTrack> getAllTracks() {
        return allTracks;
    }

    public List<SequenceViewerAnnotationTrack> getAboveTracks() {
        return new ArrayList<>(aboveTracks);
    }

    public List<SequenceViewerAnnotationTrack> getBelowTracks() {
        return new ArrayList<>(belowTracks);
    }

    /**
     * Tracks are matched by comparing getId() with the position, and belowTracks is checked before
     * aboveTracks. An id in neither list throws, even if the track is in allTracks.
     */
    public boolean isBelowTrack(AnnotationPosition position) {
        for (SequenceViewerAnnotationTrack track1 : belowTracks) {
            if (track1.getId().equals(position)) {
                return true;
            }
        }
        for (SequenceViewerAnnotationTrack track1 : aboveTracks) {
            if (track1.getId().equals(position)) {
                return false;
            }
        }
        throw new IllegalArgumentException("invalid track id " + position);
    }

    /**
     * @param above true for aboveTracks, false for belowTracks
     * @return the layouts of the enabled tracks
     */
    public Collection<? extends SequenceAnnotationLayout> getTrackModels(boolean above) {
        List<SequenceViewerAnnotationTrack> tracks = above ? aboveTracks : belowTracks;
        List<SequenceAnnotationLayout> models = new ArrayList<>();
        for (SequenceViewerAnnotationTrack annotationTrack : tracks) {
            // Disabled tracks are skipped, so the result can be shorter than the chosen list.
            if (annotationTrack.isEnabled()) {
                models.add(annotationTrack.getLayout());
            }
        }
        return models;
    }

    /**
     * Finds out which track comes first in this track layout.
     *
     * @param track1 First track to compare.
     * @param track2 Other track to compare.
     * @return true if track1 comes before track2 (vertically) in this layout.
     */
    public boolean isAboveTrack(SequenceViewerAnnotationTrack track1, SequenceViewerAnnotationTrack track2) {
        // Scans above tracks, then below tracks, from the top down, comparing by identity, and
        // whichever track turns up first decides the answer. Passing the same track twice gives
        // true.
        for (List<SequenceViewerAnnotationTrack> annotationTracks : Arrays.asList(aboveTracks, belowTracks)) {
            for (SequenceViewerAnnotationTrack track : annotationTracks) {
                if (track1 == track) {
                    return true;
                } else if (track2 == track) {
                    return false;
                }
            }
        }
        // Reaching this point means neither track is placed in a display list. The message tells
        // tracks known to allTracks apart from tracks foreign to this list.
        if (allTracks.contains(track1) || allTracks.contains(track2)) {
            throw new IllegalArgumentException("Neither of the supplied tracks exist in the above and below tracks, but " +
                    "do exist in the overall set " + allTracks.contains(track1) + " " + allTracks.contains(track2));
        }

        throw new IllegalArgumentException("Neither of the supplied tracks exist in this track set");
    }

    /**
     * up is true to move one place up and false to move one place down. With null the order is
     * left unchanged, and only a below track exactly at the visibility boundary grows or shrinks
     * visibleTrackCount. Any manual move drops the current sort key.
     */
    public void moveTrack(SequenceViewerAnnotationTrack track, Boolean up, boolean showImmediately) {
        sortKey = null;
        for (int i = 0; i < aboveTracks.size(); i++) {
            SequenceViewerAnnotationTrack track1 = aboveTracks.get(i);
            if (track1 == track) {

                // In the above list a null direction does nothing.
                if (up != null) {
                    if (up) {
                        if (i > 0) {
                            aboveTracks.set(i, aboveTracks.get(i - 1));
                            aboveTracks.set(i - 1, track1);
                        }
                    } else {
                        // Moving the bottom above track down carries it to the top of belowTracks.
                        // E.g. above [A,B], below [C], count 1: moving B down gives below [B,C].
                        // With showImmediately the count becomes 2, so C stays visible.
                        if (i == aboveTracks.size() - 1) {
                            aboveTracks.remove(track1);
                            belowTracks.add(0, track1);
                            if (showImmediately) {
                                visibleTrackCount++;
                            }
                        } else {
                            aboveTracks.set(i, aboveTracks.get(i + 1));
                            aboveTracks.set(i + 1, track1);
                        }
                    }
                }
                return;
            }
        }
        for (int i = 0; i < belowTracks.size(); i++) {
            SequenceViewerAnnotationTrack track1 = belowTracks.get(i);
            if (track1 == track) {

                if (up == null) {
                    // With count 3, hiding the track at index 2 (showImmediately false) drops the
                    // count to 2. Showing the track at index 3 raises it to 4. Tracks at other
                    // positions are left alone.
                    if (i == visibleTrackCount - 1 && !showImmediately) {
                        visibleTrackCount--;
                    } else if (i == visibleTrackCount && showImmediately) {
                        visibleTrackCount++;
                    }
                } else if (up) {
                    // Moving the top below track up puts it at the bottom of aboveTracks. The
                    // count drops by one so the same below tracks stay visible after the shift.
                    // E.g. [A,B,C] with count 2 becomes [B,C] with count 1.
                    if (i == 0) {
                        aboveTracks.add(track1);
                        belowTracks.remove(track1);
                        if (visibleTrackCount > 0) {
                            visibleTrackCount--;
                        }
                    } else {
                        // When the first hidden track moves up, it normally swaps into the visible
                        // prefix and pushes the last visible track out. With showImmediately the
                        // count grows instead. E.g. count 2, [A,B,C]: moving C up gives [A,C,B]
                        // with count 3, or with count 2 and B hidden without the flag.
                        if (i == visibleTrackCount && showImmediately) {
                            visibleTrackCount++;
                        }
                        belowTracks.set(i, belowTracks.get(i - 1));
                        belowTracks.set(i - 1, track1);
                    }
                } else {
                    // The last below track cannot move down. Moving the last visible track down
                    // shrinks the count so the hidden neighbour does not become visible. E.g.
                    // count 2, [A,B,C]: moving B down gives [A,C,B] with only A visible.
                    if (i < belowTracks.size() - 1) {
                        if (i == visibleTrackCount - 1) {
                            visibleTrackCount--;
                        }
                        belowTracks.set(i, belowTracks.get(i + 1));
                        belowTracks.set(i + 1, track1);
                    }
                }
                return;
            }
        }
    }

    public Collection<AnnotationRenderable> getTrackRenderers(boolean above) {
        List<SequenceViewerAnnotationTrack> tracks = above ? aboveTracks : belowTracks;
        List<AnnotationRenderable> renderers = new ArrayList<>();
        // Every track on the chosen side is returned, enabled or not, unlike getTrackModels.
        for (SequenceViewerAnnotationTrack track : tracks) {
            renderers.add(track);
        }
        return renderers;
    }

    /**
     * Adopts the given lists themselves, not copies, and leaves allTracks and sortKey untouched.
     */
    public void setLayout(List<SequenceViewerAnnotationTrack> aboveTracks1, List<SequenceViewerAnnotationTrack> belowTracks1, int visibleTrackCount1) {
        aboveTracks = aboveTracks1;
        belowTracks = belowTracks1;
        visibleTrackCount = visibleTrackCount1;
    }

    /**
     * Saved positions are resolved through the manager's annotations, and positions with no track
     * are dropped. The restored lists can therefore be shorter than the saved ones, while
     * visibleTrackCount is taken as given.
     */
    public void restoreLayout(List<AnnotationPosition> aboveIds, List<AnnotationPosition> belowIds, SequenceViewerManager manager, int visibleTrackCount1) {
        List<SequenceViewerAnnotationTrack> aboveTracks1 = new ArrayList<>();
        List<SequenceViewerAnnotationTrack> belowTracks1 = new ArrayList<>();
        for (AnnotationPosition aboveId : aboveIds) {
            SequenceViewerAnnotationTrack track = manager.annotations.getTrack(aboveId);

            if (track != null) {
                aboveTracks1.add(track);
            }
        }
        for (AnnotationPosition belowId : belowIds) {
            SequenceViewerAnnotationTrack track = manager.annotations.getTrack(belowId);

            if (track != null) {
                belowTracks1.add(track);
            }
        }
        aboveTracks = aboveTracks1;
        belowTracks = belowTracks1;
        visibleTrackCount = visibleTrackCount1;
    }

    /**
     * Any track not in aboveTracks, including one that is not in this list at all, is reported as
     * below the residues.
     */
    public SequenceViewerLocations.CanvasPosition getCanvasPosition(SequenceViewerAnnotationTrack track) {
        return aboveTracks.contains(track) ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES
                : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
    }

    /**
     * Calling again with the current key flips the direction, while a new key always sorts
     * ascending. So the same key twice gives ascending, then descending order.
     */
    public void sortTracks(final String sortKey1) {
        if (this.sortKey != null && this.sortKey.equals(sortKey1)) {
            sortAscending = !sortAscending;

        } else {
            sortKey = sortKey1;
            sortAscending = true;
        }
        final int direction = sortAscending ? 1 : -1;

        Comparator<SequenceViewerAnnotationTrack> comparator = new Comparator<SequenceViewerAnnotationTrack>() {
            public int compare(SequenceViewerAnnotationTrack track1, SequenceViewerAnnotationTrack track2) {
                return track1.getSortValue(sortKey1).compareTo(track2.getSortValue(sortKey1)) * direction;

            }
        };

        // Both display lists use the same comparator. allTracks keeps its order, so track indices
        // do not change.
        Collections.sort(aboveTracks, comparator);
        Collections.sort(belowTracks, comparator);
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * Matches on track index and sequence index rather than equals; returns null when nothing
     * matches.
     */
    public SequenceViewerAnnotationTrack findTrackById(AnnotationPosition id) {
        for (SequenceViewerAnnotationTrack track : allTracks) {
            if (track.getTrackIndex() == id.getTrackIndex()
                    && track.getSequenceIndex() == id.getSequenceIndex()) {
                return track;
            }
        }
        return null;
    }

    public void removeTrack(SequenceViewerAnnotationTrack trackToDelete, SequenceViewerManager manager) {
        if (!allTracks.contains(trackToDelete)) {
            // The track must be in allTracks; otherwise nothing is changed and
            // IllegalArgumentException is thrown.
            throw new IllegalArgumentException("This SequenceViewerAnnotationTracks does not contain the track " + trackToDelete.getName());
        }
        manager.selectionManager.removeFromSelection(trackToDelete.getName());

        // If anything else is still selected after this track's name is removed, the whole
        // selection is cleared.
        if (!manager.selectionManager.getSelection().getItems().isEmpty()) {
            manager.selectionManager.clearSelection();
        }
        trackToDelete.clearData();
        trackToDelete.clearState();
        // Checked while the track is still in belowTracks. Removing a visible track without
        // shrinking the count would let the first hidden track slide into view.
        if (isTrackVisible(trackToDelete.getId(), false)) {
            visibleTrackCount--;
        }
        if (!trackToDelete.isDocumentOnly()) {
            removedTracks.add(trackToDelete);
        }
        aboveTracks.remove(trackToDelete);
        belowTracks.remove(trackToDelete);
        allTracks.remove(trackToDelete);
        // The removed track gets index -1 and the survivors are renumbered from 0 by position.
        // E.g. removing index 1 of [A,B,C] leaves A=0 and C=1.
        trackToDelete.setTrackIndex(-1);
        for (int i = 0; i < allTracks.size(); i++) {
            allTracks.get(i).setTrackIndex(i);
        }
    }

    public SequenceViewerAnnotationTrack findTrackByName(final String name) {
        return findTrackByName(name, false);
    }

    /**
     * Find a track in this list with a given name.
     *
     * @param name the track name to find
     * @param allowInsensitiveMatch whether a case-insensitive match of the track name also counts
     * @return the first track in this list with a matching name
     */
    public SequenceViewerAnnotationTrack findTrackByName(final String name, boolean allowInsensitiveMatch) {
        // Matches on the track type's name. The first track matching either way wins, so an
        // earlier case-insensitive match beats a later exact one.
        for (SequenceViewerAnnotationTrack track : allTracks) {
            String trackName = track.getType().getName();
            if (trackName.equals(name) || (allowInsensitiveMatch && trackName.equalsIgnoreCase(name))) {
                return track;
            }
        }
        return null;
    }

    /**
     * Find all tracks in this list with a given name.
     *
     * @param name the track name to find
     * @return all tracks in this list with a matching name
     */
    public List<SequenceViewerAnnotationTrack> findTracksByName(final String name) {
        // Exact, case-sensitive comparison only; returns an empty list when nothing matches.
        List<SequenceViewerAnnotationTrack> found = new ArrayList<>();
        for (SequenceViewerAnnotationTrack track : allTracks) {
            String trackName = track.getType().getName();
            if (trackName.equals(name)) {
                found.add(track);
            }
        }
        return found;
    }

    public List<SequenceViewerAnnotationTrack> getRemovedTracks() {
        // Live list of removed tracks that are not document-only; clearRemovedTracks empties it.
        return removedTracks;
    }

    public void clearRemovedTracks() {
        removedTracks.clear();
    }

    public static void applyState(SequenceViewerState state, SequenceViewerManager manager) {
        final Set<SequenceViewerAnnotationTrack> tracksToShow = new LinkedHashSet<>();

        final Set<String> seenQualifiers = new LinkedHashSet<>();
        // With a saved state, each sequence's tracks are placed above or below by the saved
        // entries, matched by track type name. Sequences beyond the current count, or without a
        // track list, are skipped.
        if (state != null) {
            for (Map.Entry<Integer, Map<String, SequenceViewerState.TrackProperties>> entry1 : state.getTrackStates().entrySet()) {
                int sequenceIndex = entry1.getKey();
                if(sequenceIndex >= manager.getSequenceCount()) {
                    continue;
                }
                AnnotationTrackList trackList = manager.annotations.getSequenceTracks(sequenceIndex);
                if (trackList == null) {
                    continue;
                }
                // For the reference sequence, the visible count comes from the state's
                // floating-tracks-below value.
                if (manager.referenceSequence.isReference(sequenceIndex)) {
                    trackList.setVisibleTrackCount(state.getReferenceFloatingTracksBelow());
                }

                Map<String, SequenceViewerState.TrackProperties> trackStates = entry1.getValue();
                List<SequenceViewerAnnotationTrack> aboveTracks = new ArrayList<>();
                List<SequenceViewerAnnotationTrack> belowTracks = new ArrayList<>();
                for (Map.Entry<String, SequenceViewerState.TrackProperties> stringBooleanEntry : trackStates.entrySet()) {
                    List<SequenceViewerAnnotationTrack> tracks = trackList.findTracksByName(stringBooleanEntry.getKey());
                    for (SequenceViewerAnnotationTrack track : tracks) {

                        SequenceViewerState.TrackProperties value = stringBooleanEntry.getValue();
                        track.setVisibleFlag(value.isVisible());
                        // Qualifiers listed as invisible are hidden; other qualifiers are not
                        // touched here.
                        for (String invisibleType : value.getInvisibleTypes()) {
                            track.setQualifierVisible(invisibleType, false);
                        }
                        if (value.isAbove()) {
                            aboveTracks.add(track);
                        } else {
                            belowTracks.add(track);
                        }
                    }
                }
                // Tracks with no saved entry are appended to belowTracks, so every track in
                // allTracks gets a place.
                for (SequenceViewerAnnotationTrack track : trackList.getAllTracks()) {
                    if (!aboveTracks.contains(track) && !belowTracks.contains(track)) {
                        belowTracks.add(track);
                    }
                }
                trackList.aboveTracks = aboveTracks;
                trackList.belowTracks = belowTracks;
                // This runs once per sequence, so the last sequence processed decides whether
                // untracked annotations are shown.
                manager.annotations.setShowUntrackedAnnotations(trackList.getAllTracks().isEmpty() || state.getShowNonTrackAnnotations());
            }
        }
        Map<String, Boolean> typeEnablings = new HashMap<>();
        // Sums getAnnotationCount per track name across all sequences, so same-named tracks on
        // different sequences share one total.
        Map<String, Integer> potentialBytes = new HashMap<>();
        for (AnnotationTrackList trackList : manager.annotations.getSequenceTracks()) {
            for (SequenceViewerAnnotationTrack track : trackList.getAllTracks()) {
                Integer bytes = potentialBytes.get(track.getName());
                if (bytes == null) {
                    bytes = 0;
                }
                bytes += track.getAnnotationCount();
                potentialBytes.put(track.getName(), bytes);
            }
        }
        for (AnnotationTrackList trackList : manager.annotations.getSequenceTracks()) {
            for (SequenceViewerAnnotationTrack track : trackList.getAllTracks()) {
                Integer bytes = potentialBytes.get(track.getName());
                // A track is large only while the panel is not initialised and the list is not
                // loaded, and its name's total exceeds the preference, with 500000 passed as the
                // fallback. E.g. three sequences with 200000 annotations each under one name total
                // 600000, so all three are hidden.
                boolean large = !manager.panel.isInitialized() && !manager.sequenceListOnDisk.isLoaded() && bytes
                        > UserEditablePreferences.getIntSettingIfNotPresent("Tracks.minimumSizeToNeverAutomaticallyLoad", 500000);
                if (large) {
                    track.setVisibleFlag(false);
                }

                seenQualifiers.addAll(track.getQualifierSet());
                List<String> qualifiers = new ArrayList<>(track.getQualifiers());
                final boolean multipleQualifiers = qualifiers.size() > 1;
                for (String qualifier : qualifiers) {
                    AnnotationType type = manager.annotations.getAnnotationType(qualifier);
                    // Filter results are cached by type name, so each type is asked once per call.
                    Boolean enabled = typeEnablings.get(type.name);
                    if (enabled == null) {
                        enabled = manager.controls.annotationFilter.isTypeEnabled(type);
                        typeEnablings.put(type.name, enabled);
                    }
                    if (enabled) {

                        // With several qualifiers, each enabled one follows its type's visibility.
                        // With exactly one, it is shown, and the track follows the type before
                        // loading, or the type takes the track's visibility once loaded. Disabled
                        // types leave the track alone.
                        if (multipleQualifiers) {
                            track.setQualifierVisible(qualifier, type.visible);
                        } else {
                            track.setQualifierVisible(qualifiers.get(0), true);
                            if (!manager.sequenceListOnDisk.isLoaded()) {
                                track.setVisibleFlag(type.visible && !large);
                            } else {
                                type.visible = track.shouldBeVisible();
                            }
                        }
                    }
                }
                // With no saved state, one is created and stored on the list, so every track's
                // placement and visibility is recorded.
                if(state == null) {
                    state = new SequenceViewerState(manager);
                    manager.sequenceListOnDisk.setState(state);
                }
                state.addTrackState(track, trackList.getAboveTracks().contains(track), track.shouldBeVisible());
                if(track.getSequenceIndex() < 10) {
                    DebugLog.log("Track " + track.getId() + ": " + track.getName() + " shouldBeVisible=" + track.shouldBeVisible());
                }
                // Tracks that should be visible are queued for loading; every other track gets
                // load called with false.
                if (track.shouldBeVisible()) {
                    tracksToShow.add(track);
                } else {
                    track.load(false, ProgressListener.EMPTY, false);
                }
            }
        }

        // Only a top-level manager whose list is not yet loaded loads the queued tracks here.
        // Failure, cancellation or an exception turns them off again and removes them from the
        // selection.
        if (!manager.sequenceListOnDisk.isLoaded() && !manager.hasParentManager()) {
            RunnableWithProgress task = new RunnableWithProgress<Boolean>() {
                @Override
                public Boolean run(ProgressListener progressListener) {
                    return loadTracks(progressListener);
                }

                public Boolean loadTracks(ProgressListener progressListener) {
                    CompositeProgressListener listener = new CompositeProgressListener(progressListener, tracksToShow.size());
                    for (SequenceViewerAnnotationTrack track : tracksToShow) {
                        listener.beginSubtask();
                        if (listener.isCanceled()) {
                            return false;
                        }
                        if (!track.load(true, listener, false)) {
                            return false;
                        }
                    }
                    listener.setComplete();
                    return true;
                }
            };
            // worked stays false if runTask throws, so the finally block undoes the loads before
            // the exception propagates. success only records whether runTask returned.
            boolean worked = false;
            boolean success = false;
            try {
                worked = (Boolean) manager.sequenceLoader.runTask("Loading annotation tracks", true,
                        true, task);
                success = true;
            } finally {
                if(!success) {
                    DebugLog.logError("Failed to make all tracks visible due to crash. Turning them off again before handling the crash...");
                }
                if (!worked) {
                    for (SequenceViewerAnnotationTrack track : tracksToShow) {
                        track.load(false, ProgressListener.EMPTY, false);
                        manager.selectionManager.removeFromSelection(track.getName());
                    }
                }
            }
            if (worked && tracksToShow.size() > 0) {
                manager.annotations.refreshLayout();
            }
            // A cancelled or failed load leaves the list marked as not loaded, so a later call
            // tries again.
            manager.sequenceListOnDisk.setLoaded(worked);
        } else if(manager.sequenceListOnDisk.isPending()) {
            RunnableWithProgress task = new LoadVisibleTracksTask(tracksToShow, manager);
            // A pending list loads through LoadVisibleTracksTask instead, and a false result
            // raises IllegalStateException.
            boolean success =  (Boolean)manager.sequenceLoader.runTask("Loading annotation tracks", false, true, task);
            if(!success) {
                throw new IllegalStateException();
            }
        }
        List<AnnotationColorer> colorerList = new ArrayList<AnnotationColorer>();
        if(state != null) {
            colorerList.addAll(state.getColorers());
        }
        // Adds a colourer for each qualifier seen on any track, unless the state has recorded it
        // as seen or an existing colourer already covers it. The state's colourers stay first.
        for (String qualifier : seenQualifiers) {
            if ((state == null || !state.getTrackQualifiersSeen().contains(qualifier)) &&
                    !Lists.transform(colorerList, new Function<AnnotationColorer, String>() {
                        @Override
                        public String apply(AnnotationColorer input) {
                            return input.getQualifier();
                        }
                    }).contains(qualifier)) {
                colorerList.add(new AnnotationColorer(qualifier));
            }
        }
        manager.annotations.setAnnotationColorers(colorerList);
    }

    private void setVisibleTrackCount(int visibleTrackCount) {
        this.visibleTrackCount = visibleTrackCount;
    }

    /**
     * Stops at cancellation or at the first failed load, then calls load with false on every found
     * track. With selectTrackRegion, a failed range selection returns false even though loading
     * worked.
     */
    public static boolean loadAnnotations(final String trackName, final SequenceViewerManager manager, boolean selectTrackRegion) {
        List<SequenceViewerAnnotationTrack> tracks = AnnotationTrackMenus.findTracksByName(trackName, manager);
        RunnableWithProgress task = new RunnableWithProgress<Boolean>() {
            @Override
            public Boolean run(ProgressListener progressListener) {
                return loadTracks(progressListener);
            }

            public Boolean loadTracks(ProgressListener progressListener) {
                CompositeProgressListener listener = new CompositeProgressListener(progressListener, tracks.size());
                for (SequenceViewerAnnotationTrack track : tracks) {
                    listener.beginSubtask();
                    if (listener.isCanceled()) {
                        break;
                    }
                    if (!track.load(listener, false)) {
                        return false;
                    }
                }
                // Cancellation breaks the loop and makes the result false.
                return !listener.isCanceled();
            }
        };

        boolean worked = (Boolean) manager.sequenceLoader.runTask("Loading Annotations", true, false, task);
        if (!worked) {
            for (SequenceViewerAnnotationTrack track : tracks) {
                track.load(false, ProgressListener.EMPTY, false);
            }
        }
        if (worked && selectTrackRegion) {
            if (!AnnotationTrackMenus.selectTrackRange(trackName, manager)) {
                return false;
            }
        }
        return worked;
    }

    public int countVisibleTracks() {
        int visibleCount = 0;
        // Only enabled tracks in the visible prefix are counted. E.g. with count 3 over [A,B],
        // only A and B are checked.
        for (int i = 0; i < Math.min(belowTracks.size(), visibleTrackCount); i++) {
            if (belowTracks.get(i).isEnabled()) {
                visibleCount++;
            }
        }
        return visibleCount;
    }

    public int getVisibleTrackCount() {
        return visibleTrackCount;
    }

    /**
     * Above tracks count as visible only when floating is true. Below tracks count only within the
     * first visibleTrackCount entries.
     */
    public boolean isTrackVisible(AnnotationPosition id, boolean floating) {
        if (floating) {
            for (SequenceViewerAnnotationTrack track : aboveTracks) {
                if (track.getId().equals(id)) {
                    return true;
                }
            }
        }
        for (int i = 0; i < Math.min(belowTracks.size(), visibleTrackCount); i++) {
            if (belowTracks.get(i).getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void setIndex(int idx) {
        index = idx;
        // Keeps every track's sequence index in step with the list's own.
        for (SequenceViewerAnnotationTrack annotationTrack : getAllTracks()) {
            annotationTrack.setSequenceIndex(idx);
        }
    }

    public int getIndex() {
        return index;
    }
}

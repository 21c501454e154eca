/*
 * Moves the selection to the next or previous annotation, optionally limited to one annotation
 * type and/or one track name, and reports whether such an annotation exists or how many match.
 * navigate() records the type and track restrictions so the shortcut actions can repeat them.
 * findNextAnnotation() then picks search positions: one sequence at a time for unaligned
 * multi-sequence views, otherwise over the model's search interval or the named track's tracks. At
 * each position it gathers search targets, and findInTrack() asks each one for the annotation
 * nearest a starting point from createEdgeAnnotation(), keeping the best by annotationComparator.
 * placeholderAnnotation is shared state, set only while findNextAnnotation() scans positions other
 * than its starting one.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

public class SequenceAnnotationNavigator
{
    private final SequenceViewerContext viewer;

    /**
     * Orders annotations by start, then end, then sequence index. Within one sequence, when tracks
     * are shown separately and the track ids differ, it orders by track key or by row order in a
     * shared lane, and finally by each wrapper's order index. Example: a spanning 10..20 sorts
     * before b spanning 10..25, because their starts tie and a ends first.
     */
    private final Comparator<SequenceAnnotationWrapper> annotationComparator = new Comparator()
    {
        public int compareWrappers(SequenceAnnotationWrapper a, SequenceAnnotationWrapper b)
        {
            if(a == b) return 0;
            
            if(a.getStart() < b.getStart()) return -1;
            if(a.getStart() > b.getStart()) return 1;
            
            if(a.getEnd() < b.getEnd()) return -1;
            if(a.getEnd() > b.getEnd()) return 1;

            int trackCompare = a.getSequenceIndex() - b.getSequenceIndex();
            // If either lane is unknown or the two lie in different lanes, their track keys
            // decide; in a shared lane, the position of each row key within that lane decides.
            if(trackCompare == 0 && (Boolean)viewer.options.annotationOptions.showTracksSeparatelyOption.getValue() && a.getLocation().getTrackId() != b.getLocation().getTrackId()) {
                AnnotationLane rowA = viewer.annotationModel.getLane(a);
                AnnotationLane rowB = viewer.annotationModel.getLane(b);
                if (rowA == null || rowA != rowB) {
                    trackCompare = viewer.annotationModel.getTrackKey(a, true).compareTo(viewer.annotationModel.getTrackKey(b, true));
                } else {
                    trackCompare = rowA.indexOf(a.getRowKey()) - rowA.indexOf(b.getRowKey());
                }
            }
            if(trackCompare != 0) return trackCompare;

            //fall back to the wrappers' own ordering
            return a.getOrderIndex() - b.getOrderIndex();
        }

        @Override
        public int compare(Object obj1, Object obj2)
        {
            return compareWrappers((SequenceAnnotationWrapper)obj1, (SequenceAnnotationWrapper)obj2);
        }
    };

    /**
     * The shortcut we use to activate {@link #nextAction}.
     */
    public static final GeneiousActionOptions nextOptions = new GeneiousActionOptions("Go to next annotation of same type").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, GuiUtilities.MENU_MASK));
    /**
     * The shortcut we use to activate {@link #previousAction}.
     */
    public static final GeneiousActionOptions previousOptions = new GeneiousActionOptions("Go to previous annotation of same type").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK));

    /**
     * Type and track from the last navigate() call. The shortcut actions fall back to them when
     * the selected annotation doesn't fit, so repeated presses stay within the same type or track.
     */
    private String restrictedType = null;
    private String restrictedTrack = null;

    public final GeneiousAction nextAction = new GeneiousAction(nextOptions)
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Type and track come from the selected annotation when it fits the restrictions, else
            // from the last navigation.
            navigate(currentType(), true, false, currentTrackName());
        }
    };

    public final GeneiousAction previousAction = new GeneiousAction(previousOptions)
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            navigate(currentType(), false, false, currentTrackName());
        }
    };

    /**
     * While positions other than the starting one are searched, a fake annotation far away from everything
     * that is used as the search origin instead of the current selection.
     */
    private SequenceAnnotationWrapper placeholderAnnotation = null;

    public SequenceAnnotationNavigator(SequenceViewerContext viewer)
    {
        this.viewer = viewer;
    }

    private String currentType()
    {
        SequenceAnnotationWrapper currentAnnotation = currentAnnotation();
        if(currentAnnotation != null)
        {
            return currentAnnotation.getType();
        }
        return restrictedType;
    }

    private String currentTrackName()
    {
        SequenceAnnotationWrapper currentAnnotation = currentAnnotation();
        if (currentAnnotation != null)
        {
            return getTrackName(currentAnnotation);
        }
        return restrictedTrack;
    }

    private SequenceAnnotationWrapper currentAnnotation()
    {
        SequenceAnnotationWrapper selectedAnnotation = viewer.selection.getSelectedAnnotation();
        if(selectedAnnotation == null)
        {
            return null;
        }

        // With only a track restriction and the selection on that track, the selection is ignored.
        // Navigation then stays on that track across all types instead of narrowing to the
        // selected annotation's type.
        if (restrictedType == null && restrictedTrack != null && restrictedTrack.equals(getTrackName(selectedAnnotation)))
        {
            return null;
        }

        if (restrictedType == null)
        {
            return selectedAnnotation;
        }

        // With a type restriction, the selection counts only if its type matches and, when a track
        // is also restricted, its track name matches too.
        return selectedAnnotation.getType().equals(restrictedType) && (restrictedTrack == null || restrictedTrack.equals(getTrackName(selectedAnnotation))) ? selectedAnnotation : null;
    }

    private String getTrackName(SequenceAnnotationWrapper selectedAnnotation) {
        AnnotationLocation loc = selectedAnnotation.getLocation();
        SequenceViewerAnnotationTrack track = viewer.annotationModel.findTrackById(loc);
        // Null when the annotation's location matches no track in the model.
        return track != null ? track.getDocumentTrack().getName() : null;
    }

    public GeneiousAction createAction(AnnotationTrackGroup group, final boolean isNextRatherThanPrevious, final String trackToRestrictTo)
    {
        // A group supplies the type; without a group a track name must be given, or there is
        // nothing to restrict the search to.
        if(group == null && trackToRestrictTo == null)
        {
            throw new IllegalArgumentException();
        }
        final String trackLabel = group == null ? "track" : group.toString();
        final String typeNameAllowNull = group == null ? null : group.typeName;
        final String label = isNextRatherThanPrevious ? "next" : "previous";
        final String edge = isNextRatherThanPrevious ? "last" : "first";
        GeneiousActionOptions options = isNextRatherThanPrevious ? nextOptions : previousOptions;
        // The tooltip shows the repeat shortcut; Shift-click searches from the opposite end for
        // the last or first match.
        String description = "Go to "+label+" "+trackLabel+" annotation ("+GuiUtilities.getStringForKeyStroke(options.getShortcut())+" to repeat) (Shift-click to go to the "+edge+" "+trackLabel+" annotation)";
        Icons icons = isNextRatherThanPrevious ? StandardIcons.rightPointer.getIcons() : StandardIcons.leftPointer.getIcons();
        return new NordedexAction(new GeneiousActionOptions("", description, icons)) {
            @Override
            public void actionDone(ActionEvent e)
            {
                navigate(typeNameAllowNull, isNextRatherThanPrevious, isShiftDown(e), trackToRestrictTo);
            }
        };
    }

    private static boolean isShiftDown(ActionEvent actionEvent)
    {
        return (actionEvent.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    private SequenceAnnotationWrapper createEdgeAnnotation(boolean isNextRatherThanPrevious)
    {
        // Search origin, in order of priority: the placeholder during multi-sequence scans, then
        // the selected annotation, then a fake annotation built from the selection or from the
        // visible edge.
        if(placeholderAnnotation != null)
        {
            return placeholderAnnotation;
        }
        SequenceAnnotationWrapper cursorSomewhereOrSomethingSelected = viewer.selection.getSelectedAnnotation();
        if(cursorSomewhereOrSomethingSelected != null)
        {
            return cursorSomewhereOrSomethingSelected;
        }
        boolean cursorSomewhereOrIsSomethingSelected = viewer.selection.isCursorSomewhereOrSomethingSelected();
        Interval interval;
        SequenceAnnotation annotation;
        if (!cursorSomewhereOrIsSomethingSelected)
        {
            //without a selection, start from the edge of the visible region
            if (isNextRatherThanPrevious)
            {
                // Before the default zoom has started, the visible range is not used, so the
                // search starts before position 0 when going forward or near Integer.MAX_VALUE
                // when going backward, and covers everything.
                if (!viewer.hasStartedCalculatingDefaultZoomLevel)
                {
                    interval = new Interval(-1);  //use this as the starting position instead when it is the first time requesting it
                } else
                {
                    interval = new Interval(viewer.getFirstVisibleBase() - 1);
                }
            } else
            {
                if(!viewer.hasStartedCalculatingDefaultZoomLevel)
                {
                    interval = new Interval(Integer.MAX_VALUE - 1);  //use this as the starting position for the first time requesting
                } else
                {
                    interval = new Interval(viewer.getLastVisibleBase() + 1);
                }
            }
        } else
        {
            interval = viewer.selection.getSelectedInterval();
        }
        try
        {
            //fake an annotation so that we can compare it regardless of type
            interval = interval.clipToRange(Integer.MIN_VALUE + 3, Integer.MAX_VALUE - 3);
            annotation = new SequenceAnnotation("fakeSelection", "fakeSelection", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(interval)});
        } catch(IllegalArgumentException e)
        {
            // Reports the rejected interval together with the cursor, direction, zoom and
            // selection state, so the failure can be traced.
            throw new RuntimeException("Failed to create annotation for interval " + interval + " cursorSomewhereOrIsSomethingSelected=" + cursorSomewhereOrIsSomethingSelected + " isNext=" +isNextRatherThanPrevious + " hasStartedCalculatingDefaultZoomLevel=" + viewer.hasStartedCalculatingDefaultZoomLevel + " selection=" + viewer.selection.getDescription(), e);
        }

        return new SequenceAnnotationWrapper(annotation, -1, -1, -1, null, null);
    }
    
    /**
     *
     * @param searchedType Annotation type to search for
     * @param isNextRatherThanPrevious whether to go forwards or backwards.
     * @param findLastNot - actually search for last, not first
     * @param dest store the match count in, passing null if not required
     * @param trackName - if not null, search just for this track, else any track
     * @return the first or next annotation
     */
    private SequenceAnnotationWrapper findNextAnnotation(String searchedType, final boolean isNextRatherThanPrevious, boolean findLastNot, AtomicInteger dest, String trackName) {

        // Unaligned views with several sequences: positions here are sequence indices, and the
        // search moves one sequence at a time until some sequence yields a match.
        if(!viewer.isAlignment() && viewer.getSequenceCount() > 1) {

            SequenceAnnotationWrapper next;
            int startPosition;
            // Without a cursor or selection, start at the first or last visible sequence, or at
            // the first or last sequence before the default zoom has started; otherwise start at
            // the end of the cursor interval that faces the search direction.
            if (!viewer.selection.isCursorSomewhereOrSomethingSelected()) {
                if (isNextRatherThanPrevious) {
                    if (!viewer.hasStartedCalculatingDefaultZoomLevel) {
                        startPosition = 0;
                    } else {
                        startPosition = viewer.getFirstVisibleSequence();
                    }
                } else {
                    if(!viewer.hasStartedCalculatingDefaultZoomLevel) {
                        startPosition = viewer.getSequenceCount() - 1;
                    } else {
                        startPosition = viewer.getLastVisibleSequence();
                    }
                }
            } else {
                startPosition = isNextRatherThanPrevious ? viewer.selection.getCursorInterval().getMin() : viewer.selection.getCursorInterval().getMaxInclusive();
            }

            Interval intervalToSearch = viewer.annotationModel.getSearchInterval();

            // Forward searches clip the search interval to startPosition onward; backward searches
            // clip it to 0 .. startPosition + 1.
            if(isNextRatherThanPrevious) {
                intervalToSearch = intervalToSearch.clipToRange(startPosition, Integer.MAX_VALUE);
            }
            else {
                intervalToSearch = intervalToSearch.clipToRange(0, startPosition + 1);
            }

            int defaultDirection = 1;
            if(!isNextRatherThanPrevious) {
                defaultDirection = -1;
            }

            int currentPosition = startPosition;
            // Shift-click (findLastNot) walks from the far end of the clipped interval back toward
            // the start, so the first sequence that yields a hit holds the last or first match.
            if(findLastNot) {
                defaultDirection = -defaultDirection;
                if(isNextRatherThanPrevious) {
                    currentPosition = intervalToSearch.getMaxInclusive();
                } else {
                    currentPosition = intervalToSearch.getMin();
                }
            }

            next = null;
            while(next == null && intervalToSearch.contains(currentPosition))
            {
                // At the start sequence the search runs from the real selection. At any other
                // sequence, a placeholder near Integer.MIN_VALUE (forward) or Integer.MAX_VALUE
                // (backward) makes the search return that sequence's outermost annotation in the
                // search direction.
                if(currentPosition == startPosition) {
                    placeholderAnnotation = null;
                } else if(placeholderAnnotation == null) {
                    int position = isNextRatherThanPrevious ? Integer.MIN_VALUE + 10 : Integer.MAX_VALUE - 10; //far enough away from actual things, but not so far that anything will overflow
                    SequenceAnnotation fakeAnnotation = new SequenceAnnotation("fakeSelection2", "fakeSelection2", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(position, position + 1)});
                    placeholderAnnotation = new SequenceAnnotationWrapper(fakeAnnotation, -1,-1,-1, null, null);
                }
                if(trackName != null) {
                    next = findAtPosition(searchedType, isNextRatherThanPrevious, findLastNot, dest, trackName, currentPosition);
                } else {
                    // next is null on every pass here, because the loop stops as soon as a match
                    // is found.
                    next = findAtIndex(searchedType, isNextRatherThanPrevious, findLastNot, dest, next, currentPosition);
                }
                currentPosition += defaultDirection;
            }
            // Cleared so that later searches start from the real selection again.
            placeholderAnnotation = null;
            if(dest != null)  {
                // No count is reported in this mode; countMatching() returns 0 for it in any case.
                dest.set(0);
            }
            return next;
        }


        if(trackName != null) {
            // Integer.MIN_VALUE tells findAtPosition() to use every track with this name, rather
            // than the tracks at one position.
            return findAtPosition(searchedType, isNextRatherThanPrevious, findLastNot, dest, trackName, Integer.MIN_VALUE);
        }

        Interval intervalToSearch = viewer.annotationModel.getSearchInterval();
        SequenceAnnotationWrapper next = null;
        // Position -1 is searched only when the selected sequence index is -1.
        if(viewer.getSelectedSequenceIndex() == -1) {
            next = findAtIndex(searchedType, isNextRatherThanPrevious, findLastNot, dest, next, -1);
        }

        // Search intervals over 10000 positions are cut to the current sequence, or to Interval(0,
        // 0) when none is set, which bounds the per-position loop below.
        if (intervalToSearch.getLength() > 10000) {
            if (viewer.currentSequence.isSet()) {
                intervalToSearch = new Interval(viewer.currentSequence.get());
            } else {
                intervalToSearch = new Interval(0, 0);
            }
        }
        // The best match so far is passed through each call, so the result is the nearest match
        // over all positions.
        for(int i = intervalToSearch.getMin(); i <= intervalToSearch.getMaxInclusive(); i++) {
            next = findAtIndex(searchedType, isNextRatherThanPrevious, findLastNot, dest, next, i);
        }

        if(next != null) {
            assert next.isRemoved() == false;
        }

        return next;
    }

    private SequenceAnnotationWrapper findAtPosition(String searchedType, boolean isNextRatherThanPrevious, boolean findLastNot, AtomicInteger dest, String trackName, int position) {
        // With the all-tracks sentinel, a hidden track name yields no result.
        if(position == Integer.MIN_VALUE && !SequenceViewerAnnotationTrackActions.isTrackVisible(trackName, viewer)) {
            return null;
        }
        List<SequenceViewerAnnotationTrack> tracks;
        if(position == Integer.MIN_VALUE) {
            tracks = SequenceViewerAnnotationTrackActions.findTracksByName(trackName, viewer);
        } else {
            tracks = SequenceViewerAnnotationTrackActions.findTracksInGroup(trackName, viewer, position);
        }

        List<AnnotationSearchTarget> targets = new NullIgnoringList<AnnotationSearchTarget>();
        for (SequenceViewerAnnotationTrack track : tracks) {
            // Any hidden track among them ends the search with null.
            if(!track.isVisible()) {
                return null;
            }
            // A null type means any type, so every target in the track's type index is searched.
            if(searchedType == null) {
                targets.addAll(track.getTypeIndex().getAllTargets());
            } else {
                targets.add(track.getTypeIndex().getTarget(searchedType));
            }
        }
        return findInTracks(isNextRatherThanPrevious, findLastNot, dest, null, targets);

    }

    private SequenceAnnotationWrapper findAtIndex(String searchedType, boolean isNextRatherThanPrevious, boolean findLastNot, AtomicInteger totalDest,
                                                  SequenceAnnotationWrapper soFarBest, int currentPosition) {

        // Searches the model's own target for this position, plus the target for the type in each
        // visible track of that position's track set.
        List<AnnotationSearchTarget> targets = new NullIgnoringList<AnnotationSearchTarget>();
        targets.add(viewer.annotationModel.getSearchTarget(currentPosition, searchedType));

        AnnotationTrackSet trackSet = viewer.annotationModel.getTrackSet(currentPosition);

        if(trackSet != null) {

            List<SequenceViewerAnnotationTrack> tracks = trackSet.getAllTracks();

            for(SequenceViewerAnnotationTrack track : tracks) {
                if(track.isVisible()) {
                    targets.add(track.getTypeIndex().getTarget(searchedType));
                }
            }
        }
        return findInTracks(isNextRatherThanPrevious, findLastNot, totalDest, soFarBest, targets);
    }

    private SequenceAnnotationWrapper findInTracks(boolean isNextRatherThanPrevious, boolean findLastNot, AtomicInteger totalDest, SequenceAnnotationWrapper soFarBest, List<AnnotationSearchTarget> targets) {
        for (AnnotationSearchTarget annotationSearchTarget : targets) {
            soFarBest = findInTrack(isNextRatherThanPrevious, findLastNot, totalDest, soFarBest, annotationSearchTarget);
        }
        return soFarBest;
    }

    private SequenceAnnotationWrapper findInTrack(boolean isNextRatherThanPrevious, boolean findLastNot, AtomicInteger totalDest, SequenceAnnotationWrapper soFarBest, AnnotationSearchTarget annotationSearchTarget) {
        if(annotationSearchTarget == null) {
            return soFarBest;
        }
        SequenceAnnotationWrapper best;
        // The starting point is fetched for each target, and a target with no match leaves
        // soFarBest unchanged.
        SequenceAnnotationWrapper startingPoint = createEdgeAnnotation(isNextRatherThanPrevious);
        best = annotationSearchTarget.findNearest(startingPoint, annotationComparator, isNextRatherThanPrevious, totalDest, findLastNot);
        if(best == null) {
            return soFarBest;
        }
        // Forward searches keep the lower of the two by annotationComparator and backward searches
        // the higher, so the nearest match in the search direction wins.
        if(soFarBest == null) {
            soFarBest = best;
        } else if(isNextRatherThanPrevious) {
            if(annotationComparator.compare(best, soFarBest) < 0) {
                soFarBest = best;
            }
        } else if(annotationComparator.compare(best, soFarBest) > 0) {
            soFarBest = best;
        }
        return soFarBest;
    }

    private void navigate(String searchedType, boolean isNextRatherThanPrevious, boolean findLastNotFirst, String trackName)
    {
        // With neither a type nor a track there is nothing to search for, and the stored
        // restrictions are left as they were.
        if(searchedType == null && trackName == null) {
            return;
        }
        restrictedType = searchedType;
        restrictedTrack = trackName;
        SequenceAnnotationWrapper other = findNextAnnotation(searchedType, isNextRatherThanPrevious, findLastNotFirst, null, trackName);
        if(other != null) {
            // Selects the matched annotation's region; with no match the selection is left
            // unchanged.
            Interval annotationRegion = viewer.selection.getAnnotationRegion(other);
            viewer.selection.select(annotationRegion, true, true);
        }
    }

    public int countMatching(String searchedType, boolean isNextRatherThanPrevious)
    {
        // Matches are not counted for unaligned multi-sequence views.
        if(!viewer.isAlignment() && viewer.getSequenceCount() > 1) {
            return 0;
        }
        // The count is read from dest after the search has filled it.
        AtomicInteger dest = new AtomicInteger(0);
        findNextAnnotation(searchedType, isNextRatherThanPrevious, false, dest, null);
        return dest.get();
    }

    public boolean hasAnnotation(String searchedType, boolean isNextRatherThanPrevious, String trackName)
    {
        // Runs the same search as navigate() but selects nothing and leaves the stored
        // restrictions unchanged.
        return findNextAnnotation(searchedType, isNextRatherThanPrevious, false, null, trackName) != null;
    }

    public void clearRestrictedTrack() {
        // Only the track restriction is cleared; a remembered type still applies to the next
        // shortcut press.
        this.restrictedTrack = null;
    }
}

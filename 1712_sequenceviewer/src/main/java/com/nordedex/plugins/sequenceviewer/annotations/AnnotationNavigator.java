/*
 * Finds and selects the nearest annotation before or after the cursor or selection, limited to an
 * annotation type, a named track or both. navigate records the type and track, findAnnotation
 * decides which sequences or tracks to search, and considerCandidate asks each AnnotationTypeIndex
 * for its next match from a cursor annotation, keeping the closest one under annotationOrder. The
 * stored typeName and trackName let the shortcut actions repeat the last navigation when the
 * selection no longer matches them. countAnnotations and hasAnnotation run the same search but
 * count or test for a match instead of selecting.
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEditUtils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

/**
 * Moves the selection in a viewer to the next or previous annotation of a type or on a track.
 */
public class AnnotationNavigator {

    /**
     * Source of the selection model, annotation model, options and visible range that every search
     * reads.
     */
    private final SequenceViewerManager viewer;

    /**
     * Total order used both to pick the closest candidate and to pass to
     * AnnotationTypeIndex.findNext, so the two agree on what "next" means.
     */
    private final Comparator<EditableAnnotation> annotationOrder;

    /**
     * Type given to the last navigate call; null means any type on the remembered track.
     */
    private String typeName;
    /**
     * Track given to the last navigate call, or null for no track restriction; reset by
     * clearTrackName.
     */
    private String trackName;

    /**
     * Shared static options so the same shortcut keys appear in the tooltips built by
     * createNavigationAction.
     */
    public static final GeneiousActionOptions nextOptions = new GeneiousActionOptions(
            "Go to next annotation of same type")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions previousOptions = new GeneiousActionOptions(
            "Go to previous annotation of same type")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK));

    public final GeneiousAction nextAction = new GeneiousAction(nextOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Uses the selected annotation's type and track when it qualifies, otherwise repeats
            // the ones remembered from the last navigate call.
            navigate(currentTypeName(), true, false, currentTrackName());
        }
    };
    public final GeneiousAction previousAction = new GeneiousAction(previousOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            navigate(currentTypeName(), false, false, currentTrackName());
        }
    };


    public AnnotationNavigator(SequenceViewerManager viewer) {
        this.typeName = null;
        this.trackName = null;
        this.viewer = viewer;

        // Orders annotations by start, then end, then sequence, then optionally track, then
        // position within the row.
        annotationOrder = new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2) {
                return compareAnnotations((EditableAnnotation)o1, (EditableAnnotation)o2);
            }

            public int compareAnnotations(EditableAnnotation c1, EditableAnnotation c2) {
                // if this returns 0, the user-facing behaviour means
                // that c1 is not less than c2 or greater than c2
                
                if (c1 == c2) {
                    return 0;
                } else {
                    // Example: annotations spanning 10..20 and 10..25 tie on the start, so the one
                    // ending at 20 sorts first (-1).
                    if (c1.getMinIndex() < c2.getMinIndex()) {
                        return -1;
                    }
                    if (c1.getMinIndex() > c2.getMinIndex()) {
                        return +1;
                    }
                    if (c1.getMaxIndex() < c2.getMaxIndex()) {
                        return -1;
                    }
                    if (c1.getMaxIndex() > c2.getMaxIndex()) {
                        return +1;
                    }
                    // Same span on different sequences sorts by sequence index; track order is
                    // only consulted for a tie within one sequence.
                    int result = c1.getSequenceIndex() - c2.getSequenceIndex();
                    if (result == 0 && (Boolean)viewer.options.annotationOptions.orderByTrackOption.getValue() && c1.getKey().getTrackIndex() != c2.getKey().getTrackIndex()) {
                        AnnotationGroup grp1 = viewer.annotationModel.getGroup(c1);
                        AnnotationGroup grp2 = viewer.annotationModel.getGroup(c2);
                        // Within one shared group the group's own order decides; otherwise the
                        // tracks' positions in the model are compared.
                        if (grp1 != null && grp1 == grp2) {
                            result = grp1.indexOf(c1.getAnnotation()) - grp1.indexOf(c2.getAnnotation());
                        } else {
                            result = viewer.annotationModel.getTrackPosition(c1, true).compareTo(viewer.annotationModel.getTrackPosition(c2, true));
                        }
                    }
                    if (result == 0 ) {
                        // Final tie-breaker so two distinct annotations at the same span on the
                        // same sequence and track still get a stable order.
                        result = c1.getPosition() - c2.getPosition();
                    }
                    return result;
                }
            }
        };
    }

    /**
     * Returns either the type of the currently selected annotation or the type previously used to navigate
     *
     * @return the current annotation type
     */
    private String currentTypeName() {
        EditableAnnotation currentAnnotation = currentAnnotation();
        return currentAnnotation != null ? currentAnnotation.getType() : typeName;
    }

    private String currentTrackName() {
        EditableAnnotation currentAnnotation = currentAnnotation();
        // Null when the annotation's key maps to no track in the model.
        return currentAnnotation != null ? trackNameOf(currentAnnotation) : trackName;
    }

    /**
     * Returns the current annotation
     *
     * @return the current annotation
     */
    private EditableAnnotation currentAnnotation() {
        EditableAnnotation currentAnnotation = viewer.selectionModel.getSelectedAnnotation();
        if(currentAnnotation == null) {
            return null;
        } else if(typeName == null && trackName != null && trackName.equals(trackNameOf(currentAnnotation))) {
            // When navigating a whole track, a selected annotation on that track is not used as the current one
            return null;
        } else if(typeName == null) {
            // With no type restriction, any selected annotation counts as the current one,
            // including one on a different track.
            return currentAnnotation;
        } else {
            // Example: typeName "CDS", trackName null, selected type "gene" gives null, so
            // currentTypeName falls back to "CDS".
            return currentAnnotation.getType().equals(typeName) && (trackName == null || trackName.equals(trackNameOf(currentAnnotation))) ? currentAnnotation : null;
        }
    }

    private String trackNameOf(EditableAnnotation annotation) {
        AnnotationPosition key = annotation.getKey();
        AnnotationTrack track = viewer.annotationModel.getTrack(key);
        // Null when the model has no track for this annotation's position.
        return track != null ? track.getTrack().getName() : null;
    }

    public GeneiousAction createNavigationAction(final AnnotationType annotationType, final boolean isNextRatherThanPrevious,
                                                 final String trackToRestrictTo) {
        // At least one of type or track is needed, otherwise navigate would have nothing to filter
        // on.
        if(annotationType == null && trackToRestrictTo == null) {
            throw new IllegalArgumentException();
        }
        final String trackOrTypeName = annotationType == null ? "track" : annotationType.toString();
        // toString is used only for the tooltip text; the name field is what navigate matches
        // against annotation types.
        final String typeNameAllowNull = annotationType == null ? null : annotationType.name;
        String nextOrPreviousName = isNextRatherThanPrevious ? "next" : "previous";
        String lastOrFirstName = isNextRatherThanPrevious ? "last" : "first";
        // Tooltip names the repeat shortcut from the static options, which reuses the same
        // direction through nextAction or previousAction.
        final String tooltip = "Go to " + nextOrPreviousName + " " + trackOrTypeName + " annotation (" +
                GuiUtilities.getStringForKeyStroke((isNextRatherThanPrevious ? nextOptions : previousOptions).getShortcut()) + " to repeat)" +
        " (Shift-click to go to the " + lastOrFirstName + " " + trackOrTypeName + " annotation)";

        String iconName = isNextRatherThanPrevious ? "nextAnnotation16.png" : "prevAnnotation16.png";
        final Icons icons = IconUtilities.getIcons(iconName);
        return new NordedexAction(new GeneiousActionOptions("", tooltip, icons)) {
            public void actionDone(ActionEvent e) {
                // Shift turns the step into a jump to the last or first match, passed through as
                // isLastOrFirst.
                navigate(typeNameAllowNull, isNextRatherThanPrevious, isShiftPressed(e), trackToRestrictTo);
            }
        };
    }

    private static boolean isShiftPressed(ActionEvent e) {
        // Reads the legacy modifier bits carried on the ActionEvent.
        return (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
    }

    private EditableAnnotation createCursorAnnotation(boolean isNext) { // don't you dare make this public
        // A selected annotation is used directly as the reference point, so the search moves
        // relative to its full span.
        EditableAnnotation zeroLength = viewer.selectionModel.getSelectedAnnotation();
        if (zeroLength != null) {
            return zeroLength;
        }
        boolean cursorSomewhereOrIsSomethingSelected = viewer.selectionModel.hasCursorOrSelection();
        // No cursor and no selection: going next starts one residue before the first visible one
        // and going previous one after the last visible one; before default zoom calculation has
        // started, -1 and Integer.MAX_VALUE - 1 are used instead, so the search covers the whole
        // sequence. Otherwise the selected residue interval is used.
        Interval interval = !cursorSomewhereOrIsSomethingSelected ? isNext ? !viewer.hasStartedCalculatingDefaultZoomLevel ? new Interval(-1) :
                                                                          new Interval(viewer.getFirstVisibleResidue() - 1) :
                                                                    !viewer.hasStartedCalculatingDefaultZoomLevel ? new Interval(Integer.MAX_VALUE - 1) :
                                                                                  new Interval(viewer.getLastVisibleResidue() + 1) :
                                        viewer.selectionModel.getResidueInterval();
        SequenceAnnotation fakeSelection;
        try {
            // Clipping keeps the bounds slightly inside the int range before building the
            // SequenceAnnotationInterval.
            interval = interval.clipToRange(-Integer.MAX_VALUE + 2, Integer.MAX_VALUE - 3);
            fakeSelection = new SequenceAnnotation("fakeSelection", "fakeSelection", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(interval)});
        } catch(IllegalArgumentException e) {
            // Rethrows with the viewer state that chose the interval, to make a bad interval
            // diagnosable.
            throw new RuntimeException("Failed to create annotation for interval " + interval +
                    " cursorSomewhereOrIsSomethingSelected=" + cursorSomewhereOrIsSomethingSelected +
                    " isNext=" + isNext + " hasStartedCalculatingDefaultZoomLevel=" +
                    viewer.hasStartedCalculatingDefaultZoomLevel + " selection=" + viewer.selectionModel.getSelection(), e);
        }
        // The -1 indexes and null fields mark an annotation that belongs to no real sequence or
        // track; it only serves as a comparison point.
        return new EditableAnnotation(fakeSelection, -1, -1, -1, null, null);
    }

    private EditableAnnotation findAnnotation(String typeName, boolean isNextRatherThanPrevious, boolean isLastOrFirst,
                                              AtomicInteger counter, String trackNameOnly) {
        EditableAnnotation bestAnnotationSoFar = null;

        int begModelPos = Integer.MIN_VALUE;

        // When all sequences can be searched, or there is at most one, begModelPos stays at
        // Integer.MIN_VALUE, meaning no single-sequence restriction.
        if (viewer.canSearchAllSequences() || viewer.getSequenceCount() <= 1) {
            // search every sequence
        } else {
            if (viewer.selectionModel.hasCursorOrSelection()) {
                Interval vIRange = viewer.selectionModel.getSequenceInterval();
                // A selection covering zero or several sequences gives no result; exactly one
                // sequence becomes begModelPos.
                if (vIRange.getLength() == 0 || vIRange.getLength() > 1) {
                    return null;
                }
                begModelPos = vIRange.getMin();
            } else {
                return null; // Only allow moving when exactly one sequence is selected
            }
        }

        if (trackNameOnly == null) {
            // Without a reference sequence, sequence index -1 is searched as well before the
            // per-sequence loop.
            if(viewer.getReferenceSequenceIndex() == -1) {
                bestAnnotationSoFar = findAnnotationAtPosition(typeName, isNextRatherThanPrevious, isLastOrFirst,
                                                               counter, bestAnnotationSoFar, -1);
            }
            Interval sequenceRange = null;

            if(begModelPos != Integer.MIN_VALUE) {
                sequenceRange = new Interval(begModelPos);
            } else {
                sequenceRange = viewer.annotationModel.getSequenceRange();
            }
            
            // Example: 20000 sequences are cut down to just the focused sequence, or to
            // Interval(0,0) when nothing has focus.
            if (sequenceRange.getLength() > 10000) {
                    //if there are very many sequences only investigate a single one
                if (viewer.sequenceFocus.hasSequence()) {
                    sequenceRange = new Interval(viewer.sequenceFocus.getSequenceIndex());
                } else {
                    sequenceRange = new Interval(0,0);
                }
            }
            
            // Each sequence's result is folded into bestAnnotationSoFar, so the closest match
            // across all of them wins.
            for(int i = sequenceRange.getMin(); i <= sequenceRange.getMaxInclusive(); i++) {
                bestAnnotationSoFar = findAnnotationAtPosition(typeName, isNextRatherThanPrevious, isLastOrFirst,
                                                               counter, bestAnnotationSoFar, i);
            }
            assert bestAnnotationSoFar == null || !bestAnnotationSoFar.isInvalid();
        } else {
            // An unknown track name ends the search at once rather than scanning empty lists.
            if(!AnnotationEditUtils.hasTrack(trackNameOnly, viewer)) {
                return null;
            }
            // With one sequence selected only that sequence's tracks of this name are searched;
            // otherwise every track with the name.
            List<AnnotationTrack> tracks = begModelPos != Integer.MIN_VALUE ? AnnotationEditUtils.getTracks(trackNameOnly, viewer, begModelPos) :
                                                                               AnnotationEditUtils.getAllTracks(trackNameOnly, viewer);
            List<AnnotationTypeIndex> currentTrackAnnotationInfos = new NullIgnoringList<AnnotationTypeIndex>();
            for(AnnotationTrack track : tracks) {
                // No type means every type index on the track is a candidate, which is how
                // whole-track navigation works.
                if(typeName == null) {
                    currentTrackAnnotationInfos.addAll(track.getSummary().getAllTypeIndexes());
                } else {
                    currentTrackAnnotationInfos.add(track.getSummary().getTypeIndex(typeName));
                }
            }
            bestAnnotationSoFar = findBestInList(isNextRatherThanPrevious, isLastOrFirst, counter, bestAnnotationSoFar, currentTrackAnnotationInfos);
        }
        return bestAnnotationSoFar;
    }

    private EditableAnnotation findAnnotationAtPosition(String typeName, boolean forward, boolean absolute,
                                                        AtomicInteger counter,
                                                        EditableAnnotation bestAnnotationSoFar, int sequenceIndex) {
        List<AnnotationTypeIndex> currentAnnotationInfos = new NullIgnoringList<AnnotationTypeIndex>();
        // The sequence-level index for the type is always searched; track-level indexes only when
        // their track is visible.
        currentAnnotationInfos.add(viewer.annotationModel.getTypeIndex(sequenceIndex, typeName));
        AnnotationRowSet rowSet = viewer.annotationModel.getTrackSet(sequenceIndex);
        if (rowSet != null) {
            for(AnnotationTrack track : rowSet.getTracks()) {
                if(track.isVisible()) {
                    currentAnnotationInfos.add(track.getSummary().getTypeIndex(typeName));
                }
            }
        }
        bestAnnotationSoFar = findBestInList(forward, absolute, counter, bestAnnotationSoFar, currentAnnotationInfos);
        return bestAnnotationSoFar;
    }

    private EditableAnnotation findBestInList(boolean forward, boolean absolute, AtomicInteger counter, EditableAnnotation bestAnnotationSoFar, List<AnnotationTypeIndex> currentAnnotationInfos) {
        for(AnnotationTypeIndex currentAnnotationInfo : currentAnnotationInfos) {
            bestAnnotationSoFar = considerCandidate(forward, absolute, counter, bestAnnotationSoFar, currentAnnotationInfo);
        }
        return bestAnnotationSoFar;
    }

    private EditableAnnotation considerCandidate(boolean forward, boolean absolute, AtomicInteger counter,
                                                 EditableAnnotation bestAnnotationSoFar, AnnotationTypeIndex currentAnnotationInfo) {
        // Null entries, such as a track without this type, leave the current best unchanged.
        if(currentAnnotationInfo == null) {
            return bestAnnotationSoFar;
        }
        // The cursor annotation is rebuilt for each candidate index from the current selection.
        EditableAnnotation zeroLength = createCursorAnnotation(forward);
        EditableAnnotation nextOfSameTypeAnnotation;
        // The counter is handed to findNext, which is how countAnnotations gathers its total; null
        // for plain navigation.
        nextOfSameTypeAnnotation = currentAnnotationInfo.findNext(zeroLength, annotationOrder, forward, counter, absolute);
        if(nextOfSameTypeAnnotation == null) {
            // no matches of this type in this annotation group
        } else if(bestAnnotationSoFar == null) {
            bestAnnotationSoFar = nextOfSameTypeAnnotation;
        } else if(forward) {
            if(annotationOrder.compare(nextOfSameTypeAnnotation, bestAnnotationSoFar) < 0) {
                bestAnnotationSoFar = nextOfSameTypeAnnotation;
            }
        } else {
            if(annotationOrder.compare(nextOfSameTypeAnnotation, bestAnnotationSoFar) > 0) {
                bestAnnotationSoFar = nextOfSameTypeAnnotation;
            }
        }
        return bestAnnotationSoFar;
    }


    public void navigate(String typeName, boolean isNextRatherThanPrevious, final boolean isLastOrFirst, String trackNameOnly) {
        // Both null would give findAnnotation no filter, so nothing happens and the remembered
        // state is kept.
        if(typeName == null && trackNameOnly == null) {
            return;
        }
        // Remembered before searching, so the shortcut actions repeat this type and track even
        // when nothing was found.
        this.typeName = typeName;
        this.trackName = trackNameOnly;
        EditableAnnotation newAnnotation = findAnnotation(typeName, isNextRatherThanPrevious, isLastOrFirst, null, trackNameOnly);
        if(newAnnotation != null) {
            // Nothing changes when no match exists in the chosen direction.
            viewer.selectionModel.select(viewer.selectionModel.selectionFor(newAnnotation), true, true);
        }
    }

    public int countAnnotations(String typeName, boolean filteringOnHiddenTracks) {
        AtomicInteger count = new AtomicInteger(0);
        // Runs the search with no track restriction only to fill the counter; the returned
        // annotation is discarded.
        findAnnotation(typeName, filteringOnHiddenTracks, false, count, null);
        return count.get();
    }

    public boolean hasAnnotation(String typeName, boolean isNextRatherThanPrevious, String trackNameOnly) {
        // Same search as navigate but without touching the selection or the remembered type and
        // track.
        return findAnnotation(typeName, isNextRatherThanPrevious, false, null, trackNameOnly) != null;
    }

    public void clearTrackName() {
        // After this, the actions no longer apply the remembered track unless a selected
        // annotation supplies one.
        this.trackName = null;
    }
}

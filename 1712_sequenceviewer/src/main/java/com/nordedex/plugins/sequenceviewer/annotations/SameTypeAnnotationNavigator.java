/*
 * Finds and selects the nearest annotation before or after a start point that matches a type, a
 * named annotation track, or both, for the shortcut actions and for toolbar actions made by
 * createNavigationAction. The start is the selected annotation, an annotation built from the
 * selection or the visible edge, or a placeholder placed beyond every annotation.
 * findNearestAnnotation picks which sequence indexes to search, the collect and find methods
 * gather annotation indexes at each, and pickBestFromTrack keeps the best candidate by the
 * position comparator. navigateTo stores the type and track it used, so later shortcut presses
 * keep the same restriction.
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
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

/** Utilities for going to the next or previous annotation of the same type or track as the one
 *  currently selected.
 *  <p>
 *  The shortcut key for next is the menu shortcut key with T, and for previous the menu shortcut
 *  key with Shift-T.
 */
public class SameTypeAnnotationNavigator {
    private final SequenceViewerManager sequenceViewer;

    // orders by position, then by row, then by annotation index
    private final Comparator<SequenceAnnotationWrapper> comparator = new Comparator() {
        // Orders by minimum index, then maximum index, then sequence index. For the same sequence
        // with the layout option on, annotations from different sources are ordered by layout row,
        // or by row key when they do not share a layout; a final tie goes by annotation index.
        // Example: 5-9 sorts before 5-12, which sorts before 6-7.
        public int compareAnnotations(SequenceAnnotationWrapper o, SequenceAnnotationWrapper o1) {
            if (o == o1) {
                return 0;
            }
            int compare;
            if (o.getMinIndex() < o1.getMinIndex()) {
                return -1;
            }
            if (o.getMinIndex() > o1.getMinIndex()) {
                return 1;
            }
            if (o.getMaxIndex() < o1.getMaxIndex()) {
                return -1;
            }
            if (o.getMaxIndex() > o1.getMaxIndex()) {
                return 1;
            }
            compare = o.getSequenceIndex() - o1.getSequenceIndex();
            // The row comparison only replaces a zero sequence difference, and the option value is
            // cast to Boolean, so it must hold one.
            if (compare == 0 && (Boolean) sequenceViewer.controls.annotationOptions.layoutOption.getValue()) {
                if (o.getKey().getSource() != o1.getKey().getSource()) {
                    SequenceAnnotationLayout annotationLayout1 = sequenceViewer.annotations.getLayout(o);

                    SequenceAnnotationLayout annotationLayout2 = sequenceViewer.annotations.getLayout(o1);
                    if (annotationLayout1 != null && annotationLayout1 == annotationLayout2) {
                        compare = (annotationLayout1.getRowIndex(o.getDisplayIndex()) - annotationLayout1.getRowIndex(o1.getDisplayIndex()));
                    } else {
                        compare = sequenceViewer.annotations.getRowKey(o, true).compareRow(
                                sequenceViewer.annotations.getRowKey(o1, true));
                    }
                }
            }
            if (compare == 0) {
                compare = o.getAnnotationIndex() - o1.getAnnotationIndex();
            }
            return compare;
        }

        // The anonymous Comparator is raw, so this bridge casts both arguments; anything but a
        // wrapper throws ClassCastException.
        @Override
        public int compare(Object o1, Object o2) {
            return compareAnnotations((SequenceAnnotationWrapper) o1, (SequenceAnnotationWrapper) o2);
        }
    };

    /** Either null, or the type of annotation to be navigated to */
    private String restrictType = null;

    /**
     * Either null, or the name of an annotation track to be navigated in
     */
    private String restrictTrack = null;

    public SameTypeAnnotationNavigator(SequenceViewerManager sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * A selected annotation accepted by getSelectedAnnotation supplies its own type, so next and
     * previous follow the selection; otherwise the restriction from the last navigation is reused,
     * and it may be null.
     */
    private String getRestrictType() {
        SequenceAnnotationWrapper annotation = getSelectedAnnotation();
        if (annotation != null) {
            return annotation.getType();
        }
        return restrictType;
    }

    /**
     * Same rule as getRestrictType with the selection's track name, which is null for an
     * annotation outside any track.
     */
    private String getRestrictTrack() {
        SequenceAnnotationWrapper annotation = getSelectedAnnotation();
        if (annotation != null) {
            String trackName = getTrackName(annotation);
            return trackName;
        }
        return restrictTrack;
    }

    /**
     * Returns the selection only when it may set the restriction. When just a track is restricted
     * and the selection lies in it, null keeps the type null, so navigation covers the whole track
     * instead of narrowing to that annotation's type. With a type restriction the selection must
     * have that type and, if a track is restricted, be in that track.
     */
    private SequenceAnnotationWrapper getSelectedAnnotation() {
        SequenceAnnotationWrapper annotation = sequenceViewer.selectionManager.getSelectedAnnotation();
        if (annotation == null) {
            return null;
        }
        // return the annotation if it matches the restriction
        
        if (restrictType == null && restrictTrack != null && restrictTrack.equals(getTrackName(annotation))) {
            return null; // only a track filter is enabled and the annotation is in that track
        }
        if (restrictType == null) {
            return annotation; // no type filter enabled
        }
        if (annotation.getType().equals(restrictType)
        && (restrictTrack == null || restrictTrack.equals(getTrackName(annotation)))) {
            return annotation;
        }
        return null;        
    }

    /**
     * Looks the track up by the annotation's key; null when the key belongs to no track.
     */
    private String getTrackName(SequenceAnnotationWrapper annotation) {
        AnnotationPosition pos = annotation.getKey();
        SequenceViewerAnnotationTrack track = sequenceViewer.annotations.getTrack(pos);
        if (track != null) {
            return track.getAnnotationTrack().getName();
        } else {
            return null;
        }
    }

    /**
     * The menu mask with T; PREVIOUS_OPTIONS adds Shift. createNavigationAction reuses these
     * options to show the shortcut in its tooltip.
     */
    public static final GeneiousActionOptions NEXT_OPTIONS = new GeneiousActionOptions("Go to next annotation of same type")
        .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, GuiUtilities.MENU_MASK));

    /**
     * Keyboard navigation always passes false for doubleCheckMode, so it steps from the start
     * point instead of going to the far end.
     */
    public final GeneiousAction nextAction = new GeneiousAction(NEXT_OPTIONS) {
        @Override
        public void actionPerformed(ActionEvent e) {
            navigateTo(getRestrictType(), true, false, getRestrictTrack());
        }
    };

    public static final GeneiousActionOptions PREVIOUS_OPTIONS = new GeneiousActionOptions("Go to previous annotation of same type")
        .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK));

    public final GeneiousAction previousAction = new GeneiousAction(PREVIOUS_OPTIONS) {
        @Override
        public void actionPerformed(ActionEvent e) {
            navigateTo(getRestrictType(), false, false, getRestrictTrack());
        }
    };

    /**
     * Creates a navigation action which will go to the next or previous annotation of the given
     * type or track.
     * 
     * @param type a specific type of annotation to be navigated to, or null
     * @param isNextRatherThanPrevious -- navigate to NEXT not PREVIOUS
     * @param trackToRestrictTo the name of a specific annotation track to be navigated to, or null
     */
    public GeneiousAction createNavigationAction(AnnotationType type, boolean isNextRatherThanPrevious, final String trackToRestrictTo) {
        // At least a type or a track is required; with only a track the tooltip says "track" and a
        // null type name is passed on.
        if (type == null && trackToRestrictTo == null) {
            throw new IllegalArgumentException();
        }
        String typeName = type == null ? "track" : type.toString();
        String typeNameAllowNull = type == null ? null : type.name;

        String dir = isNextRatherThanPrevious ? "next" : "previous";
        String end = isNextRatherThanPrevious ? "last" : "first";
        GeneiousActionOptions options = isNextRatherThanPrevious ? NEXT_OPTIONS : PREVIOUS_OPTIONS;
        String tooltip = "Go to " + dir + " " + typeName + " annotation (" + GuiUtilities.getStringForKeyStroke(options.getShortcut()) + " to repeat)"
            + " (Shift-click to go to the " + end + " " + typeName + " annotation)";
        Icons icons = IconUtilities.getIcons(isNextRatherThanPrevious ? "nextAnnotation16.png" : "prevAnnotation16.png");
        // Shift-click is passed as doubleCheckMode, which reverses the sequence walk in a
        // multi-sequence view and is also handed to each index's findNearest; the tooltip calls
        // this going to the last or first annotation.
        return new NordedexAction(new GeneiousActionOptions("", tooltip, icons)) {
            public void actionDone(ActionEvent e) {
                navigateTo(typeNameAllowNull, isNextRatherThanPrevious, isShiftDown(e), trackToRestrictTo); 
            }
        };
    }

    private static boolean isShiftDown(ActionEvent e) {
        return (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }


    /**
     * Chooses where the search runs from: the placeholder while a multi-sequence walk has set one,
     * else the selected annotation, else an annotation built from an interval.
     */
    private SequenceAnnotationWrapper getSearchStartAnnotation(boolean isNextNotPrevious) {
        if (placeholderAnnotation != null) {
            return placeholderAnnotation;
        }
        SequenceAnnotationWrapper selectedAnnotation = sequenceViewer.selectionManager.getSelectedAnnotation();
        if (selectedAnnotation != null) {
            return selectedAnnotation;
        }
        boolean cursorSomewhereOrIsSomethingSelected = sequenceViewer.selectionManager.isCursorSomewhereOrSomethingSelected();
        Interval interval;
        // With no cursor or selection the start sits one row outside the visible range, before the
        // first visible Y going forward and after the last going backward, so visible annotations
        // are reachable; before initialization -1 and Integer.MAX_VALUE - 1 mark the ends.
        if (!cursorSomewhereOrIsSomethingSelected) {
            // nothing selected: start just outside the visible range
            if (isNextNotPrevious) {
                if (!sequenceViewer.initialized) {
                    interval = new Interval(-1);
                } else {
                    interval = new Interval(sequenceViewer.getFirstVisibleY() - 1);
                }
            } else {
                if (!sequenceViewer.initialized) {
                    interval = new Interval(Integer.MAX_VALUE - 1);
                } else {
                    interval = new Interval(sequenceViewer.getLastVisibleY() + 1);
                }
            }
        } else {
            interval = sequenceViewer.selectionManager.getSelectionInterval();
        }
        SequenceAnnotation startSelection;
        try {
            // Clipping keeps the interval three short of either int limit before it becomes an
            // annotation interval; if construction still throws IllegalArgumentException, the
            // rethrow adds the interval, selection and flags that led to it.
            interval = interval.clipToRange(Integer.MIN_VALUE + 3, Integer.MAX_VALUE - 3);
            startSelection = new SequenceAnnotation("fakeSelection", "fakeSelection",
                new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(interval)});
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Failed to create annotation for interval " + interval +
                " cursorSomewhereOrIsSomethingSelected=" + cursorSomewhereOrIsSomethingSelected +
                " isNext=" + isNextNotPrevious +
                " hasStartedCalculatingDefaultZoomLevel=" + sequenceViewer.initialized +
                " selection=" + sequenceViewer.selectionManager.getSelection(),
                e
            );
        }
        // Wrapped so the comparator and index lookups can treat the start point like an
        // annotation.
        return new SequenceAnnotationWrapper(startSelection, -1, -1, -1, null, null);
    }

    /**
     * Returns the nearest match or null; expectedResults, when given, reaches every index lookup,
     * and doubleCheckMode reverses the sequence walk in the multi-sequence case.
     */
    private SequenceAnnotationWrapper findNearestAnnotation(String type, boolean isNextNotPrevious, boolean doubleCheckMode, AtomicInteger expectedResults, String track) {
        SequenceAnnotationWrapper nearestYet = null;

        int filePos;

        // Only with several sequences outside an alignment is the search done one sequence index
        // at a time, stopping at the first index that yields a match.
        if (!sequenceViewer.isAlignment() && sequenceViewer.getSequenceCount() > 1) {
            // several sequences: search sequence by sequence, starting from the selection or the visible range
            if (!sequenceViewer.selectionManager.isCursorSomewhereOrSomethingSelected()) { // there is currently nothing selected
                if (isNextNotPrevious) {
                    filePos = sequenceViewer.initialized
                        ? sequenceViewer.getFirstVisibleX()
                        : 0;
                } else {
                    filePos = sequenceViewer.initialized
                        ? sequenceViewer.getLastVisibleX()
                        : sequenceViewer.getSequenceCount() - 1;
                }
            } else { // there is something selected
                // With a selection the walk starts at its first sequence going forward and its
                // last going backward.
                filePos = isNextNotPrevious
                    ? sequenceViewer.selectionManager.getSelectedSequenceInterval().getMin()
                    : sequenceViewer.selectionManager.getSelectedSequenceInterval().getMaxInclusive();
            }
            // Kept so the starting index is searched from the real start point while later indexes
            // use the placeholder.
            int sourceFilePos = filePos;

            Interval filePosInterval = sequenceViewer.annotations.getSequenceIndexRange();

            Interval usefulInterval;
            // Limits the walk to the part of the sequence index range on the chosen side of
            // filePos.
            if (isNextNotPrevious) {
                usefulInterval = filePosInterval.clipToRange(filePos, Integer.MAX_VALUE);
            } else {
                usefulInterval = filePosInterval.clipToRange(0, filePos + 1);
            }

            int increment = isNextNotPrevious ? 1 : -1;
            // doubleCheckMode walks that part from its far end back toward the start, so the first
            // hit is the one farthest away in the chosen direction.
            if (doubleCheckMode) {
                increment = -increment;
                filePos = isNextNotPrevious ? usefulInterval.getMaxInclusive() : usefulInterval.getMin();
            }
            while (nearestYet == null && usefulInterval.contains(filePos)) {
                // The starting sequence is searched from the selection or view edge; every other
                // one from the placeholder, set far enough out that the whole sequence lies ahead
                // of it.
                if (filePos == sourceFilePos) {
                    placeholderAnnotation = null;
                } else {
                    if (placeholderAnnotation == null) {
                        // a start placed beyond every real annotation, so the whole sequence is searched
                        int hackyPos = isNextNotPrevious ? - (Integer.MAX_VALUE - 9) :  Integer.MAX_VALUE - 10;
                        SequenceAnnotation startSelection = new SequenceAnnotation("fakeSelection2", "fakeSelection2",
                            new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(hackyPos, hackyPos + 1)});
                        placeholderAnnotation = new SequenceAnnotationWrapper(startSelection, -1, -1, -1, null, null);

                    }
                }
                // With a track, only tracks of that name in this row are searched; without one,
                // the sequence's own annotations and its visible tracks are.
                if (track != null) {
                    nearestYet = findAnnotationsAtPosition(type, isNextNotPrevious, doubleCheckMode, expectedResults, track, filePos);
                } else {
                    nearestYet = collectTrackAnnotationsAt(type, isNextNotPrevious, doubleCheckMode, expectedResults, nearestYet, filePos);
                }

                filePos += increment;
            }
            // The placeholder must not outlive the walk, since getSearchStartAnnotation returns it
            // before anything else.
            placeholderAnnotation = null;
            // No count is reported for this mode; countMatches returns 0 for it before searching.
            if (expectedResults != null) {
                expectedResults.set(0);
            }
            return nearestYet;
        } else {
            // alignment or single sequence - check everything
            if (track != null) {
                // Integer.MIN_VALUE asks findAnnotationsAtPosition for tracks of that name in
                // every row rather than one.
                return findAnnotationsAtPosition(type, isNextNotPrevious, doubleCheckMode, expectedResults, track, Integer.MIN_VALUE);
            }
            Interval filePosInterval = sequenceViewer.annotations.getSequenceIndexRange();

            // When the viewer reports -1 as its minimum sequence number, index -1 is searched too,
            // before the range loop.
            if (sequenceViewer.getMinimumSequenceNumber() == -1) {
                int nearAt = -1;
                nearestYet = collectTrackAnnotationsAt(type, isNextNotPrevious, doubleCheckMode, expectedResults, nearestYet, nearAt);
            }

            // A range over 10000 indexes is not scanned; only the reference sequence is, or index
            // 0 when there is none.
            if (filePosInterval.getLength() > 10000) {
                if (sequenceViewer.referenceSequence.isAvailable()) {
                    filePosInterval = new Interval(sequenceViewer.referenceSequence.getIndex());
                } else {
                    filePosInterval = new Interval(0, 0);
                }
            }

            // Each position's best is compared with the best so far, so the result is the best
            // over the whole range.
            for (int position = filePosInterval.getMin(); position <= filePosInterval.getMaxInclusive(); position++) {
                nearestYet = collectTrackAnnotationsAt(type, isNextNotPrevious, doubleCheckMode, expectedResults, nearestYet, position);
            }
        }
        assert nearestYet == null || !nearestYet.isDeleted();
        return nearestYet;
    }

    /**
     * Returns null at once for a hidden track. The tracks searched are those of that name in row
     * filePos, or in every row for Integer.MIN_VALUE; each adds all its indexes, or just the one
     * for the type.
     */
    private SequenceAnnotationWrapper findAnnotationsAtPosition(String type, boolean isNextNotPrevious, boolean doubleCheckMode, AtomicInteger expectedResults, String track, int filePos) {
        if (!AnnotationTrackMenus.isTrackVisible(track, sequenceViewer)) {
            return null;  // skip invisible tracks
        }
        List<SequenceViewerAnnotationTrack> candidates;
        if (filePos != Integer.MIN_VALUE) {
            candidates = AnnotationTrackMenus.findTracksInRow(track, sequenceViewer, filePos);
        } else {
            candidates = AnnotationTrackMenus.findTracksByName(track, sequenceViewer);
        }

        // A null from getForType is passed over by pickBestFromTrack in any case.
        List<AnnotationIndex> indexes = new NullIgnoringList();
        for (SequenceViewerAnnotationTrack candidate : candidates) {
            if (type == null) {
                indexes.addAll(candidate.getAnnotationIndexes().getAll());
            } else {
                indexes.add(candidate.getAnnotationIndexes().getForType(type));
            }
        }
        // Starts from null, so the result is the best within these tracks only.
        SequenceAnnotationWrapper nearestYet = pickBestAmong(isNextNotPrevious, doubleCheckMode, expectedResults, null, indexes);
        return nearestYet;
    }

    /**
     * Adds the type index for this sequence index and that of each visible track there, and
     * returns the better of their best and the nearestYet passed in.
     */
    private SequenceAnnotationWrapper collectTrackAnnotationsAt(String type, boolean isNextNotPrevious, boolean doubleCheckMode, AtomicInteger expectedResults, SequenceAnnotationWrapper nearestYet, int filePos) {
        List<AnnotationIndex> indexes = new NullIgnoringList();
        indexes.add(sequenceViewer.annotations.getTypeIndex(filePos, type));
        // annotation tracks
        AnnotationTrackList list = sequenceViewer.annotations.getTrackList(filePos);
        if (list != null) {
            for (SequenceViewerAnnotationTrack track : list.getTracks()) {
                if (track.isVisible()) {
                    indexes.add(track.getAnnotationIndexes().getForType(type));
                }
            }

        }
        nearestYet = pickBestAmong(isNextNotPrevious, doubleCheckMode, expectedResults, nearestYet, indexes);
        return nearestYet;
    }

    private SequenceAnnotationWrapper pickBestAmong(boolean isNextNotPrevious, boolean doubleCheckMode, AtomicInteger expectedResults, SequenceAnnotationWrapper nearestYet, List<AnnotationIndex> indexes) {
        for (AnnotationIndex index : indexes) {
            nearestYet = pickBestFromTrack(isNextNotPrevious, doubleCheckMode, expectedResults, nearestYet, index);
        }
        return nearestYet;
    }

    /**
     * Keeps whichever of the index's nearest and nearestYet comes first in the walk: the smaller
     * by the comparator going forward, the larger going backward. Example: going forward with
     * nearestYet at 50-60, a nearest at 30-40 replaces it.
     */
    private SequenceAnnotationWrapper pickBestFromTrack(boolean isNextNotPrevious, boolean doubleCheckMode, AtomicInteger expectedResults, SequenceAnnotationWrapper nearestYet, AnnotationIndex index) {
        if (index == null) {
            return nearestYet;
        }
        // The start is fetched again for each index, so a placeholder set by the sequence walk is
        // used whenever present.
        SequenceAnnotationWrapper nearest = index.findNearest(getSearchStartAnnotation(isNextNotPrevious), comparator, isNextNotPrevious, expectedResults, doubleCheckMode);
        if (nearest == null) {
            return nearestYet;
        }
        if (nearestYet == null) {
            nearestYet = nearest;
        } else {
            if (isNextNotPrevious) {
                // select the lowest annotation
                if (comparator.compare(nearest, nearestYet) < 0) {
                    nearestYet = nearest;
                }
            } else {
                // select the highest annotation
                if (comparator.compare(nearest, nearestYet) > 0) {
                    nearestYet = nearest;
                }
            }
        }
        return nearestYet;
    }

    /**
     * Stores the restriction before searching, so the next shortcut press reuses it even when
     * nothing is found; a found annotation is selected, otherwise the selection stays as it was.
     */
    private void navigateTo(String type, boolean isNextNotPrevious, boolean doubleCheckMode, final String track) {
        if (type == null && track == null) {
            return; // can't do anything
        }
        restrictType = type;
        restrictTrack = track;
        SequenceAnnotationWrapper nearestYet = findNearestAnnotation(type, isNextNotPrevious, doubleCheckMode, null, track);
        if (nearestYet != null) {
            sequenceViewer.selectionManager.select(sequenceViewer.selectionManager.selectionFor(nearestYet), true, true);
        }
    }

    private SequenceAnnotationWrapper placeholderAnnotation = null;

    /**
     * Returns 0 without searching for several sequences outside an alignment; otherwise the count
     * comes from the AtomicInteger each index lookup receives.
     */
    public int countMatches(String type, boolean isNextNotPrevious) {
        if (!sequenceViewer.isAlignment() && sequenceViewer.getSequenceCount() > 1) {
            return 0;
        }
        AtomicInteger count = new AtomicInteger(0);
        findNearestAnnotation(type, isNextNotPrevious, false, count, null);
        return count.get();
    }

    /**
     * Runs a full search without changing the selection or the stored restriction.
     */
    public boolean isMatchAvailable(String type, boolean isNextNotPrevious, String track) {
        return findNearestAnnotation(type, isNextNotPrevious, false, null, track) != null;
    }

    /**
     * Only the track restriction is dropped; the type restriction stays.
     */
    public void clearRestrictTrack() {
        restrictTrack = null;
    }
}

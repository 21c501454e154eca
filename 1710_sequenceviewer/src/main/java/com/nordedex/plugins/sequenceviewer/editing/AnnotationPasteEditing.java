/*
 * Pastes sequence text, optionally with annotations and tracks, into every region of the viewer's
 * current selection. One or more paste items are applied in list order. For each item the regions
 * are copied, text is inserted region by region, the other regions are shifted by the inserted
 * length, and the selection becomes collapsed cursors just past the pasted text. A one-character
 * paste into one-residue regions overwrites bases through replaceBases instead of inserting.
 * pasteAnnotations gathers new tracks in annotationPaster and hands clashing ones to
 * trackConflictNotice, and both are applied once after all items.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackRegistry;
import com.nordedex.plugins.sequenceviewer.annotations.messages.ConflictMessage;
import com.nordedex.plugins.sequenceviewer.selection.CursorMover;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Holds either one paste item or the joined items of two actions; combined actions must agree on
 * pushLeftInAlignment.
 */
public class AnnotationPasteEditing extends EditingAction {

    /**
     * Collects the tracks that pasteAnnotations registers with addTrack; apply flushes them only
     * after every paste item has been inserted.
     */
    private AnnotationTrackRegistry annotationPaster = new AnnotationTrackRegistry();
    /**
     * Gets per-line show calls from pasteAnnotations for annotations that cannot go onto a new
     * track, then one final show call with the batch flag at the end of apply.
     */
    private ConflictMessage trackConflictNotice = new ConflictMessage("Can't paste tracks", "Annotations could not be added to tracks" +
            " since one or more sequences don't support tracks");
    /**
     * When true, apply throws IllegalStateException unless hasSingleRegionSelection holds; the
     * flag is also passed into every SequencePosition insert.
     */
    final boolean pushLeftInAlignment;
    /**
     * A singleton list from the single-item constructor or an ArrayList from the combining
     * constructor; apply walks it in order.
     */
    final List<PasteItem> pasteItems;

    /**
     * True only when the cursor reports a selection, is not empty and holds exactly one region;
     * two regions give false.
     */
    public static boolean hasSingleRegionSelection(SequenceViewerManager viewer) {
        CursorMover cursorMover = viewer.cursorMover;
        return cursorMover.hasSelection() && !cursorMover.isEmpty() && cursorMover.getRegions().size() == 1;
    }

    /**
     * One unit of a paste: the raw text, annotations and tracks placed relative to it, and a
     * keepOrder flag that is forwarded into each insert.
     */
    private static class PasteItem {

        private final String sequenceText;
        private final List<SequenceAnnotation> annotations;
        private final List<SequenceTrack> tracks;
        private final boolean keepOrder;

        PasteItem(String sequenceText, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean keepOrder) {
            this.sequenceText = sequenceText;
            this.annotations = annotations;
            this.tracks = tracks;
            this.keepOrder = keepOrder;
        }

        @Override
        public String toString() {
            // Plain text is returned when there is nothing attached; otherwise the text is cut to
            // 100 characters and the counts are appended, e.g. "ACGT, 2 annotations, 0 tracks".
            if (annotations.size() == 0 && tracks.size() == 0) {
                return sequenceText;
            }
            return StringUtilities.trimToLength(sequenceText, 100, true) + ", " + annotations.size() + " annotations, " + tracks.size() + " tracks";
        }
    }

    /**
     * Plain-text paste with no annotations or tracks, keepOrder true and pushLeftInAlignment
     * false.
     */
    public AnnotationPasteEditing(String sequenceText) {
        this(sequenceText, Collections.<SequenceAnnotation> emptyList(), Collections.<SequenceTrack> emptyList(), true, false);
    }

    public AnnotationPasteEditing(String sequenceText, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean keepOrder, boolean pushLeftInAlignment) {
        this.pasteItems = Collections.singletonList(new PasteItem(sequenceText, annotations, tracks, keepOrder));
        this.pushLeftInAlignment = pushLeftInAlignment;
    }

    /**
     * Puts the first action's items ahead of the second's in a new list, so the item lists of both
     * inputs are left unchanged.
     */
    public AnnotationPasteEditing(AnnotationPasteEditing first, AnnotationPasteEditing second) {
        if (first.pushLeftInAlignment != second.pushLeftInAlignment) {
            throw new IllegalArgumentException("Can't combine with different pushLeftInAlignment");
        }
        this.pasteItems = new ArrayList<PasteItem>();
        pasteItems.addAll(first.pasteItems);
        pasteItems.addAll(second.pasteItems);
        this.pushLeftInAlignment = first.pushLeftInAlignment;
    }

    @Override
    public String toString() {
        return StringUtilities.join(", ", pasteItems);
    }

    @Override
    public EditingAction apply(SequenceViewerManager viewer, boolean updateState, boolean batch) {

        if (pushLeftInAlignment && !hasSingleRegionSelection(viewer)) {
            throw new IllegalStateException();
        }

        SequenceViewerEditing edit = viewer.editing;

        CursorMover selectionModel = viewer.cursorMover;
        // Stays true unless the deletion step runs; when false, the insertion point is never used
        // as muckColumn.
        boolean pushGapsRight = true;
        // When the paste is not a single-base replacement and selectionModel.isEmpty() holds, the
        // selection is deleted first, and isSimpleDeletion is read before that deletion runs. If
        // no regions remain afterwards, there is nowhere to paste, so the method returns.
        if (!matchesSingleBaseSelection(selectionModel, pasteItems.get(0)) && selectionModel.isEmpty()) {
            pushGapsRight = DeleteSelection.isSimpleDeletion(viewer, false);
            DeleteSelection deleteSelection = new DeleteSelection(false, false);
            edit.apply(deleteSelection, false, true, batch);
            if (selectionModel.getRegions().isEmpty()) {
                return null;
            }
        }

        // Read before any edit so that setBounds at the end can compare the old and new maximum
        // and end.
        int selectionMax = getSelectionMax(viewer);
        int selectionEnd = getSelectionEnd(viewer);
        // Starts from the viewer's value and only grows as column heights are scanned; shiftRegion
        // receives the running maximum.
        int maxLines = viewer.maxLines;
        for (int pasteItemIndex = 0; pasteItemIndex < pasteItems.size(); pasteItemIndex++) {
            PasteItem pasteItem = pasteItems.get(pasteItemIndex);

            SequenceCharSequence toInsert = SequenceCharSequence.valueOf(pasteItem.sequenceText);
            // Works on a copy so that the in-place shifts below do not touch the cursor's list
            // until setRegions.
            List<SelectedRegion> oldSelections = edit.copyRegions(selectionModel.getRegions());
            List<SelectedRegion> newSelections = new ArrayList<SelectedRegion>();
            // Only the first item can take the replacement path, and it is checked against the
            // selection as it stands now.
            boolean isSingleBaseSelection = pasteItemIndex == 0 && matchesSingleBaseSelection(selectionModel, pasteItems.get(0));
            for (int i = 0; i < oldSelections.size(); i++) {
                SelectedRegion sel = oldSelections.get(i);

                SelectedRegion original = sel.getOriginalRegion();
                boolean keepExistingBases = false;
                // Integer.MIN_VALUE means no column is exempt, since no real column index equals
                // it.
                int muckColumn = Integer.MIN_VALUE;
                // Existing bases are kept when the region came from a leading sentinel, or when
                // the whole sequence is selected and this region spans its full length; only then,
                // if set and pushGapsRight holds, does the insertion point become muckColumn.
                if ((original != null && original.isLeadingSentinel())
                     || viewer.isWholeSequenceSelected() && sel.getSequenceInterval().getLength() == viewer.getSequenceLength())
                {
                    keepExistingBases = true;
                    if (viewer.insertionPoint.isSet() && pushGapsRight) {
                        muckColumn = viewer.insertionPoint.getPosition();
                    }
                }

                // The residue row for the insert; after every insert it is lowered by the shift
                // that insert returns.
                int line = sel.getResidueInterval().getMin();
                Interval sequence = sel.getSequenceInterval();
                if (isSingleBaseSelection) {
                    // Only the first character of the text is used.
                    replaceBases(viewer, line, toInsert.charAt(0), sequence, muckColumn, keepExistingBases);
                } else {
                    assert !selectionModel.isEmpty();
                    if (keepExistingBases) {
                        // Splits the interval into runs of columns whose state is True at this
                        // line or the line above (or that equal muckColumn) and runs where it is
                        // not. When the kind flips, the run before it gets an insert of gaps or of
                        // text. For example, with states F F T T F over columns 0 to 4, columns 0
                        // to 1 get text, columns 2 to 3 get gaps and column 4 is left for the
                        // final insert.
                        SequenceCharSequence gaps = SequenceCharSequence.withOnlyGaps(toInsert.length());
                        int lastMax = sequence.getMin();
                        boolean lastIsGaps = false;
                        for (int col = sequence.getMin(); col <= sequence.getMaxInclusive(); col++) {
                            boolean isGap = viewer.alignment.getState(col, line, (SimpleListener) null) == MaybeBoolean.True;
                            boolean justSelection = viewer.alignment.getState(col, line - 1, (SimpleListener) null) == MaybeBoolean.True;
                            boolean isOldGapPastInsert = isGap || justSelection;
                            if (col == muckColumn) {
                                isOldGapPastInsert = true;
                            }

                            if (lastIsGaps != isOldGapPastInsert) {
                                int shift = edit.insert(new SequencePosition(lastMax, col - 1, line, lastIsGaps ? gaps : toInsert, pasteItem.keepOrder, pushLeftInAlignment, false));
                                line -= shift;
                                lastMax = col;
                                lastIsGaps = isOldGapPastInsert;
                            }
                        }
                        // Only this final run can carry annotations and tracks; text runs inserted
                        // inside the loop get none.
                        if (lastIsGaps) {
                            int shift = edit.insert(new SequencePosition(lastMax, sequence.getMaxInclusive(), line, gaps, pasteItem.keepOrder, pushLeftInAlignment, false));
                            line -= shift;
                        } else {
                            int shift = pasteAnnotations(viewer, updateState, edit, pasteItem, new SequencePosition(lastMax, sequence.getMaxInclusive(), line, toInsert, pasteItem.keepOrder, pushLeftInAlignment, false));
                            line -= shift;
                        }
                    } else {
                        // With no bases kept, the whole interval gets the text and its annotations
                        // in one insert.
                        int shift = pasteAnnotations(viewer, updateState, edit, pasteItem, new SequencePosition(sequence.getMin(), sequence.getMaxInclusive(), line, toInsert, pasteItem.keepOrder, pushLeftInAlignment, false));
                        line -= shift;
                    }
                    // Raises maxLines to the tallest column in the edited interval before the
                    // regions are shifted.
                    for (int col = sequence.getMin(); col < sequence.getMaxExclusive(); col++) {
                        int maybeMax = viewer.alignment.getHeight(col);
                        if (maybeMax > maxLines) {
                            maxLines = maybeMax;
                        }
                    }
                    // Regions not yet processed and regions already rebuilt are both shifted by
                    // the inserted length at this line, so every region stays consistent with the
                    // edited alignment.
                    for (int j = i + 1; j < oldSelections.size(); j++) {
                        oldSelections.set(j, SequenceViewerEditing.shiftRegion(oldSelections.get(j), sequence, line, toInsert.length(), maxLines));
                    }
                    for (int j = 0; j < newSelections.size(); j++) {
                        newSelections.set(j, SequenceViewerEditing.shiftRegion(newSelections.get(j), sequence, line, toInsert.length(), maxLines));
                    }

                    // Only for a visible range: records a SequencePosition with -1 columns in
                    // annotationStore, then calls select(-1, -1).
                    if (viewer.isVisibleRange(sequence.getMin(), sequence.getMaxInclusive())) {
                        viewer.annotationStore.add(new SequencePosition(-1, -1, line, toInsert, pasteItem.keepOrder, false, true));
                        viewer.selectionModel.select(-1, -1);
                    }
                }
                if (original != null && original.isLeadingSentinel()) {
                    newSelections.add(new SelectedRegion(new Interval(-1), new Interval(line + toInsert.length(), line + toInsert.length())));
                } else {
                    newSelections.add(new SelectedRegion(sequence, new Interval(line + toInsert.length(), line + toInsert.length())));
                }
            }
            // Drops duplicate regions while keeping first-seen order, based on SelectedRegion
            // equality.
            newSelections = new ArrayList<SelectedRegion>(new LinkedHashSet<SelectedRegion>(newSelections));
            viewer.alignment.refresh();
            selectionModel.setRegions(newSelections);
        }

        // Tracks gathered for all items are applied together here, after the final setRegions.
        annotationPaster.apply(viewer);
        trackConflictNotice.show(viewer, batch);

        // In batch mode the state update and the cursor bounds update are skipped.
        if (!batch) {
            viewer.updateState();
            viewer.cursorMover.setBounds(selectionMax, getSelectionMax(viewer), selectionEnd, getSelectionEnd(viewer));
        }

        return null;
    }

    /**
     * Inserts first, then for each line from trackIndex through lineIndex inclusive, passes the
     * offset annotations to the notice, adds each track under a name the line does not already
     * have, and routes tracks with a clashing name to the notice. Returns the shift from the
     * insert.
     */
    private int pasteAnnotations(SequenceViewerManager viewer, boolean updateState, SequenceViewerEditing edit, PasteItem pasteItem, SequencePosition toInsert) {
        int shift = edit.insert(toInsert);
        for (int i = toInsert.trackIndex; i < toInsert.lineIndex + 1; i++) {
            if (!pasteItem.annotations.isEmpty()) {
                trackConflictNotice.show(viewer, i, null, offsetAnnotations(pasteItem.annotations, toInsert.offset), false);
            }
            for (SequenceTrack sqt : pasteItem.tracks) {
                // Each pasted track's annotations are moved by the same offset as the loose
                // annotations.
                List<SequenceAnnotation> annotations = offsetAnnotations(sqt.getSequenceAnnotations(ProgressListener.EMPTY), toInsert.offset);
                if (viewer.annotationStore.getLine(i).getTrack(sqt.getName()) != null) {
                    trackConflictNotice.show(viewer, i, sqt.getName(), annotations, false);
                } else {
                    // setAnnotations and addTrack act on the object from
                    // createCopyWithoutAnnotations, not on sqt itself.
                    SequenceTrack cleanTrack = sqt.createCopyWithoutAnnotations();
                    cleanTrack.setAnnotations(annotations);
                    annotationPaster.addTrack(viewer, i, cleanTrack, updateState);
                }
            }
        }
        return shift;
    }

    /**
     * Lists.transform returns a lazy view, so each read builds a new SequenceAnnotation and later
     * changes to the source list show through.
     */
    private List<SequenceAnnotation> offsetAnnotations(List<SequenceAnnotation> annotations, final int offset) {
        return Lists.transform(annotations, new Function<SequenceAnnotation, SequenceAnnotation>() {
            public SequenceAnnotation offsetAnnotation(SequenceAnnotation sequenceAnnotation) {
                return new SequenceAnnotation(sequenceAnnotation, offset);
            }

            @Override
            public SequenceAnnotation apply(SequenceAnnotation sequenceAnnotation) {
                return offsetAnnotation(sequenceAnnotation);
            }
        });
    }

    /**
     * Overwrites one row with the uppercased character across the interval. Columns are skipped
     * when they equal muckColumn, are too short for the row, would not change, or (when keeping
     * bases) have state True. Replacing one base with another uses replaceBase; any change to or
     * from a gap selects that cell and applies a position edit.
     */
    static void replaceBases(SequenceViewerManager viewer, int line, char c, Interval sequence, int muckColumn, boolean keepExistingBases) {

        SequenceViewerEditing edit = viewer.editing;
        
        // The comparison and the write both use the uppercase form, so pasting 'a' over 'A' counts
        // as unchanged unless the quality check says otherwise.
        char uppera = Character.toUpperCase(c);
        SequenceCharSequence toInsert = SequenceCharSequence.valueOf("" + uppera);

        for (int col = sequence.getMin(); col <= sequence.getMaxInclusive(); col++) {
            if (col == muckColumn) {
                continue;
            }
            // Columns whose height does not reach this row have no cell to overwrite.
            if (line >= viewer.alignment.getHeight(col)) {
                continue;
            }

            char previous = viewer.alignment.getBase(col, line);
            boolean isChanged = previous != uppera;
            // A gap is never re-checked through quality, so '-' over '-' is always skipped.
            if (!isChanged && uppera != '-') {
                // Same base, but a quality other than 63 still counts as a change
                NucleotideGraph graph = viewer.graphs.getGraph(col);
                isChanged = graph != null && graph.hasSequenceQualities() && graph.getSequenceQuality(line) != 63;
            }

            if (!isChanged) {
                continue;
            }

            if (keepExistingBases) {
                if (viewer.alignment.getState(col, line, (SimpleListener) null) == MaybeBoolean.True) {
                    continue;
                }
            }
            
            // The direct replacement is used only when neither the old nor the new character is a
            // gap.
            if (previous != '-' && uppera != '-') {
                edit.replaceBase(col, line, uppera);
            } else {
                edit.selectRange(col, col, line, line, false, true);
                edit.apply(new SequencePosition(col, col, line, toInsert, true, false, true, true), false);
            }
        }
    }


    /**
     * Inclusive maximum of the cursor's sequence range.
     */
    private int getSelectionMax(SequenceViewerManager viewer) {
        return viewer.cursorMover.getSequenceRange().getMaxInclusive();
    }

    /**
     * Exclusive maximum of the cursor's residue range.
     */
    private int getSelectionEnd(SequenceViewerManager viewer) {
        return viewer.cursorMover.getResidueRange().getMaxExclusive();
    }

    /**
     * True only for a one-character item with no annotations or tracks, at least one region, and
     * every region exactly one residue long. For example, "A" with two one-residue regions gives
     * true, while "AC" or a two-residue region gives false.
     */
    private boolean matchesSingleBaseSelection(CursorMover cursorMover, PasteItem pasteItem) {
        List<SelectedRegion> newSelections = cursorMover.getRegions();
        boolean isSingleBase = pasteItem.sequenceText.length() == 1 && pasteItem.annotations.isEmpty() && pasteItem.tracks.isEmpty()
               && newSelections.size() >= 1;
        if (isSingleBase) {
            for (SelectedRegion selection : newSelections) {
                if (selection.getResidueInterval().getLength() != 1) {
                    return false;
                }
            }
        }
        return isSingleBase;
    }
}

/*
 * Inserts one or more pieces of text, each optionally carrying annotations and tracks, into every
 * selected region of the sequence view. Two actions can be merged into one that replays their
 * insertions in order. apply2 picks between the typing path, which overwrites one residue per
 * selected column through insertCharacter, and the paste or gap path, which inserts through the
 * editing layer, attaches annotations and tracks, and shifts the remaining regions and the rebuilt
 * selection by the inserted length. Annotations that go to the warning message and track copies
 * that go to the clipboard are both finished once, after all insertions.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationClipboard;
import com.nordedex.plugins.sequenceviewer.annotations.images.WarningMessage;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionState;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class InsertTextAction extends EditAction
{
    /**
     * Receives a copy of each pasted track whose name is new on its row; finish is called once at
     * the end of apply2.
     */
    private AnnotationClipboard clipboard = new AnnotationClipboard();

    /**
     * Receives annotations that carry no track, and the annotations of tracks whose name already
     * exists on the row; it is shown once at the end of apply2.
     */
    private WarningMessage warning = new WarningMessage("Can't paste tracks", "Annotations could not be added to tracks since one or more sequences don't support tracks");

    /**
     * True only for exactly one region that is not a caret; apply2 checks this whenever
     * pushLeftInAlignment is set.
     */
    public static boolean hasSingleSelection(SequenceViewerManager context)
    {
        return context.selection.hasSelection() && !context.selection.isCaret() && context.selection.getRegions().size() == 1;
    }
    /**
     * One unit of insertion: the text, the annotations and tracks to place with it, and the
     * dragEnabled flag that is passed into every EditPosition built for it.
     */
    private static class Insertion
    {
        private final String text;
        private final List<SequenceAnnotation> annotations;
        private final List<SequenceTrack> tracks;
        private final boolean dragEnabled;

        Insertion(String text, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean dragEnabled)
        {
            this.text = text;
            this.annotations = annotations;
            this.tracks = tracks;
            this.dragEnabled = dragEnabled;
        }

        @Override
        public String toString()
        {
            // Plain text prints as itself; otherwise the text is shortened by trimToLength with a
            // limit of 100 and the counts follow, e.g. "ACGT, 2 annotations, 0 tracks".
            if(annotations.size() == 0 && tracks.size() == 0)
            {
                return text;
            }

            return StringUtilities.trimToLength(text, 100, true) + ", " + annotations.size() + " annotations, " + tracks.size() + " tracks";
        }
    }
    final boolean pushLeftInAlignment;//Normally false. If true requires a single non-caret selection
    /**
     * Applied in list order; holds a single element unless the merging constructor built it.
     */
    final List<Insertion> insertions;

    public InsertTextAction(String insertionText)
    {
        // Plain text: no annotations or tracks, dragging enabled, no push-left.
        this(insertionText, Collections.<SequenceAnnotation>emptyList(), Collections.<SequenceTrack>emptyList(), true, false);
    }

    public InsertTextAction(String insertionText, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean dragEnabled, boolean pushLeftInAlignment)
    {
        // Stored as an immutable singleton list; the merging constructor builds its own ArrayList
        // instead of adding to this one.
        this.insertions = Collections.singletonList(new Insertion(insertionText, annotations, tracks, dragEnabled));
        this.pushLeftInAlignment = pushLeftInAlignment;
    }

    /**
     * Merges two actions into one whose insertions are left's followed by right's. Because a
     * single pushLeftInAlignment flag covers the whole merged list, differing flags throw
     * IllegalArgumentException.
     */
    public InsertTextAction(InsertTextAction left, InsertTextAction right)
    {
        if(left.pushLeftInAlignment != right.pushLeftInAlignment)
        {
            throw new IllegalArgumentException("Can't combine with different pushLeftInAlignment");
        }
        this.insertions = new ArrayList<Insertion>();
        insertions.addAll(left.insertions);
        insertions.addAll(right.insertions);
        this.pushLeftInAlignment = left.pushLeftInAlignment;
    }

    @Override
    public String toString()
    {
        return "InsertText: " + StringUtilities.join(", ", insertions);
    }

    @Override
    public EditAction apply2(SequenceViewerManager context, boolean undo, boolean autoDone)
    {
        // Checked before this method changes anything, so a failing call leaves the document and
        // selection as they were.
        if(pushLeftInAlignment && !hasSingleSelection(context)) {
            throw new IllegalStateException();
        }

        SequenceViewerEditing editing = context.editing;
        SelectionState selection = context.selection;

        // Stays true unless the delete step below runs; later it decides whether gapSettings may
        // choose a column to treat as singleGap.
        boolean deleteWhenEmpty = true;
        // Only the first insertion is tested here. When the delete step runs and leaves no
        // regions, the method returns without inserting anything.
        if(!isSingleCharacterInsert(selection, insertions.get(0)) && selection.isCaret())
        {
            // Read before DeleteSelection is applied, so it reflects the selection as it was
            // before the delete.
            deleteWhenEmpty = DeleteSelection.isNothingToDelete(context, false);
            editing.apply(new DeleteSelection(false, false), false, true, autoDone);
            if(context.selection.getRegions().isEmpty())
            {
                return null;
            }
        }

        // Both values are captured before any insertion so that setBounds at the end can compare
        // the old and new end and limit.
        int selectionEnd = getSelectionEnd(context);
        int selectionLimit = getSelectionLimit(context);

        // Starts at context.lastColumn and only grows, tracking the largest residue count seen in
        // any edited column; shiftRegion uses it when moving the remaining regions.
        int maxResidueCount = context.lastColumn;

        for(int i = 0; i < insertions.size(); i++)
        {
            Insertion ins = insertions.get(i);
            String insertionString = ins.text;
            SequenceCharSequence insertionSequence = SequenceCharSequence.valueOf(insertionString);

            // Regions are reread from the live selection for each insertion because the previous
            // insertion replaced the selection with carets after its text; e.g. "AC" inserted at
            // row 10 leaves a caret at 12, where the next insertion begins.
            List<SelectedRegion> regions = editing.getRegionsFor(selection.getRegions());
            List<SelectedRegion> updatedSelection = new ArrayList<SelectedRegion>();

            // Only the first insertion can take the typing path; any merged insertions after it
            // always go through the paste path.
            boolean normalTextViaTyping = i == 0 && isSingleCharacterInsert(selection, insertions.get(0));

            for(int regionIndex = 0; regionIndex < regions.size(); regionIndex++)
            {
                SelectedRegion region = regions.get(regionIndex);

                SelectedRegion origin = region.getOriginal();

                boolean isGapInsert = false;
                int singleGap = Integer.MIN_VALUE;
                // A region counts as a gap insert when its original region reports
                // isSingleSequenceBeforeOrigin, or when whole-column mode is on and the region's
                // getSequences length equals getSequenceLength.
                if((origin != null && origin.isSingleSequenceBeforeOrigin()) || (context.isWholeColumn() && region.getSequences().getLength() == context.getSequenceLength()))
                {
                    isGapInsert = true;

                    // singleGap stays Integer.MIN_VALUE, which matches no column, unless gap
                    // settings are set and deleteWhenEmpty held; the chosen column is then skipped
                    // while typing and forced into a flagged run while pasting.
                    if(context.gapSettings.isSet() && deleteWhenEmpty)
                    {
                        singleGap = context.gapSettings.getValue();
                    }
                }

                // row is lowered by each insert's return value, and the final row plus the
                // insertion length places the caret left by this region.
                int row = region.getResidues().getMin();

                Interval columns = region.getSequences();


                //Insert a character at a time where possible
                if(normalTextViaTyping)
                {
                    insertCharacter(context, row, insertionSequence.charAt(0), columns, singleGap, isGapInsert);
                }
                else //Paste or Insert Whole Gap
                {
                    assert !selection.isCaret();
                    int offset;
                    //Let's insert some gaps
                    if(isGapInsert)
                    {
                        //Need to split into chunks of non-editable and editable
                        SequenceCharSequence gaps = SequenceCharSequence.withOnlyGaps(insertionSequence.length());

                        // Columns are walked left to right and grouped into runs that share one
                        // flag. A column is flagged when isEditable returns True at its row or at
                        // the row above, or when it is singleGap.
                        int chunkStart = columns.getMin();
                        boolean isChunkNonEditable = false;

                        for(int column = columns.getMin(); column <= columns.getMaxInclusive(); column++)
                        {
                            boolean isThisNonEditable = context.residues.isEditable(column, row, (SimpleListener) null) == MaybeBoolean.True;
                            boolean isPreviousNonEditable = context.residues.isEditable(column, row - 1, (SimpleListener) null) == MaybeBoolean.True;

                            boolean isNonEditable = isThisNonEditable || isPreviousNonEditable;

                            if(column == singleGap)
                            {
                                isNonEditable = true;
                            }

                            // When the flag flips, the run from chunkStart to column - 1 is
                            // inserted: flagged runs get gap characters of the insertion's length,
                            // unflagged runs get the insertion text. The next run then starts at
                            // the current column.
                            if(isChunkNonEditable != isNonEditable)
                            {
                                int inserted = editing.insert(new EditPosition(chunkStart, column - 1, row, isChunkNonEditable ? gaps : insertionSequence, ins.dragEnabled, pushLeftInAlignment, false));
                                row -= inserted;

                                if(isNonEditable)
                                {
                                    isChunkNonEditable = true;
                                }
                                else
                                {
                                    isChunkNonEditable = false;
                                }

                                chunkStart = column;
                            }
                        }

                        // The last run is flushed after the loop. Annotations and tracks are
                        // attached only when that last run is unflagged, through
                        // insertAnnotations.
                        if(isChunkNonEditable)
                        {
                            int inserted = editing.insert(new EditPosition(chunkStart, columns.getMaxInclusive(), row, gaps, ins.dragEnabled, pushLeftInAlignment, false));
                            row -= inserted;
                        }
                        else
                        {
                            row -= insertAnnotations(context, autoDone, editing, ins, new EditPosition(chunkStart, columns.getMaxInclusive(), row, insertionSequence, ins.dragEnabled, pushLeftInAlignment, false));

                        }

                    }
                    else//Paste
                    {
                        // Paste: the whole region is inserted as one EditPosition, and its
                        // annotations are offset by that position's startPosition.
                        offset = insertAnnotations(context, autoDone, editing, ins, new EditPosition(columns.getMin(), columns.getMaxInclusive(), row, insertionSequence, ins.dragEnabled, pushLeftInAlignment, false));

                        row -= offset;
                    }


                    //Track the largest residue count for shifting the remaining regions
                    for(int i1 = columns.getMin(); i1 < columns.getMaxExclusive(); i1++)
                    {
                        // Every column of the region is read after the insert; e.g. counts of 120
                        // and 125 against a starting value of 100 raise maxResidueCount to 125,
                        // and that value carries over to later regions.
                        int resCount = context.residues.getResidueCount(i1);
                        if(resCount > maxResidueCount)
                        {
                            maxResidueCount = resCount;
                        }
                    }

                    // Regions not yet processed are moved by shiftRegion, using this region's
                    // columns, row, insertion length and maxResidueCount, so they still line up
                    // after this insert.
                    for(int i1 = regionIndex + 1; i1 < regions.size(); i1++)
                    {
                        regions.set(i1, SequenceViewerEditing.shiftRegion(regions.get(i1), columns, row, insertionSequence.length(), maxResidueCount));
                    }

                    // Carets already built for earlier regions are shifted the same way, because
                    // this insert can move them as well.
                    for(int i1 = 0; i1 < updatedSelection.size(); i1++)
                    {
                        updatedSelection.set(i1, SequenceViewerEditing.shiftRegion(updatedSelection.get(i1), columns, row, insertionSequence.length(), maxResidueCount));
                    }

                    // The annotation view gets the new position and the viewport range is updated
                    // only when the edited columns are visible.
                    if(context.isRangeVisible(columns.getMin(), columns.getMaxInclusive()))
                    {
                        context.annotations.addPosition(new EditPosition(-1, -1, row, insertionSequence, ins.dragEnabled, false, true));

                        context.viewport.updateRange(-1,-1);
                    }
                }

                // Each region leaves a zero-length caret just after its inserted text, e.g. row 10
                // with "ACG" gives 13..13. Regions whose original reported
                // isSingleSequenceBeforeOrigin get a column interval of -1 instead of their own
                // columns.
                if(origin != null && origin.isSingleSequenceBeforeOrigin())
                {
                    updatedSelection.add(new SelectedRegion(new Interval(-1), new Interval(row + insertionSequence.length(), row + insertionSequence.length())));
                }
                else
                {
                    updatedSelection.add(new SelectedRegion(columns, new Interval(row + insertionSequence.length(), row + insertionSequence.length())));
                }
            }
            // The LinkedHashSet drops carets that ended up identical after shifting, while keeping
            // them in first-seen order.
            LinkedHashSet<SelectedRegion> uniqueSelection = new LinkedHashSet<SelectedRegion>(updatedSelection);
            context.residues.reset();

            selection.setRegions(new ArrayList<SelectedRegion>(uniqueSelection));
        }

        // Both are finished once, after every insertion, so they cover all rows and tracks at the
        // same time.
        clipboard.finish(context);
        warning.show(context, autoDone);

        // The selection is updated and its bounds compared with the values captured before
        // insertion only when autoDone is false.
        if(!autoDone)
        {
            context.updateSelection();
            context.selection.setBounds(selectionEnd, getSelectionEnd(context), selectionLimit, getSelectionLimit(context));
        }

        return null;
    }

    /**
     * Inserts ep first. Then, for each row of the loop starting at ep.row, it passes plain
     * annotations to the warning message and handles each track by name: if a track with that name
     * already exists on the row, its annotations go to the warning, and otherwise a copy goes to
     * the clipboard. Returns the count from editing.insert, which the caller subtracts from row.
     */
    private int insertAnnotations(SequenceViewerManager context, boolean autoDone, SequenceViewerEditing editing, Insertion ins, EditPosition ep)
    {
        int inserted = editing.insert(ep);

        for(int row = ep.row; row < ep.column + 1; row++)
        {
            if(!ins.annotations.isEmpty())
            {
                warning.add(context, row, null, offsetAnnotations(ins.annotations, ep.startPosition), false);
            }

            for(SequenceTrack track : ins.tracks)
            {
                List<SequenceAnnotation> annotations = offsetAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY), ep.startPosition);
                // A track whose name already exists on the row is not merged into the existing
                // track; only new names get a copied track.
                if(context.annotations.trackSetAt(row).findTrackByName(track.getName()) != null)
                {
                    warning.add(context, row, track.getName(), annotations, false);
                }
                else
                {
                    // setAnnotations is called on the copy, never on the track passed in with the
                    // insertion.
                    SequenceTrack newTrack = track.createCopyWithoutAnnotations();
                    newTrack.setAnnotations(annotations);
                    clipboard.add(context, row, newTrack, autoDone);
                }
            }
        }
        return inserted;
    }

    /**
     * Returns a lazy Guava view: each element is rebuilt with the offset every time it is read,
     * and the view follows later changes to value.
     */
    private List<SequenceAnnotation> offsetAnnotations(List<SequenceAnnotation> value, final int offset)
    {
        return Lists.transform(value, new Function<SequenceAnnotation, SequenceAnnotation>()
        {
            public SequenceAnnotation apply(SequenceAnnotation input)
            {
                return new SequenceAnnotation(input, offset);
            }
        });
    }

    /**
     * Typing path: for each column of the region, writes the upper-cased character at row. It
     * skips singleGap, columns with no residue at row, unchanged cells, and gap-insert columns
     * where isEditable returns True.
     */
    static void insertCharacter(SequenceViewerManager viewer, int row, char character, Interval columns, int singleGap, boolean isGapInsert)
    {
        SequenceViewerEditing editing = viewer.editing;

        // Characters are compared and written upper-cased, e.g. 'a' becomes 'A'.
        character = Character.toUpperCase(character);

        SequenceCharSequence insertionString = SequenceCharSequence.valueOf(character + "");

        for(int i = columns.getMin(); i <= columns.getMaxInclusive(); i++)
        {
            if(i == singleGap)
            {
                continue;
            }

            // A residue count at or below row means the column has no residue there; e.g. a count
            // of 5 skips row 5.
            if(row >= viewer.residues.getResidueCount(i))
            {
                continue;
            }

            char oldChar = viewer.residues.getResidue(i, row);

            boolean changed = oldChar != character;
            // Retyping the same non-gap character still counts as a change when the column's graph
            // has qualities and the quality at row is not 63.
            if(!changed && character != '-')
            {
                NucleotideGraph nucleotideGraph = viewer.graphs.getGraph(i);
                changed = nucleotideGraph != null && nucleotideGraph.hasSequenceQualities() && nucleotideGraph.getSequenceQuality(row) != 63;
            }

            if(changed)
            {
                if(isGapInsert && viewer.residues.isEditable(i, row, (SimpleListener) null) == MaybeBoolean.True)
                {
                    continue;
                }
                // A change to or from a gap clears the cell and applies a one-character
                // EditPosition; a swap between two residues uses setResidue.
                if(oldChar == '-' || character == '-')
                {
                    editing.clearRange(i, i, row, row, false, true);
                    editing.applyEdit(new EditPosition(i, i, row, insertionString, true, false, true, true), false);
                }
                else
                {
                    editing.setResidue(i, row, character);
                }
            }
        }
    }

    private int getSelectionEnd(SequenceViewerManager context)
    {
        return context.selection.getSelectedColumns().getMaxInclusive();
    }

    private int getSelectionLimit(SequenceViewerManager context)
    {
        return context.selection.getSelectedInterval().getMaxExclusive();
    }

    /**
     * True only for one-character text with no annotations or tracks, at least one region, and
     * every region's residue interval exactly one long; an empty region list gives false.
     */
    private boolean isSingleCharacterInsert(SelectionState selection, Insertion insertion)
    {
        List<SelectedRegion> regions = selection.getRegions();
        if(insertion.text.length() == 1 && insertion.annotations.isEmpty() && insertion.tracks.isEmpty() && regions.size() >= 1)
        {
            for(SelectedRegion region : regions)
            {
                if(region.getResidues().getLength() != 1)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}

/*
 * Finds positions for the sequence viewer in two ways. It moves the caret to the next or previous
 * highlighted difference, and it gives SequenceViewerFindable regex matching, start-column and
 * match-ordering helpers plus an options panel. The difference search runs on a background thread:
 * runSearch picks a start from the caret or the visible spans, then a SearchIterator walks rows
 * (alignment columns, as passed to getChar) and, within each row, the sequence indices covering it
 * in display order, wrapping at either end until isValidMatchPosition accepts a cell at the edge
 * of a run. Results reach the selection model and status bar only through invokeNowOrLater. Text
 * search works on the sequence with its leading gaps removed and shifts every returned Match back
 * by that gap length.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.MemoryAdvice;
import com.nordedex.geneious.common.talkback.client.TalkbackEvents;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationKey;
import com.nordedex.plugins.sequenceviewer.controls.HighlightWhat;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasSpans;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.IntArraySorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.AppLogger;

/**
 * Does the actual find and find all for the {@link SequenceViewerFindable}
 */
public class SequenceViewerFinder {

    /**
     * The two radio choices for where an in-sequence search looks. isTranslationSearch compares by
     * identity against TRANSLATION_OPTION, so these same instances must be the ones given to the
     * radio option.
     */
    private static final Options.OptionValue NUCLEOTIDE_OPTION = new Options.OptionValue("searchInNucleotides", "Nucleotides");
    private static final Options.OptionValue TRANSLATION_OPTION = new Options.OptionValue("searchInTranslations", "Protein Translations (all genetic codes)");


    /**
     * Shared context that every search reads: selection, sequence data and coverage, display
     * order, hidden columns and canvas. Found selections are written back to it.
     */
    SequenceViewerContext viewer;

    public static final String INTERPRET_AMBIGUITIES_LABEL = "Interpret Ambiguities In Query";

    // Longest query allowed when interpreting ambiguities or allowing extra gaps
    public static final int MAX_QUERY_LENGTH = SystemUtilities.is64BitVM() ? 650 : 1300;

    /**
     * The findable field initializer runs before this body, so SequenceViewerFindable is built
     * with this finder while viewer is still null.
     */
    public SequenceViewerFinder(SequenceViewerContext viewer) {
        this.viewer = viewer;

    }

    /**
     * Returns the one findable created per finder. It is bound to this finder's viewer.
     */
    public Findable getFindable() {
        return findable;
    }

    /**
     * Starts finding the next or previous highlighted position on a background thread,
     * showing a progress frame while it runs.
     */
    public void startFind(final boolean forwards, final boolean onlyFixedAndCurrent, final boolean onlyOthers, final boolean preferFixed) {

        // The highlight mode's name goes into the frame text. For a mode named X, searching
        // forwards gives the title "Find next X" and the status "Finding next X".
        String highlightWhat = ((HighlightWhat) viewer.controls.highlightControls.highlightWhatOption.getValue()).getName();
        final String title = "Find " + (forwards ? "next" : "previous") + " " + highlightWhat;
        final String statusString = "Finding " + (forwards ? "next" : "previous") + " " + highlightWhat;
        // The frame is passed to runSearch as its progress listener, so cancelling it stops the
        // iterator and suppresses the "No matches found" warning.
        final ProgressFrame frame = new ProgressFrame(title, statusString, IntervalWidthCalculator.getWindowFor(viewer.getComponent()));

        // The search runs off the event thread, and runSearch posts every UI change back through
        // invokeNowOrLater. setComplete is reached only once runSearch returns, on any of its
        // return paths.
        Thread thread = new Thread("findNextFeature") {
            public void run() {
                runSearch(forwards, onlyFixedAndCurrent, onlyOthers, preferFixed, frame);
                frame.setComplete();
            }
        };
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();

    }

    /**
     * Walks rows in the search direction. Each row is an alignment column. Within a row it steps
     * through the sequence indices present there, ordered by display position. Construct it, then
     * call advance before reading position and row.
     */
    private class SearchIterator {
        /**
         * Sequence indices for the current row, already ordered for the search direction. When
         * fixedSequences is set, this is that array.
         */
        int[] positions;
        int row;
        int position;
        int cursor;
        boolean forwards;
        final int sequenceCount;
        /**
         * Counts row changes. It is bounded by sequenceCount + 2 in advance.
         */
        int stepCount = 0;
        final ProgressListener progress;

        /**
         * Set once a row change passes either end and restarts at the other end. runSearch uses it
         * to stop a restricted search and to warn that the search restarted.
         */
        private boolean wrapped = false;
        /**
         * When non-null, replaces the per-row coverage list, so only these sequence indices are
         * visited in every row.
         */
        private int[] fixedSequences;

        /**
         * Iterates through all the rows of the sequence at the intial row and column
         *
         * @param row      initial row
         * @param column   initial column
         * @param forwards true if we are iterating in the forwards direction
         */
        private SearchIterator(int row, int column, boolean forwards, ProgressListener progress, boolean onlyFixedAndCurrent, int initial) {

            // When a preferred sequence is given, only that sequence is searched
            if (initial >= -1) {
                // A value of -2 means no restriction. -1 is the consensus slot, so it can be
                // preferred like a real sequence.
                this.fixedSequences = new int[]{initial};
            }
            // This replaces any preferred-sequence array set just above.
            if (onlyFixedAndCurrent) {
                List<Integer> flaggedSequences = new ArrayList<Integer>();
                if (viewer.getFirstSequenceIndex() == -1) {
                    flaggedSequences.add(-1);     //Add the consensus row
                }
                if (viewer.currentSequence.getIndex() >= 0) {
                    flaggedSequences.add(viewer.currentSequence.getIndex());   //Add the current sequence
                }
                // Backwards searches visit the current sequence before the consensus. This matches
                // the reversed display order that sortColumns gives in that direction.
                if (!forwards) {
                    Collections.reverse(flaggedSequences);
                }
                fixedSequences = new int[flaggedSequences.size()];
                for (int i = 0; i < fixedSequences.length; i++) {
                    fixedSequences[i] = flaggedSequences.get(i);
                }
            }

            this.forwards = forwards;
            this.row = row;

            this.progress = progress;
            // All the positions that the row contains, sorted in the search direction
            positions = sequencesAt(row);

            // Converted to display order so the comparisons below use the same ordering that
            // sequencesAt sorted by.
            int startColumn = toDisplayColumn(column);

            // The cursor is the index into the positions array that we have reached
            cursor = 0;
            // The actual position that we have reached is at positions[cursor].
            position = column;

            // Upper bound for row wrapping and for the step limit in advance.
            sequenceCount = viewer.getColumnCount();

            if(forwards) {
                // Example: positions at display columns [0, 2, 5] and startColumn 2. The loop
                // stops with cursor 1. With a selected region, the first advance moves to display
                // 5, skipping the selected sequence. Without one, cursor drops to 0, so advance
                // lands on display 2 itself. An empty row leaves cursor at -1, and advance's
                // increment then moves straight on to the next row.
                while(cursor < positions.length && toDisplayColumn(positions[cursor]) < startColumn) {
                    cursor++;
                }
                if(!viewer.selectionModel.hasSelectedRegion()) {
                    cursor--;
                }
            } else { // Backwards
                // We want to find the first thing with a column less than the selected or current thing
                while (cursor < positions.length && toDisplayColumn(positions[cursor]) > startColumn) {
                    // Positions are in descending display order here. Example: [5, 2, 0] with
                    // startColumn 2 leaves cursor 1, and the first advance moves to display 0.
                    // Unlike the forwards case, this one is skipped whether or not a region is
                    // selected.
                    cursor++;
                }
            }
        }

        /**
         * Advances to the next position, moving on to the next row (and wrapping around)
         * when the positions of the current row are used up.
         *
         * @return false if all rows have been visited or the search was cancelled
         */
        public boolean advance() {
            // Moves within the current row first. Only when the row is used up does the loop below
            // change rows, possibly through several empty ones.
            ++cursor;

            // When we reach the end of a row we will move to the next one. So let's go to the next one until we find a row that isn't empty
            while (cursor >= positions.length) {
                row += forwards ? 1 : -1;
                stepCount++;
                // Caps the walk at one full lap. Example: sequenceCount 10, forwards from row 8:
                // steps 1 and 2 reach 9 and then wrap to 0, step 11 is back on row 8 (covering
                // positions before the start cursor), and step 12 ends the search.
                if (stepCount == sequenceCount + 2) {
                    return false;
                }
                // A true result from setProgress is treated as cancellation, and the search ends
                // without a match.
                if (progress.setProgress(stepCount, sequenceCount + 2)) {
                    return false;
                }
                // Either end wraps to the other and marks the walk as wrapped. Only one of these
                // two checks can apply for a given direction.
                if (row >= sequenceCount) {
                    row = 0;
                    wrapped = true;
                }
                if (row < 0) {
                    row = sequenceCount - 1;
                    wrapped = true;
                }
                positions = sequencesAt(row);
                // Positions are already sorted in the search direction, so start at the beginning
                cursor = 0;
            }

            // Reached only with cursor inside a non-empty positions array.
            position = positions[cursor];

            return true;
        }

        /**
         * Lists the sequence indices to visit in a row: the fixed array if there is one, otherwise
         * the sequences covering the row. The consensus slot -1 is put in front when it is shown,
         * and the result is sorted for the search direction.
         */
        private int[] sequencesAt(int row) {
            if(fixedSequences != null) {
                return fixedSequences;
            }
            // A row equal to alignmentLength has no covering sequences, though the consensus slot
            // can still be added below.
            int[] positions = row == viewer.alignmentLength ? new int[0] : viewer.sequenceData.coverage.getSequencesCoveringArray(row);
            int[] allPositions;
            if (viewer.getFirstSequenceIndex() == -1) {
                allPositions = new int[positions.length + 1];
                allPositions[0] = -1;
                System.arraycopy(positions, 0, allPositions, 1, positions.length);
            } else {
                allPositions = new int[positions.length];
                System.arraycopy(positions, 0, allPositions, 0, positions.length);
            }
            sortColumns(allPositions);
            return allPositions;
        }

        /**
         * Maps a sequence index to its on-screen position when sequences are sorted. Otherwise the
         * index itself is the position.
         */
        private int toDisplayColumn(int i) {
            if (viewer.displayOptions.isSortingSequences()) {
                return viewer.sequenceOrder.getDisplayIndex(i);
            } else {
                return i;
            }
        }

        /**
         * Sorts in place by display position, ascending forwards and descending backwards.
         */
        private void sortColumns(int[] columns) {
            // Sort by position
            if (columns.length <= 1) {
                return;
            }
            int[] conversions = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                conversions[i] = toDisplayColumn(columns[i]);
                if (!forwards) {
                    // Inverting the key reverses the order without changing the sort. Example:
                    // display 2 and 5 become MAX-2 and MAX-5, so 5 comes first. Display positions
                    // are not negative here, so the subtraction cannot overflow.
                    conversions[i] = Integer.MAX_VALUE - conversions[i];
                }
            }
            IntArraySorter.sortByKeys(conversions, columns);
        }

    }

    /**
     * Finds the next or previous thing from the current location in the the given direction
     */
    private void runSearch(boolean forwards, boolean onlyFixedAndCurrent, boolean onlyOthers, boolean preferFixed, ProgressListener progress) {

        // Nothing to search in an empty alignment. The frame is still completed by startFind.
        if (viewer.alignmentLength == 0) {
            return;
        }
        if (progress.isCanceled()) {
            return;
        }

        // Commits any edit in progress so the characters compared below are the current ones.
        viewer.finishEditing();

        // Sentinels: row -1 and column -2 are clamped below. A preferredSequence of -2 means
        // unrestricted, while -1 or more confines the search to that one sequence.
        int initialRow = -1;
        int initialColumn = -2;
        int preferredSequence = -2;

        // Figure out initial region
        if (viewer.selectionModel.hasCaret()) {
            // If we already have the caret then continue from there
            initialRow = viewer.selectionModel.getCaretColumns().getMin();
            // The caret's column range supplies the row and its sequence range supplies the
            // column, so "column" variables here hold sequence indices.
            initialColumn = viewer.selectionModel.getCaretSequences().getMin();
            if (preferFixed) {
                preferredSequence = initialColumn;
            }
        } else {
            // With no caret, a restricted search uses sequence 0.
            if (preferFixed) {
                preferredSequence = 0;
            }
            List<CanvasSpans.CanvasSpan> spans = viewer.canvas.getVisibleSpans();
            if (spans != null && !spans.isEmpty()) {
                CanvasSpans.CanvasSpan span = spans.get(0);
                // The search begins at the row just outside the first visible span's near edge. If
                // there are no spans, initialRow stays -1 and becomes 0 below.
                initialRow = (forwards ? span.start - 1 : span.end + 1);
            }
        }

        int fixedIndex = viewer.getFirstSequenceIndex();
        // The reference sequence that differences are measured against: the current sequence when
        // comparing to it, otherwise -1, the consensus slot.
        int currentSequence = viewer.controls.highlightControls.isComparingToCurrentSequence() ? viewer.currentSequence.getIndex() : -1;
        // In highlighted mode the reference itself is skipped. Integer.MIN_VALUE never equals a
        // sequence index, so nothing is skipped otherwise.
        int skippedSequence = ((HighlightWhat) viewer.controls.highlightControls.highlightWhatOption.getValue()).isHighlighted() ? currentSequence : Integer.MIN_VALUE;

        // Check the validity
        if (initialRow < 0) {
            initialRow = 0;
        }
        // Example: with the consensus shown, fixedIndex is -1, so the unset column -2 becomes -1.
        if (initialColumn < fixedIndex) {
            initialColumn = fixedIndex; // First virtual sequence (eg. consensus)
        }

        // The viewer's progress indicator wraps the frame unless the search is restricted to one
        // preferred sequence or to other sequences. In those cases the frame's own listener is
        // kept.
        boolean setPercent = true;
        HighlightWhat highlightWhat = (HighlightWhat) viewer.controls.highlightControls.highlightWhatOption.getValue();
        if (currentSequence >= 0 || !highlightWhat.isHighlighted()) {
            if (preferFixed && preferredSequence >= 0) {
                setPercent = false;
            }
            if (onlyOthers) {
                setPercent = false;
            }
        }

        if (setPercent) {
            progress = viewer.progressIndicator.wrap(progress);
        }
        if (progress.isCanceled()) {
            return;
        }

        // preferredSequence is passed as the iterator's initial restriction, so an unrestricted -2
        // leaves per-row coverage in use.
        SearchIterator iter = new SearchIterator(initialRow, initialColumn, forwards, progress, onlyFixedAndCurrent, preferredSequence);

        // Find the next position that is a valid match
        int nextPosition = -1;
        int nextRow = -1;
        while (true) {
            // advance returns false after a full lap or on cancellation. The warning is posted
            // only in the first case.
            if (!iter.advance()) {
                if (!progress.isCanceled()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            viewer.statusBar.showWarning("No matches found", true);
                        }
                    });
                }
                return;
            }
            // Don't wrap around when the search is restricted to one sequence
            if(iter.wrapped && preferredSequence >= -1) {
                // The search ends quietly here, and the selection is left unchanged.
                return;
            }
            nextPosition = iter.position;
            nextRow = iter.row;
            // Skip the sequence that is being compared against
            if (nextPosition == skippedSequence) {
                continue;
            }
            if (preferredSequence >= -1) {     //Restricted to the preferred sequence
                if (nextPosition != preferredSequence) {
                    continue;
                }
            }

            // Keeps only the consensus slot and the current sequence.
            if(onlyFixedAndCurrent) {
                if(nextPosition != -1 && nextPosition != viewer.currentSequence.getIndex()) {
                    continue;
                }
            }
            // The opposite filter: the consensus slot and the current sequence are skipped.
            if(onlyOthers) {
                if(nextPosition == -1 || nextPosition == viewer.currentSequence.getIndex()) {
                    continue;
                }

            }

            // Skip past rows that aren't currently visible
            if (!highlightWhat.isHighlighted()) {
                // Hidden rows are skipped only outside highlighted mode.
                if (viewer.hiddenColumns.isHidden(nextRow)) {
                    continue;
                }
            }
            if (isValidMatchPosition(nextPosition, currentSequence, nextRow, preferredSequence)) {
                // If both neighbouring rows are also valid positions then keep going.
                if(isValidMatchPosition(nextPosition, currentSequence, nextRow - 1, preferredSequence) && isValidMatchPosition(nextPosition, currentSequence, nextRow +1, preferredSequence)) {
                    continue;
                }
                break; // we found what we want
            }
        }
        // Clamps the found row into the preferred sequence's range. Example: start 10 and end 50
        // move row 3 to 10 and row 60 to 49. The start clamp applies only when the start is below
        // the sequence length, and the end clamp only when the end is positive.
        if (preferredSequence >= 0) {        // Keep the result within the preferred sequence
            int nextEdge = viewer.sequenceData.getStartOfSequence(preferredSequence);
            int nextRightEdge = viewer.sequenceData.getEndOfSequence(preferredSequence);

            if (nextRow < nextEdge && nextEdge < viewer.sequenceData.getLengthOfSequence(preferredSequence)) {
                nextRow = nextEdge;
            }
            if (nextRow >= nextRightEdge && nextRightEdge > 0) {
                nextRow = nextRightEdge - 1;
            }

        }

        final int nextPositionF = nextPosition;
        final int nextRowF = nextRow;
        // A single cell. The arguments are the sequence range then the row range, the same order
        // Match.toSelectedRegion uses.
        final SelectedRegion region = new SelectedRegion(nextPositionF, nextPositionF + 1, nextRowF, nextRowF + 1);
        final SearchIterator iterF = iter;
        // Captured on the search thread, before the UI runnable runs, so it reflects the caret at
        // the time of the search.
        final boolean hadSelection = viewer.selectionModel.hasCaret();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                viewer.selectionModel.setSelectionState(new SequenceViewerSelectionState(region), true, true);
                // The warning appears only when the result was reached by wrapping from an
                // existing caret.
                if (iterF.wrapped && hadSelection) {
                    viewer.statusBar.showWarning("No matches found - searched from " + (forwards ? "start" : "end"), true);
                }
                recordSearchTime();
            }
        });
    }

    /**
     * Decides whether a cell counts as a difference from the reference sequence. Rows outside the
     * alignment, cells inside excluded annotations and, depending on mode, gaps are rejected
     * first. The remaining characters go to the canvas difference finder.
     */
    private boolean isValidMatchPosition(int sequenceIndex, int fixedSequenceIndex, int row, int preferredSequence) {
        if (row < 0) {
            return false;
        }
        if(row >= viewer.alignmentLength) {
            return false;
        }
        char sequenceChar = viewer.sequenceData.getChar(sequenceIndex, row);
        char fixedChar = viewer.sequenceData.getChar(fixedSequenceIndex, row);
        if (viewer.annotationManager.isExcludedAt(sequenceIndex, row)) {
            return false;
        }
        // Gaps in the candidate are rejected only for unrestricted searches. A search confined to
        // one sequence can stop on its gaps.
        if(preferredSequence < -1) {
            if (viewer.sequenceData.isGapAt(sequenceIndex, row, null) == MaybeBoolean.True) {
                return false;
            }
        }
        // In highlighted mode a gap in the reference also disqualifies the cell.
        if (((HighlightWhat) viewer.controls.highlightControls.highlightWhatOption.getValue()).isHighlighted()) {
            if (viewer.sequenceData.isGapAt(fixedSequenceIndex, row, null) == MaybeBoolean.True) {
                return false;
            }
        }

        return viewer.canvas.differenceFinder.isDifferent(fixedChar, sequenceChar, viewer.isNucleotide());
    }


    /**
     * Time of this finder's last completed find. 0 means it has not searched yet.
     */
    private long lastSearchTime = 0;
    /**
     * Static, so a position saved by one finder can be restored by another finder's first search.
     * -1 means nothing saved.
     */
    private static double savedScrollPosition = -1;

    private void recordSearchTime() {
        // Only on this finder's first search, and only if the saved position is further than the
        // current one, is the scroller moved there.
        if(lastSearchTime == 0 && savedScrollPosition >= 0 && savedScrollPosition > viewer.scroller.position) {
            viewer.scroller.setPosition(savedScrollPosition);
        }
        lastSearchTime = System.currentTimeMillis();
    }

    public void rememberScrollPosition() {
        // Records the position only within 3000 ms of a completed search.
        if(lastSearchTime > 0 && lastSearchTime > System.currentTimeMillis() - 3000) {
            savedScrollPosition = viewer.scroller.position;
            if(savedScrollPosition < 0.25) {
                savedScrollPosition = 0; // Treat a position near the top as the top
            }
        }
    }

    /**
     * Lists every state code of the type joined with no separator. For states A, C, G and T the
     * message ends "Valid symbols are: ACGT".
     */
    public static String illegalSymbolsMessage(String query, SequenceType sequenceType) {
        List<String> codes = new ArrayList<String>(sequenceType.getStateCount());
        for (State state : sequenceType.getStates()) {
            codes.add(state.getCode());
        }
        return "The search string '" + query + "' contains illegal " + sequenceType.getName() + " symbols. " + "Valid symbols are: " + StringUtilities.join("", codes);
    }


    /**
     * Options panel for the find box. Which controls exist depends on the constructor flags, and
     * the getters return false for any control that was not created, except isInAnnotations.
     */
    static class SequenceViewerFindableAdditionalOptions extends Options {
        private BooleanOption interpretQueryAmbiguities;
        private BooleanOption interpretSequenceAmbiguities;
        private RadioOption<OptionValue> searchWhere;
        private BooleanOption caseSensitive;
        private BooleanOption inSequence;
        private BooleanOption inAnnotations;
        private BooleanOption inSequenceNames;
        private BooleanOption searchHorizontally;
        private BooleanOption reverseComplement;
        private BooleanOption allowExtraGaps;

        public SequenceViewerFindableAdditionalOptions(boolean multipleSequences, boolean onAlignment, boolean isNucleotide, boolean isProtein) {
            // Sequence-content options exist only for non-protein data, so the interpret-ambiguity
            // getters and setters need isProtein false.
            if (!isProtein) {
                inSequence = addBooleanOption("searchInSequence", "In Sequence", true);
                if(isNucleotide) {
                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    // Radio buttons for nucleotide versus translation search, created only for
                    // nucleotide data. On alignments they are disabled, with a description saying
                    // why.
                    searchWhere = addRadioOption("searchWhere", "", new OptionValue[]{NUCLEOTIDE_OPTION, TRANSLATION_OPTION}, NUCLEOTIDE_OPTION, Alignment.VERTICAL_ALIGN);

                    endAlignHorizontally();
                    inSequence.addDependent(searchWhere, true);
                    searchWhere.setEnabled(!onAlignment);
                    if(onAlignment) {
                        searchWhere.setDescription("Search in translations is not available on alignments");
                    }

                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    reverseComplement = addBooleanOption("searchInReverseComplement", "Also Find Reverse Complement", true);
                    reverseComplement.setDescription("Also finds occurrences of the reverse complement");
                    endAlignHorizontally();

                    inSequence.addDependent(reverseComplement, true);
                    // The reverse complement control is enabled only while In Sequence is on and
                    // the nucleotide choice is selected, so it is unavailable for translation
                    // searches.
                    searchWhere.addDependent(reverseComplement, NUCLEOTIDE_OPTION);


                }
                beginAlignHorizontally("", false);
                addLabel("    ");
                interpretQueryAmbiguities = addBooleanOption("interpret_ambiguities_in_query", INTERPRET_AMBIGUITIES_LABEL, true);
                endAlignHorizontally();
                interpretQueryAmbiguities.setDescription("Let ambiguity symbols (e.g. Y) in the query match less ambiguous symbols (C, T) in the sequence.");
                inSequence.addDependent(interpretQueryAmbiguities, true);

                beginAlignHorizontally("", false);
                addLabel("    ");
                interpretSequenceAmbiguities = addBooleanOption("interpret_ambiguities_in_sequence", "Interpret Ambiguities In Sequence", true);
                endAlignHorizontally();

                interpretSequenceAmbiguities.setDescription("Let ambiguity symbols (e.g. Y) in the sequence match less ambiguous symbols (C, T) in the query.");
                inSequence.addDependent(interpretSequenceAmbiguities, true);

                // Extra gaps are offered only on alignments. setAllowExtraGaps needs that control
                // to exist.
                if(onAlignment) {
                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    allowExtraGaps = addBooleanOption("allow_extra_gaps_in_sequence", "Allow Extra Gaps in Sequence", true);
                    endAlignHorizontally();
                    allowExtraGaps.setDescription("Allows gaps to be inserted anywhere between the characters searched for.");
                    inSequence.addDependent(allowExtraGaps, true);
                }
            }
            // Annotations are offered unless this is a single protein sequence. In that case
            // inAnnotations stays null and isInAnnotations reports true.
            if(multipleSequences || !isProtein) {
                inAnnotations = addBooleanOption("searchInAnnotations", "In Annotations", true);
            }

            if(multipleSequences) {
                inSequenceNames = addBooleanOption("searchInSequenceNames", "In Sequence Names", true);
            }
            beginAlignHorizontally("", false);
            // The indent is added only when the annotation option exists.
            if(inAnnotations != null) {
                addLabel("    ");
            }
            caseSensitive = addBooleanOption("case_sensitive", "Case Sensitive", false);

            endAlignHorizontally();

            // Case sensitivity applies only to annotation and name matching, so it is enabled only
            // while one of those is searched.
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    caseSensitive.setEnabled(isInAnnotations() || isInSequenceNames());
                }
            });

            // Sets the initial enabled state. The listener above reacts only to later changes.
            caseSensitive.setEnabled(isInAnnotations() || isInSequenceNames());


            // Row-first ordering matters only with several sequences. Otherwise
            // isSearchHorizontally returns false.
            if(multipleSequences) {
                searchHorizontally = addBooleanOption("searchHorizontally", "Search Horizontally First", false);
                searchHorizontally.setDescription("Finds the next match in the same sequence before moving to the next sequence instead of finding the next match in the same column before moving to the next column.");
            }
        }

        public boolean isSearchHorizontally() {
            return searchHorizontally != null && (Boolean) searchHorizontally.getValue();
        }

        public boolean isCaseSensitive() {
            return (Boolean) caseSensitive.getValue();
        }

        public boolean isInSequence() {
            return inSequence != null && (Boolean) inSequence.getValue();
        }

        public boolean isInAnnotations() {
            // Null means the option was not created; that case counts as searching annotations.
            return inAnnotations == null || (Boolean)inAnnotations.getValue();
        }

        public boolean isInSequenceNames() {
            return inSequenceNames != null && (Boolean)inSequenceNames.getValue();
        }

        public boolean isReverseComplement() {
            return reverseComplement != null && (Boolean)reverseComplement.getValue();
        }

        /**
         * Needs nucleotide data, where the reverse complement control exists.
         */
        public void setReverseComplement(boolean reverseComplement) {
            this.reverseComplement.setValue(reverseComplement);
        }

        public boolean isInterpretQuery() {
            return (Boolean) interpretQueryAmbiguities.getValue();
        }
        public boolean isInterpretSequence() {
            return (Boolean) interpretSequenceAmbiguities.getValue();
        }

        public boolean isAllowExtraGaps() {
            return allowExtraGaps != null && (Boolean) allowExtraGaps.getValue();
        }

        /**
         * True only when In Sequence is on and the translation radio value is selected.
         */
        public boolean isTranslationSearch() {
            return isInSequence() && searchWhere != null && searchWhere.getValue() == TRANSLATION_OPTION;
        }

        /**
         * Needs nucleotide data, where searchWhere exists.
         */
        public void selectTranslation() {
            searchWhere.setValue(TRANSLATION_OPTION);
        }

        public void setInterpretQuery(boolean value) {
            interpretQueryAmbiguities.setValue(value);
        }

        public void setInterpretSequence(boolean value) {
            interpretSequenceAmbiguities.setValue(value);
        }

        public void setAllowExtraGaps(boolean value) {
            allowExtraGaps.setValue(value);
        }
    }

    static boolean useSubtaskProgress = true;
    /**
     * Created when the finder is constructed. getFindable always returns this same instance.
     */
    private Findable findable = new SequenceViewerFindable(this);

    /**
     * Returns true when the caller should stop finding all matches. The prompts test exact counts,
     * so they fire only when the size is checked at exactly 100,000 and 1,000,000. Cancelling
     * either prompt stops the search, while continuing logs the message and records an event.
     */
    final boolean confirmTooManyMatches(Set<Match> matches) {
        int warningNumber = 100000;
        int seriousNumber = 1000000;
        int numFound = matches.size();
        if(numFound == warningNumber || numFound == seriousNumber) {
            String msg = String.format("We're not done yet and we've found %,d matches so far. Continuing to find them all may cause Geneious to respond slowly and possibly hang. Do you want to continue anyway?", numFound);
            if(!Dialogs.showOkCancelDialog(msg, String.format("Lots of matches so far (%,d)", numFound), null, Dialogs.DialogIcon.WARNING)) {
                return true;
            }
            AppLogger.info("Continuing anyway despite warning: " + msg);
            TalkbackEvents.record("PotentialHangFindingLotsOfRegions");

        }

        // At every multiple of 100,000 matches, low free memory ends the search after a message.
        if (numFound > 0 && numFound % 100000 == 0 && SystemUtilities.isAvailableMemoryLessThan(200)) {
            Dialogs.showMessageDialog(String.format("There isn't enough free memory to find all the results. Giving up after finding %,d results.", numFound));
            return true;
        }
        return false;
    }

    /**
     * Compare two global positions. Possibly in display coordinates.
     * ie. -2 is before -1, which is before 0, 1, 2, 3 .... , n - 1, etc
     */
    private int comparePositions(int a, int b) {
        // Orders two sequence indices. Values at or below -Integer.MAX_VALUE come before
        // everything and values at or above MAX_VALUE - 1 come after, so they can act as open
        // bounds.
        if(a == b) {
            return 0;
        } else if (a <= -Integer.MAX_VALUE || b >= Integer.MAX_VALUE - 1) {
            return -1;
        } else if(b <= -Integer.MAX_VALUE || a >= Integer.MAX_VALUE - 1) {
            return 1;
        }
        if(viewer.displayOptions.isSortingSequences()) {
            // Negative indices such as the consensus slot -1 keep their raw value, so they sort
            // before every display position.
            int col1 = a >= 0 ? viewer.sequenceOrder.getDisplayIndex(a) : a;
            int col2 = b >= 0 ? viewer.sequenceOrder.getDisplayIndex(b) : b;
            int result = col1 - col2;
            if (result != 0) {
                return result;
            }
        }
        // Raw order breaks ties and is the whole order when sequences are not sorted. Example:
        // with sorting, index 3 shown at 0 and index 1 shown at 2 give -2, so 3 comes first.
        return a - b;
    }


    /**
     * Returns the alignment column where sequence `position` should start being searched, given
     * the current selection. An out-of-range result such as alignmentLength or -1 means that
     * sequence has nothing left in the search direction.
     */
    final int getNextStartPosition(SequenceViewerContext viewer, SequenceViewerSelectionState selection, boolean forwards, int position, boolean alwaysStartEvenIfHasSelection, boolean searchHorizontally) {
        final boolean alreadyHasSelectionThatIsntAnEditableFeature = selection.hasSelectionThatIsntAnEditableFeature();
        final int canvasSelectionMin = selection.getColumnRange().getMin();
        final int textSelectionMin = selection.getSequenceRange().getMin();
        final int textSelectionMax = selection.getSequenceRange().getMaxInclusive();

        // Starts at the first column forwards or the last backwards, whatever is selected.
        if(alwaysStartEvenIfHasSelection) {
            if(forwards) {
                return 0;
            }
            return viewer.alignmentLength - 1;
        }

        int initialSearchStart;
        if (searchHorizontally) {
            if (forwards) {
                if (comparePositions(position, textSelectionMin) < 0) {
                    // Row-first order: a sequence before the selected one has already been passed
                    // forwards, so its start is past the end. A sequence after it is searched from
                    // column 0.
                    initialSearchStart = viewer.alignmentLength;
                } else if (comparePositions(position, textSelectionMin) > 0) {
                    initialSearchStart = 0;
                } else {
                    if (alreadyHasSelectionThatIsntAnEditableFeature) {
                        // Stepping one column past the selection start keeps a selected match from
                        // being found again. Without such a selection, the start itself may match.
                        initialSearchStart = canvasSelectionMin + 1;    //Otherwise we find the current match.
                    } else {
                        initialSearchStart = Math.max(0, canvasSelectionMin);
                    }
                }
            } else {
                if (comparePositions(position, textSelectionMin) < 0) {
                    // Backwards mirror: sequences before the selected one are searched from the
                    // last column, and sequences after it get -1, which leaves nothing to search.
                    initialSearchStart = viewer.alignmentLength - 1;
                } else if (comparePositions(position, textSelectionMin) > 0) {
                    initialSearchStart = -1;
                } else {
                    if (alreadyHasSelectionThatIsntAnEditableFeature) {
                        initialSearchStart = canvasSelectionMin - 1;
                    } else {
                        initialSearchStart = canvasSelectionMin;
                    }
                }
            }
        } else {
            // Column-first order. Example: selection at column 40 in sequence 3, searching
            // forwards. Sequence 1 starts at 41 because it was passed in column 40, sequence 5
            // starts at 40, and sequence 3 with a non-feature selection starts at 41.
            initialSearchStart = canvasSelectionMin;
            if (forwards) {
                if (comparePositions(position, textSelectionMin) < 0 || (position == textSelectionMin && alreadyHasSelectionThatIsntAnEditableFeature)) {
                    ++initialSearchStart;
                }
                initialSearchStart = Math.max(0, initialSearchStart);
            } else {
                if (comparePositions(position, textSelectionMax) > 0 || (position == textSelectionMax && alreadyHasSelectionThatIsntAnEditableFeature)) {
                    --initialSearchStart;
                }
            }
        }

        return initialSearchStart;
    }



    /**
     * Represents a potential match as region for the selection.
     */
    class Match {
        final int sequenceIndex;
        final int start;
        final int length;
        final AnnotationKey annotation; // Could be null
        final boolean reverseStrand;
        /**
         * Free text that is not part of equality. shiftedBy drops it.
         */
        final String note;

        Match(int sequenceIndex, int start, int length, AnnotationKey annotation, boolean reverseStrand, String note) {
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.length = length;
            this.annotation = annotation;
            this.reverseStrand = reverseStrand;
            this.note = note;
        }

        /**
         * Row-first ordering compares sequences, then start columns. Column-first ordering
         * compares starts, then sequences. Equal positions give false either way.
         */
        public boolean comesBefore(Match existingBest, boolean searchHorizontally) {
            if(searchHorizontally) {
                return comparePositions(sequenceIndex, existingBest.sequenceIndex) < 0 || (sequenceIndex == existingBest.sequenceIndex && start < existingBest.start);
            }
            else {
                return start < existingBest.start || (start == existingBest.start && comparePositions(sequenceIndex, existingBest.sequenceIndex) < 0);
            }
        }

        /**
         * Moves the start by a gap count, such as the leading gaps stripped in findMatches. A zero
         * shift returns this same object, note included.
         */
        public Match shiftedBy(int gapCount) {
            if(gapCount == 0) {
                return this;
            }
            return new Match(sequenceIndex, start + gapCount, length, annotation, reverseStrand, null);
        }

        /**
         * A match must lie on or beyond searchStart in the search direction and beat the best so
         * far. Forwards that means earlier; backwards it means not earlier, so an equal-position
         * match can replace the best only backwards.
         */
        public boolean isCandidate(Match existingBest, boolean searchHorizontally, boolean forwards, int searchStart) {
            if (forwards) {
                if (start < searchStart) {
                    return false;
                }
            } else {
                if (start > searchStart) {
                    return false;
                }
            }

            if(existingBest == null) {
                return true;
            }
            return comesBefore(existingBest, searchHorizontally) == forwards;
        }

        public SelectedRegion toSelectedRegion() {
            // Reverse-strand matches get reversed column bounds. Example: start 10, length 4 gives
            // columns 10 to 14 forwards but 13 to 9 on the reverse strand.
            return reverseStrand ? new SelectedRegion(sequenceIndex, sequenceIndex + 1, start + length - 1, start - 1) : new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, start + length);
        }

        /**
         * Equality uses every field except note, and hashCode hashes the same fields, so matches
         * differing only by note collapse in a set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Match match = (Match) o;

            if (reverseStrand != match.reverseStrand) return false;
            if (start != match.start) return false;
            if (length != match.length) return false;
            if (sequenceIndex != match.sequenceIndex) return false;
            if (annotation != null ? !annotation.equals(match.annotation) : match.annotation != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sequenceIndex;
            result = 31 * result + start;
            result = 31 * result + length;
            result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
            result = 31 * result + (reverseStrand ? 1 : 0);
            return result;
        }
    }

    @SuppressWarnings({"unchecked"})
    final List<Match> findMatches(boolean findAll, boolean forwards, int sequenceIndex, int searchStart, Pattern regexPattern, Pattern reverseComplementRegex, CharSequence sequence, String searchText) {
        // Returns every match with findAll, otherwise at most one: the first at or after
        // searchStart forwards, or the last starting at or before it backwards. The result is
        // empty for an empty query. Both patterns are optional, and the second's hits are marked
        // reverse strand.
        if(searchText.length() == 0) {
            return Collections.emptyList();
        }
        Match best = null;
        List<Match> allMatches = new ArrayList<Match>();

        // How far past the search start a backwards match may extend
        int maxMotifLength = searchText.length() + 2;

        // Matching runs on the sequence without its leading gaps, so searchStart is moved into
        // those coordinates and every match is shifted back before it is returned.
        SequenceCharSequence seq = SequenceCharSequence.valueOf(sequence);
        int leadingGapsLength = seq.getLeadingGapsLength();
        searchStart -= leadingGapsLength;

        CharSequence internalCharSequence = seq.getInternalCharSequence();

        // A start inside the leading gaps leaves nothing before it for a backwards search. A
        // forwards search begins at the first residue instead.
        if(searchStart < 0) {
            if(!forwards) {
                return Collections.emptyList();
            }
            searchStart = 0;
        }
        if(searchStart > internalCharSequence.length()) {
            searchStart = internalCharSequence.length();
        }
        if (forwards) {
            // Even findAll returns nothing unless the clamped start is below the ungapped length.
            if(searchStart < internalCharSequence.length()) {
                try {
                    if (regexPattern != null) {
                        Matcher m = regexPattern.matcher(internalCharSequence);
                        if (findAll) {
                            // findAll ignores searchStart and rescans from 0. Resuming at start +
                            // 1 keeps overlapping hits: "AA" in "AAA" is found at 0 and at 1.
                            searchStart = 0;
                            while (m.find(searchStart)) {
                                // A memory failure while adding discards all results found so far.
                                if(!addMatch(allMatches, sequenceIndex, m, false, leadingGapsLength)) return Collections.emptyList();
                                searchStart = m.start() + 1;
                            }
                        } else {
                            if (m.find(searchStart)) {
                                best = new Match(sequenceIndex, m.start(), m.end() - m.start(), null, false, null);
                            }
                        }
                    }
                    // Now do the reverse
                    if (reverseComplementRegex != null) {
                        Matcher m = reverseComplementRegex.matcher(internalCharSequence);
                        if (findAll) {
                            searchStart = 0;
                            while (m.find(searchStart)) {
                                if(!addMatch(allMatches, sequenceIndex, m, true, leadingGapsLength)) return Collections.emptyList();
                                searchStart = m.start() + 1;
                            }
                        } else {
                            if (m.find(searchStart)) {
                                // An equal start keeps the forward-strand match.
                                if (best == null || m.start() < best.start) {
                                    best = new Match(sequenceIndex, m.start(), m.end() - m.start(), null, true, null);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, including errors thrown by the regex engine, is rethrown with
                    // the query text and its length attached.
                    throw new RuntimeException("Error when searching for text of length " + searchText.length() + ": " + searchText, e);
                }
            }
        } else { // Backwards
            // Backwards search only looks for one match, so findAll must be false here.
            assert (findAll == false);
            // Find the last match

            CharSequence searchRegion = internalCharSequence;
            // Cuts the text just past where a match starting at searchStart could end. Example:
            // start 20 with a 6-letter query keeps characters 0 to 26.
            int endOffset = searchStart + searchText.length() + 1; // Allow for overlaps
            if(endOffset < internalCharSequence.length()) {
                searchRegion = internalCharSequence.subSequence(0, endOffset);
            }

            if (regexPattern != null) {
                Matcher m = findLastMatchSafely(regexPattern, searchRegion, maxMotifLength, searchStart, searchText);
                if (m != null) best = new Match(sequenceIndex, m.start(), m.end() - m.start(), null, false, null);
            }
            // Now do the reverse complement
            if (reverseComplementRegex != null) {
                Matcher m = findLastMatchSafely(reverseComplementRegex, searchRegion, maxMotifLength, searchStart, searchText);
                if (m != null) {
                    // Only a strictly later start replaces the forward match, so ties favour the
                    // forward strand.
                    if (best == null || m.start() > best.start) {
                        best = new Match(sequenceIndex, m.start(), m.end() - m.start(), null, true, null);
                    }
                }
            }
        }
        // These matches were already shifted in addMatch.
        if(findAll) {
            return allMatches;
        }
        if(best != null) {
            best = best.shiftedBy(leadingGapsLength);
        }
        return best != null ? Collections.singletonList(best) : Collections.<Match>emptyList();
    }

    /**
     * Returns false after a memory failure, having told the user how many results were found.
     * Callers then drop the whole list.
     */
    private boolean addMatch(List<Match> allMatches, int sequenceIndex, Matcher m, boolean reverse, int leadingGapsLength) {
        try {
            allMatches.add(new Match(sequenceIndex, m.start(), m.end() - m.start(), null, reverse, null).shiftedBy(leadingGapsLength));
        } catch (OutOfMemoryError e) {
            String msg = String.format("Found %,d results so far, but there is not enough free memory to continue searching for all results. %s", allMatches.size(), MemoryAdvice.INCREASE_MEMORY_TEXT);
            Dialogs.showMessageDialog(msg);
            return false;
        }
        return true;
    }

    /**
     * Always scans from offset 0. Any failure is wrapped with the query text, as in findMatches.
     */
    private static Matcher findLastMatchSafely(Pattern regexPattern, CharSequence sequence, int maxMotifLength, int searchStart, String searchText) {
        try {
            return findLastMatch(regexPattern, sequence, maxMotifLength, 0, searchStart);
        } catch (Throwable e) {
            throw new RuntimeException("Error when searching for text of length " + searchText.length() + ": " + searchText, e);
        }
    }


    /**
     * Returns a matcher positioned on the last match that starts between upTo and searchStart.
     * Spans over 100 are halved, and the upper half is searched first, so a hit there is final.
     * Example: upTo 0, searchStart 250 first tries 126 to 250, then 189 to 250, which is scanned
     * directly.
     */
    private static Matcher findLastMatch(Pattern regexPattern, CharSequence s, int maxMotifLength, int upTo, int searchStart) {

        if(searchStart - upTo > 100) {
            int midPoint = (searchStart + upTo) / 2;
            Matcher m = findLastMatch(regexPattern, s, maxMotifLength, midPoint + 1, searchStart);
            if(m != null) {
                return m;
            }
            return findLastMatch(regexPattern, s, maxMotifLength, upTo, midPoint);

        }
        else {
            // Matches may end at most maxMotifLength past searchStart.
            if(s.length() > searchStart + maxMotifLength) {
                s = s.subSequence(0, searchStart + maxMotifLength);
            }
            Matcher m = regexPattern.matcher(s);
            int lastHit = -1;
            int offset = upTo;
            // Each step resumes one past the previous hit so overlapping matches are seen. The
            // scan stops at the first match starting after searchStart.
            while(offset < s.length() && m.find(offset) && m.start() <= searchStart) {
                lastHit = m.start();
                offset = lastHit + 1;
            }
            if(lastHit >= 0) {
                // The loop's final find may have moved past the last hit or failed, so the matcher
                // is searched again from that hit to restore its match state.
                boolean found = m.find(lastHit);
                assert found;
                return m;
            }
        }
        return null;
    }

    /**
     * Plain substring test of the find text against a name, lowercasing both unless case
     * sensitive. A null name never matches, while an empty find text matches every name. The
     * options must be this class's additional options, because they are cast to it.
     */
    static boolean matchesText(String name, Findable.FindOptions options) {
        if(name == null) {
            return false;
        }
        SequenceViewerFinder.SequenceViewerFindableAdditionalOptions options2 = (SequenceViewerFinder.SequenceViewerFindableAdditionalOptions) options.getAdditionalOptions();
        String text = options.getText();
        if(!options2.isCaseSensitive()) {
            text = text.toLowerCase();
            name = name.toLowerCase();
        }
        return name.indexOf(text) >= 0;
    }

}

/*
 * Searches a sequence viewer held by a SequenceViewerManager in two ways. startFind runs runFind
 * on a background thread behind a ProgressFrame; runFind walks columns and rows through
 * FindIterator, tests residues with isValidHit, and selects one residue at the edge of a run of
 * passing columns. The Findable from getFindable searches sequence names and literal sequence
 * text, collects HitPosition objects in sets limited by addCapped or confirmLargeResultSet, and
 * wraps them as SequenceViewerFindableResult entries that render HTML and select their hit.
 * Results share savedState and clearSelectionTask for undoable previews, while lastFindTime and
 * the static savedZoom carry a zoom level between finds.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.documents.icons.DocumentIcons;
import com.nordedex.geneious.common.talkback.client.TalkbackReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.IndexComparators;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationIdentifier;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationPainter;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationRendererFactory;
import com.nordedex.plugins.sequenceviewer.controls.HighlightWhat;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Per-viewer find support; its instance fields (manager, lastFindTime, savedState, the findable)
 * are shared by the inner iterator, result and hit classes, while savedZoom is static and so
 * shared by every instance.
 */
public
class SequenceViewerFindable
{
    /**
     * The two values of the search-where radio option; isSearchInTranslations compares the chosen
     * value to translationOption by identity, so these instances must be the ones passed to
     * addRadioOption.
     */
    private static final Options.OptionValue nucleotideOption = new Options.OptionValue("searchInNucleotides", "Nucleotides");
    private static final Options.OptionValue translationOption = new Options.OptionValue("searchInTranslations", "Protein Translations (all genetic codes)");
    public static final String INTERPRET_AMBIGUITIES_LABEL = "Interpret Ambiguities In Query";
    /**
     * Source of nearly all state read here: selection, residues, layout, zoom, names and highlight
     * controls.
     */
    SequenceViewerManager manager;
    /**
     * 650 when is64BitVM reports true, 1300 otherwise.
     */
    public static final int DEFAULT_WIDTH = SystemUtilities.is64BitVM()?650:1300;


    public SequenceViewerFindable(SequenceViewerManager manager) {

        this.manager = manager;
    }


    /**
     * Returns the same anonymous Findable instance on every call, so its search and selection
     * callbacks all work through this object's manager and savedState.
     */
    public Findable getFindable() {
        return findable;
    }


    /**
     * The dialog text is built from the current HighlightWhat name, so a forward search for a type
     * named "X" gets the title "Find next X" and the message "Finding next X".
     */
    public void startFind(final boolean forward, final boolean allSelectedRows, final boolean allButSelectedRows, final boolean allButCurrentRow, final boolean fromInside) {
        String featureTypes = ((HighlightWhat)manager.controls.highlightOptions.highlightWhat.getValue()).getName();
        String title = "Find " + (forward ? "next" : "previous") + " " + featureTypes;
        String message = "Finding " + (forward ? "next" : "previous") + " " + featureTypes;

        final ProgressFrame progressFrame = new ProgressFrame(title, message, SequenceViewerKeyHandler.findFrame(manager.getDisplayComponent()));
        // The search runs off the calling thread; runFind hands its UI changes back through
        // ThreadUtilities.invokeNowOrLater, and the progress frame is marked complete once runFind
        // returns by any path.
        Thread searchThread = new Thread("findNextFeature") {
            public void run() {
                runFind(forward, allSelectedRows, allButSelectedRows, allButCurrentRow, fromInside, progressFrame);
                progressFrame.setComplete();
            }
        };
        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.start();
    }

    /**
     * Iterates candidate cells for runFind: for the current column it holds the row indices
     * covering it in display order, and each advance moves to the next row, stepping to the next
     * or previous column and wrapping at either end when a column's rows are used up.
     */
    private class FindIterator {
        /**
         * Row indices for the current column in visiting order; may be the shared fixedIndices
         * array.
         */
        int[] sequenceIndices;
        int columnIndex;
        /**
         * Holds the current entry of sequenceIndices, which runFind reads as the hit's sequence
         * index; it starts as the starting row passed to the constructor.
         */
        int hitColumn;
        /**
         * Index into sequenceIndices of the current row; can be -1 right after construction so the
         * first advance lands on entry 0.
         */
        int sequencePosition;
        boolean forward;
        final int columnCount;
        /**
         * Counts column steps, not wraps; advance gives up once it reaches columnCount + 2.
         */
        int wrapCount = 0;
        final ProgressListener progress;
        /** True at some point during this search iteration we wrapped. */
        private boolean wrapped = false;
        /**
         * When non-null, sequencesAt returns this array for every column, so the walk visits only
         * these rows.
         */
        private int[] fixedIndices;

        /**
         * onlySequenceIndex of -1 or more restricts the walk to that one row, while -2 leaves it
         * open; allSelectedRows then replaces the restriction with -1 (when the first sequence
         * index is -1) and the reference index (when non-negative), reversed for backward search,
         * so firstSequenceIndex -1, reference 3, backward gives [3, -1].
         */
        private FindIterator(int columnIndex, int mousePosition, boolean forward, ProgressListener progress, boolean allSelectedRows, int onlySequenceIndex) {
            if (onlySequenceIndex >= -1) {
                fixedIndices = new int[]{onlySequenceIndex};
            }
            if (allSelectedRows) {
                List<Integer> u = new ArrayList<Integer>();
                if (manager.getFirstSequenceIndex() == -1) {
                    u.add(-1);
                }
                if (manager.referenceSequence.getIndex() >= 0) {
                    u.add(manager.referenceSequence.getIndex());
                }
                if (!forward) {
                    Collections.reverse(u);
                }
                fixedIndices = new int[u.size()];
                for (int i = 0; i < fixedIndices.length; i++) {
                    fixedIndices[i] = u.get(i);
                }
            }
            this.forward = forward;
            this.columnIndex = columnIndex;
            this.progress = progress;
            sequenceIndices = sequencesAt(columnIndex);
            // mousePosition is the starting row passed by runFind; it is compared in display order
            // through mapColumn, the same mapping used to sort the rows.
            final int mousePos2 = mapColumn(mousePosition);
            sequencePosition = 0;
            hitColumn = mousePosition; // to start with
            // Number of columns to wrap over; advance resets columnIndex to 0 past this value and
            // to columnCount - 1 below zero.
            columnCount = manager.getMaxSequenceLength();
            if (forward) {
                // Skips rows lying before the start row in display order; since advance increments
                // before reading, with no selection the first advance moves past the row at or
                // after the start, and the decrement below makes it land on that row instead.
                while (sequencePosition < sequenceIndices.length && mapColumn(sequenceIndices[sequencePosition]) < mousePos2) {
                    sequencePosition++;
                }
                if (!manager.selectionManager.isSelectionEmpty()) {
                    sequencePosition--; // i.e. the next from the initial selection will be the first in the list.
                }
            } else {
                // For backward search the rows are sorted in descending display order, so this
                // skips the leading rows that lie after the start row.
                while (sequencePosition < sequenceIndices.length && mapColumn(sequenceIndices[sequencePosition]) > mousePos2) {
                    sequencePosition++;
                }
            }
        }


        /**
         * Returns false when the walk is over: after columnCount + 2 column steps, or when
         * setProgress returns true. The inner loop keeps stepping while a column has no rows, so
         * empty columns cost a step each without producing a hit.
         */
        public boolean advance() {
            sequencePosition++;
            while (sequencePosition >= sequenceIndices.length) {
                columnIndex += forward ? 1 : -1;
                wrapCount++;
                // With 500 columns this stops after 502 column steps, enough to pass every column
                // once and return to the start column.
                if (wrapCount == columnCount + 2) {
                    // It won't ever take this many searches to wrap back to start.
                    // User has selected one or more sequences or ignored sequences and
                    // searched for text not in those.
                    return false;
                }
                // Progress is reported as column steps out of columnCount + 2; a true result ends
                // the walk like the step limit does.
                if (progress.setProgress(wrapCount, columnCount + 2)) {
                    return false;
                }
                // Forward past the last column goes to column 0 and backward before column 0 goes
                // to the last column; both set wrapped, which stays true for the rest of the walk.
                if (columnIndex >= columnCount) {
                    columnIndex = 0;
                    wrapped = true;
                }
                if (columnIndex < 0) {
                    columnIndex = columnCount - 1;
                    wrapped = true;
                }

                sequenceIndices = sequencesAt(columnIndex);
                sequencePosition = 0;
            }
            hitColumn = sequenceIndices[sequencePosition];
            return true;
        }


        /**
         * Builds the visiting list for one column; the column argument is ignored when
         * fixedIndices is set, and the column equal to maxSequenceLength yields no rows.
         */
        private int[] sequencesAt(int column) {
            if (fixedIndices != null) {
                return fixedIndices;
            }
            int[] baseResult = column == manager.maxSequenceLength ? new int[0] : manager.residues.layout.getSequencesCoveringArray(column);
            int[] result;
            // When the first sequence index is -1, row -1 is added to every column's list because
            // the layout's covering array does not include it.
            if (manager.getFirstSequenceIndex() == -1) {
                result = new int[baseResult.length + 1];
                result[0] = -1;
                System.arraycopy(baseResult, 0, result, 1, baseResult.length);
            } else {
                // Copies into a fresh array so the in-place sort below reorders this copy and not
                // the array returned by the layout.
                result = new int[baseResult.length];
                System.arraycopy(baseResult, 0, result, 0, baseResult.length);
            }
            sortByDisplayOrder(result);
            return result;
        }


        /**
         * Maps a row index to its display position through contigOrdering in contig layout;
         * otherwise the index is its own display position.
         */
        private int mapColumn(int column) {
            if (manager.viewportLayout.isContigLayout()) {
                return manager.contigOrdering.toDisplayIndex(column);
            }
            return column;
        }


        /**
         * Sorts rows by display position, ascending for forward search; for backward search each
         * key becomes Integer.MAX_VALUE minus the key so an ascending sort gives descending order,
         * e.g. keys 2 and 5 become 2147483645 and 2147483642, putting 5 first.
         */
        private void sortByDisplayOrder(int[] sequencesInColumn) {
            if (sequencesInColumn.length <= 1) {
                return;
            }
            int[] sortKeys = new int[sequencesInColumn.length];
            for (int i = 0; i < sequencesInColumn.length; i++) {
                sortKeys[i] = mapColumn(sequencesInColumn[i]);
                if (!forward) {
                    // Invert the keys to get a reverse sort
                    sortKeys[i] = Integer.MAX_VALUE - sortKeys[i];
                }
            }
            IndexComparators.sortByKeys(sortKeys, sequencesInColumn);
        }
    }


    /**
     * Finds the next or previous cell edge and selects it. The start is the selection's first
     * column and row when there is a selection, otherwise the edge of the first visible range; the
     * row filters then narrow which rows count, and the loop stops at the first cell passing
     * isValidHit whose left or right neighbour fails it.
     */
    public void runFind(
            final boolean forward,
            final boolean allSelectedRows,
            boolean allButSelectedRows,
            boolean allButCurrentRow,
            boolean fromInside,
            ProgressListener progressListener)
    {
        // An empty document returns with no message.
        if (manager.maxSequenceLength == 0) {
            return;
        }
        if (progressListener.isCanceled()) {
            return;
        }
        manager.focusCanvas();
        // -1 means no start column chosen yet and is clamped to 0 below; -2 marks an unrestricted
        // row, since -1 is a real row index.
        int positionToStartFrom = -1;
        int sequenceToStartFrom = -2;
        int onlySequenceIndex = -2;
        int firstSequenceStoredIndex = manager.getFirstSequenceIndex();
        if (manager.selectionManager.hasSelection()) {
            positionToStartFrom = manager.selectionManager.getSelectedColumnRange().getMin();
            sequenceToStartFrom = manager.selectionManager.getSelectedSequenceRange().getMin();
            // With allButCurrentRow the walk is restricted to the selected row, and the iterator
            // then visits that row alone.
            if (allButCurrentRow) {
                onlySequenceIndex = sequenceToStartFrom;
            }
            // Searching from inside a selection moves a forward start one column right, wrapping
            // with the modulo so column 99 of 100 becomes 0, and in both directions restarts at
            // the first stored row.
            if (fromInside) {
                if (forward) {
                    positionToStartFrom = (positionToStartFrom + 1) % manager.maxSequenceLength;
                    sequenceToStartFrom = firstSequenceStoredIndex;
                } else {
                    sequenceToStartFrom = firstSequenceStoredIndex;
                }
            }
        } else {
            // Without a selection, allButCurrentRow restricts to row 0, and the start is one
            // column before the first visible range for forward search or one after it for
            // backward; a start of -1 is clamped to 0 below.
            if (allButCurrentRow) {
                onlySequenceIndex = 0;
            }
            List<SequenceViewerCanvasPainter.SequenceRange> visibleRanges = manager.painterController.getVisibleRanges();
            if (visibleRanges != null && !visibleRanges.isEmpty()) {
                final SequenceViewerCanvasPainter.SequenceRange sequenceRange = visibleRanges.get(0);
                positionToStartFrom = forward ? sequenceRange.startIndex - 1 : sequenceRange.endIndex + 1;
            }
        }
        // With highlighting disabled the reference index is -1, which isValidHit then compares
        // against.
        final int referenceSequenceIndex = manager.controls.highlightOptions.isEnabled() ? manager.referenceSequence.getIndex() : -1;
        HighlightWhat highlightWhat = (HighlightWhat)manager.controls.highlightOptions.highlightWhat.getValue();
        // if this makes sense to use it - otherwise it will be set to far-flung values that won't make sense to getSequencesCoveringArray()
        int referenceIndexNotToFind = highlightWhat.includesReference() ? referenceSequenceIndex : Integer.MIN_VALUE;
        // Clamps the start into range, e.g. a row of -2 becomes -1 when the first stored index is
        // -1.
        if (positionToStartFrom < 0) {
            positionToStartFrom = 0;
        }
        if (sequenceToStartFrom < firstSequenceStoredIndex) {
            sequenceToStartFrom = firstSequenceStoredIndex;
        }
        // The consensus builder's wrapped progress listener is used unless one of the two fast
        // cases applies, which requires a reference row or a HighlightWhat that excludes the
        // reference.
        boolean scanInvisibleSequences = true;
        if (referenceSequenceIndex >= 0 || !highlightWhat.includesReference()) {
            if (allButCurrentRow && onlySequenceIndex >= 0) { // this is a fast case - only looking in one visible sequence.
                scanInvisibleSequences = false;
            }
            if (allButSelectedRows) { // this is another fast case - no visible sequence to search in.
                scanInvisibleSequences = false;
            }
        }
        if (scanInvisibleSequences) {
            progressListener = manager.consensusBuilder.wrapProgress(progressListener);
        }
        if (progressListener.isCanceled()) {
            return;
        }
        // The start column becomes the iterator's column and the start row its mousePosition.
        final FindIterator findIterator = new FindIterator(positionToStartFrom, sequenceToStartFrom, forward, progressListener, allSelectedRows, onlySequenceIndex);
        int sequenceIndexOfHit;
        int columnIndexOfHit;
        while (true) {
            // An exhausted walk shows "No matches found" on the UI path unless the search was
            // cancelled; a cancelled search ends silently.
            if (!findIterator.advance()) {
                if (!progressListener.isCanceled()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            manager.statusBar.showMessage("No matches found", true);
                        }
                    });
                }
                return;
            }
            // A walk restricted to one row stops silently once it has wrapped, so it does not
            // select a cell it already passed.
            if (findIterator.wrapped) {
                if (onlySequenceIndex >= -1) {
                    return;
                }
            }
            sequenceIndexOfHit = findIterator.hitColumn;
            columnIndexOfHit = findIterator.columnIndex;

            // When HighlightWhat includes the reference, the reference row itself is never
            // selected; otherwise referenceIndexNotToFind is Integer.MIN_VALUE and matches no row.
            if (sequenceIndexOfHit == referenceIndexNotToFind) {
                continue;
            }
            if (onlySequenceIndex >= -1 && sequenceIndexOfHit != onlySequenceIndex) {
                continue;
            }
            // allSelectedRows accepts only row -1 and the reference row, and allButSelectedRows
            // accepts every other row.
            if (allSelectedRows && sequenceIndexOfHit != -1 && sequenceIndexOfHit != manager.referenceSequence.getIndex()) {
                continue;
            }
            if (allButSelectedRows && (sequenceIndexOfHit == -1 || sequenceIndexOfHit == manager.referenceSequence.getIndex())) {
                continue;
            }
            if (!highlightWhat.includesReference() && manager.toolTipsHelper.isColumnExcluded(columnIndexOfHit)) {
                continue;
            }
            if (!isValidHit(sequenceIndexOfHit, referenceSequenceIndex, columnIndexOfHit, onlySequenceIndex)) {
                continue;
            }
            // A cell inside a passing run is skipped; columns outside 0 to maxSequenceLength - 1
            // fail isValidHit, so a passing cell in the first or last column always counts as an
            // edge.
            if (!isValidHit(sequenceIndexOfHit, referenceSequenceIndex, columnIndexOfHit - 1, onlySequenceIndex) || !isValidHit(sequenceIndexOfHit, referenceSequenceIndex, columnIndexOfHit + 1, onlySequenceIndex)) {
                // Stop only at the edge of a matching region, not inside one.
                break;
            }
        }
        // For a single non-negative row the hit column is pulled inside that sequence's span, e.g.
        // with start 10 and end 50 a hit at column 5 becomes 10 and one at 50 becomes 49.
        if (onlySequenceIndex >= 0) {
            // seek the nearest non-placeholder column
            int sequenceStart = manager.residues.getSequenceStart(onlySequenceIndex);
            int sequenceEnd = manager.residues.getSequenceEnd(onlySequenceIndex);
            if (columnIndexOfHit < sequenceStart && sequenceStart < manager.residues.getSequenceLength(onlySequenceIndex)) {
                columnIndexOfHit = sequenceStart;
            }
            if (columnIndexOfHit >= sequenceEnd && sequenceEnd > 0) {
                columnIndexOfHit = sequenceEnd - 1;
            }
        }
        // Selects exactly one residue: rows [hit, hit + 1) and columns [hit, hit + 1).
        final SelectedRegion oneResidueRegion = new SelectedRegion(sequenceIndexOfHit, sequenceIndexOfHit + 1, columnIndexOfHit, columnIndexOfHit + 1);
        // Captured before the selection changes, so the wrap message below only appears when the
        // search started from an existing selection.
        final boolean unconstrainedOldSelection = manager.selectionManager.hasSelection();
        // Selection, status message and zoom are changed through invokeNowOrLater because this
        // runs on the search thread.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                manager.selectionManager.setSelectionState(new SequenceViewerSelectionState(oneResidueRegion), true, true);
                if (findIterator.wrapped && unconstrainedOldSelection) {
                    manager.statusBar.showMessage("No matches found - searched from " + (forward ? "start" : "end"), true);
                }
                restoreSavedZoom();
            }
        });

    }


    /**
     * A cell passes when its column is in range, it is not edit-locked, its own flag is not True
     * (checked only for unrestricted searches), the reference's flag is not True when
     * HighlightWhat includes the reference, and the alphabet's matches test accepts the reference
     * residue against this residue. referenceIndex may be -1 when highlighting is off.
     */
    private boolean isValidHit(int sequemceIndex, int referenceIndex, int columnIndex, int onlySequenceIndex) {
        if (columnIndex < 0) {
            return false;
        }
        if (columnIndex >= manager.maxSequenceLength) {
            return false;
        }
        char resid = manager.residues.getResidue(sequemceIndex, columnIndex);
        char residRef = manager.residues.getResidue(referenceIndex, columnIndex);

        if (manager.annotationsManager.isEditLocked(sequemceIndex, columnIndex)) {
            return false;
        }
        if (onlySequenceIndex < -1 && manager.residues.getFlag(sequemceIndex, columnIndex, (SimpleListener)null) == MaybeBoolean.True) {
            return false;
        }
        if (((HighlightWhat)manager.controls.highlightOptions.highlightWhat.getValue()).includesReference() && manager.residues.getFlag(referenceIndex, columnIndex, (SimpleListener)null) == MaybeBoolean.True) {
            return false;
        }
        return manager.painterController.alphabet.matches(residRef, resid, manager.isNucleotide());
    }

    private long lastFindTime = 0;
    private static double savedZoom = -1;

    /**
     * Zooms in to savedZoom on the first find of this instance only, and only when savedZoom is
     * above the current level; afterwards lastFindTime is only ever set to the current time, so
     * the branch does not run again.
     */
    private void restoreSavedZoom() {
        if (lastFindTime == 0) {
            if (savedZoom >= 0 && savedZoom > manager.zoom.zoomLevel) {
                manager.zoom.zoomTo(savedZoom);
            }
        }

        lastFindTime = System.currentTimeMillis();
    }

    /**
     * Records the zoom level only within 3000 ms of the last find. A level below 0.25 is stored as
     * 0.0, which fails restoreSavedZoom's savedZoom > zoomLevel test for any non-negative zoom;
     * e.g. 0.1 becomes 0.0.
     */
    public void saveZoomIfRecent() {
        if (lastFindTime > 0 && lastFindTime > System.currentTimeMillis() - 3000) {
            savedZoom = manager.zoom.zoomLevel;
            if (savedZoom < 0.25) {
                // shouldn't zoom back to anywhere near the start for this
                savedZoom = 0.0;
            }
        }
    }


    /**
     * Joins the state codes with no separator, so states coded A, C, G and T are listed as "ACGT"
     * after the type name.
     */
    static public String buildIllegalSymbolsMessage(String motifCaseSensitive, SequenceType sequenceType) {
        List<String> codes = new ArrayList<String>(sequenceType.getStateCount());
        for (State state : sequenceType.getStates()) {
            codes.add(state.getCode());
        }
        return "The search string '" + motifCaseSensitive + "' contains illegal " + sequenceType.getName() + " symbols. Valid symbols are: " + StringUtilities.join("", codes);
    }

    /**
     * Builds the extra find options; which options exist depends on the four flags, and getters
     * treat a missing option as a default: search in sequence, names, reverse complement and extra
     * gaps read false, while search in annotations reads true.
     */
    static
    class SequenceViewerFindableAdditionalOptions extends Options {
        private BooleanOption interpretQueryOption;
        private BooleanOption interpretSequenceOption;
        private RadioOption<OptionValue> searchWhereOption;
        private BooleanOption caseSensitiveOption;
        private BooleanOption searchInSequenceOption;
        private BooleanOption searchInAnnotationsOption;
        private BooleanOption searchInNamesOption;
        private BooleanOption searchHorizontallyOption;
        private BooleanOption reverseComplementOption;
        private BooleanOption allowGapsOption;

        public SequenceViewerFindableAdditionalOptions(boolean isMultipleSequences, boolean isAlignment, boolean isNucleotide, boolean showAnnotationOptionsOnly) {
            // Sequence options exist only when showAnnotationOptionsOnly is false;
            // isInterpretQuery, isInterpretSequence and their setters read these options directly
            // and so need them to exist.
            if (!showAnnotationOptionsOnly) {
                searchInSequenceOption = addBooleanOption("searchInSequence", "In Sequence", true);
                // Nucleotide documents get the nucleotide or translation choice, indented by a
                // four-space label, made a dependent of In Sequence; alignments show it disabled
                // with an explanatory description.
                if (isNucleotide) {
                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    searchWhereOption = addRadioOption("searchWhere", "", new OptionValue[]{nucleotideOption, translationOption}, nucleotideOption, Alignment.VERTICAL_ALIGN);
                    endAlignHorizontally();
                    searchInSequenceOption.addDependent(searchWhereOption, true);
                    searchWhereOption.setEnabled(!isAlignment);
                    if (isAlignment) {
                        searchWhereOption.setDescription("Search in translations is not available on alignments");
                    }

                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    reverseComplementOption = addBooleanOption("searchInReverseComplement", "Also Find Reverse Complement", true);
                    reverseComplementOption.setDescription("Also finds occurrences of the reverse complement");
                    endAlignHorizontally();
                    searchInSequenceOption.addDependent(reverseComplementOption, true);
                    // Reverse complement is made a dependent of both In Sequence and of the radio
                    // option holding nucleotideOption.
                    searchWhereOption.addDependent(reverseComplementOption, nucleotideOption);

                }

                beginAlignHorizontally("", false);
                addLabel("    ");
                interpretQueryOption = addBooleanOption("interpret_ambiguities_in_query", INTERPRET_AMBIGUITIES_LABEL, true);
                endAlignHorizontally();
                interpretQueryOption.setDescription("Let ambiguity symbols (e.g. Y) in the query match less ambiguous symbols (C, T) in the sequence.");
                searchInSequenceOption.addDependent(interpretQueryOption, true);


                beginAlignHorizontally("", false);
                addLabel("    ");
                interpretSequenceOption = addBooleanOption("interpret_ambiguities_in_sequence", "Interpret Ambiguities In Sequence", true);
                endAlignHorizontally();
                interpretSequenceOption.setDescription("Let ambiguity symbols (e.g. Y) in the sequence match less ambiguous symbols (C, T) in the query.");
                searchInSequenceOption.addDependent(interpretSequenceOption, true);

                if (isAlignment) {
                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    allowGapsOption = addBooleanOption("allow_extra_gaps_in_sequence", "Allow Extra Gaps in Sequence", true);
                    endAlignHorizontally();
                    allowGapsOption.setDescription("Allows gaps to be inserted anywhere between the characters searched for.");
                    searchInSequenceOption.addDependent(allowGapsOption, true);
                }

            }

            // Annotation search is offered for multiple sequences or full option sets, and name
            // search only for multiple sequences.
            if (isMultipleSequences || !showAnnotationOptionsOnly) {
                searchInAnnotationsOption = addBooleanOption("searchInAnnotations", "In Annotations", true);
            }
            if (isMultipleSequences) {
                searchInNamesOption = addBooleanOption("searchInSequenceNames", "In Sequence Names", true);
            }

            beginAlignHorizontally("", false);
            // The case-sensitive option is indented only when there is an annotations option above
            // it.
            if (searchInAnnotationsOption != null) {
                addLabel("    ");
            }
            caseSensitiveOption = addBooleanOption("case_sensitive", "Case Sensitive", false);
            endAlignHorizontally();
            // Keeps case sensitivity enabled only while annotation or name search is on; the
            // direct call below sets the initial state before any change event, and since
            // isSearchInAnnotations reads true when that option is absent, it is then always
            // enabled.
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    caseSensitiveOption.setEnabled(isSearchInAnnotations() || isSearchInNames());
                }
            });
            caseSensitiveOption.setEnabled(isSearchInAnnotations() || isSearchInNames());

            if (isMultipleSequences) {
                searchHorizontallyOption = addBooleanOption("searchHorizontally", "Search Horizontally First", false);
                searchHorizontallyOption.setDescription("Finds the next match in the same sequence before moving to the next sequence instead of finding the next match in the same column before moving to the next column.");
            }
        }

        public boolean isSearchHorizontally() {
            return searchHorizontallyOption != null && (Boolean)searchHorizontallyOption.getValue();
        }


        public boolean isCaseSensitive() {
            return (Boolean)caseSensitiveOption.getValue();
        }


        public boolean isSearchInSequence() {
            return searchInSequenceOption != null && (Boolean)searchInSequenceOption.getValue();
        }


        public boolean isSearchInAnnotations() {
            return searchInAnnotationsOption == null || (Boolean)searchInAnnotationsOption.getValue();
        }


        public boolean isSearchInNames() {
            return searchInNamesOption != null && (Boolean)searchInNamesOption.getValue();
        }


        public boolean isReverseComplement() {
            return reverseComplementOption != null && (Boolean)reverseComplementOption.getValue();
        }


        public void setReverseComplement(boolean value) {
            reverseComplementOption.setValue(value);
        }


        public void setSearchInAnnotations(boolean includeAnnotations) {
            searchInAnnotationsOption.setValue(includeAnnotations);
        }


        public boolean isInterpretQuery() {
            return (Boolean)interpretQueryOption.getValue();
        }


        public boolean isInterpretSequence() {
            return (Boolean)interpretSequenceOption.getValue();
        }


        public boolean isAllowExtraGaps() {
            return allowGapsOption != null && (Boolean)allowGapsOption.getValue();
        }


        /**
         * True only when In Sequence is on and the radio holds translationOption; without the
         * radio, as on protein documents, this is false.
         */
        public boolean isSearchInTranslations() {
            return isSearchInSequence() && searchWhereOption != null && searchWhereOption.getValue() == translationOption;
        }


        public void selectTranslations() {
            searchWhereOption.setValue(translationOption);
        }


        public void setInterpretQuery(boolean interpretQuery) {
            interpretQueryOption.setValue(interpretQuery);
        }


        public void setInterpretSequence(boolean interpretSequence) {
            interpretSequenceOption.setValue(interpretSequence);
        }


        public void setAllowExtraGaps(boolean allowExtraGaps) {
            allowGapsOption.setValue(allowExtraGaps);
        }
    }

    /**
     * Passed by search as rowSelected to searchSequenceText; true makes addMatch stop at
     * MAX_RESULTS via addCapped, while false uses the confirmLargeResultSet dialogs instead.
     */
    static boolean enableFastSearch = true;

    /**
     * Temporary object representing a single or group of search results
     */
    static class ResultGroup {
        List<SequenceViewerFindableResult> results;
        boolean placeholder;

        String title;
        String subtitle;

        public ResultGroup(boolean placeholder) {
            this.placeholder = placeholder;
        }

        /**
         * Sorts the lists by sortKey and concatenates them; the sort is stable, so lists of sizes
         * 3, 1 and a too-many list come out as 1, 3, then the too-many entry.
         */
        public ResultGroup(List<SequenceViewerFindableResult>... results) {
            List<List<SequenceViewerFindableResult>> lists = Arrays.asList(results);
            lists.sort(Comparator.comparingInt(ResultGroup::sortKey));
            this.results = new ArrayList<SequenceViewerFindableResult>();
            for (List<SequenceViewerFindableResult> result : lists) {
                this.results.addAll(result);
            }
        }

        /**
         * Groups headed by a too-many entry sort last; otherwise the key is the size, so an empty
         * list sorts first.
         */
        private static int sortKey(List<SequenceViewerFindableResult> result) {
            if (result.size() > 0 && result.get(0).hit.tooManyMessage != null) {
                // too many results message should go at the end
                return Integer.MAX_VALUE;
            }
            // otherwise groups in size order
            return result.size();
        }

        public ResultGroup(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }


        /**
         * A non-placeholder group with null results and titles.
         */
        public static final ResultGroup EMPTY = new ResultGroup(false);
    }

    private Findable findable = new Findable()
    {
        @Override
        public Icons getIcon() {
            return zoomIcons;
        }


        @Override
        public String getActionName() {
            return "Find";
        }


        @Override
        public String getHelpText() {
            return "Finds text in sequences and highlights matches in the Sequence viewer";
        }


        // Name matches are collected first, then literal sequence matches; the name group is added
        // even when empty and the sequence group only when sequences were searched, and the
        // callback fails only when both found nothing.
        public void search(String queryText, Findable.FindOptions options, final Findable.ResultCallback callback) {
            SequenceViewerFindableAdditionalOptions additionalOptions = (SequenceViewerFindableAdditionalOptions)options.getAdditionalOptions();
            // A query made only of hyphens, such as "--", skips sequence search.
            boolean includeSequence = additionalOptions.isSearchInSequence() && queryText.replace("-", "").length() > 0;
            boolean caseSensitive = additionalOptions.isCaseSensitive();

            List<ResultGroup> hits = new ArrayList<ResultGroup>();

            // Search in sequence names
            Set<HitPosition> hitsInNames = new LinkedHashSet<HitPosition>();
            if (additionalOptions.isSearchInNames()) {
                for (int i = 0; i < manager.getSequenceCount(); i++) {
                    if (matchesText(manager.sequenceNames.getName(i), options)
                            && addCapped(hitsInNames, new HitPosition(i, 0, 1, null, false, null), "Name")) {
                        break;
                    }
                }
            }
            hits.add(new ResultGroup(toResults(hitsInNames, queryText, true)));

            // Search in sequences
            boolean foundInSequences = false;
            if (includeSequence) {
                // Pattern.quote makes the query literal, so regex characters match themselves;
                // only case sensitivity changes the match.
                Pattern queryPattern = Pattern.compile(Pattern.quote(queryText), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
                Set<HitPosition> hitsInSequences = new LinkedHashSet<HitPosition>();
                for (int seqIndex = 0; seqIndex < manager.getSequenceCount(); seqIndex++) {
                    CharSequence sequence = manager.getSequenceCharSequenceConstrained(seqIndex);
                    // Each sequence is searched in full from position 0 without a reverse
                    // complement pattern or limit. Passing hitsInSequences as hitsInOtherRows
                    // makes addMatch skip hits already collected, and a true result, the cap being
                    // reached, stops the scan of later sequences.
                    if (searchSequenceText(true, enableFastSearch, true, seqIndex, 0, queryPattern, null, sequence, queryText, hitsInSequences, "Sequence", Integer.MAX_VALUE, hitsInSequences)) {
                        break;
                    }
                }
                foundInSequences = !hitsInSequences.isEmpty();
                hits.add(new ResultGroup(toResults(hitsInSequences, queryText, false)));
            }

            // A too-many entry counts as found, so a capped search still succeeds.
            if (hitsInNames.isEmpty() && !foundInSequences) {
                callback.fail("Not found - Try turning off 'Case Sensitive' search or using ambiguous letters such as 'n'");
                return;
            }
            callback.succeed(hits.toArray(new ResultGroup[0]));
        }


        // temporarily is passed on as the flag that records the prior state for undo.
        public void executeSelection(Findable.FindResult selected, boolean keepSearchResults, boolean temporarily) {
            SequenceViewerFindableResult selectedResult = (SequenceViewerFindableResult)selected;
            selectedResult.executeSelection(temporarily);
        }


        public void cancelSearch() {
        }
    };



    /**
     * Listener handed to findMatches by formatPosition.
     */
    private final SimpleListener noOpListener = () -> {};

    /**
     * Positions of real sequences are first mapped through findMatches; Integer.MIN_VALUE shows as
     * "???", and non-negative values become 1-based with grouping, so 1234 shows as "1,235".
     */
    private String formatPosition(int sequenceIndex, int value) {
        if (sequenceIndex >= 0) {
            value = manager.findMatches(sequenceIndex, value, value, noOpListener);
        }
        if (value == Integer.MIN_VALUE) {
            return "???";
        }
        return StringUtilities.commaFormat(value + (value >= 0 ? 1 : 0));
    }


    /**
     * Sorts with HitPosition.compareTo, residue first and then row in display order, so the
     * LinkedHashSet's insertion order is not kept.
     */
    private List<SequenceViewerFindableResult> toResults(Set<HitPosition> hits, String queryText, boolean matchAgainstName) {
        List<HitPosition> list = new ArrayList<HitPosition>(hits);
        Collections.sort(list);
        return list.stream().map( it -> new SequenceViewerFindableResult(it, queryText, matchAgainstName)).collect(Collectors.toList());
    }

    /**
     * Used both as the Findable's icon and for plain sequence hits.
     */
    private static Icons zoomIcons = IconUtilities.getIcons(
            "fullzoom.png",
            "fullzoom24.png",
            "fullzoom32.png",
            "fullzoom48.png",
            "fullzoom64.png"
    );

    /**
     * One entry in the find results list for a single HitPosition; queryLower is kept lowercase
     * for the case-insensitive highlighting and comparisons below.
     */
    class SequenceViewerFindableResult extends Findable.FindResult
    {
        final HitPosition hit;
        private String queryLower;
        private boolean isSequenceNameMatch;


        public SequenceViewerFindableResult(HitPosition hitPosition, String searchQueryText, boolean isSequenceNameMatch) {
            this.hit = hitPosition;
            this.queryLower = searchQueryText.toLowerCase();
            this.isSequenceNameMatch = isSequenceNameMatch;
        }

        /**
         * Null for hits without an annotation, i.e. name and sequence hits.
         */
        private SequenceAnnotationWrapper getAnnotationWrapper() {
            if (hit.annotation != null) {
                return manager.annotationsManager.getWrapperFor(hit.annotation);
            } else {
                return null;
            }
        }

        /**
         * Too-many entries show their message, name matches the plain sequence name, annotation
         * hits the highlighted display name, and sequence hits the found residues with mismatches
         * grayed against the query trimmed to 20 characters.
         */
        @Override
        public String getName() {
            if (hit.tooManyMessage != null) {
                return hit.tooManyMessage;
            } else if (isSequenceNameMatch) {
                return manager.sequenceNames.getName(hit.sequenceIndex);
            } else {
                SequenceAnnotationWrapper annotationWrapper = this.getAnnotationWrapper();
                if (annotationWrapper != null) {
                    return wrapHtml(highlightMatches(annotationWrapper.getDisplayName()));
                } else {
                    final int minChars = 20;
                    String intervalResidues = AnnotationTooltips.getIntervalResidues(manager, hit.sequenceIndex, hit.toInterval(), minChars);
                    return wrapHtml(
                            markMismatches(
                                    intervalResidues,
                                    StringUtilities.trimToLength(queryLower, minChars, false)
                            )
                    );
                }
            }
        }


        private String wrapHtml(String body) {
            return "<html>" + body + "</html>";
        }


        private String grayFont(String body) {
            return "<font color='gray'>" + body + "</font>";
        }


        /**
         * Replaces angle brackets so text shows literally, and newlines with spaces to keep a
         * one-line label.
         */
        private String escapeHtml(String body) {
            return body
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\n", " ");
        }


        /**
         * Marks every occurrence, including overlapping ones because the search restarts one past
         * each match start; "ababa" with query "aba" marks all five characters. Unmarked
         * characters are each wrapped in a gray font.
         */
        private String highlightMatches(String text) {
            String textLower = text.toLowerCase();
            BitSet matches = new BitSet(text.length());
            int i = 0;
            while (i >= 0) {
                i = textLower.indexOf(queryLower, i);
                if (i >= 0) {
                    matches.set(i, i + queryLower.length(), true);
                    i++;
                }
            }
            StringBuilder sb=new StringBuilder();
            for (int j = 0; j < text.length(); j++) {
                boolean b = matches.get(j);
                if (!b) {
                    sb.append(grayFont(escapeHtml(""+text.charAt(j))));
                } else {
                    sb.append(escapeHtml(""+text.charAt(j)));
                }
            }
            return sb.toString();
        }

        /**
         * Walks found against query, grays mismatches, and treats a '-' in found facing a non-gap
         * query character as an insertion that does not consume the query. "AC-G" against "ACG"
         * gives AC, a gray '-', then G. Found must use up the whole query exactly, otherwise
         * IllegalArgumentException is thrown.
         */
        private String markMismatches(String found, String query) {
            if (found.equalsIgnoreCase(query)) {
                return found;
            }
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (int j = 0; j < found.length(); j++) {
                char cFound = found.charAt(j);
                // Past the end of the query a '-' stands in, so extra trailing characters in found
                // are compared to a gap and grayed unless they are gaps.
                char cQuery = i < query.length() ? query.charAt(i++) : '-';
                boolean match = Character.toUpperCase(cFound) == Character.toUpperCase(cQuery);
                if (cFound == '-' && cQuery != '-') {
                    // Insertion
                    i--;
                    match = false;
                }
                if (match) {
                    sb.append(cFound);
                } else {
                    sb.append(grayFont("" + cFound));
                }
            }
            if (i != query.length()) {
                throw new IllegalArgumentException("text=" + found + " compareWith=" + query);
            }
            return sb.toString();
        }

        /**
         * Explains why a hit matched: nothing when the annotation's display name already shows the
         * query, otherwise its type or the first qualifier whose name or value contains the query,
         * trimmed to 70 characters. Sequence hits show the strand for nucleotides and an ambiguous
         * note when the residues differ from the query.
         */
        @Override
        public String getDescription() {
            if (hit.tooManyMessage != null) {
                return "";
            }
            if (isSequenceNameMatch) {
                return "";
            }
            SequenceAnnotationWrapper annotationWrapper = this.getAnnotationWrapper();
            String description = "";
            if (annotationWrapper != null) {
                if (annotationWrapper.getDisplayName().toLowerCase().contains(this.queryLower)) {
                    // No need to repeat the name
                    description = "";
                } else if (annotationWrapper.getAnnotationType().getTypeName().toLowerCase().contains(this.queryLower)) {
                    // Tell the user why this matches
                    String qualifierText = "Type: " + annotationWrapper.getAnnotationType().getTypeName();
                    description = qualifierText;
                } else {
                    for (SequenceAnnotationQualifier qualifier : annotationWrapper.getQualifiers()) {
                        if (qualifier.getName().toLowerCase().contains(this.queryLower) || qualifier.getValue().toLowerCase().contains(this.queryLower)) {
                            // Tell the user why this matches
                            description = StringUtilities.trimToLength(qualifier.getName() + ": " + StringUtilities.stripHtmlTags(qualifier.getValue(), false), 70, true);
                            break;
                        }
                    }
                }
                if (!description.isEmpty()) {
                    description = highlightMatches(description);
                }
            } else {
                if (manager.isNucleotide()) {
                    if (hit.isReverse) {
                        description = "Reverse strand";
                    } else {
                        description = "Forward strand";
                    }
                } else {
                    description = "";
                }
                String actualSequenceFound = AnnotationTooltips.getIntervalResidues(manager, hit.sequenceIndex, hit.toInterval(), Integer.MAX_VALUE);
                if (!actualSequenceFound.equalsIgnoreCase(this.queryLower)) {
                    String ambiguousMatch = manager.isAlignment() ? "ambiguous or gapped match" : "ambiguous match";

                    if (description.isEmpty()) {
                        description = ambiguousMatch;
                    } else {
                        description += " (" + ambiguousMatch + ")";
                    }
                }
                if (!description.isEmpty()) {
                    description = grayFont(description);
                }
            }
            String text="";
            // With several sequences the row name is prefixed and trimmed to max(20, 70 -
            // description length), where the length includes any markup; a 30-character
            // description leaves 40 for the name and a 60-character one leaves 20.
            if (manager.getSequenceCount() > 1) {
                String sequenceName = escapeHtml(StringUtilities.trimToLength(manager.sequenceNames.getName(hit.sequenceIndex), Math.max(20, 70 - description.length()), true));
                if (!description.isEmpty()) {
                    description = grayFont(sequenceName + ": ") + description;
                } else {
                    description = grayFont(sequenceName);
                }
            }

            return wrapHtml(description);
        }

        @Override
        public boolean isEnabled() {
            // The too-many entry is the only one disabled, which keeps executeSelection from
            // reaching its exception.
            return hit.tooManyMessage == null;
        }

        @Override
        public String getReasonIfNotEnabled() {
            // addCapped builds its too-many entry with no how-to message, so the generic text is
            // shown.
            if (hit.howToIncludeMessage != null) {
                return hit.howToIncludeMessage;
            }
            return "Make search more specific to show these";
        }

        @Override
        public int getNumberOfExcludedResults() {
            // Reports the cap itself, not the number of hits dropped.
            return hit.tooManyMessage != null ? MAX_RESULTS : 0;
        }

        /**
         * Name matches show the sequence length with bp or aa; hits show start and end positions,
         * where the end is residueIndex + selectionLength - 1, the last residue, and reverse hits
         * list the end first.
         */
        @Override
        public String getTimeStampOrLocationText() {
            if (hit.tooManyMessage != null) {
                return "";
            }
            if (isSequenceNameMatch) {
                return StringUtilities.commaFormat(manager.residues.getSequenceLength(hit.sequenceIndex)) + (manager.isNucleotide() ? " bp" : " aa");
            }
            String separator = String.valueOf(UI.Symbols.getLeftToRightArrow());
            String start = formatPosition(hit.sequenceIndex, hit.residueIndex);
            String end = formatPosition(hit.sequenceIndex, hit.residueIndex + hit.selectionLength - 1);
            if (hit.isReverse) {
                return end + separator + start;
            } else {
                return start + separator + end;
            }
        }

        @Override
        public Icons getIcons() {
            if (hit.tooManyMessage != null) {
                return StandardIcons.info.getIcons();
            } else if (isSequenceNameMatch) {
                if (manager.isSequenceTransformed(hit.sequenceIndex)) {
                    return DocumentIcons.documentIcon;
                } else {
                    return manager.isNucleotide() ? StandardIcons.nucleotide.getIcons() : StandardIcons.protein.getIcons();
                }
            } else {
                // Annotation hits use an arrow icon built from the first interval's direction, or
                // none when there are no intervals, and the annotation's colour.
                SequenceAnnotationWrapper annotationWrapper = getAnnotationWrapper();
                if (annotationWrapper != null) {
                    SequenceAnnotationInterval.Direction direction=  SequenceAnnotationInterval.Direction.none;
                    if (annotationWrapper.getNumberOfIntervals() > 0) {
                        direction = annotationWrapper.getInterval(0).getDirection();
                    }
                    Color color = SequenceCanvasAnnotationRenderer.getAnnotationColor(annotationWrapper, manager, annotationWrapper.getType(), false);
                    AnnotationPainter.IconKey key = new AnnotationPainter.IconKey(direction, color);
                    AnnotationRendererFactory rendererFactory = AnnotationRendererFactory.forType(annotationWrapper.getType());
                    return rendererFactory.getIcon(key);
                } else {
                    return zoomIcons;
                }
            }

        }

        /**
         * Selects the hit's region with its annotation and zooms to it unless setSelectionState
         * returns true. Pending restores are cancelled first so a queued undo cannot wipe this
         * selection.
         */
        @Override
        public void executeSelection(boolean recordStateForUndoExecuteSelection) {
            if (hit.tooManyMessage != null) {
                throw new IllegalStateException();
            } else {
                SelectedRegion r = hit.toSelectedRegion();
                SequenceViewerSelectionState sequenceViewerSelectionState = new SequenceViewerSelectionState(Collections.singletonList(r), hit.annotation);
                CallSoon.cancel(clearSelectionTask);

                // Temporary selections keep the state captured before the first of them, so undo
                // after several previews returns to the original view; a non-temporary selection
                // drops it so a later restore does nothing.
                if (recordStateForUndoExecuteSelection) {
                    if (savedState == null) {
                        savedState = SequenceViewerState.capture(manager);
                    }
                } else {
                    savedState = null;
                }
                if (manager.selectionManager.setSelectionState(sequenceViewerSelectionState, true, false)) {
                    return;
                }
                manager.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
            }
        }


        @Override
        public void undoExecuteSelection() {
            // Queues the restore rather than running it, so a quick move to another result can
            // cancel it through executeSelection.
            CallSoon.add(clearSelectionTask, 0, true);
        }
    }

    /**
     * Viewer state before the first temporary selection; shared by all results and cleared by
     * clearSelectionTask.
     */
    private SequenceViewerState savedState = null;
    /**
     * Restores the saved state if there is one and then forgets it, so a second run has no effect.
     */
    private final Runnable clearSelectionTask = new Runnable()
    {
        @Override
        public void run() {
            if (savedState != null) {
                manager.selectionState.restore(savedState, false);
            }
            savedState = null;
        }
    };

    static final int MAX_RESULTS = 100;
    /**
     * Adds the hit; duplicates do not grow the set. The 101st distinct hit replaces the whole set
     * with one too-many entry such as "Over 100 Name results" and returns true so callers stop
     * searching.
     */
    private boolean addCapped(Set<HitPosition> hitsInAllSequences, HitPosition HitPosition, String type) {
        hitsInAllSequences.add(HitPosition);
        if (hitsInAllSequences.size() > MAX_RESULTS) {
            hitsInAllSequences.clear();
            hitsInAllSequences.add(new HitPosition("Over " + StringUtilities.commaFormat((long)MAX_RESULTS) + " " + type + " results", null));
            return true;
        }
        return false;
    }


    /**
     * Called before each add, so size is the count so far. At exactly 100,000 and 1,000,000 it
     * asks whether to continue, returning true on cancel and logging and reporting when
     * continuing; at every multiple of 100,000 it also gives up when SystemUtilities reports less
     * than 200 available memory.
     */
    final boolean confirmLargeResultSet(Set<HitPosition> hits) {
        int maxSize1 = 100000;
        int maxSize2 = 1000000;

        int size = hits.size();
        if (size == maxSize1 || size == maxSize2) {
            String message = String.format("We're not done yet and we've found %,d matches so far. Continuing to find them all may cause " + Geneious.getName() + " to respond slowly and possibly hang. Do you want to continue anyway?", size);
            if (!Dialogs.showOkCancelDialog(message, String.format("Lots of matches so far (%,d)", size), null, Dialogs.DialogIcon.WARNING)) {
                return true;
            }
            Logs.warning("Continuing anyway despite warning: " + message);
            TalkbackReporter.reportEvent("PotentialHangFindingLotsOfRegions");
        }

        if (size > 0 && size % 100000 == 0) {
            if (SystemUtilities.isAvailableMemoryLessThan(200)) {
                Dialogs.showMessageDialog(String.format("There isn't enough free memory to find all the results. Giving up after finding %,d results.", size));
                return true;
            }
        }

        return false;
    }

    /**
     * Orders row indices: extreme values are handled before any subtraction, sending
     * Integer.MIN_VALUE and -Integer.MAX_VALUE first and values from Integer.MAX_VALUE - 1 up
     * last, which keeps the too-many entry at the end. In contig layout non-negative rows are
     * compared by display index, with raw difference breaking ties.
     */
    private int compareSequencePositions(int o1, int o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 <= -Integer.MAX_VALUE || o2 >= Integer.MAX_VALUE - 1) {
            return -1;
        } else if (o2 <= -Integer.MAX_VALUE || o1 >= Integer.MAX_VALUE - 1) {
            return 1;
        }
        if (manager.viewportLayout.isContigLayout()) {
            int v1 = o1 >= 0 ? manager.contigOrdering.toDisplayIndex(o1) : o1;
            int v2 = o2 >= 0 ? manager.contigOrdering.toDisplayIndex(o2) : o2;
            int compare = v1 - v2;
            if (compare != 0) {
                return compare;
            }
        }
        return o1 - o2;
    }


    /**
     * Picks a start row from a selection state. startAtEndOfSource gives 0 or the last index;
     * acrossNonRowSelection compares startRowRequested with the first selected column, returning
     * maxSequenceLength or 0 going forward and the last index or -1 going back, or the selected
     * row adjusted by reversed when they are equal.
     */
    private int nextSearchStart(
            SequenceViewerManager manager, SequenceViewerSelectionState state,
            boolean advance,
            final int startRowRequested, final boolean startAtEndOfSource, final boolean acrossNonRowSelection
    ) {
        boolean reversed = state.isReversed();
        int row = state.getSequenceRange().getMin();
        final int startCol = state.getColumnRange().getMin();
        final int endCol = state.getColumnRange().getMaxInclusive();
        if (startAtEndOfSource) {
            return advance ? 0 : manager.maxSequenceLength - 1;
        } else if (acrossNonRowSelection) {
            if (advance) {
                if (compareSequencePositions(startRowRequested, startCol) < 0) {
                    return manager.maxSequenceLength;
                } else if (compareSequencePositions(startRowRequested, startCol) > 0) {
                    return 0;
                } else if (reversed) {
                    return row + 1;
                } else {
                    return Math.max(0, row);
                }
            } else {
                if (compareSequencePositions(startRowRequested, startCol) < 0) {
                    return manager.maxSequenceLength - 1;
                } else if (compareSequencePositions(startRowRequested, startCol) > 0) {
                    return -1;
                } else if (reversed) {
                    return row - 1;
                } else {
                    return row;
                }
            }
        } else {
            // Otherwise the selected row moves one forward when the request lies before the first
            // column, or equals it on a reversed selection, clamped at 0; going back it moves one
            // back when the request lies after the last column, or equals it on a reversed
            // selection.
            int result = row;
            if (advance) {
                if (compareSequencePositions(startRowRequested, startCol) < 0 || startRowRequested == startCol && reversed) {
                    result = row + 1;
                }
                result = Math.max(0, result);
            } else {
                if (compareSequencePositions(startRowRequested, endCol) > 0 || startRowRequested == endCol && reversed) {
                    result = row - 1;
                }
            }
            return result;
        }
    }

    /**
     * @return true if we have hit a limit and should not search any further.
     */
    final boolean searchSequenceText(boolean returnAll, boolean rowSelected, boolean upward, int seqNumber, final int startRowRequested, Pattern queryPattern, Pattern queryPatternToFindReverseComplement, CharSequence sequence, String queryText, Set<HitPosition> hits, String type, int searchLimit, Set<HitPosition> hitsInOtherRows) {
        if (queryText.length() == 0) {
            // Don't search for empty string.  It just matches everything.
            return false;
        }
        HitPosition hit = null;
        // Passed to findLastMatch as how far past its last allowed start it may read, so a match
        // starting there can finish; a 5-character query reads 7 extra characters.
        int reverseComplementMatchOffset = queryText.length() + 2;
        // Matching runs on the internal sequence; columnEffective subtracts the leading gap count
        // from the requested start, and each hit is shifted back by that count through offsetBy.
        SequenceCharSequence searchStringWithCache = SequenceCharSequence.valueOf(sequence);
        int leadingGapCount = searchStringWithCache.getLeadingGapsLength();
        int columnEffective = startRowRequested - leadingGapCount;
        CharSequence actualSequence = searchStringWithCache.getInternalCharSequence();
        // A start before the sequence clamps to 0 when searching upward; searching downward there
        // is nothing before it, so no hit is added.
        if (columnEffective < 0) {
            if (upward) {
                columnEffective = 0;
            } else {
                return false;
            }
        }
        if (columnEffective > actualSequence.length()) {
            columnEffective = actualSequence.length();
        }
        if (upward) {
            if (columnEffective < actualSequence.length()) {
                try {
                    if (queryPattern != null) {
                        Matcher m = queryPattern.matcher(actualSequence);
                        // returnAll ignores the start and restarts one past each match start, so
                        // overlapping matches count: "AAAA" with query "AA" gives starts 0, 1 and
                        // 2. A true result from addMatch means a limit was hit.
                        if (returnAll) {
                            columnEffective = 0;
                            while (m.find(columnEffective)) {
                                if (addMatch(hits, rowSelected, seqNumber, m, false, leadingGapCount, type, searchLimit, hitsInOtherRows)) return true;
                                columnEffective = m.start() + 1;
                            }
                        } else {
                            // Single-hit mode keeps the first forward match at or after the start,
                            // and a reverse complement match replaces it only when it starts
                            // earlier.
                            if (m.find(columnEffective)) {
                                hit = new HitPosition(seqNumber, m.start(), m.end() - m.start(), null, false, null);
                            }
                        }
                    }
                    if (queryPatternToFindReverseComplement != null) {
                        Matcher m = queryPatternToFindReverseComplement.matcher(actualSequence);
                        if (returnAll) {
                            int reverseStart = 0;
                            while (m.find(reverseStart)) {
                                if (addMatch(hits, rowSelected, seqNumber, m, true, leadingGapCount, type, searchLimit, hitsInOtherRows)) return true;
                                reverseStart = m.start() + 1;
                            }
                        } else {
                            if (m.find(columnEffective) && (hit == null || m.start() < hit.residueIndex)) {
                                hit = new HitPosition(seqNumber, m.start(), m.end() - m.start(), null, true, null);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A failure inside regex matching is rethrown with the query length as
                    // context.
                    throw new RuntimeException(String.format("Error when searching for text of length %d", queryText.length()), e);
                }
            }
        } else {
            // Downward search supports single hits only; the text is cut to columnEffective +
            // query length + 1, so a start of 50 with a 4-character query searches the first 55
            // characters.
            assert !returnAll;
            CharSequence searchedSequence = actualSequence;
            int searchEnd = columnEffective + queryText.length() + 1;
            if (searchEnd < actualSequence.length()) {
                searchedSequence = actualSequence.subSequence(0, searchEnd);
            }
            if (queryPattern != null) {
                Matcher m = findMatcher(queryPattern, searchedSequence, reverseComplementMatchOffset, columnEffective, queryText);
                if (m != null) {
                    hit = new HitPosition(seqNumber, m.start(), m.end() - m.start(), null, false, null);
                }
            }
            if (queryPatternToFindReverseComplement != null) {
                Matcher m = findMatcher(queryPatternToFindReverseComplement, searchedSequence, reverseComplementMatchOffset, columnEffective, queryText);
                // Going down the later-starting match wins, so a reverse complement match replaces
                // the forward one when it starts further on.
                if (m != null && (hit == null || m.start() > hit.residueIndex)) {
                    hit = new HitPosition(seqNumber, m.start(), m.end() - m.start(), null, true, null);
                }
            }
        }

        // In returnAll mode addMatch has already stored every hit.
        if (returnAll) {
            return false;
        }
        if (hit != null) {
            hit = hit.offsetBy(leadingGapCount);
        }
        // The single hit is added only when its gap-adjusted start is below searchLimit; this path
        // always returns false.
        if (hit != null && hit.residueIndex < searchLimit) {
            hits.add(hit);
        }
        return false;
    }

    /**
     * Builds the gap-adjusted hit, skips it when hitsInOtherRows already has it or it starts at or
     * past searchLimit, then adds it either capped or after confirmLargeResultSet; true means stop
     * searching.
     */
    private boolean addMatch(Set<HitPosition> hits, boolean rowSelected, int seqNumber, Matcher m, boolean reverseComplement, int leadingGapCount, String type, int searchLimit, Set<HitPosition> hitsInOtherRows) {
        HitPosition HitPosition = new HitPosition(seqNumber, m.start(), m.end() - m.start(), null, reverseComplement, null).offsetBy(leadingGapCount);
        if (hitsInOtherRows.contains(HitPosition)) {
            return false;
        }
        if (HitPosition != null && HitPosition.residueIndex >= searchLimit) {
            return false;
        }
        if (rowSelected) {
            return addCapped(hits, HitPosition, type);
        } else {
            if (confirmLargeResultSet(hits)) {
                return true;
            }
            hits.add(HitPosition);
        }
        return false;
    }


    /**
     * Either a real hit, located by row, residue start, length, strand and optional annotation, or
     * a too-many entry whose row and residue are Integer.MAX_VALUE and length -1 so it sorts last.
     * howToIncludeMessage and locationDescription take no part in equality or hashing.
     */
    class HitPosition implements Comparable {
        final int sequenceIndex;
        final int residueIndex;
        final int selectionLength;
        final AnnotationIdentifier annotation;
        final boolean isReverse;
        final String tooManyMessage;
        final String howToIncludeMessage;
        final String locationDescription;

        HitPosition(int sequenceIndex, int residueIndex, int selectionLength, AnnotationIdentifier annotation, boolean isReverse, String locationDescription) {
            this.sequenceIndex = sequenceIndex;
            this.residueIndex = residueIndex;
            this.selectionLength = selectionLength;
            this.annotation = annotation;
            this.isReverse = isReverse;
            this.locationDescription = locationDescription;
            this.tooManyMessage = null;
            this.howToIncludeMessage = null;
        }

        @Override
        public String toString() {
            return "HitPosition{" + "tooManyResultsMessage='" + tooManyMessage + '\'' + ", howToIncludeThemMessage='" + howToIncludeMessage + '\'' + ", sequenceIndex=" + sequenceIndex + ", residueIndex=" + residueIndex + ", selectionRange=" + selectionLength + ", annotation=" + annotation + ", isReverseHit=" + isReverse + ", locationDescription='" + locationDescription + '\'' + '}';
        }

        public HitPosition(String too_many_results, String howToIncludeThemControlText) {
            this.tooManyMessage = too_many_results;
            this.howToIncludeMessage = howToIncludeThemControlText;
            this.sequenceIndex = Integer.MAX_VALUE;
            this.residueIndex = Integer.MAX_VALUE;
            this.selectionLength = -1;
            this.annotation = null;
            this.isReverse = false;
            this.locationDescription = null;
        }


        /**
         * Converts the 0-based start to a 1-based inclusive interval: residueIndex 9 with length 5
         * gives 10 to 14, right-to-left for reverse hits.
         */
        public SequenceAnnotationInterval toInterval() {
            return new SequenceAnnotationInterval(residueIndex + 1, residueIndex + selectionLength, isReverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
        }


        /**
         * acrossRows orders by row, in display order, then by residue; otherwise by residue first,
         * then by row.
         */
        public boolean isBefore(HitPosition other, boolean acrossRows) {
            if (acrossRows) {
                return (compareSequencePositions(this.sequenceIndex, other.sequenceIndex) < 0 || (this.sequenceIndex == other.sequenceIndex && this.residueIndex < other.residueIndex));
            } else {
                return (this.residueIndex < other.residueIndex || (this.residueIndex == other.residueIndex && compareSequencePositions(this.sequenceIndex, other.sequenceIndex) < 0));
            }
        }


        /**
         * A zero offset returns this object; otherwise a shifted copy is made, and the copy's
         * locationDescription is null.
         */
        public HitPosition offsetBy(int leadingGapCount) {
            if (leadingGapCount == 0) {
                return this;
            }
            return new HitPosition(sequenceIndex, residueIndex + leadingGapCount, selectionLength, annotation, isReverse, null);
        }


        /**
         * The hit must lie at or after from when going up and at or before it going down; with a
         * previous hit it must also come before that hit going up, and not before it going down.
         */
        public boolean matchesLimit(HitPosition lastHit, boolean acrossRows, boolean upward, int from) {
            if (upward) {
                if (this.residueIndex < from) {
                    return false;
                }
            } else {
                if (this.residueIndex > from) {
                    return false;
                }
            }
            if (lastHit == null) {
                return true;
            }
            return this.isBefore(lastHit, acrossRows) == upward;
        }


        /**
         * Reverse hits give a region whose column bounds run from the last residue down to one
         * before the first: residue 10 with length 4 gives columns 13 and 9 instead of 10 and 14.
         */
        public SelectedRegion toSelectedRegion() {
            if (this.isReverse) {
                return new SelectedRegion(sequenceIndex, sequenceIndex + 1, residueIndex + selectionLength - 1, residueIndex - 1);
            }
            return new SelectedRegion(sequenceIndex, sequenceIndex + 1, residueIndex, residueIndex + selectionLength);
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            HitPosition HitPosition = (HitPosition)o;

            if (!Objects.equals(tooManyMessage, HitPosition.tooManyMessage)) {
                return false;
            }
            if (isReverse != HitPosition.isReverse) {
                return false;
            }
            if (residueIndex != HitPosition.residueIndex) {
                return false;
            }
            if (selectionLength != HitPosition.selectionLength) {
                return false;
            }
            if (sequenceIndex != HitPosition.sequenceIndex) {
                return false;
            }
            if (annotation != null ? !annotation.equals(HitPosition.annotation) : HitPosition.annotation != null) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int result = sequenceIndex;
            result = 31 * result + residueIndex;
            result = 31 * result + selectionLength;
            result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
            result = 31 * result + (isReverse ? 1 : 0);
            result = 31 * result + Objects.hashCode(tooManyMessage);
            return result;
        }


        /**
         * Orders residue first; hits at the same residue and row compare as 0 even when they
         * differ in strand or length and so are not equal.
         */
        public int compareToHit(HitPosition other) {
            if (this.isBefore(other, false)) {
                return -1;
            }
            if (other.isBefore(this, false)) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compareTo(Object other) {
            return this.compareToHit((HitPosition)other);
        }
    }

    /**
     * Finds the match starting last at or before columnEffective, searching from 0.
     */
    private static Matcher findMatcher(Pattern pattern, CharSequence sequenceChars, int reverseComplementMatchOffset, int columnEffective, String queryText) {
        Matcher m;
        try {
            m = findLastMatch(pattern, sequenceChars, reverseComplementMatchOffset, 0, columnEffective);
        } catch (Throwable e) {
            throw new RuntimeException(String.format("Error when searching for text of length %d", queryText.length()), e);
        }
        return m;
    }


    /**
     * Returns a matcher on the match that starts last between start and last. Ranges wider than
     * 100 are split and the upper half searched first, so its result wins; start 0 and last 250
     * recurse to 126 to 250 and then 189 to 250, a 61-wide range searched directly.
     */
    private static Matcher findLastMatch(Pattern pattern, CharSequence in, int matchSizeEstimate, int start, int last) {
        final int threshold = 100;
        if (last - start > threshold) {
            //binary search
            int middle = (start + last) / 2;
            Matcher m = findLastMatch(pattern, in, matchSizeEstimate, middle + 1, last);
            if (m != null) {
                return m;
            }
            return findLastMatch(pattern, in, matchSizeEstimate, start, middle);
        }
        // The input is cut at last + matchSizeEstimate so a match starting near last can still
        // complete while later text is not scanned.
        if (in.length() > last + matchSizeEstimate) {
            in = in.subSequence(0, last + matchSizeEstimate);
        }
        Matcher m = pattern.matcher(in);
        int lastMatchPos = -1;
        // Each search restarts one past the previous match start and stops at the first match
        // starting after last.
        for (int i = start; i < in.length() && m.find(i); i = lastMatchPos + 1) {
            if (m.start() > last) {
                break;
            }
            lastMatchPos = m.start();
        }
        if (lastMatchPos >= 0) {
            // Finds that last match again so the returned matcher's start and end describe it.
            boolean found = m.find(lastMatchPos);
            assert found;
            return m;
        } else {
            return null;
        }
    }

    /**
     * A plain substring test, lowercased on both sides unless case-sensitive; a null name never
     * matches, and an empty query matches every name.
     */
    private static boolean matchesText(String name, Findable.FindOptions sequenceFindOptions) {
        if (name == null) {
            return false;
        }
        SequenceViewerFindableAdditionalOptions options = (SequenceViewerFindableAdditionalOptions)sequenceFindOptions.getAdditionalOptions();
        String queryText = sequenceFindOptions.getText();
        if (!options.isCaseSensitive()) {
            queryText = queryText.toLowerCase();
            name = name.toLowerCase();
        }
        return name.indexOf(queryText) >= 0;
    }
}

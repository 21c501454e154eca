/*
 * Drives searching in the viewer. search steps cell by cell through the alignment until the
 * highlighting comparator marks a cell against the reference, then selects that cell. The static
 * helpers nextSearchIndex, findMatch and matchesText compute start offsets and find motif or text
 * hits for the ViewerFindable created here. The inner options class holds the check boxes that
 * choose what a find looks in. applyPendingDelay and captureDelay carry the scroller's delay
 * between searches through a static field that all instances share.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.MaybeBoolean;

import unnamed.RegionPairList;
import unnamed.SequenceRegion;

public class SequenceSearcher {

    SequenceViewer2 viewer;

    public SequenceSearcher(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    public Findable getFindable() {
        return findable;
    }

    /**
     * Here col indexes sequences and row indexes alignment positions, so the scan visits every
     * sequence at one position before moving on to the next position.
     */
    public void search(boolean forward, boolean searchFromStart) {
        viewer.ensureUpToDate();
        int row = viewer.selectionModel.getResidueRange().getMin();
        int col = viewer.selectionModel.getSequenceRange().getMin();

        int minCol = viewer.getFirstSequenceIndex();
        // When searching from the start, the scan of each position ends at the reference
        // sequence's index instead of at the last sequence.
        int maxCol = searchFromStart ? viewer.referenceTracker.getReferenceIndex() : viewer.getSequenceCount() - 1;
        // refRow holds the reference sequence's index, or -1 when the reference is not shown.
        // refCol copies it only in comparative mode and is Integer.MIN_VALUE otherwise, so that no
        // sequence index equals it.
        int refRow = viewer.settings.isReferenceShown() ? (viewer.referenceTracker.getReferenceIndex()) : -1;
        int refCol = viewer.settings.viewMode.isComparative() ? refRow : Integer.MIN_VALUE;
        if (row < 0) row = 0;
        if (col < minCol) col = minCol;
        // move one spot because we start searching from the next position
        if (forward && !viewer.selectionModel.isSingleLocation()) {
            // When more than one cell is selected, stepping back cancels the first step of the
            // loop, so the selection's first cell is tested itself; with a single cell selected,
            // that cell is skipped. Stepping back past minCol goes to maxCol at the previous
            // position, and stepping back before position 0 goes to the last position.
            col--;
            if (col < minCol) {
                col = maxCol;
                row--;
            }
            if (row < 0) row = viewer.getAlignmentLength() - 1;
        }
        // The start is recorded after this adjustment; reaching it again after one wrap means the
        // whole alignment has been scanned.
        int searchStartCol = col;
        int searchStartRow = row;

        int wraps = 0;
        while (true) {
            // stop after two wraps, or after one wrap once the initial position is reached again
            if (wraps >= 2 || (wraps == 1 && row == searchStartRow && col == searchStartCol)) {
                viewer.statusBar.setStatus("No matches found", true);
                return;
            }

            // A forward step moves to the next sequence, then to the next position; passing the
            // last position wraps to 0 and counts a wrap. A backward step mirrors this.
            if (forward) {
                col++;
                if (col > maxCol) {
                    col = minCol;
                    row++;
                }
                if (row >= viewer.getAlignmentLength()) {
                    row = 0;
                    wraps++;
                }
            } else {
                col--;
                if (col < minCol) {
                    col = maxCol;
                    row--;
                }
                if (row < 0) {
                    row = viewer.getAlignmentLength() - 1;
                    wraps++;
                }
            }

            // In comparative mode the reference sequence is never compared with itself.
            if (col == refCol) continue;

            if (searchFromStart) {
                // when searching from start only the reference position (or -1) is searched
                boolean noRestriction = col == -1 || col == viewer.referenceTracker.getReferenceIndex();
                if (!noRestriction) continue;
            }
            char c = viewer.sequences.getResidue(col, row);
            char refChar = viewer.sequences.getResidue(refRow, row);
            // Cells hidden by annotations and gap cells are skipped, and in comparative mode so
            // are positions where the reference has a gap.
            if (viewer.annotationModel.isHidden(col, row)) continue;
            if (viewer.sequences.isGap(col, row, null) == MaybeBoolean.True) continue;
            if (viewer.settings.viewMode.isComparative() && viewer.sequences.isGap(refRow, row, null) == MaybeBoolean.True) continue;

            // A cell matches when the comparator highlights it against the reference residue under
            // the current comparison settings.
            if (viewer.highlighting.residueComparator.isHighlighted(refChar, c, viewer.getComparisonSettings())) {
                break;
            }

        }


        // The sequence range comes first and the residue range second, each with an exclusive end,
        // so this region covers only the found cell.
        SequenceRegion sequenceRegion = new SequenceRegion(col, col + 1, row, row + 1);
        // This is read before setSelection replaces the selection, so the wrap message appears
        // only when a selection existed before the search.
        boolean lookAtSelection = viewer.selectionModel.hasSelection();

        viewer.selectionModel.setSelection(new RegionPairList(sequenceRegion), true, true);

        if (wraps > 0 && lookAtSelection) {
            viewer.statusBar.setStatus("No matches found - searched from " + (forward ? "start" : "end"), true);
        }

        applyPendingDelay();
    }

    private long lastActionTime = 0;
    private static double savedDelay = -1;
    /**
     * Only on this searcher's first search, a delay captured earlier is restored if it exceeds the
     * scroller's current delay. Every search then records its time, which captureDelay checks.
     */
    private void applyPendingDelay() {
        if (lastActionTime == 0 && savedDelay >= 0 && savedDelay > viewer.scroller.delay) {
            viewer.scroller.setDelay(savedDelay);
        }
        lastActionTime = System.currentTimeMillis();
    }

    /**
     * The delay is captured only if a search ran within the last 3000 ms, and delays under 0.25
     * are stored as 0. savedDelay is static, so a later searcher can restore it.
     */
    public void captureDelay() {
        if (lastActionTime > 0 && lastActionTime > System.currentTimeMillis() - 3000) {
            savedDelay = viewer.scroller.delay;
            if (savedDelay < 0.25) {
                savedDelay = 0;
            }
        }
    }

    /**
     * Builds the warning used when no pattern can be made from a query; it lists the code of every
     * state of the sequence type, joined with no separator.
     */
    public static String illegalSymbolsMessage(String searchText, SequenceType type) {
        List<String> symbols = new ArrayList<String>(type.getStateCount());
        for (State state : type.getStates()) {
            symbols.add(state.getCode());
        }
        return "The search string '"+searchText+"' contains illegal "+type.getName()+" symbols. " +
                "Valid symbols are: "+StringUtilities.join("", symbols);
    }

    /**
     * As a non-static inner class, it is created through a SequenceSearcher instance. Each
     * sub-option is indented by a blank label in a horizontal row and registered as a dependent of
     * its parent check box.
     */
    class SequenceViewerFindableAdditionalOptions extends Options {
        private BooleanOption interpretAmbiguitiesOption;
        private BooleanOption caseSensitiveOption;
        private BooleanOption searchHorizontally;
    	/**
    	 * It is set in its declaration, so it is added before the options the constructor adds and
    	 * already exists when the constructor calls addDependent on it.
    	 */
    	private BooleanOption searchInSequence = addBooleanOption("searchInSequence", "In Sequence", true);
		private BooleanOption searchInAnnotations;

		public SequenceViewerFindableAdditionalOptions(boolean isMultipleSequences) {
            beginAlignHorizontally("", false);
            addLabel("    ");
            interpretAmbiguitiesOption = addBooleanOption("interpret_ambiguities", "Interpret Ambiguities", true);
            endAlignHorizontally();
            interpretAmbiguitiesOption.setDescription("Let ambiguity symbols (e.g. Y) in the query match less ambiguous symbols (C, T) in the sequence.");
            interpretAmbiguitiesOption.setProOnly(true);
            searchInSequence.addDependent(interpretAmbiguitiesOption, true);

            searchInAnnotations = addBooleanOption("searchInAnnotations", "In Annotations" + (isMultipleSequences ? " or Sequence Names" : ""), true);

            beginAlignHorizontally("", false);
            addLabel("    ");
            caseSensitiveOption = addBooleanOption("case_sensitive", "Case Sensitive", false);
            endAlignHorizontally();

            searchInAnnotations.addDependent(caseSensitiveOption, true);

            if (isMultipleSequences) {
                searchHorizontally = addBooleanOption("searchHorizontally", "Search Horizontally First", false);
                searchHorizontally.setDescription(
                        "Finds the next match in the same sequence before moving to the next sequence instead of finding the " +
                                "next match in the same column before moving to the next column.");
            }

        }

        public boolean isSearchHorizontally() {
            // The option exists only for more than one sequence, so a single sequence reads as
            // false.
            return searchHorizontally != null && (Boolean)searchHorizontally.getValue();
        }

        public boolean isCaseSensitive() {
			// Only matchesText reads this, so it affects name, annotation and qualifier text, but
			// not residue patterns, which ViewerFindable builds from a lower-cased query.
			return (Boolean)caseSensitiveOption.getValue();
		}

		public boolean isSearchInResidues() {
			return (Boolean)searchInSequence.getValue();
		}

		public boolean isSearchInAnnotations() {
			return (Boolean)searchInAnnotations.getValue();
		}

		public boolean isInterpretAmbiguities() {
            return (Boolean)interpretAmbiguitiesOption.getValue();
		}
	}

    /**
     * Created once for each searcher and returned by getFindable.
     */
    private Findable findable = new ViewerFindable(this);


    /**
     * Returns the offset in sequence initialRow where find starts, based on the current selection;
     * initialMinIndex and initialMaxIndex bound the selected sequences. Horizontal forward gives
     * sequences before the selection a start at maxSequenceLength, so nothing is found there, and
     * sequences after it a start at 0. Column-first forward gives a start one past the selection
     * to sequences up to the selected one. For example, with a caret at offset 10 in sequence 2,
     * sequences 0 to 2 start at 11 and sequences 3 and later start at 10.
     */
    static int nextSearchIndex(SequenceViewer2 viewer, boolean forward, int initialRow, boolean searchFromStart, boolean searchHorizontally) {
        RegionPairList selection = viewer.selectionModel.getSelection();
        boolean isSingleLocation = viewer.selectionModel.isSingleLocation();
        int firstResult = selection.getSpan().getMin();
        int initialMinIndex = selection.getAllSpan().getMin();
        int initialMaxIndex = selection.getAllSpan().getMaxInclusive();

        // This stays 0, so each -persistence term has no effect and Math.max(persistence, x) only
        // keeps x from going below 0.
        int persistence = 0;
        if (searchFromStart) {
            return forward ? 0 : viewer.maxSequenceLength-1-persistence;
        }
        else if (searchHorizontally) {
            if (forward) {
                if (initialRow < initialMinIndex) {
                    return viewer.maxSequenceLength-persistence;
                }
                if (initialRow > initialMinIndex) {
                    return persistence;
                }

                // With a single caret, the caret position itself is skipped; with a wider
                // selection, the search starts at the selection's first offset.
                if (isSingleLocation) return firstResult+1;

                return Math.max(persistence, firstResult);
            } else {
                if (initialRow < initialMinIndex) {
                    return viewer.maxSequenceLength-1-persistence;
                }
                if (initialRow > initialMinIndex) {
                    // Horizontal backward excludes sequences after the selection by starting them
                    // at -1.
                    return -1;
                }

                if (isSingleLocation) return firstResult-1;

                return firstResult;
            }
        }
        else {
            int result = firstResult;
            if (forward) {
                if (initialRow < initialMinIndex || (initialRow == initialMinIndex && isSingleLocation)) {
                    result++;
                }
                result = Math.max(persistence, result);
            } else {
                // Backward, sequences after the last selected one, or that one with a caret, start
                // one before the selection, so earlier columns are searched.
                if (initialRow > initialMaxIndex || (initialRow == initialMaxIndex && isSingleLocation)) {
                    result--;
                }
            }
            return result;
        }
    }

    /**
     * Forward, it takes the first match of the forward and reverse-complement patterns at or after
     * startCharacter and keeps the one that starts earlier; forward wins ties. Backward, it takes
     * the last match of each starting at or before startCharacter and keeps the one that starts
     * later; forward again wins ties. It returns null when there is no match or when a forward
     * start lies at or past the end of the text.
     */
    static MatchResult findMatch(boolean forward, int sequenceIndex, int startCharacter, Pattern pattern, Pattern reverseComplementPatten, CharSequence searchText, String searchString) {
        MatchResult result = null;
        // This lets the backward search see past startCharacter, so a match that starts by then
        // but extends beyond it is still found; a 4-character query gives 6.
        int extraCharactersToAllowMatchDespiteCaret = searchString.length()+2;
        if (forward) {
            if (startCharacter < searchText.length()) {
                if(pattern != null) {
                    Matcher matcher = pattern.matcher(searchText);
                    if (matcher.find(startCharacter)) {
                        result = new MatchResult(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, false);
                    }
                }
                if(reverseComplementPatten != null) {
                    Matcher reverseComplementMatcher = reverseComplementPatten.matcher(searchText);
                    if (reverseComplementMatcher.find(startCharacter) && (result == null || reverseComplementMatcher.start() < result.start)){
                        result = new MatchResult(sequenceIndex, reverseComplementMatcher.start(), reverseComplementMatcher.end() - reverseComplementMatcher.start(), -1, true);
                    }
                }
            }
        } else {
            CharSequence searchTextCopy = searchText;
            // Backward text is cut to startCharacter + query length + 1 characters; for example,
            // start 10 with query acgt keeps the first 15.
            if (startCharacter + searchString.length() + 1 < searchText.length()) {
                searchTextCopy = searchText.subSequence(0, startCharacter + searchString.length() + 1);
            }
            if(pattern != null) {
                Matcher matcher = findLastMatchBefore(pattern, searchTextCopy, extraCharactersToAllowMatchDespiteCaret, startCharacter);
                if (matcher != null) {
                    result = new MatchResult(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, false);
                }
            }
            if(reverseComplementPatten != null) {
                Matcher matcher = findLastMatchBefore(reverseComplementPatten, searchTextCopy, extraCharactersToAllowMatchDespiteCaret, startCharacter);
                if (matcher != null && (result == null || matcher.start() > result.start)) {
                    result = new MatchResult(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, true);
                }
            }
        }
        return result;
    }

    /**
     * annotationIndex is -1 for residue and name hits; otherwise it indexes the sequence's
     * annotation list. reverseStrand marks hits of the reverse-complement pattern.
     */
    static class MatchResult {
        final int sequenceIndex;
        final int start;
        final int length;
        final int annotationIndex;
        final boolean reverseStrand;

        MatchResult(int sequenceIndex, int start, int length, int annotationIndex, boolean isOppositeStrand) {
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.length = length;
            this.annotationIndex = annotationIndex;
            this.reverseStrand = isOppositeStrand;
        }

        /**
         * True when this result comes strictly earlier in the chosen order: sequence first, then
         * start, when searching horizontally, otherwise start first, then sequence. Equal results
         * give false.
         */
        public boolean isBetterThan(MatchResult result, boolean searchHorizontal) {
            if(searchHorizontal) {
                return sequenceIndex < result.sequenceIndex || (sequenceIndex == result.sequenceIndex && start < result.start);
            }
            else {
                return start < result.start || (start == result.start && sequenceIndex < result.sequenceIndex);
            }
        }
    }

    /**
     * Finds the last matches of a regex between from and to. You can include something within <code>lookAheadGap</code>
     * characters of where the actual regex match can be found, in case of look-ahead in the regex.
     *
     * @return The Matcher in whatever state it is after the last successful  <code>matcher.find(i)</code> call.
     */
    private static Matcher findLastMatchBefore(Pattern pattern, CharSequence searchText, int lookAheadGap, int to) {
        return findLastMatchInRange(pattern, searchText, lookAheadGap, 0, to);
    }

    /**
     * Ranges wider than 100 are halved, and the right half is tried first, so the first non-null
     * result is the last match in the whole range. For example, 0..250 tries 189..250, then
     * 126..188, then 0..125.
     */
    private static Matcher findLastMatchInRange(Pattern pattern, CharSequence searchText, int lookAheadGap, int from, int to) {
        if (to - from > 100) {
            int mid = (from + to) / 2;
            Matcher right = findLastMatchInRange(pattern, searchText, lookAheadGap, mid + 1, to);
            if (right != null)
                return right;
            return findLastMatchInRange(pattern, searchText, lookAheadGap, from, mid);
        }
        else {
            // Text past to + lookAheadGap is dropped to limit the matcher's work, while still
            // leaving room for a match that starts by 'to' to finish.
            if (searchText.length() > to + lookAheadGap) {
                searchText = searchText.subSequence(0, (to + lookAheadGap));
            }

            Matcher matcher = pattern.matcher(searchText);
            int i = from;
            int last = -1;
            boolean atLeastOnce = false;
            // Each find restarts one past the previous start, so overlapping matches are all
            // visited; the loop stops at the first match that starts after 'to'.
            while (i < searchText.length() && matcher.find(i) && matcher.start() <= to) {
                last = matcher.start();
                i = last+1;
                atLeastOnce = true;
            }
            if(atLeastOnce) {
                // The loop above had at least one match but now the current state of the Matcher may not represent the result we want so call find to undo this.
                boolean findSucceeded = matcher.find(last);
                assert findSucceeded;
                return matcher;
            }
            return null;
        }
    }

    /**
     * A plain substring test, not a regex, which lower-cases both sides unless Case Sensitive is
     * ticked. Null text never matches, and an empty query matches any non-null text.
     */
    static boolean matchesText(String text, Findable.FindOptions options) {
        if (text == null) return false;
        // The additional options must be the kind ViewerFindable supplies, or this cast throws.
        SequenceViewerFindableAdditionalOptions searcher = (SequenceViewerFindableAdditionalOptions)options.getAdditionalOptions();
        String searchString = options.getText();
        if (!searcher.isCaseSensitive()) {
            searchString = searchString.toLowerCase();
            text = text.toLowerCase();
        }
        int i = text.indexOf(searchString);
        return i >= 0;
    }
}

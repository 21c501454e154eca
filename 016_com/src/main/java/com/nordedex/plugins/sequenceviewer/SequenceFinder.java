/*
 * Search support for a sequence viewer. It owns the Findable used for motif and text search, and
 * supplies that Findable's position rules, regex matching, text matching and option panel. It also
 * has its own highlight walk, which can run on a background thread. MatchIterator steps over cells
 * in display order and wraps at the ends. performFind selects the first cell that passes the
 * viewer's annotation, residue-state and colour-scheme checks. lastFindTime and the static
 * savedProgress together carry a scroll position from recent finds over to the next finder.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.ArrayUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

public class SequenceFinder {

    /**
     * Stays 0 until this finder has made its first successful highlight find. It is read by the
     * restore and save scroll logic below.
     */
    private long lastFindTime = 0;

    /**
     * Static, so it is shared by every finder. -1 means nothing has been saved.
     */
    private static double savedProgress = -1;

    SequenceViewerController viewer;

	@SuppressWarnings({"UnusedDeclaration"})
	static boolean useCompositeProgress = true;
    /**
     * Field initializers run before the constructor body, so viewer is still null here.
     * SearchFindable only stores the finder and reads viewer later.
     */
    private Findable findable = new SearchFindable(this);

    public SequenceFinder(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    public Findable getFindable() {
        return findable;
    }

    /**
     * Runs performFind on a new thread behind a cancellable progress frame. The frame is marked
     * complete whether or not a match was found.
     */
    public void startFindInBackground(final boolean forwards, final boolean restrictToReference, final boolean excludeReference) {
        String highlightTypeName = viewer.controls.highlighting.highlightWhat.getValue().getName();
        String title = "Find " + (forwards ? "next" : "previous") + " " + highlightTypeName;
        String text = "Finding " + (forwards ? "next" : "previous") + " " + highlightTypeName;
        final ProgressFrame progressFrame = new ProgressFrame(title, text, 500, true, ComponentUtil.getParentWindow(viewer.canvas));
        final Thread thread = new Thread("findNextFeature") {
            @Override
            public void run() {
                performFind(forwards, restrictToReference, excludeReference, progressFrame);
                progressFrame.setComplete();
            }
        };
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    public void performFind(boolean forwards, boolean restrictToReference, boolean excludeReference, ProgressListener progress) {
        // A gapOffset of 0 also means MatchIterator has no indices to step through, so there is
        // nothing to search.
        if (viewer.gapOffset == 0) {
            return;
        }
        progress = viewer.consensus.wrapProgress(progress);
        if (progress.isCanceled()) {
            return;
        }
        viewer.focusCanvas();

        // The walk starts from the minimum index of the selected sequences and of the selected
        // residues. The first is clamped to 0 and the second to the start offset below.
        int seqIndex = viewer.selectionModel.getSelectedSequences().getMin();
        int residueIndex = viewer.selectionModel.getSelectedResidues().getMin();

        int minPos = viewer.getStartOffset();

        // refSeq is the contig reference row when highlighting compares to the reference,
        // otherwise -1, the consensus row in getCandidateSequences.
        int refSeq = viewer.controls.highlighting.isHighlightComparedToReferenceInsteadOfConsensus() ? viewer.contigReference.getIndex() : -1;
        // For comparative highlighting, the compared row itself is skipped. Otherwise notPos is
        // Integer.MIN_VALUE, which no candidate equals.
        int notPos = !viewer.controls.highlighting.highlightWhat.getValue().isComparative() ? Integer.MIN_VALUE : refSeq;

        if (seqIndex < 0) {
            seqIndex = 0;
        }
        if (residueIndex < minPos) residueIndex = minPos;

        MatchIterator matchIterator = new MatchIterator(seqIndex, residueIndex, forwards, progress, restrictToReference);
        while (matchIterator.advance()) {
            final int position = matchIterator.position;
            final int sequence = matchIterator.sequenceIndex;
            // restrictToReference keeps only the consensus row (-1) and the reference row, and
            // excludeReference drops exactly those two.
            if (position == notPos ||
                    restrictToReference && position != -1 && position != viewer.contigReference.getIndex() ||
                    excludeReference && (position == -1 || position == viewer.contigReference.getIndex())) continue;

            char residue = viewer.sequenceStore.getResidue(position, sequence);
            char refResidue = viewer.sequenceStore.getResidue(refSeq, sequence);
            if (!viewer.annotationManager.hasAnnotationAt(position, sequence) && viewer.sequenceStore.getResidueState(position, sequence, null) != MaybeBoolean.True &&
                    !(viewer.controls.highlighting.highlightWhat.getValue().isComparative() && viewer.sequenceStore.getResidueState(refSeq, sequence, null) == MaybeBoolean.True)
                    && viewer.sequencePainter.colorScheme.isSimilar(refResidue, residue, viewer.isNucleotide())) {
                final SelectedRegion selectedRegion = new SelectedRegion(position, position + 1, sequence, sequence + 1);
                // Read on this thread before the new selection replaces the old one.
                final boolean hadSelection = viewer.selectionModel.hasSelection();
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        viewer.selectionModel.setSelectionState(new SequenceViewerSelectionState(selectedRegion), true, true);

                        // The wrap notice appears only when a selection existed to search past.
                        if (matchIterator.wrapped && hadSelection) {
                            viewer.panel.setStatus("No matches found - searched from " + (forwards ? "start" : "end"), true);
                        }
                        updateFindTime();
                    }
                });
                // Stops at the first qualifying cell.
                return;
            }
        }
        // A cancelled walk leaves the status unchanged.
        if (!progress.isCanceled()) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    viewer.panel.setStatus("No matches found", true);
                }
            });
        }
    }

    private void updateFindTime() {
        // A position is restored only by a finder whose lastFindTime is still 0, and only if the
        // saved position is further on than the current scroll.
        if (lastFindTime == 0 && savedProgress >= 0 && savedProgress > viewer.scrollController.scrollPosition) {
            viewer.scrollController.setScrollPosition(savedProgress);
        }
        lastFindTime = System.currentTimeMillis();
    }

    public void saveProgressIfRecent() {
        // Saves only within 3000 ms of this finder's last successful find. Because savedProgress
        // is static, the position is applied by the first find of a finder that has not yet found
        // anything.
        if (lastFindTime <= 0 || lastFindTime <= System.currentTimeMillis() - 3000) return;
        savedProgress = viewer.scrollController.scrollPosition;
        // Positions below 0.25 are stored as 0.0, and restoring needs a saved value greater than
        // the current scroll. A scroll of 0.1 therefore saves 0.0, which is never restored unless
        // the current position is below 0.
        if (savedProgress < 0.25) {
            savedProgress = 0.0;
        }
    }

    /**
     * Walks (sequenceIndex, position) pairs. For each sequenceIndex, from 0 to sequenceCount - 1
     * with wrap-around, the candidates are the indices from getSequencesCoveringArray (plus -1
     * when a consensus exists), sorted in display order for the direction. position is the current
     * candidate.
     */
    private class MatchIterator {
        int[] candidates;
        int sequenceIndex;
        int position;
        int candidateIndex;
        boolean forwards;
        final int sequenceCount;
        /**
         * The walk ends after sequenceCount + 2 steps of sequenceIndex, which covers every index
         * and wraps back past the start.
         */
        int rounds = 0; // How many times through the loop
        final ProgressListener progressListener;
        private boolean wrapped=false;
		/**
		 * Set only when only the reference is wanted: consensus -1 if present, then the reference
		 * row, reversed for backward search, and used for every sequenceIndex.
		 */
		private int[] fixedSequences;

		private MatchIterator(int sequenceIndex, int residueIndex, boolean forwards, ProgressListener progressListener, boolean onlyReference) {
			if(onlyReference){
				List<Integer> sequences = new ArrayList<Integer>();
				if(viewer.getStartOffset() == -1){
					sequences.add(-1);
				}
				if(viewer.contigReference.getIndex() >= 0){
					sequences.add(viewer.contigReference.getIndex());
				}
				if(!forwards){
					Collections.reverse(sequences);
				}
				fixedSequences = new int[sequences.size()];
				for (int i = 0; i < fixedSequences.length; i++) {
					fixedSequences[i] = sequences.get(i);
				}
			}

            this.forwards = forwards;
            this.sequenceIndex = sequenceIndex;
            this.progressListener = progressListener;
            candidates = getCandidateSequences(sequenceIndex);
            // Candidates are compared in display order, so the starting residueIndex is mapped the
            // same way.
            int displayResidueIndex = toDisplayPosition(residueIndex);

            candidateIndex = 0;
            position = residueIndex;
            sequenceCount = viewer.getGapOffset();

            // After the scan, candidateIndex is the first candidate displayed at or after
            // residueIndex. advance() increments before reading, so stepping back one makes the
            // first advance land on that candidate itself unless the caret is at its end.
            if (forwards) {
                while (candidateIndex < candidates.length &&
                        toDisplayPosition(candidates[candidateIndex]) < displayResidueIndex) { // Fast forward to next position
                    candidateIndex++;
                }
                if (!viewer.selectionModel.isCaretAtEnd()) {
                    candidateIndex--;
                }
            } else {
                // Candidates are sorted in descending display order here. The first advance
                // therefore moves past the first candidate at or before residueIndex.
                while (candidateIndex < candidates.length &&
                        toDisplayPosition(candidates[candidateIndex]) > displayResidueIndex) { // Fast forward to next position
                    candidateIndex++;
                }
            }

        }

        /**
         * Returns false when the rounds run out or when setProgress reports cancellation. Empty
         * candidate lists are skipped by the loop. With sequenceCount 10, starting at 4 forwards,
         * rounds 1 to 11 visit 5 to 9 and then 0 to 5, and round 12 ends the walk.
         */
        public boolean advance() {
            candidateIndex++;

            while (candidateIndex >= candidates.length) {
                // Move on to the next index in the search direction
                if (forwards) {
                    sequenceIndex++;
                } else {
                    sequenceIndex--;
                }

                rounds++;
                if (rounds == sequenceCount+2) return false;

                if (progressListener.setProgress(rounds,sequenceCount+2)) return false;

                if (sequenceIndex >= sequenceCount) {
                    sequenceIndex = 0;
                    wrapped = true;
                }
                if (sequenceIndex < 0) {
                    sequenceIndex = sequenceCount - 1;
                    wrapped = true;
                }
                candidates = getCandidateSequences(sequenceIndex);
                candidateIndex = 0;
            }
            position = candidates[candidateIndex];
            return true;
        }

        /**
         * With a consensus, -1 is included as a candidate before sorting. The fixed list, when
         * set, is returned already in direction order.
         */
        private int[] getCandidateSequences(int sequenceIndex) {
			if(fixedSequences != null){
				return fixedSequences;
			}
            int[] sequences = viewer.sequenceStore.sequences.getSequencesCoveringArray(sequenceIndex);
            int[] candidates;
            if (viewer.getStartOffset() == -1) { // there is a consensus
                candidates = new int[sequences.length + 1];
                candidates[0] = -1;
                System.arraycopy(sequences, 0, candidates, 1, sequences.length);
            } else {
                candidates = new int[sequences.length];
                System.arraycopy(sequences, 0, candidates, 0, sequences.length);
            }
            sortCandidates(candidates);
            return candidates;
        }

        /**
         * In contig display, rows are mapped through contigOrdering. Otherwise the index is its
         * own display position.
         */
        private int toDisplayPosition(int in) {
            if (viewer.viewportModel.isContigDisplay()) {
                return viewer.contigOrdering.getDisplayIndex(in);
            }
            return in;
        }

        /**
         * Candidates are reordered by their display keys using sortTwinIntArrays. Backwards, each
         * key becomes Integer.MAX_VALUE minus the key, which reverses the order: display 5 gets a
         * smaller key than display 2, so it comes first.
         */
        private void sortCandidates(int[] candidates) {
            if (candidates.length <= 1) {
                return;
            }
            int[] transformed = new int[candidates.length];
            for (int i = 0; i < candidates.length; i++) {
                transformed[i] = toDisplayPosition(candidates[i]);
                if (!forwards) {
                    // Reverse the sort order when searching backwards
                    transformed[i] = Integer.MAX_VALUE - transformed[i];
                }

            }
            ArrayUtilities.sortTwinIntArrays(transformed, candidates);
        }
    }

    /**
     * Orders row indices for searching. Integer.MIN_VALUE sorts first and Integer.MAX_VALUE last.
     * In contig display, non-negative indices are compared by display index, and negatives such as
     * the consensus -1 are compared as is. Ties, and non-contig display, fall back to the raw
     * difference.
     */
    private int comparePositions(int index1, int index2) {
        if (index1 == index2) return 0;
        if (index1 == Integer.MIN_VALUE || index2 == Integer.MAX_VALUE) {
            return -1;
        }
        if (index2 == Integer.MIN_VALUE || index1 == Integer.MAX_VALUE) {
            return 1;
        }
        if (viewer.viewportModel.isContigDisplay()) {
            int disIndex1 = index1 >= 0 ? viewer.contigOrdering.getDisplayIndex(index1) : index1;
            int disIndex2 = index2 >= 0 ? viewer.contigOrdering.getDisplayIndex(index2) : index2;
            int result = disIndex1 - disIndex2;
            if (result != 0) return result;
        }
        return index1 - index2;
    }

    /**
     * Returns the residue position in row nextSeq from which a search may start, based on the
     * selection's top-left corner and whether the caret is at its end. Callers accept matches at
     * this position or beyond it in the search direction.
     */
    int nextSelectionStart(SequenceViewerController viewer, boolean forwards, int nextSeq, boolean fromBoundary, boolean horizontally) {
        SequenceViewerSelectionState state = viewer.selectionModel.getSelectionState();
        boolean isAtEnd = viewer.selectionModel.isCaretAtEnd();
        int residueIndex = state.getBoundingSelectedResidues().getMin();
        int seqIndex = state.getBoundingSelectedSequences().getMin();
        int maxSelSeqIndex = state.getBoundingSelectedSequences().getMaxInclusive();

        // A boundary search covers the whole row: from 0 forwards, or from the last column
        // backwards.
        if (fromBoundary) {
            if (forwards) {
                return 0;
            } else {
                return viewer.gapOffset - 1;
            }
        } else if (horizontally) {
            // Row-first order. Forwards, rows before the selected one are already passed, so
            // gapOffset excludes every match. Later rows start at 0. The selected row starts after
            // the caret. Selection at residue 40 in row 3 with the caret at the end gives 41 for
            // row 3, 0 for row 5 and gapOffset for row 1.
            if (forwards) {
                if (comparePositions(nextSeq, seqIndex) < 0) {
                    return viewer.gapOffset;
                } else if (comparePositions(nextSeq, seqIndex) > 0) {
                    return 0;
                } else if (isAtEnd) {
                    return residueIndex + 1;
                } else {
                    return Math.max(0, residueIndex);
                }
            } else {
                // Backwards, rows before the selected one are still ahead and are searched in
                // full. Later rows get -1 and so accept nothing.
                if (comparePositions(nextSeq, seqIndex) < 0) {
                    return viewer.gapOffset - 1;
                } else if (comparePositions(nextSeq, seqIndex) > 0) {
                    return -1;
                } else if (isAtEnd) {
                    return residueIndex - 1;
                } else {
                    return residueIndex;
                }
            }
        } else {
            // Column-first order. Forwards, rows ordered before the selected one already had this
            // column, so they start one column later, as does the selected row when the caret is
            // at its end. Backwards, rows after the last selected row start one column earlier.
            int nextResidue = residueIndex;
            if (forwards) {
                if (comparePositions(nextSeq, seqIndex) < 0 || nextSeq == seqIndex && isAtEnd) {
                    nextResidue++;
                }
                nextResidue = Math.max(0, nextResidue);
            } else {
                if (comparePositions(nextSeq, maxSelSeqIndex) > 0 || nextSeq == maxSelSeqIndex && isAtEnd) {
                    nextResidue--;
                }
            }
            return nextResidue;
        }
    }

    public static String illegalSymbolsMessage(String text, SequenceType sequenceType) {
        // The valid symbols are the alphabet's state codes, joined with no separator.
        List<String> letters = new ArrayList<String>(sequenceType.getStateCount());
        for (State state : sequenceType.getStates()) {
            letters.add(state.getCode());
        }
        return "The search string '" + text + "' contains illegal " + sequenceType.getName() + " symbols. " +
                "Valid symbols are: " + StringUtilities.join("", letters);
    }

    /**
     * One candidate hit. start and length are in gapped sequence coordinates. annotationIndex is
     * -1 unless the hit came from an annotation, and reverseStrand marks reverse-complement or
     * reverse-frame hits.
     */
    class SearchMatch {
        final int sequenceIndex;
        final int start;
        final int length;
        final int annotationIndex;
        final boolean reverseStrand;
        final String description;

        SearchMatch(int sequenceIndex, int start, int length, int annotationIndex, boolean reverseStrand, String description) {
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.length = length;
            this.annotationIndex = annotationIndex;
            this.reverseStrand = reverseStrand;
            this.description = description;
        }

        /**
         * Horizontal order compares row order, then start. Otherwise it compares start, then row
         * order. A hit in row 1 at 50 comes before one in row 2 at 5 horizontally, but after it
         * otherwise. Equal hits never come before each other.
         */
        public boolean comesBefore(SearchMatch otherMatch, boolean horizontally) {
            if (horizontally) {
                return comparePositions(sequenceIndex, otherMatch.sequenceIndex) < 0 || sequenceIndex == otherMatch.sequenceIndex && start < otherMatch.start;
            } else {
                return start < otherMatch.start || start == otherMatch.start && comparePositions(sequenceIndex, otherMatch.sequenceIndex) < 0;
            }
        }

        /**
         * A hit must lie at or past startPos in the search direction and beat the current best. On
         * an exact tie with the best, comesBefore is false, so the earlier hit is kept forwards
         * and the later one replaces it backwards.
         */
        public boolean isAcceptable(SearchMatch bestMatch, boolean searchHorizontally, boolean forwards, int startPos) {
            if (forwards) {
                if (start < startPos) {
                    return false;
                }
            } else {
                if (start > startPos) {
                    return false;
                }
            }
            if (bestMatch == null) {
                return true;
            }
            return comesBefore(bestMatch, searchHorizontally) == forwards;
        }
    }

    /**
     * Finds the first match in forward or backward direction. If both a forward and a reverse pattern
     * are specified, the first match of either pattern in the search direction is returned.
     * @param forwards search direction
     * @param sequenceIndex sequence we are searching
     * @param startIndexExclusive offset from which to search
     * @param forwardPattern pattern in the forward direction, or null
     * @param reversePattern pattern in the reverse direction, or null
     * @param sequence sequence to search
     * @param motif search motif, whose length sets how far past the start position to look
     * @return the match found, or null
     */
    final SearchMatch findMatchInSequence(boolean forwards, int sequenceIndex, int startIndexExclusive,
                                          Pattern forwardPattern, Pattern reversePattern, CharSequence sequence, String motif) {
        SearchMatch bestMatch = null;

        // To find the last region we need to look a bit past the end to check for overlapping regions that
        // start before the endPos
        int lookAhead = motif.length() + 2;
        // Leading gaps are split off and matching runs on the ungapped internal residues, so
        // startPos is shifted into those coordinates.
        SequenceCharSequence parts = SequenceCharSequence.valueOf(sequence);
        int leadingGapLength = parts.getLeadingGapsLength();
        int startPos = startIndexExclusive - leadingGapLength;
        CharSequence subSequence = parts.getInternalCharSequence();
        if (startPos < 0) {
            if (forwards) {
                startPos = 0;
            } else {
                return null; // Off the sequence from reverse so no match
            }
        }
        if (startPos > subSequence.length()) {
            startPos = subSequence.length();
        }

        // Errors thrown by regex matching, such as stack overflows, are rethrown as runtime exceptions
        if (forwards) {
            // Forwards, java.util.regex find(startPos) returns the first match starting at or
            // after startPos.
            if (startPos < subSequence.length()) {
                try {
                    if (forwardPattern != null) {
                        Matcher matcher = forwardPattern.matcher(subSequence);
                        if (matcher.find(startPos)) {
                            bestMatch = new SearchMatch(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, false, null);
                        }
                    }
                    if (reversePattern != null) {
                        Matcher matcher = reversePattern.matcher(subSequence);
                        if (matcher.find(startPos)) {
                            // The forward-pattern hit wins a tie, because the reverse hit must
                            // start strictly earlier.
                            if (bestMatch == null || matcher.start() < bestMatch.start) {
                                bestMatch = new SearchMatch(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, true, null);
                            }
                        }
                    }
                } catch (Throwable e) {
                    throw new RuntimeException("Stack overflow when searching", e);
                }
            }
        } else {
            CharSequence forStore = subSequence;
            // Backwards, the text is cut a little past startPos, so matches that start at or
            // before startPos can still be completed.
            int endPos = startPos + motif.length() + 1;
            if (endPos < subSequence.length()) {
                forStore = subSequence.subSequence(0, endPos);
            }
            // Java regex package only searches forwards, so we look for all matches and bullrush to find the last
            if (forwardPattern != null) {
                Matcher matcher = findLastMatch(forwardPattern, forStore, lookAhead, startPos);
                if (matcher != null) {
                    bestMatch = new SearchMatch(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, false, null);
                }
            }
            if (reversePattern != null) {
                Matcher matcher = findLastMatch(reversePattern, forStore, lookAhead, startPos);
                if (matcher != null) {
                    // A reverse hit replaces the forward one only if it starts strictly later.
                    if (bestMatch == null || matcher.start() > bestMatch.start) {
                        bestMatch = new SearchMatch(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, true, null);
                    }
                }
            }
        }

        if (leadingGapLength != 0 && bestMatch != null) {
            // Shifts the hit back into gapped coordinates, so callers compare it with gapped
            // selection positions.
            return new SearchMatch(bestMatch.sequenceIndex, bestMatch.start + leadingGapLength, bestMatch.length, bestMatch.annotationIndex, bestMatch.reverseStrand, null);
        }
        return bestMatch;
    }

    /**
     * Finds the last match starting anywhere in [0, endAt].
     */
    private static Matcher findLastMatch(Pattern pattern, CharSequence sequence, int lookAhead, int endAt) {
        try {
            return findLastMatchInRange(pattern, sequence, lookAhead, 0, endAt);
        } catch (Throwable e) {
            // Errors thrown by regex matching, such as stack overflows, are rethrown as runtime exceptions
            throw new RuntimeException("Stack overflow when searching", e);
        }
    }

    /**
     * Ranges wider than 100 are halved, and the upper half is searched first so that its last
     * match returns without scanning lower. 0 to 250 becomes 126 to 250, which splits into 189 to
     * 250 and 126 to 188, and only then 0 to 125.
     */
    private static Matcher findLastMatchInRange(Pattern pattern, CharSequence sequence, int lookAhead, int startRange, int endRange) {
        if (endRange - startRange > 100) {
            int midRange = (startRange + endRange) / 2;
            Matcher matcher = findLastMatchInRange(pattern, sequence, lookAhead, midRange + 1, endRange);
            if (matcher != null) {
                return matcher;
            }
            return findLastMatchInRange(pattern, sequence, lookAhead, startRange, midRange);
        }
        // The text is cut at endRange + lookAhead. A match starting near endRange can still
        // complete, but scanning does not run to the end of a long sequence.
        if (sequence.length() > endRange + lookAhead) {
            sequence = sequence.subSequence(0, endRange + lookAhead);
        }
        Matcher matcher = pattern.matcher(sequence);
        int lastMatchStart = -1;
        int start = startRange;
        // Each pass searches from one past the previous start, which also finds overlapping
        // matches. It stops when there is no match or the next one starts beyond endRange.
        while (start < sequence.length()) {
            if (matcher.find(start) && matcher.start() <= endRange) {
                lastMatchStart = matcher.start();
            }
            else {
                break; // Either no more matches or next is too far
            }
            start = lastMatchStart + 1;
        }
        if (lastMatchStart >= 0) {
            // Re-running find at the last start leaves the matcher positioned on that match, so
            // callers can read start() and end().
            boolean matches = matcher.find(lastMatchStart);
            assert matches;
            return matcher;
        } else {
            return null;
        }
    }

    /**
     * Substring test on options' text. A null string never matches, and both sides are lower-cased
     * unless the case-sensitive option is on.
     */
    static boolean matchesText(String string, Findable.FindOptions options) {
        if (string == null) return false;
        SequenceViewerFindableAdditionalOptions startOptions = (SequenceViewerFindableAdditionalOptions) options.getAdditionalOptions();
        String text = options.getText();
        if (!startOptions.isCaseSensitive()) {
            text = text.toLowerCase();
            string = string.toLowerCase();
        }
        return string.indexOf(text) >= 0;
    }

    /**
     * Option panel for the viewer find. Each sub-option is indented by a blank label in a
     * horizontal row and added as a dependent of its parent checkbox: the ambiguity and
     * translation options under In Sequence, and case sensitivity under In Annotations.
     */
    class SequenceViewerFindableAdditionalOptions extends Options {
        private Options.BooleanOption interpretAmbiguitiesInQueryOption;
        private Options.BooleanOption interpretAmbiguitiesInSequenceOption;
        private Options.BooleanOption searchTranslations;
        private BooleanOption caseSensitiveOption;
        private BooleanOption searchInSequence = addBooleanOption("searchInSequence", "In Sequence", true);
        private BooleanOption searchInAnnotations;
        private BooleanOption searchHorizontally;

        public SequenceViewerFindableAdditionalOptions(boolean isMultiple, boolean isAlignment, boolean isNucleotide) {
            beginAlignHorizontally("", false);
            addLabel("    ");
            interpretAmbiguitiesInQueryOption = addBooleanOption("interpret_ambiguities_in_query", "Interpret Ambiguities In Query", true);
            endAlignHorizontally();
            interpretAmbiguitiesInQueryOption.setDescription("Let ambiguity symbols (e.g. Y) in the query match less ambiguous symbols (C, T) in the sequence.");
            interpretAmbiguitiesInQueryOption.setProOnly(true);
            searchInSequence.addDependent(interpretAmbiguitiesInQueryOption, true);
            beginAlignHorizontally("", false);
            addLabel("    ");
            interpretAmbiguitiesInSequenceOption = addBooleanOption("interpret_ambiguities_in_sequence", "Interpret Ambiguities In Sequence", true);
            endAlignHorizontally();
            interpretAmbiguitiesInSequenceOption.setDescription("Let ambiguity symbols (e.g. Y) in the sequence match less ambiguous symbols (C, T) in the query.");
            interpretAmbiguitiesInSequenceOption.setProOnly(true);
            searchInSequence.addDependent(interpretAmbiguitiesInSequenceOption, true);
            beginAlignHorizontally("", false);
            addLabel("    ");
            searchTranslations = addBooleanOption("searchTranslations", "Search In Translations (all genetic codes)", false);
            endAlignHorizontally();
            searchTranslations.setProOnly(true);
            searchInSequence.addDependent(searchTranslations, true);

            // Translations are disabled for alignments and hidden for non-nucleotide documents.
            // The alignment case also gets an explanatory description.
            searchTranslations.setEnabled(!isAlignment);
            searchTranslations.setVisible(isNucleotide);
            if (isAlignment) {
                searchTranslations.setDescription("Search in translations is not available on alignments");
            }
            searchInAnnotations = addBooleanOption("searchInAnnotations", "In Annotations" + (isMultiple ? " or Sequence Names" : ""), true);
            beginAlignHorizontally("", false);
            addLabel("    ");
            caseSensitiveOption = addBooleanOption("case_sensitive", "Case Sensitive", false);
            endAlignHorizontally();
            searchInAnnotations.addDependent(caseSensitiveOption, true);
            if (isMultiple) {
                // Created only for multiple sequences, which is why isSearchHorizontally checks
                // for null.
                searchHorizontally = addBooleanOption("searchHorizontally", "Search Horizontally First", false);
                searchHorizontally.setDescription("Finds the next match in the same sequence before moving to the next sequence instead of finding the next match in the same column before moving to the next column.");
            }
        }

        public boolean isSearchHorizontally() {
            return searchHorizontally != null && searchHorizontally.getValue();
        }

        public boolean isCaseSensitive() {
            return caseSensitiveOption.getValue();
        }

        public boolean isSearchInResidues() {
            return searchInSequence.getValue();
        }

        public boolean isSearchInAnnotations() {
            return searchInAnnotations.getValue();
        }

        public boolean isInterpretAmbiguitiesInQuery() {
            return interpretAmbiguitiesInQueryOption.getValue();
        }

        public boolean isInterpretAmbiguitiesInSequence() {
            return interpretAmbiguitiesInSequenceOption.getValue();
        }

        public boolean isSearchInTranslations() {
            // Translations count only while residue search is on, which matches the dependency set
            // up in the constructor.
            return isSearchInResidues() && searchTranslations.getValue();
        }
    }

}

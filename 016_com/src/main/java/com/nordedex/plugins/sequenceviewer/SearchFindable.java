/*
 * Runs a find-next or find-previous over the sequences in a sequence viewer. It matches a motif
 * against residues, or against all six translated frames under every genetic code, and matches
 * plain text against sequence names and against annotation names, descriptions and qualifiers.
 * Coordinate logic, regex matching and text matching come from the wrapped SequenceFinder. The
 * best match is kept for each sequence and then across sequences, and it is selected on the UI
 * thread with a status message. When a search that started past the current selection finds
 * nothing, it retries once from the start or end boundary, and progress is split into two halves.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SearchFindable extends Findable {
    /**
     * Shared finder that supplies the viewer, the regex and text helpers, start-position rules and
     * the SearchMatch type.
     */
    final SequenceFinder finder;

    SearchFindable(SequenceFinder finder) {
        this.finder = finder;
    }

    @Override
    public Options getAdditionalOptions(Callable<String> tempDir) {
        // Built fresh on each call from the viewer's state. More than one sequence adds the
        // horizontal-search option and the sequence-name label. An alignment disables
        // translations, and a nucleotide document shows them.
        return finder.new SequenceViewerFindableAdditionalOptions(finder.viewer.getSequenceCount() > 1, finder.viewer.isAlignment(), finder.viewer.isNucleotide());
    }

    @Override
    public boolean find(FindOptions options) {
        return find(options, ProgressListener.EMPTY);
    }

    @Override
    public boolean find(FindOptions options, ProgressListener progress) {
        return findInternal(options, false, progress);
    }

    /**
     * Returns true once a match is selected, and false on no match, cancel or a rejected query.
     * continued is true only for the boundary retry made at the bottom of this method. It forces
     * the start position to the boundary and adds the wrap note to the status.
     */
    public boolean findInternal(final FindOptions options, boolean continued, ProgressListener progress) {
        CompositeProgressListener composite = null;
        // A two-part progress is set up only when a retry can follow: this is the first pass, it
        // does not already start at the boundary, and there is a selection to search past.
        if (SequenceFinder.useCompositeProgress && !continued && !options.isFromStart() && finder.viewer.selectionModel.hasSelection()) {
            composite = new CompositeProgressListener(progress, 2);
            progress = composite;
        }
        finder.viewer.focusCanvas();
        String queryOrig = options.getText();
        SequenceFinder.SequenceViewerFindableAdditionalOptions fullOptions = (SequenceFinder.SequenceViewerFindableAdditionalOptions) options.getAdditionalOptions();
        boolean searchResidues = fullOptions.isSearchInResidues();
        // Translations are searched only in nucleotide documents that are not alignments, which
        // matches the option's enabled and visible state.
        boolean searchTranslations = fullOptions.isSearchInTranslations() && finder.viewer.isNucleotide() && !finder.viewer.isAlignment();
        boolean searchAnnotations = fullOptions.isSearchInAnnotations();
        boolean searchHorizontally = fullOptions.isSearchHorizontally();

        Pattern forwardsPattern = null;
        Pattern rcPattern = null;
        String motifForError = "";
        if (searchResidues) {
            String query = queryOrig.toLowerCase();
            // Spaces and tabs are stripped so that pasted, formatted sequence text still matches.
            query = query.replace(" ", "");
            query = query.replace("\t", "");
            // The limit applies after whitespace is removed: a 1501-residue query shows the dialog
            // and returns false.
            int maxLength = 1500;
            if (query.length() > maxLength) {
                Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK}, "Excessive search string length"),
                        "You cannot search for motifs of > " + maxLength + " characters. " +
                                "Motifs are typically very short, but you were searching for a sequence of length " + query.length() +
                                ". If you want to find a similar sequence and allow insertions and deletions, click <i>Search</i> in the toolbar, click on the little black arrow and select <i>similarity search</i>.");
                return false;
            }
            motifForError = query;
            SequenceType alphabet = finder.viewer.getSequenceType();
            // In translation mode the query is read as an amino acid motif, because it is matched
            // against translated frames.
            if (searchTranslations) {
                alphabet = SequenceType.AMINO_ACID;
            }
            forwardsPattern = SequenceUtilities.getForwardRegexPatternForSequence(query, alphabet, fullOptions.isInterpretAmbiguitiesInQuery(), fullOptions.isInterpretAmbiguitiesInSequence());
            // A null pattern means the query has symbols outside the alphabet. If annotations are
            // searched too, residue search is switched off and the text search still runs.
            if (forwardsPattern == null) {
                if (!searchAnnotations) {
                    Dialogs.showMessageDialog(SequenceFinder.illegalSymbolsMessage(queryOrig, alphabet), "Illegal Symbols in Search", null, Dialogs.DialogIcon.WARNING);
                    return false;
                }
                searchResidues = false;
            } else if (alphabet == SequenceType.NUCLEOTIDE) {
                rcPattern = SequenceUtilities.getForwardRegexPatternForSequence(Utils.reverseComplementWithGaps(query), alphabet, fullOptions.isInterpretAmbiguitiesInQuery(), fullOptions.isInterpretAmbiguitiesInSequence());
            }
        }
        // Rows run from the viewer's start offset, which is -1 when a consensus row is present
        // (see getCandidateSequences), up to getSequenceCount, exclusive.
        int startAt = finder.viewer.getStartOffset();
        int maxOffset = finder.viewer.getSequenceCount();

        boolean searchForwards = options.isForwards();
        SequenceFinder.SearchMatch bestMatch = null;

        ProgressListener progressListener = finder.viewer.consensus.wrapProgress(progress);
        if (progressListener.isCanceled()) return false;

        // One progress subtask per row searched.
        CompositeProgressListener composite2 = new CompositeProgressListener(progressListener, maxOffset - startAt);
        for (int sequence = startAt; sequence < maxOffset; sequence++) {
            if (progressListener.isCanceled()) return false;

            composite2.beginSubtask();
            // Start position in this sequence relative to the current selection, or the boundary when searching from the start
            int startPos = finder.nextSelectionStart(finder.viewer, searchForwards, sequence, options.isFromStart() || continued, searchHorizontally);

            CharSequence sequenceString = finder.viewer.sequenceStore.getSequenceChars(sequence);
            // The real length is taken before any doubling. Matches that start at or past it lie
            // in the second copy and are discarded below. With length 100, a hit at 98 of length 5
            // is kept and wraps the end, while a hit at 100 repeats the hit at 0.
            int seqLength = sequenceString.length();
            if (finder.viewer.hasWrapAround(sequence)) {
                // Search two copies so that matches can span the end of the sequence
                sequenceString = CharSequenceUtilities.repeatedCharSequence(sequenceString, 2);
            }
            SequenceFinder.SearchMatch bestInSequence = null;
            if (searchResidues) {
                if (searchTranslations) {
                    Iterable<GeneticCode> geneticCodes = GeneticCode.getGeneticCodes();
                    for (GeneticCode gc : geneticCodes) {
                        // Frames 0-2 are on the forward strand, 3-5 on the reverse strand
                        for (int i = 0; i < 6; i++) {
                            if (progressListener.isCanceled()) return false;
                            // A frame needs at least one whole codon.
                            if (sequenceString.length() < 3)  continue;
                            boolean reverseStrand = i >= 3;
                            int offset = (i % 3);
                            int lengthBeforeFrameOffset = sequenceString.length();
                            CharSequence tempSequenceString = sequenceString;
                            if (reverseStrand) {
                                tempSequenceString = SequenceUtilities.reverseComplement(tempSequenceString);
                            }
                            if (offset > 0) {
                                // The frame offset drops leading bases. On the reverse strand
                                // these come from the reverse complement, so they are the last
                                // bases of the original.
                                tempSequenceString = tempSequenceString.subSequence(offset, lengthBeforeFrameOffset);
                            }
                            tempSequenceString = SequenceUtilities.asTranslation(tempSequenceString, gc);

                            // Every match in the frame is scanned from its first amino acid,
                            // whatever the direction. Translated positions cannot be compared with
                            // startPos until they are mapped back, so each hit is filtered by
                            // isAcceptable afterwards.
                            int searchPosInFrame = 0;
                            SequenceFinder.SearchMatch match = null;
                            do {
                                if (progressListener.isCanceled()) return false;
                                // rcPattern is null here because the alphabet is amino acid, so
                                // only forward-pattern hits come back.
                                match = finder.findMatchInSequence(true, sequence, searchPosInFrame, forwardsPattern, rcPattern, tempSequenceString, motifForError);
                                if (match != null) {
                                    // The next scan starts one past this hit's start, so
                                    // overlapping matches are also found. The loop ends when no
                                    // further match exists.
                                    searchPosInFrame = match.start + 1;
                                    int matchNucLength = match.length * 3;
                                    String description = (reverseStrand ? "in reverse frame " + (offset + 1) : "in frame " + (offset + 1));
                                    description += " using genetic code " + gc;
                                    if (reverseStrand) {
                                        // Maps back to forward nucleotide coordinates. With length
                                        // 30, reverse frame offset 1, an amino acid start of 2 and
                                        // length 3 (9 bases), the start is 30 - 1 - 6 - 9 = 14,
                                        // covering bases 14 to 22.
                                        match = finder.new SearchMatch(match.sequenceIndex, sequenceString.length() - offset - (match.start * 3) - matchNucLength, matchNucLength, -1, true, description);
                                    } else {
                                        // Forward frames map directly: amino acid 2 in frame
                                        // offset 1 starts at base 2*3 + 1 = 7.
                                        match = finder.new SearchMatch(match.sequenceIndex, (match.start * 3) + offset, matchNucLength, -1, false, description);
                                    }
                                    // The start must lie in the first copy of a doubled sequence,
                                    // and the hit must beat the current best in the search
                                    // direction.
                                    if (match.start < seqLength && match.isAcceptable(bestInSequence, searchHorizontally, searchForwards, startPos)) {
                                        bestInSequence = match;
                                    }
                                }
                            } while (match != null);
                        }
                    }

                } else {
                    // Without translations, a single directional search from startPos gives the
                    // row's best residue match.
                    bestInSequence = finder.findMatchInSequence(searchForwards, sequence, startPos, forwardsPattern, rcPattern, sequenceString, motifForError);
                    if (bestInSequence != null && bestInSequence.start >= seqLength) bestInSequence = null;
                }
            }
            if (searchAnnotations) {
                // By default the name match spans the whole string. For a SequenceCharSequence,
                // leading gaps are skipped, so it covers only the ungapped residues.
                int offset = 0;
                int length = sequenceString.length();
                if (sequenceString instanceof SequenceCharSequence) {
                    SequenceCharSequence sequencePlusGaps = (SequenceCharSequence) sequenceString;
                    offset = sequencePlusGaps.getLeadingGapsLength();
                    length = sequencePlusGaps.getInternalSequenceLength();
                }
                // A name match is placed at the residue start. Forwards it is taken only if
                // startPos has not passed that point. Backwards it needs startPos at or after that
                // point and no residue match in this row.
                boolean searchNames = searchForwards ? startPos <= offset : startPos >= offset && bestInSequence == null;
                if (searchNames && SequenceFinder.matchesText(finder.viewer.sequenceNames.getName(sequence), options)) {
                    bestInSequence = finder.new SearchMatch(sequence, offset, length, -1, false, "in sequence name");
                }

                List<AnnotationRecord2> sequenceAnnotations = finder.viewer.annotationManager.getAnnotations(sequence, true);
                for (int annotationIndex = 0; annotationIndex < sequenceAnnotations.size(); annotationIndex++) {
                    AnnotationRecord2 record = sequenceAnnotations.get(annotationIndex);
                    if (record.isHidden()) continue;
                    record.getDescription();
                    // Annotations are skipped when annotation display is off, or when this record
                    // is not visible in the viewer.
                    if (!(Boolean) finder.viewer.controls.annotations.showAnnotations.getValue() || !finder.viewer.annotationManager.isVisible(record)) continue;

                    // Bounding span over all intervals, converted from 1-based to 0-based, with
                    // from and to possibly reversed. Intervals 10..20 and 30..25 give min 9, max
                    // 29 and length 21.
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    for (SequenceAnnotationInterval interval : record.getIntervals()) {
                        int localMin = Math.min(interval.getFrom(), interval.getTo()) - 1;
                        int localMax = Math.max(interval.getFrom(), interval.getTo()) - 1;
                        min = Math.min(min, localMin);
                        max = Math.max(max, localMax);
                    }
                    // Only annotations starting at or after startPos (forwards), or at or before
                    // it (backwards), are considered.
                    boolean isInRange = searchForwards ? min >= startPos : min <= startPos;
                    if (isInRange) {
                        int annLength = max - min + 1;
                        boolean matches = false;
                        // Any hit in a qualifier name, a qualifier value, the record name or the
                        // description counts as a match.
                        for (SequenceAnnotationQualifier qualifier : record.getQualifiers()) {
                            if (SequenceFinder.matchesText(qualifier.getName(), options)) {
                                matches = true;
                            }
                            if (SequenceFinder.matchesText(qualifier.getValue(), options)) {
                                matches = true;
                            }
                        }
                        if (SequenceFinder.matchesText(record.getName(), options)) {
                            matches = true;
                        }
                        if (SequenceFinder.matchesText(record.getDescription(), options)) {
                            matches = true;
                        }

                        if (matches) {
                            // The annotation replaces the row's best when it starts no later
                            // (forwards) or no earlier (backwards). Because the test uses <= and
                            // >=, an annotation wins a tie with a residue match.
                            if (searchForwards ? (bestInSequence == null || min <= bestInSequence.start) : (bestInSequence == null || min >= bestInSequence.start)) {
                                bestInSequence = finder.new SearchMatch(sequence, min, annLength, annotationIndex, false, "in annotation");
                            }
                        }
                    }

                }
            }
            // Across rows, the new row's best replaces the overall best when comesBefore agrees
            // with the direction: earlier when forwards, later when backwards.
            if (bestInSequence != null && (bestMatch == null || (searchForwards == bestInSequence.comesBefore(bestMatch, searchHorizontally)))) {
                    bestMatch = bestInSequence;
            }
        }
        if (bestMatch == null) {
            // Retries from the boundary in the second progress half. The retry passes
            // continued=true, so it never retries again.
            if (composite!=null) {
                composite.beginNextSubtask();
                return findInternal(options, true, composite);
            }
            finder.viewer.panel.setStatusLater("Not found.", false);
            return false;
        }
        StringBuilder findMessage = new StringBuilder();
        boolean fromBoundary = false;
        String boundaryMessage = "";
        if (continued) {
            fromBoundary = true;
            if (options.isForwards()) {
                boundaryMessage = "Reached end and searched from start. ";
            } else {
                boundaryMessage = "Reached start and searched from end. ";
            }
        }
        if (bestMatch.reverseStrand) {
            findMessage.append("Reverse strand: ");
        }
        findMessage.append("Found ");
        if (bestMatch.annotationIndex >= 0) {
            AnnotationRecord2 record = finder.viewer.annotationManager.getAnnotation(bestMatch.sequenceIndex, bestMatch.annotationIndex);
            findMessage.append("annotation '").append(record.getName()).append("' ");
        }
        if (maxOffset > 1) {
            findMessage.append("in sequence '").append(finder.viewer.sequenceNames.getName(bestMatch.sequenceIndex)).append("' ");
        }
        // The status shows 1-based inclusive positions. Start 14 with length 9 reads 15 to 23, or
        // 23 to 15 on the reverse strand.
        int firstUnit = bestMatch.start + 1;
        int lastUnit = bestMatch.start + bestMatch.length;
        findMessage.append("from ").append(finder.viewer.getResidueUnit()).append(" ").append(bestMatch.reverseStrand ? lastUnit : firstUnit).append(" ");
        findMessage.append("to ").append(finder.viewer.getResidueUnit()).append(" ").append(bestMatch.reverseStrand ? firstUnit : lastUnit).append(" ");
        // The singular residue unit is used for one residue, the plural otherwise.
        findMessage.append("(").append(bestMatch.length).append(" ").append(bestMatch.length == 1 ? finder.viewer.getResidueUnit() : finder.viewer.getSequenceUnits()).append(")");
        if (bestMatch.description != null) {
            findMessage.append(" ").append(bestMatch.description);
        }
        SelectedRegion region;
        if (bestMatch.reverseStrand) {
            // Reverse-strand regions give the residue range end first, from the last residue down
            // to one before the start. Start 14 with length 9 becomes 22 down to 13.
            region = new SelectedRegion(bestMatch.sequenceIndex, bestMatch.sequenceIndex + 1, bestMatch.start + bestMatch.length - 1, bestMatch.start - 1);
        } else {
            region = new SelectedRegion(bestMatch.sequenceIndex, bestMatch.sequenceIndex + 1, bestMatch.start, bestMatch.start + bestMatch.length);
        }
        final SequenceViewerSelectionState state = new SequenceViewerSelectionState(Collections.singletonList(region), bestMatch.sequenceIndex, bestMatch.annotationIndex);
        // After a retry, landing on the selection that is already shown means this is the only
        // match, so the wrap note is replaced.
        if (fromBoundary && state.equals(finder.viewer.selectionModel.getSelectionState())) {
            boundaryMessage = "There is only 1 match. ";
            fromBoundary = false;
        }
        final String label = boundaryMessage + findMessage.toString();

        final boolean finalFromBoundary = fromBoundary;
        // The selection and status are changed on the UI thread. Values are captured in finals for
        // the anonymous Runnable.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                finder.viewer.selectionModel.setSelectionState(state, true, true);
                finder.viewer.panel.stopFlashingStatus();
                finder.viewer.panel.setStatusLater(label, finalFromBoundary);
            }
        });
        return true;
    }
}

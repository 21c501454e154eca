/*
 * Implements text and motif search for a sequence viewer, plus stepping to the next or previous
 * highlighted cell. The anonymous Findable builds case-insensitive regular expressions from the
 * query and scans each sequence in range. The scan covers the residues directly, all six
 * translated frames under every genetic code, sequence names and annotation text. It keeps either
 * the single nearest match in the search direction or every match, then applies the new selection
 * and status text on the GUI thread. findMatch drives a SearchIterator over columns and the
 * sequences covering them, using isMatchAt to test each candidate against the reference. An
 * instance's last-search time and the static saved zoom level tie updateLastSearchTime to
 * restoreScrollThreshold.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.controls.HighlightWhat;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.IntArraySorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Holds one Findable bound to a single manager. All search state lives in locals, apart from the
 * last-search time, the static saved zoom level and the static searchAcrossSequences flag.
 */
@SuppressWarnings({"SynchronizationOnStaticField"})
public class SequenceViewerFindable {
    // Radio values that choose between searching residues and searching translations;
    // isTranslationSearch compares the radio's value to TRANSLATIONS_OPTION by identity, so these
    // exact instances must be used.
    private static final Options.OptionValue NUCLEOTIDES_OPTION = new Options.OptionValue("searchInNucleotides", "Nucleotides");
    private static final Options.OptionValue TRANSLATIONS_OPTION = new Options.OptionValue("searchInTranslations", "Protein Translations (all genetic codes)");
    public static final String INTERPRET_AMBIGUITIES_LABEL = "Interpret Ambiguities In Query";

    // memory is a serious problem around here
    public static final int MAX_QUERY_LENGTH = SystemUtilities.is64BitVM() ? 650 : 1300;

    // Last time the user searched, and the zoom level saved when the user searched
    // again shortly after it.
    private long lastSearchTime = 0L;
    // Static, so every viewer instance shares it; -1 means no zoom level has been saved, and
    // restoreScrollThreshold is the only writer.
    private static double savedScrollThreshold = -1;

    // When true, a search that starts from an existing selection and finds nothing is retried once
    // from the start (or end) of the data within the same call.
    static boolean searchAcrossSequences = true;

    // ------------------------------------------------------------------------

    SequenceViewerManager manager;
    // Every search entry point funnels into search(), which also calls itself recursively for the
    // wrapped second pass.
    private Findable findable = new Findable() {
        // Builds a fresh option panel per request: name options appear only with more than one
        // sequence, extra gaps only for alignments, strand and translation choices only for
        // nucleotides, and an annotations viewer gets annotation options alone.
        public Options getAdditionalOptions(Callable<String> currentSearchStringGetter) {
            return new SequenceViewerFindableAdditionalOptions(
                    manager.getSequenceCount() > 1, manager.isAlignment(), manager.isNucleotide(), manager.isDedicatedAnnotationsViewer());
        }

        public boolean canFindAll() {
            return true;
        }

        public boolean find(FindOptions options) {
            return find(options, ProgressListener.EMPTY);
        }

        public boolean find(FindOptions options, ProgressListener progressListener) {
            // The scroll handler is prepared on the GUI thread, and the call blocks until that is
            // done, before any searching begins.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    manager.scrollHandler.prepareForSearch();
                }
            });

            try {
                // The loading count goes up before the search and down in the finally block, so it
                // stays balanced when search returns early or throws.
                manager.sequenceLoader.adjustLoadingCount(1, false);
                return search(options, false, progressListener);
            } finally {
                manager.sequenceLoader.adjustLoadingCount(-1, false);
            }
        }

        // A literal query is quoted so regex metacharacters match themselves; any ambiguity or gap
        // option instead asks SequenceUtilities for a regex. A null regex yields a null Pattern,
        // which search treats as illegal symbols. CASE_INSENSITIVE lets the lowercased query match
        // upper-case residues.
        public Pattern buildPattern(CharSequence sequenceChars, SequenceType sequenceType, boolean interpretAmbiguitiesInQuery,
                                    boolean interpretAmbiguitiesInSequence, boolean allowExtraGaps) {
            try {
                String pattern;
                if (interpretAmbiguitiesInQuery || interpretAmbiguitiesInSequence  || allowExtraGaps) {
                    pattern = SequenceUtilities.getForwardRegexForSequence(sequenceChars, sequenceType, interpretAmbiguitiesInQuery,
                            interpretAmbiguitiesInSequence, allowExtraGaps);
                } else {
                    pattern = Pattern.quote(sequenceChars.toString());
                }
                return pattern != null ? Pattern.compile(pattern, Pattern.CASE_INSENSITIVE) : null;
            } catch (StackOverflowError e) {
                // Deep recursion while building the regex is rethrown as a RuntimeException
                // carrying the query length and text.
                throw new RuntimeException("StackOverflowError constructing pattern for sequence (length=" + sequenceChars.length() + "): " + sequenceChars, e);
            }
        }

        // isWrappedAround is false on the user's call and true only on the internal retry at the
        // end of this method, which starts from the edge of the data and is never split or retried
        // again.
        public boolean search(FindOptions options, boolean isWrappedAround, ProgressListener progressListener) {
            boolean searchAll = options.isFindAll();

            // if the user wants us to search progressively across sequences, adjust the progress listener
            // so that it is split in two, so we can supply separate listeners to each phase of the search.
            CompositeProgressListener splitProgressListener = null;
            // Splitting applies only to a first pass that starts from a selection, since only then
            // can a second pass from the start find anything new; the two halves of the listener
            // cover the two passes.
            if (searchAcrossSequences &&
                    !isWrappedAround &&
                    !options.isFromStart() &&
                    manager.selectionManager.hasSelection())
            {
                splitProgressListener = new CompositeProgressListener(progressListener, 2);
                progressListener = splitProgressListener;
            }

            manager.requestFocus();

            String originalText = options.getText();

            SequenceViewerFindableAdditionalOptions additionalOptions = (SequenceViewerFindableAdditionalOptions) (options.getAdditionalOptions());
            boolean inSequence = additionalOptions.isInSequence();
            // Translation search needs single nucleotide sequences, so it is turned off for
            // alignments and protein documents even if the option is set.
            boolean search6frame = additionalOptions.isTranslationSearch() && manager.isNucleotide() && !manager.isAlignment();
            boolean inAnnotations = additionalOptions.isInAnnotations();
            boolean inSequenceNames = additionalOptions.isInSequenceNames();
            boolean searchHorizontally = additionalOptions.isSearchHorizontally();

            // Build the patterns
            Pattern reverseComplementPattern = null;
            Pattern pattern = null;
            String text = "";

            if (inSequence) {
                // Lowercasing matches the lowercase 'u' replacement below and relies on the
                // patterns being case-insensitive.
                text = originalText.toLowerCase().replace(" ", "").replace("\t", ""); // XXX Pattern supports whitespace symbols itself. We shouldn't remove them unconditionally.
                // quotePattern is true only when all three interpretation options are off; then
                // the query is searched as an exact literal of any length.
                boolean quotePattern = !additionalOptions.isInterpretQuery() &&
                        !additionalOptions.isInterpretSequence() &&
                        !additionalOptions.isAllowExtraGaps();

                // Example: on a 64-bit VM a 700-character query with ambiguity interpretation on
                // shows this dialog and returns false, while the same query with all three options
                // off goes ahead.
                if (!quotePattern && text.length() > MAX_QUERY_LENGTH) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {Dialogs.OK}, "Excessive search string length"),
                            "You cannot search for motifs of > " + MAX_QUERY_LENGTH +
                                    " characters when interpreting ambiguities" +
                                    ((manager.isAlignment()) ? " or allowing extra gaps" : "") +
                                    ". Motifs are typically very short, but you were searching for a sequence of length " +
                                    StringUtilities.commaFormat(text.length()) + "." +
                                    "<br><br>You can turn off interpreting ambiguities " +
                                    ((manager.isAlignment()) ? "and extra gaps " : "") +
                                    "to search for an exact copy of any length sequence." +
                                    "<br><br>Or if you want to find a similar sequence and allow insertions and deletions, click <i>Search</i> in the toolbar, click on the little black arrow and select <i>similarity search</i>.");
                    return false;
                }

                SequenceType sequenceType = manager.getSequenceType();
                // Six-frame queries are matched against protein translations, so the query is read
                // as amino acids.
                if (search6frame) {
                    sequenceType = SequenceType.AMINO_ACID;
                }

                // N is the all-matching symbol for nucleotides and X for proteins; U becomes T
                // because nucleotide residues are converted to DNA before searching.
                char ambiguityCode = (sequenceType == SequenceType.NUCLEOTIDE) ? 'N' : 'X';
                if (sequenceType == SequenceType.NUCLEOTIDE) {
                    text = text.replace('u', 't');
                }
                
                // A query made only of the ambiguity code, such as "nnn" with query interpretation
                // on, would match everywhere, so the user is warned and nothing is searched;
                // returning true reports the request as handled.
                if (additionalOptions.isInterpretQuery() && text.length() > 0 && (CharSequenceUtilities.count(ambiguityCode, text.toUpperCase()) == text.length())) {
                    Dialogs.showMessageDialog("Your current query will match every position in the sequence(s). Maybe you should turn off 'Interpret Ambiguities In Query'");
                    return true;
                }

                pattern = buildPattern(text, sequenceType,
                        additionalOptions.isInterpretQuery(), additionalOptions.isInterpretSequence(), additionalOptions.isAllowExtraGaps());
                // An unparsable query aborts only when no name or annotation search can run
                // instead; otherwise residue searching is silently dropped for this call.
                if (pattern == null) {
                    if (!inAnnotations && !inSequenceNames) {
                        Dialogs.showMessageDialog(illegalSymbolsMessage(originalText, sequenceType), "Illegal Symbols in Search", null, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                    inSequence = false;   // search in name or annotation instead.
                }
                else if (additionalOptions.isReverseComplement() && sequenceType == SequenceType.NUCLEOTIDE) {
                    reverseComplementPattern = buildPattern(Utils.reverseComplementWithGaps(text), sequenceType,
                            additionalOptions.isInterpretQuery(), additionalOptions.isInterpretSequence(), additionalOptions.isAllowExtraGaps());
                }
            }
            // cSeq is also used later to decide whether the status text names the sequence.
            int cSeq = manager.getSequenceCount();
            boolean forwards = options.isForwards();

            // firstResult is the best match across all sequences; firstResults is a LinkedHashSet
            // so find-all keeps discovery order and collapses duplicates under SearchMatch.equals.
            SearchMatch firstResult = null;
            Set<SearchMatch> firstResults = new LinkedHashSet<SearchMatch>();
            // Annotation keys collected for find-all, passed with the regions into the new
            // selection state.
            List<AnnotationPosition> apFirstResults = new ArrayList<AnnotationPosition>();

            if (inSequence) {
                // Only residue searching goes through the consensus progress wrapper.
                progressListener = manager.consensus.wrapProgress(progressListener);      // for consensus
            }

            if (progressListener.isCanceled()) {
                return false;
            }

            // The minimum can be -1, which the rest of this class treats as an extra row before
            // sequence 0.
            int seqindexMin = manager.getMinimumSequenceNumber();
            int seqindexLim = cSeq;

            // A pure annotation search is limited to the rows the annotation model covers.
            if (!inSequence && !inSequenceNames && !search6frame) {      // annotations only - limit range
                seqindexMin = manager.annotations.getRange().getMin();
                seqindexLim = manager.annotations.getRange().getMaxExclusive();
            }

            // One progress subtask per row in the searched range.
            CompositeProgressListener sliceProgress = new CompositeProgressListener(progressListener, seqindexLim - seqindexMin);
            SequenceViewerSelectionState selection = manager.selectionManager.getState();

            // search...

            for (int seq = seqindexMin; seq < seqindexLim; seq++) {
                if (progressListener.isCanceled()) {
                    return false;
                }
                sliceProgress.beginSubtask();
                // A start column is computed per row because, relative to a selection, rows before
                // and after the selected row begin at different columns.
                int start = findStartPosition(manager, selection, forwards, seq, options.isFromStart() || isWrappedAround, searchHorizontally);
                CharSequence seqChars = manager.residues.getSequenceChars(seq);

                if (manager.isNucleotide()) {
                    seqChars = SequenceUtilities.asDna(seqChars);
                }

                int activeSeqLength = seqChars.length();
                // A circular sequence is searched as two copies back to back, so matches spanning
                // the origin are found. activeSeqLength keeps the real length, and matches
                // starting at or beyond it lie in the copy and are dropped. Example: length 100, a
                // match at 98 of length 5 is kept; one at 105 is discarded.
                if (manager.isCircularSequence(seq)) {
                    seqChars = CharSequenceUtilities.repeatedCharSequence(seqChars, 2);
                }

                SearchMatch firstMatchInSeq = null;

                if (inSequence) {
                    // Offsets 0 to 2 are forward frames and 3 to 5 are the same frames on the
                    // reverse complement, repeated for every genetic code.
                    if (search6frame) {
                        // Search the sequence in all six frames.
                        // TODO: build the six frames outside the sequence loop, rather than a separate copy for each sequence.
                        for (GeneticCode code : GeneticCode.getGeneticCodes()) {
                            for (int offset = 0; offset < 6; offset++) {
                                if (progressListener.isCanceled()) {
                                    return false;
                                }
                                // Rows shorter than one codon have no translation to search.
                                if (seqChars.length() >= 3) {
                                    boolean isReverse = offset >= 3;
                                    int frame = offset % 3;
                                    CharSequence frameChars = seqChars;
                                    if (isReverse) {
                                        frameChars = SequenceUtilities.reverseComplement(frameChars);
                                    }
                                    if (frame > 0) {
                                        // Dropping the first one or two bases shifts the reading
                                        // frame.
                                        frameChars = frameChars.subSequence(frame, seqChars.length());
                                    }

                                    CharSequence translation = SequenceUtilities.asTranslation(frameChars, code);
                                    SearchMatch previousMatchInFrame = null;
                                    int matchStart = 0;
                                    SearchMatch newMatchInFrame;
                                    // Each pass finds the first translated match at or after
                                    // matchStart, then moves matchStart one residue past it, so
                                    // overlapping protein matches are all visited until none
                                    // remain.
                                    do {
                                        if (progressListener.isCanceled()) {
                                            return false;
                                        }
                                        List<SearchMatch> frameMatches = findMatches(false, true, seq, matchStart, pattern, reverseComplementPattern, translation, text);
                                        previousMatchInFrame = frameMatches.isEmpty() ? null : frameMatches.get(0);
                                        newMatchInFrame = previousMatchInFrame;
                                        if (previousMatchInFrame != null) {
                                            matchStart = previousMatchInFrame.start + 1;
                                            // Protein coordinates become nucleotide ones: forward
                                            // start = aa*3 + frame; reverse start = length - frame
                                            // - aa*3 - ntLength. Example: 30 bases, reverse frame
                                            // 2 (frame 1), match at aa 2 of 4 residues gives 12
                                            // bases from 30-1-6-12 = 11.
                                            int length = previousMatchInFrame.length * 3;
                                            String inFrame = isReverse ? "in reverse frame " + (frame + 1) : "in frame " + (frame + 1);
                                            String frameInfo = inFrame + " using genetic code " + code;
                                            if (isReverse) {
                                                newMatchInFrame = new SearchMatch(previousMatchInFrame.sequenceIndex,
                                                        seqChars.length() - frame - previousMatchInFrame.start * 3 - length,
                                                        length, null, true, frameInfo);
                                            } else {
                                                newMatchInFrame = new SearchMatch(previousMatchInFrame.sequenceIndex,
                                                        previousMatchInFrame.start * 3 + frame,
                                                        length, null, false, frameInfo);
                                            }
                                            // Don't report matches in the remainder (if any) that wrapped around to the start of the sequence.
                                            if (newMatchInFrame.start < activeSeqLength) {
                                                if (searchAll) {
                                                    if (confirmManyMatches(firstResults)) return true;
                                                    firstResults.add(newMatchInFrame);
                                                }
                                                // Among all frames and codes, keeps the match
                                                // nearest the start column in the search direction.
                                                if (newMatchInFrame.matchesBound(firstMatchInSeq, searchHorizontally, forwards, start)) {
                                                    firstMatchInSeq = newMatchInFrame;
                                                }
                                            }
                                        }
                                    } while (newMatchInFrame != null);
                                }
                            }
                        }
                    } else {    // No 6-frame translation search - regular sequence search.

                        // Find the first match (except for wrapped part of circular sequence)
                        List<SearchMatch> matches = findMatches(searchAll, forwards, seq, start, pattern, reverseComplementPattern, seqChars, text);
                        // In find-all mode every match, from either strand, counts unless it
                        // starts in the duplicated half of a circular sequence.
                        if (searchAll) {
                            for (SearchMatch newMatch : matches) {
                                if (newMatch.start < activeSeqLength) {
                                    if (confirmManyMatches(firstResults)) return true;
                                    firstResults.add(newMatch);
                                }
                            }
                        }
                        // Consider the minimum match, except the wrapped part of a circular sequence ...
                        firstMatchInSeq = matches.size() > 0 ? matches.get(0) : null;
                        if (firstMatchInSeq != null) {
                            if (firstMatchInSeq.start >= activeSeqLength) {
                                firstMatchInSeq = null;
                            }
                        }
                    }
                }

                // search in sequence name
                if (inSequenceNames) {
                    // A name match selects the row's non-gap span, from the end of its leading
                    // gaps for its internal length.
                    int unpaddedStart;
                    int unpaddedLength;
                    int leadingSize = 0;
                    int seqLength = seqChars.length();
                    if (seqChars instanceof SequenceCharSequence) {
                        SequenceCharSequence sequenceChars = (SequenceCharSequence) seqChars;
                        leadingSize = sequenceChars.getLeadingGapsLength();
                        seqLength = sequenceChars.getInternalSequenceLength();
                    }

                    // The name is treated as lying at the start of the row's residues: forwards it
                    // counts only if searching starts at or before that point, backwards only from
                    // there onwards and only when no residue match was found in this row. Both
                    // name forms are tested.
                    if (forwards ? (start <= leadingSize) : (start >= leadingSize && firstMatchInSeq == null)) {
                        if (containsText(manager.names.getName(seq), options) || containsText(manager.names.getName(seq, false), options)) {
                            unpaddedStart = leadingSize;
                            unpaddedLength = seqLength;
                            firstMatchInSeq = new SearchMatch(seq, unpaddedStart, unpaddedLength, null, false, "in sequence name");
                            if (searchAll) {
                                if (confirmManyMatches(firstResults)) return true;
                                firstResults.add(firstMatchInSeq);
                            }
                        }
                    }
                }

                // search in annotations

                if (inAnnotations) {
                    for (SequenceAnnotationWrapper ann : manager.annotations.getWrappers(seq, false)) {
                        // Annotation intervals are one-based and may run in either direction; min
                        // and lim become zero-based, inclusive bounds over all intervals. Example:
                        // intervals 10..20 and 35..30 give min 9, lim 34, length 26.
                        int min = Integer.MAX_VALUE, lim = Integer.MIN_VALUE;
                        for (SequenceAnnotationInterval ival : ann.getIntervals()) {
                            int i1 = Math.min(ival.getFrom(), ival.getTo()) -1;
                            int i2 = Math.max(ival.getFrom(), ival.getTo()) -1;
                            min = Math.min(min, i1);
                            lim = Math.max(lim, i2);
                        }

                        // Only the annotation's leftmost position is compared with the start
                        // column.
                        boolean seqBoundOk = forwards ? (min >= start) : (min <= start);

                        if (seqBoundOk) {
                            // the annotation lies on the searched side of the start, so check its text
                            int length = lim - min + 1;
                            boolean matched = false;
                            for (SequenceAnnotationQualifier q : ann.getQualifiers()) {
                                // Hidden qualifiers are ignored; a match in any visible qualifier
                                // name or value, or in the annotation's name or type, counts.
                                if (q.isHidden()) {
                                    continue;
                                }
                                if (containsText(q.getName(), options)) {
                                    matched = true;
                                }
                                if (containsText(q.getValue(), options)) {
                                    matched = true;
                                }
                            }
                            if (containsText(ann.getName(), options)) {
                                matched = true;
                            }
                            if (containsText(ann.getType(), options)) {
                                matched = true;
                            }
                            if (matched) {
                                // Forwards keeps the annotation with the smallest start, backwards
                                // the largest; a tie replaces the earlier match. In find-all mode
                                // every match replaces it, so the value added below is the
                                // annotation just matched.
                                if (forwards) {
                                    if (searchAll ||
                                            firstMatchInSeq == null ||
                                            min <= firstMatchInSeq.start)
                                    {
                                        firstMatchInSeq = new SearchMatch(seq, min, length, ann.getKey(), false, "in annotation");
                                    }
                                } else {
                                    if (searchAll ||
                                            firstMatchInSeq == null ||
                                            min >= firstMatchInSeq.start)
                                    {
                                        firstMatchInSeq = new SearchMatch(seq, min, length, ann.getKey(), false, "in annotation");
                                    }
                                }

                                if (searchAll) {
                                    if (confirmManyMatches(firstResults)) return true;
                                    firstResults.add(firstMatchInSeq);
                                    apFirstResults.add(ann.getKey());
                                }
                            }
                        }
                    }
                }

                // Compare this first match in sequence with the first match in all sequences so far.

                if (firstMatchInSeq != null &&
                        (firstResult == null || forwards == firstMatchInSeq.isBefore(firstResult, searchHorizontally)))
                {
                    // Replaces the overall best when this row's match comes before it going
                    // forwards, or does not come before it going backwards, using row-first or
                    // column-first order as searchHorizontally selects.
                    firstResult = firstMatchInSeq;
                }
            }

            if (firstResult == null) {
                // With a split listener the second half runs a wrapped search from the edge of the
                // data; without one the search simply reports failure.
                if (splitProgressListener != null) {
                    splitProgressListener.beginNextSubtask();
                    return search(options, true, splitProgressListener);
                }
                manager.statusMessages.setStatus("Not found.", false);
                return false;
            }

            StringBuilder status = new StringBuilder();

            boolean wasWrapped = false;
            String wrapMessage = "";

            final SequenceViewerSelectionState newSelState;

            if (searchAll) {
                int n = firstResults.size();
                // Beyond 10,000 matches the user must confirm; cancelling returns true without
                // changing the selection, and continuing is logged and reported as an incident.
                if (n > 10000) {
                    String warningText = String.format("Found %,d matches. Selecting them all may cause Geneious to respond slowly and possibly hang. Do you want to select them anyway?", n);
                    if (!Dialogs.showOkCancelDialog(warningText, String.format("Lots of matches (%,d)", n), null, Dialogs.DialogIcon.WARNING)) {
                        return true;    // skip
                    }
                    else {
                        DebugLog.e("Continuing anyway despite warning: " + warningText);
                        TalkbackIncidentFactory.reportIncident("PotentialHangSelectingLotsOfRegions");
                    }
                }
                List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
                for (SearchMatch firstResult1 : firstResults) {
                    regions.add(firstResult1.toRegion());
                }
                status.append(String.format("Found %,d occurrences", firstResults.size()));
                newSelState = new SequenceViewerSelectionState(apFirstResults, regions);
                // With several regions selected, single-annotation handling of the selection is
                // switched off.
                if (firstResults.size() > 1) {
                    newSelState.setSingleAnnotationDisabled(true);
                }
            } else {
                if (isWrappedAround) {
                    wasWrapped = true;
                    if (options.isForwards()) {
                        wrapMessage = "Reached end and searched from start. ";
                    } else {
                        wrapMessage = "Reached start and searched from end. ";
                    }
                }
                // Positions are shown one-based: start 9 and length 5 read "from 10 to 14", and
                // reverse-strand matches swap the ends to read "from 14 to 10".
                if (firstResult.reverseStrand) {
                    status.append("Reverse strand: ");
                }
                status.append("Found ");
                if (firstResult.annotation != null) {
                    SequenceAnnotationWrapper ann = manager.annotations.getWrapper(firstResult.annotation);
                    status.append("annotation '").append(ann.getName()).append("' ");
                }
                if (cSeq > 1) {
                    status.append("in sequence '").append(manager.names.getName(firstResult.sequenceIndex)).append("' ");
                }
                int from = (firstResult.start + 1);
                int to = (firstResult.start + firstResult.length);
                status.append("from ").append(manager.getUnitSingular()).append(" ").append(firstResult.reverseStrand ? to : from).append(" ");
                status.append("to ").append(manager.getUnitSingular()).append(" ").append(firstResult.reverseStrand ? from : to).append(" ");
                status.append("(").append(firstResult.length).append(" ").append(firstResult.length == 1 ? manager.getUnitSingular() : manager.getUnitsPlural()).append(")");
                if (firstResult.description != null) {
                    status.append(" ").append(firstResult.description);
                }

                SelectedRegion region = firstResult.toRegion();
                newSelState = new SequenceViewerSelectionState(Collections.singletonList(region), firstResult.annotation);
            }

            // A wrapped search that lands back on the current selection means that selection is
            // the only match, so the wrap note is replaced.
            if (!searchAll && isWrappedAround && newSelState.equals(manager.selectionManager.getState())) {
                wrapMessage = "There is only 1 match. ";
                wasWrapped = false;
            }


            // repaint etc in the GUI thread...
            final String finalStatusText = wrapMessage + status.toString();
            final boolean finalWasWrapped = wasWrapped;
            // Selection and status changes are posted to the GUI thread because search may run on
            // a worker thread; the final copies carry the values into the Runnable.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    manager.selectionManager.setState(newSelState, true, true);
                    manager.statusMessages.clearStatus();
                    manager.statusMessages.setStatus(finalStatusText, finalWasWrapped);
                }
            });
            return true;
        }
    };

    public SequenceViewerFindable(SequenceViewerManager manager) {
        this.manager = manager;
    }

    public Findable getFindable() {
        return findable;
    }

    /**
     * Finds the next or previous highlighted position in a background thread, showing a progress frame.
     */
    public void findNext(
            final boolean forward,
            final boolean isReferenceOnly,
            final boolean isNonReferenceOnly,
            final boolean isCurrentSequenceOnly,
            final boolean isStartFromEnd) {
        // Title and message use the name of the currently chosen highlight type.
        String whatText = ((HighlightWhat) manager.controls.highlightOptions.highlightWhat.getValue()).getName();
        final String title = "Find " + (forward ? "next" : "previous") + " " + whatText;
        final String desc = "Finding " + (forward ? "next" : "previous") + " " + whatText;
        final ProgressFrame pd = new ProgressFrame(title, desc, SequenceViewerKeyHandler.findAbstractFrame(manager.getViewComponent()));

        // The search runs off the GUI thread; the progress frame is marked complete once findMatch
        // returns, whichever way it returns.
        final Thread newThread = new Thread("findNextFeature") {
            public void run() {
                findMatch(forward, isReferenceOnly, isNonReferenceOnly, isCurrentSequenceOnly, isStartFromEnd, pd);
                pd.setComplete();
            }
        };
        newThread.setPriority(Thread.NORM_PRIORITY);
        newThread.start();
    }


    /**
     * Finds the next or previous highlighted position and selects it.
     * The caller supplies the progress listener.
     */
    public void findMatch(
            final boolean forward,
            final boolean isReferenceOnly,
            final boolean isNonReferenceOnly,
            final boolean isCurrentSequenceOnly,
            boolean isStartFromEnd,
            ProgressListener pd)
    {
        // With no columns there is nothing to step through.
        if (manager.maxSequenceLength == 0) {
            return;
        }

        if (pd.isCanceled()) {
            return;
        }

        manager.requestFocus();

        // Sentinels: -1 and -2 are clamped below once the start is known. fixedSeqIndex stays -2
        // when no single row is chosen; any value of -1 or more pins the search to that row,
        // including the -1 row.
        int seqIndexMin = -1;
        int seqIndexMax = -2;
        int fixedSeqIndex = -2;

        int min = manager.getMinimumSequenceNumber();

        // The selection's start interval minimum seeds the iterator's stepping index and its end
        // interval minimum the starting row; "current sequence only" pins that row.
        if (manager.selectionManager.hasSelection()) {
            seqIndexMin = manager.selectionManager.getStartInterval().getMin();
            seqIndexMax = manager.selectionManager.getEndInterval().getMin();
            if (isCurrentSequenceOnly) {
                fixedSeqIndex = seqIndexMax;
            }
            if (isStartFromEnd) {
                if (forward) {
                    // Starting from the end moves one step past the selection, wrapping modulo
                    // maxSequenceLength, e.g. 99 becomes 0 when the length is 100, and restarts at
                    // the first row.
                    seqIndexMin = (seqIndexMin + 1) % manager.maxSequenceLength;
                    seqIndexMax = min;
                } else {
                    seqIndexMax = min;
                }
            }
        } else {
            if (isCurrentSequenceOnly) {
                fixedSeqIndex = 0;
            }

            // start next to the first visible range
            List<SequenceViewerCanvasPainter.VisibleRange> visibleRanges = manager.painterState.getVisibleRanges();
            if (visibleRanges != null && !visibleRanges.isEmpty()) {
                SequenceViewerCanvasPainter.VisibleRange range = visibleRanges.get(0);
                // Without a selection, searching starts just outside the first visible range on
                // the side the search comes from.
                seqIndexMin = forward ? range.start - 1 : range.end + 1;
            }
        }

        int reference = -1;

        if ((manager.controls.highlightOptions.isReferenceBased())) {
            // reference stays -1 unless highlighting is reference-based.
            reference = manager.referenceSequence.getIndex();
        }

        HighlightWhat highlightWhat = (HighlightWhat) manager.controls.highlightOptions.highlightWhat.getValue();

        // Integer.MIN_VALUE equals no row index, so nothing is excluded; comparative highlighting
        // instead skips the reference row itself.
        int mismatchBasis = Integer.MIN_VALUE;      // no mismatches excluded
        if (highlightWhat.isComparative()) {
            mismatchBasis = reference;
        }

        if (seqIndexMin < 0) {
            seqIndexMin = 0;
        }
        if (seqIndexMax < min) {
            seqIndexMax = min;
        }

        // wrap the progress unless only a fixed sequence or the non-reference sequences are searched
        boolean wrapIterators = true;
        // The consensus progress wrapper is left out when the search is pinned to one row or
        // limited to non-reference rows, provided a reference exists or highlighting is not
        // comparative.
        if (reference >= 0 || !highlightWhat.isComparative()) {
            if (isCurrentSequenceOnly && fixedSeqIndex >= 0) {
                wrapIterators = false;
            }
            if (isNonReferenceOnly) {
                wrapIterators = false;
            }
        }
        if (wrapIterators) {
            pd = manager.consensus.wrapProgress(pd);      // for consensus and reference
        }

        if (pd.isCanceled()) {
            return;
        }

        // The iterator starts at the clamped index and row and yields each candidate row in each
        // column, wrapping at the ends.
        final SearchIterator iterator = new SearchIterator(
                seqIndexMin, seqIndexMax, forward, pd, isReferenceOnly, fixedSeqIndex
        );

        int pos;
        int seq;

        // Advances until a candidate passes every test: not the excluded row, the pinned row if
        // any, reference-only or non-reference-only limits, not hidden unless comparative,
        // matching here, and not flanked by matches on both neighbouring columns. The last test
        // stops only at run edges: if columns 5 to 7 match but 4 and 8 don't, 5 and 7 qualify and
        // 6 is skipped.
        do {
            boolean found = iterator.advance();

            if (!found) {
                if (!pd.isCanceled()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            manager.statusMessages.showMessage("No matches found", true);
                        }
                    });
                }
                return;
            }

            // On a pinned row, wrapping means the row holds no further match, so the method stops
            // without a message.
            if (iterator.wrappedAround && fixedSeqIndex >= -1) {
                return; // not found on just one sequence
            }

            pos = iterator.position;
            seq = iterator.sequenceIndex;
        }
        while (pos == mismatchBasis ||
                (fixedSeqIndex >= -1 && pos != fixedSeqIndex) ||
                (isReferenceOnly && pos != -1 && pos != manager.referenceSequence.getIndex()) ||
                (isNonReferenceOnly && (pos == -1 || pos == manager.referenceSequence.getIndex())) ||
                (!highlightWhat.isComparative() && manager.hiddenSequences.contains(seq)) ||
                (!isMatchAt(pos, reference, seq, fixedSeqIndex)) ||
                (isMatchAt(pos, reference, seq - 1, fixedSeqIndex) && isMatchAt(pos, reference, seq + 1, fixedSeqIndex))
                );

        // On a pinned row the column is kept inside that row's residues. Example: a start bound of
        // 10 moves column 3 to 10, and a last base of 50 moves column 60 to 49.
        if (fixedSeqIndex >= 0) {
            int start = manager.residues.getStartBound(fixedSeqIndex);
            int max = manager.residues.getLastBase(fixedSeqIndex);
            if (seq < start && start < manager.residues.getEndBound(fixedSeqIndex)) {
                seq = start;
            }
            if (seq >= max && max > 0) {
                seq = max - 1;
            }
        }

        // The new selection is the single cell at the found row and column.
        final SelectedRegion region = new SelectedRegion(pos, pos + 1, seq, seq + 1);
        final boolean hadSelection = manager.selectionManager.hasSelection();

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                manager.selectionManager.setState(new SequenceViewerSelectionState(region), true, true);
                // The wrap note is shown only when a selection existed, since only then did the
                // search have a starting point to wrap past.
                if (iterator.wrappedAround && hadSelection) {
                    manager.statusMessages.showMessage("No matches found - searched from " + (forward ? "start" : "end"), true);
                }
                updateLastSearchTime();
            }
        });
    }

    // Compares the residue at (pos, seq) with the residue of the reference at the same seq.
    private boolean isMatchAt(int pos, int reference, int seq, int fixedSeqIndex) {
        if (seq < 0) {
            return false;
        }
        if (seq >= manager.maxSequenceLength) {
            return false;
        }

        char refRes = manager.residues.charAt(pos, seq);
        char otherRes = manager.residues.charAt(reference, seq);

        // Cells blocked by annotations never count.
        if (manager.annotations.isBlockedAt(pos, seq)) {
            return false;
        }

        // Without a pinned row, a cell whose getMaybeAt value is True is excluded; comparative
        // highlighting applies the same test to the reference row's cell.
        if (fixedSeqIndex < -1 && manager.residues.getMaybeAt(pos, seq, (SimpleListener) null) == MaybeBoolean.True) {
            return false;
        }

        HighlightWhat highlightWhat = (HighlightWhat) manager.controls.highlightOptions.highlightWhat.getValue();
        if (highlightWhat.isComparative()) {
            if (manager.residues.getMaybeAt(reference, seq, (SimpleListener) null) == MaybeBoolean.True) {
                return false;
            }
        }

        // The ambiguity matcher makes the final decision on whether the two residues match.
        boolean isMatch = manager.painterState.ambiguityMatcher.matches(otherRes, refRes, manager.isNucleotide());
        return isMatch;
    }


    // Only the first search of an instance restores the saved zoom, and only when it is higher
    // than the current level; e.g. saved 0.5 over a current 0.1 sets 0.5.
    private void updateLastSearchTime() {

        // On the first search, restore the saved zoom level if it is higher than the current one.
        if (lastSearchTime == 0 && savedScrollThreshold >= 0) {
            if (savedScrollThreshold > manager.zoom.zoomLevel) {
                manager.zoom.setZoomLevel(savedScrollThreshold);
            }
        }

        lastSearchTime = System.currentTimeMillis();
    }

    public void restoreScrollThreshold() {

        // Save the zoom level only if the user has been searching within
        // the last few seconds.
        if (lastSearchTime > 0 && lastSearchTime > System.currentTimeMillis() - 3000) {
            savedScrollThreshold = manager.zoom.zoomLevel;
            // If the value is below this level then don't remember it.
            if (savedScrollThreshold < 0.25) savedScrollThreshold = 0;
        }
    }

    // Lists every state code of the sequence type, joined with no separator, after the rejected
    // query.
    public static String illegalSymbolsMessage(String pattern, SequenceType type) {
        List<String> codes = new ArrayList<String>(type.getStateCount());
        for (State state : type.getStates()) {
            codes.add(state.getCode());
        }

        return "The search string '" + pattern + "' contains illegal " + type.getName() + " symbols. " +
                "Valid symbols are: " + StringUtilities.join("", codes);
    }

    // ------------------------------------------------------------------------

    /**
     * @param firstResults the set of results found so far
     * @return true if the user wants to stop finding results.
     */
    final boolean confirmManyMatches(Set<SearchMatch> firstResults) {
        int warn0 = 100000;
        int warn1 = 1000000;
        int n = firstResults.size();
        if (n == warn0 || n == warn1) {
            String warningText = String.format("We're not done yet and we've found %,d matches so far. Continuing to find them all may cause Geneious to respond slowly and possibly hang. Do you want to continue anyway?", n);
            if (!Dialogs.showOkCancelDialog(warningText, String.format("Lots of matches so far (%,d)", n), null, Dialogs.DialogIcon.WARNING)) {
                return true;    // skip
            }
            else {
                DebugLog.e("Continuing anyway despite warning: " + warningText);
                TalkbackIncidentFactory.reportIncident("PotentialHangFindingLotsOfRegions");
            }
        }

        // If there isn't much memory left then it's dangerous to keep trying to find hundreds of thousands of results.
        // But checking at every single result is far too slow.
        if (n > 0 && n % 100000 == 0 && SystemUtilities.isAvailableMemoryLessThan(200L)) {
            Dialogs.showMessageDialog(String.format("There isn't enough free memory to find all the results. Giving up after finding %,d results.", n));
            return true;
        }

        return false;
    }


    // Orders two row indices. Values at or below -Integer.MAX_VALUE sort first and values at or
    // above Integer.MAX_VALUE-1 sort last. With an ordered layout, rows compare by contig index,
    // with negative rows using their own value, before falling back to plain index order.
    private int compareLocations(int seq1, int seq2) {
        if (seq1 == seq2) return 0;
        if (seq1 <= -Integer.MAX_VALUE || seq2 >= Integer.MAX_VALUE - 1) return -1;         // no sequence at end
        if (seq2 <= -Integer.MAX_VALUE || seq1 >= Integer.MAX_VALUE - 1) return 1;          // no sequence at start

        if (manager.layout.isOrdered()) {
            int delta = (seq1 >= 0 ? manager.contigOrdering.getContigIndex(seq1) : seq1)
                    - (seq2 >= 0 ? manager.contigOrdering.getContigIndex(seq2) : seq2);
            if (delta != 0) {
                return delta;
            }
        }

        return seq1 - seq2;
    }

    // Returns the column where searching begins in row seq. Wrapping starts at the first or last
    // column; otherwise the result depends on where seq lies relative to the selection's rows and
    // whether rows or columns are searched first.
    private int findStartPosition(SequenceViewerManager manager, SequenceViewerSelectionState selection, boolean forwards, int seq, boolean isWrap, boolean searchHorizontally) {
        boolean selectionIsDirected = selection.hasDirectedRegion();
        int selectionStart = selection.getSelectionBounds().getMin();
        int seqMinDirected = selection.getRegionSpan().getMin();
        int seqMaxDirected = selection.getRegionSpan().getMaxInclusive();

        if (isWrap) {
            return forwards ? 0 : manager.maxSequenceLength - 1;
        }


        // Row-first, forwards: rows before the selection's first row get maxSequenceLength, so
        // nothing is found there; rows after start at column 0. The selected row starts after the
        // selection start when directed, or on it otherwise. Backwards mirrors this with the last
        // column and -1.
        if (searchHorizontally) {
            if (forwards) {
                if (compareLocations(seq, seqMinDirected) < 0) {
                    return manager.maxSequenceLength;
                }
                if (compareLocations(seq, seqMinDirected) > 0) {
                    return 0;
                }
                if (selectionIsDirected) {
                    return selectionStart + 1;       // after the selection start
                } else {
                    return Math.max(0, selectionStart);   // *in* the selection start
                }
            } else {
                if (compareLocations(seq, seqMinDirected) < 0) {
                    return manager.maxSequenceLength - 1;
                }
                if (compareLocations(seq, seqMinDirected) > 0) {
                    return -1;
                }
                if (selectionIsDirected) {
                    return selectionStart - 1;       // before the selection start
                } else {
                    return selectionStart;      // just before
                }
            }
        } else {
            // Column-first: rows that precede the selection within the same column, including the
            // selected edge row of a directed selection, must match one column further on.
            // Example: a directed selection at column 40 on rows 3 to 5 gives rows 2 and 3 a
            // forward start of 41 and row 7 a start of 40.
            int start = selectionStart;
            if (forwards) {
                if (compareLocations(seq, seqMinDirected) < 0 || seq == seqMinDirected && selectionIsDirected) {
                    start++;               // skip the entire sequence
                }
                start = Math.max(0, start);
            } else {
                if (compareLocations(seq, seqMaxDirected) > 0 || seq == seqMaxDirected && selectionIsDirected) {
                    start--;               // skip the entire sequence
                }
            }
            return start;
        }
    }

    // Finds matches of the forward and reverse-complement patterns in one row. all returns every
    // match from column 0, ignoring start; otherwise at most one match, the nearest to start in
    // the given direction. Coordinates of the result always include the row's leading gaps.
    final List<SearchMatch> findMatches(boolean all, boolean forwards, int seqIndex, int start, Pattern pattern, Pattern reverseComplementPattern, CharSequence searchChars, String query) {

        if (query.length() == 0) {
            return Collections.emptyList();
        }
        SearchMatch result = null;
        ArrayList<SearchMatch> results = new ArrayList<SearchMatch>();
        // The backward search reads this many characters past a candidate start so a regex match
        // beginning there can complete.
        final int WINDOW = query.length() + 2; // wide enough to get any regular expression

        // Leading gaps are stripped before matching and start is moved into the stripped
        // coordinates; results are shifted back afterwards.
        SequenceCharSequence sequenceCharSequence = SequenceCharSequence.valueOf(searchChars);
        int leadingSize = sequenceCharSequence.getLeadingGapsLength();
        start -= leadingSize;
        searchChars = sequenceCharSequence.getInternalCharSequence();

        // A start inside the leading gaps means forwards begins at the first residue, while
        // backwards has nothing before it to search.
        if (start < 0) {
            if (forwards) {
                start = 0;
            } else {
                return Collections.emptyList();
            }
        }
        if (start > searchChars.length()) {
            start = searchChars.length();
        }


        if (forwards) {
            if (start < searchChars.length()) {
                try {
                    if (pattern != null) {
                        Matcher match = pattern.matcher(searchChars);
                        if (all) {
                            // Each find restarts one past the previous match start, so overlapping
                            // hits are all reported: "aa" in "aaaa" gives starts 0, 1 and 2.
                            for (int pos = 0; match.find(pos); pos = match.start() + 1) {
                                if (!addMatch(results, seqIndex, match, false, leadingSize)) return Collections.emptyList();
                            }
                        } else if (match.find(start)) {
                            result = new SearchMatch(seqIndex, match.start(), match.end() - match.start(), null, false, null);
                        }
                    }
                    if (reverseComplementPattern != null) {
                        Matcher match = reverseComplementPattern.matcher(searchChars);
                        if (all) {
                            for (int pos = 0; match.find(pos); pos = match.start() + 1) {
                                if (!addMatch(results, seqIndex, match, true, leadingSize)) return Collections.emptyList();
                            }
                        } else if (match.find(start)) {
                            // The reverse-strand hit replaces the forward one only when it starts
                            // strictly earlier.
                            if (result == null || match.start() < result.start) {
                                result = new SearchMatch(seqIndex, match.start(), match.end() - match.start(), null, true, null);
                            }
                        }
                    }

                } catch (Throwable t) {   // out of memory, or other problem...
                    throw new RuntimeException("Error when searching for text of length " + query.length() + ": " + query, t);
                }
            }
        } else {
            // Backward searches never collect all matches.
            assert !all;
            CharSequence partText = searchChars;

            // The text is cut just past start plus the query length, so matches beginning at or
            // before start remain visible to the matcher.
            int end = start + query.length() + 1;
            if (end < searchChars.length()) {
                partText = searchChars.subSequence(0, end);
            }
            if (pattern != null) {
                Matcher match = findMatcher(pattern, partText, WINDOW, start, query);
                if (match != null) {
                    result = new SearchMatch(seqIndex, match.start(), match.end() - match.start(), null, false, null);
                }
            }
            if (reverseComplementPattern != null) {
                Matcher match = findMatcher(reverseComplementPattern, partText, WINDOW, start, query);
                if (match != null) {
                    // Going backwards, the reverse-strand hit wins only when it starts strictly
                    // later.
                    if (result == null || match.start() > result.start) {
                        result = new SearchMatch(seqIndex, match.start(), match.end() - match.start(), null, true, null);
                    }
                }
            }
        }

        if (all) {
            return results;
        } else {
            if (result != null) {
                // All-mode matches were shifted one by one in addMatch; the single result is
                // shifted here.
                result = result.shiftBy(leadingSize); // compensate for leading gaps
            }
            return result == null ? Collections.<SearchMatch>emptyList() : Collections.singletonList(result);
        }
    }

    // Running out of memory while storing a match shows a message and returns false, which makes
    // findMatches return no matches for this row.
    private boolean addMatch(ArrayList<SearchMatch> results, int seqIndex, Matcher match, boolean reverseStrand, int leadingSize) {
        try {
            results.add(new SearchMatch(seqIndex, match.start(), match.end() - match.start(), null, reverseStrand, null).shiftBy(leadingSize));
        } catch (OutOfMemoryError e) {
            Dialogs.showMessageDialog(String.format("Found %,d results so far, but there is not enough free memory to continue searching for all results. %s",
                    results.size(), ErrorUtilities.LOW_MEMORY_SUGGESTION));
            return false;
        }
        return true;
    }

    // Wraps failures from the backward search the same way as the forward search does.
    private static Matcher findMatcher(Pattern pattern, CharSequence partText, int WINDOW, int start, String query) {
        try {
            return findLastMatchBefore(pattern, partText, WINDOW, 0, start);
        } catch (Throwable t) {   // out of memory, or other problem...
            throw new RuntimeException("Error when searching for text of length " + query.length() + ": " + query, t);
        }
    }

    /**
     * search for last match that starts at or before position start
     */
    private static Matcher findLastMatchBefore(Pattern pattern, CharSequence searchChars, int WINDOW, int min, int start) {
        if (start-min > 100) {
            int middle = (min + start) / 2;
            Matcher haveDone = findLastMatchBefore(pattern, searchChars, WINDOW, middle + 1, start);
            if (haveDone != null) {
                return haveDone;
            }

            return findLastMatchBefore(pattern, searchChars, WINDOW, min, middle);
        }

        // Capping the text at start + WINDOW keeps each scan from running through the rest of the
        // row.
        if (searchChars.length() > start + WINDOW) {
            searchChars = searchChars.subSequence(0, start + WINDOW);
        }

        Matcher match = pattern.matcher(searchChars);
        int last = -1;
        // Steps from min through successive match starts until one lies after start or none
        // remains; last holds the final qualifying start.
        for (int pos = min; pos < searchChars.length(); pos = last + 1) {
            if (match.find(pos)) {
                if (match.start() > start) {
                    break;
                }
                last = match.start();
            } else {
                break;
            }
        }
        if (last >= 0) {
            // Re-running find at last leaves the matcher positioned on that match so callers can
            // read its start and end.
            boolean ok = match.find(last);
            assert ok;
            return match;
        }
        return null;
    }

    // Plain substring test on the raw query text, with its spaces and tabs kept, unlike the
    // residue pattern. Both sides are lowercased unless case-sensitive. Null text never matches,
    // and an empty query matches any non-null text.
    static boolean containsText(String text, Findable.FindOptions options) {
        if (text == null) return false;
        SequenceViewerFindableAdditionalOptions additionalOptions = (SequenceViewerFindableAdditionalOptions) options.getAdditionalOptions();
        String search = options.getText();
        if (!additionalOptions.isCaseSensitive()) {
            search = search.toLowerCase();
            text = text.toLowerCase();
        }
        return text.indexOf(search) >= 0;
    }

    // ------------------------------------------------------------------------

    class SearchMatch {
        final int sequenceIndex;
        final int start;
        final int length;
        final AnnotationPosition annotation;
        final boolean reverseStrand;
        final String description;

        SearchMatch(int sequenceIndex, int start, int length, AnnotationPosition annotation, boolean reverseStrand, String description) {
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.length = length;
            this.annotation = annotation;
            this.reverseStrand = reverseStrand;
            this.description = description;
        }



        /**
         * Row-first order compares rows, then columns within the same row; column-first order
         * compares columns, then rows at the same column.
         */
        public boolean isBefore(SearchMatch other, boolean searchHorizontally) {
            if (searchHorizontally) {
                return compareLocations(sequenceIndex, other.sequenceIndex) < 0 || (sequenceIndex == other.sequenceIndex && start < other.start);
            } else {
                return start < other.start || (start == other.start) && compareLocations(sequenceIndex, other.sequenceIndex) < 0;
            }
        }

        /**
         * A zero offset returns the same object; otherwise the shifted copy carries no
         * description.
         */
        public SearchMatch shiftBy(int offset) {
            if (offset == 0) {
                return this;
            }
            return new SearchMatch(sequenceIndex, start + offset, length, annotation, reverseStrand, null);
        }

        /**
         * Rejects a match lying on the wrong side of the start column (before it going forwards,
         * after it going backwards). With no bound it accepts; otherwise it accepts when the match
         * precedes the bound going forwards, or does not precede it going backwards.
         */
        public boolean matchesBound(SearchMatch bound, boolean searchHorizontally, boolean isForwards, int boundSeqIndex) {
            if (isForwards) {
                if (start < boundSeqIndex) {
                    return false;
                }
            } else {
                if (start > boundSeqIndex) {
                    return false;
                }
            }

            if (bound == null) {
                return true;
            }

            boolean match = isBefore(bound, searchHorizontally) == isForwards;
            return match;
        }

        /**
         * A reverse-strand region runs from its last column down to one before its start: start
         * 10, length 5 gives 14 to 9 rather than 10 to 15.
         */
        public SelectedRegion toRegion() {
            return reverseStrand ?
                    new SelectedRegion(sequenceIndex, sequenceIndex + 1, start + length - 1, start - 1) :
                    new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, start + length);
        }

        /**
         * Description is left out of equality and the hash, so the same region found by different
         * frames or genetic codes counts once in the find-all set.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SearchMatch that = (SearchMatch) o;

            if (reverseStrand != that.reverseStrand) return false;
            if (start != that.start) return false;
            if (length != that.length) return false;
            if (sequenceIndex != that.sequenceIndex) return false;
            if (annotation != null ? !annotation.equals(that.annotation) : that.annotation != null) return false;

            return true;
        }

        public int hashCode() {
            int result = sequenceIndex;
            result = 31 * result + start;
            result = 31 * result + length;
            result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
            result = 31 * result + (reverseStrand ? 1 : 0);
            return result;
        }
    }

    // ------------------------------------------------------------------------

    static class SequenceViewerFindableAdditionalOptions extends Options {

        private BooleanOption interpretQuery;
        private BooleanOption interpretSequence;
        private RadioOption<OptionValue> searchWhere;
        private BooleanOption caseSensitive;
        private BooleanOption inSequence;
        private BooleanOption inAnnotations;
        private BooleanOption inSequenceNames;
        private BooleanOption searchHorizontally;

        private BooleanOption reverseComplement;
        private BooleanOption allowExtraGaps;

        public SequenceViewerFindableAdditionalOptions(boolean showSequenceNamesOption, boolean showAlignmentOptions, boolean showReverseComplementOption, boolean onlyShowAnnotationOptions) {
            // Residue search options exist only outside the annotations-only viewer.
            if (!onlyShowAnnotationOptions) {

                inSequence = addBooleanOption("searchInSequence", "In Sequence", true);

                // Strand and translation choices appear only for nucleotide data; both are tied to
                // In Sequence, and the reverse-complement option also follows the Nucleotides
                // choice.
                if (showReverseComplementOption) {
                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    searchWhere = addRadioOption("searchWhere", "", new OptionValue[]{NUCLEOTIDES_OPTION, TRANSLATIONS_OPTION}, NUCLEOTIDES_OPTION, Alignment.VERTICAL_ALIGN);
                    endAlignHorizontally();

                    inSequence.addDependent(searchWhere, true);
                    // Translation search is disabled on alignments, matching the search6frame test
                    // in search.
                    searchWhere.setEnabled(!showAlignmentOptions);
                    if (showAlignmentOptions) {
                        searchWhere.setDescription("Search in translations is not available on alignments");
                    }

                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    reverseComplement = addBooleanOption("searchInReverseComplement", "Also Find Reverse Complement", true);
                    reverseComplement.setDescription("Also finds occurrences of the reverse complement");
                    endAlignHorizontally();

                    inSequence.addDependent(reverseComplement, true);
                    searchWhere.addDependent(reverseComplement, NUCLEOTIDES_OPTION);
                }

                beginAlignHorizontally("", false);
                addLabel("    ");
                interpretQuery = addBooleanOption("interpret_ambiguities_in_query", INTERPRET_AMBIGUITIES_LABEL, true);
                endAlignHorizontally();
                interpretQuery.setDescription("Let ambiguity symbols (e.g. Y) in the query match less ambiguous symbols (C, T) in the sequence.");

                inSequence.addDependent(interpretQuery, true);

                beginAlignHorizontally("", false);
                addLabel("    ");
                interpretSequence = addBooleanOption("interpret_ambiguities_in_sequence", "Interpret Ambiguities In Sequence", true);
                endAlignHorizontally();
                interpretSequence.setDescription("Let ambiguity symbols (e.g. Y) in the sequence match less ambiguous symbols (C, T) in the query.");

                inSequence.addDependent(interpretSequence, true);

                if (showAlignmentOptions) {
                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    allowExtraGaps = addBooleanOption("allow_extra_gaps_in_sequence", "Allow Extra Gaps in Sequence", true);
                    endAlignHorizontally();
                    allowExtraGaps.setDescription("Allows gaps to be inserted anywhere between the characters searched for.");

                    inSequence.addDependent(allowExtraGaps, true);
                }
            }

            // In Annotations is added unless the viewer is annotations-only with a single
            // sequence.
            if (showSequenceNamesOption || !onlyShowAnnotationOptions) {
                inAnnotations = addBooleanOption("searchInAnnotations", "In Annotations", true);
            }
            if (showSequenceNamesOption) {
                inSequenceNames = addBooleanOption("searchInSequenceNames", "In Sequence Names", true);
            }
            beginAlignHorizontally("", false);
            if (inAnnotations != null) {
                addLabel("    ");
            }
            caseSensitive = addBooleanOption("case_sensitive", "Case Sensitive", false);
            endAlignHorizontally();
            // Case sensitivity affects only name and annotation text, since residue patterns are
            // always case-insensitive. So the option is enabled from the current choices
            // immediately and again after every change.
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    caseSensitive.setEnabled(isInAnnotations() || isInSequenceNames());
                }
            });
            caseSensitive.setEnabled(isInAnnotations() || isInSequenceNames());

            if (showSequenceNamesOption) {
                // Row-first searching is offered only when there is more than one sequence.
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
            return inAnnotations == null || (Boolean) inAnnotations.getValue();
        }

        public boolean isInSequenceNames() {
            return inSequenceNames != null && (Boolean) inSequenceNames.getValue();
        }

        public boolean isReverseComplement() {
            return reverseComplement != null && (Boolean) reverseComplement.getValue();
        }

        public void setReverseComplement(boolean value) {
            reverseComplement.setValue(value);
        }

        public boolean isInterpretQuery() {
            return (Boolean) interpretQuery.getValue();
        }

        public boolean isInterpretSequence() {
            return (Boolean) interpretSequence.getValue();
        }

        public boolean isAllowExtraGaps() {
            return allowExtraGaps != null && (Boolean) allowExtraGaps.getValue();
        }

        /**
         * Requires In Sequence as well, so a stale radio choice has no effect once residue search
         * is off.
         */
        public boolean isTranslationSearch() {
            return isInSequence() && searchWhere != null && searchWhere.getValue() == TRANSLATIONS_OPTION;
        }

        public void selectTranslations() {
            searchWhere.setValue(TRANSLATIONS_OPTION);
        }

        public void setInterpretQuery(boolean value) {
            interpretQuery.setValue(value);
        }

        public void setInterpretSequence(boolean value) {
            interpretSequence.setValue(value);
        }

        public void setAllowExtraGaps(boolean allowExtraGaps1) {
            this.allowExtraGaps.setValue(allowExtraGaps1);
        }
    }


    // ----------------------------------------------------------

    private class SearchIterator {
        int[] candidates;
        int sequenceIndex;
        int position;
        int candidateIndex;
        boolean forwards;
        final int sequenceCount;
        int passCount = 0;
        final ProgressListener progressListener;
        private boolean wrappedAround = false;

        private int[] fixedCandidates;

        private SearchIterator(int sequenceIndex, int position, boolean forwards, ProgressListener progressListener, boolean ref, int fixedSeq)
        {
            // A pinned row replaces the coverage lookup; reference-only mode instead uses the -1
            // row (when present) and the reference row, reversed for backward searches.
            if (fixedSeq >= -1) {
                this.fixedCandidates = new int[]{fixedSeq};
            }

            if (ref) {
                ArrayList<Integer> list = new ArrayList<Integer>();
                if (manager.getMinimumSequenceNumber() == -1) {
                    list.add(-1);
                }
                if (manager.referenceSequence.getIndex() >= 0) {
                    list.add(manager.referenceSequence.getIndex());
                }
                if (!forwards) {
                    Collections.reverse(list);
                }
                fixedCandidates = new int[list.size()];
                for (int i = 0; i < fixedCandidates.length; i++) {
                    fixedCandidates[i] = list.get(i);
                }
            }

            this.forwards = forwards;
            this.sequenceIndex = sequenceIndex;
            this.progressListener = progressListener;
            // Places candidateIndex at the first candidate not before the starting row in search
            // order. Because advance increments first, that row is skipped. Example: rows [1, 3,
            // 5] and row 3 give index 1, so advance yields 5; an unnormalized selection steps back
            // so advance yields 3.
            candidates = candidatesFor(sequenceIndex);
            int searchPos = toSearchOrder(position);

            candidateIndex = 0;

            this.position = position;

            sequenceCount = manager.getMaxSequenceLength();



            if (forwards) {
                while (candidateIndex < candidates.length && toSearchOrder(candidates[candidateIndex]) < searchPos) {
                    candidateIndex++;
                }
                if (!manager.selectionManager.isNormalized()) {
                    candidateIndex--;       // above location
                }
            } else {
                while (candidateIndex < candidates.length && toSearchOrder(candidates[candidateIndex]) > searchPos) {
                    candidateIndex++;
                }
            }
        }

        /**
         * Moves to the next candidate row, or to following columns until one has candidates. It
         * gives up after sequenceCount + 2 column moves, e.g. 102 for 100 columns, so every column
         * is revisited once after wrapping. A true result from setProgress means cancellation and
         * also stops it.
         */
        public boolean advance() {
            candidateIndex++;
            while (candidateIndex >= candidates.length) {
                // next sequence
                sequenceIndex += forwards ? 1 : -1;
                passCount++;
                if (passCount == sequenceCount + 2) {
                    return false;     // all done.
                }
                if (progressListener.setProgress(passCount, sequenceCount + 2)) {
                    return false;
                }

                // Wrapping past either end sets wrappedAround, which findMatch uses to stop on a
                // pinned row or to add a status note.
                if (sequenceIndex >= sequenceCount) {
                    sequenceIndex = 0;                      // wrap around
                    wrappedAround = true;
                }
                if (sequenceIndex < 0) {
                    sequenceIndex = sequenceCount - 1;     // wrap around
                    wrappedAround = true;
                }

                candidates = candidatesFor(sequenceIndex);
                candidateIndex = 0;
            }

            position = candidates[candidateIndex];
            return true;
        }

        /**
         * Builds a new array with the -1 row first when that row exists, so sorting never reorders
         * the array returned by coverage; an index equal to maxSequenceLength has no covering
         * rows.
         */
        private int[] candidatesFor(int sequenceIndex) {
            if (fixedCandidates != null) {
                return fixedCandidates;
            }
            int[] body = sequenceIndex == manager.maxSequenceLength ? new int[0] : manager.residues.coverage.getSequencesCoveringArray(sequenceIndex);
            int[] result;
            if (manager.getMinimumSequenceNumber() == -1) {
                result = new int[body.length + 1];
                result[0] = -1;
                System.arraycopy(body, 0, result, 1, body.length);
            } else {
                result = new int[body.length];
                System.arraycopy(body, 0, result, 0, body.length);
            }
            sortCandidates(result);
            return result;
        }

        /**
         * Maps a row to its position in the display order when the layout is ordered, otherwise to
         * itself.
         */
        private int toSearchOrder(int col) {
            if (manager.layout.isOrdered()) {
                return manager.contigOrdering.getContigIndex(col);
            }
            return col;
        }

        /**
         * Sorts candidate rows by their search-order keys; inverting each key for backward
         * searches reverses the resulting order, so rows come out in the direction of travel.
         * Example: keys 2 and 7 going backwards become MAX-2 and MAX-7, putting 7 first.
         */
        private void sortCandidates(int[] candidates) {
            if (candidates.length <= 1) return;
            int[] indices = new int[candidates.length];
            for (int i = 0; i < candidates.length; i++) {
                indices[i] = toSearchOrder(candidates[i]);
                if (!forwards) {
                    indices[i] = Integer.MAX_VALUE - indices[i];
                }
            }
            IntArraySorter.sortByKeys(indices, candidates);
        }

    }
}

/*
 * Runs text and motif searches over the sequences shown in a sequence viewer and turns the hits
 * into selections, status messages or result lists. The Findable object is the entry point: find
 * runs runSearch once for a find-next, find-previous or select-all request and applies the chosen
 * hit, while findAllResults runs runSearch three times in collect mode to list name and annotation
 * hits, exact sequence hits, and hits that only appear with the ambiguity or gap options.
 * runSearch compiles the query to a regex and walks each sequence through searchSequence (or
 * through six translated frames per genetic code), its annotations and its names, ranking
 * HitPosition values with isBetterThan. A separate path, startFindNext and findMatches with
 * HitIterator, steps through columns and the rows covering them to reach the next position the
 * difference highlighter marks. All paths read and write the manager's selection state, and the
 * static savedZoom links rememberZoom to restoreZoomAfterFind.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.documents.circular.CircularSequenceIcons;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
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
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.icons.AnnotationIcon;
import com.nordedex.plugins.sequenceviewer.annotations.icons.AnnotationIconFactory;
import com.nordedex.plugins.sequenceviewer.controls.HighlightWhat;
import com.nordedex.plugins.sequenceviewer.rendering.RenderedRegions;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.utilities.ArrayUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Each instance serves one manager; every search reads that manager's sequence data, selection and
 * annotations and writes its selection, status bar and zoom.
 */
public class SequenceViewerFindable {

    /**
     * Choices for the radio option that decides whether nucleotide searches look at the bases
     * themselves or at their protein translations.
     */
    private static final Options.OptionValue nucleotideOption = new Options.OptionValue("searchInNucleotides", "Nucleotides");
    private static final Options.OptionValue translationOption = new Options.OptionValue("searchInTranslations", "Protein Translations (all genetic codes)");

    /**
     * Used both as the checkbox label and inside the every-position warning, so the warning names
     * the exact option the user has to turn off.
     */
    public static final String INTERPRET_AMBIGUITIES_IN_QUERY = "Interpret Ambiguities In Query";

    SequenceViewerManager manager;
    /**
     * Only enforced when an ambiguity or extra-gap option is on; exact searches compile a quoted
     * literal and have no length cap here. The cap is 650 on a 64-bit VM and 1300 otherwise.
     */
    public static final int MAX_MOTIF_LENGTH = SystemUtilities.is64BitVM() ? 650 : 1300;
    /**
     * Stays 0 until restoreZoomAfterFind first runs; rememberZoom only saves a zoom level within
     * 3000 ms after the last recorded find.
     */
    private long lastFindTime = 0;

    // zoom level to restore after finding
    private static double savedZoom = -1;

    /**
     * When false, runSearch never builds the two-part wrapper listener, so a search that finds
     * nothing reports "Not found." instead of retrying from the start.
     */
    static boolean showProgress = true;

    /**
     * Implements the Findable contract the application calls into; all search state lives in
     * locals of runSearch, so each call starts fresh apart from the manager's current selection.
     */
    private Findable findable = new Findable() {

        @Override
        public Options getAdditionalOptions(Callable<String> currentSearchStringGetter) {
            // Built fresh on each call so the offered options follow the current sequence count,
            // alignment, nucleotide and annotation-only state of the manager.
            return new SequenceViewerFindableAdditionalOptions(manager.getSequenceCount() > 1, manager.isAlignment(), manager.isNucleotide(), manager.isAnnotationOptionsOnly());
        }

        @Override
        public boolean canFindAll() {
            return true;
        }

        @Override
        public boolean find(FindOptions options) {
            return find(options, ProgressListener.EMPTY);
        }

        @Override
        public boolean find(FindOptions options, ProgressListener progressListener) {

            // invokeNowOrWait blocks until manager.selectionLock has been released, so the unlock
            // has finished before the search reads the selection below.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    manager.selectionLock.unlock();
                }
            });

            try {
                // Marks the viewer busy for the whole search; the matching decrement sits in the
                // finally block so an exception cannot leave the counter raised.
                manager.busyCounter.adjust(1, false);
                manager.prepareForFind();
                // A normal interactive search: first pass (not after wrap), not collect mode,
                // names, annotations and sequence text all allowed, ambiguity options as set by
                // the user, nothing excluded.
                SearchResults searchResults = runSearch(options, false, progressListener, false, true, true, false, Collections.emptySet());

                // Only the error branches of runSearch (motif too long, every position matches,
                // illegal symbols) set details; those results are shown in an OK dialog and found
                // stays false.
                if(searchResults.details != null) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK}, searchResults.message), searchResults.details);
                }

                return  searchResults.found;
            } finally {
                manager.busyCounter.adjust(-1, false);

            }
        }

        // Builds a case-insensitive pattern for the query. With no ambiguity or gap option the
        // text is quoted as a literal; otherwise the regex comes from
        // SequenceUtilities.getForwardRegexForSequence, and a null regex yields a null pattern,
        // which callers read as illegal symbols.
        public Pattern compilePattern(final CharSequence sequence, SequenceType sequenceType, boolean interpretAmbiguitiesInQuery, boolean interpretAmbiguitiesInSequence, boolean allowExtraGaps) {
            try {
                String s = (!interpretAmbiguitiesInQuery && !interpretAmbiguitiesInSequence && !allowExtraGaps)
                        ? Pattern.quote(sequence.toString())
                        : SequenceUtilities.getForwardRegexForSequence(sequence, sequenceType, interpretAmbiguitiesInQuery, interpretAmbiguitiesInSequence, allowExtraGaps);

                return s != null ? Pattern.compile(s, Pattern.CASE_INSENSITIVE) : null;
            }
            catch(StackOverflowError e) {
                // Building or compiling a regex for a long motif can overflow the stack;
                // rethrowing as a RuntimeException keeps the query length in the message.
                throw new RuntimeException(String.format("StackOverflowError constructing pattern for sequence (length=%d)", sequence.length()), e);
            }
        }

        /**
         * @param afterWrap true if we have already done a first inconclusive pass.
         * @param collectAmbigousOnly only collect sequences that would match only after turning on ambiguity options, and collect up to MAX_DISPLAYED_RESULTS of them
         */
        public SearchResults runSearch(FindOptions options, final boolean afterWrap, ProgressListener progressListener, final boolean collectAmbigousOnly, boolean searchNamesAndAnnotations, boolean searchText, boolean noAmbiguityOptions, Set<HitPosition> existingAmbiguousOnlyResults) {
            // When true, every match is gathered instead of only the single best one nearest the
            // start position.
            final boolean findAll = options.isFindAll();

            CompositeProgressListener wrapperListener = null;
            //wrap the user provided progress listener so that we can search again from the start if we don't find a match.
            if (showProgress && !afterWrap && !options.isFromStart() && manager.selection.hasSelection()) {
                wrapperListener = new CompositeProgressListener(progressListener, 2);
                progressListener = wrapperListener;
            }

            final String searchString = options.getText();

            final SequenceViewerFindableAdditionalOptions additionalOptions = (SequenceViewerFindableAdditionalOptions) options.getAdditionalOptions();

            // searchText=false lets findAllResults run a pass over names and annotations only;
            // searchNamesAndAnnotations=false does the reverse.
            boolean searchSequences = additionalOptions.isSearchInSequence() && searchText;

            // Translations are not searched in alignments.
            boolean searchTranslations = additionalOptions.isTranslationSearch() && manager.isNucleotide() && !manager.isAlignment()  && searchText;


            boolean searchAnnotations = additionalOptions.isSearchInAnnotations() && searchNamesAndAnnotations;

            boolean searchSequenceNames = additionalOptions.isSearchInSequenceNames() && searchNamesAndAnnotations;

            final boolean horizontalSearch = additionalOptions.isSearchHorizontally();

            // All three ambiguity flags need sequence searching on and noAmbiguityOptions off;
            // findAllResults uses noAmbiguityOptions to collect exact matches separately from
            // ambiguous ones.
            boolean interpretAmbiguitiesInQuery = searchSequences && additionalOptions.isInterpretAmbiguitiesInQuery() && !noAmbiguityOptions;
            boolean interpretAmbiguitiesInSequence = searchSequences && additionalOptions.isInterpretAmbiguitiesInSequence() && !noAmbiguityOptions;


            boolean allowExtraGaps = searchSequences && additionalOptions.isAllowExtraGaps() && !noAmbiguityOptions;

            Pattern pattern = null;
            Pattern patternRC = null;
            String query = "";

            // hits feeds select-all and collects find-all hits; moreAmbiguousHits, annotationHits
            // and sequenceNameHits are the three lists returned in collect mode, each capped by
            // addHitWithLimit.
            Set<HitPosition> hits = new LinkedHashSet<>();
            Set<HitPosition> moreAmbiguousHits = new LinkedHashSet<>();
            LinkedHashSet<HitPosition> annotationHits = new LinkedHashSet<>();
            LinkedHashSet<HitPosition> sequenceNameHits = new LinkedHashSet<>();

            // Label used in result text and in the over-limit marker, e.g. "Over 100 nucleotide
            // results".
            String innerMatches = manager.isNucleotide() ? (searchTranslations ? "translation" : "nucleotide") : "amino acid";

            if (searchSequences) {
                // Sequence queries are normalised: lowercased with spaces and tabs removed, so
                // "ATG cat" becomes "atgcat".
                query = searchString.toLowerCase();
                query = query.replace(" ", "");
                query = query.replace("\t", "");

                boolean anyAmbiguityOptions = interpretAmbiguitiesInQuery || interpretAmbiguitiesInSequence || allowExtraGaps;

                // A long motif combined with ambiguity options is refused. An interactive search
                // returns an error dialog; collect mode instead records a disabled marker entry
                // explaining the exclusion and carries on with every ambiguity option off, so the
                // exact-match search still runs.
                if (anyAmbiguityOptions && query.length() > MAX_MOTIF_LENGTH) {
                    if (!collectAmbigousOnly) {
                        return new SearchResults("Excessive search string length", "You cannot search for motifs of > " + MAX_MOTIF_LENGTH + " characters when interpreting ambiguities" + (manager.isAlignment() ? " or allowing extra gaps" : "") + ". Motifs are typically very short, but you were searching for a sequence of length " + StringUtilities.commaFormat(query.length())
                                + ".<br><br>You can turn off interpreting ambiguities " + (manager.isAlignment() ? "and extra gaps " : "") + "to search for an exact copy of any length sequence." +
                                "<br><br>Or if you want to find a similar sequence and allow insertions and deletions, click <i>Search</i> in the toolbar, click on the little black arrow and select <i>similarity search</i>.");
                    }
                    moreAmbiguousHits.add(new HitPosition("Ambiguity " + (manager.isAlignment() ? "or gapped " : "") + innerMatches + " matches excluded", "Use a motif length less than " + MAX_MOTIF_LENGTH + " to include these"));
                    interpretAmbiguitiesInQuery = false;
                    interpretAmbiguitiesInSequence = false;
                    allowExtraGaps = false;
                    anyAmbiguityOptions = false;
                    noAmbiguityOptions = true;
                }

                if(anyAmbiguityOptions) {
                    // From here the label says the listed hits may be ambiguous (or gapped in
                    // alignments), matching what the pattern built below can match.
                    innerMatches = "ambiguous " + (manager.isAlignment() ? " or gapped" : "") + innerMatches;
                }
                SequenceType sequenceType = manager.getSequenceType();
                if (searchTranslations) {
                    sequenceType = SequenceType.AMINO_ACID;
                }
                // Translated searches compare against amino acids, so the query is read as protein
                // even though the document is nucleotide.
                final char unknownChar;
                if (sequenceType == SequenceType.NUCLEOTIDE) {
                    // RNA queries are mapped to DNA because the searched sequences are converted
                    // with SequenceUtilities.asDna; "acgu" becomes "acgt".
                    query = query.replace('u', 't');
                    unknownChar = 'N';
                }
                else {
                    unknownChar = 'X';
                }

                // A query made only of the unknown symbol, such as "nnn" for nucleotides or "xx"
                // for proteins, would match everywhere when query ambiguities are interpreted.
                // Interactive searches stop with a warning; collect mode records one marker entry
                // and leaves pattern null, so no sequence hits are produced.
                if (interpretAmbiguitiesInQuery && query.length() > 0 && CharSequenceUtilities.count(unknownChar, query.toUpperCase()) == query.length()) {
                    if (!collectAmbigousOnly) {
                        return new SearchResults("", "Your current query will match every position in the sequence(s). Maybe you should turn off '" + INTERPRET_AMBIGUITIES_IN_QUERY + "'");
                    }
                    hits.add(new HitPosition("Every " + (manager.isNucleotide() ? "nucleotide" : "amino acid") + " matches", null));
                }
                else {
                    pattern = compilePattern(query, sequenceType, interpretAmbiguitiesInQuery, interpretAmbiguitiesInSequence, allowExtraGaps);
                    if (pattern == null) {
                        // With annotations or names also requested, an unparseable query just
                        // drops the sequence part instead of failing the whole search.
                        if (searchAnnotations || searchSequenceNames) {
                            searchSequences = false;
                        } else if (!collectAmbigousOnly) {
                            return new SearchResults("Illegal Symbols in Search", describeIllegalSymbols(searchString, sequenceType));
                        }
                    } else if (additionalOptions.isSearchInReverseComplement() && sequenceType == SequenceType.NUCLEOTIDE) {
                        // The reverse-complement pattern is only built for nucleotide type, so
                        // translation searches (whose type was switched to amino acid above) never
                        // have a patternRC.
                        String revCompQuery = Utils.reverseComplementWithGaps(query);
                        patternRC = compilePattern(revCompQuery, sequenceType, interpretAmbiguitiesInQuery, interpretAmbiguitiesInSequence, allowExtraGaps);
                    }
                }
            }

            int numSequences = manager.getSequenceCount();
            boolean forwards = options.isForwards();
            HitPosition bestSoFar = null;
            List<AnnotationPosition> annotationHitTracks = new ArrayList<AnnotationPosition>();

            if (searchSequences) {
                // Only sequence searches, which can take a long time, go through the manager's
                // delayed progress wrapper.
                progressListener = manager.progressManager.delayed(progressListener);
            }

            if (progressListener.isCanceled()) return SearchResults.EMPTY;

            // Sequence and name searches cover every sequence from getFirstSequenceIndex; an
            // annotation-only search is limited to the annotation manager's sequence range.
            int initialSequenceIndex = manager.getFirstSequenceIndex();
            int finalSequenceIndex = numSequences;
            if (!searchSequences && !searchSequenceNames && !searchTranslations) {
                initialSequenceIndex = manager.annotationManager.getSequenceRange().getMin();
                finalSequenceIndex = manager.annotationManager.getSequenceRange().getMaxExclusive();
            }

            // One progress subtask per sequence in the range.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, finalSequenceIndex - initialSequenceIndex);

            // Captured once so every sequence computes its start position from the same selection,
            // even though the selection may change while the search runs.
            SequenceViewerSelectionState initialSel = manager.selection.getSelectionState();

            for (int sequenceIndex = initialSequenceIndex; sequenceIndex < finalSequenceIndex; sequenceIndex++) {
                if (progressListener.isCanceled()) return SearchResults.EMPTY;
                compositeProgressListener.beginSubtask();

                // The start position is per sequence because rows ordered before or after the
                // selected row start at different columns; see adjustStartIndex.
                final int initialStartPosition = adjustStartIndex(manager, initialSel, forwards, sequenceIndex, options.isFromStart() || afterWrap, horizontalSearch);

                CharSequence baseSequence = manager.sequenceData.getSequence(sequenceIndex);
                if (manager.isNucleotide()) {
                    baseSequence = SequenceUtilities.asDna(baseSequence);
                }
                // Taken before a circular sequence is doubled, so hits starting in the second copy
                // (index at or beyond this length) can be thrown away while hits spanning the
                // origin are kept.
                int characterCount = baseSequence.length();
                HitPosition besHitPositionForThisSequence = null;

                if (manager.isCircular(sequenceIndex)) {
                    // Doubling lets a match that runs across the origin of a circular sequence be
                    // found as one contiguous match.
                    baseSequence = CharSequenceUtilities.repeatedCharSequence(baseSequence, 2);
                }
                if(searchSequences) {

                    if (searchTranslations) {
                        // Each genetic code is tried in six frames: f 0 to 2 read the forward
                        // strand from offset f, f 3 to 5 read the reverse complement from offset
                        // f-3.
                        for (GeneticCode code : GeneticCode.getGeneticCodes()) {
                            if (!searchSequences) break;
                            for (int f = 0; f < 6 && searchSequences; f++) {
                                if (progressListener.isCanceled()) return SearchResults.EMPTY;
                                // Fewer than three bases hold no codon, so every frame is skipped
                                // for such a sequence.
                                if (baseSequence.length() < 3) {
                                    continue;
                                }
                                boolean reverseComplementSearch = f >= 3;
                                int offset = f % 3;
                                CharSequence strand = baseSequence;
                                if (reverseComplementSearch) {
                                    strand = SequenceUtilities.reverseComplement(strand);
                                }
                                if (offset > 0) {
                                    // Dropping the first offset bases makes the translation start
                                    // in frame offset+1.
                                    strand = strand.subSequence(offset, baseSequence.length());
                                }
                                CharSequence translation = SequenceUtilities.asTranslation(strand, code);

                                // find successive matches in this frame
                                int sequenceStartIndex = 0;
                                HitPosition frameHit;
                                do {
                                    if (progressListener.isCanceled()) return SearchResults.EMPTY;

                                    Set<HitPosition> result = new LinkedHashSet<>();
                                    // A forward, non-find-all call returns at most one hit, the
                                    // first match at or after sequenceStartIndex in the translated
                                    // frame; the loop then restarts one residue later to collect
                                    // every match in the frame.
                                    searchSequence(false, false, true, sequenceIndex, sequenceStartIndex, pattern, patternRC, translation, query, result, innerMatches, characterCount, existingAmbiguousOnlyResults);
                                    frameHit = result.isEmpty() ? null : result.iterator().next();
                                    // In the third pass of findAllResults this skips a frame hit
                                    // that an earlier exact pass already listed.
                                    if(existingAmbiguousOnlyResults.contains(frameHit)) {
                                        frameHit = null;
                                    }

                                    if (frameHit != null) {
                                        // Advances past the current match start so overlapping
                                        // matches are found and the loop ends once no later match
                                        // exists.
                                        sequenceStartIndex = frameHit.residueIndex + 1;
                                        // Amino-acid coordinates are mapped back to bases: each
                                        // residue spans three bases.
                                        int translatedSelectionRange = frameHit.selectionLength * 3;
                                        String frameAndCodeDescription = reverseComplementSearch ? "in reverse frame " + (offset + 1) : "in frame " + (offset + 1);
                                        frameAndCodeDescription += " using genetic code " + code;
                                        if (reverseComplementSearch) {
                                            // Position p in the reverse complement is base
                                            // length-1-p on the forward strand, so the hit's
                                            // leftmost forward base is length - offset - aaIndex*3
                                            // - span. Example: length 30, offset 0, residue 2, two
                                            // residues (6 bases) gives 30-0-6-6 = 18, covering
                                            // bases 18 to 23.
                                            frameHit = new HitPosition(frameHit.sequenceIndex, baseSequence.length() - offset - frameHit.residueIndex * 3 - translatedSelectionRange, translatedSelectionRange, null, true, frameAndCodeDescription);
                                        } else {
                                            // Example: offset 1 and a hit at residue 4 spanning
                                            // two residues gives base 4*3+1 = 13 with length 6.
                                            frameHit = new HitPosition(frameHit.sequenceIndex, frameHit.residueIndex * 3 + offset, translatedSelectionRange, null, false, frameAndCodeDescription);
                                        }

                                        if (collectAmbigousOnly) {
                                            // Reaching the display limit turns off sequence
                                            // searching for the rest of this call, ending the
                                            // frame, code and later sequence loops.
                                            if (addHitWithLimit(moreAmbiguousHits, frameHit, innerMatches)) {
                                                searchSequences = false;
                                            }
                                        } else if (findAll) {
                                            // A true result means the user cancelled at a large
                                            // count or memory ran low, so the whole search is
                                            // abandoned.
                                            if (confirmLargeResultSet(hits)) {
                                                return SearchResults.EMPTY;
                                            }
                                            hits.add(frameHit);
                                        }

                                        // Keeps the frame hit that is inside the start bound and
                                        // closest to it in the search direction, across all frames
                                        // and codes.
                                        if (frameHit.isWithinBounds(besHitPositionForThisSequence, horizontalSearch, forwards, initialStartPosition)) {
                                            besHitPositionForThisSequence = frameHit;
                                        }
                                    }

                                } while (frameHit != null && searchSequences);
                            }
                        }
                    } else {
                        // In collect and find-all modes the shared set is passed so hits land
                        // directly in it and size limits count across all sequences; otherwise a
                        // fresh set receives at most one hit for this sequence.
                        Set<HitPosition> result = collectAmbigousOnly ? moreAmbiguousHits : findAll ? hits : new LinkedHashSet<HitPosition>();
                        boolean reachedMax = searchSequence(findAll, collectAmbigousOnly, forwards, sequenceIndex, initialStartPosition, pattern, patternRC, baseSequence, query, result, innerMatches, characterCount, existingAmbiguousOnlyResults);

                        if (findAll) {
                            // In find-all mode a true result means either the collect limit was
                            // hit (stop sequence searching, keep going with names and annotations)
                            // or the user cancelled a large result set (abandon the search).
                            if (reachedMax) {
                                if (collectAmbigousOnly) {
                                    searchSequences = false;
                                } else {
                                    return SearchResults.EMPTY;
                                }
                            }
                        } else {
                            assert !reachedMax;
                            // The single-find path added at most one hit, so its first element is
                            // this sequence's best sequence hit.
                            besHitPositionForThisSequence = result.size() > 0 ? result.iterator().next() : null;
                        }

                    }
                }
                if (searchSequenceNames) {
                    int startIndex = 0;
                    // The name hit spans the ungapped part of the sequence: it starts after any
                    // leading gaps and its length is the internal sequence length held in
                    // endIndex.
                    int endIndex = baseSequence.length();
                    if (baseSequence instanceof SequenceCharSequence) {
                        SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) baseSequence;
                        startIndex = sequenceCharSequence.getLeadingGapsLength();
                        endIndex = sequenceCharSequence.getInternalSequenceLength();
                    }
                    // Forwards, the name hit (placed at the sequence start) must not lie before
                    // the start position; backwards it must lie at or before it and is only used
                    // when no sequence hit was found for this row.
                    boolean startOk = forwards ? initialStartPosition <= startIndex : initialStartPosition >= startIndex && besHitPositionForThisSequence == null;
                    if ( startOk
                            &&
                            (matchesText(manager.sequenceNames.getName(sequenceIndex), options) ||
                                    matchesText(manager.sequenceNames.getAlternativeName(sequenceIndex, false), options))) {
                        // Replaces any sequence hit already chosen for this row.
                        besHitPositionForThisSequence = new HitPosition(sequenceIndex, startIndex, endIndex, null, false, "in sequence name");
                        if(!existingAmbiguousOnlyResults.contains(besHitPositionForThisSequence)) {
                            if (collectAmbigousOnly) {
                                if (addHitWithLimit(sequenceNameHits, besHitPositionForThisSequence, "sequence name")) {
                                    searchSequenceNames = false;
                                }
                            } else if (findAll) {
                                if (confirmLargeResultSet(hits)) {
                                    return SearchResults.EMPTY;
                                }
                                hits.add(besHitPositionForThisSequence);
                            }
                        }
                    }
                }
                if(searchAnnotations) {
                    // Each annotation becomes one hit spanning from its lowest to highest interval
                    // end, whatever the interval directions.
                    for(SequenceAnnotationWrapper wrapper : manager.annotationManager.getAnnotations(sequenceIndex, false)) {
                        int startPositionThisAnnotation = Integer.MAX_VALUE;
                        int endPositionThisAnnotation = Integer.MIN_VALUE;
                        for(SequenceAnnotationInterval interval : wrapper.getIntervals()) {
                            // Intervals are 1-based and inclusive and may run right to left; min
                            // and max minus one give 0-based bounds. Intervals 10..20 and 35..30
                            // give start 9, end 34 and width 26.
                            int fromInterval = Math.min(interval.getFrom(), interval.getTo()) - 1;
                            int finishInterval = Math.max(interval.getFrom(), interval.getTo()) - 1;
                            startPositionThisAnnotation = Math.min(startPositionThisAnnotation, fromInterval);
                            endPositionThisAnnotation = Math.max(endPositionThisAnnotation, finishInterval);
                        }

                        // Only annotations that begin at or past the start position in the search
                        // direction are candidates.
                        boolean annotationStartAfterSelectionStart = forwards ? startPositionThisAnnotation >= initialStartPosition : startPositionThisAnnotation <= initialStartPosition;

                        if (annotationStartAfterSelectionStart) {
                            int hitWidth = endPositionThisAnnotation - startPositionThisAnnotation + 1;
                            boolean match = false;
                            // Matches if any visible qualifier name or value, the display name or
                            // the type contains the query text; hidden qualifiers are never
                            // searched.
                            for(SequenceAnnotationQualifier qualifier : wrapper.getQualifiers()) {
                                if(qualifier.isHidden()) continue;
                                if (matchesText(qualifier.getName(), options)) {
                                    match = true;
                                }
                                if (matchesText(qualifier.getValue(), options)) {
                                    match = true;
                                }
                            }
                            if (matchesText(wrapper.getDisplayName(), options)) {
                                match = true;
                            }
                            if (matchesText(wrapper.getType(), options)) {
                                match = true;
                            }

                            if(match) {
                                // Forwards keeps the earliest-starting matching annotation and
                                // backwards the latest, compared against whatever hit this row
                                // already has; in find-all mode every match replaces it so it can
                                // be added below.
                                if (forwards) {
                                    if (findAll || besHitPositionForThisSequence == null || startPositionThisAnnotation <= besHitPositionForThisSequence.residueIndex)
                                        besHitPositionForThisSequence = new HitPosition(sequenceIndex, startPositionThisAnnotation, hitWidth, wrapper.getLocation(), false, "in annotation");
                                } else {
                                    if (findAll || besHitPositionForThisSequence == null || startPositionThisAnnotation >= besHitPositionForThisSequence.residueIndex)
                                        besHitPositionForThisSequence = new HitPosition(sequenceIndex, startPositionThisAnnotation, hitWidth, wrapper.getLocation(), false, "in annotation");
                                }
                                // Hitting the limit stops annotation searching for this row and
                                // all later rows.
                                if (collectAmbigousOnly) {
                                    if (!existingAmbiguousOnlyResults.contains(besHitPositionForThisSequence) && addHitWithLimit(annotationHits, besHitPositionForThisSequence, "annotation")) {
                                        searchAnnotations = false;
                                        break;
                                    }
                                } else if (findAll) {
                                    if (confirmLargeResultSet(hits)) {
                                        return SearchResults.EMPTY;
                                    }
                                    // annotationHitTracks is filled alongside hits so the final
                                    // selection also carries the matched annotations.
                                    if (!existingAmbiguousOnlyResults.contains(besHitPositionForThisSequence)) {
                                        hits.add(besHitPositionForThisSequence);
                                        annotationHitTracks.add(wrapper.getLocation());
                                    }
                                }

                            }
                        }
                    }
                }
                // record the best so far, for use in messages & possible selection later if find-all fails
                if (besHitPositionForThisSequence != null) {
                    // Forwards keeps the row hit that isBetterThan the current best; backwards
                    // keeps it when it is not better, so the later hit wins. Example: backwards
                    // with best at residue 20 and a new hit at 30, isBetterThan is false, which
                    // equals forwards (false), so 30 becomes best.
                    if (bestSoFar == null || forwards == besHitPositionForThisSequence.isBetterThan(bestSoFar, horizontalSearch)) {
                        bestSoFar = besHitPositionForThisSequence;
                    }
                }
            }

            final String message;
            boolean wrapped = false;
            // Collect mode never reaches the retry or "Not found." branch; its empty lists are
            // returned below instead.
            if (!collectAmbigousOnly && bestSoFar == null && hits.isEmpty()) {
                // Retries once from the start (or end when searching backwards) using the second
                // half of the progress wrapper.
                if(wrapperListener != null) {
                    wrapperListener.beginNextSubtask();
                    return runSearch(options, true, wrapperListener, collectAmbigousOnly, searchNamesAndAnnotations, searchText, noAmbiguityOptions, existingAmbiguousOnlyResults);
                }
                manager.statusBar.setStatus("Not found.", wrapped);

                return new SearchResults(false);
            }


            final SequenceViewerSelectionState selection;
            StringBuilder sb = new StringBuilder();
            String prefix = "";

            // The normalised query is used for sequence hits, which are compared base by base
            // later, while names and annotations keep the raw search text.
            if(collectAmbigousOnly) {
                return new SearchResults(toResultList(moreAmbiguousHits, query, false), toResultList(sequenceNameHits, searchString, true), toResultList(annotationHits, searchString, false));
            }
            else if (!findAll) {
                // afterWrap is only true on the retry pass, so this prefix tells the user the
                // search went past the end.
                if (afterWrap) {
                    wrapped = true;
                    prefix = options.isForwards() ? "Reached end and searched from start. " : "Reached start and searched from end. ";

                }
                if (bestSoFar.reverseHit) {
                    sb.append("Reverse strand: ");
                }
                sb.append("Found ");
                if (bestSoFar.annotation != null) {
                    SequenceAnnotationWrapper wrapper = manager.annotationManager.getWrapper(bestSoFar.annotation);
                    sb.append("annotation '").append(wrapper.getDisplayName()).append("' ");
                }
                if (numSequences > 1) {
                    sb.append("in sequence '").append(manager.sequenceNames.getName(bestSoFar.sequenceIndex)).append("' ");
                }
                // Converts the 0-based start and length to 1-based inclusive positions: residue 9
                // with length 5 reads "from 10 to 14", and a reverse-strand hit reads "from 14 to
                // 10".
                int startImpliedOrAnnotationPositionOfHit = bestSoFar.residueIndex + 1;
                int endImpliedPositionOfHit = bestSoFar.residueIndex + bestSoFar.selectionLength;
                sb.append("from ").append(manager.getResidueUnit()).append(" ").append(bestSoFar.reverseHit ? endImpliedPositionOfHit : startImpliedOrAnnotationPositionOfHit).append(" ");
                sb.append("to ").append(manager.getResidueUnit()).append(" ").append(bestSoFar.reverseHit ? startImpliedOrAnnotationPositionOfHit : endImpliedPositionOfHit).append(" ");
                sb.append("(").append(bestSoFar.selectionLength).append(" ").append(bestSoFar.selectionLength == 1 ? manager.getResidueUnit() : manager.getResidueUnitPlural()).append(")");
                if (bestSoFar.locationDescription != null) {
                    sb.append(" ").append(bestSoFar.locationDescription);
                }

                SelectedRegion selectedRegion = bestSoFar.toSelectedRegion();
                selection = new SequenceViewerSelectionState(Collections.singletonList(selectedRegion), bestSoFar.annotation);
            } else {
                int hitCount = hits.size();
                // Selecting tens of thousands of regions is slow, so the user confirms first;
                // cancelling returns found=true without changing the selection.
                if(hitCount > 10000) {
                    String sure = String.format("Found %,d matches. Selecting them all may cause " + Geneious.getName() + " to respond slowly and possibly hang. Do you want to select them anyway?", hitCount);
                    if(!Dialogs.showOkCancelDialog(sure, String.format("Lots of matches (%,d)", hitCount), null, Dialogs.DialogIcon.WARNING)) {
                        return new SearchResults(true);
                    }
                    else {
                        DebugLog.log("Continuing anyway despite warning: " + sure);
                        TalkbackIncidentFactory.reportIncident("PotentialHangSelectingLotsOfRegions");
                    }
                }
                List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();
                for(HitPosition hit : hits){
                    selectedRegions.add(hit.toSelectedRegion());
                }
                sb.append(String.format("Found %,d occurrences", hits.size()));
                // This constructor takes the annotation tracks as well, so the select-all result
                // also selects the matched annotations.
                selection = new SequenceViewerSelectionState(annotationHitTracks, selectedRegions);
                if(hits.size() > 1) {
                    selection.setMultipleRegions(true);
                }
            }

            // If the retry landed on exactly the selection that was already current, that
            // selection was the only match, so the wrap message is replaced.
            if(!findAll && afterWrap && selection.equals(manager.selection.getSelectionState())) {
                prefix = "There is only 1 match. ";
                wrapped = false;
            }

            message = prefix + sb.toString();

            // The lambda needs an effectively final copy of wrapped because the variable is
            // reassigned above.
            final boolean wrappedLambda = wrapped;
            ThreadUtilities.invokeNowOrLater(() -> {
                manager.selection.setSelectionState(selection, true, true);
                manager.statusBar.clearStatus();
                manager.statusBar.setStatus(message, wrappedLambda);

            });

            return new SearchResults(true);
        }

        @Override
        public void findAllResults(FindOptions findOptions, final FindAllCallback callback, ProgressListener progressListener) {
            // Collect mode in runSearch relies on find-all mode being on, so each pass enumerates
            // every match.
            findOptions.setFindAll(true);

            // Pass 1 covers names and annotations only, with text searching off.
            SearchResults searchResults = runSearch(findOptions, false, progressListener, true, true, false, false, Collections.emptySet());

            if(searchResults.results != null) {
                callback.add(new ArrayList<Findable.FindResult>(searchResults.results));
            }

            // Pass 2 searches sequence text with every ambiguity option off, so it yields exact
            // matches; their hits are kept to exclude them from pass 3.
            SearchResults moreResults = runSearch(findOptions, false, progressListener, true, false, true, true, Collections.emptySet());

            Set<HitPosition> moreAmbiguousHits = new HashSet<>();
            if(moreResults.results != null) {
                for(SequenceViewerFindableResult resultToo : moreResults.results) {
                    moreAmbiguousHits.add(resultToo.hit);
                }
                callback.add(new ArrayList<Findable.FindResult>(moreResults.results));
                // A single entry carrying tooManyResultsMessage means the exact search already hit
                // the display limit, so the ambiguous pass would add nothing useful.
                if(moreResults.results.size() == 1) {
                    if(moreResults.results.get(0).hit.tooManyResultsMessage != null) {
                        return;
                    }
                }
            }

            // Pass 3 repeats the sequence search with the user's ambiguity options, skipping every
            // hit pass 2 produced, so it lists only matches that need those options.
            moreResults = runSearch(findOptions, false, progressListener, true, false, true, false, moreAmbiguousHits);

            if(moreResults.results != null) {
                callback.add(new ArrayList<Findable.FindResult>(moreResults.results));
            }

        }
    };

    /**
     * No-op listener passed to toDisplayPosition when formatting result positions.
     */
    private final SimpleListener emptyListener = () -> {};

    /**
     * Icons for plain sequence hits in the result list.
     */
    private static Icons fullZoomIcons = IconUtilities.getIcons(new String[]{"fullzoom.png", "fullzoom24.png", "fullzoom32.png", "fullzoom48.png", "fullzoom64.png"});

    /**
     * State captured before the first previewed result, restored by undoStateRunnable when the
     * preview is undone.
     */
    private SequenceViewerState undoState = null;

    /**
     * Clearing undoState after restoring means the next preview captures a fresh state.
     */
    private final Runnable undoStateRunnable = () -> {
        if (undoState != null) {
            manager.stateHistory.restore(undoState, false);
        }
        undoState = null;
    };

    /**
     * Upper bound per collect-mode list; exceeding it replaces the list with one marker entry.
     */
    static final int MAX_DISPLAYED_RESULTS = 100;

    public SequenceViewerFindable(SequenceViewerManager manager) {
        this.manager = manager;
    }

    public Findable getFindable() {
        return findable;
    }

    /**
     * Runs findMatches on a new thread so the caller is not blocked, with a progress frame
     * labelled from the current highlight choice; the frame is marked complete when findMatches
     * returns, found or not.
     */
    public void startFindNext(final boolean forwards, final boolean onlyCurrentSequence, final boolean excludeCurrentSequence, final boolean fixSequence, final boolean wrap) {
        String whatToFind = ((HighlightWhat)manager.controls.highlightControls.whatToHighlight.getValue()).getName();
        String action = "Find " + (forwards ? "next" : "previous") + " " + whatToFind;
        String status = "Finding " + (forwards ? "next" : "previous") + " " + whatToFind;
        final ProgressFrame frame = new ProgressFrame(action, status, SequenceKeyHandler.getWindow(manager.getComponent()));
        Thread t = new Thread("findNextFeature") {
            public void run() {
                findMatches(forwards, onlyCurrentSequence, excludeCurrentSequence, fixSequence, wrap, frame);
                frame.setComplete();
            }
        };
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    /**
     * Steps from the current selection or visible area to the next (or previous) cell the
     * difference highlighter marks, honouring the current-sequence, exclude-current and fixed-row
     * flags, and selects that single cell.
     */
    public void findMatches(final boolean forwards, final boolean onlyCurrentSequence, final boolean excludeCurrentSequence, final boolean fixSequence, final boolean wrap, ProgressListener progress) {
        // With no residues there is nothing to step through.
        if (manager.residueCount == 0) return;

        if (progress.isCanceled()) return;

        manager.prepareForFind();

        // -2 in fixedResidue means no fixed row; values of -1 and above name the only row the
        // iterator may return.
        int startSequence = -1;
        int startResidue = -2;
        int fixedResidue = -2;
        int sequence;
        int fixedSequence;
        int minPosition = manager.getFirstSequenceIndex();
        // With a selection the search starts at the minima of its residue and sequence ranges, and
        // fixSequence pins the row to the selection's row.
        if (manager.selection.hasSelection()) {
            startSequence = manager.selection.getResidueRange().getMin();
            startResidue = manager.selection.getSequenceRange().getMin();
            if (fixSequence) fixedResidue = startResidue;
            // Wrapping forwards moves one step past the selection (modulo residueCount) and
            // restarts at the first row; wrapping backwards only restarts at the first row.
            if (wrap) {
                if (forwards) {
                    startSequence = (startSequence + 1) % manager.residueCount;
                    startResidue = minPosition;
                } else {
                    startResidue = minPosition;
                }
            }
        } else {
            // Without a selection, the search starts just outside the first visible range so its
            // first cell is included, and fixSequence pins row 0.
            if (fixSequence) fixedResidue = 0;
            List<RenderedRegions.RenderedRange> visibleRanges = manager.canvas.getVisibleRanges();
            if (visibleRanges != null && !visibleRanges.isEmpty()) {
                RenderedRegions.RenderedRange range = visibleRanges.get(0);
                startSequence = forwards ? (range.start - 1) : (range.end + 1);
            }

        }
        HighlightWhat whatToFind = (HighlightWhat)manager.controls.highlightControls.whatToHighlight.getValue();
        int selectedSequence = -1;
        if (manager.controls.highlightControls.isCompareToSelectedSequence()) {
            selectedSequence = manager.currentSequence.getIndex();
        }

        // Both start values are clamped so the iterator never starts before index 0 or before the
        // first sequence row.
        if (startSequence < 0) {
            startSequence = 0;
        }
        if (startResidue < minPosition) {
            startResidue = minPosition;
        }
        boolean keepGoingWarning = true;
        // When highlighting relative to the selected sequence, hits in that sequence itself are
        // skipped in the loop below.
        int requiredSequence = whatToFind.isRelativeToSelectedSequence() ? selectedSequence : Integer.MIN_VALUE;
        HighlightWhat value = (HighlightWhat) manager.controls.highlightControls.whatToHighlight.getValue();
        // The delayed progress display is skipped only when the search is limited to one fixed row
        // or excludes the current sequence, and either a selected sequence exists or the highlight
        // mode does not depend on one.
        if(selectedSequence >= 0 || !value.isRelativeToSelectedSequence()) {
            if(fixSequence && fixedResidue >= 0) {
                keepGoingWarning = false;
            }
            if(excludeCurrentSequence) {
                keepGoingWarning = false;
            }
        }
        if(keepGoingWarning) {
            progress = manager.progressManager.delayed(progress);
        }
        if(progress.isCanceled()) return;
        // advance() walks every column once (plus two extra steps) from the start, so the loop
        // either breaks on a match or ends when advance returns false.
        HitIterator iterator = new HitIterator(startSequence, startResidue, forwards, progress, onlyCurrentSequence, fixedResidue);
        while(true) {
            if(!iterator.advance()) {
                if(!progress.isCanceled()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            manager.statusBar.showMessage("No matches found", true);
                        }
                    });
                }

                return;
            }

            // A search pinned to one row stops silently once the iterator has wrapped past the
            // end.
            if(iterator.wrapped && fixedResidue >= -1) {
                return;
            }
            sequence = iterator.hitResidue;
            fixedSequence = iterator.sequenceIndex;
            if(sequence == requiredSequence) {
                continue;
            }
            // Only hits in the fixed row are considered when a row is fixed.
            if(fixedResidue >= -1 && sequence != fixedResidue)
                continue;
            if(onlyCurrentSequence && sequence != -1 && sequence != manager.currentSequence.getIndex()) continue;
            if(excludeCurrentSequence && (sequence == -1 || sequence == manager.currentSequence.getIndex())) continue;
            if(!whatToFind.isRelativeToSelectedSequence() && manager.columnFilter.isExcluded(fixedSequence)) {
                continue;
            }

            // The candidate must itself be a highlighted difference.
            if(!isMatchAt(sequence, selectedSequence, fixedSequence, fixedResidue)) continue;

            // skip positions whose neighbours on both sides also match
            if(isMatchAt(sequence, selectedSequence, fixedSequence - 1, fixedResidue) && isMatchAt(sequence, selectedSequence, fixedSequence + 1, fixedResidue)) {
                continue;
            }
            break;
        }
        // For a fixed row the chosen column is pulled inside that row's actual residues: before
        // the first residue it moves to the first, at or past the end it moves to the last.
        if(fixedResidue >= 0) {
            int firstInActualSequence = manager.sequenceData.getFirstResidue(fixedResidue);
            int lastInActualSequence = manager.sequenceData.getEndResidue(fixedResidue);
            if(fixedSequence < firstInActualSequence && firstInActualSequence < manager.sequenceData.getLength(fixedResidue)) {
                fixedSequence = firstInActualSequence;
            }
            if (fixedSequence >= lastInActualSequence && lastInActualSequence > 0) {
                fixedSequence = lastInActualSequence - 1;
            }
        }

        // Built in the same layout as HitPosition.toSelectedRegion: the iterator's covering entry
        // fills the first pair and its outer index the second, each as a one-wide span.
        final SelectedRegion region = new SelectedRegion(sequence, sequence + 1, fixedSequence, fixedSequence + 1);
        final boolean hadSelection = manager.selection.hasSelection();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                manager.selection.setSelectionState(new SequenceViewerSelectionState(region), true, true);
                // The wrap message is only shown when there was a selection to search from.
                if(iterator.wrapped && hadSelection) manager.statusBar.showMessage("No matches found - searched from " + (forwards ? "start" : "end"), true);
                restoreZoomAfterFind();
            }
        });
    }

    /**
     * Tests one cell for a highlighted difference against selectedSequence. Indices outside
     * 0..residueCount-1 never match, which also lets the neighbour checks in findMatches treat the
     * ends as non-matching.
     */
    private boolean isMatchAt(int sequence, int selectedSequence, int residue, int fixedResidue) {
        if(residue < 0) return false;
        if(residue >= manager.residueCount) return false;
        char wouldBeSelectedChar = manager.sequenceData.getResidue(sequence, residue);
        char testChar = manager.sequenceData.getResidue(selectedSequence, residue);
        // Cells inside the currently selected annotation are never reported.
        if(manager.annotationManager.isInSelectedAnnotation(sequence, residue)) {
            return false;
        }
        // Trimmed cells are excluded only when no row is fixed.
        if((fixedResidue < -1)) {
            boolean trimmed = (manager.sequenceData.isTrimmed(sequence, residue,null) == MaybeBoolean.True);
            if(trimmed)
                return false;
        }

        // In compare-to-selected mode a trimmed cell in the reference sequence also rules the
        // position out.
        if(((HighlightWhat)manager.controls.highlightControls.whatToHighlight.getValue()).isRelativeToSelectedSequence() && manager.sequenceData.isTrimmed(selectedSequence, residue,null) == MaybeBoolean.True) {
            return false;
        }
        return manager.canvas.differenceHighlighter.isHighlighted(testChar, wouldBeSelectedChar, manager.isNucleotide());
    }

    /**
     * Restores savedZoom only on this instance's first find, and only if it zooms further in than
     * the current level; every call then stamps lastFindTime.
     */
    private void restoreZoomAfterFind() {
        if(lastFindTime == 0 && savedZoom >= 0 && savedZoom > manager.zoom.level) {
            manager.zoom.setLevel(savedZoom);
        }
        lastFindTime = System.currentTimeMillis();
    }

    /**
     * Only records the zoom within 3000 ms after a find; levels below 0.25 are stored as 0, which
     * restoreZoomAfterFind then never applies because the current level is not below it.
     */
    public void rememberZoom() {
        if(lastFindTime > 0 && lastFindTime > System.currentTimeMillis() - 3000) {
            savedZoom = manager.zoom.level;
            if(savedZoom < 0.25) {
                //not much to remember.
                savedZoom = 0;
            }
        }
    }

    /**
     * Builds the illegal-symbols message by concatenating every state code of the sequence type
     * with no separator.
     */
    public static String describeIllegalSymbols(String searchString, SequenceType type) {
        List<String> codes = new ArrayList<String>(type.getStateCount());
        for(jebl.evolution.sequences.State state : type.getStates()) {
            codes.add(state.getCode());
        }
         return "The search string '"+searchString + "' contains illegal " + type.getName() + " symbols. Valid symbols are: "+   StringUtilities.join("", codes);
    }

    /**
     * Converts an internal 0-based position to a 1-based, comma-formatted display position;
     * toDisplayPosition returning Integer.MIN_VALUE shows "???", and negative values are shown
     * without the +1. Example: 1233 becomes "1,234".
     */
    private String formatPosition(int sequenceIndex, int position) {
        int actualPosition = sequenceIndex >= 0 ? manager.toDisplayPosition(sequenceIndex, position, position, emptyListener) : position;
        if(actualPosition == Integer.MIN_VALUE) {
            return "???";
        }
        return StringUtilities.commaFormat(actualPosition + (actualPosition >= 0 ? 1 : 0));
    }

    /**
     * Sorted with HitPosition.compareTo (column first, then row order), which puts over-limit
     * markers last because their indices are Integer.MAX_VALUE.
     */
    private List<SequenceViewerFindableResult> toResultList(Set<HitPosition> hits, String searchData, boolean fromSequenceNames) {
        List<HitPosition> list = new ArrayList<HitPosition>(hits);
        Collections.sort(list);
        return new ArrayList<>(
                list
                .stream()
                .map(hitPosition -> new SequenceViewerFindableResult(hitPosition, searchData, fromSequenceNames))
                .collect(Collectors.toList()));
    }

    /**
     * Once the set exceeds MAX_DISPLAYED_RESULTS it is replaced by a single marker such as "Over
     * 100 annotation results", so a list holds either at most 100 hits or exactly that marker; the
     * true return tells the caller to stop that kind of search.
     */
    private boolean addHitWithLimit(Set<HitPosition> hits, HitPosition hit, String type) {
        hits.add(hit);
        if(hits.size() > MAX_DISPLAYED_RESULTS) {
            // Don't spend forever collecting hundreds of thousands more results just to decide that we are only allowed to display the first X
            hits.clear();
            HitPosition overMaxHit = new HitPosition("Over " + StringUtilities.commaFormat(MAX_DISPLAYED_RESULTS) + " " + type + " results", null);
            hits.add(overMaxHit);
            return true;
        }
        return false;
    }

    /**
     * Called before each add, so the size passes exactly 100,000 and 1,000,000 once each, and the
     * user is asked there whether to go on; true means stop.
     */
    final boolean confirmLargeResultSet(Set<HitPosition> results) {
        int showWarningSmall = 100000;
        int showWarningBig = 1000000;
        int count = results.size();
        if(count == showWarningSmall || count == showWarningBig) {
            String sure = String.format("We're not done yet and we've found %,d matches so far. Continuing to find them all may cause " + Geneious.getName() + " to respond slowly and possibly hang. Do you want to continue anyway?", count);
            if(!Dialogs.showOkCancelDialog(sure, String.format("Lots of matches so far (%,d)", count), null, Dialogs.DialogIcon.WARNING)) {
                return true;
            }
            else {
                DebugLog.log("Continuing anyway despite warning: " + sure);
                TalkbackIncidentFactory.reportIncident("PotentialHangFindingLotsOfRegions");
            }
        }

        // At each multiple of 100,000 the search also gives up with a message if less than 200 of
        // free memory remains according to SystemUtilities.isAvailableMemoryLessThan.
        if(count > 0 && count % 100000 == 0) {
            if(SystemUtilities.isAvailableMemoryLessThan(200)) {
                Dialogs.showMessageDialog(String.format("There isn't enough free memory to find all the results. Giving up after finding %,d results.", count));
                return true;
            }
        }
        return false;
    }

    /**
     * Orders two row indices for search purposes: by the custom sequence order's sort keys when it
     * is on (negative indices used as they are), otherwise numerically.
     */
    private int compareResidues(int residue1, int residue2) {
        if(residue1 == residue2) {
            return 0;
        }
        // The extreme values are settled before any subtraction: Integer.MIN_VALUE or
        // -Integer.MAX_VALUE sorts first and Integer.MAX_VALUE-1 or Integer.MAX_VALUE sorts last,
        // so compareResidues(2, Integer.MAX_VALUE) returns -1 and marker hits sort after real
        // ones.
        if(residue1 <= -Integer.MAX_VALUE || residue2 >= Integer.MAX_VALUE-1) {
            return -1;
        }
        if(residue2 <= -Integer.MAX_VALUE || residue1 >= Integer.MAX_VALUE-1) {
            return 1;
        }
        if(manager.viewSettings.isCustomSequenceOrder()) {
            int i1 = residue1 >= 0 ? manager.sequenceOrder.getSortKey(residue1) : residue1;
            int i2 = residue2 >= 0 ? manager.sequenceOrder.getSortKey(residue2) : residue2;
            int compareResult = i1 - i2;
            if(compareResult != 0) {
                return compareResult;
            }
        }
        return residue1 - residue2;
    }

    /**
     * Returns the first position in this row that may hold a hit, using the selection captured at
     * the start of runSearch.
     */
    private int adjustStartIndex(SequenceViewerManager manager, SequenceViewerSelectionState selectionState, boolean forwards, int sequenceIndex, boolean continueFromStart, boolean horizontalSearch) {
        boolean hasSelectedRegion = selectionState.hasSelectedRegion();
        int selectionPosition = selectionState.getResidueRange().getMin();
        int selectionSequenceIndex = selectionState.getSequenceRange().getMin();
        int lastSelectionSequenceIndex = selectionState.getSequenceRange().getMaxInclusive();

        int initialStartPosition;
        // After a wrap or a from-start request the whole row is searched: forwards from 0,
        // backwards from the last residue.
        if (continueFromStart) {
            if (forwards) {
                initialStartPosition = 0;
            } else {
                initialStartPosition = manager.residueCount - 1;
            }
        } else if (horizontalSearch) {
            if (forwards) {
                if(compareResidues(sequenceIndex, selectionSequenceIndex) < 0) {
                    initialStartPosition = manager.residueCount;
                } else if(compareResidues(sequenceIndex, selectionSequenceIndex) > 0) {
                    initialStartPosition = 0;
                } else {
                    // Forwards in the selected row starts one past a selected region so the
                    // current hit is not found again; with only a caret it starts at the caret,
                    // clamped to 0.
                    initialStartPosition = hasSelectedRegion ? selectionPosition + 1 : Math.max(0, selectionPosition);
                }
            } else {
                if(compareResidues(sequenceIndex, selectionSequenceIndex) < 0) {
                    initialStartPosition = manager.residueCount - 1;
                } else if(compareResidues(sequenceIndex, selectionSequenceIndex) > 0) {
                    initialStartPosition = -1;
                } else {
                    initialStartPosition = hasSelectedRegion ? selectionPosition - 1 : selectionPosition;
                }
            }
        } else {
            // Vertical order finishes one column before the next, so rows ordered before the
            // selected row (or the selected row itself when a region is selected) were already
            // passed in the selection's column and start one column later.
            initialStartPosition = selectionPosition;
            if (forwards) {
                if(compareResidues(sequenceIndex, selectionSequenceIndex) < 0 || (sequenceIndex == selectionSequenceIndex && hasSelectedRegion)) {
                    initialStartPosition++;
                }
                initialStartPosition = Math.max(0, initialStartPosition);
            } else {
                // Backwards the comparison uses the last selected row: later rows, or that row
                // when a region is selected, start one column earlier.
                if(compareResidues(sequenceIndex, lastSelectionSequenceIndex) > 0 || (sequenceIndex == lastSelectionSequenceIndex && hasSelectedRegion)) {
                    initialStartPosition--;
                }
            }
        }
        return initialStartPosition;
    }

    /**
     * Searches for a sequence, adding any matches found to result.
     *
     * @param findAll is this a find/select all search
     * @param collectAmbigousOnly when true collect only sequences that don't match unless the user turns on the ambiguous match options for this search.
     * @param forwards is this a forwards search?
     * @param sequenceIndex sequenceIndex we are testing
     * @param startingAt index within the sequenceIndex to start the search
     * @param pattern pattern to find in the forwards direction
     * @param patternRC pattern to find that is Reverse Complement of forwards pattern, may be null
     * @param baseSequence sequence to search within testing for pattern and patternRC
     * @param searchString the search query
     * @param result the hits are added to this set
     * @param innerMatches String to describe the raw matches, e.g. "nucleotide"
     * @param characterCount hits starting at or after this position are ignored
     * @return true if the search should stop because too many results were found.
     */
    final boolean searchSequence(final boolean findAll, final boolean collectAmbigousOnly, boolean forwards, final int sequenceIndex, int startingAt, Pattern pattern, Pattern patternRC, final CharSequence baseSequence, String searchString, Set<HitPosition> result, String innerMatches, int characterCount, Set<HitPosition> existingAmbiguousOnlyResults) {
        // An empty query produces no hits and never counts as reaching the limit.
        if(searchString.length() == 0) return false;
        HitPosition besHitPositionForThisSequence = null;
        int maxLookup = searchString.length() + 2; // a little margin beyond the query length

        // Leading gaps are removed before matching so a gapped alignment row is searched on its
        // actual residues; hits are shifted back by leadingGapsLength afterwards.
        SequenceCharSequence sequenceCharSequence = SequenceCharSequence.valueOf(baseSequence);
        int leadingGapsLength = sequenceCharSequence.getLeadingGapsLength();
        // A backwards start that falls inside the leading gaps has nothing before it to search.
        startingAt -= leadingGapsLength;

        CharSequence internalBaseSequence = sequenceCharSequence.getInternalCharSequence();
        if(startingAt < 0) {
            if(forwards) {
                startingAt = 0;
            } else {
                return false;
            }
        }
        // A start past the end is clamped to the length; forwards that means no search, backwards
        // the whole row is eligible.
        if(startingAt > internalBaseSequence.length()) {
            startingAt = internalBaseSequence.length() ;
        }

        if (forwards) {
            if (startingAt < internalBaseSequence.length()) {
                try {
                    if (pattern != null) {
                        Matcher matcher = pattern.matcher(internalBaseSequence);
                        // Find-all ignores the start position and scans from 0, advancing one past
                        // each match start so overlapping matches count: "aa" in "aaaa" gives
                        // starts 0, 1 and 2.
                        if (findAll) {
                            startingAt = 0;
                            while (matcher.find(startingAt)) {
                                if (addMatchFromMatcher(result, collectAmbigousOnly, sequenceIndex, matcher, false, leadingGapsLength, innerMatches, characterCount, existingAmbiguousOnlyResults))
                                    return true;

                                startingAt = matcher.start() + 1;
                            }
                        } else {
                            if (matcher.find(startingAt)) {
                                int foundIndex = matcher.start();
                                besHitPositionForThisSequence = new HitPosition(sequenceIndex, foundIndex, matcher.end() - matcher.start(), null, false, null);
                            }
                        }
                    }
                    // Reverse-complement matches are collected by their own scan from 0 in
                    // find-all mode.
                    if (patternRC != null) {
                        Matcher matcher = patternRC.matcher(internalBaseSequence);

                        if (findAll) {
                            int rcStartingAt = 0;
                            while (matcher.find(rcStartingAt)) {
                                if (addMatchFromMatcher(result, collectAmbigousOnly, sequenceIndex, matcher, true, leadingGapsLength, innerMatches, characterCount, existingAmbiguousOnlyResults))
                                    return true;
                                rcStartingAt = matcher.start() + 1;
                            }
                        } else {
                            if (matcher.find(startingAt)) {
                                // For a single forward find, the reverse-complement hit wins only
                                // if it starts earlier than the forward hit.
                                if(besHitPositionForThisSequence == null || matcher.start() < besHitPositionForThisSequence.residueIndex) {
                                    besHitPositionForThisSequence = new HitPosition(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), null, true, null);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    throw new RuntimeException(String.format("Error when searching for text of length %d", searchString.length()), e);
                }
            }
        } else {
            assert !findAll;

            // for reverse searches, only search up to a little past the start position
            CharSequence subSequence = internalBaseSequence;
            // Keeps text up to startingAt plus the query length plus one, so a match starting at
            // startingAt can still complete.
            int end = startingAt + searchString.length() + 1;
            if(end < internalBaseSequence.length()) {
                subSequence = internalBaseSequence.subSequence(0, end);
            }
            if(pattern != null) {
                // findMatcher returns the last match starting at or before startingAt, which is
                // the nearest one behind the current position.
                Matcher matcher = findMatcher(pattern, subSequence, maxLookup, startingAt, searchString);
                if(matcher != null) {
                    besHitPositionForThisSequence = new HitPosition(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), null, false, null);
                }
            }
            if(patternRC != null) {
                Matcher matcher = findMatcher(patternRC, subSequence, maxLookup, startingAt, searchString);
                // Backwards, the reverse-complement hit wins only if it starts later than the
                // forward hit.
                if(matcher != null && (besHitPositionForThisSequence == null || matcher.start() > besHitPositionForThisSequence.residueIndex)) {
                    besHitPositionForThisSequence = new HitPosition(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), null, true, null);
                }
            }
        }


        // Find-all hits were already added inside the loops above.
        if(findAll) return false;

        // Moves the hit from internal coordinates back to row coordinates, then drops it if it
        // starts in the second copy of a doubled circular sequence.
        besHitPositionForThisSequence = besHitPositionForThisSequence != null ? besHitPositionForThisSequence.offsetBy(leadingGapsLength) : null;
        if (besHitPositionForThisSequence != null && besHitPositionForThisSequence.residueIndex < characterCount) {
            result.add(besHitPositionForThisSequence);
        }
        return false;
    }

    /**
     * Adds one find-all match, shifted by the leading gaps; returns true when the caller must
     * stop, either because the collect limit was exceeded or the user cancelled a large result
     * set.
     */
    private boolean addMatchFromMatcher(Set<HitPosition> result, boolean collectAmbigousOnly, int sequenceIndex, Matcher matcher, boolean isReversed, int selectionOffset, String innerMatches, int characterCount, Set<HitPosition> existingAmbiguousOnlyResults) {
        HitPosition hit = new HitPosition(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), null, isReversed, null).offsetBy(selectionOffset);
        // Matches already listed by an earlier pass of findAllResults are skipped without counting
        // towards any limit.
        if(existingAmbiguousOnlyResults.contains(hit)) {
            return false;
        }
        // Starts at or past characterCount belong to the second copy of a circular sequence and
        // are dropped.
        if(hit != null && hit.residueIndex >= characterCount) {
            return false;
        }
        if(collectAmbigousOnly) {
            return addHitWithLimit(result, hit, innerMatches);
        }
        else {
            if(confirmLargeResultSet(result)) {
                return true;
            }
            result.add(hit);
        }
        return false;
    }

    /**
     * Searches from index 0 up to startingAt and wraps any failure in a RuntimeException that
     * reports the query length.
     */
    private static Matcher findMatcher(Pattern pattern, CharSequence subSequence, int maxLookup, int startingAt, String searchString) {
        Matcher matcher;
        try {
            matcher = findLastMatchBefore(pattern, subSequence, maxLookup, 0, startingAt);
        }
        catch(Throwable e) {
            throw new RuntimeException(String.format("Error when searching for text of length %d", searchString.length()), e);
        }
        return matcher;
    }

    /**
     * Finds the last match starting between searchSpaceStart and searchSpaceEnd, searching the later half first.
     *
     * @param maxLookup must be longer than the longest possible match
     */
    private static Matcher findLastMatchBefore(Pattern pattern, CharSequence subSequence, int maxLookup, int searchSpaceStart, int searchSpaceEnd) {
        // Ranges wider than 100 are split, and the upper half is searched first so the nearest
        // match behind the end wins without scanning the whole range. Example for 0..250:
        // 189..250, then 126..188, then 63..125, then 0..62.
        if(searchSpaceEnd - searchSpaceStart > 100) {

            int midpoint = (searchSpaceStart + searchSpaceEnd) / 2;
            Matcher matcher = findLastMatchBefore(pattern, subSequence, maxLookup, midpoint + 1, searchSpaceEnd);//search the second half and return if there was one found

            if (matcher != null) {
                return matcher;
            }

            return findLastMatchBefore(pattern, subSequence, maxLookup, searchSpaceStart, midpoint);
        }

        // Truncating to searchSpaceEnd+maxLookup stops the matcher scanning far beyond the range
        // while leaving room for a match starting at searchSpaceEnd, provided maxLookup exceeds
        // the longest possible match.
        if(subSequence.length() > searchSpaceEnd + maxLookup) {
            subSequence = subSequence.subSequence(0, searchSpaceEnd + maxLookup);
        }
        Matcher matcher = pattern.matcher(subSequence);

        int startIndex = -1;
        int oldStart = searchSpaceStart;
        // Walks successive matches from one past each previous start, keeping the last one whose
        // start is not after searchSpaceEnd.
        while(oldStart < subSequence.length() && (matcher.find(oldStart) && matcher.start() <= searchSpaceEnd)) {
            startIndex = matcher.start();
            oldStart = startIndex + 1;
        }
        if(startIndex >= 0) {
            // find(startIndex) re-runs the search so the returned matcher holds the match at
            // startIndex, since the loop left it on a later match or none.
            boolean found = matcher.find(startIndex);//reset the matcher
            assert found;
            return matcher;
        }
        return  null;
    }

    /**
     * Plain substring test used for names, annotations and qualifiers; case is ignored unless the
     * case-sensitive option is on, and a null text never matches.
     */
    private static boolean matchesText(String text, Findable.FindOptions options) {
        if (text == null) return false;
        final SequenceViewerFindableAdditionalOptions additionalOptions = (SequenceViewerFindableAdditionalOptions) options.getAdditionalOptions();

        String searchString = options.getText();
        if (!additionalOptions.isCaseSensitive()) {
            searchString = searchString.toLowerCase();
            text = text.toLowerCase();
        }
        return text.indexOf(searchString) >= 0;
    }

    /**
     * One search hit, or when built with the two-string constructor, a disabled marker entry
     * standing for results left out of a list.
     */
    class HitPosition implements Comparable {
        final String tooManyResultsMessage;
        final String howToIncludeThemMessage;
        final int sequenceIndex;
        final int residueIndex;
        final int selectionLength;
        final AnnotationPosition annotation;
        final boolean reverseHit;
        final String locationDescription;

        /**
         * residueIndex is 0-based and selectionLength is the number of residues covered; reverse
         * hits keep the leftmost index, with reverseHit telling how to display and select them.
         */
        HitPosition(int columnIndex, int startPosition, int selectionRange, AnnotationPosition annotation, boolean reverseHit, String locationDescription) {
            this.sequenceIndex = columnIndex;
            this.residueIndex = startPosition;
            this.selectionLength = selectionRange;
            this.annotation = annotation;
            this.reverseHit = reverseHit;
            this.locationDescription = locationDescription;
            tooManyResultsMessage = null;
            howToIncludeThemMessage = null;
        }

        @Override
        public String toString() {
            return "HitPosition{" +
                    "tooManyResultsMessage='" + tooManyResultsMessage + '\'' +
                    ", howToIncludeThemMessage='" + howToIncludeThemMessage + '\'' +
                    ", sequenceIndex=" + sequenceIndex +
                    ", residueIndex=" + residueIndex +
                    ", selectionRange=" + selectionLength +
                    ", annotation=" + annotation +
                    ", isReverseHit=" + reverseHit +
                    ", locationDescription='" + locationDescription + '\'' +
                    '}';
        }

        /**
         * Marker entries use Integer.MAX_VALUE indices so they sort after every real hit, and
         * selection length -1.
         */
        public HitPosition(String tooManyResultsMessage, String howToIncludeThemMessage) {
            this.tooManyResultsMessage = tooManyResultsMessage;
            this.howToIncludeThemMessage = howToIncludeThemMessage;
            sequenceIndex = Integer.MAX_VALUE;
            residueIndex = Integer.MAX_VALUE;
            selectionLength = -1;
            annotation = null;
            reverseHit = false;
            locationDescription = null;
        }

        /**
         * Converts to a 1-based inclusive interval: residue 9 with length 5 becomes 10..14, right
         * to left for reverse hits.
         */
        public SequenceAnnotationInterval toInterval() {
            return new SequenceAnnotationInterval(residueIndex+1, residueIndex+selectionLength, reverseHit ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
        }

        /**
         * Horizontal order compares rows first, then positions within a row; vertical order
         * compares positions first, then rows. Rows are compared with compareResidues so custom
         * sequence order is followed.
         */
        public boolean isBetterThan(HitPosition hit, boolean horizontal) {
            return horizontal ? (compareResidues(sequenceIndex, hit.sequenceIndex) < 0 || (sequenceIndex == hit.sequenceIndex && residueIndex < hit.residueIndex)) :
                (residueIndex < hit.residueIndex || (residueIndex == hit.residueIndex && compareResidues(sequenceIndex, hit.sequenceIndex) < 0));
        }

        /**
         * Returns the same object when there is nothing to shift; the shifted copy has no location
         * description.
         */
        public HitPosition offsetBy(int leadingGapsLength) {
            if(leadingGapsLength == 0) return this;
            return new HitPosition(sequenceIndex, residueIndex + leadingGapsLength, selectionLength, annotation, reverseHit, null);
        }

        /**
         * True when the hit lies on the search side of the start position and beats the best so
         * far: forwards it must be better, backwards it must not be better, so the later hit wins.
         */
        public boolean isWithinBounds(HitPosition bestSoFar, boolean horizontal, boolean forwards, int initialStartPosition) {
            if(forwards) {
                if (residueIndex < initialStartPosition) return false;
            }
            else {
                if(residueIndex > initialStartPosition) return false;
            }
            if(bestSoFar == null) return true;
            return isBetterThan(bestSoFar, horizontal) == forwards;
        }

        /**
         * Forward hits select residueIndex up to residueIndex+selectionLength; reverse hits give
         * the same span with the ends swapped and each moved down by one, e.g. residue 9, length 5
         * gives 13 and 8.
         */
        public SelectedRegion toSelectedRegion() {
            SelectedRegion selectedRegion;
            if(reverseHit) {
                selectedRegion = new SelectedRegion(sequenceIndex, sequenceIndex + 1, residueIndex + selectionLength -1,residueIndex - 1);
            }
            else {
                selectedRegion = new SelectedRegion(sequenceIndex, sequenceIndex + 1, residueIndex,residueIndex + selectionLength);
            }
            return selectedRegion;
        }

        /**
         * Location descriptions and howToIncludeThemMessage are ignored, so the same span found
         * through different frames or codes counts as one hit, both for deduplication in the sets
         * and for the exclusion lookups in findAllResults.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HitPosition that = (HitPosition) o;

            if (!Objects.equals(tooManyResultsMessage, that.tooManyResultsMessage)) return false;
            if (reverseHit != that.reverseHit) return false;
            if (residueIndex != that.residueIndex) return false;
            if (selectionLength != that.selectionLength) return false;
            if (sequenceIndex != that.sequenceIndex) return false;
            return annotation != null ? annotation.equals(that.annotation) : that.annotation == null;

        }

        @Override
        public int hashCode() {
            int result = sequenceIndex;
            result = 31 * result + residueIndex;
            result = 31 * result + selectionLength;
            result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
            result = 31 * result + (reverseHit ? 1 : 0);
            result = 31 * result + Objects.hashCode(tooManyResultsMessage);
            return result;
        }

        /**
         * Orders hits column first; two hits neither better than the other compare as 0.
         */
        public int compareHits(HitPosition rhs) {
            if(isBetterThan(rhs, false)) {
                return -1;
            }
            else if(rhs.isBetterThan(this, false)) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compareTo(Object o) {
            return compareHits((HitPosition) o);
        }
    }

    /**
     * Wraps one hit for the find-all result list, producing its HTML name, description, location
     * text and icon, and selecting it when the user picks it.
     */
    class SequenceViewerFindableResult extends Findable.FindResult {
        final HitPosition hit;
        private String searchText;
        private boolean isSequenceNameMatch;

        /**
         * The search text is lowercased once so the highlighting and mismatch checks below compare
         * case-insensitively.
         */
        public SequenceViewerFindableResult(HitPosition hitPosition, String searchQueryText, boolean isSequenceNameMatch) {
            this.hit = hitPosition;
            this.searchText = searchQueryText.toLowerCase();
            this.isSequenceNameMatch = isSequenceNameMatch;
        }

        private SequenceAnnotationWrapper getWrapper() {
            return hit.annotation != null ? manager.annotationManager.getWrapper(hit.annotation) : null;
        }

        /**
         * Markers show their message, name hits the sequence name, annotation hits the annotation
         * name with matched text emphasised, and sequence hits up to 20 residues with mismatches
         * against the query greyed.
         */
        @Override
        public String getName() {
            if(hit.tooManyResultsMessage != null) {
                return hit.tooManyResultsMessage;
            }
            if(isSequenceNameMatch) {
                return manager.sequenceNames.getName(hit.sequenceIndex);
            }

            SequenceAnnotationWrapper wrapper = getWrapper();
            if(wrapper != null) {
                return wrapInHtml(highlightMatches(wrapper.getDisplayName()));
            }

            // Both the residue text and the query are cut to 20 characters so markMismatches
            // compares strings of matching scope.
            int maxLen = 20;
            final String extractedData = AnnotationTooltips.getResiduesText(manager, hit.sequenceIndex, hit.toInterval(), maxLen);
            String searchText = StringUtilities.trimToLength(this.searchText, maxLen, false);
            String markedUp = markMismatches(extractedData, searchText);
            return wrapInHtml(markedUp);
        }

        private String wrapInHtml(String s) {
            return "<html>" + s + "</html>";
        }

        private String grayOut(String s) {
            return "<font color='gray'>" + s + "</font>";
        }

        private String escapeHtml(String s) {
            return s.replace("<", "&lt;").replace(">", "&gt;").replace("\n", " ");
        }

        /**
         * Every occurrence of the search text, overlapping ones included, stays in normal colour
         * while the rest is greyed; each character is escaped separately. Example: "geneX" with
         * "ne" greys "g", "e" and "X" and leaves "ne" plain.
         */
        private String highlightMatches(String rawText) {
            String matchingText = rawText.toLowerCase();

            BitSet whatToGray = new BitSet(rawText.length());
            int startIndex = 0;
            while (startIndex >= 0) {
                startIndex = matchingText.indexOf(searchText, startIndex);
                if(startIndex >= 0) {
                    whatToGray.set(startIndex, startIndex + searchText.length(), true);
                    startIndex += 1;
                }
            }

            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < rawText.length(); i++) {
                if(whatToGray.get(i)) {
                    sb.append(escapeHtml("" + rawText.charAt(i)));
                }
                else {
                    sb.append(grayOut(escapeHtml("" + rawText.charAt(i))));
                }
            }
            return sb.toString();
        }

        /**
         * Greys each character of text that differs from the query at the aligned position. A gap
         * in text facing a non-gap consumes no query character, and positions past the query end
         * compare with '-'. Example: "AC-GT" against "acgt" greys only the '-'.
         */
        private String markMismatches(String text, String compareWith) {
            if(text.equalsIgnoreCase(compareWith)) return text;
            StringBuilder result = new StringBuilder();
            int compareWithIndex = 0;
            for(int i = 0; i < text.length(); i++) {
                char textChar = text.charAt(i);
                char characterToCompareWith;
                if(compareWithIndex < compareWith.length()) {
                    characterToCompareWith = compareWith.charAt(compareWithIndex++);
                }
                else {
                    characterToCompareWith = '-';
                }
                boolean matches = Character.toUpperCase(textChar) == Character.toUpperCase(characterToCompareWith);
                // Stepping the query index back lets the next text character be compared with the
                // same query character the gap was skipped over.
                if(textChar == '-' && characterToCompareWith != '-') {
                    compareWithIndex--;
                    matches = false;
                }
                if(matches) {
                    result.append(textChar);
                }
                else {
                    result.append(grayOut(textChar + ""));
                }
            }
            // Every query character must be consumed by the end; otherwise the texts could not be
            // aligned and an exception is thrown.
            if(compareWithIndex != compareWith.length()) {
                throw new IllegalArgumentException("text=" + text + " compareWith=" + compareWith);
            }
            return result.toString();
        }

        /**
         * Markers and name hits have no description. Annotation hits explain where the text
         * matched, sequence hits give the strand and whether the match was ambiguous, and with
         * several sequences the sequence name is prefixed.
         */
        @Override
        public String getDescription() {
            if(hit.tooManyResultsMessage != null) {
                return "";
            }
            if(isSequenceNameMatch) {
                return "";
            }
            SequenceAnnotationWrapper wrapper = getWrapper();
            String details = "";
            if(wrapper != null) {
                // When the display name already contains the text it is highlighted in the name,
                // so only the type or the first matching qualifier (trimmed to 70 characters, HTML
                // stripped) is described.
                if(wrapper.getDisplayName().toLowerCase().contains(searchText)) {
                    details = "";
                }
                else {
                    if(wrapper.getTypeDefinition().getName().toLowerCase().contains(searchText)) {
                        details = "Type: " + wrapper.getTypeDefinition().getName();
                    }
                    else {
                        for (SequenceAnnotationQualifier qualifier : wrapper.getQualifiers()) {
                            if (qualifier.getName().toLowerCase().contains(searchText) || qualifier.getValue().toLowerCase().contains(searchText)) {
                                details = StringUtilities.trimToLength(qualifier.getName() + ": " + StringUtilities.stripHtmlTags(qualifier.getValue(), false), 70, true);
                                break;
                            }
                        }
                    }
                }
                if (!details.isEmpty()) {
                    details = highlightMatches(details);
                }
            }
            else {
                if(manager.isNucleotide()) {
                    if(hit.reverseHit) {
                        details = "Reverse strand";
                    }
                    else {
                        details = "Forward strand";
                    }
                }
                else {
                    details = "";
                }
                final String residuesMatched = AnnotationTooltips.getResiduesText(manager, hit.sequenceIndex, hit.toInterval(), Integer.MAX_VALUE);
                // A sequence hit whose residues differ from the query ignoring case could only
                // have matched through ambiguity symbols or extra gaps.
                if(!residuesMatched.equalsIgnoreCase(searchText)) {
                   String ambiguous = manager.isAlignment() ? "ambiguous or gapped match" : "ambiguous match";
                   if(details.isEmpty()) {
                       details = ambiguous;
                   }
                   else {
                       details += " (" + ambiguous + ')';
                   }
                }
                if(!details.isEmpty()) {
                    details = grayOut(details);
                }
            }
            // The name gets at least 20 characters, more when the details are short, keeping the
            // line near 70 characters.
            if(manager.getSequenceCount() > 1) {
                String seqName = escapeHtml(StringUtilities.trimToLength(manager.sequenceNames.getName(hit.sequenceIndex), Math.max(20, 70 - details.length()), true));
                if(!details.isEmpty()) {
                    details = grayOut(seqName+": ") + details;
                }
                else {
                    details = grayOut(seqName);
                }
            }
            return wrapInHtml(details);
        }

        @Override
        public boolean isEnabled() {
            // Markers are shown but cannot be selected.
            return hit.tooManyResultsMessage == null;
        }

        @Override
        public String getReasonIfNotEnabled() {
            if(hit.howToIncludeThemMessage != null) {
                return hit.howToIncludeThemMessage;
            }
            return  "Make search more specific to show these";
        }

        @Override
        public int getNumberOfExcludedResults() {
            // A marker reports MAX_DISPLAYED_RESULTS as its excluded count.
            return hit.tooManyResultsMessage != null ? MAX_DISPLAYED_RESULTS : 0;
        }

        /**
         * Name hits show the sequence length in bp or aa; other hits show 1-based start and end
         * with an arrow, end first for reverse hits.
         */
        @Override
        public String getTimeStampOrLocationText() {
            if(hit.tooManyResultsMessage != null) {
                return "";
            }
            if(isSequenceNameMatch) {
                return StringUtilities.commaFormat(manager.sequenceData.getLength(hit.sequenceIndex)) + (manager.isNucleotide() ? " bp" : " aa");
            }
            String arrow = String.valueOf(UI.Symbols.getLeftToRightArrow());
            String startPosition = formatPosition(hit.sequenceIndex, hit.residueIndex);
            String endPosition = formatPosition(hit.sequenceIndex, hit.residueIndex + hit.selectionLength - 1);
            if(hit.reverseHit) {
                return endPosition + arrow + startPosition;
            }
            else {
                return startPosition + arrow + endPosition;
            }
        }

        /**
         * Annotation hits use an icon of their type in its display colour and the direction of its
         * first interval; an annotation without intervals gets no direction.
         */
        @Override
        public Icons getIcons() {
            if(hit.tooManyResultsMessage != null) {
                return StandardIcons.info.getIcons();
            }
            if(isSequenceNameMatch) {
                if(manager.isCircular(hit.sequenceIndex)) {
                    return CircularSequenceIcons.documentIcon;
                } else {
                    return manager.isNucleotide() ? StandardIcons.nucleotide.getIcons() : StandardIcons.protein.getIcons();
                }
            }
            SequenceAnnotationWrapper wrapper = getWrapper();
            if(wrapper != null) {
                SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.none;
                if(wrapper.getNumberOfIntervals() > 0) {
                    direction = wrapper.getInterval(0).getDirection();
                }
                Color color = SequenceCanvasAnnotationRenderer.getAnnotationColor(wrapper, manager, wrapper.getType());
                AnnotationIcon.Style wrapperDisplay = new AnnotationIcon.Style(direction, color);
                return AnnotationIconFactory.forType(wrapper.getType()).createIcons(wrapperDisplay);
            }
            return fullZoomIcons;
        }

        /**
         * Called when the user previews or picks a result. The first previewed selection captures
         * the viewer state for undo, and any restore scheduled by undoExecuteSelection is
         * cancelled so moving between results does not snap back.
         */
        @Override
        public void executeSelection(boolean recordStateForUndoExecuteSelection) {
            if(hit.tooManyResultsMessage != null) {
                throw new IllegalStateException();
            }
            SelectedRegion selectedRegion = hit.toSelectedRegion();
            SequenceViewerSelectionState selection = new SequenceViewerSelectionState(Collections.singletonList(selectedRegion), hit.annotation);
            CallSoon.cancel(undoStateRunnable);
            if(recordStateForUndoExecuteSelection) {
                if (undoState == null) {
                    undoState = SequenceViewerState.capture(manager);
                }
            }
            else {
                undoState = null;
            }

            // When setSelectionState returns true nothing more is done; otherwise the zoom is
            // reset with AllowedZoom.ANY.
            if(manager.selection.setSelectionState(selection, true, false)) {
                return;
            }
            manager.zoom.reset(SequenceViewerZoom.AllowedZoom.ANY);
        }

        /**
         * The restore is queued through CallSoon so a following executeSelection can cancel it
         * before it runs.
         */
        @Override
        public void undoExecuteSelection() {
            CallSoon.add(undoStateRunnable, 0, true);
        }
    }

    /**
     * Outcome of one runSearch call: results for collect mode, found for interactive finds, and
     * message with details for the error dialogs.
     */
    static class SearchResults {
        List<SequenceViewerFindableResult> results;
        boolean found;
        String message;
        String details;

        /**
         * Shared result for cancelled or abandoned searches, reporting nothing found.
         */
        public static final SearchResults EMPTY = new SearchResults(false);

        public SearchResults(boolean found) {
            this.found = found;
        }

        /**
         * Lists are ordered by size with marker lists last; the sort is stable, so lists of sizes
         * 3, marker and 1 come out as 1, 3, marker, and equal sizes keep their argument order.
         */
        public SearchResults(List<SequenceViewerFindableResult>... resultLists) {
            List<List<SequenceViewerFindableResult>> resultListsList = Arrays.asList(resultLists);
            // lists holding a "too many results" entry go last
            resultListsList.sort(Comparator.comparingInt(SearchResults::getSortKey));

            results = new ArrayList<>();
            for(List<SequenceViewerFindableResult> list : resultListsList) {
                results.addAll(list);
            }
        }

        private static int getSortKey(List<SequenceViewerFindableResult> resultList) {
            if(resultList.size() > 0 && resultList.get(0).hit.tooManyResultsMessage != null) {
                return Integer.MAX_VALUE;
            }
            return resultList.size();
        }

        /**
         * Used by the error branches; find shows message and details in a dialog.
         */
        public SearchResults(String message, String details) {
            this.message = message;
            this.details = details;
        }
    }

    /**
     * The extra search options. The option objects that are not created stay null and the getters
     * supply defaults for them.
     */
    static class SequenceViewerFindableAdditionalOptions extends Options {
        private BooleanOption interpretQueryOption;
        private BooleanOption interpretSequenceOption;
        private RadioOption<OptionValue> searchWhereOption;
        private BooleanOption caseSensitiveOption;
        private BooleanOption sequenceOption;
        private BooleanOption annotationsOption;
        private BooleanOption sequenceNamesOption;
        private BooleanOption horizontalOption;
        private BooleanOption reverseComplementOption;
        private BooleanOption extraGapsOption;

        public SequenceViewerFindableAdditionalOptions(boolean isMultipleSequences, boolean isAlignment, boolean isNucleotide, boolean showAnnotationOptionsOnly) {
            // In annotation-only mode no sequence options exist, so isInterpretAmbiguitiesInQuery,
            // isInterpretAmbiguitiesInSequence and the setters must not be called; runSearch only
            // reads them after isSearchInSequence is true.
            if (!showAnnotationOptionsOnly) {
                sequenceOption = addBooleanOption("searchInSequence", "In Sequence", true);
                if (isNucleotide) {
                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    searchWhereOption = addRadioOption("searchWhere", "", new OptionValue[]{nucleotideOption, translationOption}, nucleotideOption, Options.Alignment.VERTICAL_ALIGN);
                    endAlignHorizontally();
                    sequenceOption.addDependent(searchWhereOption, true);
                    searchWhereOption.setEnabled(!isAlignment);
                    if (isAlignment) {
                        searchWhereOption.setDescription("Search in translations is not available on alignments");
                    }

                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    reverseComplementOption = addBooleanOption("searchInReverseComplement", "Also Find Reverse Complement", true);
                    reverseComplementOption.setDescription("Also finds occurrences of the reverse complement");
                    endAlignHorizontally();
                    sequenceOption.addDependent(reverseComplementOption, true);
                    // Reverse complement is only offered while nucleotides, not translations, are
                    // chosen.
                    searchWhereOption.addDependent(reverseComplementOption, nucleotideOption);
                }

                beginAlignHorizontally("", false);
                addLabel("    ");
                interpretQueryOption = addBooleanOption("interpret_ambiguities_in_query", INTERPRET_AMBIGUITIES_IN_QUERY, true);
                endAlignHorizontally();
                interpretQueryOption.setDescription("Let ambiguity symbols (e.g. Y) in the query match less ambiguous symbols (C, T) in the sequence.");
                sequenceOption.addDependent(interpretQueryOption, true);

                beginAlignHorizontally("", false);
                addLabel("    ");
                interpretSequenceOption = addBooleanOption("interpret_ambiguities_in_sequence", "Interpret Ambiguities In Sequence", true);
                endAlignHorizontally();
                interpretSequenceOption.setDescription("Let ambiguity symbols (e.g. Y) in the sequence match less ambiguous symbols (C, T) in the query.");
                sequenceOption.addDependent(interpretSequenceOption, true);

                if (isAlignment) {
                    beginAlignHorizontally("", false);
                    addLabel("    ");
                    extraGapsOption = addBooleanOption("allow_extra_gaps_in_sequence", "Allow Extra Gaps in Sequence", true);
                    endAlignHorizontally();
                    extraGapsOption.setDescription("Allows gaps to be inserted anywhere between the characters searched for.");
                    sequenceOption.addDependent(extraGapsOption, true);
                }
            }

            // A single sequence in annotation-only mode gets no annotation checkbox;
            // isSearchInAnnotations then returns true.
            if (isMultipleSequences || !showAnnotationOptionsOnly) {
                annotationsOption = addBooleanOption("searchInAnnotations", "In Annotations", true);
            }

            if (isMultipleSequences) {
                sequenceNamesOption = addBooleanOption("searchInSequenceNames", "In Sequence Names", true);
            }

            beginAlignHorizontally("", false);
            if (annotationsOption != null) {
                addLabel("    ");
            }
            caseSensitiveOption = addBooleanOption("case_sensitive", "Case Sensitive", false);
            endAlignHorizontally();
            // Sequence patterns are always case-insensitive, so case sensitivity is only enabled
            // while annotations or names are being searched.
            addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    caseSensitiveOption.setEnabled(isSearchInAnnotations() || isSearchInSequenceNames());
                }
            });
            caseSensitiveOption.setEnabled(isSearchInAnnotations() || isSearchInSequenceNames());

            if (isMultipleSequences){
                horizontalOption = addBooleanOption("searchHorizontally", "Search Horizontally First", false);
                horizontalOption.setDescription("Finds the next match in the same sequence before moving to the next sequence instead of " +
                        "finding the next match in the same column before moving to the next column.");

            }
        }

        public boolean isSearchHorizontally() {
            return horizontalOption != null && horizontalOption.getValue();
        }

        public boolean isCaseSensitive() {
            return caseSensitiveOption.getValue();
        }

        public boolean isSearchInSequence() {
            return sequenceOption != null && sequenceOption.getValue();
        }

        /**
         * A missing annotations option counts as on, unlike the other options, which count as off
         * when missing.
         */
        public boolean isSearchInAnnotations() {
            return annotationsOption == null || annotationsOption.getValue();
        }

        public boolean isSearchInSequenceNames() {
            return sequenceNamesOption != null && sequenceNamesOption.getValue();
        }

        public boolean isSearchInReverseComplement() {
            return reverseComplementOption != null && reverseComplementOption.getValue();
        }

        public void setSearchInReverseComplement(boolean b) {
            reverseComplementOption.setValue(b);
        }

        public boolean isInterpretAmbiguitiesInQuery() {
            return interpretQueryOption.getValue();
        }

        public boolean isInterpretAmbiguitiesInSequence() {
            return interpretSequenceOption.getValue();
        }

        public boolean isAllowExtraGaps() {
            return extraGapsOption != null && extraGapsOption.getValue();
        }

        /**
         * Translation search needs the sequence option on and the translation radio value chosen;
         * the radio option only exists for nucleotide documents.
         */
        public boolean isTranslationSearch() {
            return isSearchInSequence() && searchWhereOption != null && searchWhereOption.getValue() == translationOption;
        }

        public void selectTranslations() {
            searchWhereOption.setValue(translationOption);
        }

        public void setInterpretAmbiguitiesInQuery(boolean b) {
            interpretQueryOption.setValue(b);
        }

        public void setInterpretAmbiguitiesInSequence(boolean b) {
            interpretSequenceOption.setValue(b);
        }

        public void setAllowExtraGaps(boolean b) {
            extraGapsOption.setValue(b);
        }
    }

    /**
     * Steps through positions for findMatches: the outer index sequenceIndex runs over
     * 0..getColumnCount()-1 and wraps, and for each value covering lists the entries to visit in
     * search order; hitResidue is the current entry.
     */
    private class HitIterator {
        int[] covering;
        int sequenceIndex;
        int hitResidue;
        int coveringIndex;
        boolean forwards;
        final int sequenceCount;
        int wrapCount = 0;
        final ProgressListener progressListener;
        private boolean wrapped=false;
        private int[] fixedSequences;

        /**
         * A fixed row, or the current-sequence list (plus -1 when getFirstSequenceIndex is -1),
         * replaces every covering array; currentSequenceOnly overrides the fixed row, and the list
         * is reversed for backward searches.
         */
        private HitIterator(int sequenceIndex,int startPositionInclusive, boolean forwards, ProgressListener progressListener, boolean currentSequenceOnly, int fixedResidue) {
            if(fixedResidue >= -1) {
                this.fixedSequences = new int[] {fixedResidue};
            }
            if(currentSequenceOnly) {
                List<Integer> sequencesToTest = new ArrayList<Integer>();
                if(manager.getFirstSequenceIndex() == -1) {
                    sequencesToTest.add(-1);
                }
                if(manager.currentSequence.getIndex() >= 0) {
                    sequencesToTest.add(manager.currentSequence.getIndex());
                }
                if(!forwards) {
                    Collections.reverse(sequencesToTest);
                }
                fixedSequences = new int[sequencesToTest.size()];
                for(int i = 0; i < fixedSequences.length; i++) {
                    fixedSequences[i] = sequencesToTest.get(i);
                }
            }
            this.forwards = forwards;
            this.sequenceIndex = sequenceIndex;
            this.progressListener = progressListener;
            // Positions coveringIndex at the first entry whose sort key reaches the start key in
            // the search direction, so advance() continues from there.
            covering = fetchCovering(sequenceIndex);
            int sortKeyToFind = toSortKey(startPositionInclusive);

            coveringIndex = 0;
            hitResidue = startPositionInclusive;
            sequenceCount = manager.getColumnCount();

                if(forwards) {
                    while(coveringIndex < covering.length) {
                        if(toSortKey( covering[coveringIndex] ) >= sortKeyToFind) {
                            break;
                        }
                        coveringIndex++;
                    }

                    // Without a residue selection the index steps back one so the first advance()
                    // lands on the start entry itself; with a selection that entry is skipped.
                    if(!manager.selection.hasResidueSelection()) {
                        coveringIndex--;
                    }
                }
                else {
                    // Backward coverings are sorted by descending key, so this finds the first
                    // entry whose key is at or below the start key.
                    while(coveringIndex < covering.length) {
                        if(toSortKey( covering[coveringIndex] ) <= sortKeyToFind) {
                            break;
                        }
                        coveringIndex++;
                    }
                }
        }

        /**
         * Moves to the next entry; an exhausted or empty covering moves the outer index one step,
         * wrapping at either end and setting wrapped. Returns false when progress is cancelled or
         * the step limit is reached.
         */
        public boolean advance() {
            coveringIndex++;
            while(coveringIndex >= covering.length) {
                    //then go to next (or previous) sequence index
                    sequenceIndex = forwards ? sequenceIndex+1 : sequenceIndex-1;
                    wrapCount++;
                // Gives up after sequenceCount+2 outer steps, enough to visit every value once;
                // the same count drives the progress fraction.
                if(wrapCount == sequenceCount +2) {
                    return false;
                }

                if(progressListener.setProgress(wrapCount, sequenceCount +2)) return false;
                if (sequenceIndex >= sequenceCount) {
                    sequenceIndex = 0;
                    wrapped = true;
                }
                if(sequenceIndex < 0) {
                    sequenceIndex = sequenceCount - 1;
                    wrapped = true;
                }
                covering = fetchCovering(sequenceIndex);
                coveringIndex = 0;
            }
            hitResidue = covering[coveringIndex];
            return true;
        }


        /**
         * Fixed lists are returned as is; otherwise the covering comes from the alignment for this
         * index, with -1 prepended when getFirstSequenceIndex is -1, then sorted into search
         * order.
         */
        private int[] fetchCovering(int sequenceIndex) {
            if (fixedSequences != null) {
                return fixedSequences;
            } else {
                // An index equal to residueCount yields an empty covering, so advance() moves on.
                int[] usedSequences = sequenceIndex == manager.residueCount ? new int[0] : manager.sequenceData.alignment.getSequencesCoveringArray(sequenceIndex);
                int[] covering;
                if (manager.getFirstSequenceIndex() == -1) {
                    covering = new int[usedSequences.length + 1];
                    covering[0] = -1;
                    System.arraycopy(usedSequences, 0, covering, 1, usedSequences.length);
                } else {
                    covering = new int[usedSequences.length];
                    System.arraycopy(usedSequences, 0, covering, 0, usedSequences.length);
                }
                sortByKey(covering);
                return covering;
            }
        }

        private int toSortKey(int position) {
            return manager.viewSettings.isCustomSequenceOrder() ? manager.sequenceOrder.getSortKey(position) : position;
        }

        /**
         * Sorts positions by sort key alongside a twin key array; backwards the keys are turned
         * into Integer.MAX_VALUE minus the key, so the same ascending sort yields descending
         * order.
         */
        private void sortByKey(int[] positions) {
            if(positions.length <= 1) return;
            int[] keys = new int[positions.length];
            for(int i = 0; i < positions.length; i++) {
                keys[i] = toSortKey(positions[i]);
                if(!forwards) {
                    keys[i] = Integer.MAX_VALUE - keys[i];
                }
            }
            ArrayUtilities.sortTwinIntArrays(keys, positions);
        }
    }

}

/*
 * Finds restriction sites that synonymous codon changes could create in nucleotide sequences, and
 * returns them as "potential restriction site" annotations. generate walks each selected sequence,
 * including those inside sequence lists. annotateDocument then takes either the selected
 * annotations, each turned into codon-aligned frame intervals by getFrameIntervals, or the
 * selected residue intervals, and passes them to findSilentSites. For each frame, findSilentSites
 * translates the nucleotides and expands each enzyme pattern into plain sequences.
 * findFrameOffsets finds where a pattern's translation already occurs in the protein, and
 * addMutatedSites builds the codon substitutions, applies the mismatch limit and merges results
 * into a per-location map seeded with existing sites. The isRna field is set by findSilentSites
 * and read by addMutatedSites, so it describes only the sequence currently being searched.
 */
package com.nordedex.plugins.cloning.silentmutationanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionParser;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.GeneticCodeResolver;
import com.nordedex.plugins.cloning.restrictionanalysis.CutRange;
import com.nordedex.plugins.cloning.restrictionanalysis.MatchDirection;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionAnalysisUtils;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Annotation generator that offers silent-mutation restriction sites; besides the search it
 * supplies the menu entry, help text, selection signature, options and the annotation group used
 * to show its results.
 */
@SuppressWarnings("UnusedDeclaration")
public class SilentMutationGenerator extends SequenceAnnotationGenerator {

    /**
     * Set at the start of each findSilentSites call and read by addMutatedSites, so the
     * Original/Modified qualifier strings are converted back to RNA when the input was RNA; it is
     * shared per instance, not per call.
     */
    private boolean isRna = false;

    /**
     * Places the action in the cloning submenu and in the popup menu at 0.83, and marks it as a
     * pro-only feature.
     */
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new GeneiousActionOptions("Analyze Silent Mutations...", "Find restriction sites introduced by silent mutations").setInPopupMenu(true, 0.83).setProOnly(true));
    }

    public String getHelp() {
        return "<html>Finds restriction sites that can be introduced by one or more synonymous substitutions to a coding sequence, given a " +
                "genetic code and a set of candidate enzymes." +
                "<br/><br/>" +
                "A potential restriction site annotation can be used to apply the corresponding substitution to the sequence." +
                "<br/><br/>" +
                "To remove existing restriction sites from a sequence using synonymous substitutions, use <b>Cloning > Optimize Codons</b>." +
                "</html>";
    }

    /**
     * Accepts one or more nucleotide sequences, with no upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new SilentMutationOptions(documents, selectionRange);
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast relies on getOptions returning a SilentMutationOptions for this generator.
        SilentMutationOptions silentMutationOptions = (SilentMutationOptions) options;  // always our own options.
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();

        // Counts sequences across all documents, including those inside lists, so each one is
        // matched to its own entry in selectionRange.
        int sequenceIndex = 0;
        // Progress is sized from the number of nucleotide sequences in all documents together,
        // with list members counted individually.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener,
                new double[]{SequenceUtilities.getNumberOfSequences(Arrays.asList(annotatedDocuments), SequenceDocument.Alphabet.NUCLEOTIDE)});
        compositeProgress.beginSubtask();
        for (AnnotatedPluginDocument annotated : annotatedDocuments) {
            PluginDocument doc = annotated.getDocument();
            // The document-level genetic code is looked up once per document and used for every
            // sequence inside a list as well.
            GeneticCode geneticCode = GeneticCodeResolver.getGeneticCode(annotated);
            if (doc instanceof NucleotideSequenceDocument) {
                results.add(annotateDocument((NucleotideSequenceDocument) doc, sequenceIndex++, selectionRange, compositeProgress, geneticCode, silentMutationOptions));
                // The next subtask is begun only when one exists, so finishing the final sequence
                // does not step past the last subtask.
                if (compositeProgress.hasNextSubtask()) {
                    compositeProgress.beginNextSubtask();
                }
            } else if (doc instanceof SequenceListDocument) {
                for (NucleotideSequenceDocument sequenceDocument : ((SequenceListDocument) doc).getNucleotideSequences()) {
                    results.add(annotateDocument(sequenceDocument, sequenceIndex++, selectionRange, compositeProgress, geneticCode, silentMutationOptions));
                    if (compositeProgress.hasNextSubtask()) {
                        compositeProgress.beginNextSubtask();
                    }
                }
            }
        }
        return results;
    }

    /**
     * Chooses what to search in one sequence: selected annotations take priority over selected
     * residue intervals, and with no selection at all both stay null.
     */
    private AnnotationGeneratorResult annotateDocument(NucleotideSequenceDocument document, int sequenceIndex, SelectionRange selectionRange, ProgressListener progressListener, @Nonnull GeneticCode outerCode, SilentMutationOptions options) throws DocumentOperationException {
        List<SequenceAnnotation> selectedAnnotations = selectionRange == null ? null : selectionRange.getSelectedAnnotations(sequenceIndex);
        // Residue intervals are read only when a selection exists and no annotation in it is
        // selected, so a selected annotation overrides any residue selection.
        List<Interval> intervals = selectionRange == null || selectedAnnotations.size() > 0 ? null : selectionRange.getResidueIntervals(sequenceIndex);
        GeneticCode code = options.getGeneticCode();
        final boolean useAnnotationCode;
        // The "bySequence" option means: use the document's own code, and where an annotation
        // carries its own code, prefer that one.
        if (code.getName().equals("bySequence")) {
            code = outerCode;
            useAnnotationCode = true;
        } else {
            useAnnotationCode = false;
        }
        if (selectedAnnotations != null && !selectedAnnotations.isEmpty()) {
            List<SequenceAnnotation> annotationResult = new LinkedList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : selectedAnnotations) {
                // Null here, either because per-annotation codes are off or because the annotation
                // has no code, makes the search fall back to the chosen code.
                GeneticCode annotationCode = useAnnotationCode ? SequenceExtractionUtilities.getGeneticCode(annotation) : null;
                annotationResult.addAll(findAnnotationMutations(document, annotation, annotationCode == null ? code : annotationCode, options, progressListener));
            }
            return new AnnotationGeneratorResult(annotationResult);
        } else {
            return new AnnotationGeneratorResult(findSilentSites(document, intervals, code, options, progressListener));
        }
    }

    /**
     * Searches within one annotation's coding frame. Reverse-strand annotations are searched on
     * the reverse complement, and their results are mapped back to forward coordinates so the
     * caller always gets positions on the original sequence.
     */
    private List<SequenceAnnotation> findAnnotationMutations(NucleotideSequenceDocument seq, SequenceAnnotation annotation, GeneticCode geneticCode, SilentMutationOptions options, ProgressListener progressListener) throws DocumentOperationException {
        SequenceAnnotationInterval.Direction direction = null;
        // Every interval must share the first interval's direction; a mix such as one
        // left-to-right and one right-to-left interval throws. With no intervals, direction stays
        // null and the forward branch runs.
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // only 1 direction allowed
            if(direction == null) {
                direction = interval.getDirection();
            }else if(direction != interval.getDirection()) {
                throw new DocumentOperationException("Analyze Silent Mutations is not supported for annotations with intervals in " +
                        "opposite directions");
            }
        }
        if(direction == SequenceAnnotationInterval.Direction.rightToLeft) {
            // Reversing both the sequence and the annotation makes the coding direction run left
            // to right, which is the only direction addMutatedSites handles.
            DefaultNucleotideSequence reversed = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(seq);
            SequenceAnnotation reverse = annotation.reverse(seq.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE);
            List<Interval> frameIntervals = getFrameIntervals(reverse, seq.getSequenceLength(), seq.isCircular());
            List<SequenceAnnotation> result = findSilentSites(reversed, frameIntervals, geneticCode, options, progressListener);
            // Each found site is reversed with the same sequence length, turning
            // reverse-complement coordinates back into positions on the original sequence.
            return result.stream().map(annotated -> annotated.reverse(seq.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE)).collect(Collectors.toList());
        }else{
            List<Interval> frameIntervals = getFrameIntervals(annotation, seq.getSequenceLength(), seq.isCircular());
            return findSilentSites(seq, frameIntervals, geneticCode, options, progressListener);
        }
    }

    /**
     * Turns each annotation interval into a 0-based interval that starts on a codon boundary. The
     * first interval uses the annotation's codon start, and later intervals use the running count
     * of nucleotides already covered, so a codon split between two exons is skipped rather than
     * misread.
     */
    private List<Interval> getFrameIntervals(SequenceAnnotation annotation, int sequenceLength, boolean isCircular) {
        int codonStart = annotation.getCodonStart();
        // On a circular sequence, intervals may be shifted past the end by one sequence length, so
        // the end cap is doubled to match the doubled comparison sequence.
        int sequenceComparisonLength = isCircular ? sequenceLength *2 : sequenceLength;   // handle case where we search over gap
        List<Interval> intervals = new ArrayList<Interval>(annotation.getNumberOfIntervals());
        boolean isFirstInterval = true;
        int framePosition = 0;  // 1-based offset of nt in interval at index i being first nt in a codon
        for (SequenceAnnotationInterval sequenceInterval : annotation.getIntervals()) {
            // A circular interval with a negative minimum index wraps the origin; shifting it by
            // sequenceLength keeps it in positive coordinates within the doubled range.
            if(isCircular && sequenceInterval.getMinimumIndex() < 0) {
                // use of minimumIndex assumes interval doesn't start at start of topology
                sequenceInterval = new SequenceAnnotationInterval(sequenceInterval.getMinimumIndex()+sequenceLength, sequenceInterval.getMaximumIndex()+sequenceLength, sequenceInterval.getDirection());
            }
            if(isFirstInterval) {
                int firstNtIndex;
                if(sequenceInterval.getFrom() < 1) {
                    // handle case where we search over gap
                    if(codonStart > 1) {
                        // Skips over the part before index 1 to a codon boundary that respects
                        // codonStart; for example minimumIndex -4 with codonStart 2 gives
                        // ceil(3/3.0)*3+1 = 4.
                        firstNtIndex = (int) Math.ceil((-sequenceInterval.getMinimumIndex() - (3 - codonStart)) / 3.0) * 3 + codonStart-1;   // codon start is 1-based, this equation finds index of codon just after that containing codon start and then adds offset of nt
                    } else {
                        // For example minimumIndex -4 gives ceil(5/3.0)*3 = 6, the first
                        // codon-aligned offset past the gap.
                        firstNtIndex = (int) Math.ceil((-sequenceInterval.getMinimumIndex()+1)/ 3.0) * 3;   // finds position of first ntIndex within codon after the gap
                    }
                }else if(codonStart > 1) {
                    firstNtIndex = codonStart-1; // handle offset due to codon start specified, codon start is 1-based
                }else{
                    firstNtIndex = 0;   // handle case of no offset but normal match
                }
                intervals.add(toCodonInterval(sequenceInterval, firstNtIndex, sequenceComparisonLength));
                // The first interval's contribution is the trimmed codon interval's length, not
                // the raw annotation interval's length.
                framePosition += intervals.get(0).getLength();
                isFirstInterval = false;
            }else{
                // The offset is how many nucleotides still complete the codon left open by the
                // previous intervals: framePosition 9 gives 0, 10 gives 2 and 11 gives 1.
                intervals.add(toCodonInterval(sequenceInterval, 3 - ( ( (framePosition-1) % 3) + 1), sequenceComparisonLength));  // get index to be 1 more than multiple of 3 after framePosition
                framePosition += sequenceInterval.getLength();
            }
        }
        return intervals;
    }

    /**
     * Converts a 1-based inclusive annotation interval into a 0-based interval that starts
     * framePosition nucleotides in. For example interval 10..30 with offset 2 gives Interval(11,
     * 30), and the end is capped at sequenceLength.
     */
    private Interval toCodonInterval(SequenceAnnotationInterval sequenceInterval, int framePosition, int sequenceLength) {
        // +1 to region, since using 0-based indexing, add -1 so upper bound is exclusive, not inclusive
        return new Interval(sequenceInterval.getMinimumIndex()+framePosition-1, Math.min(sequenceLength, sequenceInterval.getMaximumIndex()));
    }

    /**
     * Searches each frame, or the whole sequence when that option is set, for every enzyme pattern
     * on both strands. It returns only sites that are not already annotated restriction sites; the
     * returned list has no fixed order.
     */
    private List<SequenceAnnotation> findSilentSites(NucleotideSequenceDocument document,
                                                     List<Interval> frameIntervals, GeneticCode geneticCode,
                                                     SilentMutationOptions options, ProgressListener progressListener) throws DocumentOperationException {
        EnzymeSet enzymeSet = options.getEnzymeSet();
        boolean translateWholeSequence = options.isTranslateWholeSequence();

        // RNA input is searched as a DNA copy so pattern and codon strings, which use T, compare
        // directly; the flag lets addMutatedSites switch its output strings back.
        isRna = SequenceUtilities.isRna(document.getCharSequence());
        if(isRna) {
            document = new DefaultNucleotideSequence(document.getName(), SequenceUtilities.asDna(document.getCharSequence()));
        }
        int mismatches = options.getMaximumMismatches();

        // potential site may be disjoint frame match which is really already an existing site.  Those are removed on basis that if site can be matched in the same frame it should also exist without mutation.

        Set<SequenceAnnotation> existingSites = new LinkedHashSet<>(SequenceUtilities.getAnnotationsOfType(document, "restriction site", false).stream().filter(annotation -> annotation.getNumberOfIntervals() == 1).collect(Collectors.toSet()));
        // The map is seeded with existing sites so addMutatedSites can tell when a potential site
        // sits exactly where a real one already does, and keep the real one.
        Map<SequenceAnnotationInterval, List<SequenceAnnotation>> sitesByLocation = existingSites.stream().collect(Collectors.groupingBy(SequenceAnnotation::getInterval));

        for(Interval frame : (translateWholeSequence ? Collections.singletonList(new Interval(0, document.getSequenceLength())) : frameIntervals)) {
           //note that we add 1 to frame.getFrom() below because in Geneious annotation ranges are + 1, but in extraction they  start at 0
            boolean firstFrame = translateWholeSequence || frame == frameIntervals.get(0);
            // The 0-based frame is turned into 1-based extraction bounds, so the translation's
            // amino acid k covers nucleotides frame.getFrom()+3k to +3k+2.
            DefaultAminoAcidSequence translation = (DefaultAminoAcidSequence) SequenceExtractionUtilities.extractIntervals(document, new SequenceExtractionUtilities.ExtractionOptions(frame.getFrom()+1, frame.getToExclusive()).setTranslation(geneticCode, 0, firstFrame, false));
            for(RestrictionPattern pattern : enzymeSet.getPatterns()) {
                // All enzymes sharing this recognition pattern are searched together and matched
                // to cut ranges as one group.
                Set<RestrictionEnzyme> enzymes = enzymeSet.byRestrictionPattern().get(pattern);
                // An ambiguous pattern such as GCNGC is searched as each of its concrete
                // sequences, because the matching below works on exact codons.
                Set<String> expandedForward = pattern.isAmbiguous() ? expandAmbiguousSequences(pattern.getForwardSequence()) : Collections.singleton(pattern.getForwardSequence());
                for(String sequenceString : expandedForward) {
                    List<Integer> offsets = findFrameOffsets(translation, sequenceString, geneticCode, progressListener);
                    addMutatedSites(document, frame, translation, pattern, sequenceString, enzymes, geneticCode, offsets, sitesByLocation, true, firstFrame, mismatches, progressListener);
                }
                // A palindromic pattern reads the same on both strands, so its reverse sequence
                // would only repeat the forward matches.
                if (!pattern.isPalindromic()) {
                    Set<String> expandedBackward = pattern.isAmbiguous() ? expandAmbiguousSequences(pattern.getReverseSequence()) : Collections.singleton(pattern.getReverseSequence());
                    for(String sequenceString : expandedBackward) {
                        List<Integer> offsets = findFrameOffsets(translation, sequenceString, geneticCode, progressListener);
                        addMutatedSites(document, frame, translation, pattern, sequenceString, enzymes, geneticCode, offsets, sitesByLocation, false, firstFrame, mismatches, progressListener);
                    }
                }
            }
        }
        // Duplicates across frames are merged here: the map already holds at most one annotation
        // per interval and recognition pattern, and the set drops repeats.
        Set<SequenceAnnotation> foundAnnotations = sitesByLocation.values().stream().flatMap(List::stream).collect(Collectors.toSet());
        // remove sites which already occur within same frame
        foundAnnotations.removeAll(existingSites);
        return new ArrayList<SequenceAnnotation>(foundAnnotations);
    }

    /**
     * Expands IUPAC ambiguity codes into every concrete sequence they allow; for example GCNGC
     * gives four strings and each N multiplies the count by four. A character that is not a
     * nucleotide throws, and an empty pattern yields one empty string.
     */
    static Set<String> expandAmbiguousSequences(String recognitionPattern) throws DocumentOperationException {
        // StringBuilder keeps identity equality, so this set never merges stems; duplicates, if
        // any, are removed only in the final string set.
        Set<StringBuilder> stems = new HashSet<StringBuilder>();
        stems.add(new StringBuilder());
        // Index of the last ambiguous character handled; the plain run after it is appended once
        // per stem when the next ambiguous character or the end is reached.
        int nonAmbiguousStartIndex = -1;
        for(int i = 0; i < recognitionPattern.length(); i++) {
            NucleotideState state = Nucleotides.getState(recognitionPattern.charAt(i));
            if(state == null) {
                throw new DocumentOperationException("Sequence character doesn't correspond to a nucleotide: " + recognitionPattern.charAt(i));
            }
            if(state.isAmbiguous()) {
                // The canonical states that the ambiguous code covers become the choices for this
                // position.
                List<NucleotideState> assignableFrom = Nucleotides.getCanonicalStates().stream().filter(canonicalState -> SequenceUtilities.isStateAssignableFrom(state, canonicalState)).collect(Collectors.toList());
                Set<StringBuilder> newStems = new HashSet<StringBuilder>();
                for(StringBuilder stem : stems) {
                    for(NucleotideState expansion : assignableFrom) {
                        StringBuilder newStem = new StringBuilder(stem);
                        newStem.append(recognitionPattern.substring(nonAmbiguousStartIndex+1, i));
                        newStem.append(expansion);
                        newStems.add(newStem);
                    }
                }
                stems = newStems;
                nonAmbiguousStartIndex = i;
            }
        }
        Set<String> expanded = new HashSet<String>();
        for(StringBuilder stem : stems) {
            stem.append(recognitionPattern.substring(nonAmbiguousStartIndex+1));
            expanded.add(stem.toString());
        }
        return expanded;
    }

    /**
     * Returns candidate nucleotide offsets within the frame where the target could start in each
     * of its three reading frames. Offset = protein index*3 - frame; for example frame 1 matching
     * at amino acid 5 gives 14. Results can be negative or repeated, and addMutatedSites filters
     * them.
     */
    private List<Integer> findFrameOffsets(AminoAcidSequenceDocument aminoAcidSequenceDocument, String sequenceString, GeneticCode geneticCode, ProgressListener progressListener) throws DocumentOperationException {
        List<Integer> matches = new LinkedList<Integer>();

        String wholeStringTranslation = Utils.translateCharSequence(sequenceString, geneticCode, true);
        for(int frame = 0; frame < 3; frame++) {
            // Fewer than two target nucleotides would remain after the frame offset, too few to
            // constrain a codon.
            if(frame > sequenceString.length() - 2) {
                break;  // won't be able to match
            }
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // With exactly two nucleotides left, for example frame 2 of a 4-nt site, the target
            // ends inside a single codon, so that codon's amino acid cannot be fixed from the
            // target alone.
            boolean isFrameThatWillCutAcrossRestriction = frame == sequenceString.length() - 2;
            String match = isFrameThatWillCutAcrossRestriction ? "" : Utils.translateCharSequence(sequenceString.subSequence(frame, sequenceString.length()), geneticCode, false);

            // In frame 0, when the full-target translation differs from the frame translation and
            // the protein starts with it, offset 0 is also tried.
            if(frame == 0 && !wholeStringTranslation.equals(match) && aminoAcidSequenceDocument.getSequenceString().startsWith(wholeStringTranslation)) {
                matches.add(0);
            }

            Set<CharSequence> sequenceTranslations = new HashSet<CharSequence>();
            if(isFrameThatWillCutAcrossRestriction) {
                String split = sequenceString.substring(sequenceString.length() - 2);
                // Collects the amino acid of every codon that begins with the two trailing
                // nucleotides; each possible amino acid is then searched on its own.
                Codons.getCanonicalStates().stream().filter(state -> state.getCode().startsWith(split)).forEach(state -> sequenceTranslations.add(geneticCode.getTranslation((CodonState) state).getCode()));
                for(CharSequence sequenceTranslation : sequenceTranslations) {
                    int finalFrame = frame;
                    indexesOf(sequenceTranslation, aminoAcidSequenceDocument.getCharSequence()).forEach(index -> matches.add(index*3-finalFrame));
                }
            } else {
                int finalFrame = frame;
                indexesOf(match, aminoAcidSequenceDocument.getCharSequence()).forEach(index -> matches.add(index*3-finalFrame));
            }
        }
        return matches;
    }

    /**
     * Finds all start positions, overlapping ones included, because the search resumes one past
     * each hit; "LL" in "LLL" gives 0 and 1.
     */
    private List<Integer> indexesOf(CharSequence find, SequenceCharSequence in) {
        List<Integer> indexes = new LinkedList<Integer>();
        int result = in.indexOf(find);
        while(result >= 0) {
            indexes.add(result);
            result = in.indexOf(find, result+1);
        }
        return indexes;
    }

    /**
     * Checks each candidate offset codon by codon: full codons must already be synonyms, and
     * partial codons at either end get the closest synonymous codon holding the site's bases.
     * Candidates within the mismatch limit become cut ranges; enzyme matches are then annotated
     * and merged into siteMap.
     */
    private void addMutatedSites(NucleotideSequenceDocument document, Interval frame,
                                 AminoAcidSequenceDocument translatedSequence, RestrictionPattern pattern,
                                 String targetSequence, Set<RestrictionEnzyme> enzymes, GeneticCode geneticCode,
                                 List<Integer> potentialStartNtIndexes, Map<SequenceAnnotationInterval, List<SequenceAnnotation>> siteMap,
                                 boolean topStrand, final boolean allowMutatedStartCodon,
                                 int allowedMismatches, ProgressListener progressListener) throws DocumentOperationException {
        MatchDirection matchDirection = pattern.isPalindromic() ? MatchDirection.none : (topStrand ? MatchDirection.forward : MatchDirection.backward);
        // todo -- update for reverse sequence selections.
        assert(!frame.isDirectedLeft()) : "Reverse selection not yet implemented!";
        Map<CutRange, MutationMatch> mutatedSites = new LinkedHashMap<CutRange, MutationMatch>();

        // For a circular sequence the doubled string lets codon substrings run past the origin
        // without index wrapping.
        CharSequence comparisonSequence = document.getCharSequence();
        if(document.isCircular()) {
            comparisonSequence = comparisonSequence.toString() + comparisonSequence;
        }
        for(int ntFrameOffset : potentialStartNtIndexes) {
            // Negative offsets come from frame matches at protein index 0, and the other test
            // drops sites running past the frame end.
            if (ntFrameOffset < 0 || ntFrameOffset+pattern.getLength() > frame.getLength()) {
                continue; // ends before this frame adds translation in.
            }
            StringBuilder mutatedSequenceBuilder = new StringBuilder();
            // check match which allows missing amino acid at interval end with growing sequence

            boolean potentialMatch = true;
            // Absolute 0-based start of the site; nonTrimmedStartOfFirstCodon rounds it down to
            // its codon, so frameShift is 0, -1 or -2.
            int startOfFirstCodon = ntFrameOffset+frame.getFrom();
            int nonTrimmedStartOfFirstCodon = roundToCodon(ntFrameOffset, false)+frame.getFrom();
            int frameShift = nonTrimmedStartOfFirstCodon - startOfFirstCodon;
            // untrimmed is used to get original protein translation in case we need to adjust it in case need to add more amino acids since match smaller than length of first codon
            int untrimmedEndOfLastCodon = Math.min(roundToCodon(frame.getLength(), false), roundToCodon(ntFrameOffset + pattern.getLength(), true))+frame.getFrom();
            int trimmedEndOfLastCodon = ntFrameOffset+frame.getFrom()+pattern.getLength();
            // A site ending beyond the last complete codon of this frame cannot be built from its
            // translation here.
            if(trimmedEndOfLastCodon > untrimmedEndOfLastCodon) {
                continue; // split by gap, already considered else where
            }
            // ntIndex of encoding position within mutated codon that needs to be added to first and all subsequent codons which are in frame
            int ntIndexOfEnd = 3 - (untrimmedEndOfLastCodon - (ntFrameOffset+frame.getFrom()+pattern.getLength()));
            for(int i=nonTrimmedStartOfFirstCodon; i < untrimmedEndOfLastCodon; i+=3) {
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // find amino acid and check if can be mutated to get sequence of interest
                AminoAcidState aminoAcidState = AminoAcids.getState(translatedSequence.getCharSequence().charAt((i-frame.getFrom())/3));
                // if our sequence may have been generated using a different code than the calling code, e.g. selection of particular annotation, we may only have M_STATE for that encoding, but its representation in our current code may be different (L, for example)
                Set<CodonState> codons = i == frame.getFrom() && allowMutatedStartCodon && aminoAcidState == AminoAcids.M_STATE ? geneticCode.getStartCodons() : geneticCode.getCodonsForAminoAcid(aminoAcidState);
                // The site starts inside this codon; only codons whose tail equals the site's
                // leading bases keep both the amino acid and the site.
                if(i < startOfFirstCodon) {
                    // ntIndex of encoding position within mutated codon that needs to be added to first codon
                    int encodingPositon = nonTrimmedStartOfFirstCodon - startOfFirstCodon + 2 + 1; // +2 so we match using one character {0} coded with 2 characters and +1 so we index 0 based into substring
                    String codonSubstring = targetSequence.substring(0, encodingPositon).toUpperCase();
                    List<CodonState> containedCodons = codons.stream().filter(codon -> codon.toString().endsWith(codonSubstring)).collect(
                            Collectors.toList());
                    if(containedCodons.isEmpty()) {
                        // can't mutate this sequence to substring
                        potentialMatch = false;
                        break;
                    }
                    // The closest codon is chosen by base differences from the current codon, so
                    // as few bases as possible change.
                    String options = closestCodon(comparisonSequence.subSequence(i, i + 3), containedCodons);
                    int mismatchesUpToRestrictionStart = 0;
                    // Leading bases before the site that already match are trimmed, and frameShift
                    // moves right, so the shown sequence begins at the first change; for example
                    // GAT over GCT with frameShift -2 keeps "AT" and frameShift becomes -1.
                    while(mismatchesUpToRestrictionStart < -frameShift && options.charAt(mismatchesUpToRestrictionStart) == Character.toUpperCase(comparisonSequence.charAt(i+mismatchesUpToRestrictionStart))) {
                        mismatchesUpToRestrictionStart++;
                    }
                    frameShift += mismatchesUpToRestrictionStart;
                    mutatedSequenceBuilder.append(options.substring(mismatchesUpToRestrictionStart));
                }else if(i+3 > trimmedEndOfLastCodon) {
                    String ntsAtStartOfCodonToMatch = targetSequence.substring(pattern.getLength() - ntIndexOfEnd, pattern.getLength()).toUpperCase();
                    List<CodonState> containedCodons = codons.stream().filter(codon -> codon.toString().startsWith(ntsAtStartOfCodonToMatch)).collect(
                            Collectors.toList());
                    if(containedCodons.isEmpty()) {
                        // can't mutate this sequence to substring
                        potentialMatch = false;
                        break;
                    }
                    String options = closestCodon(comparisonSequence.subSequence(i, i + 3), containedCodons);
                    int mismatchesFromEndOfRestrictionToEndOfSequence = options.length()-1;
                    // Trailing bases after the site that already match are dropped, so the
                    // modified string ends at the last changed base or at the site end.
                    while(mismatchesFromEndOfRestrictionToEndOfSequence >= ntIndexOfEnd && options.charAt(mismatchesFromEndOfRestrictionToEndOfSequence) == Character.toUpperCase(comparisonSequence.charAt(i+mismatchesFromEndOfRestrictionToEndOfSequence))) {
                        mismatchesFromEndOfRestrictionToEndOfSequence--;
                    }
                    mutatedSequenceBuilder.append(options.substring(0, mismatchesFromEndOfRestrictionToEndOfSequence+1));
                }else{
                    // A codon fully inside the site must be the site's own codon, which already
                    // encodes this amino acid because the offset came from a translation match.
                    String ntsToMatch = targetSequence.substring(i - startOfFirstCodon, i - startOfFirstCodon + 3).toUpperCase();
                    Optional<CodonState> currentCodon = codons.stream().filter(codon -> codon.toString().equals(ntsToMatch)).findFirst();
                    if(!currentCodon.isPresent()) {
                        assert false : "This should never happen unless there's a problem with the amino acid - nucleotide - codon logic here somewhere";
                        potentialMatch = false;
                        break;
                    }
                    mutatedSequenceBuilder.append(currentCodon.get().toString());
                }

            }
            if(!potentialMatch) {
                continue;
            }
            // The cut range is keyed by the site's absolute start; a later candidate at the same
            // start and direction replaces an earlier one.
            CutRange range = new CutRange(pattern, ntFrameOffset+frame.getFrom(), matchDirection);
            String mutatedSequence = mutatedSequenceBuilder.toString();
            // The original bases are taken from the same shifted start and length as the modified
            // string, so the two compare position by position.
            String originalSequenceInFrame = comparisonSequence.subSequence(startOfFirstCodon+frameShift, startOfFirstCodon+frameShift+mutatedSequence.length()).toString().toUpperCase();
            final String codon1 = mutatedSequence;
            final String codon2 = originalSequenceInFrame;
            // Mismatches count every differing base in the two strings, that is the number of
            // substitutions needed to make the site.
            if (countMismatches(codon1, codon2) > allowedMismatches) {
                continue;
            }
            if(isRna) {
                originalSequenceInFrame = SequenceUtilities.asRna(originalSequenceInFrame).toString();
                mutatedSequence = SequenceUtilities.asRna(mutatedSequence).toString();
            }
            mutatedSites.put(range, new MutationMatch(frameShift, originalSequenceInFrame, mutatedSequence, pattern.getLength()));
        }

        List<SequenceAnnotation> matchAnnotations =
                RestrictionAnalysisUtils.findCutRangeMatches(new ArrayList<RestrictionEnzyme>(enzymes), new ArrayList<CutRange>(mutatedSites.keySet()), new RestrictionAnalysisOptions.MatchSettings(), document.isCircular() ? document.getSequenceLength() : null);


        // since we are only looking at translations and reverse translations of the documents themselves,
        // we are interested in the following scenarios:
        // 1. The sequence we are interested in translating exists in the current frame
        //     -- If we mutate a codon then we mutate all occurrences of that codon
        // 2. Sequence exists in reverse frame;
        //     -- We don't care. if we change a codon, we will change it for all overlapping codons
        //     -- in other words, sequence could look like this:
        //             "MBBXXXXX"
        //           "BBXXXXXX"
        //          "BXXXXXXX"
        //       where we mutate the region X_X_X_X in groups of three, but the results will be identical in either frame (assuming sufficient length, and will look like:
        //       "MBBYYYYY"    // note only second B is changed
        //           "BBYYYYYY"
        //          "BYYYYYYY"

        for(SequenceAnnotation annotation : matchAnnotations) {
            // A multi-interval result here is one that wraps the origin, which the location map
            // does not handle.
            if(annotation.getNumberOfIntervals() != 1) {
                continue;   // pattern is circular hence annotation needs intervals
            }
            // When the bases under the site already equal the target, it is a real existing site
            // and keeps the type produced by findCutRangeMatches.
            if(targetSequence.equalsIgnoreCase(annotation.getInterval().getResidues(comparisonSequence, Integer.MAX_VALUE, true).toString())) {
                annotation = annotation;    // same sequence as existing sequence
            } else {
                SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation.getName(), "potential restriction site", new SequenceAnnotationInterval[]{annotation.getInterval()});
                // The cut range is rebuilt from the annotation and must equal a key stored above;
                // if not, the state exception is thrown.
                CutRange cutRange = toSiteMatch(annotation);

                MutationMatch match = mutatedSites.get(cutRange);
                if(match == null) {
                    throw new IllegalStateException("Match not found in verified matches: " + cutRange);
                }

                newAnnotation.addQualifiers(annotation.getQualifiers());
                newAnnotation.addQualifier("Genetic code", geneticCode.toString());
                newAnnotation.addQualifier("Original", formatSiteQualifier(match, true));
                newAnnotation.addQualifier("Modified", formatSiteQualifier(match, false));
                // The offset (frameShift, 0 or negative) tells how many bases the Original and
                // Modified strings start before the site.
                newAnnotation.addQualifier(".hidden_Offset", "" + match.offset);
                annotation = newAnnotation;
            }
            // site map is used to ensure recognition site is not already recorded at exactly the same location
            // this would not handle circular
            List<SequenceAnnotation> annotations = siteMap.computeIfAbsent(annotation.getInterval(), k -> new LinkedList<SequenceAnnotation>());
            SequenceAnnotation existingAnnotation = null;
            for(SequenceAnnotation currentAnnotation : annotations) {
                if(!currentAnnotation.getQualifierValue("Recognition pattern").equals(annotation.getQualifierValue("Recognition pattern"))) {
                    continue;
                }
                // A real restriction site is preferred; otherwise the first matching annotation is
                // kept.
                if(existingAnnotation == null || currentAnnotation.getType().equals("restriction site")) {
                    existingAnnotation = currentAnnotation;
                }
                if(existingAnnotation.getType().equals("restriction site")) {
                    break;
                }
            }
            // A new annotation is added only when nothing matches, or replaces a potential site
            // when it is itself a real site; any other duplicate is dropped.
            if(existingAnnotation == null) {
                annotations.add(annotation);
            }else if(existingAnnotation.getType().equals("potential restriction site") && annotation.getType().equals("restriction site")) {
                annotations.remove(existingAnnotation);
                annotations.add(annotation);
            }
        }
    }

    /**
     * Builds either the Original or the Modified qualifier text from one match; the flag picks
     * which side is shown.
     */
    private String formatSiteQualifier(MutationMatch match, boolean original) {
        return SequenceAnnotationQualifier.createFormattedPotentialRestrictionSiteQualifier(match.originalSequence, match.modifiedSequence, match.offset, match.length, original);
    }

    /**
     * Substitution found for one site: the bases before and after changing, both starting offset
     * bases from the site start, plus the site length.
     */
    private static class MutationMatch {
        private final int offset;
        private final String originalSequence;
        private final String modifiedSequence;
        private int length;

        MutationMatch(int offset, String originalSequence, String modifiedSequence, int length) {
            this.offset = offset;
            this.originalSequence = originalSequence;
            this.modifiedSequence = modifiedSequence;
            this.length = length;
        }
    }

    /**
     * Rounds a non-negative length to a codon multiple, for example 7 gives 6 down and 9 up.
     */
    private int roundToCodon(int length, boolean roundUp) {
        return roundUp ? (int)(Math.ceil(length / 3.0) * 3.0) : length/3*3;
    }

    /**
     * Returns the first codon with the fewest base differences from currentCodon, or null for an
     * empty list, which callers rule out beforehand.
     */
    private String closestCodon(CharSequence currentCodon, List<CodonState> codons) {
        assert currentCodon.length() <= 3;
        String closest = null;
        int minDistance = Integer.MAX_VALUE;
        for(CodonState codon : codons) {
            String substring = codon.getCode();
            int distance = countMismatches(substring, currentCodon);
            if(distance < minDistance) {
                minDistance = distance;
                closest = substring;
            }
        }
        return closest;
    }

    /**
     * Counts differing positions over the shorter length, so if the lengths differ the extra
     * characters are ignored.
     */
    private static int countMismatches(CharSequence string, CharSequence other) {
        assert string.length() == other.length() : "CharSequences should be equal in length";
        return IntStream.range(0, Math.min(string.length(), other.length())).map(i -> string.charAt(i) == other.charAt(i) ? 0 : 1).sum();
    }


    /**
     * Rebuilds the cut-range key from an annotation: the recognition pattern comes from the
     * qualifier, and the 1-based minimum index becomes a 0-based start.
     */
    private static CutRange toSiteMatch(SequenceAnnotation restrictionAnnotation) {
        if(!restrictionAnnotation.getType().equals("restriction site") && !restrictionAnnotation.getType().equals("potential restriction site")) {
            throw new IllegalArgumentException("Invalid annotation type: " + restrictionAnnotation.getType());
        }
        String sequence = restrictionAnnotation.getQualifierValue("Recognition pattern");
        try {
            return new CutRange(RecognitionParser.parse(sequence).getPattern(), restrictionAnnotation.getInterval().getMinimumIndex()-1, getMatchDirection(restrictionAnnotation.getInterval()));
        } catch (DocumentOperationException e) {
            throw new IllegalArgumentException("Annotation has invalid recognition information: " + e.getMessage());
        }
    }

    /**
     * Maps an interval's direction flags to a match direction: both give forwardAndBackward,
     * neither gives none.
     */
    private static MatchDirection getMatchDirection(SequenceAnnotationInterval interval) {
        SequenceAnnotationInterval.Direction direction = interval.getDirection();
        if(direction.isDirectedLeft()) {
            if(direction.isDirectedRight()) {
                return MatchDirection.forwardAndBackward;
            } else {
                return MatchDirection.backward;
            }
        } else {
            if(direction.isDirectedRight()) {
                return MatchDirection.forward;
            }else {
                return MatchDirection.none;
            }
        }
    }

    /**
     * Builds options without documents or a selection.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions(new AnnotatedPluginDocument[0], null);
    }

    /**
     * Groups this generator's output under the "potential restriction site" type.
     */
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return new SequenceAnnotationGroup("Potential Restriction Site", new String[]{"potential restriction site"});
    }
}

/*
 * Wraps one AlignmentOperation as one or more document operations, one per supported alphabet and
 * per global or local variant, and translates between the selected documents and the plain
 * character sequences the wrapped aligner works on. Before options are shown, getOptions counts
 * distinct sequences up to a cap, then either replaces the options with a one-sequence marker type
 * or adds a duplicate warning. performOperation converts and deduplicates the sequences through a
 * CharacterSet and hands only the distinct ones to the aligner. It then matches every input back
 * to an aligned row (exactly, by reverse complement or as a contained subsequence), restores the
 * original characters, adjusts annotations and graphs for the gaps, and returns a single alignment
 * document. The marker options type makes refining, order keeping and scoring fall back to fixed
 * defaults instead of asking the wrapped operation.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.SequenceDocumentFactory;
import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.plugins.alignment.AlignmentInput;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.plugins.alignment.CharacterSet;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/** An alignment operation that will convert to and from our internal sequence format. */
class InternalAlignmentOperation extends DocumentOperation {
    /**
     * The wrapped aligner; name, description, icons, options, the alignment itself and the score
     * are all delegated to it.
     */
    private final AlignmentOperation operation;
    /**
     * Alphabet this variant accepts; it selects the character conversion and turns on
     * reverse-complement and DNA-form matching only for nucleotides.
     */
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Marks the local variant; it feeds the unique id, the selection signatures and the alphabet
     * word in the display name.
     */
    private final boolean local;
    /**
     * Added to the wrapped operation's tab position so the variants sort in a fixed order in the
     * Tools menu, e.g. offsets 0, 0.001, 0.002 and 0.003 for the four-variant case.
     */
    private final double tabOffset;

    /**
     * Builds the variants, then lets a NordedexAlignmentOperation change that list; any other
     * operation gets the variants unchanged.
     */
    static List<? extends DocumentOperation> createOperations(AlignmentOperation operation) {
        List<? extends DocumentOperation> variants = createVariants(operation);

        return operation instanceof NordedexAlignmentOperation ? ((NordedexAlignmentOperation)operation).adjustOperations(variants) : variants;
    }

    /**
     * An operation supporting both alphabets yields four variants: global nucleotide, global
     * protein, local nucleotide, local protein. An operation supporting only one alphabet yields a
     * single variant with local set to true and offset 0. Supporting neither throws straight away.
     */
    private static List<? extends DocumentOperation> createVariants(AlignmentOperation operation) {
        if (operation.supportsAlphabet(SequenceDocument.Alphabet.NUCLEOTIDE)) {
            if (operation.supportsAlphabet(SequenceDocument.Alphabet.PROTEIN)) {
                return Arrays.asList(new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, false, 0d),
                                     new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, false, 0.001d),
                                     new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, true, 0.002d),
                                     new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, true, 0.003d));
            } else {
                return Collections.singletonList(new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, true, 0d));
            }
        } else if (operation.supportsAlphabet(SequenceDocument.Alphabet.PROTEIN)) {
            return Collections.singletonList(new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, true, 0d));
        } else {
            throw new IllegalStateException("Must match at least one alphabet");
        }
    }

    /**
     * Holds only configuration; nothing here depends on the input documents.
     */
    InternalAlignmentOperation(AlignmentOperation operation, SequenceDocument.Alphabet alphabet, boolean local, double tabOffset) {
        this.operation = operation;
        this.alphabet = alphabet;
        this.local = local;
        this.tabOffset = tabOffset;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Name, description and icons come from the wrapped operation, except the display name,
        // which adds the alphabet word for local variants.
        GeneiousActionOptions geneiousActionOptions = new GeneiousActionOptions(buildDisplayName(),
                operation.getDescription(),
                operation.getIcons(),
                GeneiousActionOptions.Category.Alignment
        );
        // Menu position is the wrapped tab position plus this variant's offset, so sibling
        // variants land next to each other.
        geneiousActionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, this.operation.getTabPosition() + this.tabOffset);
        geneiousActionOptions.setInMainToolbar(true).setInPopupMenu(true).setProOnly(this.operation.isProOnly());

        return geneiousActionOptions;
    }

    @Override
    public String getUniqueId() {
        // The id combines the wrapped prefix, alphabet and local flag, so each variant built by
        // createVariants gets a distinct id; toString returns it as well.
        return AlignmentUtilities.getUniqueId(operation.getUniqueIdPrefix(), alphabet, local);
    }

    protected String buildDisplayName() {
        // Only local variants get an alphabet word; for a wrapped name "X" this gives "X
        // Alignment" globally and "X Nucleotide Alignment" or "X Protein Alignment" locally.
        String nameSuffix = local ? " " + (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein") : "";
        return MessageFormat.format("{0} Alignment", operation.getName() + nameSuffix);
    }

    @Override
    public String getHelp() {
        return operation.getHelp();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return AlignmentUtilities.getSelectionSignatures(alphabet, local, 2);
    }

    @Override
    public Options getOptions(final DocumentOperationInput input) throws DocumentOperationException {
        // Reads the input documents themselves, which relies on loadDocumentsBeforeShowingOptions
        // returning true.
        final AnnotatedPluginDocument[] annotatedPluginDocuments = input.getInputDocumentsArray();
        final AlignmentInput migrator = new AlignmentInput(annotatedPluginDocuments, alphabet);
        // A single selected document that is already an alignment counts as alignment input; only
        // then is counting capped at 2, otherwise at 100.
        boolean isAlignment = annotatedPluginDocuments.length == 1  && DocumentType.isAlignment(annotatedPluginDocuments[0]);
        final int maxUniqueSequences = isAlignment ? 2 : 100;
        // Once the cap is passed the count is Integer.MAX_VALUE, so uniquesCount == 2 holds only
        // for exactly two distinct sequences, and that is what InputProperties receives.
        final int uniquesCount = countUniqueSequences(migrator, maxUniqueSequences);
        // The wrapped getOptions runs before the uniqueness check, so it is called even when its
        // result is then replaced.
        Options baseOptions = operation.getOptions(new AlignmentOperation.InputProperties(input.getLocationOptions(), alphabet, uniquesCount == 2, isAlignment));

        // One distinct sequence discards the base options and returns the marker type, which later
        // steps detect with instanceof.
        if (uniquesCount == 1) {
            return new OnlyOneSequenceOptions(operation);
        } else if (migrator.getSequenceCount() > uniquesCount) {
            Options.LabelOption uniqueWarning = baseOptions.addLabel("" + migrator.getSequenceCount() + " sequences are selected but only " + uniquesCount + " are unique");
            uniqueWarning.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
        }

        return baseOptions;
    }

    /**
     * Marker options type: when it is passed back, shouldRefine and keepsSequenceOrder return
     * false and computeScore returns null, with no call to the wrapped operation.
     */
    private static class OnlyOneSequenceOptions extends Options {
        OnlyOneSequenceOptions(AlignmentOperation operation) {
            super(operation.getClass());
            addLabel("All sequences are identical.  Options will not affect the result of the alignment");
        }
    }


    private int countUniqueSequences(AlignmentInput migrator, int maxIterations) {
        // Builds the same CharacterSet as performOperation (supported characters plus '-'), so
        // uniqueness is judged after the same conversion the aligner input goes through.
        String allowedCharacters = operation.getSupportedCharacters(alphabet);
        // A null supported-character string means no conversion: charSet stays null and sequences
        // are compared as given.
        if(allowedCharacters != null && !allowedCharacters.contains("-")) {
            allowedCharacters += "-";
        }
        final CharacterSet charSet = allowedCharacters == null ? null : CharacterSet.create(alphabet, allowedCharacters);
        List<CharSequence> sequences = migrator.getSequences();

        // Gapped inputs are compared with their gaps stripped, so two inputs of different raw
        // length can still be equal and the length grouping below cannot be used for them.
        if(migrator.hasGaps()) {
            return countDistinct(maxIterations, charSet, sequences);
        }

        // Ungapped inputs are grouped by raw length first, so each group is compared only within
        // itself.
        return countDistinctByLength(maxIterations, charSet, groupByLength(sequences));
    }

    /**
     * Adds each converted, gap-stripped sequence to an ordered set and stops as soon as the set
     * grows past maxIterations, returning Integer.MAX_VALUE; e.g. with cap 2 and inputs A, B, C
     * the third add gives size 3 and the sentinel. Empty input gives 0.
     */
    private int countDistinct(int maxIterations, CharacterSet charSet, List<CharSequence> sequences) {
        final LinkedHashSet<SequenceCharSequence> inputSequenceSet = new LinkedHashSet<SequenceCharSequence>();
        for(CharSequence seq : sequences) {
            inputSequenceSet.add(prepareSequence(charSet, true, seq));
            if(inputSequenceSet.size() > maxIterations) {
                return Integer.MAX_VALUE;
            }
        }

        return inputSequenceSet.size();
    }


    /**
     * Sums distinct counts per length group; each larger group gets the cap minus what is already
     * counted, so the cap spans all groups, e.g. cap 100 with 98 counted lets a group add at most
     * 2 before the sentinel.
     */
    private int countDistinctByLength(int maxIterations, CharacterSet charSet, Map<Integer, List<CharSequence>> byLength) {
        int countOverall = 0;
        for(Map.Entry<Integer, List<CharSequence>> entry : byLength.entrySet()) {
            if(entry.getValue().size() == 1) { //If there is only one sequence in the group list then we know that it must be unique;
                countOverall++;
                continue;
            }
            int numberInGroup = countDistinct(maxIterations - countOverall, charSet, entry.getValue());
            // The sentinel is returned as is rather than added, since adding Integer.MAX_VALUE to
            // the running total would overflow.
            if(numberInGroup == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            countOverall += numberInGroup;
        }

        return countOverall;
    }

    /**
     * Buckets sequences by raw length, keeping input order within each bucket; the order in which
     * buckets are visited is not defined.
     */
    private static Map<Integer, List<CharSequence>> groupByLength(List<CharSequence> sequences) {
        final Map<Integer, List<CharSequence>> byLength = new HashMap<Integer, List<CharSequence>>();
        for(CharSequence seq : sequences) {
            final int length = seq.length();
            List<CharSequence> sameLength = byLength.get(length);
            if(sameLength == null) {
                sameLength = new ArrayList<CharSequence>();
                byLength.put(length, sameLength);
            }
            sameLength.add(seq);
        }
        return byLength;
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // Documents must be loaded first because getOptions reads their sequences to count the
        // distinct ones.
        return true;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        String allowedCharacters = operation.getSupportedCharacters(this.alphabet);
        // Taken before anything else so that marker options yield false without consulting the
        // wrapped operation.
        boolean shouldRefine = shouldRefine(options);
        if(allowedCharacters != null && !allowedCharacters.contains("-")) {
            allowedCharacters += "-";
        }
        final CharacterSet charSet = allowedCharacters == null ? null : CharacterSet.create(this.alphabet, allowedCharacters);

        AlignmentInput migrator = new AlignmentInput(annotatedPluginDocuments, this.alphabet);

        // The counts refer to non-empty sequences, as the messages state; empty ones are only
        // reported through the dialog below and are left out of the alignment.
        if(migrator.getSequenceCount() == 0) {
            throw new DocumentOperationException("Cannot align because all sequences are empty");

        } else if(migrator.getSequenceCount() == 1) {
            throw new DocumentOperationException("Cannot align because only one sequence had length > 0"); 
        }

        showEmptySequenceWarning(migrator.getEmptySequenceCount());

        List<CharSequence> inputSequences = migrator.getSequences();
        // Gaps are stripped only when not refining and the input has gaps; a refine run keeps the
        // existing gaps in what the aligner sees.
        List<CharSequence> charSequences = mapSequences(inputSequences, charSet, !shouldRefine && migrator.hasGaps());

        List<CharSequence> alignedSequences;
        // Duplicates are dropped in first-seen order, so the aligner receives each distinct
        // sequence once; e.g. inputs ACTG, GGCC, ACTG give two rows to align.
        List<CharSequence> uniqueSequences = new ArrayList<CharSequence>(new LinkedHashSet<CharSequence>(charSequences));

        // Three progress subtasks (align, match, build) or two when the alignment step is skipped.
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(progress,
                uniqueSequences.size() == 1 ? 2 : 3);

        // A single distinct sequence is not sent to the aligner; it serves as its own aligned
        // result.
        if(uniqueSequences.size() == 1) {
            alignedSequences = uniqueSequences;
        } else {
            compositeProgress.beginSubtask();
            alignedSequences = operation.align(this.alphabet, uniqueSequences, options, compositeProgress);
        }



        // A null result from the wrapped aligner is treated as cancellation.
        if(alignedSequences == null) {
            throw new DocumentOperationException.Canceled();
        }

        compositeProgress.beginSubtask();

        // Off only when the wrapped operation's name equals the one value checked here; when on,
        // matching accepts aligned rows that are substrings of an input and orientToSequence
        // extracts the covered region.
        boolean preserveNames = !operation.getName().equals("MUSCLE");
        // idx[i] gives, for input i, the index of its aligned row and an interval when the row
        // covers only part of the input.
        SequenceMatch[] idx = matchSequences(charSequences, alignedSequences, compositeProgress, preserveNames);

        compositeProgress.beginSubtask();

        // Counts every input, duplicates included, so each input gets a row even though fewer rows
        // were aligned.
        final int seqCount = migrator.getSequenceCount();
        final CharSequence[] newSeqSequences = new CharSequence[seqCount];
        final SequenceDocument[] docs = new SequenceDocument[seqCount];
        final List<SequenceAlignmentDocument.ReferencedSequence> referencedSeqs = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(seqCount);

        // Output row i belongs to input i, so the selection order is kept.
        if(keepsSequenceOrder(options)) {
            //restore gaps by going through the sequences in the order they were originally sent in
            for (int i = 0; i < seqCount; ++i) {
                compositeProgress.setProgress(i / (double) seqCount);

                referencedSeqs.add(migrator.getReferencedSequence(i));

                //restore gaps
                final CharSequence result = getAlignedSequence(charSet, inputSequences, alignedSequences, idx, i);

                // The input document is first oriented or cut to the aligned region, then rebuilt
                // around the aligned text with gap-adjusted annotations.
                docs[i] = restoreGaps(result, toAlignedDocument(migrator, result, i, preserveNames));

                //save the new sequence
                newSeqSequences[i] = result;
            }

        } else {
            //follow the order of the aligned sequences.  This means that we will put back in duplicates.  So if there were 2 sequences that were both "ACTG" originally then they
            //will both be returned from this
            int k = 0;
            // Output follows the aligned order; each aligned row l is expanded to every input
            // mapped to it, in input order, so duplicates end up adjacent. Every input maps to
            // exactly one row, so k ends at seqCount.
            for(int l = 0; l < alignedSequences.size(); l++) {
                compositeProgress.setProgress(l / (double) alignedSequences.size());
                
                int j = findSequenceIndex(idx, l, 0);
                while(j != -1) {
                    //restore gaps
                    final CharSequence result = getAlignedSequence(charSet, inputSequences, alignedSequences, idx, j);

                    referencedSeqs.add(migrator.getReferencedSequence(j));

                    //create doc
                    docs[k] = restoreGaps(result, toAlignedDocument(migrator, result, j, preserveNames));

                    //save the new sequence
                    newSeqSequences[k] = result;

                    // The search resumes after j, so each input mapped to row l is emitted once.
                    j = findSequenceIndex(idx, l, j + 1);
                    k++;
                }
            }
        }

        // referencedSeqs and docs are filled in the same order in both branches, so their
        // positions line up.
        AlignmentUtilities.applyReferencedSequences(referencedSeqs, docs);

        // Scored on the final rows with original characters restored, not on the converted aligner
        // output.
        final Double score = computeScore(options, newSeqSequences);

        DefaultAlignmentDocument alignmentDoc = new DefaultAlignmentDocument(AlignmentUtilities.getAlignmentName(shouldRefine, annotatedPluginDocuments), docs);
        for(int i = 0; i < referencedSeqs.size(); i++) {
            alignmentDoc.setReferencedSequence(i, referencedSeqs.get(i));
        }
        alignmentDoc.setScore(score);
        // For exactly two sequences, each input matched only as a subsequence adds a region such
        // as "5-20 (in name)", and the regions are joined with spaces.
        if (seqCount == 2) {
            List<String> matchRegions = new ArrayList<String>();
            for (int i = 0; i < 2; i++) {
                if (idx[i].interval != null) {
                    matchRegions.add(describeMatch(idx[i].interval, docs[i]));
                }
            }
            if (!matchRegions.isEmpty()) {
                alignmentDoc.setMatchRegions(StringUtilities.join(" ", matchRegions));
            }
        }

        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(alignmentDoc));
    }

    private DefaultSequenceDocument restoreGaps(
            CharSequence result, SequenceDocument doc) {
        // Gaps are stripped before rebuilding so annotations and graph can be recomputed for the
        // gaps present in result.
        SequenceDocument strippedDoc = SequenceExtractionUtilities.removeGaps(doc);
        // Protein or nucleotide is taken from the stripped document's alphabet, not from this
        // variant's.
        boolean isProtein = SequenceDocument.Alphabet.PROTEIN == SequenceUtilities.getAlphabet(strippedDoc);
        List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(result, strippedDoc.getSequenceAnnotations());
        // Only documents that are nucleotide graphs get a graph, shifted to follow the inserted
        // gaps; others get null.
        ExtendedNucleotideGraph graph = strippedDoc instanceof NucleotideGraph ?
            DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion((NucleotideGraph) strippedDoc, result) : null;
        return SequenceDocumentFactory.createSequenceDocument(isProtein,
                                                             strippedDoc.getName(),
                                                             result,
                                                             annotations,
                strippedDoc.getCreationDate(),
                graph);
    }

    private void showEmptySequenceWarning(int skippedCount) {
        // No dialog when nothing was skipped; one skipped sequence gets singular wording.
        if(skippedCount != 0) {
            String warningMessage;

            if(skippedCount == 1) {
                warningMessage = "One sequence will not be included in the alignment because it is empty";
            } else {
                warningMessage = "" + skippedCount + " sequences will not be included in the alignment because they are empty";
            }

            Dialogs.showMessageDialog(warningMessage, "Empty Sequence(s) Found", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    private SequenceDocument toAlignedDocument(AlignmentInput migrator, CharSequence result, int index, boolean preserveName) {
        // index is an input index into AlignmentInput, not an aligned-row index.
        return orientToSequence(migrator.getSequenceDocument(index), result, preserveName);
    }

    private CharSequence getAlignedSequence(CharacterSet charSet,
                                            List<CharSequence> inputSequences,
                                            List<CharSequence> alignedSequences,
                                            SequenceMatch[] idx, int i) {
        // Picks the aligned row matched to input i; without a CharacterSet nothing was converted,
        // so the row is returned unchanged.
        CharSequence result = alignedSequences.get(idx[i].index);
        if(charSet == null) {
            return result;
        }
        SequenceAnnotationInterval interval = idx[i].interval;
        CharSequence inputSequence = inputSequences.get(i);
        // For a partial match the input is ungapped and cut to the 1-based interval, e.g. interval
        // 3..10 gives subSequence(2, 10), so restoreOriginalCharacters sees the same residues as
        // the row.
        if (interval != null) {
            inputSequence = SequenceUtilities.removeGaps(inputSequence);
            inputSequence = inputSequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        }
        result = charSet.restoreOriginalCharacters(result, inputSequence);
        return result;
    }

    private boolean keepsSequenceOrder(Options options) {
        // Marker options always lose the selection order and use the aligned order.
        if(options instanceof OnlyOneSequenceOptions) {
            return false;
        }
        return operation.preserveSequenceOrder(options);
    }

    private Double computeScore(Options options, CharSequence[] newSeqSequences) {
        // Marker options produce no score, so the alignment document gets null.
        if(options instanceof OnlyOneSequenceOptions) {
            return null;
        }
        return operation.getScore(Arrays.asList(newSeqSequences), options);
    }

    private boolean shouldRefine(Options options) {
        // Marker options never count as a refine run, so gaps are handled as for a fresh
        // alignment.
        if(options instanceof OnlyOneSequenceOptions) {
            return false;
        }
        return operation.isRefine(options);
    }

    /**
     * Linear scan returning the first input at or after start whose aligned row is k, or -1 when
     * none is left.
     */
    private static int findSequenceIndex(SequenceMatch[] idx, int k, int start) {
        for(int i = start; i < idx.length; i++) {
            if(idx[i].index == k) {
                return i;
            }
        }

        return -1;
    }

    private static String describeMatch(SequenceAnnotationInterval interval, SequenceDocument doc) {
        // Bounds are 1-based and inclusive, as built in findMatchAt.
        return interval.getMinimumIndex() + "-" + interval.getMaximumIndex() + " (in " + doc.getName() + ")";
    }

    /** @return a list of sequences created from the originals after applying the given CharSet conversion (or doing nothing
     * if no charSet is supplied)
     */
    private static List<CharSequence> mapSequences(List<CharSequence> sequences, CharacterSet charSet, boolean stripGaps) {
        // Output keeps the input order and size, so index i still refers to input i in the later
        // lookups.
        List<CharSequence> result = new ArrayList<CharSequence>();
        for (CharSequence seq : sequences) {
            SequenceCharSequence processedSeq = prepareSequence(charSet, stripGaps, seq);
            result.add(processedSeq);
        }
        return result;
    }

    private static SequenceCharSequence prepareSequence(CharacterSet charSet, boolean stripGaps, CharSequence seq) {
        // Conversion comes before gap stripping; the result is wrapped in SequenceCharSequence,
        // the same type used when counting distinct sequences.
        CharSequence processedSeq = charSet == null ? seq : charSet.convert(seq);
        if(stripGaps) {
            processedSeq = SequenceUtilities.removeGaps(processedSeq);
        }
        return SequenceCharSequence.valueOf(processedSeq);
    }

    /**
     * Links one input to its aligned row: index is the row position, and interval is null for a
     * whole-sequence match or the 1-based range within the searched query that the row covers.
     */
    private static class SequenceMatch {
        private final int index;
        private final SequenceAnnotationInterval interval;

        private SequenceMatch(int index, SequenceAnnotationInterval interval) {
            this.index = index;
            this.interval = interval;
        }
    }

    private SequenceMatch[] matchSequences(List<CharSequence> originalSeqSequences, List<CharSequence> newSequences, ProgressListener progress, boolean includeExactSubsequencesOfQuery) {
        // Progress weights: 0.2 for each normalising pass and 0.6 for the search.
        CompositeProgressListener pl = new CompositeProgressListener(progress, new double[] { 0.2, 0.2, 0.6 });

        pl.beginSubtask();
        // Both sides are upper-cased and ungapped, so case and gap differences made by the aligner
        // do not block matching.
        originalSeqSequences = uppercaseUngapped(originalSeqSequences, pl);
        pl.beginSubtask();
        List<CharSequence> newUngappedSequences = uppercaseUngapped(newSequences, pl);
        pl.beginSubtask();

        // Element-wise equality means the aligner kept both order and count, so input i is row i
        // and no search is needed; with dropped duplicates the sizes differ and the search runs.
        if (originalSeqSequences.equals(newUngappedSequences)) {
            return createIdentityMatches(originalSeqSequences.size());
        }

        return matchEachSequence(originalSeqSequences, newUngappedSequences, pl, includeExactSubsequencesOfQuery);
    }

    private SequenceMatch[] createIdentityMatches(int length) {
        SequenceMatch[] result = new SequenceMatch[length];
        for (int j = 0; j < length; j++) {
            // Input j maps to row j with no interval.
            result[j] = new SequenceMatch(j, null);
        }
        return result;
    }

    private SequenceMatch[] matchEachSequence(List<CharSequence> originalSeqSequences,
                                              List<CharSequence> newUngappedSequences, CompositeProgressListener progress,
                                              boolean includeExactSubsequencesOfQuery) {
        // Built lazily and at most once, only when a nucleotide query first needs its DNA form.
        List<CharSequence> newUngappedSequencesDna = null;
        SequenceMatch[] result = new SequenceMatch[originalSeqSequences.size()];
        for (int i = 0; i < result.length; i++) {
            CharSequence query = originalSeqSequences.get(i);
            progress.setProgress(i / (double)result.length);
            SequenceMatch oneMatch = findMatch(query, newUngappedSequences, includeExactSubsequencesOfQuery);
            // A nucleotide miss is retried with the DNA form of both the query and the rows.
            if (oneMatch == null && SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                CharSequence dnaQuery = SequenceUtilities.asDna(query);
                // Skips the second search when the DNA form is identical to the query, since it
                // would find nothing new.
                if (!CharSequenceUtilities.equals(dnaQuery, query)) { //no need to search again if the DNA form is unchanged
                    if (newUngappedSequencesDna == null) {
                        newUngappedSequencesDna = asDnaList(newUngappedSequences);
                    }

                    oneMatch = findMatch(dnaQuery, newUngappedSequencesDna, includeExactSubsequencesOfQuery);
                }
            }
            // Every input must map to a row; a miss throws with the query and all normalised rows
            // in the message.
            if (oneMatch == null) {
                throw new IllegalArgumentException("couldn't find " + originalSeqSequences.get(i) + " in "
                        + (includeExactSubsequencesOfQuery ? "local" : "global") + "\n" + StringUtilities.join("\n", newUngappedSequences));
            }
            result[i] = oneMatch;
        }
        return result;
    }

    private SequenceMatch findMatch(CharSequence query, List<CharSequence> newUngappedSequences, boolean includeExactSubsequencesOfQuery) {
        // With subsequence matching there is one pass per value in PrivateServices.BOOLEAN_VALUES,
        // otherwise a single pass with requireIdentical false. Each pass tries the query forward,
        // then, for nucleotides, its reverse complement.
        for (boolean requireIdentical : includeExactSubsequencesOfQuery ? com.nordedex.geneious.common.privateapi.PrivateServices.BOOLEAN_VALUES : new boolean[] {false}) {
            SequenceMatch oneMatch = findMatchAt(query, newUngappedSequences, false, requireIdentical);
            if (oneMatch != null) {
                return oneMatch;
            }
            if (SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                CharSequence querySeqRevCom = SequenceUtilities.reverseComplement(query);
                oneMatch = findMatchAt(querySeqRevCom.toString(), newUngappedSequences, true, requireIdentical);
                if (oneMatch != null) {
                    return oneMatch;
                }
            }
        }
        return null;
    }

    /**
     * Exact equality is tried first, in row order, and gives no interval. When requireIdentical is
     * true the first row contained in the query is accepted, e.g. query "AACGTT" with row "CGT"
     * gives offset 2 and interval 3..5; a reverse-complement query gives direction rightToLeft.
     */
    private SequenceMatch findMatchAt(CharSequence query, List<CharSequence> compressedResults, boolean isRevComp, boolean requireIdentical) {
        for(int k = 0; k < compressedResults.size(); k++) {
            if(CharSequenceUtilities.equals(compressedResults.get(k), query)) {
                return new SequenceMatch(k, null);
            }
        }
        if (requireIdentical) {
            String querySeq = query.toString();
            for(int k = 0; k < compressedResults.size(); k++) {
                if(querySeq.contains(compressedResults.get(k))) {
                    int offset = querySeq.indexOf(compressedResults.get(k).toString());
                    SequenceAnnotationInterval.Direction dir = isRevComp ?
                            SequenceAnnotationInterval.Direction.rightToLeft :
                            SequenceAnnotationInterval.Direction.leftToRight;
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(offset + 1, offset + compressedResults.get(k).length(), dir);
                    return new SequenceMatch(k, interval);
                }
            }
        }
        return null;
    }

    private static List<CharSequence> uppercaseUngapped(List<CharSequence> sequences, ProgressListener progress) {
        // Returns new SequenceCharSequence elements and leaves the given list untouched.
        List<CharSequence> newStrings = new ArrayList<CharSequence>();
        for (int i = 0, sequencesSize = sequences.size(); i < sequencesSize; i++) {
            CharSequence seq = sequences.get(i);
            progress.setProgress(i/(double)sequencesSize);
            newStrings.add(SequenceCharSequence.valueOf(CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(seq))));
        }
        return newStrings;
    }

    private static List<CharSequence> asDnaList(List<CharSequence> sequences) {
        // Converts each row with asDna, keeping positions so indexes into the original rows stay
        // valid.
        List<CharSequence> newStrings = new ArrayList<CharSequence>();
        for (CharSequence seq : sequences) {
            newStrings.add(SequenceUtilities.asDna(seq));
        }
        return newStrings;
    }

    private SequenceDocument orientToSequence(SequenceDocument seq, CharSequence newSequence, boolean isLocalAlignment) {
        // Equal ungapped lengths mean the row covers the whole input, so the document is used
        // unchanged.
        if (SequenceUtilities.removeGaps(seq.getCharSequence()).length() == SequenceUtilities.removeGaps(newSequence).length()) {
            return seq;
        }
        if (!isLocalAlignment) {
            return SequenceExtractionUtilities.reverseComplement(seq);
        }
        // The row's residues are located in the ungapped document and only that interval is
        // extracted, with gaps kept and the name marked reversed when the match ran right to left.
        SequenceDocument stripped = SequenceExtractionUtilities.removeGaps(seq);
        SequenceAnnotationInterval interval = findInterval(stripped.getCharSequence(), newSequence);
        if (interval == null) {
            throw new IllegalArgumentException("the result of the local alignment is not a sequence of residues from the original sequence");
        }
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(Collections.singletonList(interval));
        String overrideName = stripped.getName();
        if (SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection()) {
            overrideName = SequenceExtractionUtilities.getReversedSequenceName(overrideName);
        }
        extractionOptions.setOverrideName(overrideName).setRemoveGaps(false);
        return SequenceExtractionUtilities.extractIntervals(stripped, extractionOptions);
    }

    private SequenceAnnotationInterval findInterval(CharSequence seqSequence, CharSequence newSequence) {
        // Comparison is case-insensitive; the row is ungapped before searching.
        String seqSequenceString = seqSequence.toString().toUpperCase();
        String subSequenceString = SequenceUtilities.removeGaps(newSequence).toString().toUpperCase();
        // An all-gap row is rejected because no empty interval can be built.
        if (subSequenceString.equals("")) {
            throw new IllegalArgumentException("subsequence contains only gaps, but we cannot construct " +
                    "and therefore cannot extract an empty interval");
        }
        boolean invert = false;
        int offset = seqSequenceString.indexOf(subSequenceString);
        // Only nucleotides retry with the reverse complement; a hit then yields direction
        // rightToLeft.
        if (offset < 0 && SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
            subSequenceString = SequenceUtilities.reverseComplement(subSequenceString).toString();
            offset = seqSequenceString.indexOf(subSequenceString);
            invert = true;
        }
        if (offset < 0) {
            return null;
        }
        // Converts the 0-based offset to 1-based inclusive bounds, e.g. "GGACGT" with row "CGT"
        // gives offset 3 and interval 4..6.
        return new SequenceAnnotationInterval(offset + 1,
                offset + subSequenceString.length(),
                invert ? SequenceAnnotationInterval.Direction.rightToLeft :
                        SequenceAnnotationInterval.Direction.leftToRight);
    }

    @Override
    public String toString() {
        // Returns the variant's unique id, so each variant prints differently.
        return getUniqueId();
    }

    @Override
    public boolean canRunOnLocalGeneious() {
        // Where the operation may run is decided entirely by the wrapped operation; the variant
        // adds no limit.
        return operation.canRunOnLocalGeneious();
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return operation.canRunOnGeneiousServer();
    }
}

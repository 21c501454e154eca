package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.SequenceDocumentFactory;
import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.plugins.alignment.AlignmentOperationUtilities;
import com.nordedex.geneious.plugins.alignment.CharacterFilter;
import com.nordedex.geneious.plugins.alignment.SelectedSequences;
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
import com.nordedex.geneious.publicapi.plugin.Icons;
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
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class InternalAlignmentOperation extends DocumentOperation{

    private final AlignmentOperation operation;
    /**
     * Indicates whether we are aligning nucleotide or amino acid sequences.
     */
    private final SequenceDocument.Alphabet alphabet;

    /**
     * Indicates whether this variant is restricted to the given alphabet instead of both alphabets.
     */
    private final boolean alphabetSpecific;

    /**
     * If alphabet specific is supported, then the local amino acid and nucleotide variants get the same position, thus
     * offset will be needed, so that specific operations always follow the non-specific ones
     */
    private final double tabOffset;

    /**
     * Takes the given operation and creates the operations that should appear in the menu.
     *
     * @param operation  the operation.
     * @return the "dumbed down" operations these will delegate to our original operation but will not have all the
     *         fancy features.
     */
    static List<? extends DocumentOperation> createOperations(AlignmentOperation operation){
        List<InternalAlignmentOperation> variants = createVariants(operation);
        if(operation instanceof NordedexAlignmentOperation){
            // Nordedex operations may reorder, drop or alter the variants before they reach the
            // menu.
            return ((NordedexAlignmentOperation)operation).adjustOperations(variants);
        }
        return variants;
    }

    private static List<InternalAlignmentOperation> createVariants(AlignmentOperation operation){
        if(operation.supportsAlphabet(SequenceDocument.Alphabet.NUCLEOTIDE)){
            if(operation.supportsAlphabet(SequenceDocument.Alphabet.PROTEIN)){
                // When both alphabets are supported there are four menu entries: the generic pair
                // first, then the alphabet-specific pair. The small offsets keep them in that
                // order at the same tab position. A single-alphabet operation gets one specific
                // entry.
                return Arrays.asList(new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, false, 0.0),
                                     new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, false, 0.001),
                                     new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, true, 0.002),
                                     new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, true, 0.003));
            }else{
                return Collections.singletonList(new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, true, 0.0));
            }
        }
        else if(operation.supportsAlphabet(SequenceDocument.Alphabet.PROTEIN)){
            return Collections.singletonList(new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, true, 0.0));
        }else{
            // An operation supporting neither alphabet cannot produce any menu entry, so
            // construction fails.
            throw new IllegalStateException("Must match at least one alphabet");
        }
    }


    public InternalAlignmentOperation(AlignmentOperation operation, SequenceDocument.Alphabet alphabet, boolean alphabetSpecific, double tabOffset) {
        this.operation = operation;
        this.alphabet = alphabet;
        this.alphabetSpecific = alphabetSpecific;
        this.tabOffset = tabOffset;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {

        String title = getTitle();
        String description = operation.getDescription();
        Icons iconProvider = operation.getIcons();
        GeneiousActionOptions options = new GeneiousActionOptions(title, description, iconProvider, GeneiousActionOptions.Category.Alignment);
        options.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, operation.getTabPosition() + tabOffset).setInMainToolbar(true).setInPopupMenu(true).setProOnly(operation.isProOnly());
        return options;
    }

    @Override
    public String getUniqueId() {
        return AlignmentOperationUtilities.getUniqueId(operation.getUniqueIdPrefix(), alphabet, alphabetSpecific);
    }

    protected String getTitle() {
        String specificAlphabetString = "";
        if(alphabetSpecific){
            specificAlphabetString = " " + (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein");
        }
        return MessageFormat.format("{0} Alignment", (operation.getName()+specificAlphabetString));
    }

    @Override
    public String getHelp() {
        return operation.getHelp();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The operation needs at least two sequences selected for this alphabet.
        return AlignmentOperationUtilities.getSelectionSignatures(alphabet, alphabetSpecific, 2);
    }

    @Override
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        AnnotatedPluginDocument[] inputDocs = input.getInputDocumentsArray();
        boolean addAlignment = inputDocs.length == 1 && DocumentType.isAlignment(inputDocs[0]);


        long nSequences;
        long uniqueSequences;
        String uniqueWarning=null;

        nSequences = SequenceUtilities.getNumberOfSequences(Arrays.asList(inputDocs), alphabet);

        // Above one million sequences the exact distinct count is skipped and every sequence is
        // taken as unique. No duplicate warning is shown, and the identical-sequence shortcut
        // cannot trigger.
        if(nSequences > 1000000){//only do an accurate count when there are not too many sequences (counting is slower than not counting)
            //this is pretty large!!!!
            //optimistically, assume all the sequences we are testing aren't the same.
            uniqueSequences = (int)nSequences;
        }else{                                    
            SelectedSequences selectedSequences = new SelectedSequences(inputDocs,
                    alphabet);
            nSequences = selectedSequences.getSequenceCount();

            // Counting stops early: a single existing alignment only needs to know whether there
            // are 1, 2 or more distinct sequences, while other input counts up to 100. A result
            // above the cap comes back as Integer.MAX_VALUE.
            uniqueSequences = countDistinct(selectedSequences, addAlignment ? 2 : 100);

            if(nSequences > uniqueSequences){
                uniqueWarning = "" + nSequences + " sequences are selected but only " + uniqueSequences + " are unique";
            }
        }

        // uniqueSequences == 2 tells the operation it has exactly a pair. Integer.MAX_VALUE or the
        // optimistic count never equals 2 unless the count really is 2.
        Options options =  operation.getOptions(new AlignmentOperation.InputProperties(input.getLocationOptions(), alphabet, uniqueSequences == 2, addAlignment));

        // Options are still fetched from the operation first, but when every sequence is identical
        // they are replaced by a label-only options object. Later steps recognise that object and
        // skip order, scoring and refine queries.
        if(uniqueSequences == 1){
            return new OnlyOneSequenceOptions(operation);
        }

        if(uniqueWarning != null){
            Options.LabelOption labelOption = options.addLabel(uniqueWarning);
            labelOption.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
        }

        return options;
    }

    private static class OnlyOneSequenceOptions extends Options{
        OnlyOneSequenceOptions(AlignmentOperation operation) {
            super(operation.getClass());
            addLabel("All sequences are identical.  Options will not affect the result of the alignment");
        }
    }

    /**
     * Counts the total number of distinct sequences, given an accuracy up to max (as max gets bigger the risk of
     * performance problems increases).
     * @param selectedSequences - A group of selected document.
     * @param max - the max number of distinct sequences to try to count up to, in order to
     * make counting more performant.
     * @return the count up to the max number of distinct sequences.
     * @throws DocumentOperationException if there's a problem counting.
     */
    private int countDistinct(SelectedSequences selectedSequences, int max) throws DocumentOperationException {
        String alphabetChars = operation.getSupportedCharacters(alphabet);
        // The gap character is always added to the allowed set so filtering never strips gaps; the
        // same rule is applied in performOperation and must stay in step with it.
        if(alphabetChars != null && !alphabetChars.contains("-")){
            alphabetChars += "-";
        }

        CharacterFilter filter = (alphabetChars == null) ? null : CharacterFilter.create(alphabet, alphabetChars);

        List<CharSequence> seqs = selectedSequences.getSequences();
        return selectedSequences.isAligned() ? countDistinctIn(max, filter, seqs) : countDistinctByLength(max, filter, groupByLength(seqs));

    }

    /**
     * Counts the distinct sequences in seqs, up to max. Returns as soon as more than max distinct
     * sequences have been found.
     * @param max the max number of distinct sequences to try to count up to, in order to save memory
     * @param filter - A character filter which indicates which characters are allowed in the alignment, or null.
     * @param seqs the sequences to check
     * @return if seqs contains at most max distinct sequences, the actual number. If this number is larger
     * than max, it throws away information about the actual number and just returns Integer.MAX_VALUE.
     * @throws DocumentOperationException if there's a problem counting.
     */
    private int countDistinctIn(int max, CharacterFilter filter, List<CharSequence> seqs) throws DocumentOperationException {
        // Gaps are removed before hashing, so sequences that differ only in gap placement count as
        // one.
        Set<SequenceCharSequence> seqSet = new LinkedHashSet<SequenceCharSequence>();
        for(CharSequence seq : seqs){
            seqSet.add(prepareSequence(filter, true, seq));
            if(seqSet.size() > max){
                return Integer.MAX_VALUE;
            }
        }
        return seqSet.size();

    }

    /**
     * Sequences of different lengths can never be equal, so each length bin is counted on its own
     * and single-member bins count as 1 without hashing. The cap passed to each bin shrinks by
     * what earlier bins already counted, keeping the overall limit at max.
     */
    private int countDistinctByLength(int max, CharacterFilter filter, Map<Integer, List<CharSequence>> seqsByLength) throws DocumentOperationException {
        int count = 0;
        for (Map.Entry<Integer, List<CharSequence>> entry : seqsByLength.entrySet()) {
            if(entry.getValue().size() == 1){
                count++;
            }else{
                int distinctInBin = countDistinctIn(max - count, filter, entry.getValue());
                if(distinctInBin == Integer.MAX_VALUE){
                    return Integer.MAX_VALUE;
                }
                count += distinctInBin;
            }
        }
        return count;
    }

    private static Map<Integer, List<CharSequence>> groupByLength(List<CharSequence> seqs) {
        Map<Integer, List<CharSequence>> lengthToSequence = new HashMap<Integer, List<CharSequence>>();
        for (CharSequence seq : seqs) {
            int length = seq.length();
            List<CharSequence> seqsOfLength = lengthToSequence.get(length);
            if(seqsOfLength == null){
                lengthToSequence.put(length, (seqsOfLength = new ArrayList<CharSequence>()));
            }
            seqsOfLength.add(seq);
        }
        return lengthToSequence;
    }

    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents,
                                                          ProgressListener progress, Options options) throws DocumentOperationException {

        String alphabetChars = operation.getSupportedCharacters(alphabet);
        boolean refine = isRefining(options);
        if(alphabetChars != null && !alphabetChars.contains("-")){
            alphabetChars += "-";   //make sure the gap character is allowed
        }
        CharacterFilter filter = (alphabetChars == null) ? null : CharacterFilter.create(alphabet, alphabetChars);

        SelectedSequences selectedSequences = new SelectedSequences(documents, alphabet);
        // Empty sequences are not counted here, so zero or one remaining sequence leaves nothing
        // to align. Empty ones are only reported afterwards.
        if(selectedSequences.getSequenceCount() == 0) {
            throw new DocumentOperationException("Cannot align because all sequences are empty");
        }else if(selectedSequences.getSequenceCount() == 1) {
            throw new DocumentOperationException("Cannot align because only one sequence had length > 0");
        }
        warnEmptySequences(selectedSequences.getEmptySequenceCount());

        List<CharSequence> outputSequences = selectedSequences.getSequences();
        // Gaps are stripped before aligning unless the input is already aligned and this run is
        // not a refinement. In that case the existing alignment is passed through with its gaps.
        List<CharSequence> alignmentSubjects = applyCharacterFilter(outputSequences, filter, !refine && selectedSequences.isAligned());

        // Deduplicate the filtered subjects before aligning, keeping first-seen order, so the
        // aligner sees each distinct sequence once. Several inputs can later map back to the same
        // aligned row through the matches from alignAndMatch.
        List<CharSequence> uniqueSeqs = new ArrayList<CharSequence>(new LinkedHashSet<CharSequence>(alignmentSubjects));
        // Three subtasks (align, match, build documents) normally; when every subject is identical
        // the align step is skipped, so only two beginSubtask calls follow.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progress, uniqueSeqs.size() == 1 ? 2 : 3);

        List<CharSequence> alignedResult;
        if(uniqueSeqs.size() == 1){
            alignedResult = uniqueSeqs;
        }else{
            mainProgress.beginSubtask();
            alignedResult = operation.align(alphabet, uniqueSeqs, options, mainProgress);
            // A null result from the aligner is treated as user cancellation rather than failure.
            if(alignedResult == null){
                throw new DocumentOperationException.Canceled();
            }
            // Matching relies on the aligner returning one row per unique input. A shorter or
            // longer result would leave inputs unmatched or rows unused, so it is rejected here.
            if(alignedResult.size() != uniqueSeqs.size()){
                String reportedError;
                if(alignedResult.size() != 0){
                    reportedError = operation.getName() + " alignment produced only " + alignedResult.size() + " results.  Should have been " + uniqueSeqs.size();
                }else{
                    reportedError = operation.getName() + " alignment did not produce any sequences";
                }
                throw new DocumentOperationException(reportedError);
            }
        }

        mainProgress.beginSubtask();
        SequenceMatch[] matches = alignAndMatch(alignmentSubjects, alignedResult, mainProgress, options);
        mainProgress.beginSubtask();
        int numSequences = selectedSequences.getSequenceCount();
        CharSequence[] newSeqs = new CharSequence[numSequences];
        SequenceDocument[] newSequenceDocs = new SequenceDocument[numSequences];
        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(numSequences);

        // When order is preserved, output row i is input i. Otherwise the output follows the
        // aligner's row order, and every input matched to a row is emitted together in input
        // order. This is why seqIndex advances separately from i.
        if(preservesOrder(options)){
            for (int i = 0; i < numSequences; i++) {
                mainProgress.setProgress((double)i/ numSequences );
                referencedSequences.add(selectedSequences.getReferencedSequence(i));
                CharSequence alignedChars = alignedSequence(filter, outputSequences, alignedResult, matches, i);
                SequenceDocument originalSeq = toDocument(selectedSequences, alignedChars, i);
                DefaultSequenceDocument extractedSeq = extractAligned(alignedChars, originalSeq);
                newSequenceDocs[i] = extractedSeq;
                newSeqs[i] = alignedChars;
            }
        }else{
            int seqIndex = 0;
            for (int i = 0; i < alignedResult.size(); i++) {
                mainProgress.setProgress((double)i/alignedResult.size());
                int index  = indexOfSequence(matches, i, 0);
                while(index != -1){
                    CharSequence alignedChars = alignedSequence(filter, outputSequences, alignedResult, matches, index);

                    referencedSequences.add(selectedSequences.getReferencedSequence(index));
                    SequenceDocument originalSeq = toDocument(selectedSequences, alignedChars, index);
                    DefaultSequenceDocument extractedSeq = extractAligned(alignedChars, originalSeq);
                    newSequenceDocs[seqIndex] = extractedSeq;
                    // Continue searching after the current input so duplicates that collapsed into
                    // the same aligned row each get their own output row.
                    index  = indexOfSequence(matches, i, index + 1);
                    newSeqs[seqIndex] = alignedChars;
                    seqIndex++;
                }
            }
        }

        // The document and referenced-sequence lists are filled in the same order in both
        // branches; they must stay parallel for this call and for setReferencedSequence below.
        AlignmentOperationUtilities.adjustReferencedSequences(referencedSequences, newSequenceDocs, selectedSequences.isAligned());

        Double score = computeScore(options, newSeqs);
        String alignmentName = AlignmentOperationUtilities.getAlignmentName(refine, documents);
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(alignmentName, newSequenceDocs);
        for (int i = 0; i < referencedSequences.size(); i++) {
            alignmentDocument.setReferencedSequence(i, referencedSequences.get(i));
        }
        alignmentDocument.setScore(score);
        // Match regions are recorded only for a pair alignment, and only for sequences that
        // matched partially, since only those carry an interval.
        if(numSequences == 2){
            List<String> strings = new ArrayList<String>();
            for (int i = 0; i < 2; i++) {
                if(matches[i].interval != null){
                    strings.add(describeInterval(matches[i].interval, newSequenceDocs[i]));
                }
            }
            if(strings.size() > 0){
                alignmentDocument.setMatchRegions(StringUtilities.join(" ", strings));
            }
        }
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument));
    }


    private DefaultSequenceDocument extractAligned(CharSequence alignedChars, SequenceDocument originalSeq){

        // The gaps are removed first so that annotations and graph positions refer to bare
        // residues before being re-spaced onto the aligned characters.
        SequenceDocument unalignedOriginalSequence = SequenceExtractionUtilities.removeGaps(originalSeq);

        boolean isProtein = SequenceDocument.Alphabet.PROTEIN == SequenceUtilities.getAlphabet(unalignedOriginalSequence);
        List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(alignedChars, unalignedOriginalSequence.getSequenceAnnotations());
        // Only nucleotide-graph sequences carry chromatogram data; it is stretched to match the
        // gaps inserted by alignment.
        ExtendedNucleotideGraph graph = unalignedOriginalSequence instanceof NucleotideGraph ? DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion((NucleotideGraph)unalignedOriginalSequence, alignedChars) : null;
        DefaultSequenceDocument extractedSeq = SequenceDocumentFactory.create(isProtein, unalignedOriginalSequence.getName(), alignedChars, annotations, unalignedOriginalSequence.getCreationDate(), graph);
        return extractedSeq;
    }

    /**
     * Zero empty sequences shows no dialog; the message differs only between one and many.
     */
    private void warnEmptySequences(int numEmptySequences) {
        if(numEmptySequences == 0) {
            return;
        }
        
        String warningMessage;
        if(numEmptySequences == 1) {
            warningMessage = "One sequence will not be included in the alignment because it is empty";
        } else {
            warningMessage = "" + numEmptySequences + " sequences will not be included in the alignment because they are empty";
        }

        Dialogs.showMessageDialog(warningMessage, "Empty Sequence(s) Found", null, Dialogs.DialogIcon.INFORMATION);
    }

    private SequenceDocument toDocument(SelectedSequences selectedSequences, CharSequence alignedChars, int index) {
        return extractOriginal(selectedSequences.getSequenceDocument(index), alignedChars);
    }

    private CharSequence alignedSequence(CharacterFilter filter, List<CharSequence> outputSequences, List<CharSequence> alignedResult, SequenceMatch[] matches, int index) throws DocumentOperationException {
        CharSequence alignedChars = alignedResult.get(matches[index].index);
        // With no filter the aligner saw the original characters, so its row is returned as is.
        if(filter == null){
            return alignedChars;
        }
        SequenceAnnotationInterval interval = matches[index].interval;
        CharSequence originalSequence = outputSequences.get(index);
        if(interval != null){
            // For a partial match the original is first cut to the matched interval (1-based
            // inclusive, so minimum - 1 to maximum as a Java subSequence). unfilter can then
            // restore filtered characters against exactly the residues that were aligned.
            originalSequence = SequenceUtilities.removeGaps(originalSequence).subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        }
        return filter.unfilter(alignedChars, originalSequence);
    }

    private boolean preservesOrder(Options options) {
        if(options instanceof OnlyOneSequenceOptions){
            return false;
        }
        return operation.preserveSequenceOrder(options);
    }

    private Double computeScore(Options options, CharSequence[] newSeqs) {
        if(options instanceof OnlyOneSequenceOptions){
            return null;
        }
        return operation.getScore(Arrays.asList(newSeqs), options);
    }

    private boolean isRefining(Options options) {
        if(options instanceof OnlyOneSequenceOptions){
            return false;
        }
        return operation.isRefine(options);
    }

    private static int indexOfSequence(SequenceMatch[] matches, int index, int start) {
        for (int i = start; i < matches.length; i++) {
            if(matches[i].index == index){
                return i;
            }
        }
        return -1;
    }

    private static String describeInterval(SequenceAnnotationInterval interval, SequenceDocument newSequenceDoc) {
        return interval.getMinimumIndex() + "-" + interval.getMaximumIndex() + " (in "+newSequenceDoc.getName()+")";
    }

    private static List<CharSequence> applyCharacterFilter(List<CharSequence> sequenceList, CharacterFilter filter, boolean removeGaps) throws DocumentOperationException {
        List<CharSequence> alignmentSubject = new ArrayList<CharSequence>();
        for(CharSequence sequence : sequenceList) {
            alignmentSubject.add(prepareSequence(filter, removeGaps, sequence));
        }
        return alignmentSubject;
    }

    private static SequenceCharSequence prepareSequence(CharacterFilter filter, boolean removeGaps, CharSequence sequence) throws DocumentOperationException {
        if(filter != null) {
            sequence = filter.filter(sequence);
        }

        if(removeGaps) {
            sequence = SequenceUtilities.removeGaps(sequence);
        }

        return SequenceCharSequence.valueOf(sequence);
    }



    private static class SequenceMatch {
        private final int index;
        private final SequenceAnnotationInterval interval;

        private SequenceMatch(int index, SequenceAnnotationInterval interval) {
            this.index = index;
            this.interval = interval;
        }
    }

    /**
     *
     * @param sequences the unaligned sequences to match
     * @param alignedResult the aligned sequences returned by {@code alignmentOperation}
     * @param progressListener the {@code ProgressListener} to track how long it'll take to
     *                         match the sequences.
     * @param options the options for the alignment
     *
     * @return An array of SequenceMatch objects that allow {@code sequences} to be matched with {@code alignedResult}
     */
    private SequenceMatch[] alignAndMatch(List<CharSequence> sequences, final List<CharSequence> alignedResult, ProgressListener progressListener, Options options) {

        CompositeProgressListener  progress = new CompositeProgressListener(progressListener, new double[]{0.2, 0.2, 0.6});
        progress.beginSubtask();
        sequences = normalizeSequences(sequences, progress);
        progress.beginSubtask();
        List<CharSequence> normalizedAlignedResult = normalizeSequences(alignedResult, progress);
        progress.beginSubtask();
        // If the normalized inputs equal the normalized aligned rows in the same order, input i is
        // row i and no search is needed. Otherwise each input is located by content, since the
        // aligner may reorder, reverse-complement or trim rows.
        if(sequences.equals(normalizedAlignedResult)){
            return identityMatches(sequences.size());
        }else{
            return matchSequences(sequences, normalizedAlignedResult, progress, options);
        }
    }

    private SequenceMatch[] identityMatches(int numAligned) {
        SequenceMatch[] result = new SequenceMatch[numAligned];
        for (int i = 0; i < numAligned; i++) {
            result[i] = new SequenceMatch(i, null);
        }
        return result;
    }

    private SequenceMatch[] matchSequences(List<CharSequence> sequences, List<CharSequence> alignedResult, CompositeProgressListener progress, Options options) {
        //if this is aligning RNA then alignedResult may contain DNA sequences.
        //to handle this, first try searching with the original sequences,
        //if that fails with no match, and we're aligning RNA, then convert
        //all the sequences in alignedResult to DNA and search for that.
        //there might be cases where this passes which really shouldn't,
        //for example aligning '{A,U}' to 'ACT'.  The only negative
        //consequence of this is that the original sequences passed in to the
        //alignment will in that case effectively be changed to DNA

        List<CharSequence> dnaAlignedResults = null;
        int numAligned = sequences.size();
        SequenceMatch[] result = new SequenceMatch[numAligned];
        for (int i = 0; i < numAligned; i++) {
            CharSequence nextAligned = sequences.get(i);
            progress.setProgress((double)i/ numAligned );
            SequenceMatch match = findMatch(nextAligned, alignedResult);
            // The nucleotide-only retry converts both sides to DNA, so an RNA input can still be
            // found when the aligner returned T in place of U. The DNA copy of the aligned rows is
            // built once and reused for later inputs.
            if(match == null && SequenceDocument.Alphabet.NUCLEOTIDE == alphabet){
                CharSequence dna = SequenceUtilities.asDna(nextAligned);
                // Skip the DNA retry when conversion changed nothing, since the earlier search
                // already tried these exact characters.
                if(!CharSequenceUtilities.equals(dna, nextAligned)) {
                    //only bother if there was something to convert
                    //(handles case where there were no u's or t's in the sequence)
                    if(dnaAlignedResults==null){
                        dnaAlignedResults = toDnaList(alignedResult);
                    }
                    match = findMatch(dna, dnaAlignedResults);
                }
            }
            // Every input must map to some aligned row; an unmatched input cannot be placed in the
            // output, so the whole operation fails with the sequences and options in the message.
            if (match == null) {
                throw new IllegalArgumentException("couldn't find unaligned "+sequences.get(i)+" in aligned sequences:"+StringUtilities.join("\n", alignedResult)
                            +". Here are all the unaligned sequences:\n"+StringUtilities.join("\n", sequences)+
                            "\n and here are the alignment options:\n" + StringUtilities.formatElement(options.toXML()));
            }
            result[i] = match;
        }
        return result;
    }

    private SequenceMatch findMatch(CharSequence subject, List<CharSequence> aligned) {
        // Exact matches are tried for every row before any partial match, so a whole-sequence hit
        // always wins over a containment hit. In the nucleotide alphabet the reverse complement is
        // tried at each level after the forward strand.
        for(boolean partialMatches : com.nordedex.geneious.common.privateapi.BooleanValues.ALL){
            SequenceMatch match = findMatchAt(subject, aligned, false, partialMatches);
            if(match!= null){
                return match;
            }
            if(SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                match = findMatchAt(SequenceUtilities.reverseComplement(subject).toString(), aligned, true, partialMatches);
                if(match!= null) {
                    return match;
                }
            }

        }
        return null;
    }

    private SequenceMatch findMatchAt(CharSequence subject, List<CharSequence> aligned, boolean reverseComplemented, boolean acceptPartial) {
        for (int i = 0; i < aligned.size(); i++) {
            if ((CharSequenceUtilities.equals(aligned.get(i), subject))) {
                return new SequenceMatch(i, null);
            }
        }

        // A partial match means the aligned row is a substring of the subject, as when a local
        // alignment trims overhang. The interval is 1-based and inclusive: row "CGT" inside
        // subject "AACGTA" is found at index 2, giving 3-5.
        if (acceptPartial) { //look for an aligned sequence that is contained within the subject
            String subjectStr = subject.toString();
            for (int i = 0; i < aligned.size(); i++) {
                if(subjectStr.contains(aligned.get(i))){
                    int index = subjectStr.indexOf(aligned.get(i).toString());
                    SequenceAnnotationInterval.Direction direction = reverseComplemented ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1+index, index + aligned.get(i).length(), direction);
                    return new SequenceMatch(i, interval);
                }
            }
        }
        return null;
    }

    private static List<CharSequence> normalizeSequences(List<CharSequence> sequences, ProgressListener progress) {
        List<CharSequence> list = new ArrayList<CharSequence>();
        int total = sequences.size();
        for (int i = 0; i < total; i++) {
            progress.setProgress((double)i/total);
            CharSequence sequence = sequences.get(i);
            // Normalisation strips gaps and upper-cases, so matching ignores case and gap
            // placement from the aligner.
            list.add(SequenceCharSequence.valueOf(CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(sequence))));
        }
        return list;
    }


    private static List<CharSequence> toDnaList(List<CharSequence> list) {
        List<CharSequence> result = new ArrayList<CharSequence>();
        for(CharSequence sequence : list) {
            result.add(SequenceUtilities.asDna(sequence));
        }
        return result;
    }

    /**
     * Extracts the part of the original sequence corresponding to (the part of) the {@code alignedSequence} that was
     * included in the subject of the local alignment. Note, however, that we exclude any overhang on the ends. We
     * also exclude local gaps.
     *
     * @param originalSequence The original sequence.
     * @param alignedSequence The subsection of it that was aligned.
     * @return a Document that corresponds exactly with part of the original sequence.
     */
    private SequenceDocument extractOriginal(SequenceDocument originalSequence, CharSequence alignedSequence) {
        // Both sides are compared gap-free, and as DNA in the nucleotide alphabet, so U/T
        // differences do not force an extraction. Identical residues return the whole ungapped
        // original with its annotations intact.
        SequenceDocument unalignedOriginalSequence = SequenceExtractionUtilities.removeGaps(originalSequence);
        CharSequence originalResidues = unalignedOriginalSequence.getCharSequence();
        CharSequence alignedResidues = SequenceUtilities.removeGaps(alignedSequence);
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE){
            originalResidues = SequenceUtilities.asDna(originalResidues);
            alignedResidues = SequenceUtilities.asDna(alignedResidues);
        }
        if(CharSequenceUtilities.equals(originalResidues, alignedResidues)){
            //no trimming necessary
            return unalignedOriginalSequence;
        }
        SequenceAnnotationInterval interval = findInterval(originalResidues, alignedResidues);
        if(interval == null){
            throw new IllegalArgumentException("tellUser:The result of the local alignment is not a sequence of residues from the original sequence. Please send the document(s) you were aligning to bugs@support.example to help us reproduce this issue.");
        }
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(Collections.singletonList(interval));
        String overrideName = unalignedOriginalSequence.getName();
        if(SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection()) {
            overrideName = SequenceExtractionUtilities.getReversedSequenceName(overrideName);
        }
        extractionOptions.setOverrideName(overrideName).setRemoveGaps(false);
        return SequenceExtractionUtilities.extractIntervals(unalignedOriginalSequence, extractionOptions);
    }

    /**
     * Returns an interval that indicates where in {@code sequence} {@code subSequence} occurs. If {@code subSequence}
     * contains no residues (only gaps and / or whitespace) then this is not possible (an interval with from an index i
     * to index i-1 is not valid).
     *
     * @param sequence the larger sequence
     * @param subSequence the subsequence
     * @return the interval, or null if there is no match
     */
    private SequenceAnnotationInterval findInterval(CharSequence sequence, CharSequence subSequence) {
        String sequenceString = sequence.toString().toUpperCase();
        String subSequenceString = SequenceUtilities.removeGaps(subSequence).toString().toUpperCase();
        // An all-gap subsequence would need an interval from i to i-1, which cannot be built, so
        // it is rejected rather than returning null.
        if (subSequenceString.equals("")) {
            throw new IllegalArgumentException("subsequence contains only gaps, but we cannot construct and therefore cannot extract an empty interval");
        }
        int index = sequenceString.indexOf(subSequenceString);



        boolean isReverseComplement = false;
        // The reverse complement is tried only when the forward search fails, and only for
        // nucleotides. A hit yields a right-to-left interval, which also renames the extracted
        // sequence as reversed.
        if(index < 0 && SequenceDocument.Alphabet.NUCLEOTIDE == alphabet){
            index = sequenceString.indexOf(SequenceUtilities.reverseComplement(subSequenceString).toString());
            isReverseComplement = true;
        }
        if(index < 0) {
            return null;
        }
        // Interval is 1-based inclusive: a match at index 4 of length 10 gives 5-14.
        return new SequenceAnnotationInterval(index + 1, index + subSequenceString.length(), isReverseComplement ? SequenceAnnotationInterval.Direction.rightToLeft  : SequenceAnnotationInterval.Direction.leftToRight);

    }

    @Override
    public String toString(){
        return getUniqueId();
    }

    @Override
    public boolean canRunOnLocalGeneious() {
        return operation.canRunOnLocalGeneious();
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return operation.canRunOnGeneiousServer();
    }
}

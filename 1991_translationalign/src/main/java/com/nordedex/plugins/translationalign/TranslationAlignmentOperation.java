/*
 * Builds a nucleotide alignment by translating each input sequence to protein, aligning the
 * translations with a protein aligner chosen by the user, and threading the protein gaps back onto
 * the codons. performOperation wraps the selection in an AlignmentInput and calls
 * alignTranslations. That method translates through translateSequences, runs the operation chosen
 * in TranslationAlignmentOptions, and uses matchSequences to map each returned gapped protein row
 * to the input index it was translated from. backTranslate turns each protein gap into three
 * nucleotide gaps, and the rows are padded to equal length before a DefaultAlignmentDocument is
 * built. Matching expects the aligner to return the translations unchanged apart from gaps, with a
 * substring fallback that applies only to pairs.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.common.operations.OperationPreconditions;
import com.nordedex.geneious.plugins.alignment.AlignmentInput;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

class TranslationAlignmentOperation extends DocumentOperation {

    static final String GENETIC_CODE_KEY = "GENETIC_CODE";
    static final String TRANSLATION_FRAME_KEY = "TRANSLATION_FRAME";

    Map<String, NucleotideSequenceDocument> nucleotideDocuments = new HashMap<String, NucleotideSequenceDocument>();

    @Override
    public GeneiousActionOptions getActionOptions() {

        return new GeneiousActionOptions("Translation Align",
                "Align the protein translation of sequences then back-translate",
                StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4)
                .setProOnly(true);
    }

    public String getHelp() {
        return "To build a translation alignment, select 2 or more sequences";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts either at least two separate nucleotide sequences or a nucleotide alignment of
        // at least two rows. Neither signature covers amino-acid sequences, which is what
        // TranslationAlignmentOptions tests candidate aligners against.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The options are rebuilt from the current selection, because the number of selected
        // sequences decides which protein aligners are offered.
        return new TranslationAlignmentOptions(documents);
    }

    @SuppressWarnings({"ConstantConditions"})
    private static String backTranslate(AminoAcidSequenceDocument translation, NucleotideSequenceDocument frame, int start) {
        String nucleotideString = frame.getSequenceString();
        String combinedString = translation.getSequenceString();
        if (combinedString.equals("")) {
            return frame.getSequenceString();
        }

        // Requires at least one whole codon after the offset; alignTranslations rejects empty
        // translations before it gets here.
        assert start+3 <= nucleotideString.length() ;

        StringBuilder out = new StringBuilder(nucleotideString.substring(0, start));
        int ntSeqIndex = start;
        for (int i=0; i < combinedString.length(); i++) {
            if (combinedString.charAt(i) == '-') {
                out.append("---");
            } else {
                assert ntSeqIndex+3 <= nucleotideString.length() : ntSeqIndex + " + 3 > " + nucleotideString.length();
                out.append(nucleotideString.substring(ntSeqIndex, ntSeqIndex+3));
                ntSeqIndex += 3;
            }
        }
        // Bases after the last full codon stay at the end without gaps; alignTranslations later
        // pads the shorter rows to a common length.
        out.append(nucleotideString.substring(ntSeqIndex));
        return out.toString();
    }

    /**
     * Maps each distinct sequence string to the positions where it occurs, in first-seen order, so
     * that identical translations can later be claimed one at a time. Example: [MK, LV, MK] gives
     * {MK=[0,2], LV=[1]}.
     */
    private static Map<String, List<Integer>> groupIndicesBySequence(List<? extends SequenceDocument> list) {
        final Map<String, List<Integer>> sequenceToIndices = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < list.size(); i++) {
            String sequenceString = list.get(i).getSequenceString();
            List<Integer> indices = sequenceToIndices.get(sequenceString);
            if (indices == null) {
                indices = new LinkedList<Integer>();
                sequenceToIndices.put(sequenceString, indices);
            }
            indices.add(i);
        }
        return sequenceToIndices;
    }

    /**
     * Returns null only when the chosen protein aligner returns null, and performOperation passes
     * that on. Otherwise the result has its nucleotide rows in the order in which the aligner
     * returned its protein rows.
     */
    private static SequenceAlignmentDocument alignTranslations(AlignmentInput alignmentInput, ProgressListener progressListener,
                                                               TranslationAlignmentOptions options) throws DocumentOperationException {
        List<SequenceDocument> alignmentInputSequences = alignmentInput.getSequences();
        TranslationOptions translationOptions = options.getTranslationOptions();
        List<AminoAcidSequenceDocument> translations = translateSequences(alignmentInputSequences, translationOptions);
        // A sequence shorter than one codon after the frame offset translates to an empty
        // sequence. Matching and back-translation need residues, so such input is rejected up
        // front.
        for(AminoAcidSequenceDocument sequence : translations)
        {
            if(sequence.getSequenceLength() == 0)
            {
                throw new DocumentOperationException("One or more sequences had fewer than 3 bases.  It cannot be translated.");
            }
        }

        // Built from the ungapped translations before alignment; matchSequences removes indices
        // from these lists as it claims rows.
        Map<String, List<Integer>> unmatchedTranslationsSequenceToIndices = groupIndicesBySequence(translations);

        final int numberInputSequences = alignmentInput.getSequenceCount();
        List<AnnotatedPluginDocument> wrappedTranslations = DocumentUtilities.createAnnotatedPluginDocuments(translations);
        // The aligner chosen in the options dialog runs directly on the wrapped translations. Only
        // its first output document is used, and it is cast to a sequence alignment.
        final DocumentOperation translationAlignOperation = options.getSelectedOperation();
        List<AnnotatedPluginDocument> alignedTranslations = translationAlignOperation.performOperation(wrappedTranslations, progressListener, options.getSelectedOperationOptions());
        if (alignedTranslations == null) {
            return null;
        }

        if (alignedTranslations.isEmpty()) {
            throw new DocumentOperationException(translationAlignOperation.getUniqueId() + " returned no documents");
        }

        final SequenceAlignmentDocument unalignedAminoAlignment = (SequenceAlignmentDocument) alignedTranslations.get(0).getDocument();
        List<SequenceDocument> aminoSequencesWithGaps = unalignedAminoAlignment.getSequences();

        String[] alignedNucleotides = new String[numberInputSequences];
        NucleotideSequenceDocument[] unalignedNucleotideFrames = new NucleotideSequenceDocument[numberInputSequences];
        SequenceAlignmentDocument.ReferencedSequence[] referencedSequences = new SequenceAlignmentDocument.ReferencedSequence[numberInputSequences];
        int numNucleotideSequences = 0;
        int maxSequenceLength = 0;

        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesUnaligned = alignmentInput.getReferencedSequences();
        // The aligned rows may come back in a different order, so each gapped row is matched by
        // content to the input index it was translated from.
        final List<SequenceMatch> sequenceMatches = matchSequences(unmatchedTranslationsSequenceToIndices, aminoSequencesWithGaps);

        for (int i = 0; i < aminoSequencesWithGaps.size(); i++) {
            AminoAcidSequenceDocument aaSequenceWithGaps = (AminoAcidSequenceDocument) aminoSequencesWithGaps.get(i);
            
            final SequenceMatch match = sequenceMatches.get(i);
            final int index = match.index;
            
            // Gaps are removed from the input row, so that frame offsets and codon positions count
            // bases only.
            NucleotideSequenceDocument frame = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps((NucleotideSequenceDocument)
                    alignmentInputSequences.get(index));

            int frameOffset = translationOptions.getFrame().getOffset();

            if (match.interval.getLength() != translations.get(index).getSequenceLength()) { // only part of the translation matched, so extract the matching bases
                // The interval is 1-based in residues. Example: with offset 1 and matched residues
                // 3 to 5, startPosition is 1+2*3 = 7 and endPosition is 1+5*3 = 16. The offset is
                // then treated as 0 for the extracted bases.
                int startPosition = frameOffset + (match.interval.getMinimumIndex() - 1) * 3;
                int endPosition = frameOffset + match.interval.getMaximumIndex() * 3;
                SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval(startPosition, endPosition));
                extractionOptions.setOverrideName(frame.getName());
                SequenceDocument nucSequence = SequenceExtractionUtilities.extractIntervals(frame, extractionOptions);
                frame = (NucleotideSequenceDocument)  nucSequence;
                frameOffset = 0;
            }

            // numNucleotideSequences advances in step with i, which keeps the frames, references
            // and aligned strings at the same positions, in the aligner's output order.
            unalignedNucleotideFrames[numNucleotideSequences] = frame;
            referencedSequences[numNucleotideSequences] = referencedSequencesUnaligned.get(index);

            String alignedNucleotide = backTranslate(aaSequenceWithGaps, frame, frameOffset);
            alignedNucleotides[numNucleotideSequences] = alignedNucleotide;
            maxSequenceLength = Math.max(maxSequenceLength, alignedNucleotide.length());

            numNucleotideSequences++;
        }

        // Rows differ in length only by their leftover partial codon, so each row is padded with
        // '-' up to the longest. Example: lengths 12, 13 and 14 receive 2, 1 and 0 dashes. The
        // assertion expects at most 2.
        for (int i = 0; i < numberInputSequences; i++) {
            int deficit = maxSequenceLength - alignedNucleotides[i].length();

            assert deficit >= 0 && deficit <= 2 : "Untranslated suffix encountered, length=" + deficit;

            StringBuilder suffix = new StringBuilder();
            for (int j = 0; j < deficit; j++)
                suffix.append("-");
            alignedNucleotides[i] += suffix.toString();
        }
        // The protein alignment's score and its alignment_options field are carried over to the
        // nucleotide result. The score stays null unless the aligner produced a
        // DefaultAlignmentDocument.
        Double score = null;
        if (unalignedAminoAlignment instanceof DefaultAlignmentDocument) {
            score = ((DefaultAlignmentDocument)unalignedAminoAlignment).getScore();
        }
        String name = "Translation alignment of "+numberInputSequences+" sequences";
        final String alignmentOptions = (String)unalignedAminoAlignment.getFieldValue("alignment_options");
        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesList = Arrays.asList(referencedSequences);

        // Links each output row back to the selected source documents before the alignment is
        // built.
        AlignmentUtilities.addOriginalDocumentReferences(referencedSequencesList, unalignedNucleotideFrames, alignmentInput.getOriginalDocuments());

        return new DefaultAlignmentDocument(
                unalignedNucleotideFrames,
                referencedSequencesList,
                alignedNucleotides,
                alignmentOptions,
                score,
                name,
                ProgressListener.EMPTY);
    }

    /**
     * Pairs a gapped protein row with the input index it was translated from and the 1-based
     * residue interval of that translation which the row covers. An interval as long as the
     * translation means the whole translation.
     */
    private static class SequenceMatch {
        public final int index;
        public final SequenceAnnotationInterval interval;

        private SequenceMatch(int index, SequenceAnnotationInterval interval) {
            this.index = index;
            this.interval = interval;
        }
    }

    /**
     * For each gapped row in order, claims the first unclaimed input index whose translation
     * equals the row with gaps removed, so duplicate sequences map to distinct indices in input
     * order. At the first row with no exact match, it hands off to matchSequencesOrFail; the error
     * message shows the row cut to 200 characters plus '...'.
     */
    private static List<SequenceMatch> matchSequences(Map<String, List<Integer>> unmatchedTranslationsSequenceToIndices, List<SequenceDocument> aminoSequencesWithGaps) throws DocumentOperationException {
        final List<SequenceMatch> result = new ArrayList<SequenceMatch>();
        for (SequenceDocument sequenceDocument : aminoSequencesWithGaps) {
            final String key = ((AminoAcidSequenceDocument)sequenceDocument).getSequenceString().replace("-", "");

            List<Integer> matchingList = unmatchedTranslationsSequenceToIndices.get(key);
            if(matchingList != null && !matchingList.isEmpty())
            {
                result.add(new SequenceMatch(matchingList.remove(0), new SequenceAnnotationInterval(1, key.length())));
            }
            else
            {
                String truncatedKey = key;
                if(key.length() > 200)
                {
                    truncatedKey = key.substring(0, 200) + "...";
                }
                return matchSequencesOrFail(unmatchedTranslationsSequenceToIndices, aminoSequencesWithGaps,
                        "Translation alignment contained unexpected sequence: " + truncatedKey);
            }
        }
        return result;
    }

    private static List<SequenceMatch> matchSequencesOrFail(Map<String, List<Integer>> unmatchedTranslationsSequenceToIndices,
                                                            List<SequenceDocument> aminoSequencesWithGaps,
                                                            String message) throws DocumentOperationException {
        if (aminoSequencesWithGaps.size() != 2) { // Substring matching is only attempted for exactly 2 sequences
            throw new DocumentOperationException(message);
        }

        // Unless exactly two distinct translations remain, the two rows are assigned to indices 0
        // and 1 in order, each covering the full length of the first remaining translation.
        if (unmatchedTranslationsSequenceToIndices.size() != 2) {
            final int length = unmatchedTranslationsSequenceToIndices.keySet().iterator().next().length();
            final SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1, length);
            return Arrays.asList(new SequenceMatch(0, interval), new SequenceMatch(1, interval));
        }

        // Picks the row with the greater gapped length (row 0 on a tie) and searches for its
        // residues inside each distinct translation. The first translation that contains them is
        // claimed, and the other row must then be found inside the one translation still left.
        int subsequenceIndex = aminoSequencesWithGaps.get(0).getSequenceLength() < aminoSequencesWithGaps.get(1).getSequenceLength() ? 1 : 0;
        String aminoAcidSubstring = aminoSequencesWithGaps.get(subsequenceIndex).getSequenceString().replace("-", "");

        for (String supersequence : unmatchedTranslationsSequenceToIndices.keySet()) {
            // indexOf gives a 0-based start, and intervalAt turns it into the 1-based inclusive
            // residue interval. Example: KLM found at 2 in AAKLMV gives residues 3 to 5.
            int start = supersequence.indexOf(aminoAcidSubstring);
            if (start != -1) {
                final SequenceMatch longerSequence = takeMatch(unmatchedTranslationsSequenceToIndices, supersequence, intervalAt(start, aminoAcidSubstring));
                String shortSequence = aminoSequencesWithGaps.get(1 - subsequenceIndex).getSequenceString().replace("-", "");
                // takeMatch has removed the claimed key, and the map held exactly two keys, so the
                // first key left is the other translation.
                String remainingSupersequence = unmatchedTranslationsSequenceToIndices.keySet().iterator().next();
                int shortSequenceStart = remainingSupersequence.indexOf(shortSequence);
                if (shortSequenceStart == -1) {
                    throw new DocumentOperationException(message);
                }
                final SequenceMatch shorterSequence = takeMatch(unmatchedTranslationsSequenceToIndices, remainingSupersequence, intervalAt(shortSequenceStart, shortSequence));
                // Matches are returned in the order of the aligned rows, because alignTranslations
                // pairs sequenceMatches.get(i) with row i.
                return subsequenceIndex == 0 ? Arrays.asList(longerSequence, shorterSequence) : Arrays.asList(shorterSequence, longerSequence);
            }
        }

        // No substring found
        throw new DocumentOperationException(message);
    }

    private static SequenceAnnotationInterval intervalAt(int start, String sequence) {
        return new SequenceAnnotationInterval(start + 1, start + sequence.length());
    }

    /**
     * Removes the whole key from the map and uses its first index, so a translation can be claimed
     * only once on this path.
     */
    private static SequenceMatch takeMatch(Map<String, List<Integer>> unmatchedTranslationsSequenceToIndices, String longerSuperSequence, SequenceAnnotationInterval interval) {
        return new SequenceMatch(unmatchedTranslationsSequenceToIndices.remove(longerSuperSequence).get(0), interval);
    }

    /**
     * Accepts either separate sequences or alignments; AlignmentInput gathers the nucleotide rows
     * and their references. When a single alignment is selected, the result takes that alignment's
     * name plus ' by translation'. Otherwise the name 'Translation alignment of N sequences' from
     * alignTranslations stays.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] nucleotideAlignments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        OperationPreconditions.check();
        final AlignmentInput alignmentInput =
                new AlignmentInput(nucleotideAlignments, SequenceDocument.Alphabet.NUCLEOTIDE);
        final TranslationAlignmentOptions options = (TranslationAlignmentOptions) _options;

        SequenceAlignmentDocument alignment = alignTranslations(alignmentInput, progressListener, options);
        if(alignment == null) {
            return null;
        }
        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(alignment);
        if(nucleotideAlignments.length == 1) {
            annotatedDocument.setName(getAlignmentName(nucleotideAlignments[0]));
        }
        return Collections.singletonList(annotatedDocument);
    }

    private static String getAlignmentName(AnnotatedPluginDocument document) {
        final String originalAlignmentName = AlignmentUtilities.getAlignmentName(false, document);
        return originalAlignmentName + " by translation";
    }

    /**
     * Translates each sequence in full, using the chosen genetic code, the frame offset and the
     * first-codon-table setting, and returns null when no translation options are given. The
     * output order follows docList, and the match indices depend on that order.
     */
    public static List<AminoAcidSequenceDocument> translateSequences(List<SequenceDocument> docList, TranslationOptions translationOptions) {
        if (translationOptions == null)
            return null;
        List<AminoAcidSequenceDocument> translations = new ArrayList<AminoAcidSequenceDocument>();
        GeneticCode code = translationOptions.getGeneticCode();
        int startIndex = translationOptions.getFrame().getOffset();
        for (SequenceDocument doc : docList) {
            translations.add(((AminoAcidSequenceDocument)SequenceExtractionUtilities.extractIntervals(doc,
                    new SequenceExtractionUtilities.ExtractionOptions(1, doc.getSequenceLength()).setTranslation(code, startIndex, translationOptions.isTranslateFirstCodonUsingFirstCodonTable(), false))));
        }
        return translations;
    }
}

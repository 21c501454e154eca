/*
 * Aligns nucleotide sequences by translating each one into protein, handing the proteins to
 * another installed alignment operation, and then putting that operation's gaps back into the
 * nucleotides codon by codon. getOptions finds candidate protein aligners by testing their
 * selection signatures against blank amino-acid placeholders, and nests each aligner's options
 * under its unique id. performOperation looks the chosen id up again and passes the matching child
 * options to alignTranslations. alignTranslations matches each aligned protein to its source by
 * its gap-free translated string, expands the gaps with mapGapsToCodons, and pads every row to a
 * common length.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.plugins.alignment.AlignmentSequences;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.AlignmentUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JRootPane;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * DocumentOperation for performing a Translation Alignment.
 *
 */
class TranslationAlignmentOperation extends DocumentOperation {
    Map<String, NucleotideSequenceDocument> nucleotideDocuments = new HashMap<String, NucleotideSequenceDocument>();

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Puts the operation in the Alignment category under the Tools main menu, at a menu
        // position value of 0.48, and marks it pro-only.
        return new GeneiousActionOptions("Translation Align", "Align the protein translation of sequences then back-translate",
                StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.48).setProOnly(true);
    }

    public String getHelp() {
        return "Aligns nucleotide sequences by translating them into amino acid sequences, aligning them and then mapping "
                + "that alignment back onto the original sequences.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts either a nucleotide alignment or two or more separate nucleotide sequences;
        // toAlignmentSequences later tells these two input forms apart.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Only the sequence count is used here, to size the placeholder array that candidate
        // aligners are tested against.
        final AlignmentSequences sequences = toAlignmentSequences(documents);
        final Options options = new Options(TranslationAlignmentPlugin.class);
        GeneticCodeOption.addComboBoxOptionTo(options, "GENETIC_CODE");
        // Frame offsets 0, 1 and 2 are the number of bases skipped before the first codon;
        // performOperation reads the chosen value back through IntegerOptionValue.getInteger.
        IntegerOptionValue[] values = new IntegerOptionValue[]{new IntegerOptionValue(0), new IntegerOptionValue(1), new IntegerOptionValue(2)};
        options.addComboBoxOption("TRANSLATION_FRAME", "Translation frame:", values, values[0]);

        // Create dummy protein sequences, so we can find all matching plugins
        int sequenceCount = sequences.getSequenceCount();
        // Makes one empty amino-acid document per input sequence, so each aligner's signature is
        // tested with the same document count that Translator will later produce.
        AnnotatedPluginDocument[] placeholders = new AnnotatedPluginDocument[sequenceCount];
        for (int i = 0; i < sequenceCount; i++) {
            placeholders[i] = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("",
                    "", "dmmy", new Date()));
        }

        // Collect every alignment operation except the alignment category operation itself
        DocumentOperation alignment = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        List<DocumentOperation> proteinAlignmentPlugins = new ArrayList<DocumentOperation>();
        for (DocumentOperation op : PluginUtilities.getDocumentOperations()) {
            if (alignment != op && op.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment) {
                // Only operations whose signatures accept that many amino-acid documents are
                // offered as protein aligners.
                if (DocumentSelectionSignature.matches(op.getSelectionSignatures(), Arrays.asList(placeholders))) {
                    proteinAlignmentPlugins.add(op);
                }
            }
        }

        // With no candidate aligner the dialog cannot be built, so the operation is refused before
        // any options are shown.
        if (proteinAlignmentPlugins.isEmpty()) {
            throw new DocumentOperationException("Could not find any protein alignment plugins for translation alignment");
        } else {
            if (proteinAlignmentPlugins.size() == 1) { // If there is only 1 we add a divider so it is obvious which Plugin will be used
                options.addDivider(proteinAlignmentPlugins.get(0).getActionOptions().getName() + " Protein Alignment Options");
            }
            
            for (DocumentOperation op : proteinAlignmentPlugins) {
                GeneiousActionOptions ao = op.getActionOptions();
                String name = ao.getName();
                // Each aligner builds its options against the placeholders; a null result is
                // replaced by an empty Options, so every candidate still gets a child page.
                Options childOptions = op.getOptions(placeholders);
                if (childOptions == null) {
                    childOptions = new Options(op.getClass());
                }
                // Child options are keyed by unique id, the same key performOperation uses to
                // fetch them from getChildOptions.
                options.addChildOptions(op.getUniqueId(), name, ao.getDescription(), childOptions);
            }
            
            if (proteinAlignmentPlugins.size() >= 2) {
                // A combo-box page chooser is added only for two or more candidates;
                // performOperation treats its value as the chosen aligner's unique id.
                options.addChildOptionsPageChooser("trans_operation", "Protein alignment options:", new ArrayList<String>(), Options.PageChooserType.COMBO_BOX, false);
                options.getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        // HACK: we need to resize the dialog to fit the new options, so let's force the parents of the Options panel to lay themselves out again.
                        JRootPane rootPane = options.getPanel().getRootPane();
                        // The panel may not be inside a dialog yet, or may sit in some other
                        // container; in either case there is no dialog to repack.
                        if (rootPane == null || !(rootPane.getParent() instanceof JDialog)) {
                            return;
                        }
                        ((JDialog) rootPane.getParent()).pack();
                    }
                });
            }
        }
        return options;
    }

    private static AlignmentSequences toAlignmentSequences(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // A single alignment document is read as the sequences it contains; anything else,
        // including one plain sequence, is treated as a list of separate sequence documents, and
        // both cases use the nucleotide alphabet.
        if(documents.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            return new AlignmentSequences(documents[0], SequenceDocument.Alphabet.NUCLEOTIDE);
        }
        return new AlignmentSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    /**
     * Reinsert the gaps from the aligned protein sequence into the nucleotide sequence,
     * used when we aligned the translations of the sequences and wish to remap
     * that alignment onto the nucleotides they came from.
     *
     * @param protein the aligned version of the protein sequence, with gaps inserted.
     * @param nucleotide the original unaligned nucleotide sequence.
     * @return the nucleotide sequence with gaps inserted which reflect the gaps
     *         in the protein.
     */
    private static String mapGapsToCodons(AminoAcidSequenceDocument protein, NucleotideSequenceDocument nucleotide, Translator.TranslationParams params) {
        String nucSequence = nucleotide.getSequenceString();
        String proteinSequence = protein.getSequenceString();
        if(proteinSequence.equals("")) {    //if the translation was empty, return the raw nucleotide sequence.
            return nucleotide.getSequenceString();
        }
        // The bases before the frame offset are copied unchanged to the front, because translation
        // skipped them.
        int frameOffset = params.getFrameOffset();
        assert frameOffset + 3 <= nucSequence.length();
        StringBuilder sb = new StringBuilder(nucSequence.substring(0, frameOffset));
        int i = frameOffset;
        // Each protein residue takes the next codon and each '-' inserts three gaps. For example,
        // offset 1, nucleotides AATGCCCG and aligned protein M-P give A + ATG + --- + CCC, then
        // the leftover G is appended, giving AATG---CCCG.
        for(int j = 0; j < proteinSequence.length(); j++) {
            if(proteinSequence.charAt(j) == '-') {
                sb.append("---");
            }
            else {
                assert i + 3 <= nucSequence.length() : i + " + 3 > " + nucSequence.length();
                sb.append(nucSequence.substring(i, i + 3));
                i += 3;
            }
        }

        //add nucleotides from remainder of sequence
        sb.append(nucSequence.substring(i));

        return sb.toString();
    }

    /**
     * Maps each distinct sequence string to the ascending positions where it occurs. For example,
     * MK, MP, MK gives MK→[0,2] and MP→[1]; alignTranslations drains each list from the front, so
     * duplicate translations still map to distinct inputs.
     */
    private static Map<String,List<Integer>> groupIndicesBySequence(SequenceDocument[] sequenceDocuments) {
        Map<String,List<Integer>> map = new HashMap<String, List<Integer>>();
        for (int i = 0; i < sequenceDocuments.length; i++) {
            String sequenceString = sequenceDocuments[i].getSequenceString();
            List<Integer> list = map.get(sequenceString);
            if (list == null) {
                list = new LinkedList<Integer>();
                map.put(sequenceString, list);
            }
            list.add(i);
        }
        return map;
    }

    /**
     * Delegate the actual alignment of the translated sequences to another alignment operation.
     *
     * @param sequences The nucleotide sequence alignment sequences to align and return a new alignment for
     * @param progressListener The progress listener passed to the operation
     * @param params The parameters required to perform the translation.
     * @param operation The operation that should be used to align the translations
     * @param options The Options for the operation above
     * @return A SequenceAlignmentDocument which is an alignment of the sequences in document.
     * @throws DocumentOperationException
     */
    private SequenceAlignmentDocument alignTranslations(AlignmentSequences sequences, ProgressListener progressListener, Translator.TranslationParams params, DocumentOperation operation, Options options) throws DocumentOperationException {
        List<SequenceDocument> sequenceDocuments = sequences.getSequenceDocuments();
        // Each document is cast to a nucleotide document and translated in input order, so
        // translation i belongs to sequence i.
        AminoAcidSequenceDocument[] aminoAcidSequenceDocuments = Translator.translate(sequenceDocuments.toArray(new NucleotideSequenceDocument[sequenceDocuments.size()]), params);

        //can't align empty sequences
        for(AminoAcidSequenceDocument document : aminoAcidSequenceDocuments) {
            // An empty translation means no whole codon remained after the frame offset; such rows
            // are refused before the aligner is called.
            if(document.getSequenceLength() == 0) {
                throw new DocumentOperationException("One or more sequences had fewer than 3 bases.  It cannot be translated.");
            }
        }

        // Built before the aligner runs, so aligned proteins are matched to their inputs by
        // content rather than by output position.
        Map<String, List<Integer>> stringsToIndices = groupIndicesBySequence(aminoAcidSequenceDocuments);
        int numberOfProteins = sequences.getSequenceCount();
        // The chosen operation receives the translations wrapped as annotated documents, together
        // with the caller's progress listener and its own child options.
        List<AnnotatedPluginDocument> alignmentResults = operation.performOperation(DocumentUtilities.createAnnotatedPluginDocuments(Arrays.asList(aminoAcidSequenceDocuments)).toArray(new AnnotatedPluginDocument[aminoAcidSequenceDocuments.length]), progressListener, options);
        // A null result from the aligner is passed up as null, and performOperation then returns
        // null as well.
        if (alignmentResults == null) {
            return null;
        }
        if(alignmentResults.isEmpty()) {
            throw new DocumentOperationException(operation.getUniqueId() + " returned no documents");
        }
        // Only the first returned document is used, and it is cast to a sequence alignment.
        SequenceAlignmentDocument skipAligned = (SequenceAlignmentDocument) alignmentResults.get(0).getDocument();
        List<SequenceDocument> alignedProteins = skipAligned.getSequences();
        String[] alignedNucleotideSequences = new String[numberOfProteins];
        NucleotideSequenceDocument[] nucleotideSequenceDocuments = new NucleotideSequenceDocument[numberOfProteins];
        int maxLength = 0;
        SequenceAlignmentDocument.ReferencedSequence[] referencedSequences = new SequenceAlignmentDocument.ReferencedSequence[numberOfProteins];
        int indexCount = 0;

        List<SequenceAlignmentDocument.ReferencedSequence> originalReferencedSequences = sequences.getReferencedDocuments();

            // Result arrays are filled in the aligner's output order, so indexCount, not the
            // original index, places each row.
            for (SequenceDocument alignedProtein : alignedProteins) {
                // Removing '-' recovers the translated string; if that string is not among the
                // translations, the operation fails and shows at most 200 characters of it.
                String stringRep = alignedProtein.getSequenceString().replace("-", "");
                List<Integer> matchingIndices = stringsToIndices.get(stringRep);

                if (matchingIndices == null || matchingIndices.isEmpty()) {

                    final String message;
                    if (stringRep.length() > 200) {
                        message = stringRep.substring(0, 200) + "...";
                    } else {
                        message = stringRep;
                    }
                    throw new DocumentOperationException("Translation alignment contained unexpected sequence: " + message);
                }

                // Taking the first remaining index also removes it, so with two identical
                // translations the first matching aligned row gets the earlier input and the
                // second gets the later one.
                int index = matchingIndices.remove(0);
                // The gap-stripped copy of the input is both stored as the row's sequence and used
                // to cut codons.
                NucleotideSequenceDocument nucleotideSequenceDocument = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps((NucleotideSequenceDocument) sequenceDocuments.get(index));
                nucleotideSequenceDocuments[indexCount] = nucleotideSequenceDocument;
                // The referenced sequence follows the original index, which keeps each row linked
                // to the document it came from.
                referencedSequences[indexCount] = originalReferencedSequences.get(index);
                alignedNucleotideSequences[indexCount] = mapGapsToCodons((AminoAcidSequenceDocument) alignedProtein, nucleotideSequenceDocument, params);
                // Every row holds the same number of aligned columns times three plus the same
                // offset prefix, so rows differ in length only by the bases left after the last
                // codon.
                maxLength = Math.max(maxLength, alignedNucleotideSequences[indexCount].length());
                indexCount++;
            }

        //Pad the bottom of shorter sequences with gaps to line up with
        //the length of the longest sequence.
        for (int i = 0; i < numberOfProteins; i++) {
            // At most two bases can trail the last codon, which the assert enforces. For example,
            // rows of 9 and 11 characters leave the shorter row padded with 2 gaps.
            int diff = maxLength - alignedNucleotideSequences[i].length();
            assert(diff >= 0 && diff <= 2) : "Untranslated suffix encountered, length=" + diff;
            StringBuilder sb = new StringBuilder();
            for(int j = 0; j < diff; j++) {
                sb.append("-");
            }
            alignedNucleotideSequences[i] += sb.toString();
        }

        // The score stays null unless the aligner returned a DefaultAlignmentDocument.
        Double score = null;
        if (skipAligned instanceof com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument) {
            score = ((DefaultAlignmentDocument)skipAligned).getScore();
        }

        String alignmentName = "Translation alignment of " + numberOfProteins + " sequences";
        // Use options (i.e. from the protein alignment) to decorate the options type field of the alignment.
        String alignmentOptions = (String)skipAligned.getFieldValue("alignment_options");

        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequenceList = Arrays.asList(referencedSequences);
        AlignmentUtilities.removeNonMatchingReferencedSequences(referencedSequenceList, nucleotideSequenceDocuments);
        // The new alignment keeps the protein aligner's options text and score;
        // ProgressListener.EMPTY means building it reports to no listener.
        return new DefaultAlignmentDocument(nucleotideSequenceDocuments, referencedSequenceList, alignedNucleotideSequences, alignmentOptions, score, alignmentName, ProgressListener.EMPTY);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        final AlignmentSequences sequences = toAlignmentSequences(documents);
        // Option values are read with the same keys that getOptions registered.
        GeneticCode geneticCode = ((GeneticCodeOption)options.getValue("GENETIC_CODE")).getGeneticCode();
        int translationFrame = ((IntegerOptionValue)options.getValue("TRANSLATION_FRAME")).getInteger();
        Translator.TranslationParams params = new Translator.TranslationParams(geneticCode, translationFrame);
        // The page chooser's value names the chosen aligner by its unique id.
        String uniqueId = options.getChildOptionsPageChooser().getValue().toString();
        assert uniqueId != null;
        DocumentOperation operationToUse = null;
        // The scan does not stop at the first hit, so a later operation with the same id would
        // replace an earlier one.
        for (DocumentOperation op : PluginUtilities.getDocumentOperations()) {
            if (uniqueId.equals(op.getUniqueId())) {
                operationToUse = op;
            }
        }
        assert operationToUse != null;
        // The child options stored under that id in getOptions configure the protein aligner.
        SequenceAlignmentDocument alignedSequences = alignTranslations(sequences, progressListener, params, operationToUse, options.getChildOptions().get(uniqueId));
        if(alignedSequences == null) {
            return null;
        }
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(alignedSequences);
        // Only input given as one alignment document gets a derived name; for separate sequences
        // no name is set here.
        if (documents.length == 1) {
            doc.setName(getResultName(documents[0]));
        }
        return Collections.singletonList(doc);
    }

    /**
     * Appends " by translation" to the input alignment's name, so Primers becomes Primers by
     * translation, then asks DocumentUtilities for a unique variant of that name.
     */
    private static String getResultName(AnnotatedPluginDocument alignmentDoc) {
        String docName = SequenceAlignmentUtilities.getAlignmentName(alignmentDoc);
        String newName = docName + " by translation";
        return DocumentUtilities.getUniqueNameForDocument(newName);
    }

    /**
     * Combo-box value wrapping a frame offset; both strings passed to OptionValue are its decimal
     * form, so 1 gives "1" and "1".
     */
    private class IntegerOptionValue extends Options.OptionValue {
        private Integer integer;

        private IntegerOptionValue(Integer integer) {
            super(integer.toString(), integer.toString());
            this.integer = integer;
        }

        private Integer getInteger() {
            return integer;
        }
    }
}

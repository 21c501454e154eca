/*
 * Aligns nucleotide sequences by translating them to protein, running another installed alignment
 * operation on the translations, and mapping that alignment's gaps back onto the nucleotides codon
 * by codon. getOptions builds the dialog: a genetic code and frame choice, plus one child options
 * page for each alignment operation that accepts a set of placeholder protein documents.
 * performOperation reads those choices and collects the nucleotide sequences, gap-free when taken
 * from an alignment, along with their source documents. alignTranslations then translates and
 * aligns them, matches each aligned protein row to its source by its ungapped string, and calls
 * backTranslate. Each child page is keyed by its operation's class name, and performOperation
 * depends on that key to find the operation again.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JRootPane;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 *
 * The protein alignment options are obtained before dialog is shown by passing in a protein document selection
 * to the getOptions method.
 */
class TranslationAlignmentOperation extends com.nordedex.geneious.publicapi.plugin.DocumentOperation {

    private static final Logger LOGGER = Logger.getLogger(TranslationAlignmentOperation.class.getName());
    Map<String, NucleotideSequenceDocument> nucleotideDocumentsByName = new HashMap<String, NucleotideSequenceDocument>();

    /**
     * Places the operation in the Alignment category under the Tools menu; the remaining arguments
     * are passed through as given.
     */
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions(
                "Translation Align", "Align the protein translation of sequences then back-translate",
                StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment,
                GeneiousActionOptions.MainMenu.Tools, false, false, null, true, 0.48);
    }

    public String getHelp() {
        return "Aligns nucleotide sequences by translating them into amino acid sequences, aligning them and then mapping that alignment back onto the original sequences.";
    }

    /**
     * Accepts two or more nucleotide sequence documents, exactly one alignment, or exactly one
     * sequence list. getOptions and performOperation tell these shapes apart by documents.length
     * == 1 and then by document class.
     */
    public com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature[] getSelectionSignatures() {
        return new com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature[] {
                new com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature(
                        NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE),
                new com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature(
                        SequenceAlignmentDocument.class, 1, 1),
                new com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature(
                        SequenceListDocument.class, 1, 1)
        };
    }

    /**
     * Rejects a list with fewer than two nucleotide sequences. For a protein alignment it returns
     * an options object holding only a notice. Otherwise it builds the full translation options
     * with one page per usable protein aligner.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The list case must be tested first: isProteinAlignment casts a single document to
        // SequenceAlignmentDocument and would fail on a sequence list.
        if(SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            if(((SequenceListDocument)documents[0].getDocument()).getNucleotideSequences().size() < 2) {
                throw new DocumentOperationException("You need to select a SequenceListDocument that contains two or more nucleotide sequences");
            }
        } else if(isProteinAlignment(documents)) {
            Options options = new Options(TranslationAlignmentOperation.class);
            options.addLabel("Translation alignment is not supported for protein sequences");
            return options;
        }
        final Options translationOptions = new Options(TranslationAlignmentPlugin.class);

        // The keys "GENETIC_CODE" and "TRANSLATION_FRAME" are read back by performOperation and
        // must stay identical in both places.
        GeneticCodeOption.addComboBoxOptionTo(translationOptions, "GENETIC_CODE");


        // Frame offsets 0, 1 and 2 give the number of leading bases skipped before the first
        // codon; offset 0 is the default.
        IntegerOptionValue[] values = new IntegerOptionValue[] {
                new IntegerOptionValue(0), new IntegerOptionValue(1), new IntegerOptionValue(2)};
        translationOptions.addComboBoxOption("TRANSLATION_FRAME", "Translation frame:", values, values[0]);


        // size is the number of sequences that will actually be aligned, so the placeholder
        // selection has the same count as the real input.
        int size;
        if(documents.length == 1) {
            if(SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                size = ((SequenceListDocument)documents[0].getDocument()).getNucleotideSequences().size();
            } else {
                size = ((SequenceAlignmentDocument)documents[0].getDocument()).getSequences().size();
            }
        } else {
            size = documents.length;
        }

        // Empty amino acid placeholders let each aligner's selection signature and getOptions be
        // checked against protein input of the right count before any translation exists. For
        // example, three selected nucleotide documents give three placeholders.
        AnnotatedPluginDocument[] dummyDocuments = new AnnotatedPluginDocument[size];
        for(int i = 0; i < size; i++) {
            dummyDocuments[i] = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("", "", "dmmy", new Date()));
        }

        DocumentOperation categoryOperation = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        List<DocumentOperation> relevantAlignmentOperations = new ArrayList<DocumentOperation>();
        // Keeps every Alignment-category operation, other than the category operation itself,
        // whose signatures accept the placeholder list.
        for(DocumentOperation alignmentOperation : PluginUtilities.getDocumentOperations()) {
            if(categoryOperation != alignmentOperation &&  //no need to add "Protein Alignment" option
                    alignmentOperation.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment
                    && DocumentSelectionSignature.matches(alignmentOperation.getSelectionSignatures(), Arrays.<AnnotatedPluginDocument>asList(dummyDocuments))) {
                relevantAlignmentOperations.add(alignmentOperation);
            }
        }

        // With no usable aligner the operation cannot proceed. With exactly one, no page chooser
        // is added below, so a divider titled with that aligner's name labels its options instead.
        if(relevantAlignmentOperations.size() == 0) {
            throw new DocumentOperationException("Could not find any protein alignment plugins for translation alignment");
        } else if(relevantAlignmentOperations.size() == 1) {
            translationOptions.addDivider(relevantAlignmentOperations.get(0).getActionOptions().getName() + " Protein Alignment Options");
        }
        // Each aligner's options page is registered under its class name. A null options result is
        // replaced by an empty Options so that every aligner still has a page for performOperation
        // to look up.
        for(DocumentOperation operation : relevantAlignmentOperations) {
            GeneiousActionOptions actionOptions = operation.getActionOptions();
            String name = actionOptions.getName();
            Options aOption = operation.getOptions(dummyDocuments);
            if(aOption == null) {
                aOption = new Options(operation.getClass());
            }
            translationOptions.addChildOptions(operation.getClass().getName(), name, actionOptions.getDescription(), aOption);
        }
        // With two or more aligners, a combo box chooses the page. The listener repacks the
        // enclosing dialog whenever the choice changes, so the dialog resizes to fit the newly
        // shown page.
        if(relevantAlignmentOperations.size() >= 2) {
            translationOptions.addChildOptionsPageChooser("trans_operation", "Protein alignment options:", new ArrayList<>(), Options.PageChooserType.COMBO_BOX, false);
            translationOptions.getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    JRootPane rootPane = translationOptions.getPanel().getRootPane();
                    // getRootPane returns null while the panel is not yet inside a window, so the
                    // repack is skipped in that case.
                    if(rootPane != null) {
                        if(rootPane.getParent() instanceof JDialog) {
                            ((JDialog)rootPane.getParent()).pack();
                        }
                    }
                }
            });
        }

        return translationOptions;
    }

    /**
     * Option value for the frame combo box; the integer's text serves as both name and label, and
     * getInteger hands the offset back to performOperation.
     */
    private class IntegerOptionValue extends Options.OptionValue {
         private Integer integer;

        private IntegerOptionValue(Integer integer) {
            super(integer.toString(), integer.toString());
            this.integer = integer;
        }

        private Integer getInteger() {
            return this.integer;
        }

    }

    /**
     * Builds the gapped nucleotide row: the bases before the frame offset are copied first, then
     * each residue of the aligned translation consumes the next codon and each gap becomes "---",
     * and any bases left after the last codon are appended. Example: "AATGGCCTA" at offset 1 with
     * aligned "M-A" gives "A" + "ATG" + "---" + "GCC" + "TA" = "AATG---GCCTA".
     */
    private String backTranslate(AminoAcidSequenceDocument alignedTranslated, NucleotideSequenceDocument nucleotide, Translator.TranslationParams settings) {
        String nucleotideString = nucleotide.getSequenceString();
        String translatedString = alignedTranslated.getSequenceString();
        if(translatedString.equals("")) {
            // Nothing to map back; return the nucleotide sequence unchanged.
            return nucleotide.getSequenceString();
        }
        int offset = settings.getFrameOffset();

        // Requires at least one full codon after the offset; like the assert below, it is checked
        // only when assertions are enabled.
        assert (offset + 3 <= nucleotideString.length());

        //construct the output codon by codon, inserting a gap codon for each gap in the aligned translation
        StringBuilder sb = new StringBuilder(nucleotideString.substring(0, offset));
        int pos = offset;
        for(int i = 0; i < translatedString.length(); i++ ) {
            if(translatedString.charAt(i) == '-') {
                sb.append("---");
            } else {
                // Relies on the translation having used exactly these codons in order, one per
                // residue.
                assert(pos + 3 <= nucleotideString.length()) : pos + " + 3 > " + nucleotideString.length();
                sb.append(nucleotideString.substring(pos, pos + 3));
                pos += 3;
            }
        }
        // Append any untranslated remainder.
        sb.append(nucleotideString.substring(pos));

        return sb.toString();
    }

    /**
     * Maps each distinct sequence string to the positions where it occurs, in input order.
     * Identical strings share one list, so duplicates can be handed out one at a time; for example
     * ["MA","MK","MA"] gives {"MA":[0,2], "MK":[1]}.
     */
    private Map<String, List<Integer>> indexSequencesByString(SequenceDocument[] sequences) {
        Map<String,List<Integer>> map = new HashMap<String,List<Integer>>();
        for(int j = 0; j < sequences.length; j++) {
            String ss = sequences[j].getSequenceString();
            List<Integer> indexes = map.get(ss);
            if(indexes == null) {
                indexes = new LinkedList<Integer>();
                map.put(ss, indexes);
            }
            indexes.add(j);
        }
        return map;
    }

    /**
     * Translates the nucleotides and runs the chosen aligner on the translations. Each aligned
     * protein row is then paired with its source nucleotide and declaring document and
     * back-translated, with the rows padded to equal length. Returns a new nucleotide alignment,
     * or null when the aligner returns nothing.
     */
    private SequenceAlignmentDocument alignTranslations(NucleotideSequenceDocument[] nucleotides, AnnotatedPluginDocument[] declaringDocuments, ProgressListener progress, Translator.TranslationParams settings, DocumentOperation alignment, Options aOptions) throws DocumentOperationException {
        //convert input to translated, but unaligned type
        //since we know that all inputs are nucleotides, output will be aminoacid

        AminoAcidSequenceDocument[] translated = Translator.translate(nucleotides, settings);
        // An empty translation could not be matched back or back-translated, so the whole
        // operation stops before aligning.
        for (AminoAcidSequenceDocument aminoAcidSequenceDocument : translated) {
			if (aminoAcidSequenceDocument.getSequenceLength() == 0) {
				throw new DocumentOperationException("One or more sequences had fewer than 3 bases.  It cannot be translated.");
			}
		}
        // The index is built from the unaligned translations. Rows are matched by content rather
        // than position, so the result does not depend on the order in which the aligner returns
        // them.
        Map<String, List<Integer>> map = indexSequencesByString(translated);
        int numberOfNucs = nucleotides.length;
        
    	//Wrap the translated sequences and try the alignment
    	List<AnnotatedPluginDocument> alignmentResults = alignment.performOperation(DocumentUtilities.createAnnotatedPluginDocuments(Arrays.asList(translated)).toArray(new AnnotatedPluginDocument[0]), progress, aOptions);

    	// Returning null tells performOperation that the alignment was cancelled.
    	if(alignmentResults == null || alignmentResults.isEmpty())
        {
            if(alignmentResults != null) { //it should be null if the operation was cancelled
                LOGGER.warning("Alignment operation returned empty list - should be null if operation canceled. Tolerating for grace period starting 2007-03-21.");
            }
            return null;
        }

        //extract the result from the returned list, should only be 1 doc
        SequenceAlignmentDocument result = (SequenceAlignmentDocument)alignmentResults.get(0).getDocument();
        List<? extends SequenceDocument> translatedAlignedSequences = result.getSequences();

        //loop through the translated, aligned sequences looking for the original, nontranslated sequence
        //replace the translated sequence in the result with the nontranslated (nucleotide) one
        //set declaringDocument to a corresponding declaringDocument

        String[] alignedAndBackTranslated = new String[numberOfNucs];
        NucleotideSequenceDocument[] alignedNucleotideDocuments = new NucleotideSequenceDocument[numberOfNucs];
        AnnotatedPluginDocument[] alignedDeclaringDocuments = new AnnotatedPluginDocument[numberOfNucs];

        int maxAlignedBackTranslatedLength = 0;
        int numberAligned = 0;
        for (SequenceDocument dna : translatedAlignedSequences) {
            AminoAcidSequenceDocument alignedTranslatedSequence = (AminoAcidSequenceDocument) dna;
            // Removing gaps recovers the unaligned translation, which is the key in map.
            String translatedSequenceString = alignedTranslatedSequence.getSequenceString().replace("-", "");

            List<Integer> indexes = map.get(translatedSequenceString);
            // The sequence shown in the error is cut to its first 200 characters, followed by
            // "...".
            if(indexes == null || indexes.isEmpty()) {
				if(translatedSequenceString.length() > 200){
					translatedSequenceString = translatedSequenceString.substring(0, 200) + "...";
				}
                throw new DocumentOperationException("Translation alignment contained unexpected sequence: " + translatedSequenceString);
            }
            // Removing the index consumes it, so two identical translations map to two different
            // source sequences.
            int index = indexes.remove(0);
            NucleotideSequenceDocument nucSeqDoc = nucleotides[index];
            // The output arrays are filled in aligned-row order, not input order, and the
            // nucleotide, declaring document and row at each position always stay together.
            alignedNucleotideDocuments[numberAligned] = nucSeqDoc;
            alignedDeclaringDocuments[numberAligned] = declaringDocuments[index];
            String alignedAndBackTranslatedSequence = backTranslate(alignedTranslatedSequence,nucSeqDoc, settings);

            alignedAndBackTranslated[numberAligned] = alignedAndBackTranslatedSequence;
            maxAlignedBackTranslatedLength = Math.max(maxAlignedBackTranslatedLength, alignedAndBackTranslatedSequence.length());
            numberAligned++;
        }

        // The aligned translations have equal length and every row shares the same offset prefix,
        // so back-translated rows differ only in their trailing untranslated bases, at most 2.
        // Shorter rows are padded with gaps; for example, rows of length 12 and 10 give the second
        // row "--".
        for(int i = 0; i < numberOfNucs; i++) {
            int untranslatedSuffixLength = maxAlignedBackTranslatedLength - alignedAndBackTranslated[i].length();
            assert (untranslatedSuffixLength >= 0 && untranslatedSuffixLength <= 2) : "Untranslated suffix encountered, length=" + untranslatedSuffixLength;
            StringBuilder nucleotideSuffix = new StringBuilder();
            for(int k = 0 ; k < untranslatedSuffixLength; k++) {
            	nucleotideSuffix.append("-");
            }
            alignedAndBackTranslated[i] = alignedAndBackTranslated[i] + nucleotideSuffix.toString();
        }

            // The score is carried over only from a DefaultAlignmentDocument, and the aligner's
            // "alignment_options" field is copied. The protein alignment is then replaced by one
            // built from the nucleotide rows.
            Double score = null;
            if(result instanceof DefaultAlignmentDocument) {
                score = ((DefaultAlignmentDocument)result).getScore();
            }
            String name = "Translation alignment of " + numberOfNucs + " sequences";
            String parameters = (String) result.getFieldValue("alignment_options");
            result = new DefaultAlignmentDocument(alignedNucleotideDocuments, alignedDeclaringDocuments, alignedAndBackTranslated, parameters, score, name);

        return result;
    }


    /**
     * Translates the selected nucleotide sequences, aligns the translations with the chosen protein alignment
     * operation and maps that alignment back onto the nucleotide sequences.
     *
     * @param documents the documents to operate on.
     * @param loopStatus allows the operation to be cancelled.
     * @return the resulting alignment, or null if the alignment was cancelled.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the alignment fails.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener loopStatus, Options options) throws DocumentOperationException {

        // Repeats the getOptions checks, because the list case must be excluded before
        // isProteinAlignment casts. Here a protein alignment gets a message dialog and an empty
        // list rather than null.
        if(SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            if(((SequenceListDocument)documents[0].getDocument()).getNucleotideSequences().size() < 2) {
                throw new DocumentOperationException("You need to select a SequenceListDocument that contains two or more nucleotide sequences");
            }
        } else if(isProteinAlignment(documents)) {
                Dialogs.showMessageDialog("The sequences involved in a translation alignment must be nucleotide " +
                        "sequences.  The sequences in this alignment are protein sequences.", "Cannot Perform Operation",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            return Collections.emptyList();
        }

        NucleotideSequenceDocument[] nucleotideSequences = getNucleotideSequences(documents);

        // Declaring documents must line up index for index with nucleotideSequences, since
        // alignTranslations pairs them by position. A list gives an array of nulls, an alignment
        // gives its referenced documents, and a multi-document selection gives the selected
        // documents themselves.
        AnnotatedPluginDocument[] declaringDocuments;
        if(documents.length == 1) {
            if(SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                declaringDocuments = new AnnotatedPluginDocument[nucleotideSequences.length]; //null for each one
            } else {
                declaringDocuments = ((SequenceAlignmentDocument)documents[0].getDocument()).getReferencedDocuments().toArray(new AnnotatedPluginDocument[0]);
            }
        } else {
            declaringDocuments = documents;
        }
        //now have: NucleotideSequenceDocument[], AnnotatedPluginDocument[]

        GeneticCode geneticCode = ((GeneticCodeOption)options.getValue("GENETIC_CODE")).getGeneticCode();

        // The frame choice comes back as the IntegerOptionValue built in getOptions.
        int offset = ((IntegerOptionValue)options.getValue("TRANSLATION_FRAME")).getInteger();

        Translator.TranslationParams settings = new Translator.TranslationParams(geneticCode, offset);
        DocumentOperation alignment = null;
        // The chosen page name is the alignment operation's class name, because it is the key
        // given to addChildOptions. It is used both to find the operation and to fetch its
        // options.
        // With a single aligner there is no page chooser: its options are the only child page.
        String pageName = options.getChildOptionsPageChooser() != null ? options.getChildOptionsPageChooser().getValue().toString() : options.getChildOptions().keySet().iterator().next();
        assert (pageName != null);
        // Scans all installed operations for the one whose class name equals the page key; if
        // several match, the last one wins.
        for(DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            if(pageName.equals(operation.getClass().getName())) {
                alignment = operation;
            }
        }
        // The same class-name key selects the aligner's options page.
        Options aOptions = options.getChildOptions().get(pageName);

        assert(alignment != null);
        SequenceAlignmentDocument resultAlignmentDoc = alignTranslations(nucleotideSequences, declaringDocuments, loopStatus, settings, alignment, aOptions);
        if(resultAlignmentDoc == null) {
            return null; //occurs when the user cancels the operation
        }
        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(resultAlignmentDoc);
        
        // Only a single source document gives a derived name; with several selected documents no
        // name is set here.
        if(documents.length == 1) {
            annotatedDoc.setName(getResultName(documents[0]));
        }
        return Collections.singletonList(annotatedDoc);
    }


    /**
     * Appends " by translation" to the source alignment's name and makes the result unique among
     * document names.
     */
    private String getResultName(AnnotatedPluginDocument document) {
        String sourceName = SequenceAlignmentUtilities.getAlignmentName(document);

        return DocumentUtilities.getUniqueNameForDocument(sourceName + " by translation");
    }

    /**
     * Get the nucleotide sequence documents that will be translated and aligned.
     *
     * If a list of nucleotide documents is passed in then they will be used directly.  If a
     * SequenceAlignmentDocument is passed in then the nucleotide sequences will be
     * taken from it and unaligned by removing gaps.
     *
     * @param documents The selected documents
     * @return The nucleotide sequences
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *   If a selected document cannot be loaded.
     *
    */
    private NucleotideSequenceDocument[] getNucleotideSequences(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
        if(documents.length == 1) {
            // we are either operating on a list or alignment document
            if(SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                nucleotideSequences.addAll(((SequenceListDocument)documents[0].getDocument()).getNucleotideSequences());
            } else {
                for (SequenceDocument sequence : ((SequenceAlignmentDocument)documents[0].getDocument()).getSequences()) {
                    // The cast holds because protein alignments are turned away in
                    // performOperation before this point.
                    NucleotideSequenceDocument uaSequence = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(sequence);
                    nucleotideSequences.add(uaSequence);
                }
            }
        } else {
            for(AnnotatedPluginDocument document : documents) {
                nucleotideSequences.add((NucleotideSequenceDocument)document.getDocument());
            }
        }


        return nucleotideSequences.toArray(new NucleotideSequenceDocument[0]);
    }

    /**
     * Applies only to single-document selections and judges the whole alignment by its first
     * sequence. It casts to SequenceAlignmentDocument, so callers must rule out a sequence list
     * first, as both callers do.
     */
    private boolean isProteinAlignment(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        if(documents.length == 1) {
            return (((SequenceAlignmentDocument)documents[0].getDocument()).getSequence(0)) instanceof AminoAcidSequenceDocument;
        }
        return false;

    }

}

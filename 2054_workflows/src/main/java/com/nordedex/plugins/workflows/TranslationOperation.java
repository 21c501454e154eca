/*
 * Translates each selected nucleotide document to protein, choosing one genetic code per document.
 * When the options are opened on a single document, the code is preset from that document's
 * genetic-code field, and the always-use flag is forced on and hidden, so the preset or the user's
 * change wins. With several documents, the chosen code is only a fallback unless the flag is
 * ticked. performOperation looks for a code in the document field, then in an annotation spanning
 * the whole sequence, then in the options. It translates each sequence and returns either the lone
 * translation or a list named after the input.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class TranslationOperation extends DocumentOperation {
    /**
     * Used as both tooltip and help text.
     */
    final String description = "Translates all sequences";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Translate", description, IconUtilities.getIcons("translate16.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent)
                .setAvailableToWorkflows(true);
    }

    @Override
    public String getHelp() {
        return description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)};
    }

    @Override
    public String getUniqueId() {
        return "TranslationOperation";
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no document, the options show the fallback label and a visible always-use checkbox.
        return new TranslationOptions(null);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Only a one-document selection gets options tied to that document; with two or more, the
        // result matches getGeneralOptions.
        return new TranslationOptions(documents.length == 1 ? documents[0] : null);
    }

    private static class TranslationOptions extends Options {
        private final ComboBoxOption<GeneticCodeOption> geneticCode;
        private final BooleanOption alwaysUseCode;

        private TranslationOptions(AnnotatedPluginDocument firstDocument) {
            beginAlignHorizontally(null, false);
            // The label gains the "don't specify one" suffix only when no single document is
            // given, which is also the only case where the checkbox below stays visible.
            geneticCode = GeneticCodeOption.a(this, "geneticCode", "Genetic Code" + (firstDocument == null ? " (for documents that don't specify one)" : ""));
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            alwaysUseCode = this.addBooleanOption("alwaysUseIt", "Always use this genetic code even on documents that already specify one", false);
            endAlignHorizontally();
            // For one document, the combo is preset to that document's own code when it has one,
            // and alwaysUseCode is set true and hidden, so performOperation takes the combo's
            // value even if the user changed it.
            if(firstDocument != null) {
                GeneticCode code = getGeneticCode(firstDocument);
                if(code != null) {
                    geneticCode.setValueFromString(code.getDescription());
                }
                alwaysUseCode.setValue(true);
                alwaysUseCode.setVisible(false);
            }
        }
    }

    private static GeneticCode getGeneticCode(AnnotatedPluginDocument document) {
        Object codeObj = document.getFieldValue(DocumentField.GENETIC_CODE_FIELD);
        // Returns null when the document has no genetic-code field value; otherwise the value's
        // string form is converted with GeneticCode.valueOf.
        return codeObj != null ? GeneticCode.valueOf(codeObj.toString()) : null;
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        TranslationOptions translationOptions = (TranslationOptions)options;

        // Three subtasks per document: resolving the code and fetching sequences, translating, and
        // adding the result.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, documents.length * 3);

        for (AnnotatedPluginDocument document : documents) {
            composite.beginSubtask();
            if (composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            GeneticCode geneticCodeToUse = getGeneticCode(document);
            // The annotation lookup runs only when the document has no code field, the force flag
            // is off, and the document is a single sequence.
            if (geneticCodeToUse == null && !translationOptions.alwaysUseCode.getValue() && SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                SequenceDocument sequence = (SequenceDocument)document.getDocument();
                for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                    // An annotation qualifies only if it has exactly one interval covering
                    // residues 1 through the sequence length, e.g. 1..900 on a 900-residue
                    // sequence. The first qualifying annotation that yields a non-null code ends
                    // the search; one yielding null lets the scan continue.
                    if(annotation.getIntervals().size() == 1
                            && annotation.getInterval().getMinimumIndex() == 1
                            && annotation.getInterval().getMaximumIndex() == sequence.getSequenceLength())
                    {
                        geneticCodeToUse = SequenceExtractionUtilities.getGeneticCode(annotation);
                        if(geneticCodeToUse != null) {
                            break;
                        }
                    }
                }
            }

            // The options value is the last resort, and it also replaces any code found above when
            // the force flag is set.
            if(geneticCodeToUse == null || translationOptions.alwaysUseCode.getValue()) {
                geneticCodeToUse = translationOptions.geneticCode.getValue().a();
            }

            GeneralUtilities.println("using " + geneticCodeToUse);

            final List<SequenceDocument> sequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{document}, SequenceDocument.Alphabet.NUCLEOTIDE, composite);

            composite.beginSubtask();
            if (composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            List<SequenceDocument> translatedSequences = new ArrayList<SequenceDocument>();

            for (int i = 0; i < sequences.size(); i++) {
                SequenceDocument sequence = sequences.get(i);
                // Reports per-sequence progress within the translation subtask; a true return is
                // treated as a cancel.
                if (composite.setProgress(i, sequences.size())) {
                    throw new DocumentOperationException.Canceled();
                }

                // Extracts each sequence's full length with translation under the chosen code,
                // giving one translated sequence per input sequence.
                SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(0, sequence.getSequenceLength());
                extractionOptions.setTranslation(geneticCodeToUse, 0, true, true);
                final SequenceDocument transformedSequence = SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions);
                translatedSequences.add(transformedSequence);
            }
            PluginDocument doc;
            // A single translation is returned as it is; zero or several go into a list document
            // named "Translated " plus the input's name.
            if(translatedSequences.size() == 1) {
                doc = translatedSequences.get(0);
            }
            else {
                DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forBothSequenceTypes(translatedSequences, ProgressListener.EMPTY);
                sequenceListDocument.setName("Translated " + document.getName());
                doc = sequenceListDocument;
            }
            composite.beginSubtask();
            if (composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            callback.addDocument(doc, false, composite);
        }
    }
}

/*
 * Translates each selected nucleotide document into protein and passes the result back through the
 * operation callback. The action is kept off the main menu but offered to workflows, and accepts
 * one or more nucleotide documents. TranslationOptions is built either generically or around a
 * single document, and performOperation reads the frame, direction, genetic code and codon flags
 * from it. For each document it picks a genetic code, gets the nucleotide sequences, translates
 * each over its full length, and adds either the single translation or a list grouping them.
 * Progress is split into three subtasks per document, each checked for cancellation.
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.TranslationFrameOption;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class TranslationOperation extends DocumentOperation {

    /**
     * Shared by the action's description and getHelp, so both show the same text.
     */
    final String description = "Translates all sequences";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Translate", description,
                IconUtilities.getIcons(new String[]{"translate16.png", "translate24.png", "translate32.png", "translate48.png", "translate64.png"})
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return description;
    }

    /**
     * A single signature accepting from one up to Integer.MAX_VALUE nucleotide sequence documents.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    public String getUniqueId() {
        return "TranslationOperation";
    }

    /**
     * No document is available here, so the code label gains the note about documents that don't
     * specify one, and alwaysUseCode stays visible and false.
     */
    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new TranslationOptions(null);
    }

    /**
     * Only a selection of exactly one document seeds the options; with two or more the result
     * matches getGeneralOptions.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new TranslationOptions(documents.length == 1 ? documents[0] : null);
    }

    /**
     * Each option sits in its own horizontally aligned row; performOperation casts the options it
     * receives to this class and reads these fields directly.
     */
    static class TranslationOptions extends Options {
        final ComboBoxOption<GeneticCodeOption> codeOption;
        final BooleanOption alwaysUseCode;
        final BooleanOption firstCodonAsMethionine;
        final BooleanOption removeFinalStop;
        final ComboBoxOption<TranslationFrameOption> frameOption;

        private TranslationOptions(AnnotatedPluginDocument document) {
            beginAlignHorizontally(null, false);
            codeOption = GeneticCodeOption.addToOptions(this, "geneticCode", "Genetic Code" + (document == null ? " (for documents that don't specify one)" : ""));
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            alwaysUseCode = addBooleanOption("alwaysUseIt", "Always use this genetic code even on documents that already specify one", false);
            endAlignHorizontally();

            // With one document the combo is preset to that document's own code, and alwaysUseCode
            // is forced true and hidden, so whatever the combo shows is always the code applied.
            if (document != null) { // Only set when a single document is selected
                GeneticCode existingCode = getGeneticCode(document);
                if (existingCode != null) {
                    codeOption.setValueFromString(existingCode.getDescription());
                }
                alwaysUseCode.setValue(true);
                alwaysUseCode.setVisible(false);
            }


            beginAlignHorizontally(null, false);
            frameOption = TranslationFrameOption.addToOptions(this, "frame");

            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            firstCodonAsMethionine = addBooleanOption("translateFirstCodonUsingFirstCodonTable", "Translate first codon using first codon translation table", true);
            firstCodonAsMethionine.setDescription("Sometimes the first codon may be translated as Methionine even when it would normally translate as something else if that same codon appeared elsewhere.");
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            removeFinalStop = addBooleanOption("removeFinalStopCodon", "Remove final stop codon", true);
            removeFinalStop.setDescription("If the final codon is a stop codon, exclude it from the translation");
            endAlignHorizontally();
        }
    }

    /**
     * Returns null when the document has no genetic code field, letting callers fall back to
     * annotations or the chosen option.
     */
    private static GeneticCode getGeneticCode(AnnotatedPluginDocument document) {
        Object attributeValue = document.getFieldValue(DocumentField.GENETIC_CODE_FIELD);
        return attributeValue != null ? GeneticCode.valueOf(attributeValue.toString()) : null;
    }

    public void performOperation(final AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, final SequenceSelection sequenceSelection, final OperationCallback callback) throws DocumentOperationException {
        TranslationOptions translationOptions = (TranslationOptions) options;
        // Frame and direction are read once and applied to every sequence of every document.
        final int frame = translationOptions.frameOption.getValue().getFrame();
        final boolean reverse = translationOptions.frameOption.getValue().isReverse();

        // Three units per document: choosing the code and getting sequences, translating, and
        // adding the result; for example 4 documents give 12 subtasks.
        CompositeProgressListener listener = new CompositeProgressListener(progressListener, annotatedDocuments.length * 3);
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {

            listener.beginSubtask();
            if (listener.isCanceled()) throw new DocumentOperationException.Canceled();

                GeneticCode geneticCode = getGeneticCode(annotatedDocument);
                // Annotations are consulted only when the document itself names no code and the
                // user has not forced one.
                if (geneticCode == null && !translationOptions.alwaysUseCode.getValue()) {
                    if (SequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                        SequenceDocument sequence = (SequenceDocument)annotatedDocument.getDocument();
                        for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                            // Skips any annotation that is not a single interval spanning the
                            // whole sequence; for a 900-base sequence only an interval from 1 to
                            // 900 is used.
                            if(annotation.getIntervals().size() != 1 || annotation.getInterval().getMinimumIndex() != 1 || annotation.getInterval().getMaximumIndex() != sequence.getSequenceLength()) {
                                continue;
                            }
                            geneticCode = SequenceExtractionUtilities.getGeneticCode(annotation);
                            // The first whole-sequence annotation that yields a code wins; later
                            // ones are not examined.
                            if(geneticCode != null) {
                                break;
                            }
                        }
                    }
                }
                // Falls back to the combo's code when nothing was found, and also overrides any
                // found code when alwaysUseCode is set.
                if (geneticCode == null || translationOptions.alwaysUseCode.getValue()) {
                    geneticCode = translationOptions.codeOption.getValue().getGeneticCode();
                }
                // One document can yield several nucleotide sequences, each translated separately
                // below.
                List<SequenceDocument> nts = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{annotatedDocument}, SequenceDocument.Alphabet.NUCLEOTIDE, listener);

                listener.beginSubtask();
            if(listener.isCanceled()) throw new DocumentOperationException.Canceled();
                List<SequenceDocument> translations = new ArrayList<SequenceDocument>();
                for (int j = 0; j < nts.size(); j++) {
                    SequenceDocument nt = nts.get(j);
                    // setProgress returning true means the user canceled, so the loop stops with a
                    // Canceled exception.
                    if(listener.setProgress(j, nts.size())) throw new DocumentOperationException.Canceled();
                    // For reverse frames the interval is given end-first, otherwise start-first; a
                    // 300-base sequence gives (300, 1) or (1, 300).
                    SequenceExtractionUtilities.ExtractionOptions translationExtractionOptions = reverse?
                            new SequenceExtractionUtilities.ExtractionOptions(nt.getSequenceLength(), 1) :
                            new SequenceExtractionUtilities.ExtractionOptions(1, nt.getSequenceLength());
                    translationExtractionOptions.setTranslation(geneticCode, frame, translationOptions.firstCodonAsMethionine.getValue(), translationOptions.removeFinalStop.getValue());
                    // Each translation is named after its source sequence, such as "seqA
                    // translation".
                    translationExtractionOptions.setOverrideName(nt.getName() + " translation");
                    translations.add(SequenceExtractionUtilities.extractIntervals(nt, translationExtractionOptions));
                }

                PluginDocument translation;
                // A single translation is returned as is; with several, they are wrapped in one
                // list document named after the source document.
                if(translations.size() == 1) {
                    translation = translations.get(0);
                }
                else {
                    // Group several translations together in one list
                    DefaultSequenceListDocument list = DefaultSequenceListDocument.forBothSequenceTypes(translations, ProgressListener.EMPTY);
                    list.setName("Translated " + annotatedDocument.getName());
                    translation = list;
                }

                // Third subtask, covering the handoff of the result to the callback.
                listener.beginSubtask();
            if(listener.isCanceled()) throw new DocumentOperationException.Canceled();
                callback.addDocument(translation, false, listener);
            }
    }
}

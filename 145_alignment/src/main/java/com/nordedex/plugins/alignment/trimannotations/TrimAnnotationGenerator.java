/*
 * Registers the "Trim Ends..." action for one or more nucleotide sequences and hands each batch
 * run to TrimAnnotationGenerator2 with the user's TrimOptions. The options are built from the
 * selection: whether any sequence has qualities, whether any is already trimmed, and a total
 * sequence count that also looks inside non-sequence documents. When vector trimming is off, a
 * per-sequence generator is also offered that trims one document on demand. The canRemoveResidues
 * flag given at construction is passed to both paths.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.operations.OperationPreconditions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.alignment.assembly.ReferenceSequenceChooser;

import java.util.List;
import java.util.function.Supplier;

import jebl.util.ProgressListener;

public class TrimAnnotationGenerator extends SequenceAnnotationGenerator {

    final boolean canRemoveResidues;

    /**
     *
     * @param canActuallyRemoveResidues true if can make trims that reduce the sequence length.
     */
    public TrimAnnotationGenerator(boolean canActuallyRemoveResidues) {
        canRemoveResidues = canActuallyRemoveResidues;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The action goes in the Annotate and Predict menu and in the popup menu. It is limited to
        // the pro edition and kept off the main toolbar.
        GeneiousActionOptions options = new GeneiousActionOptions("Trim Ends...", null, IconUtilities.getIcons("trim16.png", "trim24.png")).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.01).
                setInPopupMenu(true).setProOnly(true);
        options.setInMainToolbar(false, 0.22);
        return options;
    }

    @Override
    public String getHelp() {
        return "Select one or more nucleotide sequence documents to identify low quality ends.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Preconditions are checked before any work. The options must be a TrimOptions, as built
        // by getOptions or getGeneralOptions, or the cast fails.
        OperationPreconditions.check();
        TrimOptions o = (TrimOptions) options;
        return new TrimAnnotationGenerator2(o, progressListener, annotatedDocuments, canRemoveResidues).getResults();
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.TrimAnnotationGenerator";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        ReferenceSequenceChooser referenceSequenceChooser = new ReferenceSequenceChooser(selectedDocuments);
        // The chooser reports whether any selected sequence has qualities or existing trims, and
        // the count comes from countSequences below.
        return new TrimOptions(referenceSequenceChooser.getHasSequenceQualities(), referenceSequenceChooser.getHasTrimmedSequences(), countSequences(selectedDocuments));
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no selection to inspect, both flags are set to true and the sequence count is zero.
        return new TrimOptions(true, true, 0);
    }

    /**
     * Each sequence document counts as one, and any other document adds its nucleotide sequence
     * count field. Two sequences plus a document holding 5 gives 7. A missing field value fails
     * when it is unboxed.
     */
    private static long countSequences(AnnotatedPluginDocument[] annotatedDocuments) {
        long count = 0;
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            if(DocumentType.isSequence(annotatedDocument)){
                count++;
            }
            else{
                count += (Integer)annotatedDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            }
        }
        return count;
    }

    @Override
    public SingleSequenceResultGenerator getSingleSequenceGenerator(Options options) {
        final TrimOptions options1 = (TrimOptions) options;
        // With vector trimming on, no single-sequence generator is returned.
        if(options1.isVectorTrimEnabled()) {
            return null;
        }
        return new SingleSequenceResultGenerator() {
            @Override
            public AnnotationGeneratorResult generate(PluginDocument document, SelectionRange selectionRange, ProgressListener progressListener) throws DocumentOperationException {
                // Documents that are not nucleotide sequences get an empty result instead of an
                // error.
                if(!(document instanceof NucleotideSequenceDocument)) {
                    return new AnnotationGeneratorResult();
                }
                final NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) document;
                // The trim sits inside a Supplier, so it runs only if generateResult calls get.
                return TrimAnnotationGenerator2.generateResult(canRemoveResidues, options1, sequence, null, new Supplier<TrimResult>() {
                    @Override
                    public TrimResult get() {
                        try {
                            return options1.trim(sequence, -1, progressListener);
                        } catch (DocumentOperationException e) {
                            // Supplier.get cannot throw checked exceptions, so a
                            // DocumentOperationException from trim is rethrown wrapped in a
                            // RuntimeException.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        };
    }


}

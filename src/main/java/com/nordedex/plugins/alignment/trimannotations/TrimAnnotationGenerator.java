/*
 * Offers end trimming of nucleotide sequences as a sequence annotation generator, reachable from
 * the Sequence menu and the popup menu. getOptions builds TrimOptions from the selection. generate
 * casts the options back to TrimOptions and hands them, with one progress subtask per document, to
 * TrimAnnotator, which does all the work and returns one result per document. The constructor flag
 * passes unchanged to TrimAnnotator and decides whether a removal request edits residues or only
 * annotates.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.alignment.DocumentTypes;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class TrimAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * When false, a remove request is turned into trim annotations and a remove-existing request
     * yields an empty result; see TrimAnnotator.getResult.
     */
    private final boolean canActuallyRemoveResidues;

    public TrimAnnotationGenerator(boolean canActuallyRemoveResidues) {
        this.canActuallyRemoveResidues = canActuallyRemoveResidues;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Trim Ends...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.26).setInPopupMenu(true).setProOnly(true);
    }

    public String getHelp() {
        return "Select one or more nucleotide sequence documents to identify low quality ends.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotationGeneratorResult> generate(final AnnotatedPluginDocument[] documents, SelectionRange selectionRange, final ProgressListener progressListener, Options options)
            throws DocumentOperationException {

       TrimOptions trimOptions = (TrimOptions) options;
       // One subtask per document; TrimAnnotator begins a subtask before trimming each document.
       CompositeProgressListener composite = new CompositeProgressListener(progressListener, documents.length);

        TrimAnnotator annotator = new TrimAnnotator(trimOptions, composite, documents, canActuallyRemoveResidues);
        return annotator.getResults();
    }


    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.TrimAnnotationGenerator";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // The two flags passed on say whether any selected sequence has quality values and whether
        // any already carries trim annotations.
        DocumentTypes documentTypes = new DocumentTypes(selectedDocuments);
        return new TrimOptions(
                documentTypes.hasAtLeastOneSequenceWithQualities(),
                documentTypes.hasTrimAnnotations()
        );
    }
}

/*
 * Exposes the end-trimming operation to the host. It describes the menu action and its selection
 * rule, builds a TrimOptions from what the selected documents contain, and hands the chosen
 * options and documents to TrimAnnotator, whose collected results it returns. The options passed
 * to generate must be the TrimOptions built by getOptions, because generate casts them.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.alignment.assembly.DocumentTypes;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class TrimAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Passed through to TrimAnnotator; when false, a remove request produces trim annotations
     * instead of residue changes, and removing existing trims does nothing.
     */
    private final boolean canActuallyRemoveResidues;

    public TrimAnnotationGenerator(boolean canActuallyRemoveResidues) {
        super();
        this.canActuallyRemoveResidues = canActuallyRemoveResidues;
    }

    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions options = new GeneiousActionOptions("Trim Ends...",
                null, IconUtilities.getIcons("trim16.png", "trim24.png")).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.26).setInPopupMenu(true).setProOnly(true);
        options.setInMainToolbar(false, 0.22);
        return options;
    }

    public String getHelp() {
        return "Select one or more nucleotide sequence documents to identify low quality ends.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences with no upper bound.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE) };
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        TrimOptions trimOptions = (TrimOptions) options;
        // One progress subtask per selected document.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, documents.length);
        return new TrimAnnotator(trimOptions, composite, documents, canActuallyRemoveResidues).getResults();
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.TrimAnnotationGenerator";
    }

    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        DocumentTypes documentTypes = new DocumentTypes(selectedDocuments);
        // The two flags tell the options whether any selected sequence has qualities and whether
        // trim annotations already exist.
        return new TrimOptions(documentTypes.hasAtLeastOneSequenceWithQualities(), documentTypes.hasTrimAnnotations());
    }

}

/*
 * Annotation generator that prepends a chosen extension sequence to the 5' end of each selected
 * oligo. For each document in turn, generate adds a residue insertion: forward-binding oligos get
 * the extension as entered at coordinate 0, and reverse-binding oligos get its reverse complement
 * at their end coordinate. The annotations from ExtensionOptions are added, plus a primer_bind
 * annotation when hasExistingAnnotations finds none. One result is returned per document, in input
 * order.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.operations.OperationChecks;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.QualifierKeys;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class AddExtensionGenerator extends SequenceAnnotationGenerator {

    /**
     * Parent action under which this generator's menu item is placed as a submenu entry.
     */
    private final GeneiousActionOptions rootAction;

    public AddExtensionGenerator(GeneiousActionOptions rootAction) {
        this.rootAction = rootAction;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The item is marked pro-only and shown in the popup menu as well as the submenu.
        return GeneiousActionOptions.createSubmenuActionOptions(rootAction, new GeneiousActionOptions(
                "Add 5' Extension...", "Add restriction enzymes, markers or spacer sequence to the 5' end of your primers"
        ).setProOnly(true).setInPopupMenu(true, 0.25));
    }

    public String getHelp() {
        return "Select one or more primer sequences to add a 5' extension to it (eg. restriction enzyme or spacer sequence)";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enabled for any selection of one or more oligo sequence documents.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(
                OligoSequenceDocument.class, 1, Integer.MAX_VALUE
        )};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, final SelectionRange selectionRange) throws DocumentOperationException {
        return new ExtensionOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ExtensionOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange,
                                                    ProgressListener progressListener, Options generatorOptions) throws DocumentOperationException {
        OperationChecks.checkCanRun();
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        // The cast relies on the options having been created by getOptions or getGeneralOptions,
        // both of which return ExtensionOptions.
        ExtensionOptions options = (ExtensionOptions)generatorOptions;
        for(AnnotatedPluginDocument doc : documents) {
            OligoSequenceDocument oligo = (OligoSequenceDocument)doc.getDocument();
            // A right-to-left binding interval selects the reverse case for both the insertion and
            // the extension annotations.
            boolean reverseSequence = oligo.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            if(reverseSequence) {
                // The adjustment's start and end are both the sequence length, so bases are
                // inserted at the end rather than replacing any.
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(oligo.getSequenceLength(), oligo.getSequenceLength(), SequenceUtilities.reverseComplement(options.getExtensionSequence()).toString()));
            } else {
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(0, 0, options.getExtensionSequence()));
            }
            
            // The direction and the original length are passed on so that ExtensionOptions can
            // place its annotations for this oligo.
            for(SequenceAnnotation annotation : options.getExtensionAnnotations(reverseSequence, oligo.getSequenceLength())) {
                result.addAnnotationToAdd(annotation);
            }

            if (!hasExistingAnnotations(oligo)) {
                int extensionLength = options.getExtensionSequence().length();
                // The bind annotation is shifted past the extension length, e.g. a 6-base
                // extension on a 20-base oligo gives 7..26, whatever the binding direction.
                SequenceAnnotation oligoAnnotation = new SequenceAnnotation(oligo.getName(), "primer_bind",
                        new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(extensionLength + 1, extensionLength + oligo.getSequenceLength())});
                result.addAnnotationToAdd(oligoAnnotation);
            }

            results.add(result);
        }

        return results;
    }

    /**
     * Delegates to QualifierKeys.find over the oligo's annotations; any match suppresses the added
     * primer_bind annotation.
     */
    boolean hasExistingAnnotations(OligoSequenceDocument document) {
        return !QualifierKeys.find(document.getSequenceAnnotations(), true).isEmpty();
    }
}

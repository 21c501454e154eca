/*
 * Adds a user-chosen 5' extension to each selected oligo document by returning annotation edits
 * rather than changing documents directly. The framework builds the menu action, help text and
 * options from the first methods. generate then reads the extension from those ExtensionOptions
 * and, for each document, records one residue insertion, the annotations the options supply, and a
 * primer_bind annotation when the document had none. One result is returned per input document, in
 * input order.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.operations.b;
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
import com.nordedex.utilities.bu;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class AddExtensionGenerator extends SequenceAnnotationGenerator {

    /**
     * Parent menu entry under which this action is placed as a submenu item.
     */
    private final GeneiousActionOptions rootAction;

    public AddExtensionGenerator(GeneiousActionOptions rootAction) {
        this.rootAction = rootAction;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Registers the action as a submenu entry of rootAction, flagged pro-only and shown in the
        // popup menu.
        return GeneiousActionOptions.createSubmenuActionOptions(rootAction, new GeneiousActionOptions(
                "Add 5' Extension...", "Add restriction enzymes, markers or spacer sequence to the 5' end of your primers"
        ).setProOnly(true).setInPopupMenu(true, 0.25));
    }

    @Override
    public String getHelp() {
        return "Select one or more primer sequences to add a 5' extension to it (eg. restriction enzyme or spacer sequence)";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        //noinspection unchecked
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(
                OligoSequenceDocument.class, 1, Integer.MAX_VALUE
        )};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // Both options methods return a fresh ExtensionOptions, which is what lets generate cast
        // its options argument to that type.
        return new ExtensionOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ExtensionOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        b.b();
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        ExtensionOptions extensionOptions = (ExtensionOptions) options;
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            OligoSequenceDocument document = (OligoSequenceDocument) annotatedDocument.getDocument();
            // The binding direction decides which end of the stored residues is the 5' end.
            boolean rightToLeft = (document.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft);
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            if (rightToLeft) {
                // For a primer binding right to left, the 5' end is at the end of the stored
                // residues, so the reverse complement of the extension goes in a zero-width
                // adjustment at position getSequenceLength().
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(document.getSequenceLength(), document.getSequenceLength(), SequenceUtilities.reverseComplement(extensionOptions.getExtension()).toString()));
            } else {
                // Forward primers get the extension unchanged, in a zero-width adjustment at
                // position 0, before the first residue.
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(0,0, extensionOptions.getExtension()));
            }
            // Direction and the original length are passed so the options can place their own
            // annotations relative to the extended sequence.
            for (SequenceAnnotation newAnnotation : extensionOptions.getAnnotations(rightToLeft, document.getSequenceLength())) {
                result.addAnnotationToAdd(newAnnotation);
            }
            // When hasAnnotations reports nothing, a primer_bind annotation named after the
            // document is added.
            if(!hasAnnotations(document)) {
                int extensionLength = extensionOptions.getExtension().length();
                // The interval starts one past the extension length. With a 6-base extension on a
                // 20-base primer it spans 7 to 26, which are the positions the original residues
                // occupy after a forward insertion.
                result.addAnnotationToAdd(new SequenceAnnotation(
                    document.getName(),
                    "primer_bind",
                    new SequenceAnnotationInterval[] {
                        new SequenceAnnotationInterval(extensionLength + 1, extensionLength + document.getSequenceLength())
                    }
                ));
            }
            results.add(result);
        }
        return results;
   }

    boolean hasAnnotations(OligoSequenceDocument document) {
        // The document counts as annotated whenever the collection from bu.a is non-empty.
        return !bu.a(document.getSequenceAnnotations(), true).isEmpty();
    }
}

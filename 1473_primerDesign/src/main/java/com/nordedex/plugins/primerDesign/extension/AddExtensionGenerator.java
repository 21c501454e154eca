/*
 * Adds a user-chosen 5' extension to each selected oligo document, working as an annotation
 * generator. getOptions supplies an ExtensionOptions form, and generate reads that form's
 * extension sequence and optional annotation. For each selected oligo it builds one result that
 * inserts the extension residues and adds the extension annotation when one is requested. It also
 * adds a primer_bind annotation over the original bases unless the oligo already carries a binding
 * annotation.
 */
package com.nordedex.plugins.primerDesign.extension;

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

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Generates results based off selected oligos (usually primers)
 * ie. Concatenates extension sequence to each oligo
 */
public class AddExtensionGenerator extends SequenceAnnotationGenerator{


    /**
     * Parent menu options passed in by the caller; getActionOptions nests this generator's own
     * entry under them as a submenu item.
     */
    private GeneiousActionOptions actionOptions;

    public AddExtensionGenerator(GeneiousActionOptions actionOptions){
        this.actionOptions = actionOptions;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions("Add 5' Extension...",
                        "Add restriction enzymes, markers or spacer sequence to the 5' end of your primers")
                        .setProOnly(true));
    }

    @Override
    public String getHelp() {
        return "Select one or more primer sequences to add a 5' extension to it (eg. restriction enzyme or spacer sequence)";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE documents, each of which must be an
        // OligoSequenceDocument; generate relies on this when it casts every selected document.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(OligoSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] selectedSequences, SelectionRange selectionRange) throws DocumentOperationException {
        // A new form is built on every call, and the selection and range are not used; generate
        // expects to get this same form type back as its options.
        return new ExtensionOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] selectedSequences, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        // The cast holds only for options created by getOptions; any other Options type fails here
        // with a ClassCastException.
        ExtensionOptions extensionOptions = (ExtensionOptions) options;
        for (AnnotatedPluginDocument selected : selectedSequences) {
            OligoSequenceDocument oligo = (OligoSequenceDocument) selected.getDocument();
            // The direction of the oligo's binding interval decides where the extension goes, and
            // right-to-left binding counts as reverse.
            boolean reverse = oligo.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            // For a reverse oligo, the reverse complement of the extension is inserted at index
            // sequenceLength, after the last residue; otherwise the extension itself goes at index
            // 0, before the first. Start and end are equal in both cases, so the adjustment spans
            // no existing residues.
            if(reverse){
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(oligo.getSequenceLength(), oligo.getSequenceLength(), SequenceUtilities.reverseComplement(extensionOptions.getExtensionSequence()).toString()));
            }else{
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(0, 0, extensionOptions.getExtensionSequence()));
            }

            // createAnnotation returns null when the user left annotation off, and then only the
            // residue change and possibly the binding annotation are added.
            final SequenceAnnotation annotation = extensionOptions.createAnnotation(reverse, oligo.getSequenceLength());
            if(annotation != null){
                result.addAnnotationToAdd(annotation);
            }
            // A primer_bind annotation is added only when none of the three binding types is
            // present. It spans length+1 to length+n: for example, a 6-base extension on a 20-base
            // oligo gives 7 to 26, the positions the original bases take once the extension is
            // prepended.
            if(!hasBindingAnnotation(oligo)){
                int length = extensionOptions.getExtensionSequence().length();
                result.addAnnotationToAdd(new SequenceAnnotation(oligo.getName(), "primer_bind", new SequenceAnnotationInterval(length + 1, length + oligo.getSequenceLength())));
            }
            results.add(result);
        }
        return results;
    }

    /**
     * @param document document whose annotations to check
     * @return true if any of the document's annotations have a type which implies it binds elsewhere (eg. primer binding site)
     */
    boolean hasBindingAnnotation(OligoSequenceDocument document){
        final String[] BINDING_ANNOTATIONS = new String[] {
            "primer_bind",
            "primer_bind_reverse",
            "DNA probe bind"
        };

        // Returns at the first type that has any matching annotation; the order of the types only
        // changes how soon it returns, not the result.
        for (String type : BINDING_ANNOTATIONS) {
            List<SequenceAnnotation> bindingAnnotations = SequenceUtilities.getAnnotationsOfType(document, type, true);
            if(!bindingAnnotations.isEmpty()){
                return true;
            }
        }
        return false;
    }
}

/*
 * Adds a chosen 5' extension to each selected oligo sequence by returning annotation-generator
 * results rather than editing the documents directly. getOptions supplies an ExtensionOptions
 * panel. generate reads the extension from that panel and decides, for each oligo, whether to
 * insert the bases unchanged before the first residue or reverse-complemented after the last. It
 * also asks the options for an optional annotation of the extension. When an oligo has none of the
 * binding annotation types checked by hasPrimerBinding, a primer_bind annotation is added as well.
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

public class AddExtensionGenerator extends SequenceAnnotationGenerator {

    /**
     * Parent action options; getActionOptions places this generator's menu entry as a submenu item
     * beneath them.
     */
    private GeneiousActionOptions actionOptions;

    public AddExtensionGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Add 5' Extension...",
                "Add restriction enzymes, markers or spacer sequence to the 5' end of your primers").setProOnly(true));
    }

    @Override
    public String getHelp() {
        return "Select one or more primer sequences to add a 5' extension to it (eg. restriction enzyme or spacer sequence)";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE oligo documents, and generate's cast of each
        // document to OligoSequenceDocument depends on this restriction.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(OligoSequenceDocument.class, 1, Integer.MAX_VALUE)        
        };
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // Returns a fresh ExtensionOptions on each call, and generate casts its options argument
        // back to this type.
        return new ExtensionOptions();
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        ExtensionOptions o = (ExtensionOptions)options;

        for(AnnotatedPluginDocument doc : annotatedPluginDocuments) {
            OligoSequenceDocument oligo = (OligoSequenceDocument)doc.getDocument();
            // True when the binding interval runs right to left. Such oligos get the reverse
            // complement of the extension after their last residue, and all others get it
            // unchanged before residue 1.
            boolean leftToRight = oligo.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            AnnotationGeneratorResult generatorResult = new AnnotationGeneratorResult();
            if(leftToRight) {
                // Example: for a 20-base oligo and extension AAAC, the adjustment spans positions
                // 20 to 20 and carries GTTT.
                generatorResult.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(oligo.getSequenceLength(), oligo.getSequenceLength(),
                        SequenceUtilities.reverseComplement(o.getExtension()).toString()));
            }
            else {
                // A zero-width adjustment at position 0 places the extension, as typed, ahead of
                // the first residue.
                generatorResult.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(0, 0, o.getExtension()));
            }
            // Passes the original length; the options add the extension length to it so the
            // annotation lands where the adjustment above puts the bases.
            SequenceAnnotation annotation = o.createAnnotation(leftToRight, oligo.getSequenceLength());
            if(annotation != null) {
                generatorResult.addAnnotationToAdd(annotation);
            }

            if(!hasPrimerBinding(oligo)) { // No binding annotation yet, so mark the original primer residues after the extension as the binding region.
                // Example: a 6-base extension on a 20-base oligo gives a primer_bind interval from
                // 7 to 26.
                int extLength = o.getExtension().length();
                generatorResult.addAnnotationToAdd(
                        new SequenceAnnotation(oligo.getName(), "primer_bind",
                        new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(extLength + 1, extLength + oligo.getSequenceLength())}));
            }
            // Produces one result per input document, in input order.
            results.add(generatorResult);
        }
        return results;
    }

    boolean hasPrimerBinding(OligoSequenceDocument doc) {
        // An existing annotation of any of these three types counts as a binding, so no
        // primer_bind annotation is added for that oligo.
        String[] primerBindingTypes = new String[] { "primer_bind", "primer_bind_reverse", "DNA probe bind" };
        for(String type : primerBindingTypes) {
            if(!SequenceUtilities.getAnnotationsOfType(doc, type).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}

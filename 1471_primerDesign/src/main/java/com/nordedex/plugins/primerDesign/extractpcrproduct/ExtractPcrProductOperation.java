/*
 * Turns one nucleotide sequence carrying primer annotations into a new document holding the region
 * between a chosen primer pair. getOptions builds a SequencePrimerPairs from the selected document
 * and refuses sequences with no usable pair, or that already are a product. performOperation
 * rebuilds the same pairs, reads the chosen pair index from ExtractPcrProductOptions (0 when no
 * options are given) and extracts the product. When either 5' extension field holds text, the
 * extension bases are joined around the product and the joining annotations are stripped, before
 * the result is wrapped and named after the source document.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Extracts a PCR product (the region of a sequence flanked by a primer pair) from a nucleotide sequence,
 * optionally adding 5' extensions to either end.
 */
public class ExtractPcrProductOperation extends DocumentOperation {
    /**
     * Parent menu options under which getActionOptions creates this operation's own submenu entry.
     */
    private final GeneiousActionOptions actionOptions;

    public ExtractPcrProductOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        // Places the entry as a submenu item under the parent options given at construction, and
        // marks it pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions(
                        "Extract PCR Product...",
                        "Extract a PCR product (area of sequence flanked by primers) from a sequence"
                ).setProOnly(true)
        );
    }

    public String getHelp() {
        return "Select a nucleotide sequence to extract a PCR product from it";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one nucleotide sequence document must be selected, since the minimum and maximum
        // counts are both 1.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    public Options getOptions(AnnotatedPluginDocument ... documents) throws DocumentOperationException {
        // Only the first document is inspected; its primer_bind and primer_bind_reverse
        // annotations are paired by annotation group.
        SequencePrimerPairs primerPairs = new SequencePrimerPairs(documents[0]);

        if(primerPairs.getPrimerPairCount() == 0) {
            throw new DocumentOperationException("This sequence does not have any primer pairs");
        }
        // A sequence whose single pair already spans it from end to end has nothing left to
        // extract.
        if(primerPairs.isPcrProduct()) {
            throw new DocumentOperationException("This sequence is already a PCR product");
        }
        // When two documents are passed, the extension options show the linker label instead of
        // the plain 5' label.
        boolean isConcatenated = documents.length == 2;
        return new ExtractPcrProductOptions(primerPairs, isConcatenated);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents,
                                                          ProgressListener progressListener, Options options)
            throws DocumentOperationException
    {
        // Pairs are rebuilt from the document rather than taken from the options, so the chosen
        // index refers to the same ordering, which follows forward-annotation order.
        SequencePrimerPairs primerPairs = new SequencePrimerPairs(documents[0]);
        if (primerPairs.getPrimerPairCount() == 0) {
            return Collections.emptyList();
        }

        ExtractPcrProductOptions options1 = (ExtractPcrProductOptions)options;
        // With no options the first pair is used.
        int primerPair = options1 == null ? 0 : options1.getPrimerPair();

        SequenceDocument result = primerPairs.extractPcrProduct(primerPair);

        // extractPcrProduct returns null when the primer bases could not be written into the
        // product.
        if (result == null) {
            return Collections.emptyList();
        } else {
            // Concatenation runs when at least one extension field holds text; with both fields
            // empty the extracted product is used as it is.
            if(options1 != null && (!"".equals(options1.getForward()) || !"".equals(options1.getReverse()))) {
                result = concatenatePcrProduct(options1, result);
            }
            // The cast assumes the product, or the concatenated sequence, is a PluginDocument.
            AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument((PluginDocument)result);
            pluginDocument.setName(documents[0].getName() + " PCR Product");
            return Collections.singletonList(pluginDocument);
        }
    }

    /**
     * Joins the extensions onto the product, then drops the annotations the joining adds; the cast
     * assumes the concatenation returns an editable sequence.
     */
    private SequenceDocument concatenatePcrProduct(ExtractPcrProductOptions options1, SequenceDocument result) {
        result = doConcatenation(options1, result);
        removeConcatenatedAnnotations((EditableSequenceDocument) result);
        return result;
    }

    private static void removeConcatenatedAnnotations(EditableSequenceDocument sequence) {
        // Copies the annotation list so it can be filtered and written back in one setAnnotations
        // call.
        List<SequenceAnnotation> sourceAnnotations =
                new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
        List<SequenceAnnotation> concatenatedAnnotations = SequenceUtilities.getAnnotationsOfType(
                sourceAnnotations,
                "Concatenated sequence"
        );
        sourceAnnotations.removeAll(concatenatedAnnotations);
        sequence.setAnnotations(sourceAnnotations);
    }

    private static SequenceDocument doConcatenation(ExtractPcrProductOptions options1, SequenceDocument result) {
        SequenceDocument[] parts = buildSequenceParts(options1, result);
        return SequenceConcatenationUtilities.concatenateSequences(parts, false, -1);
    }

    private static SequenceDocument[] buildSequenceParts(ExtractPcrProductOptions options1, SequenceDocument result) {
        // Parts are joined in this order; the reverse extension is entered as the 5' end of the
        // reverse primer, so it is reverse-complemented to read along the product strand, e.g.
        // entering AAG appends CTT to the product's 3' end.
        return new SequenceDocument[]{ createExtensionSequence(options1.getForward()),
                            result,
                            SequenceExtractionUtilities.reverseComplement(createExtensionSequence(options1.getReverse()))};
    }

    /**
     * Wraps the typed bases as a sequence named 5' extension with an empty description, stamped
     * with the current time.
     */
    private static DefaultNucleotideSequence createExtensionSequence(String bases) {
        return new DefaultNucleotideSequence("5' extension", "", bases, new Date());
    }
}

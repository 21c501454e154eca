package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Option value for a backbone document. The description is generated based on the backbone document
 */
public class AnnotatedPluginDocumentOptionValue extends Options.OptionValue {
    private AnnotatedPluginDocument document;

    public AnnotatedPluginDocumentOptionValue(String optionName, String label, AnnotatedPluginDocument document) {
        super(optionName, label, describeDocument(document));
        this.document = document;
    }

    /**
     * A null document means no backbone is selected, so the description says the product stays
     * linear.
     */
    private static String describeDocument(AnnotatedPluginDocument document) {
        if(document == null) {
            return "Results will be linear";
        }
        if (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            // Only nucleotide sequences are counted, and the count is grouped with separators, so
            // 1234 shows as "1,234 backbones".
            long numberOfBackboneSequences = SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE);
            return String.format("Batch insert into %,d backbones", numberOfBackboneSequences);
        }
        // Returning null for a single backbone sequence leaves the option without a generated
        // description.
        return null;
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }
}

/*
 * Wraps a document as a selectable option value. Its description comes from the document: a fixed
 * message when there is no document, a backbone count for a sequence list, and no description
 * otherwise. The document is kept so the caller can get it back once the option is chosen.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

public class AnnotatedPluginDocumentOptionValue extends Options.OptionValue {
    private AnnotatedPluginDocument document;

    public AnnotatedPluginDocumentOptionValue(String name, String label, AnnotatedPluginDocument document) {
        super(name, label, describeDocument(document));
        this.document = document;
    }

    /**
     * Only nucleotide sequences in a list are counted. The %,d format adds grouping separators, so
     * 1234 prints as 1,234 in an English locale. Any other document type passes a null description
     * to the superclass.
     */
    private static String describeDocument(AnnotatedPluginDocument document) {
        if(document == null) {
            return "Results will be linear";
        }
        else if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            // only nucleotide sequences are counted as backbones
            long nucleotideSequenceCount = SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE);
            return String.format("Batch insert into %,d backbones", nucleotideSequenceCount);
        }
        else {
            return null;
        }
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }
}

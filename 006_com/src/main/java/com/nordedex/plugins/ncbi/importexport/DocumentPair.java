package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

/**
 * Value object for Collecting together Loaded AnnotatedPluginDocument and PluginDocument instances
 *
 */
public class DocumentPair {

    private final AnnotatedPluginDocument annotatedDocument;
    private final PluginDocument document;

    /**
     * Both documents are required; a null for either throws IllegalArgumentException, so the
     * getters never return null.
     */
    DocumentPair(AnnotatedPluginDocument annotatedDocument, PluginDocument document) {
        if(annotatedDocument == null) {
            throw new IllegalArgumentException("Annotated plugin document cannot be null");
        }
        if(document == null) {
            throw new IllegalArgumentException("Plugin document cannot be null");
        }
        this.annotatedDocument = annotatedDocument;
        this.document = document;
    }

    /**
     * @return the annotated plugin document
     */
    public AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    /**
     * @return true if this is an alignment pair. If it is an alignment then getAlignment() can be used.
     */
    public boolean isAlignment() {
        return document instanceof SequenceAlignmentDocument;
    }

    /**
     * @return true if this is a sequence List pair. If it is a  SequenceListDocument then getSequenceList() can be used.
     */
    public boolean isSequenceList() {
        return document instanceof SequenceListDocument;
    }

    /**
     * @return the alignment of an alignment pair; throws UnsupportedOperationException if not an alignment pair
     */
    public SequenceAlignmentDocument getAlignment() {
        if (!(document instanceof SequenceAlignmentDocument)) {
            throw new UnsupportedOperationException("Document is not an alignment");
        }
        return (SequenceAlignmentDocument) document;
    }

    /**
     * @return the SequenceListDocument of a SequenceListDocument pair; throws UnsupportedOperationException if not a
     * SequenceListDocument pair
     */
    public SequenceListDocument getSequenceList() {
        if (!(document instanceof SequenceListDocument)) {
            throw new UnsupportedOperationException("Document is not a sequenceListDocument");
        }
        return (SequenceListDocument) document;
    }

    /**
     * @return the sequence of a sequence pair; throws UnsupportedOperationException if not a sequence pair.
     */
    public SequenceDocument getSequence() {
        // Unlike the other getters, this tests for a sequence positively, so any SequenceDocument
        // subtype is accepted.
        if (document instanceof SequenceDocument) {
            return (SequenceDocument) document;
        }
        throw new UnsupportedOperationException("Document is not a sequence");
    }
}

/*
 * Wraps an annotated document together with its loaded plugin document so callers can ask what
 * kind of document it is and then get it cast to that type. The typed getters first check the kind
 * with DocumentType and throw UnsupportedOperationException on a mismatch. Callers should
 * therefore test isAlignment or isSequenceList before calling getAlignment or getSequenceList.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

public class DocumentView {
    private final AnnotatedPluginDocument annotatedDocument;
    private final PluginDocument document;

    /**
     * Both arguments are required, so a null either way fails here at construction rather than
     * later when a getter is used.
     */
    public DocumentView(AnnotatedPluginDocument annotatedDocument, PluginDocument pluginDocument) {
        if(annotatedDocument == null) {
            throw new IllegalArgumentException("Annotated plugin document cannot be null");
        }
        if(pluginDocument == null) {
            throw new IllegalArgumentException("Plugin document cannot be null");
        }
        this.annotatedDocument = annotatedDocument;
        this.document = pluginDocument;
    }

    public AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    public boolean isAlignment() {
        return DocumentType.isAlignment(document);
    }

    public boolean isSequenceList() {
        return DocumentType.isSequenceList(document);
    }

    public SequenceAlignmentDocument getAlignment() {
        if(!isAlignment()) {
            throw new UnsupportedOperationException("Document is not an alignment");
        }
        return (SequenceAlignmentDocument)document;
    }

    public SequenceListDocument getSequenceList() {
        if(!isSequenceList()) {
            throw new UnsupportedOperationException("Document is not a sequenceListDocument");
        }
        return (SequenceListDocument)document;
    }

    /**
     * Unlike the other two getters, this one has no matching test method in this class, so the
     * DocumentType check here is the only guard before the cast.
     */
    public SequenceDocument getSequence() {
        if(!DocumentType.isSequence(document)) {
            throw new UnsupportedOperationException("Document is not a sequence");
        }
        return (SequenceDocument)document;
    }

}

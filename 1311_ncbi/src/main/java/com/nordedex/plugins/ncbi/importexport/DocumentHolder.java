/*
 * DocumentHolder pairs an annotated document with its already loaded plugin document so that
 * callers can ask what kind of content it holds and get it back with the right type. Both parts
 * are required at construction. Each typed getter checks the type first and throws
 * UnsupportedOperationException on a mismatch, so callers should test isAlignment or
 * isSequenceList before casting. There is no isSequence counterpart, so getSequence does its own
 * check through DocumentType.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

public class DocumentHolder {
    private final AnnotatedPluginDocument annotatedDocument;
    private final PluginDocument pluginDocument;

    /**
     * Rejecting nulls here lets every later method use both fields without checks.
     */
    public DocumentHolder(AnnotatedPluginDocument annotatedDocument, PluginDocument pluginDocument) {
        if (annotatedDocument == null) {
            throw new IllegalArgumentException("Annotated plugin document cannot be null");
        }
        if (pluginDocument == null) {
            throw new IllegalArgumentException("Plugin document cannot be null");
        }
        this.annotatedDocument = annotatedDocument;
        this.pluginDocument = pluginDocument;
    }

    public AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    public boolean isAlignment(){
        return DocumentType.isAlignment(pluginDocument);
    }

    public boolean isSequenceList() {
        return DocumentType.isSequenceList(pluginDocument);
    }

    public SequenceAlignmentDocument getAlignment() {
        if (!isAlignment()) {
            throw new UnsupportedOperationException("Document is not an alignment");
        }
        return (SequenceAlignmentDocument) pluginDocument;
    }

    public SequenceListDocument getSequenceList() {
        if (!isSequenceList()) {
            throw new UnsupportedOperationException("Document is not a sequenceListDocument");
        }
        return (SequenceListDocument) pluginDocument;
    }

    /**
     * Because isSequence is not exposed, callers who cannot rule out a non-sequence must be ready
     * for the exception thrown here.
     */
    public SequenceDocument getSequence() {
        if (!DocumentType.isSequence(pluginDocument)) {
            throw new UnsupportedOperationException("Document is not a sequence");
        }
        return (SequenceDocument) pluginDocument;
    }
}

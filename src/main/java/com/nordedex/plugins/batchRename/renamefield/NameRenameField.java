/*
 * Maps a rename field onto the document's own name, reading it from either document kind and
 * writing it straight back with setName, so it can serve as both source and target of a rename.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import org.jdom.Element;

/**
 * Represents the name of a document
 *
 * @noinspection ProtectedField
 */
class NameRenameField extends RenameField {
    protected NameRenameField(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);
    }

    public NameRenameField(String code, String name) {
        super(code, name);
    }

    public String getValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        return document.getName();
    }

    public String getValue(SequenceDocument document) throws DocumentOperationException {
        return document.getName();
    }

    /**
     * Replaces the name directly, with no lookup of a field by code as in FieldRenameField.
     */
    public void setValue(AnnotatedPluginDocument document, String value) {
        document.setName(value);
    }
}

/*
 * Supplies a document's creation date as text for building new names; the date can be read from
 * either document kind but never written back.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Date;

import org.jdom.Element;

/**
 * A rename field for the 'created' date of a document
 *
 * @noinspection ProtectedField
 */
class CreatedRenameField extends RenameField {
    protected CreatedRenameField(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);
    }

    public CreatedRenameField(String name, String label) {
        super(name, label);
    }

    /**
     * Returns null when the document has no creation date; otherwise returns the Date.toString
     * form, whose text depends on the JVM's default time zone.
     */
    public String getValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        Date created = document.getCreationDate();
        return created == null ? null : created.toString();
    }

    public String getValue(SequenceDocument document) throws DocumentOperationException {
        Date created = document.getCreationDate();
        return created == null ? null : created.toString();
    }

    /**
     * Always throws, so this field can only be a source of name text and never a rename target.
     */
    public void setValue(AnnotatedPluginDocument document, String value) {
        throw new UnsupportedOperationException("Cannot set created field from a string value");
    }
}

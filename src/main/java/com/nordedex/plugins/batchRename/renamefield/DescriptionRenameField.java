/*
 * Reads and writes a document's description. Annotated documents use the inherited field lookup,
 * while bare sequence documents use their description getter.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import org.jdom.Element;

/**
 * For renaming the Description of a sequence
 *
 */
public class DescriptionRenameField extends FieldRenameField {
    protected DescriptionRenameField(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);
    }
    public DescriptionRenameField() {
        super("description", "Description");
    }

    /**
     * Delegates to the inherited field lookup keyed by getName(), which the no-argument
     * constructor sets to "description".
     */
    public String getValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        return super.getValue(document);
    }

    public String getValue(SequenceDocument document) throws DocumentOperationException {
        return document.getDescription();
    }

    /**
     * Writes through the built-in description field rather than the ad hoc string field that the
     * parent class builds.
     */
    public void setValue(AnnotatedPluginDocument document, String value) {
        document.setFieldValue(DocumentField.DESCRIPTION_FIELD, value);
    }
}

/*
 * Reads a document field by the code held in getName() and turns its value into text, then writes
 * values back as a string field under the same code. The factory builds one of these per distinct
 * field code and sets the warning flag on listed fields that are not editable.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import org.jdom.Element;

/**
 * A rename field implementation that just gets its value from a field on the document
 */
class FieldRenameField extends RenameField {
    /**
     * Stays false unless the three-argument constructor sets it; instances rebuilt from XML keep
     * this default.
     */
    protected boolean warnAgainstRenaming = false;

    protected FieldRenameField(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);
    }

    public FieldRenameField(String code, String name) {
        this(code, name, false);
    }

    public FieldRenameField(String code, String name, boolean warnAgainstRenaming) {
        super(code, name);
        this.warnAgainstRenaming = warnAgainstRenaming;
    }

    public String getValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        // A missing value comes back as null; any other value is turned into text with toString().
        Object fieldVal = document.getFieldValue(getName());
        return fieldVal == null ? null : fieldVal.toString();
    }

    public String getValue(SequenceDocument document) throws DocumentOperationException {
        Object fieldVal = document.getFieldValue(getName());
        return fieldVal == null ? null : fieldVal.toString();
    }

    public void setValue(AnnotatedPluginDocument document, String value) {
        // Builds a string field with an empty name and description, so only the code getName()
        // identifies where the value goes.
        document.setFieldValue(DocumentField.createStringField("", "", getName()), value);
    }

    public boolean warnAgainstRenamingThisField() {
        return warnAgainstRenaming;
    }
}

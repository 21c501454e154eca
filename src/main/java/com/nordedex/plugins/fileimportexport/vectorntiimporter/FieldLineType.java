package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * The two kinds of Vector NTI document-field comment lines ({@code COMMENT     VNTEXTCHREPL|...} and
 * {@code COMMENT     VNTREPLTYPE|...}), each stored in its own string field.
 */
public enum FieldLineType {
    PRIMARY("VNTEXTCHREPL", "Extra-chromosome replication"),
    SECONDARY("VNTREPLTYPE", "Replicon type");

    private final String prefix;
    private final DocumentField field;

    FieldLineType(String prefix, String name) {
        this.prefix = prefix;
        // the code is the Vector NTI key, the name and description the display name
        this.field = DocumentField.createStringField(name, name, prefix);
    }

    /** @return the Vector NTI key that starts the line body, e.g. "VNTREPLTYPE" */
    public String getPrefix() {
        return prefix;
    }

    /** @return the document field the values of this kind go to */
    public DocumentField getField() {
        return field;
    }
}

package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * One entry in a {@link DocumentHistory}: an ordered list of named fields.
 */
public abstract class DocumentHistoryEntry implements XMLSerializable {

    /**
     * @return the fields of this entry, in order.
     */
    public abstract List<DocumentHistoryEntryField> getFields();

    /**
     * Adds a field to this entry.
     *
     * @param fieldCode code identifying the field; must be a valid XML element name and not one of
     *                  {@link DocumentHistoryConstants#RESERVED_FIELD_CODES}
     * @param name      name shown to the user (may be empty)
     * @param value     the value of the field
     */
    public abstract void addField(String fieldCode, String name, String value);

    /**
     * @return the documents this entry references (e.g. an operation's inputs), each with the
     *         revision referenced; empty if there are none
     */
    public List<UrnWithRevisionNumber> getReferencedAnnotatedDocumentsUrnAndRevisionNumbers() {
        for (DocumentHistoryEntryField field : getFields()) {
            if (field instanceof DocumentHistoryReferencedDocumentsEntryField) {
                return ((DocumentHistoryReferencedDocumentsEntryField) field).getUrnsWithRevisionNumbers();
            }
        }
        return java.util.Collections.emptyList();
    }
}

/*
 * Holds one search term made of values, a field and a condition, all fixed at construction, so a
 * retrieval can be driven without a user-built query. It never counts as browsing and answers null
 * for every extended option. toXML gives null and fromXML reads nothing.
 */
package com.nordedex.plugins.pfam.utilities;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * This request encapsulates the key elements of an operation: the field, comparison, and specified values.
 */
public class OperationQuery implements AdvancedSearchQueryTerm {

    private final Object[] values;
    private final DocumentField field;
    private final Condition condition;

    public OperationQuery(Object[] values, DocumentField field, Condition condition) {
        this.values = values;
        this.field = field;
        this.condition = condition;
    }

    public DocumentField getField() {
        return field;
    }

    public Condition getCondition() {
        return condition;
    }

    public Object[] getValues() {
        // The array passed to the constructor is returned as is, so the caller and this term share
        // it.
        return values;
    }

    public Object getExtendedOptionValue(String optionName) {
        return null;
    }

    public boolean isBrowse() {
        return false;
    }

    public Element toXML() {
        return null;
    }

    public void fromXML(Element element) throws XMLSerializationException {
    }

}

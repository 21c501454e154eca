/*
 * Base for handlers that hold one typed value per record together with the DocumentField that
 * value is meant for.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
* Base class for ElementHandlers which collect some text and output it.
*
*/
abstract class TypedFieldHandler<T> extends TextHandler {
    private final DocumentField documentField;

    private T value;

    TypedFieldHandler(String elementName, String childElement, DocumentField documentField) {
        super(elementName, childElement);
        this.documentField = documentField;
    }

    T getValue() {
        return value;
    }

    void setValue(T value) {
        // Each call overwrites, so when several matching elements appear the last one wins; reset
        // clears only the value, not the field.
        this.value = value;
    }

    DocumentField getDocumentField() {
        return documentField;
    }

    @Override
    void reset() {
        value = null;
    }
}

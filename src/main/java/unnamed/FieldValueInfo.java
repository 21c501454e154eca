/*
 * Named item that pairs a fixed document field with a mutable value of type T, which starts as
 * null and is cleared back to null by reset.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.DocumentField;

abstract class FieldValueInfo<T> extends NamedItem {
    private final DocumentField field;
    private T value;

    FieldValueInfo(String id, String name, DocumentField field) {
        super(id, name);
        this.field = field;
    }

    T getValue() {
        return value;
    }

    void setValue(T value) {
        this.value = value;
    }

    DocumentField getField() {
        return field;
    }

    @Override
    void reset() {
        value = null;
    }
}

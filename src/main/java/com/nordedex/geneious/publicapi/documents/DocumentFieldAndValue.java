/*
 * Immutable pairing of a document field with a value. The constructor rejects a null field and any
 * value whose runtime class is not the field's value type or a subtype of it, and a null value is
 * accepted. Equality and hashing combine both parts.
 */
package com.nordedex.geneious.publicapi.documents;

public final class DocumentFieldAndValue {
    private final DocumentField field;
    private final Object value;

    public DocumentFieldAndValue(DocumentField field, Object value) {
        if(field == null) {
            throw new IllegalArgumentException("Field cannot be null");
        }
        this.field = field;
        this.value = value;

        // Example: if the value type is Number, an Integer passes and a String throws. A null
        // value skips the check.
        if(value != null && !field.getValueType().isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException("Value class=" + value.getClass() + " does not match its field type: " + field.getValueType());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DocumentFieldAndValue that = (DocumentFieldAndValue) o;

        // The field can never be null once constructed, so only its equals branch runs.
        if (field != null ? !field.equals(that.field) : that.field != null) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal pairs hash alike, and a null value adds 0.
        int result = field != null ? field.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DocumentFieldAndValue{" +
                "field=" + field +
                ", value=" + value +
                '}';
    }

    public DocumentField getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}

package com.nordedex.plugins.sequenceviewer.editing;

/**
 * A new value for a document field of a sequence row.
 */
public class FieldEdit {
    public final int row;
    public final String fieldCode;
    public final Object value;

    public FieldEdit(int row, String fieldCode, Object value) {
        this.row = row;
        this.fieldCode = fieldCode;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

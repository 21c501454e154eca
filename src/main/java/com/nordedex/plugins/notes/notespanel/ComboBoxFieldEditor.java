/*
 * Adapts a NotesComboBox to the FieldEditor contract for a fixed set of string choices. The
 * constructor builds the box from the allowed values, this editor and a focus requester, then
 * seeds it with the existing value. Every other method except isFreeTextAllowed delegates to that
 * box.
 */
package com.nordedex.plugins.notes.notespanel;

/**
 * Provides the field editor used by the metadata editor for the 'Enum' data type
 */
class ComboBoxFieldEditor extends FieldEditor<NotesComboBox, String> {

    public ComboBoxFieldEditor(boolean nullObject, String[] stringValues, String existingValue) {
        super(nullObject);
        NotesComboBox cb = new NotesComboBox(stringValues, this, createFocusRequester());
        cb.init(existingValue);
        setComponent(cb);
    }

    @Override
    public boolean isFreeTextAllowed() {
        // Returning false marks the field as a pick from the given values rather than free text.
        return false;
    }

    @Override
    protected String readValue() {
        return getComponent().getValue();
    }

    @Override
    public void writeValue(String value) throws IllegalArgumentException {
        getComponent().setValue(value);
    }

    @Override
    public boolean hasChanges() {
        return getComponent().hasChanges();
    }

    @Override
    public void resetOriginalValue() {
        getComponent().resetOriginalValue();
    }

    @Override
    public void requestComponentFocus() {
        getComponent().requestFocus();
    }

    @Override
    public String getText() {
        return getComponent().getText();
    }
}

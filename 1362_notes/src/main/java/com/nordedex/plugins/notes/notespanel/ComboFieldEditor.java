package com.nordedex.plugins.notes.notespanel;

/**
 * A combo box limited to the given options, with no custom values.
 */
class ComboFieldEditor extends FieldEditor {
    /**
     * @param multipleValues true if multiple values may be associated with this field
     * @param options the options that can be selected from
     * @param initialValue the initial value to be associated with the field
     */
    public ComboFieldEditor(boolean multipleValues, String[] options, String initialValue) {
        super(multipleValues);
        NotesComboBox comp = new NotesComboBox(options, this, createFocusRequester());
        comp.init(initialValue);
        setComponent(comp);
    }

    @Override
    public boolean allowsCustomValue() {
        return false;
    }

    protected String getStringValue() {
        return ((NotesComboBox) getComponent()).getValue();
    }

    /**
     * @param str the value to select in the combo box
     */
    public void setStringValue(String str) throws IllegalArgumentException {
        ((NotesComboBox) getComponent()).setValue(str);
    }

    @Override
    public boolean hasChanges() {
        return ((NotesComboBox) getComponent()).hasChanges();
    }

    @Override
    public void resetOriginalValue() {
        ((NotesComboBox) getComponent()).resetOriginalValue();
    }

    @Override
    public void requestFocus() {
        ((NotesComboBox) getComponent()).requestFocus();
    }

    @Override
    public String getText() {
        return ((NotesComboBox) getComponent()).getText();
    }

    @Override
    public void setValue(Object value) throws IllegalArgumentException {
        // The cast throws ClassCastException for a value that is not a String.
        setStringValue((String) value);
    }

    @Override
    protected Object getComponentValue() {
        return getStringValue();
    }
}

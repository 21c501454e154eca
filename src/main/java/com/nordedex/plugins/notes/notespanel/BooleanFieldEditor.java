package com.nordedex.plugins.notes.notespanel;

/**
 * Boolean editor that offers only the fixed "true" and "false" choices, with no free text.
 * Everything else is passed to the combo box.
 */
class BooleanFieldEditor extends FieldEditor<BooleanComboBox, Boolean> {

    public BooleanFieldEditor(boolean hasDifferingValues, Boolean value) {
        super(hasDifferingValues);

        BooleanComboBox m_booleanComboBox =
                new BooleanComboBox(new String[]{"true", "false"},
                        this, createFocusRequester());
        // The combo box is initialised before it is installed. A null Boolean is passed straight
        // to init.
        m_booleanComboBox.init(value);
        setComponent(m_booleanComboBox);
    }

    @Override
    public boolean isFreeTextAllowed() {
        return false;
    }

    @Override
    protected Boolean readValue() {
        return getComponent().getValue();
    }

    @Override
    public void writeValue(Boolean newValue) throws IllegalArgumentException {
        getComponent().setValue(newValue);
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

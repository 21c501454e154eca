/*
 * Wraps a check box as a form value that has no validator and no label, so FormPanel places it
 * directly without an error wrapper. Each click fires the value's listeners, and getting or
 * setting the value maps to the box's selected state.
 */
package com.nordedex.plugins.cloud.ui.forms;

import com.nordedex.geneious.publicapi.components.GCheckBox;

import javax.swing.JComponent;

public class CheckBoxFormValue extends FormValue<Boolean> {
    private final GCheckBox checkBox;

    public CheckBoxFormValue(String text) {
        super(Validators.NONE);
        checkBox = new GCheckBox(text);
        // Action events come from user clicks, while setSelected only fires item and change
        // events, so setValue and setChecked do not notify these listeners.
        checkBox.addActionListener(event -> listeners.fire());
    }

    public static CheckBoxFormValue create(String text) {
        return new CheckBoxFormValue(text);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public JComponent getComponent() {
        return checkBox;
    }

    public Boolean isChecked() {
        return checkBox.isSelected();
    }

    public void setChecked(Boolean checked) {
        this.checkBox.setSelected(checked);
    }

    @Override
    public void setValue(Boolean checked) {
        setChecked(checked);
    }

    @Override
    public Boolean getValue() {
        return isChecked();
    }
}

/*
 * Builds the text field editor for integer, double or string metadata, with the constructor used
 * choosing the NotesTextField subclass that parses the text. Each public constructor first runs
 * the private one to record the multiple-values flag and the constraints. It then creates the
 * component, wired to this editor's change and data forwarders and a focus requester, and installs
 * it. Reading, writing, change tracking and focus are delegated to that component. Validation
 * treats the empty string specially before the inherited constraint check. Over-long strings are
 * shortened on load, and saving them then asks for confirmation.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.notes.Acceptor;

import java.util.List;

import javax.swing.event.ChangeListener;

import jebl.math.MachineAccuracy;

/**
 * Provides the fields used in the metadata editor for each of the singular data types - i.e. String, Integer, and Double
 */
class TextFieldEditor<ValueType> extends FieldEditor<NotesTextField, ValueType> {

    /**
     * Longer strings are cut to the first 19980 characters plus the 20-character marker "...
     * (value too long)", giving exactly 20000.
     */
    static final int maxTextLength = 20000;

    /**
     * Only the string constructor sets this flag, and it makes confirmSave ask before the
     * shortened value overwrites the stored one.
     */
    private boolean truncated = false;

    public TextFieldEditor(Integer bNumberStringObject, boolean nullObject, List<Constraint> constraints) {

        this(nullObject, constraints);

        // This variant parses with Integer.parseInt and caps its width at the text of
        // Integer.MAX_VALUE.
        NotesTextField cb = new NumberTextField<Integer>(bNumberStringObject, nullObject, createChangeForwarder(), createDataForwarder()) {

            @Override
            protected Integer getValueFromStringWhenNotNullOrEmpty(String str) { return Integer.parseInt(str); }

            @Override
            protected Number getMinimumSizeValue() {
                return Integer.MAX_VALUE;
            }
        };

        setComponent(cb);
    }

    public TextFieldEditor(Double bNumberStringObject, boolean nullObject, List<Constraint> constraints) {

        this(nullObject, constraints);

        NotesTextField tf = new NumberTextField<Double>(bNumberStringObject, nullObject, createChangeForwarder(), createDataForwarder()) {

            @Override
            protected Double getValueFromStringWhenNotNullOrEmpty(String str) { return Double.parseDouble(str); }

            @Override
            protected void setTextFromValue(final Number value) {
                final Double dvalue = (Double)value;
                // Whole numbers drop the fraction, so 3.0 shows as "3" while 3.25 keeps its usual
                // text.
                if(MachineAccuracy.same(dvalue % 1, 0d)) {
                    setText("" + value.intValue());
                } else {
                    super.setTextFromValue(value);
                }
            }


            @Override
            protected Number getMinimumSizeValue() {
                return Double.MAX_VALUE;
            }
        };
        setComponent(tf);
    }

    public TextFieldEditor(String bNumberStringObject, boolean nullObject, List<Constraint> constraints) {

        this(nullObject, constraints);

        if(bNumberStringObject != null && bNumberStringObject.length() > maxTextLength) {
            truncated = true;
            bNumberStringObject = bNumberStringObject.substring(0, maxTextLength - 20) + "... (value too long)";
        }

        // String fields need no parsing: the text itself is the value.
        NotesTextField tf = new NotesTextField<String>(bNumberStringObject, nullObject, createChangeForwarder(), createDataForwarder(), createFocusRequester(), this) {

            @Override
            protected String getValueFromStringWhenNotNullOrEmpty(String str) { return str; }

            @Override
            protected String getMinimumSizeValue() {
                return "mmmmmmmmmmmmmmmmmmmm";
            }
        };
        setComponent(tf);
    }

    @Override
    public boolean confirmSave() {
        if(truncated) {
            // Only a truncated value prompts, and the dialog's result becomes the return value.
            return Dialogs.showContinueCancelDialog(
                    "<html><b>A value for one of your meta-data fields has been truncated because it is too long.</b>" +
                            "<br><br>If you save then the truncated value will over-write the original value.</html>",
                    "Truncated Value", null, Dialogs.DialogIcon.WARNING);
        }
        return true;
    }

    @Override
    public void setDocumentField(DocumentField documentField) {
        // The component must already exist here, which each public constructor ensures before this
        // editor can be handed out.
        getComponent().setColumns(40);
        super.setDocumentField(documentField);
    }

    /**
     * Constraints are set before the component is built, because building it already validates the
     * initial text through isValid.
     */
    private TextFieldEditor(boolean nullObject, List<Constraint> constraints) {
        super(nullObject);
        setConstraints(constraints);
    }

    @Override
    protected ValueType readValue() {
        //noinspection unchecked
        return (ValueType) getComponent().getValue();
    }

    @Override
    public void setConstraints(List<Constraint> constraints) {
        super.setConstraints(constraints);
    }

    @Override
    public void writeValue(ValueType value) throws IllegalArgumentException {
        //noinspection unchecked
        getComponent().setValue(value);

        // With assertions enabled, this checks that the value reads back equal. For example, 2.0
        // written to a double field shows "2" and parses back to 2.0.
        assert(value == null && getComponent().getValue() == null || (value != null && value.equals(getComponent().getValue())));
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

    @Override
    public boolean isValid(ValueType proposedValue) {
        // An empty string passes without consulting any constraint.
        if("".equals(proposedValue)) return true;
        
        if(proposedValue instanceof Number && "-".equals(proposedValue.toString())) return false;

        return super.isValid(proposedValue);
    }

    /**
     * Being an inner class lets it pass this editor's focus requester and the editor itself to
     * NotesTextField. Its ValueType parameter is separate from the editor's own.
     */
    abstract class NumberTextField<ValueType extends Number> extends NotesTextField<Number> {
        public NumberTextField(Number bNumberStringObject, boolean nullObject, ChangeListener changeListener, Acceptor dataChangeListener) {
            super(bNumberStringObject, nullObject, changeListener, dataChangeListener,
                    TextFieldEditor.this.createFocusRequester(), TextFieldEditor.this);
        }
    }
}

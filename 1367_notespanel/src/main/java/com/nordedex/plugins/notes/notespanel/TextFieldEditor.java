/*
 * Edits an Integer, Double or String note through a NotesTextField subclass chosen by which public
 * constructor is called. Each public constructor first runs the private one to set the multi-value
 * flag and constraints, then installs its field. Number fields accept an insert only if the
 * resulting text parses, and they limit where a minus sign may go. String values longer than
 * MAX_VALUE_LENGTH are shortened, and confirmSave asks before the shortened text is saved over the
 * original. Value, change-tracking and focus calls are passed to the field.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.notes.DataChangeListener;

import java.awt.Toolkit;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import jebl.math.MachineAccuracy;

class TextFieldEditor<ValueType> extends NoteFieldComponent<NotesTextField, ValueType> {

    /**
     * Longer strings are cut to 19980 characters plus a 20-character suffix. A 25000-character
     * value therefore becomes exactly 20000 characters.
     */
    static final int MAX_VALUE_LENGTH = 20000;

    /**
     * Set only by the String constructor and read by confirmSave.
     */
    private boolean truncated = false;

    public TextFieldEditor(Integer value, boolean isMulti, List<Constraint> constraints) {
        this(isMulti, constraints);

        setEditingComponent(new NumberTextField<Integer>(value, isMulti, getChangeListener(), getDataChangeListener()) {

            protected Integer getValueFromStringWhenNotNullOrEmpty(String value) {
                return Integer.parseInt(value);
            }

            @Override
            protected Number getMinimumSizeValue() {
                // The widest int text sets the preferred width through
                // NotesTextField.getPreferredSize.
                return Integer.MAX_VALUE;
            }
        });
    }

    public TextFieldEditor(Double value, boolean isMulti, List<Constraint> constraints) {
        this(isMulti, constraints);
        setEditingComponent(new NumberTextField<Double>(value, isMulti, getChangeListener(), getDataChangeListener()) {
            protected Double getValueFromStringWhenNotNullOrEmpty(String value) {
                return Double.parseDouble(value);
            }

            protected void setTextFromValue(final Number value) {
                // Whole-number doubles show without a decimal part; for example, 3.0 shows as "3",
                // while 2.5 goes through the default "2.5".
                if (MachineAccuracy.same((Double) value % 1.0, 0.0)) {
                    setText("" + value.longValue());
                } else {
                    super.setTextFromValue(value);
                }
            }

            @Override
            protected Number getMinimumSizeValue() {
                // The text of Double.MAX_VALUE sets the preferred width.
                return Double.MAX_VALUE;
            }
        });
    }

    public TextFieldEditor(String value, boolean isMulti, List<Constraint> constraints) {
        this(isMulti, constraints);

        if(value != null && value.length() > MAX_VALUE_LENGTH) {
            truncated = true;
            value = value.substring(0, MAX_VALUE_LENGTH-20) + "... (value too long)";
        }

        setEditingComponent(new NotesTextField<String>(value, isMulti, getChangeListener(), getDataChangeListener(), getFocusHandler(), this) {

            // The data listener and the validity colour see wholeString before insertStringSuper
            // updates the document, and the change listener fires after the update.
            protected void onInsert(int offs, String str, AttributeSet a, String wholeString, NotesTextFieldDocument myDocument) throws BadLocationException {
                getDataChangeListener().valueChanged(wholeString);
                doCheck(wholeString);
                myDocument.insertStringSuper(offs, str, a);
                getChangeListener().stateChanged(new ChangeEvent(this));
            }


            protected String getValueFromStringWhenNotNullOrEmpty(String s) {
                return s;
            }

            @Override
            protected String getMinimumSizeValue() {
                // Twenty wide glyphs set the preferred width of string fields.
                return "mmmmmmmmmmmmmmmmmmmm";
            }
        });
    }

    public boolean confirmSave() {
        if(truncated) {
            // Returns the user's choice: false cancels the save.
            return Dialogs.showContinueCancelDialog(
                    "<html><b>A value for one of your meta-data fields has been truncated because it is too long.</b><br><br>" +
                    "If you save then the truncated value will over-write the original value.</html>",
                    "Truncated Value", null, Dialogs.DialogIcon.WARNING);
        } else {
            return true;
        }
    }

    @Override
    public void configureField(DocumentField field) {
        // Replaces the 80 columns set by NotesTextField before the base class configures the
        // field.
        getEditingComponent().setColumns(40);
        super.configureField(field);
    }

    private abstract class NumberTextField<ValueType extends Number> extends NotesTextField<Number> {

        public NumberTextField(Number number, boolean isMulti, ChangeListener changeListener, DataChangeListener dataChangeListener) {
            // Gives the enclosing editor as the validity source, so doCheck uses this editor's
            // constraints.
            super(number, isMulti, changeListener, dataChangeListener, TextFieldEditor.this.getFocusHandler(), TextFieldEditor.this);
        }

        protected void onInsert(int offs, String str, AttributeSet a, String wholeString, NotesTextFieldDocument myDocument) throws BadLocationException {
             try {
                 boolean atStart = offs == 0;
                 boolean minusSign = str.equals("-");
                 // Checks the text already in the document, not the string being inserted.
                 boolean alreadyMinus = getText(0, myDocument.getLength()).indexOf("-") != -1;
                 // A minus sign is only accepted at the start and only once
                 if (atStart && !alreadyMinus || !atStart && !minusSign || !alreadyMinus && !minusSign) {
                     // A lone minus skips notifying the data listener.
                     if(!wholeString.equals("-")) {
                        getDataChangeListener().valueChanged(getValueFromString(wholeString));
                     }
                     doCheck(wholeString);
                     myDocument.insertStringSuper(offs, str, a);
                     getChangeListener().stateChanged(new ChangeEvent(this));
                 }
             } catch (final NumberFormatException nfe) {
                 // A NumberFormatException from parsing wholeString stops the insert before
                 // insertStringSuper, so the text stays unchanged and the user hears a beep.
                 Toolkit.getDefaultToolkit().beep();
             }
        }

    }

    private TextFieldEditor(boolean isMulti, List<Constraint> constraints) {
        super(isMulti);
        setConstraints(constraints);
    }

    protected ValueType getValueFromEditingComponent(){
        return (ValueType) getEditingComponent().getValue();
    }

    public void setConstraints(List<Constraint> constraints){
        super.setConstraints(constraints);
    }

    public void setValue(ValueType value) throws IllegalArgumentException{
        getEditingComponent().setValue(value);
        // Checks the round trip. A Double 3.0 is shown as "3" and parses back to 3.0, so it
        // passes.
        assert value == null && getEditingComponent().getValue() == null || value != null && value.equals(getEditingComponent().getValue());
    }

    public boolean hasChanges() {
        return getEditingComponent().hasChanges();
    }

    public void resetOriginalValue() {
        getEditingComponent().resetOriginalValue();
    }

    public void focusEditingComponent() {
        getEditingComponent().requestFocus();
    }

    public String getEditedText() {
        return getEditingComponent().getText();
    }

    public boolean isValid(ValueType value) {
        // An empty string is accepted before the base class's constraints are consulted.
        if("".equals(value)) {
            return true;
        }
        if(value instanceof Number && "-".equals(value.toString())) {
            return false;
        }
        return super.isValid(value);
    }
}

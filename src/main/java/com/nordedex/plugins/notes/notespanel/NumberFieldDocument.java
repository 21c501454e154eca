/*
 * Filters input for numeric fields, allows one hyphen only at offset zero, and validates the
 * resulting text before inserting it. A NumberFormatException from parsing partial input is
 * answered with a beep instead of being thrown. On insert the beep also cancels the edit. On
 * remove the deletion has already happened.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.utilities.TextFilter;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumberFieldDocument extends PlainDocument {

    private final NotesTextField textField;

    NumberFieldDocument(NotesTextField textField) {
        this.textField = textField;
    }

    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {

        str = TextFilter.filter(str);

        try {
            boolean atStartOfString = offset == 0;
            boolean insertingHyphen = str.equals("-");
            boolean hasHyphen = textField.getText().contains("-");

            // a hyphen may only be inserted once, at the start
            if(insertingHyphen && (hasHyphen || !atStartOfString)) {
                // Rejected hyphens beep and leave the text unchanged. For example, "-" typed at
                // offset 2 of "12" is refused.
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            // A hyphen typed into an empty field is left out of the candidate, so the lone "-" is
            // checked as empty text and accepted.
            String copyOfCurrentStringUnderCurrentEditingConditionsBecauseAtThisPointInEditingEventTheTextEditorComboBoxStillContainsTheOldString = textField.getText().substring(0, offset) +
                    ((insertingHyphen && getLength() == 0) ? "" : str) +
                    textField.getText().substring(offset);
            // Parsing throws before super.insertString when the result would not be a number, so
            // the edit is dropped. For example, "a" typed into "12" beeps and "12" remains.
            textField.doCheck(copyOfCurrentStringUnderCurrentEditingConditionsBecauseAtThisPointInEditingEventTheTextEditorComboBoxStillContainsTheOldString);
            super.insertString(offset, str, a);


            textField.fireListeners(this);

        } catch (NumberFormatException nfe) { Toolkit.getDefaultToolkit().beep(); }
    }

    public void remove(int offs, int len) throws BadLocationException {
        // A remainder that no longer parses, such as "-" left from "-5", stays in place. By then
        // the change listener has fired, and the data listener has not.
        super.remove(offs, len);
        try {
            textField.fireListeners(this);
            textField.doCheck(textField.getText());
        } catch(NumberFormatException x) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

}

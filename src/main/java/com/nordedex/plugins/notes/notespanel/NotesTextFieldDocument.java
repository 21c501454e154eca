/*
 * Filters text inserted into string fields through TextFilter, checks what the text will read like
 * after each edit, and then notifies the owning field.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.utilities.TextFilter;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NotesTextFieldDocument extends PlainDocument {

    private final NotesTextField textField;

    NotesTextFieldDocument(NotesTextField textField) {
        this.textField = textField;
    }

    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {

        str = TextFilter.filter(str);
        // The field still shows the old text at this point, so the candidate is assembled by hand:
        // inserting "X" at offset 1 of "ab" checks "aXb".
        String copyOfCurrentStringUnderCurrentEditingConditionsBecauseAtThisPointInEditingEventTheTextEditorComboBoxStillContainsTheOldString = textField.getText().substring(0, offset) + str + textField.getText().substring(offset);
        textField.doCheck(copyOfCurrentStringUnderCurrentEditingConditionsBecauseAtThisPointInEditingEventTheTextEditorComboBoxStillContainsTheOldString);
        super.insertString(offset, str, a);
        textField.fireListeners(this);
    }

    /**
     * super.remove has already applied the deletion, so the field's own text is the one to check.
     */
    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
        textField.fireListeners(this);
        textField.doCheck(textField.getText());
    }

}

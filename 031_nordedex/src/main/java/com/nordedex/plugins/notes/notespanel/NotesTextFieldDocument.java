/*
 * A Swing plain-text document that routes edits through its owning NotesTextField rather than
 * applying them directly. Inserts are checked as XML character data; a tab or newline moves focus,
 * and other text goes to the field's onInsert with the would-be text. Removals parse the remaining
 * text, notify the data-change listener, and only then delete.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jdom.Verifier;

public class NotesTextFieldDocument extends PlainDocument {

    private final NotesTextField textField;

    NotesTextFieldDocument(NotesTextField textField) {
        this.textField = textField;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException {
        if (str.equals("")) return;
        // The verifier returns null when every character is legal XML character data; otherwise
        // the message is shown and nothing is inserted.
        String errorMessage = Verifier.checkCharacterData(str);
        if(errorMessage != null) {
            Dialogs.showMessageDialog("Could not change value. " + errorMessage);
            return;
        }

        if (str.equals("\t")) {
            textField.transferFocus();
            return;
        } else if (offs == -5) {
            // offset -5 means: insert at the caret position
            super.insertString(textField.getCaretPosition(), str, a);
            return;
        }

        if (str.equals("\n")) {
            textField.transferFocusSomewhere();
            return;
        }

        // Despite its name, offset holds the selection length, and any selection is removed before
        // the new text is built.
        int offset = textField.getSelectionEnd() - textField.getSelectionStart();
        if (offset > 0) {
            remove2(textField.getSelectionStart(), offset);
        }
        // The new text is built from the field's current text, so offs must lie within 0 to its
        // length; for example, "ab" with offs 1 and "x" gives "axb".
        String text = textField.getText().substring(0, offs) + str + textField.getText().substring(offs);
        textField.onInsert(offs, str, a, text, this);
        if (str.contains("\n")) textField.invalidate();
    }

    protected void insertStringSuper(int offs, String str, AttributeSet a)
            throws BadLocationException {
        super.insertString(offs, str, a);
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
        // Only single-character removals take effect here; other lengths are ignored.
        if (len == 1) {
            remove2(offs, len);
        }
    }

    public void remove2(int offs, int len) throws BadLocationException {
        try {
            String text = textField.getText().substring(0, offs) + textField.getText().substring(offs + len);
            if (text.equals("") || text.equals("-")) {
                textField.getDataChangeListener().a("");
            } else {
                Object value = textField.getValueFromString(text);
                if (!textField.isEmptyHyphen())
                    textField.getDataChangeListener().a(value);
                textField.doCheck(textField.getText().substring(0, offs) + textField.getText().substring(offs + len));
            }
            // The document changes only after parsing and the listener succeed; a
            // NumberFormatException skips the removal and beeps instead.
            super.remove(offs, len);
        } catch (NumberFormatException nfe) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

}

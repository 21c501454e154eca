/*
 * Document that accepts an insertion only if the whole resulting text passes JDOM's
 * Verifier.checkElementName, which returns null for a valid name; any other result beeps and
 * leaves the text unchanged. When spaces are allowed they are stripped before the check, so the
 * name is judged without them. Only insertions are checked here.
 */
package com.nordedex.components;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jdom.Verifier;

public class ValidXMLElementName extends PlainDocument {
    private boolean spacesAllowed;

    public ValidXMLElementName(boolean spacesAllowed) {
        this.spacesAllowed = spacesAllowed;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
        // The check runs on the text as it would be after the insertion, not on the inserted piece
        // alone.
        String textSearched = getText(0, offset) + str + getText(offset, getLength() - offset);
        String error;
        if(spacesAllowed) {
            error = Verifier.checkElementName(textSearched.replaceAll(" ", ""));
        }
        else {
            error = Verifier.checkElementName(textSearched);
        }

        if (error == null) {
            super.insertString(offset, str, attributes);
        }
        else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}

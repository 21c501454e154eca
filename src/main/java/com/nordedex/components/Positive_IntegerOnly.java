package com.nordedex.components;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that accepts only digits; any other insertion beeps and leaves the text unchanged.
 */
public class Positive_IntegerOnly extends PlainDocument {
    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }
        super.insertString(offset, str, attr);
    }
}

package com.nordedex.components;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that accepts decimal number text: digits, at most one decimal point and at most one
 * dash, which must come first. Partial input such as "-", "." or "-." is allowed. A rejected
 * insertion beeps and leaves the text unchanged.
 */
public class Negative_Positive_DoubleOnly extends PlainDocument {
    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }
        String current = getText(0, getLength());
        String result = current.substring(0, offset) + str + current.substring(offset);
        if (!isPartialDecimal(result)) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        super.insertString(offset, str, attr);
    }

    private static boolean isPartialDecimal(String text) {
        boolean seenPoint = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '-') {
                if (i != 0) {
                    return false;
                }
            } else if (c == '.') {
                if (seenPoint) {
                    return false;
                }
                seenPoint = true;
            } else if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }
}

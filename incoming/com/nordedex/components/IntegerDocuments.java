/*
 * Builds plain-text documents whose filter checks every insertion or replacement and lets it
 * through only when each new character is a digit; otherwise the whole edit is dropped with a
 * beep.
 */
package com.nordedex.components;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Creates text documents that accept only non-negative whole numbers.
 */
public class IntegerDocuments {

    private IntegerDocuments() {
    }

    /**
     * @return a new document into which only digits can be typed or pasted; anything else beeps
     */
    public static Document create() {
        PlainDocument document = new PlainDocument();
        document.setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Typing and pasting go through replace with a zero-length span, so one check
                // covers both.
                replace(fb, offset, 0, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // A null text is a pure deletion and passes unchecked, so digits can always be
                // erased.
                if (text != null) {
                    for (int i = 0; i < text.length(); i++) {
                        if (!Character.isDigit(text.charAt(i))) {
                            Toolkit.getDefaultToolkit().beep();
                            // One bad character rejects the whole string, so pasting "12a" inserts
                            // nothing.
                            return;
                        }
                    }
                }
                super.replace(fb, offset, length, text, attrs);
            }
        });
        return document;
    }
}

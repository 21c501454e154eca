package com.nordedex.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field documents that accept only numbers.
 */
public class InputDocuments {
    private InputDocuments() {
    }

    /**
     * @return a document accepting a whole number, optionally negative
     */
    public static Document createIntegerDocument() {
        return new PatternDocument("-?\\d*");
    }

    /**
     * @return a document accepting a decimal number, optionally negative
     */
    public static Document createDecimalDocument() {
        return new PatternDocument("-?\\d*\\.?\\d*");
    }

    /**
     * @return a document accepting a length: a whole number that is not negative
     */
    public static Document createLengthDocument() {
        return new PatternDocument("\\d*");
    }

    /** Refuses any edit after which the whole text would not match the pattern. */
    private static class PatternDocument extends PlainDocument {
        private final String pattern;

        PatternDocument(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
            if (str == null) {
                return;
            }
            String text = getText(0, getLength());
            if ((text.substring(0, offset) + str + text.substring(offset)).matches(pattern)) {
                super.insertString(offset, str, a);
            }
        }

        @Override
        public void remove(int offset, int length) throws BadLocationException {
            String text = getText(0, getLength());
            if ((text.substring(0, offset) + text.substring(offset + length)).matches(pattern)) {
                super.remove(offset, length);
            }
        }
    }
}

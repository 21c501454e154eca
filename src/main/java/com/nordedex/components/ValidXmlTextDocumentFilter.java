/*
 * Document filter that routes inserts and removals through replace, builds the text each edit
 * would produce and checks every character of it before the edit is applied. A character outside
 * the allowed set throws BadLocationException, which stops the edit.
 */
package com.nordedex.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

public class ValidXmlTextDocumentFilter extends DocumentFilter {

    /**
     * Code of the last character of the whole text after the latest accepted edit, or 0 if that
     * text is empty.
     */
    public int lastChar = 0;
    
    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws
            BadLocationException {

        if (string == null) {
            return;
        }
        else {
            // An insert is a replace of zero characters, so it gets the same check.
            replace(fb, offset, 0, string, attr);
        }
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        // Removals are checked too, because the whole remaining text is validated.
        replace(fb, offset, length, "", null);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws
            BadLocationException {

        Document doc = fb.getDocument();
        int currentLength = doc.getLength();
        String currentContent = doc.getText(0, currentLength);
        String beforeOffset = currentContent.substring(0, offset);
        // Skips the replaced range; for example content "abc", offset 1, length 1 and text "XY"
        // give "a" + "XY" + "c" = "aXYc".
        String afterOffset = currentContent.substring(length + offset,
                currentLength);
        String proposedResult = beforeOffset +
                (text == null ? "" : text) + afterOffset;


        // Validation comes before fb.replace, so a thrown exception leaves the document unchanged.
        lastChar = validateText(proposedResult, offset);
        fb.replace(offset, length, text, attrs);
    }

    /**
     * Checks that every character is a tab, newline, carriage return or in the range 0x20 to 0xFF.
     *
     * @return the last character of the text, or 0 if it is empty
     * @throws BadLocationException if a character is not allowed
     */
    private int validateText(String text, int offset) throws BadLocationException {
        char c = 0;
        for (char t : text.toCharArray()) {
            c = (char) t;
            if ((c == '\t') || (c == '\n') || (c == '\r')
                    || ((c >= '\u0020') && (c <= '\u00ff'))) {
                continue;
            }

            throw new BadLocationException(text, offset);
        }
        return c;
    }
}

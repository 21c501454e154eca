package com.nordedex.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Only allows basic printable text characters as input. This includes any character from 32 to 255,
 * as well as tabs, newlines and carriage returns.
*/
class PrintableTextFilter extends DocumentFilter {
    /**
     * Holds the last character checked; an empty result gives 0.
     */
    int lastChecked = 0;

    public void insertString(FilterBypass fp, int offset, String text, AttributeSet attrSet)
            throws BadLocationException {
        if(text == null)
            return;
        // Inserts go through replace so every edit is checked the same way.
        replace(fp, offset, 0, text, attrSet);
    }

    public void remove(FilterBypass fp, int offset, int length) throws BadLocationException {
        replace(fp, offset, length, "", null);
    }

    public void replace(FilterBypass fp, int offset, int length, String text,
            AttributeSet attrs) throws BadLocationException {
        Document doc = fp.getDocument();
        int len = doc.getLength();
        // The whole resulting text is rebuilt and checked, not only the inserted part.
        StringBuilder fullText = new StringBuilder(doc.getText(0, len));
        String start = fullText.substring(0, offset);
        String end = fullText.substring(length + offset, len);

        fullText = new StringBuilder(start + (text == null ? "" : text) + end);
        // A rejected character throws before fp.replace, so the document is left unchanged.
        lastChecked = checkChars(fullText.toString(), offset);
        fp.replace(offset, length, text, attrs);
    }

    /**
     * Printable characters are inclusively within the range 32-255 as well as tab, newline and
     * carriage return.
     *
     * @param str the string to check
     * @param offset where to insert the text (for BadlocationException if necessary)
     * @return the last char checked
     * @throws BadLocationException if char is not printable
     */
    private int checkChars(String str, int offset) throws BadLocationException {
        int c = 0;
        for (char car : str.toCharArray()) {
            // Allowed: tab, newline, return and chars 32 to 255; e.g. 0x7f passes but 0x100 is
            // rejected.
            if(car != '\t' && car != '\n' && car != '\r' && (car < 32 || car > 0xff)) {
                throw new BadLocationException(str, offset);
            }
            c = car;
        }
        return c;
    }
}

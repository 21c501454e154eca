/*
 * Document filter that passes inserts and removals through replace. Each edit builds the whole
 * text the document would hold afterwards and checks every character. An edit that leaves any
 * character outside tab, line feed, carriage return or codes 32 to 255 throws BadLocationException
 * before the document changes. lastChar keeps the code of the last character of the accepted text,
 * or 0 when that text is empty.
 */
package com.nordedex.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class XmlTextDocumentFilter extends DocumentFilter{
    int lastChar = 0;

    @Override
    public void insertString(DocumentFilter.FilterBypass fb, int offset, String str, AttributeSet attr) throws BadLocationException {
        //This method is called when
        //characters are inserted into the document.
        if (str == null)
            return;
        // Routing through replace means inserted text gets the same check as replacements.
        replace(fb, offset, 0, str, attr);
    }

    @Override
    public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
        // Removals are checked too, on the text that would remain.
        replace(fb, offset, length, "", null);
    }


    @Override
    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String str, AttributeSet attr) throws BadLocationException{
        //This method is called when
        //text is replaced in the document.
        //str will be null if just removing.
        Document doc = fb.getDocument();

        int origLength = doc.getLength();
        String origText = doc.getText(0, origLength);

        String left = origText.substring(0, offset);
        String right = origText.substring(length + offset, origLength);


        lastChar = validateText(left + (str == null ? "" : str) + right, offset);

        // Reached only when validateText did not throw, so rejected text never reaches the
        // document.
        fb.replace(offset, length, str, attr);

    }

    private int validateText(String text, int offset) throws BadLocationException {
        int c = 0;
        for(char character : text.toCharArray()) {
            if(character == 9 || character == 10 || character == 13 || (character >= 32 && character <= 255)) {
                c = character;
            } else {
                throw new BadLocationException(text, offset);//not allowed
            }
        }
        return c;
    }
}

/*
 * Text field that can stand for several differing values: given null it empties itself, shows a
 * Multiple values watermark and reports null until the user edits it.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.WatermarkTextField;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextFieldSupportingMultipleValues extends WatermarkTextField {

    /**
     * True only from a null setter call until the next document change.
     */
    private boolean hasMultipleValues = false;

    public TextFieldSupportingMultipleValues() {
         super("");

    }

    public void setTextOrNullForMultipleValues(String text) {
        setWatermark(text == null ? "Multiple values" : "");
        if (text != null) {
            setText(text);
        } else {
            hasMultipleValues = true;
            setText("");
        }
        // Any insert, removal or attribute change in the document clears the flag and the
        // watermark, so a field the user has emptied returns an empty string rather than null.
        getDocument().addDocumentListener(new DocumentListener() {
            private void clearMultipleValues() {
                hasMultipleValues = false;
                setWatermark("");
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                clearMultipleValues();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                clearMultipleValues();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                clearMultipleValues();
            }
        });
    }

    public String getTextOrNullForMultipleValues() {
        return hasMultipleValues ? null : getText();
    }
}

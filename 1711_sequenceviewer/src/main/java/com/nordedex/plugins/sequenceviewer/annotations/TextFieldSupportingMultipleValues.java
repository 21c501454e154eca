/*
 * A text field that can stand for several differing values. Passing null to
 * setTextOrNullForMultipleValues leaves the field empty with a "Multiple values" watermark, and
 * getTextOrNullForMultipleValues then returns null instead of text. Any document edit clears the
 * watermark and the multiple-values state, after which the typed text is returned.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.WatermarkTextField;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextFieldSupportingMultipleValues extends WatermarkTextField {
    /**
     * True only while the field stands for differing values and the document listener has not
     * reset it.
     */
    private boolean hasMultipleValues = false;

    public TextFieldSupportingMultipleValues() {
        super("");
        addClearWatermarkListener();
    }

    public void setTextOrNullForMultipleValues(String text) {
        setWatermark(text == null ? "Multiple values" : "");
        if(text != null) {
            setText(text);
        }
        else {
            hasMultipleValues = true;
            setText("");
        }
        addClearWatermarkListener();
    }

    private void addClearWatermarkListener() {
        getDocument().addDocumentListener(new DocumentListener(){
            private void resetState() {
                hasMultipleValues = false;
                setWatermark("");
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                resetState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                resetState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                resetState();
            }
        });
    }

    public String getTextOrNullForMultipleValues() {
        return hasMultipleValues ? null : getText();
    }
}

// Stand-in for org.virion.jam.components.WholeNumberField (JAM Swing toolkit; not served by any registry).
package org.virion.jam.components;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that only accepts digits, for a whole number between a minimum and a maximum.
 */
public class WholeNumberField extends JTextField {
    private final int min;
    private final int max;

    public WholeNumberField(int min, int max) {
        this.min = min;
        this.max = max;
        setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                if (str == null) {
                    return;
                }
                for (int i = 0; i < str.length(); i++) {
                    if (!Character.isDigit(str.charAt(i)) && !(str.charAt(i) == '-' && offs == 0 && i == 0 && WholeNumberField.this.min < 0)) {
                        return;
                    }
                }
                super.insertString(offs, str, a);
            }
        });
    }

    public void setValue(int value) {
        setText(Integer.toString(value));
    }

    /**
     * @return the value, clamped to the range; the minimum when the field holds no number
     */
    public int getValue() {
        int value;
        try {
            value = Integer.parseInt(getText().trim());
        } catch (NumberFormatException e) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}

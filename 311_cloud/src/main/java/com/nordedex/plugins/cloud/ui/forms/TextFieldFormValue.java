/*
 * Adapts a Swing text field as a string form value: every document insert, removal or attribute
 * change fires the value's listeners, and the value is the field's text. The factories choose the
 * field type and the validator. Required fields get NOT_EMPTY and optional ones NONE, and the
 * email factory puts the address check ahead of that.
 */
package com.nordedex.plugins.cloud.ui.forms;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextFieldFormValue extends FormValue<String> {
    private final String label;
    private final JTextField textField;

    public TextFieldFormValue(String label, JTextField textField, Validators.Validator validator) {
        super(validator);
        this.label = label;
        this.textField = textField;
        // Listening on the document rather than for action events catches every edit, including
        // setText, not only Enter.
        this.textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                listeners.fire();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                listeners.fire();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                listeners.fire();
            }
        });
    }

    public static TextFieldFormValue create(String label, boolean required) {
        Validators.Validator validator;
        if (required) {
            validator = Validators.NOT_EMPTY;
        } else {
            validator = Validators.NONE;
        }
        return new TextFieldFormValue(label, new JTextField(), validator);
    }

    public static TextFieldFormValue createEmail(String label, boolean required) {
        Validators.Validator validator;
        if (required) {
            validator = Validators.NOT_EMPTY;
        } else {
            validator = Validators.NONE;
        }
        // VALID_EMAIL passes blank text, so an optional email may be empty. When the field is
        // required, an empty field fails NOT_EMPTY instead, and "a@b" passes both checks.
        return new TextFieldFormValue(label, new JTextField(), Validators.VALID_EMAIL.and(validator));
    }

    public static TextFieldFormValue createPassword(String label, boolean required) {
        Validators.Validator validator;
        if (required) {
            validator = Validators.NOT_EMPTY;
        } else {
            validator = Validators.NONE;
        }
        // JPasswordField masks the input, yet getText on it still returns the typed characters.
        return new TextFieldFormValue(label, new JPasswordField(), validator);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public JComponent getComponent() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    @Override
    public void setValue(String text) {
        setText(text);
    }

    @Override
    public String getValue() {
        return getText();
    }
}

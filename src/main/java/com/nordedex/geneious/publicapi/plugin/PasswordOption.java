/*
 * Keeps a password typed into a JPasswordField as a string option value, and controls whether it
 * persists. The savePassword flag, set at construction or read back from XML, decides whether
 * toXML keeps the value and default value and what shouldSaveValue reports. Edits in the field are
 * pushed back through valueChangedFromComponent, while setValueOnComponent writes values into the
 * field.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;

/**
 * An option holding a password typed in a password field. The password is only saved (to XML and
 * preferences) when the option was created with savePassword true.
 */
public class PasswordOption extends Options.Option<String, JPasswordField> {
    private final boolean savePassword;

    /**
     * @param savePassword whether the password is stored with the other values and in preferences
     */
    public PasswordOption(String name, String label, boolean savePassword) {
        super(name, label, "");
        this.savePassword = savePassword;
        // Ties preference restoring to the same flag, so a password that is not saved is not
        // restored either.
        setRestorePreferenceApplies(savePassword);
    }

    protected PasswordOption(Element element) throws XMLSerializationException {
        super(element);
        // A missing savePassword child gives null, which parseBoolean turns into false, so such
        // XML yields an option that does not save.
        savePassword = Boolean.parseBoolean(element.getChildText("savePassword"));
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Removing value and defaultValue keeps an unsaved password out of the XML; the flag is
        // still appended so the XML constructor can read it back.
        if (!savePassword) {
            element.removeChild("value");
            element.removeChild("defaultValue");
        }
        element.addContent(new Element("savePassword").setText(Boolean.toString(savePassword)));
        return element;
    }

    @Override
    public boolean shouldSaveValue() {
        return savePassword;
    }

    /**
     * @return the password as typed
     */
    public String getPassword() {
        String value = getValue();
        // Null becomes the empty string, so callers need no null check.
        return value == null ? "" : value;
    }

    @Override
    public String getValueFromString(String valueString) {
        return valueString;
    }

    @Override
    protected void setValueOnComponent(JPasswordField component, String value) {
        component.setText(value == null ? "" : value);
    }

    @Override
    protected JPasswordField createComponent() {
        final JPasswordField field = new JPasswordField(15);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // Each event reports the whole field contents: typing "ab" then deleting "b"
                // reports "a", "ab", "a".
                valueChangedFromComponent(new String(field.getPassword()));
            }

            public void removeUpdate(DocumentEvent e) {
                valueChangedFromComponent(new String(field.getPassword()));
            }

            public void changedUpdate(DocumentEvent e) {
                valueChangedFromComponent(new String(field.getPassword()));
            }
        });
        return field;
    }
}

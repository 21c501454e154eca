/*
 * Shows a labelled text field holding the extraction name, filled with the generated default and
 * indented 25 pixels from the left. Owners enable or disable it as a unit, and may place only the
 * field into another options panel.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class NamePanel extends GPanel {

    private final JLabel nameLabel;
    private final JTextField nameField;

    NamePanel(String defaultName) {
        super(new BorderLayout(8, 8));
        nameLabel = new JLabel("Extraction name:");
        nameField = new GTextField(30);
        nameField.setText(defaultName);
        add(nameLabel, BorderLayout.WEST);
        add(nameField, BorderLayout.CENTER);
        setBorder(new EmptyBorder(0, 25, 0, 0));
    }

    public void setText(String text) {
        nameField.setText(text);
    }

    public void setLabel(String text) {
        nameLabel.setText(text);
    }

    /**
     * Enables or disables the label, field and panel together, so a disabled name never looks
     * editable.
     */
    public void setChildrenEnabled(boolean enabled) {
        nameField.setEnabled(enabled);
        nameLabel.setEnabled(enabled);
        setEnabled(enabled);
    }

    /**
     * A Swing component has one parent, so adding the field here moves it out of this panel, under
     * a new label of the same text.
     */
    public void addFieldOnlyToPanel(OptionsPanel panel) {
        panel.addComponentWithLabel("Extraction name:", nameField, true);
    }

    /**
     * Returns the text as the user left it, which is what getExtractionName reports.
     */
    String getText() {
        return nameField.getText();
    }

}

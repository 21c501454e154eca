/*
 * A labelled text field holding the extraction name, filled with the default name and indented 25
 * pixels from the left. BaseExtractionDialog reads it through getText and enables or disables it
 * from the concatenate checkbox. addFieldOnlyToPanel lets a subclass place just the field in its
 * own OptionsPanel under its own label.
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
    private final JLabel nameLabel = new JLabel("Extraction name:");
    private final JTextField nameField = new GTextField(35);

    NamePanel(String defaultName) {
        super(new BorderLayout(8, 8));
        nameField.setText(defaultName);
        add(nameLabel, BorderLayout.WEST);
        add(nameField, BorderLayout.CENTER);
        setBorder(new EmptyBorder(0, 25, 0, 0));
    }

    public void setLabel(String label) {
        nameLabel.setText(label);
    }

    /**
     * Greys out the label together with the field, so a disabled name looks inactive as a whole.
     */
    public void setChildrenEnabled(boolean enabled) {
        nameField.setEnabled(enabled);
        nameLabel.setEnabled(enabled);
    }

    public void addFieldOnlyToPanel(OptionsPanel opPanel) {
        opPanel.addComponentWithLabel("Extraction name:", nameField, true);
    }

    String getText() {
        return nameField.getText();
    }

}

/*
 * Lays out an "Extraction name:" label beside a text field and lets the dialog change the field's
 * text, label and enabled state, or place the bare field in an OptionsPanel. Listeners added with
 * addFieldChangeListener hear only user edits: setText sets updatingText while it writes, and the
 * document listener drops every event seen while that flag is set. The constructor and setText
 * assert that they run on the event dispatch thread.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.virion.jam.util.SimpleListener;

/**
 * Provides a text field center in a panel offering access to the text field outside of its panel
 */
public class NamePanel extends GPanel {
    private final JLabel nameLabel;

    private final JTextField nameField;

    public NamePanel(String defaultResultName) {
        // The default field is a 30-column GTextField.
        this(defaultResultName, new GTextField(30));
    }


    public NamePanel(String defaultResultName, JTextField nameField) {
        super(new BorderLayout(8,8));
        Utils.assertIsDispatchThread();
        nameLabel = new JLabel("Extraction name:");
        this.nameField = nameField;
        // The default name is written before any change listener can be attached, so no listener
        // ever hears it.
        nameField.setText(defaultResultName);
        add(nameLabel, BorderLayout.WEST);
        add(nameField, BorderLayout.CENTER);
        setBorder(new EmptyBorder(0, 25, 0, 0));
    }

    /**
     * True only while setText is writing; the document listener reads it to tell programmatic
     * writes from user edits.
     */
    private boolean updatingText = false;
    /**
     * Set the text in the text field
     * @param defaultExtractionName
     */
    public void setText(String defaultExtractionName) {
        Utils.assertIsDispatchThread();
        updatingText = true;
        // JTextField.setText replaces the text by a remove and then an insert, so both document
        // events arrive here and both are dropped.
        nameField.setText(defaultExtractionName);
        updatingText = false;
    }

    /**
     * Set the label for the field
     * @param label the new label
     */
    public void setLabel(String label) {
        nameLabel.setText(label);
    }

    public void setChildrenEnabled(boolean enabled) {
        nameField.setEnabled(enabled);
        nameLabel.setEnabled(enabled);
        // The panel is disabled along with its two children.
        this.setEnabled(enabled);
    }


    public void addFieldOnlyToPanel(OptionsPanel optionsPanel) {
        // Only the field is added, under the options panel's own label, so text set through
        // setLabel does not show there.
        optionsPanel.addComponentWithLabel("Extraction name:", nameField, true);
    }

    /**
     * @return the text in the name field
     */
    public String getText() {
        return nameField.getText();
    }

    public void addFieldChangeListener(final SimpleListener listener) {
        // Each call adds one more document listener to the field.
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                if (updatingText) {
                    return;
                }

                listener.objectChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                if (updatingText) {
                    return;
                }

                listener.objectChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
                if (updatingText) {
                    return;
                }

                listener.objectChanged();
            }
        });
    }
}

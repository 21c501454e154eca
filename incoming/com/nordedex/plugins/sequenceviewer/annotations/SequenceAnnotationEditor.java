package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialogs used while editing annotations.
 */
public final class SequenceAnnotationEditor {
    private SequenceAnnotationEditor() {
    }

    /**
     * Asks for a field (qualifier) name and value, starting from the given ones.
     *
     * @return the field entered, or null if cancelled or the name is blank
     */
    public static SequenceAnnotationQualifier promptForQualifier(String name, String value, String title, Component parent) {
        JTextField nameField = new JTextField(name, 20);
        JTextField valueField = new JTextField(value, 30);
        JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
        panel.add(new JLabel("Name:"));
        panel.add(nameField);
        panel.add(new JLabel("Value:"));
        panel.add(valueField);
        int choice = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        String newName = nameField.getText().trim();
        if (choice != JOptionPane.OK_OPTION || newName.isEmpty()) {
            return null;
        }
        return new SequenceAnnotationQualifier(newName, valueField.getText());
    }
}

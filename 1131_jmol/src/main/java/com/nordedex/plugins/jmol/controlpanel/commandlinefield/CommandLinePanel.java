/*
 * A panel holding a Go button and a CommandLineField that is rebuilt for each document.
 * setDocument removes the previous field and detaches its enter action from the button, then wires
 * in the new field's action, so a click runs only the current field's action. The button is
 * enabled only while the field has text, kept up to date through a listener on the field's
 * document.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CommandLinePanel extends JPanel {

    private CommandLineField currentField = null;
    private final ScriptWriter writer;
    private final Runnable toRunOnSuccessfulCommand;
    private final JButton goButton;
    private Action currentEnterAction = null;

    public CommandLinePanel(ScriptWriter writer, Runnable toRunOnSuccessfulCommand) {
        this.writer = writer;
        this.toRunOnSuccessfulCommand = toRunOnSuccessfulCommand;

        setLayout(new BorderLayout(2, 2));
        setBorder(new EmptyBorder(4, 5, 2, 2));

        goButton = new JButton("Go");
        add(goButton, BorderLayout.EAST);
    }
    
    public void setDocument(AnnotatedPluginDocument doc) {
        // When the document changes, the old field's action must come off the button. Otherwise
        // one click would also run commands through the discarded field.
        if(currentField != null) {
            remove(currentField);
            goButton.removeActionListener(currentEnterAction);
        }

        currentField = new CommandLineField(doc, toRunOnSuccessfulCommand, writer);

        currentEnterAction = currentField.getEnterAction();

        currentField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                enableGoButton();
            }

            public void removeUpdate(DocumentEvent e) {
                enableGoButton();
            }

            public void changedUpdate(DocumentEvent e) {
                enableGoButton();
            }
        });

        goButton.addActionListener(currentEnterAction);
        // The button stays disabled until the document listener sees text in the new field.
        goButton.setEnabled(false);
        // The button's height is matched to the field's height.
        goButton.setPreferredSize(new Dimension(45, currentField.getPreferredSize().height));
        goButton.setMargin(new Insets(-10, -10, -10, -10));
        add(currentField, BorderLayout.CENTER);
    }

    private void enableGoButton() {
        // Update the button on the event thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // This reads currentField when it runs, so after a document switch the button
                // reflects the newest field's text.
                goButton.setEnabled(currentField.getText().length() > 0);
            }
        });
    }
}

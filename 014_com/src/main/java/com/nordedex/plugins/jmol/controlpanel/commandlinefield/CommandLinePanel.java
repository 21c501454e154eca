/*
 * Holds the command field for the current document next to a Go button. Each setDocument call
 * replaces the field with a new one and moves the Go button's listener over to that field's Enter
 * action. The Go button is enabled only while the field holds text; a document listener re-checks
 * this after every edit.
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

    /**
     * Null until the first setDocument call, and the Go button does nothing until then.
     */
    private CommandLineField currentField = null;
    private final ScriptWriter writer;
    private final JButton goButton;
    private Action currentEnterAction = null;

    public CommandLinePanel(ScriptWriter writer) {
        this.writer = writer;
        setLayout(new BorderLayout(2, 2));
        setBorder(new EmptyBorder(4, 5, 2, 2));
        goButton = new JButton("Go");
        add(goButton, BorderLayout.EAST);
    }

    public void setDocument(AnnotatedPluginDocument newDocument) {
        // The old field's action is detached so Go does not also run the command of a document no
        // longer shown.
        if (currentField != null) {
            remove(currentField);
            goButton.removeActionListener(currentEnterAction);
        }
        currentField = new CommandLineField(newDocument, writer);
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
        // Starts disabled; the document listener enables it once the field has text.
        goButton.setEnabled(false);
        goButton.setPreferredSize(new Dimension(45, currentField.getPreferredSize().height));
        // Negative insets shrink the margin so "Go" fits the 45 pixel width.
        goButton.setMargin(new Insets(-10, -10, -10, -10));
        add(currentField, BorderLayout.CENTER);
    }

    private void enableGoButton() {
        // Deferred to the event thread; currentField is read when the task runs, so it checks
        // whichever field is current then.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                goButton.setEnabled(currentField.getText().length() > 0);
            }
        });
    }
}

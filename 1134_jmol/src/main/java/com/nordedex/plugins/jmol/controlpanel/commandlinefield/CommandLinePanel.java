/*
 * Hosts one CommandLineField for the current document, with a Go button to its right. The
 * constructor only creates the button, so no field appears until setDocument is called. Each call
 * to setDocument replaces the field, points the Go button at the new field's Enter action, and
 * adds a document listener. That listener keeps Go enabled only while the field holds text.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.jmol.JmolScriptRunner;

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

public class CommandLinePanel extends JPanel
{
    /**
     * Stays null until the first setDocument call.
     */
    private CommandLineField currentField = null;
    private final JmolScriptRunner writer;
    private final Runnable toRunOnSuccessfulCommand;
    private final JButton goButton;
    private Action currentEnterAction = null;

    public CommandLinePanel(JmolScriptRunner writer, Runnable toRunOnSuccessfulCommand) {

        this.writer = writer;
        this.toRunOnSuccessfulCommand = toRunOnSuccessfulCommand;

        setLayout(new BorderLayout(2, 2));
        setBorder(new EmptyBorder(4, 5, 2, 2));

        goButton = new JButton("Go");
        add(goButton, BorderLayout.EAST);
    }

    @SuppressWarnings("serial")
    public void setDocument(AnnotatedPluginDocument document){
        // The old field is removed and its action detached from the button; otherwise Go would
        // also fire the previous document's action.
        if (currentField != null) {
            remove(currentField);         
            goButton.removeActionListener(currentEnterAction);
        }
                
        currentField = new CommandLineField(document, toRunOnSuccessfulCommand, writer);
        currentEnterAction = currentField.getEnterAction();
        currentField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
            	enableGoButton();
            }

            public void removeUpdate(DocumentEvent event) {
            	enableGoButton();
            }

            public void changedUpdate(DocumentEvent event) {
            	enableGoButton();
            }

        });
        goButton.addActionListener(currentEnterAction);   
        // Starts disabled; the document listener enables it once the field has text.
        goButton.setEnabled(false);
        // Makes the button 45 pixels wide and matches its height to the field.
        goButton.setPreferredSize(new Dimension(45, currentField.getPreferredSize().height));
        goButton.setMargin(new Insets(-10,-10,-10,-10));
        
        add(currentField, BorderLayout.CENTER);           
    }

     
    /**
     * The check runs later on the event thread and reads currentField at that time. It enables Go
     * when the text length is greater than 0.
     */
    private void enableGoButton() {    	    	
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				goButton.setEnabled(currentField.getText().length() > 0);					
			}
		});
    }
}

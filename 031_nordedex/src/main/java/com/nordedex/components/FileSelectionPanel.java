/*
 * A text field for a file path sits beside a Browse button, and choosing a file writes its
 * absolute path into the field. One constructor opens a filtered dialog through
 * FileUtils.selectFiles. The folders-only constructor instead keeps its own JFileChooser, and only
 * that chooser can be read back through getChooser. Both constructors send their button handler
 * through initComponents. initComponents also hooks the field's document so that each undoable
 * edit calls objectChanged on every registered SimpleListener, in the order they were added.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.virion.jam.util.SimpleListener;

public class FileSelectionPanel extends GPanel {
    public JFileChooser chooser;
    public GTextField textField;
    public JButton browseButton;
    private final List filenameChangeListeners = new LinkedList();

    public FileSelectionPanel(final String dialogTitle, final List filters, final String chooserTitle, final String approveText) {
        super(new BorderLayout(5,0));
        browseButton = new JButton("Browse");
        this.initComponents(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // On a non-null result, only the first selected file is used, even if the result
                // holds several.
                FileUtils.UserSelectedFiles result = FileUtils.selectFiles(filters, 0, false, false, chooserTitle, approveText);
                if (result != null) textField.setText(result.getFiles()[0].getAbsolutePath());
            }
        }, dialogTitle);
    }

    public FileSelectionPanel(String dialogTitle, boolean foldersOnly) {
        super(new BorderLayout(5,0));
        // Only the folders-only form is accepted here, and passing false throws at once, before
        // any component is built.
        if (!foldersOnly) throw new IllegalArgumentException("if not foldersOnly then use FileSelectionPanel(String)");

        // The string goes to JFileChooser's constructor, which takes it as the starting directory
        // path, not as a title.
        this.chooser = new JFileChooser(dialogTitle);
        chooser.setApproveButtonText("Select");
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setDialogTitle("Select File");

        browseButton = new JButton("Browse");
        this.initComponents(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is parented to the root pane's parent, so the panel must already sit
                // inside a root pane when the button is clicked.
                if (chooser.showOpenDialog(getRootPane().getParent()) == JFileChooser.APPROVE_OPTION) {
                    FileSelectionPanel.this.textField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        }, dialogTitle);
    }

    /**
     * Delegates with an empty filter list, the chooser title "Select File" and the approve text
     * "Open".
     */
    public FileSelectionPanel(String dialogTitle) {
        this(dialogTitle, new ArrayList(), "Select File", "Open");
    }

    /**
     * Builds the button and the 30-column field, and wires the given handler and the change
     * forwarding. The field goes in CENTER so it takes spare width, while the button stays at its
     * preferred size on EAST.
     */
    private void initComponents(ActionListener actionListener, String dialogTitle) {
        browseButton = new JButton("Browse");
        browseButton.addActionListener(actionListener);
        browseButton.setOpaque(false);

        textField = new GTextField(dialogTitle);
        textField.setColumns(30);

        textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                // Walks the live LinkedList, so a listener that registers another listener during
                // this loop makes the iterator fail with ConcurrentModificationException.
                for (Iterator iterator = getFilenameChangeListeners(FileSelectionPanel.this).iterator(); iterator.hasNext();) {
                    SimpleListener listener = (SimpleListener)iterator.next();
                    listener.objectChanged();
                }
            }
        });
        add(textField, BorderLayout.CENTER);
        add(browseButton, BorderLayout.EAST);
    }

    public void addFilenameChangeListener(SimpleListener listener) {
        filenameChangeListeners.add(listener);
    }

    /**
     * Passes the state on to the two children only and does not call super, so the panel's own
     * enabled flag is left unchanged.
     */
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }

    /**
     * Only the folders-only constructor creates a chooser, so a panel made any other way throws
     * here.
     */
    public JFileChooser getChooser() {
        if(chooser == null) {
            throw new UnsupportedOperationException("can only get chooser for directory only file selection panel");
        }
        return chooser;
    }

    public String getFilename() {
        return textField.getText();
    }

    /**
     * Returns the panel's own list rather than a copy, so callers can change the registered
     * listeners through it.
     */
    public static List getFilenameChangeListeners(FileSelectionPanel fileSelectionPanel) {
        return fileSelectionPanel.filenameChangeListeners;
    }
}

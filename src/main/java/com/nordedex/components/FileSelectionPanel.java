/*
 * A path text field with a browse button beside it. The button opens FileUtils.promptForLoadFile
 * with the given filters and selection type, and writes the absolute path of the first chosen file
 * into the field. Every undoable edit on the field's document notifies each registered
 * filename-change listener, so both typing and browse results reach the listeners. Replacing the
 * text through setText can produce both a removal edit and an insertion edit, so a listener may be
 * called more than once for one replacement. setEnabled forwards to the field and the button.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.virion.jam.util.SimpleListener;

/**
 * UI component for selecting a file
 *
 */
public class FileSelectionPanel extends GPanel {
    JFileChooser chooser;
    GTextField textField;
    JButton browseButton;
    private final List<SimpleListener> filenameChangeListeners = new LinkedList<SimpleListener>();

    /**
     * This constructor always allows both files and folders to be chosen.
     */
    public FileSelectionPanel(String default_value, List<FileUtils.LoadFileNameFilter> filters) {
        super(new BorderLayout(5, 0));
        init(default_value, JFileChooser.FILES_AND_DIRECTORIES, filters);
    }

    /**
     * @return a panel for choosing a folder, starting at the given data directory path
     */
    public static FileSelectionPanel forDataDirectory(String path) {
        // Directory mode uses an empty filter list and gets the "Select Folder" title.
        return new FileSelectionPanel(path, JFileChooser.DIRECTORIES_ONLY);
    }

    public FileSelectionPanel(String text, int selectionType) {
        super(new BorderLayout(5, 0));
        // An empty list is passed rather than null, so the prompt always receives a list.
        List<FileUtils.LoadFileNameFilter> filters = new ArrayList<FileUtils.LoadFileNameFilter>();
        init(text, selectionType, filters);
    }

    private void init(String text, final int selectionType, final List<FileUtils.LoadFileNameFilter> filters) {
        browseButton = new JButton("Browse");
        browseButton.setOpaque(false);
        final String title = selectionType == JFileChooser.DIRECTORIES_ONLY ? "Select Folder" : "Select File";
        final ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the first returned file is used, and a null result leaves the field's text
                // unchanged.
                FileUtils.UserSelectedFiles files = FileUtils.promptForLoadFile(filters, 0, false, false, FileUtils.FileSelectionType.valueOf(selectionType), title, "Choose");
                if(files != null) {
                    File file = files.getFiles()[0];
                    textField.setText(file.getAbsolutePath());
                }
            }
        };
        browseButton.addActionListener(listener);
        // The browse listener reads textField when it is clicked, so creating the field after the
        // listener is fine.
        textField = new GTextField(text);
        textField.setColumns(30);
        // Listening for undoable edits catches both inserts and removals in the document.
        textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                for (SimpleListener listener : filenameChangeListeners) {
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
     * super.setEnabled is not called, so the panel's own enabled state stays as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }

    /**
     * The text is returned as typed, without any check that the path exists.
     */
    public String getText() {
        return textField.getText();
    }

    public void setButtonText(String text) {
        browseButton.setText(text);
    }

    public void setButtonIcon(Icon icon) {
        browseButton.setIcon(icon);
    }
}

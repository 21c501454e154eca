/*
 * Provides an options entry whose value is a database directory path, edited through a text field
 * or chosen with a Browse dialog. The option holds the path string, and its one panel, made in the
 * constructor, keeps the field and the option value in step in both directions. A shared
 * updatingComponent flag stops an edit from echoing back into the component that caused it.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup.options;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DirectorySelectionOption extends Options.Option<String, DirectorySelectionOption.DirectorySelectionPanel> {

    private DirectorySelectionPanel panel;

    protected DirectorySelectionOption(String id, String label, FileDatabase fileDatabase) {
        // The database's current path becomes both the default and the initial value; Browse falls
        // back to this default.
        super(id, label, fileDatabase.getPath());
        panel = new DirectorySelectionPanel(fileDatabase.getName(), fileDatabase.getPath(), this);
    }

    @Override
    public String getValueFromString(String valueAsString) {
        return valueAsString;
    }

    protected void setValueOnComponent(DirectorySelectionPanel component, String value) {
        component.setValue(value);
    }

    @Override
    protected DirectorySelectionPanel createComponent() {
        // Returns the same panel every time instead of making a new one.
        return panel;
    }

    static class DirectorySelectionPanel extends JPanel {

        JTextField textField;

        /**
         * Text field with a Browse button beside it.
         */
        DirectorySelectionPanel(final String name, String startingDirectory, final DirectorySelectionOption selectionOption) {
            textField = createTextField(startingDirectory, selectionOption);
            add(textField);

            JButton browseButton = new JButton(new AbstractAction("Browse"){
                public void actionPerformed(ActionEvent e) {
                    // Browse starts from the typed path if it exists, otherwise from the option's
                    // default path; the dialog opens in the parent of that directory.
                    File startingDirectory = new File(textField.getText());
                    if(!startingDirectory.exists()) {
                        //noinspection RedundantCast
                        startingDirectory = new File((String)selectionOption.getDefaultValue());
                    }
                    File directory = FileUtils.promptForDirectory(startingDirectory.getParent(), "Select " + name + " directory");
                    // A null result leaves the value unchanged.
                    if(directory != null) {
                        selectionOption.setValue(directory.getAbsolutePath());
                    }
                }
            });
            add(browseButton);
        }

        private JTextField createTextField(String startingDirectory, final DirectorySelectionOption option) {
            final JTextField field = new GTextField(startingDirectory, 40);
            field.getDocument().addDocumentListener(new DocumentListener(){
                // Pushes each edit into the option; if setting the option value calls back into
                // setValue, the raised flag makes that call return without rewriting the text
                // being edited.
                private void updateValue() {
                    if(updatingComponent) {
                        return;
                    }
                    updatingComponent = true;
                    option.setValueFromString(field.getText());
                    updatingComponent = false;
                }

                public void insertUpdate(DocumentEvent e) {
                    updateValue();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateValue();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateValue();
                }
            });
            return field;
        }

        /**
         * Writes the option value into the field, skipping the write when the change came from the
         * field itself, so the document listener does not feed it back into the option.
         */
        void setValue(String value) {
            if(updatingComponent) {
                return;
            }
            updatingComponent = true;
            textField.setText(value);
            updatingComponent = false;
        }

        /**
         * True while a change is passing between field and option, in either direction.
         */
        private boolean updatingComponent = false;

        @Override
        public String toString() {
            return textField.getText();
        }

    }

}

/*
 * Validates the folder typed into a dialog's text field when the action is pressed, creating the
 * folder if needed. It reports the outcome to the enclosing owner through two holders: whether the
 * folder existed beforehand, and the accepted folder.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

import java.io.File;

import javax.swing.JTextField;

/**
     * Initial Checking of a user move request
     */
    class NewLocationAction extends Dialogs.DialogAction {

        final JTextField locationField;
        final ISeekMain$11 owner;

        NewLocationAction(ISeekMain$11 owner, String actionName, JTextField locationField) {
            super(actionName);
            this.owner = owner;
            this.locationField = locationField;
        }

        public boolean performed(GDialog location) {
            File dir = new File(locationField.getText());
            // Recorded before mkdirs below, so it reflects whether the folder existed before this
            // attempt.
            owner.val$a$.set(dir.exists());
            // A path that resolves outside the working directory, or one typed as absolute, is
            // accepted. Any other relative path is rejected as ambiguous.
            if (!dir.getAbsolutePath().startsWith(System.getProperty("user.dir")) || dir.getAbsolutePath().equals(dir.getPath())) {
                dir.mkdirs();
                // mkdirs can fail without throwing, so existence and writability are checked
                // afterwards, and the folder is stored only if both hold.
                if (!dir.exists() || !dir.canWrite()) {
                    Dialogs.showMessageDialog(
                            "The new location could not be accessed. \nPlease select a different location.",
                            "Invalid Location",
                            location,
                            Dialogs.DialogIcon.INFORMATION
                    );
                    return false;
                }
                owner.val$a$$.set(dir);
                return true;
            } else {
                Dialogs.showMessageDialog("Please fully specify the location.", "Ambiguous Location", location, Dialogs.DialogIcon.INFORMATION);
                return false;
            }

        }
    }

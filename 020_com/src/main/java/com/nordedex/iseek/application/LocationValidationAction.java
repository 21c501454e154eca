/*
 * Validates the data location typed into a dialog field when this dialog option is chosen. The
 * outcome goes into the DataLocationPrompt's locationExists and selectedLocation holders.
 * performed returns true only when the location is accepted.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

import java.io.File;

import javax.swing.JTextField;

class LocationValidationAction extends Dialogs.DialogAction {
     final JTextField locationField;
     final ISeekMain.DataLocationPrompt this_;
    LocationValidationAction(ISeekMain.DataLocationPrompt this_, String option, JTextField locationField) {
        super(option);
      this.this_ = this_;
      this.locationField = locationField;
   }
    public boolean performed(GDialog dialog) {
                File proposedLocation = new File(locationField.getText());
                // Recorded before mkdirs runs, so it reflects whether the folder existed before
                // this attempt.
                this_.locationExists.set(proposedLocation.exists());
                // Relative paths are rejected as ambiguous. With user.dir /home/u/app, typing data
                // resolves to /home/u/app/data, which starts with user.dir and differs from the
                // typed path. An absolute path such as /mnt/x passes.
                if (!proposedLocation.getAbsolutePath().startsWith(System.getProperty("user.dir")) ||
                        proposedLocation.getAbsolutePath().equals(proposedLocation.getPath())) {
                    // The result of mkdirs is not used; the existence and write checks below
                    // decide whether the location is accepted.
                    proposedLocation.mkdirs();
                    if (!proposedLocation.exists() || !proposedLocation.canWrite()) {
                        Dialogs.showMessageDialog("The new location could not be accessed. \nPlease select a different location.",
                                "Invalid Location", dialog, Dialogs.DialogIcon.INFORMATION);
                        return false;
                    }

                    this_.selectedLocation.set(proposedLocation);
                    return true;
                }
                Dialogs.showMessageDialog("Please fully specify the location.", "Ambiguous Location", dialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
}

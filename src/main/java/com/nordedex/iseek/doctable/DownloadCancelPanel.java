/*
 * Shows a single row with a download label and button on one side and an animated cancel label and
 * button on the other. Each group is visible only while its Action is enabled. Property changes on
 * either Action, and calls to setEnabled, recompute visibility through update. Expanding spacers
 * at both ends keep the content centred, and a middle spacer separates the two groups once both
 * have been available. The panel starts hidden until the first update shows it.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.AnimatedLabel;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class DownloadCancelPanel extends GPanel {
    private GButton downloadButton = new GButton();
    private GButton cancelButton = new GButton();
    private Action downloadAction;
    private Action cancelAction;
    private GLabel cancelLabel = new GLabel("Downloading in progress", false);
    private GLabel downloadLabel = new GLabel("Selected sequences are only summaries", false);
    private AnimatedLabel animation = new AnimatedLabel(0);
    private GPanel centerSpacer = new GPanel();

    public DownloadCancelPanel(Action downloadAction, Action cancelAction) {
        this.downloadAction = downloadAction;
        this.cancelAction = cancelAction;
        downloadButton.setAction(downloadAction);
        // The text is set after setAction, because setAction replaces the button text with the
        // Action's name.
        downloadButton.setText("Download Full Sequence(s)");
        cancelButton.setAction(cancelAction);
        cancelButton.setText("Cancel Downloads");
        // Any property change, not only the enabled flag, reruns update.
        downloadAction.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }
        });
        cancelAction.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }
        });
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.insets = new Insets(1, 5, 0, 10);
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.NONE;

        constraints.weightx = 1;
        add(new GPanel(), constraints);


        constraints.weightx = 0;
        add(downloadLabel, constraints);
        add(downloadButton, constraints);
        constraints.weightx = 1;
        // Starts hidden and is first shown when update finds both actions enabled.
        add(centerSpacer);
        centerSpacer.setVisible(false);

        constraints.weightx = 0;
        add(animation, constraints);
        add(cancelLabel, constraints);
        add(cancelButton, constraints);
        constraints.weightx = 1;
        // REMAINDER makes this trailing spacer end the row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(new GPanel(), constraints);
        // Stays hidden until an action or setEnabled triggers update.
        setVisible(false);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Keeps its own isEnabled flag and skips update when the value is unchanged; a disabled
        // panel stays hidden whatever its actions allow.
        if(this.isEnabled == isEnabled) {
            return;
        }
        this.isEnabled = isEnabled;
        update();
    }

    /**
     * Declared after its use in setEnabled; its initial value true lets action changes show the
     * panel before setEnabled is ever called.
     */
    private boolean isEnabled = true;

    private void update() {
        if(!isEnabled) {
            setVisible(false);
            return;
        }
        setVisible(true);
        boolean canCancel = cancelAction.isEnabled();
        boolean canDownload = downloadAction.isEnabled();
        if(canDownload && canCancel) {
            centerSpacer.setVisible(true);
        }
        // Overrides the setVisible(true) above, so with both actions disabled the whole panel
        // hides.
        setVisible(canDownload || canCancel);
        downloadButton.setVisible(canDownload);
        downloadLabel.setVisible(canDownload);
        cancelButton.setVisible(canCancel);
        cancelLabel.setVisible(canCancel);
        // The animation runs only while cancelling is possible, matching the visible cancel label.
        if(canCancel) {
            animation.start2();
        } else {
            animation.stop();
        }
    }
}

/*
 * Status panel that pairs a download action and a cancel action, each with a label and a button,
 * plus an animation beside the cancel side. Property changes on either action recompute which
 * parts show. The panel hides when disabled or when neither action is enabled; the download part
 * shows while download is enabled, and the cancel part and running animation show while cancel is
 * enabled. It starts hidden until the first update.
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

public class DownloadCancelPanel extends GPanel
{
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
        // The text is set after setAction, which would otherwise show the action's own name.
        downloadButton.setText("Download Full Sequence(s)");
        cancelButton.setAction(cancelAction);
        cancelButton.setText("Cancel Downloads");

        downloadAction.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }
        });

        cancelAction.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }
        });

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 5, 0, 10);
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;

        // Weighted empty panels at each end absorb spare width so the groups sit packed between
        // them; the last one ends the row with REMAINDER.
        c.weightx = 1;
        add(new GPanel(), c);

        c.weightx = 0;
        add(downloadLabel, c);
        add(downloadButton, c);

        c.weightx = 1;
        add(centerSpacer);
        centerSpacer.setVisible(false);

        c.weightx = 0;

        add(animation, c);
        add(cancelLabel, c);
        add(cancelButton, c);

        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(new GPanel(), c);

        setVisible(false);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Repeated calls with the same value return early, so update runs only on a real change.
        if(this.isEnabled == isEnabled) {
            return;
        }
        this.isEnabled = isEnabled;
        update();
    }

    /**
     * Starts true, so until setEnabled(false) is called, the actions' states alone decide
     * visibility.
     */
    private boolean isEnabled = true;

    private void update() {
        if(!isEnabled) {
            setVisible(false);
            return;
        }
        // Made visible first, then reset below to whether either action is enabled; for example,
        // both disabled hides the panel.
        setVisible(true);
        boolean cancelEnabled = cancelAction.isEnabled();
        boolean downloadEnabled = downloadAction.isEnabled();
        // The spacer becomes visible only here, when both actions are enabled.
        if(downloadEnabled && cancelEnabled) {
            centerSpacer.setVisible(true);
        }
        setVisible(downloadEnabled || cancelEnabled);
        downloadButton.setVisible(downloadEnabled);
        downloadLabel.setVisible(downloadEnabled);
        cancelButton.setVisible(cancelEnabled);
        cancelLabel.setVisible(cancelEnabled);
        // The animation runs while cancel is enabled and stops otherwise.
        if(cancelEnabled) {
            animation.startAnimation();
        }
        else {
            animation.stopAnimation();
        }
    }
}

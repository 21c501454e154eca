/*
 * Provides the frame of a preferences dialog. show() creates a fresh dialog on each call and takes
 * the main panel from the subclass through createContent(). Along the bottom it adds a Reset All
 * Preferences button on the left and OK, Cancel and Apply on the right. Each button is bound to an
 * action field that forwards to onOk, onCancel, onApply or onReset, so subclasses supply behaviour
 * by implementing or overriding those hooks. The dialog and button fields stay null until show()
 * has run.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class PreferencesDialog2 {
    protected JFrame owner;
    protected String title;
    protected JDialog dialog;
    protected JButton okButton;
    protected JButton cancelButton;
    protected JButton applyButton;
    protected JButton resetButton;

    /**
     * Only stores the arguments. owner must be non-null by the time show() runs, because show()
     * reads its position.
     */
    public PreferencesDialog2(JFrame owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    public void show() {
        dialog = new GDialog(owner, title, new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // This offset from the owner's corner is replaced by setLocationRelativeTo after pack,
        // which places the dialog relative to the owner using its packed size.
        dialog.setLocation(owner.getX() + 10, owner.getY() + 10);

        JPanel contentPanel = new JPanel(new BorderLayout(0, 8));
        contentPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialog.setContentPane(contentPanel);

        contentPanel.add(createContent(), BorderLayout.CENTER);

        // Making OK the root pane's default button lets Enter trigger okAction.
        okButton = new JButton(okAction);
        dialog.getRootPane().setDefaultButton(okButton);
        cancelButton = new JButton(cancelAction);
        applyButton = new JButton(applyAction);
        resetButton = new JButton(resetAction);

        GPanel eastPanel = new GPanel(new BorderLayout());
        GPanel resetPanel = new GPanel();
        resetPanel.add(resetButton);
        eastPanel.add(resetPanel, BorderLayout.WEST);

        GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        // On macOS the order is Apply, Cancel, OK, which puts OK at the far right of the
        // right-aligned row; on other systems OK comes first.
        if (SystemUtilities.isMac()) {
            buttonPanel.add(applyButton);
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            buttonPanel.add(applyButton);
        }
        eastPanel.add(buttonPanel, BorderLayout.CENTER);

        contentPanel.add(eastPanel, BorderLayout.SOUTH);

        dialog.pack();

        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Should creat the main panel and return it.
     */
    public abstract Component createContent();

    /**
     * Called when the user presses OK
     */
    public abstract void onOk();

    /**
     * Called when the user presses Apply
     */
    public abstract void onApply();

    /**
     * Called when the user presses Reset All Preferences
     */
    public abstract void onReset();

    /**
     * Called when the user presses Cancel
     */
    protected void onCancel() {
        // Cancel disposes the dialog and does nothing else. It depends on show() having set the
        // dialog field.
        dialog.dispose();
    }

    /**
     * These action fields are instance initializers, so they exist before the constructor body
     * runs and before show() builds buttons from them. Each one calls its hook, which dispatches
     * to the subclass.
     */
    protected AbstractAction okAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            onOk();
        }
    };

    protected AbstractAction cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            onCancel();
        }
    };

    protected AbstractAction applyAction = new AbstractAction("Apply") {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            onApply();
        }
    };

    protected AbstractAction resetAction = new AbstractAction("Reset All Preferences") {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            onReset();
        }
    };
}

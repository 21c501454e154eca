/*
 * Builds a dialog around a subclass's content component, with OK, Cancel, Apply and Restore
 * Defaults buttons. Subclasses supply the content and decide what OK, Apply and Restore Defaults
 * do. The base class only builds the window and disposes it on Cancel or close. The dialog field
 * stays null until createDialog runs, and open calls createDialog again each time, building a new
 * window.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.GDialog;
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
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * A non-modal dialog around a content component, with OK, Cancel, Apply and Restore Defaults buttons.
 */
public abstract class BaseDialog {
    protected final JFrame owner;
    protected final String title;
    /**
     * Null until createDialog runs, so cancelPressed and getDialog need it to have been called
     * first.
     */
    protected JDialog dialog;

    public BaseDialog(JFrame owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    /**
     * @return the main component shown above the buttons
     */
    public abstract Component getContentComponent();

    public abstract void okPressed();

    public abstract void applyPressed();

    public abstract void restoreDefaultsPressed();

    /**
     * Closes the dialog without saving.
     */
    protected void cancelPressed() {
        dialog.dispose();
    }

    /**
     * Builds the dialog around {@link #getContentComponent()}; closing the window disposes it.
     */
    public void createDialog() {
        // Closing the window through its frame disposes it, the same as Cancel, with no call to
        // any button handler.
        dialog = new GDialog(owner, title, new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel contentPanel = new JPanel(new BorderLayout(0, 8));
        contentPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        contentPanel.add(getContentComponent(), BorderLayout.CENTER);

        // The OK action only calls okPressed; nothing here closes the dialog, so the subclass
        // decides whether OK closes it.
        JButton okButton = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                okPressed();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                cancelPressed();
            }
        });
        JButton applyButton = new JButton(new AbstractAction("Apply") {
            public void actionPerformed(ActionEvent e) {
                applyPressed();
            }
        });
        JButton restoreButton = new JButton(new AbstractAction("Restore Defaults") {
            public void actionPerformed(ActionEvent e) {
                restoreDefaultsPressed();
            }
        });
        // The Enter key triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // On Mac the order is Apply, Cancel, OK, which puts OK at the far right; elsewhere OK
        // comes first.
        if (SystemUtilities.isMac()) {
            buttonPanel.add(applyButton);
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            buttonPanel.add(applyButton);
        }
        JPanel southPanel = new JPanel(new BorderLayout());
        // Restore Defaults sits alone on the left, apart from the right-aligned button group.
        southPanel.add(restoreButton, BorderLayout.WEST);
        southPanel.add(buttonPanel, BorderLayout.CENTER);
        contentPanel.add(southPanel, BorderLayout.SOUTH);

        dialog.setContentPane(contentPanel);
        // The dialog is packed before it is positioned, because centring on the owner uses the
        // packed size.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    /**
     * Creates the dialog and shows it.
     */
    public void open() {
        createDialog();
        dialog.setVisible(true);
    }

    public JDialog getDialog() {
        return dialog;
    }
}

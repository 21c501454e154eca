/*
 * Base for a dialog whose body comes from a subclass through getContent and whose bottom row holds
 * OK, Cancel, Apply and Restore defaults buttons. show builds the whole dialog each time it is
 * called. Each button runs an action field that calls cancel or one of the abstract methods, so
 * subclasses supply the OK, apply and restore behaviour. Cancel disposes the dialog, while OK only
 * calls onOk, so closing after OK is left to the subclass.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.GPanel;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class AdvanceDialog {
    public JFrame parentFrame;
    public String title;
    public JDialog dialog;

    public JButton okButton;
    public JButton cancelButton;
    public JButton applyButton;
    public JButton restoreButton;

    public AdvanceDialog(JFrame parentFrame, String title) {
        super();
        this.parentFrame = parentFrame;
        this.title = title;
    }

    public void show() {
        dialog = new JDialog(parentFrame, title);
        dialog.setLocation(parentFrame.getX() + 10, parentFrame.getY() + 10);

        JPanel mainPanel = new JPanel(new BorderLayout(0, 8));
        mainPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialog.setContentPane(mainPanel);

        // getContent is called once per show, inside the dialog being built.
        mainPanel.add(getContent(), BorderLayout.CENTER);

        //buttons
        okButton = new JButton(okAction);
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);

        cancelButton = new JButton(cancelAction);
        applyButton = new JButton(applyAction);
        restoreButton = new JButton(restoreAction);

        GPanel buttonsPanel = new GPanel(new BorderLayout());
        {
            GPanel leftButtons = new GPanel();
            leftButtons.add(restoreButton);
            buttonsPanel.add(leftButtons, BorderLayout.WEST);

            GPanel rightButtons = new GPanel(new FlowLayout(FlowLayout.RIGHT));
            // On Mac the order is Apply, Cancel, OK, which puts OK rightmost; elsewhere it is OK,
            // Cancel, Apply.
            if (Utils.IS_MAC) {
                rightButtons.add(applyButton);
                rightButtons.add(cancelButton);
                rightButtons.add(okButton);
            } else {
                rightButtons.add(okButton);
                rightButtons.add(cancelButton);
                rightButtons.add(applyButton);
            }
            buttonsPanel.add(rightButtons, BorderLayout.CENTER);
        }

        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        dialog.pack();
        dialog.setLocationRelativeTo(parentFrame);
        dialog.setVisible(true);
    }

    public abstract Component getContent();


    public void cancel() {
        // Relies on show having run first, since dialog is only assigned there.
        dialog.dispose();
    }

    public abstract void onOk();

    public abstract boolean applyChanges();

    public abstract boolean restoreDefaults();

    /**
     * Field initializers run before the constructor body finishes, so these actions exist by the
     * time show wraps them in buttons.
     */
    public AbstractAction okAction = new AbstractAction("OK") {
        public void actionPerformed(ActionEvent e) {
            onOk();
        }
    };

    public AbstractAction cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            cancel();
        }
    };

    /**
     * The boolean returned by applyChanges, like that of restoreDefaults below, is not used by
     * these actions.
     */
    public AbstractAction applyAction = new AbstractAction("Apply") {
        public void actionPerformed(ActionEvent e) {
            applyChanges();
        }
    };

    public AbstractAction restoreAction = new AbstractAction("Restore defaults") {
        public void actionPerformed(ActionEvent e) {
            restoreDefaults();
        }
    };
}

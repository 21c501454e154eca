/*
 * Modal dialog that collects a licensee name and a registration number and passes them to
 * LicenseRegistrar.registerKey when OK is pressed. The dialog closes itself only when registration
 * succeeds, so a rejected key leaves the typed input in place for another try, while Cancel always
 * closes it. Pressing Enter inside the key area clicks the dialog's default button, which is set
 * to OK.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

final class LicenseKeyDialog extends JDialog {
    /**
     * Both constructors pass true, so the dialog is modal and blocks its owner window until it is
     * closed.
     */
    LicenseKeyDialog(Frame owner) {
        super(owner, true);
        initializeComponents();
    }

    LicenseKeyDialog(Dialog owner) {
        super(owner, true);
        initializeComponents();
    }

    private void initializeComponents() {
        final EnterLicenseKeyPanel rootPanel = new EnterLicenseKeyPanel();
        AbstractAction okAction = new AbstractAction("OK") {
            public void actionPerformed(ActionEvent actionEvent) {
                // All whitespace is removed from the key, so a key pasted across wrapped lines
                // such as "AB CD\nEF" is checked as "ABCDEF"; the name is only trimmed at its
                // ends.
                if(LicenseRegistrar.registerKey(
                        rootPanel.licenseKeyField.getText().replaceAll("\\s", ""),
                        rootPanel.userNameField.getText().trim())
                ){
                    // Only a successful registration closes the dialog; on failure registerKey has
                    // already shown its own message and both fields keep their text.
                    LicenseKeyDialog.this.setVisible(false);
                    LicenseKeyDialog.this.dispose();
                }
            }
        };
        AbstractAction cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent actionEvent) {
                LicenseKeyDialog.this.setVisible(false);
                LicenseKeyDialog.this.dispose();
            }
        };

        DialogButtonPanel buttonPanel = new DialogButtonPanel(okAction, cancelAction);

        // Making OK the default button is what the Enter binding in the key area relies on to
        // submit.
        getRootPane().setDefaultButton(buttonPanel.getAffirmativeButton());
        rootPanel.addComponent(buttonPanel, true);
        setTitle("Please enter your registration details");
        add(rootPanel);
        pack();
        // A null argument centres the dialog on the screen rather than over its owner.
        setLocationRelativeTo(null);
    }

    public static class EnterLicenseKeyPanel extends OptionsPanel {
        public final JTextArea licenseKeyField = new GTextArea(7, 40);
        public final JTextField userNameField = new GTextField();

        public EnterLicenseKeyPanel() {
            setVerticalSpacing(2, 5);
            setBorder(new EmptyBorder(5, 0, 0, 0));

            licenseKeyField.setLineWrap(true);
            // This binding replaces the text area's usual newline on Enter with a click of the
            // root pane's default button; the null checks cover the panel sitting outside a window
            // or in one without a default button.
            licenseKeyField.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent ignored) {
                    JRootPane rootPane = licenseKeyField.getRootPane();
                    if (rootPane != null && rootPane.getDefaultButton() != null) {
                        rootPane.getDefaultButton().doClick();
                    }
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);

            JScrollPane pane = new JScrollPane(licenseKeyField);

            addComponentWithLabel("Licensee's name", userNameField, true);
            addComponentWithLabel("Registration number", pane, true);
        }

        /**
         * Enables or disables both input fields together with the panel itself.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            userNameField.setEnabled(enabled);
            licenseKeyField.setEnabled(enabled);
        }
    }
}

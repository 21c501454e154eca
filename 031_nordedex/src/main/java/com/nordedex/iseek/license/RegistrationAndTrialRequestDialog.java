/*
 * Builds a modal dialog that asks the user to pick one licensing option from radio buttons, and
 * runs that option's listener when OK is pressed. Each option is a RadioButtonAction field that
 * pairs a button with a SimpleListener. The constructor decides which options to show and adds
 * them all to one ButtonGroup. It then preselects one, based on whether a modal trial is offered
 * and whether the user is still eligible for it. OK hides the dialog, runs the selected option's
 * listener and disposes the dialog; Cancel closes it without running any listener.
 */
package com.nordedex.iseek.license;

import com.nordedex.components.DefaultHyperlinkListener;
import com.nordedex.components.GLabel;
import com.nordedex.components.GPanel;
import com.nordedex.components.OkCancelPanel;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Dialog offering to request a trial, enter a license key, purchase a license online or revert to the free version.
 */
public final class RegistrationAndTrialRequestDialog extends JDialog {

    /**
     * setVisible blocks until the dialog is hidden, because the constructor makes it modal. The
     * dispose afterwards also frees the window when it was closed from the title bar, which by
     * default only hides a JDialog.
     */
    public static void showDialog(Frame mainFrame) {
        JDialog dlg = new RegistrationAndTrialRequestDialog(mainFrame, true);
        dlg.setVisible(true);
        dlg.dispose();
    }

    public final String proName = License.proVersionName();
    public final ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * Field initialisers run before the constructor body, so all four buttons already exist when
     * the constructor groups, disables or selects them.
     */
    public final RegistrationAndTrialRequestDialog$RadioButtonAction requestTrialAction =
            new RegistrationAndTrialRequestDialog$RadioButtonAction("<html><b>14 day trial</b> - try " + proName + " for " +
                    14 + " days</html>", new SimpleListener() {
                public void objectChanged() {
                    GeneiousLicenseImplementation.register(LicenseTypeIssuedByGeneious.TRIAL_7_DAYS);
                }
            });
    public final RegistrationAndTrialRequestDialog$RadioButtonAction enterLicenseKeyAction =
            new RegistrationAndTrialRequestDialog$RadioButtonAction("<html><b>Enter a license key</b> to unlock the " + proName + " features, or " +
                    "to acquire the right to use " + Program.getName() + " commercially.</html>", new SimpleListener() {
                public void objectChanged() {
                    GeneiousLicenseImplementation.showEnterLicenseKeyDialog();
                }
            });
    /**
     * Despite the field name, choosing this option opens the purchase URL through
     * DefaultHyperlinkListener, with the main frame as parent.
     */
    public final RegistrationAndTrialRequestDialog$RadioButtonAction
            getDownloadInstructions = new RegistrationAndTrialRequestDialog$RadioButtonAction("<html>Check prices and " +
            "<b>purchase a license online</b> " + "at <a href=\"" + Program.URLs.getPurchaseUrl() + "\">" + Program.URLs.getPurchaseUrl() +
            "</a> (this requires an Internet connection).</html>", new SimpleListener() {
        @Override
        public void objectChanged() {
            DefaultHyperlinkListener.openLink(Program.URLs.getPurchaseUrl(), GuiUtils.getMainFrame());
        }
    }
    );
    public final RegistrationAndTrialRequestDialog$RadioButtonAction revertToFreeVersionAction =
            new RegistrationAndTrialRequestDialog$RadioButtonAction("<html><b>Revert to the free version</b> of " + Program.getName() + " (" +
                    "this option is only available to academic users).</html>", new SimpleListener() {
                // Choosing this option runs nothing, so pressing OK just closes the dialog.
                public void objectChanged() {
                    // nothing to do if this option is chosen
                }
            });

    /**
     * When thisVersionHasaModalTrial is true, the dialog shows the trial option. When it is false,
     * it shows the revert-to-free option instead, with the expired-trial title. showDialog always
     * passes true.
     */
    public RegistrationAndTrialRequestDialog(Frame mainFrame, boolean thisVersionHasaModalTrial) {
        super(mainFrame);

        final boolean isEligibleForTrial = GeneiousLicenseImplementation.isEligibleForTrial();
        // With assertions enabled, passing false for a user who is still eligible for a trial
        // fails here.
        assert thisVersionHasaModalTrial || !isEligibleForTrial;

        // make a list of all actions to be shown
        final List<RegistrationAndTrialRequestDialog$RadioButtonAction> radioButtonActions = new LinkedList<RegistrationAndTrialRequestDialog$RadioButtonAction>();
        // The order of this list is the order the buttons appear: trial (when offered), license
        // key, purchase, then revert (when no trial is offered).
        if (thisVersionHasaModalTrial) {
            radioButtonActions.add(requestTrialAction);
        }
        radioButtonActions.add(enterLicenseKeyAction);
        radioButtonActions.add(getDownloadInstructions);
        if (!thisVersionHasaModalTrial) {
            radioButtonActions.add(revertToFreeVersionAction);
        }


        // construct the main panel
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(5, 5));

        final GLabel infoLabel;
        String text;

        // populate the dialog differently according to the situation
        if (thisVersionHasaModalTrial && isEligibleForTrial) {
            setTitle("Request a free trial license");
            text = "<html>You are eligible for one limited time trial license so that you can try out the " + License.proVersionSuffix() + " " +
                    "features for free.<br>" +
                    "Please note that a trial license " + "will be issued to you only once.<br><br>" +
                    "Please choose one of the following options:</html>";
            // Preselecting the trial means pressing OK straight away requests it.
            requestTrialAction.button.setSelected(true);
        } else {
            // This branch covers a modal-trial version whose user is no longer eligible, and the
            // expired-trial form.
            setTitle(thisVersionHasaModalTrial ? "Register " + proName : "Your trial license has expired.");

            text = "<html>If you wish to continue using " + proName + ", or use " + Program.getName() +
                    " commercially, you will have to purchase a license.<br> " +
                    "Please choose from the following options:</html>";

            // The trial button is only listed when thisVersionHasaModalTrial is true. Disabling it
            // stops an ineligible user from choosing it, and license key entry becomes the default
            // choice.
            requestTrialAction.button.setEnabled(false);
            enterLicenseKeyAction.button.setSelected(true);
        }

        infoLabel = new GLabel(text, false);
        // The label and the button panel share this one EmptyBorder instance: 5 pixels on top, 10
        // on the left and right, none at the bottom.
        final Border northBorder = new EmptyBorder(5, 10, 0, 10);
        infoLabel.setBorder(northBorder);
        contentPane.add(infoLabel, BorderLayout.NORTH);

        final GPanel buttonPanel = new GPanel();
        buttonPanel.setBorder(northBorder);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        for (RegistrationAndTrialRequestDialog$RadioButtonAction radio : radioButtonActions) {
            // Putting every shown button into the same ButtonGroup makes selection exclusive, so
            // at most one listener runs on OK.
            buttonGroup.add(radio.button);
            buttonPanel.add(radio.button);
        }
        contentPane.add(buttonPanel, BorderLayout.CENTER);

        // action for the button panel
        final AbstractAction okAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is hidden before the listener runs, so any dialog the listener opens,
                // such as license key entry, appears while this modal dialog is no longer visible.
                setVisible(false);
                for (RegistrationAndTrialRequestDialog$RadioButtonAction action : radioButtonActions) {
                    if (action.button.isSelected()) {
                        action.listener.objectChanged();
                    }
                }
                dispose();
            }
        };
        final AbstractAction cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };

        // standard buttons panel
        final OkCancelPanel okCancelPanel = new OkCancelPanel("OK", "Cancel");
        okCancelPanel.setOkAction(okAction);
        okCancelPanel.setCancelAction(cancelAction);
        contentPane.add(okCancelPanel, BorderLayout.SOUTH);

        // The dialog is made modal before it is shown so that showDialog blocks. pack sizes the
        // window first, so setLocationRelativeTo can centre it on the main frame.
        setModal(true);
        getRootPane().setDefaultButton(okCancelPanel.getOkButton());
        setResizable(false);
        pack();
        setLocationRelativeTo(mainFrame);
    }

}

/*
 * Builds a form that lets an admin choose what happens to a user's folders on deactivation, then
 * runs the deactivation as a background request. The constructor assembles the choice field, a
 * live explanation alert and the wrapping panel once. deactivate() may show that same panel
 * several times, until the form validates or is cancelled. On confirmation, the user's id and the
 * selected behaviour go into a DeactivateUserRequest. The caller's consumer receives the result on
 * success, a message dialog reports any failure, and a progress dialog tracks the request.
 */
package com.nordedex.plugins.cloud.ui.usermanagement;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.primitives.BackgroundRequest;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.LayoutConfig;
import com.nordedex.plugins.cloud.ui.forms.ChoiceField;
import com.nordedex.plugins.cloud.ui.forms.FormPanel;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.DeactivateUserRequest;

import java.awt.Dialog;
import java.util.function.Consumer;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class DeactivateUserDialog {

    /**
     * Outer panel for every showing of the dialog; it is built only once, so reopening the dialog
     * keeps the current selection.
     */
    private final JPanel dialogPanel;
    private final FormPanel form;
    /**
     * Entry being deactivated: its email goes into the explanation text, its full name into the
     * titles and its id into the request.
     */
    private final UserList.Entry user;
    private final ChoiceField<DeactivateUserBehaviour> behaviourField;

    public DeactivateUserDialog(UserList.Entry user) {
        this.user = user;
        GLabel description = new GLabel("<html>Choose what folders you'd like transferred from the user</html>");

        // The array order sets the order of the choices: All, Shared, None.
        behaviourField = ChoiceField.create(new DeactivateUserBehaviour[]{DeactivateUserBehaviour.CLAIM_ALL_OWNERSHIP,
                DeactivateUserBehaviour.CLAIM_SHARED_OWNERSHIP, DeactivateUserBehaviour.CLAIM_NONE});

        final AlertPanel explanationLabel = new AlertPanel();
        // Labels come from toDisplayString, so CLAIM_SHARED_OWNERSHIP is shown as Shared.
        behaviourField.setLabelFunction(DeactivateUserDialog::toDisplayString);

        // Rewrites the explanation whenever the selection changes, so the alert describes the
        // behaviour currently chosen.
        behaviourField.addChangeListener(true, () -> {
            DeactivateUserBehaviour behaviour = behaviourField.getSelectedValue();

            // The email is HTML-escaped because it is spliced into an html label, where characters
            // such as angle brackets would otherwise be read as markup.
            final String s = StringUtilities.escapeHtmlCharacters(user.email);

            switch (behaviour) {
                case CLAIM_ALL_OWNERSHIP -> {
                    explanationLabel.showAlert(
                            "<html>The user " + s + " will be deactivated and you will have all of their folders transferred to you</html>",
                            null,
                            AlertPanel.AlertLevel.INFO);
                }
                case CLAIM_SHARED_OWNERSHIP -> {
                    explanationLabel.showAlert(
                            "<html>The user " + s + " will be deactivated and you will have all of their shared folders transferred to you</html>",
                            null,
                            AlertPanel.AlertLevel.INFO);
                }
                // Losing the folders is the one outcome shown at WARNING level rather than INFO.
                case CLAIM_NONE -> {
                    explanationLabel.showAlert(
                            "<html>The user " + s + " will be deactivated and you will lose all of their folders</html>",
                            null,
                            AlertPanel.AlertLevel.WARNING);
                }
                // Reached only by an enum constant not listed above; with assertions disabled it
                // shows the same warning as CLAIM_NONE.
                default -> {
                    assert false : "Unhandled value: " + behaviour;
                    explanationLabel.showAlert(
                            "<html>The user " + s + " will be deactivated and you will lose all of their folders</html>",
                            null,
                            AlertPanel.AlertLevel.WARNING);
                }
            }
        });

        form = new FormPanel();
        form.add(description);
        form.add(behaviourField);
        form.add(explanationLabel);

        dialogPanel = wrapPanel(form);
    }


    /**
     * Shows the dialog until the form is valid or the user cancels. On confirmation the user is deactivated in the
     * background with the chosen folder behaviour and onResult receives the resulting user.
     * @param workspace The workspace the user belongs to
     */
    public void deactivate(CloudWorkspace workspace, Consumer<UserList.Entry> onResult) {
        // Each pass shows the modal dialog once. An invalid form loops back to the same panel with
        // the entered values kept. Cancel, or starting the request, leaves the loop.
        while (true) {
            String button = Dialogs.showDialog(new Dialogs.DialogOptions(
                    new String[]{"Deactivate", "Cancel"},
                            "Deactivate " + user.getFullName()),
                    dialogPanel);

            if (button == "Cancel") {
                break;
            }

            // Validation runs after the dialog has closed, so a failed check simply reopens it.
            boolean valid = form.validateForm();
            if (valid) {
                // No progress listener is supplied; the DelayDialog below is the progress feedback
                // here.
                final DeactivateUserRequest request = new DeactivateUserRequest(
                        ProgressListener.EMPTY,
                        user.userId,
                        behaviourField.getSelectedValue());
                BackgroundRequest<UserList.Entry> result = workspace.executeInBackground(request);
                // Success passes the server's resulting entry to onResult; any ClientException
                // goes to showError.
                result.onSuccess(onResult);
                result.onError(DeactivateUserDialog::showError);
                // Shows a progress dialog, titled with the user's name, while the request runs.
                DelayDialog.executeTask(
                        null,
                        result,
                        "Deactivating " + user.getFullName(),
                        false
                );
                // Leaves after a single request has been started.
                break;
            }
        }
    }

    private JPanel wrapPanel(FormPanel panel) {
        // Pads the form by 8 on three sides and 30 on the fourth; growX lets the form fill the
        // available width.
        final GPanel panel1 = new GPanel(new MigLayout(LayoutConfig.create().insets("8", "8", "30", "8").fillX(), new AC()));
        panel1.add(panel, new CC().growX());
        return panel1;
    }

    /**
     * Maps each behaviour to its short label for the choice field; an unlisted value trips the
     * assertion and falls back to the enum name.
     */
    private static String toDisplayString(DeactivateUserBehaviour v) {
        switch (v) {
            case CLAIM_ALL_OWNERSHIP -> {return "All";}
            case CLAIM_SHARED_OWNERSHIP -> {return "Shared";}
            case CLAIM_NONE -> {return "None";}
            default -> {
                assert false : "Unhandled value: " + v;
                return v.toString();
            }
        }
    }

    /**
     * Shows the message over the current modal dialog, if there is one. A
     * RequestForbiddenException gets a permissions warning; any other error is logged with its
     * stack trace and shown with its message.
     */
    private static void showError(ClientException e1) {
        Dialog window = Dialogs.getCurrentModalDialog();
        if (e1 instanceof RequestForbiddenException) {
            Logs.warning("User opened add user dialog without sufficient permissions: " + e1.getMessage());
            Dialogs.showMessageDialog(
                    "You do not have sufficient permissions to create users",
                    "Not enough permissions",
                    window,
                    Dialogs.DialogIcon.WARNING
            );
        } else {
            Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e1));
            Dialogs.showMessageDialog(
                    "An unexpected problem occurred<br>" + e1.getMessage(),
                    "A problem occurred",
                    window,
                    Dialogs.DialogIcon.ERROR
            );
        }
    }
}

/*
 * Builds a form that asks how an organization user's folders should be handled when the user is
 * deactivated, then sends the deactivation request and reports the outcome. The constructor puts
 * together a choice field, an alert panel whose message is rewritten whenever the choice changes,
 * and a padded container. deactivate() shows that container modally until the form validates or
 * the user cancels, then runs a DeactivateUserRequest on a worker behind a delay dialog. Success
 * goes to the caller's callback, while failures go to showDeactivateError, which picks a message
 * from the exception type.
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
import com.nordedex.plugins.cloud.primitives.CallbackSwingWorker;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.UserAccount;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.LayoutConfig;
import com.nordedex.plugins.cloud.ui.forms.ChoiceFormValue;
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
    private final JPanel panel;
    private final FormPanel form;
    private final UserAccount.OrganizationUser user;
    private final ChoiceFormValue<DeactivateUserBehaviour> behaviourField;

    public DeactivateUserDialog(UserAccount.OrganizationUser user) {
        this.user = user;
        GLabel intro = new GLabel("<html>Choose what folders you'd like transferred from the user</html>");
        // Only these three behaviours are offered, and both switches below handle exactly these
        // values.
        behaviourField = ChoiceFormValue.create(new DeactivateUserBehaviour[]{DeactivateUserBehaviour.CLAIM_ALL_OWNERSHIP, DeactivateUserBehaviour.CLAIM_SHARED_OWNERSHIP, DeactivateUserBehaviour.CLAIM_NONE});
        final AlertPanel alertPanel = new AlertPanel();
        // Short labels for the choice field. A value outside the three cases trips the assertion
        // when assertions are enabled; otherwise it falls back to its toString().
        behaviourField.setLabelFunction(v -> {
            switch (v) {
                case CLAIM_ALL_OWNERSHIP:
                    return "All";
                case CLAIM_SHARED_OWNERSHIP:
                    return "Shared";
                case CLAIM_NONE:
                    return "None";
            }
            assert false: "Unhandled value: " + v;
            return v.toString();
        });
        // Rewrites the alert for the current selection. The user's name is HTML-escaped before it
        // goes into the html message, so characters such as < in a name show as text and are not
        // parsed as markup.
        behaviourField.addListener(true, () -> {
            DeactivateUserBehaviour behaviour = behaviourField.getValue();
            String s = StringUtilities.escapeHtmlCharacters(user.name);
            switch (behaviour) {
                case CLAIM_ALL_OWNERSHIP:
                    alertPanel.showAlert("<html>The user " + s + " will be deactivated and you will have all of their folders transferred to you</html>", null, AlertPanel.AlertLevel.INFO);
                    break;
                case CLAIM_SHARED_OWNERSHIP:
                    alertPanel.showAlert("<html>The user " + s + " will be deactivated and you will have all of their shared folders transferred to you</html>", null, AlertPanel.AlertLevel.INFO);
                    break;
                // Losing every folder is the only outcome shown at WARNING level. The default
                // branch reuses this message, so an unhandled value gets the stronger alert.
                case CLAIM_NONE:
                    alertPanel.showAlert("<html>The user " + s + " will be deactivated and you will lose all of their folders</html>", null, AlertPanel.AlertLevel.WARNING);
                    break;
                default:
                    assert false: "Unhandled value: " + behaviour;
                    alertPanel.showAlert("<html>The user " + s + " will be deactivated and you will lose all of their folders</html>", null, AlertPanel.AlertLevel.WARNING);
            }

        });
        form = new FormPanel();
        form.add(intro);
        form.add(behaviourField);
        form.add(alertPanel);
        // The dialog shows this padded container, not the bare form.
        panel = createFormContainer(form);
    }

    /**
     * Returns without sending anything if the user cancels. onSuccess runs only after the request
     * succeeds, and errors are shown by showDeactivateError without being passed to the caller.
     */
    public void deactivate(CloudWorkspace workspace, Consumer<UserAccount.OrganizationUser> onSuccess) {
        // The dialog is shown again after each failed validateForm so the user can correct the
        // input; only Cancel leaves the loop early.
        do {
            if (Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Deactivate", "Cancel"},
                    "Deactivate " + user.getDisplayName()), panel) == "Cancel") {
                return;
            }
        } while(!form.validateForm());

        // The behaviour read here is the final selection, taken after validation passed.
        // ProgressListener.EMPTY is given to the request, and the visible wait comes from
        // DelayDialog.executeTask below.
        CallbackSwingWorker worker = workspace.execute(new DeactivateUserRequest(ProgressListener.EMPTY, user.id, behaviourField.getValue()));
        //noinspection unchecked
        worker.addSuccessListener(onSuccess);
        // The cast fixes the listener type to Consumer<ClientException> so the method reference
        // matches showDeactivateError.
        worker.addErrorListener((Consumer<ClientException>) DeactivateUserDialog::showDeactivateError);
        DelayDialog.executeTask(null, worker, "Deactivating " + user.getDisplayName(), false);
    }

    private JPanel createFormContainer(FormPanel formPanel) {
        // MigLayout insets go in top, left, bottom, right order: 8 on three sides and 30 at the
        // bottom. fillX together with growX below lets the form stretch to the container's width.
        GPanel container = new GPanel(new MigLayout(LayoutConfig.createLayoutConfig().insets("8", "8", "30", "8").fillX(), new AC()));
        container.add(formPanel, new CC().growX());
        return container;
    }

    private static void showDeactivateError(ClientException e) {
        // The message dialogs are parented to whichever modal dialog is current when the error
        // arrives.
        Dialog parent = Dialogs.getCurrentModalDialog();
        // A forbidden response gets a permission warning. Any other ClientException is logged with
        // its full stack trace, and its message is shown as an error.
        if(e instanceof RequestForbiddenException) {
            Logs.warning("User opened add user dialog without sufficient permissions: " + e.getMessage());
            Dialogs.showMessageDialog(
                    "You do not have sufficient permissions to create users",
                    "Not enough permissions",
                    parent,
                    Dialogs.DialogIcon.WARNING
            );
        } else {
            Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
            Dialogs.showMessageDialog(
                    "An unexpected problem occurred<br>" + e.getMessage(),
                    "A problem occurred",
                    parent,
                    Dialogs.DialogIcon.ERROR
            );
        }
    }


}

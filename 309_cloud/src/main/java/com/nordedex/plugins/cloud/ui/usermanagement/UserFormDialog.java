/*
 * Runs a modal form for adding a new user or editing an existing one, then sends the matching
 * create or edit request asynchronously. In edit mode the constructor fills the fields from the
 * given user and locks the email field. save shows the form repeatedly until it validates or is
 * cancelled, and only then submits. Success goes to the caller's listener; failures go to
 * showError, which picks a message by exception type. A delay dialog tracks the running task.
 */
package com.nordedex.plugins.cloud.ui.usermanagement;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.OrganizationUsersLimitExceededException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.primitives.CallbackWorker;
import com.nordedex.plugins.cloud.primitives.UserDetails2;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.forms.CheckBoxField;
import com.nordedex.plugins.cloud.ui.forms.FormField;
import com.nordedex.plugins.cloud.ui.forms.FormPanel;
import com.nordedex.plugins.cloud.ui.forms.FormTextField;
import com.nordedex.plugins.cloud.ui.LayoutUtils;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.requests.CreateItemRequest;
import com.nordedex.plugins.cloud.workspace.requests.EditItemRequest;

import java.awt.Dialog;
import java.util.function.Consumer;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class UserFormDialog {

    private static final String ADD_TITLE = "Add user";
    private static final String EDIT_TITLE = "Edit user";
    private static final String CANCEL_TITLE = "Cancel";

    private final JPanel panel;
    private final FormPanel form;
    /**
     * null selects add mode; otherwise this is the user whose email, names and role fill the form
     * and whose id the edit request targets.
     */
    private final UserDetails2.ItemCreationResult userToEdit;

    private final FormTextField emailField;
    private final FormTextField givenNameField;
    private final FormTextField familyNameField;
    private final CheckBoxField adminField;

    public UserFormDialog() {
        this(null);
    }

    public UserFormDialog(UserDetails2.ItemCreationResult user) {
        userToEdit = user;
        emailField = FormTextField.createField("Email address", true);
        givenNameField = FormTextField.create("Given name", true);
        familyNameField = FormTextField.create("Family name", false);
        adminField = CheckBoxField.create("Admin");

        final FormField focusField;
        if (user == null) {
            focusField = emailField;
        } else {
            focusField = givenNameField;
            // Email cannot be changed when editing, and the edit request does not carry it.
            emailField.setEnabled(false);
            emailField.setValue(user.email);
            givenNameField.setValue(user.givenName);
            familyNameField.setValue(user.familyName);
            // Either of two admin role names ticks the box; any other role leaves it unticked.
            adminField.setValue(Boolean.valueOf(user.role.equals("Geneious Admin") || user.role.equals("Admin")));
        }
        // Marks the field that gets focus when the dialog opens: email for a new user, given name
        // when editing.
        focusField.getComponent().putClientProperty("Dialogs.defaultFocusedComponent", true);

        form = new FormPanel();
        form.add(emailField);
        // Given name and family name share one row, between the email field and the admin
        // checkbox.
        form.beginRow();
        form.add(givenNameField);
        form.add(familyNameField);
        form.endRow();
        form.add(adminField);

        panel = wrapInPanel(form);
    }


    public void save(CloudWorkspaceManager manager, Consumer<UserDetails2.ItemCreationResult> listener) {
        boolean isValid;
        do {
            // The action label is both the confirm button text and the default option.
            String action = userToEdit == null ? ADD_TITLE : EDIT_TITLE;
            Object choice = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{action, CANCEL_TITLE}, action), panel);

            // user chose 'cancel'
            if (choice == CANCEL_TITLE) {
                return;
            }
            // A failed validation loops back and shows the same panel again, keeping the entered
            // values for correction.
            isValid = form.validateForm();
        } while (!isValid);  // validation failed, reopen for correction.

        CallbackWorker<UserDetails2.ItemCreationResult> task;
        if(userToEdit == null) {
            // In both requests a ticked admin box maps to "orgAdmin" and an unticked one to
            // "regularUser".
            task = manager.executeAsync(new CreateItemRequest(
                    ProgressListener.EMPTY,
                    emailField.getValue(),
                    givenNameField.getValue(),
                    familyNameField.getValue(),
                    adminField.getValue().booleanValue() ? "orgAdmin" : "regularUser"
            ));
        } else {
            // Edits are addressed by the existing user's id; only the names and role are sent.
            task = manager.executeAsync(new EditItemRequest(
                    ProgressListener.EMPTY,
                    userToEdit.id,
                    givenNameField.getValue(),
                    familyNameField.getValue(),
                    adminField.getValue().booleanValue() ? "orgAdmin" : "regularUser"
            ));
        }

        // The caller's listener receives the created or updated user, and every ClientException
        // goes to showError.
        task.addSuccessListener(listener);
        task.addErrorListener((Consumer<ClientException>) UserFormDialog::showError);

        // Shows progress with a title that matches the mode while the task runs; no parent window
        // is given.
        DelayDialog.executeTask(null, task, userToEdit == null ? "Creating user" : "Modifying user", false);
    }

    private JPanel wrapInPanel(FormPanel panel) {
        GPanel wrapper = new GPanel(new MigLayout(LayoutUtils.defaultLayout().insets("8").fillX(), new AC()));
        wrapper.add(panel, new CC().growX());
        return wrapper;
    }

    private static void showError(ClientException e) {
        // The currently open modal dialog, if any, becomes the parent of the message so the
        // message appears over it.
        Dialog currentModalDialog = Dialogs.getCurrentModalDialog();
        // Permission and seat-limit failures each get a specific warning and return early, so the
        // generic error below is not shown as well.
        if (e instanceof RequestForbiddenException) {
            Logs.warning("User opened add user dialog without sufficient permissions: " + e.getMessage());
            Dialogs.showMessageDialog(
                    "You do not have sufficient permissions to create users",
                    "Not enough permissions",
                    currentModalDialog,
                    Dialogs.DialogIcon.WARNING
            );
            return;
        }
        if (e instanceof OrganizationUsersLimitExceededException) {
            Logs.warning("User opened add user dialog without seats available in the organization: " + e.getMessage());
            Dialogs.showMessageDialog(
                    "Your workspace has exceeded user limit.",
                    "User limit exceeded",
                    currentModalDialog,
                    Dialogs.DialogIcon.WARNING
            );
            return;
        }
        // Any other failure logs the full stack trace and shows the exception message after an
        // HTML line break.
        Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
        Dialogs.showMessageDialog(
                "An unexpected problem occurred<br>" + e.getMessage(),
                "A problem occurred",
                currentModalDialog,
                Dialogs.DialogIcon.ERROR
        );
    }

}

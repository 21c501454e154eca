/*
 * Shows a modal form for adding a new organization user or editing an existing one, then sends the
 * matching create or update request. A null user selects add mode; a non-null user pre-fills every
 * field and locks the email. submit shows the dialog again until the form validates or the user
 * cancels, then runs the request through DelayDialog. On success it passes the server's returned
 * user to the caller's callback; on failure it shows an error dialog chosen by exception type.
 */
package com.nordedex.plugins.cloud.ui.usermanagement;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.OrganizationUsersLimitExceededException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.primitives.CallbackSwingWorker;
import com.nordedex.plugins.cloud.primitives.UserAccount.OrganizationUser;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.forms.CheckBoxFormValue;
import com.nordedex.plugins.cloud.ui.forms.FormPanel;
import com.nordedex.plugins.cloud.ui.forms.FormValue;
import com.nordedex.plugins.cloud.ui.forms.TextFieldFormValue;
import com.nordedex.plugins.cloud.ui.LayoutConfig;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.CreateUserRequest;
import com.nordedex.plugins.cloud.workspace.requests.UpdateUserRequest;

import java.awt.Dialog;
import java.util.function.Consumer;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class UserEditor {

    private static final String ADD_TITLE = "Add user";
    private static final String EDIT_TITLE = "Edit user";
    private static final String CANCEL_TITLE = "Cancel";

    private final JPanel panel;
    private final FormPanel formPanel;
    private final TextFieldFormValue emailField;
    private final TextFieldFormValue givenNameField;
    private final TextFieldFormValue familyNameField;
    private final CheckBoxFormValue adminField;

    /**
     * Null in add mode; otherwise the user being edited, whose id is the only identifier the
     * update request sends.
     */
    private final OrganizationUser user;

    public UserEditor() {
        this(null);
    }

    public UserEditor(OrganizationUser user) {
        this.user = user;
        this.emailField = TextFieldFormValue.createEmail("Email address", true);
        this.givenNameField = TextFieldFormValue.create("Given name", true);
        this.familyNameField = TextFieldFormValue.create("Family name", false);
        this.adminField = CheckBoxFormValue.create("Admin");

        FormValue focusField;
        if (user == null) {
            focusField = emailField;
        } else {
            focusField = givenNameField;
            // Email cannot change when editing: the field is disabled and UpdateUserRequest
            // carries the user id instead of an email.
            emailField.setFieldEnabled(false);
            emailField.setText(user.email);
            givenNameField.setText(user.givenName);
            familyNameField.setText(user.familyName);
            adminField.setChecked(user.admin);
        }
        // Marks which field the dialog focuses first: email when adding, and given name when
        // editing because email is then locked.
        focusField.getComponent().putClientProperty("Dialogs.defaultFocusedComponent", true);

        this.formPanel = new FormPanel();
        formPanel.add(this.emailField);
        // Given name and family name share one row, bracketed by beginRow and endRow.
        formPanel.beginRow();
        formPanel.add(this.givenNameField);
        formPanel.add(this.familyNameField);
        formPanel.endRow();
        formPanel.add(this.adminField);
        this.panel = buildPanel(this.formPanel);
    }

    public void submit(CloudWorkspace workspace, Consumer<OrganizationUser> onComplete) {
        // The same panel is shown again after a failed validation, so the values already typed
        // remain in the fields.
        while (true) {
            String title = user == null ? ADD_TITLE : EDIT_TITLE;
            Object option = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{title, CANCEL_TITLE}, title), this.panel);
            // Only the Cancel choice ends without a request; any other return value goes on to
            // validation.
            if (option == CANCEL_TITLE) {
                return;
            }
            if (formPanel.validateForm()) {
                break;
            }
        }

        CallbackSwingWorker worker;
        if (user == null) {
            // The create branch sends email, names and the admin flag; the update branch sends the
            // user id in place of the email.
            worker = workspace.createWorker(new CreateUserRequest(ProgressListener.EMPTY,
                    emailField.getText(), givenNameField.getText(), familyNameField.getText(), adminField.getValue()
            ));
        } else {
            worker = workspace.createWorker(new UpdateUserRequest(ProgressListener.EMPTY,
                    user.id, givenNameField.getText(), familyNameField.getText(), adminField.getValue()
            ));
        }


        // onComplete receives the user object returned by the request, not the one passed to the
        // constructor.
        worker.addSuccessListener(onComplete);
        worker.addErrorListener((Consumer<ClientException>) UserEditor::showError);
        // The task runs under DelayDialog with no parent component, and its progress title depends
        // on whether this is an add or an edit.
        DelayDialog.executeTask(null, worker, user == null ? "Creating user" : "Modifying user", false);
    }

    private JPanel buildPanel(FormPanel formPanel) {
        // Wraps the form in a MigLayout panel with 8-pixel insets that fills horizontally; growX
        // lets the form widen with the dialog.
        JPanel mainPanel = new GPanel(new MigLayout(
                LayoutConfig.createLayoutConfig().insets("8").fillX(),
                new AC()
        ));

        mainPanel.add(formPanel, new CC().growX());

        return mainPanel;
    }

    private static void showError(ClientException err) {
        // Each message dialog is parented to the modal dialog that is currently open, if any.
        Dialog dialogParent = Dialogs.getCurrentModalDialog();
        // Forbidden and seat-limit errors get specific warnings. Any other error is logged with
        // its full stack trace and shown with its raw message.
        if (err instanceof RequestForbiddenException) {
            Logs.warning("User opened add user dialog without sufficient permissions: " + err.getMessage());
            Dialogs.showMessageDialog(
                    "You do not have sufficient permissions to create users",
                    "Not enough permissions",
                    dialogParent,
                    Dialogs.DialogIcon.WARNING
            );
        } else if (err instanceof OrganizationUsersLimitExceededException) {
            Logs.warning("User opened add user dialog without seats available in the organization: " + err.getMessage());
            Dialogs.showMessageDialog(
                    "Your workspace has exceeded user limit.", "User limit exceeded",
                    dialogParent, Dialogs.DialogIcon.WARNING
            );
        } else {
            Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(err));
            Dialogs.showMessageDialog(
                    "An unexpected problem occurred<br>" + err.getMessage(), "A problem occurred",
                    dialogParent, Dialogs.DialogIcon.ERROR
            );
        }
    }
}

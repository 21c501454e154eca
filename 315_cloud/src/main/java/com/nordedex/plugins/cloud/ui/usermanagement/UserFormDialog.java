/*
 * Shows one form that either creates a new user or edits an existing one, depending on whether the
 * constructor received an entry. With an entry, the email is shown read-only and the name and
 * admin fields are prefilled. Without one, the email field gets focus. submit() shows the same
 * panel again until the form validates or is cancelled. It then sends a CreateAccountRequest or a
 * FetchItemRequest2 in the background, passes the returned entry to the caller, and turns failures
 * into message dialogs.
 */
package com.nordedex.plugins.cloud.ui.usermanagement;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.OrganizationUsersLimitExceededException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.primitives.BackgroundRequest;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.LayoutConfig;
import com.nordedex.plugins.cloud.ui.forms.CheckBoxField;
import com.nordedex.plugins.cloud.ui.forms.FormField;
import com.nordedex.plugins.cloud.ui.forms.FormPanel;
import com.nordedex.plugins.cloud.ui.forms.TextField;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.CreateAccountRequest;
import com.nordedex.plugins.cloud.workspace.requests.FetchItemRequest2;

import java.awt.Dialog;
import java.util.function.Consumer;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class UserFormDialog {

    private static final String ADD_USER_TITLE = "Add user";
    private static final String EDIT_USER_TITLE = "Edit user";
    private static final String CANCEL_TITLE = "Cancel";

    /**
     * Null means add mode; every choice between creating and editing tests this field.
     */
    private final UserList.Entry user;
    private final JPanel panel;
    private final FormPanel form;
    private final TextField emailField;
    private final TextField givenNameField;
    private final TextField familyNameField;
    private final CheckBoxField adminField;

    /**
     * Add mode: there is no existing user to prefill.
     */
    public UserFormDialog() {
        this(null);
    }
    public UserFormDialog(UserList.Entry user) {
        this.user = user;
        emailField = TextField.createEmailField("Email address", true);
        givenNameField = TextField.createTextField("Given name", true);
        familyNameField = TextField.createTextField("Family name", false);
        adminField = CheckBoxField.create("Admin");


        FormField focusField;
        if (user == null) {
            focusField = emailField;
        } else {
            // The email of an existing user can't be changed
            focusField = givenNameField;
            emailField.setEditable(false);
            emailField.setText(user.email);
            givenNameField.setText(user.givenName);
            familyNameField.setText(user.familyName);
            // Both nucleusAdmin and orgAdmin tick the box. On submit, a ticked box is sent as
            // orgAdmin and a clear one as regularUser.
            adminField.setSelected(user.role.equals("nucleusAdmin") || user.role.equals("orgAdmin"));
        }
        // Marks which component Dialogs should focus by default: the email when adding, the given
        // name when editing, since the email is then locked.
        focusField.getComponent().putClientProperty("Dialogs.defaultFocusedComponent", true);

        form = new FormPanel();
        form.add(emailField);
        // Given name and family name share one row between beginRow and endRow.
        form.beginRow();
        form.add(givenNameField);
        form.add(familyNameField);
        form.endRow();
        form.add(adminField);

        panel = wrapPanel(form);
    }

    /**
     * Shows the dialog until the form is valid or the user cancels. On confirmation the user is created, or the
     * existing user is updated, in the background and the consumer receives the resulting user.
     * @param workspace The workspace the user belongs to
     */
    public void submit(CloudWorkspace workspace, Consumer<UserList.Entry> consumer) {
        while (true) {
            // The title doubles as the confirm button label, so the button reads Add user or Edit
            // user.
            final String title = user == null ? ADD_USER_TITLE : EDIT_USER_TITLE;
            final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{title, CANCEL_TITLE}, title);
            String button = Dialogs.showDialog(options, panel);
            if (button == CANCEL_TITLE) {
                break;
            }

            // An invalid form falls through and reopens the dialog; the entered values are kept
            // because the same panel is reused.
            boolean valid = form.validateForm();
            if (valid) {
                final BackgroundRequest<UserList.Entry> result;
                if (user == null) {
                    result = workspace.executeInBackground(new CreateAccountRequest(
                            ProgressListener.EMPTY,
                            emailField.getText(),
                            givenNameField.getText(),
                            familyNameField.getText(),
                            adminField.isSelected() ? "orgAdmin" : "regularUser"));
                } else {
                    // Edit mode sends the user's id with the new names and role; no email is sent,
                    // since it can't be changed here.
                    result = workspace.executeInBackground(new FetchItemRequest2(
                            ProgressListener.EMPTY,
                            user.userId,
                            givenNameField.getText(),
                            familyNameField.getText(),
                            adminField.isSelected() ? "orgAdmin" : "regularUser"));
                }
                // Success hands the resulting entry to the consumer; failures go to showError.
                result.onSuccess(consumer);
                result.onError(UserFormDialog::showError);
                // The progress title follows the mode: Creating user or Modifying user.
                DelayDialog.executeTask(
                        null, result, user == null ? "Creating user" : "Modifying user", false
                );
                break;
            }
        }
    }

    private JPanel wrapPanel(FormPanel panel) {
        // Pads the form by 8 on every side and lets it grow to the panel's width.
        final GPanel panel1 = new GPanel(new MigLayout(LayoutConfig.create().insets("8").fillX(), new AC()));
        panel1.add(panel, new CC().growX());
        return panel1;
    }

    /**
     * Handles three cases: forbidden, the organisation's user limit exceeded, or anything else.
     * The last is logged with its stack trace and shown with its message.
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
        } else if (e1 instanceof OrganizationUsersLimitExceededException) {
            Logs.warning("User opened add user dialog without seats available in the organization: " + e1.getMessage());
            Dialogs.showMessageDialog(
                    "Your workspace has exceeded user limit.",
                    "User limit exceeded",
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

/*
 * Builds a modal dialog in the constructor that asks the user to accept or decline a chat
 * invitation from the named inviter. Any invitation message is shown with its angle brackets
 * escaped, along with a text field for a decline reason. show blocks until the dialog closes. The
 * Accept and Decline actions record the outcome in accepted and declineReason, which the caller
 * reads afterward.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;

class ChatInvitationDialog {

    private Dialogs.DialogOptions options;
    private Box messageBox = new Box(BoxLayout.PAGE_AXIS);

    /**
     * Empty string after Accept and the field's text after Decline; stays null if the dialog is
     * closed without either button.
     */
    String declineReason;
    /**
     * Stays false unless Accept is pressed.
     */
    boolean accepted;

    ChatInvitationDialog(String inviter, String message) {
        StringBuilder builder = new StringBuilder("<html>");
        builder.append(inviter).append(" has invited you to chat.  ");
        if (message != null && message.length() > 0) {
            // Only < and > are replaced, so the message text cannot open HTML tags inside the
            // label.
            builder.append("<br><br>").append(message.replace("<", "&lt;").replace(">", "&gt;"));
        }
        builder.append("<br><br>").append("If you decline this invitation you can optionally enter a reason:</html>");
        final JLabel label = new JLabel();
        label.setText(builder.toString());
        label.setAlignmentX(0.0F);
        messageBox.add(label);

        final JTextField reason = new GTextField();
        reason.setAlignmentX(0.0F);
        messageBox.add(reason);
        // This strut comes after the field, so it adds space below the field rather than between
        // label and field.
        messageBox.add(Box.createVerticalStrut(5));
        Dialogs.DialogAction accept = new Dialogs.DialogAction("Accept") {
            public boolean performed(GDialog dialog) {
                declineReason = "";
                accepted = true;
                return true;
            }
        };
        Dialogs.DialogAction decline = new Dialogs.DialogAction("Decline") {
            public boolean performed(GDialog dialog) {
                declineReason = reason.getText();
                accepted = false;
                return true;
            }
        };

        options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{accept, decline},
                inviter + " Invites you to Chat", GuiUtilities.getMainFrame(),
                Dialogs.DialogIcon.INFORMATION);

    }


    /**
     * Returns nothing; the outcome is read from accepted and declineReason afterward.
     */
    public void show() {
        Dialogs.showDialog(options, messageBox, null);
    }
}

/*
 * Builds an accept or decline prompt for a chat invitation and records the user's choice in two
 * package-visible fields that callers read after show. The constructor assembles an HTML label, a
 * free-text reason field and two actions that write those fields. show then passes the prepared
 * options and content box to Dialogs.showDialog.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;

class InvitationDialog {

    private Dialogs.DialogOptions options;
    private Box box = new Box(BoxLayout.PAGE_AXIS);
    /**
     * Set to an empty string by Accept and to the reason field's text by Decline; if neither
     * action runs it stays null and accepted stays false.
     */
    String declineReason;
    boolean accepted;

    InvitationDialog(String inviterName, String invitationReason) {
        StringBuilder html = new StringBuilder("<html>");
        html.append(inviterName).append(" has invited you to chat.  ");
        if(invitationReason != null && invitationReason.length() > 0) {
            // Angle brackets in the reason are escaped so they show as literal text inside the
            // HTML label instead of being read as tags.
            html.append("<br><br>").append(invitationReason.replace("<", "&lt;").replace(">", "&gt;"));
        }
        html.append("<br><br>").append("If you decline this invitation you can optionally enter a reason:</html>");

        JLabel text = new JLabel();
        text.setText(html.toString());
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(text);

        // Declared final so the anonymous Decline action can read the typed reason when it runs.
        final JTextField reasonField = new GTextField();
        reasonField.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(reasonField);

        box.add(Box.createVerticalStrut(5));

        DialogAction accept = new DialogAction("Accept") {
            public boolean performed(GDialog source) {
                declineReason = "";
                accepted = true;
                return true;
            }
        };
        DialogAction decline = new DialogAction("Decline") {
            public boolean performed(GDialog source) {
                declineReason = reasonField.getText();
                accepted = false;
                return true;
            }
        };

        // Accept is listed before Decline; the title names the inviter and the dialog is parented
        // to the main frame.
        options = new DialogOptions(new DialogAction[]{accept, decline}, inviterName + " Invites you to Chat", GuiUtilities.getMainFrame(), DialogIcon.INFORMATION);
    }

    public void show() {
        Dialogs.showDialog(options, box, null);
    }
}

/*
 * Builds a prompt for an incoming chat invitation and stores the user's answer in the public
 * reason and accepted fields. The constructor puts an HTML label and a reason text field in a
 * vertical box and wires an Accept action and a Decline action. show passes those options and the
 * box to Dialogs.a. Callers read accepted and reason once either action has run.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.utilities.GuiUtils;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ChatInviteDialog
{

    private Dialogs.DialogOptions dialogOptions;
    private Box contentBox = new Box(BoxLayout.PAGE_AXIS);

    /**
     * Empty after Accept and the typed text after Decline. It stays null until either action runs.
     */
    public String reason;
    public boolean accepted;

    public ChatInviteDialog(String from, String message)
    {
        StringBuilder sb = new StringBuilder("<html>");
        sb.append(from).append(" has invited you to chat.  ");
        if (message != null && message.length() > 0)
        {
            // Angle brackets are replaced with entities so the message appears as literal text
            // inside the HTML label. A null or empty message adds nothing.
            sb.append("<br><br>").append(message.replace("<", "&lt;").replace(">", "&gt;"));
        }
        sb.append("<br><br>").append("If you decline this invitation you can optionally enter a reason:</html>");
        JLabel labelText = new JLabel();
        labelText.setText(sb.toString());
        labelText.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        contentBox.add(labelText);
        final JTextField reasonField = new GTextField();
        reasonField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
        contentBox.add(reasonField);
        contentBox.add(Box.createVerticalStrut(5));
        Dialogs.Action acceptAction = new Dialogs.Action("Accept") {
            public boolean a(GDialog source) {
                // On Accept, any text typed in the field is discarded.
                reason = "";
                accepted = true;
                return true;
            }
        };
        Dialogs.Action declineAction = new Dialogs.Action("Decline") {
            public boolean a(GDialog source) {
                reason = reasonField.getText();
                accepted = false;
                return true;
            }
        };

        dialogOptions = new Dialogs.DialogOptions(GuiUtils.getMainFrame(), new Object[]{acceptAction, declineAction},
                from + " Invites you to Chat", 1);
   }

    public void show()
    {
        Dialogs.a(dialogOptions, contentBox, null);
    }
}

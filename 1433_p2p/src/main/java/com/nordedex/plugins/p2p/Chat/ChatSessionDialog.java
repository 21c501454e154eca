/*
 * Provides the base for a modal "invite to chat" dialog: subclasses supply the upper content
 * (buildContent), pick the chosen roster entries (collectSelected) and react to presence changes
 * (onPresence). showDialog appends a reason label and field below that content and shows the
 * dialog with Invite and Cancel. Invite records the selection and reason, which callers then read
 * through the getters. The constructor registers a presence callback on the account at once. The
 * showing flag marks when the dialog is actually on screen.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jivesoftware.smack.packet.Presence;

import unnamed.bK;

abstract class ChatSessionDialog {
    protected boolean showing = false;
    final Box contentBox = new Box(BoxLayout.PAGE_AXIS);
    Dialogs.DialogOptions dialogOptions;
    JTextField reasonField;
    Collection<RosterEntryService> selectedEntries = new ArrayList<RosterEntryService>();
    String reason;
    Dialogs.DialogAction inviteAction;
    Collection<RosterEntryService> entries;
    protected String title;

    abstract void onPresence(String jabberId, Presence presence);

    abstract void buildContent();

    abstract void collectSelected();

    /**
     * Registers a callback on the account's a_7() object that forwards every a(jabberId, presence)
     * to onPresence. Because this happens at construction, onPresence can run before buildContent
     * has created any components, so subclasses should check showing first.
     */
    ChatSessionDialog(JabberAccountService account) {
        account.a_7().a(new bK() {
            public void a(String jabberId, Presence presence) {
                ChatSessionDialog.this.onPresence(jabberId, presence);
            }
        });
    }

    private boolean dialogShown = false;

    boolean showDialog() {
        if (dialogShown) {
            throw new IllegalStateException("Tried to show a dialog twice which currently can only be shown once");
        }
        // buildContent runs first so the subclass's components sit above the reason label and
        // field added below.
        buildContent();

        JLabel label = new JLabel("<html>If you wish, enter a reason for the chat request:</html>");
        label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        contentBox.add(label);
        contentBox.add(Box.createVerticalStrut(5));
        reasonField = new GTextField();
        reasonField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
        // The field is 1.5 times as wide as the label, keeping its own height; for example, a
        // 300-pixel label gives a 450-pixel field.
        int reasonLength = (int) (label.getPreferredSize().getWidth() * 1.5);
        reasonField.setPreferredSize(new Dimension(reasonLength, (int)reasonField.getPreferredSize().getHeight()));
        contentBox.add(reasonField);

        // Invite fills selectedEntries and reason before returning true, so both are ready by the
        // time showDialog returns.
        inviteAction = new Dialogs.DialogAction("Invite") {
            public boolean performed(GDialog component) {
                collectSelected();
                reason = reasonField.getText();
                return true;
            }
        };
        dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {inviteAction, Dialogs.CANCEL }, title, GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);

        // showing is true only until Dialogs.showDialog returns.
        showing = true;
        Object dialogResult = Dialogs.showDialog(dialogOptions, contentBox, null);
        showing = false;
        
        // True only when the dialog closed through Invite. On Cancel, selectedEntries and reason
        // keep their earlier values, which start as an empty list and null.
        return dialogResult == inviteAction;
    }

    public Collection<RosterEntryService> getSelectedEntries() {
        return selectedEntries;
    }

    public String getReason() {
        return reason;
    }
}

/*
 * Builds a modal invitation dialog whose body subclasses fill in through prepareContent, with a
 * fixed reason prompt and text field added below it. The constructor registers an account listener
 * that passes each presence change on to the subclass's presenceChanged. showInviteDialog sets
 * dialogShowing around the blocking Dialogs.showDialog call. The Invite action calls onInvite and
 * then stores the typed text in reason. Callers read getContacts and getReason after the dialog
 * returns true.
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

import unnamed.AccountListener;

abstract class AbstractChatRequestDialog {
    /**
     * True only while the blocking showDialog call is running; subclasses can check it when a
     * presence change arrives.
     */
    protected boolean dialogShowing = false;
    /**
     * Shared page-axis panel: subclasses add their parts in prepareContent, and the reason label
     * and field are added after them.
     */
    final Box messageBox = new Box(BoxLayout.PAGE_AXIS);
    Dialogs.DialogOptions dialogOptions;
    JTextField reasonField;
    /**
     * Starts empty; getContacts hands out this same list.
     */
    Collection<RosterEntryService> contacts = new ArrayList<RosterEntryService>();
    /**
     * Stays null until Invite is pressed.
     */
    String reason;
    Dialogs.DialogAction inviteAction;
    Collection<RosterEntryService> invitees;
    protected String dialogTitle;

    abstract void presenceChanged(final String user, Presence presence);

    abstract void prepareContent();

    abstract void onInvite();

    /**
     * Each instance adds one listener to the account at construction.
     */
    AbstractChatRequestDialog(JabberAccountService account) {
        account.getAccount().addListener(new AccountListener() {
            @Override
            public void presenceChanged2(final String user, Presence presence) {
                AbstractChatRequestDialog.this.presenceChanged(user, presence);
            }
        });
    }

    private boolean dialogShown = false;

    /**
     * Shows the invitation dialog after populating with things added by subclasses.
     *
     * @return true if 'Invite' was clicked, false otherwise
     */
    boolean showInviteDialog() {
        if (dialogShown) {
            throw new IllegalStateException("Tried to show a dialog twice which currently can only be shown once");
        }
        // Subclass content has to be added first so it sits above the reason prompt in the
        // page-axis box.
        prepareContent();
        JLabel message = new JLabel("<html>If you wish, enter a reason for the chat request:</html>");
        // Alignment 0.0 left-aligns the label and the field so they line up in the BoxLayout.
        message.setAlignmentX(0.0F);
        messageBox.add(message);
        messageBox.add(Box.createVerticalStrut(5));
        reasonField = new GTextField();
        reasonField.setAlignmentX(0.0F);
        // The field is 1.5 times as wide as the label's preferred width, so a 300-pixel label
        // gives a 450-pixel field; the height stays the field's own preferred height.
        final int width = (int) (message.getPreferredSize().getWidth() * 1.5);
        reasonField.setPreferredSize(new Dimension(width, (int) reasonField.getPreferredSize().getHeight()));
        messageBox.add(reasonField);
        inviteAction = new Dialogs.DialogAction("Invite") {
            public boolean performed(GDialog dialog) {
                // onInvite runs before reason is read, and returning true lets the dialog close.
                onInvite();
                reason = reasonField.getText();
                return true;
            }
        };
        dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{inviteAction, Dialogs.CANCEL},
                dialogTitle, GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        dialogShowing = true;
        // Blocks until the dialog closes and returns the chosen action, so an identity check
        // against inviteAction tells Invite apart from Cancel or closing the window.
        Object result = Dialogs.showDialog(dialogOptions, messageBox, null);
        dialogShowing = false;
        return result == inviteAction;
    }

    public Collection<RosterEntryService> getContacts() {
        return contacts;
    }

    public String getReason() {
        return reason;
    }
}

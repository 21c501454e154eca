/*
 * Base for dialogs that let the user pick chat peers and give an optional reason. Presence events
 * from the account are forwarded to onPresenceChanged. confirmInvite adds the subclass content,
 * then the reason controls, and runs the dialog with an Invite action. The Invite action calls
 * collectSelection and records the reason, which getSelectedContacts and getReason later return.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.jabberAccount.listeners.AccountListener;
import com.nordedex.utilities.GuiUtils;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jivesoftware.smack.packet.Presence;

/**
 * Produces a dialog allowing the user to choose some peers to chat with
 */
public abstract class CreateChatSessionDialog {

    /**
     * Set just before and cleared just after the Dialogs.a call in confirmInvite.
     */
    public boolean showing = false;
    public Box contentBox = new Box(BoxLayout.PAGE_AXIS);
    public Dialogs.DialogOptions dialogOptions;

    public Collection selectedContacts = new ArrayList();
    public JTextField reasonField;
    public String title;
    public String reason;
    public Collection contacts;
    public Dialogs.Action inviteAction;

    public abstract void onPresenceChanged(String partId, Presence presence);
    public abstract void addContent();
    public abstract void collectSelection();

    /**
     * The listener is attached as soon as the object is built, so onPresenceChanged may be called
     * before addContent has run.
     */
    public CreateChatSessionDialog(JabberAccountService service)
    {
        service.getAccountListeners().addListener(new AccountListener() {
            @Override
            public void presenceChanged(String partId, Presence presence)
            {
                onPresenceChanged(partId, presence);
            }
        });
    }

    public boolean confirmInvite()
    {

        // Subclass content goes in first, so the reason label and field sit below it.
        addContent();

        JLabel labelText = new JLabel("<html>If you wish, enter a reason for the chat request:</html>");
        labelText.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        contentBox.add(labelText);
        contentBox.add(Box.createVerticalStrut(5));
        reasonField = new GTextField();
        reasonField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
        // Size the reason field relative to the label above it
        reasonField.setPreferredSize(new Dimension((int)(labelText.getPreferredSize().getWidth() * 1.5),
                (int)reasonField.getPreferredSize().getHeight()));
        // With a 200-pixel-wide label, the field prefers a width of 300 pixels and keeps its
        // normal height.
        contentBox.add(reasonField);

        inviteAction = new Dialogs.Action("Invite") {
            public boolean a(GDialog source) {
                // The selection and reason are captured only here. Otherwise they keep their
                // earlier values: an empty list and null.
                collectSelection();
                reason = reasonField.getText();
                return true;
            }
        };

        dialogOptions = new Dialogs.DialogOptions(GuiUtils.getMainFrame(), new Object[]{inviteAction, Dialogs.b},
                title, 1);
        showing = true;
        Object selection = Dialogs.a(dialogOptions, contentBox, null);
        showing = false;
        // Compares by identity with the Invite action object built above.
        return selection == inviteAction;
    }

    public Collection getSelectedContacts()
    {
        return selectedContacts;
    }

    public String getReason()
    {
        return reason;
    }
}

/*
 * Shows the account's chat-capable roster entries in a multi-select list and, on Invite, keeps
 * only the selected entries that are available. The contacts collection is filled once in the
 * constructor and reused by addContent and by presence refreshes.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.Presence;

/**
 * Produces a dialog allowing the user to choose some peers to chat with
 */
public class CreateChatSessionDialogWithContactChooser extends CreateChatSessionDialog {

    public JList contactList;

    public CreateChatSessionDialogWithContactChooser(JabberAccountService service)
    {
        super(service);
        title = "Invite Contacts to Chat";
        contacts = new ArrayList();
        for(Object re : service.getRosterEntries())
        {
            if (((RosterEntryService)re).isChatCapable())
            {
                contacts.add(re);
            }
        }
    }

    @Override
    public void onPresenceChanged(String partId, Presence presence)
    {
        // The refresh is queued on the Swing event thread. It reloads the same contacts so the
        // renderer redraws availability; partId and presence are not used.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                contactList.setListData(contacts.toArray());
                contactList.invalidate();
            }
        });
    }

    @Override
    public void collectSelection()
    {
        // A fresh list replaces the previous one each time. Unavailable entries are dropped, so
        // the result can be empty even when rows were selected.
        selectedContacts = new ArrayList();
        Object[] selection = contactList.getSelectedValues();
        for(int i=0, len = selection.length ; i < len ; i++)
        {
            RosterEntryService rosterEntry = (RosterEntryService)selection[i];
            if (rosterEntry.isAvailable())
            {
                selectedContacts.add(rosterEntry);
            }
        }
    }

    @Override
    public void addContent()
    {

        JLabel labelText = new JLabel();
        labelText.setText("Choose the contacts you wish to invite to chat:");
        labelText.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        contentBox.add(labelText);
        contentBox.add(Box.createVerticalStrut(5));
        JPanel panel = new JPanel();
        contactList = new JList(contacts.toArray());
        contactList.setCellRenderer(new ContactListCellRenderer());
        contactList.setBorder(BorderFactory.createLineBorder(Color.black));
        // The list prefers at least 80% of the box's current width. For example, a 400-pixel box
        // gives at least 320 pixels, while a wider list keeps its own width.
        contactList.setPreferredSize(new Dimension(
                Math.max(contactList.getPreferredSize().width, (int)(contentBox.getPreferredSize().width * .8)),
                contactList.getPreferredSize().height));
        // A lone contact is preselected so the user need not click it.
        if (contacts.size() == 1)
        {
            contactList.setSelectedIndex(0);
        }

        panel.setLayout(new BorderLayout());
        // In the WEST position the list keeps its preferred width instead of stretching.
        panel.add(contactList, BorderLayout.WEST);

        panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        contentBox.add(panel);
        contentBox.add(Box.createVerticalStrut(5));
    }

}

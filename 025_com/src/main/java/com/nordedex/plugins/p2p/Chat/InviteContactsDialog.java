/*
 * Contact chooser for inviting people to a chat, built on an inherited selection dialog. The
 * constructor keeps only chattable roster entries. buildContent places them in a bordered JList,
 * and offline entries render greyed out. Presence changes redraw the list on the event thread
 * while the dialog is active. collectSelectedContacts returns only the selected entries that are
 * online.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.Presence;

public class InviteContactsDialog extends ContactSelectionDialog {

    /**
     * Created in buildContent; onPresenceChanged and collectSelectedContacts both use it, so they
     * rely on buildContent having run first.
     */
    JList contactList;

    InviteContactsDialog(final JabberAccountService ams) {
        super(ams);

        this.title = "Invite Contacts to Chat";

        contacts = new ArrayList<RosterEntryService>();

        // Entries keep the order returned by getAllRosterEntries; non-chattable ones never appear
        // in the list.
        for (RosterEntryService contact : ams.getAllRosterEntries()) {
            if(contact.isChattable()) {
                contacts.add(contact);
            }
        }
    }

    @Override
    void onPresenceChanged(String user, Presence presence) {
        // Presence updates are ignored until the inherited active flag is set.
        if (!active) {return;}

        //refresh contactList so the contacts' online states are redrawn
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                contactList.setListData(contacts.toArray());
                contactList.invalidate();
            }
        });

    }

    @Override
    void collectSelectedContacts() {
        selectedContacts = new ArrayList<RosterEntryService>();
        // Offline entries are dropped even if selected, so an empty or all-offline selection
        // yields an empty list.
        for(Object contact : contactList.getSelectedValues()) {
            RosterEntryService entry = (RosterEntryService)contact;
            if(entry.isOnline()) {
                selectedContacts.add(entry);
            }
        }
    }

    @Override
    void buildContent() {
        JLabel text = new JLabel();
        text.setText("Choose the contacts you wish to invite to chat:");
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(text);

        box.add(Box.createVerticalStrut(5));

        JPanel panel = new JPanel();

        contactList = new JList(contacts.toArray());
        contactList.setCellRenderer(new ContactListCellRenderer());
        contactList.setBorder(BorderFactory.createLineBorder(Color.black));

        // The width is at least 80% of the box's preferred width: a 300-pixel box gives 240, so a
        // list preferring 180 is widened to 240, while one preferring 260 keeps 260; the height is
        // unchanged.
        int maxWidth = (int)(box.getPreferredSize().width * 0.80);
        maxWidth = Math.max(contactList.getPreferredSize().width, maxWidth);

        contactList.setPreferredSize(new Dimension(maxWidth, contactList.getPreferredSize().height));

        // A lone contact is preselected so it can be invited without clicking.
        if(contacts.size() == 1) {
            contactList.setSelectedIndex(0);
        }

        panel.setLayout(new BorderLayout());
        // Placed WEST so the list keeps its preferred width instead of stretching across the
        // panel.
        panel.add(contactList, BorderLayout.WEST);

        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(panel);
        box.add(Box.createVerticalStrut(5));

    }

    /**
     * One label is reused for every cell, so every visual property is reset on each call.
     */
    private static class ContactListCellRenderer extends JLabel implements ListCellRenderer {

        public ContactListCellRenderer() {
            setOpaque(true);
        }

        /**
         * Builds text such as "x (class A), y (class B)" describing every model element, used only
         * in the renderer's error message.
         */
        private static String getObjectList(JList list) {
            ListModel model = list.getModel();
            StringBuilder result = new StringBuilder();
            for(int i = 0; i < model.getSize(); i++) {
                if(result.length() != 0) {
                    result.append(", ");
                }
                Object entry = model.getElementAt(i);
                result.append(entry).append(" (").append(entry.getClass()).append(")");
            }
            return result.toString();
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if(!(value instanceof RosterEntryService)) {
                throw new IllegalStateException("Value \"" + value + "\" is not a RosterEntryService.  It is a " + value.getClass().getName() + ". Roster entry services in list: " + getObjectList(list));
            }
            RosterEntryService rosterEntryService = ((RosterEntryService)value);
            this.setIcon(rosterEntryService.getIcons().getIcon16());
            this.setText(rosterEntryService.getName());
            // Offline entries are drawn disabled and never get the selection colours, so a
            // selected offline row looks unselected.
            setEnabled(list.isEnabled() && rosterEntryService.isOnline());
            if (isSelected && rosterEntryService.isOnline()) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            setFont(list.getFont());
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            setOpaque(true);
            return this;
        }
    }

}

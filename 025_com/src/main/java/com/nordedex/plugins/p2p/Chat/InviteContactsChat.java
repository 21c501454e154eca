/*
 * Dialog for choosing which contacts to invite to a chat, built on AbstractChatRequestDialog. The
 * constructor collects the account's online roster entries that are running this client into
 * invitees. prepareContent shows them in a JList drawn by ContactListCellRenderer. While the
 * dialog is showing, presenceChanged rebuilds the list data on the Swing thread. onInvite copies
 * the selected entries that allow sharing into contacts.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.Presence;

public class InviteContactsChat extends AbstractChatRequestDialog {

    JList contactList;

    InviteContactsChat( JabberAccountService service) {
        super(service);
        dialogTitle = "Invite Contacts to Chat";

        // Only online entries for which isInGeneiusClient holds are offered; nothing in this class
        // changes invitees afterwards.
        invitees = new ArrayList<RosterEntryService>();
        for( RosterEntryService entry : service.getOnlineServices() ) {
            if( entry.isInGeneiusClient() )
                invitees.add(entry);
        }
    }

    @Override
    void presenceChanged(final String from, final Presence p) {
        // Updates that arrive while dialogShowing is false are dropped; contactList is only
        // assigned in prepareContent.
        if( !dialogShowing )
            return;

        // The list change is queued with invokeLater so that it runs on the event dispatch thread,
        // where Swing components are meant to be changed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Anonymous ArrayList subclass whose instance initializer fills it with each
                // invitee's name, in invitees order.
                List<String> builder = new ArrayList<String>() {
                    {
                        for( RosterEntryService rs : invitees )
                            add(rs.getName());
                    }
                };
                // setListData installs a new model, and JList clears the selection when its model
                // is replaced.
                contactList.setListData(builder.toArray());
                contactList.invalidate();
            }
        });
    }

    @Override
    void onInvite() {
        // contacts is replaced on every call, so repeated invites don't accumulate. Selected
        // entries without sharing are skipped, which matches the renderer, which greys them out
        // and never paints them as selected.
        contacts = new ArrayList<Object>();
        Object selected[] = contactList.getSelectedValues();
        for( int i=0, m=selected.length; i<m; i++ ) {
            RosterEntryService node = (RosterEntryService) selected[i];
            if( node.isSharingEnabled() )
                contacts.add(node);
        }
    }

    @Override
    void prepareContent() {
        JLabel lbl;

        lbl = new JLabel();
        lbl.setText("Choose the contacts you wish to invite to chat:");
        lbl.setAlignmentX( JLabel.LEFT_ALIGNMENT );
        messageBox.add(lbl);

        messageBox.add(Box.createVerticalStrut(5));

        JPanel sp;
        sp = new JPanel();
        // The model holds the RosterEntryService objects themselves, and the renderer below
        // depends on that.
        contactList = new JList( invitees.toArray() );
        contactList.setCellRenderer(new ContactListCellRenderer());
        contactList.setBorder( BorderFactory.createLineBorder(Color.black) );
        // Width is the larger of the list's own preferred width and 80% of the message box's. For
        // example, a 150-pixel list in a 400-pixel box becomes 320 pixels wide, keeping its
        // preferred height.
        int minWidth = Math.max( contactList.getPreferredSize().width, (int)((double)messageBox.getPreferredSize().width * 0.80) );
        contactList.setPreferredSize( new Dimension( minWidth, contactList.getPreferredSize().height ));

        // With exactly one candidate it is preselected; with none the list is simply empty.
        if( invitees.size() == 1 )
            contactList.setSelectedIndex(0);
        sp.setLayout(new BorderLayout());
        // In the WEST slot of a BorderLayout the list keeps its preferred width instead of
        // stretching across the panel.
        sp.add(contactList, BorderLayout.WEST);
        sp.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        messageBox.add(sp);

        messageBox.add(Box.createVerticalStrut(5));
    }

    /**
     * Draws each roster entry as its 16-pixel icon and name. The entry is greyed out when the list
     * is disabled or the entry does not allow sharing.
     */
    private static class ContactListCellRenderer extends JLabel implements ListCellRenderer {

        public ContactListCellRenderer() {
            setOpaque(true);
        }

        /**
         * Builds a text of every model element followed by its class in brackets, separated by ",
         * ". It is used only in the exception message below.
         */
        private static String getObjectList( JList list ) {

            ListModel model = list.getModel();
            StringBuilder out = new StringBuilder();
            for( int i=0, m=model.getSize(); i<m; i++ ) {
                if( out.length() != 0 )
                    out.append(", ");
                Object value = model.getElementAt(i);
                out.append(value).append(" (").append(value.getClass()).append(")" );
            }
            return out.toString();
        }

        public Component getListCellRendererComponent(
                JList list,
                Object value, // value to display
                int index, // cell index
                boolean isSelected, // is the cell selected
                boolean cellHasFocus) // the list and the cell have the focus
        {
            // Any value that is not a RosterEntryService is treated as an error; the message lists
            // every element with its class so the caller can see what the model holds.
            if( !(value instanceof RosterEntryService) ) {
                throw new IllegalStateException( "Value \""+value+"\" is not a RosterEntryService.  It is a "+value.getClass().getName()+". Roster entry services in list: "+getObjectList(list) );
            }
            RosterEntryService entry = (RosterEntryService) value;
            setIcon(entry.getIcons().getIcon16());
            setText( entry.getName());
            setEnabled(list.isEnabled() && entry.isSharingEnabled());
            // Selection colours go only to entries that allow sharing, so an entry without sharing
            // never looks selected even when the list has it selected.
            if (isSelected && entry.isSharingEnabled()) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setFont(list.getFont());
            // Both branches give the same 2-pixel empty border, so focus does not change how the
            // cell looks.
            setBorder((cellHasFocus) ? BorderFactory.createEmptyBorder(2,2,2,2) : BorderFactory.createEmptyBorder(2,2,2,2));
            setOpaque(true);
            // One label instance is reused for every cell, as Swing renderers usually are.
            return this;
        }
    }
}

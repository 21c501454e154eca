/*
 * Offers an invite dialog listing, in a JList, the account's roster entries for which b_4() is
 * true. The entries are gathered once at construction. While the dialog is showing, each presence
 * update reloads the list from that same collection so the renderer re-reads each entry's a_7().
 * Entries with a_7() false are drawn disabled, are not highlighted when selected, and are dropped
 * by collectSelected. A lone entry is preselected.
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

public class CreateChatSessionDialogWithContactChooser extends ChatSessionDialog {
    JList contactList;

    CreateChatSessionDialogWithContactChooser(JabberAccountService account) {
        super(account);
        title = "Invite Contacts to Chat";
         entries = new ArrayList<RosterEntryService>();
        // Filled once here, so later changes to account.b_2() do not reach an open dialog.
        for (RosterEntryService entry : account.b_2()) {
            if (entry.b_4()) {
                entries.add(entry);
            }
        }
    }

    @Override
    void onPresence(String jabberId, Presence presence) {
        // Ignored while the dialog is not on screen, because contactList is still null before
        // buildContent.
        if (!showing) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // the renderer expects the roster entries themselves
                contactList.setListData(entries.toArray());
                contactList.invalidate();
            }
        });
    }

    @Override
    void collectSelected() {
        // A fresh list on every call. Selected entries whose a_7() is false are skipped, so
        // selecting three entries where one fails the check yields two.
        selectedEntries = new ArrayList<RosterEntryService>();
        Object[] selections = contactList.getSelectedValues();
        for (Object selection : selections) {
            RosterEntryService entry = (RosterEntryService)selection;
            if (entry.a_7()) {
                selectedEntries.add(entry);
            }
        }
    }


    @Override
    void buildContent() {
        JLabel label;

        label = new JLabel();
        label.setText("Choose the contacts you wish to invite to chat:");
        label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        contentBox.add(label);
        contentBox.add(Box.createVerticalStrut(5));

        JPanel pan = new JPanel();

        contactList = new JList(entries.toArray());
        contactList.setCellRenderer(new ContactListCellRenderer());
        contactList.setBorder(BorderFactory.createLineBorder(Color.black));

        // The list is at least 80% of the content box's width measured after the label is added.
        // For example, a 400-pixel box and a 150-pixel list give 320 pixels.
        int contactListWidth = Math.max(contactList.getPreferredSize().width, (int)(contentBox.getPreferredSize().width * 0.8));
        contactList.setPreferredSize(new Dimension(contactListWidth, contactList.getPreferredSize().height));

        // With a single candidate it is preselected, so Invite works without a click.
        if(entries.size() == 1) {
            contactList.setSelectedIndex(0);
        }

        pan.setLayout(new BorderLayout());
        // WEST keeps the list at its preferred width instead of stretching it across the panel.
        pan.add(contactList, BorderLayout.WEST);
        pan.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        contentBox.add(pan);
        contentBox.add(Box.createVerticalStrut(5));

    }

    private static class ContactListCellRenderer extends JLabel implements ListCellRenderer {
        public ContactListCellRenderer() {
            setOpaque(true);
        }

        /**
         * Builds "item (class ...)" pairs for every model element; it is used only in the
         * exception message below.
         */
        private static String getObjectList(JList list) {
            ListModel model = list.getModel();
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < model.getSize(); i++) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                Object item = model.getElementAt(i);
                sb.append(item).append(" (").append(item.getClass()).append(")");
            }

            return sb.toString();
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Any value that is not a RosterEntryService throws, listing the whole model to aid
            // diagnosis.
            if (!(value instanceof RosterEntryService)) {
                throw new IllegalStateException("Value \"" + value + "\" is not a RosterEntryService.  It is a " + value.getClass().getName() + ". Roster entry services in list: " + getObjectList(list));
            }

            RosterEntryService entry = (RosterEntryService)value;
            setIcon(entry.getIcons().getIcon16());
            setText(entry.getName());
            // This matches collectSelected: entries with a_7() false look disabled and never show
            // the selection colours.
            setEnabled(list.isEnabled() && entry.a_7());

            if (isSelected && entry.a_7()) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            setFont(list.getFont());
            setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));

            setOpaque(true); // because these components are being relied upon as renderers, not outside of one another.

            return this;
        }
    }
}

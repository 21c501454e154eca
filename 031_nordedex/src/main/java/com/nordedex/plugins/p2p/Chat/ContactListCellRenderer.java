/*
 * Draws each roster contact in a Swing list as a label with its 16-pixel icon and its name, and
 * reuses this one label instance for every cell.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A ListCell Renderer for contacts
 */
public class ContactListCellRenderer extends JLabel implements ListCellRenderer
{
    public ContactListCellRenderer() {
        setOpaque(true);
    }

    /**
     * Each value must be a RosterEntryService or the cast fails. An unavailable contact is drawn
     * disabled and never gets selection colours, so a selected unavailable contact looks the same
     * as an unselected one.
     */
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
        RosterEntryService contact = (RosterEntryService)value;
        setIcon(contact.getIcons().getIcon16());
        setText(contact.getName());
        setEnabled(list.isEnabled() && contact.isAvailable());

        if (isSelected && contact.isAvailable()) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        setFont(list.getFont());
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setOpaque(true);
        return this;
    }
}

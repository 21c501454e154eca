/*
 * Builds the right-click popup menu for a read list or a reference, adding one entry per add call
 * in the order the calls are made. Each add method takes an enabled flag that the caller works out
 * from the current selection, and returns the builder so calls can be chained. Menu actions
 * forward to the container given at construction. Reference-only actions go to that Reference's
 * holder panel instead. The map submenus fill themselves each time the mouse enters them, so they
 * list the references present at that moment. getPopupMenu hands the finished menu to the caller
 * to show.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.plugins.cloningvalidation.mapping.containers.AbstractReadListContainer;
import com.nordedex.plugins.cloningvalidation.mapping.containers.Reference;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ReadListMenuBuilder {

    /**
     * Panel whose reads every action works on. The map submenus compare it with each reference so
     * they can disable mapping onto itself.
     */
    private final AbstractReadListContainer container;
    private final JPopupMenu popupMenu;
    /**
     * Set by the caller and used only to turn "read" into "reads" in labels and tooltips, e.g.
     * "Remove reads" instead of "Remove read".
     */
    private final boolean plural;

    public ReadListMenuBuilder(AbstractReadListContainer container, boolean plural) {
        this.container = container;
        this.plural = plural;
        popupMenu = new JPopupMenu();
    }

    public ReadListMenuBuilder addGroupSelectedItem(boolean enabled) {
        JMenuItem item = new GMenuItem("Group selected");
        item.setToolTipText("Groups all selected reads into a single group");
        item.addActionListener(e -> {
            container.convertSelectionToGroup();
            // Grouping replaces the selected rows with one group row. Clearing the selection
            // afterwards leaves no rows selected.
            container.unselectAll();
        });
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addUngroupGroupItem(boolean enabled, GroupedReadListItem groupItem) {
        JMenuItem item = new GMenuItem("Ungroup group");
        item.addActionListener(e -> container.ungroupGroup(groupItem));
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addUngroupAllItem(boolean enabled) {
        JMenuItem item = new GMenuItem("Ungroup all");
        item.addActionListener(e -> {
            // ungroupSelectedReads only acts on selected rows, so everything is selected first.
            // selectAll covers rows 0 to the visible-row count minus one. The final unselect
            // leaves nothing selected once the groups are split.
            container.unselectAll();
            container.selectAll();
            container.ungroupSelectedReads();
            container.unselectAll();
        });
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addRemoveReadsItem(boolean enabled) {
        // A plural builder gives "Remove reads"; otherwise the label is "Remove read". The tooltip
        // follows the same rule.
        JMenuItem item = new GMenuItem("Remove read" + (plural ? "s" : ""));
        item.setToolTipText("Removes the selected read" + (plural ? "s" : "") + " from this list");
        item.addActionListener(e -> container.removeSelectedReads());
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addSeparator() {
        popupMenu.addSeparator();
        return this;
    }

    public ReadListMenuBuilder addClearAllFromReferenceItem(boolean enabled) {
        JMenuItem item = new JMenuItem("Clear all from reference");
        item.setToolTipText("Removes all reads from this reference");
        item.addActionListener(e -> {
            // Clearing needs the reference's holder panel. On any other container the click does
            // nothing.
            if (container instanceof Reference) {
                Reference ref = (Reference) container;
                ref.getReferenceHolderPanel().clearReference(ref);
            }
        });
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addSortAllItem(boolean enabled) {
        JMenuItem item = new JMenuItem("Sort all");
        item.addActionListener(e -> container.sortAll());
        item.setToolTipText("Sort all items alphabetically");
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addSelectAllItem(boolean enabled) {
        JMenuItem item = new JMenuItem("Select all");
        item.addActionListener(e -> container.selectAll());
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addUnselectSelectedItem(boolean enabled) {
        JMenuItem item = new JMenuItem("Unselect selected");
        item.addActionListener(e -> container.unselectAll());
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addUngroupSelectedItem(boolean enabled) {
        JMenuItem item = new JMenuItem("Ungroup selected");
        item.addActionListener(e -> container.ungroupSelectedReads());
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addClearSelectedItem(boolean enabled) {
        JMenuItem item = new JMenuItem("Clear selected");
        item.setToolTipText("Unmaps all selected reads by moving them back to the unmapped reads list");
        item.addActionListener(e -> {
            // As with clear-all, only a Reference container reacts; elsewhere the click is
            // ignored.
            if (container instanceof Reference) {
                Reference ref = (Reference) container;
                ref.getReferenceHolderPanel().clearSelectedFromReference(ref);
            }
        });
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addSelectAllInGroupItem(boolean enabled, GroupedReadListItem groupItem) {
        JMenuItem item = new JMenuItem("Select all in group");
        // Selects rows inside the group's own nested read list, not rows of this container.
        item.addActionListener(e -> groupItem.getReadList().selectAll());
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addRemoveSelectedItem(boolean enabled) {
        JMenuItem item = new JMenuItem("Remove selected");
        item.addActionListener(e -> container.removeSelectedReads());
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addMapGroupItemsMenu(boolean enabled, GroupedReadListItem group) {
        final JMenu menu = new JMenu("Map selected items in group to...");
        menu.setToolTipText("Maps the selected reads to a reference");
        menu.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // The submenu is rebuilt on every hover, so references added or removed since the
                // popup opened appear. removeAll stops entries from piling up across repeated
                // hovers.
                menu.removeAll();

                for (final Reference reference : container.getReferences()) {
                    JMenuItem item = new JMenuItem(reference.toString());
                    // Moves the selected rows of the group's inner list, not of this container,
                    // onto the chosen reference.
                    item.addActionListener(e1 -> container.mapAllSelectedReadsFromList(reference, group.getReadList()));
                    // The container's own entry stays listed but disabled, so reads cannot be
                    // mapped onto the reference that already holds them.
                    if (container == reference) {
                        item.setEnabled(false);
                    }
                    menu.add(item);
                }
                container.updatePanel();
            }
        });
        menu.setEnabled(enabled);
        popupMenu.add(menu);
        return this;
    }

    public ReadListMenuBuilder addMapSelectedMenu(boolean enabled) {
        final JMenu menu = new JMenu("Map selected to...");
        menu.setToolTipText("Maps the selected reads to a reference");
        menu.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                menu.removeAll();

                for (final Reference reference : container.getReferences()) {
                    JMenuItem item = new JMenuItem(reference.toString());
                    // Each selected item goes through mapRead, which removes it from this
                    // container and adds it to the reference.
                    item.addActionListener(e1 -> container.mapAllSelectedReads(reference));
                    if (container == reference) {
                        item.setEnabled(false);
                    }
                    menu.add(item);
                }
                container.updatePanel();
            }
        });
        menu.setEnabled(enabled);
        popupMenu.add(menu);
        return this;
    }

    public ReadListMenuBuilder addMapGroupMenu(boolean enabled, GroupedReadListItem group) {
        final JMenu menu = new JMenu("Map group to...");
        menu.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                menu.removeAll();

                for (final Reference reference : container.getReferences()) {
                    JMenuItem item = new JMenuItem(reference.toString());
                    if (reference == container) {
                        item.setEnabled(false);
                    }
                    // Moves the whole group as one item, keeping its members together.
                    item.addActionListener(e1 -> container.mapRead(reference, group));
                    menu.add(item);
                }
                container.updatePanel();
            }
        });
        menu.setEnabled(enabled);
        this.popupMenu.add(menu);
        return this;
    }

    public ReadListMenuBuilder addSortGroupItem(boolean enabled, GroupedReadListItem groupItem) {
        JMenuItem item = new JMenuItem("Sort group");
        item.addActionListener(e -> groupItem.sortByName());
        item.setToolTipText("Sort items in this group alphabetically");
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addClearGroupItem(boolean enabled, GroupedReadListItem groupItem) {
        JMenuItem item = new GMenuItem("Clear group");
        item.addActionListener(e -> {
            if (container instanceof Reference) {
                Reference ref = (Reference) container;
                // Only a Reference can clear a single item through its holder panel; other
                // containers ignore the click.
                ref.getReferenceHolderPanel().clearItemFromReference(ref, groupItem);
            }
        });
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addRemoveGroupItem(boolean enabled, GroupedReadListItem groupItem) {
        JMenuItem item = new GMenuItem("Remove group");
        item.addActionListener(e -> container.removeReadItem(groupItem));
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addConvertReadsToReferencesItem(boolean enabled) {
        JMenuItem item = new GMenuItem("Convert read" + (plural ? "s" : "") + " to reference" + (plural ? "s" : ""));
        item.setToolTipText("Converts the selected single reads to references, ignores" +
                " any groups selected or sequence lists");
        item.addActionListener(e -> container.convertSelectedReadsToReferences());

        // The caller's enabled flag is overridden. Any selected group, or any selected read inside
        // a group, disables the item. Example: a group of three with one member selected gives
        // false even when enabled was passed as true.
        for (ReadListItem readItem : container.getReads()) {
            if (readItem instanceof GroupedReadListItem) {
                if (((GroupedReadListItem) readItem).getIndividualReadItems().stream().anyMatch(SingleReadListItem::isSelected)
                        || readItem.isSelected()) {
                    enabled = false;
                    break;
                }
            }
        }
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addRemoveReferenceItem(boolean enabled) {
        JMenuItem item = new GMenuItem("Remove reference");
        item.setToolTipText("Removes this reference, any reads mapped to this reference will be" +
                " moved back into the unmapped reads list");
        // The container must be a Reference. The cast runs when the item is added, not when it is
        // clicked, so building this entry on another container throws ClassCastException at once.
        Reference ref = ((Reference) container);
        item.addActionListener(e -> ref.getReferenceHolderPanel().removeReference(ref));
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    public ReadListMenuBuilder addConvertReferenceToReadItem(boolean enabled) {
        JMenuItem item = new GMenuItem("Convert reference to read");
        item.setToolTipText("Converts this reference into an unmapped read, any reads" +
                " mapped to this reference will be moved back into the unmapped reads list");
        // Same cast and precondition as the remove-reference item: the container must be a
        // Reference.
        Reference ref = ((Reference) container);
        item.addActionListener(e -> ref.getReferenceHolderPanel().convertToUnmappedRead(ref));
        item.setEnabled(enabled);
        popupMenu.add(item);
        return this;
    }

    /**
     * Returns the live menu; any add calls made after this still change it.
     */
    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }
}

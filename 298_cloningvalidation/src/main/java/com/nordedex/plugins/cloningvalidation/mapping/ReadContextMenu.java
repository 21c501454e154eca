/*
 * Builds the right-click menu for one read list through chained calls. Each add method appends one
 * entry to a single popup and returns the builder. Each entry is enabled or disabled by the
 * caller's flag, and its action calls a static MappingManager operation, usually on this builder's
 * list. The "map to" submenus are rebuilt from MappingManager's current reference lists each time
 * the pointer enters them, and they disable the entry for the list the menu belongs to. Entries
 * appear in the order the add methods are called; getMenu returns the finished popup.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Builder class for constructing a context menu for a read list
 **/
public class ReadContextMenu {

    /**
     * The list the menu acts on. It is the source for move, remove and sort actions, and it is
     * compared by identity to disable its own entry in the reference submenus.
     */
    private final ReadList readList;
    private final JPopupMenu popupMenu;
    /**
     * When true, labels get a plural "s"; for example, "Remove read" becomes "Remove reads".
     */
    private final boolean plural;


    public ReadContextMenu(ReadList readList, boolean pluralTitle) {
        this.readList = readList;
        this.plural = pluralTitle;
        this.popupMenu = new JPopupMenu();
    }


    public ReadContextMenu addGroupIntoClonesItem(boolean enabled) {
        JMenuItem groupByName = new GMenuItem("Group reads into clones");
        groupByName.setToolTipText("Automatically group reads into clones based on their names");
        // Goes through MappingPanel's static launcher, so a MappingPanel must already have been
        // constructed.
        groupByName.addActionListener(actionEvent -> MappingPanel.launchAutomaticGrouping());
        groupByName.setEnabled(enabled);
        popupMenu.add(groupByName);
        return this;
    }


    public ReadContextMenu addGroupSelectedItem(boolean enabled) {
        JMenuItem menuItem = new GMenuItem("Group selected");
        menuItem.setToolTipText("Groups all selected reads into a single group");
        menuItem.addActionListener(actionEvent -> {
            MappingManager.groupSelectedReads(readList);
            // Clears the selection after grouping so the reads just grouped are not left selected
            // for the next action.
            MappingManager.resetSelectionAndRefresh(readList);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addUngroupGroupItem(boolean enabled, GroupedReadListItem groupedReadCapableListItem) {
        JMenuItem menuItem = new GMenuItem("Ungroup group");
        // Acts on the group passed in, not on the list's selection.
        menuItem.addActionListener(actionEvent -> MappingManager.ungroupItem(groupedReadCapableListItem, readList));
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }


    public ReadContextMenu addUngroupAllItem(boolean enabled) {
        JMenuItem menuItem = new GMenuItem("Ungroup all");
        // Ungroups every group in this list, whatever is selected.
        menuItem.addActionListener(actionEvent -> MappingManager.ungroupAllInList(readList));
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addRemoveReadItem(boolean enabled) {
        JMenuItem menuItem = new GMenuItem("Remove read" + (plural ? "s" : ""));
        menuItem.setToolTipText("Removes the selected read" + (plural ? "s" : "") + " from this list");
        menuItem.addActionListener(actionEvent -> MappingManager.removeSelectedItems(readList));
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addSeparator() {
        popupMenu.addSeparator();
        return this;
    }

    public ReadContextMenu addClearReferenceItem(boolean enabled) {
        JMenuItem menuItem = new JMenuItem("Clear all from reference");
        menuItem.setToolTipText("Removes all reads from this reference");
        menuItem.addActionListener(actionEvent -> {
            // Moves every item in this list back to the main list, not just the selected ones.
            MappingManager.moveAllItemsToMain(readList);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addSortAlphabeticallyItem(boolean enabled) {
        JMenuItem menuItem = new JMenuItem("Sort alphabetically");
        menuItem.addActionListener(ae -> {
            MappingManager.sortItemsByName(readList);
        });
        menuItem.setToolTipText("Sort all items alphabetically");
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addSelectAllReadsItem(boolean enabled) {
        JMenuItem menuItem = new JMenuItem("Select all reads");
        menuItem.addActionListener(actionEvent -> {
            // Selects only the rows currently visible in this list.
            MappingManager.selectAllVisibleRows(readList);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addUnselectSelectedItem(boolean enabled) {
        JMenuItem menuItem = new JMenuItem("Unselect selected");
        menuItem.addActionListener(actionEvent -> {
            MappingManager.resetSelectionAndRefresh(readList);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addUngroupSelectedItem(boolean enabled) {
        JMenuItem menuItem = new JMenuItem("Ungroup selected");
        menuItem.addActionListener(actionEvent -> {
            MappingManager.ungroupSelectedGroups(readList);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addClearSelectedItem(boolean enabled) {
        JMenuItem menuItem = new JMenuItem("Clear selected");
        menuItem.setToolTipText("Unmaps all selected reads by moving them back to the unmapped reads list");
        menuItem.addActionListener(actionEvent -> {
            MappingManager.moveSelectedItemsToMain(readList);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addSelectAllInGroupItem(boolean enabled, GroupedReadListItem groupedReadListItem) {
        JMenuItem menuItem = new JMenuItem("Select all in group");
        menuItem.addActionListener(actionEvent -> {
            // Selects inside the group's own read list, not in the list this menu belongs to.
            groupedReadListItem.getReadList().selectAll();
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addRemoveSelectedItem(boolean enabled) {
        JMenuItem menuItem = new JMenuItem("Remove selected");
        menuItem.addActionListener(actionEvent -> {
            MappingManager.removeSelectedItems(readList);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addMapSelectedInGroupMenu(boolean enabled, GroupedReadListItem groupedReadListItem) {
        JMenu mapSelectedToMenu = new JMenu("Map selected items in group to...");
        mapSelectedToMenu.setToolTipText("Maps the selected reads to a reference");
        MouseListener refreshList = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Cleared and refilled on every entry, so references added or removed since the
                // menu was built are listed and entries don't pile up. If there are no reference
                // lists the submenu is left empty.
                mapSelectedToMenu.removeAll();
                for (ReadList refList : MappingManager.getReferenceLists()) {
                    // Each entry is labelled with the name of the reference list's document.
                    JMenuItem menuItem = new JMenuItem(refList.getDocumentOrThrow().getName());
                    // Takes the selection from the group's inner read list, so only selected
                    // members of that group are moved.
                    menuItem.addActionListener(actionEvent -> MappingManager.moveSelectedItems(refList, groupedReadListItem.getReadList()));
                    // Identity comparison: the entry for the list this menu belongs to is
                    // disabled, since moving items to their own list would do nothing.
                    if (readList == refList) {
                        menuItem.setEnabled(false);
                    }
                    mapSelectedToMenu.add(menuItem);
                }
            }
        };
        mapSelectedToMenu.addMouseListener(refreshList);
        mapSelectedToMenu.setEnabled(enabled);
        popupMenu.add(mapSelectedToMenu);
        return this;
    }

    public ReadContextMenu addMapSelectedToMenu(boolean enabled) {
        JMenu mapSelectedToMenu = new JMenu("Map selected to...");
        mapSelectedToMenu.setToolTipText("Maps the selected reads to a reference");
        MouseListener refreshList = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mapSelectedToMenu.removeAll();
                for (ReadList refList : MappingManager.getReferenceLists()) {
                    JMenuItem menuItem = new JMenuItem(refList.getDocumentOrThrow().getName());
                    // Unlike the group variant, the selection is taken from this menu's own list.
                    menuItem.addActionListener(actionEvent -> MappingManager.moveSelectedItems(refList, readList));
                    if (readList == refList) {
                        menuItem.setEnabled(false);
                    }
                    mapSelectedToMenu.add(menuItem);
                }
            }
        };
        mapSelectedToMenu.addMouseListener(refreshList);
        mapSelectedToMenu.setEnabled(enabled);
        popupMenu.add(mapSelectedToMenu);
        return this;
    }

    public ReadContextMenu addMapGroupToMenu(boolean enabled, GroupedReadListItem groupedReadListItem) {
        JMenu mapGroupToMenu = new JMenu("Map group to...");
        MouseListener refreshList = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mapGroupToMenu.removeAll();
                for (ReadList refList : MappingManager.getReferenceLists()) {
                    JMenuItem menuItem = new JMenuItem(refList.getDocumentOrThrow().getName());
                    if (refList == readList) {
                        menuItem.setEnabled(false);
                    }
                    // Moves the whole group item from this list to the chosen reference in one
                    // step.
                    menuItem.addActionListener(actionEvent -> MappingManager.moveItem(groupedReadListItem, readList, refList));
                    mapGroupToMenu.add(menuItem);
                }
            }
        };
        mapGroupToMenu.addMouseListener(refreshList);
        mapGroupToMenu.setEnabled(enabled);
        popupMenu.add(mapGroupToMenu);
        return this;
    }

    public ReadContextMenu addSortGroupItem(boolean enabled, GroupedReadListItem groupedReadListItem) {
        JMenuItem menuItem = new JMenuItem("Sort alphabetically");
        menuItem.addActionListener(ae -> {
            MappingManager.sortGroupByName(groupedReadListItem);
        });
        menuItem.setToolTipText("Sort items in this group alphabetically");
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addClearGroupItem(boolean enabled, GroupedReadListItem groupedReadCapableListItem) {
        JMenuItem menuItem = new GMenuItem("Clear group");
        menuItem.addActionListener(ae -> {
            // Moves the whole group back to the main list instead of deleting it.
            MappingManager.moveItemToMain(readList, groupedReadCapableListItem);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addRemoveGroupItem(boolean enabled, GroupedReadListItem groupedReadCapableListItem) {
        JMenuItem menuItem = new GMenuItem("Remove group");
        menuItem.addActionListener(ae -> {
            MappingManager.removeItem(readList, groupedReadCapableListItem);
        });
        menuItem.setEnabled(enabled);
        popupMenu.add(menuItem);
        return this;
    }

    public ReadContextMenu addConvertToReferenceItem(boolean enabled) {
        JMenuItem convertItem = new GMenuItem("Convert read" + (plural ? "s" : "") + " to reference" + (plural ? "s" : ""));
        convertItem.setToolTipText("Converts the selected single reads to references, ignores any groups selected or sequence lists");
        convertItem.addActionListener(actionEvent -> MappingManager.refreshMainList());
        // The flag can only be turned off here, never on. Any group in the list that is selected,
        // or that has a selected member, disables the entry. For example, one group with one
        // selected read disables it even when enabled is true. The loop stops at the first such
        // group.
        for (ReadListItem item : readList.getAllItems()) {
            if (item instanceof GroupedReadListItem) {
                boolean disable = ((GroupedReadListItem) item).getIndividualReadItems()
                        .stream().anyMatch(ReadListItem::isSelected) || item.isSelected();
                if (disable) {
                    enabled = false;
                    break;
                }
            }
        }
        convertItem.setEnabled(enabled);
        popupMenu.add(convertItem);
        return this;
    }

    public ReadContextMenu addRemoveReferenceItem(boolean enabled) {
        JMenuItem removeRef = new GMenuItem("Remove reference");
        removeRef.setToolTipText("Removes this reference, any reads mapped to this reference will be moved back into the unmapped reads list");
        removeRef.addActionListener(actionEvent -> {
            // MappingManager removes this reference list; the tooltip says its reads go back to
            // the unmapped list.
            MappingManager.removeReference(readList);
        });
        removeRef.setEnabled(enabled);
        popupMenu.add(removeRef);
        return this;
    }

    public ReadContextMenu addMoveReferenceToReadsItem(boolean enabled) {
        JMenuItem convertRef = new GMenuItem("Move reference to read column");
        convertRef.setToolTipText("Converts this reference into an unmapped read, any reads mapped to this reference will be moved back into the unmapped reads list");
        convertRef.addActionListener(actionEvent -> {
            MappingManager.addReference(readList);
        });
        convertRef.setEnabled(enabled);
        popupMenu.add(convertRef);
        return this;
    }

    /**
     * @return the popupMenu
     */
    public JPopupMenu getMenu() {
        // Returns the same popup on every call, so entries added later also appear in it.
        return popupMenu;
    }

}

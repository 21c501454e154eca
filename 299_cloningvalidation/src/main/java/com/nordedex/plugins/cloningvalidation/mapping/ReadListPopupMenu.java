/*
 * Assembles a context menu for one ReadList by chaining add calls, each appending one entry and
 * returning the builder, then hands the result out through getPopupMenu. Entry actions delegate to
 * static MappingManager operations on this menu's list, a given group, or a reference list chosen
 * at click time. Two entries work differently: grouping goes through MappingPanel's button, and
 * group selection acts on the group's list directly. The boolean on each add method that takes one
 * feeds the entry's enabled state, and the map submenus rebuild their reference entries on each
 * mouse entry so they list the current references.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ReadListPopupMenu {

    private final ReadList readList;
    private final JPopupMenu popupMenu;
    /**
     * Chooses singular or plural labels: with true, the remove entry reads "Remove reads" and the
     * convert entry "Convert reads to references".
     */
    private final boolean plural;

    public ReadListPopupMenu(ReadList readList, boolean plural) {
        this.readList = readList;
        this.plural = plural;
        this.popupMenu = new JPopupMenu();
    }

    /**
     * Each add method returns this so entries can be chained in the order they should appear; the
     * parameter only sets whether the entry starts enabled.
     */
    public ReadListPopupMenu addGroupReadsItem(boolean enableForNoItemSelection) {
        JMenuItem groupReadsMenuItem = new GMenuItem("Group reads into clones");
        groupReadsMenuItem.setToolTipText("Automatically group reads into clones based on their names");
        // Triggers the panel's grouping button, so a MappingPanel must exist; it opens the same
        // dialog as that button.
        groupReadsMenuItem.addActionListener(e -> MappingPanel.launchAutomaticGrouping());
        groupReadsMenuItem.setEnabled(enableForNoItemSelection);
        popupMenu.add(groupReadsMenuItem);
        return this;
    }

    /**
     * Groups the currently selected reads of this menu's list into one group.
     */
    public ReadListPopupMenu addGroupSelectedItem(boolean enableForNoItemSelection) {
        JMenuItem addGroupSelected = new GMenuItem("Group selected");
        addGroupSelected.setToolTipText("Groups all selected reads into a single group");
        addGroupSelected.addActionListener(e -> {
            MappingManager.groupSelected(this.readList);
            // Clears the selection after grouping so the grouped reads are not left selected for
            // the next action.
            MappingManager.unselectAll(this.readList);
        });
        addGroupSelected.setEnabled(enableForNoItemSelection);
        popupMenu.add(addGroupSelected);
        return this;
    }

    /**
     * The group is captured when the menu is built, so the entry acts on that group even if the
     * selection changes before the click.
     */
    public ReadListPopupMenu addUngroupGroupItem(boolean enableForNoItemSelection, GroupedReadListItem group) {
        JMenuItem ungroupGroup = new GMenuItem("Ungroup group");
        ungroupGroup.addActionListener(e -> MappingManager.ungroup(group, this.readList));
        ungroupGroup.setEnabled(enableForNoItemSelection);
        popupMenu.add(ungroupGroup);
        return this;
    }

    /**
     * Ungroups every group in this menu's list.
     */
    public ReadListPopupMenu addUngroupAllItem(boolean enableForNoItemSelection) {
        JMenuItem ungroupAll = new GMenuItem("Ungroup all");
        ungroupAll.addActionListener(e -> MappingManager.ungroupAll(this.readList));
        ungroupAll.setEnabled(enableForNoItemSelection);
        popupMenu.add(ungroupAll);
        return this;
    }

    public ReadListPopupMenu addRemoveReadItem(boolean enableForNoItemSelection) {
        JMenuItem remove = new GMenuItem("Remove read" + (plural ? "s" : ""));
        remove.setToolTipText("Removes the selected read" + (plural ? "s" : "") + " from this list");
        // Same action as addRemoveSelectedItem, but with a tooltip and a plural-aware label.
        remove.addActionListener(e -> MappingManager.removeSelected(this.readList));
        remove.setEnabled(enableForNoItemSelection);
        popupMenu.add(remove);
        return this;
    }

    public ReadListPopupMenu addSeparator() {
        popupMenu.addSeparator();
        return this;
    }

    public ReadListPopupMenu addClearReferenceItem(boolean enableForNoItemSelection) {
        JMenuItem clearReference = new JMenuItem("Clear all from reference");
        clearReference.setToolTipText("Removes all reads from this reference");
        // Clears this menu's list, which the tooltip describes as a reference.
        clearReference.addActionListener(e -> MappingManager.clearReference(this.readList));
        clearReference.setEnabled(enableForNoItemSelection);
        popupMenu.add(clearReference);
        return this;
    }

    /**
     * Sorts all items of this menu's list alphabetically through MappingManager.
     */
    public ReadListPopupMenu addSortItem(boolean enableForNoItemSelection) {
        JMenuItem sortAll = new JMenuItem("Sort alphabetically");
        sortAll.addActionListener(e -> MappingManager.sortAlphabetically(readList));
        sortAll.setToolTipText("Sort all items alphabetically");
        sortAll.setEnabled(enableForNoItemSelection);
        popupMenu.add(sortAll);
        return this;
    }

    public ReadListPopupMenu addSelectAllReadsItem(boolean enableForNoItemSelection) {
        JMenuItem selectAll = new JMenuItem("Select all reads");
        // Selects every read in this list through MappingManager.
        selectAll.addActionListener(e -> MappingManager.selectAllReads(this.readList));
        selectAll.setEnabled(enableForNoItemSelection);
        popupMenu.add(selectAll);
        return this;
    }

    public ReadListPopupMenu addUnselectItem(boolean enableForNoItemSelection) {
        JMenuItem unselectItem = new JMenuItem("Unselect selected");
        unselectItem.addActionListener(e -> MappingManager.unselectAll(this.readList));
        unselectItem.setEnabled(enableForNoItemSelection);
        popupMenu.add(unselectItem);
        return this;
    }

    public ReadListPopupMenu addUngroupSelectedItem(boolean enableForNoItemSelection) {
        JMenuItem ungroupSelected = new JMenuItem("Ungroup selected");
        ungroupSelected.addActionListener(e -> MappingManager.ungroupSelected(this.readList));
        ungroupSelected.setEnabled(enableForNoItemSelection);
        popupMenu.add(ungroupSelected);
        return this;
    }

    public ReadListPopupMenu addClearSelectedItem(boolean enableForNoItemSelection) {
        JMenuItem clearSelected = new JMenuItem("Clear selected");
        clearSelected.setToolTipText("Unmaps all selected reads by moving them back to the unmapped reads list");
        // Moves the selected reads of this list back to the unmapped list, as the tooltip states.
        clearSelected.addActionListener(e -> MappingManager.clearSelected(this.readList));
        clearSelected.setEnabled(enableForNoItemSelection);
        popupMenu.add(clearSelected);
        return this;
    }

    public ReadListPopupMenu addSelectGroupItem(boolean enableForNoItemSelection, GroupedReadListItem group) {
        JMenuItem selectGroup = new JMenuItem("Select all in group");
        // Selects through the group's own list rather than MappingManager, so only reads inside
        // that group become selected.
        selectGroup.addActionListener(e -> group.getReadList().selectAll());
        selectGroup.setEnabled(enableForNoItemSelection);
        popupMenu.add(selectGroup);
        return this;
    }

    public ReadListPopupMenu addRemoveSelectedItem(boolean enableForNoItemSelection) {
        JMenuItem removeSelected = new JMenuItem("Remove selected");
        removeSelected.addActionListener(e -> MappingManager.removeSelected(this.readList));
        removeSelected.setEnabled(enableForNoItemSelection);
        popupMenu.add(removeSelected);
        return this;
    }

    public ReadListPopupMenu addMapGroupItemsMenu(boolean enableForNoItemSelection, GroupedReadListItem group) {
        JMenu mapGroupItems = new JMenu("Map selected items in group to...");
        mapGroupItems.setToolTipText("Maps the selected reads to a reference");
        // Entries are built when the mouse enters the submenu, not when the menu is assembled, so
        // references added or removed after construction are listed.
        mapGroupItems.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Rebuild the reference list each time the submenu is opened
                mapGroupItems.removeAll();
                for (ReadList list : MappingManager.getReferenceLists()) {
                    // getDocumentOrThrow supplies the entry label, so every listed reference list
                    // is expected to carry a document.
                    JMenuItem item = new JMenuItem(list.getDocumentOrThrow().getName());
                    // Maps the group's selected reads to the chosen list; the entry for the list
                    // this menu belongs to is still shown but disabled.
                    item.addActionListener(event -> MappingManager.mapSelected(group.getReadList(), list));
                    if (readList == list) {
                        item.setEnabled(false);
                    }
                    mapGroupItems.add(item);
                }
            }
        });
        mapGroupItems.setEnabled(enableForNoItemSelection);
        popupMenu.add(mapGroupItems);
        return this;
    }

    public ReadListPopupMenu addMapSelectedMenu(boolean enableForNoItemSelection) {
        JMenu mapSelected = new JMenu("Map selected to...");
        mapSelected.setToolTipText("Maps the selected reads to a reference");
        mapSelected.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Cleared first so repeated hovers do not stack duplicate entries.
                mapSelected.removeAll();
                for (ReadList list : MappingManager.getReferenceLists()) {
                    JMenuItem item = new JMenuItem(list.getDocumentOrThrow().getName());
                    // Passes the chosen reference list first and this menu's list second.
                    item.addActionListener(event -> MappingManager.mapSelected(list, readList));
                    if (readList == list) {
                        item.setEnabled(false);
                    }
                    mapSelected.add(item);
                }
            }
        });
        mapSelected.setEnabled(enableForNoItemSelection);
        popupMenu.add(mapSelected);
        return this;
    }

    public ReadListPopupMenu addMapGroupMenu(boolean enableForNoItemSelection, GroupedReadListItem group) {
        JMenu mapGroup = new JMenu("Map group to...");
        mapGroup.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mapGroup.removeAll();
                for (final ReadList list : MappingManager.getReferenceLists()) {
                    JMenuItem item = new JMenuItem(list.getDocumentOrThrow().getName());
                    // The current list appears in the submenu but cannot be chosen.
                    if (list == readList) {
                        item.setEnabled(false);
                    }
                    // Moves the whole group from this menu's list to the chosen list; the
                    // qualified name refers to the same outer field as readList elsewhere.
                    item.addActionListener(event -> MappingManager.mapGroup(group, ReadListPopupMenu.this.readList, list));
                    mapGroup.add(item);
                }
            }
        });
        mapGroup.setEnabled(enableForNoItemSelection);
        popupMenu.add(mapGroup);
        return this;
    }

    public ReadListPopupMenu addSortGroupItem(boolean enableForNoItemSelection, GroupedReadListItem group) {
        JMenuItem sortGroup = new JMenuItem("Sort alphabetically");
        // Sorts within the group only, unlike addSortItem, which sorts the whole list.
        sortGroup.addActionListener(event -> MappingManager.sortGroup(group));
        sortGroup.setToolTipText("Sort items in this group alphabetically");
        sortGroup.setEnabled(enableForNoItemSelection);
        popupMenu.add(sortGroup);
        return this;
    }

    public ReadListPopupMenu addClearGroupItem(boolean enableForNoItemSelection, GroupedReadListItem group) {
        JMenuItem clearGroup = new GMenuItem("Clear group");
        clearGroup.addActionListener(e -> MappingManager.clearGroup(this.readList, group));
        clearGroup.setEnabled(enableForNoItemSelection);
        popupMenu.add(clearGroup);
        return this;
    }

    public ReadListPopupMenu addRemoveGroupItem(boolean enableForNoItemSelection, GroupedReadListItem group) {
        JMenuItem removeGroup = new GMenuItem("Remove group");
        removeGroup.addActionListener(e -> MappingManager.removeGroup(this.readList, group));
        removeGroup.setEnabled(enableForNoItemSelection);
        popupMenu.add(removeGroup);
        return this;
    }

    public ReadListPopupMenu addConvertToReferenceItem(boolean enableForNoItemSelection) {
        // Label example: with plural false it reads "Convert read to reference".
        JMenuItem convertToReference = new GMenuItem("Convert read" + (plural ? "s" : "") + " to reference" + (plural ? "s" : ""));
        convertToReference.setToolTipText("Converts the selected single reads to references, ignores any groups selected or sequence lists");
        convertToReference.addActionListener(e -> MappingManager.convertSelectedReadsToReferences());
        // Disabled when a group, or any read inside a group, is selected
        boolean noItemsSelected = true;
        // Scans only top-level items: a group blocks conversion if it or any read inside it is
        // selected, and the loop stops at the first such group. For example, a list holding one
        // group with one selected read disables the entry even when the caller passed true.
        for (ReadListItem item : this.readList.getAllItems()) {
            if (item instanceof GroupedReadListItem) {
                if (((GroupedReadListItem)item).getIndividualReadItems().stream().anyMatch(ReadListItem::isSelected) || item.isSelected()) {
                    noItemsSelected = false;
                    break;
                }
            }
        }
        // Both conditions must hold, so the caller's flag cannot enable the entry while a group
        // selection exists.
        convertToReference.setEnabled(noItemsSelected && enableForNoItemSelection);
        popupMenu.add(convertToReference);
        return this;
    }

    public ReadListPopupMenu addRemoveReferenceItem(boolean enableForNoItemSelection) {
        JMenuItem remove = new GMenuItem("Remove reference");
        remove.setToolTipText("Removes this reference, any reads mapped to this reference will be moved back into the unmapped reads list");
        // Removes this menu's list as a reference; per the tooltip, its mapped reads return to the
        // unmapped list.
        remove.addActionListener(e -> MappingManager.removeReference(this.readList));
        remove.setEnabled(enableForNoItemSelection);
        popupMenu.add(remove);
        return this;
    }

    public ReadListPopupMenu addMoveReferenceToReadsItem(boolean enableForNoItemSelection) {
        JMenuItem moveToReads = new GMenuItem("Move reference to read column");
        moveToReads.setToolTipText("Converts this reference into an unmapped read, any reads mapped to this reference will be moved back into the unmapped reads list");
        // Turns this reference back into an unmapped read, sending its mapped reads to the
        // unmapped list per the tooltip.
        moveToReads.addActionListener(e -> MappingManager.moveReferenceToReads(this.readList));
        moveToReads.setEnabled(enableForNoItemSelection);
        popupMenu.add(moveToReads);
        return this;
    }

    /**
     * Returns the same menu instance each time, including entries added after an earlier call.
     */
    public JPopupMenu getPopupMenu() {
        return this.popupMenu;
    }
}

/*
 * Base panel that owns one ReadList of read items and carries out the moves between lists. These
 * include mapping items to references, grouping and ungrouping, removing, sorting, selecting and
 * turning reads into references. Most mutators first call stopEditing, then change the list by
 * model index, then refresh with updatePanel. Each item's parent container is kept in step: set to
 * this panel on add, cleared on remove. References come from the shared ReferencesHolderPanel,
 * which is also where new references are added.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.plugins.cloningvalidation.mapping.MappingPanel;
import com.nordedex.plugins.cloningvalidation.mapping.ReferencesHolderPanel;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class AbstractReadListContainer extends JPanel {

    protected final ReadList readList;
    protected final ReferencesHolderPanel referencesHolderPanel;

    public AbstractReadListContainer(ReferencesHolderPanel referencesHolderPanel,
                                     List<ReadInfo> startingReads, String emptyText, Icon emptyIcon) {
        this.referencesHolderPanel = referencesHolderPanel;

        // Each starting ReadInfo becomes its own single item, so a new container holds no groups.
        // The label is what the list shows when empty, with its text wrapped to 150px.
        List<SingleReadListItem> items = startingReads.stream().map(SingleReadListItem::new).collect(Collectors.toList());
        JLabel label = new JLabel("<html><p style=\"width:150px;text-align:center\">" + emptyText + "</p></html>", emptyIcon, JLabel.CENTER);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        this.readList = new ReadList(items, label, this);
    }

    public void setEmptyLabel(String emptyText) {
        if (readList != null) {
            readList.setEmptyLabel(emptyText);
        }
    }

    public void addChangeListener(Runnable listener) {
        // The listener runs on every table model event of the list, whatever changed.
        readList.getModel().addTableModelListener(l -> listener.run());
    }

    public void mapRead(Reference reference, ReadListItem wrapper) {
        // Mapping onto this same container is a no-op.
        if (reference == this) {
            return;
        }
        // Remove first, then add. The removal clears the item's parent and the add sets it to the
        // reference.
        removeReadItem(wrapper);
        reference.addReadItem(wrapper);
    }

    public void mapAllSelectedReads(Reference reference) {
        for (ReadListItem item : getSelectedReads()) {
            mapRead(reference, item);
        }
    }

    public void mapAllSelectedReadsFromList(Reference reference, ReadList list) {
        stopEditing();
        list.stopEditing();
        // Selected items are captured before removal, because removing them makes the selected row
        // indices stale.
        List<ReadListItem> selectedItems = Arrays.stream(list.getSelectedRows()).mapToObj(list::getReadItemAt).collect(Collectors.toList());
        list.removeSelectedReadItems();
        selectedItems.forEach(reference::addReadItem);
        updatePanel();
        list.updatePanel();
    }


    public void ungroupGroup(GroupedReadListItem groupToUngroup) {
        readList.stopEditing();
        List<SingleReadListItem> individualReadItems = groupToUngroup.getIndividualReadItems();

        // The group is replaced in place: its members are inserted from the group's model index
        // upward, keeping their order. Example: a group at index 2 holding A, B and C leaves A at
        // 2, B at 3 and C at 4.
        int modelIndex = readList.convertRowIndexToModel(readList.indexOf(groupToUngroup));
        assert modelIndex != -1 : "Could not find the group we are trying to un-group in the read list";

        this.readList.removeReadItem(modelIndex);
        for (SingleReadListItem item : individualReadItems) {
            this.readList.addReadItem(item, modelIndex++);
        }
        updatePanel();
    }

    public void updatePanel() {
        readList.updatePanel();
    }

    public void removeReadItem(ReadListItem item) {
        readList.stopEditing();

        // indexOf gives a view row, which is turned into a model index for the removal.
        int modelIndex = readList.convertRowIndexToModel(readList.indexOf(item));
        assert modelIndex != -1 : "Could not find the item we are trying to remove in the read list";

        this.readList.removeReadItem(modelIndex);
        item.setParentContainer(null);

        readList.updatePanel();
    }

    public void removeAllReadItems() {
        this.readList.removeAllReadItems();
    }

    public void addReadItem(ReadListItem item) {
        readList.stopEditing();
        readList.addReadItem(item);
        item.setParentContainer(this);
        updatePanel();
    }

    public void addAllReadItems(List<? extends ReadListItem> items) {
        readList.stopEditing();
        for (ReadListItem item : items) {
            this.readList.addReadItem(item);
            item.setParentContainer(this);
        }
        updatePanel();
    }

    public void selectAll() {
        int visibleItemCount = getNumberOfVisibleItems();
        // With no visible rows no interval is set. Otherwise rows 0 to count-1 are selected, e.g.
        // 5 visible rows selects 0..4.
        if (visibleItemCount > 0) {
            readList.setRowSelectionInterval(0, visibleItemCount - 1);
        }
        readList.updatePanel();
    }

    public void unselectAll() {
        readList.clearSelection();
        readList.updatePanel();
    }

    public void sortAll() {
        // Items are ordered by the lowercased name of their first read, so "Beta" sorts after
        // "alpha". Each item must hold at least one read. Groups are then sorted internally as
        // well.
        readList.sort(Comparator.comparing(item -> item.getReads().get(0).getName().toLowerCase()));

        for (ReadListItem item : getReads()) {
            if (item instanceof GroupedReadListItem) {
                ((GroupedReadListItem) item).sortByName();
            }
        }
    }

    public List<Reference> getReferences() {
        return referencesHolderPanel.getCurrentReferences();
    }

    public List<ReadListItem> getReads() {
        return readList.getAllItems();
    }

    public void ungroupSelectedReads() {
        List<GroupedReadListItem> list = Arrays.stream(readList.getSelectedRows())
                .mapToObj(readList::getReadItemAt)
                .filter(readListItem -> readListItem instanceof GroupedReadListItem)
                .map(readListItem -> (GroupedReadListItem) readListItem)
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            return;
        }
        // Each group is ungrouped by finding it again, not by its captured row, so rows shifted by
        // an earlier split do not matter.
        list.forEach(this::ungroupGroup);
    }

    public void convertSelectionToGroup() {
        // Reads of all selected items are flattened into new single items. Selecting an existing
        // group and a single read therefore merges them into one flat group.
        List<SingleReadListItem> list = Arrays
                .stream(readList.getSelectedRows())
                .mapToObj(readList::getReadItemAt)
                .flatMap(readListItem -> readListItem.getReads().stream())
                .map(SingleReadListItem::new)
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            return;
        }

        // Names take the next number from a counter shared through MappingPanel, so each new group
        // gets a different number.
        GroupedReadListItem item = new GroupedReadListItem(list, "Group " + MappingPanel.GROUP_INDEX.getAndIncrement(), this);
        // The row is read before the selected rows are removed, and the new group is inserted at
        // that row.
        int row = readList.getSelectedRow();

        readList.stopEditing();
        readList.removeSelectedReadItems();
        readList.updatePanel();
        readList.addReadItem(item, row);
        updatePanel();
    }

    public void removeSelectedReads() {
        readList.removeSelectedReadItems();
    }

    public List<ReadListItem> getSelectedReads() {
        return Arrays.stream(readList.getSelectedRows())
                .mapToObj(readList::getReadItemAt)
                .collect(Collectors.toList());
    }

    public void convertSelectedReadsToReferences() {
        int[] selectedRows = readList.getSelectedRows();
        // Selection is cleared before the check, so it stays cleared even if the conversion is
        // abandoned.
        readList.clearSelection();

        // First check that we aren't trying to add a sequence list as a reference
        for (int i = selectedRows.length - 1; i != -1; i--) {

            // Any sequence list among the selected items aborts the whole conversion with a dialog
            // before anything changes.
            if (readList.getReadItemAt(selectedRows[i]).getReads().get(0).getAssociatedApd()
                    .getDocumentOrThrow(IllegalStateException.class) instanceof SequenceListDocument) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"OK"}, "You Cannot Use A Sequence List As A Reference", readList);
                options.setCustomIcon(Dialogs.DialogIcon.INFORMATION.getIcon());
                Dialogs.showDialog(options, "<html><b>You cannot use a sequence list as a reference." +
                        "</b><br><br>To use sequences in the list as references, you need to extract those sequences from" +
                        " the sequence list by right clicking on the sequence list > Extract Sequences from List\u2026 ");
                return;
            }
        }

        // Rows are handled from last to first so that removing one does not shift the rows still
        // to be read. Groups are skipped and stay in the list.
        for (int i = selectedRows.length - 1; i != -1; i--) {
            final ReadListItem readItem = readList.getReadItemAt(selectedRows[i]);
            if (!(readItem instanceof GroupedReadListItem)) {
                referencesHolderPanel.addReference(readItem.getReads().get(0).getAssociatedApd());
                removeReadItem(readItem);
            }
        }
        readList.updatePanel();
    }

    protected void ungroupAllReads() {
        readList.clearSelection();
        readList.stopEditing();

        // Every item, group or single, is expanded into one single item per read. The list is then
        // rebuilt from these items in the same order.
        List<ReadListItem> items = new ArrayList<>();
        for (ReadListItem item : readList.getAllItems()) {
            for (ReadInfo innerItem : item.getReads()) {
                items.add(new SingleReadListItem(innerItem));
            }
        }
        this.readList.removeAllReadItems();
        for (ReadListItem item : items) {
            this.readList.addReadItem(item);
        }
        updatePanel();
    }

    public void stopEditing() {
        readList.stopEditing();
    }

    protected void filter(String filterText) {
        readList.filter(filterText);
    }


    public int getNumberOfVisibleItems() {
        int count = 0;
        for (int i = 0; i < readList.getRowCount(); i++) {
            // Counts rows that convert to a valid model index; getVisibleReads uses the same test
            // to collect the items.
            if (readList.convertRowIndexToModel(i) != -1) {
                count++;
            }
        }
        return count;
    }

    public List<ReadListItem> getVisibleReads() {
        List<ReadListItem> visibleItems = new ArrayList<>();
        for (int i = 0; i < readList.getRowCount(); i++) {
            if (readList.convertRowIndexToModel(i) != -1) {
                visibleItems.add(readList.getReadItemAt(i));
            }
        }
        return visibleItems;
    }
}

/*
 * Builds and shows the document table's right-click menu at a given point of an invoking
 * component. Plugin actions from the table's menu helper come first, split into plain actions and
 * submenus. Cell items for the clicked cell follow, then clipboard, delete, restore, select-all
 * and read-status items. Most items are enabled only if some row was selected, which is read once
 * before the menu is built. A separator is added only when the group above it produced something.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.StandardActions;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

class PopupMenuRunnable implements Runnable {
    final int x;
    final int y;
    final JComponent invoker;
    final DocumentTable table;

    PopupMenuRunnable(DocumentTable table, int x, int y, JComponent invoker) {
        this.table = table;
        this.x = x;
        this.y = y;
        this.invoker = invoker;
    }

    public void run() {
        // A click from the table itself that lies outside its bounds shows nothing; clicks from
        // another invoker are not bound-checked here.
        if (!table.contains(x, y) && invoker == table) {
            return;
        }
        if (!invoker.isShowing()) {
            return;
        }
        // When the menu comes from another component the selection is cleared, so hasSelection
        // below is false and the selection-based items come out disabled.
        if (invoker != table) {
            table.clearSelection();
        }

        final Point point = new Point(x, y);
        // rowAtPoint and columnAtPoint return -1 when the point misses a row or column, which each
        // cell-item check below tests for.
        int row = table.rowAtPoint(point);
        final int column = table.columnAtPoint(point);
        final boolean hasSelection = table.getSelectedRowCount() > 0;

        final JPopupMenu menu = new GPopupMenu();

        List<GeneiousAction> coreActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> submenuActions = new ArrayList<GeneiousAction>();

        // Semi-disabled NordedexActions are left out, and the go-to-alias-source action is kept
        // only when the selected document is an alias; the rest are split into submenus and plain
        // actions.
        for(GeneiousAction action : table.menuHelper.getTablePopupActions()) {
            if ((action instanceof NordedexAction) && ((NordedexAction)action).isSemiDisabled()) {
                continue;
            }
            if(!action.getName().equals(StandardActions.goToAliasSourceOptions.getName()) || table.getSelectedDocumentIfItIsAnAlias() != null) {
                if(action instanceof GeneiousAction.SubMenu) {
                    submenuActions.add(action);
                }
                else {
                    coreActions.add(action);
                }
            }
        }

        table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(coreActions), menu);
        // The separator after the plain actions is added only if at least one of them is enabled;
        // an empty or all-disabled list adds none.
        boolean noneEnabled = true;
        for(GeneiousAction action : coreActions) {
            if(action.isEnabled()) {
                noneEnabled = false;
                break;
            }
        }

        if(!noneEnabled) {
            menu.addSeparator();
        }

        table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(submenuActions), menu);

        // Puts a separator between the plugin actions and the cell items whenever anything has
        // been added so far.
        if(menu.getComponentCount() > 0) {
            menu.addSeparator();
        }

        boolean addedActions = false; //whether any cell actions were added, so a separator is needed after them

        //copy contents
        if (row >= 0 && column >= 0 && table.getColumnClass(column) != NonCopyableColumnValue.class && table.getValueAt(row, column) != null) {
            JMenuItem copyItem = new GMenuItem(new AbstractAction("Copy " + table.getColumnName(column)) {
                public void actionPerformed(ActionEvent e) {
                    table.copyCellContents(point);
                }
            });
            copyItem.setEnabled(hasSelection);
            menu.add(copyItem);
            addedActions = true;
        }

        //edit contents
        if (row >= 0 && column >= 0 && table.isCellEditable(row, column) && table.isCellEditable(row, column)) {
            // Final copies of row and column for use inside the anonymous action.
            final int rowAtPoint = row;
            final int columnAtPoint = column;
            JMenuItem editItem = new GMenuItem(new AbstractAction("Edit " + table.getColumnName(column)) {
                public void actionPerformed(ActionEvent e) {
                    table.editCellAt(rowAtPoint, columnAtPoint);
                }
            });
            editItem.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));
            editItem.setEnabled(hasSelection);
            menu.add(editItem);
            addedActions = true;
        }

        // Colouring needs a real cell and a table whose editable flag is true.
        if(row >= 0 && column >= 0 && table.editable.getAsBoolean()) {
            JMenuItem colorItem = new GMenuItem(new AbstractAction("Set Document Color...") {
                public void actionPerformed(ActionEvent actionEvent) {
                    table.changeColorOfDocuments();
                }
            });
            colorItem.setEnabled(hasSelection);
            menu.add(colorItem);
            addedActions = true;
        }

        if(addedActions) {
            menu.addSeparator();
        }

        JMenuItem cutItem = new GMenuItem(table.cutAction);
        menu.add(cutItem);
        cutItem.setEnabled(hasSelection && table.cutAction.isEnabled());

        JMenuItem copyAction = new GMenuItem(table.copyAction);
        menu.add(copyAction);
        copyAction.setEnabled(hasSelection);
        // The label is singular only for exactly one selected row: one row gives Copy Document,
        // while zero or three give Copy Documents.
        copyAction.setText("Copy Document" + (table.getSelectedRows().length == 1 ? "" : "s"));
        copyAction.setIcon(IconUtilities.getIconsFromPrefix("copy").getIcon16());

        // Copy-link appears for a non-local importer, or for a local one when
        // CopyLinkToDocuments.ShowForLocalDocuments is set, with false as the fallback.
        if(table.importer != null && (!table.importer.isLocal() || UserEditablePreferences.getBooleanSettingIfNotPresent("CopyLinkToDocuments.ShowForLocalDocuments", false))) {
            JMenuItem copyLinkAction = new GMenuItem(table.copyLinkToDocumentAction);
            menu.add(copyLinkAction);
            copyLinkAction.setEnabled(hasSelection);
            copyLinkAction.setText("Copy Link to Document" + (table.getSelectedRows().length == 1 ? "" : "s"));
        }

        menu.add(new GMenuItem(table.pasteAction));
        menu.add(new GMenuItem(table.pasteAliasAction));
        menu.add(new GMenuItem(table.pasteWithoutAnnotationsAction));
        menu.add(new GMenuItem(table.pasteReverseComplementAction));

        JMenuItem deleteAction = new GMenuItem(table.deleteAction);
        menu.add(deleteAction);
        deleteAction.setEnabled(hasSelection && table.deleteAction.isEnabled());

        // Restore is offered only while the table shows the deleted-items folder.
        if (table.isDeletedItemsFolder) {
            JMenuItem restoreAction = new GMenuItem(table.restoreFromDeletedItems);
            menu.add(restoreAction);
            restoreAction.setEnabled(hasSelection && table.restoreFromDeletedItems.isEnabled());
        }

        JMenuItem selectAllAction = new GMenuItem("Select All");
        selectAllAction.addActionListener(new SelectAllListener(this));
        menu.add(selectAllAction);

        JMenuItem markUnreadAction = new GMenuItem(table.unreadAction);
        menu.add(markUnreadAction);
        markUnreadAction.setEnabled(hasSelection);
        // The unread item is visible only when isReadStatusInSelection(true) holds; the read item
        // below uses false.
        markUnreadAction.setVisible(table.isReadStatusInSelection(true));

        JMenuItem markReadAction = new GMenuItem(table.readAction);
        menu.add(markReadAction);
        markReadAction.setEnabled(hasSelection);
        markReadAction.setVisible(table.isReadStatusInSelection(false));
        // The menu opens at x, y relative to the invoker, the same values used above to find the
        // table's row and column.
        menu.show(invoker, x, y);
    }
}

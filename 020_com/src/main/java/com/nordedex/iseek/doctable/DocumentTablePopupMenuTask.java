/*
 * Builds and shows the document table's right-click popup at a stored point. The menu is filled in
 * sections split by separators: plugin actions from the table's menu helper, plain ones first and
 * then submenus; items for the clicked cell; then fixed commands such as cut, copy, paste, delete,
 * select all and read state. Most items are enabled only when rows are selected. The cell actions
 * keep this task as their owner and reach the table through it.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

class DocumentTablePopupMenuTask implements Runnable {
    final int x;
    final int y;
    final JComponent component;
    final DocumentTable table;

    DocumentTablePopupMenuTask(DocumentTable table, int x, int y, JComponent component) {
        this.table = table;
        this.x = x;
        this.y = y;
        this.component = component;
    }

    public void run() {
        // A point outside the table's bounds shows no menu when the table itself was clicked; for
        // any other component the menu still opens.
        if(!table.contains(x, y)) {
            if(component == table) {
                return;
            }
        }
        // Opening from another component clears the selection first, so selectionExists below is
        // false and selection-dependent items come out disabled.
        if(component != table) {
            table.clearSelection();
        }
        Point p = new Point(x, y);
        // rowAtPoint and columnAtPoint return -1 when the point lies in no row or column, and the
        // checks below test for that.
        int rowIndex = table.rowAtPoint(p);
        int columnIndex = table.columnAtPoint(p);
        boolean selectionExists = table.getSelectedRowCount() > 0;

        JPopupMenu popup = new GPopupMenu();

        List<GeneiousAction> plain = new ArrayList<GeneiousAction>();
        List<GeneiousAction> subMenus = new ArrayList<GeneiousAction>();
        for(GeneiousAction action : table.menuHelper.getTablePopupActions()) {
            // Semi-disabled Nordedex actions are left out of the menu entirely rather than shown
            // greyed.
            if(action instanceof NordedexAction && ((NordedexAction)action).isSemiDisabled()) {
                continue;
            }
            if(action instanceof GeneiousAction.SubMenu) {
                subMenus.add(action);
            } else {
                plain.add(action);
            }
        }
        table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(plain), popup);
        // The separator after the plain actions is added only if at least one of them is enabled,
        // although disabled ones are still listed.
        boolean allPluginOptionsDisabled = true;
        for(GeneiousAction geneiousAction : plain) {
            if(geneiousAction.isEnabled()) {
                allPluginOptionsDisabled = false;
                break;
            }
        }
        if(!allPluginOptionsDisabled) {
            popup.addSeparator();
        }
        table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(subMenus), popup);
        // Anything already in the menu, including that separator, gets a closing separator, so
        // plugin items never run straight into the cell items.
        if(popup.getComponentCount() > 0) {
            popup.addSeparator();
        }

        boolean madeCellActionOption = false;
        if(rowIndex >= 0 && columnIndex >= 0) {
            Class<?> columnClass = table.getColumnClass(columnIndex);
            // Icon columns and null cells get no copy item.
            if(columnClass != DocumentIconValue.class) {
                Object cellContents = table.getValueAt(rowIndex, columnIndex);
                if(cellContents != null) {
                    JMenuItem cellItem = new JMenuItem(new CopyCellAction(this, "Copy " + table.getColumnName(columnIndex), p));
                    cellItem.setEnabled(selectionExists);
                    popup.add(cellItem);
                    madeCellActionOption = true;
                }
            }
        }

        // The edit item needs only a valid column, so rowIndex may be -1 here. It is offered when
        // the table is editable or getDocumentToEditFieldOf finds a document for the cell.
        if(columnIndex >= 0 && table.isCellEditable(rowIndex, columnIndex)) {
            if(table.editable || (table.getDocumentToEditFieldOf(rowIndex, columnIndex) != null)) {
                JMenuItem editFieldMenuItem = new JMenuItem(new EditCellAction(this, "Edit " + table.getColumnName(columnIndex), rowIndex, columnIndex));
                editFieldMenuItem.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));
                editFieldMenuItem.setEnabled(selectionExists);
                popup.add(editFieldMenuItem);
                madeCellActionOption = true;
            }
        }
        if(rowIndex >= 0 && columnIndex >= 0 && table.editable) {
            JMenuItem changeColorAction = new JMenuItem(new ChangeColorAction(this, "Set Document Color..."));
            changeColorAction.setIcon(IconUtilities.getIcons("colorPalette_16.png").getIcon16());
            changeColorAction.setEnabled(selectionExists);
            popup.add(changeColorAction);
            madeCellActionOption = true;
        }

        // Set whenever copy, edit or color was added, so this separator appears only when that
        // section is non-empty.
        if(madeCellActionOption) {
            popup.addSeparator();
        }

        JMenuItem cutItem = new JMenuItem(table.cutAction);
        popup.add(cutItem);
        // Cut and delete combine the selection with their actions' own enabled state, while copy
        // depends on the selection alone.
        cutItem.setEnabled(selectionExists && table.cutAction.isEnabled());

        JMenuItem copyItem = new JMenuItem(table.copyAction);
        popup.add(copyItem);
        copyItem.setEnabled(selectionExists);
        // One selected row gives "Copy Document"; zero or two rows give "Copy Documents".
        String copyItemText = "Copy Document" + (table.getSelectedRows().length == 1 ? "" : "s");
        copyItem.setText(copyItemText);

        popup.add(new JMenuItem(table.pasteAction));

        JMenuItem deleteItem = new JMenuItem(table.deleteAction);
        popup.add(deleteItem);
        deleteItem.setEnabled(selectionExists && table.deleteAction.isEnabled());

        if(table.isDeletedItemsFolder) {
            JMenuItem restore = new JMenuItem(table.restoreFromDeletedItems);
            popup.add(restore);
            restore.setEnabled(selectionExists && table.restoreFromDeletedItems.isEnabled());
        }

        JMenuItem selectAllMenuItem = new JMenuItem("Select All");
        selectAllMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                table.selectAll();
            }
        });
        popup.add(selectAllMenuItem);

        JMenuItem unreadItem = new JMenuItem(table.unreadAction);
        popup.add(unreadItem);
        unreadItem.setEnabled(selectionExists);
        // Mark-unread is visible only if isReadStatusInSelection(true) holds and mark-read only if
        // it holds for false; both also need a selection to be enabled.
        unreadItem.setVisible(table.isReadStatusInSelection(true));

        JMenuItem readItem = new JMenuItem(table.readAction);
        popup.add(readItem);
        readItem.setEnabled(selectionExists);
        readItem.setVisible(table.isReadStatusInSelection(false));

		// On macOS the menu opens 2 pixels right of and 5 above the click point; elsewhere it
		// opens exactly there.
		if(SystemUtilities.isMac()) {
			popup.show(component, x + 2, y - 5);
		}
		else {
            popup.show(component, x, y);
		}
    }
}

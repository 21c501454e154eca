package com.nordedex.iseek.doctable;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.StandardActions;

import java.awt.event.ActionEvent;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Builds and shows the table context menu at x, y in the invoker's coordinates. Runs as a Runnable
 * so it can be posted to the event queue.
 */
class PopupRunnable implements Runnable {
        final int x;
        final int y;
        final JComponent invoker;
        final  DocumentTable table;

        PopupRunnable(DocumentTable documenttable, int i, int j, JComponent jcomponent) {
            table = documenttable;
            x = i;
            y = j;
            invoker = jcomponent;
        }

        public void run() {
            // A click outside the table's own area opens no menu; other invokers, such as the
            // header, skip this check.
            if (!table.contains(x, y) && invoker == table) {
                return;
            }
            // The invoker may have been hidden since the popup was requested, and show() needs a
            // component on screen.
            if (!invoker.isShowing()) {
                return;
            }
            if (invoker != table) {
                // A menu opened from another component acts on no rows, so the selection is
                // cleared first.
                table.clearSelection();
            }

            Point point = new Point(x, y);
            // Both indices are -1 when the point is outside any row or column; the cell items
            // below check for this.
            final int i = table.rowAtPoint(point);
            final int j = table.columnAtPoint(point);
            // Read after any clearSelection above, so a menu opened from outside the table leaves
            // the document items disabled.
            boolean flag = table.getSelectedRowCount() > 0;
            JPopupMenu jpopupmenu = new GPopupMenu();

            List list = new ArrayList<GeneiousAction>();
            List list1 = new ArrayList<GeneiousAction>();

            for (com.nordedex.geneious.publicapi.plugin.GeneiousAction geneiousActionWithinForEach : table.menuHelper.getTablePopupActions()) {
                // Semi-disabled actions are left out, and so is the go-to-alias-source action
                // unless the selected document is an alias.
                if ((geneiousActionWithinForEach instanceof NordedexAction) &&
                        ((NordedexAction) geneiousActionWithinForEach).isSemiDisabled() || geneiousActionWithinForEach.getName().equals(StandardActions.goToAliasSourceOptions.getName()) && table.getSelectedDocumentIfItIsAnAlias() == null)
                    continue;
                // Submenus go into their own group, added after the plain actions.
                if (geneiousActionWithinForEach instanceof GeneiousAction.SubMenu) {
                    list1.add(geneiousActionWithinForEach);
                }else {
                    list.add(geneiousActionWithinForEach);
                }
            }

            table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(list), jpopupmenu);

            boolean flag1 = true;
            com.nordedex.geneious.publicapi.plugin.GeneiousAction geneiousaction1;
            // The separator is only added when at least one plain action is enabled. An empty or
            // all-disabled list adds none.
            for (Iterator geneiousaction1Iterator = list.iterator(); geneiousaction1Iterator.hasNext(); ) {
                geneiousaction1 = (com.nordedex.geneious.publicapi.plugin.GeneiousAction) geneiousaction1Iterator.next();
                if (geneiousaction1.isEnabled()) {
                    flag1 = false;
                    break;
                }
            }

            if (!flag1) {
                jpopupmenu.addSeparator();
            }

            table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(list1), jpopupmenu);

            // Separates the plugin actions from the cell items, but only if something has been
            // added already.
            if (jpopupmenu.getComponentCount() > 0) {
                jpopupmenu.addSeparator();
            }

            boolean flag2 = false;

            // Copy is offered only for a real cell with a non-null value whose column class is not
            // NonCopyableColumnValue.
            if (i >= 0 && j >= 0 && table.getColumnClass(j) != NonCopyableColumnValue.class && table.getValueAt(i, j) != null) {
                javax.swing.JMenuItem jmenuitem = new GMenuItem(new AbstractAction("Copy " + table.getColumnName(j)) {
                    public void actionPerformed(ActionEvent e) {
                        // Uses the click point saved when the menu was built.
                        table.copyCellContents(point);
                    }
                });
                jmenuitem.setEnabled(flag);
                jpopupmenu.add(jmenuitem);
                flag2 = true;
            }

            if (i >= 0 && j >= 0 && table.isCellEditable(i, j) && table.isCellEditable(i, j)) {
                javax.swing.JMenuItem jmenuitem1 = new GMenuItem(new AbstractAction("Edit " + table.getColumnName(j)) {
                    public void actionPerformed(ActionEvent e) {
                        table.editCellAt(i, j);
                    }
                });
                jmenuitem1.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));
                jmenuitem1.setEnabled(flag);
                jpopupmenu.add(jmenuitem1);
                flag2 = true;
            }

            // Colour setting needs a real cell and an editable table.
            if (i >= 0 && j >= 0 && table.editable) {
                JMenuItem jmenuitem2 = new GMenuItem(new AbstractAction("Set Document Color...") {
                    public void actionPerformed(ActionEvent e) {
                        table.changeColorOfDocuments();
                    }
                });
                jmenuitem2.setIcon(IconUtilities.getIcons(new String[]{"colorPalette_16.png", "colorPalette24.png", "colorPalette32.png", "colorPalette48.png", "colorPalette64.png"}).getIcon16());
                jmenuitem2.setEnabled(flag);
                jpopupmenu.add(jmenuitem2);
                flag2 = true;
            }

            // One separator after the cell items, only if one of them was added.
            if (flag2) {
                jpopupmenu.addSeparator();
            }

            JMenuItem jmenuitem3 = new GMenuItem(table.cutAction);
            jpopupmenu.add(jmenuitem3);
            // Cut and delete need both a selection and the action's own enabled state.
            jmenuitem3.setEnabled(flag && table.cutAction.isEnabled());

            JMenuItem jmenuitem4 = new GMenuItem(table.copyAction);
            jpopupmenu.add(jmenuitem4);
            jmenuitem4.setEnabled(flag);
            // For example, one selected row gives "Copy Document", and zero or several give "Copy
            // Documents".
            jmenuitem4.setText("Copy Document" + (table.getSelectedRows().length == 1 ? "" : "s"));

            jpopupmenu.add(new GMenuItem(table.pasteAction));
            jpopupmenu.add(new GMenuItem(table.pasteAliasAction));
            jpopupmenu.add(new GMenuItem(table.pasteWithoutAnnotationsAction));
            jpopupmenu.add(new GMenuItem(table.pasteReverseComplementAction));

            JMenuItem jmenuitem5 = new GMenuItem(table.deleteAction);
            jpopupmenu.add(jmenuitem5);
            jmenuitem5.setEnabled(flag && table.deleteAction.isEnabled());

            if (table.isDeletedItemsFolder) {
                JMenuItem jmenuitem6 = new GMenuItem(table.restoreFromDeletedItems);
                jpopupmenu.add(jmenuitem6);
                jmenuitem6.setEnabled(flag && table.restoreFromDeletedItems.isEnabled());
            }

            JMenuItem jmenuitem7 = new GMenuItem("Select All");
            jmenuitem7.addActionListener(e -> table.selectAll());
            jpopupmenu.add(jmenuitem7);

            JMenuItem jmenuitem8 = new GMenuItem(table.unreadAction);
            jpopupmenu.add(jmenuitem8);
            jmenuitem8.setEnabled(flag);
            // Each read-status item is shown only when the selection contains documents it could
            // change.
            jmenuitem8.setVisible(table.isReadStatusInSelection(true));

            JMenuItem jmenuitem9 = new GMenuItem(table.readAction);
            jpopupmenu.add(jmenuitem9);
            jmenuitem9.setEnabled(flag);
            jmenuitem9.setVisible(table.isReadStatusInSelection(false));

            // On Mac the menu opens 2 pixels to the right and 5 pixels up from the click point.
            if (SystemUtilities.isMac()) {
                jpopupmenu.show(invoker, x + 2, y - 5);
            } else {
                jpopupmenu.show(invoker, x, y);
            }
        }
    }

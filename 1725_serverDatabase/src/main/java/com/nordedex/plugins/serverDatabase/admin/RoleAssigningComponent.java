/*
 * Shows a two-column table of LabeledValue items and their Roles, with a toolbar to add, edit and
 * remove entries, and keeps two lists in step with the table. Adding picks items from available
 * through a selection dialog, asks for one role through GeneiousAdminAction.requestRole and moves
 * the items from available into the table model; removing moves them back. Editing and removing
 * are refused for the whole selection if any chosen item is in uneditable, and the renderer greys
 * those rows. Every change goes through RolesTableModel, whose events reach listeners registered
 * with addListener.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.Iterables;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A component that can be used to display a list of {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue}s and
 * their associated {@link com.nordedex.plugins.serverDatabase.admin.Role}s.
 * It can be used to add, edit and remove role assignments from the {@link com.nordedex.plugins.serverDatabase.admin.RoleAssigningOption}.
 *
 */
class RoleAssigningComponent<T extends LabeledValue> extends GPanel {
    /**
     * Items that can still be added. This is the same list object the caller passes in, and the
     * add and remove actions change it in place so it tracks what the table holds.
     */
    List<T> available;
    /**
     * Assigned items the current user may not edit or remove; checked by the edit and remove paths
     * and by the row renderer.
     */
    List<T> uneditable;
    private RolesTableModel<T> model;
    private GTable table;
    /**
     * Only picks label and message wording; when true, the wording speaks of adding this user to
     * groups.
     */
    private boolean forUser;

    /**
     * Creates a new {@link com.nordedex.plugins.serverDatabase.admin.RoleAssigningComponent} with the given values
     *
     * @param currentlyAssigned The {@link LabeledValue}s currently assigned and their associated {@link com.nordedex.plugins.serverDatabase.admin.Role}s
     * @param available The {@link LabeledValue}s that can be assigned
     * @param uneditable The {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue}s currently assigned that the <b>current</b> user does not have permission to <b>edit or remove</b>
     * @param forUser whether we are assigning {@link com.nordedex.plugins.serverDatabase.admin.DatabaseUser}s to groups or {@link com.nordedex.plugins.serverDatabase.admin.SpecialGroup}s
     *                to users. This is a hint used for labels.
     */
    public RoleAssigningComponent(Map<T, Role> currentlyAssigned, List<T> available, List<T> uneditable, boolean forUser) {
        this.available = available;
        this.uneditable = uneditable;
        this.forUser = forUser;
        setLayout(new BorderLayout());
        // The class of the first element found among assigned, available and uneditable items sets
        // the first column header, so at least one of the three must be non-empty.
        Class type = Iterables.concatenate(new Collection[]{currentlyAssigned.keySet(), available, uneditable}).iterator().next().getClass();
        model = new RolesTableModel<T>(currentlyAssigned, type);
        table = new GTable(model);
        // Several rows may be selected, and edit and remove act on all of them.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Every column reports String.class, so wrapping the default String renderer covers all
        // cells.
        table.setDefaultRenderer(String.class, new TableCellRendererThatSupportsDisabled(table.getDefaultRenderer(String.class), model, uneditable));
        table.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    // A double click runs the same edit flow as the Edit Role toolbar button.
                    editSelection();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
        add(getButtonsComponent(table), BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
        scrollPane.setPreferredSize(new Dimension(500, 300));
    }

    void addListener(TableModelListener listener) {
        // Every model change fires a data-changed event, so a listener here sees each add, edit
        // and remove.
        model.addTableModelListener(listener);
    }


    Map<T, Role> getCurrentRoleAssignment() {
        // Returns the model's own map, not a copy, so it reflects later edits.
        return model.getEntries();
    }

    /**
     * Request selection of {@link LabeledValue}s from a list. This will either be
     * {@link DatabaseUser}s or {@link SpecialGroup}s
     *
     * @param labeledValues The {@link LabeledValue}s to list for selection
     * @return A list of {@link LabeledValue} that were selected. Will be empty if none were selected.
     *
     * @throws IllegalStateException if the class of {@code labeledValues} is neither {@link DatabaseUser} or {@link SpecialGroup}
     */
    List<T> requestSelection(List<T> labeledValues) {
        // The first item decides which selection dialog is used, so the list must be non-empty and
        // all of one kind; the add action only calls this when available is not empty.
        T labeledValue = labeledValues.get(0);
        List<T> selected;
        if (labeledValue instanceof DatabaseUser) {
            selected = (List<T>) GeneiousAdminAction.requestUserSelection((List<DatabaseUser>) labeledValues, true);
        } else if (labeledValue instanceof SpecialGroup) {
            selected = (List<T>) GeneiousAdminAction.requestGroupSelection((List<SpecialGroup>)labeledValues, true);
        } else {
            throw new IllegalStateException("Unsupported implementation of GeneiousDatabaseRow");
        }
        return selected;
    }

    public JComponent getButtonsComponent(JTable getTable) {

        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(RoleAssigningComponent.class), true, true);
        toolbar.setLargeIconLabelHorizontal(true);

        // The label reads Add to Group... when forUser is true and Add User(s)... otherwise.
        GeneiousAction addAction = new GeneiousAction("Add " + (forUser ? "to Group" : "User(s)") + "...", null, IconUtilities.getIcons("database24_add.png")) {
            public void actionPerformed(ActionEvent e) {
                // With nothing left to add, an information message replaces an empty selection
                // dialog.
                if(available.isEmpty()) {
                    Dialogs.showMessageDialog(forUser ? "This user is already a member of every group you can administrate." :
                        "All available users that you can administrate are already members of this group.",
                        "No Available " + (forUser ? "Groups" : "Users"), null, Dialogs.DialogIcon.INFORMATION);
                } else {
                    List<T> selectedGroups = requestSelection(available);
                    if(!selectedGroups.isEmpty()) {
                        // One role is asked for and given to all selected items; null means the
                        // role dialog was cancelled or invalid, and nothing changes.
                        Role role = GeneiousAdminAction.requestRole();
                        if(role != null) {
                            Map<T, Role> map = new HashMap<T, Role>();
                            for(T group : selectedGroups) {
                                map.put(group, role);
                            }
                            model.add(map);
                            // Removing the added items from available after model.add keeps them
                            // out of later add dialogs; for example, picking two of five available
                            // users leaves three.
                            available.removeAll(selectedGroups);
                        }
                    }
                }
            }
        };
        addAction.getOptions().setToolbarName(addAction.getName());
        final GeneiousAction editAction = new GeneiousAction("Edit Role...", null, IconUtilities.getIcons("database24_edit.png")) {
            public void actionPerformed(ActionEvent e) {
                editSelection();
            }
        };
        editAction.getOptions().setToolbarName(editAction.getName());
        final GeneiousAction removeAction = new GeneiousAction("Remove from Group", "" , IconUtilities.getIcons("database24_remove.png")) {
            public void actionPerformed(ActionEvent e) {
                // Selected items found in uneditable are collected, and the removal goes ahead
                // only when that collection is empty; otherwise those items are listed in a
                // message.
                List<T> selection = getSelection();
                List<T> notAllowed = new ArrayList<T>();
                for(T item : selection) {
                    if(uneditable.contains(item)) {
                        notAllowed.add(item);
                    }
                }
                if(notAllowed.isEmpty()) {
                    model.remove(selection);
                    // Removed items return to available so they can be added again.
                    available.addAll(selection);
                } else {
                    Dialogs.showMessageDialog("You do not permission to modify the following:\n" + StringUtilities.join("\n", notAllowed), "Invalid Selection", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        };
        removeAction.getOptions().setToolbarName(removeAction.getName());
        toolbar.addAction(addAction);
        toolbar.addAction(editAction);
        toolbar.addAction(removeAction);

        // Edit and remove start disabled, and the listener below enables them only while at least
        // one row is selected.
        editAction.setEnabled(false);
        removeAction.setEnabled(false);
        final ListSelectionModel selectionModel = getTable.getSelectionModel();
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                editAction.setEnabled(!selectionModel.isSelectionEmpty());
                removeAction.setEnabled(!selectionModel.isSelectionEmpty());
            }
        });

        return toolbar;
    }

    private void editSelection() {
        // Same check as in the remove action, followed by one role request for the whole
        // selection.
        List<T> selection = getSelection();
        List<T> notAllowed = new ArrayList<T>();
        for(T item : selection) {
            if(uneditable.contains(item)) {
                notAllowed.add(item);
            }
        }
        if(notAllowed.isEmpty()) {
            // A cancelled role dialog returns null and leaves the table unchanged.
            Role role = GeneiousAdminAction.requestRole();
            if(role != null) {
                model.edit(selection, role);
            }
        } else {
            Dialogs.showMessageDialog("You do not permission to modify the following:\n" + StringUtilities.join("\n", notAllowed), "Invalid Selection", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    private List<T> getSelection() {
        // Selected row indices are mapped to items through model.getEntity, which walks the
        // model's ordered map to that position.
        int[] selection = table.getSelectedRows();
        List<T> selectedObjects = new ArrayList<T>();
        for(int index : selection) {
            selectedObjects.add(model.getEntity(index));
        }
        return selectedObjects;
    }

    /**
     * Wraps a {@link TableCellRenderer} to render rows disabled if the {@link LabeledValue} in that row
     * is in {@code this.uneditable}
     */
    private class TableCellRendererThatSupportsDisabled extends DefaultTableCellRenderer {
        /**
         * These fields are set by the constructor and shadow the outer model and uneditable; the
         * constructor call passes the same objects.
         */
        private TableCellRenderer internal;
        private RolesTableModel<T> model;
        private List<T> uneditable;

        public TableCellRendererThatSupportsDisabled(TableCellRenderer internal, RolesTableModel<T> model, List<T> uneditable) {
            this.internal = internal;
            this.model = model;
            this.uneditable = uneditable;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // The wrapped renderer produces the normal cell first, and only the foreground is
            // changed afterwards.
            Component component = internal.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Each cell lookup walks the model map to its row, so cost grows with the row index.
            if(uneditable.contains(model.getEntity(row))) {
                component.setForeground(Color.GRAY);
            }
            return component;
        }
    }
}

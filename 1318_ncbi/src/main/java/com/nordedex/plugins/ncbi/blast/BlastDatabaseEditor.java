/*
 * Shows a modal-style Swing dialog for editing a list of BLAST database definitions and returns
 * the edited copy, or null when the user does not press OK. editDatabases builds a read-only table
 * over a private copy of the list, and wires the Add, Remove and Edit toolbar actions and a
 * defaults button so that each one mutates that copy and then refreshes the table directly. Adding
 * and editing both go through showDatabaseDialog, which builds a form and hands the entered values
 * to createDatabase for validation. main runs the editor standalone with the default NCBI
 * databases and an empty defaults list.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.WebBlastServices;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 *
 * A GUI for editing a list of blast databases.
 */
public class BlastDatabaseEditor {
    public static void main(String[] args) {
        // Because the defaults list passed here is empty, the bottom button reads "Remove all
        // Databases" and clears the table when clicked.
        editDatabases(NcbiBlastServices.createDefaultDatabases(), Collections.<BlastDatabase>emptyList(), null);
    }

    /**
     * A GUI that allows the user to edit the given databases
     * @param databases a list of databases to edit
     * @param defaultDatabases the default databases to use if the user decides to use the factory settings
     * @param owner a window which will be the parent of the dialog
     * @return a new list of databases that the user may have edited, or null if the user cancelled
     */
    public static List<BlastDatabase> editDatabases(List<BlastDatabase> databases, final List<BlastDatabase> defaultDatabases, Window owner) {
        // All edits go to this copy, so the caller's list keeps its contents if the dialog is
        // cancelled; edited rows are replaced with new objects rather than changed in place.
        final List<BlastDatabase> editedDatabases = new ArrayList<BlastDatabase>(databases);
        JPanel panel = new JPanel(new BorderLayout());
        final TableModel tableModel = new TableModel() {

            public int getRowCount() {
                return editedDatabases.size();
            }

            public int getColumnCount() {
                // Must match the cases in getColumnName, getColumnClass and getValueAt; any other
                // index yields an empty name and value.
                return 5;
            }

            public String getColumnName(int columnIndex) {
                switch (columnIndex) {
                    case 0: return "Database Name";
                    case 1: return "Display Name";
                    case 2: return "Description";
                    case 3: return "Protein";
                    case 4: return "Nucleotide";
                    default:return "";
                }
            }

            // Reporting Boolean for the Protein and Nucleotide columns lets JTable draw them as
            // check boxes instead of text.
            public Class<?> getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case 3: return Boolean.class;
                    case 4: return Boolean.class;
                    default: return String.class;
                }
            }

            // Cells are never edited in place; every change goes through the Add or Edit dialog.
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                BlastDatabase db = editedDatabases.get(rowIndex);
                switch (columnIndex) {
                    case 0: return db.databaseName;
                    case 1: return db.niceName;
                    case 2: return db.description;
                    case 3: return db.isProtein;
                    case 4: return db.isNucleotide;
                    default:return "";
                }
            }

            // Intentionally empty, since isCellEditable returns false and the table never writes
            // values back.
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            }

            // No listeners are stored, so every change to editedDatabases is followed by a direct
            // call to table.tableChanged to make the table reread the model.
            public void addTableModelListener(TableModelListener l) {
            }

            public void removeTableModelListener(TableModelListener l) {
            }
        };
        final JTable table = new GTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double-click edits the row under the pointer; rowAtPoint returns -1 below the last
        // row, and editRow ignores negative rows.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int row = table.rowAtPoint(e.getPoint());
                    editRow(table, row, editedDatabases, owner);
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);
        // Clicking the empty area of the scroll pane clears the selection, which through the
        // selection listener disables Remove and Edit.
        scrollPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                table.getSelectionModel().clearSelection();
            }
        });

        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(BlastDatabaseEditor.class), true, true);
        toolbar.setLargeIconLabelHorizontal(true);
        GeneiousAction addAction = new GeneiousAction(new GeneiousActionOptions("Add", "Add a new database", IconUtilities.getIcons("database16_add.png", "database24_add.png", "database32_add.png", "database48_add.png", "database64_add.png"))) {
            public void actionPerformed(ActionEvent e) {
                // Passing null opens the dialog in Add mode with blank fields; a null result means
                // the user cancelled or the fields failed validation.
                BlastDatabase newDb = showDatabaseDialog(null, owner);
                if (newDb != null) {
                    // The new name is checked against the entries currently in the table; a
                    // non-null message means the database is rejected and the list is left
                    // unchanged.
                    String validationMessage = WebBlastServices.validateDatabaseName(newDb.databaseName, editedDatabases);
                    if (validationMessage != null) {
                        Dialogs.showMessageDialog(validationMessage, "Cannot Add Database", null, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    editedDatabases.add(newDb);
                    table.tableChanged(new TableModelEvent(tableModel));
                }
            }
        };
        GeneiousAction removeAction = new GeneiousAction(new GeneiousActionOptions("Remove", "Remove the selected database", IconUtilities.getIcons("database24_remove.png"))) {
            public void actionPerformed(ActionEvent e) {
                // getSelectedRow returns -1 when nothing is selected, which makes the action do
                // nothing.
                int index = table.getSelectedRow();
                if (index >= 0) {
                    editedDatabases.remove(index);
                    table.tableChanged(new TableModelEvent(tableModel));
                }
            }
        };
        final GeneiousAction editAction = new GeneiousAction(new GeneiousActionOptions("Edit", "Edit the selected database",
                IconUtilities.getIcons("database16_edit.png", "database24_edit.png", "database32_edit.png", "database48_edit.png", "database64_edit.png"))) {
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                editRow(table, row, editedDatabases, owner);
            }
        };
        // Remove and Edit are enabled only while a row is selected, so their actions normally see
        // a valid index.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                boolean enabled = table.getSelectedRow() >= 0;
                removeAction.setEnabled(enabled);
                editAction.setEnabled(enabled);
            }
        });
        toolbar.addAction(addAction);
        toolbar.addAction(removeAction);
        toolbar.addAction(editAction);
        // Both actions start disabled because the table has no selection when the dialog opens.
        removeAction.setEnabled(false);
        editAction.setEnabled(false);
        panel.add(toolbar, BorderLayout.NORTH);

        // With no defaults, the restore button just empties the list, so its label says so.
        String buttonText = defaultDatabases.isEmpty() ? "Remove all Databases" : "Restore default NCBI Databases";
        JButton defaultsButton = new JButton(buttonText);
        defaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing before addAll replaces the current entries rather than appending to
                // them; the list then holds the same objects as defaultDatabases.
                editedDatabases.clear();
                editedDatabases.addAll(defaultDatabases);
                table.tableChanged(new TableModelEvent(tableModel));
            }
        });
        JPanel southPanel = new JPanel(new FlowLayout());
        southPanel.add(defaultsButton);
        Object okOrCancel = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Edit BLAST Databases"),
                panel,
                southPanel);


        // Only an explicit OK returns the edited list; Cancel or closing the dialog yields null,
        // and the caller's list is left unchanged.
        return Dialogs.OK.equals(okOrCancel) ? editedDatabases : null;
    }

    /**
     * A negative row, for example -1 from a double-click outside any row, is ignored; a cancelled
     * or invalid dialog leaves the entry unchanged.
     */
    private static void editRow(JTable table, int row, List<BlastDatabase> databases, Window owner) {
        if (row >= 0) {
            BlastDatabase oldDb = databases.get(row);
            BlastDatabase newDb = showDatabaseDialog(oldDb, owner);
            if (newDb != null) {
                databases.set(row, newDb);
                // Sends the table a selection event covering just this row so that it repaints the
                // replaced entry.
                table.valueChanged(new ListSelectionEvent(owner, row, row, false));
            }
        }
    }

    /**
     * Builds a form pre-filled from databaseToEdit, or blank in Add mode when it is null, and
     * returns the new database or null.
     */
    private static BlastDatabase showDatabaseDialog(BlastDatabase databaseToEdit, Window owner) {
        OptionsPanel panel = new OptionsPanel();
        JTextField databaseName = new JTextField(databaseToEdit == null ? "" : databaseToEdit.databaseName, 25);
        // Fixes the preferred width at 200 pixels and keeps the field's natural height.
        databaseName.setPreferredSize(new Dimension(200, databaseName.getPreferredSize().height));
        panel.addComponentWithLabel("Database Name:", databaseName, true);

        JTextField displayName = new JTextField(databaseToEdit == null ? "" : databaseToEdit.niceName, 25);
        panel.addComponentWithLabel("Display Name:", displayName, true);

        JTextField description = new JTextField(databaseToEdit == null ? "" : databaseToEdit.description, 25);
        panel.addComponentWithLabel("Description:", description, true);

        JCheckBox protein = new JCheckBox("", databaseToEdit == null ? false : databaseToEdit.isProtein);
        panel.addComponentWithLabel("Protein:", protein, false);

        JCheckBox nucleotide = new JCheckBox("", databaseToEdit == null ? false : databaseToEdit.isNucleotide);
        panel.addComponentWithLabel("Nucleotide:", nucleotide, false);

        boolean ok = Dialogs.showOkCancelDialog(panel, (databaseToEdit == null ? "Add" : "Edit") + " BLAST Database", owner, Dialogs.DialogIcon.NO_ICON);
        if (ok) {
            // The display name is passed as the first argument and the database name as the
            // second; createDatabase forwards them in that order to the BlastDatabase constructor.
            return createDatabase(displayName.getText(), databaseName.getText(), description.getText(), protein.isSelected(), nucleotide.isSelected());
        }
        return null;
    }

    private static BlastDatabase createDatabase(String name, String nickName, String description, boolean isProtein, boolean isNucleotide) {
        // The validator returns null for valid input; otherwise the message is shown and the
        // entered values are discarded.
        String validationMessage = DatabaseValidator.validate(name, nickName, description, isProtein, isNucleotide);
        if(validationMessage != null) {
            Dialogs.showMessageDialog(validationMessage, "Invalid Options", null, Dialogs.DialogIcon.INFORMATION);
            return null;
        }

        return new BlastDatabase(name, nickName, isProtein, isNucleotide, description);
    }
}

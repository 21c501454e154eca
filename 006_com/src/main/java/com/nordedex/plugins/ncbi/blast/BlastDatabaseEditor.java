/*
 * Shows a modal dialog for editing a list of BLAST database entries and returns the edited list on
 * OK or null otherwise. All edits go to a private copy of the input list, which a read-only table
 * model, the toolbar actions, a double-click handler and a restore-defaults button share. Add and
 * Edit open `showDatabaseDialog`, which builds a new entry through `createDatabase` only when its
 * details pass validation. Because the table model keeps no listeners, every change to the list is
 * followed by a direct `tableChanged` or `valueChanged` call on the table so the display catches
 * up.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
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

public class BlastDatabaseEditor {

    /**
     * Returns the working copy when the user presses OK and null for any other result, so the
     * caller's `startingDatabases` is left as it was either way.
     */
    public static List<BlastDatabase> editDatabases(List<BlastDatabase> startingDatabases, final Window owner) {
        // Copy that every listener below reads and changes; cancelling simply discards it.
        final List<BlastDatabase> databases = new ArrayList<BlastDatabase>(startingDatabases);
        JPanel mainPanel = new JPanel(new BorderLayout());

        // Reads the list afresh on every call, so the table shows any change once it is told to
        // refresh.
        final TableModel tm = new TableModel() {
            public int getRowCount() {
                return databases.size();
            }

            public int getColumnCount() {
                // Must match the cases handled in `getColumnName`, `getColumnClass` and
                // `getValueAt`; an index outside 0 to 4 gets an empty name, a String class and an
                // empty value.
                return 5;
            }

            public String getColumnName(int columnIndex) {
                switch(columnIndex) {
                    case 0: return "Database Name";
                    case 1: return "Display Name";
                    case 2: return "Description";
                    case 3: return "Protein";
                    case 4: return "Nucleotide";
                }
                return "";
            }

            // Reporting Boolean for the Protein and Nucleotide columns makes JTable draw them as
            // check boxes.
            public Class<?> getColumnClass(int columnIndex) {
                switch(columnIndex) {
                    case 3: return Boolean.class;
                    case 4: return Boolean.class;
                }
                return String.class;
            }

            // Cells are never edited in place; every change goes through the Add or Edit dialog.
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                BlastDatabase database = databases.get(rowIndex);
                switch(columnIndex){
                    case 0:return database.databaseName;
                    case 1:return database.niceName;
                    case 2:return database.description;
                    case 3: return database.isProtein;
                    case 4: return database.isNucleotide;
                    default: return "";
                }
            }

            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

            }

            // Registered listeners are dropped, so the model never fires events itself and callers
            // must notify the table directly.
            public void addTableModelListener(TableModelListener l) {

            }

            public void removeTableModelListener(TableModelListener l) {

            }
        };
        final JTable databaseTable = new JTable(tm);
        // With single selection, `getSelectedRow` is the one row that Remove and Edit act on.
        databaseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        databaseTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    // `rowAtPoint` gives -1 for a double click below the last row, which `editRow`
                    // ignores.
                    int selectedRow = databaseTable.rowAtPoint(e.getPoint());
                    editRow(databaseTable, selectedRow, databases, owner);
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(databaseTable);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // A click in the empty area of the viewport clears the selection, which through the
        // selection listener disables Remove and Edit.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                databaseTable.getSelectionModel().clearSelection();
            }
        });

        Preferences preferences = Preferences.userNodeForPackage(BlastDatabaseEditor.class);
        GeneiousActionToolbar actionToolbar = new GeneiousActionToolbar(preferences, true, true);
        actionToolbar.setLargeIconLabelHorizontal(true);

        final GeneiousAction addAction = new GeneiousAction(new GeneiousActionOptions(
                "Add",
                "Add a new database",
                IconUtilities.getIcons("database24_add.png")
        )) {
            public void actionPerformed(ActionEvent e) {
                BlastDatabase database = showDatabaseDialog(null, owner);
                if(database != null) {
                    // The name is checked against the entries already in the list; on error
                    // nothing is added and the table is left as it was.
                    String error = NcbiBlastServices.validateNewDatabaseName(database.databaseName, databases);
                    if(error != null) {
                        Dialogs.showMessageDialog(error, "Cannot Add Database", null, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    databases.add(database);
                    // A whole-table change event also makes JTable clear its selection, which
                    // fires the selection listener and disables Remove and Edit.
                    databaseTable.tableChanged(new TableModelEvent(tm));
                }
            }
        };
        final GeneiousAction removeAction = new GeneiousAction(new GeneiousActionOptions(
                "Remove",
                "Remove the selected database",
                IconUtilities.getIcons("database24_remove.png")
        )) {
            public void actionPerformed(ActionEvent e) {
                int row = databaseTable.getSelectedRow();
                if(row >= 0) {
                    // `row` is at least 0 here because of the check above, so the index is valid
                    // for the list.
                    databases.remove(row);
                    databaseTable.tableChanged(new TableModelEvent(tm));
                }
            }
        };
        final GeneiousAction editAction = new GeneiousAction(new GeneiousActionOptions(
                "Edit",
                "Edit the selected database",
                IconUtilities.getIcons("database24_edit.png")
        )) {
            public void actionPerformed(ActionEvent e) {
                int row = databaseTable.getSelectedRow();
                // A row of -1 (no selection) makes `editRow` return without opening a dialog.
                editRow(databaseTable, row, databases, owner);
            }
        };
        databaseTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Remove and Edit stay enabled only while a row is selected.
                boolean hasSelection = databaseTable.getSelectedRow() >= 0;
                removeAction.setEnabled(hasSelection);
                editAction.setEnabled(hasSelection);
            }
        });

        actionToolbar.addAction(addAction);
        actionToolbar.addAction(removeAction);
        actionToolbar.addAction(editAction);
        // Both start disabled because the table opens with no selection, and the listener runs
        // only when the selection changes.
        removeAction.setEnabled(false);
        editAction.setEnabled(false);

        mainPanel.add(actionToolbar, BorderLayout.NORTH);

        JButton restoreDefaultButton = new JButton("Restore default NCBI Databases");
        restoreDefaultButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Replaces every entry, including unsaved edits, with the defaults; pressing
                // Cancel afterwards still leaves the caller's list untouched.
                databases.clear();
                databases.addAll(NcbiBlastServices.getDefaultDatabases());
                databaseTable.tableChanged(new TableModelEvent(tm));
            }
        });
        JPanel bottomPanel = new JPanel(new FlowLayout());
        bottomPanel.add(restoreDefaultButton);

        // Blocks until the dialog closes, with the table and toolbar as content and the restore
        // button in `bottomPanel`.
        Object selectedValue = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Edit BLAST Databases"), mainPanel, bottomPanel);
        // Cancel, or closing the window, gives a value other than OK and so a null result.
        if(Dialogs.OK.equals(selectedValue)) {
            return databases;
        }
        else {
            return null;
        }
    }

    /**
     * Replaces the entry at `selectedRow` with a freshly built one; a negative row, a cancelled
     * dialog or invalid details leave the list unchanged.
     */
    private static void editRow(JTable databaseTable, int selectedRow, List<BlastDatabase> databases, Window owner) {
        if(selectedRow < 0) {
            return;
        }
        BlastDatabase database = showDatabaseDialog(databases.get(selectedRow), owner);
        if(database != null) {
            // `set` keeps the entry at the same position, so the row index the table shows stays
            // valid.
            databases.set(selectedRow, database);
            // JTable repaints rows `selectedRow` through `selectedRow` in response, which is
            // enough to show the new values without a whole-table change.
            databaseTable.valueChanged(new ListSelectionEvent(owner, selectedRow, selectedRow, false));
        }
    }

    /**
     * A null `database` means Add, with empty fields, unchecked boxes and an "Add" title;
     * otherwise the fields start from the given entry, which is never modified because a new one
     * is returned.
     */
    private static BlastDatabase showDatabaseDialog(BlastDatabase database, Window owner) {
        OptionsPanel options = new OptionsPanel();
        JTextField databaseNameField = new JTextField(database == null ? "" : database.databaseName, 25);
        // Fixes the preferred width at 200 pixels and keeps the field's own preferred height.
        databaseNameField.setPreferredSize(new Dimension(200, databaseNameField.getPreferredSize().height));
        options.addComponentWithLabel("Database Name:", databaseNameField, true);

        JTextField displayName = new JTextField(database == null ? "" : database.niceName, 25);
        options.addComponentWithLabel("Display Name:", displayName, true);

        JTextField descriptionField = new JTextField(database == null ? "" : database.description, 25);
        options.addComponentWithLabel("Description:", descriptionField, true);

        JCheckBox proteinCheck = new JCheckBox("", database == null ? false : database.isProtein);
        options.addComponentWithLabel("Protein:", proteinCheck,  false);

        JCheckBox nucleotideCheck = new JCheckBox("", database == null ? false : database.isNucleotide);
        options.addComponentWithLabel("Nucleotide:", nucleotideCheck, false);

        // Cancel gives null; OK can also give null if `createDatabase` rejects the entered
        // details.
        if(Dialogs.showOkCancelDialog(
                options,
                (database == null ? "Add" : "Edit" ) + " BLAST Database",
                owner,
                Dialogs.DialogIcon.NO_ICON
        )) {
            // The display name comes before the database name in this argument list.
            return createDatabase(
                    displayName.getText(),
                    databaseNameField.getText(),
                    descriptionField.getText(),
                    proteinCheck.isSelected(),
                    nucleotideCheck.isSelected()
            );
        }
        else {
            return null;
        }
    }

    /**
     * Shows the validation message and returns null when `checkDatabaseDetails` reports an error;
     * otherwise builds the entry, whose constructor takes the description last.
     */
    private static BlastDatabase createDatabase(String displayName, String databaseName, String description, boolean isProtein, boolean isNucleotide) {
        String error = BlastDatabase.checkDatabaseDetails(displayName, databaseName, description, isProtein, isNucleotide);
        if (error != null) {
            Dialogs.showMessageDialog(
                    error,
                    "Invalid Options",
                    null,
                    Dialogs.DialogIcon.INFORMATION);
            return null;
        }
        return new BlastDatabase(displayName, databaseName, isProtein, isNucleotide, description);
    }
}

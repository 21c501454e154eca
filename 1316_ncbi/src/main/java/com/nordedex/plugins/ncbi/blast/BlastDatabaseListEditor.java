/*
 * Shows a modal dialog for editing a list of BLAST database entries and returns the edited list.
 * The entries sit in a table above a toolbar with add, remove and edit actions, plus a button that
 * restores the NCBI defaults. All of these work on one private copy of the caller's list. The copy
 * is returned only when the user presses OK. Adding and editing both open a second dialog built
 * from labelled text fields and checkboxes, and that dialog validates its input before returning
 * an entry.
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

public class BlastDatabaseListEditor {
    /**
     * Returns the edited copy when the dialog closes with OK, or null on any other result. The
     * caller's list is never changed, because edits replace list elements in the copy rather than
     * changing the entries themselves.
     */
    public static List<BlastDatabase> editDatabases(List<BlastDatabase> databases, final Window parent) {
        // Every action and listener below captures this one list, so the table model and the
        // toolbar always see the same rows.
        final List<BlastDatabase> rows = new ArrayList<>(databases);

        JPanel panel = new JPanel(new BorderLayout());
        // This read-only model reads each cell straight from rows. It ignores listener
        // registration, so after each change the code calls tableChanged on the table itself to
        // make it reload.
        final TableModel tableModel = new TableModel() {
            public int getRowCount() {
                return rows.size();
            }

            public int getColumnCount() {
                // The five columns follow the case order in getColumnName, getColumnClass and
                // getValueAt. Adding a column means updating all four methods together.
                return 5;
            }

            public String getColumnName(int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        return "Database Name";
                    case 1:
                        return "Display Name";
                    case 2:
                        return "Description";
                    case 3:
                        return "Protein";
                    case 4:
                        return "Nucleotide";
                    default:
                        return "";
                }
            }

            // Reporting Boolean for the protein and nucleotide columns makes JTable draw them as
            // checkboxes, and no cell can be edited in place.
            public Class<?> getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case 3:
                        return Boolean.class;
                    case 4:
                        return Boolean.class;
                    default:
                        return String.class;
                }
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                BlastDatabase row = rows.get(rowIndex);
                switch (columnIndex) {
                    case 0:
                        return row.name;
                    case 1:
                        return row.displayName;
                    case 2:
                        return row.description;
                    case 3:
                        return row.protein;
                    case 4:
                        return row.nucleotide;
                    default:
                        return "";
                }
            }

            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

            }

            public void addTableModelListener(TableModelListener l) {
            }

            public void removeTableModelListener(TableModelListener l) {
            }
        };

        final JTable table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint gives -1 when a double click lands below the last row, and editRow
                // ignores negative rows.
                if (e.getClickCount() == 2) {
                    int row = table.rowAtPoint(e.getPoint());
                    editRow(table, row, rows, parent);
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);
        // A click in the empty viewport below the rows clears the selection, and the selection
        // listener then disables Remove and Edit.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.getSelectionModel().clearSelection();
            }
        });

        // create toolbar
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(BlastDatabaseListEditor.class), true, true);
        toolbar.setLargeIconLabelHorizontal(true);
        GeneiousAction addAction = new GeneiousAction(new GeneiousActionOptions("Add", "Add a new database", IconUtilities.getIcons("database24_add.png"))) {
            public void actionPerformed(ActionEvent e) {
                BlastDatabase dialog = showDatabaseDialog(null, parent);
                // A null result means the user cancelled or the entry failed validation, so
                // nothing is added in either case.
                if(dialog != null) {
                    // The new name is checked against the current rows before it is added. A
                    // non-null message is shown to the user, and the row is not added.
                    String error = NcbiBlastServices.checkDatabaseName(dialog.name, rows);
                    if(error != null) {
                        Dialogs.showMessageDialog(error, "Cannot Add Database", null, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                   rows.add(dialog);
                    table.tableChanged(new TableModelEvent(tableModel));
                }
            }
        };

        final GeneiousAction removeAction = new GeneiousAction(new GeneiousActionOptions("Remove", "Remove the selected database", IconUtilities.getIcons("database24_remove.png"))) {
            public void actionPerformed(ActionEvent e) {
                int selectedRow = table.getSelectedRow();
                // getSelectedRow is -1 when nothing is selected.
                if(selectedRow >= 0) {
                    rows.remove(selectedRow);
                    table.tableChanged(new TableModelEvent(tableModel));
                }
            }
        };

        final GeneiousAction editAction = new GeneiousAction(new GeneiousActionOptions("Edit", "Edit the selected database", IconUtilities.getIcons("database24_edit.png"))) {
            public void actionPerformed(ActionEvent e) {
                int selectedRow = table.getSelectedRow();
                editRow(table, selectedRow, rows, parent);
            }
        };
        // Remove and Edit are enabled only while a row is selected.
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
        // Both actions start disabled because the new table has no selection yet.
        removeAction.setEnabled(false);
        editAction.setEnabled(false);

        panel.add(toolbar, BorderLayout.NORTH);

        JButton button = new JButton("Restore default NCBI Databases");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Replaces every current row, including any added or edited in this session, with
                // the default NCBI list.
                rows.clear();
                rows.addAll(NcbiBlastServices.getDefaultDatabases());
                table.tableChanged(new TableModelEvent(tableModel));
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(button);
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Edit BLAST Databases");
        if(Dialogs.OK.equals(Dialogs.showDialog(options, panel, buttonPanel))) {
            return rows;
        } else {
            return null;
        }
    }

    /**
     * Opens the entry dialog for the given row and swaps in the new entry if one is returned. A
     * negative row, or a cancelled or invalid dialog, leaves rows unchanged.
     */
    private static void editRow(JTable table, int selectedRow, List<BlastDatabase> rows, Window parent) {
        if(selectedRow >= 0) {
            BlastDatabase dialog = showDatabaseDialog(rows.get(selectedRow), parent);
            if(dialog != null) {
                rows.set(selectedRow, dialog);
                // The entry is replaced in the list, so the table is notified through its
                // selection callback to repaint that one row.
                table.valueChanged(new ListSelectionEvent(parent, selectedRow, selectedRow, false));
            }
        }
    }


    /**
     * Builds the add or edit form. The fields are pre-filled from initialValue, or left empty and
     * unchecked when it is null, and the title changes to match. Returns null on cancel or when
     * validation fails.
     */
    private static BlastDatabase showDatabaseDialog(BlastDatabase initialValue, Window parent) {
        OptionsPanel panel = new OptionsPanel();

        final JTextField textField = new JTextField(initialValue == null ? "" : initialValue.name, 25);

        // Keeps the preferred height but fixes the width at 200 pixels, which overrides the
        // 25-column width.
        textField.setPreferredSize(new Dimension(200, textField.getPreferredSize().height));
        panel.addComponentWithLabel("Database Name:", textField, true);

        final JTextField displayField = new JTextField(initialValue == null ? "" : initialValue.displayName, 25);
        panel.addComponentWithLabel("Display Name:", displayField, true);


        final JTextField descField = new JTextField(initialValue == null ? "" : initialValue.description, 25);
        panel.addComponentWithLabel("Description:", descField, true);

        final JCheckBox checkBox1 = new JCheckBox("", initialValue == null ? false :  initialValue.protein);
        panel.addComponentWithLabel("Protein:", checkBox1, false);

        final JCheckBox checkBox2 = new JCheckBox("", initialValue == null ? false :  initialValue.nucleotide);
        panel.addComponentWithLabel("Nucleotide:", checkBox2, false);

        String title = (initialValue == null ? "Add" : "Edit") + " BLAST Database";
        if(Dialogs.showOkCancelDialog(panel, title, parent, Dialogs.DialogIcon.NO_ICON)) {
            // createDatabase takes the display name first and the database name second, which is
            // the reverse of the order the fields appear on the form.
            return createDatabase(displayField.getText(), textField.getText(), descField.getText(), checkBox1.isSelected(), checkBox2.isSelected());
        } else {
            return null;
        }
    }

    /**
     * Runs BlastDatabase.validate first. Any error message is shown and null is returned, so a bad
     * entry never reaches the list.
     */
    private static BlastDatabase createDatabase(String displayName, String name, String description, boolean protein, boolean nucleotide) {
        String error = BlastDatabase.validate(displayName, name, description, protein, nucleotide);
        if (error != null) {
            Dialogs.showMessageDialog(error, "Invalid Options", null, Dialogs.DialogIcon.INFORMATION);
            return null;
        }
        return new BlastDatabase(displayName, name, protein, nucleotide, description);
    }
}

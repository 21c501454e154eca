/*
 * Provides a base for document viewers that show rows in a sortable Swing table backed by Glazed
 * Lists, with an action that exports the table to CSV. createViewer builds a viewer whose
 * initializer calls createTable. createTable asks the subclass for a table format and for rows
 * through loadRows, stores the rows, and fills a sorted event list that is shown through an event
 * table model; clicking a column header re-sorts it. The table is kept in a field of the factory
 * that the viewer component, the export action and subclass actions all read, so each createViewer
 * call replaces it. When there are no rows, no table or component is produced.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.FileUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class TableViewerFactory<RowType extends Comparable<RowType>> extends DocumentViewerFactory {

    /**
     * Holds the rows from the most recent loadRows call, in the order loadRows returned them;
     * getRows reads this field.
     */
    private Collection<RowType> rows;
    /**
     * Package-private, so subclasses in this package such as the enzyme viewer can reassign it. It
     * holds the table built by the latest viewer.
     */
    JTable table = null;

    protected TableViewerFactory() {
    }

    protected abstract Collection<RowType> loadRows(AnnotatedPluginDocument[] annotatedDocuments, TableFormat<RowType> format);

    protected abstract TableFormat<RowType> getTableFormat();

    private static String escapeCsv(String toEscape) {
        // For example, He said "hi" becomes "He said ""hi""" and a,b becomes "a,b", while plain
        // text stays unchanged.
        String escaped = toEscape.replaceAll("\"", "\"\"");//replace quotes with double quotes
        if(escaped.contains("\"") || escaped.contains(",") || escaped.contains("\n")) {//if the cell contains quotes, commas, or new lines then it must be wrapped in quotes
            escaped = '"' + escaped + '"';
        }
        return escaped;
    }

    /**
     * Writes the values separated by commas, with no trailing comma, and ends the row with the
     * platform line separator.
     */
    private static void writeCsvRow(BufferedWriter writer, List<String> values) throws IOException {
        boolean first = true;
        for (String value : values) {
            if(first) {
                first = false;
            }
            else {
                writer.write(",");
            }
            writer.write(escapeCsv(value));
        }
        writer.newLine();
    }

    /**
     * Writes a header row of column names, then every model row's values converted with toString.
     * Model rows come from the sorted list, so the file follows the current sort order. An
     * IOException is only printed, which can leave a partial file, and the writer is closed in
     * every case.
     */
    private static void writeTableToCsv(File destinationFile, JTable table) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(destinationFile));
            int columnCount = table.getColumnCount();
            // One list is reused for every row and cleared before each row is filled.
            List<String> cells = new LinkedList<String>();
            for(int column = 0; column < columnCount; column++) {
                cells.add(table.getColumnName(column));
            }
            writeCsvRow(writer, cells);

            int rowCount = table.getRowCount();
            for(int row = 0; row < rowCount; row++) {
                cells.clear();
                for(int column = 0; column < columnCount; column++) {
                    cells.add(table.getModel().getValueAt(row, column).toString());
                }
                writeCsvRow(writer, cells);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            GeneralUtilities.attemptClose(writer);
        }
    }

    /**
     * Hook for subclasses to add actions after the export action; the default adds none.
     */
    protected List<GeneiousAction> createActions(AnnotatedPluginDocument[] documents, JTable table, EventTableModel<RowType> model) {
        return Collections.emptyList();
    }

    @Override
    public final DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {
        return new DocumentViewer() {
            @Override
            public ActionProvider getActionProvider() {
                return new ActionProvider() {
                    public List<GeneiousAction> getOtherActions() {
                        GeneiousAction exportAction = new GeneiousAction("Export table...", null, StandardIcons.save.getIcons()) {
                            public void actionPerformed(ActionEvent e) {
                                String extension = ".csv";
                                // Offers a single CSV filter and asks for one save location; a
                                // null result means the user cancelled, and then nothing is
                                // written.
                                FileUtils.UserSelectedFiles selectedFiles = FileUtils.promptForSaveFile(Collections.singletonList(FileUtils.getSimpleSaveFileFilter(false,
                                        FileUtils.verboseFileTypeDescription("Comma Separated Values", new String[]{extension}),
                                        extension, new String[]{extension})), false, extension, "Save", "Select Export Destintion");
                                if(selectedFiles != null) {
                                    File[] files = selectedFiles.getFiles();
                                    assert files.length == 1;
                                    writeTableToCsv(files[0], table);
                                }
                            }
                        };
                        List<GeneiousAction> actions = new LinkedList<GeneiousAction>();
                        actions.add(exportAction);
                        //noinspection unchecked
                        EventTableModel<RowType> model = (EventTableModel<RowType>)table.getModel();
                        actions.addAll(createActions(documents, table, model));
                        return actions;
                    }
                };
            }

            JScrollPane scrollPane = null;

            {
                // This instance initializer runs when the viewer is constructed, so the table is
                // built once per viewer but stored in the factory's field.
                table = createTable(documents);
            }

            public JComponent getComponent() {
                if(table == null) {//no rows to show
                    return null;
                }
                // The scroll pane is created on the first call and reused after that, so the same
                // component is returned each time.
                if(scrollPane == null) {
                    scrollPane = new JScrollPane(table);
                }
                return scrollPane;
            }
        };
    }

    protected List<RowType> getRows() {
        // Returns a read-only copy, so callers can neither change the stored rows nor see later
        // reloads.
        return Collections.unmodifiableList(new ArrayList<RowType>(rows));
    }

    protected JTable createTable(AnnotatedPluginDocument[] documents) {
        JTable table = new JTable();
        TableFormat<RowType> format = getTableFormat();
        EventList<RowType> elements = new BasicEventList<RowType>();
        SortedList<RowType> sortedElements = new SortedList<RowType>(elements);
        EventTableModel<RowType> tableModel = new EventTableModel<RowType>(sortedElements, format);

        // Rows are loaded after the model is built. With no rows the method returns null before
        // configuring the table, and the empty table is discarded.
        rows = loadRows(documents, format);
        if(rows.isEmpty()) {
            return null;
        }

        table.setModel(tableModel);
        // Selection is tracked against the sorted list, the same list the model reads from.
        table.setSelectionModel(new EventSelectionModel<RowType>(sortedElements));


        // Lets header clicks re-sort the sorted list; false turns off sorting by several columns
        // at once.
        new TableComparatorChooser(table, sortedElements, false);

        // Glazed Lists requires the write lock to be held while a list changes. The rows pass
        // through the sorted list, which orders them by the row type's natural ordering, into the
        // model.
        elements.getReadWriteLock().writeLock().lock();
        try {
            elements.addAll(rows);
        } finally {
            elements.getReadWriteLock().writeLock().unlock();
        }
        return table;
    }
}

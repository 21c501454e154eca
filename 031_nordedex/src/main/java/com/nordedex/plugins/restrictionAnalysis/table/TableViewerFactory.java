/*
 * Base for document viewers that show rows in a sortable Swing table backed by Glazed Lists.
 * Subclasses supply the table format and the row objects. createViewer wires a BasicEventList
 * through a SortedList into an EventTableModel, and getComponent fills the list and attaches
 * sorting and selection only when there are rows. Each viewer offers an export action that writes
 * the table as CSV, followed by any extra actions a subclass returns from getExtraActions.
 */
package com.nordedex.plugins.restrictionAnalysis.table;

import ca.odell.glazedlists.BasicEventList;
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
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class TableViewerFactory extends DocumentViewerFactory {

    /**
     * Called on every getComponent call, with the format from createTableFormat. An empty result
     * makes the viewer return no component.
     */
    public abstract Collection getRowElements(AnnotatedPluginDocument[] annotatedDocuments, TableFormat tableFormat);

    public abstract TableFormat createTableFormat();

    public String getHelp() {
        return null;
    }

    /**
     * Quotes are doubled first, then the field is wrapped if it holds a quote, comma or newline.
     * Example: a"b becomes "a""b", a,b becomes "a,b", and ab stays unquoted.
     */
    private static String escapeCsvField(String field) {
        String escaped = field.replaceAll("\"", "\"\"");
        if(escaped.contains("\"") || escaped.contains(",") || escaped.contains("\n")) {
            escaped = '"' + escaped + '"';
        }
        return escaped;
    }
    /**
     * Every value must be a String. Each one is escaped, values are joined by commas, and newLine
     * ends the row with the platform line separator.
     */
    private static void writeCsvRow(BufferedWriter writer, List values) throws IOException {
        boolean first = true;
        for(Object obj : values) {
            String value = (String)obj;
            if(first) {
                first = false;
            } else {
                writer.write(",");
            }
            value = escapeCsvField(value);
            writer.write(value);
        }
        writer.newLine();
    }
    private static void writeTableToFile(File file, JTable table) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));

            // Write the column headers
            int columns = table.getColumnCount();
            // One list is reused for the header row and every data row, and it is cleared before
            // each row.
            List line = new LinkedList();
            for(int i=0; i < columns; i++) {
                line.add(table.getColumnName(i));
            }
            writeCsvRow(writer, line);

            int rows = table.getRowCount();
            for(int i=0; i < rows; i++) {
                line.clear();
                for(int j=0; j < columns; j++) {
                    // Cells are read from the model by row index and turned to text with toString,
                    // not with the table's cell renderers.
                    line.add(table.getModel().getValueAt(i, j).toString());
                }
                writeCsvRow(writer, line);
            }
        }
        catch(IOException ex) {
            // An IO error stops the export partway. It is only printed, and the caller gets no
            // signal.
            ex.printStackTrace();
        }
        finally {
            // writer stays null if opening the file failed, so there is nothing to close. Closing
            // also flushes any buffered rows.
            if (writer != null) {
                try {
                    writer.close();
                } catch( IOException e) {
                    // ignore
                }
            }
        }
    }


    /**
     * Adds nothing by default. Subclasses override this to add actions after the export action.
     */
    public java.util.List getExtraActions(AnnotatedPluginDocument[] docs, JTable table, EventTableModel tableModel) {
        return Collections.emptyList();
    }

    /**
     * Final, so subclasses vary only through the format, row and action hooks. The table, lists
     * and model below are shared by the viewer's action provider and its component.
     */
    public final DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        final JTable table = new JTable();
        final TableFormat tableFormat = createTableFormat();
        final BasicEventList eventList = new BasicEventList();
        // Wrapping the event list in a SortedList lets the comparator chooser sort inside the
        // model.
        final SortedList sortedList = new SortedList(eventList);
        final EventTableModel tableModel = new EventTableModel(sortedList, tableFormat);

        
        return new DocumentViewer() {

            public ActionProvider getActionProvider() {
                return new ActionProvider() {
                    public java.util.List getOtherActions() {
                        GeneiousAction exportAction = new GeneiousAction("Export table...", GuiUtils.getIcons("save")) {
                            public void actionPerformed(ActionEvent e) {
                                String defaultExtension = ".csv";
                                FileUtils.UserSelectedFiles selectedFiles = FileUtils.getUserSelectedFiles(Collections.singletonList(FileUtils.createFileTypeOption(false,
                                        FileUtils.createExtensionFilter("Comma Separated Values", new String[] { defaultExtension }), defaultExtension, new String[] { defaultExtension })),
                                        false, defaultExtension, "Save", "Select Export Destintion");
                                // A null result means no destination was chosen, so nothing is
                                // written.
                                if (selectedFiles != null) {
                                    File[] files = selectedFiles.getFiles();
                                    assert files.length == 1;
                                    // Only the first chosen file is written.
                                    exportTable(files[0], table);
                                }
                            }
                        };
                        java.util.List actions = new LinkedList();
                        actions.add(exportAction);
                        // The export action always comes first, followed by the subclass actions.
                        // The list is built anew on every call.
                        actions.addAll(getExtraActions(annotatedDocuments, table, tableModel));
                        return actions;
                    }
                };
            }

            public JComponent getComponent() {

                // Rows are fetched on every call. Nothing is attached to the table until the rows
                // are known to be non-empty.
                Collection rowElements = getRowElements(annotatedDocuments, tableFormat);
                if (rowElements.isEmpty()) {
                    return null;
                }
                table.setModel(tableModel);
                table.setSelectionModel(new EventSelectionModel(sortedList));
                // Makes the column headers act as sort controls that reorder sortedList.
                new TableComparatorChooser(table, sortedList, false);
                // Glazed Lists expects changes under the list's write lock. The finally block
                // releases the lock even if adding the rows fails.
                eventList.getReadWriteLock().writeLock().lock();
                try {
                    eventList.addAll(rowElements);
                } finally {
                    eventList.getReadWriteLock().writeLock().unlock();
                }
                return new JScrollPane(table);
            }
        };
    }

    /**
     * Lets any JTable be exported as CSV in the same format the viewer's export action uses.
     */
    public static void exportTable(File file, JTable table) {
        writeTableToFile(file, table);
    }
}

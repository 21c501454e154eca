package com.nordedex.geneious.plugins;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.common.CSVTableExporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A base class for easily creating table views. You can extend this class and implement getRowsFromDocuments to extract the rows from the documents.
 * Additionally you implement getTableFormat to return the format to display the table with.
 */
public abstract class TableViewerFactory<RowType extends Comparable<RowType>> extends DocumentViewerFactory {
    /**
     * Set as a side effect of createTable; getRows fails with a NullPointerException before a
     * table has been created.
     */
    private Collection<RowType> rows = null;

    protected TableViewerFactory() {
    }

    /**
     * Should return the rows for documents.
     *
     * @param annotatedDocuments the documents to return rows for.
     * @param format             the format being used to present the rows. This can be handy if you want to calculate each row in a single pass
     *                           and still make use of the column comparators.
     * @return a collection of rows for documents.
     */
    protected abstract Collection<RowType> getRowsFromDocuments(AnnotatedPluginDocument[] annotatedDocuments, TableFormat<RowType> format);

    /**
     * Should return the format to be used to present the table.
     *
     * @return a format for rows in the table.
     */
    protected abstract TableFormat<RowType> getTableFormat();

    protected List<GeneiousAction> getAdditionalActions(AnnotatedPluginDocument[] annotatedDocuments, JTable table, EventTableModel<RowType> model){
        return Collections.<GeneiousAction>emptyList();
    }

    /**
     * Returns the viewer used to view the specified documents.
     *
     * @param annotatedDocuments the documents to view.
     * @return the viewer the view the documents.
     */
    @Override
    public final DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        // The same array is aliased, not copied, so later changes by the caller are seen by the
        // actions.
        final AnnotatedPluginDocument[] documentsCopy = annotatedDocuments;
        return new DocumentViewer() {
            JScrollPane scrollPane = null;

            {
                // Runs when the viewer is constructed and stores the table on the factory, so the
                // newest viewer replaces the table shared by all viewers from this factory.
                TableViewerFactory.this.table = TableViewerFactory.this.createTable(documentsCopy);
            }

            @Override
            public ActionProvider getActionProvider() {
                return new ActionProvider() {
                    @Override
                    public List<GeneiousAction> getOtherActions() {
                        GeneiousAction exportAction = CSVTableExporter.createExportAction(table);
                        List<GeneiousAction> actions = new LinkedList<GeneiousAction>();
                        actions.add(exportAction);
                        TableModel model = table.getModel();
                        // The cast holds because createTable always installs an EventTableModel,
                        // but table is null when there were no rows, and this then throws.
                        actions.addAll(getAdditionalActions(documentsCopy, table, (EventTableModel<RowType>) model));
                        return actions;
                    }
                };
            }

            @Override
            public JComponent getComponent() {
                // A null table means the documents gave no rows, so the viewer shows no component.
                if (table == null) {
                    return null;
                }
                if (scrollPane == null) {
                    scrollPane = new JScrollPane(table);
                }
                return scrollPane;
            }
        };
    }

    protected List<RowType> getRows(){
        // Returns a snapshot; later changes to the rows collection are not reflected.
        List<RowType> list = new ArrayList<RowType>(rows);
        return Collections.unmodifiableList(list);
    }

    protected JTable createTable(AnnotatedPluginDocument[] annotatedDocuments) {
        TableFormat<RowType> tableFormat = getTableFormat();
        rows = getRowsFromDocuments(annotatedDocuments, tableFormat);
        return createTable(tableFormat, rows);
    }

    public static <RowType> JTable createTable(TableFormat<RowType> tableFormat, Collection<RowType> rows) {
        JTable table = new JTable();
        EventList<RowType> eventList = new BasicEventList<RowType>();
        SortedList<RowType> sortedList = new SortedList<RowType>(eventList);
        EventTableModel<RowType> tableModel = new EventTableModel<RowType>(sortedList, tableFormat);

        // Returns null instead of an empty table, and callers must handle that; the model objects
        // built above are discarded.
        if (rows.isEmpty()) {
            return null;
        }

        table.setModel(tableModel);
        table.setSelectionModel(new EventSelectionModel<RowType>(sortedList));
        // The chooser installs itself on the table header to enable click-to-sort; the reference
        // is not needed.
        new TableComparatorChooser<RowType>(table, sortedList, false);

        // Glazed Lists requires the write lock while the list is changed so listeners and the
        // sorted view see a consistent update.
        eventList.getReadWriteLock().writeLock().lock();
        try {
            eventList.addAll(rows);
        } finally {
            eventList.getReadWriteLock().writeLock().unlock();
        }

        return table;
    }

    protected JTable table = null;
}

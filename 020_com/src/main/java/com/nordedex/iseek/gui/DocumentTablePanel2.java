/*
 * Shows documents as rows of a sortable Swing table and returns the user's row choice as a
 * FolderOrDocuments. The model puts the extra documents before the main ones, with a name column
 * followed by one column per visible field. The constructor computes the visible fields before
 * building the table because the column widths read them. Every row lookup goes through the
 * TableSorter, so row indices are view positions. Selection changes toggle the button returned by
 * findButton, and a double click with a selection clicks it.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.gui.xjam.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Allows user to select documents in a table.
 *
 */
public class DocumentTablePanel2 extends DocumentChooserBase {

    /**
     * Either the caller's field list as given or a merged list built by refreshTable; column j > 0
     * shows visibleFields.get(j - 1), so this must be set before the model is queried.
     */
    private List<DocumentField> visibleFields;
    private JTable table;
    private JScrollPane scrollPane;
    private TableSorter sorter;

    /**
     * refreshTable runs while table is still null, so it only computes fields and skips listener
     * notification; buildTable then creates the sorter and widths from those fields.
     */
    public DocumentTablePanel2(List<AnnotatedPluginDocument> documents, final List<AnnotatedPluginDocument> extraDocuments, boolean multipleSelection, DocumentType documentType, List<DocumentField> fields) {
        super(documents, extraDocuments, multipleSelection, documentType, fields);

        refreshTable();
        buildTable();
    }

    @Override
    public void setRowHeight(int rowHeight) {
        // A height given while no table exists is dropped, not remembered.
        if(table != null) {
            table.setRowHeight(rowHeight);
        }
    }

    @Override
    public void refreshTable() {
        // Without explicit fields, the columns are the default-visible fields of the main
        // documents, then of extra documents not already among them, deduplicated by field code
        // with the first one seen kept.
        if (fields != null) {
            visibleFields = fields;
        } else {
            visibleFields = new ArrayList<DocumentField>();

            for (AnnotatedPluginDocument document : documents) {
                addVisibleFields(document);
            }

            for(AnnotatedPluginDocument document : extraDocuments) {
                if (!documents.contains(document)) {
                    addVisibleFields(document);
                }
            }
        }
        // table.getModel() is the sorter, so this notifies the table's own listeners with an
        // all-rows-changed event after the sorter is told its sorting is stale.
        if(table != null) {
            sorter.sortingStatusChanged();
            final AbstractTableModel model = (AbstractTableModel) table.getModel();
            ThreadUtilities.invokeNowOrWait(new Runnable() { public void run() {
                for (TableModelListener tl : model.getTableModelListeners()) {
                    tl.tableChanged(new TableModelEvent(model));
                }
            }});
        }
    }

    /**
     * Two fields with equal getCode() count as one column even if their names differ; only fields
     * marked default visible are added.
     */
    private void addVisibleFields(AnnotatedPluginDocument document) {
        for(DocumentField field : document.getDisplayableFields()) {
            if(!field.isDefaultVisible()) {
                continue;
            }
            boolean found = false;
            for (DocumentField documentField : visibleFields) {
                if (documentField.getCode().equals(field.getCode())) {
                    found = true;
                }
            }
            if (!found) {
                visibleFields.add(field);
            }
        }
    }

    @Override
    public void selectDocuments(DocumentSelectionOption.FolderOrDocuments fod) {
        // Clearing first makes the selection exactly the given documents. Rows are matched by
        // identity against view positions, and documents not shown are skipped. In
        // single-selection mode each added interval replaces the previous one, so only the last
        // matched document stays selected.
        table.clearSelection();
        if (fod.getDocuments() != null) {
            for (AnnotatedPluginDocument apd : fod.getDocuments()) {
                int row = -1;
                for (int i = 0; i < tableModel.getRowCount(); i++) {
                    if (apd == getDocumentAt(i)) {
                        row = i;
                    }
                }
                if (row >= 0) {
                    table.addRowSelectionInterval(row, row);
                }
            }
        }
    }

    @Override
    public DocumentSelectionOption.FolderOrDocuments getSelectedDocuments() {
        if (table == null) {
            throw new IllegalStateException("You cannot get the selected documents before calling getComponent()");
        }
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        // getSelectedRows gives view indices, and getDocumentAt reads column 0 through the sorter,
        // so the list follows the displayed order.
        for (int row : table.getSelectedRows()) {
            documents.add(getDocumentAt(row));
        }
        return new DocumentSelectionOption.FolderOrDocuments(documents);
    }

    /**
     * Column 0 of every row holds the document object itself, not its name.
     */
    private AnnotatedPluginDocument getDocumentAt(int row) {
        return (AnnotatedPluginDocument)sorter.getValueAt(row,0);
    }

    @Override
    public JComponent getComponent2() {
        // The constructor already builds the table, so this normally returns the existing scroll
        // pane; buildTable runs here only if none exists.
        if (scrollPane != null) {
            return scrollPane;
        }
        buildTable();
        return scrollPane;
    }

    /**
     * Row i maps to extraDocuments when i is less than its size, else to documents. For example,
     * with 2 extras and 3 documents, row 3 is documents.get(1) and there are 5 rows.
     */
    private TableModel tableModel = new AbstractTableModel() {
        public int getRowCount() {
            return extraDocuments.size() + documents.size();
        }

        public int getColumnCount() {
            return visibleFields.size() + 1;
        }

        public String getColumnName(int column) {
            if (column == 0) {
                return "Name";
            }
            return visibleFields.get(column - 1).getName();
        }

        // Reporting AnnotatedPluginDocument for column 0 is what makes the class-keyed comparator
        // and renderer in buildTable apply to the name column.
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return AnnotatedPluginDocument.class;
            }
            return visibleFields.get(columnIndex - 1).getValueType();
        }

        public Object getValueAt(int i, int j) {
            AnnotatedPluginDocument apd;
            if (i < extraDocuments.size()) {
                apd = extraDocuments.get(i);
            } else {
                apd = documents.get(i - extraDocuments.size());
            }
            if (j == 0) {
                return apd;
            }
            return apd.getFieldValue(visibleFields.get(j - 1));
        }
    };

    private void buildTable() {
        table = new JTable();
        configureTable(table);
        // The sorter wraps the unsorted model and listens to header clicks. Sorting starts on
        // column 0, and documents are compared with documentComparator instead of their default
        // ordering.
        sorter = new TableSorter(tableModel, table.getTableHeader());
        sorter.setSortingStatus(0, 1);
        sorter.setColumnComparator(AnnotatedPluginDocument.class, documentComparator);
        table.setModel(sorter);
        if (multipleSelection) {
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        table.setDefaultRenderer(AnnotatedPluginDocument.class, new AnnotatedPluginDocumentRenderer(documentType));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The name column is 200 wide; other columns use the width stored under their field code
        // in columnWidths, or 100. AUTO_RESIZE_OFF keeps these widths, so wide tables scroll
        // horizontally.
        for (int i=0; i < table.getColumnCount(); i++) {
            Integer width = null;
            if (i != 0) {
                width = columnWidths.get(visibleFields.get(i - 1).getCode());
            }
            table.getColumnModel().getColumn(i).setPreferredWidth(i == 0 ? 200 :(width == null ? 100 : width));
        }
        scrollPane = new JScrollPane(table);
        //deselect selected rows by clicking in an empty area in the viewport
        scrollPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                table.clearSelection();
            }
        });

        // This makes double-clicking on the table hit the search button.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                if(event.getClickCount() == 2 && table.getSelectedRowCount() > 0) {
                    DocumentChooserBase.findButton(table).doClick();            
                }
            }
        });
        // The button is enabled only while at least one row is selected; it is looked up again on
        // every change.
        ListSelectionListener tableListener = new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
              DocumentChooserBase.findButton(table).setEnabled(table.getSelectedRowCount() > 0);
          }
        };
        table.getSelectionModel().addListSelectionListener(tableListener);                
    }

    /**
     * Draws the name column: striped backgrounds by view row, the document type's 16-pixel icon or
     * the standard document icon if the type has none, and the document name as text.
     */
    private static class AnnotatedPluginDocumentRenderer extends DefaultTableCellRenderer {


        private DocumentType documentType;

        public static final Color BG1 = new Color(237, 243, 254);
        public static final Color BG2 = Color.WHITE;

        AnnotatedPluginDocumentRenderer(DocumentType documentType) {
            this.documentType = documentType;
        }
   
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Colours are set on every call because one renderer component is reused for all
            // cells, so any colour left from a previous cell would otherwise carry over.
            if (isSelected) {
                component.setBackground(table.getSelectionBackground());
                component.setForeground(table.getSelectionForeground());
            } else {
                // Even view rows get the light blue BG1 and odd rows white, so stripes follow the
                // sorted order, not the documents.
                if (row % 2 == 0) {
                    component.setBackground(BG1);
                } else {
                    component.setBackground(BG2);
                }
                component.setForeground(table.getForeground());
            }

            // A null cell keeps whatever the superclass set, with no icon added.
            if (component instanceof JLabel && value != null) {
                JLabel label = (JLabel) component;
                Icons icons = documentType.documentIcon;
                label.setIcon(icons == null ? StandardIcons.document.getIcons().getIcon16() : icons.getIcon16());
                AnnotatedPluginDocument source = (AnnotatedPluginDocument) value;
                label.setText(source.getName());
            }
            return component;
        }
    }

}

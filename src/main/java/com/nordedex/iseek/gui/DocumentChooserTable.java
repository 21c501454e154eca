/*
 * Shows documents in a sortable JTable whose model reads the name and each field's value straight
 * from the documents list. Selection is handled as documents, not row numbers:
 * getSelectedDocuments maps view rows to model rows, and select maps the wanted documents back to
 * view rows, so sorting does not pick the wrong rows. setDocuments uses both to carry the picked
 * documents over a change of list.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * A {@link DocumentChooserComponent} that lists documents in a table, with a column for the name
 * and one for each given field.
 */
class DocumentChooserTable extends DocumentChooserComponent {
    private final List<DocumentField> fields;
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private final DocumentsModel model = new DocumentsModel();
    private final JTable table = new JTable(model);
    private final JScrollPane component = new JScrollPane(table);

    /**
     * @param documents           the documents to list
     * @param initiallySelected   the documents to pick at first
     * @param allowMultiple       whether more than one document may be picked
     * @param fields              the fields to show as columns after the name
     */
    DocumentChooserTable(List<AnnotatedPluginDocument> documents, List<?> initiallySelected, boolean allowMultiple, List<DocumentField> fields) {
        // Copied, so later changes to the caller's list cannot change the columns without the
        // model being told.
        this.fields = new ArrayList<DocumentField>(fields);
        table.setSelectionMode(allowMultiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        // With sorting on, view and model row numbers differ, which is why every row index goes
        // through convertRowIndexToModel or convertRowIndexToView.
        table.setAutoCreateRowSorter(true);
        // Nothing is selected yet, so this only loads the list; the initial selection follows.
        setDocuments(documents);
        select(initiallySelected);
    }

    private class DocumentsModel extends AbstractTableModel {
        public int getRowCount() {
            return documents.size();
        }

        public int getColumnCount() {
            return fields.size() + 1;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Name" : fields.get(column - 1).getName();
        }

        public Object getValueAt(int row, int column) {
            AnnotatedPluginDocument document = documents.get(row);
            // Column 0 is the name, and column n reads field n minus 1 by its code; for example,
            // with fields A and B, column 2 shows B.
            return column == 0 ? document.getName() : document.getFieldValue(fields.get(column - 1).getCode());
        }
    }

    @Override
    JComponent getComponent() {
        return component;
    }

    @Override
    void setDocuments(List<AnnotatedPluginDocument> newDocuments) {
        // Saved first because a data-changed event clears the table's selection; afterwards only
        // the documents still in the new list are selected again.
        List<AnnotatedPluginDocument> selected = getSelectedDocuments();
        documents.clear();
        documents.addAll(newDocuments);
        model.fireTableDataChanged();
        select(selected);
    }

    private List<AnnotatedPluginDocument> getSelectedDocuments() {
        List<AnnotatedPluginDocument> selected = new ArrayList<AnnotatedPluginDocument>();
        for (int viewRow : table.getSelectedRows()) {
            selected.add(documents.get(table.convertRowIndexToModel(viewRow)));
        }
        return selected;
    }

    private void select(List<?> toSelect) {
        // A set gives quick lookups and ignores duplicates, and entries that are not in the list
        // select nothing; matching uses the documents' equals.
        Set<Object> wanted = new HashSet<Object>(toSelect);
        // Cleared first so the result is exactly the wanted rows. In single selection mode each
        // added interval replaces the previous one, so the last match in model order wins.
        table.clearSelection();
        for (int row = 0; row < documents.size(); row++) {
            if (wanted.contains(documents.get(row))) {
                int viewRow = table.convertRowIndexToView(row);
                table.addRowSelectionInterval(viewRow, viewRow);
            }
        }
    }

    @Override
    DocumentSelectionOption.FolderOrDocuments getFolderOrDocuments() {
        List<AnnotatedPluginDocument> selected = getSelectedDocuments();
        // No picked row gives the EMPTY value rather than an empty list.
        return selected.isEmpty() ? DocumentSelectionOption.FolderOrDocuments.EMPTY : new DocumentSelectionOption.FolderOrDocuments(selected);
    }

    @Override
    void setFolderOrDocuments(DocumentSelectionOption.FolderOrDocuments folderOrDocuments) {
        // A folder cannot be shown here, so it selects nothing and clears the current selection.
        select(folderOrDocuments.getFolder() != null ? new ArrayList<Object>() : folderOrDocuments.getDocuments());
    }
}

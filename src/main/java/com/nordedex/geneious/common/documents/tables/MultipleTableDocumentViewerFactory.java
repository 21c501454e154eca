/*
 * Builds a read-only, sortable table viewer for a selection of two or more documents. createViewer
 * first gathers the columns from each document's displayable fields, then fills one row per
 * document with its name followed by its value for each column. The factory ranks itself at the
 * lowest precedence.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows several documents as a table with a row per document and a column per field.
 */
public class MultipleTableDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Fields";
    }

    public String getDescription() {
        return "The fields of the documents as a table";
    }

    public String getHelp() {
        return "Lists the selected documents with the values of their fields, one document per row.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The minimum of 2 means single documents never match; any number above that does.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 2, Integer.MAX_VALUE)};
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOWEST;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // Keyed by field code, so a field shared by several documents gets one column. The linked
        // map keeps first-seen order: fields A,B on one document and B,C on the next give columns
        // A,B,C.
        Map<String, DocumentField> columns = new LinkedHashMap<String, DocumentField>();
        for (AnnotatedPluginDocument document : documents) {
            for (DocumentField field : document.getDisplayableFields()) {
                if (!columns.containsKey(field.getCode())) {
                    columns.put(field.getCode(), field);
                }
            }
        }
        List<DocumentField> fields = new ArrayList<DocumentField>(columns.values());
        // Column 0 is the document name, so the field at list index i sits in column i + 1.
        Object[] header = new Object[fields.size() + 1];
        header[0] = "Name";
        for (int i = 0; i < fields.size(); i++) {
            header[i + 1] = fields.get(i).getName();
        }
        Object[][] rows = new Object[documents.length][];
        for (int r = 0; r < documents.length; r++) {
            Object[] row = new Object[fields.size() + 1];
            row[0] = documents[r].getName();
            for (int i = 0; i < fields.size(); i++) {
                // Every document is asked for every column's field, including fields that only
                // other documents listed.
                row[i + 1] = documents[r].getFieldValue(fields.get(i));
            }
            rows[r] = row;
        }
        final JTable table = new JTable(new DefaultTableModel(rows, header) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // No cell can be edited, so the table only displays values.
                return false;
            }
        });
        // Header clicks sort the view only; model rows stay in the order of the documents array.
        table.setAutoCreateRowSorter(true);
        return new DocumentViewer() {
            // Created once per viewer, so getComponent returns the same component on each call.
            private final JScrollPane scrollPane = new JScrollPane(table);

            public JComponent getComponent() {
                return scrollPane;
            }
        };
    }
}

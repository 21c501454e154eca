/*
 * Builds a read-only, two-column table of one selected document's displayable fields and their
 * values. createViewer reads the fields once, copies them into a table model, and wraps the table
 * in a scroll pane that the returned viewer hands out. The model is not refreshed afterwards, so
 * later changes to the document's fields are not shown.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the fields of one document as a table of field names and values.
 */
public class SingleTableDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Fields";
    }

    public String getDescription() {
        return "The fields of the document as a table";
    }

    public String getHelp() {
        return "Lists each field of the selected document with its value.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The signature is built around a single PluginDocument, and createViewer reads only the
        // first entry of the array.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
    }

    @Override
    public ViewPrecedence getPrecedence() {
        // Lowest precedence places this generic field list behind any other viewer offered for the
        // same document.
        return ViewPrecedence.LOWEST;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        AnnotatedPluginDocument document = documents[0];
        List<DocumentField> fields = document.getDisplayableFields();
        // The outer array is sized to the field count; with no displayable fields, the table shows
        // only its headers.
        Object[][] rows = new Object[fields.size()][];
        for (int i = 0; i < fields.size(); i++) {
            DocumentField field = fields.get(i);
            // For example, a field named "Length" whose value is 120 becomes the row {"Length",
            // 120}; a null value is shown as an empty cell by the default renderer.
            rows[i] = new Object[]{field.getName(), document.getFieldValue(field)};
        }
        final JTable table = new JTable(new DefaultTableModel(rows, new Object[]{"Field", "Value"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Returning false for every cell keeps users from typing into the copied values.
                return false;
            }
        });
        return new DocumentViewer() {
            // JTable shows its column header only inside a scroll pane, which also lets long field
            // lists scroll.
            private final JScrollPane scrollPane = new JScrollPane(table);

            public JComponent getComponent() {
                return scrollPane;
            }
        };
    }
}

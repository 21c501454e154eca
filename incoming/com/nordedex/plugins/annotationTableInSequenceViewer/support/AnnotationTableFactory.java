package com.nordedex.plugins.annotationTableInSequenceViewer.support;

import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import javax.swing.JTable;

/**
 * Creates the tables used by the annotation table in the sequence viewer.
 */
public final class AnnotationTableFactory {
    private AnnotationTableFactory() {
    }

    /**
     * @return an empty table for the annotations of the given viewer, with the viewer's preferences
     * suffix as its name
     */
    public static JTable create(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
        JTable table = new JTable();
        table.setName("annotationTable" + propertyRetriever.getPreferencesSuffix());
        return table;
    }
}

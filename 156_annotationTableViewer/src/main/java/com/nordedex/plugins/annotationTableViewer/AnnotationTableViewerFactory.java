/*
 * Registers the annotation table viewer for a selection of one or more sequence documents, with no
 * upper limit. It builds a new AnnotationTableViewer for each selection; its other methods supply
 * the viewer's name, description, HTML help and pro-only flag.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class AnnotationTableViewerFactory extends DocumentViewerFactory {
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum of 1 and a maximum of Integer.MAX_VALUE sequence documents.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // A fresh viewer per selection. The viewer walks all annotations of the documents in its
        // constructor, so the cost grows with the number of annotations.
        return new AnnotationTableViewer(documents);
    }

    public boolean isProOnly() {
        // Marks the viewer as pro-only.
        return true;
    }

    public String getName() {
        return "Annotations";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        // The help text is HTML; <br> tags separate its paragraphs.
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa. " +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button. " +
                "They can be re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }
}

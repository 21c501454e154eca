/*
 * Registers an annotation table with the host application in two ways: as a standalone document
 * viewer produced by AnnotationTableViewerFactory, and as an extension inside the sequence viewer
 * built around AnnotationTableInSequenceViewer. The host reads the name, description, help and
 * version strings to list the plugin, then calls the two factory getters to obtain the components.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {

    public static boolean enabled = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        // The help text is an HTML fragment in which each pair of line-break tags starts a new
        // paragraph; the pieces are joined with no separator, so any space between sentences must
        // sit inside the literals.
        return "The Annotation Table displays all annotations for the selected sequences." +
                " Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view," +
                " and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation," +
                " and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table," +
                " and resized by clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract" +
                " and translate buttons.";
    }


    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new one-element array holding a fresh factory.
        return new DocumentViewerFactory[]{
                new AnnotationTableViewerFactory()
        };
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        // Together with the maximum below, this gives the range of host API versions the plugin
        // declares it supports.
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {

        // The single anonymous factory keeps no state of its own.
        return new SequenceViewerExtension.Factory[] {
                new SequenceViewerExtension.Factory() {


                    // Only the property retriever is passed on; the viewer and the documents are
                    // ignored, and each call creates a new extension.
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {

                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };

    }
}

/*
 * Makes an annotation table available to the host application in two forms: a standalone document
 * viewer built by AnnotationTableViewerFactory, and an extension embedded inside sequence viewers.
 * The host reads the name, description, help, version and API-range getters to describe and admit
 * the plugin, then asks the factory methods for instances.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one " +
                "annotation.<br><br>Selecting a row on the table selects the corresponding row on the sequence view, and " +
                "vice versa.The rows can be filtered by type by clicking on the \"Types\" button.<br><br>Columns correspond " +
                "to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button.They can " +
                "re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their " +
                "header edges.<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"" +
                ".<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    /**
     * Static, so one value is shared by every instance and any caller; it starts false.
     */
    public static boolean enabled = false;

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call returns a new one-element array holding a fresh factory.
        return new DocumentViewerFactory[] {
                new AnnotationTableViewerFactory()
        };
    }

    public String getVersion() {
        return "11.0.5";
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new anonymous factory, so extensions are never reused between calls.
        return new SequenceViewerExtension.Factory[] {
                new SequenceViewerExtension.Factory() {
                    @Override
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                        // Only the property retriever reaches the table; the sequence viewer and
                        // documents arguments go unused here.
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };
    }
}

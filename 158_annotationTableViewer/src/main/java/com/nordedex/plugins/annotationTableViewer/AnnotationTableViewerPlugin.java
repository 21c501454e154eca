/*
 * Registers the annotation table with the host in two ways: as a standalone document viewer
 * through AnnotationTableViewerFactory, and as a sequence viewer extension built from each
 * viewer's property retriever. The static alwaysShow flag is read by the factory's createViewer,
 * so setting it changes which selections get the standalone viewer. The version and API bounds
 * below are what the host reads to decide whether the plugin loads.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin{

    /**
     * This is a shared mutable static that defaults to false. When true, only the selection-shape
     * check is skipped: a lone folder view is still refused, and b.a must still return above zero.
     */
    public static boolean alwaysShow = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation." +
                "<br><br>Selecting a row on the table " +
                "selects the corresponding row on the sequence view, and vice versa.The rows can be filtered by type by clicking on the \"Types\" button." +
                "<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button.They can re-ordered by dragging them to " +
                "a new position on the table, and resized by clicking and dragging their header edges." +
                "<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A fresh factory is made on every call, and since it has no fields each instance behaves
        // the same.
        return new DocumentViewerFactory[] {
                new AnnotationTableViewerFactory()
        };
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[]{
                new SequenceViewerExtension.Factory() {
                    @Override
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                        // Each call creates a new extension object and passes it only the property
                        // retriever. The viewer and document array are not handed on.
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };
    }
}

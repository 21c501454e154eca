/*
 * Registers an annotation table with the Geneious plugin framework in two ways: as a standalone
 * document viewer, and as an extension embedded inside the sequence viewer. The framework reads
 * the name, description, help and API bounds through the overridden getters. It calls the two
 * factory getters to obtain the viewer and extension factories.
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

    @Override
    public String getName() {
        return "Annotation Table Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    @Override
    public String getHelp() {
        // The help text is HTML, so paragraphs are split with <br><br> tags rather than newlines.
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a fresh factory, so no viewer state is shared between the arrays
        // returned to the framework.
        final AnnotationTableViewerFactory viewerFactory = new AnnotationTableViewerFactory();
        return new DocumentViewerFactory[]{viewerFactory};
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() { return 4; }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {

        // Only one extension factory is returned, declared as an anonymous class with no fields of
        // its own.
        return new SequenceViewerExtension.Factory[] {
                new SequenceViewerExtension.Factory() {
                    /**
                     * @param sequenceViewer the viewer in which the extension is being created.
                     * @param documents the document(s) contained in the viewer
                     * @param propertyRetriever for retrieving relevant properties for this annotation.
                     * @return the created SequenceViewerExtension.
                     */
                    @Override
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer,
                                                                                 AnnotatedPluginDocument[] documents,
                                                                                 SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                        // Only the property retriever reaches the table; the viewer and documents
                        // arguments are ignored, so the extension reads and edits annotation
                        // properties solely through that retriever.
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };
    }
}

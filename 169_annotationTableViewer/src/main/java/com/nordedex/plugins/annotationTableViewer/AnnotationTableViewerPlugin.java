/*
 * Registers a plugin with the host application, giving it a name, description, HTML help text, its
 * version, the API range it supports and the factories it contributes. The host calls the factory
 * methods: one supplies a standalone annotation table viewer, and the other adds the annotation
 * table inside the sequence viewer.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {

    public static boolean initialized = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    /**
     * The help text is HTML, so paragraph breaks use br tags rather than newline characters.
     */
    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. " +
                "Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the" +
                " \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and" +
                " dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    /**
     * A new factory instance is built on each call, so no factory state is shared between calls.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new AnnotationTableViewerFactory() };
    }

    public String getVersion() {
        return "2025.2.1";
    }

    /**
     * The minimum is given as a full version string, while the maximum below is only the major API
     * version, 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // The anonymous factory builds a new extension for each sequence viewer.
        return new SequenceViewerExtension.Factory[] { new SequenceViewerExtension.Factory() {
            public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer,
                                                                         AnnotatedPluginDocument[] selectedDocuments,
                                                                         SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                // Only the property retriever is passed on; the viewer and selected documents are
                // not used here.
                return new AnnotationTableInSequenceViewer(propertyRetriever);
            }
        }};
    }
}

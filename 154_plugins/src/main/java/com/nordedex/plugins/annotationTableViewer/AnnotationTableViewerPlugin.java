/*
 * Registers the annotation table in two places: as a standalone document viewer built by
 * AnnotationTableViewerFactory, and as an extension added to sequence viewers, which creates an
 * AnnotationTableInSequenceViewer from the property retriever it is given. The remaining methods
 * return the plugin's fixed name, description, help text and API version bounds.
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
        // The help text is HTML; each <br><br> starts a new paragraph.
        return "The Annotation Table displays all annotations for the selected sequences. " +
                "Each row corresponds to one annotation." +
                "<br><br>Selecting a row on the table selects the corresponding row on the sequence view, " +
                "and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button." +
                "<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by " +
                "clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by " +
                "clicking and dragging their header edges." +
                "<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is built on each call.
        return new DocumentViewerFactory[] { new AnnotationTableViewerFactory() };
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as the major API number alone, while the minimum is a full version
        // string.
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Only the property retriever is passed on; the sequence viewer and documents given to the
        // factory are not passed to the created extension.
        return new SequenceViewerExtension.Factory[] {
            new SequenceViewerExtension.Factory() {
                @Override
                public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                    return new AnnotationTableInSequenceViewer(propertyRetriever);
                }
            }
        };
    }
}

/*
 * Registers the annotation table with the host application: a name, a short description, HTML
 * help, API version bounds and two factories. getDocumentViewerFactories supplies the standalone
 * table viewer, and getSequenceViewerExtensionFactories supplies a table that runs inside the
 * sequence viewer. Each factory method builds new factory objects on every call, so no state is
 * shared between calls.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * Public static and mutable, so any class can change it; nothing in this class reads it.
     */
    public static boolean enabled = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    /**
     * The text is HTML, with <br><br> marking paragraph breaks in the help panel.
     */
    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation." +
                "<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button." +
                "<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges." +
                "<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new AnnotationTableViewerFactory()
        };
    }

    public String getVersion() {
        return "2021.0.1";
    }

    /**
     * The minimum API version is given as a string, while the maximum is only a major version
     * number given as an int.
     */
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[] {
                new SequenceViewerExtension.Factory() {
                    // Ignores the sequence viewer and the documents; the embedded table is built
                    // from the property retriever alone.
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };
    }
}

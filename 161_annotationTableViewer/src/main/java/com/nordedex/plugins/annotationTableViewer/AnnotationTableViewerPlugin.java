/*
 * Plugs an annotation table into the host application, both as its own document viewer and as an
 * extension panel inside the sequence viewer. The host reads the name, description and HTML help
 * text from the overrides, and the API version bounds limit which host versions it runs on.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {

    /** Shared static switch, off by default. */
    public static boolean globalFlag = false;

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
        // The help text is HTML, so <br><br> tags rather than newline characters separate its
        // paragraphs.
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
        // A fresh factory array is built on each call, so callers get no shared instance.
        return new DocumentViewerFactory[] {new AnnotationTableViewerFactory()};
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a dotted string, while the maximum is a bare int major
        // version.
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call creates an anonymous factory that makes one new extension for each sequence
        // viewer.
        return new SequenceViewerExtension.Factory[]{new SequenceViewerExtension.Factory() {
            @Override
            public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                // The extension is built from the property retriever alone; the viewer and its
                // documents are not passed to it.
                return new AnnotationTableInSequenceViewer(propertyRetriever);
            }
        }};
    }
}

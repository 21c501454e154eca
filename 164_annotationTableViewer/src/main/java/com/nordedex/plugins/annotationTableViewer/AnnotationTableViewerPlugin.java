/*
 * Registers the annotation table with the host application. It supplies the plugin's name,
 * description, HTML help text and version bounds, a document viewer factory for the standalone
 * table, and a sequence viewer extension factory that embeds the table inside a sequence viewer.
 * The public static flag is the only state the class holds.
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
     * Static and public, so one value is shared by every instance and any code that reaches this
     * class; it starts false.
     */
    public static boolean annotationTableHidden = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        // The help is an HTML fragment, so paragraphs are separated with <br><br> rather than
        // newlines.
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
        // Builds a new one-element array with a fresh factory on each call.
        return new DocumentViewerFactory[] {
                new AnnotationTableViewerFactory()
        };
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is given as a string, while the maximum below is a plain int.
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[] {new SequenceViewerExtension.Factory() {
            @Override
            public SequenceViewerExtension createSequenceViewerExtension(
                    DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents,
                    SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                // Each extension gets only the property retriever; the sequence viewer and
                // documents passed in are not used.
                return new AnnotationTableInSequenceViewer(propertyRetriever);
            }
        }};
    }
}

/*
 * Registers a plugin that gives the host its name, description and HTML help text, plus two entry
 * points for the annotation table: a stand-alone document viewer factory and a sequence viewer
 * extension factory. The host calls the getters; each factory getter builds fresh objects on every
 * call, and the class keeps no state of its own besides one static flag.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

/**
 * A plugin that shows a table of annotations.
 *
 */
public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {

    /**
     * Static, so a single value is shared by every instance of the plugin; it starts false.
     */
    public static boolean enabled = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        // The help text is HTML: the string pieces are joined with br tags to split paragraphs,
        // not newline characters.
        return "The Annotation Table displays all annotations for the selected sequences. " +
                "Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the " +
                "\"Columns\" button.They can re-ordered by dragging them to a new position on the table, and resized by " +
                "clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";

    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call returns a new one-element array holding a new AnnotationTableViewerFactory.
        return new DocumentViewerFactory[] {
                new AnnotationTableViewerFactory()
        };
    }

    @Override
    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // The anonymous factory ignores the viewer and the sequence documents it receives. Each
        // extension it creates is built only from the property retriever, and a new extension is
        // created per call.
        return new SequenceViewerExtension.Factory[]{
            new SequenceViewerExtension.Factory() {
                public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer documentViewer, AnnotatedPluginDocument[] sequences, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                    return new AnnotationTableInSequenceViewer(propertyRetriever);
                }
            }
        };
    }
}

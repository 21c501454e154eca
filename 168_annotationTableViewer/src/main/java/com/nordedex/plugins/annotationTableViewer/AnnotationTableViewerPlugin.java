/*
 * Registers an annotation-table viewer with the host plugin framework in two forms: a standalone
 * document viewer built by AnnotationTableViewerFactory, and an extension embedded in the sequence
 * viewer. The other methods supply the name, description, HTML help text, plugin version and
 * supported API range.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

/** Plugin class for the Annotation Table Viewer plugin */

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin{

    /**
     * Static, so one value is shared by every instance; it starts false.
     */
    public static boolean isEnabled = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        // The help text is HTML, so line breaks are written as br tags rather than newline
        // characters.
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation." +
                "<br><br>Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button." +
                "<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges." +
                "<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new array with a single factory is built on each call.
        return new DocumentViewerFactory[] {
            new AnnotationTableViewerFactory()
        };
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        // The minimum is a full version string, while the maximum below is only the major number
        // 4, so any 4.x API at or above this minimum falls inside the range.
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // The anonymous factory ignores the viewer and documents it is given. Each call creates a
        // new extension that is bound only to the supplied property retriever.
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

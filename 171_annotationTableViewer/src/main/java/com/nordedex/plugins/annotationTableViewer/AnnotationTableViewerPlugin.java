/*
 * Plugin entry point that names and describes an annotation table feature and hands the host
 * application its components through two factory methods. One method supplies a document viewer
 * factory for a standalone table. The other supplies a sequence viewer extension factory that
 * builds the table inside an existing sequence viewer.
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
     * Static, so one value is shared by every instance; it starts false and this class never reads
     * or changes it.
     */
    public static boolean enabled = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    /**
     * The help text is an HTML fragment; paragraphs are separated with br tags rather than
     * newlines.
     */
    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation." +
                "<br><br>Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button." +
                "<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges." +
                "<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    /**
     * @return an array holding the annotation table viewer factory
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is built on each call, so no factory state is shared between callers.
        return new DocumentViewerFactory[] {new AnnotationTableViewerFactory()};
    }

    public String getVersion() {
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * The upper API bound is an int, while the lower bound is a string that carries more detail.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Holds exactly one anonymous factory, and a new array is built on every call.
        return new SequenceViewerExtension.Factory[] {
                new SequenceViewerExtension.Factory() {
                    @Override
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                        // Only the property retriever is passed on; the viewer and documents
                        // arguments are not used, and each call yields a new extension.
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };
    }

}

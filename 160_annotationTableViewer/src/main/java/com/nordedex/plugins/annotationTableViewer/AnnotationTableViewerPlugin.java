/*
 * Registers a plugin that describes the annotation table to the host application and supplies one
 * document viewer factory and one sequence viewer extension factory. Name, description, help text
 * and API version bounds are fixed strings and numbers that the host reads through the overridden
 * getters.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

import java.util.ArrayList;
import java.util.List;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {

    public static boolean initialised = false;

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
        // The help text uses <br> tags for paragraph breaks, so it relies on being rendered as
        // HTML.
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to " +
                "one annotation.<br><br>Selecting a row on the table selects the corresponding row on the sequence " +
                "view, and vice versa.The rows can be filtered by type by clicking on the \"Types\" button" +
                ".<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by clicking on " +
                "the \"Columns\" button.They can re-ordered by dragging them to a new position on the table, and " +
                "resized by clicking and dragging their header edges.<br><br>The displayed rows and columns can be " +
                "saved as a CSV file by " +
                "clicking \"Export table\".<br><br>The selected annotation can be extracted or translated using the " +
                "extract and translate buttons.";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Built as a list so more factories can be added before conversion; it currently holds
        // exactly one.
        List<DocumentViewerFactory> factories = new ArrayList<DocumentViewerFactory>();
        
        factories.add(new AnnotationTableViewerFactory());
        // Passing a zero-length array lets toArray allocate an array of the list's size, here
        // length 1.
        return factories.toArray(new DocumentViewerFactory[0]);
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, 4, matching the major part of the minimum version
        // string.
        return 4;
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Returns a one-element array holding an anonymous factory.
        return new SequenceViewerExtension.Factory[] {

                new SequenceViewerExtension.Factory() {
                    // Each call builds a new AnnotationTableInSequenceViewer that receives the
                    // supplied property retriever.
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }

        };
    }
}

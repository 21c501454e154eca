/*
 * Registers an annotation table with the host application in two ways: as a standalone document
 * viewer built by AnnotationTableViewerFactory, and as an extension embedded in the sequence
 * viewer. The remaining methods return the fixed name, description, help text, plugin version and
 * supported API range that the host reads.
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
     * Static, so a single value is shared by every instance of the plugin; it starts out false.
     */
    public static boolean enabled = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        // The help text is HTML, with each paragraph separated by a pair of br tags.
        return "The Annotation Table displays all annotations for the selected sequences. " +
                "Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory array is built on every call, holding one AnnotationTableViewerFactory.
        return new DocumentViewerFactory[]{new AnnotationTableViewerFactory()};
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is the bare major number 4, given as an int, while the lower bound
        // is the full string returned above.
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call returns one anonymous factory, and that factory makes a new table extension
        // each time the sequence viewer asks for one.
        return new SequenceViewerExtension.Factory[] {
                new SequenceViewerExtension.Factory() {
                    @Override
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer,
                                                                                 AnnotatedPluginDocument[] selectedDocuments,
                                                                                 SequenceViewerExtension.PropertyRetrieverAndEditor propertyDataRetrieverAndEditor) {
                        // Only the property retriever and editor is passed to the table.
                        return new AnnotationTableInSequenceViewer(propertyDataRetrieverAndEditor);
                    }
                }
        };
    }
}

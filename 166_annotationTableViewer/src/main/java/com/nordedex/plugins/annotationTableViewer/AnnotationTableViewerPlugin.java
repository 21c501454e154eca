/*
 * Registers an annotation table with the host application in two ways: as a standalone document
 * viewer made by AnnotationTableViewerFactory, and as an extension embedded in the sequence viewer
 * made by AnnotationTableInSequenceViewer. The other overrides give the plugin's name,
 * description, HTML help text and the range of host API versions it accepts.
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
     * Static, so one value is shared by every instance of this plugin class; it starts false.
     */
    public static boolean enabled = false;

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
        // The help text is HTML, so paragraph breaks are written as <br><br> rather than newlines.
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized "
                + "by clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new factory instead of reusing one.
        return new DocumentViewerFactory[]{new AnnotationTableViewerFactory()};
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major version number, while the lower bound is a dotted
        // string.
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[]{
                new SequenceViewerExtension.Factory() {
                    @Override
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer,
                            AnnotatedPluginDocument[] documents,
                            SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                        // Only the property retriever reaches the embedded table; the sequence
                        // viewer and document array passed here are not used.
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };
    }

}

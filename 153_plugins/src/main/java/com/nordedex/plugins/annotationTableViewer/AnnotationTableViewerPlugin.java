/*
 * Registers the annotation table with the host in two ways: as a standalone document viewer made
 * by AnnotationTableViewerFactory, and as an extension inside the sequence viewer. The plugin
 * holds no state of its own; the other overrides return a fixed name, description, help text and
 * version bounds that the host reads when it loads the plugin.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

/**
 * @see com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer
 */
public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {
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
        // The help text is HTML, so paragraph breaks are written as br tags rather than newline
        // characters.
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one " +
                "annotation.<br><br>Selecting a row on the table selects the corresponding row on the sequence view, and " +
                "vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>Columns correspond to " +
                "properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and" +
                " dragging their header edges.<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory instance is created on each call.
        return new DocumentViewerFactory[] {new AnnotationTableViewerFactory()};
    }

    @Override
    public String getVersion() {
        return "11.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a full version string, while the maximum below is given as a major
        // version number only.
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // The array holds a single anonymous factory, so the host gets one table extension per
        // sequence viewer it asks for.
        return new SequenceViewerExtension.Factory[] {
                new SequenceViewerExtension.Factory() {
                    public SequenceViewerExtension createSequenceViewerExtension(
                            DocumentViewer sequenceViewer,
                            AnnotatedPluginDocument[] documents,
                            final SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever
                    ) {
                        // The extension is built from the host's property retriever alone, and a
                        // new one is made on each call.
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };
    }
}

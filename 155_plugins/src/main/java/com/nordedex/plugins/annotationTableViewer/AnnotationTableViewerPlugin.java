/*
 * Registers the annotation table with the host application as a plugin. The host reads the name,
 * description, HTML help and supported API range from the getters and builds the viewers through
 * the two factory methods. One factory makes a standalone document viewer. The other builds a
 * table that sits inside a sequence viewer. The only state is a public static flag that starts out
 * false.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {

    public static boolean enabled = false;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        // The help is an HTML fragment, so line breaks are written as <br> tags rather than
        // newline characters.
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the " +
                "\"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new AnnotationTableViewerFactory()};
    }

    public String getVersion() {
        return "8.0.5";
    }

    /**
     * The minimum is a full version string, but the maximum below is an int that gives only a
     * major version number.
     */
    public String getMinimumApiVersion() {
        return "4.805";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new anonymous factory. The extension it creates is given only the
        // viewer's property editor; the document viewer and the input documents are not used.
        return new SequenceViewerExtension.Factory[]{new SequenceViewerExtension.Factory() {
            @Override
            public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer documentViewer, AnnotatedPluginDocument[] inputs, SequenceViewerExtension.PropertyRetrieverAndEditor editor) {
                return new AnnotationTableInSequenceViewer(editor);
            }
        }};
    }
}

/*
 * Registers annotation-table views with the host application by overriding the methods of its
 * plugin base class. It supplies a name, description, HTML help text and version bounds. It also
 * contributes two ways to show the table: a standalone document viewer built by
 * AnnotationTableViewerFactory, and an extension that embeds AnnotationTableInSequenceViewer
 * inside the sequence viewer. Each getter returns a constant or builds its factories on every
 * call, so no instance state is shared between calls.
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
     * Being static, one flag is shared by every instance of this class, and it starts false.
     */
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
        // The text is HTML: each <br><br> pair starts a new paragraph, covering row selection
        // syncing, type filtering, column layout, CSV export and the extract and translate
        // buttons.
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation." +
                "<br><br>Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button." +
                "<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges." +
                "<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new one-element array and factory are created on each call.
        return new DocumentViewerFactory[] {new AnnotationTableViewerFactory()};
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * Unlike the dotted string returned as the minimum, the maximum is given as the bare integer
     * 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // The single anonymous factory ignores the viewer and documents it is passed and gives
        // only propertyRetriever to the embedded table.
        return new SequenceViewerExtension.Factory[]{
                new SequenceViewerExtension.Factory() {
                    @Override
                    public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                        return new AnnotationTableInSequenceViewer(propertyRetriever);
                    }
                }
        };
    }
}

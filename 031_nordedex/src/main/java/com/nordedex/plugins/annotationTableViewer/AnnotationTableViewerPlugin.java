/*
 * Plugs the annotation table into the host application. It supplies one document viewer factory
 * and one sequence viewer extension factory, along with a name, description, help text and API
 * version bounds. It also stores, in Java user preferences for this package, a flag for whether
 * the old annotations table viewer tab is shown.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

import java.util.prefs.Preferences;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {

    /**
     * Whether the plugin is enabled
     */
    public static boolean enabled = true;

    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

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
     * Each call creates a new factory instance.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new AnnotationTableViewerFactory()};
    }

    public String getVersion() {
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    private static String showOldTableViewerKey = "showOldAnnotationsTableViewerTab";
    /**
     * Reads the flag and writes it straight back, so the key is always present in the preferences
     * after the first call.
     */
    static boolean isShowOldTableViewer() {
        Preferences prefs = Preferences.userNodeForPackage(AnnotationTableViewerPlugin.class);
        // When the key has never been stored, the default is the negation of a.a().
        boolean result = prefs.getBoolean(showOldTableViewerKey, !a.a());
        prefs.putBoolean(showOldTableViewerKey, result);
        return result;
    }

    /**
     * Overwrites the stored flag, whatever its current value.
     */
    static void setShowOldTableViewer(boolean override) {
        Preferences.userNodeForPackage(AnnotationTableViewerPlugin.class).putBoolean(showOldTableViewerKey, override);
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[] {
            new SequenceViewerExtension.Factory() {
                @Override
                public SequenceViewerExtension createSequenceViewerExtension(DocumentViewer documentViewer, AnnotatedPluginDocument[] documents, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetrieverAndEditor) {
                    // The extension is built only from the property retriever; the viewer and
                    // documents passed in are ignored.
                    return new AnnotationTableInSequenceViewer(propertyRetrieverAndEditor);
                }
            }
        };
    }
}

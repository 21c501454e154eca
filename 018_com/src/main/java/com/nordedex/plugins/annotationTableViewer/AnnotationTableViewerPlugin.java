/*
 * Registers the annotation table with the host application: it supplies the plugin's name,
 * description, help text and version strings, and hands over one AnnotationTableViewerFactory,
 * which does the per-selection work of deciding when the viewer appears.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Annotation Table Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    /**
     * This help text is a separate literal from the factory's getHelp, so an edit to one does not
     * reach the other.
     */
    @Override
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
     * A new factory is built on each call, so callers never share one instance.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new AnnotationTableViewerFactory()
        };
    }

    public String getVersion() {
        return "5.5.4";
    }

    /**
     * The minimum API version is returned as a string while the maximum is an int.
     */
    public String getMinimumApiVersion() {
        return "4.54";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}

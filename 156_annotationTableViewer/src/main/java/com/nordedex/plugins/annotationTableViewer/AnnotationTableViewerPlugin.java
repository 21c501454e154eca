/*
 * Plugin entry point that names the plugin and gives its description and HTML help. It exposes one
 * viewer factory, for the annotation table, and declares the plugin version and the API version
 * bounds it accepts.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation.<br><br>" +
               "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
               "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
               "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
               "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges.<br><br>" +
               "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
               "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }

    /**
     * A new factory array is returned on each call, holding only the annotation table factory.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new AnnotationTableViewerFactory()
        };
    }

    @Override
    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a dotted version string.
        return "4.8";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is given only as a whole number, unlike the dotted minimum.
        return 4;
    }
}

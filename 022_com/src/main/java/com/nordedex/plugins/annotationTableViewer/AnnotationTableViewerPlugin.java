/*
 * Registers the annotation table with the platform. It supplies the plugin's name, description,
 * help and version, the supported API range, and the single AnnotationTableViewerFactory that
 * creates the viewers.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Top level plugin class.
 */
public class AnnotationTableViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Annotation Table Viewer";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    /**
     * Separate copy of the help text that AnnotationTableViewerFactory.getHelp also returns.
     */
    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. " +
                "Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa." +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                "They can re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is created on each call.
        return new DocumentViewerFactory[]{
            new AnnotationTableViewerFactory()
        };
    }

    public String getVersion() {
        return "5.1.7";
    }

    /**
     * The minimum API version is given as a string and the maximum as a major number, so together
     * they allow versions from 4.0 within major version 4.
     */
    public String getMinimumApiVersion() {
        return "4.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}

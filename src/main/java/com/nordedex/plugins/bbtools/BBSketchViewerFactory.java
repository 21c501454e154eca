/*
 * Offers a viewer when exactly one BBSketchResult document is selected. createViewer loads that
 * document and gives no viewer when it cannot be loaded. Otherwise the viewer builds the result's
 * table only on the first request for its component and caches it. When no table can be made, a
 * centred message label is cached in its place.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shows the result of BBTools Sketch (a {@link BBSketchResult}) as a sortable table.
 */
public class BBSketchViewerFactory extends DocumentViewerFactory {

    @Override
    public String getName() {
        return "Sketch Results";
    }

    @Override
    public String getDescription() {
        return "The organisms BBTools Sketch matched, with their similarity to the query";
    }

    @Override
    public String getHelp() {
        return "Shows the results of classifying sequences with BBTools Sketch: one row per match, sortable by any column.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Minimum and maximum are both 1, so selecting several results offers no viewer.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(BBSketchResult.class, 1, 1)};
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        final BBSketchResult result = (BBSketchResult) documents[0].getDocumentOrNull();
        // A null from getDocumentOrNull means the document could not be loaded, and this factory
        // then supplies no viewer.
        if (result == null) {
            return null;
        }
        return new DocumentViewer() {
            private JComponent component;

            @Override
            public JComponent getComponent() {
                // Built on first use and reused after that, so repeated calls return the same
                // component.
                if (component == null) {
                    component = result.createResultsTable();
                    // Caching the label too means a failed table build is not retried.
                    if (component == null) {
                        component = new JLabel("The results of " + result.getName() + " could not be read", JLabel.CENTER);
                    }
                }
                return component;
            }
        };
    }
}

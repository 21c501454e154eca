/*
 * Registers a plugin that contributes a single document viewer factory. The factory offers its
 * viewer only for documents whose canGetBean check succeeds. It then builds a new
 * ChromatogramDocumentViewer around each such document.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin for viewing chromatogram documents with sequence logos
 */
public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Chromatogram Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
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
     * The maximum API version is reported as the bare major number 4, unlike the dotted minimum
     * string above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new anonymous factory is built on every call of this method, so no factory state is
        // shared between calls.
        DocumentViewerFactory viewerFactory = new DocumentViewerFactory() {
            /**
             * Create a DocumentViewer for the specified Document.
             */
            @Override
            public DocumentViewer createViewer(AnnotatedPluginDocument document) {
                // Each call wraps the given document in a fresh viewer; nothing is cached or
                // reused across documents.
                return new ChromatogramDocumentViewer(document);
            }

            @Override
            public String getUniqueId() {
                return "chromatogramViewer";
            }

            /**
             * Return true if the factory is capable of producing a DocumentViewer for the specified Document.
             */
            @Override
            public boolean canCreateViewerFor(final AnnotatedPluginDocument pluginDocument) {
                // Any exception from the check is taken as "cannot view", so a failing document
                // just lacks this viewer and the error does not propagate.
                try {
                    return pluginDocument.canGetBean();
                } catch (Exception e) {
                    return false;
                }
            }

            /**
             * @return A label describing this viewer.
             */
            @Override
            public String getDocumentViewerName() {
                return "Sequence Logos";
            }

            @Override
            public int getViewPriority() {
                return 9;
            }

            @Override
            public String getDocumentViewMode() {
                return CARTOONS;
            }

            @Override
            public CleanUpCallback cleanUpBy() {
                // Cleanup is requested via the BACKGROUND_THREAD callback value.
                return CleanUpCallback.BACKGROUND_THREAD;
            }
        };
        // The plugin exposes exactly this one factory.
        return new DocumentViewerFactory[]{viewerFactory};
    }
}

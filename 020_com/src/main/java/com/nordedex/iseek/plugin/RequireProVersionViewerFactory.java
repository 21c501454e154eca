/*
 * A document viewer factory that shows a fixed information panel instead of a real view. The panel
 * is built from the feature name and detail text given to the constructor. The factory declares no
 * selection signatures and low precedence. createViewer builds a SpecialDocumentPreview, takes its
 * icon from the given documents, and wraps it in a DocumentViewer whose getComponent returns that
 * same panel on every call.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentUtilities;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.geneious.common.documents.DocumentIcons;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.JComponent;

public class RequireProVersionViewerFactory extends DocumentViewerFactory {

    private String name;
    private String featureName;
    private String detailText;

    public RequireProVersionViewerFactory(String name, String featureName, String detailText) {
        this.featureName = featureName;
        this.detailText = detailText;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // An empty signature array means the factory declares no document selections of its own.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // The icon comes from the given documents through a DocumentCache, and the title is
        // License.proOnlyName of the feature name. The panel is fixed at 450 wide and 120 high on
        // macOS, or 132 high elsewhere.
        final SpecialDocumentPreview descriptionPane = new SpecialDocumentPreview(
                DocumentIcons.iconFor(AnnotatedDocumentUtilities.ResultList.getIcon(new DocumentCache(annotatedDocuments))),
                License.proOnlyName(featureName),
                null,
                detailText,
                null, null, 450, SystemUtilities.isMac() ? 120 : 132

        );
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return descriptionPane;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}

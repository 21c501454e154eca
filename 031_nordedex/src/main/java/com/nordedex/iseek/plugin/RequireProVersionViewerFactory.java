/*
 * Shows a fixed placeholder preview saying that a feature needs the Pro version, in place of a
 * real viewer for the selected documents. The constructor stores the viewer name, feature name and
 * preview text. Each createViewer call builds a fresh preview from them, with an icon derived from
 * the selected documents' types.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.documents.DocumentTypes;
import com.nordedex.geneious.common.documents.DocumentTypeInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A document viewer factory that displays a message saying that a feature requires the Pro version of Geneious
 *
 */
public class RequireProVersionViewerFactory extends DocumentViewerFactory {
    private String name;
    private String featureName;
    private String previewText;

    /**
     * The first argument becomes the viewer name returned by getName and the second the feature
     * name used in the preview heading; note that the parameter order differs from the field
     * order.
     */
    public RequireProVersionViewerFactory(String name, String proFeatureName, String previewText) {
        this.featureName = proFeatureName;
        this.previewText = previewText;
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
        // Returns an empty array, so this factory declares no document selection it matches.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // The icon is chosen from the classes of all selected documents, so mixed selections get
        // whatever icon DocumentTypeInfo picks for that combination.
        Class[] documentTypes = DocumentTypes.classFinder.getDocumentClasses(new AnnotatedDocumentList(annotatedDocuments));
        final Icon icon = DocumentTypeInfo.getIcon(documentTypes);
        String title = null;
        // The heading is the Pro-only form of the feature name and the second title slot is left
        // null; the preview is 450 wide and 120 high on Mac, 132 elsewhere.
        final SpecialDocumentPreview finalPreview = new SpecialDocumentPreview(icon, License.proOnlyName(featureName), title, previewText, null, null, 450, SystemUtilities.isMac() ? 120 : 132);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return finalPreview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}

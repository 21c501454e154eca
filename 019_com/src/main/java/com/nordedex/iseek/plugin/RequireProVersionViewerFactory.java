/*
 * Supplies a viewer whose only content is a fixed preview stating that a feature needs a licensed
 * edition. createViewer picks an icon from the selected documents' internal classes, titles the
 * preview through License.proOnlyName with the stored feature name and shows the stored message.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A special viewer factory that can be added programatically to give a message explaining that a specific feature
 * requires the pro version.
 */
public class RequireProVersionViewerFactory extends DocumentViewerFactory {

    private String viewerName;
    private String licensedFeatureName;
    private String message;

    /**
     * The name is what getName reports; the feature name and message are used only when a viewer
     * is created.
     */
    public RequireProVersionViewerFactory(String name, String licensedFeatureName, String message) {
        this.licensedFeatureName = licensedFeatureName;
        this.message = message;
        viewerName = name;
    }

    public String getName() {
        return viewerName;
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A zero-length array is returned rather than null.
        return new DocumentSelectionSignature[0];
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        String longerText = null;
        // Wraps the selected documents in a list so that the icon reflects their internal document
        // classes.
        Icon icon = DocumentTypeManager.getIconForDocuments(DocumentList.Utilities.getInternalDocumentClasses(new MemoryDocumentList(annotatedDocuments)));
        String preferredSize = null;
        // One preview is built per createViewer call, and that viewer's getComponent returns the
        // same instance every time; its last argument is 120 on macOS and 132 elsewhere.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, License.proOnlyName(licensedFeatureName), preferredSize, message, longerText, null, 450, SystemUtilities.isMac() ? 120 : 132);

        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    public boolean loadInternalPluginDocuments() {
        return false;
    }
}

/*
 * Supplies a viewer that only shows a fixed informational panel: an icon chosen from the selected
 * documents' classes, the title given at construction passed through License.proOnlyName, and the
 * given detail text. Its selection signature array is empty.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.documents.DocumentTypeUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

/** Shows a special viewer which informs the user that the documents they have selected to view are only viewable in the pro version.
 */
public class RequireProVersionViewerFactory extends DocumentViewerFactory {

    /**
     * Name, title and detail text are fixed at construction and reused for every viewer created.
     */
    private String viewerName;
    private String viewerTitle;
    private String viewerDetails;

    public RequireProVersionViewerFactory(String viewerName, String viewerTitle, String viewerDetails) {
        this.viewerTitle = viewerTitle;
        this.viewerDetails = viewerDetails;
        this.viewerName = viewerName;
    }

    @Override
    public String getName() {
        return viewerName;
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
        // An empty array, so this factory declares no selection signatures of its own.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        // Stays null, so the preview is built without a subtitle.
        String subtitle = null;
        // The icon is chosen from the class of each selected document, mapped into a Class array.
        Icon icon = DocumentTypeUtilities.getIcon(Arrays.stream(docList).map(AnnotatedPluginDocument::getDocumentClass).toArray(Class[]::new));
        // The panel is 450 wide, and 130 high on Mac or 150 elsewhere.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, License.proOnlyName(viewerTitle), subtitle, viewerDetails, null, null, 450, SystemUtilities.isMac() ? 130 : 150);


        // A new preview panel is built for each createViewer call, and the viewer only hands that
        // panel out.
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}

/*
 * Registers a viewer for exactly one selected tutorial document that only shows a static preview
 * with the tutorial's name and description and a note that the tutorial appears in the help panel.
 * The tutorial itself is not rendered here, and this viewer cannot open in a secondary frame.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import javax.swing.JComponent;

public class BlankTutorialDocumentViewerFactory extends DocumentViewerFactory {
    @Override
    public String getName() {
        return Geneious.getName() + " Tutorial";
    }

    @Override
    public String getDescription() {
        return "This Tutorial Document is displayed in the help panel to the right.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum and maximum of 1 means the viewer applies only when exactly one tutorial
        // document is selected.
        DocumentSelectionSignature ss = new DocumentSelectionSignature(TutorialPluginDocument.class, 1, 1);

        return new DocumentSelectionSignature[] {ss};
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] pluginDocuments) {
        // The selection signature guarantees a single TutorialPluginDocument; getDocumentOrNull
        // may still return null, which would fail on pd.getName().
        TutorialPluginDocument pd = (TutorialPluginDocument)pluginDocuments[0].getDocumentOrNull();

        // The preview is 450 wide, and 130 high everywhere except on Mac, where it is 100.
        final SpecialDocumentPreview sdp = new SpecialDocumentPreview(GuiUtils.getIcons("reference").getIcon32(), pd.getName(),
                pd.getDescription(), "This tutorial is displayed in the help panel to the right.", null, null, 450, !Utils.IS_MAC ? 130 : 100);

        return new DocumentViewer() {

            @Override
            public JComponent getComponent() {
                return sdp;
            }
        };
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }
}

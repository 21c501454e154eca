package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Plugin factory which makes special viewers for a list of documents.
 * The viewer shows a message with a "Load Documents" action which removes the document restriction
 * of the selected database panel.
 */
public class LoadDocumentsViewerFactory extends DocumentViewerFactory {
    private final String name;
    private final String message;
    private final String actionName;

    /**
     * @param name    name of the viewer
     * @param message message shown in the viewer
     */
    public LoadDocumentsViewerFactory(String name, String message) {
        this(name, message, "Load Documents");
    }

    /**
     * @param name       name of the viewer
     * @param message    message shown in the viewer
     * @param actionName name of the action that loads the documents
     */
    public LoadDocumentsViewerFactory(String name, String message, String actionName) {
        this.name = name;
        this.message = message;
        this.actionName = actionName;
    }

    /**
     * @return the name of the viewer.
     */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No selection signatures are declared, so this factory claims no document selection by
        // type.
        return new DocumentSelectionSignature[0];
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        // The same warning icon is shown whatever documents are passed in.
        Icon icon = IconUtilities.getIcons("documentWarning.png").getOriginalIcon();
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, name, "", message, new AbstractAction(actionName) {
            public void actionPerformed(ActionEvent e) {
                // The panel is looked up when the action fires, not when the viewer is made, so
                // the panel selected at click time decides.
                ServicePanel panel = ServiceManager.getInstance().getSelectedServicePanel();
                // Only a database panel holds a document restriction to lift; elsewhere the assert
                // fails only with assertions enabled, otherwise the click does nothing.
                if (panel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel) panel).getDocumentTablePanel().getViewersPanel().removeDocumentRestriction(null);
                } else {
                    assert false : "DocumentRestrictionViewerFactory displayed outside of sources panel";
                }
            }
        }, null, 450, 200);
        // The viewer keeps only the preview, so all it shows is the name and message fixed at
        // construction.
        return new LoadDocumentsViewer(preview);
    }

    //Static class so viewer doesnt have a reference to the factory.
    public static final class LoadDocumentsViewer extends DocumentViewer {
        private SpecialDocumentPreview preview;

        public LoadDocumentsViewer(SpecialDocumentPreview preview) {
            this.preview = preview;
        }

        public JComponent getComponent() {
            return preview;
        }
    }
}

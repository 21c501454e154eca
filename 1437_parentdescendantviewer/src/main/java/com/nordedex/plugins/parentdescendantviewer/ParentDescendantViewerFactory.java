/*
 * Registers the lineage viewer with the host: the selection signature limits it to exactly one
 * selected document, the lowest precedence places it behind other viewers, and createViewer builds
 * a ParentDescendantViewer for that document unless it is a folder view. The name and description
 * are fixed strings, and the help is the plugin's shared HTML text.
 */
package com.nordedex.plugins.parentdescendantviewer;

import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentDescendantViewer;

class ParentDescendantViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Lineage";
    }

    public String getDescription() {
        return "View and manage parent descendant relationships between documents";
    }

    public String getHelp() {
        return ParentDescendantViewerPlugin.HELP_TEXT;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
        };
    }

    public DocumentViewerFactory.ViewPrecedence getPrecedence() {
        return DocumentViewerFactory.ViewPrecedence.LOWEST;
    }

    /**
     * The signature allows exactly one document, so index 0 is the whole selection; returning null
     * for folder view documents means no lineage viewer is offered for them.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
            return null;
        }
        return new ParentDescendantViewer(annotatedDocuments[0]);
    }

    public boolean loadInternalPluginDocuments() {
        return false;
    }
}

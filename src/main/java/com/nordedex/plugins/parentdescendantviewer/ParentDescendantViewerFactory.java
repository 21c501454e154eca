/*
 * Registers the lineage viewer for a selection of exactly one document. The selection signature
 * asks for one PluginDocument, and createViewer wraps that document in a ParentDescendantViewer. A
 * folder-view document gets no viewer at all.
 */
package com.nordedex.plugins.parentdescendantviewer;

import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentDescendantViewer;

class ParentDescendantViewerFactory extends DocumentViewerFactory{
    public String getName() {
        return "Lineage";
    }

    public String getDescription() {
        return "View and manage parent descendant relationships between documents";
    }

    public String getHelp() {
        return ParentDescendantViewerPlugin.HELP;
    }

    /**
     * With a minimum and maximum of 1, the viewer is offered only when exactly one document of any
     * PluginDocument subtype is selected.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class,1,1)};
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.INFO;
    }

    @Override
    public boolean loadInternalPluginDocuments(){
        // The viewer works from the AnnotatedPluginDocument handle and its class, so false asks
        // the framework not to load the inner plugin documents first.
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // Only documents[0] is read, and the 1..1 signature means it exists. Returning null gives
        // folder-view documents no lineage viewer.
        if (FolderViewDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            return null;
        }
        return new ParentDescendantViewer(documents[0]);
    }
}

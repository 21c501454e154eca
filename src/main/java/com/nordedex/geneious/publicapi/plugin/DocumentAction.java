package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * A plugin action run on the selected documents that, unlike a {@link DocumentOperation}, produces no
 * result documents of its own.
 */
public abstract class DocumentAction {

    /**
     * @return where and how the action appears in the program, never null
     */
    public abstract GeneiousActionOptions getActionOptions();

    /**
     * @return help text for the action, or null
     */
    public abstract String getHelp();

    /**
     * @return the selections the action accepts; an empty array (the default) accepts any selection
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    /**
     * Runs the action.
     *
     * @param annotatedDocuments the selected documents
     */
    public abstract void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments);
}

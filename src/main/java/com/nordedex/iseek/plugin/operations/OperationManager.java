package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

/**
 * The main frame's access to document operations: which documents they act on, refreshing their
 * actions, and checking whether running operations allow the program to shut down. Built on
 * {@link com.nordedex.iseek.plugin.OperationManager}.
 */
public class OperationManager {
    private OperationManager() {
    }

    /**
     * @param documents      the documents the operations now act on; null for none
     * @param selectedAction the action of the viewer that has the selection; may be null
     */
    public static void setCurrentActions(DocumentList documents, GeneiousAction selectedAction) {
        com.nordedex.iseek.plugin.OperationManager.setCurrentDocuments(documents, selectedAction);
    }

    /**
     * Refreshes the operations' actions (e.g. after plugins were reloaded).
     */
    public static void reload() {
        com.nordedex.iseek.plugin.OperationManager.refreshActions();
    }

    /**
     * @return whether the program may shut down; if operations are running, the user is asked
     */
    public static boolean canShutdown() {
        return com.nordedex.iseek.plugin.OperationManager.confirmAndShutdown();
    }
}

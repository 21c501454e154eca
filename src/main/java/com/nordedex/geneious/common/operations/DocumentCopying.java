package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Decides how the documents an operation produced are saved to the folder the user chose: documents
 * that are already stored in a database are copied (the original stays where it is), unless they are
 * already in the chosen folder, in which case they are kept as they are.
 */
public final class DocumentCopying {
    private DocumentCopying() {
    }

    /**
     * @return true when the document is already stored in a writable database (and not deleted from it),
     * so saving it elsewhere means storing a copy
     */
    public static boolean needsCopy(AnnotatedPluginDocument document) {
        DatabaseService database = document.getDatabase();
        return database instanceof WritableDatabaseService && !document.isDeletedFromWritableDatabaseService();
    }

    /**
     * @return true when the document needs no new copy in {@code destination} because it is stored there
     * already, so the document itself counts as saved; false when the caller must add a copy
     */
    public static boolean copyIfPossible(AnnotatedPluginDocument document, WritableDatabaseService destination) {
        return destination != null && document.getDatabase() == destination;
    }
}

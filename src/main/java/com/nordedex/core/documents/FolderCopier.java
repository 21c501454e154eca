package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Copies a folder, with its documents and all its sub-folders, into another folder.
 */
public class FolderCopier {

    private FolderCopier() {
    }

    /**
     * Creates a folder with the same name as the source inside the new parent and copies the
     * source's documents and sub-folders into it. Stops when the progress listener is cancelled.
     *
     * @return the new folder
     */
    public static WritableDatabaseService copyFolder(WritableDatabaseService folder, WritableDatabaseService newParent, ProgressListener progress) throws DatabaseServiceException {
        WritableDatabaseService copy = newParent.createChildFolder(folder.getFolderName());
        List<AnnotatedPluginDocument> documents = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        List<GeneiousService> children = folder.getChildServices();
        CompositeProgressListener composite = new CompositeProgressListener(progress, documents.size() + children.size() + 1);
        composite.beginSubtask("Copying " + folder.getFolderName());
        for (AnnotatedPluginDocument document : documents) {
            if (progress.isCanceled()) {
                return copy;
            }
            composite.beginSubtask();
            copy.addDocumentCopy(document, composite);
        }
        for (GeneiousService child : children) {
            if (progress.isCanceled()) {
                return copy;
            }
            composite.beginSubtask();
            if (child instanceof WritableDatabaseService) {
                copyFolder((WritableDatabaseService) child, copy, composite);
            }
        }
        return copy;
    }
}

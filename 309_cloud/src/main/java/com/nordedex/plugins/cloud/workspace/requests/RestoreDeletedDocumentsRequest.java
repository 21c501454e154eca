/*
 * Restores deleted documents through the cloud service and applies the resulting ChangeSet to the
 * local workspace. download requests the documents and queues the change set. The applyChanges
 * overloads then call deleteDocument for every changed, new and deleted id, passing true for the
 * first two groups and false for the last. applyResult finally checks that no document has been
 * placed in a database other than the workspace's root service.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.DocumentLockSet;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.ChangeSet;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public class RestoreDeletedDocumentsRequest extends WorkspaceRequest<Void, Void> {

  private final List<AnnotatedPluginDocument> documents;

  public RestoreDeletedDocumentsRequest(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) {
    super(progressListener);

    // A null list is rejected here with a NullPointerException, before any lock or request work.
    Preconditions.checkNotNull(documents);

    this.documents = documents;
  }

  @Override
  public void applyLock(WorkspaceItemLock locker) {
    // Uses the opposite flag value from the cache and load requests when locking.
    locker.lockDocuments(documents, true);
  }

  @Nonnull
  @Override
  public Void download(CloudService cloudService) throws RequestExecutionException {
    // A failed service call throws from getOrThrow; otherwise the value is cast to ChangeSet and
    // queued.
    addChange((ChangeSet) cloudService.downloadDocuments(getProgressListener(), documents).getOrThrow());
    return null;
  }

  protected void applyChanges(CloudWorkspaceManager2 manager, DocumentLockSet locks, NamedRunnableList pendingWork, ChangeSet changes)
          throws RequestExecutionException {
    // Changed and new ids get the same call with true; deleted ids below get false.
    for (UUID changed : changes.changedIds) {
      manager.deleteDocument(changed, true, pendingWork);
    }

    for (UUID newDoc : changes.newIds) {
      manager.deleteDocument(newDoc, true, pendingWork);
    }

    for (UUID deleted : changes.deletedIds) {
      manager.deleteDocument(deleted, false, pendingWork);
    }
  }

  @Override
  protected void applyChanges(CloudWorkspaceManager2 manager, DocumentLockSet locks, NamedRunnableList pendingWork, Object changes)
          throws RequestExecutionException {
    applyChanges(manager, locks, pendingWork, (ChangeSet) changes);
  }

  @Override
  public Void applyResult(CloudWorkspaceManager2 manager, Void ___, NamedRunnableList pendingWork) throws RequestExecutionException {
    for (AnnotatedPluginDocument doc : documents) {
      DatabaseService restoredTo = doc.getDatabase();
      // A document passes if its database is null or is the root service; any other database
      // throws, naming its unique id and the document's name.
      if (doc.getDatabase() != null && doc.getDatabase() != manager.getRootService()) {
        throw new IllegalStateException("Deleted document got restored in the background " + restoredTo.getUniqueID() + "/" + doc.getName());
      }
    }

    return null;
  }
}

package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Image;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * A Retrieve callback that is supplied to a {@link DatabaseService} to use as a callback once a
 * set of documents have been retrieved.
 *
 */
public abstract class RetrieveCallback extends ProgressListener{

    /**
     * When this is set, most operations are forwarded to it instead of being handled here.
     */
    private final RetrieveCallback internalCallback;
    /**
     * Progress target. It is the same object as internalCallback when built from a callback.
     */
    private final ProgressListener internalProgress;

    /**
     * Create a {@code RetrieveCallback} that also acts as a {@code ProgressListener}.
     *
     * @param internalCallback internal {@code RetrieveCallback} to pass operations such as Document additions to.
     */
    protected RetrieveCallback(RetrieveCallback internalCallback) {
        this.internalCallback = internalCallback;
        this.internalProgress = internalCallback;
    }

    /**
     * Create a {@code RetrieveCallback} that also acts as a {@code ProgressListener}.
     *
     * @param progressListener the {@code ProgressListener} to delegate to
     */
    protected RetrieveCallback(ProgressListener progressListener) {
        this.internalProgress = progressListener;
        this.internalCallback = null;
    }

    /**
     * Create a {@code RetrieveCallback} that also acts as a {@code ProgressListener}.
     */
    protected RetrieveCallback() {
        this.internalCallback = null;
        this.internalProgress = null;
    }

    /**
     * No-op sink. It still reports cancellation when memory is low.
     */
    public static final RetrieveCallback EMPTY = new RetrieveCallback() {
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        }

        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        }
    };

    /**
     * Adds a document to the search results.
     *
     * @param document               The document to be added
     * @param searchResultProperties The search result properties used for displaying search results.
     *                               If null is passed then an empty map is used.
     * @return true if the search was cancelled false otherwise
     * @throws NullPointerException if {@code document} is null
     */
    public final boolean add(final PluginDocument document, Map<String, Object> searchResultProperties) {
        // Checks for cancellation before validating, so a cancelled search returns true even for a
        // null document.
        if(isCanceled()) {
            return true;
        }
        if (document == null) {
            throw new NullPointerException("Document must not be null");
        }
        if(searchResultProperties == null) {
            // An immutable empty map, so _add implementations must not modify it.
            searchResultProperties = Collections.emptyMap();
        }
        _add(document, searchResultProperties);
        // Checks again after adding, so a cancel during _add is reported straight away.
        return isCanceled();
    }

    /**
     * Called by {@link #add(PluginDocument, Map)} to add a document to the search results.
     *
     * @param document               The document to be added
     * @param searchResultProperties The search result properties used for displaying search results, never null.
     */
    protected abstract void _add(PluginDocument document, Map<String, Object> searchResultProperties);

    /**
     * Adds a document to the search results.
     *
     * @param document               The document to be added
     * @param searchResultProperties The search result properties used for displaying search results.
     *                               If null is passed then an empty map is used.
     * @return true if the search was cancelled false otherwise
     * @throws NullPointerException if {@code document} is null
     */
    public final boolean add(final AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        if(isCanceled()) {
            return true;
        }
        if (document == null) {
            throw new NullPointerException("Document must not be null");
        }
        if(searchResultProperties == null) {
            searchResultProperties = Collections.emptyMap();
        }
        _add(document, searchResultProperties);
        return isCanceled();
    }

    /**
     * Called by {@link #add(AnnotatedPluginDocument, Map)} to add a document to the search results.
     *
     * @param document               The document to be added
     * @param searchResultProperties The search result properties used for displaying search results, never null.
     */
    protected abstract void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties);

    /**
     * This call will set the propertyFields to be used for displaying search results.
     * Each of the propertyFields wil be displayed in its own column in the search results table.
     *
     * @param searchResultProperties The fields of the document properties whose values will be returned
     * @param defaultSortingField    The field to sort on by default (can be null)
     * @see Query
     * @see RetrieveCallback
     */
    public void setPropertyFields(List<DocumentField> searchResultProperties, DocumentField defaultSortingField) {
        if(internalCallback == null) {
            return;
        }
        internalCallback.setPropertyFields(searchResultProperties, defaultSortingField);
    }

    /**
     * Sets a {@link FolderView} to this RetrieveCallback.  The
     * view will not be modified by this Retrieve Callback.
     *
     * @param folderViewDocument the FolderViewDocument to set
     */
    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument) {
        if(internalCallback != null) {
            internalCallback.setFolderViewDocument(folderViewDocument);
            return;
        }

        // Without a delegate, folderViewDocument must load as a FolderViewDocument. Otherwise this
        // throws, and a null argument throws NullPointerException.
        PluginDocument pluginDocument = folderViewDocument.getDocumentOrNull();
        if(!(pluginDocument instanceof FolderViewDocument)) {
            throw new IllegalArgumentException("setFolderViewDocument must be called with a FolderViewDocument");
        }
        FolderView document = ((FolderViewDocument)pluginDocument).getFolderView();
        // Only the columns and sort field are used. The per-document values in the view are
        // ignored.
        setPropertyFields(
                document.getPropertyFields(),
                document.getDefaultSortingField()
        );
    }

    /**
     * Sets the search resumption identifier, which can be used to resume a search.
     * If null is passed then it will be assumed that search can't be resumed.
     *
     * @param uniqueIdentifier The identifier that should uniquely identify the search and that would allow
     *                         the search to be resumed.
     * @return true if this uniqueIdentifier is accepted and false if it is not
     */
    public boolean setSearchResumptionIdentifier(String uniqueIdentifier) {
        if(internalCallback == null) {
            return false;
        }
        return internalCallback.setSearchResumptionIdentifier(uniqueIdentifier);
    }

    /**
     * Sets a status message to be shown to the user.
     *
     * @param message                 a status message to be shown to the user
     * @param totalNumberOfDocuments  the approximate number of hits that will be returned from this query or -1 if the total
     *                                is not known.
     * @param approximated            Whether the reported {@literal totalNumberOfDocuments} is an approximation
     * @param predictedTimeToRetrive  the predicted time to retrieve the documents in seconds
     * @param numberOfBytesDownloaded the number of bytes that have already been downloaded. If this will not be
     *                                measured then pass -1
     * @param totalNumberOfBytesToDownload the total number of bytes that you think will be downloaded in the call. If this is not known
     *                               then pass -1
     *
     * @return true if the search was cancelled false otherwise
     * @see #setSearchResumptionIdentifier(String)
     */
    public final boolean setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
        if(isCanceled()) {
            return true;
        }
        _setStatus(message, totalNumberOfDocuments, approximated, predictedTimeToRetrive, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
        // Returns true if the search was cancelled, either before or during the status update.
        return isCanceled();
    }

    /**
     * Subclass callbacks remember calling super._setStatus() if they implement this
     */
    protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
        if(internalCallback == null) {
            return;
        }
        internalCallback._setStatus(message, totalNumberOfDocuments, approximated, predictedTimeToRetrive, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
    }

    /**
     * Issues a warning to the user.
     *
     * @param message The warning message to display.
     * @param title   The title of the warning.
     */
    public void issueWarning(String message, String title) {
        if(internalCallback == null) {
            return;
        }
        internalCallback.issueWarning(message, title);
    }

    /**
     * Sets the final status for display after the search is completed
     *
     * @param message             a status message to be shown to the user
     * @param appendToDefaultStatus whether to append the message string to the default status text or replace the default status with the message.
     */
    public void setFinalStatus(String message, boolean appendToDefaultStatus) {
        if(internalCallback == null) {
            return;
        }
        internalCallback.setFinalStatus(message, appendToDefaultStatus);
    }


    /**
     * Used only when there is no delegate, since otherwise listeners are registered on the
     * delegate.
     */
    private final java.util.List<SimpleListener> cancelledListeners = new LinkedList<SimpleListener>();

    /**
     * Registers a listener to be notified if the search is cancelled
     * @param cancelledListener the listener to be notified
     */
    public void addSearchCancelledListener(SimpleListener cancelledListener) {
        if(internalCallback != null) {
            internalCallback.addSearchCancelledListener(cancelledListener);
            return;
        }
        cancelledListeners.add(cancelledListener);
    }
    
    /**
     * Unregister a listener that will be notified if the search is cancelled
     * @param cancelledListener the previously registered listener to unregister
     */
    public void removeSearchCancelledListener(SimpleListener cancelledListener) {
        if(internalCallback != null) {
            internalCallback.removeSearchCancelledListener(cancelledListener);
            return;
        }
        cancelledListeners.remove(cancelledListener);
    }

    protected final void notifyListenersSearchCancelled() {
        if(internalCallback != null) {
            internalCallback.notifyListenersSearchCancelled();
            return;
        }
        // Iterates without synchronization, so listeners must not add or remove themselves during
        // the notify.
        for(SimpleListener l : cancelledListeners) {
            l.objectChanged();
        }
    }

    /**
     * Removes a document from the search results.  Unless delegated to an internal callback or overridden,
     * this is not supported.
     * @param document the document to remove from the search results.
     * @throws UnsupportedOperationException if removing is not supported
     */
    public void remove(AnnotatedPluginDocument document) {
        if(internalCallback != null) {
            internalCallback.remove(document);
            return;
        }
        throw new UnsupportedOperationException("remove not supported");
    }

    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener noLongerWantsChangesListener) {
        if(internalCallback != null) {
            return internalCallback.acceptsChangesAfterRetrieveCompletes(noLongerWantsChangesListener);
        }
        // Without a delegate, changes after completion are never accepted.
        return false;
    }

    protected void _setProgress(double progress) {
        if(internalProgress != null) {
            internalProgress.setProgress(progress);
        }
    }

    protected void _setIndeterminateProgress() {
        if(internalProgress != null) {
            internalProgress.setIndeterminateProgress();
        }
    }

    protected void _setMessage(String message) {
        if(internalProgress != null) {
            internalProgress.setMessage(message);
        }
    }

    private boolean hasNotifiedOfLowMemory = false;
    
    @Override
    public final boolean isCanceled() {
        // The memory check comes first, so low memory cancels the search even when no progress
        // listener has cancelled it.
        if(SystemUtilities.isAvailableMemoryLessThan(40)) {
            if(!hasNotifiedOfLowMemory) {
                // This flag is set before the dialog is shown, so the dialog appears only once per
                // callback instance.
                hasNotifiedOfLowMemory = true;
                Dialogs.showMessageDialog("Search canceled because " + Geneious.getName() + " is running low on memory.", "Memory Low", null, Dialogs.DialogIcon.ERROR);
            }
            return true;
        }
        if(internalProgress != null) {
            // A cancel on the delegated progress listener also cancels this search.
            if(internalProgress.isCanceled()) {
                return true;
            }
        }
        // This is the subclass hook. isCanceled itself is final.
        return _isCanceled();
    }

    protected boolean _isCanceled() {
        return false;
    }

    @Override
    protected void _setImage(Image image) {
        if(internalProgress != null) {
            internalProgress.setImage(image);
        }else {
            super._setImage(image);
        }
    }

    @Override
    public void addFeedbackAction(String actionName, jebl.util.SimpleListener action) {
        if(internalProgress != null) {
            internalProgress.addFeedbackAction(actionName, action);
        }else {
            super.addFeedbackAction(actionName, action);
        }
    }

    @Override
    public void removeFeedbackAction(String actionName) {
        if(internalProgress != null) {
            internalProgress.removeFeedbackAction(actionName);
        }else {
            super.removeFeedbackAction(actionName);
        }
    }
}

/*
 * Runs a DocumentOperation when its menu action fires. actionDone works on the calling thread: it
 * gathers the current selection, offers to save unsaved changes, lets the user confirm document
 * order and checks the selection signatures, then hands the list to performAction on a new thread.
 * performAction loads documents, asks for a save location, shows the operation's options on the UI
 * thread, resolves local or Geneious Server execution, and passes a callback object to
 * DocumentOperationManager.runOperation, which runs and tracks the operation. A cancel or a failed
 * step returns before the operation starts.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.DocumentOrderDialog;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.core.documents.DocumentOrdering;
import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.gui.ViewerManager;
import com.nordedex.iseek.gui.ViewerNameFormatter;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;

import unnamed.Log;

class DocumentOperationAction extends NordedexAction {
    final DocumentOperation operation;
    final boolean promptForSavingChangesFirst;
    /**
     * Supplies only the name used in the log, in error text and as the options dialog title; the
     * action's appearance comes from the options given to the superclass.
     */
    final GeneiousActionOptions actionOptions;

    /**
     * @param actionOptions The options that define how this action appears in the Geneious UI
     * @param operation The operation run by this action
     * @param promptForSavingChangesFirst whether to prompt user to save document changes before running the operation
     * @param actionOptions2 The options whose name is used when running the operation
     */
    DocumentOperationAction(GeneiousActionOptions actionOptions, DocumentOperation operation, boolean promptForSavingChangesFirst, GeneiousActionOptions actionOptions2) {
        super(actionOptions);
        this.operation = operation;
        this.promptForSavingChangesFirst = promptForSavingChangesFirst;
        this.actionOptions = actionOptions2;
    }

    public void actionDone(ActionEvent e) {
        List historyList;
        synchronized (DocumentOperationManager.selectionLock) {
            // The list is copied under selectionLock because applySelection may replace
            // currentDocuments at any time.
            historyList = DocumentSelection.Conversions.toDocumentList(DocumentOperationManager.currentDocuments);
        }
       // An operation with no selection signatures runs without input documents, so the selection
       // is dropped whatever is selected.
       if(operation.getSelectionSignatures().length == 0) {
            historyList = Collections.emptyList();
        }

        // The save prompt appears only when an action is current, this action asked for the
        // prompt, and the operation takes documents. A false answer from confirmSaveChanges means
        // the user chose not to continue.
        if (DocumentOperationManager.currentAction != null) {
            if(this.promptForSavingChangesFirst) {
                if(operation.getSelectionSignatures().length > 0) {
                    if(!ViewerManager.confirmSaveChanges(DocumentOperationManager.currentAction, "To have these changes apply to the operation they must be saved." ,"Changes could not be saved. Do you want to continue and perform the operation without the changes?", null)) {
                        return;
                    }
                }
            }
        }

        // A non-null message marks an order-dependent operation. The user sees the documents in
        // order and may rearrange them; the confirmed order replaces the list, and cancelling
        // stops here.
        String question = operation.getOrderDependentOperationMessage();
        if(question != null) {
            List orderedList = DocumentOrdering.toOrderedList(historyList);
            if(!DocumentOrderDialog.confirmOrder(question, orderedList)) {
                return;
            }
            historyList = DocumentOrdering.toDocuments(orderedList);
        }

        final List<AnnotatedPluginDocument> documentList = new ArrayList<AnnotatedPluginDocument>();
        // Each element is cast to AnnotatedDocument, which must be a subtype of
        // AnnotatedPluginDocument for this add to compile, so the typed list can go to the
        // operation.
        for(Object o : historyList) {
            documentList.add((AnnotatedDocument)o);
        }

        // The list, which may have been emptied or reordered, is checked against the signatures
        // once more. A mismatch throws on the calling thread before any work thread starts.
        if(!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), documentList)) {
            throw new IllegalStateException("Operation " + this.actionOptions.getName() + "/" + operation.getUniqueId() + " somehow got invoked with a non-matching document set of " + documentList.size() + " documents");
        }


        Runnable task = new Runnable() {
            public void run() {
                performAction(DocumentOperationAction.this.actionOptions.getName(), documentList);
            }

        };
        // The thread is named after the operation's own action name and runs at low priority 3, so
        // loading, dialogs and the operation do not block the caller.
        Thread thread = new Thread(task, ".perform an operation on selected documents: " + operation.getActionOptions().getName());
        thread.setPriority(3);
        thread.start();

    }

    /**
     * Runs on the worker thread and blocks it through every step: loading, choosing a save
     * location, the options dialog, and finally the operation itself in runOperation.
     */
    private void performAction(final String actionName, final List<AnnotatedPluginDocument> documentList) {
        DocumentLoader loader = new DocumentLoader();
        // With loadDocumentsBeforeShowingOptions, documents are loaded first. A false result from
        // loadDocuments ends the run.
        if(operation.loadDocumentsBeforeShowingOptions() && !loader.loadDocuments(documentList, true, null, null)) {
            return ;
        }

        SettingsFlusher.flush();
        Log.info("doing operation " + this.actionOptions.getName());
        final AnnotatedPluginDocument[] documentArray = documentList.toArray(new AnnotatedPluginDocument[documentList.size()]);
        // At most one of the two loads runs per call. This one applies only when the operation
        // needs loading before running but did not ask for it before the options; when both flags
        // are true, the earlier load has already run.
        if(operation.loadDocumentsBeforeRunningOperation() && !operation.loadDocumentsBeforeShowingOptions()) {
            // Some operations may not need to load documents before they are run, e.g. post the selected documents to a web service
            if(!loader.loadDocuments(documentList, false, null, null)) {
                return ;
            }
        }

        WritableDatabaseService selectedDatabase = null;
        if(operation.isDocumentGenerator()) {
            // if the operation will generate a document, let the user choose the save location now
            selectedDatabase = NewDocumentSaver.resolveSaveDestination(false, null, null, null);
            if(selectedDatabase == null) {
                return; // no save location chosen, so don't run the operation
            }
        }

        // The sequence selection starts empty. It is replaced by the current one only when the
        // documents being run are the documents currently selected, so a selection made in another
        // set of documents is never passed on.
        SequenceSelection sequenceSelection = new SequenceSelection();
        synchronized (DocumentOperationManager.selectionLock) {
            if (ViewerNameFormatter.matchesDocuments(documentList, DocumentOperationManager.currentDocuments))
                sequenceSelection = DocumentOperationManager.currentSelection;
        }

        // final copies for the Runnable that displays the options
        final SequenceSelection finalSequenceSelection = sequenceSelection;
        final WritableDatabaseService databaseToWriteTo = selectedDatabase;
        // The UI-thread block cannot return values directly, so the options and the user's choice
        // come back through these atomic holders. confirmed starts false, so a failure counts as a
        // cancel.
        final AtomicReference options = new AtomicReference(null);
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        // invokeNowOrWait blocks this worker thread until the options are built and the dialog
        // closes.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    options.set(DocumentOperationManager.createOperationOptions(operation, documentArray, finalSequenceSelection, databaseToWriteTo));
                    confirmed.set(PublicApiComponentsAccessor.showOptionsDialog((Options) options.get(), actionOptions.getName(), operation, documentList, finalSequenceSelection, null, true, null));
                } catch (DocumentOperationException e) {
                    ErrorReporter.showError(e, true);
                    confirmed.set(false);
                }
            }
        });
        if(!confirmed.get()) {
            return ;
        }

        OperationManagerCallbackImplementation callbackImpl = null;
        Options optionsObj = (Options) options.get();
        try {
            // For a Geneious Server target this returns the proxy registered for that server,
            // otherwise the operation unchanged. It throws DocumentOperationException if the proxy
            // is not ready yet.
            DocumentOperation resolvedOperation = DocumentOperationManager.resolveOperation(optionsObj, operation);
            OperationLocationOptions locationOptions = DocumentOperationManager.getLocationOptions(optionsObj);
            GeneiousRemoteService remoteService = null;
            // Location options exist only when createOperationOptions wrapped the options in
            // RemoteServiceOperationOptions. Their selected location is the remote service passed
            // to the callback; otherwise it stays null.
            if(locationOptions != null) {
                remoteService = (GeneiousRemoteService) locationOptions.getSelectedLocation();
            }
            callbackImpl =
                    new OperationManagerCallbackImplementation(databaseToWriteTo,
                            resolvedOperation,
                            documentList,
                            DocumentOperationManager.unwrapRemoteOptions((Options) options.get()),
                            finalSequenceSelection,
                            remoteService);

            // The callback is written to XML and read back before it runs. If it cannot be
            // restored, the serializer's message is shown and nothing runs. Shutdown and
            // loadResumableOperations save and restore callbacks through the same XML form.
            Element element = callbackImpl.toXML();
            try {
               new OperationManagerCallbackImplementation(element);
            }
            catch(XMLSerializationException e) {
                Dialogs.showMessageDialog(e.getMessage());
                return ;
            }

            // runOperation blocks this thread until the operation ends and reports the operation's
            // own failures itself.
            DocumentOperationManager.runOperation(callbackImpl);
        } catch (DatabaseServiceException e) {
            ErrorReporter.showErrorMessage("Geneious could not write to your database: "+e.getMessage(), e);
        } catch(DocumentOperationException e) {
            ErrorReporter.showErrorMessage(e.getMessage(), e);
        }

    }
}

/*
 * Drives a single run of a document operation: it optionally loads the input documents, builds the
 * operation's options and shows them in a dialog on the UI thread. It then wraps the accepted
 * options, documents, selection, database service and any chosen remote service into a callback,
 * checks that callback with an XML round trip, and hands it to OperationRegistry to perform.
 * Results leave the UI-thread runnable through atomic holders. A cancelled dialog, a failed load
 * or a failed round trip stops the run before anything is performed. After the callback is
 * performed, or after a reported database or operation error, the loader created at the start is
 * cleared.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.OperationCategories;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jdom.Element;

/**
 * Shows the options of an operation for a set of documents and starts the operation.
 *
 */
public class OperationRunner {




    /**
     * Shows operation's options (prompting user when necessary) and starts the operation through an
     * {@link OperationManagerCallbackImplementation}
     */
    public void showOptionsAndRun() {
        // One loader serves both load points below, so clearLoaded at the end releases whatever
        // either of them loaded.
        final DocumentLoader loader = new DocumentLoader();

        if (operation.loadDocumentsBeforeShowingOptions()) {
            if (!loader.loadDocuments(documents, true, null, null)) {
                return;
            }
        }

        final AnnotatedPluginDocument[] documentArray = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        // The options and the dialog answer are produced inside a Runnable, so they are passed out
        // through these holders. shouldContinue starts false, so an exception path means the
        // operation is not run.
        final AtomicReference<Options> optionsRef = new AtomicReference<Options>(null);
        final AtomicBoolean shouldContinue = new AtomicBoolean(false);
        ClipboardAccess.sync();
        // The code after this call reads both holders, so it relies on the runnable having
        // finished before the call returns.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                try {
                    final Options options = OperationRegistry.getOperationOptions(operation, documentArray, selection, databaseService);
                    optionsRef.set(options);


                    // This is true only when the user accepts the dialog; a cancel leaves
                    // shouldContinue false and the method returns below.
                    shouldContinue.set(showOptionsDialog(options));
                } catch (DocumentOperationException dox) {
                    ErrorUtilities.showError(dox, "Unable to Perform Operation", Dialogs.DialogIcon.INFORMATION);
                    shouldContinue.set(false);
                }

            }
        });
        if (!shouldContinue.get()) {
            return;
        }

        if(operation.loadDocumentsBeforeRunningOperation()) {
            // This is skipped when the documents were already loaded before the options were
            // shown, so they are not loaded a second time.
            if (!operation.loadDocumentsBeforeShowingOptions()) {
                if (!loader.loadDocuments(documents, false, null, null)) {
                    return;
                }
            }
        }

        Options options = optionsRef.get();
        try {
            // Picks the operation instance that actually runs, based on the location chosen in the
            // options.
            DocumentOperation remoteOperation = OperationRegistry.resolveOperationForLocation(options, operation);
            DocumentOperation operationToRecord = operation;
            // A category operation stands for one of several operations picked through its
            // options, so usage is recorded under the picked operation's id rather than the
            // category's.
            if (operation instanceof OperationCategories.CategoryOperation) {
                operationToRecord = ((OperationCategories.CategoryOperation) operation).getOperation(options);
            }
            com.nordedex.geneious.common.operations.OperationTasks.recordOperationUse(operationToRecord.getUniqueId());

            OperationLocationOptions remoteOptions = OperationRegistry.getRemoteLocation(options);
            GeneiousRemoteService remoteService = null;
            // A remote service is passed only when the options carry a location choice; otherwise
            // it stays null in the callback.
            if (remoteOptions != null) {
                remoteService = (GeneiousRemoteService) remoteOptions.getSelectedLocation();
            }

            OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(
                    databaseService,
                    remoteOperation,
                    documents,
                    OperationRegistry.unwrapRemoteOptions(options),
                    selection,
                    remoteService
            );
            // This is a test to ensure callback serialization works ok.
            Element xmlCallback = callback.toXML();
            // If rebuilding the callback from its XML fails, the message is shown and the run
            // stops before it is logged or performed. The rebuilt instance is not used after this
            // check.
            try {
                final OperationManagerCallbackImplementation openedFromXml  = new OperationManagerCallbackImplementation(xmlCallback);
            } catch (XMLSerializationException e) {
                Dialogs.showMessageDialog(e.getMessage());
                return;
            }
            OperationRegistry.logCallback("operationStarted=", callback);
            // Clipboard state is synchronised immediately before and after the registry performs
            // the callback.
            ClipboardAccess.sync();
            OperationRegistry.performCallback(callback);
            ClipboardAccess.sync();
        } catch (DatabaseServiceException dbx) {
            // Database write failures get a prefix naming the database, while operation failures
            // show their own message. In both cases execution continues to clearLoaded.
            ErrorUtilities.displayExceptionMessage("Geneious could not write to your database: " + dbx.getMessage(), dbx);
        } catch (DocumentOperationException dox) {
            ErrorUtilities.displayExceptionMessage(dox.getMessage(), dox);
        }
        loader.clearLoaded();
    }

    /**
     * Protected, so subclasses can replace the dialog. The owner component comes from a weak
     * reference and is null once that component has been garbage collected.
     */
    protected boolean showOptionsDialog(Options options) {
        return PublicApiComponentsAccessor.showOptionsDialog(options, this.dialogTitle, operation, documents, selection, null, true, componentRef.get());
    }

    private DocumentOperation operation;
    private List<AnnotatedPluginDocument> documents;
    private SequenceSelection selection;
    private WritableDatabaseService databaseService;
    private String dialogTitle;
    /**
     * Held weakly so that the runner does not keep the parent Swing component reachable.
     */
    private final WeakReference<JComponent> componentRef;


    public OperationRunner(DocumentOperation operation, List<AnnotatedPluginDocument> documents,
                           SequenceSelection selection, WritableDatabaseService databaseService,
                           String dialogTitle, WeakReference<JComponent> componentRef) {
        this.operation = operation;
        this.documents = documents;
        this.selection = selection;
        this.databaseService = databaseService;
        this.dialogTitle = dialogTitle;
        this.componentRef = componentRef;

    }


}

/*
 * Keeps static registries that map operation IDs to document operations, and operations and
 * document actions to the menu actions that start them, and marks those actions semi-disabled
 * whenever the document selection changes. When an operation's action fires, the selected
 * documents are captured under selectionLock and checked against the operation's selection
 * signatures. A background thread then loads the documents, resolves a results destination and
 * shows the options dialog on the event thread before runResumedOperation runs the operation with
 * a progress frame and OperationManager bookkeeping. Operations able to run on server services
 * also get one variant per service in operationsById, tracked as services come and go. At
 * shutdown, resumable callbacks are written into a hidden folder of their database service, and
 * resumeOperations later reads them back and runs each on its own thread.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.OrderDependencyDialogs;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.core.documents.DocumentOrdering;
import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.operations.OperationManager;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.AnnotationGeneratorAction;
import com.nordedex.iseek.application.ApplicationActions;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.ServiceRegistry;
import com.nordedex.iseek.gui.SaveChangesPrompt;
import com.nordedex.iseek.gui.SelectionMatcher;
import com.nordedex.utilities.GeneiousRuntime;

import java.awt.event.ActionEvent;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.Log;

/**
 * Maintains a global registry of available document operations
 */
public class DocumentOperationRegistry {

    /**
     * Keyed by getUniqueId. Holds registered operations (including category operations) and also
     * the per-service server variants, whose keys come from
     * GeneiousServerDocumentOperation.uniqueIdFor, so it can hold more entries than
     * operationActions.
     */
    private static final Map<String, DocumentOperation> operationsById = new HashMap<String, DocumentOperation>();
    /**
     * Only operations that got their own menu action appear here: uncategorized ones and category
     * operations, not the members of a category. The map itself is the lock, and getOperations and
     * applySelectionState read snapshots taken under it.
     */
    private static final Map<DocumentOperation, NordedexAction> operationActions = new HashMap<DocumentOperation, NordedexAction>();
    /**
     * Menu actions created by addDocumentAction, locked on the map itself like operationActions.
     */
    private static final Map<DocumentAction, NordedexAction> documentActionActions = new HashMap<DocumentAction, NordedexAction>();
    /**
     * Last selection passed to updateSelectionState, read under selectionLock when an action fires
     * and when a sequence selection arrives.
     */
    static DocumentSelection currentDocuments;
    /**
     * Action active when the selection last changed. Fired operations pass it to SaveChangesPrompt
     * before running.
     */
    static GeneiousAction currentAction = null;

    /**
     * Sequence selection inside currentDocuments. It is reset to empty whenever currentDocuments
     * changes, and a new one is kept only if it belongs to the same documents.
     */
    static SequenceSelection currentSelection = new SequenceSelection();
    /**
     * Guards currentDocuments and currentSelection together, so a reader never pairs a selection
     * with the wrong document set.
     */
    static final Object selectionLock = new Object();
    /**
     * Set by resumeOperations under the pendingResumeServices lock.
     */
    static boolean resumeStarted = false;
    /**
     * Services waiting to have saved operations resumed. resumeOperations drains it under its own
     * lock and then resumes each one outside that lock.
     */
    static List<WritableDatabaseService> pendingResumeServices = new ArrayList<WritableDatabaseService>();
    /**
     * Shared by runResumedOperation and its focus listener. It decides whether result documents
     * get selected when an operation finishes.
     */
    static boolean focusRemainsOnMain=true;

    /**
     * Unregisters an operation and its server variants. When the operation has its own action (no
     * category, or withinCategory false), that action is dropped from the application. Otherwise
     * the operation is taken out of its category, and if the category reports true, the category
     * operation is removed in turn through the same method with withinCategory false.
     */
    public static void removeOperation(DocumentOperation operation, boolean withinCategory) {
        if(TestGeneious.isRunningTest()) {
            Log.debug("removeOperation "+operation.getUniqueId());
        }

        // Compares by identity, not by ID, so a different instance that shares the ID (for example
        // one rejected as a duplicate at registration) cannot remove the registered one.
        if(operation != operationsById.get(operation.getUniqueId())) {
            Log.warn("Not removing operation "+operation.getUniqueId());
            return;
        }

        operationsById.remove(operation.getUniqueId());
        removeServerVariants(operation);
        GeneiousActionOptions actionOptions = operation.getActionOptions();
        GeneiousActionOptions.Category category = actionOptions.getCategory();
        // Same branch test as registration, so removal undoes exactly what registerOperation did
        // for this operation.
        if(category == GeneiousActionOptions.Category.None || !withinCategory) {
            GeneiousAction action;
            synchronized (operationActions) {
                action = operationActions.get(operation);
                operationActions.remove(operation);
            }
            if(action != null) {
                ApplicationActions.remove(action);
            }
        }
        else {
            OperationCategories.CategoryOperation categoryOperation = OperationCategories.getCategoryOperation(category);
            // The recursive call passes false so the category operation takes the action-removal
            // branch instead of looking up a category again.
            if(categoryOperation.removeOperation(operation)) {
                removeOperation(categoryOperation, false);
            }
        }
    }

    /**
     * Registers an operation, its server variants and either its own menu action or its membership
     * in a category. promptForSavingChangesFirst decides whether unsaved changes in the current
     * action are offered for saving before the operation runs.
     */
    private static void registerOperation(final DocumentOperation operation, boolean withinCategory, final boolean promptForSavingChangesFirst) {
        final GeneiousActionOptions actionOptions = operation.getActionOptions();
        final String uniqueId = operation.getUniqueId();
        // A second operation with the same ID only produces a message; the first registration
        // stays untouched.
        if(operationsById.containsKey(uniqueId)) {
            Dialogs.showMessageDialog("There are multiple document operations with ID="+uniqueId);
            return;
        }

        if(TestGeneious.isRunningTest() && uniqueId != null && uniqueId.startsWith("PluginManagerTest")) {
            Log.warn("Add operation "+uniqueId);
        }

        operationsById.put(uniqueId, operation);

        // Adds one variant per server service known right now. Services added later are handled by
        // the listener set up in initServerOperations.
        addServerVariants(operation);

        if(actionOptions == null) {
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null for operation "+operation.getUniqueId());
        }
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        // Example: an operation in the Alignment category takes the else branch. When
        // OperationCategories.addOperation returns true, the category's own operation is
        // registered with withinCategory false, so it gets the menu action instead of the member.
        if(!withinCategory || category == GeneiousActionOptions.Category.None) {
            // actionDone does the selection checks and user prompts in the calling thread, then
            // hands the captured documents to a new thread that runs performAction.
            final NordedexAction action = new NordedexAction(actionOptions) {
                public void actionDone(ActionEvent ev) {

                    final List<AnnotatedDocument> documents;
                    // Copied under the lock, so later selection changes do not alter the documents
                    // this run uses.
                    synchronized (selectionLock) {
                        documents = DocumentSelection.Query.getDocuments(currentDocuments);
                    }
                    // An operation with no selection signatures always receives an empty list,
                    // whatever is selected.
                    final List<AnnotatedDocument> usableDocuments = operation.getSelectionSignatures().length > 0 ? documents : Collections.<AnnotatedDocument>emptyList();
                    // The prompt appears only when there is a current action, prompting is on and
                    // the operation takes documents. If the user declines after a failed save, the
                    // operation does not start.
                    if(currentAction != null && promptForSavingChangesFirst && operation.getSelectionSignatures().length > 0 && !SaveChangesPrompt.confirm(currentAction,
                            "To have these changes apply to the operation they must be saved.",
                            "Changes could not be saved. Do you want to continue and perform the operation without the changes?", null)) {
                        return;
                    }

                    final String orderDependentOperationMessage = operation.getOrderDependentOperationMessage();
                    final List<AnnotatedDocument> availableModelObjects;
                    // Order-dependent operations let the user confirm the dependency order first.
                    // The documents are then rebuilt in that order, and declining aborts the run.
                    if (orderDependentOperationMessage != null) {
                        List<Integer> order = DocumentOrdering.orderForDependencies(usableDocuments);
                        if (!OrderDependencyDialogs.confirmOrder(orderDependentOperationMessage, order)) {
                            return;
                        }
                        else {
                            availableModelObjects = DocumentOrdering.fromDependencyOrder(order);
                        }
                    }
                    else {
                        availableModelObjects = usableDocuments;
                    }

                    final List<AnnotatedPluginDocument> annotatedDocuments = new ArrayList<AnnotatedPluginDocument>();
                    // Every selected object must be an AnnotatedPluginDocument, or the cast throws
                    // ClassCastException here.
                    for(AnnotatedDocument object : availableModelObjects) {
                        annotatedDocuments.add((AnnotatedPluginDocument)object);
                    }

                    // Checked again on the final list because reordering or a stale selection
                    // could otherwise start an operation on documents it does not accept. A
                    // mismatch throws instead of running.
                    if (!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), annotatedDocuments)) {
                        throw new IllegalStateException("Operation " + actionOptions.getName() + "/" + operation.getUniqueId() + " somehow got invoked with a non-matching document set of " + annotatedDocuments.size() + " documents");
                    }

                    // The operation runs on the documents captured here, on a background thread.
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            performAction(actionOptions.getName(), annotatedDocuments);
                        }
                    };

                    // Priority 3 is below Thread.NORM_PRIORITY (5), so this work yields to the
                    // user interface threads.
                    final Thread thread = new Thread(runnable, ".perform an operation on selected documents: "+operation.getActionOptions().getName());
                    thread.setPriority(3);
                    thread.start();
                }

                // Runs on the background thread. Every early return ends the run quietly: a failed
                // load, no destination, or a cancelled options dialog.
                private void performAction(final String name, final List<AnnotatedPluginDocument> documents) {
                    final DocumentLoader loader = new DocumentLoader();
                    // Documents that must be loaded before the options dialog are loaded first. A
                    // false result from the loader stops the run.
                    if(operation.loadDocumentsBeforeShowingOptions() && !loader.loadDocuments(documents, true, null, null)) {
                        return;
                    }
                    GeneiousRuntime.ensureInitialized();

                    Log.info("doing operation "+actionOptions.getName());

                    final AnnotatedPluginDocument[] annotatedDocuments = documents.toArray(
                            new AnnotatedPluginDocument[documents.size()]);

                    // Loads again before running only if the documents were not already loaded
                    // before the options dialog, so they are never loaded twice.
                    if(operation.loadDocumentsBeforeRunningOperation() && !operation.loadDocumentsBeforeShowingOptions()) {
                        if(!loader.loadDocuments(documents, false, null, null)) {
                            return;
                        }
                    }

                    WritableDatabaseService destinationService = null;
                    // Operations that generate documents need a writable destination; a null
                    // result from ResultsManager ends the run.
                    if(operation.isDocumentGenerator()) {
                        destinationService = ResultsManager.resolveDestination(false, null, null, null, null, null);
                        if(destinationService == null) {
                            return;
                        }
                    }

                    final SequenceSelection selection;
                    // The current sequence selection is passed on only if these documents still
                    // match currentDocuments; otherwise the operation gets an empty selection.
                    synchronized (selectionLock) {
                        SequenceSelection sel = new SequenceSelection();
                        if (SelectionMatcher.matches(documents, currentDocuments)) {
                            sel = currentSelection;
                        }
                        selection = sel;
                    }
                    final WritableDatabaseService finalDestinationService = destinationService;
                    // The atomics carry the options and the dialog result out of the Runnable,
                    // which invokeNowOrWait runs on the event thread while this thread waits for
                    // it to finish.
                    final AtomicReference<Options> optionsReference =
                            new AtomicReference<Options>(null);
                    final AtomicBoolean completed = new AtomicBoolean(false);
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            try {
                                optionsReference.set(buildOperationOptions(operation, annotatedDocuments, selection, finalDestinationService));
                                // completed holds the dialog's result, so a cancelled dialog stops
                                // the run at the check below.
                                completed.set(PublicApiComponentsAccessor.showOptionsDialog(optionsReference.get(), actionOptions.getName(),operation, documents, selection, null, true, null));
                            } catch(DocumentOperationException e) {
                                // A failure while building options is reported and treated the
                                // same as a cancelled dialog.
                                ErrorReporter.report(e,true);
                                completed.set(false);
                            }
                        }
                    });
                    if(!completed.get()) {
                        return;
                    }
                    Options generatedOptions = null;
                    final Options options = optionsReference.get();
                    try {
                        // Swaps in the registered server variant when a server location was
                        // chosen; otherwise the local operation is used.
                        DocumentOperation operationForLocation = resolveOperationForLocation(options, operation);
                        final OperationLocationOptions locationOptions = getLocationOptions(options);
                        GeneiousRemoteService executionService = null;
                        if (locationOptions != null) {
                            executionService = locationOptions.getSelectedLocation();
                        }
                        // The callback gets unwrapped options: the RemoteServiceOperationOptions
                        // wrapper survives only when the chosen location is a server service.
                        final OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(finalDestinationService, operationForLocation,
                                documents, unwrapOptions(options), selection, executionService);

                        // Serializes the callback and rebuilds a throwaway copy from the XML, so a
                        // callback that could not be saved for resuming is caught before the
                        // operation starts, with a message instead of a run.
                        Element element = callback.toXML();

                        try {
                            new OperationManagerCallbackImplementation(element);
                        }
                        catch(XMLSerializationException e) {
                            Dialogs.showMessageDialog(e.getMessage());
                            return;
                        }

                        // Runs on this background thread, which stays busy until the operation
                        // finishes.
                        runResumedOperation(callback);
                    } catch(DatabaseServiceException e) {
                        ErrorReporter.report("Geneious could not write to your database: "+e.getMessage(), e);
                    } catch(DocumentOperationException e) {
                        ErrorReporter.report(e.getMessage(), e);
                    }
                }
            };
            // Help text is also shown in the semi-disabled message that applySelectionState
            // builds.
            action.setHelp(operation.getHelp());
            synchronized (operationActions) {
                operationActions.put(operation, action);
            }

            // Added after the map entry exists, so applySelectionState can already set the new
            // action's state.
            ApplicationActions.add(action);
        }
        else {
            if(OperationCategories.addOperation(operation)) {
                DocumentOperation categoryOperation = OperationCategories.getCategoryOperation(category);
                registerOperation(categoryOperation, false, promptForSavingChangesFirst);
            }
        }
    }

    /**
     * Gets location options for the documents. When there are none and the operation cannot run
     * locally, it throws with a message explaining what is missing. Otherwise it asks the
     * operation for options, wrapping them in RemoteServiceOperationOptions whenever location
     * options exist, so callers can recover the location with getLocationOptions.
     */
    static Options buildOperationOptions(DocumentOperation operation, AnnotatedPluginDocument[] annotatedDocuments, SequenceSelection selection, WritableDatabaseService finalDestinationService) throws DocumentOperationException {
        OperationLocationOptions locationOptions = operation.getLocationOptions(annotatedDocuments);

        // Without location options and without local support, nothing can run the operation, so
        // the user gets an explanation instead of a dialog.
        if(locationOptions == null && !operation.canRunOnLocalGeneious()) {
            String message;
            if(operation.canRunOnGeneiousServer()) {
                message = "<b>Geneious Server\u2122 is required to run " +
                        operation.getActionOptions().getName() + ".</b><br><br>";
                // An empty service list leads to the not-installed message; a non-empty one means
                // services exist but none can run this operation, so the message suggests logging
                // in.
                if(GeneiousServerService.getGeneiousServerServices().isEmpty()) {
                    message += "The Geneious Server plugin is not installed, contact your system administrator to " +
                                    "install it.";
                }
                else {
                    message += "However you are not logged into any Geneious Servers that support running it.  " +
                            "<br><br>If you have recently installed or updated the server then you may need to log in " +
                            "to Geneious Server from the Sources panel to the left.";
                }
            }
            else {
                message = "You have no computing service installed that are capable of running " +
                                    operation.getActionOptions().getName();
            }
            throw new DocumentOperationException(message);
        }


        // Documents, location options, sequence selection and results destination are all passed
        // in one DocumentOperationInput.
        Options options = operation.getOptions(new DocumentOperationInput(annotatedDocuments).setLocationOptions(locationOptions).setSequenceSelection(selection).setResultsLocation(finalDestinationService));
        if(locationOptions != null) {
            // The wrapper keeps the destination with the location, so the chosen location can be
            // read after the dialog.
            options = new RemoteServiceOperationOptions(locationOptions, options, finalDestinationService);
        }
        return options;
    }

    /**
     * Returns the local operation unless the options name a server service as the location. In
     * that case the operation must support server runs, initialization must have finished, and the
     * variant registered under uniqueIdFor(service, operation) is returned. A missing variant
     * throws with a request to retry.
     */
    static DocumentOperation resolveOperationForLocation(Options selectedLocationAndOptions, DocumentOperation localVersionOfOperation) throws DocumentOperationException {
        if(selectedLocationAndOptions != null) {
            OperationLocationOptions locationOptions = getLocationOptions(selectedLocationAndOptions);
            if(locationOptions != null) {
                GeneiousRemoteService location = locationOptions.getSelectedLocation();

                if(location instanceof GeneiousServerService) {
                    if(!localVersionOfOperation.canRunOnGeneiousServer()) {
                        GeneiousPlugin plugin = PluginUtilities.getPluginForDocumentOperation(localVersionOfOperation);
                        throw new DocumentOperationException("This version of the " + plugin.getName() + " does not support " +
                                "being run on Geneious Server.  Please use the version available for download from your " +
                                "Geneious Server.");
                    }

                    GeneiousServerService serverService = (GeneiousServerService)location;
                    // Blocks until initServerOperations has added variants for the services known
                    // at startup; otherwise the lookup below could miss a variant that is about to
                    // appear.
                    waitForInitialization();
                    DocumentOperation registryVersion = operationsById.get(GeneiousServerDocumentOperation.uniqueIdFor(serverService, localVersionOfOperation));

                    if(registryVersion != null) {
                        return registryVersion;
                    }
                    else {
                        throw new DocumentOperationException("Operation not yet initialized for " +
                                location.getName() + ", please try again shortly.");
                    }
                }
            }
        }
        return localVersionOfOperation;
    }

    /**
     * Removes the RemoteServiceOperationOptions wrapper unless the selected location is a server
     * service. Example: a wrapper with null location options, or a non-server location, yields its
     * inner options; a server location returns the wrapper unchanged.
     */
    static Options unwrapOptions(Options options) {
        if(options instanceof RemoteServiceOperationOptions) {
            OperationLocationOptions locationOptions = ((RemoteServiceOperationOptions)options).getLocationOptions();
            if(locationOptions == null || !(locationOptions.getSelectedLocation() instanceof GeneiousServerService)) {
                return ((RemoteServiceOperationOptions)options).getOperationOptions();
            }
        }
        return options;
    }

    /**
     * Returns null for null options and for any options that are not a
     * RemoteServiceOperationOptions wrapper, so callers treat null as running locally.
     */
    static OperationLocationOptions getLocationOptions(Options options) {
        if(options == null) {
            return null;
        }
        if(options instanceof RemoteServiceOperationOptions) {
            return ((RemoteServiceOperationOptions)options).getLocationOptions();
        }
        return null;
    }

    /**
     * Shared by newly started and resumed operations. It shows a progress frame, registers the
     * callback with OperationManager, runs the operation and selects its results. The finally
     * block always releases and unregisters the callback. Operation failures are reported in the
     * frame's window unless the user cancelled, while Errors and RuntimeExceptions close the frame
     * and propagate.
     */
    private static void runResumedOperation(final OperationManagerCallbackImplementation callbackImplementation) {


        ProgressFrame progressFrame = null;
        DocumentOperation operation = callbackImplementation.getOperation();
        List<AnnotatedPluginDocument> documents = callbackImplementation.getDocuments();
        try {
            // Results are only selected if no other frame gained focus while the operation ran.
            focusRemainsOnMain = true;
            // On windowGainedFocus, getOppositeWindow is the window that lost focus. If the main
            // frame regains focus from another visible JFrame, the user has been working
            // elsewhere, so the results are not selected.
            WindowFocusListener windowFocusListener = new WindowFocusListener() {
                public void windowGainedFocus(WindowEvent e) {
                    Window oppositeWindow = e.getOppositeWindow();
                    if (oppositeWindow instanceof JFrame && oppositeWindow.isVisible()) {
                        focusRemainsOnMain = false;
                    }
                }

                public void windowLostFocus(WindowEvent e) {
                }
            };
            GeneiousActionOptions actionOptions = operation.getActionOptions();
            GuiUtilities.getMainFrame().addWindowFocusListener(windowFocusListener);
            progressFrame =
                    new ProgressFrame(actionOptions.getName(), "Performing " + actionOptions.getName(), 1000, false);
            // The AtomicReference lets the listener reach the frame. Hide only makes the window
            // invisible; the operation keeps running.
            final AtomicReference<ProgressFrame> a = new AtomicReference<ProgressFrame>(progressFrame);
            progressFrame.addFeedbackAction("Hide", new SimpleListener() {
                public void objectChanged() {
                    ProgressFrame frame = a.get();
                    if (frame != null) {
                        frame.getWindow().setVisible(false);
                    }
                }
            });

            callbackImplementation.setProgressFrame(progressFrame);

            // Splits progress between running and saving. Example: a save fraction of 0.2 gives
            // 0.8 of the bar to the operation and 0.2 to saving its results.
            double saveFraction = operation.getFractionOfTimeToSaveResults();
            CompositeProgressListener progressListener =
                    new CompositeProgressListener(progressFrame, 1 - saveFraction, saveFraction);

            try {
                // Begin and start make the callback visible to OperationManager.getCallbacks,
                // which confirmShutdown uses to decide what to save or cancel.
                OperationManager.beginOperation(callbackImplementation);
                OperationManager.startOperation(callbackImplementation);
                operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]),
                        progressListener, callbackImplementation.getOptions(),
                        callbackImplementation.getRemoteOptions(), callbackImplementation);

                GuiUtilities.getMainFrame().removeWindowFocusListener(windowFocusListener);

                // Results are selected only if focus stayed on the main frame and the operation
                // produced at least one document.
                if (focusRemainsOnMain && callbackImplementation.getResultDocuments().size() > 0) {
                    List<URN> selectedUrnsToSet = new ArrayList<URN>();
                    for (AnnotatedPluginDocument document : callbackImplementation.getResultDocuments()) {
                        selectedUrnsToSet.add(document.getURN());
                    }
                    DocumentUtilities.selectDocuments(selectedUrnsToSet);
                }
                progressFrame.setComplete();
            }
            finally {
                // Runs on success and on every exception, so the callback leaves OperationManager;
                // confirmShutdown's wait loop depends on callbacks disappearing from it.
                callbackImplementation.releaseResources();
                OperationManager.endOperation(callbackImplementation);
                callbackImplementation.dispose();
            }
        } catch(DocumentOperationException error) {
            if(progressFrame != null) {
                progressFrame.setComplete();
                // A cancelled operation ends without any message.
                if (progressFrame.isCanceled()) return;
                // Failures caused by ProOnlyException get an information dialog instead of an
                // error report.
                if(error.getCause() instanceof ProOnlyException) {
                    Dialogs.showMessageDialog(
                            error.getMessage(),
                            "Exporter Not Available",
                            progressFrame.getWindow(),
                            Dialogs.DialogIcon.INFORMATION
                    );
                } else {
                    ErrorReporter.report(error, true);
                }
            }
        } catch(Error error) {
            // The frame is marked complete before the Error propagates, so it does not stay open.
            if(progressFrame != null) {
                progressFrame.setComplete();
            }
            throw error;
        } catch (RuntimeException error) {
            // Same as for Errors: complete the frame, then rethrow.
            if(progressFrame != null) {
                progressFrame.setComplete();
            }
            throw error;
        }
    }
    /**
     * Public registration path: category members join their category, and unsaved changes are
     * offered for saving before a run.
     */
    public static void addOperation(final DocumentOperation operation) {
        registerOperation(operation, true, true);
    }

    /**
     * Document actions skip the operation machinery. Their menu action passes the current
     * selection straight to actionPerformed in the thread that fires it, with no signature check
     * at that point; the check happens in applySelectionState, which semi-disables the action when
     * the signatures do not match.
     */
    public static void addDocumentAction(final DocumentAction action) {
        if(action.getActionOptions() == null) {
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        }
        // Rejected now because applySelectionState matches against these signatures on every
        // selection change.
        if(action.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");
        }
        final NordedexAction actions = new NordedexAction(action.getActionOptions()) {
            public void actionDone(final ActionEvent ev) {
                List<AnnotatedPluginDocument> documents = getSelectedDocuments();
                action.actionPerformed(documents.toArray(new AnnotatedPluginDocument[documents.size()]));
            }
        };

        synchronized (documentActionActions) {
            documentActionActions.put(action, actions);
        }

        ApplicationActions.add(actions);
    }

    /**
     * Drops the menu action for a document action. An action that was never added leaves nothing
     * to remove and is ignored.
     */
    public static void removeDocumentAction(DocumentAction documentAction) {
        final GeneiousAction action = documentActionActions.get(documentAction);
        synchronized (documentActionActions) {
            documentActionActions.remove(documentAction);
        }

        if(action != null) {
            ApplicationActions.remove(action);
        }
    }

    /**
     * Built from operationActions, so it lists operations with their own menu action and never
     * server variants. With includeCategories, a category's member operations are listed before
     * the category operation itself.
     */
    public static List<DocumentOperation> getOperations(boolean includeCategories) {
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
        Set<DocumentOperation> snapshot = getOperationSnapshot();
        for(DocumentOperation op : snapshot) {
            if(includeCategories && op instanceof OperationCategories.CategoryOperation) {
                ops.addAll(((OperationCategories.CategoryOperation)op).getOperations());
            }
            ops.add(op);
        }

        return ops;
    }

    /**
     * The copy is made under the lock, so callers can iterate without holding it.
     */
    private static Set<DocumentOperation> getOperationSnapshot() {
        final Set<DocumentOperation> snapshot;
        synchronized (operationActions) {
            snapshot = new HashSet<DocumentOperation>(operationActions.keySet());
        }
        return snapshot;
    }

    /**
     * Must be called on the event thread; invokeNowOrLater then runs the update immediately on
     * that thread.
     */
    public static void updateSelectionState(final DocumentSelection documents, final GeneiousAction action) {
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySelectionState(documents, action);
            }
        });
    }

    /**
     * Stores the new documents and action and clears the sequence selection. Every operation and
     * document action is then marked semi-disabled or enabled depending on whether its selection
     * signatures match, and the selection listeners are notified last.
     */
    private static void applySelectionState(DocumentSelection documents, GeneiousAction action) {
        synchronized(selectionLock) {
            currentDocuments = documents;
            // Reset together with the documents, since the old selection belonged to the previous
            // document set.
            currentSelection = new SequenceSelection();
        }
        currentAction = action;

        Set<Map.Entry<DocumentOperation, NordedexAction>> actions;
        synchronized (operationActions) {
            // Entries are copied under the lock so registrations happening during this loop cannot
            // cause ConcurrentModificationException.
            actions = new HashSet<Map.Entry<DocumentOperation, NordedexAction>>(operationActions.entrySet());
        }
        for(Map.Entry<DocumentOperation, NordedexAction> entry : actions) {
            final DocumentOperation key = entry.getKey();
            NordedexAction nordedexAction = entry.getValue();
            boolean matches = DocumentSelectionSignature.matches(key.getSelectionSignatures(), documents);
            // The message is refreshed for every action, matching or not, so it is ready whenever
            // the action becomes semi-disabled.
            nordedexAction.setSemiDisabledMessage(buildDisabledMessage(nordedexAction.getName(), key.getHelp()));
            nordedexAction.setSemiDisabled(!matches);
        }

        Set<Map.Entry<DocumentAction, NordedexAction>> documentActions;
        synchronized (documentActionActions) {
            documentActions = new HashSet<Map.Entry<DocumentAction, NordedexAction>>(documentActionActions.entrySet());
        }
        for(Map.Entry<DocumentAction, NordedexAction> entry : documentActions) {
            boolean matches = DocumentSelectionSignature.matches(entry.getKey().getSelectionSignatures(), documents);
            NordedexAction nordedexAction = entry.getValue();
            nordedexAction.setSemiDisabledMessage(buildDisabledMessage(nordedexAction.getName(), entry.getKey().getHelp()));
            nordedexAction.setSemiDisabled(!matches);
        }

        List<AnnotationGeneratorAction> listeners;
        synchronized (selectionListeners) {
            // Copied for the same reason as the action entries; each listener recalculates its own
            // enabled state.
            listeners = new ArrayList<AnnotationGeneratorAction>(selectionListeners);
        }
        for(AnnotationGeneratorAction listener : listeners) {
            listener.updateEnabledState();
        }
    }

    /**
     * Actions that recalculate their enabled state after each selection change, guarded by the
     * list itself.
     */
    private static final List<AnnotationGeneratorAction> selectionListeners = new ArrayList<AnnotationGeneratorAction>();

    public static void addSelectionListener(AnnotationGeneratorAction listener) {
        synchronized (selectionListeners) {
            selectionListeners.add(listener);
        }
    }

    public static void removeSelectionListener(AnnotationGeneratorAction listener) {
        synchronized (selectionListeners) {
            selectionListeners.remove(listener);
        }
    }

    /**
     * Must be called on the event thread, like updateSelectionState; the selection is applied
     * immediately there.
     */
    public static void updateDocumentSelection(final List<AnnotatedDocument> documents, final SequenceSelection selection) {
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applyDocumentSelection(documents, selection);
            }
        });
    }

    /**
     * Accepts a sequence selection only when it belongs to the current document set. An empty
     * document list, or documents that do not match currentDocuments, leave an empty selection
     * instead.
     */
    private static void applyDocumentSelection(List<AnnotatedDocument> documents, SequenceSelection selection) {
        synchronized (selectionLock) {
            if(SelectionMatcher.matches(documents, currentDocuments)) {
                if(documents.isEmpty()) {
                    currentSelection = new SequenceSelection();
                }
                else {
                    currentSelection = selection;
                }
            }
            else {
                currentSelection = new SequenceSelection();
            }
        }
    }
    /**
     * Builds the HTML tooltip for a semi-disabled action. Example: "Align..." with help "Needs two
     * sequences" becomes "<html>Align cannot be performed on the selected
     * documents.<br><br><b>Help:</b><br><br>Needs two sequences</html>"; null help uses the
     * default text.
     */
    private static String buildDisabledMessage(String actionName, String help) {
        if(help == null) {
            help = "No help available for this operation";
        }
        if(actionName.endsWith("...")) {
            actionName = actionName.substring(0, actionName.length()-3);
        }
        return "<html>"+actionName+" cannot be performed on the selected documents.<br><br>" +
                    "<b>Help:</b><br><br>" + help + "</html>";
    }

    /**
     * Reapplies the current documents and action. It goes through updateSelectionState, so it
     * carries the same event-thread assertion.
     */
    public static void refreshSelectionState() {
        updateSelectionState(currentDocuments, currentAction);
    }

    /**
     * Aligns sequences with the Alignment category operation. It needs at least two sequences of
     * one type, shows the options dialog on the event thread, and returns null if the dialog is
     * cancelled or the operation returns null. Anything but exactly one alignment document causes
     * an exception.
     */
    public static SequenceAlignmentDocument performAlignment(List<SequenceDocument> documents, ProgressListener listener) throws DocumentOperationException {
        GeneiousRuntime.ensureInitialized();

        final OperationCategories.CategoryOperation alignment = OperationCategories.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        final AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[documents.size()];
        boolean isAA;
        // Example: one sequence fails here before any wrapping is done.
        if (documents.size() < 2) throw new DocumentOperationException("An Alignment requires at least 2 sequences!");

        isAA = documents.get(0) instanceof AminoAcidSequenceDocument;
        for(int i = 0; i < documents.size(); i++) {
            // Every sequence must match the first one's type. Example: [nucleotide, protein] fails
            // at index 1, because the first one set isAA to false.
            if(documents.get(i) instanceof AminoAcidSequenceDocument != isAA) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            docs[i] = DocumentUtilities.createAnnotatedPluginDocument(documents.get(i));
        }

        final AtomicReference<Options> options = new AtomicReference<Options>(null);
        final AtomicBoolean completed = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    options.set(alignment.getOptions(docs));
                    completed.set(Dialogs.showOptionsDialog((options.get()), alignment.getActionOptions().getName(), true, null));
                } catch(DocumentOperationException e) {
                    ErrorReporter.report(e,true);
                    completed.set(false);
                }
            }
        });

        if(!completed.get()) return null;

        // Without a caller-supplied listener, a new progress frame is opened; a supplied listener
        // only gets its message updated.
        if(listener == null) {
            listener = new ProgressFrame("Alignment", "Performing Alignment", 1000, true);
        }
        else {
            listener.setMessage("Performing Alignment");
        }

        List<AnnotatedPluginDocument> generated = alignment.performOperation(docs, listener, options.get());

        if(generated == null) return null;

        // Example: an operation returning two documents fails with "found 2, expected 1".
        if(generated.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found " + generated.size() + ", expected 1)");
        }

        PluginDocument returned = generated.get(0).getDocumentOrThrow(DocumentOperationException.class);

        // Checks the loaded document's type before the cast below, so a wrong type surfaces as a
        // DocumentOperationException instead of a ClassCastException.
        if(!DocumentType.isAlignment(returned)) {
            throw new DocumentOperationException("Incorrect Document type returned.");
        }

        return (SequenceAlignmentDocument)returned;
    }

    /**
     * Joins callback operation names and then blocking names with ", ". Example: callbacks named
     * Align and BLAST plus a blocking entry Import give "Align, BLAST, Import"; two empty lists
     * give "".
     */
    private static String describeOperations(List<OperationManagerCallback> operations, List<String> blocking) {
        StringBuilder builder = new StringBuilder();
        for(OperationManagerCallback operation : operations) {
            if(builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(operation.getOperation().getActionOptions().getName());
        }
        for(String operation : blocking) {
            if(builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(operation);
        }
        return builder.toString();
    }

    /**
     * Reads the element saved by confirmShutdown and deserializes each child into a callback. The
     * element is removed afterwards so operations are resumed only once. If no element exists, an
     * empty list is returned. A deserialization failure throws before the removal, so the saved
     * element is left in place.
     */
    private static List<OperationManagerCallbackImplementation> loadResumableOperations(WritableDatabaseService service) throws DatabaseServiceException, XMLSerializationException {
        final WritableDatabaseService operationsDirectory = service.getHiddenFolder("resumableOperations", true);
        if(Arrays.asList(operationsDirectory.getHiddenElementNames()).contains("resumableOperations")) {
            Element element = operationsDirectory.getHiddenElement("resumableOperations", ProgressListener.EMPTY);
            List<OperationManagerCallbackImplementation> callbacks = new ArrayList<OperationManagerCallbackImplementation>();
            // JDOM's getChildren returns a raw List, hence the unchecked cast.
            for(Element childElement : (List<Element>) element.getChildren()) {
                OperationManagerCallbackImplementation callbackImplementation =
                        (OperationManagerCallbackImplementation)XMLSerializer.classFromXML(childElement, OperationManagerCallbackImplementation.class);
                callbacks.add(callbackImplementation);
            }
            operationsDirectory.removeHiddenElement("resumableOperations");
            return callbacks;
        }
        return Collections.emptyList();
    }

    static {
        // Registers the resume listener when the class is first loaded.
        ISeekServices.addListener(new ServiceResumeListener());
    }

    /**
     * Waits for service initialization and for the server variants, then marks resuming as started
     * and takes all pending services in one step under the list's lock. Each service is resumed
     * outside the lock.
     */
    public static void resumeOperations() {


        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

        waitForInitialization();

        final List<WritableDatabaseService> pendingServices;
        synchronized(pendingResumeServices) {
            resumeStarted = true;
            pendingServices = new ArrayList<WritableDatabaseService>(pendingResumeServices);
            pendingResumeServices.clear();
        }
        for(final WritableDatabaseService service : pendingServices) {
            resumeOperationsFrom(service);
        }
    }

    /**
     * Starts each loaded callback on its own low-priority thread through runResumedOperation. Load
     * failures are shown to the user only when the service is not shutting down; otherwise they
     * are ignored.
     */
    private static void resumeOperationsFrom(final WritableDatabaseService service) {
        try {
            List<OperationManagerCallbackImplementation> resumableOperations = loadResumableOperations(service);
            for(final OperationManagerCallbackImplementation callback : resumableOperations) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        runResumedOperation(callback);
                    }
                };

                // Same thread name and priority as operations started from a menu action.
                final Thread thread = new Thread(runnable, ".perform an operation on selected documents: "+callback.getOperation().getActionOptions().getName());
                thread.setPriority(3);
                thread.start();
            }

        } catch (DatabaseServiceException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog(
                        "Geneious could not resume your operations in progress: "+e.getMessage(),
                        "Could not resume operations",
                        null,
                        Dialogs.DialogIcon.INFORMATION
                );
            }
        } catch (XMLSerializationException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog(
                        "Geneious could not resume your operations in progress: "+e.getMessage(),
                        "Could not resume operations",
                        null,
                        Dialogs.DialogIcon.INFORMATION
                );
            }
        }
    }


    /**
     * Set by the initialization thread once variants for the existing server services are
     * registered and the service listener is in place; waitForInitialization polls it.
     */
    static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Returns at once when GeneiousRuntime is already initialized. Otherwise a daemon thread waits
     * for service initialization, adds variants for each existing server service, registers a
     * listener that adds or removes variants as server services appear or disappear, and finally
     * sets initialized.
     */
    private static void initServerOperations() {
        if(GeneiousRuntime.isInitialized()) {
            return;
        }
        Thread thread = new Thread("initializing Geneious Server Document Operations") {
            @Override
            public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

                // The double cast turns the service list into a list of GeneiousServerService
                // without a copy.
                List<GeneiousServerService> services = (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices();
                for(GeneiousServerService service : services) {
                    addServerOperations(service);
                }
                ServiceRegistry.getInstance().addGeneiousServiceListener(new GeneiousServiceListener() {
                    public void statusChanged(GeneiousService.ServiceStatus status) {
                    }

                    public void nameChanged() {
                    }

                    public void serviceTreeLabelChanged() {
                    }

                    public void iconsChanged() {
                    }

                    public void childServiceAdded(GeneiousService service) {
                        if(service instanceof GeneiousServerService) {
                            addServerOperations((GeneiousServerService)service);
                        }
                    }

                    public void setMessage(String message) {
                    }

                    public void childServiceRemoved(GeneiousService service) {
                        if(service instanceof GeneiousServerService) {
                            removeServerOperations((GeneiousServerService)service);
                        }
                    }
                });
                initialized.set(true);
            }
        };
        // A daemon thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Polls once per 1000 ms and has no timeout, so callers block until initialized is set.
     */
    private static void waitForInitialization() {
        while(!initialized.get()) {
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * Adds a variant of every base operation that can run on a server for one new service. The
     * values are copied first because putting into operationsById while iterating its values would
     * throw ConcurrentModificationException.
     */
    private static void addServerOperations(GeneiousServerService service) {
        synchronized (operationsById) {
            List<DocumentOperation> operations = new ArrayList<DocumentOperation>(operationsById.values());
            for(DocumentOperation operation : operations) {
                // Skipping existing variants prevents creating a variant of a variant.
                if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
                    GeneiousServerDocumentOperation newOperation = new GeneiousServerDocumentOperation(service, operation);
                    operationsById.put(newOperation.getUniqueId(), newOperation);
                }
            }
        }
    }

    /**
     * Removes this service's variant of each base operation, computing the keys with the same
     * uniqueIdFor used when they were added.
     */
    static void removeServerOperations(GeneiousServerService service) {
        synchronized (operationsById) {
            List<DocumentOperation> operations = new ArrayList<DocumentOperation>(operationsById.values());
            for(DocumentOperation operation : operations) {
                if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
                    String id = GeneiousServerDocumentOperation.uniqueIdFor(service, operation);
                    operationsById.remove(id);
                }
            }
        }
    }

    /**
     * Registers a new base operation's variants for every server service known now; services added
     * later go through addServerOperations.
     */
    private static void addServerVariants(DocumentOperation operation) {
        if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService service : (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices()) {
                    GeneiousServerDocumentOperation newOperation = new GeneiousServerDocumentOperation(service, operation);
                    operationsById.put(newOperation.getUniqueId(), newOperation);
                }
            }
        }
    }

    /**
     * Mirrors addServerVariants, removing by the same computed IDs. A service that is no longer
     * listed keeps any variant left under its ID.
     */
    private static void removeServerVariants(DocumentOperation operation) {
        if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService service : (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices()) {
                    String id = GeneiousServerDocumentOperation.uniqueIdFor(service, operation);
                    operationsById.remove(id);
                }
            }
        }
    }


    static {
        // Static initializers run in source order, so the resume listener is registered before the
        // server-operation initialization starts.
        initServerOperations();
    }



    /**
     * Saves resumable operations and asks the user whether to shut down while other operations
     * are still in progress. If the shutdown continues, the remaining operations are asked to cancel.
     * @return true iff the shutdown should continue
     */
    public static boolean confirmShutdown() {
        List<OperationManagerCallback> waitingResumableCallbacks = OperationManager.getCallbacks(true);
        List<OperationManagerCallback> waitingNonResumableCallbacks = OperationManager.getCallbacks(false);
        final List<String> blockingOperations = OperationManager.getBlockingCallbacks();

        // Callbacks are grouped by the hidden folder service returned for each one, so each folder
        // gets a single resumableOperations element whose children are the serialized callbacks.
        if(waitingResumableCallbacks.size() > 0) {
            try {
                Map<WritableDatabaseService, Element> platformData = new HashMap<WritableDatabaseService, Element>();
                for(OperationManagerCallback callback : waitingResumableCallbacks) {
                    WritableDatabaseService systemDatabase = ((OperationManagerCallbackImplementation)callback).getService().getHiddenFolder("resumableOperations", true);
                    Element data = platformData.get(systemDatabase);
                    if(data == null) {
                        data = new Element("resumableOperations");
                        platformData.put(systemDatabase, data);
                    }
                    data.addContent(XMLSerializer.classToXML("resumableOperation", callback));
                }

                for(Map.Entry<WritableDatabaseService, Element> entry : platformData.entrySet()) {
                    entry.getKey().addHiddenElement("resumableOperations", entry.getValue(), ProgressListener.EMPTY);
                }
            }
            catch (DatabaseServiceException e) {
                e.printStackTrace();
                // If saving fails, the resumable callbacks are treated as non-resumable: they are
                // listed in the prompt and cancelled below.
                waitingNonResumableCallbacks.addAll(waitingResumableCallbacks);
                Dialogs.showMessageDialog(
                        "Geneious could not save your resumable document operations.  They may not resume when you next start Genieous",
                        "Could not save resumable operations",
                        null, Dialogs.DialogIcon.INFORMATION
                );

            }
        }

        // The user is asked only when something would be lost. If every running callback was saved
        // and none is blocking, shutdown continues without a prompt.
        if(waitingNonResumableCallbacks.size() > 0 || blockingOperations.size() > 0) {
            if(!Dialogs.showYesNoDialog(
                    "The following operations are still in progress. Shutting down now will cancel them. Do you wish to shutdown?\n\n" +
                            "Operations in progress: "+describeOperations(waitingNonResumableCallbacks, blockingOperations),
                    "Operations in progress",null, Dialogs.DialogIcon.INFORMATION)) {
                return false;
            }
        }

        // Only non-resumable callbacks are cancelled; saved resumable ones keep their state until
        // they are resumed.
        for(OperationManagerCallback callback : waitingNonResumableCallbacks) {
            callback.getProgress().cancel();
        }

        // Waits up to 5000 ms, checking every 100 ms, for the cancelled callbacks to leave
        // OperationManager. Leftovers are logged, but shutdown still returns true.
        long waitTill = System.currentTimeMillis() + 5000;
        while(waitTill > System.currentTimeMillis() && OperationManager.getCallbacks(false).size() > 0) {
            Log.warn("waiting for operations to finish cancelling: "+ OperationManager.getCallbacks(false).size());
            ThreadUtilities.sleep(100);
        }
        if(OperationManager.getCallbacks(false).size() > 0) {
            Log.error("some operations did not cancel on shutdown "+describeOperations(OperationManager.getCallbacks(false), blockingOperations));
        }
        return true;
    }

    public static GeneiousAction getCurrentAction() {
        return currentAction;
    }

    public static DocumentOperation getOperationById(String id) {
        return operationsById.get(id);
    }

    /**
     * Returns a new list wrapping currentDocuments, built under selectionLock so it matches the
     * last selection update.
     */
    public static List<AnnotatedPluginDocument> getSelectedDocuments() {
        synchronized (selectionLock) {
            return new NullIgnoringList(currentDocuments);
        }
    }
}

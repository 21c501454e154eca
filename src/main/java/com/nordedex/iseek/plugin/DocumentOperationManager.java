/*
 * Keeps the registry of document operations and document actions shown as actions, tracks the
 * current document and sequence selection, and runs operations with progress, cancel and resumable
 * state. operationsById holds operations by unique id, plus one proxy per Geneious Server for
 * operations that can run there. The two action maps link each registered item to its UI action,
 * and updateSelection semi-disables actions whose signatures do not match. At shutdown, unfinished
 * operations are serialized into hidden database elements; resumeOperations restores and reruns
 * them.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.common.privateapi.DatabaseServiceRegistry;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.AnnotationGeneratorAction;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.ListenerRegistry;
import com.nordedex.iseek.gui.ViewerNameFormatter;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

public class DocumentOperationManager {
    /**
     * Holds every registered operation and category operation by unique id, plus server proxies
     * under ids built by GeneiousServerDocumentOperation.buildUniqueId. registerOperation refuses
     * an id already present.
     */
    private static final Map<String, DocumentOperation> operationsById = new HashMap<>();
    /**
     * Only operations with their own menu action appear here. Operations added to a category are
     * reached through the category operation, so this key set is the top-level list that
     * getOperations walks.
     */
    private static final Map<DocumentOperation, NordedexAction> operationActions = new HashMap<>();
    private static final Map<DocumentAction, NordedexAction> documentActionActions = new HashMap<>();
    /**
     * Set by applySelection and read by the action classes. It is read or replaced under
     * selectionLock.
     */
    static DocumentSelection currentDocuments;
    static GeneiousAction currentAction = null;
    /**
     * The sequence selection inside the current documents. It is reset to empty on each
     * document-selection change and kept only when applySelectionFromDocuments confirms it belongs
     * to those documents.
     */
    static SequenceSelection currentSelection = new SequenceSelection();
    /**
     * Guards currentDocuments and currentSelection together, so a reader sees a matching pair.
     */
    static final Object selectionLock = new Object();
    /**
     * Becomes true when resumeOperations drains pendingServices. Both are read and written under
     * the pendingServices lock.
     */
    static boolean servicesResumed = false;
    /**
     * Placeholder shown while no genome-alignment operation is registered. It is announced at
     * class load, withdrawn when the first operation joins that category, and announced again when
     * the category operation is removed.
     */
    private static GeneiousAction noAlignmentAction = new GeneiousAction(OperationCategories.createGenomeAlignmentOptions()) {
        public void actionPerformed(ActionEvent e) {
            Dialogs.showMessageDialog("<html><b>There are no Genome Alignment Plugins installed</b><br><br>To install plugins go to Plugins in the Tools menu.</html>", "No Genome Alignment Plugins Installed");
        }
    };
    static {
        // Runs at class load in this order: announce the placeholder, listen for writable database
        // services so their saved operations can be resumed, then start the background server
        // initialization.
        ListenerRegistry.fireActionAdded(noAlignmentAction);
        ISeekServices.addWritableDatabaseServicesListener(new WritableServicesListener());
        initializeServerOperations();
    }

    /**
     * Writable database services that appeared before resumeOperations ran. They are resumed
     * together there.
     */
    static List<WritableDatabaseService> pendingServices = new ArrayList<>();
    /**
     * Cleared by runOperation's focus listener; it decides whether new documents are selected when
     * an operation ends.
     */
    static boolean selectDocumentsAfterRun = true;

    public static void removeOperation(DocumentOperation operation, boolean allowRemoveChildren) {
        if(TestGeneious.isRunningTest()) {
            Log.debug("removeOperation " + operation.getUniqueId());
        }
        // Removal happens only if the registered instance under this id is this same object. A
        // different object sharing the id is left in place, and a warning is logged.
        if(operation != operationsById.get(operation.getUniqueId()))  {
            Log.warn("Not removing operation " + operation.getUniqueId());
            return;
        }
        operationsById.remove(operation.getUniqueId());
        // Server proxies are dropped together with their base operation, so resolveOperation can
        // no longer find them.
        removeServerVariants(operation);
        GeneiousActionOptions options = operation.getActionOptions();
        GeneiousActionOptions.Category category = options.getCategory();
        // Category members never got their own action, so only the category operation is updated.
        // When it reports true, it is removed itself with allowRemoveChildren false, so its
        // members are not visited again, and for genome alignment the placeholder returns.
        if (category != GeneiousActionOptions.Category.None && allowRemoveChildren) {
            OperationCategories.CategoryOperation categoryOperation = OperationCategories.getCategoryOperation(category);
            if (categoryOperation.removeOperation(operation)) {
                removeOperation(categoryOperation, false);
                if(category ==  GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    ListenerRegistry.fireActionAdded(noAlignmentAction);
                }
            }
            return;
        }
        GeneiousAction action;
        // The entry is removed under the map lock, but the removal event is fired after the lock
        // is released.
        synchronized (operationActions)
        {
            action = operationActions.get(operation);
            operationActions.remove(operation);
        }
        if (action != null)
            ListenerRegistry.fireActionRemoved(action);
    }

    /**
     * @param operation The operation to add
     */
    public static void registerOperationQuietly(DocumentOperation operation) {
        // Registers with neither category grouping nor a save prompt, so the operation gets its
        // own action unless its id is already taken.
        registerOperation(operation, false, false);
    }

    private static void registerOperation(final DocumentOperation operation, boolean addToCategory, boolean promptForSavingChangesFirst) {
        final GeneiousActionOptions options = operation.getActionOptions();
        String uniqueId = operation.getUniqueId();
        // A duplicate id is reported in a dialog and the later operation is ignored; the first
        // registration stays.
        if(operationsById.containsKey(uniqueId)) {
            Dialogs.showMessageDialog("There are multiple document operations with ID=" + uniqueId);
            return;
        }

        if(TestGeneious.isRunningTest()) {
            if(uniqueId != null && uniqueId.startsWith("PluginManagerTest")) {
                Log.warn("Add operation " + uniqueId);
            }
        }

        // The id is claimed before the action is built. Server variants are created for each
        // Geneious Server known at this moment; servers added later get theirs from
        // addServerOperations.
        operationsById.put(uniqueId, operation);
        addServerVariants(operation);

        if (options == null)
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null for operation "+operation.getUniqueId());
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        // With a category, the operation joins its category operation instead of getting an
        // action. When OperationCategories.addOperation returns true, the category operation is
        // registered in turn with addToCategory false, so the whole group gets one action, and the
        // first genome-alignment member withdraws the placeholder.
        if (addToCategory && category != GeneiousActionOptions.Category.None) {
            if (OperationCategories.addOperation(operation)) {
                if(category ==  GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    ListenerRegistry.fireActionRemoved(noAlignmentAction);
                }
                registerOperation(OperationCategories.getCategoryOperation(category), false, promptForSavingChangesFirst);
            }
            return;
        }

        // The same options both style the action and give the name used when it runs.
        NordedexAction action = new DocumentOperationAction(options , operation, promptForSavingChangesFirst, options);
        action.setHelp(operation.getHelp());
        synchronized (operationActions)
        {
            operationActions.put(operation, action);
        }
        ListenerRegistry.fireActionAdded(action);
    }


    /**
     * Builds the options shown in the operation's dialog. With no location options and no local
     * support it throws, with text that depends on whether the operation can use Geneious Server
     * and whether any server service exists. Otherwise the operation's options are computed
     * through OperationTracker.ResultTask; when location options exist, they are wrapped with the
     * results database in RemoteServiceOperationOptions.
     */
    static Options createOperationOptions(final DocumentOperation operation, AnnotatedPluginDocument[] documents, SequenceSelection sequenceSelection, WritableDatabaseService selectedDatabase) throws DocumentOperationException {
        OperationLocationOptions locationOptions = operation.getLocationOptions(documents);
        if(locationOptions == null && !operation.canRunOnLocalGeneious()) {
            // operation cannot be run locally, build a suitable error message
            String message;
            if(operation.canRunOnGeneiousServer()) {
                String prefix = "<b>Geneious Server\u2122 is required to run "+operation.getActionOptions().getName()+".</b><br><br>";
                if(GeneiousServerService.getGeneiousServerServices().isEmpty()) {
                    message = prefix+"The Geneious Server plugin is not installed, contact your system administrator to install it.";
                } else {
                    message = prefix+"However you are not logged into any Geneious Servers that support running it.  <br><br>If you have recently installed or updated the server then you may need to log in to Geneious Server from the Sources panel to the left.";
                }
            } else {
                message = "You have no computing service installed that are capable of running "+operation.getActionOptions().getName();
            }
            throw new DocumentOperationException(message);
        }
        // The input carries the documents, location choice, sequence selection and results
        // database to the operation's getOptions.
        final DocumentOperationInput input = new DocumentOperationInput(documents)
                .setLocationOptions(locationOptions)
                .setSequenceSelection(sequenceSelection)
                .setResultsLocation(selectedDatabase);


        Options options = new OperationTracker.ResultTask<Options>() {
            protected Options compute() throws DocumentOperationException {
                return operation.getOptions(input);
            }
        }.evaluate();
        // Only remote-capable runs are wrapped. getLocationOptions and unwrapRemoteOptions
        // recognise the wrapper later.
        if(locationOptions != null) {
            return new RemoteServiceOperationOptions(locationOptions, options, selectedDatabase);
        }
        return options;
    }

    /**
     * Resolves the operation selected in the UI. If the operation is to be run on a Geneious Server it is resolved
     * to the equivalent variant that runs on the selected Geneious Server.
     *
     * @param options the Options the user has selected
     * @param baseOperation the operation the user has selected
     * @return The operation to be run
     * @throws DocumentOperationException if anything goes wrong resolving the operation
     */
    static DocumentOperation resolveOperation(Options options, DocumentOperation baseOperation) throws DocumentOperationException {
        if (options != null) {
            OperationLocationOptions locationOptions = getLocationOptions(options);
            if(locationOptions != null) {
                GeneiousRemoteService remoteService = (GeneiousRemoteService) locationOptions.getSelectedLocation();

                if(remoteService instanceof GeneiousServerService) {
                   // if the operation is to be run on a geneious server, it may have proxy operations for each service,
                   // so lets check to see if we can resolve the selected operation to a "real" version
                    if(!baseOperation.canRunOnGeneiousServer()) {
                        GeneiousPlugin plugin = PluginUtilities.getPluginForDocumentOperation(baseOperation);
                        throw new DocumentOperationException("This version of the " + plugin.getName() + " does not support " +
                                "being run on Geneious Server.  Please use the version available for download from your " +
                                "Geneious Server.");
                    }

                    // Proxies are added by the background initializer, so this blocks, polling
                    // once a second, until it has finished.
                    waitForInitialization(); // block until the server document operations have been initialized
                    String uniqueId = GeneiousServerDocumentOperation.buildUniqueId((GeneiousServerService)remoteService, baseOperation);

                    // A missing proxy means this server's variants are not registered yet. The
                    // user is told to retry, rather than the base operation being run.
                    DocumentOperation proxyOperation = operationsById.get(uniqueId);
                    if(proxyOperation != null) {
                        return proxyOperation;
                    } else {
                        throw new DocumentOperationException("Operation not yet initialized for " + remoteService.getName() + ", please try again shortly.");
                    }

                }
            }
        }

        // Local runs and remote services other than Geneious Server keep the base operation. For
        // those, unwrapRemoteOptions later hands over the inner options.
        return baseOperation;
    }

    /**
     * Unwraps options for remote operations unless they are going to be run on a Geneious Server service,
     * otherwise returns these Options unchanged
     */
    static Options unwrapRemoteOptions(Options options) {
        if(options instanceof RemoteServiceOperationOptions) {
            OperationLocationOptions locationOptions = ((RemoteServiceOperationOptions)options).getLocationOptions();
            // Example: a wrapper whose selected location is a non-server remote service, or that
            // has no location options, yields its inner operation options. A wrapper for a
            // Geneious Server is returned unchanged.
            if(locationOptions == null || !(locationOptions.getSelectedLocation() instanceof GeneiousServerService)) {
                return ((RemoteServiceOperationOptions)options).getOperationOptions();
            }
        }
        return options;
    }

    /**
     * Returns the location options of the operation if there are any. Will return {@code null} if the options are
     * not for a remote operation.
     *
     * @return the remote location options, if there are any
     */
    static OperationLocationOptions getLocationOptions(Options options) {
        if(options == null) {
            return null;
        }
        if(options instanceof RemoteServiceOperationOptions)  {
            return ((RemoteServiceOperationOptions)options).getLocationOptions();
        }
        return null;
    }

    /**
     * Runs one operation synchronously on the calling thread, for new and resumed runs alike. It
     * shows a ProgressFrame and tracks the callback in OperationTracker during the run. On success
     * it discards the operation record, may select the new documents and completes the frame.
     * Operation errors are shown unless the user cancelled; Error and RuntimeException are
     * rethrown after the frame is completed.
     */
    static void runOperation(final OperationManagerCallbackImplementation callbackImpl)
     {
        ProgressFrame frame = null;
        final DocumentOperation operation = callbackImpl.getOperation();
        final List doclist = callbackImpl.getSelectedDocuments();
        try
        {
            // Reset for this run. The listener below clears it when the main window gains focus
            // from another visible frame, and then new documents are not selected at the end.
            selectDocumentsAfterRun = true;
            WindowFocusListener windowFocusListener = new WindowFocusListener() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    Window opposite = e.getOppositeWindow();
                    if(opposite instanceof JFrame) {
                        if(opposite.isVisible()) {
                            selectDocumentsAfterRun = false;
                        }
                    }
                }

                @Override
                public void windowLostFocus(WindowEvent e) {

                }
            };

            GeneiousActionOptions options = operation.getActionOptions();
            GuiUtilities.getMainFrame().addWindowFocusListener(windowFocusListener);
            frame = new ProgressFrame(options.getName(), "Performing "+options.getName());
            final AtomicReference frameReference = new AtomicReference<>(frame);
            SimpleListener simpleListener = new SimpleListener() {
                public void objectChanged() {
                    ProgressFrame frame = (ProgressFrame)frameReference.get();
                    if(frame != null) {
                        frame.getWindow().setVisible(false);
                    }
                }
            };
            // The Hide button only hides the progress window; the operation keeps running.
            frame.addFeedbackAction("Hide", simpleListener);
            callbackImpl.setProgressFrame(frame);
            // Progress is split between the operation and saving its results. Example: a fraction
            // of 0.25 gives 0.75 of the bar to performOperation and 0.25 to saving.
            double fraction = operation.getFractionOfTimeToSaveResults();
            final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(frame, 1-fraction, fraction);
            boolean callPerformDelete = false;
            try
            {
                // The callback is tracked before the operation starts, so shutdown sees it and can
                // save or cancel it.
                OperationTracker.addOperation(callbackImpl);
                OperationTracker.notifyOperationStarted(callbackImpl);
                new OperationTracker.VoidTask() {
                    protected void run() throws DocumentOperationException
                    {
                        operation.performOperation((AnnotatedPluginDocument[])doclist.toArray(new AnnotatedPluginDocument[doclist.size()]), compositeProgressListener, callbackImpl.getOptions(), callbackImpl.getSequenceSelection(), callbackImpl);
                    }
                }
                .execute();
                // Reached only when performOperation returned normally. The record is then
                // discarded with the frame's cancel state as its argument.
                callPerformDelete = true;
                boolean delete = frame.isCanceled();
                callbackImpl.discardOperationRecord(delete);
                GuiUtilities.getMainFrame().removeWindowFocusListener(windowFocusListener);
                // New documents are selected by URN only if focus did not move to another frame
                // and the run added at least one document.
                if(selectDocumentsAfterRun && callbackImpl.getAddedDocuments().size() > 0) {
                    List<URN> documents = new ArrayList<URN>();
                    for(AnnotatedPluginDocument document : callbackImpl.getAddedDocuments()) {
                        documents.add(document.getURN());
                    }
                    DocumentUtilities.selectDocuments(documents);
                }
                frame.setComplete();
            }
            finally
            {
                // If performOperation threw, the record is discarded with true, the same as for a
                // cancelled run.
                if(!callPerformDelete)
                {
                    callbackImpl.discardOperationRecord(true);
                }
                // These steps run after success and failure alike, so the callback never stays
                // tracked once the run has ended.
                callbackImpl.removeEmptySubfolders();
                OperationTracker.removeOperation(callbackImpl);

                callbackImpl.clearReferenceDocument();
            }
        }
        catch(DocumentOperationException e)
        {
            if (frame != null)
                {
                    frame.setComplete();

                    // A cancelled run ends silently. A cause of ProOnlyException is shown as an
                    // information dialog about an unavailable exporter instead of an error report.
                    if (!frame.isCanceled()) {

                        if (e.getCause() instanceof ProOnlyException) {
                            Dialogs.showMessageDialog(e.getMessage(), "Exporter Not Available", frame.getWindow(), Dialogs.DialogIcon.INFORMATION);
                        } else {
                            ErrorReporter.showError(e, true);
                        }
                    }
                }
        }
        catch(Error e)
        {
            // Unchecked failures still complete the frame before they propagate to the thread that
            // called runOperation.
            if(frame != null)
            {
                frame.setComplete();
            }
            throw e;
        }
        catch(RuntimeException e)
        {
            if(frame != null)
            {
                frame.setComplete();
            }
            throw e;
        }
    }

    public static void addOperation(DocumentOperation operation) {
        // Registers with category grouping and the save-changes prompt, unlike
        // registerOperationQuietly.
        registerOperation(operation, true, true);
    }

    public static void addDocumentAction(DocumentAction documentAction){
        // Both values are required up front because applySelection later reads the signatures for
        // every selection change.
        if (documentAction.getActionOptions() == null)
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        if (documentAction.getSelectionSignatures() == null)
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");

        DocumentActionRunner action = new DocumentActionRunner(documentAction.getActionOptions(), documentAction);
        synchronized (documentActionActions) {
            documentActionActions.put(documentAction, action);
        }
        ListenerRegistry.fireActionAdded(action);
    }

    public static void removeDocumentAction(DocumentAction documentAction){
        GeneiousAction action = documentActionActions.get(documentAction);
        synchronized (documentActionActions) {
            documentActionActions.remove(documentAction);
        }
        if (action != null)
            ListenerRegistry.fireActionRemoved(action);
    }

    /**
     * Lists operations that have their own action. With includeChildren, each category operation
     * is preceded by its members: a category with two members yields member, member, category,
     * with groups in HashSet order.
     */
    public static List<DocumentOperation> getOperations(boolean includeChildren){
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        for (DocumentOperation o : copyOperationKeys()) {
            if(includeChildren && o instanceof OperationCategories.CategoryOperation) {
                operations.addAll(((OperationCategories.CategoryOperation) o).getOperations());
            }
            operations.add(o);
        }
        return operations;
    }

    private static Set<DocumentOperation> copyOperationKeys() {
        synchronized (operationActions) {
            return new HashSet<DocumentOperation>(operationActions.keySet());
        }
    }


    /**
     * Returns a copy made under the lock, so callers can iterate while registrations change.
     */
    public static Collection<NordedexAction> getOperationActions() {
        synchronized (operationActions){
            return new HashSet<NordedexAction>(operationActions.values());
        }
    }

    public static Collection<NordedexAction> getDocumentActionActions() {
        synchronized (documentActionActions) {
            return new HashSet<NordedexAction>(documentActionActions.values());
        }
    }

    /**
     * Must be called on the Swing event thread, which is checked only when assertions are enabled.
     * The work runs through ThreadUtilities.invokeNowOrLater.
     */
    public static void updateSelection(final DocumentSelection selection, final GeneiousAction action) {
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySelection(selection, action);
            }
        });
    }

    /**
     * Replaces the document selection, clears the sequence selection, then re-evaluates every
     * operation and document action against it and lets each AnnotationGeneratorAction update.
     * Entries are copied under their locks and processed afterwards, so action updates and
     * listener calls never run while a registry lock is held.
     */
    private static void applySelection(DocumentSelection selection, GeneiousAction action) {
        synchronized (selectionLock)
        {
            currentDocuments = selection;
            currentSelection = new SequenceSelection();
        }

        // currentAction is written outside selectionLock; DocumentOperationAction reads it without
        // the lock as well.
        currentAction = action;

        Set<Map.Entry<DocumentOperation, NordedexAction>> entries;
        synchronized (operationActions)
        {
            entries = new HashSet<Map.Entry<DocumentOperation, NordedexAction>>(operationActions.entrySet());
        }

        for (Map.Entry<DocumentOperation, NordedexAction> entry : entries)
        {
            DocumentOperation operation = entry.getKey();
            NordedexAction geneiousAction = entry.getValue();
            // A non-matching action is semi-disabled, not removed. Its semi-disabled message
            // carries the operation's help text.
            boolean matches = DocumentSelectionSignature.matches(operation.getSelectionSignatures(), selection);
            updateActionName(operation, geneiousAction, matches, selection);
            geneiousAction.setSemiDisabledMessage(buildDisabledMessage(geneiousAction.getName(), operation.getHelp()));
            geneiousAction.setSemiDisabled(!matches);
        }
        Set<Map.Entry<DocumentAction, NordedexAction>> actionEntries;
        synchronized (documentActionActions) {
            actionEntries = new HashSet<Map.Entry<DocumentAction, NordedexAction>>(documentActionActions.entrySet());
        }
        for (Map.Entry<DocumentAction, NordedexAction> entry : actionEntries) {
            boolean matches = DocumentSelectionSignature.matches(entry.getKey().getSelectionSignatures(), selection);
            NordedexAction geneiousAction = entry.getValue();
            geneiousAction.setSemiDisabledMessage(buildDisabledMessage(geneiousAction.getName(), entry.getKey().getHelp()));
            geneiousAction.setSemiDisabled(!matches);
        }
        List<AnnotationGeneratorAction> list;
        synchronized (selectionListeners) {
            list = new ArrayList<AnnotationGeneratorAction>(selectionListeners);
        }
        for (AnnotationGeneratorAction generatorAction : list) {
            generatorAction.updateEnabledState();
        }
    }


    /**
     * Names the alignment category action "Pairwise Align..." or "Multiple Align..." depending on how many
     * sequences are selected.
     *
     * @param operation The operation being serviced
     * @param geneiousAction The action for that operation
     * @param selected Whether the action is enabled based on the selection signatures
     * @param selection The current selection
     */
    private static void updateActionName(DocumentOperation operation, NordedexAction geneiousAction, boolean selected, DocumentSelection selection) {
        DocumentOperation alignmentOperation = OperationCategories.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        if(alignmentOperation != null && operation.getUniqueId().equals(alignmentOperation.getUniqueId())) {
            if(!selected) {
                geneiousAction.setName("Pairwise/Multiple Align...");
            } else {
               // We must choose Pairwise or Multiple based on how many sequences were selected
                boolean isPairwise = false;
                if(selection.size() == 1) {
                    Integer numNucleotideSequences = (Integer)(((AnnotatedDocument)selection.get(0)).getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT));
                    Integer numProteinSequences = (Integer)(((AnnotatedDocument)selection.get(0)).getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT));
                    // A missing count field is null and never counts as pairwise.
                    isPairwise = ((numNucleotideSequences != null) && (numNucleotideSequences == 2)) || ((numProteinSequences != null) && (numProteinSequences == 2));
                } else if(selection.size() == 2) {
                    isPairwise = DocumentType.isSequence((AnnotatedPluginDocument)selection.get(0)) &&
                            DocumentType.isSequence((AnnotatedPluginDocument)selection.get(1));
                }
                String alignNameBase = isPairwise ? "Pairwise" : "Multiple";
                geneiousAction.setName(alignNameBase + " Align...");
            }
        }
    }


    /**
     * AnnotationGeneratorAction instances refreshed after each selection change; the list is
     * copied under its own lock before use.
     */
    private static final List<AnnotationGeneratorAction> selectionListeners = new ArrayList<AnnotationGeneratorAction>();
    public static void addSelectionListener(AnnotationGeneratorAction generatorAction) {
        synchronized (selectionListeners) {
            selectionListeners.add(generatorAction);
        }
    }
    public static void removeSelectionListener(AnnotationGeneratorAction generatorAction) {
        synchronized (selectionListeners) {
            selectionListeners.remove(generatorAction);
        }
    }

    public static void updateSelectionFromDocuments(final List<AnnotatedDocument> documents, final SequenceSelection sequenceSelection) {
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySelectionFromDocuments(documents, sequenceSelection);
            }
        });
    }

    /**
     * Keeps the reported sequence selection only when the documents match the current document
     * selection and are non-empty. In every other case it resets to an empty selection, so a
     * report about documents no longer selected cannot take effect.
     */
    private static void applySelectionFromDocuments(List<AnnotatedDocument> documents, SequenceSelection sequenceSelection) {
        synchronized (selectionLock)
        {
            if (ViewerNameFormatter.matchesDocuments(documents, currentDocuments)) {
                if (documents.isEmpty())
                    currentSelection = new SequenceSelection();
                else
                    currentSelection = sequenceSelection;
            }
            else {
                currentSelection = new SequenceSelection();
            }
        }
    }

    /**
     * Example: "Pairwise Align..." with null help gives "<html>Pairwise Align cannot be performed
     * on the selected documents.<br><br><b>Help:</b><br><br>No help available for this
     * operation</html>".
     */
    private static String buildDisabledMessage(String actionName, String actionHelp) {
        if (actionHelp == null)
            actionHelp = "No help available for this operation";
        if (actionName.endsWith("..."))
            actionName = actionName.substring(0, actionName.length()-3);
        return "<html>"+actionName+" cannot be performed on the selected documents.<br><br>" +
                "<b>Help:</b><br><br>"+actionHelp+"</html>";

    }

    public static void reapplySelection() {
        // Reruns the full update with the stored selection and action. It must also run on the
        // Swing event thread, since updateSelection asserts that.
        updateSelection(currentDocuments, currentAction);
    }

    /**
     * Aligns the given sequences with the alignment category operation and returns the single
     * alignment produced. It returns null if the options dialog is cancelled or the operation
     * returns null. The options dialog runs on the UI thread via AlignmentOptionsDialogRunner; the
     * alignment runs on the calling thread through OperationTracker.ResultTask. It throws for
     * fewer than two sequences, mixed amino-acid and other sequences, a result count other than
     * one, or a non-alignment result.
     */
    public static SequenceAlignmentDocument alignSequences(List<SequenceDocument> sequenceDocuments, ProgressListener progressListener) throws DocumentOperationException {
        SettingsFlusher.flush();
        final OperationCategories.CategoryOperation operation = OperationCategories.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        final AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[sequenceDocuments.size()];
        final AtomicReference optionsReference = new AtomicReference(null);
        if(sequenceDocuments.size() < 2) {
            throw new DocumentOperationException("An Alignment requires at least 2 sequences!");
        }
        boolean amino = sequenceDocuments.get(0) instanceof AminoAcidSequenceDocument;
        // Each sequence is compared with the first. For example, two amino-acid sequences followed
        // by a nucleotide one fail at index 2, after two documents were wrapped.
        for(int i = 0; i < sequenceDocuments.size(); i++) {
            boolean currentAmino = sequenceDocuments.get(i) instanceof AminoAcidSequenceDocument;
            if(currentAmino != amino) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            documents[i] = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocuments.get(i));
        }

        final AtomicBoolean confirmed = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new AlignmentOptionsDialogRunner(optionsReference, operation, documents, confirmed));
        if(!confirmed.get()) {
            return null;
        }

        // Without a listener, a new ProgressFrame is shown; a listener that was passed in is
        // reused with a new message.
        if(progressListener == null) {
            progressListener = new ProgressFrame("Alignment", "Performing Alignment");
        } else {
            progressListener.setMessage("Performing Alignment");
        }
        final ProgressListener finalProgressListener = progressListener;
        List<AnnotatedPluginDocument> result = new OperationTracker.ResultTask<List<AnnotatedPluginDocument>>() {
            protected List<AnnotatedPluginDocument> compute() throws DocumentOperationException {
                return operation.performOperation(documents, finalProgressListener, (Options)optionsReference.get());
            }
        }.evaluate();
        if(result == null) {
            return null;
        }
        if(result.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found "+result.size()+", expected 1)");
        }
        PluginDocument pluginDocument = result.get(0).getDocumentOrThrow(DocumentOperationException.class);
        if(DocumentType.isAlignment(pluginDocument)) {
            return (SequenceAlignmentDocument) pluginDocument;
        }
        throw new DocumentOperationException("Incorrect Document type returned.");
    }

    /**
     * Example: running "Align" and "Build Tree" plus server operation "job" gives "Align, Build
     * Tree, job".
     */
    private static String describeOperations(List<OperationManagerCallback> runningOperations, List<String> activeServerOperations) {
        StringBuilder sb = new StringBuilder();
        for(OperationManagerCallback callback : runningOperations) {
            if(sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(callback.getOperation().getActionOptions().getName());
        }
        for(String id : activeServerOperations) {
            if(sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Collects saved operations from every writable database. Any database or XML failure shows
     * one dialog and returns an empty list, including when earlier databases had already been
     * read.
     */
    public static List<OperationManagerCallbackImplementation> loadResumableOperations() {
        try {
            List<OperationManagerCallbackImplementation> resumableOperations = new ArrayList<OperationManagerCallbackImplementation>();
            for(WritableDatabaseService service : (List<WritableDatabaseService>) (List) DatabaseServiceRegistry.getWritableDatabaseServices()) {
                resumableOperations.addAll(getResumableOperations(service));
            }
            return resumableOperations;
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Geneious could not resume your document operations in progress.", "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Geneious could not resume your document operations in progress.", "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
        }
        return Collections.emptyList();
    }

    private static List<OperationManagerCallbackImplementation> getResumableOperations(WritableDatabaseService service) throws DatabaseServiceException, XMLSerializationException {
        // Reads the resumableOperations hidden element, deserializes each child as a callback,
        // then removes the element, so each saved batch is handed out once. With no such element,
        // the result is an empty immutable list.
        List<OperationManagerCallbackImplementation> resumableOperations;  WritableDatabaseService hidden = service.getHiddenFolder("resumableOperations", true);
        if (Arrays.asList(hidden.getHiddenElementNames()).contains("resumableOperations")) {
            Element operationsElement = hidden.getHiddenElement("resumableOperations", ProgressListener.EMPTY);

            resumableOperations = new ArrayList<OperationManagerCallbackImplementation>();
            for (Object o : operationsElement.getChildren()) {
                resumableOperations.add((OperationManagerCallbackImplementation)XMLSerializer.classFromXML((Element)o, OperationManagerCallbackImplementation.class));
            }
            hidden.removeHiddenElement("resumableOperations");
        }
        else
        {
            resumableOperations = Collections.emptyList();
        }
        return resumableOperations;
    }


    public static void resumeOperations() {
        // Waits first for service initialization and for the server operations to be ready, then
        // resumes every service that arrived earlier.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        waitForInitialization();

        List<WritableDatabaseService> services;

        // The flag is set and the list drained under the same lock that
        // WritableServicesListener.serviceAdded takes. A service added concurrently is therefore
        // either in the drained list or handled by the listener, never both and never neither.
        synchronized(pendingServices) {
            servicesResumed = true;
            services = new ArrayList<WritableDatabaseService>(pendingServices);
            pendingServices.clear();
        }

        for(WritableDatabaseService service : services) {
            resumeOperationsFor(service);
        }
    }

    /**
     * Each restored operation gets its own low-priority thread running runOperation, so several
     * resume side by side. Errors from a service that is shutting down are ignored; other errors
     * show a dialog.
     */
    static void resumeOperationsFor(WritableDatabaseService service) {
        try {
            List<OperationManagerCallbackImplementation> resumableOperations = getResumableOperations(service);

            for(final OperationManagerCallbackImplementation callbackImpl : resumableOperations) {
                Runnable r = new Runnable() {
                    public void run() {
                        runOperation(callbackImpl);
                    }
                };
                Thread t = new Thread(r, ".perform an operation on selected documents: " + callbackImpl.getOperation().getActionOptions().getName());
                t.setPriority(3);
                t.start();
            }

        } catch(DatabaseServiceException e) {
            if(service.hasShutdownOrStartedShuttingDown()) {
                return;
            }
            e.printStackTrace();
            Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
        }
        catch(XMLSerializationException e)
        {
            if(service.hasShutdownOrStartedShuttingDown()) {
                return;
            }
            e.printStackTrace();
            Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /////////////////////////////////////////////////////////////////
    // Non-local operations
    /////////////////////////////////////////////////////////////////
    static AtomicBoolean serverOperationsReady = new AtomicBoolean(false);
    /**
     * Starts the background ServerOperationsInitializer unless settings flushing is suspended.
     */
    private static void initializeServerOperations()
    {
        if (SettingsFlusher.isSuspended()) {
            return;
        }
        Thread thread = new ServerOperationsInitializer("initializing Geneious Server Document Operations");
        // The thread is a daemon, so a still-waiting initializer does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
    /**
     * Polls once per second and returns at once when the flag is already set.
     */
    private static void waitForInitialization()
    {
        while (!serverOperationsReady.get()) {
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * Adds one proxy per base operation that can run on a Geneious Server; existing proxies are
     * skipped, so no proxy of a proxy is made. The values are copied first because the map changes
     * inside the loop.
     */
    static void addServerOperations(GeneiousServerService serverService) {
        synchronized (operationsById) {
            for(DocumentOperation operation : new ArrayList<DocumentOperation>(operationsById.values())) {
                if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
                    GeneiousServerDocumentOperation proxy = new GeneiousServerDocumentOperation(serverService, operation);
                    operationsById.put(proxy.getUniqueId(), proxy);
                }
            }
        }
    }

    /**
     * Rebuilds each proxy id for this server from the base operations and removes it.
     */
    static void removeServerOperations(GeneiousServerService serverService) {
        synchronized (operationsById) {
            for(DocumentOperation operation : new ArrayList<DocumentOperation>(operationsById.values())) {
                if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
                    operationsById.remove(GeneiousServerDocumentOperation.buildUniqueId(serverService, operation));
                }
            }
        }
    }

    /**
     * Counterpart run at registration: one proxy for each Geneious Server already known.
     */
    private static void addServerVariants(DocumentOperation operation) {
        if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService serverService : (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices()) {
                    GeneiousServerDocumentOperation proxy = new GeneiousServerDocumentOperation(serverService, operation);
                    operationsById.put(proxy.getUniqueId(), proxy);
                }
            }
        }
    }

    private static void removeServerVariants(DocumentOperation operation) {
        if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService serverService : (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices()) {
                    String proxyId = GeneiousServerDocumentOperation.buildUniqueId(serverService, operation);
                    operationsById.remove(proxyId);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////
    // Shutting down
    /////////////////////////////////////////////////////////////////
    public static boolean shutdown()
    {
        List<OperationManagerCallback> operations = OperationTracker.getOperations(true);
        List<OperationManagerCallback> runningOperations = OperationTracker.getOperations(false);
        List<String> activeServerOperations = OperationTracker.getServerOperationNames();

        if(operations.size() > 0)
        {
            try {
                // Saved operations are grouped by the hidden folder of their results database, so
                // each database gets one resumableOperations element with one child per operation.
                // For example, three operations over two databases produce two writes.
                Map<WritableDatabaseService, Element> databaseElements = new HashMap<WritableDatabaseService, Element>();
                for(OperationManagerCallback callback : operations) {
                    WritableDatabaseService databaseService = ((OperationManagerCallbackImplementation)callback).getSelectedDatabase();
                    WritableDatabaseService hiddenFolder = databaseService.getHiddenFolder("resumableOperations", true);
                    Element operationsElement = databaseElements.get(hiddenFolder);
                    if(operationsElement == null)   {
                        operationsElement = new Element("resumableOperations");
                        databaseElements.put(hiddenFolder, operationsElement);
                    }
                    operationsElement.addContent(XMLSerializer.classToXML("resumableOperation", callback));
                }
                for(Map.Entry<WritableDatabaseService, Element> entry : databaseElements.entrySet()) {
                    entry.getKey().addHiddenElement("resumableOperations", entry.getValue(), ProgressListener.EMPTY);
                }
            } catch(DatabaseServiceException e) {
                e.printStackTrace();
                // If saving fails, those operations are treated as running, so the user is warned
                // and they are cancelled.
                runningOperations.addAll(operations);
                Dialogs.showMessageDialog("Geneious could not save your resumable document operations.  They may not resume when you next start Genieous", "Could not save resumable operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }

        if((!runningOperations.isEmpty() || !activeServerOperations.isEmpty()) &&
            !Dialogs.showYesNoDialog("The following operations are still in progress. Shutting down now will cancel them. Do you wish to shutdown?"+
                    "\n\nOperations in progress: " + describeOperations(runningOperations, activeServerOperations)
                , "Operations in progress", null, Dialogs.DialogIcon.INFORMATION))
        {
            return false;
        }
        for(OperationManagerCallback callback : runningOperations)
        {
            callback.getProgressListener().cancel();
        }
        // Polls every 100 ms for up to 5 s (5 * 1000 ms). Operations still tracked afterwards are
        // only logged, and shutdown goes ahead.
        long timeout = System.currentTimeMillis() + 5 * 1000;
        while(timeout > System.currentTimeMillis() && OperationTracker.getOperations(false).size() > 0)
        {
            Log.warn("waiting for operations to finish cancelling: " + OperationTracker.getOperations(false).size());
            ThreadUtilities.sleep(100);
        }
        if(OperationTracker.getOperations(false).size() > 0)
        {
            Log.error("some operations did not cancel on shutdown " + describeOperations(OperationTracker.getOperations(false), activeServerOperations));
        }
        return true;
    }

    public static GeneiousAction getCurrentAction() {
        return currentAction;
    }

    public static DocumentOperation getOperation(String operationId) {
        // Server proxy ids resolve here as well, since proxies share this map.
        return operationsById.get(operationId);
    }

    public static List<AnnotatedPluginDocument> getSelectedDocuments() {
        // The list is built under selectionLock so it reads a consistent currentDocuments.
        synchronized (selectionLock) {
            return new NullIgnoringList<AnnotatedPluginDocument>(currentDocuments);
        }
    }

}

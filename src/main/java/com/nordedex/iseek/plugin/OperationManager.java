package com.nordedex.iseek.plugin;

import com.nordedex.components.ObjectOrderingDialog;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentNameWrapper;
import com.nordedex.core.documents.DefaultDocumentFields;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.common.documents.DocumentCache;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.gui.DocumentListUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Keeps the registered operations, their menu actions and the current document selection, all in
 * static state. Each map is written only while locked on itself, and currentDocuments and
 * currentSelection are written only while holding selectionLock.
 */
public class OperationManager {
    private static final Map<String, DocumentOperation> operationsById = new HashMap<String, DocumentOperation>();
    private static final Map<DocumentOperation, NordedexAction> actionsByOperation = new HashMap<DocumentOperation, NordedexAction>();
    private static final Map<DocumentAction, NordedexAction> actionsByDocumentAction = new HashMap<DocumentAction, NordedexAction>();
    static DocumentList currentDocuments;
    static GeneiousAction currentAction = null;
    static final List<String> operationsInProgress = Collections.synchronizedList(new ArrayList<String>());
    static final List<ProgressFrame> progressFrames = Collections.synchronizedList(new ArrayList<ProgressFrame>());

    static SequenceSelection currentSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
    static final Object selectionLock = new Object();

    /** Removes an operation.
     * @param operation The {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation} to remove
     * @param groupByCategory If true and the operation has a category, it is removed from that category;
     * otherwise its own action is removed. */
    public static void removeOperation(DocumentOperation operation, boolean groupByCategory) {
        // Only the exact instance that was registered under this ID is removed. If a different
        // operation has the same ID, the call does nothing, so a duplicate that was refused at
        // registration cannot remove the one that is registered.
        if(operation != operationsById.get(operation.getUniqueId())) {
            return;
        }
        operationsById.remove(operation.getUniqueId());
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        // This test must match the one in registerOperation. An operation registered inside a
        // category has no entry in actionsByOperation, so it has to be taken out of its category
        // operation instead.
        if(category != GeneiousActionOptions.Category.None && groupByCategory) {
            OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(category);
            categoryOperation.removeSubOperation(operation);
        } else  {
            NordedexAction actionToRemove;
            synchronized(OperationManager.actionsByOperation) {
                actionToRemove = OperationManager.actionsByOperation.get(operation);
                OperationManager.actionsByOperation.remove(operation);
            }
            if(actionToRemove != null) {
                ActionsManager.removeAction(actionToRemove);
            }
        }
    }

    /** Adds an operation to the main menu, or to its category if groupByCategory is set and it has one. */
    private static void registerOperation(final DocumentOperation operation, final boolean groupByCategory,
                                          final boolean promptForChangesFirst)
    {
        final GeneiousActionOptions actionOptions = operation.getActionOptions();
        final String opId = operation.getUniqueId();
        // Duplicate IDs are reported to the user instead of being thrown, so the first operation
        // registered under an ID stays and later ones are ignored.
        if(OperationManager.operationsById.containsKey(opId)) {
            Dialogs.showMessageDialog("There are multiple document operations with ID="+opId);
            return;
        }
        // The ID is recorded before the null check below. An operation that throws there still
        // holds its ID, and a second registration with that ID will be refused.
        OperationManager.operationsById.put(opId, operation);
        if(actionOptions == null) {
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null for opeation "+operation.getUniqueId());
        }
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if(groupByCategory && category != GeneiousActionOptions.Category.None) {
            // The category operation is registered only when addOperation returns true. The false
            // flag makes it get its own action instead of looping back into a category.
            if(OperationCategoryManager.addOperation(operation)) {
                registerOperation(OperationCategoryManager.getCategoryOperation(category), false,
                        promptForChangesFirst);
            }
        } else {
            NordedexAction action = new NordedexAction(actionOptions) {
                public void actionDone(final ActionEvent e) {
                    List<AnnotatedDocument> toRun;
                    //Read the current documents under the selection lock so that a concurrent call to
                    //setCurrentDocuments cannot change them while they are being read
                    synchronized (OperationManager.selectionLock) {
                        // The documents are copied under the lock and read only from this copy
                        // afterwards. The later check against currentDocuments tells whether the
                        // selection changed while the dialogs were open.
                        toRun = DocumentList.Utilities.asList(OperationManager.currentDocuments);
                    }

                    // The save prompt appears only when this operation needs documents, meaning it
                    // has at least one signature. If the user declines, or saving fails and they
                    // refuse to continue, the operation is abandoned.
                    if(currentAction != null && promptForChangesFirst && operation.getSelectionSignatures().length > 0) {
                        String description = "There are currently unsaved changes to "+(toRun.size() > 1 ? "these documents" : "this document") +
                                ". " +
                                "Do you want to save those changes so that they apply to this operation?";
                        if(!ViewersPanelUtilities.saveChangesBeforeContinuing(currentAction, description, "Changes could not be saved. Do you want to perform the operation anyway without the changes?", null)) {
                            return;
                        }
                    }

                    String orderingMsg = operation.getOrderDependentOperationMessage();
                    // A non-null message means the result depends on document order, so the user
                    // must order the documents. Cancelling the ordering dialog cancels the
                    // operation.
                    if(orderingMsg != null) {
                        List<AnnotatedDocumentNameWrapper> toOrder = AnnotatedDocumentNameWrapper.convertFrom(toRun);
                        if(ObjectOrderingDialog.showOrderingDialog(orderingMsg, toOrder)) {
                            toRun = AnnotatedDocumentNameWrapper.convertTo(toOrder);
                        } else {
                            return;
                        }
                    }
                    List<AnnotatedPluginDocument> toRun2 = new ArrayList<AnnotatedPluginDocument>();
                    for(AnnotatedDocument doc : toRun) {
                        toRun2.add((AnnotatedPluginDocument)doc);
                    }
                    final List<AnnotatedPluginDocument> docs = toRun2;
                    Runnable runnable = new Runnable() {
                        public void run() {
                            performAction(actionOptions.getName(), docs);
                        }
                    };

                    Thread thread = new Thread(runnable, "perform an operation on selected documents");
                    // The work runs at a priority below the default of 5, on its own thread, so
                    // the UI thread stays responsive while the operation and its dialogs run.
                    thread.setPriority(3);
                    thread.start();
                }

                private void performAction(final String actionOptionsName, List<AnnotatedPluginDocument> docs) {
                    DocumentCache cache = new DocumentCache();
                    // Loading here happens before the options dialog. If loading fails or is
                    // cancelled the operation quits, and the later load at line 226 is skipped so
                    // documents are not loaded twice.
                    if(operation.loadDocumentsBeforeShowingOptions()) {
                        if(!cache.loadInternalDocuments(docs, true, null)) {
                            return;
                        }
                    }
                    Utils.assertIsNotDispatchThread();

                    Logs.fine("doing operation " + actionOptions.getName());
                    ProgressFrame pf = null;
                    final AnnotatedPluginDocument[] docObjs = docs.toArray(
                            new AnnotatedPluginDocument[docs.size()]
                    );
                    try {
                        // This starts out true for every run. Only the focus listener clears it,
                        // when the main frame regains focus from another visible frame while the
                        // operation runs, and the result decides how saveDocuments treats the new
                        // documents.
                        resultsAddedInBackground = true;
                        WindowFocusListener windowFocusListener = new WindowFocusListener() {
                            public void windowGainedFocus(WindowEvent e) {
                                Window oppositeWindow = e.getOppositeWindow();
                                if(oppositeWindow instanceof JFrame && oppositeWindow.isVisible()) {
                                    resultsAddedInBackground = false;
                                }
                            }

                            public void windowLostFocus(WindowEvent e) {
                            }
                        };

                        SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);

                        //we must do this within a synchronized block of selection lock in case another call to setCurrentDocuments occurs
                        synchronized (OperationManager.selectionLock) {
                            // The sequence selection is passed on only if the documents being run
                            // are still the current selection. Otherwise an empty selection is
                            // used, so that intervals from other documents are never applied.
                            if(DocumentListUtilities.containsSameDocuments(Arrays.asList(docObjs), currentDocuments)) {
                                selection = currentSelection;
                            }
                        }
                        final SequenceSelection finalSelection = selection;

                        final AtomicReference<Options> refToOptions = new AtomicReference<Options>(null);
                        final AtomicBoolean accepted = new AtomicBoolean(false);
                        // Show a dialog, before performing the operation,
                        // so that the user can choose options.
                        ThreadUtilities.invokeNowOrWait(new Runnable() {
                            public void run() {
                                try {
                                    // Creating the options and showing the dialog both happen on
                                    // the UI thread. The AtomicReference and AtomicBoolean carry
                                    // the results back to this worker thread once invokeNowOrWait
                                    // has returned.
                                    refToOptions.set(operation.getOptions(finalSelection, docObjs));
                                    accepted.set(Dialogs.showOptionsDialog(refToOptions.get(),
                                            operation.getActionOptions().getName(), true));
                                } catch (DocumentOperationException ex) {
                                    Dialogs
                                            .showMessageDialog(ex.getMessage(), "Operation failed",
                                                    null, Dialogs.DialogIcon.INFORMATION);
                                    accepted.set(false);
                                }

                            }
                        });
                        if(!accepted.get()) {
                            //The user doesn't want to do this operation now...
                            return;
                        }
                        WritableDatabaseService destService = null;
                        // For a document generator, the destination is asked for before any work
                        // starts, so cancelling that choice costs nothing. For other operations it
                        // is asked for only if results actually come back (line 263).
                        if(operation.isDocumentGenerator()) {
                            destService = ResultsManager.resolveDestination(false, null, null, null, null, null);
                            if(destService == null) {
                                return;
                            }
                        }
                        if(operation.loadDocumentsBeforeRunningOperation() && !operation.loadDocumentsBeforeShowingOptions()) {
                            if(!cache.loadInternalDocuments(docs, true, null)) {
                                return;
                            }
                        }
                        GuiUtilities.getMainFrame().addWindowFocusListener(windowFocusListener);

                        pf = new ProgressFrame(actionOptions.getName(), "Performing "+actionOptions.getName(), 1000, false);
                        double saveResultsFraction = operation.getFractionOfTimeToSaveResults();
                        // The progress bar is split between running the operation and saving its
                        // results. For example, a save fraction of 0.2 gives 0.8 of the bar to
                        // running and 0.2 to saving.
                        CompositeProgressListener cpl = new CompositeProgressListener(pf, new double[] { 1 - saveResultsFraction, saveResultsFraction });
                        try {
                            // Entries here are what confirmAndShutdown lists and cancels. The
                            // finally block removes them, so even an operation that throws is not
                            // counted as still running.
                            synchronized (operationsInProgress) {
                                operationsInProgress.add(actionOptionsName);
                            }
                            synchronized (progressFrames) {
                                progressFrames.add(pf);
                            }
                            List<AnnotatedPluginDocument> result = operation.performOperation(docObjs, cpl, refToOptions.get(), selection);
                            // The listener is removed only on this normal path. If
                            // performOperation throws, it stays attached to the main frame.
                            GuiUtilities.getMainFrame().removeWindowFocusListener(windowFocusListener);
                            if(!pf.isCanceled()) {
                                Logs.fine("creating document");
                                if(result != null && result.size() > 0) {
                                    cpl.beginNextSubtask("Saving results");
                                    // The saving share of the bar is split 25:75 between checking
                                    // each result document and writing them all. The check stage
                                    // is then split evenly across the documents.
                                    double[] divisions = new double[] {25, 75};
                                    CompositeProgressListener resultChecker = new CompositeProgressListener(cpl, divisions);
                                    CompositeProgressListener resultSaver = new CompositeProgressListener(resultChecker, result.size());
                                    for(AnnotatedPluginDocument newObj : result) {
                                        resultSaver.beginSubtask();
                                        // Any null or invalid result document fails the whole
                                        // batch before anything is saved, so a bad result never
                                        // leaves a partial save behind.
                                        if(newObj == null) {
                                            throw new RuntimeException("The operation "+ operation.getActionOptions().getName() + " generated a null document (not allowed).");
                                        }
                                        String invalidReason = DefaultDocumentFields.confirmDocumentValid(
                                                newObj.getDocumentOrThrow(true, resultSaver, DocumentOperationException.class));
                                        if (invalidReason != null) {
                                            throw new DocumentOperationException("The operation "+ operation.getActionOptions().getName() + " generated an invalid document: "+invalidReason);
                                        }
                                    }
                                    if (destService == null) {
                                        destService = ResultsManager.resolveDestination(false, null, null, null, null, null);
                                        if(destService == null) {
                                            return;
                                        }
                                    }
                                    resultChecker.beginNextSubtask();
                                    ResultsManager.saveDocuments(null, result, destService, resultsAddedInBackground, true,
                                            new ArrayList(), true, resultChecker, false);
                                }
                            }
                            pf.setComplete();
                        } finally {
                            synchronized (operationsInProgress) {
                                operationsInProgress.remove(actionOptionsName);
                            }
                            synchronized (progressFrames) {
                                progressFrames.remove(pf);
                            }
                        }
                    } catch (DocumentOperationException e1) {
                        // A cancellation produces no message. Any other failure gets a message
                        // only if the user has not cancelled the progress frame, and none at all
                        // if it failed before the frame was created.
                        if (!(e1 instanceof DocumentOperationException.Canceled)) {
                            String reason = e1.getMessage();
                            if (reason == null) {
                                reason = "unknown reason";
                            }

                            if (pf != null) {
                                pf.setComplete();
                                if (!pf.isCanceled()) {
                                    Dialogs.showMessageDialog(reason, "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
                                }
                            }
                        }
                    } catch (Error ex) {
                        if (pf != null) {
                            pf.setComplete();
                        }
                        throw ex;
                    } catch (RuntimeException rx) {
                        if (pf != null) {
                            pf.setComplete();
                        }
                        throw rx;
                    }
                }
            };
            action.setHelp(operation.getHelp());
            synchronized (OperationManager.actionsByOperation) {
                OperationManager.actionsByOperation.put(operation, action);
            }
            ActionsManager.addAction(action);
        }
    }

    /** Adds an operation to the main menu. */
    public static void addOperation(DocumentOperation operation) {
        registerOperation(operation, true, true);
    }

    /**
     * Every run sets and reads this one static flag, so operations running at the same time share
     * it.
     */
    static boolean resultsAddedInBackground = true;

    /** Adds a document action. It runs on a background thread when clicked. If the current selection does not meet
     * its signature requirements, the action is semi-disabled.
     */
    public static void addDocumentAction(final DocumentAction action) {
        if(action.getActionOptions() == null) {
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        }
        if(action.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");
        }
        NordedexAction biomAction = new NordedexAction(action.getActionOptions()) {
            public void actionDone(final ActionEvent e) {
                MemoryDocumentList docs;
                //read currentDocuments under the selection lock so it cannot change while being copied
                synchronized (OperationManager.selectionLock) {
                    if(currentDocuments != null) {
                        // The selection is copied into its own list so that the action keeps a
                        // fixed set of documents even if the selection changes. A null selection
                        // becomes an empty list rather than null.
                        docs = new MemoryDocumentList(currentDocuments);
                    } else {
                        docs = new MemoryDocumentList();
                    }
                }
                final AnnotatedPluginDocument[] docObjs = DocumentList.Utilities.getInternalAnnotatedDocuments(docs);

                Runnable runnable = new Runnable() {
                    public void run() {
                        action.actionPerformed(docObjs);
                    }
                };

                Thread thread = new Thread(runnable, "Perform a document action");
                thread.setPriority(3);
                thread.start();
            }
        };
        synchronized (OperationManager.actionsByDocumentAction) {
            OperationManager.actionsByDocumentAction.put(action, biomAction);
        }
        ActionsManager.addAction(biomAction);
    }

    /** Removes a document action. */
    public static void removeDocumentAction(DocumentAction action) {
        // The read happens outside the lock, but only the removal itself is synchronized.
        NordedexAction actionToRemove = actionsByDocumentAction.get(action);
        synchronized (OperationManager.actionsByDocumentAction) {
            OperationManager.actionsByDocumentAction.remove(action);
        }
        if(actionToRemove != null) {
            ActionsManager.removeAction(actionToRemove);
        }
    }

    /** @return A list of all operations that have their own action.
     *
     * @param recursive If true, recurse through category operations and also return their sub operations.
     */
    public static List<DocumentOperation> getOperations(boolean recursive) {
        List<DocumentOperation> toReturn = new ArrayList<DocumentOperation>();
        for(DocumentOperation operation : getRegisteredOperations()) {
            // Sub-operations are added before their category operation, and only one level deep.
            if(recursive && operation instanceof OperationCategoryManager.CategoryOperation) {
                toReturn.addAll(((OperationCategoryManager.CategoryOperation)operation).getSubOperations());
            }
            toReturn.add(operation);
        }

        return toReturn;
    }

    /**
     * The keys are copied under the lock so callers can iterate the copy without holding it.
     * Operations that live only inside a category are not keys, so they are not included.
     */
    private static Set<DocumentOperation> getRegisteredOperations() {
        synchronized(actionsByOperation) {
            return new HashSet<DocumentOperation>(actionsByOperation.keySet());
        }
    }

    /** Sets which documents are currently selected and updates which actions are enabled
     * @param docObjs The current selection
     * @param selectedAction The action that was responsible for this set of documents being selected.  May be null. */
    public static void setCurrentDocuments(DocumentList docObjs, GeneiousAction selectedAction) {
        synchronized (selectionLock) {
            currentDocuments = docObjs;
            // Any new document selection clears the sequence selection. setSequenceSelection must
            // be called after this to set it again.
            currentSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
        }
        currentAction = selectedAction;
        Set<Map.Entry<DocumentOperation, NordedexAction>> operationActions;
        synchronized (actionsByOperation) {
            // The entries are copied so the actions can be updated outside the lock. An operation
            // registered during this loop will not be updated until the next refresh.
            operationActions = new HashSet<Map.Entry<DocumentOperation, NordedexAction>>(actionsByOperation.entrySet());   
        }
        for (Map.Entry<DocumentOperation, NordedexAction> entry : operationActions) {
            DocumentOperation operation = entry.getKey();
            boolean isValid = DocumentSelectionSignature.matches(operation.getSelectionSignatures(), docObjs);
            NordedexAction action = entry.getValue();
            action.setSemiDisabledMessage(buildDisabledMessage(action.getName(), operation.getHelp()));
            // Actions are only semi-disabled, never fully disabled, and every action gets the
            // message whether it matches or not.
            action.setSemiDisabled(!isValid);
        }
        Set<Map.Entry<DocumentAction, NordedexAction>> actionActions;
        synchronized (actionsByDocumentAction) {
            actionActions = new HashSet<Map.Entry<DocumentAction, NordedexAction>>(actionsByDocumentAction.entrySet());
        }
        for(Map.Entry<DocumentAction, NordedexAction> entry : actionActions) {
            boolean isValid = DocumentSelectionSignature.matches(entry.getKey().getSelectionSignatures(), docObjs);
            NordedexAction action = entry.getValue();
            action.setSemiDisabledMessage(buildDisabledMessage(action.getName(), entry.getKey().getHelp()));
            action.setSemiDisabled(!isValid);
        }
    }

    /** Sets the sequence selection for the current selection of documents
     * @param selectedDocuments The set of selected documents
     * @param selection The sequence selection
     */
    public static void setSequenceSelection(List<AnnotatedDocument> selectedDocuments, SequenceSelection selection) {
        synchronized (selectionLock) {
            // A sequence selection is stored only for the documents that are currently selected.
            // In every other case, including an empty document list, the stored selection is reset
            // to empty.
            if(DocumentListUtilities.containsSameDocuments(selectedDocuments, currentDocuments)) {
                if(selectedDocuments.isEmpty()) {
                    currentSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                } else {
                    currentSelection = selection;
                }
            }
            else
            {
                currentSelection =  new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
            }
        }
    }

    private static String buildDisabledMessage(String name, String help) {
        if(help == null) {
            help = "No help available for this operation";
        }
        // A trailing ellipsis is removed from menu names, so "Align..." becomes "Align cannot be
        // performed...". The name and help are inserted into the HTML without escaping.
        if(name.endsWith("...")) {
            name = name.substring(0, name.length() - 3);
        }
        return "<html>"+name+" cannot be performed on the selected documents." +
                "<br><br><b>Help:</b><br><br>"+help +
                "</html>";
    }

    /** Re-calculates which actions are enabled and not enabled */
    public static void refreshActions() {
        setCurrentDocuments(currentDocuments, currentAction);
    }

    /** Performs an alignment on a list of documents
     *
     * @param docs a list of sequence documents to align, all of the same type (all or none amino acid)
     * @param p the progress listener to use, or null to show a progress frame
     * @return a SequenceAlignmentDocument containing the results of the alignment, or null if cancelled
     * @throws DocumentOperationException if fewer than 2 documents are given, their types differ, or the alignment fails
     */
    public static SequenceAlignmentDocument performAlignment(List<SequenceDocument> docs, ProgressListener p) throws DocumentOperationException {
        Utils.assertIsNotDispatchThread();
        GeneiousActionOptions.Category alignmentCategory = GeneiousActionOptions.Category.Alignment;
        final OperationCategoryManager.CategoryOperation operation = OperationCategoryManager.getCategoryOperation(alignmentCategory);
        // The array is sized before the size check, which is harmless when it fails because it is
        // then never used.
        final AnnotatedPluginDocument[] docObjs = new AnnotatedPluginDocument[docs.size()];

        if (docs.size() < 2) {
            throw new DocumentOperationException("An Alignment requires at least 2 sequences!");
        }

        // The flag is true when the first document is an amino acid sequence, whatever its name
        // says. The loop only checks that every document agrees with the first.
        boolean isDocTypeNucleotide = docs.get(0) instanceof AminoAcidSequenceDocument;
        for (int i = 0; i < docs.size(); i++) {
            if ((docs.get(i) instanceof AminoAcidSequenceDocument) != isDocTypeNucleotide) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            docObjs[i] = DocumentUtilities.createAnnotatedPluginDocument(docs.get(i));
        }
        final AtomicReference<Options> refToOptions = new AtomicReference<Options>(null);
        final AtomicBoolean accepted = new AtomicBoolean(false);
        // Show a dialog, before performing the operation,
        // so that the user can choose options.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    refToOptions.set(operation.getOptions(docObjs));
                    accepted.set(Dialogs.showOptionsDialog(refToOptions.get(),
                            operation.getActionOptions().getName(), true));
                } catch (DocumentOperationException ex) {
                    Dialogs
                            .showMessageDialog(ex.getMessage(), "Operation failed",
                                    null, Dialogs.DialogIcon.INFORMATION);
                    accepted.set(false);
                }

            }
        });
        if(!accepted.get()) {
            //The user doesn't want to do this operation now...
            return null;
        }

        ProgressListener listener;
        if (p == null) {
            // A frame is created only when no listener is given. That frame is never marked
            // complete here.
            listener = new ProgressFrame("Alignment", "Performing Alignment", 1000, true);
        } else {
            listener = p;
            p.setMessage("Performing Alignment");
        }

        List<AnnotatedPluginDocument> result = operation.performOperation(docObjs, listener, refToOptions.get());
        if (result == null) {
            return null;
        }
        // Exactly one result is required. Null means cancelled and returns null, not an exception.
        if (result.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found " + result.size() + ", expected 1)");
        }

        PluginDocument resDoc = result.get(0).getDocumentOrThrow(DocumentOperationException.class);
        if (!(resDoc instanceof SequenceAlignmentDocument)) {
            throw new DocumentOperationException("Incorrect Document type returned.");
        }
        return (SequenceAlignmentDocument) resDoc;
    }

    private static String describeOperationsInProgress() {
        synchronized (operationsInProgress) {
            StringBuilder stringBuilder = new StringBuilder();
            for(String s : operationsInProgress) {
                if(stringBuilder.length() > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(s);
            }

            return stringBuilder.toString();
        }
    }

    /** @return true if the user confirms shutdown, otherwise false */
    public static boolean confirmAndShutdown() {
        String operationsStillInProgress = describeOperationsInProgress();
        if (operationsStillInProgress.length() > 0 &&
                !Dialogs.showYesNoDialog("The following operations are still in progress. Shutting down now will cancel them. Do you wish to shutdown?" +
                "\n\nOperations in progress: " + operationsStillInProgress,
                "Operations in progress", null, Dialogs.DialogIcon.INFORMATION)) {
            return false;
        }

        // Only frames that are still registered get cancelled. An operation is added to
        // operationsInProgress and progressFrames one after the other, so for a moment it can be
        // in one list and not the other.
        synchronized (progressFrames) {
            for(ProgressFrame progressFrame: progressFrames) {
                progressFrame.cancel();
            }
        }
        // Running operations get up to 5000 ms to finish cancelling, checked every 100 ms. After
        // that, shutdown continues and only a warning is logged.
        long endTime = System.currentTimeMillis() + 5000;
        // Now we wait a bit
        while (endTime > System.currentTimeMillis() && (describeOperationsInProgress().length() > 0)) {
            Logs.info("waiting for operations to finish cancelling: " + describeOperationsInProgress());
            ThreadUtilities.sleep(100);
        }
        if(describeOperationsInProgress().length() > 0) {
            Logs.warning("some operations did not cancel on shutdown " + describeOperationsInProgress());
        }
        return true;
    }

    public static GeneiousAction getCurrentAction() {
        return currentAction;
    }

    /** Gets the operation registered with the given ID.
     * @param uniqueId The ID (string) of the operation to get.
     * @return Null if an operation with the given ID has not been registered.
     */
    public static DocumentOperation getOperationById(String uniqueId) {
        return operationsById.get(uniqueId);
    }
}

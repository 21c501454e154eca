/*
 * Registers plugin document operations and document actions as GUI actions, enables them against
 * the current selection, and runs them on background threads. installOperation and
 * addDocumentAction wrap each plugin object in an action and record it in a static map.
 * setSelection walks those maps to enable or disable each action by its selection signatures. A
 * fired operation action captures selectedDocuments, may prompt to save changes and to reorder
 * documents, and then starts a worker thread. That thread shows the options dialog on the event
 * thread, runs the operation, and saves the results while its name sits in operationsInProgress.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.Dialogs;
import com.nordedex.components.ObjectOrderingDialog;
import com.nordedex.components.ProgressFrame;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentNameWrapper;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFrame;

import jebl.util.ProgressListener;

/**
 * Class OperationManager provides methods for registering operations and generically performing selected operations.
 */
public class OperationManager {

    /**
     * Maps each installed DocumentOperation, including category operations, to its action; its
     * keys are what setSelection checks and what getAllOperations expands.
     */
    public static Map operationActions = new HashMap();

    /**
     * Maps each registered DocumentAction to the action that wraps it, so removeDocumentAction can
     * find the action to announce.
     */
    public static Map documentActions = new HashMap();

    /**
     * Actions installed through addOperation; setSelection disables them whenever the first
     * selected document is not in the local repository.
     */
    private static final List localRepositoryActions = new ArrayList();

    /**
     * Selection from the last setSelection call; action handlers read it when they fire, not when
     * they are installed.
     */
    public static DocumentList selectedDocuments;

    /**
     * Action passed to the last setSelection; refreshActions hands it back unchanged.
     */
    private static GeneiousAction currentAction = null;

    /**
     * Names of running operations, added and removed from worker threads. An operation running
     * twice at once appears twice, and each finished run removes one occurrence.
     */
    private static List operationsInProgress = Collections.synchronizedList(new ArrayList());

    // Set to false when the main frame regains focus from another visible frame while an operation runs.
    public static boolean mainWindowFocused = true;

    /**
     * With useCategories true, an operation in a category is handled through its category
     * operation and gets no lookup of its own in operationActions.
     */
    public static void removeOperation(DocumentOperation operation, boolean useCategories) {

        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if (category != GeneiousActionOptions.Category.None && useCategories) {
            DocumentOperation ops = OperationCategoryManager.getCategoryOperation(category);
            // If this call returns true, the category is dropped and its operation removed with
            // useCategories false, so the removal is not routed back into the category.
            boolean success = ops.a_2(operation);
            if(success) {
                OperationCategoryManager.removeCategory(category);
                removeOperation(ops, false);
            }
            return;
        }

        // An operation that was never installed has no action, so nothing is announced.
        GeneiousAction action = (GeneiousAction)operationActions.get(operation);
        operationActions.remove(operation);
        if(action != null) {
            ActionsManager.notifyActionRemoved(action);
        }
    }

    /**
     * addToLocalRepository puts the action under setSelection's local-repository check, and
     * promptForSavingChangesFirst makes the action offer to save unsaved changes before running.
     * Category operations are never wrapped themselves; the first member of a category installs
     * the shared category operation once.
     */
    private static void installOperation(final DocumentOperation operation, boolean addToLocalRepository, boolean useCategories, final boolean promptForSavingChangesFirst) {
        final GeneiousActionOptions actionOptions = operation.getActionOptions();
        if(actionOptions == null){
            // Checked before any other use because both the category and the action's name come
            // from the options.
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null");
        }
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if(useCategories && category != GeneiousActionOptions.Category.None) {
            // Only a newly created category gets installed, so later members do not register a
            // duplicate action.
            boolean isNew = OperationCategoryManager.createCategoryIfNeeded(category);
            DocumentOperation ops = OperationCategoryManager.getCategoryOperation(category);
            ops.a(operation);
            if(isNew) {
                installOperation(ops, false, false, promptForSavingChangesFirst);
            }
            return;
        }

        NordedexAction action = new NordedexAction(actionOptions){

            // Runs on a worker thread, asserted below, because performOperation can take long;
            // every dialog step is pushed to the event thread.
            private void runOperation(final List documents) {
                Utils.assertIsNotDispatchThread();
                final ProgressFrame progressFrame = new ProgressFrame(actionOptions.getName(), "Performing " + actionOptions.getName(), 1000, false);

                Logs.logFine("doing operation " + actionOptions.getName());
                // performOperation and getOptions take an array, so the list is copied once and
                // shared by both.
                final AnnotatedPluginDocument[] documentArray = (AnnotatedPluginDocument[])documents.toArray(new AnnotatedPluginDocument[0]);
                try {
                    // Reset before each run because the field is shared static state that the
                    // previous run may have cleared.
                    mainWindowFocused = true;

                    // Tracks whether focus came back from another frame while the operation runs.
                    final WindowFocusListener focusListener = new WindowFocusListener() {
                        public void windowGainedFocus(WindowEvent e) {
                            Window oppositeWindow = e.getOppositeWindow();
                            if (oppositeWindow instanceof JFrame && oppositeWindow.isVisible()) {
                                mainWindowFocused = false;
                            }
                        }

                        public void windowLostFocus(WindowEvent e) { }
                    };

                    // The anonymous Runnable can only capture final locals, so the options and the
                    // confirm result are passed back through these holders and read after the
                    // call.
                    final Mutable<Options> options = new Mutable<Options>(null);
                    final Mutable<Boolean> confirmed = new Mutable<Boolean>(false);
                    Utils.invokeNowOrWait(new Runnable() {
                        public void run() {
                            try {
                                options.setValue(operation.getOptions(documentArray));

                                boolean ok = GuiUtils.showOptionsDialog(
                                        options.getValue(),
                                        operation.getActionOptions().getName()
                                );
                                confirmed.setValue(ok);
                            } catch (DocumentOperationException e) {
                                Dialogs.showMessageDialog(null, e.getMessage(), "Operation failed", 1);
                                confirmed.setValue(false);
                            }
                        }
                    });
                    // A cancelled dialog or a getOptions failure ends the run before any work or
                    // destination prompt.
                    if (!confirmed.getValue()) {
                        return;
                    }

                    LocalDatabaseService destinationDatabase = null;
                    // Document generators ask for a destination up front, so cancelling that
                    // choice aborts before the operation runs; other operations ask only once they
                    // have returned results.
                    if (operation.isDocumentGenerator()){
                        destinationDatabase = ResultsManager.getDestination();
                        if (destinationDatabase == null){
                            return;
                        }
                    }

                    // The listener is attached only while performOperation runs, so
                    // mainWindowFocused reflects focus changes during the work alone.
                    GuiUtils.getMainFrame().addWindowFocusListener(focusListener);

                    List resultDocs = operation.performOperation(documentArray, progressFrame, options.getValue());

                    GuiUtils.getMainFrame().removeWindowFocusListener(focusListener);

                    progressFrame.complete();
                    // A run cancelled from the progress frame discards its results; an empty or
                    // null result saves nothing.
                    if (!progressFrame.isCanceled()) {
                        Logs.logFine("creating document");
                        if (resultDocs != null && resultDocs.size() > 0) {
                            if (destinationDatabase == null){
                                destinationDatabase = ResultsManager.getDestination();
                                if (destinationDatabase == null){
                                    return;
                                }
                            }

                            // mainWindowFocused goes to the save so it knows whether focus came
                            // back from another visible frame during the run; the input documents
                            // go along as well.
                            ResultsManager.saveDocuments(null, resultDocs, destinationDatabase, mainWindowFocused, documents, new ArrayList(), false);
                        }
                    }
                }
                catch (DocumentOperationException e) {
                    String reason = e.getMessage();
                    // A DocumentOperationException without a message still yields readable dialog
                    // text.
                    if (reason == null) {
                        reason = "unknown reason";
                    }
                    // The progress frame is completed before the error dialog so it does not stay
                    // open behind it.
                    progressFrame.complete();
                    Dialogs.showMessageDialog(null, reason, "Operation failed", 1);
                }
            }

            @Override
            public void actionDone(ActionEvent e) {

                List documentsList = DocumentList.Utilities.asList(selectedDocuments);
                // The save prompt appears only when an action is active, the flag was set at
                // install time, and the operation declares at least one selection signature.
                if (getActiveAction() != null &&
                    promptForSavingChangesFirst &&
                    operation.getSelectionSignatures().length > 0) {
                    String message = "There are currently unsaved changes to " +
                        (documentsList.size() > 1
                            ? "these documents" : "this document") +
                        ". Do you want to save those changes so that they apply to this operation?";
                    // If saving is declined or fails and the user will not continue, the operation
                    // is not started.
                    if (!DefaultDocumentPanel.promptToSaveChanges(getActiveAction(), message,
                        "Changes could not be saved. Do you want to perform the operation anyway without the changes?")) {
                        return;
                    }
                }

                // A non-null message marks an order-dependent operation. The user sees the
                // documents in a dialog, and the operation runs only when the dialog returns true,
                // using the order it produced.
                String orderDependentOperationMessage = operation.getOrderDependentOperationMessage();
                if(orderDependentOperationMessage != null) {
                    List wrappedDocuments = AnnotatedDocumentNameWrapper.convertFrom(documentsList);
                    boolean changedOrder = ObjectOrderingDialog.showOrderingDialog(orderDependentOperationMessage, wrappedDocuments);
                    if(changedOrder) {
                        documentsList = AnnotatedDocumentNameWrapper.convertTo(wrappedDocuments);
                    }
                    else {
                        return;
                    }
                }

                // A final copy is needed because documentsList may be reassigned above and the
                // Runnable can only capture final locals.
                final List finalDocumentsList = documentsList;
                Runnable runnable = new Runnable(){
                    public void run() {
                        final String operationName = actionOptions.getName();
                        try {
                            // Registered before running and removed in finally, so confirmShutdown
                            // never lists an operation that ended, even by exception.
                            OperationManager.getOperationsInProgress().add(operationName);
                            runOperation(finalDocumentsList);
                        } finally {
                            OperationManager.getOperationsInProgress().remove(operationName);
                        }
                    }
                };

                Thread thread = new Thread(runnable);
                // Priority 3 is below Thread.NORM_PRIORITY (5), so the worker yields to
                // normal-priority threads such as the GUI.
                thread.setPriority(3);
                thread.start();
            }
        };

        if(addToLocalRepository)
            localRepositoryActions.add(action);

        operationActions.put(operation, action);
        ActionsManager.notifyActionAdded(action);

    }

    /**
     * Public registration: categories are used, the action falls under the local-repository check,
     * and there is no save prompt.
     */
    public static void addOperation(DocumentOperation operation) {
        installOperation(operation, true, true, false);
    }

    /**
     * Kept out of the local-repository list, but the action offers to save unsaved changes before
     * running.
     */
    public static void addOperationSilently(DocumentOperation operation) {
        installOperation(operation, false, true, true);
    }

    /**
     * Both getters are checked up front, so a bad action fails at registration rather than on
     * selection. Document actions skip category grouping and in-progress tracking.
     */
    public static void addDocumentAction(final DocumentAction documentAction) {
        if(documentAction.getActionOptions() == null){
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        }

        if(documentAction.getSelectionSignatures() == null){
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");
        }
        NordedexAction action = new NordedexAction(documentAction.getActionOptions()){

            @Override
            public void actionDone(ActionEvent e) {
                // The array is taken before the thread starts, so later selection changes do not
                // affect the running action.
                final AnnotatedPluginDocument[] documents = DocumentList.Utilities.getInternalAnnotatedDocuments(selectedDocuments);

                Runnable runnable = new Runnable(){
                    public void run() {
                        documentAction.actionPerformed(documents);
                    }
                };

                Thread thread = new Thread(runnable);
                thread.setPriority(3);
                thread.start();

            }
        };

        documentActions.put(documentAction, action);
        ActionsManager.notifyActionAdded(action);

    }

    public static void removeDocumentAction(DocumentAction action) {

        // A DocumentAction that was never registered yields no action and no notification.
        GeneiousAction gaction = (GeneiousAction)documentActions.get(action);
        documentActions.remove(action);
        if(gaction != null)
            ActionsManager.notifyActionRemoved(gaction);
    }

    /**
     * Each category operation is expanded into its member operations followed by the category
     * operation itself. For example, a category with two members contributes three entries.
     */
    public static List getAllOperations() {
        List result = new ArrayList();
        for(final Object dop : operationActions.keySet()) {
            if(dop instanceof OperationCategoryManager.CategoryOperation) {
                result.addAll(((OperationCategoryManager.CategoryOperation)dop).getOperations());
            }
            result.add(dop);
        }
        return result;
    }

    /**
     * Returns the map's live values view, so it reflects later installs and removals.
     */
    public static Collection getOperationActions() {
        return operationActions.values();
    }

    public static Collection getDocumentActions() {
        return documentActions.values();
    }

    /**
     * Stores the selection for later handlers, then enables each operation and document action
     * whose selection signatures match the classes of the selected documents. The local-repository
     * actions are disabled afterwards if the selection is not local.
     */
    public static void setSelection(DocumentList documents, GeneiousAction action) {
        OperationManager.selectedDocuments = documents;

        OperationManager.currentAction = action;

        Class[] classes = DocumentList.Utilities.getInternalDocumentClasses(documents);
        for(Object dop : operationActions.keySet()) {

            DocumentSelectionSignature[] signs = ((DocumentOperation)dop).getSelectionSignatures();
            boolean matches = DocumentSelectionSignature.matches(signs, classes);
            Action act = (Action)operationActions.get(dop);
            act.setEnabled(matches);
        }

        for(Iterator it = documentActions.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            DocumentAction docAction = (DocumentAction)entry.getKey();
            DocumentSelectionSignature[] signs = docAction.getSelectionSignatures();
            boolean matches = DocumentSelectionSignature.matches(signs, classes);
            GeneiousAction act = (GeneiousAction)entry.getValue();
            act.setEnabled(matches);
        }

        // Only the first document is checked. A null or empty selection counts as not local, so
        // all local-repository actions end up disabled.
        boolean isInLocal = documents != null && documents.size() > 0 && ((AnnotatedDocument)documents.get(0)).isInLocalRepository();
        if(!isInLocal) {
            for(Iterator it = localRepositoryActions.iterator(); it.hasNext();) {
                GeneiousAction act = (GeneiousAction)it.next();
                act.setEnabled(false);
            }
        }
    }

    /**
     * Re-applies the last selection, so enable states can be recomputed after actions are added or
     * removed.
     */
    public static void refreshActions() {
        OperationManager.setSelection(OperationManager.selectedDocuments, OperationManager.currentAction);
    }

    /**
     * Must run off the event thread. Wraps the given documents, asks for options through the
     * Alignment category operation, and returns its single SequenceAlignmentDocument. Returns null
     * if the dialog is cancelled or the operation returns null.
     */
    public static SequenceAlignmentDocument performAlignment(final List documents, ProgressListener listener) throws DocumentOperationException {
        Utils.assertIsNotDispatchThread();
        final DocumentOperation alignmentOperation = OperationCategoryManager.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        final AnnotatedPluginDocument documents2[] = new AnnotatedPluginDocument[documents.size()];

        // The array above is sized from the list before this check, so an empty or one-element
        // list still reaches this exception.
        if(documents.size() < 2) {
            throw new DocumentOperationException("An Alignment requires at least 2 sequences!");
        }

        // Each element's amino-acid status is compared to the first one's. For example, a protein
        // followed by a nucleotide sequence fails at index 1.
        boolean firstIsProtein = documents.get(0) instanceof AminoAcidSequenceDocument;

        for(int i=0; i<documents.size(); i++) {
            if((documents.get(i) instanceof AminoAcidSequenceDocument) != firstIsProtein) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            // Each element is cast to PluginDocument, so the list must hold PluginDocument
            // instances.
            documents2[i] = DocumentUtilities.createAnnotatedPluginDocument((PluginDocument)documents.get(i));
        }

        final Mutable<Options> options = new Mutable<Options>(null);
        final Mutable<Boolean> confirmed = new Mutable<Boolean>(false);
        Utils.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    options.setValue(alignmentOperation.getOptions(documents2));

                    boolean ok = GuiUtils.showOptionsDialog(
                            options.getValue(),
                            alignmentOperation.getActionOptions().getName()
                    );
                    confirmed.setValue(ok);
                } catch (DocumentOperationException e) {
                    Dialogs.showMessageDialog(null, e.getMessage(), "Operation failed", 1);
                    confirmed.setValue(false);
                }
            }
        });
        if (!confirmed.getValue()) {
            return null;
        }

        // A caller without a listener gets its own progress frame; a supplied listener only has
        // its message updated.
        if (listener == null) {
            listener = new ProgressFrame("Alignment", "Performing Alignment", 1000, true);
        }
        else {
            listener.setMessage("Performing Alignment");
        }
        List resultDocs = alignmentOperation.performOperation(documents2, listener, options.getValue());
        // A null result is treated like a cancelled dialog and yields null, not an exception.
        if(resultDocs == null) {
            return null;
        }
        // Anything other than exactly one result is rejected, since the caller expects a single
        // alignment.
        if(resultDocs.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found " + resultDocs.size() + ", expected 1)");
        }
        PluginDocument pdoc = ((AnnotatedPluginDocument)resultDocs.get(0)).getDocument();
        if(pdoc instanceof SequenceAlignmentDocument) {
            return (SequenceAlignmentDocument)pdoc;
        }
        throw new DocumentOperationException("Incorrect Document type returned.");
    }

    /**
     * Returns true when nothing is running or the user agrees to shut down anyway.
     */
    public static boolean confirmShutdown(){
        // Snapshot taken because worker threads add and remove names concurrently.
        List<String> operationsInProgressCopy = new ArrayList<String>(operationsInProgress);
        if (operationsInProgressCopy.size() > 0){
            String message ="The following operations are still in progress. Shutting down now will cancel them. Do you wish to shutdown?";
            StringBuilder builder = new StringBuilder();
            // Names are joined with ", "; for example, runs named Align and Tree give "Align,
            // Tree".
            for (String name : operationsInProgressCopy){
                if (builder.length() > 0){
                    builder.append(", ");
                }
                builder.append(name);
            }
            message += "\n\nOperations in progress: " + builder.toString();
            if(!Dialogs.showConfirmDialog(message, "Operations in progress", null, 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the same field as getActiveAction.
     */
    public static GeneiousAction getCurrentAction() {
        return currentAction;
    }

    public static GeneiousAction getActiveAction() {
        return currentAction;
    }

    /**
     * The list is shared and synchronized, so a caller iterating it must synchronize on it.
     */
    public static List getOperationsInProgress() {
        return operationsInProgress;
    }
}

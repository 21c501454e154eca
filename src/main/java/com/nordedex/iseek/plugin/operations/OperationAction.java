/*
 * Base action that runs a document operation on what a subclass reports as selected. actionDone
 * optionally saves pending changes, takes documents and sequence selection from the subclass, and
 * lets the user confirm document order for order-dependent operations. It then checks the
 * operation's selection signatures and starts a background thread. That thread resolves a
 * destination for document generators and hands everything to an OperationRunner, which shows
 * options and runs the operation. Subclasses supply the documents, the selection and the save
 * action, and may override getDestination.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.components.DocumentOrderDialog;
import com.nordedex.core.documents.DocumentWrapper;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public abstract class OperationAction extends NordedexAction {

    private final GeneiousActionOptions actionOptions;
    private final DocumentOperation operation;
    /**
     * Weakly held, so the action does not keep the owning component reachable; the reference
     * itself is passed to OperationRunner.
     */
    private final WeakReference<JComponent> dialogOwner;

    public OperationAction(DocumentOperation operation, JComponent dialogOwner) {
        super(operation.getActionOptions());
        this.dialogOwner = new WeakReference<JComponent>(dialogOwner);
        this.actionOptions = operation.getActionOptions();
        this.operation = operation;
    }

    public void actionDone(ActionEvent e) {
        GeneiousAction saveAction = getSaveAction();
        final boolean unsaved;
        // Prompts only when a save action exists, the operation accepts documents, and there are
        // pending changes to save. Afterwards, unsaved is true when the save action is no longer
        // enabled. A mismatch in that case is shown as a message, because the saved changes may
        // have altered the selection.
        if (saveAction != null && operation.getSelectionSignatures().length > 0 && saveAction.isEnabled()) {
            boolean ok = ViewersPanelUtilities.saveChangesBeforeContinuing(saveAction,
                    "To have these changes apply to the operation they must be saved.",
                    "Changes could not be saved. Do you want to continue and perform the operation without the changes?",
                    null);
            if (!ok) {
                return;
            }
            unsaved = !saveAction.isEnabled();
        } else {
            unsaved = false;
        }

        final Pair<List<AnnotatedPluginDocument>, SequenceSelection> documentsAndSelection = getDocumentsAndSelection();
        List<AnnotatedPluginDocument> documents = documentsAndSelection.getItemA();

        // Operations with zero selection signatures receive an empty list, whatever is selected.
        if (operation.getSelectionSignatures().length == 0) {
            // Ignore selection that may be in the UI.
            documents = Collections.emptyList();
        }

        String orderDependentOperationMessage = operation.getOrderDependentOperationMessage();
        if (orderDependentOperationMessage != null) {
            // let the user confirm the order of the documents before running the operation
            List<DocumentWrapper> documentWrappers = DocumentWrapper.wrapDocuments(documents);
            // Cancelling the order dialog aborts the action; otherwise the unwrapped list follows
            // the order the user confirmed.
            if (!DocumentOrderDialog.showOrderDialog(orderDependentOperationMessage, documentWrappers)) {
                return;
            }
            documents = DocumentWrapper.unwrapDocuments(documentWrappers);
        }

        // A separate copy that the background runnable captures.
        final List<AnnotatedPluginDocument> documentsFinal = new ArrayList<>(documents);

        if (!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), documentsFinal)) {
            if (unsaved) {
                Dialogs.showMessageDialog("After saving those changes, this operation is no longer applicable to the selected document(s)");
                return;
            } else {
                throw new IllegalStateException("Operation " + actionOptions.getName() + "/" + operation.getUniqueId() + " somehow got invoked with a non-matching document set of " + documentsFinal.size() + " documents");
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                performAction(documentsFinal, documentsAndSelection.getItemB());
            }
        };
        // Priority 3 is below the default thread priority of 5, so the work yields to the
        // interface thread.
        Thread t = new Thread(runnable, ".perform an operation on selected documents: " + operation.getActionOptions().getName());
        t.setPriority(3);
        t.start();
    }

    
    /**
     * Runs on the background thread. Only document-generating operations need a destination. The
     * subclass hook is tried first and ResultsManager second. When both return null, the method
     * returns silently and nothing runs.
     */
    private void performAction(List<AnnotatedPluginDocument> documents, SequenceSelection sequenceSelection) {
        Utils.prepareForOperation();
        ActivityLog.log("doing operation " + actionOptions.getName());

        WritableDatabaseService destination = null;
        if (operation.isDocumentGenerator()) {
            destination = getDestination(documents);
            if (destination == null) {
                destination = ResultsManager.resolveDestination(false, null, null, null, null, null);
                if (destination == null) {
                    return;
                }
            }
        }
        OperationRunner operationRunner = new OperationRunner(operation, documents, sequenceSelection, destination, actionOptions.getName(), dialogOwner);
        operationRunner.showOptionsAndRun();
    }


    /**
     * Default hook returns null, so document generators fall back to
     * ResultsManager.resolveDestination.
     */
    public WritableDatabaseService getDestination(List<AnnotatedPluginDocument> documents) {
        return null;
    }

    public abstract Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection();

    public abstract GeneiousAction getSaveAction();
}

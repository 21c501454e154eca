/*
 * Exposes one Workflow as a Geneious DocumentOperation: its menu entry, an options panel built
 * from each step's options, and a run that feeds documents through the steps in order. Both
 * building options and running first ask for confirmation when the workflow has custom code the
 * manager does not trust. performOperation blocks a workflow from running itself on the same
 * thread through a thread-local set of ids, and flags the running operation through PrivateApi.
 * runSteps passes each step's output batches to the next step, keeps every step's output in a
 * results list, then saves the final batches through a wrapped callback that records whether
 * anything was added.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.privateapi.PrivateApi;
import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JScrollPane;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class WorkflowDocumentOperation extends DocumentOperation {

    /**
     * Decides whether the workflow's custom code is already trusted and records hashes the user
     * approves.
     */
    private WorkflowManager manager;
    private Workflow workflow;
    private final GeneiousActionOptions parentOptions;
    private final double positionInMenu;
    private boolean showInDropdownList;

    /**
     * Create a new DocumentOperation instance for the {@link Workflow},
     *
     * @param manager The manager holding the trusted custom code
     * @param workflow The workflow that this object will represent
     * @param parentWorkflowActionOptions  used to add the workflow to a submenu (see
     *                     {@link GeneiousActionOptions#createSubmenuActionOptions(GeneiousActionOptions, GeneiousActionOptions)})
     * @param positionInMenu  the position of this operation in the menu
     * @param showInDropdownList if true then the workflow is added to the submenu of {@code parentWorkflowActionOptions}
     */
    public WorkflowDocumentOperation(WorkflowManager manager, Workflow workflow, GeneiousActionOptions parentWorkflowActionOptions, double positionInMenu, boolean showInDropdownList) {
        this.manager = manager;
        this.workflow = workflow;
        this.parentOptions = parentWorkflowActionOptions;
        this.positionInMenu = positionInMenu;
        this.showInDropdownList = showInDropdownList;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Kept out of popup menus, marked as a workflow and pro-only; it goes into the parent
        // submenu only when showInDropdownList is set, and gets a NEW badge when the workflow asks
        // for it.
        GeneiousActionOptions o = new GeneiousActionOptions(workflow.getDisplayName(), workflow.getDescriptionHtml(), workflow.getIcon())
                .setInPopupMenu(false, positionInMenu);
        if(showInDropdownList) {
            o = GeneiousActionOptions.createSubmenuActionOptions(parentOptions, o);
        }
        o.setWorkflow(true);
        if(workflow.isDisplayNew()) {
            o.setBadge(Badge.NEW);
        }
        return o.setProOnly(true);
    }

    @Override
    public String getHelp() {
        return workflow.getDescriptionHtml();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any plugin document type, with no upper limit.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE) };
    }

    /**
     * The running flag is cleared in finally, so it is reset even when the user cancels the custom
     * code prompt.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        PrivateApi.setRunningOperation(true);
        try {
            return buildOptions(Arrays.asList(documents));
        } finally {
            PrivateApi.setRunningOperation(false);
        }
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Called with no documents, so steps build their options from an empty list.
        return getOptions();
    }

    /**
     * Returns null when there is nothing to show, and otherwise either one step's own options or a
     * composite of all of them.
     */
    private Options buildOptions(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        if(confirmCustomCodeRun()) {
            throw new DocumentOperationException.Canceled();
        }

        List<WorkflowElement> workflowElements = workflow.getWorkflowElements();
        List<Options> finalOptions = new ArrayList<Options>();


        // Counts each step with non-null options, plus one for a non-empty description.
        int numValidInputs = 0;
        for (int i = 0; i < workflowElements.size(); i++) {
            WorkflowElement workflowElement = workflowElements.get(i);
            Options options = workflowElement.getOptions(docs, workflow, i);
            finalOptions.add(options);
            if(options != null) numValidInputs++;
        }
        String description = workflow.getDescriptionHtml();
        if(!description.isEmpty()) {
            numValidInputs++;
        }

        // E.g. steps giving [null, A, null] with no description count 1, so A is returned
        // directly; with [null, A, B] the count is 2, giving a composite with children "1" and
        // "2".
        if(numValidInputs == 0) {
            return null;
        } else if(numValidInputs == 1 && description.isEmpty()) {
            for (Options finalOption : finalOptions) {
                if(finalOption != null) {
                    return finalOption;
                }
            }
            // Not reached in practice: a count of one with no description means exactly one step
            // had non-null options.
            throw new IllegalStateException();
        } else {
            // Keyed by the workflow's unique id, so stored option values are kept per workflow.
            Options options = new Options(this.getClass(), workflow.getUniqueId());

            if(!description.isEmpty()) {
               Options.LabelOption descriptionOption = options.addLabel(description);
               descriptionOption.setSelectable(true);
               descriptionOption.setFillHorizontalSpace(true);
               descriptionOption.setSpanningComponent(true);
               // The divider is only added when step options follow the description.
               if(numValidInputs > 1) {
                   options.addDivider(" ");
               }
            }


            for (int i = 0; i < finalOptions.size(); i++) {
                Options finalOption = finalOptions.get(i);
                if(finalOption != null) {
                    // Children are named by step index; getStepOptions looks them up with the same
                    // key when running.
                    options.addChildOptions("" + i, "", "", finalOption, true);
                }
            }
            return options;
        }
    }

    /**
     * Wraps the listener so that the steps can't change its title
     */
    private static ProgressListener wrapProgressListener(ProgressListener progressListener) {
        // Calls other than setTitle go to the wrapped listener, so the title set by the caller
        // stays fixed while steps run.
        return new ProgressListener.Wrapper(progressListener) {
            public void setTitle(String title) {
                // do nothing
            }
        };
    }

    /**
     * Per thread, so only nested runs on the same thread are detected; an id is added on entry and
     * removed in finally.
     */
    private ThreadLocal<Set<String>> runningUniqueIds = new ThreadLocal<Set<String>>();// Needed to prevent infinite recursion

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener callback, Options options, SequenceSelection selectionOfUnalignedDocuments, OperationCallback operationCallback) throws DocumentOperationException {
        callback = wrapProgressListener(callback);
        // Checked before anything runs, since steps, description and icon of a newer-version
        // workflow were never parsed.
        if(workflow.isFromNewerVersion()) {
            throw new DocumentOperationException("The workflow '" + workflow.getDisplayName() + "' can't be run because it was created or modified using a later version of Geneious.");
        }
        if(confirmCustomCodeRun()) {
            throw new DocumentOperationException.Canceled();
        }

        //check for recursively running operations
        Set<String> runningWorkflowIds = runningUniqueIds.get();
        if(runningWorkflowIds == null) {
            runningWorkflowIds = new LinkedHashSet<String>();
            runningUniqueIds.set(runningWorkflowIds);
        }

        // The id is the workflow's file name, which ends in its UUID, so two workflows with the
        // same name are still told apart.
        String currentId = getUniqueId();
        if(runningWorkflowIds.contains(currentId)) {
            throw new DocumentOperationException("<html>Workflow '" + workflow.getDisplayName() + "' ended up calling itself. " +
                    "Workflows can't call themselves either directly or<br>" +
                    "indirectly via other workflows they call. This can cause an infinite loop.</html>");
        } else {
            runningWorkflowIds.add(currentId);
        }

        // The finally block clears the running flag and drops this id even when a step throws, so
        // a later run on this thread is not mistaken for recursion.
        PrivateApi.setRunningOperation(true);
        boolean changedAnything;
        try {
            changedAnything = runSteps(annotatedPluginDocuments, callback, options, selectionOfUnalignedDocuments, operationCallback);
        } finally {
            PrivateApi.setRunningOperation(false);
            runningWorkflowIds.remove(currentId);
        }

        // When empty results are not allowed, a run that neither saved nor added any document
        // fails.
        if(!PrivateApi.isEmptyResultAllowed()) {
            if(!changedAnything) {
                throw new DocumentOperationException("The workflow didn't produce any results");
            }
        }
    }

    /**
     * Returns true to cancel. No custom code, or trusted code, proceeds without asking; disabled
     * custom code cancels without a dialog; otherwise the user chooses, and choosing Run Workflow
     * adds the code hashes to the trusted set.
     */
    private boolean confirmCustomCodeRun() {
        Set<String> customCodeHashes = workflow.getCustomCodeClassNames();
        final String code = workflow.getCustomCode();
        if(code.isEmpty()) {
            return false;
        }
        if(manager.isTrusted(workflow)) {
            return false;
        }
        if(DocumentOperationWorkflowElement.isCustomCodeDisabled()) {
            return true;
        }
        String htmlMessage = "<html>" +
                "<b>This workflow contains custom code.</b><br><br>" +
                "Custom code can access your data and potentially do harm, only run the workflow if it came from a trusted source.<br><br>" +
                "<font color='gray'>Note: This message is displayed the first time you run each workflow which contains custom code you didn't write yourself.</font>";
        Dialogs.DialogAction executeAction = new Dialogs.DialogAction("Run Workflow") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        // Shows the code in a read-only monospaced text area in its own dialog, capped at 1100 by
        // 800.
        Dialogs.DialogAction viewCodeAction = new Dialogs.DialogAction("View Java Code") {
            @Override
            public boolean performed(GDialog dialog) {
                GTextArea textAre = new GTextArea(code);
                Font textAreaFont = textAre.getFont();
                textAre.setFont(new Font("Monospaced", Font.PLAIN, textAreaFont.getSize()));
                textAre.setEditable(false);
                JScrollPane scrollPane = new JScrollPane(textAre);
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Workflow Java Code");
                dialogOptions.setMaxWidth(1100);
                dialogOptions.setMaxHeight(800);
                Dialogs.showDialog(dialogOptions, scrollPane);
                return false;
            }
        };
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {executeAction, viewCodeAction, Dialogs.CANCEL}, "Workflow contains custom code", null, Dialogs.DialogIcon.INFORMATION);
        
        // Anything other than Run Workflow, including Cancel or closing the dialog, counts as
        // cancelling.
        boolean cancel = Dialogs.showDialog(dialogOptions, htmlMessage) != executeAction;
        if(!cancel) {
            manager.addTrustedCodeHashes(customCodeHashes);
        }
        return cancel;
    }

    /**
     * Returns true when the final batches produced any saved document, the last step saves its own
     * results, or a step added a document through the callback.
     */
    private boolean runSteps(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener callback, final Options options, SequenceSelection selection, final OperationCallback operationCallback) throws DocumentOperationException {
        final AtomicBoolean changedAnything = new AtomicBoolean(false);
        // Records every document added by a step and passes it on; the linked-document, interval,
        // resume and notes calls are ignored so steps can't set them on the outer operation.
        final OperationCallback workflowCallback = new OperationCallback.Wrapper(operationCallback) {
            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument newDocument, boolean makeSelected, ProgressListener progress) throws DocumentOperationException {
                changedAnything.set(true);
                return operationCallback.addDocument(newDocument, makeSelected, progress);
            }

            public void setOptionsForActivelyLinkedDescendants(Element optionsElement, List<AnnotatedPluginDocument> parentDocumentsWithoutLocus, List<AnnotatedPluginDocument> allParentDocuments) throws DocumentOperationException {
                // The exception is thrown in getOptions(Element, List, List)
            }

            public void setOptionsForActivelyLinkedDescendants(Element optionsElement, List<AnnotatedPluginDocument> parentDocumentsWithoutLocus, List<AnnotatedPluginDocument> allParentDocuments, String descriptionAboutLocusAndSequenceCorrespondence) throws DocumentOperationException {
                // Workflows don't yet support linked documents
            }

            public void addInvolvedIntervals(URN linkedSequenceUrn, URN parentUrn, List<SequenceSelection.SelectionInterval> involvedIntervalsOfParent) {

            }

            public boolean isInterestedInParentDescendants() {
                return false;
            }

            public Element getResumableState() {
                return null;
            }

            public boolean canResume() {
                return false;
            }

            public void setAdditionalInformation(String notes) {
            }

            public void setMarkUnselectedDocumentsUnread(boolean markUnselected) {
            }

            public void setResumableState(Element resumableState) {
            }
        };
        // First pass: documents consumed by any step, judged against all inputs with that step's
        // options, are left out of the first batch; e.g. 5 inputs with 1 consumed by step 2 give a
        // first batch of 4.
        List<WorkflowElement> workflowElements = this.workflow.getWorkflowElements();
        List<AnnotatedPluginDocument> allInputDocuments = Arrays.asList(annotatedPluginDocuments);
        {
            //remove all the documents consumed by the workflow from the initial batch. we need to do this for all workflow steps
            List<AnnotatedPluginDocument> remaining = new ArrayList<AnnotatedPluginDocument>(allInputDocuments);
            for (int i = 0; i < workflowElements.size(); i++) {
                WorkflowElement step = workflowElements.get(i);
                Options stepOptions = getStepOptions(options, allInputDocuments, i, step);
                List<AnnotatedPluginDocument> consumed = step.getConsumedDocuments(allInputDocuments, stepOptions);
                remaining.removeAll(consumed);
            }
            List<DocumentBatch> initialBatches = Collections.singletonList(new DocumentBatch(remaining, selection));
            // Weights the steps against saving 9 to 1, and splits the steps' share evenly per
            // step.
            CompositeProgressListener totalProgress = new CompositeProgressListener(callback, new double[] { 9, 1});

            CompositeProgressListener stepsProgress = new CompositeProgressListener(totalProgress, workflowElements.size());
            // results.get(0) holds the first batch and results.get(i + 1) the output of step i, so
            // steps can reach earlier outputs through the run context.
            List<List<DocumentBatch>> results = new ArrayList<List<DocumentBatch>>();
            results.add(initialBatches);
            for (int i = 0; i < workflowElements.size(); i++) {
                boolean isLastStep = i == workflowElements.size() - 1;
                WorkflowElement step = workflowElements.get(i);
                try {
                    Options stepOptions = getStepOptions(options, allInputDocuments, i, step);
                    stepsProgress.beginSubtask(step.getStepName());
                    if (stepsProgress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    List<DocumentBatch> batches = new ArrayList<DocumentBatch>();//this is a list because some step types return multiple document batches
                    // A step that handles batches gets all of them in one call only when there is
                    // more than one; otherwise it runs once per batch, and all outputs are joined
                    // in order.
                    if (step.handlesBatches() && initialBatches.size() > 1) {
                        //step handles batches itself
                        batches.addAll(step.run(new WorkflowRunContext(workflow, i, initialBatches, stepsProgress, stepOptions, results, isLastStep, workflowCallback, allInputDocuments)));
                    } else {
                        CompositeProgressListener batchesProgress = new CompositeProgressListener(stepsProgress, initialBatches.size());
                        for (DocumentBatch initialBatch : initialBatches) {
                            batchesProgress.beginSubtask();
                            if (batchesProgress.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            batches.addAll(step.run(new WorkflowRunContext(workflow, i, Collections.singletonList(initialBatch), batchesProgress, stepOptions, results, isLastStep, workflowCallback, allInputDocuments)));
                        }
                    }
                    // A positive value sends earlier batches on instead of this step's output;
                    // e.g. with value 1 at step i, results.get(i) is this step's own input, and
                    // value 2 gives the previous step's input. The output is still stored in
                    // results either way.
                    int numStepsUpBatches = step.getNumStepsUpBatches();
                    if(numStepsUpBatches > 0) {
                        initialBatches = results.get(i - (numStepsUpBatches - 1));
                    } else {
                        initialBatches = batches;
                    }
                    results.add(batches);
                } catch (DocumentOperationException e) {
                    if(e instanceof DocumentOperationException.Canceled) {
                        throw e;
                    }
                    // Cancellation passes through unchanged, while other failures are rewrapped
                    // with the workflow name and the step number counted from 1.
                    throw new DocumentOperationException("In " + workflow.getDisplayName() + " step " + (i + 1) + " (" + step.getStepName() + "): " + e.getMessage(), e);
                }
            }

            // The batches saved here are whatever the last step chose as next input, not
            // necessarily its own output.
            totalProgress.beginNextSubtask("Saving results");
            int totalDocuments = 0;
            for (DocumentBatch batch : initialBatches) {
                totalDocuments += batch.getDocuments().size();
            }
            CompositeProgressListener saveProgressListener = new CompositeProgressListener(totalProgress, totalDocuments);
            boolean savedLastResult = false;
            //now save all the documents in the last batch
            for (DocumentBatch documentBatch : initialBatches) {
                for (AnnotatedPluginDocument annotatedPluginDocument : documentBatch.getDocuments()) {
                    saveProgressListener.beginSubtask();
                    if (saveProgressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    // Saved through the wrapping callback, so each saved document also sets
                    // changedAnything, without being selected.
                    workflowCallback.addDocument(annotatedPluginDocument, false, saveProgressListener);
                    savedLastResult = true;
                }
            }
            // A last step that saves its own results counts as having saved something even if the
            // final batches are empty.
            if (workflowElements.get(workflowElements.size() - 1).savesResults()) {
                savedLastResult = true;
            }
            //Something changed if results were saved here or any step added documents through the callback
            return savedLastResult || changedAnything.get();
        }

    }

    /**
     * Returns the child options stored under the step index. If none exist but the step has
     * options, the whole options object is used, matching the case where buildOptions returned one
     * step's options unwrapped; a step without options gets null.
     */
    private Options getStepOptions(Options options, List<AnnotatedPluginDocument> allInputDocuments, int i, WorkflowElement step) throws DocumentOperationException {
        Options runDefaultsOptions = step.getOptions(allInputDocuments, workflow, i);
        //if no child options are stored for a step that has options, the whole options are used for it
        Options fullStepOptions = options != null ? options.getChildOptions().get("" + i) : null;
        if(fullStepOptions == null && runDefaultsOptions != null) {
            fullStepOptions = options;
        }
        return fullStepOptions;
    }

    @Override
    public String getUniqueId() {
        // Ties the operation's id to the workflow file name, which performOperation also uses to
        // detect recursion.
        return workflow.getFileName();
    }

    /**
     * Always fails, because workflows don't support actively linked descendants.
     */
    public Options getOptions(Element optionsElement, final List<AnnotatedPluginDocument> parentDocumentsWithoutLocus, final List<AnnotatedPluginDocument> allParentDocuments) throws DocumentOperationException {
        throw new DocumentOperationException("This document had an actively linked descendant document created via a workflow. " +
                "Workflows don't support actively linking documents, but unfortunately due " +
                "to an earlier bug, these documents were incorrectly linked.");
    }

    /**
     * Returning false lets steps load document contents themselves instead of everything being
     * loaded before the run.
     */
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

    /**
     * Used by collectDependencies to follow steps that run other workflows.
     */
    public Workflow getWorkflow() {
        return workflow;
    }
}

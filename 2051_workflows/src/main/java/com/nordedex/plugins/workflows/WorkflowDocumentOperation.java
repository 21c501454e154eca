/*
 * Exposes one workflow as a document operation: it builds the workflow's menu entry, merges the
 * run options of its steps into one panel, and runs the steps in order. Each step takes its input
 * from the previous step's output, or from an earlier list when the step asks for it. At the end,
 * the last inputs are sent to the callback. Both buildOptions and performOperation first call
 * confirmCustomCode, which may prompt the user, and they abort with Canceled when it returns true.
 * Step options are stored as child options keyed by step index, and getStepOptions reads them back
 * at run time. A thread-local set of active workflow ids stops a workflow from re-entering itself
 * on the same thread.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.privateapi.p;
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

    private WorkflowManager manager;
    private Workflow workflow;
    private final GeneiousActionOptions parentActionOptions;
    private final double menuPosition;
    private boolean showInDropdown;

    /**
     * showInDropdown decides whether the action is placed as a submenu entry under
     * parentActionOptions or stands on its own.
     */
    public WorkflowDocumentOperation(WorkflowManager manager, Workflow workflow, GeneiousActionOptions parentActionOptions, double menuPosition, boolean showInDropdown) {
        this.manager = manager;
        this.workflow = workflow;
        this.parentActionOptions = parentActionOptions;
        this.menuPosition = menuPosition;
        this.showInDropdown = showInDropdown;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The entry is created with setInPopupMenu(false, menuPosition); the caller raises
        // menuPosition for each workflow so entries keep the workflow list order.
        final GeneiousActionOptions options = new GeneiousActionOptions(workflow.getName(), workflow.getDescription(), workflow.getIcons())
                .setInPopupMenu(false, menuPosition);

        GeneiousActionOptions mainActionOptions;
        if(!showInDropdown) {
            mainActionOptions = options;
        }
        else {
            mainActionOptions = GeneiousActionOptions.createSubmenuActionOptions(parentActionOptions, options);
        }
        // Every entry is flagged as a workflow and, through the return below, as pro-only, whether
        // or not it sits in the dropdown.
        mainActionOptions.setWorkflow(true);
        if(workflow.isNew()) {
            mainActionOptions.setBadge(Badge.NEW);
        }
        return mainActionOptions.setProOnly(true);
    }

    @Override
    public String getHelp() {
        return workflow.getDescription();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any PluginDocument type, with no practical upper limit.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * @param documents the documents to generate the options for
     * @return the options, or null if the workflow has none
     * @throws DocumentOperationException if the options can't be created or running the custom code was declined
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The finally makes the paired p.a(false) call run even when buildOptions throws,
        // including the Canceled thrown when custom code is declined.
        p.a(true);
        try {
            return buildOptions(Arrays.asList(documents));
        } finally {
            p.a(false);
        }
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Passes no documents, so every step creates its options from an empty list.
        return getOptions();
    }

    /**
     * Counts the panels that would be shown: one for each step whose options are not null, plus
     * one for a non-empty description. Zero panels gives null. A single step panel with no
     * description is returned unwrapped. Anything else is merged into one Options. Example: steps
     * give [null, A, B] and the description is "x", so the count is 3 and the result holds a
     * label, a divider and children "1" and "2".
     */
    private Options buildOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // confirmCustomCode returns true when the user declined, or when no prompt may be shown.
        if (confirmCustomCode()) {
            throw new DocumentOperationException.Canceled();
        }
        List<WorkflowElement> steps = workflow.getElements();
        List<Options> allOptions = new ArrayList<Options>();
        int numOptionSets = 0;
        for (int i = 0; i < steps.size(); i++) {
            WorkflowElement step = steps.get(i);
            // The step index is passed so that each step builds options for its own position in
            // the workflow.
            Options stepOptions = step.createRunOptions(documents, workflow, i);
            allOptions.add(stepOptions);
            if(stepOptions != null) {
                numOptionSets++;
            }
        }
        String description = workflow.getDescription();
        if (!description.isEmpty()) {
            numOptionSets++;
        }
        if (numOptionSets == 0) {
            return null;
        } else if (numOptionSets == 1 && description.isEmpty()) {
            for (Options options : allOptions) {
                if (options != null) {
                    return options;
                }
            }
            // A count of 1 with an empty description means exactly one step options was not null,
            // so the loop above returns before this point.
            throw new IllegalStateException();
        }

        Options options = new Options(getClass(), workflow.getDisplayName());
        if(!description.isEmpty()) {
            Options.LabelOption labelOption = options.addLabel(description);
            labelOption.setSelectable(true);
            labelOption.setFillHorizontalSpace(true);
            labelOption.setSpanningComponent(true);
            // The divider is added only when the description is followed by at least one step
            // panel.
            if(numOptionSets > 1) {
                options.addDivider(" ");
            }
        }
        for (int i = 0; i < allOptions.size(); i++) {
            Options stepOption = allOptions.get(i);
            if(stepOption != null) {
                // The key is the step's index, not a running count, so keys can skip numbers (for
                // example "1" and "2" with no "0"); getStepOptions looks them up with the same i +
                // "" form.
                options.addChildOptions("" + i, "", "", stepOption, true);
            }
        }
        return options;
    }

    /**
     * Drops setTitle calls and forwards everything else to the wrapped listener, so steps cannot
     * overwrite the title shown for the whole run.
     */
    private static ProgressListener wrapProgressListener(final ProgressListener progressListener) {
        return new ProgressListener.Wrapper(progressListener) {
            @Override
            public void setTitle(String title) {
            }
        };
    }

    /**
     * Per-thread set of the workflow ids that are running on this thread; nested workflows run on
     * the same thread add their ids here, which makes self-calls visible.
     */
    private ThreadLocal<Set<String>> activeWorkflowIds = new ThreadLocal<Set<String>>();

    /**
     * Order matters: first a workflow from a later version is rejected, then custom code is
     * confirmed, then the recursion check runs, then the steps run. Only after that is the "no
     * results" rule checked.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                 final Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        progressListener = wrapProgressListener(progressListener);
        if (workflow.isFromLaterVersion()) {
            throw new DocumentOperationException("The workflow '" + workflow.getName() + "' can't be run because it was created or modified using a later version of Geneious.");
        }
        if (confirmCustomCode()) {
            throw new DocumentOperationException.Canceled();
        }

        Set<String> activeWorkflowIds = this.activeWorkflowIds.get();
        if (activeWorkflowIds == null) {
            activeWorkflowIds = new LinkedHashSet<String>();
            this.activeWorkflowIds.set(activeWorkflowIds);
        }
        String thisId = getUniqueId();
        // Example: A calls B, which calls A; A's id was added by the outer run, so the inner run
        // fails here instead of looping.
        if (activeWorkflowIds.contains(thisId)) {
            throw new DocumentOperationException("<html>Workflow '" + workflow.getName() + "'" + " ended up calling itself. Workflows can't call themselves either directly or<br>" +
                    "indirectly via other workflows they call. This can cause an infinite loop.</html>");
        }
        activeWorkflowIds.add(thisId);
        boolean exportOrImage;
        p.a(true);
        try {
            exportOrImage = runSteps(documents, progressListener, options, selection, callback);
        } finally {
            p.a(false);
            // Removing the id in finally means a failed or canceled run does not block later runs
            // of this workflow on the same thread.
            activeWorkflowIds.remove(thisId);
        }

        // Unless p.m() returns true, a run that saved no documents, ended with a step that is not
        // an export or image, and sent nothing to the callback counts as failed.
        if(!p.m() && !exportOrImage) {
            throw new DocumentOperationException("The workflow didn't produce any results");
        }
    }

    /**
     * Returns true meaning "do not run". It returns false without prompting when there is no
     * custom code or the manager trusts the workflow. While a description is being computed it
     * returns true without showing any dialog. Otherwise it asks the user, and approving stores
     * the approved ids read before the dialog opened.
     */
    private boolean confirmCustomCode() {
        Set<String> approvedIds = workflow.getApprovedWorkflowIds();
        String customCodeSource = workflow.getCustomCodeSource();
        if (customCodeSource.isEmpty()) {
            return false;
        } else if (manager.isTrusted(workflow)) {
            return false;
        }
        if (DocumentOperationWorkflowElement.isComputingDescription()) {
            return true;
        }
        String report = "<html><b>This workflow contains custom code.</b>" + "<br><br>" +
                "Custom code can access your data and potentially do harm, only run the workflow if it came from a trusted source." + "<br><br>" +
                "<font color='gray'>Note: This message is displayed the first time you run each workflow which contains custom code you didn't write yourself.</font>";
        Dialogs.DialogAction okButton = new Dialogs.DialogAction("Run Workflow") {
            @Override
            public boolean performed(GDialog creator) {
                return true;
            }
        };

        // Shows the custom source read-only in a monospaced font, in a separate OK-only dialog
        // limited to 1100 by 800.
        Dialogs.DialogAction viewButton = new Dialogs.DialogAction("View Java Code") {
            @Override
            public boolean performed(GDialog creator) {
                GTextArea textArea = new GTextArea(customCodeSource);
                textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
                textArea.setEditable(false);
                JScrollPane scrollPane = new JScrollPane(textArea);
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Workflow Java Code");
                dialogOptions.setMaxWidth(1100);
                dialogOptions.setMaxHeight(800);
                Dialogs.showDialog(dialogOptions, scrollPane);
                return false;
            }
        };
        Object selectedResult = Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {okButton, viewButton, Dialogs.CANCEL}, "Workflow contains custom code", null, Dialogs.DialogIcon.INFORMATION), report);

        // Any result other than the Run button, including Cancel or closing the dialog, counts as
        // declined and approves nothing.
        boolean cancelled = selectedResult != okButton;
        if (!cancelled) {
            manager.approve(approvedIds);
        }
        return cancelled;
    }


    /**
     *
     * @return True if any result documents were saved, the last step is an export or image element, or a step sent documents to the callback.
     */
    private boolean runSteps(AnnotatedPluginDocument[] documents, ProgressListener progressListener, final Options options,
                             SequenceSelection selection, final OperationCallback callback) throws DocumentOperationException {
        // AtomicBoolean serves as a mutable flag that the anonymous callback below can capture and
        // set.
        final AtomicBoolean someDocumentSentToCallBack = new AtomicBoolean(false);

        // Forwards addDocument to the real callback while recording that a document was sent.
        // Linked-descendant options, involved intervals, extra information, unread marking and
        // resumable state are swallowed here. The wrapper reports no interest in parent
        // descendants and no ability to resume.
        OperationCallback wrappedCallback = new OperationCallback.Wrapper(callback) {

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean mustSucceed, ProgressListener progressListener) throws DocumentOperationException {
                someDocumentSentToCallBack.set(true);
                return callback.addDocument(doc, mustSucceed, progressListener);
            }

            @Override
            public void setOptionsForActivelyLinkedDescendants(Element optionsElement, List<AnnotatedPluginDocument> descendants, List<AnnotatedPluginDocument> parentDocuments, String xpathToWrite) throws DocumentOperationException {
                // should do nothing
            }

            @Override
            public void setOptionsForActivelyLinkedDescendants(Element optionsElement, List<AnnotatedPluginDocument> descendants, List<AnnotatedPluginDocument> parentDocuments) throws DocumentOperationException {
                // should do nothing
            }

            @Override
            public void addInvolvedIntervals(URN documentUrn, URN parentOrDesc, List<SequenceSelection.SelectionInterval> intervals) {
                //do nothing
            }

            @Override
            public void setAdditionalInformation(String text) {
                //should do nothing
            }

            @Override
            public void setMarkUnselectedDocumentsUnread(boolean markUnread) {
                // should do nothing
            }

            @Override
            public boolean isInterestedInParentDescendants() {
                return false;
            }

            @Override
            public Element getResumableState() {
                return null;
            }

            @Override
            public boolean canResume() {
                return false;
            }

            @Override
            public void setResumableState(Element resumableState) {
                // should do nothing
            }
        };

        List<WorkflowElement> steps = workflow.getElements();

        // Before any step runs, the documents that a step reports as unhandled under its options
        // are removed from the starting input. Each step is asked about the full original list, so
        // the removals add up across steps. What remains forms one batch together with the
        // selection.
        List<AnnotatedPluginDocument> docList = Arrays.asList(documents);
        List<ResolvedDocuments> inputs;
        {
            List<AnnotatedPluginDocument> mutableDocList = new ArrayList<AnnotatedPluginDocument>(docList);
            for (int i = 0; i < steps.size(); i++) {
                WorkflowElement workflowElement = steps.get(i);
                Options stepOptions = getStepOptions(options, docList, i, workflowElement);
                mutableDocList.removeAll(workflowElement.getUnhandledDocuments(docList, stepOptions));
            }
            inputs = Collections.singletonList(new ResolvedDocuments(mutableDocList, selection));
        }

        //The last of these is for saving the results.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[] {9, 1});
        // The outer listener gives a 9:1 weight, so steps get 90% of the progress and saving gets
        // 10%; the step share is split evenly across the steps.
        CompositeProgressListener progressListenersForSteps = new CompositeProgressListener(compositeProgressListener, steps.size());

        final List<List<ResolvedDocuments>> documentListBySize = new ArrayList<List<ResolvedDocuments>>();  //document list for each step, index 0 is the input to step 0, index 1 is the output of step 0 which is input into step 1.

        documentListBySize.add(inputs);
        for (int i = 0; i < steps.size(); i++) {
            // Tells the step whether it is last; that is decided by position, whatever stepsBack
            // values came before it.
            boolean lastStep = i == steps.size()-1;
            WorkflowElement workflowElement = steps.get(i);
            try {
                Options stepOptions = getStepOptions(options, docList, i, workflowElement);
                progressListenersForSteps.beginSubtask(workflowElement.getName());
                if(progressListenersForSteps.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                List<ResolvedDocuments> outputs = new ArrayList<ResolvedDocuments>();
                // A step that allows it, and that has more than one batch, runs once over all
                // batches. Otherwise it runs once per batch, and each batch gets its own equal
                // share of the step's progress.
                if(workflowElement.canBeSkipped() && inputs.size() > 1) {
                    ElementRunContext elementRunContext = new ElementRunContext(workflow, i, inputs, progressListenersForSteps, stepOptions, documentListBySize, lastStep, wrappedCallback, docList);
                    outputs.addAll(workflowElement.run2(elementRunContext));
                }
                else {
                    //run the step separately for each input
                    CompositeProgressListener inputsProgressListener = new CompositeProgressListener(progressListenersForSteps, inputs.size());
                    for (ResolvedDocuments input : inputs) {
                        inputsProgressListener.beginSubtask();
                        if(inputsProgressListener.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                        List<ResolvedDocuments> documentsIn = Collections.singletonList(input);
                        ElementRunContext elementRunContext = new ElementRunContext(workflow, i, documentsIn, inputsProgressListener, stepOptions, documentListBySize, lastStep, wrappedCallback, docList);
                        outputs.addAll(workflowElement.run2(elementRunContext));
                    }
                }

                // Index k of documentListBySize holds the outputs of step k-1, and index 0 holds
                // the starting input. A positive stepsBack takes the next inputs from index
                // i+1-stepsBack. So stepsBack 1 at step 3 returns step 2's outputs, and stepsBack
                // 2 returns step 1's outputs.
                int stepsBack = workflowElement.getStepsBack();
                if(stepsBack > 0) {
                    inputs = documentListBySize.get(i - (stepsBack-1));
                }
                else {
                    inputs = outputs;
                }
                // Outputs are recorded even when stepsBack redirects the inputs, which keeps index
                // i+1 tied to step i.
                documentListBySize.add(outputs);

            } catch (DocumentOperationException e) {
                // Cancellation is rethrown unchanged so it is not reported as an error. Other
                // failures are wrapped with the workflow name and a one-based step number, so a
                // failure at i = 0 reads "step 1".
                if(e instanceof DocumentOperationException.Canceled) {
                    throw e;
                }
                throw new DocumentOperationException("In " + workflow.getName() + " step " + (i+1) + " (" + workflowElement.getName() + "): " +  e.getMessage(), e);
            }
        }

        // Moves to the 10% saving share of the outer listener.
        compositeProgressListener.beginNextSubtask("Saving results");
        int numberToSave = 0;
        // The total document count across all final batches splits the saving progress evenly per
        // document.
        for (ResolvedDocuments input : inputs) {
            numberToSave += input.getDocuments().size();
        }
        CompositeProgressListener saveProgressListener = new CompositeProgressListener(compositeProgressListener, numberToSave);
        boolean exportOrImage = false;
        for (ResolvedDocuments input : inputs) {
            for (AnnotatedPluginDocument output : input.getDocuments()) {
                saveProgressListener.beginSubtask();
                if(saveProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Goes through the wrapper, so saving also sets the callback flag; mustSucceed is
                // false.
                wrappedCallback.addDocument(output, false, saveProgressListener);
                exportOrImage = true;
            }
        }

        // A last step that exports or makes an image counts as a result even when it produced no
        // documents.
        WorkflowElement lastStep = steps.get(steps.size() - 1);
        if(lastStep.isExportOrImage()) {
            exportOrImage = true;
        }
        //also counts documents that steps sent to the callback themselves
        exportOrImage = exportOrImage || someDocumentSentToCallBack.get();

        return exportOrImage;
    }

    /**
     * Looks up the child options keyed by the step index. When there is no child and the step does
     * create options, the whole options object is used. This matches buildOptions returning a lone
     * step's options unwrapped. Example: only step 2 has options and there is no description, so
     * there is no child "2" and step 2 receives the whole options. A step that creates no options
     * and has no child gets null.
     */
    private Options getStepOptions(Options options, List<AnnotatedPluginDocument> docList, int i, WorkflowElement workflowElement) throws DocumentOperationException {
        Options stepOptions = workflowElement.createRunOptions(docList, workflow, i);
        Options o = options != null ? options.getChildOptions().get(i + "") : null;
        if(o == null && stepOptions != null) {
            o = options;
        }
        return o;
    }



    /**
     * Uses the workflow's id as the id
     *
     * @return The string to uniquely identify this operation.
     */
    @Override
    public String getUniqueId() {
        // Also the key used by the recursion check in performOperation, so two operations for the
        // same workflow id are treated as one.
        return workflow.getId();
    }

    /**
     * Always throws, because reapplying options to actively linked descendants is not supported
     * for workflows.
     */
    @Override
    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> selectedDocument, List<AnnotatedPluginDocument> annotatedPluginDocuments) throws DocumentOperationException {
        throw new DocumentOperationException("This document had an actively linked descendant document created via a workflow. Workflows don't support actively linking documents, " +
                "but unfortunately due to an earlier bug, these documents were incorrectly linked.");
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

}

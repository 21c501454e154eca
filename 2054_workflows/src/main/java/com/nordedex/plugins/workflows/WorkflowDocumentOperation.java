/*
 * Exposes one Workflow as a document operation: its menu entry, its options and its run.
 * buildOptions merges each step's createOptions into one Options tree keyed by step index, and
 * getElementOptions reads that tree back per step. performOperation rejects later-version
 * workflows, asks for confirmation when custom code is present and blocks re-entry on the same
 * thread. It then passes groups of documents and selections through the steps in order and adds
 * the final documents through the callback. A step can send an earlier result onward instead of
 * its own output through getStepsBack.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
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

/**
 * Wrapper for a workflow that runs when users launch it.
 */
public class WorkflowDocumentOperation extends DocumentOperation{
    private WorkflowManager workflowManager;
    private Workflow workflow;
    private final GeneiousActionOptions submenuOptions;
    /**
     * Passed to setInPopupMenu together with false when the menu entry is built.
     */
    private final double popupPosition;

    public WorkflowDocumentOperation(WorkflowManager workflowManager, Workflow workflow, GeneiousActionOptions submenuOptions, double popupPosition) {
        this.workflowManager = workflowManager;
        this.workflow = workflow;
        this.submenuOptions = submenuOptions;
        this.popupPosition = popupPosition;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The entry shows the versioned name, HTML description and icon; it is nested under
        // submenuOptions when workflowManager.b_3 accepts the workflow, and it is always pro-only.
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(workflow.getNameWithVersion(),
                workflow.getDescriptionHtml(), workflow.getIcon()).setInPopupMenu(false, popupPosition);

        if(workflowManager.b_3(workflow)) {
            actionOptions = GeneiousActionOptions.createSubmenuActionOptions(submenuOptions, actionOptions);
        }
        
        return actionOptions.setProOnly(true);
    }

    @Override
    public String getHelp() {
        return workflow.getDescriptionHtml();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any PluginDocument type.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(
            PluginDocument.class, 1, Integer.MAX_VALUE) };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... to) throws DocumentOperationException {
        // a.c(false) sits in finally, so the true set here is undone even when building the
        // options throws.
        a.c(true);
        try {
            return buildOptions(Arrays.asList(to));
        } finally {
            a.c(false);
        }
    }
    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls getOptions with no arguments, so every step's createOptions receives an empty
        // document list.
        return getOptions();
    }

    /**
     * Counts one group per step whose createOptions is non-null, plus one for a non-empty
     * description. Zero groups returns null, and a single step group with no description is
     * returned as is. Any other case builds a wrapper holding the description label and each step
     * nested under its index. Declining the custom-code prompt throws Canceled before any step
     * options are made.
     */
    private Options buildOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        if(confirmCustomCode()) {
            throw new DocumentOperationException.Canceled();
        }
        List<WorkflowElement> elements = workflow.getWorkflowElements();

        int optionsGroups = 0;
        List<Options> options = new ArrayList<Options>();
        for (WorkflowElement element : elements) {
            Options opt = element.createOptions(documents, workflow.getUniqueId());
            options.add(opt);
            if(opt != null) {
                optionsGroups++;
            }
        }

        String helpHtml = workflow.getDescriptionHtml();
        if(!helpHtml.isEmpty()) {
            optionsGroups++;
        }

        if(optionsGroups == 0) {
            return null;
        } else if(optionsGroups == 1 && helpHtml.isEmpty()) {
            for (Options option : options) {
                if(option != null) {
                    return option;
                }
            }
            //we should never get this far	
            throw new IllegalStateException();
        } else {
            //we have multiple sets of options or we have options and help
            Options workflowOptions = new Options(getClass(), workflow.getUniqueId());
            if(!helpHtml.isEmpty()) {
                Options.LabelOption descriptionOption = workflowOptions.addLabel(helpHtml);
                descriptionOption.setSelectable(true);
                descriptionOption.setFillHorizontalSpace(true);
                descriptionOption.setSpanningComponent(true);
                // The divider appears only when at least one step group follows the description.
                if(optionsGroups > 1) {
                    workflowOptions.addDivider(" ");
                }
            }
            for(int i=0; i < options.size(); i++){
                Options opt = options.get(i);
                if(opt != null) {
                    // Children are named by step index, so steps 0 and 2 give "0" and "2" when
                    // step 1 has no options; getElementOptions looks them up with "" + i.
                    workflowOptions.addChildOptions(i + "", "", "", opt, true);
                }
            }
            return workflowOptions;
        }
    }

    /**
     * Passes every call through to the outer listener except setTitle, which is dropped so steps
     * cannot retitle the progress display.
     */
    private static ProgressListener wrapListener(ProgressListener listener) {
        return new ProgressListener.Wrapper(listener) {
            @Override
            public void setTitle(String title) {
                // title changes are ignored
            }
        };
    }

    /**
     * Ids of runs of this operation currently active on each thread; finding the id already
     * present means the workflow reached itself again through nested calls on the same thread.
     */
    private ThreadLocal<Set<String>> runningWorkflows = new ThreadLocal<Set<String>>();

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener listener, Options parentOptions, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        listener = wrapListener(listener);
        // Checked before the custom-code prompt, so a workflow that cannot run never asks for
        // confirmation.
        if(workflow.isFromLaterVersion()) {
            throw new DocumentOperationException("The workflow '" + workflow.getNameWithVersion() + "' can't be run because it was created or modified using a later version of Geneious.");
        }
        if(confirmCustomCode()) {
            throw new DocumentOperationException.Canceled();
        }

        Set<String> submissions = runningWorkflows.get();

        if(submissions == null) {
            submissions = new LinkedHashSet<String>();
            runningWorkflows.set(submissions);
        }

        // The id is the unique file name, which includes the UUID, so two workflows with equal
        // names are still told apart.
        String workflowName = getUniqueId();

        if(submissions.contains(workflowName)) {
            throw new DocumentOperationException(
                    "<html>Workflow '" + workflow.getNameWithVersion() + "' ended up calling itself. " +
                    "Workflows can't call themselves either directly or<br>indirectly via " +
                    "other workflows they call. This can cause an infinite loop.</html>");
        } else {
            submissions.add(workflowName);
        }

        boolean outputAdded;
        a.c(true);
        try {
            outputAdded = runElements(annotatedDocuments, listener, parentOptions, selection, callback);
        } finally {
            // Resetting a.c and removing the id in finally keeps a failed or canceled run from
            // blocking later runs on this thread.
            a.c(false);
            submissions.remove(workflowName);
        }

        // Fails only when a.c() is false and nothing was added, neither by a step during the run
        // nor in the final save.
        if(!a.c() && !outputAdded) {
            throw new DocumentOperationException("The workflow didn't produce any results");
        }
    }

    /**
     *
     * @return whether execution of the workflow should stop
     */
    private boolean confirmCustomCode() {
        // The class names are read before the prompt because they are handed to workflowManager.a
        // only if the user picks Run.
        Set<String> classNames = workflow.getCustomCodeClassNames();
        final String customCode = workflow.getCustomCode();
        if(customCode.isEmpty()) {
            return false;
        }
        // No prompt when workflowManager.a accepts the workflow.
        if(workflowManager.a(workflow)) {
            return false;
        }
        String message = "<html>The workflow called '" + workflow.getNameWithVersion() + "' contains custom Java code which means it could potentially do anything to " +
                "your Geneious files or any files on your computer which Geneious has permissions to read or modify.<br><br>" +
                "<b>You should only run this workflow if you obtained it from a trusted source.</b><br><br>" +
                "<font color='gray'>Note: This message is displayed the first time you run each workflow which contains custom code you didn't write yourself.</font>";
        Dialogs.DialogAction run = new Dialogs.DialogAction("Run Workflow") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        Object chosenAction = Dialogs.showDialog(
                new Dialogs.DialogOptions(new Dialogs.DialogAction[] {run,  new Dialogs.DialogAction("View Java Code") {
                    @Override
                    public boolean performed(GDialog dialog) {
                        // Read-only monospaced view of the joined custom code at the area's
                        // current font size; this action returns false, unlike Run.
                        GTextArea textArea = new GTextArea(customCode);
                        textArea.setFont(new Font("Monospaced", Font.PLAIN, textArea.getFont().getSize()));
                        textArea.setEditable(false);
                        JScrollPane scrollPane = new JScrollPane(textArea);
                        Dialogs.DialogOptions codeDialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Workflow Java Code");
                        codeDialogOptions.setMaxWidth(1100);
                        codeDialogOptions.setMaxHeight(800);
                        Dialogs.showDialog(codeDialogOptions, scrollPane);
                        return false;
                    }
                }, Dialogs.CANCEL}, "Workflow contains custom code", null, Dialogs.DialogIcon.WARNING),
                message);
        // The result is compared by reference with the run action, so Cancel or any other outcome
        // means stop.
        boolean stop = chosenAction != run;
        if(!stop) {
            workflowManager.a(classNames);
        }
        return stop;
    }

    private boolean runElements(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener listener, Options parentOptions, SequenceSelection selection, final OperationCallback callback) throws DocumentOperationException {
        // Set by every addDocument through wrappedCallback, including documents a step adds
        // itself, so output added before the final save still counts.
        final AtomicBoolean documentAdded = new AtomicBoolean(false);
        OperationCallback wrappedCallback = new OperationCallback.Wrapper(callback) {
            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean overwrite, ProgressListener progressListener) throws DocumentOperationException {
                documentAdded.set(true);
                return callback.addDocument(doc, overwrite, progressListener);
            }
        };
        List<WorkflowElement> elements = workflow.getWorkflowElements();
        List<AnnotatedPluginDocument> allDocsList = Arrays.asList(annotatedDocuments);
        // Remove any documents that are excluded by any step so they are not added to the final output
        List<AnnotatedPluginDocument> retainedDocuments = new ArrayList<AnnotatedPluginDocument>(allDocsList);
        // Before any step runs, each step's excluded documents are taken from the full input list
        // and removed from the retained set, with options resolved the same way as in the main
        // loop.
        for(int i = 0; i < elements.size(); i++) {
            WorkflowElement element = elements.get(i);
            Options elementOptions = getElementOptions(parentOptions, allDocsList, i, element);
            retainedDocuments.removeAll(element.getExcludedDocuments(allDocsList, elementOptions));
        }
        // Execution starts with one group: the retained documents paired with the original
        // selection.
        List<f> currentDocs = Collections.singletonList(new f(retainedDocuments, selection));

        // 90% of progress goes to the steps, shared equally between them, and 10% to saving.
        CompositeProgressListener overallProgress = new CompositeProgressListener(listener, new double[]{90, 10});
        CompositeProgressListener progress = new CompositeProgressListener(overallProgress, elements.size());
        
        // Index 0 holds the initial input and index k+1 the output of step k, whichever input the
        // next step actually used.
        List<List<f>> recentHistory = new ArrayList<List<f>>();
        recentHistory.add(currentDocs);


        for (int i = 0; i < elements.size(); ++i) {
            /* For each element in the workflow */
            boolean isLastElement = i == elements.size() - 1;
            
            WorkflowElement element = elements.get(i);
            Options elementOptions = getElementOptions(parentOptions, allDocsList, i, element);

            progress.beginSubtask(element.getName());
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            List<f> newDocuments = new ArrayList<f>();
            // A batchable step receives all groups in one call when there is more than one group;
            // any other step runs once per group with a one-item list, and the outputs are
            // concatenated.
            if (element.isBatchable() && currentDocs.size() > 1) {
                /* We call a batch */
                newDocuments.addAll(element.run(new L(currentDocs, progress, elementOptions, recentHistory, isLastElement, wrappedCallback, allDocsList)));
            } else {
                CompositeProgressListener elementProgress = new CompositeProgressListener(progress, currentDocs.size());

                for (f docSelectionPair : currentDocs) {
                    /* We call one at a time for all other elements */
                    elementProgress.beginSubtask();
                    if (elementProgress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    List<f> nextBatch = Collections.singletonList(docSelectionPair);
                    newDocuments.addAll(element.run(new L(nextBatch, elementProgress, elementOptions, recentHistory, isLastElement, wrappedCallback, allDocsList)));
                }
            }
            // Tricky bit to make the step-back notion work
            int stepsBack = element.getStepsBack();
            if(stepsBack > 0) {
                // Index i - stepsBack + 1 holds the output of step i - stepsBack: at i = 3 with
                // stepsBack 1 this is step 2's output, and at i = 0 with stepsBack 1 it is the
                // initial input.
                currentDocs = recentHistory.get(i - (stepsBack - 1));
            } else {
                currentDocs = newDocuments;
            }
            // The output is recorded even when stepping back, so history indices stay aligned with
            // step numbers.
            recentHistory.add(newDocuments);
        }
        overallProgress.beginNextSubtask("Saving results");

        // Summing d.a() sizes gives one progress subtask per document to add.
        int docsToAddCount = 0;
        for (f d : currentDocs) {
            docsToAddCount += d.a().size();
        }

        CompositeProgressListener addProgress = new CompositeProgressListener(overallProgress, docsToAddCount);
        boolean docsWritten = false;
        for (f d : currentDocs) {
            for (AnnotatedPluginDocument annotatedDocument : d.a()) {
                addProgress.beginSubtask();
                if (addProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Goes through wrappedCallback with overwrite set to false, so documentAdded is
                // also set here.
                wrappedCallback.addDocument(annotatedDocument, false, addProgress);
                docsWritten = true;
            }
        }
        // True when anything was added, either in this save loop or by a step during the run.
        return docsWritten || documentAdded.get();
    }

    private Options getElementOptions(Options globalOptions, List<AnnotatedPluginDocument> originalDocuments, int i, WorkflowElement element) throws DocumentOperationException {
        Options currentElementOptions = element.createOptions(originalDocuments, workflow.getUniqueId());
        // Picks the child named by the step index; when there is none but the step does have
        // options, the parent itself is used. This covers buildOptions returning a single step's
        // options unwrapped, and a null parent always gives null.
        Options elementOptions = globalOptions != null ? (Options) globalOptions.getChildOptions().get("" + i) : null;
        if (elementOptions == null && currentElementOptions != null) {
            elementOptions = globalOptions;
        }
        return elementOptions;
    }

    @Override
    public String getUniqueId() {
        // The same name-plus-UUID string serves as the operation id and as the recursion key in
        // performOperation.
        return workflow.getUniqueFileName();
    }

}

/*
 * Publishes the Workflows plugin to the host application by turning each non-deleted workflow from
 * a lazily created WorkflowManager into a document operation. Alongside these it adds a manage
 * entry, four fixed sequence operations and, in some cases, a run-other entry, and all of them
 * hang off one shared Workflows submenu. getDocumentOperations reads the workflow list under the
 * manager's lock and limits how many workflows appear as drop-down buttons. notifyWorkflowsChanged
 * counts the listener calls in progress so that shutdown leaves the manager alone while one is
 * running.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class WorkflowsPlugin extends NordedexGeneiousPlugin{
    public static final String manageWorkflowsActionId = "ShowManageWorkflowsDialog";
    public static final String runOtherWorkflowActionId = "ShowRunOtherWorkflowDialog";

    /**
     * Created on first use by getWorkflowManager and set back to null by shutdown, so code here
     * goes through getWorkflowManager unless a null check guards it.
     */
    WorkflowManager workflowManager;

    public String getName() {
        return "Workflows";
    }

    public String getDescription() {
        return "Provides the ability to create workflows that run one or more operations with specified options.";
    }

    public String getHelp() {
        return "Workflows";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * After shutdown has cleared the field, the next call builds a fresh manager for this plugin.
     */
    WorkflowManager getWorkflowManager() {
        if (workflowManager == null) {
            workflowManager = new WorkflowManager(this);
        }
        return workflowManager;
    }

    /**
     * Each call builds new operation objects from the manager's current workflow list.
     */
    public DocumentOperation[] getDocumentOperations() {
        WorkflowManager workflowManager = getWorkflowManager();
        GeneiousActionOptions workflowsSubmenu = new GeneiousActionOptions("Workflows", "Run, edit or create workflows.", WorkflowIcons.loadIcons("workflows")).setToolbarName("Workflows").setInMainToolbar(true, 0.15).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.97).setProOnly(false);
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        // The order value grows by .00001 per non-deleted workflow, so entries keep list order:
        // the third non-deleted workflow gets .01002.
        double order = .01;
        int dropButtonCount = 0;
        int totalWorkflowCount = 0;
        // The manager's lock stays held while its workflow list is iterated, so the list is read
        // as one consistent view.
        synchronized (workflowManager.getLock()) {
            List<Workflow> workflows = workflowManager.getWorkflows();
            // The cap comes from a user preference and defaults to 30 on Mac and 40 elsewhere.
            int buttonMax = UserEditablePreferences.getIntSettingIfNotPresent("Workflows.maxWorkflowsToShowInDropdown", SystemUtilities.isMac()? 30 : 40);
            for (Workflow workflow : workflows) {
                if(workflow.isDeleted()) {
                    continue;
                }
                totalWorkflowCount++;
                boolean inDropDown = workflowManager.isInDropDown(workflow);
                // Only the first buttonMax drop-down workflows keep their button. With a cap of 30
                // and 35 flagged workflows, the last 5 still get operations but with inDropDown
                // set to false.
                if (inDropDown) {
                    if(dropButtonCount < buttonMax) {
                        dropButtonCount++;
                    } else {
                        inDropDown = false;
                    }
                }
                WorkflowDocumentOperation documentOperation = new WorkflowDocumentOperation(workflowManager, workflow, workflowsSubmenu, order, inDropDown);
                operations.add(documentOperation);
                order += .00001;
            }
        }
        // A divider is added only when at least one workflow button is shown.
        if(dropButtonCount > 0) {
            workflowsSubmenu.addSubmenuDivider(.0001);
        }
        operations.add(createManageWorkflowsOperation(workflowsSubmenu));
        operations.add(new ReverseComplementOperation());
        operations.add(new TranslationOperation());
        operations.add(new ExtractReferenceSequenceOperation());
        operations.add(new ExtractNonReferenceSequencesOperation());
        // This is true when at least one non-deleted workflow has no button, whether it is
        // unflagged or over the cap. For example, 3 buttons out of 5 workflows adds the run-other
        // entry, while 0 buttons or 5 out of 5 does not.
        if(dropButtonCount > 0 && dropButtonCount < totalWorkflowCount) {
            operations.add(createRunOtherWorkflowOperation(workflowsSubmenu));
        }

        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    /**
     * Builds a submenu entry with an empty selection-signature array and no generated documents.
     * Running it only schedules the manage dialog.
     */
    private DocumentOperation createManageWorkflowsOperation(final GeneiousActionOptions submenuOptions) {
        return new DocumentOperation() {

            @Override
            public GeneiousActionOptions getActionOptions() {
                GeneiousActionOptions actionOptions = new GeneiousActionOptions("Manage Workflows ...", "Create or edit workflows", WorkflowIcons.loadIcons("workflows")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.99).setInPopupMenu(true, 0.0);
                return GeneiousActionOptions.createSubmenuActionOptions(submenuOptions, actionOptions).setProOnly(true).setAvailableToWorkflows(false);
            }

            @Override
            public String getHelp() {
                return "Workflows :-)";
            }

            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                // The dialog is opened later on the Swing event thread rather than on the thread
                // running the operation, which returns at once with an empty list.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        workflowManager.showManageDialog();
                    }
                });
                return Collections.emptyList();
            }

            @Override
            public boolean isDocumentGenerator() {
                return false;
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }

            @Override
            public String getUniqueId() {
                return manageWorkflowsActionId;
            }
        };
    }

    /**
     * Builds a submenu entry for workflows that have no button. Its description adds a Mac-only
     * note to the tooltip.
     */
    private DocumentOperation createRunOtherWorkflowOperation(final GeneiousActionOptions submenuOptions) {
        return new DocumentOperation() {

            @Override
            public GeneiousActionOptions getActionOptions() {
                GeneiousActionOptions actionOptions = new GeneiousActionOptions("Run Workflow...", (SystemUtilities.isMac() ? "Some workflows that are configured to show in the Drop-Down might not show up. " : "") + "Use this to run any of the available workflows." , WorkflowIcons.loadIcons("workflows")).setInPopupMenu(true, .00001);
                return GeneiousActionOptions.createSubmenuActionOptions(submenuOptions, actionOptions).setProOnly(true).setAvailableToWorkflows(false);
            }

            @Override
            public String getHelp() {
                return "Select a different workflow to run";
            }

            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                // The list is read again when the entry runs, so the dialog shows the workflows as
                // they stand at that moment.
                SwingUtilities.invokeLater(() -> {
                    // Deleted workflows are skipped, matching the filtering in
                    // getDocumentOperations.
                    List<Workflow> filteredWorkflows = workflowManager.getWorkflows().stream().filter(workflow -> !workflow.isDeleted()).collect(Collectors.toList());
                    RunOtherWorkflowOptions dialogOptions = new RunOtherWorkflowOptions(filteredWorkflows);
                    // A workflow runs only when the modal dialog returns true; otherwise nothing
                    // happens.
                    if(Dialogs.showOptionsDialog(dialogOptions, "Run Workflow", true)) {
                        dialogOptions.runSelectedWorkflow();
                    }
                });
                return Collections.emptyList();
            }

            @Override
            public boolean isDocumentGenerator() {
                return false;
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }

            @Override
            public String getUniqueId() {
                return runOtherWorkflowActionId;
            }
        };
    }

    /**
     * Options panel holding a single combo box with one entry per workflow passed in.
     */
    private static class RunOtherWorkflowOptions extends Options {

        private final ComboBoxOption<WorkflowOptionValue> workflowChooser;

        RunOtherWorkflowOptions(List<Workflow> workflows) {
            List<WorkflowOptionValue> options = new ArrayList<WorkflowOptionValue>();

            for (final Workflow workflow : workflows) {
                options.add(new WorkflowOptionValue(workflow));
            }
            // options.get(0) is the default choice, so the list must not be empty or it throws
            // IndexOutOfBoundsException.
            workflowChooser = addComboBoxOption("workflowChooserOption", "Select workflow to run:", options, options.get(0));
        }

        private void runSelectedWorkflow() {
            // Passes the chosen workflow's file name to p.c.
            p.c(workflowChooser.getValue().workflow.getFileName());
        }

        /**
         * Combo value whose key is the workflow's unique id and whose label is its display name.
         * It keeps the Workflow itself so the selection can be resolved without a lookup.
         */
        private class WorkflowOptionValue extends OptionValue {
            private Workflow workflow;

            private WorkflowOptionValue(Workflow workflow) {
                super(workflow.getUniqueId(), workflow.getDisplayName());
                this.workflow = workflow;
            }
        }
    }

    // counts plugin-changed notifications in progress; shutdown is skipped while any are running
    private AtomicInteger activeUpdates = new AtomicInteger();

    /**
     * The counter is raised before the listeners fire and lowered after they return, so a shutdown
     * that arrives while listeners run sees isBusy true.
     */
    public void notifyWorkflowsChanged() {
        activeUpdates.incrementAndGet();
        firePluginChangedListeners();
        activeUpdates.decrementAndGet();
    }

    private boolean isBusy() {
        return activeUpdates.get() > 0;
    }

    /**
     * The importer gets the same manager as the operations, creating it if it does not exist yet.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new WorkflowImporter(getWorkflowManager())
        };
    }

    @Override
    public void shutdown() {
        // Does nothing when no manager exists or a notification is in progress. Otherwise it shuts
        // the manager down and clears the field so a later call can create a new one.
        if(workflowManager != null && !isBusy()) {
            workflowManager.shutdown();
            workflowManager = null;
        }
    }

    @Override
    public List<String> getDependencies() {
        // Declares that this plugin depends on the plugin named "Local Documents".
        return Collections.singletonList("Local Documents");
    }
}

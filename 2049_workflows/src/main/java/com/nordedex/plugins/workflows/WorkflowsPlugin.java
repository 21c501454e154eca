/*
 * Plugin entry point that creates one WorkflowManager on first use and exposes it through document
 * operations and a file importer. Each time the host asks for operations, the manager's current
 * workflow list is read under its lock. Every non-deleted workflow becomes one operation, and a
 * preference caps how many appear in the drop-down. Fixed operations for managing workflows and
 * sequence utilities follow, plus, when needed, a dialog to run workflows left out of the
 * drop-down. workflowsChanged tells the host to rebuild, and shutdown drops the manager unless it
 * is called on the same thread from inside that notification.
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class WorkflowsPlugin extends NordedexGeneiousPlugin {
    public static final String SHOW_MANAGE_DIALOG_ID = "ShowManageWorkflowsDialog";
    public static final String SHOW_RUN_OTHER_DIALOG_ID = "ShowRunOtherWorkflowDialog";

    /**
     * Built on first use by getWorkflowManager and set back to null by shutdown, after which the
     * next call builds a new manager.
     */
    private WorkflowManager workflowManager;

    @Override
    public String getName() {
        return "Workflows";
    }

    @Override
    public String getDescription() {
        return "Provides the ability to create workflows that run one or more operations with specified options.";
    }

    @Override
    public String getHelp() {
        return "Workflows";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    WorkflowManager getWorkflowManager() {
        if (workflowManager == null) {
            workflowManager = new WorkflowManager(this);
        }
        return workflowManager;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        final WorkflowManager manager = getWorkflowManager();
        // Shared parent for every workflow entry and for the extra operations below, so they all
        // appear as a submenu of this one Tools menu and toolbar entry.
        GeneiousActionOptions mainOptions = new GeneiousActionOptions("Workflows", "Run, edit or create workflows.", WorkflowIcons.loadIcons("workflows"))
                .setToolbarName("Workflows")
                .setInMainToolbar(true, 0.15).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.97)
                .setProOnly(false);
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        // numberInDropDown counts workflows actually placed in the drop-down, and numberShowable
        // counts all non-deleted ones. Together they decide below whether the divider and the
        // run-other operation are added.
        int numberInDropDown = 0;
        int numberShowable = 0;
        // The manager's list is read and walked under its lock, so it stays consistent while the
        // operations are built.
        synchronized (manager.getLock()) {
            List<Workflow> workflows = manager.getWorkflows();
            // Submenu order value that grows by 0.00001 per workflow, so the first three get 0.01,
            // 0.01001 and 0.01002 and keep the manager's list order.
            double i = 0.01;
            // Drop-down cap read from user preferences, or 35 when the setting is absent.
            int maxWorkflowsToShowInDropdown = UserEditablePreferences.getIntSettingIfNotPresent("Workflows.maxWorkflowsToShowInDropdown", 35);
            for (Workflow workflow : workflows) {
                if (workflow.isDeleted()) continue;
                ++numberShowable;
                boolean inDropDown = manager.isInDropDown(workflow);
                if(inDropDown) {
                    // Once the cap is reached, further workflows flagged for the drop-down still
                    // get an operation, but with inDropDown false. With the default cap, the 36th
                    // flagged workflow is the first one left out.
                    if(numberInDropDown >= maxWorkflowsToShowInDropdown) {
                        inDropDown = false;
                    } else {
                        ++numberInDropDown;
                    }
                }
                operations.add(new WorkflowDocumentOperation(manager, workflow, mainOptions, i, inDropDown));
                i += 0.00001;
            }
        }

        if (numberInDropDown > 0) {
            // The divider is added only when at least one workflow sits in the drop-down.
            mainOptions.addSubmenuDivider(0.0001);
        }
        operations.add(createManageWorkflowsOperation(mainOptions));
        operations.add(new ReverseComplementOperation());
        operations.add(new TranslationOperation());
        operations.add(new ExtractReferenceSequenceOperation());
        operations.add(new ExtractNonReferenceSequencesOperation());
        // The custom Java code operation is offered only when the manager's static check allows
        // it.
        if (WorkflowManager.isRunJavaCodeShown()) {
            operations.add(new CustomJavaCodeOperation(manager, mainOptions));
        }

        // Example: with 40 showable workflows and the default cap of 35, 35 go in the drop-down,
        // so this dialog is added. If no workflow is in the drop-down, it is not added.
        if (numberInDropDown > 0 && numberInDropDown < numberShowable) {
            // Some workflows are not shown in the drop down. Add the "run other workflow" dialog
            operations.add(createRunOtherWorkflowOperation(mainOptions));
        }

        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    private DocumentOperation createManageWorkflowsOperation(GeneiousActionOptions parentOptions) {
        return new DocumentOperation() {
            @Override
            public GeneiousActionOptions getActionOptions() {
                GeneiousActionOptions options = new GeneiousActionOptions("Manage Workflows ...", "Create or edit workflows", WorkflowIcons.loadIcons("workflows"))
                        .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.99)
                        .setInPopupMenu(true, 0.0);
                return GeneiousActionOptions.createSubmenuActionOptions(parentOptions, options).setProOnly(true).setAvailableToWorkflows(false);
            }

            @Override
            public String getHelp() {
                return "Workflows :-)";
            }

            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                // The window opens later on the Swing event thread, and the operation returns an
                // empty document list right away.
                SwingUtilities.invokeLater(() -> workflowManager.showWorkflowsWindow());
                return Collections.emptyList();
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }

            @Override
            public String getUniqueId() {
                return SHOW_MANAGE_DIALOG_ID;
            }

            @Override
            public boolean isDocumentGenerator() {
                return false;
            }
        };
    }

    private DocumentOperation createRunOtherWorkflowOperation(GeneiousActionOptions parentOptions) {
        return new DocumentOperation() {
            @Override
            public GeneiousActionOptions getActionOptions() {
                GeneiousActionOptions options = new GeneiousActionOptions("Run Workflow...",
                        (SystemUtilities.isMac() ? "Some workflows that are configured to show in the Drop-Down might not show up. " : "") + "Use this to run any of the available workflows.",
                        WorkflowIcons.loadIcons("workflows"))
                        .setInPopupMenu(true, 0.00001);
                return GeneiousActionOptions.createSubmenuActionOptions(parentOptions, options).setProOnly(true).setAvailableToWorkflows(false);
            }

            @Override
            public String getHelp() {
                return "Select a different workflow to run";
            }

            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {

                // The list is read again when the dialog opens, with deleted workflows dropped. It
                // therefore reflects changes made after the menu was built.
                SwingUtilities.invokeLater(() -> {
                    List<Workflow> workflows = workflowManager.getWorkflows().stream()
                            .filter(workflow -> !workflow.isDeleted())
                            .collect(Collectors.toList());
                    RunOtherWorkflowOptions dialog = new RunOtherWorkflowOptions(workflows);
                    // The chosen workflow runs only if the dialog was confirmed.
                    if(Dialogs.showOptionsDialog(dialog, "Run Workflow", true)) {
                        dialog.runSelectedWorkflow();
                    }
                });
                return Collections.emptyList();
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }

            @Override
            public String getUniqueId() {
                return SHOW_RUN_OTHER_DIALOG_ID;
            }

            @Override
            public boolean isDocumentGenerator() {
                return false;
            }
        };
    }

    /**
     * Options panel holding a single combo box with one entry per workflow.
     */
    private static class RunOtherWorkflowOptions extends Options {
        private final ComboBoxOption<WorkflowOptionValue> workflowChooser;

        RunOtherWorkflowOptions(List<Workflow> workflows) {
            List<WorkflowOptionValue> options = new ArrayList<WorkflowOptionValue>();
            for (Workflow workflow : workflows) {
                options.add(new WorkflowOptionValue(workflow));
            }

            // The first workflow is the default choice, so the list must not be empty; get(0) on
            // an empty list throws IndexOutOfBoundsException.
            workflowChooser = addComboBoxOption("workflowChooserOption", "Select workflow to run:", options, options.get(0));
        }

        private void runSelectedWorkflow() {
            // Takes the workflow behind the selected entry and passes its file name to p.b.
            p.b(workflowChooser.getValue().workflow.getFileName());
        }

        private class WorkflowOptionValue extends OptionValue {

            private Workflow workflow;

            private WorkflowOptionValue(Workflow workflow) {
                // Each choice is keyed by the workflow's unique ID and labelled with its display
                // name.
                super(workflow.getUniqueId(), workflow.getDisplayName());
                this.workflow = workflow;
            }
        }
    }

    /**
     * Threads currently inside workflowsChanged, guarded by synchronizing on this list itself.
     */
    private final List<Thread> changingThreads = new ArrayList<Thread>();

    /**
     * The calling thread is recorded while listeners fire, and removed afterwards. If the host
     * calls shutdown from within that firing on the same thread, the manager is therefore kept
     * alive.
     */
    public void workflowsChanged() {
        Logs.fine("workflowsChanged.Start");
        synchronized (changingThreads) {
            changingThreads.add(Thread.currentThread());
        }
        firePluginChangedListeners();
        synchronized (changingThreads) {
            changingThreads.remove(Thread.currentThread());
        }
        Logs.fine("workflowsChanged.Complete");
    }

    private boolean isCurrentThreadChanging() {
        synchronized (changingThreads) {
            return changingThreads.contains(Thread.currentThread());
        }
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The importer shares the plugin's manager and creates it if it does not exist yet.
        return new DocumentFileImporter[]{
                new WorkflowImporter(getWorkflowManager())
        };
    }

    @Override
    public void shutdown() {
        if (workflowManager != null) {
            // A shutdown that arrives on a thread still inside workflowsChanged is ignored, so the
            // manager and its field stay in place.
            if (!isCurrentThreadChanging()) {
                Logs.info("workflows.shutdown");
                workflowManager.shutdown();
                workflowManager = null;
            } else {
                Logs.fine("Ignoring Workflow.shutdown because this is in response to workflowsChanged");
            }
        }
    }

    /**
     * @return A list of names of plugins that must be loaded before this one.
     */
    @Override
    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }
}

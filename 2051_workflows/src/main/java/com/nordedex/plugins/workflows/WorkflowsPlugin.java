/*
 * Registers the workflows plugin. It builds one document operation for each visible workflow, plus
 * a fixed set of operations, all hung off a shared "Workflows" toolbar and menu action. The fixed
 * set covers workflow management, four sequence operations, and custom code when allowed. The
 * WorkflowManager is created lazily and shared by every operation and the importer.
 * fireWorkflowsChanged records the calling thread while listeners are notified, so a shutdown
 * triggered from inside that notification keeps the manager. The "Run Workflow..." chooser is
 * added only when the dropdown holds some, but not all, visible workflows.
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

    /**
     * Ids of the two menu-only operations; the manage operation returns the same literal rather
     * than this constant.
     */
    public static final String MANAGE_WORKFLOWS_ID = "ShowManageWorkflowsDialog";
    public static final String RUN_OTHER_WORKFLOW_ID = "ShowRunOtherWorkflowDialog";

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
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    private WorkflowManager workflowManager;

    /**
     * Creates the manager on first use; shutdown sets the field back to null, so the next call
     * creates a new manager.
     */
    WorkflowManager getWorkflowManager() {
        if (workflowManager == null) {
            workflowManager = new WorkflowManager(this);
        }
        return workflowManager;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        WorkflowManager workflowManager = getWorkflowManager();
        final GeneiousActionOptions workflowsTopMenuAction = new GeneiousActionOptions("Workflows", "Run, edit or create workflows.",
                WorkflowElementFactory.getIcons("workflows")).setToolbarName("Workflows").
                    setInMainToolbar(true, 0.15).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.97).
                    setProOnly(false);

        List<DocumentOperation> operations = new ArrayList<>();
        int numberInDropdown = 0;
        int numberWorkflows = 0;
        //for each workflow that isn't hidden, create presence in Workflows menu
        synchronized (workflowManager.getLock()) {
            List<Workflow> workflows = workflowManager.getWorkflows();
            // Starts at 0.01 and grows by 0.00001 for each visible workflow, keeping list order;
            // the third visible workflow gets 0.01002.
            double menuPosition = 0.01;
            // Caps the number of dropdown entries; the default is 35 when the preference is
            // absent.
            int maxWorkflowsToShowInDropdown = UserEditablePreferences.getIntSettingIfNotPresent("Workflows.maxWorkflowsToShowInDropdown", 35);
            for (Workflow workflow : workflows) {
                if(!workflow.isHidden()) {
                    numberWorkflows++;
                    boolean inDropdown = workflowManager.isInDropdown(workflow);
                    if(inDropdown) {
                        // Once the cap is reached, later workflows marked for the dropdown are
                        // placed outside it. With a cap of 35 and 40 marked, the first 35 in list
                        // order go in and the last 5 do not.
                        if(numberInDropdown >= maxWorkflowsToShowInDropdown) {
                            inDropdown = false;
                        }
                        else {
                            numberInDropdown++;
                        }
                    }
                    operations.add(new WorkflowDocumentOperation(workflowManager, workflow, workflowsTopMenuAction, menuPosition, inDropdown));
                    menuPosition += 0.00001;
                }
            }
        }

        // The divider is added only when at least one workflow sits in the dropdown.
        if(numberInDropdown > 0) {
            workflowsTopMenuAction.addSubmenuDivider(0.0001);
        }

        operations.add(createManageWorkflowsOperation(workflowsTopMenuAction));
        operations.add(new ReverseComplementOperation());
        operations.add(new TranslationOperation());
        operations.add(new ExtractReferenceSequenceOperation());
        operations.add(new ExtractNonReferenceSequencesOperation());

        if (WorkflowManager.isCustomCodeAllowed()) {
            operations.add(new CustomJavaCodeOperation(workflowManager, workflowsTopMenuAction));
        }
        // The chooser is needed when at least one visible workflow is in the dropdown and at least
        // one is not, whether it was left out by its setting or by the cap.
        if(numberInDropdown > 0 && numberInDropdown < numberWorkflows) {
            operations.add(createRunOtherWorkflowOperation(workflowsTopMenuAction));
        }
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    /**
     * Takes no documents, produces none, and is hidden from workflows. It appears in the Tools
     * menu and as an entry under the shared Workflows action.
     */
    private DocumentOperation createManageWorkflowsOperation(final GeneiousActionOptions workflowsTopMenuAction) {
        return new DocumentOperation() {
            @Override
            public GeneiousActionOptions getActionOptions() {
                //put in Tools menu and Workflows menu in popup menu
                GeneiousActionOptions actionOptions = new GeneiousActionOptions("Manage Workflows ...", "Create or edit workflows",
                        WorkflowElementFactory.getIcons("workflows")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.99).setInPopupMenu(true, 0.0);
                actionOptions = GeneiousActionOptions.createSubmenuActionOptions(workflowsTopMenuAction, actionOptions);
                return actionOptions.setProOnly(true).setAvailableToWorkflows(false);
            }

            @Override
            public String getHelp() {
                return "Workflows :-)";
            }

            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                // The dialog opens later on the Swing event thread, and the operation returns at
                // once with no documents.
                SwingUtilities.invokeLater(() -> workflowManager.showManageDialog());
                return Collections.emptyList();
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }

            @Override
            public String getUniqueId() {
                return "ShowManageWorkflowsDialog";

            }

            @Override
            public boolean isDocumentGenerator() {
                return false;
            }
        };
    }

    private DocumentOperation createRunOtherWorkflowOperation(final GeneiousActionOptions workflowsTopMenuAction) {
        return new DocumentOperation() {
            @Override
            public GeneiousActionOptions getActionOptions() {
                // On macOS the description gets an extra note before the general text.
                GeneiousActionOptions actionOptions = new GeneiousActionOptions("Run Workflow...",
                        (SystemUtilities.isMac() ? "Some workflows that are configured to show in the Drop-Down might not show up. " : "") + "Use this to run any of the available workflows.",
                        WorkflowElementFactory.getIcons("workflows")).setInPopupMenu(true, 0.00001);
                actionOptions = GeneiousActionOptions.createSubmenuActionOptions(workflowsTopMenuAction, actionOptions);
                return actionOptions.setProOnly(true).setAvailableToWorkflows(false);
            }

            @Override
            public String getHelp() {
                return "Select a different workflow to run";
            }

            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                // The list is built when the Swing task runs, so it reflects the workflows at that
                // moment; hidden ones are filtered out, and the selected workflow runs only when
                // the dialog returns true.
                SwingUtilities.invokeLater(() -> {
                    List<Workflow> workflowsToDisplay = workflowManager.getWorkflows().stream().filter(w -> !w.isHidden()).collect(Collectors.toList());
                    RunOtherWorkflowOptions runOtherWorkflowGeneiousOptions = new RunOtherWorkflowOptions(workflowsToDisplay);
                    if (Dialogs.showOptionsDialog(runOtherWorkflowGeneiousOptions, "Run Workflow", true)) {
                        runOtherWorkflowGeneiousOptions.runSelectedWorkflow();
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
                return RUN_OTHER_WORKFLOW_ID;

            }

            @Override
            public boolean isDocumentGenerator() {
                return false;
            }
        };
    }

    /**
     * Threads that are currently inside fireWorkflowsChanged; every access is guarded by this
     * list's own monitor.
     */
    private final List<Thread> workflowChangeThreads = new ArrayList<Thread>();
    public void fireWorkflowsChanged() {
        Logs.fine("workflowsChanged.Start");
        // The current thread is listed before listeners are notified and removed afterwards, so
        // shutdown can tell when it is called from within that notification.
        synchronized (workflowChangeThreads) {
            workflowChangeThreads.add(Thread.currentThread());
        }
        firePluginChangedListeners();
        synchronized (workflowChangeThreads) {
            workflowChangeThreads.remove(Thread.currentThread());
        }
        Logs.fine("workflowsChanged.Complete");
    }

    private boolean isInWorkflowsChanged() {
        synchronized (workflowChangeThreads) {
            return workflowChangeThreads.contains(Thread.currentThread());
        }
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new WorkflowImporter(getWorkflowManager())};
    }

    /**
     * A shutdown reached from inside fireWorkflowsChanged on the same thread is ignored and the
     * manager is kept. Otherwise the manager is shut down and cleared.
     */
    @Override
    public void shutdown() {
        if (workflowManager != null) {
            if(!isInWorkflowsChanged()) {
                Logs.info("workflows.shutdown");
                workflowManager.shutdown();
                workflowManager = null;
            }
            else {
                Logs.fine("Ignoring Workflow.shutdown because this is in response to workflowsChanged");
            }

        }
    }

    /**
     * Combo box of workflows to run. The first workflow is the default, so the list passed in must
     * not be empty.
     */
    private static class RunOtherWorkflowOptions extends Options {

        private final ComboBoxOption<WorkflowOptionValue> workflowChooser;

        RunOtherWorkflowOptions(List<Workflow> workflowsToDisplay) {
            List<WorkflowOptionValue> values = new ArrayList<>();
            for (Workflow workflow : workflowsToDisplay) {
                values.add(new WorkflowOptionValue(workflow));
            }
            workflowChooser = addComboBoxOption("workflowChooserOption", "Select workflow to run:", values, values.get(0));
        }

        private void runSelectedWorkflow() {
            p.b(workflowChooser.getValue().workflow.getId());
        }

        /**
         * Keeps the Workflow itself, so the chosen combo value leads straight back to the workflow
         * and its id.
         */
        private class WorkflowOptionValue extends OptionValue {
            private Workflow workflow;

            private WorkflowOptionValue(Workflow workflow) {
                super(workflow.getDisplayName(), workflow.getName());
                this.workflow = workflow;
            }
        }
    }

    @Override
    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }
}

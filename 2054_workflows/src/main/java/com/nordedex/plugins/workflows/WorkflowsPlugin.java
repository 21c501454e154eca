/*
 * Registers the workflows feature: a Workflows submenu with one operation per visible workflow, a
 * manage entry, three further operations and an importer for workflow files. One WorkflowManager,
 * created lazily, is shared by the workflow operations, the manage entry and the importer. The
 * workflow list is read under the manager's lock.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class WorkflowsPlugin extends NordedexGeneiousPlugin {

    public static final String SHOW_MANAGE_DIALOG_ID = "ShowManageWorkflowsDialog";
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

    @Override
    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Creates the manager on first use and returns the same instance afterwards, so the importer
     * and the operations work on one shared set of workflows.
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

        // This parent is shared by every workflow operation and by the manage entry, which become
        // items of its submenu.
        GeneiousActionOptions shownWorkflowOptions = new GeneiousActionOptions("Workflows", "Run, edit or create workflows", x.a("workflows"))
                .setToolbarName("Workflows").setInMainToolbar(false, 0.15)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.97)
                .setProOnly(false);
        List<DocumentOperation> allPluginActions = new ArrayList<DocumentOperation>();
        boolean shownWorkflow = false;
        synchronized (workflowManager.getLock()) {
            // Each visible workflow gets an order one hundred-thousandth above the previous one,
            // starting at 0.010, so the third visible workflow sits at 0.01002. This keeps the
            // workflows in the manager's order, ahead of the divider at 0.98 and the manage entry
            // at 0.99.
            double order = 0.010;
            List<Workflow> workflows = workflowManager.getWorkflows();
            for (Workflow workflow : workflows) {
                // Hidden workflows get no operation at all, while workflows not shown in the menu
                // still get one. Only the workflows shown in the menu decide whether the divider
                // is added.
                if(workflow.isHidden()) {
                    continue;
                }
                if (workflowManager.isShownInMenu(workflow)) {
                    shownWorkflow = true;
                }
                allPluginActions.add(new WorkflowDocumentOperation(workflowManager, workflow, shownWorkflowOptions, order));
                order = order + (1.0 / 100000.0);
            }
        }
        if (shownWorkflow) {
            shownWorkflowOptions.addSubmenuDivider(0.98);
        }
        allPluginActions.add(createManageOperation(shownWorkflowOptions));
        allPluginActions.add(new ReverseComplementOperation());
        allPluginActions.add(new TranslationOperation());
        allPluginActions.add(new ExtractReferenceSequenceOperation());
        return allPluginActions.toArray(new DocumentOperation[allPluginActions.size()]);
    }

    private DocumentOperation createManageOperation(final GeneiousActionOptions parentOptions) {
        return new DocumentOperation() {

            @Override
            public GeneiousActionOptions getActionOptions() {
                GeneiousActionOptions options = new GeneiousActionOptions("Manage Workflows ...", "Create or edit workflows", x.a("workflows"))
                        .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.99)
                        .setInPopupMenu(true, 0.99);
                // The manage entry is a submenu item of the shared parent and is marked pro-only
                // and excluded from workflows, while the parent itself is not pro-only.
                return GeneiousActionOptions.createSubmenuActionOptions(parentOptions, options).setProOnly(true).setAvailableToWorkflows(false);
            }

            @Override
            public String getHelp() {
                return "Workflows :-)";
            }

            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
                // Opens the dialog later on the Swing event thread, so the operation returns at
                // once with no documents.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        workflowManager.showManageDialog();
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
                return SHOW_MANAGE_DIALOG_ID;
            }

            public boolean isDocumentGenerator() {
                return false;
            }
        };
    }

    /**
     * Fires the plugin-changed listeners and leaves any rebuild of the operations to whoever
     * listens.
     */
    public void refreshWorkflows() {
        firePluginChangedListeners();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new WorkflowImporter(getWorkflowManager())
        };
    }
}

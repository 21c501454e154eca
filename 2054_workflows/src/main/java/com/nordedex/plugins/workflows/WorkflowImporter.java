/*
 * Lets the file importer accept workflow files and hand them to the shared WorkflowManager instead
 * of creating documents. Detection checks only the start of the file. importDocuments loads the
 * workflows under the manager's lock, registers them, tells the user the outcome and then ends the
 * import by throwing a cancel.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

public class WorkflowImporter extends DocumentFileImporter {
    public static final String EXTENSION = ".geneiousWorkflow";
    public static final String ROOT_ELEMENT = "geneiousWorkflows";
    private WorkflowManager workflowManager;

    public WorkflowImporter(WorkflowManager workflowManager) {
        this.workflowManager = workflowManager;
    }

    public String[] getPermissibleExtensions() {
        return new String[]{EXTENSION};
    }

    public String getFileTypeDescription() {
        return "Geneious Workflow";
    }

    /**
     * Accepts only files whose text begins exactly with the root tag, so a leading XML
     * declaration, leading whitespace or attributes on the root tag cause rejection.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String start) {
        return start.startsWith("<" + ROOT_ELEMENT + ">") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        List<Workflow> workflows;
        synchronized (workflowManager.getLock()) {
             workflows = workflowManager.loadWorkflows(file, false);
        }
        // The second argument is true only for a single workflow, matching the message that says
        // one workflow went to the drop-down menu while several must be shown by hand.
        workflowManager.addWorkflows(workflows, workflows.size() == 1);
        String message;
        if (workflows.size() == 1) {
            message = "'" + workflows.get(0).getName() + "' has been added to the Workflows drop down menu.";
        } else {
            message = "<html>" + workflows.size() + " workflows have been imported. To show them in the Workflows drop down menu, go to<br>" +
                    "Tools-&gt;Workflows-&gt;Manage Workflows, select them in the list and click 'Show in drop down list'</html>";
        }
        Dialogs.showMessageDialog(message);
        // Workflows are registered with the manager, not imported as documents
        throw new DocumentImportException.Canceled();
    }
}

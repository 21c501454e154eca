/*
 * Handles workflow files in the import framework. A file is picked up if it has the workflow
 * extension or if its text starts with the workflow root element. The WorkflowManager then loads
 * those workflows and adds them. A dialog tells the user the result, and the import ends by
 * throwing Canceled, so no documents are passed to the callback.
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

    public static final String WORKFLOW_FILE_EXTENSION = ".geneiousWorkflow";

    public static final String ROOT_ELEMENT_NAME = "geneiousWorkflows";
    private WorkflowManager manager;

    public WorkflowImporter(WorkflowManager manager) {
        this.manager = manager;
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{WORKFLOW_FILE_EXTENSION};
    }

    @Override
    public String getFileTypeDescription() {
        return "Geneious workflow";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File source, String firstFewHundredCharacters) {
        // The match is exact and case-sensitive and must sit at the very start, so content that
        // begins with an XML declaration, a byte-order mark or whitespace is rejected.
        return firstFewHundredCharacters.startsWith("<" + ROOT_ELEMENT_NAME + ">") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        List<Workflow> uniqueWorkflows;
        synchronized (manager.getLock()) {
            uniqueWorkflows = manager.loadWorkflowsFromFile(file, false);
        }
        // The second argument is true only when exactly one workflow was loaded. This matches the
        // message below, which says that workflow was added to the drop-down, while several
        // workflows must be shown by hand.
        manager.addWorkflows(uniqueWorkflows, uniqueWorkflows.size() == 1);
        String message;
        if(uniqueWorkflows.size() == 1) {
            message = "'" + uniqueWorkflows.get(0).getDisplayName() + "' has been added to the Workflows drop down menu.";
        } else {
            message = "<html>" + uniqueWorkflows.size() + " workflows have been imported. To show them in the Workflows drop down menu, go to<br>Tools-&gt;Workflows-&gt;Manage Workflows, select them in the list and click 'Show in drop down list'</html>";
        }
        Dialogs.showMessageDialog(message);
        throw new DocumentImportException.Canceled();
    }
}

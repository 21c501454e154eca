/*
 * Provides the options for the custom-code sequence operation: a result-name suffix, plus a code
 * editor with filter examples and an extra Save as Workflow button. verifyOptionsAreValid compiles
 * the code through the operation's cache, so compile errors show up as validation messages.
 * saveAsWorkflow asks for a name, compiles the code again, appends the generated performOperation
 * source and registers a one-element workflow with the manager.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ModifySequencesViaCustomCodeOptions extends Options {
    private final WorkflowElementCustomCode.CustomCodeOptions customCodeOptions;

    private final StringOption nameSuffixOption;
    private WorkflowManager manager;


    public static final String SAVE_AS_WORKFLOW_DESCRIPTION = "Add this as a custom code workflow in the workflow drop down list";

    public ModifySequencesViaCustomCodeOptions(WorkflowManager manager) {
        this.manager = manager;
        List<ButtonOption> additionalButtons = Collections.<ButtonOption>singletonList(createSaveButton());

        // The default suffix is the description of the first filter example. The code options
        // receive the same examples and this option.
        nameSuffixOption = addStringOption("nameSuffix", "Result Document Name Suffix:", CustomCodeExamples.getFilterExamples().get(0).description);
        nameSuffixOption.setDescription("Optional text to append to the name of the input document to create the name of the result document");

        customCodeOptions = new WorkflowElementCustomCode.CustomCodeOptions(this.getClass(), CustomCodeExamples.getFilterExamples(), additionalButtons, true, nameSuffixOption);
        addChildOptions("code", "", "", customCodeOptions);
    }

    @Override
    public String verifyOptionsAreValid() {
        final AtomicReference<DocumentOperationException> toThrow = new AtomicReference<DocumentOperationException>();

        // The compile runs inside DelayDialog. The lambda cannot throw the checked exception, so a
        // failure is passed out through the AtomicReference and its message becomes the validation
        // error; null means the code is valid.
        DelayDialog.executeTask(getPanel(), () -> {
            try {
                ModifySequencesViaCustomCodeOperation.compileCode(getCustomCode());
            } catch(DocumentOperationException e) {
                toThrow.set(e);
            }
        }, "Compiling...", true);

        if(toThrow.get() != null) {
            return toThrow.get().getMessage();
        }
        return null;
    }

    public String getNameSuffix() {
        return nameSuffixOption.getValue();
    }

    private ButtonOption createSaveButton() {
        ButtonOption saveAsWorkflowButton = new ButtonOption("saveAsWorkflow", "", "Save as Workflow...", WorkflowIcons.loadIcons("workflows").getIcon16(), 
           0);
        saveAsWorkflowButton.setDescription(SAVE_AS_WORKFLOW_DESCRIPTION);
        saveAsWorkflowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveAsWorkflow();
            }
        });
        return saveAsWorkflowButton;
    }

    private void saveAsWorkflow() {
        // Builds the default name from the suffix: " (filtered) " trims to (filtered), drops the
        // parentheses and becomes Filtered. An empty suffix stays empty.
        String defaultName = getNameSuffix().trim();

        if(defaultName.startsWith("(") && defaultName.endsWith(")")) {
            defaultName = defaultName.substring(1, defaultName.length() - 1);
        }
        if(!defaultName.isEmpty()) {
            defaultName = defaultName.substring(0,1).toUpperCase() + defaultName.substring(1);
        }

        WorkflowCreationOptions nameGetter = new WorkflowCreationOptions(manager, defaultName);
        // A false result means the dialog was cancelled.
        if(!Dialogs.showOptionsDialog(nameGetter, "Create Workflow", false)) {
            return;  // Cancelled
        }

        String userCode = getCustomCode();

        final AtomicReference<DocumentOperationException> toThrow = new AtomicReference<DocumentOperationException>();
        final AtomicReference<WorkflowElementCustomCode.SequenceMethods> sequenceMethodsReference = new AtomicReference<WorkflowElementCustomCode.SequenceMethods>();

        DelayDialog.executeTask(getPanel(), () -> {
            try {
                // Compiles directly rather than through the operation's cache. Which methods the
                // result contains decides which calls the generated source includes.
                sequenceMethodsReference.set(WorkflowElementCustomCode.getSequenceMethods(
                        WorkflowElementCustomCode.compileCode(userCode)));
            } catch(DocumentOperationException e) {
                toThrow.set(e);
            }
        }, "Compiling...", true);

        if(toThrow.get() != null) {
            Dialogs.showMessageDialog(toThrow.get().getMessage());
            return;
        }

        // The user's code comes first, then the generated performOperation, separated by a blank
        // line.
        String code = userCode + "\n\n" + ModifySequencesViaCustomCodeOperation.buildPerformOperationSource(getNameSuffix(), sequenceMethodsReference.get());

        WorkflowElementCustomCode codeElement = new WorkflowElementCustomCode();
        codeElement.setCode(code);

        Workflow workflow = new Workflow();
        workflow.setWorkflowElements(Collections.<WorkflowElement>singletonList(codeElement));
        workflow.setName(nameGetter.getWorkflowName());
        workflow.setIcon(ModifySequencesViaCustomCodeOperation.ICON);

        // Workflows listed by the new workflow's getCustomCodeNames are removed before it is
        // added.
        manager.removeWorkflows(workflow.getCustomCodeNames());
        manager.addWorkflow(workflow);

        Dialogs.showMessageDialog("A copy of this code has been successfully added as a workflow to the Workflows drop down list");
    }


    private static class WorkflowCreationOptions extends Options {

        private final StringOption nameOption;
        private WorkflowManager manager;

        public WorkflowCreationOptions(WorkflowManager manager, String defaultName) {
            this.manager = manager;
            addLabel("<html><i>"+SAVE_AS_WORKFLOW_DESCRIPTION+"</i></html>").setSpanningComponent(true);
            nameOption = addStringOption("name", "Workflow Name: ", defaultName);
        }

        public String getWorkflowName() {
            return nameOption.getValue();
        }

        @Override
        public String verifyOptionsAreValid() {
            for (Workflow existingWorkflow : manager.getWorkflows()) {
                // Deleted workflows are skipped, and names clash regardless of case, so blast is
                // refused while Blast exists.
                if (!existingWorkflow.isDeleted() && existingWorkflow.getDisplayName().equalsIgnoreCase(getWorkflowName())) {
                    return "There is already a workflow called '" + getWorkflowName() + "'";
                }
            }
            return null;
        }
    }

    public String getCustomCode() {
        return customCodeOptions.getCode();
    }
}

/*
 * Wraps a custom Java code editor in an options panel. The panel is checked by compiling the code
 * behind a progress dialog, and it has one button that saves the code as a workflow with a single
 * element. Any compile error is passed out of the dialog task through an AtomicReference and
 * becomes a message string, or null on success. Saving first compiles, then picks a default name
 * and asks for a name through WorkflowCreationOptions. It then registers the new workflow with the
 * shared WorkflowManager.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomJavaCodeOptions extends Options {

    private final WorkflowElementCustomCode.CustomCodeOptions codeOptions;
    private final WorkflowManager workflowManager;

    private static final String saveDescription = "Add this as a custom code workflow in the workflow drop down list";

    public CustomJavaCodeOptions(WorkflowManager workflowManager) {
        this.workflowManager = workflowManager;
        // The save button must exist before CustomCodeOptions is built, because this one-element
        // list is handed to its constructor.
        List<ButtonOption> buttons = Collections.singletonList(createSaveButton());
        codeOptions = new WorkflowElementCustomCode.CustomCodeOptions(this.getClass(), buttons);
        // Adds the code editor as a child options group under the key "code", with empty label and
        // description.
        addChildOptions("code", "", "", codeOptions);
    }

    @Override
    public String verifyOptionsAreValid() {
        // Validity here means the code compiles: null means success, and any other value is the
        // compiler's error message.
        return compileCode();
    }

    public Dialogs.DialogOptions getDialogOptions() {
        String runButton = "Run";
        // The dialog has exactly two buttons, and Run is the default.
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{runButton, "Cancel"}, "Run Java Code");
        options.setDefaultButton(runButton);
        return options;
    }

    private String compileCode() {
        // The lambda cannot throw the checked DocumentOperationException, so a caught exception is
        // stored here and read once executeTask returns.
        final AtomicReference<DocumentOperationException> ref = new AtomicReference<>();
        DelayDialog.executeTask(getPanel(), () -> {
            try {
                CustomCodeMethods.compileCached(getCode());
            } catch (DocumentOperationException e) {
                ref.set(e);
            }
        }, "Compiling...", true);
        // Turns the outcome into the validation convention: the exception's message, or null when
        // nothing was caught.
        return ref.get() != null ? ref.get().getMessage() : null;
    }

    private ButtonOption createSaveButton() {
        ButtonOption button = new ButtonOption("saveAsWorkflow", "", "Save as Workflow...",
                WorkflowIcons.loadIcons("workflows").getIcon16(), 0);
        button.setDescription(saveDescription);
        // Each click runs the full compile, name and save sequence in saveAsWorkflow.
        button.addActionListener(e -> saveAsWorkflow());
        return button;
    }

    private void saveAsWorkflow() {
        String defaultName = "Custom Code";
        String compileResult = compileCode();
        // A compile error is shown to the user and stops the save, so broken code is never added
        // as a workflow.
        if(compileResult != null) {
            Dialogs.showMessageDialog(compileResult);
            return;
        }
        // When the code matches a bundled example exactly, that example's name becomes the
        // default. The loop never breaks, so the last match wins. For example, "Example 3 - Trim
        // ends" becomes "Trim ends".
        for(CustomCodeExamples.CodeExample example : CustomCodeExamples.getExamples()) {
            if(example.code.equals(getCode())) {
                defaultName = example.name;
                if(defaultName.startsWith("Example")) {
                    int index = defaultName.indexOf("-");
                    // For a name with no hyphen, indexOf returns -1, so the whole example name is
                    // kept.
                    if(index > 0) {
                        defaultName = defaultName.substring(index + 1).trim();
                    }
                }
            }
        }
        WorkflowCreationOptions options = new WorkflowCreationOptions(workflowManager, defaultName);
        // If the dialog is cancelled, the method returns before any workflow is created or
        // removed.
        if(!Dialogs.showOptionsDialog(options, "Create Workflow", false)) return;
        String code = getCode();
        WorkflowElementCustomCode workflowElement = new WorkflowElementCustomCode();
        workflowElement.setCode(code);
        Workflow workflow = new Workflow();
        workflow.setWorkflowElements(Collections.singletonList(workflowElement));
        workflow.setName(options.getName());
        workflow.setIcon(CustomJavaCodeOperation.icon);
        // Workflows found by this workflow's custom code class names are removed before the new
        // one is added.
        workflowManager.removeWorkflows(workflow.getCustomCodeClassNames());
        workflowManager.addWorkflow(workflow);
        Dialogs.showMessageDialog("A copy of this code has been successfully added as a workflow to the Workflows drop down list");
    }

    /**
     * An options form with one name field; it rejects names already taken in the manager's list.
     */
    private static class WorkflowCreationOptions extends Options {

        private final StringOption nameOption;
        private final WorkflowManager manager;

        public WorkflowCreationOptions(WorkflowManager manager, String defaultName) {
            this.manager = manager;
            nameOption = addStringOption("name", "Workflow Name: ", defaultName);
        }

        public String getName(){
            return nameOption.getValue();
        }

        @Override
        public String verifyOptionsAreValid() {
            // Names are compared case-insensitively and deleted workflows are skipped. So "My
            // Flow" clashes with a live "my flow", but a deleted one's name can be reused.
            for(Workflow w : manager.getWorkflows()) {
                if(!w.isDeleted() && w.getDisplayName().equalsIgnoreCase(getName())) {
                    return "There is already a workflow called '"+getName()+"'";
                }
            }
            return null;
        }
    }

    public String getCode() {
        return codeOptions.getCode();
    }

    public void setCode(String code) {
        codeOptions.setCode(code);
    }
}

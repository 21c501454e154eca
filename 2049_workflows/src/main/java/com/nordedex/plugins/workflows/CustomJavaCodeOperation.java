/*
 * Offers a Tools menu and popup action that compiles the Java code held in its
 * CustomJavaCodeOptions and applies it to the selected sequence documents. performOperation
 * compiles through CustomCodeMethods.compileCached and asks the compiled code for its own options.
 * It then hands the documents, those options and the progress listener to runOperation and returns
 * whatever documents that produces.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class CustomJavaCodeOperation extends DocumentOperation {

    public static final Icons icon = StandardIcons.edit.getIcons();
    public static final String menuLabel = "Run Java Code";
    private final WorkflowManager workflowManager;
    private final GeneiousActionOptions actionOptions;

    public CustomJavaCodeOperation(WorkflowManager workflowManager, GeneiousActionOptions actionOptions) {
        this.workflowManager = workflowManager;
        this.actionOptions = actionOptions;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Nested as a submenu item under the given actionOptions, marked pro-only and kept out of
        // workflows.
        GeneiousActionOptions base = new GeneiousActionOptions(menuLabel + "...", helpText, icon)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.99)
                    .setInPopupMenu(true, 0.00002);
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, base).setProOnly(true).setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return helpText;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                // Standard Selections
                DocumentSelectionSignature.forNucleotideAndProteinSequences(
                        0, Integer.MAX_VALUE,0, Integer.MAX_VALUE, false)};
    }

    @Override
    public Options getGeneralOptions() {
        // Each call builds a new options object for the code editor from the workflow manager.
        return new CustomJavaCodeOptions(workflowManager);
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) {
        // Ignores the documents, so the options never depend on the selection.
        return getGeneralOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options)
            throws DocumentOperationException
    {
        // Assumes the options came from getGeneralOptions; any other Options type fails this cast.
        CustomJavaCodeOptions options = (CustomJavaCodeOptions) _options;
        progressListener.setMessage("Compiling Custom Code");

        // Cached, so running the same code again skips compilation, and a known compile error is
        // re-thrown at once.
        CustomCodeMethods customCode = CustomCodeMethods.compileCached(options.getCode());

        progressListener.setMessage("Running Custom Code");
        // Null when the user code declares no getOptions; it is passed to the user's
        // performOperation as is.
        Options customOptions = customCode.getOptions();

        List<AnnotatedPluginDocument> code = customCode.runOperation(Arrays.asList(annotatedDocuments), customOptions, progressListener);
        return code;
    }

    @Override
    public String getUniqueId() {
        return "RunCustomJavaCode";
    }

    private static final String helpText = "Write a custom Java code fragment";
}

/*
 * Defines a document operation that runs user-written Java against sequences, filtering some out
 * and replacing others with modified copies. The options supply the source, and compileCode turns
 * it into up to two static methods and caches the result. performOperation calls those methods
 * through reflection inside a sequence transformer. buildPerformOperationSource emits equivalent
 * Java text so the same logic can be saved as a workflow.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class ModifySequencesViaCustomCodeOperation extends DocumentOperation {
    /**
     * Public so that the workflow saved by the options class uses the same icon.
     */
    public static final Icons ICON = StandardIcons.edit.getIcons();
    private WorkflowManager manager;
    private static final String DESCRIPTION = "Write a custom Java code fragment to modify or filter sequences";

    public ModifySequencesViaCustomCodeOperation(WorkflowManager manager) {
        this.manager = manager;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Custom Code Sequence Operations...", DESCRIPTION, ICON).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4111).
                setInPopupMenu(false).
                setAvailableToWorkflows(true);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Bounds of 0 and Integer.MAX_VALUE place no limit on how many sequence documents of
        // either alphabet are selected.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false)};
    }

    @Override
    public Options getGeneralOptions() {
        return new ModifySequencesViaCustomCodeOptions(manager);
    }

    /**
     * Ignores the selected documents and returns fresh general options.
     */
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) {
        return getGeneralOptions();
    }

    /**
     * Generates a static performOperation that mirrors the reflective transformer below, calling
     * CustomCode.filterSequence or CustomCode.modifySequence only for methods that were found.
     * With both present, it returns null when the filter says true and otherwise edits and returns
     * a copy. With only a filter, kept sequences are returned unchanged. The suffix is written
     * into a string literal after a space.
     */
    static String buildPerformOperationSource(String nameSuffix, final WorkflowElementCustomCode.SequenceMethods methods) {
        String code = "";

        final String indent = "            ";
        if(methods.filterMethod != null) {
            code += indent+ "if ("+"CustomCode"+".filterSequence(sequence))\n";
            code += indent + "   return null;\n";
        }
        if(methods.modifyMethod != null) {
            code += indent + "DefaultSequenceDocument editableSequence = SequenceUtilities.createSequenceCopyEditable(sequence);\n";
            code += indent + "CustomCode" + ".modifySequence(editableSequence);\n";
            code += indent + "return editableSequence;\n";
        } else {
            code += indent + "return sequence;\n";
        }

        return "public static List<AnnotatedPluginDocument> performOperation(" +
                "List<AnnotatedPluginDocument> documents, Options options,\n" +
                "\t\t\t\tProgressListener progressListener) throws DocumentOperationException {\n" +
                "    SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {\n" +
                "        public SequenceDocument transformSequence(SequenceDocument sequence) {\n" +
                code +
                "        }\n" +
                "    };\n" +
                "    return SequenceUtilities.createNewDocumentsByTransformingSequences(\n" +
                "        documents, transformer, progressListener, \"\", \" "+nameSuffix+"\");\n" +
                "}";
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {

        ModifySequencesViaCustomCodeOptions options = (ModifySequencesViaCustomCodeOptions) _options;

        progressListener.setMessage("Compiling Custom Code");

        // Goes through the shared cache, so source already compiled during option validation is
        // reused.
        final WorkflowElementCustomCode.SequenceMethods methods = compileCode(options.getCustomCode());

        progressListener.setMessage("Running Custom Code");

        SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
            public SequenceDocument transformSequence(SequenceDocument originalSequence) {
                if(methods.filterMethod != null) {
                    try {
                        // A true filter result makes the transformer return null for that
                        // sequence. The filter runs first, so a filtered sequence is never copied.
                        if((Boolean) methods.filterMethod.invoke(null, originalSequence)) {
                            return null;
                        }
                    } catch(Exception e) {
                        // Wrapped in a runtime exception because transformSequence here cannot
                        // throw the checked DocumentOperationException.
                        throw new RuntimeDocumentOperationException(new DocumentOperationException("Failed to call custom code filterSequence method: "+getErrorMessage(e), e));
                    }
                }
                if(methods.modifyMethod != null) {
                    // The modification edits a copy so the input sequence stays unchanged.
                    DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(originalSequence);
                    try {
                        methods.modifyMethod.invoke(null, copy);

                        return copy;
                    } catch(Exception e) {
                        throw new RuntimeDocumentOperationException(new DocumentOperationException("Failed to call custom code modifySequence method: "+getErrorMessage(e), e));
                    }
                }
                return originalSequence;
            }
        };
        return SequenceUtilities.createNewDocumentsByTransformingSequences(Arrays.asList(annotatedDocuments), transformer, progressListener, "", " "+options.getNameSuffix());
    }

    /**
     * Method.invoke wraps exceptions from user code in an InvocationTargetException whose own
     * message is usually null, so the cause's message is used. The result can still be null.
     */
    private static String getErrorMessage(Throwable e) {
        String errorMessage = e.getMessage();
        if(errorMessage == null && e.getCause() != null) {
            errorMessage = e.getCause().getMessage();
        }
        return errorMessage;
    }

    /**
     * Single-entry cache shared by all instances and threads, which is why compileCode is
     * synchronized.
     */
    private static WorkflowElementCustomCode.SequenceMethods compiledCode = null;
    private static String compiledSource = null;

    // Reuses the last result when the same source is compiled again
    static synchronized WorkflowElementCustomCode.SequenceMethods compileCode(String source) throws DocumentOperationException {
        if(source.equalsIgnoreCase(compiledSource)) {
            return compiledCode;
        }

        // Both fields are cleared before compiling, so a compile that throws leaves no stale pair.
        // compiledSource is set only after success.
        compiledSource = "";
        compiledCode = null;
        compiledCode = WorkflowElementCustomCode.getSequenceMethods(WorkflowElementCustomCode.compileCode(source));
        compiledSource = source;
        return compiledCode;
    }
}

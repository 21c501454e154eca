/*
 * Runs one registered document operation as a workflow step, found by its id each time it is
 * needed. The step keeps the operation's general option values as an XML element, plus a list of
 * options to show the workflow user at run time. toXML/fromXML and createEditOptions/setOptions
 * round-trip that configuration. createRunOptions builds the options shown at run time. run2 loads
 * the stored XML values, then the user's exposed values, into the operation's document-specific
 * options, runs the operation and returns the documents added through its callback. Options work
 * goes through invokeNowAndGet, and getSummary caches its text until setOptions clears it.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.documents.c;
import com.nordedex.geneious.common.operations.d;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.Option;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.OptionsAccessor;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * The operation is looked up again on each call rather than held, so any method may find it
 * missing and must handle a null operation.
 */
public class DocumentOperationWorkflowElement extends WorkflowElement {

    /**
     * Key passed to PluginUtilities.getDocumentOperation; it is also compared literally in
     * isFilterOrSort and isExportOrImage.
     */
    private String operationId;
    /**
     * Owned element holding the operation's option values, always named "Options". When null,
     * createRunOptions returns null and applyAndVerifyOptions skips the XML import.
     */
    private Element operationOptionsXml;

    /**
     * Pairs a dotted option path inside the operation's general options with an optional
     * replacement label; an empty label means the option keeps its own label.
     */
    private static class OptionToExpose {

        String optionName;
        String label;

        private OptionToExpose(String optionName, String label) {
            this.optionName = optionName;
            this.label = label;
        }

        /**
         * Reads the two attributes written by toElement; a missing attribute leaves the field
         * null.
         */
        private OptionToExpose(Element el) {
            optionName = el.getAttributeValue("optionName");
            label = el.getAttributeValue("label");
        }

        public Element toElement(String elementName) {
            Element el = new Element(elementName);
            el.setAttribute("optionName", optionName);
            el.setAttribute("label", label);
            return el;
        }

        public String getOptionName() {
            return optionName;
        }

        /**
         * Gives the name the option gets when it is moved into the run options, and also the name
         * applyAndVerifyOptions looks up in the user's step options, so both sides must use this
         * method. Example: "advanced.minLength" becomes "advanced_minLength".
         */
        public String getUnderscoredName() {
            return optionName.replace('.', '_');
        }
    }

    /**
     * Order matters: toXML writes the entries in this order, and createEditOptions fills the rows
     * by index in the same order.
     */
    private List<OptionToExpose> exposedOptions = new ArrayList<OptionToExpose>();

    private boolean suppressErrors = false;
    private boolean exposeAllOptions = false;
    /**
     * Defaults to true, and both createRunOptions and createEditOptions check it before
     * exposeAllOptions, so no options are exposed unless a setting turns it off.
     */
    private boolean exposeNoOptions = true;
    private String groupNameForExposedOptions = "";
    private boolean showButtonForExposedGroup = false;
    /**
     * Null means the summary has not been computed yet; setOptions resets it so the next
     * getSummary recomputes it.
     */
    private String cachedDescription = null;

    /**
     * Appended to every option-validation error raised in applyAndVerifyOptions.
     */
    private static final String NOTE_ABOUT_EXPOSING_OPTIONS = "Note: It is possible that you might not be exposing some of the options required." +
            " To do this, click on the appropriate step in the Edit Workflow dialog, click " +
            "\"View/Edit Options\", and then select \"Expose All Options\" or \"Expose Some Options\".";

    public DocumentOperationWorkflowElement(String id) {
        operationId = id;
    }

    /**
     * Also used by copy(), which passes in the output of toXML.
     */
    public DocumentOperationWorkflowElement(Element element) {
        fromXML(element);
    }

    /**
     * Writes the whole configuration as one element. The stored options element is cloned because
     * a JDOM element can only have one parent, and the field has to keep its own copy.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");

        root.setAttribute("id", operationId);
        if (operationOptionsXml != null) {
            root.addContent((Element)operationOptionsXml.clone());
        }
        for (OptionToExpose exposedOption : exposedOptions) {
            root.addContent(exposedOption.toElement(OPTION_TO_EXPOSE));
        }
        // Booleans are written as the strings "true" and "false", which fromXML compares against
        // exactly.
        root.setAttribute("exposeNoOptions", exposeNoOptions ? "true" : "false");
        root.setAttribute("exposeAllOptions", exposeAllOptions ? "true" : "false");
        root.setAttribute("suppressErrors", suppressErrors ? "true" : "false");
        root.setAttribute("showButtonForExposedGroup", showButtonForExposedGroup ? "true" : "false");
        root.setAttribute("groupNameForExposedOptions", groupNameForExposedOptions);

        return root;
    }

    /**
     * Rebuilds every field from an element written by toXML. A missing attribute gives these
     * defaults: exposeNoOptions is true unless the value is exactly "false", the other flags are
     * false unless the value is exactly "true", and the group name becomes "".
     */
    public void fromXML(Element element) {
        operationId = element.getAttributeValue("id");
        Element optionsFromXml = element.getChild("Options");
        //clone as parent is owner
        operationOptionsXml = optionsFromXml!=null ? (Element)optionsFromXml.clone() : null;

        // Replaces the list instead of adding to it, so options exposed before are dropped.
        exposedOptions = new ArrayList<OptionToExpose>();
        List optionElements = element.getChildren(OPTION_TO_EXPOSE);
        for (Object optionElement : optionElements) {
            exposedOptions.add(new OptionToExpose((Element)optionElement));
        }

        exposeNoOptions = !"false".equals(element.getAttributeValue("exposeNoOptions"));
        exposeAllOptions = "true".equals(element.getAttributeValue("exposeAllOptions"));
        suppressErrors = "true".equals(element.getAttributeValue("suppressErrors"));
        showButtonForExposedGroup = "true".equals(element.getAttributeValue("showButtonForExposedGroup"));
        groupNameForExposedOptions = element.getAttributeValue("groupNameForExposedOptions");
        if (groupNameForExposedOptions == null) {
            groupNameForExposedOptions = "";
        }
    }

    public String getOperationId() {
        return operationId;
    }

    public DocumentOperation getDocumentOperation() {
        return PluginUtilities.getDocumentOperation(operationId);
    }

    /**
     * Uses the operation's own icons only when it exists and getIcon24 returns non-null; otherwise
     * it falls back to the standard plugin icons.
     */
    @Override
    public Icons getIcons2() {
        Icons icons = null;
        if (getDocumentOperation() != null) {
            icons = getDocumentOperation().getActionOptions().getIcons();
        }
        if (icons == null || icons.getIcon24() == null) {
            icons = StandardIcons.plugin.getIcons();
        }
        return icons;
    }

    /**
     * When the operation cannot be found, the not-found message doubles as the step name, so error
     * texts that embed getName() still say something useful.
     */
    @Override
    public String getName() {
        DocumentOperation operation = getDocumentOperation();
        if (operation != null) {
            return WorkflowEditingDialog.getDisplayName(operation);
        }
        return getNotFoundMessage();
    }

    private String getNotFoundMessage() {
        return "Can't find operation '" + operationId + "'. Maybe you don't have the required plugin installed.";
    }

    @Override
    public String getDescription2() {
        DocumentOperation operation = getDocumentOperation();
        if (operation != null) {
            return operation.getActionOptions().getDescription();
        }
        return "";
    }

    @Override
    public boolean canBeSkipped() {
        return false;
    }

    /**
     * Example: a name of "Sort" and an id of "SortOperation" give "Sort (SortOperation)".
     */
    private String getDisplayNameWithId() {
        return getName() + " (" + operationId + ")";
    }

    /**
     * Returns null when there is no stored option XML, no operation, no general options, or
     * nothing to expose. Otherwise it returns a new Options titled with the workflow's preference
     * name, holding the exposed options as a child keyed by operationId. It can throw if the
     * stored XML holds settings the operation no longer accepts.
     */
    @Override
    public Options createRunOptions(List<AnnotatedPluginDocument> documents, final Workflow workflow, int elementIndex) throws DocumentOperationException {
        final String workflowName = workflow.getPreferenceName();

        if (operationOptionsXml == null) {
            return null;
        }

        DocumentOperation documentOperation = getDocumentOperation();

        if (documentOperation == null) {
            return null;
        }

        Options generalOptions;

        try {
            // The call is bracketed by p.a(true)/p.a(false), with the false call in finally so it
            // runs even if getGeneralOptions throws.
            p.a(true);
            generalOptions = documentOperation.getGeneralOptions();
        } finally {
            p.a(false);
        }

        if (generalOptions == null) {
            return null;
        }

        // The option building below runs through invokeNowAndGet, so a DocumentOperationException
        // thrown inside it reaches this method's caller.
        return invokeNowAndGet(new ThrowingCallable<Options>() {
            public Options call() throws DocumentOperationException {
                // Loads the stored values into generalOptions before any check of what is exposed,
                // so invalid stored settings fail the run even when nothing is exposed.
                checkOptionsFromXml(generalOptions, workflow, operationOptionsXml);
                // Even with exposeAllOptions set, an empty exposedOptions list gives null.
                if (exposeNoOptions || exposedOptions.isEmpty()) {
                    return null;
                }
                Options runOptions;
                // The child key operationId used below is the key applyAndVerifyOptions reads back
                // from the step options.
                Options subOptions = new Options(getClass(), workflowName);
                if (exposeAllOptions) {
                    // Makes the loaded values the defaults, so resetting in the run-time dialog
                    // restores the workflow's configured values rather than the operation's own
                    // defaults.
                    useCurrentValuesAsDefaults(generalOptions);
                    runOptions = generalOptions;
                    subOptions.addChildOptions(operationId, groupNameForExposedOptions, "", runOptions, true);
                } else {
                    runOptions = new Options(getClass());
                    for (OptionToExpose option : exposedOptions) {
                        // option.optionName is the dotted path collected by collectOptionValues,
                        // such as "advanced.minLength" for option "minLength" in child "advanced".
                        Options.Option optionToCopy = generalOptions.getOption(option.optionName);
                        if (optionToCopy == null) {
                            throw new DocumentOperationException("Can't find option '" + option.optionName + "'");
                        }
                        // Must come before the move, so the moved option keeps the configured
                        // value as its default.
                        optionToCopy.setDefaultValue(optionToCopy.getValue());
                        // A blank label is passed as null. When moveToOptions returns false the
                        // loop skips setAdvanced(false) and the option keeps its advanced flag.
                        boolean copiedOptionRequired = optionToCopy.moveToOptions(runOptions, option.label.isEmpty() ? null : option.label, option.getUnderscoredName());
                        if (!copiedOptionRequired) {
                            continue;
                        }
                        optionToCopy.setAdvanced(false);

                    }
                    subOptions.addChildOptions(operationId, groupNameForExposedOptions, "", runOptions, true);
                }
                // Runs after every value and default has been assigned, so none of those
                // assignments still counts as a setValue call on any option, nested ones included.
                clearSetValueFlags(runOptions);
                // The button is added only when a group name exists, which matches the rule in
                // createEditOptions that enables the button checkbox only for a non-empty group
                // name.
                if (showButtonForExposedGroup && !groupNameForExposedOptions.isEmpty()) {
                    subOptions.beginAlignHorizontally(null, false);
                    Options.ButtonOption optionPreview = subOptions.addButtonOption("button", groupNameForExposedOptions, "Options");
                    optionPreview.addDependentChildOptions(runOptions, groupNameForExposedOptions);
                    Options.LabelOption labelOption = subOptions.addLabel("");
                    labelOption.setFillHorizontalSpace(true);
                    subOptions.endAlignHorizontally();
                }
                return subOptions;
            }
        });
    }

    /**
     * Unlike applyAndVerifyOptions, which only logs, any message from loading the stored XML here
     * is logged as a warning and turned into an exception naming the step and the workflow.
     */
    private void checkOptionsFromXml(Options options, Workflow workflow, Element xml) throws DocumentOperationException {
        List<String> messages = options.valuesFromXMLReturningErrors(xml, true);
        if (!messages.isEmpty()) {
            Logs.warning("Invalid options in \"" + workflow.getName() + "\", step " + getName() + ":\n" + StringUtilities.join("\n", messages));
            throw new DocumentOperationException("The <b>" + getName() + "</b> step in <b>" + workflow.getName() + "</b> was configured using settings which are not in this version of Geneious.\n\n" +
                    "To fix this, create an editable version of the workflow using <i>Manage Workflows -> View/Edit</i> and update the settings for each of the <b>" + getName() + "</b> steps in <i>View/Edit Options</i>. " +
                    "Click <i>OK</i> to confirm the settings for this version of Geneious are correct." +
                    "\n\n<i>Note: Internal options will be updated as soon as the workflow settings for the corresponding step get opened and confirmed. " +
                    "It may not be necessary to actively change any of the visible settings.</i>\n\n" +
                    "Details: " + StringUtilities.join("\n", messages));
        }
    }

    /**
     * Recurses through plain options, each child Options and each value of every MultipleOptions,
     * so the flag is cleared on the whole tree.
     */
    private static void clearSetValueFlags(Options options) {
        for (Options.Option option : options.getOptions()) {
            OptionsAccessor.clearHasSetValueBeenCalled(option);
        }
        for (Options childOptions : options.getChildOptions().values()) {
            clearSetValueFlags(childOptions);
        }
        for (Options.MultipleOptions multipleOptions : options.getMultipleOptions()) {
            for (Options childOptions : multipleOptions.getValues()) {
                clearSetValueFlags(childOptions);
            }
        }
    }

    /**
     * For MultipleOptions it calls setCurrentValuesAsDefaults instead of recursing into each value
     * the way clearSetValueFlags does.
     */
    private static void useCurrentValuesAsDefaults(Options runOptions) {
        for (Options.Option option : runOptions.getOptions()) {
            option.setDefaultValue(option.getValue());
        }
        for (Options childOptions : runOptions.getChildOptions().values()) {
            useCurrentValuesAsDefaults(childOptions);
        }
        for (Options.MultipleOptions multipleOptions : runOptions.getMultipleOptions()) {
            multipleOptions.setCurrentValuesAsDefaults();
        }
    }

    /**
     * Falls back to the document class's simple name when no DocumentType is found or its readable
     * name is the generic "document" in any letter case; the result is used in the
     * selection-mismatch message.
     */
    private String getDocumentTypeName(AnnotatedPluginDocument doc) {
        DocumentType type = c.a(doc);
        if (type == null || type.humanReadableName.equalsIgnoreCase("document")) {
            return doc.getDocumentClass().getSimpleName();
        }
        return type.humanReadableName;
    }

    /**
     * Order matters: check the input count, short-cut empty input, resolve the operation, check
     * the selection signatures, get document-specific options, apply and verify them, then run.
     * With suppressErrors on, any non-cancel DocumentOperationException gives an empty list of
     * outputs, while empty input gives one output holding no documents.
     */
    @Override
    public List<StepOutput> run2(StepInput input) throws DocumentOperationException {
        // Exactly one input is required; zero inputs also hit this check, because size() != 1.
        if (input.inputs.size() != 1) {
            throw new IllegalStateException("Can't invoke operation with multiple inputs");
        }
        List<AnnotatedPluginDocument> documents = input.inputs.get(0).getDocuments();
        if (documents.isEmpty()) { //short-cut operations that don't receive input
            return Collections.singletonList(new StepOutput(Collections.<AnnotatedPluginDocument>emptyList()));
        }
        DocumentOperation operation = getDocumentOperation();
        if (operation == null) {
            throw new DocumentOperationException(getNotFoundMessage());
        }
        // Checked before getOptions, so the operation never builds options for documents it does
        // not accept.
        checkSelectionSignature(operation, documents);

        Options options;

        try {
            p.a(true);
            // Unlike getGeneralOptions in createRunOptions, these options are built for the actual
            // documents, so some general settings may not exist here.
            options = operation.getOptions(documents);
        } finally {
            p.a(false);
        }

        // With null options, nothing is applied and performOperation receives null.
        if (options != null) {
            try {
                applyAndVerifyOptions(input, options);
            } catch (DocumentOperationException e) {
                // Cancellation always propagates; other option errors are swallowed only when
                // suppressErrors is on. The IllegalStateException thrown in applyAndVerifyOptions
                // is unchecked, so this catch never sees it.
                if (suppressErrors && !(e instanceof DocumentOperationException.Canceled)) {
                    return Collections.emptyList();
                } else {
                    throw e;
                }
            }
        }

        final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // A holder is needed because the anonymous callback below has to record the folder, and
        // captured locals must be effectively final.
        final AtomicReference<String> subFolder = new AtomicReference<String>();
        
        // Intercepts documents and subfolder changes from the operation so every added document
        // ends up in results.
        DocumentOperation.OperationCallback.Wrapper callback = new DocumentOperation.OperationCallback.Wrapper(input.callback) {
            
            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument newDocument, boolean dontSelectDocumentWhenComplete,
                    ProgressListener progress) throws DocumentOperationException {
                // Once the operation has set a subfolder, documents go to the wrapped callback
                // with dontSelectDocumentWhenComplete forced to true. Before that, they are passed
                // through d.b with an empty progress listener instead.
                if(subFolder.get()!=null) {
                    newDocument = super.addDocument(newDocument, true, progress);
                    
                }
                else {
                    newDocument = d.b(newDocument, ProgressListener.EMPTY);
                }
                results.add(newDocument);
                return newDocument;
            }
            
            @Override
            public void setSubFolder(String folderName) throws DatabaseServiceException {
                subFolder.set(folderName);
                super.setSubFolder(folderName);
            }
            
        };
        
        try {
            // Documents are passed as an array in input order.
            operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), input.progress, options, null, callback);
        } catch (DocumentOperationException e) {
            // Same rule as for the option errors above: swallow only non-cancel errors, and only
            // when suppressErrors is on.
            if (suppressErrors && !(e instanceof DocumentOperationException.Canceled)) {
                return Collections.emptyList();
            } else {
                throw e;
            }
        }

        // The wrapper passed setSubFolder on to the outer callback, so it is reset to null here
        // once the operation succeeds. A failure to reset is rethrown as a
        // DocumentOperationException.
        if(subFolder.get() != null) {
            try {
                input.callback.setSubFolder(null);
            }
            catch (DatabaseServiceException ex) {
                throw new DocumentOperationException(ex);
            }
        }

        // Checked only after the operation returns normally, so a run cancelled without an
        // exception still reports Canceled instead of partial results.
        if (input.progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        //results are the documents collected through the callback, not the operation's return value
        return Collections.singletonList(new StepOutput(results));
    }

    /**
     * Applies values in order of precedence, stored XML first and then the user's exposed values,
     * so the user's values win. The result is then validated, and any failure becomes a
     * DocumentOperationException carrying the exposing note.
     */
    private Void applyAndVerifyOptions(final StepInput input, final Options options) throws DocumentOperationException
    {
        return invokeNowAndGet(new ThrowingCallable<Void>() {
            public Void call() throws DocumentOperationException
            {
                //first import global option values provided by user
                if (operationOptionsXml != null) {
                    // The second argument true is the same flag used when checkOptionsFromXml
                    // loads the XML into the general options.
                    List<String> messages = options.valuesFromXMLReturningErrors(operationOptionsXml, true);
                    if (!messages.isEmpty()) {
                        //invalid values are only logged, as these settings may not apply to the selected documents
                        Logs.fine("Tried to set options that are invalid, although it worked for generalOptions. Probably these settings aren't valid for the selected document.\nMessage: " + StringUtilities.join(", ", messages));
                    }
                }

                //import exposed options from user
                Options stepOptions = input.stepOptions; //step options provided by user

                if (stepOptions != null) {
                    // Child options under operationId are the ones createRunOptions built.
                    @SuppressWarnings({"ConstantConditions"}) Options optionsProvidedToUser = stepOptions.getChildOptions().get(operationId);
                    if (exposeAllOptions) {
                        // With all options exposed, the user's whole child tree is copied across
                        // by writing it to an element named "x" and reading it back into the
                        // operation's options.
                        options.valuesFromXML(optionsProvidedToUser.valuesToXML("x"));
                    } else {
                        // Each exposed option is found by its underscored name on the user side
                        // and by its dotted path on the operation side, and its value is passed
                        // across as a string.
                        for (OptionToExpose exposedOptionName : exposedOptions) {
                            Option providedOption = optionsProvidedToUser.getOption(exposedOptionName.getUnderscoredName());
                            if (providedOption == null) {
                                throw new IllegalStateException("Can't find exposed option '" + exposedOptionName.getUnderscoredName() + "' in options provided to user");
                            }
                            Option returnedOption = options.getOption(exposedOptionName.getOptionName());
                            if (returnedOption == null) {
                                // A checked exception here, unlike the IllegalStateException
                                // above, so run2's suppressErrors handling can swallow it.
                                throw new DocumentOperationException("Can't find exposed option '" + exposedOptionName.getOptionName() + "' in options returned" +
                                        " from operation. Maybe this is a generic option which isn't applicable to this specific set of documents?");
                            }
                            returnedOption.setValueFromString(providedOption.getValueAsString());
                        }
                    }
                }
                // A null message means the options are valid.
                String errorMessage = options.verifyOptionsAreValid();
                if (errorMessage != null) {
                    throw new DocumentOperationException("When running step '" + getName() + "' the options are invalid: " + errorMessage + "\n\n" + NOTE_ABOUT_EXPOSING_OPTIONS);
                }
                try {
                    // areValuesGoodEnoughToContinue may throw RuntimeDocumentOperationException;
                    // the catch below turns it into the checked exception, using the cause's
                    // message.
                    if (!options.areValuesGoodEnoughToContinue()) {
                        throw new DocumentOperationException("When running step '" + getName() + "' the options are not good enough to continue\n\n" + NOTE_ABOUT_EXPOSING_OPTIONS);
                    }
                } catch (RuntimeDocumentOperationException e) {
                    throw new DocumentOperationException("When running step '" + getName() + "' the options are invalid: " + e.getCause().getMessage() + "\n\n" + NOTE_ABOUT_EXPOSING_OPTIONS);
                }
                return null;
            }
        });

    }

    /**
     * Like Callable, but declares only DocumentOperationException so callers keep one checked
     * exception type.
     */
    private interface ThrowingCallable<T> {
        public T call() throws DocumentOperationException;
    }

    /**
     * Runs the callable through ThreadUtilities.invokeNowOrWait, inside p.a(true)/p.a(false). A
     * Runnable cannot throw checked exceptions, so a DocumentOperationException is stored and
     * rethrown on the calling thread after the wait; unchecked exceptions are not caught here.
     * Final AtomicReferences serve as holders the Runnable can write to.
     */
    private static <T> T invokeNowAndGet(final ThrowingCallable<T> callable) throws DocumentOperationException {
        final AtomicReference<DocumentOperationException> e = new AtomicReference<DocumentOperationException>();
        final AtomicReference<T> result = new AtomicReference<T>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    p.a(true);
                    try {
                        result.set(callable.call());
                    } catch (DocumentOperationException e1) {
                        e.set(e1);
                    }
                } finally {
                    p.a(false);
                }
            }
        });

        DocumentOperationException exception = e.get();
        if (exception != null) {
            throw exception;
        } else {
            return result.get();
        }
    }

    /**
     * Does nothing when the documents match one of the operation's selection signatures. Otherwise
     * it throws an HTML message listing each document's quoted name and type, plus the operation's
     * help text when that is non-empty.
     */
    private void checkSelectionSignature(DocumentOperation operation, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        DocumentSelectionSignature[] signatures = operation.getSelectionSignatures();
        if (!DocumentSelectionSignature.matches(signatures, documents)) {
            // Lists.transform returns a lazy view, so the names are copied into an ArrayList.
            List<String> selectedNames = new ArrayList<String>(Lists.transform(documents, new Function<AnnotatedPluginDocument, String>() {
                public String apply(AnnotatedPluginDocument from) {
                    return "\"" + from.getName() + "\"";
                }
            }));

            String types = StringUtilities.humanJoin(Lists.transform(documents, new Function<AnnotatedPluginDocument, String>() {
                public String apply(AnnotatedPluginDocument from) {
                    return "\"" + getDocumentTypeName(from) + "\"";
                }
            }));

            String message = "<html>The step in this workflow that runs '" + getName() + "' isn't designed to run on the type of documents provided.<br><br>" +
                    "The document(s) provided to this step are called " + StringUtilities.humanJoin(selectedNames) + ".<br><br>The document(s) provided to this step are of type " +
                    types + ".";
            String help = operation.getHelp();
            if (help != null && !help.isEmpty()) {
                message += "<br><br>'" + getName() + "' provides the following information about the type of documents it supports:<br><br>" + help;
            }

            throw new DocumentOperationException(message + "</html>");
        }
    }

    /**
     * A round trip through XML gives an independent copy with a fresh options element;
     * cachedDescription is not carried over.
     */
    @Override
    public WorkflowElement copy() {
        return new DocumentOperationWorkflowElement(toXML());
    }

    /**
     * setOptions compares the radio value against these constants with equals.
     */
    static final OptionValue EXPOSE_ALL = new OptionValue("exposeAll", "Expose all options");
    static final OptionValue EXPOSE_NONE = new OptionValue("exposeNone", "Expose no options");
    static final OptionValue EXPOSE_SOME = new OptionValue("exposeSome", "Expose some options");
    static final String EXPOSE_GROUP_LABEL = "exposeGroupLabel";

    /**
     * Keys shared by createEditOptions, which builds the tree, and setOptions, which reads it
     * back. OPTION_TO_EXPOSE also names each exposed-option element in the XML.
     */
    static final String OPTIONS_TO_EXPOSE = "optionsToExpose";
    static final String WHAT_TO_EXPOSE = "whatToExpose";
    static final String OPTION_TO_EXPOSE = "optionToExpose";
    static final String OPERATION_OPTIONS = "operationOptions";

    /**
     * Reads back the tree built by createEditOptions. A null argument clears the exposed list, the
     * stored XML and suppressErrors. When the tree has no OPTIONS_TO_EXPOSE child, the exposed
     * list is still cleared, but the expose flags, group name and button flag keep their earlier
     * values.
     */
    @Override
    public void setOptions(Options options) {
        cachedDescription = null;
        exposedOptions.clear();
        operationOptionsXml = null;
        suppressErrors = false;
        if (options != null) {
            suppressErrors = ((Options.BooleanOption)options.getOption("suppressErrors")).getValue();

            // Named "Options" so that toXML writes it under the child name fromXML looks for.
            operationOptionsXml = (options.getChildOptions().get(OPERATION_OPTIONS)).valuesToXML("Options");

            Options exposedOptionsOptions = options.getChildOptions().get(OPTIONS_TO_EXPOSE);
            if (exposedOptionsOptions != null) {
                groupNameForExposedOptions = exposedOptionsOptions.getValueAsString(EXPOSE_GROUP_LABEL);
                OptionValue whatToExposeValue = ((Options.OptionValue)exposedOptionsOptions.getOption(WHAT_TO_EXPOSE).getValue());
                
                // Both flags are reset first, so "Expose some options" leaves them both false and
                // the exposedOptions list is used.
                exposeAllOptions = false;
                exposeNoOptions = false;
                
                if(whatToExposeValue.equals(EXPOSE_ALL)) {
                    exposeAllOptions = true;
                }
                else if(whatToExposeValue.equals(EXPOSE_NONE)) {
                    exposeNoOptions = true;
                }
                
                // Each row gives one OptionToExpose, in row order, read from the combo value and
                // the label text.
                Options.MultipleOptions multipleOptions = exposedOptionsOptions.getMultipleOptions(OPTION_TO_EXPOSE);
                for (Options childOptions : multipleOptions.getValues()) {
                    String optionName = childOptions.getOption(OPTION_NAME).getValueAsString();
                    String label = childOptions.getOption(LABEL).getValueAsString();
                    exposedOptions.add(new OptionToExpose(optionName, label));
                }
                
                showButtonForExposedGroup = ((Options.BooleanOption)exposedOptionsOptions.getOption("showButtonForExposedGroup")).getValue();
            }
        }
    }

    /**
     * Builds the step's edit tree. It holds an OPTIONS_TO_EXPOSE child only when at least one
     * option can be listed, always an OPERATION_OPTIONS child, and a suppressErrors checkbox.
     * Returns null when the operation has no general options, and throws when the operation is
     * missing.
     */
    @Override
    public Options createEditOptions() throws DocumentOperationException {
        DocumentOperation operation = getDocumentOperation();
        if (operation == null) {
            throw new DocumentOperationException(getNotFoundMessage());
        }

        //this checks whether the plugin has implemented getGeneralOptions()
        Options options = operation.getGeneralOptions();

        //second copy, consumed when listing the options that can be exposed
        Options baseline = operation.getGeneralOptions();

        if(options == null) {
            return null; //operation doesn't support general options
        }

        // Both copies get the stored values, so the listed choices and the editable options start
        // from the same configuration.
        if(operationOptionsXml != null) {
            options.valuesFromXML(operationOptionsXml);
            baseline.valuesFromXML(operationOptionsXml);
        }

        // Both validation methods are wrapped in p.b(true)/p.b(false), with the false call in
        // finally so an exception during validation still runs it.
        Options returnedOptions = new Options(getClass()) {
            @Override
            public String verifyOptionsAreValid() {
                try {
                    p.b(true);
                    return super.verifyOptionsAreValid();
                } finally {
                    p.b(false);
                }
            }

            @Override
            public boolean areValuesGoodEnoughToContinue() {
                try {
                    p.b(true);
                    return super.areValuesGoodEnoughToContinue();
                } finally {
                    p.b(false);
                }
            }
        };

        List<OptionValue> optionValues = new ArrayList<OptionValue>();
        // collectOptionValues moves each option out of the baseline copy, so options, which goes
        // into the dialog, is left untouched.
        collectOptionValues(optionValues, "", baseline);
        // The combo box below uses optionValues.get(0) as its default, so this section is built
        // only when at least one option was collected.
        if (!optionValues.isEmpty()) {
            Options exposedOptions = new Options(getClass());

            final Options.RadioOption whatToExpose = exposedOptions.addRadioOption(WHAT_TO_EXPOSE, "", Arrays.asList(new OptionValue[]{EXPOSE_NONE, EXPOSE_ALL, EXPOSE_SOME}), EXPOSE_NONE, Options.Alignment.VERTICAL_ALIGN);
            whatToExpose.setSpanningComponent(true);
            exposedOptions.beginAlignHorizontally(null, false);

            final Options.StringOption groupNameForExposedOptions = exposedOptions.addStringOption(EXPOSE_GROUP_LABEL,
                    "   Optionally label exposed options as:", this.groupNameForExposedOptions);
            final Options.BooleanOption showButtonForExposedGroup = exposedOptions.addBooleanOption("showButtonForExposedGroup", "Access exposed options via button", this.showButtonForExposedGroup);
            exposedOptions.addHelpButtonOption("Exposing Options",
                    "<html>" +
                            "<b>Optionally label exposed options</b>: Use this to group all the exposed options for this workflow step under a labelled section" +
                            " rather than mixing the options for this step in with options from other steps in the workflow." +
                            "<br><br>" +
                            "<b>" + showButtonForExposedGroup.getLabel() + "</b>: Rather than displaying all the options for this workflow step in the top level" +
                            " options dialog, instead provide a button for the user to click on before showing the options for this workflow step." +
                            "<br><br>" +
                            "<b>Exposing options with dependencies</b>: Some options have dependencies on other options." +
                            " For example when a checkbox is off, another option may become disabled." +
                            " If you choose to expose a subset of the options rather than all options," +
                            " the dependencies between options will be discarded. " +
                            "For checkbox options that have an associated value, you will probably want to expose the associated value too. " +
                            "Often this associated value doesn't have a label in the user interface so it will appear with its programmatic name " +
                            "immediately following the checkbox option in the drop down list of available options.");
            groupNameForExposedOptions.setSpanningComponent(true);
            groupNameForExposedOptions.setFillHorizontalSpace(true);
            exposedOptions.endAlignHorizontally();
            Options optionToExposeOptions = new Options(getClass());
            optionToExposeOptions.beginAlignHorizontally(null, false);
            optionToExposeOptions.addComboBoxOption(OPTION_NAME, "Expose: ", optionValues, optionValues.get(0));
            optionToExposeOptions.addStringOption(LABEL, "With Alternative Label:", "", "(Optional)").setDescription("An alternative label for this option when exposed to the user. Leave blank for it to use the standard label.");
            optionToExposeOptions.endAlignHorizontally();
            final Options.MultipleOptions optionToExpose = exposedOptions.addMultipleOptions(OPTION_TO_EXPOSE, optionToExposeOptions, false);

            // Rows are filled by index path; for example, the second exposed option's name goes to
            // "optionToExpose.1.optionName".
            int i = 0;
            for (OptionToExpose option : this.exposedOptions) {
                exposedOptions.setStringValue(OPTION_TO_EXPOSE + "." + i + "." + OPTION_NAME, option.optionName);
                exposedOptions.setStringValue(OPTION_TO_EXPOSE + "." + i + "." + LABEL, option.label);
                ++i;
            }

            // Uses the same precedence as createRunOptions: exposeNoOptions wins over
            // exposeAllOptions.
            if (this.exposeNoOptions) {
                whatToExpose.setValue(EXPOSE_NONE);
            } else if (exposeAllOptions) {
                whatToExpose.setValue(EXPOSE_ALL);
            } else {
                whatToExpose.setValue(EXPOSE_SOME);
            }
            // The option list is enabled only for "Expose some options", and the group label only
            // when something is exposed. The button checkbox also needs a non-empty group label,
            // matching the rule in createRunOptions.
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    optionToExpose.setEnabled(whatToExpose.getValue().equals(EXPOSE_SOME));
                    groupNameForExposedOptions.setEnabled(!whatToExpose.getValue().equals(EXPOSE_NONE));
                    showButtonForExposedGroup.setEnabled(!whatToExpose.getValue().equals(EXPOSE_NONE) && !groupNameForExposedOptions.getValue().isEmpty());
                }
            };
            whatToExpose.addChangeListener(listener);
            groupNameForExposedOptions.addChangeListener(listener);
            // Called once by hand so the enabled states match the starting values before the user
            // changes anything.
            listener.objectChanged();
            returnedOptions.addChildOptions(OPTIONS_TO_EXPOSE, "Options to expose to user when workflow is run", "", exposedOptions);
        }

        returnedOptions.addChildOptions(OPERATION_OPTIONS, "All Operation Options (those not exposed to workflow user and default values for options that are exposed)", "", options);

        Options.BooleanOption suppressErrors = returnedOptions.addBooleanOption("suppressErrors",
            "If this workflow step fails, silently continue using only successful data sets", false);

        suppressErrors.setDescription("<html>" +
                "If this step is run on multiple data sets, only those data sets that fail will produce no results. Other data sets will produce results as normal.<br>" +
                "If this setting is off, then if just a single data set causes this step to fail, the entire workflow will fail.</html>");

        suppressErrors.setAdvanced(true);

        // Set from the field after creation, so editing shows the stored setting rather than the
        // default false.
        suppressErrors.setValue(this.suppressErrors);

        return returnedOptions;
    }

    private static final String OPTION_NAME = "optionName";
    private static final String LABEL = "label";

    /**
     * Adds one choice for each visible, non-label option, recursing into visible child Options
     * with a dotted prefix. The shown text falls back from the displayed label to the label and
     * then to the name, skipping each that is null, empty or a single space. Example: option "min"
     * labelled "Minimum" in child "adv" gives the value "adv.min" and the text "adv.Minimum".
     */
    private static void collectOptionValues(List<OptionValue> optionValues, String prefix, Options options) {
        for (Option option : options.getOptions()) {
            if (option.isVisible() && !(option instanceof Options.LabelOption)) {
                String label = option.getDisplayedLabel();
                if (label == null || label.isEmpty() || label.equals(" ")) {
                    label = option.getLabel();
                }
                if (label == null || label.isEmpty() || label.equals(" ")) {
                    label = option.getName();
                }
                final Options options_ = new Options(DocumentOperationWorkflowElement.class);
                final String optionDescription;
                String name = prefix + option.getName();
                // The option is moved into a throwaway Options under the name "x" only to get
                // moveToOptions' boolean, which becomes the fourth OptionValue argument; this move
                // is why the caller passes a separate copy.
                boolean optionGroupRequired = option.moveToOptions(options_, null, "x");
                optionDescription = prefix + label;
                OptionValue optionValue = new OptionValue(name, optionDescription, "", optionGroupRequired);
                optionValues.add(optionValue);
            }
        }
        for (Map.Entry<String, Options> entry : options.getChildOptions().entrySet()) {
            Options childOptions = entry.getValue();
            if (!childOptions.isVisible()) {
                continue;
            }
            collectOptionValues(optionValues, prefix + entry.getKey() + ".", childOptions);
        }
    }

    /**
     * Static, so it is shared by every instance. It counts getSummary calls in progress, which
     * lets other code call isComputingDescription to check whether a summary is being built.
     */
    private static AtomicInteger describingDepth = new AtomicInteger(0);

    public static boolean isComputingDescription() {
        return describingDepth.get() > 0;
    }

    /**
     * The counter goes back down in finally, even when computing the summary fails.
     */
    @Override
    public String getSummary() {
        if(cachedDescription == null) {
            describingDepth.incrementAndGet();
            try {
                cachedDescription = computeSummary();
            }
            finally {
                describingDepth.decrementAndGet();
            }
        }
        return cachedDescription;
    }

    /**
     * Returns "" when the operation has no general options or edit options cannot be built. When
     * createEditOptions returns non-null it always holds an OPERATION_OPTIONS child, so the lookup
     * below finds it.
     */
    public String computeSummary() {
        // Summarise the operation options of the edit options

        try {
            Options options = createEditOptions();
            if(options == null) {
                return "";
            }
            @SuppressWarnings("ConstantConditions") Options operationOptions = options.getChildOptions().get(OPERATION_OPTIONS);

            return OptionsSummarizer.summarize(operationOptions);
        } catch (DocumentOperationException e) {
            return "";
        }
    }
    
    @Override
    public boolean isFilterOrSort() {
        // Exact, case-sensitive matches on the id only; the operation itself is not looked up.
        return operationId.equals("FilterOperation") || operationId.equals("SortOperation");
    }
    
    @Override
    public boolean isExportOrImage() {
        return operationId.equals("BatchExport") || operationId.equals("SaveAsImage");
    }
}

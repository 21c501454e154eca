/*
 * Wraps one document operation, found by its id, as a single step of a workflow. The step keeps
 * the operation's saved option values as a JDOM element and a choice of which options the person
 * running the workflow is shown: none, all, or a listed subset. toXML and fromXML persist that
 * state, createOptions builds the dialog for editing it, and applyOptions reads that dialog back.
 * At run time getRunOptions builds the options put to the user from the stored values.
 * runOperation then checks the documents, rebuilds the operation's options from stored values plus
 * the user's answers, validates them and runs the operation, returning the documents it added as
 * one group.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.documents.c;
import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation.OperationCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.Alignment;
import com.nordedex.geneious.publicapi.plugin.Options.BooleanOption;
import com.nordedex.geneious.publicapi.plugin.Options.LabelOption;
import com.nordedex.geneious.publicapi.plugin.Options.MultipleOptions;
import com.nordedex.geneious.publicapi.plugin.Options.Option;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.Options.RadioOption;
import com.nordedex.geneious.publicapi.plugin.Options.StringOption;
import com.nordedex.geneious.publicapi.plugin.OptionsAccessor;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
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
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.Logging;

/**
 * The fields below are the whole per-step state; toXML writes each of them and fromXML,
 * applyOptions and copy rebuild them.
 */
public class DocumentOperationWorkflowElement extends WorkflowElement {
    /**
     * Looked up through PluginUtilities on each use and also used as the child key under which the
     * exposed options sit in the run-time options, so getRunOptions and runOperation must agree on
     * it.
     */
    private String operationId;
    /**
     * Saved values of the operation's options, as an element named "Options" (applyOptions writes
     * it under that name and fromXML reads that child). Null means the step was never configured,
     * and getRunOptions then returns null.
     */
    private Element operationOptions;
    /**
     * Entries keep the order they were entered in; they only decide what is shown when neither
     * exposeNoOptions nor exposeAllOptions applies.
     */
    private List<ExposedOption> exposedOptions = new ArrayList<>();
    /**
     * applyOptions sets at most one of this and exposeNoOptions; both false means the listed
     * subset is exposed.
     */
    private boolean exposeAllOptions = false;
    /**
     * True by default, so a new step shows the user nothing. getRunOptions tests it before
     * exposeAllOptions, and an empty exposedOptions list also counts as exposing nothing.
     */
    private boolean exposeNoOptions = true;
    /**
     * Kept non-null by fromXML; an empty label suppresses the button in getRunOptions even if
     * showButtonForExposedGroup is set.
     */
    private String exposedGroupLabel = "";
    private boolean showButtonForExposedGroup = false;

    /**
     * Appended to each validation error that runOperation throws after merging the user's answers.
     */
    private static final String EXPOSE_OPTIONS_NOTE = "Note: It is possible that you might not be exposing some of the options required. To do this, click on the appropriate step in the Edit Workflow dialog, click \"View/Edit Options\", and then select \"Expose All Options\" or \"Expose Some Options\".";

    /**
     * Lets runOnEventThread carry a checked DocumentOperationException out of a Runnable, which
     * cannot throw it.
     */
    private interface ThrowingSupplier<T> {
        T call() throws DocumentOperationException;
    }

    /**
     * Pairs a dotted option path, as produced by collectExposableOptions, with an alternative
     * label; an empty label keeps the option's own label.
     */
    private static class ExposedOption {
        String optionName;
        String label;
        private ExposedOption(String optionName, String label) {
            this.optionName = optionName;
            this.label = label;
        }
        /**
         * Reads the same two attribute names toElement writes, so a save and load gives back the
         * same pair.
         */
        private ExposedOption(Element element) {
            optionName = element.getAttributeValue("optionName");
            label = element.getAttributeValue("label");
        }
        public Element toElement(String name) {
            Element toReturn = new Element(name);
            toReturn.setAttribute("optionName", optionName);
            toReturn.setAttribute("label", label);
            return toReturn;
        }

        public String getOptionName() {
            return optionName;
        }

        /**
         * Turns a path such as "trim.minLength" into "trim_minLength". That flat key is the name
         * the option gets when moved into the exposed group in getRunOptions, and runOperation
         * looks the user's answer up by it, while the dotted name is used against the operation's
         * own nested options.
         */
        public String getOptionKey() {
            return optionName.replace('.', '_');
        }
    }


    public DocumentOperationWorkflowElement(String operationId) {
        this.operationId = operationId;
    }

    public DocumentOperationWorkflowElement(Element element) {
        fromXML(element);
    }

    /**
     * The options element is cloned, so the returned tree and this step never share an element.
     * Flags are written as the strings "true" and "false" that fromXML tests for.
     */
    public Element toXML() {
        Element elem = new Element("XMLSerialisableRootElement");
        elem.setAttribute("id", operationId);
        if(operationOptions != null) {
            elem.addContent((Element)operationOptions.clone());
        }
        for(ExposedOption exposedOption : exposedOptions) {
            elem.addContent(exposedOption.toElement(OPTION_TO_EXPOSE_KEY));
        }
        elem.setAttribute("exposeNoOptions", exposeNoOptions ? "true" : "false");
        elem.setAttribute("exposeAllOptions", exposeAllOptions ? "true" : "false");
        elem.setAttribute("showButtonForExposedGroup", showButtonForExposedGroup ? "true" : "false");
        elem.setAttribute("groupNameForExposedOptions", exposedGroupLabel);
        return elem;
    }

    /**
     * The exposed list is replaced, not appended to, so loading into an existing object drops
     * earlier entries.
     */
    public void fromXML(Element elem) {
        operationId = elem.getAttributeValue("id");
        Element options = elem.getChild("Options");
        operationOptions = options != null ? (Element)options.clone() : null;
        exposedOptions = new ArrayList<ExposedOption>();
        // The cast is needed because JDOM's getChildren returns a raw List.
        for(Element exposedOption : (List<Element>)elem.getChildren(OPTION_TO_EXPOSE_KEY)) {
            exposedOptions.add(new ExposedOption(exposedOption));
        }
        // A missing attribute leaves exposeNoOptions true, since only "false" turns it off, while
        // the other two flags need an exact "true"; an element with none of these attributes
        // therefore exposes nothing, like a new step.
        exposeNoOptions = !"false".equals(elem.getAttributeValue("exposeNoOptions"));
        exposeAllOptions = "true".equals(elem.getAttributeValue("exposeAllOptions"));
        showButtonForExposedGroup = "true".equals(elem.getAttributeValue("showButtonForExposedGroup"));
        exposedGroupLabel = elem.getAttributeValue("groupNameForExposedOptions");
        if(exposedGroupLabel == null) {
            exposedGroupLabel = "";
        }
    }

    public DocumentOperation getDocumentOperation() {
        return PluginUtilities.getDocumentOperation(operationId);
    }

    @Override
    public Icons getIcons2() {
        // Falls back to the standard plugin icons when the operation is not found, has no icons,
        // or has no 24-pixel icon.
        Icons operationIcons = null;
        if(getDocumentOperation() != null) {
            GeneiousActionOptions actionOptions = getDocumentOperation().getActionOptions();
            operationIcons = actionOptions.getIcons();
        }
        if(operationIcons == null || operationIcons.getIcon24() == null) {
            operationIcons = StandardIcons.plugin.getIcons();
        }
        return operationIcons;
    }

    @Override
    public String getName() {
        DocumentOperation documentOperation = getDocumentOperation();
        if(documentOperation != null) {
            return WorkflowEditingDialog.getOperationName(documentOperation);
        } else {
            return getMissingOperationMessage();
        }
    }

    /**
     * Serves both as the step name shown for a missing operation and as the text of the exception
     * thrown when it is needed.
     */
    private String getMissingOperationMessage() {
        return "Can't find operation '" + operationId + "'. Maybe you don't have the required plugin installed.";
    }

    @Override
    public String getDescription2() {
        DocumentOperation documentOperation = getDocumentOperation();
        if(documentOperation != null) {
            return documentOperation.getActionOptions().getDescription();
        } else {
            return "";
        }
    }

    @Override
    public boolean canBeDisabled() {
        return false;
    }

    private String getDisplayName() {
        return getName() + " (" + operationId + ")";
    }

    /**
     * Returns null, meaning there is nothing to ask the user, when the step is unconfigured, the
     * operation or its general options are missing, or nothing is exposed. Otherwise it returns
     * options whose child, keyed by operationId, holds the exposed options with the stored values
     * as defaults.
     */
    @Override
    public Options getRunOptions(List<AnnotatedPluginDocument> inputs, final Workflow workflow, int numberOfSimultaneousSets) throws DocumentOperationException {
        final String workflowName = workflow.getOptionsPreferenceName();
        if(operationOptions == null) {
            return null;
        }
        DocumentOperation documentOperation = getDocumentOperation();
        if(documentOperation == null) {
            return null;
        }
        Options operationOptionsFull;
        try {
            // The a.c pair is bracketed by try/finally so the closing call runs even if
            // getGeneralOptions throws.
            a.c(true);
            operationOptionsFull = documentOperation.getGeneralOptions();
        } finally {
            a.c(false);
        }
        if(operationOptionsFull == null) {
            return null;
        }
        // A final copy so the anonymous supplier below can capture it.
        final Options generalOptions = operationOptionsFull;

        // Stored values are still checked when nothing is exposed, so settings that no longer fit
        // the operation are reported before the workflow runs.
        if(exposeNoOptions || exposedOptions.isEmpty()) {
            checkStoredOptions(generalOptions, workflow, operationOptions);
            return null;
        } else {
            return runOnEventThread(new ThrowingSupplier<Options>() {
                @Override
                public Options call() throws DocumentOperationException {
                    // Loads the saved values into generalOptions first, so every option exposed
                    // below starts from the workflow's settings.
                    checkStoredOptions(generalOptions, workflow, operationOptions);

                    Options setupOptions = new Options(getClass(), workflowName);
                    Options innerGeneralOptions = generalOptions;
                    if(exposeAllOptions) {
                        // Making the loaded values the defaults means a reset in the run dialog
                        // returns to the workflow's settings rather than the operation's own
                        // defaults.
                        makeValuesDefaults(innerGeneralOptions);
                        setupOptions.addChildOptions(operationId, exposedGroupLabel, "", innerGeneralOptions, true);
                    } else {
                        // This local shadows the field of the same name, which is why the loop
                        // reaches the field through DocumentOperationWorkflowElement.this.
                        Options exposedOptions = new Options(this.getClass());
                        for(ExposedOption option : DocumentOperationWorkflowElement.this.exposedOptions) {
                            // Looked up by its dotted path; a path that no longer exists, for
                            // example after the operation's options change, stops the run with an
                            // exception.
                            Option toExpose = innerGeneralOptions.getOption(option.optionName);
                            if(toExpose == null) {
                                throw new DocumentOperationException("Can't find option '" + option.optionName + "'");
                            }
                            toExpose.setDefaultValue(toExpose.getValue());
                            // The option is moved into the flat group under its underscore key,
                            // and an empty label is passed as null so the standard label stays. It
                            // is marked non-advanced only when moveToOptions reports true.
                            if(toExpose.moveToOptions(exposedOptions, option.label.isEmpty() ? null : option.label, option.getOptionKey())) {
                                toExpose.setAdvanced(false);
                            }
                        }
                        setupOptions.addChildOptions(operationId, exposedGroupLabel, "", exposedOptions, true);
                        // From here innerGeneralOptions refers to the group the user sees, so
                        // clearing the flags and the button below act on that group.
                        innerGeneralOptions = exposedOptions;
                    }

                    // Reset the has-set-value flags on the options that are shown to the user.
                    clearValueSetFlags(innerGeneralOptions);
                    // The button sits in a horizontal row followed by an empty label that fills
                    // the remaining width, keeping the button at the row's start; it opens the
                    // same options object registered above.
                    if(showButtonForExposedGroup && !exposedGroupLabel.isEmpty()) {
                        setupOptions.beginAlignHorizontally(null, false);
                        setupOptions.addButtonOption("button", exposedGroupLabel, "Options").addDependentChildOptions(innerGeneralOptions, exposedGroupLabel);
                        setupOptions.addLabel("").setFillHorizontalSpace(true);
                        setupOptions.endAlignHorizontally();
                    }
                    return setupOptions;
                }
            });
        }
    }

    /**
     * Loads the stored element into generalOptions, changing that object, and throws when any
     * value is rejected. The failures are logged with the workflow and step names and also
     * repeated in the message.
     */
    private void checkStoredOptions(Options generalOptions, Workflow workflow, Element options) throws DocumentOperationException {
        List<String> validationFailures = generalOptions.valuesFromXMLReturningErrors(options, true);
        if(!validationFailures.isEmpty()) {
            Logging.warning("Invalid options in \"" + workflow.getName() + "\", step " + getName() + ":\n" + StringUtilities.join("\n", validationFailures));
            throw new DocumentOperationException(
                    "The <b>" + getName() + "</b> step in <b>" + workflow.getName() + "</b> was configured using settings which are not in this version of Geneious." +
                    "\n\nTo fix this, create an editable version of the workflow using <i>Manage Workflows -> View/Edit</i> and update the settings for each of the <b>" + getName() + "</b> steps in <i>View/Edit Options</i>. " +
                    "Click <i>OK</i> to confirm the settings for this version of Geneious are correct." +
                    "\n\n<i>Note: Internal options will be updated as soon as the workflow settings for the corresponding step get opened and confirmed. " +
                    "It may not be necessary to actively change any of the visible settings.</i>" +
                    "\n\nDetails: " + StringUtilities.join("\n", validationFailures));
        }
    }

    /**
     * Walks plain options, each named child group, and every instance of every MultipleOptions, so
     * nested options are reset as well.
     */
    private static void clearValueSetFlags(Options options) {
        for (Option<?, ?> option : options.getOptions()) {
            OptionsAccessor.clearHasSetValueBeenCalled(option);
        }
        for (Options childOptions : options.getChildOptions().values()) {
            clearValueSetFlags(childOptions);
        }
        for (MultipleOptions multipleOptions : options.getMultipleOptions()) {
            for (Options childOptions : multipleOptions.getValues()) {
                clearValueSetFlags(childOptions);
            }
        }
    }

    /**
     * Same walk as clearValueSetFlags, except that MultipleOptions are handled by
     * setCurrentValuesAsDefaults instead of visiting their instances.
     */
    private static void makeValuesDefaults(Options options) {
        for (Option<?, ?> option : options.getOptions()) {
            option.setDefaultValue(option.getValue());
        }
        for (Options childOptions : options.getChildOptions().values()) {
            makeValuesDefaults(childOptions);
        }
        for (MultipleOptions multipleOptions : options.getMultipleOptions()) {
            multipleOptions.setCurrentValuesAsDefaults();
        }
    }

    /**
     * Used only in the selection error message. When the type is unknown or is named "document" in
     * any case, the document's Java class name is shown instead.
     */
    private String getDocumentTypeName(AnnotatedPluginDocument doc) {
        DocumentType type = c.a(doc);
        if(type == null || type.humanReadableName.equalsIgnoreCase("document")) {
            return doc.getDocumentClass().getSimpleName();
        } else {
            return type.humanReadableName;
        }
    }

    /**
     * Needs exactly one input group. An empty document list returns one empty group before the
     * operation is looked up, so a missing plugin is not reported in that case.
     */
    @Override
    public List<DocumentGroup> runOperation(final WorkflowElementInput input) throws DocumentOperationException {
        if(input.inputs.size() != 1) {
            throw new IllegalStateException("Can't invoke operation with multiple inputs");
        }
        final List<AnnotatedPluginDocument> documents = input.inputs.get(0).getDocuments();
        if(documents.isEmpty()) {
            return Collections.singletonList(new DocumentGroup(Collections.<AnnotatedPluginDocument>emptyList()));
        }

        // Checked before any options are built, so a mismatched selection fails with the detailed
        // message from checkSelectionSignature.
        DocumentOperation operation = getDocumentOperation();
        if(operation == null) {
            throw new DocumentOperationException(getMissingOperationMessage());
        }
        checkSelectionSignature(operation, documents);

        Options options;
        try {
            a.c(true);
            // Options are built for these documents rather than as general options, so they can
            // differ from the ones validated in getRunOptions.
            options = operation.getOptions(documents);
        } finally {
            a.c(false);
        }
        if(options != null) {
            runOnEventThread(new ThrowingSupplier<Void>() {
                @Override
                public Void call() throws DocumentOperationException {
                    // Stored values are applied first and the user's answers overwrite them after.
                    // A rejected stored value is only logged here, because the same values already
                    // passed against the general options.
                    if(DocumentOperationWorkflowElement.this.operationOptions != null) {
                        List<String> validationFailures = options.valuesFromXMLReturningErrors(DocumentOperationWorkflowElement.this.operationOptions, true);
                        if(!validationFailures.isEmpty()) {
                            Logging.info("Tried to set options that are invalid, although it worked for generalOptions. Probably these settings aren't valid for the selected document.\nMessage: " + StringUtilities.join(", ", validationFailures));
                        }
                    }
                    Options userOptions = input.options;
                    if(userOptions != null) {
                        // The child is found under operationId, the key getRunOptions used for the
                        // exposed group.
                        Options generalOptions = (Options)userOptions.getChildOptions().get(operationId);
                        if(exposeAllOptions) {
                            // With all options exposed, every value is copied across through XML;
                            // "x" is only a throwaway root name.
                            options.valuesFromXML(generalOptions.valuesToXML("x"));
                        } else {
                            for(ExposedOption exposedOption : exposedOptions) {
                                // The user's answer is found by the flat key and the target option
                                // by the dotted name, for example "trim_minLength" and
                                // "trim.minLength".
                                Option userOption = generalOptions.getOption(exposedOption.getOptionKey());
                                if(userOption == null) {
                                    throw new IllegalStateException("Can't find exposed option '" + exposedOption.getOptionKey() + "' in options provided to user");
                                }

                                Option option = options.getOption(exposedOption.getOptionName());
                                if(option == null) {
                                    throw new IllegalStateException("Can't find exposed option '" + exposedOption.getOptionName() + "' in options returned from operation");
                                }
                                // The value is moved as a string, so option types need not match
                                // as objects.
                                option.setValueFromString(userOption.getValueAsString());
                            }
                        }
                    }
                    // Two checks run in turn. verifyOptionsAreValid returns a message, while
                    // areValuesGoodEnoughToContinue can return false or throw a
                    // RuntimeDocumentOperationException whose cause message is reported.
                    String invalidMessage = options.verifyOptionsAreValid();
                    if(invalidMessage != null) {
                        throw new DocumentOperationException("When running step '" + getName() + "' the options are invalid: " + invalidMessage + "\n\n" + EXPOSE_OPTIONS_NOTE);
                    }
                    try {
                        if(!options.areValuesGoodEnoughToContinue()) {
                            throw new DocumentOperationException("When running step '" + getName() + "' the options are not good enough to continue" + "\n\n" + EXPOSE_OPTIONS_NOTE);
                        }
                    } catch (RuntimeDocumentOperationException e) {
                        throw new DocumentOperationException("When running step '" + getName() + "' the options are invalid: " + e.getCause().getMessage() + "\n\n" + EXPOSE_OPTIONS_NOTE);
                    }
                    return null;
                }
            });
        }

        // Becomes this step's output. AtomicReference lets the anonymous callback record the
        // subfolder name in a final local.
        final List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
        final AtomicReference<String> subfolder = new AtomicReference<String>();
        // Documents are collected here until the operation sets a subfolder; after that they go to the wrapped callback.
        OperationCallback callback = new OperationCallback.Wrapper(input.callback) {
            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean suppressPostImportOperations, ProgressListener progress) throws DocumentOperationException {
                // Documents added after a subfolder is set go only to the wrapped callback, so
                // they are not part of the group this step returns.
                if(subfolder.get() == null) {
                    addedDocuments.add(document);
                    return document;
                } else {
                    return super.addDocument(document, suppressPostImportOperations, progress);
                }
            }

            @Override
            public void setSubFolder(String subFolderName) throws DatabaseServiceException {
                // Stored before forwarding, so the check after performOperation sees the last name
                // set.
                subfolder.set(subFolderName);
                super.setSubFolder(subFolderName);
            }
        };

        // options may be null here when the operation returned none.
        operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), input.progressListener, options, null, callback);

        // If the operation chose a subfolder, the wrapped callback is reset to none afterwards,
        // and a database failure is rethrown as a DocumentOperationException.
        if(subfolder.get() != null) {
            try {
                input.callback.setSubFolder(null);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }

        // Cancellation is checked only after the operation returns; throwing Canceled discards the
        // documents collected.
        if(input.progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        return Collections.singletonList(new DocumentGroup(addedDocuments));
    }


    /**
     * Runs the supplier in the Runnable given to ThreadUtilities.invokeNowOrWait. Its value or
     * checked exception is held in AtomicReferences and, after that call returns, the exception is
     * rethrown on the calling thread or the value is returned. A null value, as for Void
     * suppliers, is returned as null, and unchecked exceptions are not caught here.
     */
    private static <T> T runOnEventThread(final ThrowingSupplier<T> supplier) throws DocumentOperationException {
        final AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>();
        final AtomicReference<T> value = new AtomicReference<T>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    // The a.c pair again wraps the call in try/finally so the closing call runs
                    // even when the supplier fails.
                    a.c(true);
                    try {
                        value.set(supplier.call());
                    } catch (DocumentOperationException e) {
                        exception.set(e);
                    }
                } finally {
                    a.c(false);
                }
            }
        });
        DocumentOperationException toThrow = exception.get();
        if(toThrow != null) {
            throw toThrow;
        } else {
            return value.get();
        }
    }

    /**
     * Builds an HTML message naming each document and its type, with the operation's help text
     * added when it is non-empty. Lists.transform gives lazy views, so the names are only computed
     * when humanJoin reads them.
     */
    private void checkSelectionSignature(DocumentOperation operation, List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        if(!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), docs)) {
            List<String> names = Lists.transform(docs, new Function<AnnotatedPluginDocument, String>() {
                public String apply(AnnotatedPluginDocument input) {
                    return "\"" + input.getName() + "\"";
                }
            });
            List<String> types = Lists.transform(docs, new Function<AnnotatedPluginDocument, String>() {
                public String apply(AnnotatedPluginDocument input) {
                    return "\"" + getDocumentTypeName(input) + "\"";
                }
            });
            
            String message = "<html>The step in this workflow that runs '" + getName() + "' isn't designed to run on the type of documents provided.<br><br>" +
                    "The document(s) provided to this step are called " + StringUtilities.humanJoin(names) + ".<br><br>" +
                    "The document(s) provided to this step are of type " + StringUtilities.humanJoin(types) + ".";
            String help = operation.getHelp();
            if(help != null && !help.isEmpty()) {
                message += "<br><br>'" + getName() + "' provides the following information about the type of documents it supports:<br><br>" + help;
            }
            message += "</html>";
            throw new DocumentOperationException(message);
        }
    }

    @Override
    public WorkflowElement copy() {
        // Copies by a round trip through XML, so the copy shares no option element or exposed list
        // with this step.
        return new DocumentOperationWorkflowElement(toXML());
    }

    final static OptionValue EXPOSE_ALL_OPTION = new OptionValue("exposeAll", "Expose all options");
    final static OptionValue EXPOSE_NONE_OPTION = new OptionValue("exposeNone", "Expose no options");
    final static OptionValue EXPOSE_SOME_OPTION = new OptionValue("exposeSome", "Expose some options");

    /**
     * These keys are used both to build the dialog in createOptions and to read it back in
     * applyOptions; OPTION_TO_EXPOSE_KEY is also the XML child element name.
     */
    final static String OPERATION_OPTIONS_KEY = "operationOptions";
    final static String OPTIONS_TO_EXPOSE_KEY = "optionsToExpose";
    final static String OPTION_TO_EXPOSE_KEY = "optionToExpose";
    final static String WHAT_TO_EXPOSE_KEY = "whatToExpose";
    final static String EXPOSE_GROUP_LABEL_KEY = "exposeGroupLabel";

    /**
     * Expects the structure createOptions builds. A null argument leaves the step unconfigured
     * with no exposed entries and the flags unchanged. If the expose section is absent, which
     * createOptions does when nothing can be exposed, only the operation values are saved and the
     * label and flags keep their earlier values.
     */
    @Override
    public void applyOptions(Options options) {
        exposedOptions.clear();
        operationOptions = null;
        if(options != null) {
            operationOptions = ((Options)options.getChildOptions().get(OPERATION_OPTIONS_KEY)).valuesToXML("Options");

            Options exposeOptions = (Options)options.getChildOptions().get(OPTIONS_TO_EXPOSE_KEY);
            if(exposeOptions != null) {
                exposedGroupLabel = exposeOptions.getValueAsString(EXPOSE_GROUP_LABEL_KEY);
                Option whatToExpose = exposeOptions.getOption(WHAT_TO_EXPOSE_KEY);
                OptionValue value = (OptionValue)whatToExpose.getValue();
                // Both flags are cleared and at most one is set again, so "Expose some options"
                // leaves both false.
                exposeAllOptions = false;
                exposeNoOptions = false;
                if(value.equals(EXPOSE_ALL_OPTION)) {
                    exposeAllOptions = true;
                } else if(value.equals(EXPOSE_NONE_OPTION)) {
                    exposeNoOptions = true;
                }

                // The listed entries are read whatever was chosen, but they only take effect when
                // the subset is chosen.
                MultipleOptions exposedOptionsMultiple = exposeOptions.getMultipleOptions(OPTION_TO_EXPOSE_KEY);
                for(Options exposedOption : exposedOptionsMultiple.getValues()) {
                    String optionName = exposedOption.getOption("optionName").getValueAsString();
                    String optionLabel = exposedOption.getOption("label").getValueAsString();
                    exposedOptions.add(new ExposedOption(optionName, optionLabel));
                }
                showButtonForExposedGroup = (Boolean)((BooleanOption)exposeOptions.getOption("showButtonForExposedGroup")).getValue();
            }
        }
    }

    @Override
    public Options createOptions() throws DocumentOperationException {
        DocumentOperation operation = getDocumentOperation();
        if(operation == null) {
            throw new DocumentOperationException(getMissingOperationMessage());
        }
        Options operationOptions = operation.getGeneralOptions();
        final Options operationOptionsFull = operation.getGeneralOptions();
        if(operationOptions == null) {
            return null;
        }
        if(this.operationOptions != null) {
            operationOptions.valuesFromXML(this.operationOptions);
            operationOptionsFull.valuesFromXML(this.operationOptions);
        }
        Options options = new Options(getClass());

        List<OptionValue> optionValues = new ArrayList<OptionValue>();
        collectExposableOptions(optionValues, "", operationOptionsFull);
        // The whole expose section is left out when the operation has no visible, non-label
        // options, and then applyOptions saves values only.
        if(!optionValues.isEmpty()) {
            Options toExposeOptions = new Options(this.getClass());
            final RadioOption whatToExpose = toExposeOptions.addRadioOption(WHAT_TO_EXPOSE_KEY, "", Arrays.asList(EXPOSE_NONE_OPTION, EXPOSE_ALL_OPTION, EXPOSE_SOME_OPTION), EXPOSE_NONE_OPTION, Alignment.VERTICAL_ALIGN);
            whatToExpose.setSpanningComponent(true);
            toExposeOptions.beginAlignHorizontally(null, false);
            final StringOption groupLabel = toExposeOptions.addStringOption(EXPOSE_GROUP_LABEL_KEY, "   Optionally label exposed options as:",
                    exposedGroupLabel);
            final BooleanOption showButton = toExposeOptions.addBooleanOption("showButtonForExposedGroup",
                    "Access exposed options via button",
                    showButtonForExposedGroup);
            toExposeOptions.addHelpButtonOption("Exposing Options",
                    "<html><b>Optionally label exposed options</b>: Use this to group all the exposed options for this workflow step under a labelled section rather than mixing the options for this step in with options from other steps in the workflow.<br><br>" +
                    "<b>" + showButton.getLabel() + "</b>: Rather than displaying all the options for this workflow step in the top level options dialog, instead provide a button for the user to click " +
                    "on before showing the options for this workflow step." +
                    "<br><br>" +
                    "<b>Exposing options with dependencies</b>: Some options have dependencies on other options. For example when a checkbox is off, another option may become disabled. If you choose to expose a subset of the options rather than all options, " +
                    "the dependencies between options will be discarded. For checkbox options that have an associated value, you will probably want to expose the associated value too. Often this associated value doesn't have a label in the user interface so it will appear " +
                    "with its programmatic name immediately following the checkbox option in the drop down list of available options." +
                    "");

            groupLabel.setSpanningComponent(true);
            groupLabel.setFillHorizontalSpace(true);
            toExposeOptions.endAlignHorizontally();

            Options optionPartOf = new Options(this.getClass());
            optionPartOf.beginAlignHorizontally(null, false);
            // get(0) is only reached when the list is not empty, as checked above.
            optionPartOf.addComboBoxOption("optionName", "Expose: ", optionValues, optionValues.get(0));
            optionPartOf.addStringOption("label", "With Alternative Label:", "",
                    "(Optional)").setDescription("An alternative label for this option when exposed to the user. Leave blank for it to use the standard label.");
            optionPartOf.endAlignHorizontally();

            final MultipleOptions multipleOptions = toExposeOptions.addMultipleOptions(OPTION_TO_EXPOSE_KEY, optionPartOf, false);

            // Fills row i of the list through dotted paths such as "optionToExpose.0.optionName",
            // one row per stored entry, in stored order.
            int i = 0;
            for(ExposedOption exposedOption : exposedOptions) {
                toExposeOptions.setStringValue(OPTION_TO_EXPOSE_KEY + "." + i + ".optionName", exposedOption.optionName);
                toExposeOptions.setStringValue(OPTION_TO_EXPOSE_KEY + "." + i + ".label", exposedOption.label);
                i++;
            }

            // The radio is set from the flags in the same order getRunOptions tests them, with
            // "none" first.
            if(exposeNoOptions) {
                whatToExpose.setValue(EXPOSE_NONE_OPTION);
            } else if(exposeAllOptions) {
                whatToExpose.setValue(EXPOSE_ALL_OPTION);
            } else {
                whatToExpose.setValue(EXPOSE_SOME_OPTION);
            }

            // The entry list is enabled only for "some", the group label for anything but "none",
            // and the button checkbox only when a label is also typed. The listener is run once
            // right away, so the starting state follows the values loaded above.
            SimpleListener listener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    boolean enableMultiple = whatToExpose.getValue().equals(EXPOSE_SOME_OPTION);
                    multipleOptions.setEnabled(enableMultiple);

                    groupLabel.setEnabled(!whatToExpose.getValue().equals(EXPOSE_NONE_OPTION));
                    showButton.setEnabled(!whatToExpose.getValue().equals(EXPOSE_NONE_OPTION) && !groupLabel.getValue().isEmpty());
                }
            };
            whatToExpose.addChangeListener(listener);
            groupLabel.addChangeListener(listener);
            listener.objectChanged();

            options.addChildOptions(OPTIONS_TO_EXPOSE_KEY, "Options to expose to user when workflow is run", "", toExposeOptions);
        }
        // Always added, so applyOptions can read the operation values even when no expose section
        // exists.
        options.addChildOptions(OPERATION_OPTIONS_KEY, "All Operation Options (those not exposed to workflow user and default values for options that are exposed)", "", operationOptions);
        return options;
    }

    /**
     * Walks the options depth-first, skipping hidden options, label options and hidden child
     * groups. Both name and label get the dotted child prefix: an option "minLength" labelled "Min
     * length" inside child "trim" becomes "trim.minLength" shown as "trim.Min length".
     */
    private static void collectExposableOptions(List<OptionValue> addAllTo, String prefix, Options from) {
        for (Option<?, ?> option : from.getOptions()) {
            if(!option.isVisible() || option instanceof LabelOption) {
                continue;
            }
            // A blank label or a single space counts as missing, falling back from the displayed
            // label to the label and then to the option name.
            String label = option.getDisplayedLabel();
            if(label == null || label.isEmpty() || label.equals(" ")) {
                label = option.getLabel();
            }
            if(label == null || label.isEmpty() || label.equals(" ")) {
                label = option.getName();
            }
            Options optionPartOf = new Options(DocumentOperationWorkflowElement.class);
            String fullName = prefix + option.getName();
            // Moved into a throwaway Options under the key "x" only to get the boolean that
            // becomes the fourth argument of the OptionValue.
            boolean needsToBeInGroup = option.moveToOptions(optionPartOf, null, "x");

            addAllTo.add(new OptionValue(fullName, prefix + label, "", needsToBeInGroup));
        }
        for(Map.Entry<String, Options> entry : from.getChildOptions().entrySet()) {
            if(entry.getValue().isVisible()) {
                collectExposableOptions(addAllTo, prefix + entry.getKey() + ".", entry.getValue());
            }
        }
    }

    /**
     * Builds a fresh dialog and summarises only the operation values; any
     * DocumentOperationException, such as a missing operation, yields an empty string.
     */
    @Override
    public String getOptionsSummary() {
        try {
            Options options = createOptions();
            if(options == null) {
                return "";
            }
            Options generalOptions = (Options)options.getChildOptions().get(OPERATION_OPTIONS_KEY);
            return OptionsSummarizer.summarize(generalOptions);
        } catch (DocumentOperationException e) {
            return "";
        }
    }

    @Override
    public boolean isFilterOrSortOperation() {
        // Compares the stored id exactly against fixed operation ids.
        return operationId.equals("FilterOperation") || operationId.equals("SortOperation");
    }

    @Override
    public boolean isBatchExport() {
        return operationId.equals("BatchExport");
    }
}

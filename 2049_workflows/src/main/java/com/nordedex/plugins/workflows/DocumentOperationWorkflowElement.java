/*
 * Wraps one document operation, looked up by its id, as a workflow step that can be saved to and
 * restored from XML, edited and run. setOptionValues reads back options shaped like those
 * getEditingOptions builds, keyed by the same child keys. It stores the operation's option values
 * as XML and records which of them to expose; toXML and fromXML persist the same state. At run
 * time getUserOptions builds what the workflow user sees, and process applies the stored values
 * and then the user's values, validates them, calls the operation and collects the documents it
 * adds. In getUserOptions and process, option work runs through invokeOnEventThread.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.documents.c;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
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

/**
 * Holds only an operation id and option settings; the operation itself is looked up again on every
 * call to getDocumentOperation, may be null, and each caller here checks for that.
 */
public class DocumentOperationWorkflowElement extends WorkflowElement {

    /**
     * Passed to PluginUtilities to find the operation, and also used as the child-options key
     * under which getUserOptions places the exposed options and from which process reads them
     * back.
     */
    private String operationId;
    /**
     * Saved values of the operation's options as an element named "Options", or null when none are
     * stored; applied over freshly fetched operation options before any user-entered values.
     */
    private Element operationOptionsXml;
    /**
     * Options picked for exposure when neither the all nor the none mode is on; their order is
     * kept through XML and through the editing rows.
     */
    private List<ExposedOption> exposedOptions = new ArrayList<ExposedOption>();
    private boolean exposeAllOptions = false;
    /**
     * Starts true so a new step exposes nothing; setOptionValues leaves at most one of this and
     * exposeAllOptions true, and both false means only the listed options are exposed.
     */
    private boolean exposeNoOptions = true;
    /**
     * Label of the group holding exposed options; fromXML never leaves it null, and an empty label
     * also suppresses the button in getUserOptions.
     */
    private String exposedGroupLabel = "";
    private boolean showButtonForExposedGroup = false;

    /**
     * Appended to each validation error raised in process, since a missing value may belong to an
     * option the step does not expose.
     */
    private static final String HELP_NOTE = "Note: It is possible that you might not be exposing some of the options required. To do this, " +
            "click on the appropriate step in the Edit Workflow dialog, click \"View/Edit Options\", and then select \"Expose All Options\" or \"Expose Some Options\".";

    /**
     * One entry naming an operation option by its dotted path plus a replacement label, where an
     * empty label keeps the option's own label.
     */
    private static class ExposedOption {
        String optionName;
        String label;

        private ExposedOption(String optionName, String label) {
            this.optionName = optionName;
            this.label = label;
        }

        /**
         * Reads the two attributes that toElement writes, so the pair round-trips through toXML
         * and fromXML.
         */
        private ExposedOption(Element xml) {
            optionName = xml.getAttributeValue("optionName");
            label = xml.getAttributeValue("label");
        }

        public Element toElement(String name) {
            Element xml = new Element(name);
            xml.setAttribute("optionName", optionName);
            xml.setAttribute("label", label);
            return xml;
        }

        public String getOptionName() {
            return optionName;
        }

        /**
         * Dots become underscores, e.g. "trim.minLength" gives "trim_minLength", so the path
         * serves as one flat option name inside the Options built in getUserOptions, under which
         * process looks it up again.
         */
        public String getSafeOptionName() {
            return optionName.replace('.', '_');
        }
    }

    /**
     * OPERATION_OPTIONS_KEY and OPTIONS_TO_EXPOSE_KEY name the two groups getEditingOptions builds
     * and setOptionValues reads; OPTION_TO_EXPOSE_KEY names both the editing rows and the XML
     * children per exposed option.
     */
    static final String OPERATION_OPTIONS_KEY = "operationOptions";
    static final String OPTIONS_TO_EXPOSE_KEY = "optionsToExpose";
    static final String OPTION_TO_EXPOSE_KEY = "optionToExpose";
    static final String WHAT_TO_EXPOSE_KEY = "whatToExpose";

    public DocumentOperationWorkflowElement(String operationId) {
        this.operationId = operationId;
    }

    /**
     * Restores all state through fromXML, so it accepts the output of toXML, which copy relies on.
     */
    public DocumentOperationWorkflowElement(Element config) {
        fromXML(config);
    }

    /**
     * Writes the id, the stored option values, one child per exposed option and the three flags as
     * "true"/"false" strings. The stored element is cloned because a JDOM element that already has
     * a parent cannot be added to another one.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.setAttribute("id", operationId);
        if(operationOptionsXml != null) {
            root.addContent((Element)operationOptionsXml.clone());
        }
        for (ExposedOption exposedOption : exposedOptions) {
            root.addContent(exposedOption.toElement(OPTION_TO_EXPOSE_KEY));
        }
        root.setAttribute("exposeNoOptions", exposeNoOptions ? "true" : "false");
        root.setAttribute("exposeAllOptions", exposeAllOptions ? "true" : "false");
        root.setAttribute("showButtonForExposedGroup", showButtonForExposedGroup ? "true" : "false");
        root.setAttribute("groupNameForExposedOptions", exposedGroupLabel);
        return root;
    }

    /**
     * Mirrors toXML; the values child is looked up as "Options", the name setOptionValues gives it
     * through valuesToXML("Options").
     */
    public void fromXML(Element xml) {
        operationId = xml.getAttributeValue("id");

        Element optionsElement = xml.getChild("Options");
        operationOptionsXml = optionsElement != null ? (Element)optionsElement.clone() : null;
        
        exposedOptions = new ArrayList<ExposedOption>();

        for (Object o : xml.getChildren(OPTION_TO_EXPOSE_KEY)) {
            Element optionToExposeXml = (Element) o;
            exposedOptions.add(new ExposedOption(optionToExposeXml));
        }
        // Only the exact string "false" turns this off, and only exact "true" turns the next two
        // on, so an element lacking these attributes restores as exposing nothing and showing no
        // button.
        exposeNoOptions = !"false".equals(xml.getAttributeValue("exposeNoOptions"));
        exposeAllOptions = "true".equals(xml.getAttributeValue("exposeAllOptions"));
        showButtonForExposedGroup = "true".equals(xml.getAttributeValue("showButtonForExposedGroup"));
        exposedGroupLabel = xml.getAttributeValue("groupNameForExposedOptions");
        if(exposedGroupLabel == null) {
            exposedGroupLabel = "";
        }
    }

    /**
     * Not cached: the result reflects whichever operations are available at the time of the call,
     * and is null when none has this id.
     */
    public DocumentOperation getDocumentOperation() {
        return PluginUtilities.getDocumentOperation(operationId);
    }

    @Override
    public Icons getIcons() {
        Icons icons = null;
        if (getDocumentOperation() != null) {
            icons = getDocumentOperation().getActionOptions().getIcons();
        }
        // Uses the generic plugin icons when the operation is missing, has no icons, or has no
        // 24-pixel icon.
        if (icons == null || icons.getIcon24() == null) {
            icons = StandardIcons.plugin.getIcons();
        }
        return icons;
    }

    @Override
    public String getName() {
        DocumentOperation operation = getDocumentOperation();
        if (operation != null) {
            return WorkflowEditingDialog.getOperationName(operation);
        }
        // With no operation, the error message is returned as the name, so wherever the name is
        // shown it explains why the step cannot run.
        return getMissingOperationMessage();
    }

    private String getMissingOperationMessage() {
        return "Can't find operation '" + operationId + "'. Maybe you don't have the required plugin installed.";
    }

    @Override
    public String getDescription() {
        DocumentOperation operation = getDocumentOperation();
        if (operation != null) {
            return operation.getActionOptions().getDescription();
        }
        return "";
    }

    @Override
    public boolean isSpecialElement() {
        return false;
    }
    
    /**
     * Display name followed by the id in parentheses; when the operation is missing, the name part
     * is the error message.
     */
    private String getLabelWithId() {
        return getName() + " (" + operationId + ")";
    }

    /**
     * Builds the options shown to the workflow user for this step, or returns null when there is
     * nothing to show.
     */
    @Override
    public Options getUserOptions(List<AnnotatedPluginDocument> docs, String optionValuesXml, int stage) throws DocumentOperationException {
        // Returns null even in expose-all mode when the exposed list is empty, since the list is
        // checked regardless of mode.
        if(exposeNoOptions || exposedOptions.isEmpty()) {
            return null;
        }

        final DocumentOperation operation = getDocumentOperation();
        if (operation == null) {
            return null;
        }

        // Fetches the operation's general options on the event thread; a null result means the
        // operation has no options to expose.
        final Options options = invokeOnEventThread(new ThrowingSupplier<Options>() {
            public Options get() throws DocumentOperationException {
                return operation.getGeneralOptions();
            }
        });

        if(options == null) {
            return null;
        }

        // Second event-thread block: applies stored values to the fetched options, then builds the
        // user-facing options from optionValuesXml and attaches the exposed part under the child
        // key operationId.
        return invokeOnEventThread(new ThrowingSupplier<Options>() {
            public Options get() throws DocumentOperationException {
                if(operationOptionsXml != null) {
                    options.valuesFromXML(operationOptionsXml);
                }
                Options userFacingOptions = new Options(getClass(), optionValuesXml);
                Options optionsForWorkflowField;
                if(exposeAllOptions) {
                    // Current values become defaults first, so the values configured for the step
                    // are also the defaults the user starts from.
                    useCurrentValuesAsDefaults(options);
                    userFacingOptions.addChildOptions(operationId, exposedGroupLabel, "", options, true);
                    optionsForWorkflowField = options;
                }
                else {
                    // move the exposed options into their own options
                    optionsForWorkflowField = new Options(getClass());
                    for(ExposedOption exposedOption : exposedOptions) {
                        // Options are found by their dotted path; one that no longer exists aborts
                        // with an exception naming it.
                        Options.Option option = options.getOption(exposedOption.optionName);
                        if(option == null) {
                            throw new DocumentOperationException("Can't find option '" + exposedOption.optionName + "'");
                        }
                        // Default is set before the move, so the moved option carries the
                        // configured value as its default.
                        option.setDefaultValue(option.getValue());
                        // Moves the option under its safe name; a null label keeps its own label.
                        // Only an option that was actually moved is marked non-advanced.
                        boolean moved = option.moveToOptions(optionsForWorkflowField, exposedOption.label.isEmpty() ? null : exposedOption.label, exposedOption.getSafeOptionName());
                        if(moved) {
                            option.setAdvanced(false);
                        }
                    }

                    userFacingOptions.addChildOptions(operationId, exposedGroupLabel, "", optionsForWorkflowField, true);
                }

                // Runs after stored values and defaults were written, so none of those writes
                // stays recorded by the has-set-value flag on what the user sees.
                clearValueSetFlags(optionsForWorkflowField);

                // Same condition as the button's enabling rule in getEditingOptions. The button
                // carries the exposed options as dependent child options, and the empty label
                // after it takes up the rest of the row's width.
                if(showButtonForExposedGroup && !exposedGroupLabel.isEmpty()) {
                    userFacingOptions.beginAlignHorizontally(null, false);
                    userFacingOptions.addButtonOption("button", exposedGroupLabel, "Options").addDependentChildOptions(optionsForWorkflowField, exposedGroupLabel);
                    userFacingOptions.addLabel("").setFillHorizontalSpace(true);
                    userFacingOptions.endAlignHorizontally();
                }

                return userFacingOptions;
            }
        });
    }

    /**
     * Clears the "has set value been called" flag on every option, including those in child and multiple options.
     * @param options The options to clear
     */
    private static void clearValueSetFlags(Options options) {
        for (Options.Option option : options.getOptions()) {
            OptionsAccessor.clearHasSetValueBeenCalled(option);
        }

        // Recurses into every child options group and, below, into each value row of every
        // multiple options, so nested options are cleared as well.
        for (Options childOptions : options.getChildOptions().values()) {
            clearValueSetFlags(childOptions);
        }

        for (Options.MultipleOptions multipleOptions : options.getMultipleOptions()) {
            for (Options childOptions : multipleOptions.getValues()) {
                clearValueSetFlags(childOptions);
            }
        }
    }

    /**
     * Same walk as clearValueSetFlags, except that multiple options are handed to
     * setCurrentValuesAsDefaults instead of being recursed into.
     */
    private static void useCurrentValuesAsDefaults(Options options) {
        for (Options.Option option : options.getOptions()) {
            option.setDefaultValue(option.getValue());
        }
        for (Options childOptions : options.getChildOptions().values()) {
            useCurrentValuesAsDefaults(childOptions);
        }
        for (Options.MultipleOptions multipleOptions : options.getMultipleOptions()) {
            multipleOptions.setCurrentValuesAsDefaults();
        }
    }

    /**
     * Uses the looked-up type's readable name unless the type is null or its name is "document" in
     * any case; then the document class's simple name is used.
     */
    private String getDocumentTypeName(AnnotatedPluginDocument document) {
        DocumentType type = c.a(document);
        if(type != null && !type.humanReadableName.equalsIgnoreCase("document")) {
            return type.humanReadableName;
        }
        return document.getDocumentClass().getSimpleName();
    }

    @Override
    public List<DocumentGroup> process(final WorkflowRun run) throws DocumentOperationException {

        // Exactly one input group is accepted; any other count fails before the operation is
        // looked up.
        if(run.inputs.size() != 1) {
            throw new IllegalStateException("Can't invoke operation with multiple inputs");
        }
        final List<AnnotatedPluginDocument> documentsToProcess = run.inputs.get(0).getDocuments();

        // An empty input yields one empty group without looking up or running the operation, so a
        // missing plugin does not fail a run with no documents.
        if(documentsToProcess.isEmpty()) {
            return Collections.singletonList(new DocumentGroup(Collections.<AnnotatedPluginDocument>emptyList()));
        }

        final DocumentOperation operation = getDocumentOperation();

        if(operation == null) {
            throw new DocumentOperationException(getMissingOperationMessage());
        }

        // Mismatched documents are rejected before any options are fetched, with a message listing
        // their names and types.
        checkSelectionSignature(operation, documentsToProcess);

        // Asks for options for these specific documents, unlike getGeneralOptions, which is used
        // when editing and in getUserOptions.
        final Options operationOptions = invokeOnEventThread(new ThrowingSupplier<Options>() {
            public Options get() throws DocumentOperationException {
                return operation.getOptions(documentsToProcess);
            }
        });

        // When the operation returns no options, nothing is applied or validated and
        // performOperation receives null.
        if(operationOptions != null) {
            invokeOnEventThread(new ThrowingSupplier<Void>(){
                public Void get() throws DocumentOperationException {
                    // Stored values go in first so that user-entered values override them, and
                    // only for the exposed options.
                    if(operationOptionsXml != null) {
                        operationOptions.valuesFromXML(operationOptionsXml);
                    }

                    Options providedOptions = run.userOptions;
                    if(providedOptions != null) {
                        // The user's values for this step sit under the child keyed by
                        // operationId, where getUserOptions put them.
                        Options exposedOptionsValues = (Options)providedOptions.getChildOptions().get(operationId);

                        if(exposeAllOptions) {
                            // Copies every value through an XML round trip; the element name "x"
                            // is never read back.
                            operationOptions.valuesFromXML(exposedOptionsValues.valuesToXML("x"));
                        }
                        else {
                            for(ExposedOption exposedOption : exposedOptions) {
                                // Looks the value up by its safe name on the user side and by its
                                // dotted name on the operation side, then copies it as a string
                                // between the two separate option sets.
                                Options.Option userOption = exposedOptionsValues.getOption(exposedOption.getSafeOptionName());
                                if(userOption == null) {
                                    throw new IllegalStateException("Can't find exposed option '" + exposedOption.getSafeOptionName() + "' in options provided to user");
                                }

                                Options.Option operationOption = operationOptions.getOption(exposedOption.getOptionName());
                                if(operationOption == null) {
                                    throw new IllegalStateException("Can't find exposed option '" + exposedOption.getOptionName() + "' in options returned from operation");
                                }

                                operationOption.setValueFromString(userOption.getValueAsString());
                            }
                        }
                    }

                    // A non-null result is the validation message, which is wrapped with the step
                    // name and HELP_NOTE.
                    String valid = operationOptions.verifyOptionsAreValid();
                    if(valid != null) {
                        throw new DocumentOperationException("When running step '" + getName() + "' the options are invalid: " + valid + "\n\n" + HELP_NOTE);
                    }

                    // areValuesGoodEnoughToContinue may throw RuntimeDocumentOperationException;
                    // it is turned into a checked DocumentOperationException carrying the cause's
                    // message.
                    try {
                        if(!operationOptions.areValuesGoodEnoughToContinue()) {
                            throw new DocumentOperationException("When running step '" + getName() + "' the options are not good enough to continue" + "\n\n" + HELP_NOTE);
                        }
                    }
                    catch(RuntimeDocumentOperationException e) {
                        //noinspection ThrowableResultOfMethodCallIgnored
                        throw new DocumentOperationException("When running step '" + getName() + "' the options are invalid: " + e.getCause().getMessage() + "\n\n" + HELP_NOTE);
                    }
                    return null;
                }
            });
        }

        // addedDocuments becomes the step's output; subFolderRef records whether the operation has
        // named a sub folder.
        final List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
        final AtomicReference<String> subFolderRef = new AtomicReference<String>();
        // Until a sub folder is set, added documents are kept here and not passed on. After that,
        // they go to the wrapped callback and are left out of the result. Example: adding A, then
        // setSubFolder("x"), then adding B returns a group holding only A.
        DocumentOperation.OperationCallback callback = new DocumentOperation.OperationCallback.Wrapper(run.callback) {
            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean saveOptions, ProgressListener progress) throws DocumentOperationException {
                if(subFolderRef.get() != null) {
                    return super.addDocument(doc, saveOptions, progress);
                }
                addedDocuments.add(doc);
                return doc;
            }

            @Override
            public void setSubFolder(String folderName) throws DatabaseServiceException {
                subFolderRef.set(folderName);
                super.setSubFolder(folderName);
            }
        };

        // addedDocuments and subFolderRef are read right after this call, so the result holds the
        // documents added before it returned.
        operation.performOperation(documentsToProcess.toArray(new AnnotatedPluginDocument[documentsToProcess.size()]), run.progressListener, operationOptions, null, callback);

        // Resets the sub folder on the run's callback so that the folder this operation chose does
        // not stay set on the shared callback after the step.
        if(subFolderRef.get() != null) {
            try {
                run.callback.setSubFolder(null);
            }
            catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }

        // Checked after the folder reset, so a cancelled run ends with Canceled instead of
        // returning the documents collected so far.
        if(run.progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        return Collections.singletonList(new DocumentGroup(addedDocuments));
    }

    /**
     * Like a supplier but allowed to throw DocumentOperationException, which a Runnable cannot.
     */
    private interface ThrowingSupplier<T> {
        T get() throws DocumentOperationException;
    }

    /**
     * Calls an operation on the event thread and returns its result
     * @param operation The operation to call.  May throw an exception that will be rethrown in this method.
     * @param <T> The return type of operation
     * @return The value returned by the operation
     * @throws DocumentOperationException If operation throws one
     */
    private static <T> T invokeOnEventThread(final ThrowingSupplier<T> operation) throws DocumentOperationException {
        // Final holders let the anonymous Runnable hand a result or a checked exception back to
        // the calling thread.
        final AtomicReference<DocumentOperationException> thrown = new AtomicReference<DocumentOperationException>();
        final AtomicReference<T> result = new AtomicReference<T>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    // The finally block makes the call with false follow the call with true even
                    // when get throws an unchecked exception.
                    com.nordedex.geneious.common.privateapi.a.c(true);
                    try {
                        result.set(operation.get());
                    }
                    catch (DocumentOperationException e) {
                        thrown.set(e);
                    }
                } finally {
                    com.nordedex.geneious.common.privateapi.a.c(false);
                }
            }
        });
        // A captured checked exception is rethrown on the calling thread; otherwise the result is
        // returned, which may be null.
        DocumentOperationException e = thrown.get();
        if(e != null) {
            throw e;
        }
        return result.get();
    }

    /*
     *  Operations can report if they are compatible with certain document selections
     */
    private void checkSelectionSignature(DocumentOperation operation, List<AnnotatedPluginDocument> docs) throws DocumentOperationException {

        // Fails only when none of the operation's selection signatures matches the given
        // documents.
        if(!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), docs)) {

            // Lists.transform gives lazy views; each name is computed when humanJoin reads the
            // list below.
            List<String> documentNames = Lists.transform(docs, new Function<AnnotatedPluginDocument, String>() {
                public String apply(AnnotatedPluginDocument document) {
                    return "\"" + document.getName() + "\"";
                }
            });

            List<String> documentTypeNames = Lists.transform(docs, new Function<AnnotatedPluginDocument, String>() {
                public String apply(AnnotatedPluginDocument document) {
                    return "\"" + getDocumentTypeName(document) + "\"";
                }
            });

            String message = "<html>" +
                    "The step in this workflow that runs '" + getName() + "' isn't designed to run on the type of documents provided." +
                    "<br><br>" +
                    "The document(s) provided to this step are called " + StringUtilities.humanJoin(documentNames) + "." +
                    "<br><br>" +
                    "The document(s) provided to this step are of type " + StringUtilities.humanJoin(documentTypeNames) + ".";

            // The operation's help text is appended only when it is non-null and non-empty.
            String help = operation.getHelp();
            if(help != null && !help.isEmpty()) {
                message += "<br><br>" +
                        "'" + getName() + "' " + "provides the following information about the type of documents it supports:" +
                        "<br><br>" +
                            help;
            }
            message += "</html>";
            throw new DocumentOperationException(message);
        }
    }


    @Override
    public WorkflowElement copy() {
        // Copies through toXML and the XML constructor, so the copy shares no mutable state with
        // this element.
        return new DocumentOperationWorkflowElement(toXML());
    }

    /**
     * Values of the expose-mode radio; setOptionValues compares the selected value against them
     * with equals.
     */
    static final Options.OptionValue EXPOSE_ALL = new Options.OptionValue("exposeAll", "Expose all options");
    static final Options.OptionValue EXPOSE_NONE = new Options.OptionValue("exposeNone", "Expose no options");
    static final Options.OptionValue EXPOSE_SOME = new Options.OptionValue("exposeSome", "Expose some options");


    static final String EXPOSE_GROUP_LABEL_KEY = "exposeGroupLabel";
    /**
     * Stores edited settings from options shaped like those of getEditingOptions, replacing the
     * stored values and exposed list.
     */
    @Override
    public void setOptionValues(Options optionsToSave) {
        exposedOptions.clear();
        operationOptionsXml = null;
        // With null, the exposed list and stored values end up cleared while the flags and the
        // label keep their previous values.
        if(optionsToSave == null) return;

        operationOptionsXml = ((Options)optionsToSave.getChildOptions().get(OPERATION_OPTIONS_KEY)).valuesToXML("Options");

        Options exposedOptionsOptions = (Options)optionsToSave.getChildOptions().get(OPTIONS_TO_EXPOSE_KEY);
        // The exposure group exists only when the operation had exposable options; without it, the
        // flags and the label keep their previous values.
        if(exposedOptionsOptions != null) {
            exposedGroupLabel = exposedOptionsOptions.getValueAsString(EXPOSE_GROUP_LABEL_KEY);
            Options.OptionValue value = ((Options.OptionValue)exposedOptionsOptions.getOption(WHAT_TO_EXPOSE_KEY).getValue());

            // Both flags are reset, then at most one is set, so the expose-some choice leaves both
            // false.
            exposeAllOptions = false;
            exposeNoOptions = false;
            if(value.equals(EXPOSE_ALL)) {
                exposeAllOptions = true;
            }
            else if(value.equals(EXPOSE_NONE)) {
                exposeNoOptions = true;
            }
            // Rows are read whatever the mode, so the list survives switching to all or none and
            // back.
            Options.MultipleOptions multipleOptions = exposedOptionsOptions.getMultipleOptions(OPTION_TO_EXPOSE_KEY);
            for(Options options : multipleOptions.getValues()) {
                String optionNameToExpose = options.getOption("optionName").getValueAsString();
                String label = options.getOption("label").getValueAsString();
                exposedOptions.add(new ExposedOption(optionNameToExpose, label));
            }

            showButtonForExposedGroup = (Boolean)((Options.BooleanOption)exposedOptionsOptions.getOption("showButtonForExposedGroup")).getValue();
        }
    }

    /**
     * Builds the editing options: an optional group for choosing what to expose and a group with
     * all operation options.
     */
    @Override
    public Options getEditingOptions() throws DocumentOperationException {

        final DocumentOperation operation = getDocumentOperation();
        if(operation == null) {
            throw new DocumentOperationException(getMissingOperationMessage());
        }

        // Two separate instances are fetched because collectExposableOptions moves each option it
        // scans out of its options, which would empty guiOptions.
        final Options guiOptions = operation.getGeneralOptions();
        final Options programmaticNamesOptions = operation.getGeneralOptions();

        if(guiOptions == null) {
            return null;
        }

        if(operationOptionsXml != null) {
            guiOptions.valuesFromXML(operationOptionsXml);
            programmaticNamesOptions.valuesFromXML(operationOptionsXml);
        }

        final Options finalOptions = new Options(getClass());

        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        collectExposableOptions(optionValues, "", programmaticNamesOptions);

        // The exposure group is added only when at least one visible option exists, which also
        // guarantees optionValues.get(0) below.
        if(!optionValues.isEmpty()) {

            final Options optionsToExpose = new Options(getClass());
            // Expose-none is the initial choice; the stored flags set the real value further down.
            final Options.RadioOption whatToExpose = optionsToExpose.addRadioOption(WHAT_TO_EXPOSE_KEY, "", Arrays.asList(EXPOSE_NONE, EXPOSE_ALL, EXPOSE_SOME), EXPOSE_NONE, Options.Alignment.VERTICAL_ALIGN);
            whatToExpose.setSpanningComponent(true);

            optionsToExpose.beginAlignHorizontally(null, false);
            final Options.StringOption exposeGroupLabelOption = optionsToExpose.addStringOption(EXPOSE_GROUP_LABEL_KEY, "   Optionally label exposed options as:", exposedGroupLabel);
            final Options.BooleanOption showButtonOption = optionsToExpose.addBooleanOption("showButtonForExposedGroup", "Access exposed options via button", showButtonForExposedGroup);
            optionsToExpose.addHelpButtonOption(
                    "Exposing Options",
                    "<html>" +
                            "<b>Optionally label exposed options</b>: Use this to group all the exposed options for this workflow step under a labelled section rather than mixing " +
                            "the options for this step in with options from other steps in the workflow." +
                            "<br><br>" +
                            "<b>" + showButtonOption.getLabel() + "</b>: Rather than displaying all the options for this workflow step in the top level options dialog, instead provide a button for "+
                            "the user to click on before showing the options for this workflow step." +
                            "<br><br>" +
                            "<b>Exposing options with dependencies</b>: Some options have dependencies on other options. For example when a checkbox is off, another option may become disabled. " +
                            "If you choose to expose a subset of the options rather than all options, the dependencies between options will be discarded. " +
                            "For checkbox options that have an associated value, you will probably want to expose the associated value too. Often this associated value doesn't have a label in " +
                            "the user interface so it will appear with its programmatic name immediately following the checkbox option in the drop down list of available options." +
                            ""


            );
            exposeGroupLabelOption.setSpanningComponent(true);
            exposeGroupLabelOption.setFillHorizontalSpace(true);
            optionsToExpose.endAlignHorizontally();

            Options optionToExpose = new Options(getClass());
            optionToExpose.beginAlignHorizontally(null, false);
            // Each row picks one collected option, defaulting to the first, plus an optional
            // replacement label.
            Options.ComboBoxOption optionToExposeOption = optionToExpose.addComboBoxOption("optionName", "Expose: ", optionValues, optionValues.get(0));
            Options.StringOption labelOption = optionToExpose.addStringOption("label", "With Alternative Label:", "", "(Optional)");
            labelOption.setDescription("An alternative label for this option when exposed to the user. Leave blank for it to use the standard label.");
            optionToExpose.endAlignHorizontally();
            final Options.MultipleOptions optionToExposeOptions = optionsToExpose.addMultipleOptions(OPTION_TO_EXPOSE_KEY, optionToExpose, false);

            // Rows are addressed by dotted path, e.g. the second exposed option is written to
            // "optionToExpose.1.optionName" and "optionToExpose.1.label".
            int i = 0;
            for(ExposedOption exposedOption : exposedOptions) {
                optionsToExpose.setStringValue(OPTION_TO_EXPOSE_KEY + "." + i + ".optionName", exposedOption.optionName);
                optionsToExpose.setStringValue(OPTION_TO_EXPOSE_KEY + "." + i + ".label", exposedOption.label);
                i++;
            }

            // exposeNoOptions is checked first, so it wins if both flags are set.
            if(exposeNoOptions) {
                whatToExpose.setValue(EXPOSE_NONE);
            }
            else if(exposeAllOptions) {
                whatToExpose.setValue(EXPOSE_ALL);
            }
            else {
                whatToExpose.setValue(EXPOSE_SOME);
            }

            // Rows are enabled only in expose-some mode, the label whenever something is exposed,
            // and the button only when something is exposed and the label is non-empty.
            SimpleListener updateVisibility = new SimpleListener() {
                public void objectChanged() {
                    optionToExposeOptions.setEnabled(whatToExpose.getValue().equals(EXPOSE_SOME));
                    exposeGroupLabelOption.setEnabled(!whatToExpose.getValue().equals(EXPOSE_NONE));
                    showButtonOption.setEnabled(!whatToExpose.getValue().equals(EXPOSE_NONE) && !exposeGroupLabelOption.getValue().isEmpty());
                }
            };
            whatToExpose.addChangeListener(updateVisibility);
            exposeGroupLabelOption.addChangeListener(updateVisibility);
            // Called once directly so that the enabled states match the initial values before any
            // change.
            updateVisibility.objectChanged();

            finalOptions.addChildOptions(OPTIONS_TO_EXPOSE_KEY, "Options to expose to user when workflow is run", "", optionsToExpose);
        }

        // Added whether or not exposure was offered, because setOptionValues and getOptionsSummary
        // both read this group.
        finalOptions.addChildOptions(OPERATION_OPTIONS_KEY, "All Operation Options (those not exposed to workflow user and default values for options that are exposed)", "", guiOptions);

        return finalOptions;
    }

    /**
     * Appends one choice per visible, non-label option, recursing into visible child groups and
     * prefixing names and labels with the child keys.
     */
    private static void collectExposableOptions(List<Options.OptionValue> optionValues, String labelPrefix, Options options) {
        for(Options.Option option : options.getOptions()) {

            if(!option.isVisible() || option instanceof Options.LabelOption) {
                continue;
            }

            String label = option.getDisplayedLabel();
            // Label fallback runs from displayed label to label to name, treating null, empty or a
            // single space as missing.
            if(label == null || label.isEmpty() || label.equals(" ")) {
                label = option.getLabel();
            }
            if(label == null || label.isEmpty() || label.equals(" ")) {
                label = option.getName();
            }
            // Choice name and label carry the path prefix, e.g. option "minLength" in child "trim"
            // becomes "trim.minLength"; the option itself is moved into a new Options under the
            // name "x" and attached to the choice.
            optionValues.add(new Options.OptionValue(labelPrefix + option.getName(), labelPrefix + label, "", option.moveToOptions(new Options(DocumentOperationWorkflowElement.class), null, "x")));
        }

        for(Map.Entry<String, Options> entry : options.getChildOptions().entrySet()) {
            Options value = entry.getValue();
            // An invisible child group is skipped along with all of its descendants.
            if(!value.isVisible()) {
                continue;
            }
            collectExposableOptions(optionValues, labelPrefix + entry.getKey() + ".", value);
        }
    }

    /**
     * Builds the full editing options only to describe the operation-options group; a missing
     * operation or any other DocumentOperationException gives an empty summary.
     */
    @Override
    public String getOptionsSummary() {
        try {
            Options options = getEditingOptions();
            if(options == null) {
                return "";
            }
            return OptionsDescriber.describe((Options)options.getChildOptions().get(OPERATION_OPTIONS_KEY));
        }
        catch (DocumentOperationException e) {
            return "";
        }
    }

    @Override
    public boolean isFilterOrSortStep() {
        // Exact, case-sensitive match on the two operation ids.
        return operationId.equals("FilterOperation") || operationId.equals("SortOperation");
    }

    @Override
    public boolean isExportStep() {
        // Exact, case-sensitive match on one operation id.
        return operationId.equals("BatchExport");
    }
}

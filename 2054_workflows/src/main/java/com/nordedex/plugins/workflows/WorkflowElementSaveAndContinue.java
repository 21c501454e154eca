/*
 * Implements a workflow step that can save the documents it receives and then either continue with
 * them or branch from an earlier step. All of its settings live in one XML element, savedOptions.
 * setOptions and fromXML write that element, and getSaveOptions turns it into a fresh SaveOptions
 * form on every call. execute, getSummary and getStepOffset all read their values through that
 * form. execute saves duplicates of the input into the context's save target, checks that the
 * operation history reaches back far enough, and passes the input selections on. The branch target
 * itself is exposed only as a number, through getStepOffset.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class WorkflowElementSaveAndContinue extends WorkflowElement {
    public static final String NAME = "Save Documents / Branch";
    private Element savedOptions;

    private static final Options.OptionValue CONTINUE_OPTION = new Options.OptionValue("continue", "Continue", "Continues with the workflow, using the results of the previous step");

    private static final Options.OptionValue BRANCH_FROM_OPTION = new Options.OptionValue("branchFrom", "Branch from", "Continues with the workflow, using the results of an earlier step");

    public WorkflowElementSaveAndContinue() {
    }

    public WorkflowElementSaveAndContinue(Element xml) {
        fromXML(xml);
    }

    public Icons getIcons() {
        return StandardIcons.save.getIcons();
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return "<html>Optionally saves the current results. And optionally starts<br>a branch beginning from an earlier step in the workflow.<br></html>";
    }

    public boolean isDocumentOutput() {
        return true;
    }

    /**
     * Flattens every selection into one document list, so progress is split into one subtask per
     * document across all selections.
     */
    public List<DocumentSelection> execute(StepContext context) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for (DocumentSelection selection : context.selections) {
            documents.addAll(selection.getDocuments());
        }
        CompositeProgressListener progressListener = new CompositeProgressListener(context.progressListener, documents.size());
        String subFolder = getSubFolder();
        // getSubFolder returns an empty string both when the sub-folder box is unchecked and when
        // the name is empty, so either case saves straight into the target.
        boolean createdSubFolder = !subFolder.isEmpty();
        SaveOptions saveOptions = getSaveOptions();
        if ((Boolean)saveOptions.saveOption.getValue()) {
            boolean selectDocuments = (Boolean)saveOptions.selectDocumentsOption.getValue();
            // The sub-folder is set before any document is added and set back to null after the
            // loop, so only this step's documents land in it.
            if(createdSubFolder) {
                try {
                    context.saveTarget.setSubFolder(subFolder);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }

            for (AnnotatedPluginDocument document : documents) {
                progressListener.beginSubtask();
                // Cancellation is checked at the start of each document, so documents already
                // added stay saved.
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // A duplicate is saved rather than the input document itself, while the original
                // documents carry on down the workflow.
                AnnotatedPluginDocument duplicate = DocumentUtilities.duplicateDocument(document, false);
                context.saveTarget.addDocument(duplicate, !selectDocuments, progressListener);
            }

            if(createdSubFolder) {
                try {
                    context.saveTarget.setSubFolder(null);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }

        int operationsAgo = getOperationsAgo();
        // A branch of N operations ago needs at least N history entries, and continuing needs 1.
        // For example, with 3 entries and a branch of 5, 3 - 5 = -2, so the step fails.
        if (context.operationHistory.size() - operationsAgo < 0) {
            throw new DocumentOperationException("When processing '" + this.getName() + "' there was no step " + operationsAgo +  " operations ago");
        }

        // When this step ends the workflow and has saved, it returns no documents because they are
        // already in the save target. In every other case, branching included, the input
        // selections pass through unchanged.
        if (context.endsWorkflow && (Boolean)saveOptions.saveOption.getValue()) {
            return Collections.emptyList();
        } else {
            return context.selections;
        }

    }

    /**
     * Returns 1 when continuing. Otherwise it returns the numeric name of the chosen combo value,
     * which createOperationsAgoChoices limits to 2 through 20.
     */
    private int getOperationsAgo() {
        SaveOptions saveOptions = getSaveOptions();
        if (saveOptions.isContinuing()) {
            return 1;
        } else {
            return Integer.parseInt(saveOptions.backTo.getValueAsString());
        }
    }

    /**
     * Returns the sub-folder name only while the sub-folder box is checked, else an empty string,
     * and it does not look at the save box.
     */
    private String getSubFolder() {
        SaveOptions saveOptions = getSaveOptions();
        return (Boolean)saveOptions.subFolderOption.getValue() ? (String) saveOptions.subFolderName.getValue() : "";
    }

    /**
     * Builds a new form with default values on each call and overlays the stored XML, so edits to
     * a returned form are kept only once they go through setOptions.
     */
    public SaveOptions getSaveOptions() {
        SaveOptions saveOptions = new SaveOptions();
        if (savedOptions != null) {
            saveOptions.valuesFromXML(savedOptions);
            String formatted = StringUtilities.formatElement(savedOptions);

            // For example, stored XML with back set to 3 and no doWhat entry becomes a branch 3
            // operations ago, while back set to 1 keeps the default continue.
            if (!formatted.contains("\"doWhat\"") && !formatted.contains("<option name=\"back\">1</option>")) {
                // Saved options without a "doWhat" value are treated as branching,
                // unless they only go back a single step.
                saveOptions.doWhatOption.setValue(BRANCH_FROM_OPTION);
            }
        }
        return saveOptions;
    }

    /**
     * Lays out this step's form: a save checkbox with sub-folder and select-documents settings
     * under it, then a continue or branch choice with the step count beside it.
     */
    private static class SaveOptions extends Options {
        private final ComboBoxOption<OptionValue> backTo;

        private final BooleanOption subFolderOption;
        private final StringOption subFolderName;
        private final BooleanOption selectDocumentsOption;

        private final BooleanOption saveOption;
        private final RadioOption<OptionValue> doWhatOption;

        private SaveOptions() {
            List<OptionValue> operationsAgoChoices = createOperationsAgoChoices();
            beginAlignHorizontally(null, false);
            saveOption = addBooleanOption("save", "Save these documents as output from workflow", true);
            addLabel("").setFillHorizontalSpace(true);
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            addLabel("   ");
            subFolderOption = addBooleanOption("saveInSubFolder", "Save in sub-folder called:", false);
            subFolderName = addStringOption("subFolderName", "", "");
            subFolderName.setFillHorizontalSpace(true);
            subFolderOption.addDependent(subFolderName, true);
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            addLabel("   ");
            selectDocumentsOption = addBooleanOption("selectDocuments", "Select these documents when the operation completes", false);
            addLabel("").setFillHorizontalSpace(true);
            endAlignHorizontally();
            // Both save sub-settings are tied to the save box, and the sub-folder name is also
            // tied to its own checkbox.
            saveOption.addDependent(subFolderOption, true);
            saveOption.addDependent(selectDocumentsOption, true);
            beginAlignHorizontally(null, false);
            addLabel("And then");
            addLabel(" ").setFillHorizontalSpace(true);
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            doWhatOption = addRadioOption("doWhat", "", Arrays.asList(CONTINUE_OPTION, BRANCH_FROM_OPTION), CONTINUE_OPTION, Alignment.VERTICAL_ALIGN);
            backTo = addComboBoxOption("back", "", operationsAgoChoices, operationsAgoChoices.get(0));
            // The step-count combo box is tied to the branch choice and drawn to the right of the
            // radio buttons.
            doWhatOption.addDependent(BRANCH_FROM_OPTION, backTo, true);
            doWhatOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
            addLabel("").setFillHorizontalSpace(true);
            endAlignHorizontally();


            final LabelOption warningLabel = addLabelWithIcon("If you don't save or branch, this step won't do anything", StandardIcons.warning.getIcons());
            // The warning shows only when saving is off and the step continues, the one
            // combination in which the step changes nothing. The listener is also called once
            // directly, so the label starts in the right state, which is hidden with the defaults.
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    warningLabel.setVisible(!(Boolean)saveOption.getValue() && isContinuing());
                }
            };
            addChangeListener(listener);
            listener.objectChanged();
        }

        private boolean isContinuing() {
            return doWhatOption.getValue().equals(CONTINUE_OPTION);
        }
    }


    /**
     * Offers 19 choices, from 2 to 20 operations ago, because one step back is covered by the
     * continue choice. The first entry, 2, is the combo default.
     */
    private static List<Options.OptionValue> createOperationsAgoChoices() {
        List<Options.OptionValue> operationsAgoChoices = new ArrayList<Options.OptionValue>();
        for (int i = 2; i <= 20; i++) {
            operationsAgoChoices.add(createOperationsAgoValue(i));
        }
        return operationsAgoChoices;
    }

    /**
     * The value's name is the bare number, which getOperationsAgo parses back with
     * Integer.parseInt, and its label reads, for example, "3 Operations Ago".
     */
    private static Options.OptionValue createOperationsAgoValue(int number) {
        return new Options.OptionValue("" + number, describeOperationsAgo(number));
    }

    private static String describeOperationsAgo(int number) {
        return number + " Operations Ago";
    }

    /**
     * Stores the form's values as an element named options, the child name that fromXML looks for.
     */
    public void setOptions(Options options) {
        savedOptions = options.valuesToXML("options");
    }

    @Override
    public WorkflowElement copy() {
        // Copies by writing and re-reading XML. Both toXML and fromXML clone the options element,
        // so the copy shares no element with this one.
        return new WorkflowElementSaveAndContinue(toXML());
    }

    /**
     * Without stored options the root is empty, so fromXML leaves savedOptions null and the form
     * defaults apply.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        if(savedOptions != null) {
            root.addContent((Element) savedOptions.clone());
        }
        return root;
    }

    public void fromXML(Element e) {
        savedOptions = e.getChild("options");
        if (savedOptions != null) {
            savedOptions = (Element) savedOptions.clone();
        }
    }

    public Options getOptionsFor(List<AnnotatedPluginDocument> inputs, String inputType) throws DocumentOperationException {
        return null;
    }

    @Override
    public String getSummary() {
        String summary = "";
        if ((Boolean)getSaveOptions().saveOption.getValue()) {
            summary += "Save";
        }
        if (getOperationsAgo() > 1) {
            if (!summary.isEmpty()) summary += ". ";
            summary += "Branch with output from " + describeOperationsAgo(getOperationsAgo()).toLowerCase();
        }
        String subFolder = getSubFolder();
        if (!subFolder.isEmpty()) {
            if (!summary.isEmpty()) summary += ". ";
            summary += "Sub-Folder: " + subFolder;
        }
        return summary;
    }

    @Override
    public int getStepOffset() {
        // Continuing maps to an offset of 0 and a branch to its own count, so a branch 4
        // operations ago gives 4 and 1 is never returned.
        int operationsAgo = getOperationsAgo();
        return operationsAgo == 1 ? 0 : operationsAgo;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    public Options getOptions() throws DocumentOperationException {
        return getSaveOptions();
    }
}

/*
 * A workflow step that can save the current document groups to the run's destination and then
 * either continue or branch from an earlier step. Saving can go into one sub-folder per group, and
 * the folder name may embed the name of the matching document from an earlier step. The element's
 * only state is the options XML, and every read rebuilds a SaveOptions from it through
 * createOptions, so settings apply only after setOptions or fromXML has stored values; until then
 * the defaults are used. StepNameTemplate parses the sub-folder placeholder once per run and
 * resolves it per group index. Branching itself is reported through getBranchDepth, while
 * performOperation only checks that the earlier step exists and passes the current groups on.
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

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import jebl.util.CompositeProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class WorkflowElementSaveAndContinue extends WorkflowElement {

    public static final String NAME = "Save Documents / Branch";
    /**
     * Stored option values; null until setOptions or fromXML supplies them, in which case
     * createOptions returns the defaults.
     */
    private Element optionsXml;
    private static final Options.OptionValue CONTINUE_OPTION = new Options.OptionValue("continue", "Continue", "Continues with the workflow, using the results of the previous step");
    /**
     * Choosing this enables the steps-ago combo, and createOptions also forces it for older saved
     * settings.
     */
    private static final Options.OptionValue BRANCH_OPTION = new Options.OptionValue("branchFrom", "Branch from", "Continues with the workflow, using the results of an earlier step");


    public WorkflowElementSaveAndContinue() {
    }

    public WorkflowElementSaveAndContinue(Element xml) {
        fromXML(xml);
    }

    @Override
    public Icons getIcon() {
        return StandardIcons.save.getIcons();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "<html>Optionally saves the current results. And optionally starts<br>" +
                "a branch beginning from an earlier step in the workflow.<br></html>";
    }

    @Override
    public boolean isEnabledForDocuments() {
        return true;
    }

    @Override
    public List<DocumentGroup> performOperation(WorkflowRun job) throws DocumentOperationException {
        // One progress subtask per document across all groups.
        int totalDocuments = 0;
        for (DocumentGroup group : job.documentGroups) {
            totalDocuments += group.getDocuments().size();
        }
        CompositeProgressListener progressListener = new CompositeProgressListener(job.progressListener, totalDocuments);
        String subFolder = getSubFolderName();
        // An empty name means save straight into the destination, whether because the sub-folder
        // box is unticked or because its text is blank.
        boolean saveInSubFolder = !subFolder.isEmpty();

        SaveOptions options = getSaveOptions();
        if ((Boolean)options.save.getValue()) {
            boolean selectDocuments = (Boolean)options.selectDocuments.getValue();
            List<DocumentGroup> groups = job.documentGroups;
            // Built once for the run; the constructor throws if a name placeholder cannot be
            // matched to the groups at this step.
            StepNameTemplate nameTemplate = new StepNameTemplate(subFolder, job.stepOutputs);
            for (int i=0; i< groups.size(); i++) {
                DocumentGroup group = groups.get(i);
                if(saveInSubFolder) {

                    // The group index selects which earlier document's name goes into this group's
                    // folder.
                    String actualSubFolder = nameTemplate.resolveName(i);

                    try {
                        job.destination.setSubFolder(actualSubFolder);
                    } catch (DatabaseServiceException e) {
                        throw new DocumentOperationException(e);
                    }
                }
                for (AnnotatedPluginDocument doc : group.getDocuments()) {
                    progressListener.beginSubtask();
                    if (progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    // The destination receives the result of duplicateDocument, while the groups
                    // passed on to later steps keep the original documents.
                    doc = DocumentUtilities.duplicateDocument(doc, false);
                    // Passes the inverse of the select-documents option.
                    job.destination.addDocument(doc, !selectDocuments, progressListener);

                }
            }
            // Clears the sub-folder after saving so the destination stops pointing at the last
            // group's folder.
            if(saveInSubFolder) {
                try {
                    job.destination.setSubFolder(null);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
        int stepsAgo = getStepsAgo();
        // Runs after any saving, so documents may already be stored when this fails; for example,
        // branching 3 steps back with only 2 recorded outputs throws.
        if (job.stepOutputs.size() - stepsAgo < 0) {
            throw new DocumentOperationException("When processing '" + getName() + "' there was no step " + stepsAgo + " operations ago");
        }
        // The current groups are returned even when branching, because the branch is taken through
        // getBranchDepth.
        if (job.suppressOutput && (Boolean)options.save.getValue()) {
            return Collections.emptyList();
        }
        return job.documentGroups;
    }

    /**
     * Continuing maps to 1; branching parses the chosen combo value, which is 2 to 20.
     */
    private int getStepsAgo() {
        SaveOptions options = getSaveOptions();
        if (options.isContinuing()) { //back = 1 means use the data from when this step starts
            return 1;
        } else {
            return Integer.parseInt(options.stepsAgoCombo.getValueAsString());
        }
    }


    private String getSubFolderName() {
        SaveOptions options = getSaveOptions();
        if ((Boolean)options.saveInSubFolder.getValue()) {
            return (String)options.subFolderName.getValue();
        }
        return "";
    }

    public SaveOptions getSaveOptions() {
        // Level -1 makes the name button's loop run zero times, so its popup menu has no entries.
        return createOptions(-1);
    }

    @Override
    public SaveOptions createOptions(int level) {
        SaveOptions options = new SaveOptions(level);

        if(optionsXml != null) {
            options.valuesFromXML(optionsXml);
            String asString = StringUtilities.formatElement(optionsXml);
            // Legacy handling works by searching the formatted XML text: settings without a doWhat
            // entry whose "back" value is not 1 are switched to branch, and those with back 1 keep
            // the continue default.
            if(!asString.contains("\"doWhat\"") && !asString.contains("<option name=\"back\">1</option>")) { //We need to handle save options from before when we had the 'doWhat' option
                options.doWhat.setValue(BRANCH_OPTION);
            }
        }
        return options;
    }

    private static List<Options.OptionValue> createStepChoices() {
        List<Options.OptionValue> choices = new ArrayList<Options.OptionValue>();
        // Starts at 2 because one step ago is expressed by the continue choice.
        for (int i = 2; i <= 20; i++) {
            choices.add(createStepChoice(i));
        }
        return choices;
    }

    private static Options.OptionValue createStepChoice(int stepsAgo) {
        // The value's name is the bare number, which getStepsAgo parses back.
        return new Options.OptionValue(stepsAgo+"", describeStepsAgo(stepsAgo));
    }

    private static String describeStepsAgo(int stepsAgo) {
        return stepsAgo + " Operations Ago";
    }

    @Override
    public void setOptions(Options options) {
        this.optionsXml = options.valuesToXML("options");
    }

    @Override
    public WorkflowElement copy() {
        // Copies by a round trip through XML, so the copy gets its own cloned options element.
        return new WorkflowElementSaveAndContinue(toXML());
    }

    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        if(optionsXml != null) {
            // The clone is unparented, which lets it be added under the new root without affecting
            // the stored element.
            element.addContent((Element)optionsXml.clone());
        }
        return element;
    }

    public void fromXML(Element root) {
        // A root with no options child leaves optionsXml null, and the defaults apply.
        optionsXml = root.getChild("options");
        if(optionsXml != null) {
            optionsXml = (Element)optionsXml.clone();
        }
    }

    @Override
    public Options getOptionsForDocuments(List<AnnotatedPluginDocument> documents, String actionLabel, int numberOfDocumentsAtStep) throws DocumentOperationException {
        return null;
    }

    @Override
    public String getActionSummary() {
        // For example, with save ticked, branching 3 steps back and sub-folder "Out", the summary
        // is "Save. Branch with output from 3 operations ago. Sub-Folder: Out".
        String summary = "";
        if ((Boolean)getSaveOptions().save.getValue()) {
            summary += "Save";
        }
        if (getStepsAgo() > 1) {
            if (!summary.isEmpty()) {
                summary += ". ";
            }
            summary += "Branch with output from " + describeStepsAgo(getStepsAgo()).toLowerCase();
        }

        String subFolder = getSubFolderName();
        if (!subFolder.isEmpty()) {
            if (!summary.isEmpty()) {
                summary += ". ";
            }
            summary += "Sub-Folder: " + subFolder;
        }
        return summary;
    }

    @Override
    public int getBranchDepth() {
        int stepsAgo = getStepsAgo();
        // Continuing reports depth 0; a branch reports its steps-ago count.
        return stepsAgo == 1 ? 0 : stepsAgo;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public Options getOptions() throws DocumentOperationException  {
        return getSaveOptions();
    }

    /**
     * The dialog for this step. Its fields are read directly by the enclosing element, and level
     * sets how many earlier steps the name menu offers.
     */
    static class SaveOptions extends Options {
        private final ComboBoxOption<OptionValue> stepsAgoCombo;
        private final BooleanOption saveInSubFolder;
        final StringOption subFolderName;
        private final BooleanOption selectDocuments;
        private final BooleanOption save;
        private final RadioOption<OptionValue> doWhat;

        private SaveOptions(final int level) {
            List<OptionValue> choices = createStepChoices();
            beginAlignHorizontally(null, false);

            save = addBooleanOption("save", "Save these documents as output from workflow", true);
            addLabel("").setFillHorizontalSpace(true);
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            addLabel("   ");
            saveInSubFolder = addBooleanOption("saveInSubFolder", "Save in sub-folder called:", false);
            subFolderName = addStringOption("subFolderName", "", "");
            subFolderName.setFillHorizontalSpace(true);
            saveInSubFolder.addDependent(subFolderName, true);
            final ButtonOption addVariable = addButtonOption("addVariable", "", "Include Name...");
            addVariable.setDescription("As part of the folder name, include the name of the corresponding document from an earlier step in the workflow");
            addVariable.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JPopupMenu menu = new JPopupMenu();
                    // The menu has level+1 entries, and entry i inserts the placeholder for
                    // level-i steps ago. For level 2 these are step 1 (workflow input) for 2 ago,
                    // step 2 for 1 ago, and step 3 (this step) for 0 ago.
                    for (int i = 0; i <= level; i++) {
                        final int stepsAgo = level - i;
                        String name = "Name of input to step " + (i + 1);
                        if (i == level) {
                            name += " (this step)";
                        } else if (i == 0) {
                            name += " (workflow input)";
                        }
                        JMenuItem item = new JMenuItem(name);
                        item.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Appends the placeholder to whatever text is already in the field
                                // rather than inserting it at the cursor.
                                subFolderName.setValue(subFolderName.getValue() + StepNameTemplate.placeholder(stepsAgo));
                                // Widens the enclosing window by 100 pixels so the longer name
                                // stays visible; this casts the option's component to JTextField.
                                Container window = ((JTextField)subFolderName.getComponent()).getRootPane().getParent();
                                window.setSize(window.getWidth() + 100, window.getHeight());
                            }
                        });
                        menu.add(item);
                    }
                    menu.show(addVariable.getComponent(), 0, addVariable.getComponent().getHeight());
                }
            });

            saveInSubFolder.addDependent(addVariable, true);
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            addLabel("   ");
            selectDocuments = addBooleanOption("selectDocuments", "Select these documents when the operation completes", false);
            addLabel("").setFillHorizontalSpace(true);
            endAlignHorizontally();
            // Sub-folder and selection options are enabled only while save is ticked.
            save.addDependent(saveInSubFolder, true);
            save.addDependent(selectDocuments, true);
            beginAlignHorizontally(null, false);
            addLabel("And then");
            addLabel(" ").setFillHorizontalSpace(true);
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            doWhat = addRadioOption("doWhat", "", Arrays.asList(CONTINUE_OPTION, BRANCH_OPTION), CONTINUE_OPTION, Alignment.VERTICAL_ALIGN);
            stepsAgoCombo = addComboBoxOption("back", "", choices, choices.get(0));
            // The combo is enabled only while the branch choice is selected.
            doWhat.addDependent(BRANCH_OPTION, stepsAgoCombo, true);
            doWhat.setDependentPosition(RadioOption.DependentPosition.RIGHT);
            addLabel("").setFillHorizontalSpace(true);
            endAlignHorizontally();

            final LabelOption warningLabel = addLabelWithIcon("If you don't save or branch, this step won't do anything", StandardIcons.warning.getIcons());

            SimpleListener enabledListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // The warning shows only when the step would neither save nor branch.
                    warningLabel.setVisible(!(Boolean)save.getValue() && isContinuing());
                }
            };
            addChangeListener(enabledListener);
            enabledListener.objectChanged(); //Make sure that warning is displayed appropriately for the initial values
        }

        private boolean isContinuing() {
            return doWhat.getValue().equals(CONTINUE_OPTION);
        }
    }

    /**
     * Handles the first name placeholder in a sub-folder template. The constructor removes the
     * placeholder and remembers its position, and resolveName inserts a per-group document name at
     * that position.
     */
    static class StepNameTemplate {
        private static final String PREFIX = "{Name_Of_Input_";
        private static final String SUFFIX = "_Steps_Ago}";
        private int namePosition = -1;
        private String template;
        private boolean singleInputMatch = false;
        private List<DocumentGroup> referencedStepDocuments;

        public static String placeholder(int stepsAgo) {
            return PREFIX + stepsAgo + SUFFIX;
        }

        public StepNameTemplate(String rawTemplate, List<List<DocumentGroup>> stepOutputs) throws DocumentOperationException {
            template = rawTemplate;
            // Only the first occurrence of PREFIX is considered, and the SUFFIX is searched for
            // after it.
            namePosition = rawTemplate.indexOf(PREFIX);
            if (namePosition >= 0) {
                int endOfName = rawTemplate.indexOf(SUFFIX, namePosition);
                if (endOfName > 0) {
                    String stepsAgoString = rawTemplate.substring(namePosition + PREFIX.length(), endOfName);
                    int howManyStepsAgo = 0;
                    try {
                        howManyStepsAgo = Integer.parseInt(stepsAgoString);
                        if (howManyStepsAgo >= 0) {
                            // A distance beyond the recorded history is clamped to the workflow
                            // input. For example, with 3 step outputs a placeholder of 5 becomes
                            // 2, which selects index 0.
                            if (howManyStepsAgo >= stepOutputs.size() - 1) {   //keep following the input back to the start (the minus one is because this step hasn't completed yet)
                                howManyStepsAgo = stepOutputs.size() - 1;
                            }
                            // The last entry of stepOutputs is the input to this step, that is, 0
                            // steps ago.
                            referencedStepDocuments = stepOutputs.get(stepOutputs.size() - 1 - howManyStepsAgo);
                            int currentStepInputSize = stepOutputs.get(stepOutputs.size() - 1).size();
                            int referencedStepInputSize = referencedStepDocuments.size();

                            // Special case where the earlier step had one group of N documents and
                            // this step has N groups (N greater than 1). Group i then takes the
                            // name of document i, for example one group of 4 documents feeding 4
                            // groups.
                            if (currentStepInputSize > 1 && referencedStepInputSize == 1 && referencedStepDocuments.get(0).getDocuments().size() == currentStepInputSize) {
                                referencedStepInputSize = referencedStepDocuments.get(0).getDocuments().size();
                                singleInputMatch = true;
                            }
                            // Otherwise the number of groups must be equal, so that groups can be
                            // paired by index.
                            if (referencedStepInputSize != currentStepInputSize) {
                                throw new DocumentOperationException("When saving, " + howManyStepsAgo + " steps ago there were " + referencedStepInputSize + " data sets, but there are " + currentStepInputSize + " data sets at this step so we can't match names");
                            }
                            // Removes the placeholder while keeping namePosition. For example,
                            // "Run_{Name_Of_Input_1_Steps_Ago}_x" becomes "Run__x" with position
                            // 4.
                            template = rawTemplate.substring(0, namePosition) + rawTemplate.substring(endOfName + SUFFIX.length());
                        }
                    } catch (NumberFormatException e) {
                        throw new DocumentOperationException("Invalid name back distance '" + stepsAgoString + "'");
                    }
                }
            }
        }

        /**
         * The index must be a valid group index at the referenced step, or a document index in the
         * single-input case.
         */
        public String resolveName(int index) throws DocumentOperationException {
            String resolvedName = template;

            if (namePosition >= 0) {
                String nameToInsert;
                if (singleInputMatch) {
                    AnnotatedPluginDocument originalRelatedDocument = referencedStepDocuments.get(0).getDocuments().get(index);
                    nameToInsert = originalRelatedDocument.getName();
                } else {
                    List<AnnotatedPluginDocument> docs = referencedStepDocuments.get(index).getDocuments();
                    // Outside the single-input case, each referenced group must hold exactly one
                    // document whose name can be used.
                    if (docs.size() != 1) {
                        throw new DocumentOperationException("When choosing sub folder name, for data set " + index + " there were " + docs.size() + " but expected there to be 1");
                    }
                    nameToInsert = docs.get(0).getName();
                }
                // For example, "Run__x" with position 4 and name "A" gives "Run_A_x".
                resolvedName = template.substring(0, namePosition) + nameToInsert + template.substring(namePosition);
            }
            return resolvedName;
        }
    }

}

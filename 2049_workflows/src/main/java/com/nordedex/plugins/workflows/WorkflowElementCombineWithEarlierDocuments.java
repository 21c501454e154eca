/*
 * Workflow step that appends to each current data set the documents output by an earlier step,
 * chosen by how many steps back to look. The "back" option is stored as XML by setOptions and
 * reapplied by getOptions. It drives both execute and getDependencyIndices with the same offset
 * arithmetic, and its labels count one more operation than the stored value.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class WorkflowElementCombineWithEarlierDocuments extends WorkflowElement {
    private Element savedOptions;
    public static final String NAME = "Combine With Earlier Document(s)";

    public WorkflowElementCombineWithEarlierDocuments() {
    }

    public WorkflowElementCombineWithEarlierDocuments(Element e) {
        fromXML(e);
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("downAll16.png", "downAll24.png", "downAll32.png", "downAll48.png", "downAll64.png");
    }

    @Override
    public String getName() {
        return "Combine With Earlier Document(s)";
    }



    @Override
    public String getDescription() {
        return "" +
                "<html>" +
                "For each result from the previous operation, combines with the corresponding<br>" +
                "input document(s) of an earlier operation in the workflow. The documents from<br>" +
                "the earlier operation are added to the end of the list of documents from the<br>" +
                "previous operation." +
                "</html>";
    }

    @Override
    public boolean requiresManyInputs() {
        return true;
    }

    @Override
    public List<DocumentBatch> execute(WorkflowRunContext context) throws DocumentOperationException {
        // With four recorded outputs and back = 1, index 2 is used, which is labelled "2
        // Operations Ago".
        int stepsBack = getStepsBack();
        int previousOutputIndex = context.stepOutputs.size() - stepsBack - 1;
        int operations = toOperationCount(stepsBack);
        if (previousOutputIndex < 0) {
            throw new DocumentOperationException("When processing '" + getName() + "' there was no step " + operations + " operations ago.");
        }

        List<DocumentBatch> previousOutput = context.stepOutputs.get(previousOutputIndex);
        // A single earlier batch is added to every data set; otherwise the counts must match, so
        // that batches pair by index.
        if (previousOutput.size() != 1 && previousOutput.size() != context.dataPoints.size()) {
            throw new DocumentOperationException("When processing '" + getName() + "' the output from " +
                    operations + " operations ago had " + previousOutput.size() + " data sets, but at this stage there are "
                    + context.dataPoints.size() + " data sets. Only equal numbers of data sets can be combined. Alternatively, if there was just a single earlier data set, it will be added to each data set at this step.");
        }
        List<DocumentBatch> result = new ArrayList<DocumentBatch>();

        for (int i = 0; i < context.dataPoints.size(); i++) {
            // Adding to a new list leaves the list from getDocuments unchanged, and puts the
            // earlier documents after the current ones.
            List<AnnotatedPluginDocument> thisDataPoint = new ArrayList<AnnotatedPluginDocument>(context.dataPoints.get(i).getDocuments());
            List<AnnotatedPluginDocument> combineWith = (previousOutput.size() == 1 ? previousOutput.get(0) : previousOutput.get(i)).getDocuments();
            thisDataPoint.addAll(combineWith);
            result.add(new DocumentBatch(thisDataPoint));
        }

        return result;
    }

    private int getStepsBack() {
        // The choice values are built as the strings "1" to "25".
        return Integer.parseInt(getOptions().getValueAsString("back"));
    }

    @Override
    public Options getOptions() {
        // A fresh Options is built on every call, defaulting to the first choice, and the saved
        // values are then applied over it.
        Options options = new Options(this.getClass());
        List<Options.OptionValue> backChoices = this.buildBackChoices();
        options.addComboBoxOption("back", "Combine with output from ", backChoices, backChoices.get(0));
        if(savedOptions != null) {
            options.valuesFromXML(savedOptions);
        }
        return options;
    }

    private List<Options.OptionValue> buildBackChoices() {
        List<Options.OptionValue> choices = new ArrayList<Options.OptionValue>();
        for(int i=1; i<=25; i++) {
            choices.add(createStepChoice(i));
        }
        return choices;
    }

    private Options.OptionValue createStepChoice(int i) {
        return new Options.OptionValue("" + i, getStepLabel(i));
    }

    private String getStepLabel(int i) {
        return toOperationCount(i) + " Operations Ago";
    }

    private int toOperationCount(int i) {
        return i + 1;
    }

    @Override
    public void setOptions(Options options) {
        // Only an XML snapshot of the values is kept.
        savedOptions = options.valuesToXML("options");
    }

    @Override
    public WorkflowElement copy() {
        // Copying through toXML gives the copy its own cloned options element.
        return new WorkflowElementCombineWithEarlierDocuments(toXML());
    }

    public Element toXML() {
        Element e = new Element("XMLSerialisableRootElement");
        if(savedOptions != null) {
            e.addContent((Element)savedOptions.clone());
        }
        return e;
    }

    public void fromXML(Element element) {
        // Cloned so this object doesn't share the child with the passed-in tree; if the child is
        // missing, the defaults stay in force.
        savedOptions = element.getChild("options");
        if(savedOptions != null) {
            savedOptions = (Element)savedOptions.clone();
        }
    }

    @Override
    public Options createOptions(List<AnnotatedPluginDocument> input, Workflow workflow, int stepIndex) throws DocumentOperationException {
        return null;
    }

    @Override
    public String getSummary() {
        return "Output from " + getStepLabel(getStepsBack()).toLowerCase();
    }

    @Override
    public int[] getDependencyIndices(int stepIndex) {
        // Uses the same offset as execute, taken from this step's index: at step 5 with back = 1,
        // the dependency is step 3.
        return new int[] { stepIndex - getStepsBack() - 1 };
    }

    @Override
    public boolean isCombining() {
        return true;
    }
}

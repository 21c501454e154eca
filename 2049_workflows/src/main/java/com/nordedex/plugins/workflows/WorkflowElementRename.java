/*
 * Workflow step that renames each document of every input group to prefix + first middle part +
 * middle text + second middle part + suffix. Each middle part is nothing, the document's current
 * name, or the name of the matching document in the output of a step a chosen number of operations
 * earlier, taken from run.previousSteps. Options live only as saved XML in savedOptions:
 * getOptions rebuilds a RenameOptions from it on each call, setOptions and fromXML replace it, and
 * toXML and copy work on clones of it. getInputIndices reports the earlier steps that the middle
 * parts refer to, in place of the default inputs.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class WorkflowElementRename extends WorkflowElement {
    /**
     * Null until setOptions runs or fromXML finds an "options" child; null means the option
     * defaults apply.
     */
    private Element savedOptions;

    public WorkflowElementRename() {}
    public WorkflowElementRename(Element root) {
        fromXML(root);
    }

    @Override
    public Icons getIcon() {
        return StandardIcons.edit.getIcons();
    }

    @Override
    public String getName() {
        return "Rename Document(s)";
    }

    @Override
    public String getDescription() {
        return "Renames the document(s)";
    }

    @Override
    public boolean isSingleInvocation() {
        return true;
    }

    @Override
    public List<DocumentGroup> execute(WorkflowRun run) throws DocumentOperationException {
        List<DocumentGroup> documentGroups = run.documentGroups;
        List<DocumentGroup> toReturn = new ArrayList<DocumentGroup>();
        // Options are rebuilt from the saved XML on each run.
        RenameOptions options = (RenameOptions)getOptions();

        String prefix = options.prefixOption.getValue();
        String suffix = options.suffixOption.getValue();
        String middleText = options.middleTextOption.getValue();

        String middleOneName = options.middleOption.getValue().getName();
        String middleTwoName = options.middle2Option.getValue().getName();

        // An offset is -1 for nothing or current name, otherwise the number of steps back, e.g.
        // the value "3" gives 3.
        int middleOneOffset = options.getMiddleOffset();
        int middleTwoOffset = options.getMiddle2Offset();

        for (int i = 0; i < documentGroups.size(); i++) {
            // A true result from setProgress is treated as cancellation before each group is
            // handled.
            if (run.progressListener.setProgress(i, documentGroups.size())) {
                throw new DocumentOperationException.Canceled();
            }

            DocumentGroup documentGroup = documentGroups.get(i);
            List<AnnotatedPluginDocument> destinationDocuments = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> originalDocuments = documentGroup.getDocuments();

            for (int j = 0; j < originalDocuments.size(); j++) {
                AnnotatedPluginDocument originalDocument = originalDocuments.get(j);
                // The new name is set on a duplicate, so the input document keeps its name.
                AnnotatedPluginDocument destinationDocument = DocumentUtilities.duplicateDocument(originalDocument, false);

                String middleOne = resolveNamePart(run, documentGroups, i, originalDocuments, j, destinationDocument, middleOneName, middleOneOffset);
                String middleTwo = resolveNamePart(run, documentGroups, i, originalDocuments, j, destinationDocument, middleTwoName, middleTwoOffset);

                // With prefix "A_", current name "seq1", middle text "-", second part nothing and
                // suffix "_x", the name becomes "A_seq1-_x".
                destinationDocument.setName(prefix + middleOne + middleText + middleTwo + suffix);
                destinationDocuments.add(destinationDocument);
            }

            toReturn.add(new DocumentGroup(destinationDocuments));
        }
        return toReturn;
    }

    /**
     * Starts from the duplicate's name, which serves as the current-name case. The nothing value
     * gives "", and a positive offset replaces it with the earlier document's name. The last two
     * parameters describe whichever middle part is being resolved.
     */
    private String resolveNamePart(WorkflowRun run, List<DocumentGroup> documentGroups, int groupIndex, List<AnnotatedPluginDocument> originalDocuments, int documentIndex, AnnotatedPluginDocument destinationDocument, String middleOneName, int middleOneOffset) throws DocumentOperationException {
        String middle = destinationDocument.getName();
        if(middleOneName.equals(RenameOptions.NOTHING_VALUE)) {
            middle = "";
        } else if(middleOneOffset > 0) {
            // With 5 previous steps and offset 2 the lookup uses index 3; an offset larger than
            // the step count gives a negative index and an error.
            int indexOfOldOps = run.previousSteps.size() - middleOneOffset;
            if(indexOfOldOps < 0) {
                throw new DocumentOperationException("Rename Document(s): There is no step "+middleOneOffset+" operations ago");
            }

            List<DocumentGroup> docGroupsFromBeforeOps = run.previousSteps.get(indexOfOldOps);
            DocumentGroup fromBeforeTheOps;
            // Earlier groups are matched to current ones by position when the counts agree. A
            // single earlier group serves every current group, and any other count mismatch is an
            // error.
            if(docGroupsFromBeforeOps.size() == documentGroups.size()) {
                fromBeforeTheOps = docGroupsFromBeforeOps.get(groupIndex);
            } else if(docGroupsFromBeforeOps.size() == 1) {
                fromBeforeTheOps = docGroupsFromBeforeOps.get(0);
            } else {
                throw new DocumentOperationException("Rename Document(s): "+middleOneOffset+" operations ago there were "+docGroupsFromBeforeOps.size()+" data sets, but there are "+documentGroups.size()+" now. They need to be the same size.");
            }

            AnnotatedPluginDocument fromBeforeTheOps2;
            // Documents follow the same rule: matched by position, a lone earlier document shared,
            // or an error.
            if(fromBeforeTheOps.getDocuments().size() == originalDocuments.size()) {
                fromBeforeTheOps2 = fromBeforeTheOps.getDocuments().get(documentIndex);
            } else if(fromBeforeTheOps.getDocuments().size() == 1) {
                fromBeforeTheOps2 = fromBeforeTheOps.getDocuments().get(0);
            } else {
                throw new DocumentOperationException("Rename Document(s): "+middleOneOffset+" operations ago there were "+fromBeforeTheOps.getDocuments().size()+" documents, but there are "+originalDocuments.size()+" documents now. They need to be the same size.");
            }
            middle = fromBeforeTheOps2.getName();
        }
        return middle;
    }

    @Override
    public Options createOptions(List<AnnotatedPluginDocument> allAvailableDocuments, String applicableType, int inputPager) throws DocumentOperationException {
        return null;
    }

    @Override
    public Options getOptions() {
        RenameOptions renameOptions = new RenameOptions();
        if(savedOptions != null) {
            renameOptions.valuesFromXML(savedOptions);
        }
        return renameOptions;
    }

    private static class RenameOptions extends Options {
        /**
         * The label is compared in getSummary, and the value is compared in resolveNamePart and
         * the offset getters.
         */
        public static final String NOTHING_LABEL = "Nothing";
        public static final String NOTHING_VALUE = "nothing";
        public static final String CURRENT_NAME_VALUE = "currentName";

        private final StringOption prefixOption;
        private final ComboBoxOption<OptionValue> middleOption;
        private final StringOption suffixOption;

        /**
         * These two values are shared by both middle combo boxes through the same value list.
         */
        private final OptionValue nothingValue = new OptionValue(NOTHING_VALUE, NOTHING_LABEL, "");
        private final OptionValue currentNameValue = new OptionValue(CURRENT_NAME_VALUE, "Current Name", "");
        private final StringOption middleTextOption;
        private final ComboBoxOption<OptionValue> middle2Option;

        private RenameOptions() {
            beginAlignHorizontally(null, false);
            prefixOption = addStringOption("prefix", "Prefix:", "");
            prefixOption.setNumberOfColumns(10);


            List<OptionValue> middlePartValues = new ArrayList<OptionValue>();
            middlePartValues.add(currentNameValue);
            middlePartValues.add(nothingValue);
            // Adds entries for 2 to 29 steps back; each entry's name is the number string that the
            // offset getters parse.
            for (int i = 2; i < 30; i++) {
                middlePartValues.add(new OptionValue(i + "", "Name of output document from " + i + " operation" + (i == 1 ? "" : "s") + " ago"));
            }

            addLabel("+");
            // The first middle part defaults to the current name and the second (below) to
            // nothing, so default options keep each name unchanged.
            middleOption = addComboBoxOption("middle", "", middlePartValues, currentNameValue);
            addLabel("+");

            middleTextOption = addStringOption("middleText", "", "");
            middleTextOption.setNumberOfColumns(5);

            addLabel("+");
            middle2Option = addComboBoxOption("middle2", "", middlePartValues, nothingValue);
            addLabel("+");
            suffixOption = addStringOption("suffix", "Suffix:", "");
            suffixOption.setNumberOfColumns(10);
            endAlignHorizontally();

            addLabel("For more advanced renaming options, use the 'Batch Rename' operation");
        }

        public int getMiddleOffset() {
            String middleOneName = middleOption.getValue().getName();
            // Returns -1 for nothing or current name; any other name is one of the numeric strings
            // parsed as a step offset.
            return middleOneName.equals(NOTHING_VALUE) || middleOneName.equals(CURRENT_NAME_VALUE) ? -1 : Integer.parseInt(middleOneName);
        }

        public int getMiddle2Offset() {
            String middleTwoName = middle2Option.getValue().getName();
            return middleTwoName.equals(NOTHING_VALUE) || middleTwoName.equals(CURRENT_NAME_VALUE) ? -1 : Integer.parseInt(middleTwoName);
        }
    }

    @Override
    public void setOptions(Options options) {
        // Stored under the name "options", which is the child that fromXML looks up.
        savedOptions = options.valuesToXML("options");
    }

    @Override
    public WorkflowElement copy() {
        // Copying through an XML round trip gives the copy its own clone of the saved options.
        return new WorkflowElementRename(toXML());
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        if(savedOptions != null) {
            // A clone is added because a JDOM element can belong to only one parent, and
            // savedOptions must stay detached.
            root.addContent((Element)savedOptions.clone());
        }
        return root;
    }

    @Override
    public String getSummary() {
        // Joins the non-empty parts among prefix, first middle label and suffix with " + ". Prefix
        // "A", middle "Current Name" and an empty suffix give "A + Current Name". Middle text and
        // the second middle part are left out.
        RenameOptions opt = (RenameOptions)getOptions();
        String prefix = opt.prefixOption.getValue();
        String suffix = opt.suffixOption.getValue();
        String middle1 = opt.middleOption.getValue().getLabel();  //todo: does middle2 need to be added?
        if(middle1.equals(RenameOptions.NOTHING_LABEL)) {
            middle1 = "";
        }
        String options = middle1;
        if(!prefix.isEmpty()) {
            if(options.isEmpty()) {
                options = prefix;
            } else {
                options = prefix + " + " +options;
            }
        }
        if(!suffix.isEmpty()) {
            if(options.isEmpty()) {
                options = suffix;
            } else {
                options = options + " + " + suffix;
            }
        }

        return options;
    }

    public void fromXML(Element root) {
        // A missing child leaves savedOptions null, so the defaults apply; a found child is cloned
        // so this element does not share it with the caller's tree.
        savedOptions = root.getChild("options");
        if(savedOptions != null) {
            savedOptions = (Element)savedOptions.clone();
        }
    }

    @Override
    public boolean usesPreviousSteps() {
        return true;
    }

    @Override
    public int[] getInputIndices(int thisElementIndex) {
        RenameOptions options = (RenameOptions)getOptions();
        int middle1 = options.getMiddleOffset();
        int middle2 = options.getMiddle2Offset();
        // At index 5 with offsets 2 and 3 this returns {3, 2}. Equal offsets collapse to one
        // index, and with no positive offset the default inputs are used.
        if (middle1 > 0 && middle2 > 0 && middle1 != middle2) {
            return new int[] {thisElementIndex - middle1, thisElementIndex - middle2};
        } else if (middle1 > 0) {
            return new int[] {thisElementIndex - middle1};
        } else if (middle2 > 0) {
            return new int[] {thisElementIndex - middle2};
        } else {
            return super.getInputIndices(thisElementIndex);
        }
    }
}

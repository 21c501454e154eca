/*
 * Renames copies of incoming documents, building each name from a prefix, a middle part and a
 * suffix chosen in RenameOptions. The settings live only as XML in optionsXml: setOptions stores
 * it, getOptions builds a fresh RenameOptions from it on every call, and toXML, fromXML and copy
 * pass cloned copies of it around. When the middle part names an earlier step, run looks up the
 * matching document in input.b. That is why needsHistory returns true and getInputIndex shifts
 * indices back by the same count.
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

/**
 * Rename Document(s) Workflow Element. Adds a prefix and suffix around the current name, nothing, or the name
 * of the matching document from an earlier step of the workflow.
 */
public class WorkflowElementRename extends WorkflowElement {

    /**
     * Null until setOptions or fromXML supplies values; while null, the RenameOptions defaults
     * apply, which are an empty prefix and suffix around the current name.
     */
    private Element optionsXml;

    public WorkflowElementRename() {
    }

    public WorkflowElementRename(Element element) {
        fromXML(element);
    }

    @Override
    public Icons getIcons() {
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
    public boolean isSingleOutputStep() {
        return true;
    }

    @Override
    public List<f> run(L input) throws DocumentOperationException {

        List<f> documentSets = input.a;
        List<f> result = new ArrayList<f>();
        // Read once per run, so every document in the run is renamed with the same settings.
        RenameOptions options = (RenameOptions) getOptions();
        String prefix = options.prefixOption.getValue();
        String suffix = options.suffixOption.getValue();
        String middle = options.middleOption.getValue().getName();
        // -1 for the current-name and nothing choices; otherwise the step count from 2 to 29,
        // taken from the name of the combo value.
        int num = options.getOperationsAgo();

        for (int j = 0; j < documentSets.size(); j++) {
            if(input.a_3.setProgress(j, documentSets.size())) {
                throw new DocumentOperationException.Canceled();
            }
            f documentSet = documentSets.get(j);
            List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> annotatedDocs = documentSet.a();
            for (int i = 0; i < annotatedDocs.size(); i++) {
                // Each document is duplicated before renaming, so the incoming documents keep
                // their names.
                AnnotatedPluginDocument doc = DocumentUtilities.duplicateDocument(annotatedDocs.get(i), false);
                String currentName = doc.getName();
                if (middle.equals(RenameOptions.NOTHING_NAME)) {
                    currentName = "";
                } else if (num > 0) { //else if the user has chosen one of the general N operations ago
                    // Counts back from the end of input.b; for example, with five recorded steps
                    // and num 2 this reads entry 3, and a num larger than the history size is an
                    // error.
                    int indexToGet = input.b.size() - num;
                    if (indexToGet < 0) {
                        throw new DocumentOperationException("Rename Document(s): There is no step " + num + " operations ago");
                    }
                    List<f> beforeOperation = input.b.get(indexToGet);
                    f beforeOperationDocumentSet;
                    // Earlier entries match current ones by position when their counts agree; a
                    // single earlier entry is shared by all current ones, and any other count
                    // mismatch stops the run. The same rule then applies to the documents within
                    // the entry.
                    if (beforeOperation.size() == documentSets.size()) {
                        beforeOperationDocumentSet = beforeOperation.get(j);
                    } else if (beforeOperation.size() == 1) {
                        beforeOperationDocumentSet = beforeOperation.get(0);
                    } else {
                        throw new DocumentOperationException("Rename Document(s): " + num + " operations ago there were " + beforeOperation.size() + " data sets, but there are " + documentSets.size() + " now. They need to be the same size.");
                    }

                    AnnotatedPluginDocument beforeOperationDocument;
                    if (beforeOperationDocumentSet.a().size() == annotatedDocs.size()) {
                        beforeOperationDocument = beforeOperationDocumentSet.a().get(i);
                    } else if (beforeOperationDocumentSet.a().size() == 1) {
                        beforeOperationDocument = beforeOperationDocumentSet.a().get(0);
                    } else {
                        throw new DocumentOperationException("Rename Document(s): " + num + " operations ago there were " + beforeOperationDocumentSet.a().size() + " documents, but there are " + annotatedDocs.size() + " documents now. They need to be the same size.");
                    }

                    currentName = beforeOperationDocument.getName();
                }

                // For example, prefix "new_", current name "seq1" and suffix ".fa" give
                // "new_seq1.fa"; with Nothing selected, the result is just prefix plus suffix.
                doc.setName(prefix + currentName + suffix);
                docs.add(doc);

            }
            result.add(new f(docs));
        }
        return result;

    }    

    @Override
    public Options createOptions(List<AnnotatedPluginDocument> docsToAddTo, String description) throws DocumentOperationException {
        return null;
    }

    @Override
    public Options getOptions() {
        RenameOptions renameOptions = new RenameOptions();
        if(optionsXml != null){
            renameOptions.valuesFromXML(optionsXml);
        }
        return renameOptions;
    }

    private static class RenameOptions extends Options {

        public static final String NOTHING_LABEL = "Nothing";
        public static final String NOTHING_NAME = "nothing";
        public static final String CURRENT_NAME = "currentName";

        private final StringOption prefixOption;
        private final ComboBoxOption<OptionValue> middleOption;
        private final StringOption suffixOption;
        /**
         * These field initializers come before the initializer block in the text, so they run
         * first and the combo list can use them.
         */
        private final OptionValue nothingValue = new OptionValue(NOTHING_NAME, NOTHING_LABEL, "");
        private final OptionValue currentNameValue = new OptionValue(CURRENT_NAME, "Current Name", "");

        {
            // The initializer block lays out prefix, "+", middle choice, "+" and suffix on one
            // row, then a hint label below.
            beginAlignHorizontally(null, false);
            prefixOption = addStringOption("prefix", "Prefix:", "");
            List<OptionValue> options = new ArrayList<OptionValue>();
            options.add(currentNameValue);
            options.add(nothingValue);
            // The choices after the two fixed ones are named by their step count, "2" to "29",
            // which getOperationsAgo parses back to an int.
            for (int i = 2; i < 30; i++) {
                options.add(new OptionValue(i + "", "Name of output document from " + i + " operation" + (i == 1 ? "" : "s") + " ago"));
            }
            addLabel("+");
            middleOption = addComboBoxOption("middle", "", options, currentNameValue);
            addLabel("+");
            suffixOption = addStringOption("suffix", "Suffix:", "");
            endAlignHorizontally();
            addLabel("For more advanced renaming options, use the 'Batch Rename' operation");
        }

        private RenameOptions(){

        }

        public int getOperationsAgo() {
            int num = -1;
            String middlePart = middleOption.getValue().getName();
            if (!middlePart.equals(NOTHING_NAME) && !middlePart.equals(CURRENT_NAME)) {
                num = Integer.parseInt(middlePart);
            }
            return num;
        }

    }

    @Override
    public void setOptions(Options options) {
        // Only the values are kept, as XML named "options", which is the child fromXML looks for.
        this.optionsXml = options.valuesToXML("options");
    }

    @Override
    public WorkflowElement copy() {
        // Copies go through toXML and fromXML, so the new element holds its own clone of the
        // settings.
        return new WorkflowElementRename(toXML());
    }

    public Element toXML() {
        Element e = new Element("XMLSerialisableRootElement");
        if (optionsXml != null) {
            // Cloned because a JDOM element can have only one parent, which also keeps later edits
            // on either side apart.
            e.addContent((Element) optionsXml.clone());
        }
        return e;
    }

    @Override
    public String getSummary() {
        // The summary uses display labels rather than names; Nothing becomes empty, and the
        // non-empty parts are joined with " + ". For example, prefix "p", Current Name and an
        // empty suffix give "p + Current Name".
        RenameOptions renameOptions = (RenameOptions) getOptions();
        String prefix = renameOptions.prefixOption.getValue();
        String suffix = renameOptions.suffixOption.getValue();
        String middle  = renameOptions.middleOption.getValue().getLabel();
        if (middle.equals(RenameOptions.NOTHING_LABEL)) {
            middle = "";
        }

        String summary = middle;
        if (!prefix.isEmpty()) {
            if (summary.isEmpty()) {
                summary = prefix;
            }else{
                summary = prefix + " + " + summary;
            }
        }

        if (!suffix.isEmpty()) {
            if (summary.isEmpty()) {
                summary = suffix;
            } else {
                summary += " + " + suffix;
            }
        }
        return summary;
    }

    public void fromXML(Element e) {
        // A missing options child leaves optionsXml null, so the defaults apply.
        optionsXml = e.getChild("options");
        if(optionsXml != null){
            optionsXml = (Element) optionsXml.clone();
        }
    }

    @Override
    public boolean needsHistory() {
        return true;
    }

    @Override
    public int getInputIndex(int i) {
        RenameOptions renameOptions = (RenameOptions)getOptions();
        final int operationsAgo = renameOptions.getOperationsAgo();
        // Shifts the index back by the chosen step count when one is set; for example, i 7 with 3
        // operations ago gives 4, while current-name and nothing keep i.
        return operationsAgo > 0 ? i - operationsAgo : i;
    }
}

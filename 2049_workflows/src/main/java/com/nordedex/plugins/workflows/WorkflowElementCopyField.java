/*
 * Workflow step that takes a data set of two documents, copies the chosen property values from one
 * to a duplicate of the other, and outputs only that duplicate. The options hold a repeatable list
 * of field codes and a copy direction. getOptions rebuilds them from the standard document fields
 * on each call and reapplies the XML saved by setOptions, and execute and getSummary read the
 * current choices through it.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;

public class WorkflowElementCopyField extends WorkflowElement {
    private Element savedOptions;

    public WorkflowElementCopyField() {
    }

    public WorkflowElementCopyField(Element e) {
        fromXML(e);
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.copy.getIcons();
    }

    @Override
    public String getName() {
        return "Copy Property Between Documents";
    }

    @Override
    public String getDescription() {
        return "" +
                "<html>" +
                "Works on a pair of documents. Copies a property from one document to<br>" +
                "another document and outputs just the destination document. If only a<br>" +
                "single document is provided, outputs that document unmodified." +
                "</html>";
    }

    @Override
    public boolean requiresManyInputs() {
        return false;
    }

    @Override
    public List<DocumentBatch> execute(WorkflowRunContext context) throws DocumentOperationException {
        // Exactly one data point per call is accepted; any other count is raised as a state error
        // rather than a document error.
        if (context.dataPoints.size() != 1) {
            throw new IllegalStateException();
        }
        List<AnnotatedPluginDocument> docs = context.dataPoints.get(0).getDocuments();
        if (docs.size() > 2) {
            throw new DocumentOperationException("Each data point for '" + getName() + "' must contain at most 2 documents.");
        }
        // Zero or one document passes through unchanged.
        if (docs.size() <= 1) {
            return Collections.singletonList(new DocumentBatch(docs));
        }
        AnnotatedPluginDocument source = docs.get(0);
        AnnotatedPluginDocument target = docs.get(1);
        if (isCopyReversed()) {
            source = docs.get(1);
            target = docs.get(0);
        }

        // The writes land on a duplicate, not on the target document given as input.
        AnnotatedPluginDocument resultDoc = DocumentUtilities.duplicateDocument(target, false);
        for (String fieldCode : getFieldCodes()) {
            // A source field whose display name equals the code is preferred over the standard
            // field with that code, and the code is skipped if neither exists. A null value is
            // also skipped, so the target keeps what it had.
            DocumentField field = getStandardFieldByCode(fieldCode);
            DocumentField field1 = getFieldByName(source, fieldCode);
            if (field1 == null) field1 = field;
            if (field1 != null) {
                Object value = source.getFieldValue(fieldCode);
                if (value != null) {
                    resultDoc.setFieldValue(field1, value);
                }
            }
        }
        // The source document is dropped; only the updated target is output.
        List<AnnotatedPluginDocument> docList = Collections.singletonList(resultDoc);
        return Collections.singletonList(new DocumentBatch(docList));
    }

    private DocumentField getFieldByName(AnnotatedPluginDocument doc, String fieldCode) {
        // Matches on the field's name, not its code.
        for (DocumentField documentField : doc.getDisplayableFields()) {
            if (documentField.getName().equals(fieldCode)) {
                return documentField;
            }
        }
        return null;
    }

    private List<String> getFieldCodes() {
        // Returns one code per row the user added to the repeatable "copyFields" group, in row
        // order.
        Options.MultipleOptions fieldChoices = getOptions().getMultipleOptions("copyFields");
        List<String> result = new ArrayList<String>();
        for (Options childOption : fieldChoices.getValues()) {
            result.add(childOption.getValueAsString("field"));
        }
        return result;
    }

    private boolean isCopyReversed() {
        // Compares the stored value with "copyFromSecond"; any other value copies from the first
        // document to the second.
        return getOptions().getValueAsString("copyDirection").equals(copyFromSecondOption.getName());
    }

    private Options.OptionValue copyFromFirstOption = new Options.OptionValue("copyFromFirst", "First document to second document");
    private Options.OptionValue copyFromSecondOption = new Options.OptionValue("copyFromSecond", "Second document to first document");
    @Override
    public Options getOptions() {
        Options options = new Options(this.getClass());

        List<Options.OptionValue> fieldChoices = getFieldChoices();
        // The default is the last field whose name is "organism", ignoring case, or else the first
        // entry of the sorted list.
        Options.OptionValue defaultField = fieldChoices.get(0);
        for (Options.OptionValue fieldChoice : fieldChoices) {
            if (fieldChoice.getName().toLowerCase().equals("organism")) {
                defaultField = fieldChoice;
            }
        }
        Options childOptions = new Options(this.getClass());
        childOptions.addComboBoxOption("field", "Copy Field:", fieldChoices, defaultField);
        // Wrapping the combo box in a multiple-options group lets the user add several fields to
        // copy.
        options.addMultipleOptions("copyFields", childOptions, false);

        List<Options.OptionValue> optionValues = Arrays.asList(copyFromFirstOption, copyFromSecondOption);
        options.addComboBoxOption("copyDirection", "Copy From:", optionValues, copyFromFirstOption).setDescription("" +
                "<html>" +
                "If an earlier step in the workflow added another document (using for example 'Combine with earlier documents') then the most<br>" +
                "recently added documents will appear later in the list. If the documents at this step are directly from user input, then the<br>" +
                "order will depend on how the documents were sorted in the document table by the user. In this case, you probably want to apply<br>" +
                "a sorting workflow step prior to this one." +
                "</html>");
        if(savedOptions != null) {
            options.valuesFromXML(savedOptions);
        }
        return options;
    }

    private DocumentField getStandardFieldByCode(String code) {
        for (DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
            if (field.getCode().equals(code)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Makes one choice per standard document field, keyed by code and sorted by label ignoring
     * case.
     */
    private List<Options.OptionValue> getFieldChoices() {
        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        for (DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
            optionValues.add(new Options.OptionValue(field.getCode(), field.getName(), field.getDescription()));
        }
        Collections.sort(optionValues, new Comparator<Options.OptionValue>() {
            public int compareLabels(Options.OptionValue o1, Options.OptionValue o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }

            @Override
            public int compare(Options.OptionValue o, Options.OptionValue o1) {
                return compareLabels(o, o1);
            }
        });
        return optionValues;
    }

    @Override
    public void setOptions(Options options) {
        // Stores only an XML snapshot of the values; getOptions rebuilds the full Options from it.
        savedOptions = options.valuesToXML("options");
    }

    @Override
    public WorkflowElement copy() {
        // Round-trips through toXML, so the copy gets its own cloned options element.
        return new WorkflowElementCopyField(toXML());
    }

    public Element toXML() {
        Element e = new Element("XMLSerialisableRootElement");
        if(savedOptions != null) {
            e.addContent(((Element)savedOptions.clone()));
        }
        return e;
    }

    public void fromXML(Element element) {
        // Cloned so later edits to the passed-in tree don't reach this object; without an
        // "options" child, the defaults apply.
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
        // Lists the display names of the chosen fields, leaving out codes that match no standard
        // field.
        List<String> fieldCodes = getFieldCodes();
        List<String> fieldNames = new ArrayList<String>();
        for (String fieldCode : fieldCodes) {
            DocumentField standardFieldByCode = getStandardFieldByCode(fieldCode);
            if (standardFieldByCode != null) fieldNames.add(standardFieldByCode.getName());
        }
        return StringUtilities.humanJoin(fieldNames);
    }

    @Override
    public boolean isCombining() {
        return true;
    }
}

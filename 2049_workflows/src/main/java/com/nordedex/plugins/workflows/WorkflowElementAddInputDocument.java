/*
 * Adds user-chosen documents to the one input group passed to this step of a workflow and returns
 * the combined group. The element's own settings (option label, whether the document comes from
 * the documents selected at run time or from the database, and the document type) live only as a
 * saved XML element; buildOptions rebuilds them over defaults on each call, and saveOptions,
 * toXML, fromXML and copy move that element around. createConfigOptions turns those settings into
 * the run-time prompt: a combo box of matching selected documents, a database document chooser, or
 * nothing when exactly one selected document matches. run and filterDocuments then read the answer
 * back from those run-time options, and findDocument resolves a chosen URN string to the actual
 * document.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class  WorkflowElementAddInputDocument extends WorkflowElement {

    /**
     * Saved values of the build options, or null until saveOptions runs or fromXML finds an
     * "options" child; buildOptions, isFromSelectedDocuments, getSummary and getDocumentType all
     * depend on it through buildOptions.
     */
    private Element optionsElement;

    public WorkflowElementAddInputDocument(){
        super();
    }

    public WorkflowElementAddInputDocument(Element xml){
        super();
        // The element is cloned inside fromXML, so this instance does not share it with the XML
        // passed in.
        fromXML(xml);
    }

    @Override
    public Icons getIcon() {
        return ElementRegistry.iconForKey("adddoc");
    }

    public static final String ADD_DOCUMENT_LABEL = "Add document chosen when running workflow";
    @Override
    public String getName3() {
        return ADD_DOCUMENT_LABEL;
    }

    @Override
    public String getDescription() {
        return "<html>Prompts the user to choose a document when they first start the workflow.<br><br>" +
                "This document may either be chosen from anywhere in their database, or from one<br>" +
                "of the documents selected when the workflow is run. In the later case, the<br>" +
                "selected document will be excluded from the list of documents provided to the<br>" +
                "first step in the workflow. If only a single document from the selected documents<br>" +
                "matches the specified document type, then it will be automatically selected instead<br>"
                +"of asking the user. In both cases, the selected document is combined with each of<br>"
                +"the results from the previous step in the workflow.</html>";
    }

    @Override
    public boolean isIterative() {
        return false;
    }

    @Override
    public int[] getInputIndexes(int numInputsReceivedSoFar){
        return new int[]{-1};
    }

    @Override
    public List<DocumentGroup> run(WorkflowRun runner) throws DocumentOperationException {
        // This element expects exactly one incoming group; zero or several groups are rejected
        // rather than merged.
        if(runner.inputGroups.size() != 1) {
            throw new IllegalStateException();
        }

        DocumentGroup group = runner.inputGroups.get(0);

        // Works on a copy so the incoming group's list is not changed; the added documents end up
        // after the original inputs.
        List<AnnotatedPluginDocument> inputDocs = new ArrayList<AnnotatedPluginDocument>(group.getDocuments());
        Options options = runner.options;
        if(isFromSelectedDocuments()) {
            // runner.options can be null here when createConfigOptions returned null because only
            // one selected document matched; findDocument handles that case.
            AnnotatedPluginDocument docToAdd = findDocument(options, runner.selectedDocuments);
            inputDocs.add(docToAdd);
        }
        else {
            // The key must match the one built in createConfigOptions from the same option set id
            // and element position, for example set "abc" at position 2 gives "docChooser_abc_2".
            DocumentSelectionOption docChooser = (DocumentSelectionOption)options.getOption(docChooserKey(runner.workflow.getOptionSetId(), runner.elementPosition));
            // The chooser allows several documents, so more than one document may be appended
            // here.
            inputDocs.addAll(docChooser.getDocuments());
        }
        return Collections.singletonList(new DocumentGroup(inputDocs));
    }

    /**
     * Turns the URN string chosen in the "doc" combo box, or the single matching URN when there
     * are no options, into the document with that URN from the given list.
     */
    private AnnotatedPluginDocument findDocument(Options options, List<AnnotatedPluginDocument> selectedDocuments) {
        String docUrnString;
        if(options != null) {
            docUrnString = ((Options.ComboBoxOption)options.getOption("doc")).getValueAsString();
        }
        else {//no options, must be using the 'from selected documents' option and there is only one doc of the correct type
            // Without run-time options the type is re-derived from the build options and the
            // selected documents are filtered again, which must give exactly one match as it did
            // in createConfigOptions.
            DocumentType type = getDocumentType(buildOptions());
            List<Options.OptionValue> values = getOptionValuesOfType(selectedDocuments, type);
            if(values.size() == 1) {
                docUrnString = values.get(0).getName();
            }
            else {
                //shouldn't ever get here, but if it does, we should know about it
                throw new IllegalStateException("Size="+values.size());
            }
        }

        AnnotatedPluginDocument selectedDocument = null;
        // The loop does not stop at a match, so if two documents share a URN string the last one
        // is returned.
        for(AnnotatedPluginDocument doc : selectedDocuments) {
            if(doc.getURN().toString().equals(docUrnString)) {
                selectedDocument = doc;
            }
        }
        // Fails when the chosen URN is not among the documents passed in, for example when the
        // selection changed after configuration.
        if(selectedDocument == null) {
            throw new IllegalStateException("Failed to find doc "+docUrnString);
        }
        return selectedDocument;
    }

    @Override
    public List<AnnotatedPluginDocument> filterDocuments(List<AnnotatedPluginDocument> documents, Options options) {
        // Only the selected-documents mode picks from the given list; the chosen document is
        // returned as a one-element list.
        if(isFromSelectedDocuments()) {
            AnnotatedPluginDocument selected = findDocument(options, documents);
            return Collections.singletonList(selected);
        }
        // In database mode nothing from the given list is picked.
        return Collections.emptyList();
    }

    private boolean isFromSelectedDocuments() {
        // Rebuilds the options on each call and compares the radio value's name with
        // "fromSelectedDocuments".
        return FROM_SELECTED_OPTION.getName().equals(buildOptions().getValueAsString("fromWhere"));
    }

    @Override
    public Options createConfigOptions(List<AnnotatedPluginDocument> selectedDocuments,
                                       String optionSetId, int elementPosition) throws DocumentOperationException {
        Options options = new Options(getClass(), optionSetId);
        final Options buildOptions = buildOptions();
        DocumentType type = getDocumentType(buildOptions);
        String optionName = buildOptions.getValueAsString("optionName");

        boolean fromSelectedDocuments = isFromSelectedDocuments();
        // An empty selection means the documents to offer are unknown, which blocks configuring
        // this workflow inside another one.
        if(fromSelectedDocuments && selectedDocuments.isEmpty()) {
            throw new DocumentOperationException("This workflow can't be configured as part of another workflow as the " +
                    "documents to choose from are not known at this stage");
        }

        if(fromSelectedDocuments) {
            List<Options.OptionValue> values = getOptionValuesOfType(selectedDocuments, type);
            if(values.isEmpty()) {
                //This will occur if user selects fromSelectedDocuments option but there are no documents of the correct type
                throw new DocumentOperationException("There are no selected documents of type '"+type.humanReadableName+"'");
            }
            else if(values.size() == 1) {
                //we don't have to use a config option as there is only one doc it can be
                return null;
            }

            // Sorts the candidates by label ignoring case, so the first entry, which becomes the
            // default, is alphabetically first.
            Collections.sort(values, new Comparator<Options.OptionValue>() {
                public int compareLabels(Options.OptionValue o1, Options.OptionValue o2) {
                    return o1.getLabel().compareToIgnoreCase(o2.getLabel());
                }

                @Override
                public int compare(Options.OptionValue o1, Options.OptionValue o2) {
                    return compareLabels((Options.OptionValue)o1, (Options.OptionValue)o2);
                }
            });
            // Each value's name is the document's URN string, which findDocument compares against.
            options.addComboBoxOption("doc", optionName, values, values.get(0));
        }
        else {
            // Picks the table columns for the chooser: list types show sequence count only,
            // alignments and contigs show length and count, every other type shows length only.
            boolean addSeqCount = type == DocumentType.SEQUENCE_LIST_TYPE ||
                    type == DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE ||
                    type == DocumentType.PROTEIN_SEQUENCE_LIST_TYPE;
            boolean addAlignReadCount = type == DocumentType.ALIGNMENT_TYPE ||
                    type == DocumentType.CONTIG_TYPE;
            List<DocumentField> fieldList = new ArrayList<DocumentField>();
            if (!addSeqCount) {
                fieldList.add(DocumentField.SEQUENCE_LENGTH);
            }
            if (addAlignReadCount || addSeqCount) {
                fieldList.add(DocumentField.SEQUENCE_COUNT);
            }
            fieldList.add(DocumentField.DESCRIPTION_FIELD);

            // The chooser starts empty, lists documents of the configured type and shows the
            // description column last.
            DocumentSelectionOption documentSelectionOption = options.addDocumentSelectionOption(docChooserKey(optionSetId, elementPosition), optionName,
                    DocumentSelectionOption.FolderOrDocuments.EMPTY, type, fieldList, false, Collections.emptyList());
            documentSelectionOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        }
        return options;
    }

    /**
     * The default choice; its name is what isFromSelectedDocuments tests for.
     */
    private static final Options.OptionValue FROM_SELECTED_OPTION = new Options.OptionValue("fromSelectedDocuments",
            "Documents selected when workflow is run", "Additionally, the document selected will be excluded from the standard input to the operation. " +
                            "If only a single selected document matches the type required, it will be automatically chosen " +
                            "without asking the user");
    private static final Options.OptionValue FROM_DATABASE_OPTION = new Options.OptionValue("fromDatabase",
            "Anywhere in Geneious database", "");

    @Override
    public Options buildOptions() {
        Options options = new Options(this.getClass());
        options.addStringOption("optionName", "Option Name:", "Document");
        final Options.RadioOption fromWhereOption = options.addRadioOption("fromWhere", "Choose document from:",
                Arrays.asList(FROM_SELECTED_OPTION, FROM_DATABASE_OPTION), FROM_SELECTED_OPTION, Options.Alignment.VERTICAL_ALIGN);
        
        // These are the document types offered in the "Document Type" combo box.
        List<DocumentType> disallowedTypesIfFromSelectedDocsOnlyOption = Arrays.asList(
                DocumentType.OLIGO_DOC_TYPE, EnzymeSetDocument.ENZYME_SET_TYPE, DocumentType.TREE_TYPE,
                DocumentType.SEQUENCE_LIST_TYPE, DocumentType.ALIGNMENT_TYPE,
                DocumentType.CONTIG_TYPE, DocumentType.SEQUENCE_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE,
                DocumentType.AMINO_ACID_SEQUENCE_TYPE, DocumentType.MOLECULAR_STRUCTURE_TYPE

        );

        // No types are currently in this list, so the slow set below stays empty and the enabler
        // enables every type value.
        List<DocumentType> slowTypes = Arrays.asList();
                                             
        // Combines both lists and sorts them case-insensitively by display name for the combo box.
        List<DocumentType> allowedTypes = new ArrayList<DocumentType>(disallowedTypesIfFromSelectedDocsOnlyOption);
        allowedTypes.addAll(slowTypes);

        Collections.sort(allowedTypes, new Comparator<DocumentType>() {
            public int compareTypeNames(DocumentType o1, DocumentType o2) {
                return o1.humanReadableName.compareToIgnoreCase(o2.humanReadableName);
            }

            @Override
            public int compare(DocumentType o1, DocumentType o2) {
                return compareTypeNames((DocumentType) o1, (DocumentType) o2);
            }
        });
        
        final List<Options.OptionValue> typeValues = new ArrayList<Options.OptionValue>();
        Options.OptionValue sequenceListTypeValue = null;

        final Set<String> slow = new HashSet<String>();//these types are only enabled when choosing from the selected documents
        for(DocumentType type : slowTypes) {
            slow.add(type.humanReadableName);
        }
        for(DocumentType type : allowedTypes) {
            Options.OptionValue typeValue = new Options.OptionValue(type.humanReadableName, type.humanReadableName, "", true,
                    type.documentIcon);
            // Remembers the sequence list entry so it can be the combo box default.
            if(type == DocumentType.SEQUENCE_LIST_TYPE) {
                sequenceListTypeValue = typeValue;
            }
            // A type whose display name is "Posterior Output" is left out of the combo box.
            if(typeValue.getName().equals("Posterior Output")) {
                continue;
            }
            typeValues.add(typeValue);
        }
        // Enables a type value when choosing from selected documents, or when the type is not in
        // the slow set.
        SimpleListener enabler = new SimpleListener() {
            @Override
            public void objectChanged() {
                for (Options.OptionValue v : typeValues) {
                    v.setEnabled(fromWhereOption.getValue().equals(FROM_SELECTED_OPTION)
                            || !slow.contains(v.getName()));
                }
            }
        };
        fromWhereOption.addChangeListener(enabler);
        // Called once now so the enabled state matches the default radio value before any change
        // fires.
        enabler.objectChanged();

        // Falls back to the first listed type if the sequence list entry is absent.
        if(sequenceListTypeValue == null) {//should be a given, but make sure so we don't get NPEs
            sequenceListTypeValue = typeValues.get(0);
        }
        // Each value's name is the type's display name, which getDocumentType matches against the
        // registry.
        options.addComboBoxOption("type", "Document Type:", typeValues, sequenceListTypeValue);

        // Saved values are applied last so they override the defaults set above.
        if(optionsElement != null) {
            options.valuesFromXML(optionsElement);
        }
        return options;
    }

    @Override
    public void saveOptions(Options options) {
        // Stores only the values, under an "options" element that fromXML later looks for.
        optionsElement = options.valuesToXML("options");
    }

    @Override
    public WorkflowElement copy() {
        // Copies by round-tripping through XML, so the copy gets its own clone of the saved
        // options.
        return new WorkflowElementAddInputDocument(toXML());
    }

    public Element toXML() {
        Element rootElement = new Element("XMLSerialisableRootElement");
        if(optionsElement != null) {
            // Cloned so the returned XML does not share the element held by this instance.
            rootElement.addContent((Element)optionsElement.clone());
        }
        return rootElement;
    }

    public void fromXML(Element xml) {
        optionsElement = xml.getChild("options");
        if(optionsElement != null) {
            optionsElement = (Element)optionsElement.clone();
        }
    }

    @Override
    public String getSummary() {
        Options options = buildOptions();
        DocumentType type = getDocumentType(options);
        boolean fromSelected = isFromSelectedDocuments();
        // For example a saved type of "Alignment" in database mode gives "Alignment chosen from
        // database".
        return type.humanReadableName+(fromSelected ? " chosen from input documents" : " chosen from database" );
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    /**
     * Builds one combo value per document matching the type, named by URN string and labelled by
     * document name.
     */
    private List<Options.OptionValue> getOptionValuesOfType(List<AnnotatedPluginDocument> selectedDocuments, DocumentType type) {
        List<Options.OptionValue> values = new ArrayList<Options.OptionValue>();
        for(AnnotatedPluginDocument selected : selectedDocuments) {
            if(type.matches(selected)) {
                String name = selected.getName();
                // Empty names and "-" are shown as "Untitled document".
                if(name.equals("") || name.equals("-")) {
                    name = "Untitled document";
                }
                values.add(new Options.OptionValue(selected.getURN().toString(), name));
            }
        }
        return values;
    }

    private DocumentType getDocumentType(Options options) {
        // Looks up the registered type whose display name matches the saved one ignoring case;
        // with no match the nucleotide sequence type is used, and with several matches the last
        // wins.
        String humanReadableName = ((Options.OptionValue)options.getValue("type")).getName();
        DocumentType type = DocumentType.NUCLEOTIDE_SEQUENCE_TYPE;
        for(DocumentType potentialType : (List<DocumentType>) (List) DocumentTypeRegistry.getAllTypes()) {
            if(potentialType.humanReadableName.equalsIgnoreCase(humanReadableName)) {
                type = potentialType;
            }
        }
        return type;
    }

    private static String docChooserKey(String optionSetId, int elementPosition) {
        return "docChooser_" + optionSetId + "_" + elementPosition;
    }
}

/*
 * Adds one document, picked by the user when the workflow starts, to every result list passed on
 * from the previous step. The step's own settings are the option label, the source (selected
 * documents or the database) and the document type. getOptions builds them, and setOptions, toXML
 * and fromXML keep them as XML in savedOptions. createOptions builds the chooser shown at run
 * time: a combo of matching selected documents, a database chooser keyed by workflow id and step
 * index, or null when only one selected document matches. run and filterDocuments then read that
 * chooser to find the same chosen document.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.documents.c;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.Options.RadioOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class WorkflowElementAddInputDocument extends WorkflowElement {

    /**
     * Holds only option values as a detached XML element. While it is null, getOptions returns
     * plain defaults.
     */
    private Element savedOptions;                             

    public WorkflowElementAddInputDocument() {
    }                             


    /**
     * Rebuilds a step from the XML that toXML writes, which is also how copy works.
     */
    public WorkflowElementAddInputDocument(Element root) {
        fromXML(root);
    }

    public Icons getIcon() {
        return WorkflowIcons.loadIcons("adddoc");
    }

    public String getTitle() {
        return ADD_DOCUMENT_NAME;
    }

    public String getDescription() {
        return "<html>Prompts the user to choose a document when they first start the workflow.<br><br>This document may "+
                            "either be chosen from anywhere in their database, or from one<br>of the documents selected when the workflow is run. In the later case, the<br>selected document will be excluded from the list of documents provided to the<br>first step in the workflow. If only a single document from the selected documents<br>matches the specified document type, then it will be automatically selected instead<br>of asking the user. In both cases, the selected document is combined with each of<br>the results from the previous step in the workflow.</html>";
    }

    public boolean isInputOnly() {
        return false;
    }

    @Override
    public List<DocumentList> run(WorkflowRunContext c) throws DocumentOperationException {
        if(c.documentLists.size() != 1) {
            throw new IllegalStateException();
        }
        DocumentList input = c.documentLists.get(0);
        List<AnnotatedPluginDocument> output = new ArrayList<AnnotatedPluginDocument>(input.getDocuments());
        
        Options options = c.options;
        if(isFromSelectedDocuments()) {
            output.add(findDocument(options, c.inputDocuments));
        }
        else {
            DocumentSelectionOption selected = (DocumentSelectionOption) options.getOption(docChooserKey(c.workflow.getUniqueId(), c.index));
            output.addAll(selected.getDocuments());
        }
        return Collections.singletonList(new DocumentList(output));
    }

    /**
     * A null options object means createOptions found exactly one matching document, so the match
     * is computed again from inputDocuments. For this to work, the same documents must be passed
     * here as were passed there. Otherwise the URN string stored in the "doc" combo is used. The
     * loop keeps the last document whose URN string equals the selection, and throws if none does.
     */
    private AnnotatedPluginDocument findDocument(Options options, List<AnnotatedPluginDocument> inputDocuments) {
        String selected;
        if(options == null) { //the null indicates that there was only one document matched so we should use this
            List<OptionValue> things =  documentsOfType(inputDocuments, getDocumentType(getOptions()));
            if(things.size() != 1) {
                throw new IllegalStateException("Size="+things.size());   
            }
            selected = things.get(0).getName();
        }
        else {
            selected = ((Options.ComboBoxOption<OptionValue>)options.getOption("doc")).getValueAsString();
        }
        AnnotatedPluginDocument theDoc = null;
        for(AnnotatedPluginDocument doc : inputDocuments) {
            if(doc.getURN().toString().equals(selected)) {
                theDoc = doc;
            }
        }
        if(theDoc == null) {
            throw new IllegalStateException("Failed to find doc " + selected);
        }
        return theDoc;
    }

    @Override
    public List<AnnotatedPluginDocument> filterDocuments(List<AnnotatedPluginDocument> docs, Options options) {
        if(isFromSelectedDocuments()) {
            return Collections.singletonList(findDocument(options, docs));
        }
        return Collections.emptyList();
    }

    private boolean isFromSelectedDocuments() {
        // Reads "fromWhere" from a freshly built Options, so the answer comes from savedOptions
        // and not from any live dialog.
        return FROM_SELECTED_OPTION.getName().equals(getOptions().getValueAsString("fromWhere"));
    }

    /**
     * The outcomes are: an exception when in selected mode with no documents at all, an exception
     * when none match the type, null when exactly one matches, and otherwise a combo sorted by
     * label ignoring case, defaulting to the first entry. In database mode it instead adds a
     * document chooser with extra columns suited to the type.
     */
    public Options createOptions(List<AnnotatedPluginDocument> all, final Workflow workflow, int index) throws DocumentOperationException {
        Options options = new Options(this.getClass(), workflow.getUniqueId());
        Options mine = getOptions();
        DocumentType type = getDocumentType(mine);
        String label = mine.getValueAsString("optionName");
        boolean selected = isFromSelectedDocuments();
        
        if(selected && all.isEmpty()) {
            throw new DocumentOperationException("This workflow can't be configured as part of another workflow as the documents to choose from are not known at this stage");
        }
        if(selected) {
            List<OptionValue> currentDocs = documentsOfType(all, type);
            if(currentDocs.isEmpty()) {
                throw new DocumentOperationException("There are no selected documents of type '"+type.humanReadableName+"'");
            }
            if(currentDocs.size() == 1) {   
                return null;
            }
            Collections.sort(currentDocs, new Comparator<OptionValue>() {
                public int compareByLabel(OptionValue o1, OptionValue o2) {
                    return o1.getLabel().compareToIgnoreCase(o2.getLabel());
                }

                public int compare(OptionValue o1, OptionValue o2) {
                    return compareByLabel(o1, o2);
                }
            });
            options.addComboBoxOption("doc", label, currentDocs, currentDocs.get(0));
        }
        else {
            // For example, the contig type is not a sequence list, so it gets SEQUENCE_LENGTH,
            // then SEQUENCE_COUNT because it has a count, then DESCRIPTION_FIELD. A sequence list
            // type gets only SEQUENCE_COUNT and DESCRIPTION_FIELD.
            boolean isSequenceList = type == DocumentType.SEQUENCE_LIST_TYPE || type == DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE || type == DocumentType.PROTEIN_SEQUENCE_LIST_TYPE;
            boolean hasSequenceCount = type == DocumentType.ALIGNMENT_TYPE || type == DocumentType.CONTIG_TYPE;
            List<DocumentField> additionalColumns = new ArrayList<DocumentField>();
            if(!isSequenceList) {
                additionalColumns.add(DocumentField.SEQUENCE_LENGTH);
            }
            if(hasSequenceCount || isSequenceList) {
                additionalColumns.add(DocumentField.SEQUENCE_COUNT);
            }
            additionalColumns.add(DocumentField.DESCRIPTION_FIELD);
            DocumentSelectionOption option = options.addDocumentSelectionOption(docChooserKey(workflow.getUniqueId(), index), label, DocumentSelectionOption.FolderOrDocuments.EMPTY, type, additionalColumns, false, Collections.<DocumentField>emptyList());
            option.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        }
        
        return options;
    }

    /**
     * For workflow id "abc" and index 2 this gives "docChooser_abc_2". createOptions and run must
     * produce the same key, or run's getOption lookup will not find the chooser.
     */
    private static String docChooserKey(String workflowUniqueId, int index) {
        return "docChooser_"+workflowUniqueId+"_" + index;
    }

    /**
     * Each value's name is the document's URN string, which findDocument matches on, and its label
     * is the display name. Names that are empty or "-" are shown as "Untitled document". Input
     * order is kept.
     */
    private List<OptionValue> documentsOfType(List<AnnotatedPluginDocument> all, DocumentType type) {
        List<OptionValue> matchingDocs = new ArrayList<OptionValue>();
        for(AnnotatedPluginDocument doc : all) {
            if(!type.matches(doc)) {
                continue;
            }
            String name = doc.getName();
            if(name.equals("") || name.equals("-")) {
                name = "Untitled document";
            }
            matchingDocs.add(new OptionValue(doc.getURN().toString(), name));
        }
        return matchingDocs;
    }

    private DocumentType getDocumentType(Options options) {
        // Matches the saved type name against each humanReadableName, ignoring case. When several
        // match, the last wins. When none match, the result stays NUCLEOTIDE_SEQUENCE_TYPE.
        String typeName = ((OptionValue)options.getValue("type")).getName();
        DocumentType type = DocumentType.NUCLEOTIDE_SEQUENCE_TYPE;
        for(DocumentType currentType : c.c()) {
            if(currentType.humanReadableName.equalsIgnoreCase(typeName)) {
                type = currentType;
            }
        }
        return type;
    }

    /**
     * isFromSelectedDocuments compares the stored radio value against this value's name,
     * "fromSelectedDocuments".
     */
    private static final OptionValue FROM_SELECTED_OPTION = new OptionValue("fromSelectedDocuments", "Documents selected when workflow is run", "Additionally, the document selected will be excluded from the standard input to the operation. If only a single selected document matches the type required, it will be automatically chosen without asking the user");
    private static final OptionValue FROM_DATABASE_OPTION = new OptionValue("fromDatabase", "Anywhere in Geneious database", "");

    /**
     * Builds a new Options on every call. The type list is sorted by name ignoring case, and it
     * defaults to SEQUENCE_LIST_TYPE, or to the first entry when that type is absent.
     */
    public Options getOptions() {  
        final Options options = new Options(this.getClass());
        options.addStringOption("optionName", "Option Name:","Document");

        final RadioOption radioOption = options.addRadioOption("fromWhere", "Choose document from:", Arrays.asList(FROM_SELECTED_OPTION, FROM_DATABASE_OPTION), FROM_SELECTED_OPTION, Options.Alignment.VERTICAL_ALIGN);
        List<DocumentType> recommendedTypes = Arrays.asList(DocumentType.OLIGO_DOC_TYPE, EnzymeSetDocument.b, DocumentType.TREE_TYPE, DocumentType.SEQUENCE_LIST_TYPE, DocumentType.ALIGNMENT_TYPE, DocumentType.CONTIG_TYPE, DocumentType.SEQUENCE_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE, DocumentType.AMINO_ACID_SEQUENCE_TYPE, DocumentType.MOLECULAR_STRUCTURE_TYPE);
        List<DocumentType> rest = Arrays.asList();
        List<DocumentType> allTypes = new ArrayList<DocumentType>(recommendedTypes);
        allTypes.addAll(rest);
        Collections.sort(allTypes, new Comparator<DocumentType>() {
            public int compareByName(DocumentType o1, DocumentType o2) {
                return o1.humanReadableName.compareToIgnoreCase(o2.humanReadableName);
            }

            public int compare(DocumentType o1, DocumentType o2) {
                return compareByName(o1, o2);
            }
        });
        final List<OptionValue> optionValues = new ArrayList<OptionValue>();
        OptionValue defaultValue = null;
        final Set<String> restingNames = new HashSet<String>();
        for(DocumentType type : rest) {
            restingNames.add(type.humanReadableName);
        }
        for(DocumentType type : allTypes) {
            OptionValue value = new OptionValue(type.humanReadableName, type.humanReadableName, "", true, type.documentIcon);
            if(type == DocumentType.SEQUENCE_LIST_TYPE) {
                defaultValue = value;
            }
            if(value.getName().equals("Posterior Output")) {
               continue;
            }
            optionValues.add(value);
        }

        // Enables a type entry when the source is selected documents or when the type's name is
        // not in restingNames. Calling it once right after registering makes the first state match
        // the default radio choice.
        SimpleListener enableListener = new SimpleListener() {
            public void objectChanged() {
                for(OptionValue optionValue : optionValues) {
                    optionValue.setEnabled(radioOption.getValue().equals(FROM_SELECTED_OPTION) || !restingNames.contains(optionValue.getName()));
                }
            }
        };
        radioOption.addChangeListener(enableListener);
        enableListener.objectChanged();
        
        if(defaultValue == null) {
            defaultValue = optionValues.get(0);   
        }
        options.addComboBoxOption("type", "Document Type:", optionValues, defaultValue);

        // Saved values are applied last, after every option exists, so they override the defaults
        // just set.
        if(savedOptions != null) {
            options.valuesFromXML(savedOptions);
        }
        return options;   
    }

    @Override
    public void setOptions(Options options) {
        // Only the values are stored, under an "options" element, which toXML and fromXML read and
        // write.
        savedOptions = options.valuesToXML("options");
    }

    @Override
    public WorkflowElement copy() {
        // Copying through XML gives the new step its own clone of savedOptions.
        return new WorkflowElementAddInputDocument(toXML());
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        if(savedOptions != null) {
            // Cloning keeps savedOptions free of any parent. A JDOM element can belong to only one
            // parent, so adding it directly would attach it to this root.
            root.addContent((Element)savedOptions.clone());
        }
        return root;
    }

    public void fromXML(Element root) {
        // The child is cloned so that savedOptions is detached from the caller's root and is not
        // changed by later edits to it.
        savedOptions = root.getChild("options");
        if(savedOptions != null) {
            savedOptions = (Element)savedOptions.clone();
        }
    }

    @Override
    public String getOptionsSummary() {
        DocumentType type = getDocumentType(getOptions());
        // Produces text such as "<type name> chosen from database", taking both parts from the
        // saved settings.
        return type.humanReadableName+(isFromSelectedDocuments()?" chosen from input documents" : " chosen from database");  
    }

    @Override
    public int[] getInputIndexes(int total) {
        return new int[]{-1};
    }

    @Override
    public boolean isSource() {
        return true;
    }

    public static final String ADD_DOCUMENT_NAME = "Add document chosen when running workflow";



}

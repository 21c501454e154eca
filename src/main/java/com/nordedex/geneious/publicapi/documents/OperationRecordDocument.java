package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * A record of one run of an operation: the documents it was run on, the documents it produced and
 * (for actively linked descendants) the options needed to run it again when a parent changes.
 * Records are kept in a hidden folder of the database; each output refers back to its record.
 * All document references in its XML are weak.
 */
public class OperationRecordDocument implements PluginDocument {

    private static final String OPERATION_ID_ATTRIBUTE = "operationId";
    private static final String TIME_ATTRIBUTE = "time";
    private static final String FINISHED_ATTRIBUTE = "finishedAddingOutputDocuments";
    private static final String ADDITIONAL_INFORMATION_ELEMENT = "additionalInformation";
    private static final String INPUTS_ELEMENT = "inputDocuments";
    private static final String ADDITIONAL_PARENTS_ELEMENT = "additionalParentDocuments";
    private static final String OUTPUTS_ELEMENT = "outputDocuments";
    private static final String OUTPUT_ELEMENT = "output";
    private static final String ACTIVE_ATTRIBUTE = "active";
    /** Element name the XML serializer looks for when translating URNs inside the options. */
    private static final String OPTIONS_ELEMENT = "optionsForRecreatingDescendants";
    private static final String INTERVALS_ELEMENT = "intervals";
    private static final String INTERVALS_ENTRY_ELEMENT = "entry";
    private static final String FIRST_ELEMENT = "first";
    private static final String SECOND_ELEMENT = "second";
    private static final String URN_ELEMENT = "urn";

    private String operationId;
    private long time;
    private String additionalInformation;
    private final List<URN> inputDocuments = new ArrayList<URN>();
    private final List<URN> additionalParentDocuments = new ArrayList<URN>();
    /** Output documents, in the order added, each with whether its link is active. */
    private final LinkedHashMap<URN, Boolean> outputDocuments = new LinkedHashMap<URN, Boolean>();
    private Element optionsForRecreatingDescendants;
    private boolean finishedAddingOutputDocuments;
    /** Intervals involved between pairs of documents, keyed by the pair. */
    private final LinkedHashMap<List<URN>, List<SelectionInterval>> intervals = new LinkedHashMap<List<URN>, List<SelectionInterval>>();

    /**
     * For XML deserialization.
     */
    public OperationRecordDocument() {
    }

    /**
     * A record without options: its outputs cannot be recreated, so their links are never active.
     */
    public OperationRecordDocument(List<URN> inputDocuments, String operationId, long time) {
        this.inputDocuments.addAll(inputDocuments);
        this.operationId = operationId;
        this.time = time;
    }

    /**
     * A record of an operation that already produced outputDocuments, with the options (may be null)
     * to recreate them.
     */
    public OperationRecordDocument(List<URN> inputDocuments, List<URN> outputDocuments, String operationId, long time, Element optionsForRecreatingDescendants) {
        this(inputDocuments, operationId, time);
        this.optionsForRecreatingDescendants = optionsForRecreatingDescendants;
        for (URN outputDocument : outputDocuments) {
            addOutputDocument(outputDocument);
        }
    }

    /**
     * @param inputDocuments            the documents the operation is run on again when recreating descendants
     * @param additionalParentDocuments other documents the outputs derive from
     * @param additionalInformation     information the operation gave about this run (may be null)
     */
    public OperationRecordDocument(List<URN> inputDocuments, List<URN> additionalParentDocuments, String operationId, String additionalInformation, long time, Element optionsForRecreatingDescendants) {
        this(inputDocuments, operationId, time);
        this.additionalParentDocuments.addAll(additionalParentDocuments);
        this.additionalInformation = additionalInformation;
        this.optionsForRecreatingDescendants = optionsForRecreatingDescendants;
    }

    public String getOperationId() {
        return operationId;
    }

    /**
     * @return the options values of the operation run, or null if it cannot be run again.
     */
    public Element getOptionsForRecreatingDescendants() {
        return optionsForRecreatingDescendants;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    /**
     * @return the documents the operation was run on.
     */
    public List<URN> getInputDocuments() {
        return Collections.unmodifiableList(inputDocuments);
    }

    /**
     * @return other documents the outputs derive from (not passed to the operation when rerun).
     */
    public List<URN> getAdditionalParentDocuments() {
        return Collections.unmodifiableList(additionalParentDocuments);
    }

    /**
     * @return the inputs followed by the additional parents.
     */
    public List<URN> getParentDocuments() {
        List<URN> parents = new ArrayList<URN>(inputDocuments);
        parents.addAll(additionalParentDocuments);
        return parents;
    }

    /**
     * @return all the outputs, in the order added.
     */
    public List<URN> getOutputDocuments() {
        return new ArrayList<URN>(outputDocuments.keySet());
    }

    /**
     * @return the outputs whose links are active, in the order added.
     */
    public List<URN> getActiveOutputDocuments() {
        List<URN> active = new ArrayList<URN>();
        for (Map.Entry<URN, Boolean> entry : outputDocuments.entrySet()) {
            if (entry.getValue()) {
                active.add(entry.getKey());
            }
        }
        return active;
    }

    /**
     * Adds an output; its link is active if this record has options for recreating it.
     */
    public void addOutputDocument(URN outputDocument) {
        outputDocuments.put(outputDocument, optionsForRecreatingDescendants != null);
    }

    public void removeOutputDocument(URN outputDocument) {
        outputDocuments.remove(outputDocument);
    }

    /**
     * Marks the list of outputs as complete.
     */
    public void setFinishedAddingOutputDocuments() {
        finishedAddingOutputDocuments = true;
    }

    /**
     * @return true if any output is still actively linked (so changes to the parents are propagated).
     */
    public boolean hasAnyActiveLinks() {
        return outputDocuments.containsValue(Boolean.TRUE);
    }

    /**
     * @return true if the output was in this record and its link changed.
     */
    public boolean setOutputDocumentActive(URN outputDocument, boolean active) {
        Boolean current = outputDocuments.get(outputDocument);
        if (current == null || current == active) {
            return false;
        }
        outputDocuments.put(outputDocument, active);
        return true;
    }

    public void setAllOutputDocumentsActive(boolean active) {
        for (Map.Entry<URN, Boolean> entry : outputDocuments.entrySet()) {
            entry.setValue(active);
        }
    }

    /**
     * Replaces an input (for example by a copy saved in its place).
     *
     * @return true if the record changed
     */
    public boolean replaceInputDocument(URN oldDocument, URN newDocument) {
        int index = inputDocuments.indexOf(oldDocument);
        if (index < 0) {
            return false;
        }
        inputDocuments.set(index, newDocument);
        return true;
    }

    /**
     * Replaces an output, keeping its place and whether its link is active.
     *
     * @return true if the record changed
     */
    public boolean replaceOutputDocument(URN oldDocument, URN newDocument) {
        if (!outputDocuments.containsKey(oldDocument)) {
            return false;
        }
        LinkedHashMap<URN, Boolean> replaced = new LinkedHashMap<URN, Boolean>();
        for (Map.Entry<URN, Boolean> entry : outputDocuments.entrySet()) {
            replaced.put(entry.getKey().equals(oldDocument) ? newDocument : entry.getKey(), entry.getValue());
        }
        outputDocuments.clear();
        outputDocuments.putAll(replaced);
        return true;
    }

    /**
     * Adds to the intervals involved between the two documents.
     */
    public void addIntervals(URN first, URN second, List<SelectionInterval> intervalsToAdd) {
        List<URN> key = pair(first, second);
        List<SelectionInterval> existing = intervals.get(key);
        if (existing == null) {
            existing = new ArrayList<SelectionInterval>();
            intervals.put(key, existing);
        }
        existing.addAll(intervalsToAdd);
    }

    /**
     * Replaces the intervals involved between the two documents.
     */
    public void setIntervals(URN first, URN second, List<SelectionInterval> newIntervals) {
        intervals.put(pair(first, second), new ArrayList<SelectionInterval>(newIntervals));
    }

    private static List<URN> pair(URN first, URN second) {
        List<URN> pair = new ArrayList<URN>(2);
        pair.add(first);
        pair.add(second);
        return Collections.unmodifiableList(pair);
    }

    public String getName() {
        return "Operation record: " + operationId;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return new Date(time);
    }

    public String getDescription() {
        return additionalInformation;
    }

    public String toHTML() {
        return null;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public Element toXML() {
        Element root = new Element("OperationRecord");
        root.setAttribute(OPERATION_ID_ATTRIBUTE, operationId);
        root.setAttribute(TIME_ATTRIBUTE, Long.toString(time));
        root.setAttribute(FINISHED_ATTRIBUTE, Boolean.toString(finishedAddingOutputDocuments));
        if (additionalInformation != null) {
            root.addContent(new Element(ADDITIONAL_INFORMATION_ELEMENT).setText(additionalInformation));
        }
        root.addContent(urnsToXml(INPUTS_ELEMENT, inputDocuments));
        root.addContent(urnsToXml(ADDITIONAL_PARENTS_ELEMENT, additionalParentDocuments));
        Element outputs = new Element(OUTPUTS_ELEMENT);
        for (Map.Entry<URN, Boolean> entry : outputDocuments.entrySet()) {
            Element output = new Element(OUTPUT_ELEMENT);
            output.setAttribute(ACTIVE_ATTRIBUTE, entry.getValue().toString());
            output.addContent(urnToXml(URN_ELEMENT, entry.getKey()));
            outputs.addContent(output);
        }
        root.addContent(outputs);
        if (optionsForRecreatingDescendants != null) {
            root.addContent(new Element(OPTIONS_ELEMENT).addContent((Element) optionsForRecreatingDescendants.clone()));
        }
        Element intervalsElement = new Element(INTERVALS_ELEMENT);
        for (Map.Entry<List<URN>, List<SelectionInterval>> entry : intervals.entrySet()) {
            Element entryElement = new Element(INTERVALS_ENTRY_ELEMENT);
            entryElement.addContent(urnToXml(FIRST_ELEMENT, entry.getKey().get(0)));
            entryElement.addContent(urnToXml(SECOND_ELEMENT, entry.getKey().get(1)));
            for (SelectionInterval interval : entry.getValue()) {
                entryElement.addContent(interval.toXML());
            }
            intervalsElement.addContent(entryElement);
        }
        root.addContent(intervalsElement);
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        operationId = element.getAttributeValue(OPERATION_ID_ATTRIBUTE);
        try {
            time = Long.parseLong(element.getAttributeValue(TIME_ATTRIBUTE));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid time in operation record: " + e.getMessage(), e);
        }
        finishedAddingOutputDocuments = Boolean.parseBoolean(element.getAttributeValue(FINISHED_ATTRIBUTE));
        additionalInformation = element.getChildText(ADDITIONAL_INFORMATION_ELEMENT);
        inputDocuments.clear();
        inputDocuments.addAll(urnsFromXml(element.getChild(INPUTS_ELEMENT)));
        additionalParentDocuments.clear();
        additionalParentDocuments.addAll(urnsFromXml(element.getChild(ADDITIONAL_PARENTS_ELEMENT)));
        outputDocuments.clear();
        Element outputs = element.getChild(OUTPUTS_ELEMENT);
        if (outputs != null) {
            for (Object child : outputs.getChildren(OUTPUT_ELEMENT)) {
                Element output = (Element) child;
                outputDocuments.put(urnFromXml(output.getChild(URN_ELEMENT)), Boolean.parseBoolean(output.getAttributeValue(ACTIVE_ATTRIBUTE)));
            }
        }
        Element options = element.getChild(OPTIONS_ELEMENT);
        optionsForRecreatingDescendants = options == null || options.getChildren().isEmpty() ? null : (Element) ((Element) options.getChildren().get(0)).clone();
        intervals.clear();
        Element intervalsElement = element.getChild(INTERVALS_ELEMENT);
        if (intervalsElement != null) {
            for (Object child : intervalsElement.getChildren(INTERVALS_ENTRY_ELEMENT)) {
                Element entryElement = (Element) child;
                List<SelectionInterval> entryIntervals = new ArrayList<SelectionInterval>();
                for (Object intervalChild : entryElement.getChildren()) {
                    Element intervalElement = (Element) intervalChild;
                    if (!intervalElement.getName().equals(FIRST_ELEMENT) && !intervalElement.getName().equals(SECOND_ELEMENT)) {
                        entryIntervals.add(new SelectionInterval(intervalElement));
                    }
                }
                intervals.put(pair(urnFromXml(entryElement.getChild(FIRST_ELEMENT)), urnFromXml(entryElement.getChild(SECOND_ELEMENT))), entryIntervals);
            }
        }
    }

    private static Element urnToXml(String name, URN urn) {
        Element element = urn.toXML(name);
        element.setAttribute(ReferencedDocumentUtilities.WEAK_REFERENCE_ATTRIBUTE, "true");
        return element;
    }

    private static Element urnsToXml(String name, List<URN> urns) {
        Element element = new Element(name);
        for (URN urn : urns) {
            element.addContent(urnToXml(URN_ELEMENT, urn));
        }
        return element;
    }

    private static URN urnFromXml(Element element) throws XMLSerializationException {
        try {
            return URN.fromXML(element);
        } catch (MalformedURNException e) {
            throw new XMLSerializationException("Invalid URN in operation record: " + e.getMessage(), e);
        }
    }

    private static List<URN> urnsFromXml(Element element) throws XMLSerializationException {
        List<URN> urns = new ArrayList<URN>();
        if (element != null) {
            for (Object child : element.getChildren(URN_ELEMENT)) {
                urns.add(urnFromXml((Element) child));
            }
        }
        return urns;
    }

    /**
     * Stores this record in the hidden parent/descendants folder of the database holding the first
     * output, and makes the record the parent operation record of every output.
     *
     * @throws IllegalStateException if there is no output, an output is not in a writable database, or
     *                               the database refuses the record
     */
    public void linkDocumentsInDatabase(jebl.util.ProgressListener progressListener) {
        List<URN> outputs = getOutputDocuments();
        if (outputs.isEmpty()) {
            throw new IllegalStateException("The operation record has no output documents");
        }
        List<AnnotatedPluginDocument> outputDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (URN output : outputs) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(output);
            if (document == null) {
                throw new IllegalStateException("The document " + output + " could not be found");
            }
            outputDocuments.add(document);
        }
        com.nordedex.geneious.publicapi.databaseservice.DatabaseService database = outputDocuments.get(0).getDatabase();
        if (!(database instanceof com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService)) {
            throw new IllegalStateException(outputDocuments.get(0).getName() + " is not in a writable database");
        }
        AnnotatedPluginDocument stored;
        try {
            com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService folder =
                    ((com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService) database).getDatabaseRoot().getHiddenFolder("parentDescendants", true);
            stored = folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(this), progressListener);
        } catch (com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException e) {
            throw new IllegalStateException("The operation record could not be stored: " + e.getMessage(), e);
        }
        for (AnnotatedPluginDocument document : outputDocuments) {
            document.setParentOperationRecord(stored.getURN());
            document.save();
        }
    }
}

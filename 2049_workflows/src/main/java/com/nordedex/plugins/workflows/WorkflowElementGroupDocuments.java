/*
 * Merges all input batches into a single batch so the next step runs once over every document.
 * Documents keep batch order and then their order within each batch. With no input batches the
 * result is one empty batch. The element has no settings: its XML is an empty root, and both
 * constructors and fromXML ignore any content.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class WorkflowElementGroupDocuments extends WorkflowElement {
    public static final String GROUP_DOCUMENTS_LABEL = "Group Documents";

    public WorkflowElementGroupDocuments() {

    }

    public WorkflowElementGroupDocuments(Element element) {

    }

    @Override
    public Icons getIcons() {
        return WorkflowIcons.loadIcons("group");
    }

    @Override
    public String getName() {
        return GROUP_DOCUMENTS_LABEL;
    }

    @Override
    public String getDescription() {
        return "<html>Groups results from multiple operations together so that they are all used in a single<br>invocation of the next operation.</html>";
    }

    /**
     * Reports itself as grouping, unlike the per-item and custom-code elements, which return
     * false.
     */
    @Override
    public boolean isGrouping() {
        return true;
    }

    @Override
    public Options getOptions(List<AnnotatedPluginDocument> documents, Workflow workflow, int indexInWorkflow) throws DocumentOperationException {
        return null;
    }

    /**
     * Takes any number of input batches, including zero, and always returns exactly one batch.
     * Duplicate documents across batches are kept.
     */
    @Override
    public List<DocumentBatch> execute(WorkflowRunContext runContext) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for (DocumentBatch batch : runContext.inputBatches) {
            documents.addAll(batch.getDocuments());
        }
        return Collections.singletonList(new DocumentBatch(documents));
    }

    @Override
    public Options createOptions() throws DocumentOperationException {
        return null;
    }

    @Override
    public void applyOptions(Options options) {
        
    }

    /**
     * Stateless, so a copy is just a new instance.
     */
    @Override
    public WorkflowElement copy() {
        return new WorkflowElementGroupDocuments();
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {

    }

    @Override
    public String getHelpText() {
        return "";
    }
}

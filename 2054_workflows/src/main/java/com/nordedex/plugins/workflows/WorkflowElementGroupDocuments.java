/*
 * Merges every incoming entry into one, so the next step is called a single time on all the
 * documents produced so far. The step has no options and no state: the constructors, setOptions
 * and fromXML ignore what they receive, and toXML writes only an empty root element.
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
    public static final String GROUP_DOCUMENTS = "Group Documents";

    public WorkflowElementGroupDocuments() {
    }

    /**
     * The XML is ignored because the element keeps no settings.
     */
    public WorkflowElementGroupDocuments(Element element) {
    }

    @Override
    public Icons getIcons() {
        return x.a("group");
    }

    @Override
    public String getName() {
        return GROUP_DOCUMENTS;
    }

    @Override
    public String getDescription() {
        return "<html>Groups results from multiple operations together so that they are all used in a single<br>" +
               "invocation of the next operation.</html>";
    }

    @Override
    public boolean isSingleOutputStep() {
        return true;
    }

    @Override
    public Options createOptions(List<AnnotatedPluginDocument> docsToAddTo, String description) throws DocumentOperationException {
        return null;
    }

    @Override
    public List<f> run(L input) throws DocumentOperationException {
        // Documents are joined in input order, with duplicates kept; with no incoming entries, the
        // single output entry is empty.
        List<AnnotatedPluginDocument> allDocs = new ArrayList<AnnotatedPluginDocument>();
        for (f documentSet : input.a) {
            allDocs.addAll(documentSet.a());
        }
        return Collections.singletonList(new f(allDocs));
    }

    @Override
    public Options getOptions() throws DocumentOperationException {
        return null;
    }

    @Override
    public void setOptions(Options options) {

    }

    @Override
    public WorkflowElement copy() {
        return new WorkflowElementGroupDocuments();
    }

    public Element toXML() {
        // Holds nothing, which matches fromXML reading nothing back.
        return new Element("XMLSerialisableRootElement");
    }

    public void fromXML(Element e) throws XMLSerializationException {

    }

    @Override
    public String getSummary() {
        return "";
    }
}

/*
 * Wraps an NCBI popset as a sequence list whose entries are nucleotide GenBank documents built
 * from the child elements of an XML set element. A document is filled either by the package
 * constructor, which parses the children and names the popset after the first sequence's GID, or
 * by fromXML, which restores the state that toXML wrote. Name, description and creation date can
 * be replaced afterwards through the package setters. The held set element supplies the root name
 * used when serializing.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.plugins.ncbi.NucleotideGenbankDocument;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class PopSetDocument implements PluginDocument, SequenceListDocument {

    private Element insdSet;
    /**
     * Filled once, in document order, by initialiseSequences or fromXML; the getter hands out this
     * list itself.
     */
    private List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
    private Date creationDate;
    private String name;
    private String description;

    /**
     * Leaves every field unset; fromXML must run before the document is used, because toXML reads
     * insdSet and creationDate.
     */
    public PopSetDocument() {
    }

    /**
     * The set needs at least one child element, since the name is read from the first sequence.
     * The description starts equal to the name, and the creation date stays null until
     * setCreationDate is called.
     */
    PopSetDocument(Element insdSet) {
        this.insdSet = insdSet;
        initialiseSequences();
        this.name = getGidOfFirstDocument();
        this.description = name;
    }

    void setName(String name) {
        this.name = name;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setCreationDate(Date date) {
        this.creationDate = date;
    }

    /**
     * Each child becomes one NucleotideGenbankDocument; children that are not Elements would fail
     * the cast.
     */
    private void initialiseSequences() {
        for (Object o : insdSet.getChildren()) {
            Element element = (Element) o;
            sequences.add(new NucleotideGenbankDocument(element, -1, true));
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the set had no children. Relies on every entry being a
     * NucleotideGenbankDocument, which both fill paths guarantee.
     */
    String getGidOfFirstDocument() {
        return ((NucleotideGenbankDocument) sequences.get(0)).getGID();
    }

    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return sequences;
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return Collections.emptyList();
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        // The URN is built from the current name, so calling setName changes the identity returned
        // here.
        return new URN("sequenceList", "popset", getName());
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<h1>Popset ").append(getName()).append("</h1>");
        // The description is inserted as is, between the heading and the list, with no wrapping
        // tag.
        if (description != null) {
            html.append(getDescription());
        }
        html.append("<p>This popset is made up of the following documents:</p><ul>");
        for (NucleotideSequenceDocument sequence : sequences) {
            String name = sequence.getName();
            html.append("<li>").append(name).append(": ").append(sequence.getDescription()).append("</li>");
        }
        html.append("</ul>");
        return html.toString();
    }

    public Element toXML() {
        // The root reuses the held set's element name, and fromXML reads the same three text
        // children back. toXML needs creationDate to be set.
        Element rootElement = new Element(insdSet.getName());
        Utils.addTextElement(rootElement, "name", getName());
        Utils.addTextElement(rootElement, "description", getDescription());
        Utils.addTextElement(rootElement, "created", "" + creationDate.getTime());
        Element subElement = new Element("sequences");
        for (NucleotideSequenceDocument sequence : sequences) {
            subElement.addContent(sequence.toXML());
        }
        rootElement.addContent(subElement);
        return rootElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Works on a clone so that stripping the metadata children leaves the caller's element
        // untouched. Whatever is left then serves as the set element for initialiseSequences.
        this.insdSet = (Element) element.clone();
        name = getAndRemoveElement(insdSet, "name");
        description = getAndRemoveElement(insdSet, "description");
        String creationTime = getAndRemoveElement(insdSet, "created");
        // A missing or non-numeric created value makes Long.parseLong throw NumberFormatException.
        creationDate = new Date(Long.parseLong(creationTime));
        Element sequencesElement = insdSet.getChild("sequences");
        // Without a sequences wrapper, the remaining children are parsed directly as GenBank
        // entries, the same way the constructor parses them.
        if (sequencesElement == null) {
            initialiseSequences();
        } else {
            for (Object child : sequencesElement.getChildren()) {
                Element childElement = (Element) child;
                NucleotideGenbankDocument document = new NucleotideGenbankDocument();
                document.fromXML(childElement);
                sequences.add(document);
            }
        }
    }

    /**
     * Returns null when the child is absent. removeChild drops only the first child with that
     * name.
     */
    private static String getAndRemoveElement(Element parent, String elementName) {
        String result = parent.getChildText(elementName);
        parent.removeChild(elementName);
        return result;
    }
}

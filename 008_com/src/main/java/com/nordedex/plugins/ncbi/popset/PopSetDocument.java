/*
 * Holds a popset as an editable list of nucleotide sequences that takes its name from the first
 * sequence's gid. PopSetDocumentRetriever builds it from parsed GenBank sequences and then sets
 * the description and date from a matching summary. toXML and fromXML round-trip the name,
 * description, creation time and sequences, with a marker that separates GenBank sequences from
 * others. Amino-acid edits are refused, and nucleotide edits change the held list directly.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class PopSetDocument implements PluginDocument, EditableSequenceListDocument {

    /**
     * Set only through setCreationDate or fromXML; toXML dereferences it, so it must be non-null
     * before serialising.
     */
    private Date creationDate;

    /**
     * Leaves name, description and date null until fromXML fills them.
     */
    public PopSetDocument() {

    }

    private List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
    private String name;
    private String description;

    /**
     * The sequences are copied into this document's own list, so the caller may clear its list
     * afterwards; an empty list fails on get(0), and a first element that is not a
     * GenBankNucleotideSequence fails the cast.
     */
    PopSetDocument(List<NucleotideSequenceDocument> sequences) {
        this.sequences.addAll(sequences);
        this.name = getGidOfFirstDocument();
        this.description = name;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * isSameDocument and attachSummary compare summaries against this gid, which is also the name
     * the constructor assigns.
     */
    String getGidOfFirstDocument() {
        return ((GenBankNucleotideSequence)sequences.get(0)).getGid();
    }

    /**
     * Returns a copy, so changes to the result do not affect this document; use the add, remove
     * and reorder methods to edit it.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return new ArrayList<NucleotideSequenceDocument>(sequences);
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return Collections.emptyList();
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * The URN is built only from the name, so two popsets whose first sequence has the same gid
     * share a URN.
     */
    public URN getURN() {
        return new URN("sequenceList", "popset", getName());
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Names and descriptions are appended as they are, with no HTML escaping; the description
     * paragraph is skipped when it is null.
     */
    public String toHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<h1>Popset ").append(getName()).append("</h1>");
        if(description != null) {
            html.append(getDescription());
        }
        html.append("<p>This popset is made up of the following documents:</p><ul>");
        for(NucleotideSequenceDocument sequence : sequences) {
            String name = sequence.getName();
            html.append("<li>").append(name).append(": ").append(sequence.getDescription()).append("</li>");
        }
        html.append("</ul>");
        return html.toString();
    }

    public Element toXML() {
        Element root = new Element("INSDSet");
        Utils.addTextElement(root, "name", getName());
        Utils.addTextElement(root, "description", getDescription());
        // Stored as epoch milliseconds text, which fromXML parses back with Long.parseLong.
        Utils.addTextElement(root, "created", "" + creationDate.getTime());

        Element sequencesElement = new Element("sequences");
        for(NucleotideSequenceDocument sequence : sequences) {
            // GenBank sequences serialise themselves and gain an isGb child, which fromXML uses to
            // rebuild them as GenBankNucleotideSequence; every other sequence goes through
            // XMLSerializer under the nucleotideSequence tag.
            if(sequence instanceof GenBankNucleotideSequence) {
                Element xml = sequence.toXML();
                Utils.addTextElement(xml, "isGb", "true");
                sequencesElement.addContent(xml);
            }
            else {
                sequencesElement.addContent(XMLSerializer.classToXML("nucleotideSequence", sequence));
            }
        }
        root.addContent(sequencesElement);

        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Working on a clone keeps the removals below from changing the caller's element.
        element = (Element)element.clone();

        name = getAndRemoveElement(element, "name");
        description = getAndRemoveElement(element, "description");
        String timeStamp = getAndRemoveElement(element, "created");
        // A missing created child gives null here, and Long.parseLong then throws
        // NumberFormatException.
        creationDate = new Date(Long.parseLong(timeStamp));

        Element sequencesElement = element.getChild("sequences");
        sequences = new ArrayList<NucleotideSequenceDocument>();
        // Without a sequences wrapper, every child left after removing name, description and
        // created is read as a GenBank sequence.
        if(sequencesElement  == null) {
            for(Object sequenceXml : element.getChildren()) {
                GenBankNucleotideSequence sequence = new GenBankNucleotideSequence();
                sequence.fromXML((Element)sequenceXml);
                sequences.add(sequence);
            }
        } else {
        for(Object sequenceElementObj : sequencesElement.getChildren()) {
            Element sequenceXml = (Element)sequenceElementObj;
            // A child counts as GenBank if it is named INSDSeq or carries the isGb marker written
            // by toXML.
            if("INSDSeq".equals(sequenceXml.getName()) || sequenceXml.getChild("isGb") != null) {
                GenBankNucleotideSequence sequence = new GenBankNucleotideSequence();
                sequence.fromXML((Element)sequenceXml); // already copy, from above...
                sequences.add(sequence);
            }
            else {
                sequences.add(XMLSerializer.<NucleotideSequenceDocument>classFromXML(sequenceXml, NucleotideSequenceDocument.class));
            }
        }
        }
    }

    /**
     * Returns null when the child is absent; only the first child with that name is removed.
     */
    private static String getAndRemoveElement(Element element, String elementName) {
        String value = element.getChildText(elementName);
        element.removeChild(elementName);
        return value;
    }

    public void reorderAminoAcidSequences(int [] order) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void removeAminoAcidSequence(int position) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");

    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument sequence) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    /**
     * The meaning of order is defined by GeneralUtilities.reorder.
     */
    public void reorderNucleotideSequences(int[] order) {
        GeneralUtilities.reorder(sequences, order);
    }

    /**
     * Later sequences shift down one index; an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public void removeNucleotideSequence(int position) {
        sequences.remove(position);
    }

    public void addNucleotideSequence(NucleotideSequenceDocument sequence) {
        sequences.add(sequence);
    }
}

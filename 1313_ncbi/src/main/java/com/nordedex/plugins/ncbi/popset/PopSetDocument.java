/*
 * Holds an ordered list of nucleotide sequences as one sequence-list document, renders it as HTML
 * and round-trips it through XML. The list constructor copies the given sequences and takes its
 * default name and description from the popset id of the first one, so that first element must
 * exist and be a GenBankNucleotideSequence. toXML writes name, description, creation time, an
 * optional ordering revision and a sequences element, and fromXML reads both that layout and an
 * older one where sequences were direct children of the root. Reordering and removal bump
 * orderingRevisionNumber, while adding and replacing do not, and every amino acid operation
 * throws.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A PluginDocument for a PopulationSet. Each PopulationSet Document must contain at least one sequence.
 */
public class PopSetDocument implements PluginDocument, XMLSerializable.OldVersionCompatible, ExtendedEditableSequenceListDocument {
    /**
     * Null until setCreationDate or fromXML sets it; toXML calls getTime on it, so it must be set
     * before serialising.
     */
    private Date creationDate;

    private String name;
    private String description;
    /**
     * Counts reorders and removals; written to XML only when above zero, and read back as zero
     * when absent.
     */
    private int orderingRevisionNumber = 0;

    /**
     * Leaves the list empty and the name null; state is then filled only by fromXML or the
     * setters.
     */
    public PopSetDocument() {
    }

    /**
     * Owned by this document: the constructor copies into it and getNucleotideSequences hands out
     * copies, so it changes only through the add, remove, replace and reorder methods.
     */
    private List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();

    public PopSetDocument(List<NucleotideSequenceDocument> sequences) {
        // Copies the elements, so the builder clearing its own list afterwards does not empty this
        // document.
        this.sequences.addAll(sequences);
        name = computeDefaultName();
        description = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    String computeDefaultName() {
        // An empty list throws IndexOutOfBoundsException here and a non-GenBank first sequence
        // throws ClassCastException.
        return ((GenBankNucleotideSequence) sequences.get(0)).getPopSetId();
    }

    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return new ArrayList<NucleotideSequenceDocument>(sequences);
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return Collections.emptyList();
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        // Built from the current name, so a later setName also changes the URN.
        return new URN("sequenceList", "popset", getName());
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only GenBank sequences flagged as modified are listed; other sequence types are never
     * reported.
     */
    private List<String> getModifiedSequenceNames() {
        List<String> result = new ArrayList<String>();
        for (NucleotideSequenceDocument sequence : getNucleotideSequences()) {
            if (sequence instanceof GenBankSequenceDocument) {
                GenBankSequenceDocument gbSequence = (GenBankSequenceDocument) sequence;
                if (gbSequence.isModified()) {
                    result.add(sequence.getName());
                }
            }
        }
        return result;
    }

    /**
     * A warning paragraph appears only when at least one sequence is modified, followed by the
     * heading, the description if non-null and one bullet per sequence; for modified sequences A
     * and B the warning ends with "modified version of A, B".
     */
    public String toHTML() {
        StringBuilder result = new StringBuilder();
        List<String> modifiedSequences = getModifiedSequenceNames();
        if (modifiedSequences.size() > 0) {
            Icon warningIcon = StandardIcons.warning.getIcons().getIcon16();
            result.append("<p>")
                    .append("<img src='" + IconUtilities.createIconUrl(warningIcon) + "'/>&nbsp;")
                    .append("<i>This popset contains a <b>modified version</b> of ")
                    .append(StringUtilities.join(", ", modifiedSequences))
                    .append("</i></p><br>");
        }
        result.append("<h1>Popset ").append(getName()).append("</h1>");
        if (description != null)
            result.append(getDescription());
        result.append("<p>This popset is made up of the following documents:</p><ul>");
        for (NucleotideSequenceDocument nucleotideSequenceDocument : sequences) {
            String name = nucleotideSequenceDocument.getName();
            result.append("<li>").append(name).append(": ").append(nucleotideSequenceDocument.getDescription()).append("</li>");
        }
        result.append("</ul>");
        return result.toString();
    }


    public Element toXML() {
        // Serialises for the running major version with no progress reporting.
        return this.toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);

    }

    @SuppressWarnings("unchecked")
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionType) {
        // Starts at 6.0 and rises to the highest version any contained sequence needs, so one
        // sequence needing a later version lifts the whole popset to it.
        Geneious.MajorVersion result = Geneious.MajorVersion.Version6_0;
        for (NucleotideSequenceDocument nucleotideSequenceDocument : sequences) {
            result = Geneious.MajorVersion.max(result, versionType.getVersionSupport(nucleotideSequenceDocument));
        }
        return result;
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        // GenBank sequences use their own serialisation plus an isGb marker; any other sequence
        // goes through XMLSerializer under a nucleotideSequence element.
        Element root = new Element("INSDSet");
        Utils.addChildWithText(root, "name", getName());
        Utils.addChildWithText(root, "description", getDescription());
        Utils.addChildWithText(root, "created", "" + creationDate.getTime());
        Element children = new Element("sequences");
        for (NucleotideSequenceDocument nucleotideSequenceDocument : sequences) {
            if (nucleotideSequenceDocument instanceof GenBankNucleotideSequence) {
                Element element = ((GenBankNucleotideSequence) nucleotideSequenceDocument).toXML(version, ProgressListener.EMPTY);
                Utils.addChildWithText(element, "isGb", "true"); //lets fromXML recognise GenBank sequences
                children.addContent(element);
            } else {
                children.addContent(XMLSerializer.classToXML(version, "nucleotideSequence",
                        nucleotideSequenceDocument, ProgressListener.EMPTY));
            }

        }

        // Omitted at zero; fromXML treats a missing element as zero, so the default value
        // round-trips unchanged.
        if (orderingRevisionNumber > 0) {
            root.addContent(new Element("orderingRevisionNumber").setText(orderingRevisionNumber + ""));
        }

        root.addContent(children);

        return root;
    }

    @SuppressWarnings("unchecked")
    public void fromXML(Element root) throws XMLSerializationException {
        Element copy = (Element) root.clone(); // make a copy, so we can remove elements and treat the rest as sequences
        // Removing name, description and created from the copy leaves only sequence elements for
        // the older-format branch below, while root itself is untouched.
        name = removeChildText(copy, "name");
        description = removeChildText(copy, "description");
        String createdString = removeChildText(copy, "created");
        // A missing or non-numeric created element makes parseLong throw NumberFormatException.
        creationDate = new Date(Long.parseLong(createdString));
        Element sequenceElement = copy.getChild("sequences");
        // A new list replaces the old one rather than appending to it.
        sequences = new ArrayList<NucleotideSequenceDocument>();
        if (sequenceElement == null) {
            // older format: the sequences are the remaining direct children
            List<Element> children = copy.getChildren();

            // Each remaining child is parsed as a GenBank sequence.
            for (Element sequenceXMLElement : children) {
                GenBankNucleotideSequence sequence = new GenBankNucleotideSequence();
                sequence.fromXML(sequenceXMLElement);
                sequences.add(sequence);
            }
        } else {
            List<Element> sequenceXmlElements = sequenceElement.getChildren();
            for (Element sequenceXmlElement : sequenceXmlElements) {
                // An element named INSDSeq or carrying the isGb marker goes to the GenBank parser;
                // anything else must deserialise as a NucleotideSequenceDocument through
                // XMLSerializer.
                if ("INSDSeq".equals(sequenceXmlElement.getName()) || sequenceXmlElement.getChild("isGb") != null) {
                    GenBankNucleotideSequence sequence = new GenBankNucleotideSequence();
                    sequence.fromXML(sequenceXmlElement);
                    sequences.add(sequence);
                } else {
                    sequences.add(XMLSerializer.classFromXML(sequenceXmlElement, NucleotideSequenceDocument.class));
                }

            }
        }
        // Read from the original root rather than the copy; absence resets the counter to zero.
        String orderString = root.getChildText("orderingRevisionNumber");
        if (orderString != null) {
            orderingRevisionNumber = Integer.parseInt(orderString);
        } else {
            orderingRevisionNumber = 0;
        }
    }

    /**
     * Returns the text of the first child with that name, or null if there is none, then removes
     * that child from the copy.
     */
    private static String removeChildText(Element copy, String name) {
        String r = copy.getChildText(name);
        copy.removeChild(name);
        return r;
    }

    public void reorderAminoAcidSequences(int[] order) {
        // Every amino acid operation throws, since the list holds nucleotide sequences only.
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void removeAminoAcidSequence(int index) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument aminoAcidSequence) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void reorderNucleotideSequences(int[] order) {
        // Each reorder bumps the revision, so two reorders take it from 0 to 2.
        GeneralUtilities.reorder(sequences, order);
        incrementOrderingRevisionNumber();
    }

    public void removeNucleotideSequence(int index) {
        sequences.remove(index);
        incrementOrderingRevisionNumber();
    }

    public void addNucleotideSequence(NucleotideSequenceDocument sequence) {
        // Adding or replacing leaves the ordering revision unchanged.
        sequences.add(sequence);
    }

    public void replaceNucleotideSequence(int index, NucleotideSequenceDocument replacement) {
        sequences.set(index, replacement);
    }

    public void replaceAminoAcidSequence(int index, AminoAcidSequenceDocument replacement) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    private void incrementOrderingRevisionNumber() {
        ++orderingRevisionNumber;
    }

    public int getOrderingRevisionNumber() {
        return orderingRevisionNumber;
    }
}

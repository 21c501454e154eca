/*
 * A document holding an ordered list of nucleotide sequences, plus a name, description and
 * creation date, exposed through the editable sequence-list interface. Every amino acid operation
 * throws UnsupportedOperationException. toHTML lists the members and warns when any GenBank member
 * has been modified. toXML and fromXML store everything under an INSDSet root: GenBank members are
 * written with their own serialiser and marked with isGb, and all other members go through
 * XMLSerializer. orderingRevisionNumber starts at 0, rises by one on each reorder or removal, and
 * is written only when it is above zero.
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

import jebl.util.ProgressListener;

import org.jdom.Element;

public class PopSetDocument implements PluginDocument, XMLSerializable.OldVersionCompatible, ExtendedEditableSequenceListDocument {
    /**
     * This stays null until setCreationDate or fromXML sets it, and toXML dereferences it, so it
     * must be set before serialising.
     */
    private Date creationDate;
    private String name;
    private String description;
    //revision number starts from zero and increments for each change to the ordering of the sequences.
    private int orderingRevisionNumber = 0;

    /**
     * Leaves the list empty and the name null; fromXML fills them in.
     */
    public PopSetDocument() {
    }

    private List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();

    /**
     * The list must not be empty and its first element must be a GenBankNucleotideSequence,
     * because the default name is that sequence's accession. The description starts out equal to
     * the name.
     */
    public PopSetDocument(List<NucleotideSequenceDocument> sequences) {
        // The elements are copied into this document's own list, so later changes to the caller's
        // list leave it untouched.
        this.nucleotideSequences.addAll(sequences);
        this.name = getFirstSequenceId();
        this.description = name;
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

    String getFirstSequenceId() {
        return ((GenBankNucleotideSequence) nucleotideSequences.get(0)).getAccession();
    }

    /**
     * Returns a copy, so changes must go through the add, remove, replace and reorder methods.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return new ArrayList<NucleotideSequenceDocument>(nucleotideSequences);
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

    /**
     * The URN is derived from the current name, so renaming the document changes its URN.
     */
    public URN getURN() {
        return new URN("sequenceList", "popset", getName());
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Only GenBankSequenceDocument members that report isModified are listed; other sequence types
     * are never flagged.
     */
    private List<String> getModifiedSequenceNames() {
        List<String> modifiedDocs = new ArrayList<String>();
        List<NucleotideSequenceDocument> sequences = getNucleotideSequences();
        for(NucleotideSequenceDocument sequence : sequences) {
            if(sequence instanceof GenBankSequenceDocument && ((GenBankSequenceDocument)sequence).isModified()) {
                modifiedDocs.add(sequence.getName());
            }            
        }
        return modifiedDocs;
    }

    public String toHTML() {
        StringBuilder toHTML = new StringBuilder();

        List<String> modifiedSequenceNames = getModifiedSequenceNames();
        // The warning paragraph appears only when at least one member is modified.
        if (modifiedSequenceNames.size() > 0) {
            toHTML.append("<p>")
                    .append("<img src='" + IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16()) + "'/>")
                    .append("&nbsp;")
                    .append("<i>This popset contains a <b>modified version</b> of ")
                    .append(StringUtilities.join(", ", modifiedSequenceNames))
                    .append("</i>")
                    .append("</p>")
                    .append("<br>");
        }

        toHTML.append("<h1>Popset ").append(getName()).append("</h1>");
        // The description is inserted into the HTML as is.
        if (description != null) {
            toHTML.append(getDescription());
        }

        toHTML.append("<p>This popset is made up of the following documents:</p>");
        toHTML.append("<ul>");
        for (NucleotideSequenceDocument sequence : nucleotideSequences) {
            String name = sequence.getName();
            toHTML.append("<li>").append(name).append(": ").append(sequence.getDescription()).append("</li>");
        }
        toHTML.append("</ul>");
        return toHTML.toString();
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Starts from Version6_0 and raises it to the highest version any member needs. An empty list
     * gives Version6_0.
     */
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        Geneious.MajorVersion majorVersionSupport = Geneious.MajorVersion.Version6_0;
        for (NucleotideSequenceDocument doc : nucleotideSequences) {
            majorVersionSupport = Geneious.MajorVersion.max(majorVersionSupport, versionSupportType.getVersionSupport(doc));
        }
        return majorVersionSupport;
    }

    @Override
    public Element toXML(Geneious.MajorVersion latestFileVersion, ProgressListener progress) {
        Element root = new Element("INSDSet");
        Utils.a(root, "name", getName());
        Utils.a(root, "description", getDescription());
        // The date is stored as epoch milliseconds in text form, and fromXML parses it back with
        // Long.parseLong.
        Utils.a(root, "created", "" + creationDate.getTime());
         Element sequences = new Element("sequences");

        for(NucleotideSequenceDocument doc : nucleotideSequences) {
            // GenBank members carry an isGb marker so that fromXML rebuilds them as
            // GenBankNucleotideSequence. The caller's progress listener is not passed on to the
            // members.
            if(doc instanceof GenBankNucleotideSequence) {
                Element xmlDoc = ((GenBankNucleotideSequence)doc).toXML(latestFileVersion, ProgressListener.EMPTY);
                Utils.a(xmlDoc, "isGb", "true");
                sequences.addContent(xmlDoc);
            }
            else {
                sequences.addContent(XMLSerializer.classToXML(latestFileVersion, "nucleotideSequence", doc, ProgressListener.EMPTY));
            }
        }
        // When the count is zero this element is left out, and fromXML reads a missing element as
        // 0, so a round trip keeps the value.
        if (orderingRevisionNumber > 0) {
            root.addContent(new Element("orderingRevisionNumber").setText("" + this.orderingRevisionNumber));
        }
        root.addContent(sequences);
        return root;
    }

    public void fromXML(Element root) throws XMLSerializationException {
        // Works on a clone so that the removals below leave the caller's element unchanged.
        root = (Element)root.clone();

        // name, description and created are removed so that, in the older layout, only sequence
        // elements remain as children of the root.
        name = getAndRemoveChildText(root, "name");
        description = getAndRemoveChildText(root, "description");
        String created = getAndRemoveChildText(root, "created");
        // A missing created element makes parseLong fail with NumberFormatException.
        creationDate = new Date(Long.parseLong(created));

        Element sequences = root.getChild("sequences");


        nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();


        if(sequences == null) {
            // older format: the sequences are direct children of the root
            @SuppressWarnings({"unchecked"})
            List<Element> seqElements = root.getChildren();
            for(Element seqXml : seqElements) {
                GenBankNucleotideSequence sequence = new GenBankNucleotideSequence();
                sequence.fromXML(seqXml); 
                nucleotideSequences.add(sequence);
            }
        } else {
            @SuppressWarnings({"unchecked"})
            List<Element> seqElements = sequences.getChildren();
            for(Element seqXml : seqElements) {
                // A child is rebuilt as a GenBank sequence if it is named INSDSeq or carries an
                // isGb child; every other child is restored through XMLSerializer.
                if("INSDSeq".equals(seqXml.getName()) || seqXml.getChild("isGb") != null) {
                    GenBankNucleotideSequence sequence = new GenBankNucleotideSequence();
                    sequence.fromXML(seqXml);
                    nucleotideSequences.add(sequence);
                }
                else {
                    nucleotideSequences.add(XMLSerializer.classFromXML(seqXml, NucleotideSequenceDocument.class));
                }
            }
        }
        // A document written with a count of 0, or in the older layout, has no such element and
        // resets to 0.
        String rev = root.getChildText("orderingRevisionNumber");
        orderingRevisionNumber = rev != null ? Integer.parseInt(rev) : 0;
    }

    /**
     * Removes only the first child with the given name and returns null when there is none.
     */
    private static String getAndRemoveChildText(Element root, String name) {
        String text = root.getChildText(name);
        root.removeChild(name);
        return text;
    }

    public void reorderAminoAcidSequences(int[] order) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void removeAminoAcidSequence(int index) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument sv) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    /**
     * The count is raised only after the reorder succeeds. For example, a new document at 0 that
     * is reordered once and then has a sequence removed ends at 2, and toXML writes 2.
     */
    public void reorderNucleotideSequences(int[] order) {
        GeneralUtilities.reorder(nucleotideSequences, order);
        incrementRevisionNumber();
    }

    /**
     * An out-of-range index throws before the count is raised.
     */
    public void removeNucleotideSequence(int index) {
        nucleotideSequences.remove(index);
        incrementRevisionNumber();
    }

    /**
     * Adding and replacing a sequence leave the ordering revision number unchanged.
     */
    public void addNucleotideSequence(NucleotideSequenceDocument sv) {
        nucleotideSequences.add(sv);
    }

    public void replaceNucleotideSequence(int pos, NucleotideSequenceDocument sv) {
        nucleotideSequences.set(pos, sv);
    }

    public void replaceAminoAcidSequence(int pos, AminoAcidSequenceDocument sv) {
         throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    private void incrementRevisionNumber() {
        orderingRevisionNumber++;
    }

    public int getOrderingRevisionNumber() {
        return orderingRevisionNumber;
    }
}

/*
 * Holds an ordered list of nucleotide sequences as one list document, shows it as HTML and writes
 * it to and reads it from XML. The list constructor copies the given sequences and takes both name
 * and description from the first sequence's popset id, so that list must be non-empty and start
 * with a GenBankNucleotideSequence. The creation date stays null until setCreationDate or fromXML
 * sets it, and toXML reads it. Every amino acid mutator throws UnsupportedOperationException.
 * Reordering and removing sequences raise an ordering revision number, which toXML writes only
 * when it is positive and fromXML reads back, defaulting to zero.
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
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * PopSet document is simply a container for a set of nucleotide sequences
 *
 */
public class PopSetDocument implements PluginDocument, XMLSerializable.OldVersionCompatible, ExtendedEditableSequenceListDocument {

    /**
     * Null until setCreationDate or fromXML assigns it; toXML calls getTime on it, so it must be
     * set before serialising.
     */
    private Date creationDate;
    private String name;
    private String description;

    /**
     * Counts reorders and removals since creation or the last fromXML; adding or replacing a
     * sequence leaves it unchanged.
     */
    private int orderingRevisionNumber = 0;

    //for xml
    public PopSetDocument() {

    }

    /**
     * The initialiser runs before either constructor body, so the no-argument path also starts
     * with an empty list; fromXML swaps in a fresh list rather than clearing this one.
     */
    private List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();

    /**
     * Copies the elements into this document's own list, so later changes to the caller's list do
     * not reach this document; the description starts out equal to the default name.
     */
    public PopSetDocument(List<NucleotideSequenceDocument> nucleotideSequences) {
        this.nucleotideSequences.addAll(nucleotideSequences);
        this.name = getDefaultName();
        this.description = this.name;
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

    /**
     * Throws IndexOutOfBoundsException on an empty list and ClassCastException if the first
     * sequence is not a GenBankNucleotideSequence.
     */
    String getDefaultName() {
        return ((GenBankNucleotideSequence)(nucleotideSequences.get(0))).getPopSetId();
    }

    /**
     * Returns a new list on each call, so callers cannot reorder or resize the stored list, though
     * the sequence objects themselves are shared.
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

    /**
     * No displayable fields are declared, so every id yields null.
     */
    public Object getFieldValue(String attributeId) {
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * The URN is derived only from the current name, so renaming changes it and two popsets with
     * the same name get equal URNs.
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
     * Only GenBank-backed sequences can be flagged; any other sequence type never appears in the
     * result.
     */
    private List<String> getModifiedSequenceNames() {
        List<String> result = new ArrayList<String>();
        for (NucleotideSequenceDocument doc : getNucleotideSequences()) {
            if(doc instanceof GenBankSequenceDocument && ((GenBankSequenceDocument)doc).isLocallyModified()) {
                result.add(doc.getName());
            }
        }
        return result;
    }

    /**
     * The warning paragraph appears only when at least one sequence is locally modified; for
     * modified sequences named A and B it lists "A, B". The description is appended as-is when
     * non-null, then one list item per sequence in stored order.
     */
    public String toHTML() {
        StringBuilder html = new StringBuilder();
        List<String> modifiedNames = getModifiedSequenceNames();
        if(modifiedNames.size() > 0) {
            html.append("<p><img src='").append(IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16())).append("'/>&nbsp;")
                .append("<i>This popset contains a <b>modified version</b> of ")
                .append(StringUtilities.join(", ", modifiedNames))
                .append("</i></p><br>");
        }

        html.append("<h1>Popset ").append(getName()).append("</h1>");
        if(description != null){
            html.append(getDescription());
        }
        html.append("<p>This popset is made up of the following documents:</p><ul>");
        for(NucleotideSequenceDocument nt : nucleotideSequences) {
            String name = nt.getName();
            html.append("<li>").append(name).append(": ").append(nt.getDescription()).append("</li>");
        }
        html.append("</ul>");
        return html.toString();
    }

    public Element toXML() {
        // Serialises for the running major version with no progress reporting.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Starts at Version6_0 and raises it to the highest version any member sequence needs, so an
     * empty list yields Version6_0 and the result is never lower.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        Geneious.MajorVersion version = Geneious.MajorVersion.Version6_0;
        for(NucleotideSequenceDocument doc : nucleotideSequences) {
            version = Geneious.MajorVersion.max(version, versionSupportType.getVersionSupport(doc));
        }
        return version;
    }

    /**
     * The root holds name, description and the creation time in milliseconds as text, then the
     * optional revision element, then the sequences. GenBank sequences use their own XML form plus
     * an isGb marker child so that fromXML picks the GenBank parser again; any other sequence goes
     * through XMLSerializer under the name nucleotideSequence.
     */
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        Element rootEl = new Element("INSDSet");
        XmlUtilities.addTextElement(rootEl, "name", getName());
        XmlUtilities.addTextElement(rootEl, "description", getDescription());
        XmlUtilities.addTextElement(rootEl, "created", creationDate.getTime() + "");

        Element seqsEl = new Element("sequences");
        for (NucleotideSequenceDocument doc : nucleotideSequences){
            if(doc instanceof GenBankNucleotideSequence) {
                Element sequence = ((GenBankNucleotideSequence)doc).toXML(version, ProgressListener.EMPTY);
                XmlUtilities.addTextElement(sequence, "isGb", "true");
                seqsEl.addContent(sequence);
            }else {
                Element nucEl = XMLSerializer.classToXML(version, "nucleotideSequence", doc, ProgressListener.EMPTY);
                seqsEl.addContent(nucEl);
            }
        }

        if (orderingRevisionNumber > 0) {
            rootEl.addContent(new Element("orderingRevisionNumber").setText(orderingRevisionNumber + ""));
        }

        rootEl.addContent(seqsEl);
        return rootEl;
    }

    /**
     * Works on a clone so that removing the header children does not alter the caller's element.
     * With no sequences wrapper, every child left after the removals is parsed as a GenBank
     * sequence, which is why the headers must be removed first.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        Element el = (Element)element.clone();
        name = getAndRemoveChildText(el, "name");
        description = getAndRemoveChildText(el, "description");
        String createdDateStr = getAndRemoveChildText(el, "created");
        // A missing created element gives null text, and Long.parseLong then throws
        // NumberFormatException.
        creationDate = new Date(Long.parseLong(createdDateStr));
        Element seqsEl = el.getChild("sequences");
        nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
        if(seqsEl == null) {
            List<Element> docEls = el.getChildren();
            for(Element docEl : docEls) {
                GenBankNucleotideSequence doc = new GenBankNucleotideSequence();
                doc.fromXML(docEl);
                nucleotideSequences.add(doc);
            }
        }else {
            List<Element> docEls = seqsEl.getChildren();
            for(Element docEl : docEls) {
                // An INSDSeq element or an isGb marker selects the GenBank parser; anything else
                // is handed to XMLSerializer as a generic nucleotide sequence.
                if("INSDSeq".equals(docEl.getName()) || docEl.getChild("isGb") != null) {
                    GenBankNucleotideSequence doc = new GenBankNucleotideSequence();
                    doc.fromXML(docEl);
                    nucleotideSequences.add(doc);
                }else {
                    NucleotideSequenceDocument doc = XMLSerializer.classFromXML(docEl, NucleotideSequenceDocument.class);
                    nucleotideSequences.add(doc);
                }
            }
        }

        // Read from the original element, not the clone; when it is absent the count resets to
        // zero, for example after loading XML that never had reorders.
        String revNumberString = element.getChildText("orderingRevisionNumber");
        if (revNumberString != null) {
            orderingRevisionNumber = Integer.parseInt(revNumberString);
        } else {
            orderingRevisionNumber = 0;
        }
    }

    /**
     * Returns null when no child has that name; removeChild drops only the first child with that
     * name.
     */
    private static String getAndRemoveChildText(Element el, String elName) {
        String text = el.getChildText(elName);
        el.removeChild(elName);
        return text;
    }

    public void reorderAminoAcidSequences(int[] newOrder) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void removeAminoAcidSequence(int index) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument doc) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    /**
     * For example, a fresh document at revision 0 goes to 1 after a reorder and to 2 after a
     * following removal.
     */
    public void reorderNucleotideSequences(int[] newOrder) {
        GeneralUtilities.reorder(nucleotideSequences, newOrder);
        incrementOrderingRevisionNumber();
    }

    public void removeNucleotideSequence(int index) {
        nucleotideSequences.remove(index);
        incrementOrderingRevisionNumber();
    }

    /**
     * Adding does not touch the revision number, and neither does replacing below.
     */
    public void addNucleotideSequence(NucleotideSequenceDocument doc) {
        nucleotideSequences.add(doc);
    }

    public void replaceNucleotideSequence(int index, NucleotideSequenceDocument doc) {
        nucleotideSequences.set(index, doc);
    }

    public void replaceAminoAcidSequence(int index, AminoAcidSequenceDocument doc) {
        throw new UnsupportedOperationException("PopSet documents contain nucleotide sequences only");
    }

    private void incrementOrderingRevisionNumber() {
        orderingRevisionNumber++;
    }

    public int getOrderingRevisionNumber() {
        return orderingRevisionNumber;
    }
}

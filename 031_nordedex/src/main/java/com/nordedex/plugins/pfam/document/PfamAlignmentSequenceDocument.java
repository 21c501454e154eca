/*
 * Holds one gapped amino-acid sequence taken from a Pfam alignment, together with its UniProt
 * accession, name, owning domain name, start and end. Subclasses supply the description texts,
 * summary, HTML and XML element name. This class turns those descriptions into displayable fields,
 * writes all seven values to XML and reads them back. The constructor does not take the sequence,
 * so it must be given through setSequenceString before equals, hashCode or copyWithoutGaps are
 * used.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public abstract class PfamAlignmentSequenceDocument implements AminoAcidSequenceDocument {
    public String domainName;
    public String name;
    public String accession;
    public String sequence;
    /**
     * The five-argument constructor sets this to the construction time, and fromXML reads it back;
     * the no-argument constructor leaves it null until fromXML runs.
     */
    private Date date;
    public int start, end;

    public PfamAlignmentSequenceDocument() {
    }

    public PfamAlignmentSequenceDocument(String domainName, String name, String accession, int start, int end){
        this.domainName = domainName;
        this.name = name;
        this.accession = accession;
        this.start = start;
        this.end = end;
        this.date = new Date();
    }

    /**
     * Built from name alone, so domainName, accession and the start/end range play no part in the
     * URN.
     */
    public URN getURN() {
        return new URN("pfam","domainsequence", name);
    }

    public abstract PfamAlignmentSequenceDocument copyWithoutGaps();

    public abstract String getDomainDescription();

    public abstract String getAccessionDescription();

    /**
     * Field codes shared by getDisplayableFields and getFieldValue; both must use the same strings
     * for a field's value to be found.
     */
    public String domainNameKey = "domain_name";
    public String accessionKey = "accession";

    @Override
    public List getDisplayableFields() {
        List fields = new ArrayList();
        DocumentField domainName = DocumentField.createStringField("Domain name",
                getDomainDescription(), domainNameKey);
        fields.add(domainName);
        DocumentField accession = DocumentField.createStringField("Accession",
                getAccessionDescription(), accessionKey);
        fields.add(accession);
        return fields;
    }

    /**
     * Any code other than the two keys yields null.
     */
    @Override
    public Object getFieldValue(String fieldCode) {
        if(fieldCode.equals(domainNameKey))
            return domainName;
        else if(fieldCode.equals(accessionKey))
            return accession;        
        else
            return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Date creationDate() {
        return date;
    }

    @Override
    public String getSequenceString() {
        return sequence;
    }

    @Override
    public List getSequenceAnnotations() {
        return Collections.emptyList();
    }

    /**
     * Writes the date as epoch milliseconds and start and end as decimal text so fromXML can parse
     * them back; the child names here must match the ones read in fromXML.
     */
    @Override
    public org.jdom.Element toXML() {
        org.jdom.Element gui = new org.jdom.Element(getElementName());
        Utils.addTextElement(gui, "date", Long.toString(this.date.getTime()));
        Utils.addTextElement(gui, "sequence", this.sequence);
        Utils.addTextElement(gui, "accession", this.accession);
        Utils.addTextElement(gui, "name", this.name);
        Utils.addTextElement(gui, "domainName", this.domainName);
        Utils.addTextElement(gui, "start", Integer.toString(this.start));
        Utils.addTextElement(gui, "end", Integer.toString(this.end));

        return gui;
    }

    @Override
    public void fromXML(org.jdom.Element gui) throws XMLSerializationException {
        // Every child is required: getChildText returns null for a missing element, and
        // Long.valueOf or Integer.valueOf then throws NumberFormatException.
        date = new Date(Long.valueOf(gui.getChildText("date")));
        accession = gui.getChildText("accession");
        name = gui.getChildText("name");
        sequence = gui.getChildText("sequence");
        domainName = gui.getChildText("domainName");
        start = Integer.valueOf(gui.getChildText("start"));
        end = Integer.valueOf(gui.getChildText("end"));
    }
    public abstract String getElementName();

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setSequenceString(String sequenceString){
        this.sequence = sequenceString;
    }

    public String getAccession() {
        return accession;
    }

    /**
     * Compares all seven values including the creation date, so two documents built from the same
     * data at different moments are unequal. The date is kept to the millisecond through XML, so a
     * reloaded copy can still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;
        if(!getClass().equals(o.getClass()))
            return false;
        PfamAlignmentSequenceDocument other = (PfamAlignmentSequenceDocument)o;
        if(!date.equals(other.date))
            return false;
        if(!accession.equals(other.accession))
            return false;
        if(!name.equals(other.name))
            return false;
        if(!sequence.equals(other.sequence))
            return false;
        if(!domainName.equals(other.domainName))
            return false;
        if(start != other.start)
            return false;
        if(end != other.end)
            return false;
        return true;
    }

    /**
     * Combines the same fields as equals with the usual multiplier 31, so equal documents hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = date.hashCode();
        result = 31 * result + accession.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + sequence.hashCode();
        result = 31 * result + domainName.hashCode();
        result = 31 * result + start;
        result = 31 * result + end;
        return result;
    }
}

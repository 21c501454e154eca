/*
 * Records where one Pfam domain lies on a sequence, as start and end positions plus the domain's
 * accession and name. It serializes those four values to a JDOM element and back, uses all four in
 * equals and hashCode, and orders entries by start position alone through compareTo.
 */
package com.nordedex.plugins.pfam;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.pfam.domain.DomainEntry;
import com.nordedex.utilities.Utils;

import org.jdom.Element;

public class PfamDomainEntry implements DomainEntry, XMLSerializable, Comparable {
    private int start;
    private int end;
    private String accession;
    private String name;

    public PfamDomainEntry()
    {

    }

    public PfamDomainEntry(int aStart, int anEnd, String anAccession, String aName)
    {
        start = aStart;
        end = anEnd;
        accession = anAccession;
        name = aName;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public String getName()
    {
        return name;
    }

    public String getAccession()
    {
        return accession;
    }

    public Element toXML()
    {
        Element out = new Element("PfamDomainEntry");
        Utils.addTextElement(out, "accession", accession);
        Utils.addTextElement(out, "name", name);
        Utils.addTextElement(out, "start", Integer.toString(start));
        Utils.addTextElement(out, "end", Integer.toString(end));
        return out;
    }

    public void fromXML(Element anElement) throws XMLSerializationException
    {
        accession = anElement.getChildText("accession");
        name = anElement.getChildText("name");
        // Positions are stored as decimal text, so a missing or non-numeric child makes
        // Integer.valueOf throw NumberFormatException.
        start = Integer.valueOf(anElement.getChildText("start"));
        end = Integer.valueOf(anElement.getChildText("end"));
    }

    /**
     * Ties return 0 whatever the end, accession or name, so sorting orders entries by where they
     * begin along the sequence.
     */
    public int compareStart(PfamDomainEntry anOther)
    {
        if(start < anOther.start)
            return -1;
        else if(start > anOther.start)
            return 1;
        else
            return 0;
    }

    public int hashCode()
    {
        // For accession "A", name "B", start 10 and end 20: 65, then 65*31+66 = 2081, then
        // 2081*31+10 = 64521, then 64521*31+20 = 2000171.
        int out = accession.hashCode();
        out = ((31 * out) + name.hashCode());
        out = ((31 * out) + start);
        out = ((31 * out) + end);
        return out;
    }

    public boolean equals(Object anOther)
    {
        if(anOther == null)
            return false;
        else if(!getClass().equals(anOther.getClass()))
            return false;

        PfamDomainEntry castedOther = (PfamDomainEntry)anOther;

        if(!accession.equals(castedOther.accession))
            return false;

        if(!name.equals(castedOther.name))
            return false;

        if(start != castedOther.start || end != castedOther.end)
            return false;

        return true;
    }

    public int compareTo(Object o)
    {
        // The cast throws ClassCastException for anything that is not a PfamDomainEntry.
        return compareStart((PfamDomainEntry)o);
    }
}

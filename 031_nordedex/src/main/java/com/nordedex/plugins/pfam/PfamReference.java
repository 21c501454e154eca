/*
 * Holds one literature reference for Pfam data: its number, title, comment, PubMed accession,
 * author and location. The fields are public and also have getters. toXML and fromXML map each
 * field to a child of a "reference" element under the same name. equals and hashCode compare all
 * six values and dereference every string field, so they expect each string to be non-null.
 */
package com.nordedex.plugins.pfam;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.utilities.Utils;

import org.jdom.Element;

public class PfamReference implements XMLSerializable
{
    public int number;
    public String title;
    public String comment;
    public String pubMedAccession;
    public String author;
    public String location;

    /**
     * Leaves the strings null and number at zero until fromXML fills them.
     */
    public PfamReference()
    {

    }

    public PfamReference(int aNumber, String aTitle, String aComment, String aPubMedAccession, String anAuthor, String aLocation)
    {
        number = aNumber;
        title = aTitle;
        comment = aComment;
        pubMedAccession = aPubMedAccession;
        author = anAuthor;
        location = aLocation;
    }

    public Element toXML()
    {
        Element out = new Element("reference");
        // number is written as decimal text, and fromXML parses it back with Integer.valueOf.
        Utils.addTextElement(out, "number", Integer.toString(number));
        Utils.addTextElement(out, "title", title);
        Utils.addTextElement(out, "comment", comment);
        Utils.addTextElement(out, "pubMedAccession", pubMedAccession);
        Utils.addTextElement(out, "author", author);
        Utils.addTextElement(out, "location", location);
        return out;
    }

    public void fromXML(Element anElement) throws XMLSerializationException
    {
        // A missing or non-numeric number child makes Integer.valueOf throw NumberFormatException,
        // while absent string children simply become null.
        number = Integer.valueOf(anElement.getChildText("number"));
        title = anElement.getChildText("title");
        comment = anElement.getChildText("comment");
        pubMedAccession = anElement.getChildText("pubMedAccession");
        author = anElement.getChildText("author");
        location = anElement.getChildText("location");
    }

    public int getNumber()
    {
        return number;
    }

    public String getTitle()
    {
        return title;
    }

    public String getComment()
    {
        return comment;
    }

    public String getPubMedAccession()
    {
        return pubMedAccession;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getLocation()
    {
        return location;
    }

    public int hashCode()
    {
        // Each step multiplies by 31 before adding, so field order matters: swapping the title and
        // comment values between two references changes the hash. number is mixed in last as its
        // plain int value.
        int out = title.hashCode();
        out = ((31 * out) + comment.hashCode());
        out = ((31 * out) + pubMedAccession.hashCode());
        out = ((31 * out) + author.hashCode());
        out = ((31 * out) + location.hashCode());
        out = ((31 * out) + number);
        return out;
    }

    public boolean equals(Object anOther)
    {
        if(anOther == null)
            return false;
        else if(!getClass().equals(anOther.getClass()))
            return false;

        PfamReference castedOther = (PfamReference)anOther;

        // The same six fields as hashCode are compared, so equal references always produce equal
        // hashes.
        if(!title.equals(castedOther.title))
            return false;

        if(!comment.equals(castedOther.comment))
            return false;

        if(!pubMedAccession.equals(castedOther.pubMedAccession))
            return false;

        if(!author.equals(castedOther.author))
            return false;

        if(!location.equals(castedOther.location))
            return false;

        if(number != castedOther.number)
            return false;

        return true;
    }
}

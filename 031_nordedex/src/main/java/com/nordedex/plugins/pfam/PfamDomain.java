/*
 * Holds the descriptive fields of one Pfam domain (accession, name, author, description and
 * comment) and converts them to and from a JDOM element. toXML writes each field as a named child
 * text element and fromXML reads the same names back, so the two must change together. equals and
 * hashCode use the same five fields, treating description and comment as optional and the other
 * three as required.
 */
package com.nordedex.plugins.pfam;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.utilities.Utils;

import org.jdom.Element;

public class PfamDomain implements XMLSerializable
{
    private String accession;
    private String name;
    private String description;
    private String comment;
    private String author;

    /**
     * Leaves every field null; fromXML then fills them from a stored element.
     */
    public PfamDomain()
    {

    }

    public PfamDomain(String anAccession, String aName, String anAuthor, String aDescription, String aComment)
    {
        accession = anAccession;
        name = aName;
        author = anAuthor;
        description = aDescription;
        comment = aComment;
    }

    public String getAccession()
    {
        return accession;
    }

    public String getName()
    {
        return name;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getDescription()
    {
        return description;
    }

    public String getComment()
    {
        return comment;
    }

    public Element toXML()
    {
        // fromXML never checks this element name, so any element with these children is read the
        // same way.
        Element out = new Element("PfamADomain");
        Utils.addTextElement(out, "accession", accession);
        Utils.addTextElement(out, "name", name);
        Utils.addTextElement(out, "description", description);
        Utils.addTextElement(out, "comment", comment);
        Utils.addTextElement(out, "author", author);
        return out;
    }

    public void fromXML(Element anElement) throws XMLSerializationException
    {
        // getChildText gives null for a missing child, leaving that field null; equals and
        // hashCode require accession, name and author to be non-null.
        accession = anElement.getChildText("accession");
        name = anElement.getChildText("name");
        description = anElement.getChildText("description");
        comment = anElement.getChildText("comment");
        author = anElement.getChildText("author");
    }

    public int hashCode()
    {
        // A null comment or description is skipped rather than mixed in, which keeps the hash
        // consistent with equals, where two nulls match.
        int out = accession.hashCode();
        if(comment != null)
            out = (31 * out) + comment.hashCode();
        out = ((31 * out) + name.hashCode());
        out = ((31 * out) + author.hashCode());
        if(description != null)
            out = ((31 * out) + description.hashCode());
        return out;
    }

    public boolean equals(Object anOther)
    {
        if(anOther == null)
            return false;
        else if(!getClass().equals(anOther.getClass()))
            return false;

        PfamDomain castedOther = (PfamDomain)anOther;

        // Required fields are compared directly; optional ones match only when both are null or
        // both are equal.
        if(!accession.equals(castedOther.accession))
            return false;

        if(comment == null)
        {
            if(castedOther.comment != null)
                return false;
        }
        else if(!comment.equals(castedOther.comment))
            return false;

        if(!name.equals(castedOther.name))
            return false;

        if(!author.equals(castedOther.author))
            return false;

        if(description == null)
        {
            if(castedOther.description != null)
                return false;
        }
        else if(!description.equals(castedOther.description))
            return false;

        return true;
    }
}

/*
 * Presents a Pfam domain as a publication record: the abstract joins the domain's description and
 * comment, the title reuses the document name, and the author string becomes a list of Author
 * objects. The parent constructor supplies the domain these methods read.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.plugins.pfam.referenceviewer.ReferenceSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class PfamADomainDocument extends PfamDomainDocument implements PublicationDocument, ReferenceSource
{

    public PfamADomainDocument()
    {
    }

    public PfamADomainDocument(PfamDomain domain, List<PfamAlignmentSequenceDocument> alignmentSequenceDocuments, List<PfamReference> referenceList)
    {
        super(domain, alignmentSequenceDocuments, referenceList);
    }

    /*-------------------------------------------------------------------
    |    PublicationDocument methods
    +------------------------------------------------------------------*/
    public String getAbstract()
    {
        return domain.getDescription() + "\n\n" + domain.getComment();
    }

    public String getTitle()
    {
        return getName();
    }

    public Date getPublicationDate()
    {
        // No date is taken from the domain, so callers get null.
        return null;
    }

    public List<Author> getAuthors()
    {
        List<Author> authors = new ArrayList<Author>();
        String omdomAuthor = domain.getAuthor();
        // Authors are split on a comma and one space, so "A B, C D" gives two entries.
        String[] omdomAuthors = omdomAuthor.split(", ");
        for(String author : omdomAuthors)
        {
            // each author is written as "<last name> <first name>"
            String[] parts = author.split(" ");
            // An entry with no space makes parts[1] throw ArrayIndexOutOfBoundsException, and any
            // words after the second are ignored.
            authors.add(new Author(null, parts[1], parts[0]));
        }
        return authors;
    }
}

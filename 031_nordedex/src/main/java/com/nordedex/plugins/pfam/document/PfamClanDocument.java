/*
 * Presents a Pfam clan as a document. Its metadata lives in a PfamDomain, alongside a list of
 * PfamReference objects and a list of member domain accessions held as strings. Field lookups, the
 * name, the summary and the HTML all read from that PfamDomain. toXML and fromXML write and
 * rebuild all three parts plus the creation date. equals and hashCode use every one of these, so
 * they need the fields set by the full constructor or fromXML.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.plugins.pfam.domain.ClanDocument;
import com.nordedex.plugins.pfam.referenceviewer.HasReferences;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class PfamClanDocument implements ClanDocument, HasReferences {
    /**
     * Holds the clan's own metadata; only its accession, id, description, author and comment are
     * read here.
     */
    private PfamDomain domain;
    private List references;
    /**
     * Member domain accessions as plain strings; toHTML and toXML cast the list to List<String>,
     * so elements of any other type throw ClassCastException there.
     */
    private List domains;
    private Date date;

    public PfamClanDocument() {
    }

    public PfamClanDocument(PfamDomain domain, List references, List domains) {
        this.domain = domain;
        this.date = new Date();
        this.references = references;
        this.domains = domains;
    }

    /**
     * The codes here must match the branches in getFieldValue.
     */
    public List getDisplayableFields() {
        List fields = new ArrayList();
        fields.add(DocumentField.createStringField("Pfam Accession",
                                                   "Accession", "acc"));
        fields.add(DocumentField.createStringField("ID", "ID (name)", "id"));
        fields.add(DocumentField.createStringField("Description", "Description", "desc"));
        fields.add(DocumentField.createStringField("Author", "Author", "auth"));
        fields.add(DocumentField.createStringField("Comment", "Comment", "comment"));
        return fields;
    }

    public Object getFieldValue(String fieldCode) {
        // Unrecognized codes return null.
        if(fieldCode.equals("acc"))
            return domain.getAccession();
        else if(fieldCode.equals("id"))
            return domain.getId();
        else if(fieldCode.equals("desc"))
            return domain.getDescription();
        else if(fieldCode.equals("auth"))
            return domain.getAuthor();
        else if(fieldCode.equals("comment"))
            return domain.getComment();
        else
            return null;
    }

    public String getName() {
        return domain.getId();
    }

    @Override
    public URN getURN() {
        return new URN("pfam","pfam-c", domain.getAccession());
    }

    public Date creationDate() {
        return date;
    }

    public String getSummary() {
        return domain.getAccession() + ": " + domain.getId();
    }

    @Override
    public String toHTML() {
        StringBuilder ret = new StringBuilder();
        // The summary comes first in bold, for example "C1: Foo" for accession C1 and id Foo.
        // Author, description and comment follow, then one list item per member accession.
        ret.append("<p><b>").append(getSummary()).append("</b></p>");
        ret.append("<P>").append("Author: ").append(domain.getAuthor()).append("</P>");
        ret.append("<P>").append("Description: ").append(domain.getDescription()).append("</P>");
        ret.append("<P>").append("Comment: ").append(domain.getComment()).append("</P>");
        ret.append("<P>").append("Domains: <UL>");
        for(String domain : (List<String>)domains) {
            ret.append("<LI>").append(domain).append("</LI>");
        }
        ret.append("</UL></P>");
        return ret.toString();
    }

    public org.jdom.Element toXML() {
        // Layout: the domain's own XML, a date child in epoch milliseconds, a references element
        // with one child per reference, and a domains element whose domain children each wrap an
        // accession.
        org.jdom.Element gui = new org.jdom.Element("PfamClanDocument");
        gui.addContent(domain.toXML());
        Utils.addTextElement(gui, "date", Long.toString(this.date.getTime()));

        org.jdom.Element referenceRoot = new org.jdom.Element("references");
        for(PfamReference reference : (List<PfamReference>)references) {
            referenceRoot.addContent(reference.toXML());
        }
        gui.addContent(referenceRoot);
        org.jdom.Element domainsRoot = new org.jdom.Element("domains");
        for(String domain : (List<String>)domains) {
            org.jdom.Element domainElement = new org.jdom.Element("domain");
            Utils.addTextElement(domainElement, "accession", domain);
            domainsRoot.addContent(domainElement);
        }
        gui.addContent(domainsRoot);
        return gui;
    }

    public void fromXML(org.jdom.Element gui) throws XMLSerializationException {
        domain = new PfamDomain();
        // A document written by toXML reads back only if PfamDomain.toXML produces an element
        // named PfamADomain.
        domain.fromXML(gui.getChild("PfamADomain"));
        
        org.jdom.Element referenceRoot = gui.getChild("references");
        references = new ArrayList();
        // Every child element of references is parsed as a reference in document order, so the
        // list keeps its serialized order; a missing references element makes getChild return null
        // and this loop throw NullPointerException.
        for(org.jdom.Element referenceElement : (List<org.jdom.Element>)referenceRoot.getChildren()) {
            PfamReference reference = new PfamReference();
            reference.fromXML(referenceElement);
            references.add(reference);
        }

        org.jdom.Element domainsRoot = gui.getChild("domains");
        domains = new ArrayList();
        // Only the accession child of each domain element is read, and any other content is
        // ignored; the domains element must be present, as with references.
        for(org.jdom.Element domainElement : (List<org.jdom.Element>)domainsRoot.getChildren()) {
            String domain = domainElement.getChildText("accession");
            domains.add(domain);
        }
        // A missing date child makes Long.valueOf throw NumberFormatException.
        date = new Date(Long.valueOf(gui.getChildText("date")));
    }

    public List getReferences() {
        return references;
    }

    public List getDomains() {
        return domains;
    }

    /**
     * Uses the same four fields as equals. List hashes depend on element order, so reordered
     * members give a different hash.
     */
    @Override
    public int hashCode() {
        int result = date.hashCode();
        result = 31 * result + domains.hashCode();
        result = 31 * result + domain.hashCode();
        result = 31 * result + references.hashCode();
        return result;
    }

    /**
     * List comparisons are order-sensitive, and the date makes separately created clans with
     * identical content unequal.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;
        if(!getClass().equals(o.getClass()))
            return false;
        PfamClanDocument other = (PfamClanDocument)o;
        if(!date.equals(other.date))
            return false;
        if(!domains.equals(other.domains))
            return false;
        if(!domain.equals(other.domain))
            return false;
        if(!references.equals(other.references))
            return false;
        return true;
    }
}

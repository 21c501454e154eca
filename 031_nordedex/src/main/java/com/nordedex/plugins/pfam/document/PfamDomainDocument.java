/*
 * Base for Pfam domain alignments. It wraps a PfamDomain's metadata, the aligned
 * PfamAlignmentSequenceDocument rows and a list of PfamReference objects, and presents them both
 * as a sequence alignment and as a publication. Each row i can be linked to another document
 * through referencedUrns; until a URN is set, getReferencedDocument builds a gap-free document
 * from the row instead. Subclasses name the XML root through getDocumentType and may change the
 * name and URN. The XML holds metadata, date, rows and references but not the linked URNs, so
 * links start empty again after fromXML.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.plugins.pfam.referenceviewer.HasReferences;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public abstract class PfamDomainDocument extends SequenceAlignmentDocument implements HasReferences, PublicationDocument {
    private Date date;
    private PfamDomain domain;
    private List sequences;
    private List references;
    /**
     * Kept index-aligned with sequences, one slot per row; each slot stays null until
     * setReferencedDocument stores a linked document's URN.
     */
    private List referencedUrns;
    private List referencedDocuments;
    public PfamDomainDocument() {
    }

    public PfamDomainDocument(PfamDomain domain, List sequences, List references) {
        this.domain = domain;
        this.sequences = sequences;
        this.references = references;
        this.date = new Date();
        // An ArrayList created with a capacity is still empty, and set(i, ...) needs an existing
        // element, so each list is padded with one null per sequence; three sequences give [null,
        // null, null].
        referencedUrns = new ArrayList(sequences.size());
        for(int i = 0; i < sequences.size(); i++) {
            referencedUrns.add(null);
        }
        referencedDocuments = new ArrayList(sequences.size());
        for(int i = 0; i < sequences.size(); i++) {
            referencedDocuments.add(null);
        }
    }

    /**
     * Only the URN is kept, not the document. An index at or beyond the sequence count returns
     * false and changes nothing.
     */
    @Override
    public boolean setReferencedDocument(int i, AnnotatedPluginDocument sequence) {
        if(i < referencedUrns.size()) {
            referencedUrns.set(i, sequence.getURN());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public AnnotatedPluginDocument getReferencedDocument(int i) {
        // With a URN set, the document is looked up by that URN on every call. Without one, a new
        // gap-free document is generated on every call and recorded at index i in
        // referencedDocuments.
        URN sequence = (URN)referencedUrns.get(i);
        if(sequence == null) {
            // No referenced document set yet: build one from the ungapped sequence
            AnnotatedPluginDocument generatedSequence = DocumentUtilities.createAnnotatedPluginDocument(((PfamAlignmentSequenceDocument)sequences.get(i)).copyWithoutGaps());
            referencedDocuments.set(i, generatedSequence);
            return generatedSequence;
        } else {
            return DocumentUtilities.getDocumentByURN(sequence);
        }
    }

    /**
     * The codes must match the branches in getFieldValue, which returns null for any other code.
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

    public int getNumberOfSequences() {
        return sequences.size();
    }

    /**
     * Rows are cast to SequenceDocument here and to PfamAlignmentSequenceDocument in toXML and
     * getReferencedDocument, so the list must hold PfamAlignmentSequenceDocument instances.
     */
    public SequenceDocument getSequence(int i) {
        return (SequenceDocument)sequences.get(i);
    }

    public String getName() {
        // Joins the accession and id with ": ", for example "A1: Foo"; subclasses may append to
        // it.
        return domain.getAccession() + ": " + domain.getId();
    }

    public Date creationDate() {
        return date;
    }

    public String getSummary() {
        return getName();
    }

    public abstract String getDocumentType();

    public org.jdom.Element toXML() {
        // The subclass supplies the root element name, so full, seed and B documents serialize
        // under different names.
        org.jdom.Element gui = new org.jdom.Element(getDocumentType());
        gui.addContent(domain.toXML());
        Utils.addTextElement(gui, "date", Long.toString(this.date.getTime()));

        org.jdom.Element sequencesRoot = new org.jdom.Element("sequences");
        for(PfamAlignmentSequenceDocument sequence : (List<PfamAlignmentSequenceDocument>)sequences) {
            sequencesRoot.addContent(sequence.toXML());
        }
        gui.addContent(sequencesRoot);

        org.jdom.Element referenceRoot = new org.jdom.Element("references");
        for(PfamReference reference : (List<PfamReference>)references) {
            referenceRoot.addContent(reference.toXML());
        }
        gui.addContent(referenceRoot);

        return gui;
    }

    public void fromXML(org.jdom.Element gui) throws XMLSerializationException {
        domain = new PfamDomain();
        // Expects the metadata under a child named PfamADomain. The sequences and references
        // elements must also be present, because getChild returns null for a missing child and the
        // loops below then throw NullPointerException.
        domain.fromXML(gui.getChild("PfamADomain"));
        org.jdom.Element sequencesRoot = gui.getChild("sequences");
        sequences = new ArrayList();
        for(org.jdom.Element sequenceElement : (List<org.jdom.Element>)sequencesRoot.getChildren()) {
            PfamAAlignmentSequenceDocument sequence = new PfamAAlignmentSequenceDocument();
            sequence.fromXML(sequenceElement);
            sequences.add(sequence);
        }
        org.jdom.Element referenceRoot = gui.getChild("references");
        references = new ArrayList();
        for(org.jdom.Element referenceElement : (List<org.jdom.Element>)referenceRoot.getChildren()) {
            PfamReference reference = new PfamReference();
            reference.fromXML(referenceElement);
            references.add(reference);

        }
        date = new Date(Long.valueOf(gui.getChildText("date")));

        // Rebuilt only after the sequences are loaded, because the padding size depends on them;
        // any links set before fromXML are dropped.
        referencedUrns = new ArrayList(sequences.size());
        for(int i = 0; i < sequences.size(); i++) {
            referencedUrns.add(null);
        }
        referencedDocuments = new ArrayList(sequences.size());
        for(int i = 0; i < sequences.size(); i++) {
            referencedDocuments.add(null);
        }

    }

    public List getReferences() {
        return references;
    }

    public String getAccession() {
        return domain.getAccession();
    }

    /**
     * Uses the same fields as equals. The creation date is included, so separately built documents
     * with identical content differ.
     */
    @Override
    public int hashCode() {
        int result = date.hashCode();
        result = 31 * result + domain.hashCode();
        result = 31 * result + sequences.hashCode();
        result = 31 * result + references.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;
        if(!getClass().equals(o.getClass()))
            return false;
        PfamDomainDocument other = (PfamDomainDocument)o;
        if(!date.equals(other.date))
            return false;
        if(!domain.equals(other.domain))
            return false;
        if(!sequences.equals(other.sequences))
            return false;
        if(!references.equals(other.references))
            return false;
        return true;
    }

    @Override
    public String getAbstract() {
        // Description and comment are separated by a blank line, so "D" and "C" give "D\n\nC".
        return domain.getDescription() + "\n\n" + domain.getComment();
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public Date getPublicationDate() {
        return null;
    }

    /**
     * Each entry must contain a space, or split[1] throws ArrayIndexOutOfBoundsException; a null
     * author string throws NullPointerException. "Doe J, Roe AB" yields Author(null, "J", "Doe")
     * and Author(null, "AB", "Roe"), and any text after a second space in an entry is dropped.
     */
    @Override
    public List getAuthors() {
        List authors = new ArrayList();
        String authorString = domain.getAuthor();
        // Authors are a ", " separated list; each entry is split on a space into two parts
        String[] singleAuthors = authorString.split(", ");
        for(String singleAuthor : singleAuthors) {
            String[] split = singleAuthor.split(" ");
            Author author = new Author(null, split[1], split[0]);
            authors.add(author);
        }
        return authors;
    }

}

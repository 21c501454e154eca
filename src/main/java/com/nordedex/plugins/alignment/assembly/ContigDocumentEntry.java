/*
 * Records an assembled contig by its URN, its name and one entry for each sequence row of its
 * alignment, and converts that record to and from a JDOM element. One constructor reads a live
 * contig document and builds document-backed entries. The other rebuilds the record from XML
 * written by toXML, so the rows come back as lightweight entries parsed from the child
 * documentEntry elements. toXML writes the rows as child elements and the name and URN as
 * attributes, which is exactly what the XML constructor reads back.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Represents a contig
 */
@SuppressWarnings({"PackageVisibleField"})
class ContigDocumentEntry extends DocumentEntry {
    protected final String CONTIG_NAME_KEY = "contigName";
    protected final String CONTIG_URN_KEY = "contigUrn";
    protected final String CONTIG_KEY = "contig";

    URN urn;
    String name;
    List<DocumentEntry> referencedDocuments;

    URN getUrn() {
        return urn;
    }

    String getName() {
        return name;
    }

    boolean isContig() {
        return true;
    }

    List<DocumentEntry> getReferencedDocuments() {
        return referencedDocuments;
    }

    // Rebuilds a contig from an element written by toXML; the row entries come back as
    // LightweightDocumentEntry objects, not live documents.
    ContigDocumentEntry(Element el) throws XMLSerializationException {
        try {
            // A malformed contigUrn attribute is rethrown as XMLSerializationException carrying
            // the original message.
            this.urn = new URN(el.getAttributeValue(CONTIG_URN_KEY));
        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e.getMessage());
        }
        this.name = el.getAttributeValue(CONTIG_NAME_KEY);
        this.referencedDocuments = DocumentEntry.createDocEntryList(el);
    }

    ContigDocumentEntry(AnnotatedPluginDocument contig) throws DocumentOperationException {
        urn = contig.getURN();
        name = contig.getName();
        referencedDocuments = new ArrayList<DocumentEntry>();
        // Assumes the contig wraps a SequenceAlignmentDocument; each row i becomes one entry, kept
        // in row order.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) contig.getDocument();
        for(int i=0; i<alignment.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(i);
            // A row with no referenced document is recorded against the contig itself at row i, so
            // its getSequence later reads row i through the alignment branch.
            if(referencedSequence == null) {
                //this is the non-real-doc-backed version
                referencedDocuments.add(new DocumentBackedDocumentEntry(contig, i));
            } else {
                referencedDocuments.add(new DocumentBackedDocumentEntry(referencedSequence.getReferencedDocument(), referencedSequence.getIndexInSequenceListDocument()));
            }
        }
    }

    Element toXML() {
        Element contig = new Element(CONTIG_KEY);
        List<DocumentEntry> referencedDocuments = getReferencedDocuments();
        // Wraps the failure in an unchecked exception because toXML declares no checked
        // exceptions.
        if(referencedDocuments == null)
            throw new RuntimeException(new XMLSerializationException("Could not load documents"));
        for(DocumentEntry docEntry : referencedDocuments) {
            contig.addContent(docEntry.toXML());
        }
        contig.setAttribute(CONTIG_NAME_KEY, getName());
        contig.setAttribute(CONTIG_URN_KEY, getUrn().toString());
        return contig;
    }
}

/*
 * Represents an assembled contig as an AssemblyEntry that can be rebuilt from XML or from a stored
 * alignment document, and written back to XML. The document constructor walks the alignment rows
 * and keeps the contig reference row apart in referenceSequence. Rows that reference alignments
 * become nested Contigs, other referenced rows become SequenceEntry objects, and unreferenced rows
 * other than the reference are dropped. The XML constructor reads the URN, name, reference and
 * entries that toXML writes, and getVersionSupport reports the highest version needed by those
 * children.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

class Contig extends AssemblyEntry {
    public static final String CONTIG_ELEMENT = "contig";
    public static final String REFERENCE_ELEMENT = "reference";

    /**
     * Attribute names shared by the XML constructor and toXML, so both sides agree on them.
     */
    protected final String contigNameAttribute = "contigName";
    protected final String contigUrnAttribute = "contigUrn";

    URN urn;
    String name;

    /**
     * Held apart from sequences; it stays null when the alignment has no reference row or the XML
     * has no reference element.
     */
    AssemblyEntry referenceSequence;

    private List<AssemblyEntry> sequences;

    @Override
    URN getUrn() {
        return urn;
    }

    @Override
    String getName2() {
        return name;
    }

    @Override
    boolean isAlignment() {
        return true;
    }

    @Override
    boolean isReference() {
        return false;
    }

    List<AssemblyEntry> getSequences() {
        return sequences;
    }

    /**
     * Prefers a child URN element and falls back to the contigUrn attribute when it is absent; a
     * malformed URN is rethrown as XMLSerializationException carrying only its message.
     */
    Contig(Element element) throws XMLSerializationException {
        super(element);
        try {
            Element urnElement = element.getChild("urn");
            if (urnElement == null) {
                String geneiousUrn = element.getAttributeValue(contigUrnAttribute);
                urn = new URN(geneiousUrn);
            } else {
                urn = URN.fromXML(urnElement);
            }
            name = element.getAttributeValue(contigNameAttribute);
            Element referenceElement = element.getChild(REFERENCE_ELEMENT);
            if (referenceElement != null) {
                // Only the first entry parsed from the reference element is used.
                referenceSequence = (AssemblyEntry) AssemblySequenceReference.fromXML(referenceElement).get(0);
            }
            sequences = parseEntries(element);
        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e.getMessage());
        }
    }

    /**
     * Entries are added in row order, with the reference row excluded from sequences.
     */
    Contig(AnnotatedPluginDocument contig) throws DocumentOperationException {
        super(countReads(contig, 1.0));
        urn = contig.getURN();
        name = contig.getName();
        sequences = new ArrayList<AssemblyEntry>();
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) contig.getDocument();
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            boolean isReference = i == alignment.getContigReferenceSequenceIndex();
            SequenceAlignmentDocument.ReferencedSequence sequenceReference = alignment.getReferencedSequence(i);
            AssemblyEntry seq;
            // A row with no referenced document is kept only when it is the reference row, in
            // which case it points at the contig document itself with its row index.
            if (sequenceReference == null) {
                if (isReference) {
                    //force treat this as a document if it is the contig reference
                    seq = new SequenceEntry(contig, i);
                } else {
                    continue;
                }
            } else if (SequenceAlignmentDocument.class.isAssignableFrom(sequenceReference.getReferencedDocument().getDocumentClass())) {
                seq = new Contig(sequenceReference.getReferencedDocument());
            } else {
                seq = new SequenceEntry(sequenceReference.getReferencedDocument(), sequenceReference.getIndexInSequenceListDocument());
            }
            if (isReference) {
                if (seq instanceof SequenceEntry) {
                    ((SequenceEntry) seq).getReadCount();   //force the count of reads to be set at construction time
                }
                referenceSequence = seq;
            } else {
                sequences.add(seq);
            }
        }
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType request) {
        // Never lower than Version6_0, and raised to whatever the child entries and the reference
        // require.
        Geneious.MajorVersion support = Geneious.MajorVersion.Version6_0;

        Geneious.MajorVersion sequenceMaxVersion = AssemblyEntry.maxVersionSupport(request, getSequences());
        support = Geneious.MajorVersion.max(support, sequenceMaxVersion);
        if(referenceSequence != null) {
            Geneious.MajorVersion referenceSequenceMaxVersion = AssemblyEntry.maxVersionSupport(request, Collections.singletonList(referenceSequence));
            support = Geneious.MajorVersion.max(support, referenceSequenceMaxVersion);
        }

        return support;
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progress) {
        List<AssemblyEntry> sequences = getSequences();
        if (sequences == null) {
            // Wrapped in an unchecked exception because toXML declares no checked exceptions.
            throw new RuntimeException(new XMLSerializationException("Could not load documents"));
        }
        // Starts from the base class element and renames it. The reference element is written only
        // when a reference exists, which matches the optional read in the XML constructor.
        Element element = super.toXML(majorVersion, ProgressListener.EMPTY);
        element.setName(CONTIG_ELEMENT);
        addEntriesXML(majorVersion, element, sequences);
        element.setAttribute(contigNameAttribute, getName2());
        element.addContent(toUrnElement());
        if (referenceSequence != null) {
            Element reference = AssemblySequenceReference.toXML(majorVersion, REFERENCE_ELEMENT, Collections.singletonList(referenceSequence));
            element.addContent(reference);
        }
        return element;
    }
}

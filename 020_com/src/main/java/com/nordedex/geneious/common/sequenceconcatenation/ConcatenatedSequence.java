/*
 * Records one piece of a concatenated sequence and writes and reads that record as XML. The record
 * holds the source sequence, the position where it starts in the combined sequence, left and right
 * overhang sizes, and a list of forward-overhang annotations. Parts are built either through the
 * full constructor or through the empty one followed by fromXML, which fills every field.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.XmlUtilities;

import java.util.List;

import org.jdom.Element;

/**
 * A single part of a concatenation.
 *
 */
class ConcatenatedSequence implements XMLSerializable {

    /**
     * Position in the combined sequence where this part begins; in the plain joins built by
     * ConcatenationSequence it is the sum of the lengths of all earlier parts.
     */
    private int offset;
    private SequenceDocument sequenceDocument;
    private int leftOverhang;
    private int rightOverhang;
    private List<SequenceAnnotation> forwardOverhangs;

    ConcatenatedSequence() {
        // Default constructor for serialization
    }

    ConcatenatedSequence(
            int offset,
            SequenceDocument sequenceDocument,
            int leftOverhang,
            int rightOverhang,
            List<SequenceAnnotation> forwardOverhangs
    ) {
        this.offset = offset;
        // A null document is refused here; the only way to get a part without a document is the
        // empty constructor, and that lasts only until fromXML runs.
        if(sequenceDocument == null) {
            throw new IllegalArgumentException("null sequenceDocument");
        }
        this.sequenceDocument = sequenceDocument;
        this.leftOverhang = leftOverhang;
        this.rightOverhang = rightOverhang;
        this.forwardOverhangs = forwardOverhangs;
    }

    SequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    int getOffset() {
        return offset;
    }

    List<SequenceAnnotation> getForwardOverhangs() {
        return forwardOverhangs;
    }

    public Element toXML() {
        Element root = new Element("concatenatedSequence");
        XmlUtilities.addChildElement(root, "offset", ""+offset);
        root.addContent(XMLSerializer.classToXML("document", sequenceDocument));
        XmlUtilities.addChildElement(root, "leftOverhang", ""+leftOverhang);
        XmlUtilities.addChildElement(root, "rightOverhang", ""+rightOverhang);
        root.addContent(XMLSerializer.listToXML("forwardOverhangs", forwardOverhangs));

        return root;
    }

    public void fromXML(Element root) throws XMLSerializationException {
        // Children are read by name, so their order in the element does not matter; a missing or
        // non-numeric value makes parseInt throw NumberFormatException.
        offset = Integer.parseInt(root.getChildText("offset"));
        leftOverhang = Integer.parseInt(root.getChildText("leftOverhang"));
        rightOverhang = Integer.parseInt(root.getChildText("rightOverhang"));

        sequenceDocument = XMLSerializer.classFromXML(root.getChild("document"), SequenceDocument.class);

        forwardOverhangs = XMLSerializer.listFromXML(root.getChild("forwardOverhangs"), SequenceAnnotation.class);
    }

}

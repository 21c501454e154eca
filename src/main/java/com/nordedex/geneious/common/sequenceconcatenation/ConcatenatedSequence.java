/*
 * Holds one piece of a concatenation: a source sequence document, the offset at which it starts in
 * the combined sequence, its left and right overhang counts, and a list of forward-overhang
 * annotations. toXML and fromXML write and read the same child element names, so an element
 * written by one can be read back by the other.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.Utils;

import java.util.List;

import org.jdom.Element;

class ConcatenatedSequence implements XMLSerializable{

    private int offset;
    private SequenceDocument sequenceDocument;
    private int leftOverhang;
    private int rightOverhang;
    private List<SequenceAnnotation> forwardOverhangs;

    /**
     * Used before fromXML. Every field stays at its default until fromXML is called.
     */
    ConcatenatedSequence() {}

    /**
     * Only the document is checked for null. The offset and overhangs are taken as given, and the
     * list is stored as the same reference the caller passed.
     */
    ConcatenatedSequence(int offset, SequenceDocument sde, int leftOverhang, int rightOverhang, List<SequenceAnnotation> forwardOverhangs) {

        this.offset = offset;

        if(sde == null) { throw new IllegalArgumentException("null sequenceDocument"); }
        this.sequenceDocument = sde;

        this.leftOverhang = leftOverhang;
        this.rightOverhang = rightOverhang;

        this.forwardOverhangs = forwardOverhangs;
    }

    SequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    int getLeftOverhang() {
        return leftOverhang;
    }

    int getRightOverhang() {
        return rightOverhang;
    }

    int getOffset() {
        return offset;
    }

    List<SequenceAnnotation> getForwardOverhangs() {
        return forwardOverhangs;
    }

    public Element toXML() {

        Element element = new Element("concatenatedSequence");

        // Numbers are stored as decimal text and read back with Integer.parseInt.
        Utils.addTextElement(element, "offset", "" + offset);

        element.addContent(XMLSerializer.classToXML("document", sequenceDocument));

        Utils.addTextElement(element, "leftOverhang", "" + leftOverhang);
        Utils.addTextElement(element, "rightOverhang", "" + rightOverhang);

        element.addContent(XMLSerializer.listToXML("forwardOverhangs", forwardOverhangs));

        return element;
    }

    /**
     * A missing offset or overhang element gives getChildText null, and Integer.parseInt(null)
     * throws NumberFormatException.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        offset = Integer.parseInt(element.getChildText("offset"));
        leftOverhang = Integer.parseInt(element.getChildText("leftOverhang"));
        rightOverhang = Integer.parseInt(element.getChildText("rightOverhang"));
        sequenceDocument = XMLSerializer.classFromXML(element.getChild("document"), SequenceDocument.class);
        forwardOverhangs = XMLSerializer.listFromXML(element.getChild("forwardOverhangs"), SequenceAnnotation.class);
    }
}

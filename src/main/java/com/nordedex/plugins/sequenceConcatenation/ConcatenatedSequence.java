/*
 * Value holder pairing one sequence document with its offset, left and right overhangs and the
 * list of forward overhang annotations, exposed through package-private getters. It round-trips
 * through XML: toXML writes named children and fromXML reads the same names back, so the two must
 * stay in step.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.Utils;

import java.util.List;

import org.jdom.Element;

/**
 * Holds a sequence that is to be concatenated together with its offset and overhangs.
 * Also holds the list of forward overhang annotations.
 */
public class ConcatenatedSequence implements XMLSerializable {
    private int offset;
    private SequenceDocument sequenceDocument;
    private int leftOverhang;
    private int rightOverhang;
    private List<SequenceAnnotation> forwardOverhangs;

    /**
     * Leaves every field at its default until fromXML sets them; this path bypasses the
     * null-document check in the other constructor.
     */
    ConcatenatedSequence(){}

    ConcatenatedSequence(int offset, SequenceDocument sequenceDocument, int leftOverhang, int rightOverhang, List<SequenceAnnotation> forwardOverhangs){
        this.offset = offset;
        // The document is required; offsets, overhangs and the annotation list are stored without
        // checks.
        if(sequenceDocument == null)throw new IllegalArgumentException("null sequenceDocument");
        this.sequenceDocument = sequenceDocument;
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

    /**
     * Numbers are written as decimal text, and the document and annotation list are written
     * through XMLSerializer under the child names "document" and "forwardOverhangs".
     */
    public Element toXML() {
        Element element = new Element("concatenatedSequence");
        Utils.addTextElement(element, "offset", offset+"");
        element.addContent(XMLSerializer.classToXML("document", sequenceDocument));
        Utils.addTextElement(element, "leftOverhang", leftOverhang+"");
        Utils.addTextElement(element, "rightOverhang", rightOverhang+"");
        element.addContent(XMLSerializer.listToXML("forwardOverhangs", forwardOverhangs));
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Children are looked up by name, so read order need not match write order; a missing or
        // non-numeric number child makes Integer.parseInt throw NumberFormatException.
        offset = Integer.parseInt(element.getChildText("offset"));
        leftOverhang = Integer.parseInt(element.getChildText("leftOverhang"));
        rightOverhang = Integer.parseInt(element.getChildText("rightOverhang"));
        sequenceDocument = (SequenceDocument)XMLSerializer.classFromXML(element.getChild("document"), SequenceDocument.class);
        forwardOverhangs = XMLSerializer.listFromXML(element.getChild("forwardOverhangs"), SequenceAnnotation.class);
    }
}

/*
 * Rebuilds a document reference from one documentEntry element written by DocumentEntry.toXML,
 * holding only the URN, name and contig flag and no link to the document itself.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * Lightweight serialisation of references to assembly input documents
 */
class LightweightDocumentEntry extends DocumentEntry {
    private URN urn;
    private String name;
    private boolean isContig;

    LightweightDocumentEntry(Element s) throws XMLSerializationException {
        try {
            // A malformed URN text is rethrown as XMLSerializationException with the same message.
            this.urn = new URN(s.getChildText(URN_KEY));
        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e.getMessage());
        }
        this.name = s.getChildText(DOC_NAME_KEY);
        // The contig flag is the mere presence of an isContig child; its content is ignored.
        this.isContig = s.getChild(IS_CONTIG_KEY) != null;
    }

    URN getUrn() {
        return urn;
    }

    String getName() {
        return name;
    }

    boolean isContig() {return isContig;}
}

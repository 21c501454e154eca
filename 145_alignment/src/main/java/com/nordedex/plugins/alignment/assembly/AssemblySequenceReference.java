/*
 * Rebuilds a sequence-reference entry from its XML element by reading the URN and name text and
 * two presence flags, and exposes them through the overridden accessors. A malformed URN is
 * rethrown as an XMLSerializationException.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

class AssemblySequenceReference extends AssemblyEntry {

    protected URN urn;

    protected String name;

    protected boolean contig;

    protected boolean reference;

    AssemblySequenceReference(Element element) throws XMLSerializationException {

        super(element);

        try {
            urn = new URN(element.getChildText("urn"));
            name = element.getChildText("name");
            // Each flag is true whenever the child element exists, whatever its content.
            contig = element.getChild("isContig") != null;
            reference = element.getChild("isReference") != null;
        } catch(MalformedURNException e) {
            throw new XMLSerializationException(e.getMessage());
        }
    }

    /**
     * Leaves every field null or false, so a subclass or caller must set them directly.
     */
    protected AssemblySequenceReference() {

        super(1);
    }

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
        // Reports the contig flag as the alignment state.
        return contig;
    }

    @Override
    boolean isReference() {
        return reference;
    }
}

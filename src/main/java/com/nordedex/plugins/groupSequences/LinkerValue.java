/*
 * An option value carrying two integers, an orientation and a minimum sequence length for each
 * side of a linker, that survives an XML round trip by adding both as attributes to the base
 * option element.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

public class LinkerValue extends Options.OptionValue {
    private final int orientation;
    private final int minSequenceLengthEitherSideOfLinker;

    public static final int DEFAULT_LENGTH = 4;

    /**
     * Rebuilds from an element written by toXML; a missing or non-numeric attribute makes
     * Integer.parseInt throw NumberFormatException.
     */
    public LinkerValue(Element element) throws XMLSerializationException {
        super(element);
        orientation = Integer.parseInt(element.getAttributeValue("orientation"));
        minSequenceLengthEitherSideOfLinker = Integer.parseInt(element.getAttributeValue("minSequenceLengthEitherSideOfLinker"));
    }

    @Override
    public Element toXML() {
        // Starting from the base element keeps the inherited option data; each integer is stored
        // as decimal text.
        Element e = super.toXML();
        e.setAttribute("orientation", "" + orientation);
        e.setAttribute("minSequenceLengthEitherSideOfLinker", "" + minSequenceLengthEitherSideOfLinker);
        return e;
    }

    public LinkerValue(String name, String label, String description, int orientation, int minSequenceLengthEitherSideOfLinker) {
        super(name, label, description);
        this.orientation = orientation;
        this.minSequenceLengthEitherSideOfLinker = minSequenceLengthEitherSideOfLinker;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getMinSequenceLengthEitherSideOfLinker() {
        return minSequenceLengthEitherSideOfLinker;
    }
}

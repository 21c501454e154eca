/*
 * Captures an overhang end as a fixed length and an optional original interval, and serves them
 * back through the OverhangEnd interface. The values are copied from another OverhangEnd or read
 * from the "reconstitutedOverhangAdjustment" XML that toXML writes. The interval is written as
 * min, max and direction, and is left out when it is null.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangEnd;

import org.jdom.Element;

class ReconstitutedOverhang implements OverhangEnd {
    private final int absoluteFillIn;
    private final SequenceAnnotationInterval originalInterval;

    ReconstitutedOverhang(OverhangEnd overhang) {
        // The length is read once into a final field; the interval reference is kept as the source
        // end returned it.
        absoluteFillIn = overhang.getOverhangLength();
        originalInterval = overhang.getInterval();
    }

    ReconstitutedOverhang(Element element) {
        // Integer.parseInt throws NumberFormatException if absoluteFillIn is missing or not a
        // whole number.
        absoluteFillIn = Integer.parseInt(element.getChildText("absoluteFillIn"));
        Element intElement = element.getChild("originalInterval");
        // An absent originalInterval element restores a null interval, matching toXML, which skips
        // the element when the interval is null.
        originalInterval = intElement != null ? intervalFromXML(intElement) : null;
    }

    @Override
    public int getOverhangLength() {
        return absoluteFillIn;
    }

    @Override
    public SequenceAnnotationInterval getInterval() {
        return originalInterval;
    }

    public Element toXML() {
        Element element = new Element("reconstitutedOverhangAdjustment");
        element.addContent(new Element("absoluteFillIn").setText(absoluteFillIn + ""));
        if (originalInterval != null) {
            element.addContent(intervalToXML("originalInterval", originalInterval));
        }
        return element;
    }

    private static Element intervalToXML(String elementName, SequenceAnnotationInterval intervalToAdd) {
        Element interval = new Element(elementName);
        interval.addContent(new Element("min").setText(intervalToAdd.getMinimumIndex() + ""));
        interval.addContent(new Element("max").setText(intervalToAdd.getMaximumIndex() + ""));
        // The direction is stored as its toString text, which intervalFromXML passes to
        // Direction.valueOf, so the text must stay a valid constant name.
        interval.addContent(new Element("direction").setText(intervalToAdd.getDirection().toString()));
        return interval;
    }

    private static SequenceAnnotationInterval intervalFromXML(Element interval) {
        return new SequenceAnnotationInterval(
                Integer.parseInt(interval.getChildText("min")),
                Integer.parseInt(interval.getChildText("max")),
                SequenceAnnotationInterval.Direction.valueOf(interval.getChildText("direction"))
        );
    }
}

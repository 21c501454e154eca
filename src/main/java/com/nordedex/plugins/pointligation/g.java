package com.nordedex.plugins.pointligation;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * A ligation piece of a source sequence cut out by restriction enzymes of the named enzyme sets.
 */
public class g extends SourceLigationPart {
    private static final Map<String, EnzymeSet> enzymeSets = new HashMap<String, EnzymeSet>();

    private final CharSequence startEnzymeSetName;
    private final CharSequence endEnzymeSetName;

    public g(int index, URN sourceUrn, int joinIndex, boolean copyAnnotations,
             CharSequence startEnzymeSetName, CharSequence endEnzymeSetName, SequenceAnnotationInterval interval) {
        super(index, sourceUrn, joinIndex, interval, copyAnnotations, false, false);
        this.startEnzymeSetName = startEnzymeSetName;
        this.endEnzymeSetName = endEnzymeSetName;
    }

    /**
     * Makes an enzyme set known under a name, so pieces naming it can find it.
     */
    public static void a(CharSequence name, EnzymeSet enzymes) {
        synchronized (enzymeSets) {
            enzymeSets.put(name.toString(), enzymes);
        }
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        if (startEnzymeSetName != null) {
            element.addContent(new Element("startEnzymeSet").setText(startEnzymeSetName.toString()));
        }
        if (endEnzymeSetName != null) {
            element.addContent(new Element("endEnzymeSet").setText(endEnzymeSetName.toString()));
        }
        return element;
    }
}

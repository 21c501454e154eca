/*
 * Turns one primer XML element into a primer_bind annotation. The constructor picks one binding
 * site, reads its strand and location into an interval, and collects melting temperature and
 * description qualifiers. toAnnotation then assembles these into the annotation. A primer without
 * a binding site keeps a null interval, and toAnnotation returns null for it, so callers must
 * expect null.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.bt;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class PrimerParser {

    private final String name;
    private final SequenceAnnotationInterval bindingInterval;
    private final List<SequenceAnnotationQualifier> qualifiers = new LinkedList<SequenceAnnotationQualifier>();

    PrimerParser(Element primerElement, int sequenceLength) throws DocumentImportException {
        String name = primerElement.getAttributeValue("name");
        if(name == null) {
            this.name = "";
        }else {
            this.name = name;
        }
        String description = primerElement.getAttributeValue("description");

        Element bindingSiteElement = findBindingSiteElement(primerElement);

        if(bindingSiteElement != null) {
            try {
                // A boundStrand of 0 gives leftToRight and any other integer gives rightToLeft; a
                // non-integer value raises DataConversionException, which is rethrown as
                // DocumentImportException.
                SequenceAnnotationInterval.Direction direction = bindingSiteElement.getAttribute("boundStrand").getIntValue() == 0 ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                String locationString = bindingSiteElement.getAttributeValue("location");
                // A location such as "95-5" on a 100-base sequence wraps the origin: parseInterval
                // adds the length to the right end, giving 95 to 105, before offsetBy(1) is
                // applied. An absent location attribute leaves the interval null.
                bindingInterval = locationString == null ? null : SequenceUtils.parseInterval(locationString, direction, sequenceLength).offsetBy(1);
            }catch(NumberFormatException | DataConversionException e) {
                throw new DocumentImportException("Couldn't parse binding site interval or direction", e);
            }
            String meltingTemperature = bindingSiteElement.getAttributeValue("meltingTemperature");
            // The melting temperature qualifier is added for every binding site, even when that
            // attribute is missing, while the description is added only if present.
            qualifiers.add(new SequenceAnnotationQualifier(bt.d, meltingTemperature));
            if(description != null) {
                qualifiers.add(new SequenceAnnotationQualifier("Description", description));
            }
        }else {
            bindingInterval = null;
        }
    }

    private Element findBindingSiteElement(Element primerElement) {
        //A primer can have more than one binding site.  The preferred one will have an attribute "simplified" with value
        // "1"
        String elementName = "BindingSite";
        // With several BindingSite children, one marked simplified="1" is preferred; otherwise, as
        // with a single child or none, getChild returns the first match or null.
        boolean hasMultipleBindingSites = primerElement.getChildren(elementName).size() > 1;
        if(hasMultipleBindingSites) {
            Optional<Element> simplifiedBindingSite = ((List<Element>) primerElement.getChildren(elementName)).stream().filter(element -> element.getAttributeValue("simplified") != null && element.getAttributeValue("simplified").equals("1")).findAny();
            if(simplifiedBindingSite.isPresent()) {
                return simplifiedBindingSite.get();
            }
        }
        return primerElement.getChild(elementName);
    }

    public SequenceAnnotation toAnnotation() {
        if(bindingInterval == null) {
            return null;
        }else {
            // The annotation always carries exactly one interval, the chosen binding site.
            SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(name, "primer_bind", new SequenceAnnotationInterval[] {bindingInterval});
            sequenceAnnotation.addQualifiers(qualifiers);
            return sequenceAnnotation;
        }
    }
}

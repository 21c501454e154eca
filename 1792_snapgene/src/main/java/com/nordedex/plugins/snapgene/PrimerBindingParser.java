/*
 * Turns a SnapGene primer XML element into a primer-binding annotation. The constructor chooses
 * one BindingSite child and reads its strand and location into a single interval, passed through
 * offsetBy(1). It also gathers the melting temperature and an optional description as qualifiers.
 * toAnnotation then yields a primer_bind or primer_bind_reverse annotation, or null when no
 * binding site or location was found.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.bu;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class PrimerBindingParser {

    private final String name;
    
    private final SequenceAnnotationInterval interval;

    private final List<SequenceAnnotationQualifier> qualifiers;

    PrimerBindingParser(Element primer, int plasmidLength) throws DocumentImportException {
        qualifiers = new LinkedList<SequenceAnnotationQualifier>();
        name = primer.getAttributeValue("name");
        String description = primer.getAttributeValue("description");
        Element bindingSite = findBindingSite(primer);
        if (bindingSite != null) {
            try {
                // A boundStrand of 0 means left-to-right, and any other integer means
                // right-to-left. A non-integer value raises DataConversionException, which is
                // rethrown as an import error.
                SequenceAnnotationInterval.Direction direction = bindingSite.getAttribute("boundStrand").getIntValue() == 0 ?
                        SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                String range = bindingSite.getAttributeValue("location");
                // A missing location leaves the interval null, so toAnnotation returns null,
                // although the qualifiers below are still collected.
                interval = range == null ? null : IntervalParser.parseInterval(range, direction, plasmidLength).offsetBy(1);
            } catch (NumberFormatException |DataConversionException e) {
                throw new DocumentImportException("Couldn't parse binding site interval or direction", e);
            }
            String meltingTemperature = bindingSite.getAttributeValue("meltingTemperature");
            qualifiers.add(new SequenceAnnotationQualifier(bu.b, meltingTemperature));

            // The description qualifier is added only when a binding site exists and the attribute
            // is present.
            if (description != null) {
                qualifiers.add(new SequenceAnnotationQualifier("Description", description));
            }
        } else {
            interval = null;
        }
    }

    /**
     * When there are several BindingSite children, one marked simplified="1" is chosen; findAny
     * may return any of them if more than one is marked. Otherwise JDOM's getChild returns the
     * first BindingSite, or null when there is none.
     */
    private Element findBindingSite(Element primerBindingSiteElement) {
        String bindingSiteXMLNodeKey = "BindingSite";
        if (primerBindingSiteElement.getChildren(bindingSiteXMLNodeKey).size() > 1) {
            // With several binding sites, prefer the one marked as simplified
            Optional<Element> simplified =
                    ((List<Element>) primerBindingSiteElement.getChildren(bindingSiteXMLNodeKey)).stream()
                            .filter(e -> e.getAttributeValue("simplified") != null && e.getAttributeValue("simplified").equals("1")).
                            findAny();
            if (simplified.isPresent()) {
                return simplified.get();
            }
        }
        return primerBindingSiteElement.getChild(bindingSiteXMLNodeKey);
    }

    public SequenceAnnotation toAnnotation() {
        if (interval == null) {
            return null;
        }
        SequenceAnnotation bindingSite;
        // A right-to-left interval is typed primer_bind_reverse; left-to-right and any other
        // direction use primer_bind.
        if(interval.getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft)){
            bindingSite = new SequenceAnnotation(name, "primer_bind_reverse", new SequenceAnnotationInterval[]{interval});
        }
        else {
            bindingSite = new SequenceAnnotation(name, "primer_bind", new SequenceAnnotationInterval[]{interval});
        }
        bindingSite.addQualifiers(qualifiers);
        return bindingSite;
    }

}

/*
 * Converts one SnapGene feature XML element into a sequence annotation. The constructor reads the
 * type, name and strand, then parses each Segment range through IntervalParser. It reverses the
 * intervals when swappedSegmentNumbering is "1" and collects the Q children as qualifiers.
 * toAnnotation builds the annotation from this state. A malformed segment range aborts with a
 * DocumentImportException, while unusable qualifiers are simply dropped.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom.Element;

public class FeatureParser {

    private final List<SequenceAnnotationInterval> intervals;

    private final List<SequenceAnnotationQualifier> qualifiers;

    private final String type;

    private final String name;

    FeatureParser(Element feature, int plasmidLength) throws DocumentImportException {
        type = typeOrDefault(feature.getAttributeValue("type"));
        name = feature.getAttributeValue("name");

        String directionality = feature.getAttributeValue("directionality");
        String swappedSegmentNumbering = feature.getAttributeValue("swappedSegmentNumbering");

        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.none;
        if (directionality != null && !directionality.isEmpty()) {
            // Only "1" means left-to-right; any other non-empty value, such as "-1", gives
            // right-to-left. A missing or empty attribute keeps Direction.none.
            direction = directionality.equals("1") ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
        }

        intervals = new LinkedList<SequenceAnnotationInterval>();
        qualifiers = new LinkedList<SequenceAnnotationQualifier>();
        // The cast is needed because JDOM's getChildren returns a raw List.
        for (Element segment : (List<Element>)feature.getChildren("Segment")) {
            String range = segment.getAttributeValue("range");
            try {
                // parseInterval returns null when the range does not split into two parts, and
                // throws NumberFormatException for non-numeric parts; both cases end in the same
                // import error.
                SequenceAnnotationInterval parsed = IntervalParser.parseInterval(range, direction, plasmidLength);
                if (parsed == null) {
                    throw new DocumentImportException("Wrong format for annotation interval: " + range);
                }
                intervals.add(parsed);
            } catch (NumberFormatException e) {
                throw new DocumentImportException("Wrong format for annotation interval: " + range);
            }
        }
        // The list is reversed in place, so segments parsed as A, B, C end up as C, B, A.
        if (swappedSegmentNumbering != null && !swappedSegmentNumbering.isEmpty() && swappedSegmentNumbering.equals("1")) {
            Collections.reverse(intervals);
        }

        // parseQualifier returns null for qualifiers it cannot read, and those are skipped rather
        // than failing the import.
        for (Element qualifier : (List<Element>)feature.getChildren("Q")) {
            SequenceAnnotationQualifier parsed = parseQualifier(qualifier);
            if (parsed == null) {
                continue;
            }
            if (parsed.getName().equals("codon_start") && parsed.getValue().equals("-1")) {
                // A negative codon start is not a valid qualifier value, so it is skipped
                continue;
            }
            qualifiers.add(parsed);
        }
    }

    /**
     * An empty type attribute becomes the generic misc_feature type.
     */
    private String typeOrDefault(String type) {
        if (type.isEmpty()) {
            return "misc_feature";
        }
        return type;
    }

    /**
     * The name comes from the Q element and the value from its V child, using the text attribute
     * if present and otherwise V's only attribute, whatever its name. It returns null when V is
     * missing, when the name is empty, or when V lacks text and has other than one attribute. In
     * that last case, with assertions enabled, the assert fails before the joined values are
     * logged.
     */
    private SequenceAnnotationQualifier parseQualifier(Element qualifier){

        Element v = qualifier.getChild("V");
        String name = qualifier.getAttributeValue("name");
        if (v != null && !name.isEmpty()) {
            org.jdom.Attribute value = v.getAttribute("text");
            String valueString;
            if(value == null){
                if(v.getAttributes().size() == 1){
                    valueString = ((org.jdom.Attribute)v.getAttributes().get(0)).getValue();
                }
                else{
                    assert false : "wrong number of attributes: " + v.getAttributes().size();
                    String attributes = ((List<org.jdom.Attribute>)v.getAttributes()).stream().map(org.jdom.Attribute::getValue).collect(Collectors.joining(","));
                    com.nordedex.geneious.common.b.b.c("Wrong number of attributes for qualifier value element: " + attributes);
                    return null;
                }
            }
            else {
                valueString = value.getValue();
            }

            return new SequenceAnnotationQualifier(name, valueString);
        }
        return null;
    }

    /**
     * Each call creates a new SequenceAnnotation from the lists filled by the constructor.
     */
    public SequenceAnnotation toAnnotation() {
        SequenceAnnotation feature = new SequenceAnnotation(name, type);
        feature.addIntervals(intervals);
        feature.addQualifiers(qualifiers);
        return feature;
    }

}

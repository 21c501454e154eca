/*
 * Converts one SnapGene feature XML element into a sequence annotation. The constructor reads the
 * type, name and strand, and parses each Segment range into an interval through
 * SequenceUtils.parseInterval. It can then reverse the order of those intervals and turns the Q
 * children into qualifiers. toAnnotation combines these into a new annotation on each call. A
 * malformed segment range aborts with DocumentImportException, whereas an unreadable qualifier is
 * skipped.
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

import org.jdom.Attribute;
import org.jdom.Element;

public class FeatureParser {

    private final String name;
    private final String type;
    private final List<SequenceAnnotationInterval> intervals;
    private final List<SequenceAnnotationQualifier> qualifiers;

    FeatureParser(Element featureElement, int sequenceLength) throws DocumentImportException {
        this.type = normalizeType(featureElement.getAttributeValue("type"));
        String name = featureElement.getAttributeValue("name");
        if(name == null) {
            this.name = "";
        }else {
            this.name = name;
        }

        String strandedness = featureElement.getAttributeValue("directionality");
        String useAlternateSegmentNumbering = featureElement.getAttributeValue("swappedSegmentNumbering");
        // Direction defaults to none when directionality is absent or empty; "1" gives leftToRight
        // and any other non-empty value, for example "2", gives rightToLeft.
        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.none;
        if(strandedness != null && !strandedness.isEmpty()) {
            direction = strandedness.equals("1") ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
        }

        intervals = new LinkedList<SequenceAnnotationInterval>();
        qualifiers = new LinkedList<SequenceAnnotationQualifier>();

        List<Element> segmentElements = featureElement.getChildren("Segment");
        for(Element currentSegmentElement : segmentElements) {
            String range = currentSegmentElement.getAttributeValue("range");
            try {
                // A range whose right end is smaller wraps the origin: "90-10" on a sequence of
                // length 100 becomes 90 to 110. Text that does not split into exactly two parts,
                // such as "42", returns null and fails the import.
                SequenceAnnotationInterval interval = SequenceUtils.parseInterval(range, direction, sequenceLength);
                if(interval == null) {
                    throw new DocumentImportException("Wrong format for annotation interval: " + range);
                }else {
                    intervals.add(interval);
                }
            }catch(NumberFormatException e) {
                throw new DocumentImportException("Wrong format for annotation interval: " + range);
            }

        }
        // When swappedSegmentNumbering is "1", the intervals are reversed only after all segments
        // are parsed, so the annotation lists them in the opposite order to the file.
        if(useAlternateSegmentNumbering != null && !useAlternateSegmentNumbering.isEmpty() && useAlternateSegmentNumbering.equals("1")) {
            Collections.reverse(intervals);
        }

        List<Element> qualifierElements = featureElement.getChildren("Q");
        for(Element currentQualifierElement : qualifierElements) {
            // parseQualifier returns null for qualifiers it cannot read, and those are left out
            // rather than failing the import.
            SequenceAnnotationQualifier currentQualifier = parseQualifier(currentQualifierElement);
            if(currentQualifier != null && !(currentQualifierElement.getName().equals("codon_start") && currentQualifierElement.getValue().equals("-1"))) {
                qualifiers.add(currentQualifier);
            }
        }
    }

    private String normalizeType(String typeString) {
        // An empty type attribute maps to misc_feature; any other text is kept as it is.
        if(typeString.isEmpty()) {
            return "misc_feature";
        }else {
            return typeString;
        }
    }

    private SequenceAnnotationQualifier parseQualifier(Element qualifierElement) {
        Element qualifierValueChild = qualifierElement.getChild("V");
        String name = qualifierElement.getAttributeValue("name");
        // A qualifier needs both a V child and a non-empty name attribute; otherwise it is
        // skipped.
        if(qualifierValueChild == null || name.isEmpty()) {
            return null;
        }
        Attribute valueAttribute = qualifierValueChild.getAttribute("text");
        String value;
        if(valueAttribute == null) {
            // Without a text attribute, the value comes from the single attribute of V, whatever
            // its name; with zero or several attributes, the qualifier is dropped.
            if(qualifierValueChild.getAttributes().size() == 1) {
                value = ((Attribute) qualifierValueChild.getAttributes().get(0)).getValue();
            }else {
                // This assert fires only when assertions are enabled; in normal runs, execution
                // continues to the next call and then returns null.
                assert false : "wrong number of attributes: " + qualifierValueChild.getAttributes().size();
                com.nordedex.geneious.common.b.b.c("Wrong number of attributes for qualifier value element: " + qualifierValueChild.getAttributes().stream().map(attribute -> ((Attribute) attribute).getValue()).collect(Collectors.joining(",")));
                return null;
            }
        }else {
            value = valueAttribute.getValue();
        }

        return new SequenceAnnotationQualifier(name, value);
    }

    public SequenceAnnotation toAnnotation() {
        // Intervals are added in the list's current order, so the reversal done in the constructor
        // carries through to the annotation.
        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(name, type);
        sequenceAnnotation.addIntervals(intervals);
        sequenceAnnotation.addQualifiers(qualifiers);
        return sequenceAnnotation;
    }

}

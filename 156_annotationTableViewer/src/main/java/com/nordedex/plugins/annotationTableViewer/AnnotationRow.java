/*
 * Builds one table row from an annotation and its sequence document, flattening qualifiers and
 * derived values (document, name, type, interval count, span, summed length, strand direction)
 * into a string map keyed by column name. Interval residues are fetched in the constructor but
 * joined only when getAttribute is first asked for "Sequence". Rows sort by type, then by name,
 * ignoring case.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a row in the table of annotations
 *
 */
public class AnnotationRow implements Comparable<AnnotationRow> {
    public final SequenceAnnotation annotation;
    public final SequenceDocument document;
    /**
     * Maps column name to display value. Keys written after the qualifier loop replace any
     * qualifier of the same name. Minimum, Maximum, Length and Direction are stored only when the
     * annotation has intervals; otherwise getAttribute returns null for them.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();

    // Residues of the annotation's intervals, at most 500 in total across all intervals.
    // They are only joined into the "Sequence" attribute when that attribute is first requested.
    private final ArrayList<CharSequence> residues = new ArrayList<CharSequence>(); // Preloaded list of Sequence from the SequenceAnnotation
    /**
     * Becomes true once residues have been joined into attributes, so the concatenation runs at
     * most once per row.
     */
    private boolean residuesLoaded = false;

    AnnotationRow(SequenceAnnotation annotation, SequenceDocument document, SequenceCharSequence sequenceCharSequence) {
        this.annotation = annotation;
        this.document = document;
        // Cache attributes from the SequenceAnnotation
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            attributes.put(qualifier.getName(), qualifier.getValue());
        }
        // Override attributes named after annotation and document
        attributes.put("Document", document.getName());
        attributes.put("Name", annotation.getName());
        attributes.put("Type", annotation.getType());
        attributes.put("# Intervals", Integer.toString(annotation.getIntervals().size()));

        int length = 0;

        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if (intervals != null && intervals.size() > 0) {

            // These are the start values for the running min and max over the intervals; the
            // enclosing check ensures the loop runs at least once.
            int minimumIndex = Integer.MAX_VALUE;
            int maximumIndex = 0;

            // Decided from the document's runtime class, so any subclass of
            // NucleotideSequenceDocument counts; passed through to getResidues.
            boolean isNucleotide = NucleotideSequenceDocument.class.isAssignableFrom(document.getClass());

            // Seeded from the first interval. It becomes null once a later interval differs and
            // then stays null, because the check below skips further comparisons. Example:
            // forward, forward, reverse gives null, reported as mixed.
            SequenceAnnotationInterval.Direction direction = annotation.getIntervals().get(0).getDirection();

            for (SequenceAnnotationInterval interval : intervals) {
                int nResidues = residues.size();
                if (nResidues < 500) {
                    CharSequence residues = interval.getResidues(sequenceCharSequence, 500 - nResidues, isNucleotide);
                    this.residues.add(residues);
                }

                length += interval.getLength();
                minimumIndex = Math.min(minimumIndex, interval.getMinimumIndex());
                maximumIndex = Math.max(maximumIndex, interval.getMaximumIndex());

                if (direction != null && direction != interval.getDirection()) {
                    direction = null;
                }
            }

            String directionName;
            if (direction == null) {
                directionName = "mixed";
            } else if (direction == SequenceAnnotationInterval.Direction.leftToRight) {
                directionName = "forward";
            } else if (direction == SequenceAnnotationInterval.Direction.rightToLeft) {
                directionName = "reverse";
            } else if (direction == SequenceAnnotationInterval.Direction.none) {
                directionName = "none";
            } else if (direction == SequenceAnnotationInterval.Direction.bothWays) {
                directionName = "both";
            } else {
                throw new RuntimeException("Unkown SequenceAnnotationInterval Direction");
            }

            // For circular sequences both bounds wrap by the sequence length: with length 1000, a
            // maximum of 1050 becomes 50. A zero-length sequence makes % throw
            // ArithmeticException.
            if (document.isCircular()) {
                // Don't allow min and max index beyond the length of the sequence.
                minimumIndex = minimumIndex % sequenceCharSequence.length();
                maximumIndex = maximumIndex % sequenceCharSequence.length();
            }

            attributes.put("Minimum", Integer.toString(minimumIndex));
            attributes.put("Maximum", Integer.toString(maximumIndex));
            attributes.put("Length", Integer.toString(length));
            attributes.put("Direction", directionName);
        }
    }

    /**
     * The first request for "Sequence" concatenates the stored interval residues and caches the
     * result, replacing any qualifier named Sequence; every request returns the map entry.
     */
    String getAttribute(String name) {
        if(!residuesLoaded && name.equals("Sequence")) {
             String residueString = CharSequenceUtilities.concatenate(residues).toString();
            attributes.put("Sequence", residueString);
            residuesLoaded = true;
        }
        return attributes.get(name);
    }

    public int compareTo(AnnotationRow another) {
        // Type is compared ignoring case, so "CDS" and "cds" tie and the Name comparison decides.
        int comparison = getAttribute("Type").compareToIgnoreCase(another.getAttribute("Type"));
        if(comparison == 0) {
            return getAttribute("Name").compareToIgnoreCase(another.getAttribute("Name"));
        }else {
            return comparison;
        }
    }
}

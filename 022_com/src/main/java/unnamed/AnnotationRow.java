/*
 * Turns one sequence annotation into a row of named text values for a table. The constructor
 * copies the annotation's qualifiers, adds fixed columns, and derives minimum, maximum, length and
 * direction from its intervals. Up to 500 residues are gathered in the constructor but joined into
 * the "Sequence" value only when getValue first asks for it. Rows sort by type, then by name.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Annotation row class stores values to be displayed in the table by column.
 *
 */
public class AnnotationRow implements Comparable<AnnotationRow> {

    public final SequenceAnnotation annotation;
    public final SequenceDocument document;
    /**
     * Maps column name to displayed text; getValue returns null for any name not stored here.
     */
    private final Map<String, String> values = new HashMap<String, String>();
    /**
     * Residue pieces, one per interval read before the 500-residue budget ran out, kept until
     * "Sequence" is first asked for.
     */
    private final ArrayList<CharSequence> residues = new ArrayList<CharSequence>();
    /**
     * Set once the joined "Sequence" value is stored, so the join runs at most once per row.
     */
    private boolean sequenceLoaded = false;

    /**
     * Constructor. Collects the residues of the annotation's intervals (at
     * most 500 of them); they are only joined into the "Sequence" value when
     * getValue("Sequence") is first called for this row.
     */
    public AnnotationRow(SequenceAnnotation annotation,
                         SequenceDocument document,
                         SequenceCharSequence charSequence) {
        this.annotation = annotation;
        this.document = document;
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            values.put(qualifier.getName(), qualifier.getValue());
        }
        // These puts come after the qualifiers, so a qualifier with the same name is replaced by
        // the fixed value.
        values.put("Document", document.getName());
        values.put("Name", annotation.getName());
        values.put("Type", annotation.getType());
        values.put("# Intervals", Integer.toString(annotation.getIntervals().size()));
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if (intervals != null && intervals.size() > 0) {
            int length = 0;
            int min = Integer.MAX_VALUE;
            int max = 0;
            boolean foundNucleotideSequenceDocument =
                    NucleotideSequenceDocument.class.isAssignableFrom(
                            document.getClass());
            SequenceAnnotationInterval.Direction direction =
                    annotation.getIntervals().get(0).getDirection();
            for (SequenceAnnotationInterval interval : intervals) {
                // Only the part of the 500 budget still left is requested: for intervals of 300
                // and 400, the first asks for up to 500 and the second for up to 200, and any
                // later interval is skipped since length is then 700.
                if (length < 500) {
                    CharSequence residues = interval.getResidues(
                            charSequence, 500 - length,
                            foundNucleotideSequenceDocument);
                    this.residues.add(residues);
                }
                // Length sums the full interval lengths, not just the residues fetched, so it can
                // exceed 500.
                length += interval.getLength();
                min = Math.min(min, interval.getMinimumIndex());
                max = Math.max(max, interval.getMaximumIndex());
                // Once an interval's direction differs from the first one, direction becomes null
                // and stays null, which is reported as "mixed".
                if (direction != null && direction != interval.getDirection()) {
                    direction = null;
                }
            }

            String directionString;
            if (direction == null) {
                directionString = "mixed";
            } else if (direction == SequenceAnnotationInterval.Direction.leftToRight) {
                directionString = "forward";
            } else if (direction == SequenceAnnotationInterval.Direction.rightToLeft) {
                directionString = "reverse";
            } else if (direction == SequenceAnnotationInterval.Direction.none) {
                directionString = "none";
            } else if (direction == SequenceAnnotationInterval.Direction.bothWays) {
                directionString = "both";
            } else {
                throw new RuntimeException("Unkown SequenceAnnotationInterval Direction");
            }

            // On a circular sequence, indices past the end wrap round: with 1000 residues a
            // maximum of 1050 becomes 50.
            if (document.isCircular()) {
                int sequenceLength = charSequence.length();
                // An empty sequence gets 0 and 0 here, since taking a remainder by zero would
                // throw.
                if (sequenceLength == 0) {
                    min = 0;
                    max = 0;
                } else {
                    min %= sequenceLength;
                    max %= sequenceLength;
                }
            }

            // These four keys exist only when the annotation has intervals; otherwise getValue
            // returns null for them.
            values.put("Minimum", Integer.toString(min));
            values.put("Maximum", Integer.toString(max));
            values.put("Length", Integer.toString(length));
            values.put("Direction", directionString);
        }
    }

    public String getValue(String name) {
        if (!sequenceLoaded && name.equals("Sequence")) {
            String sequenceString;
            // Rows of this document type get an empty sequence instead of the gathered residues.
            if (document instanceof AnnotationTableViewer.FakeConsensusSequenceDocument) {
                sequenceString = "";
            } else {
                sequenceString = CharSequenceUtilities.concatenate(this.residues).toString();
            }
            values.put("Sequence", sequenceString);
            sequenceLoaded = true;
        }
        return values.get(name);
    }

    public int compareTo(AnnotationRow compareTo) {
        // Compares by type first and falls back to name when types are equal, both ignoring case.
        int result = getValue("Type").compareToIgnoreCase(compareTo.getValue("Type"));
        if (result == 0) {
            return getValue("Name").compareToIgnoreCase(compareTo.getValue("Name"));
        }
        return result;
    }
}

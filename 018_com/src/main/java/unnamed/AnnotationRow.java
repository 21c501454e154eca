/*
 * Builds one table row from a sequence annotation by flattening its qualifiers and derived columns
 * into a string map that getValue reads. The derived columns are document and sequence names,
 * type, interval count, track, extent, length, direction and original-sequence positions. All of
 * this work happens in the constructor except the Sequence column, which is joined from stored
 * residue pieces on first request. Rows sort by type and then by name, both ignoring case.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a row of the table viewer.
 */
public class AnnotationRow implements Comparable<AnnotationRow>{
    /**
     * A reference to the actual annotation itself.
     */
    public final SequenceAnnotation annotation;
    /**
     * A reference to the 'document' that this annotation is attached to.
     */
    public final SequenceDocument document;
    /**
     * A reference to all annotations for this document.
     */
    private final List<SequenceAnnotation> annotations;

    public final SequenceSelection.SequenceIndex sequenceIndex;

    /**
     * Maps from qualifier names to qualifier values for the annotation.  Also has
     * supplementary column values.
     */
    private final Map<String,String> values = new HashMap<String, String>();


    /**
     * One residue piece per interval, collected only until the combined interval length reaches
     * 500.
     */
    private final ArrayList<CharSequence> residues = new ArrayList<CharSequence>();


    /**
     * True once a Sequence value is in the map, whether it came from a qualifier of that name or
     * was built by getValue.
     */
    private boolean sequenceAdded = false;
    /**
     * Set by toOriginalPosition when a position falls inside one of the document's annotation
     * intervals.
     */
    private boolean extractedIntervalUsed = false;
    
    public AnnotationRow(SequenceAnnotation annotation,
                         SequenceSelection.SequenceIndex sequenceIndex,
                         SequenceTrack track,
                         SequenceDocument sequenceDocument,
                         List<SequenceAnnotation> annotations,
                         String sequenceNameSuffix,
                         SequenceCharSequence sequence,
                         SequenceGapInformation sgi,
                         AnnotatedPluginDocument annotatedDocument) {
        this.annotation = annotation;
        this.document = sequenceDocument;
        this.annotations = annotations;
        this.sequenceIndex = sequenceIndex;
        // Qualifiers go in first, so the fixed columns written afterwards replace any qualifier
        // with the same name, such as one called Name.
        for(SequenceAnnotationQualifier q : annotation.getQualifiers()){
            values.put(q.getName(), q.getValue());
        }
        values.put("Document Name", annotatedDocument.getName());
        values.put("Sequence Name", document.getName() + sequenceNameSuffix);
        values.put("Name", annotation.getName());
        values.put("Type", annotation.getType());
        values.put("# Intervals", Integer.toString(annotation.getIntervals().size()));

        if(track != null) values.put("Track Name", track.getName());

        // A qualifier literally named Sequence takes precedence and stops the residue pieces from
        // ever being joined.
        if(values.containsKey("Sequence"))
            sequenceAdded = true;

        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        // Extent, length and direction columns exist only for annotations with intervals;
        // otherwise getValue returns null for them.
        if(intervals != null && intervals.size() > 0) {
            int length = 0;
            int ungappedLength = 0;
            int minimum = Integer.MAX_VALUE;
            int maximum = 0;
            boolean isNucDoc = NucleotideSequenceDocument.class.isAssignableFrom(document.getClass());
            SequenceAnnotationInterval.Direction direction  = annotation.getIntervals().get(0).getDirection();
            for(SequenceAnnotationInterval interval : intervals) {
                // The limit passed shrinks as length grows: for intervals 300 and 400 long, the
                // first is asked for up to 500 residues, the second for up to 200, and any third
                // for none.
                if(length<500){
                    CharSequence cs = interval.getResidues(sequence, 500-length, isNucDoc);
                    residues.add(cs);
                }
                length+=interval.getLength();
                if(sgi != null){
                    ungappedLength += sgi.getUngappedIndexOfThisOrNextResidue(interval.getMaximumIndex()) - sgi.getUngappedIndexOfThisOrNextResidue(interval.getMinimumIndex()) + 1;
                }
                minimum = Math.min(minimum, interval.getMinimumIndex());
                maximum = Math.max(maximum, interval.getMaximumIndex());
                // Direction becomes null as soon as one interval differs and then stays null,
                // which gives "mixed".
                if(direction != null && direction != interval.getDirection()){
                    direction = null;
                }
            }
            String directionName;
            if(direction == null){
                directionName = "mixed";
            }else if(direction == SequenceAnnotationInterval.Direction.leftToRight){
                directionName = "forward";
            }else if(direction == SequenceAnnotationInterval.Direction.rightToLeft){
                directionName = "reverse";
            }else if(direction == SequenceAnnotationInterval.Direction.none){
                directionName = "none";
            }else if(direction == SequenceAnnotationInterval.Direction.bothWays){
                directionName = "both";
            }else{
                // Thrown for any Direction constant not listed above.
                throw new RuntimeException("Unknown SequenceAnnotationInterval Direction");
            }

            // On circular sequences, positions are folded into 1..sequenceLength, with a zero
            // remainder mapped to the length; for length 1000, 1005 becomes 5 and 2000 becomes
            // 1000, and an empty sequence gives 0 and 0.
            if(document.isCircular()) {
                int sequenceLength = sequence.length();
                if(sequenceLength == 0) {
                    minimum = 0;
                    maximum = 0;
                } else {
                    minimum = minimum % sequenceLength;
                    if(minimum == 0) minimum = sequenceLength;
                    maximum = maximum % sequenceLength;
                    if(maximum == 0) maximum = sequenceLength;
                }
            }

            // With gap information, the gapped values are kept under the "(with gaps)" keys.
            // Minimum and maximum are then converted to 1-based ungapped positions by subtracting
            // one for the zero-based lookup and adding it back, and the length becomes the summed
            // ungapped span.
            if(sgi != null) {
                values.put("Min (with gaps)", Integer.toString(minimum));
                values.put("Max (with gaps)", Integer.toString(maximum));
                values.put("Length (with gaps)", Integer.toString(length));
                minimum = sgi.getUngappedIndexOfThisOrNextResidue(minimum - 1) + 1;
                maximum = sgi.getUngappedIndexOfThisOrNextResidue(maximum - 1) + 1;
                length = ungappedLength;
            }

            values.put("Minimum", Integer.toString(minimum));
            values.put("Maximum", Integer.toString(maximum));
            values.put("Length", Integer.toString(length));

            // Uses the final Minimum and Maximum after any circular or ungapped conversion; a null
            // result, when no interval contains the position, is later replaced by getValue with
            // Minimum or Maximum.
            values.put("Min (original sequence)", toOriginalPosition(minimum));
            values.put("Max (original sequence)", toOriginalPosition(maximum));

            values.put("Direction", directionName);
        }
    }

    /**
     * Scans every annotation of the document for an interval containing pos, with the first match
     * winning. It maps pos through that annotation's Extracted interval qualifier: for an interval
     * starting at 1 and pos 10, an extracted range 501 to 600 gives 510 and a range 600 to 501
     * gives 591.
     */
    private String toOriginalPosition(int pos) {
        for(SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            for (SequenceAnnotationInterval interval : intervals) {
                if (interval.contains(pos)) {
                    extractedIntervalUsed = true;
                    String p2 = annotation.getQualifierValue("Extracted interval");
                    SequenceAnnotationInterval extractedInterval = new SequenceAnnotationInterval(p2);
                    int offset = pos - interval.getMinimumIndex();
                    if(extractedInterval.getFrom() < extractedInterval.getTo()) {
                        return Integer.toString(extractedInterval.getFrom() + offset);
                    } else {
                        return Integer.toString(extractedInterval.getFrom() - offset);

                    }
                }
            }
        }
        return null;
    }

    public boolean isExtractedInterval() {
        return extractedIntervalUsed;
    }

    /**
     * The Sequence value is built and cached on the first request, empty for a
     * FakeConsensusSequenceDocument. A missing track reads as "No track", and missing original
     * positions fall back to Minimum and Maximum.
     */
    public String getValue(String key) {
        if(!sequenceAdded && key.equals("Sequence")) {
            String sequenceS = "";
            if(document instanceof AnnotationTableViewer.FakeConsensusSequenceDocument) {
                sequenceS = "";
            } else {
                sequenceS = CharSequenceUtilities.concatenate(residues).toString();
            }
            values.put("Sequence", sequenceS);
            sequenceAdded = true;
        }
        if(key.equals("Track Name") && values.get(key) == null) {
            return "No track";
        }
        if(key.equals("Min (original sequence)") && values.get(key) == null) {
            return values.get("Minimum");
        }
        if(key.equals("Max (original sequence)") && values.get(key) == null) {
            return values.get("Maximum");
        }
        return values.get(key);
    }

    /**
     * Assumes both rows have non-null Type and Name values, since compareToIgnoreCase is called on
     * them.
     */
    public int compareTo(AnnotationRow o) {
        int typeCompare = getValue("Type").compareToIgnoreCase(o.getValue("Type"));
        return typeCompare != 0 ? typeCompare : getValue("Name").compareToIgnoreCase(o.getValue("Name"));
    }
}

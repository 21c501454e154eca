/*
 * Builds one row of the annotation table as a map of column name to display string. Qualifier
 * values and fixed columns (document, sequence, name, type, interval count, track) go in first.
 * Location columns are then derived from the intervals: minimum, maximum, length and direction,
 * gapped variants when gap information is given, and extracted-coordinate positions looked up in
 * the sibling annotations list. Residues are collected up to a cap and joined into the residues
 * column only on the first getValue request for it. getValue supplies fallbacks for missing track
 * and extracted columns, and rows order case-insensitively by type, then name.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationRow implements Comparable {
    public final SequenceAnnotation annotation;
    public final SequenceDocument document;
    /**
     * Searched by getExtractedIndex for an annotation whose interval contains a position; that
     * annotation's "Extracted interval" qualifier maps the position into extracted coordinates.
     */
    private final List<SequenceAnnotation> annotations;
    public final SequenceSelection.SequenceIndex index;
    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * Caps the residues copied per row: the interval that crosses the cap is asked only for the
     * remaining allowance, and later intervals add nothing to residues.
     */
    private static final int MAX_RESIDUES = 500;
    private final ArrayList<CharSequence> residues = new ArrayList<CharSequence>();
    /**
     * True once the residues column is in values, either from a qualifier of that name or after
     * getValue fills it lazily.
     */
    private boolean hasConsensus = false;
    /**
     * Set by getExtractedIndex as soon as any sibling interval contains a looked-up position, even
     * if that annotation has no extracted interval qualifier.
     */
    private boolean extractedRegionUsed = false;

    /**
     * A row in the Annotation Table.
     *
     * @param annotation The annotation that this row represents
     */
    public AnnotationRow(SequenceAnnotation annotation, SequenceSelection.SequenceIndex index, SequenceTrack track, SequenceDocument document, List<SequenceAnnotation> annotations, String uiSafeIdentifier, SequenceCharSequence sequence, SequenceGapInformation sequenceGapInformation, AnnotatedPluginDocument pluginDocument) {
        this.annotation = annotation;
        this.document = document;
        this.annotations = annotations;
        this.index = index;

        // Qualifiers go in first, so the fixed columns below overwrite any qualifier that shares a
        // column name.
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            values.put(qualifier.getName(), qualifier.getDisplayedValue(false));
        }

        values.put(AnnotationTableViewer.DOCUMENT_COLUMN, pluginDocument.getName());
        values.put(AnnotationTableViewer.SEQUENCE_COLUMN, this.document.getName() + uiSafeIdentifier);
        values.put(AnnotationTableViewer.NAME_COLUMN, annotation.getName());
        values.put(AnnotationTableViewer.TYPE_COLUMN, annotation.getType());
        values.put(AnnotationTableViewer.INTERVALS_COLUMN, Integer.toString(annotation.getIntervals().size()));

        if (track != null) {
            values.put(AnnotationTableViewer.TRACK_COLUMN, track.getName());
        }

        //consensus can be set by annotationQualifiers for alignments
        if (values.containsKey(AnnotationTableViewer.RESIDUES_COLUMN)) {
            hasConsensus = true;
        }

        //deal with location stuff
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        // Without intervals no location columns are set, so minimum, maximum and the extracted
        // fallbacks all return null from getValue.
        if(intervals!=null && intervals.size()>0) {
            int annotationResidues = 0;
            int ungappedAnnotationLength = 0;
            int minIndex = Integer.MAX_VALUE;
            int maxIndex = 0;
            boolean isNucleotide = NucleotideSequenceDocument.class.isAssignableFrom(this.document.getClass());
            // Direction starts as the first interval's and becomes null on the first interval that
            // differs, e.g. forward then reverse gives "mixed"; once null it stays null.
            SequenceAnnotationInterval.Direction direction = annotation.getIntervals().get(0).getDirection();
            for(SequenceAnnotationInterval interval : intervals) {
                // annotationResidues counts full interval lengths, not copied characters. For
                // example, intervals of 400, 300 and 50 copy 400, then 100, then nothing, because
                // the total is already 700.
                if(annotationResidues < MAX_RESIDUES) {
                    CharSequence residues = interval.getResidues(sequence, MAX_RESIDUES - annotationResidues, isNucleotide);
                    this.residues.add(residues);
                }

                annotationResidues += interval.getLength();
                if(sequenceGapInformation != null) {
                    // Each interval's ungapped length is the ungapped index of its last residue
                    // minus that of its first plus one, summed over all intervals.
                    ungappedAnnotationLength += (sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(interval.getMaximumIndex()) - sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(interval.getMinimumIndex()) + 1);
                }
                minIndex = Math.min(minIndex, interval.getMinimumIndex());
                maxIndex = Math.max(maxIndex, interval.getMaximumIndex());

                if(direction != null && direction != interval.getDirection()) {
                    direction = null;
                }
            }

            String directionString;

            if(direction == null) {
                directionString = "mixed";
            } else if(direction == SequenceAnnotationInterval.Direction.leftToRight) {
                directionString = "forward";
            } else if(direction == SequenceAnnotationInterval.Direction.rightToLeft) {
                directionString = "reverse";
            } else if(direction == SequenceAnnotationInterval.Direction.none) {
                directionString = "none";
            } else if(direction == SequenceAnnotationInterval.Direction.bothWays) {
                directionString = "both";
            } else {
                // Any direction outside the four known values stops row construction with an
                // exception.
                throw new RuntimeException("Unknown SequenceAnnotationInterval Direction");
            }

            // On circular sequences positions wrap modulo the sequence length, with 0 mapped to
            // the length. For example, length 100 turns 150 into 50 and 200 into 100. A zero
            // length sets both to 0 to avoid division by zero.
            if(this.document.isCircular()) {
                int length = sequence.length();
                if(length == 0) {
                    maxIndex = 0;
                    minIndex = 0;
                }
                else {
                    minIndex = minIndex % length;
                    if(minIndex == 0) {
                        minIndex = length;
                    }
                    maxIndex = maxIndex % length;
                    if(maxIndex == 0) {
                        maxIndex = length;
                    }
                }
            }

            // Keeps the gapped positions, because getExtractedIndex tests interval containment in
            // the same coordinates the intervals use.
            int unwarpedMinIndex=minIndex;
            int unwarpedMaxIndex = maxIndex;
            
            // With gap information, the gapped positions and lengths go to the gapped columns.
            // Minimum and maximum are converted to ungapped positions by shifting down one for the
            // lookup and back up after, and the length becomes the ungapped sum.
            if (sequenceGapInformation != null) {
                values.put(AnnotationTableViewer.GAPPED_MINIMUM_COLUMN, Integer.toString(minIndex));
                values.put(AnnotationTableViewer.GAPPED_MAXIMUM_COLUMN, Integer.toString(maxIndex));
                values.put(AnnotationTableViewer.GAPPED_LENGTH_COLUMN, Integer.toString(annotationResidues));
                minIndex = sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(minIndex - 1) + 1;
                maxIndex = sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(maxIndex - 1) + 1;
                annotationResidues = ungappedAnnotationLength;
            }
            
            values.put(AnnotationTableViewer.MINIMUM_COLUMN, Integer.toString(minIndex));
            values.put(AnnotationTableViewer.MAXIMUM_COLUMN, Integer.toString(maxIndex));
            values.put(AnnotationTableViewer.LENGTH_COLUMN, Integer.toString(annotationResidues));
            values.put(AnnotationTableViewer.DIRECTION_COLUMN, directionString);

            //note: the following two indexes are not necessarily accurate for circular sequences,
            // however, they represent what is displayed to the user
            String extractedMinIndex = getExtractedIndex(minIndex, unwarpedMinIndex, sequenceGapInformation);
            // Either value is null when no sibling interval contains the position; getValue then
            // falls back to the plain minimum or maximum column.
            String extractedMaxIndex = getExtractedIndex(maxIndex, unwarpedMaxIndex, sequenceGapInformation);
            values.put(AnnotationTableViewer.EXTRACTED_MINIMUM_COLUMN, extractedMinIndex);
            values.put(AnnotationTableViewer.EXTRACTED_MAXIMUM_COLUMN, extractedMaxIndex);
        }
    }

    //this method finds the index along the sequence in the case that "extracted annotations" is applied to
    //these annotations
    private String getExtractedIndex(int ungappedPosition, int absoluteIndex, SequenceGapInformation sequenceGapInformation) {

        // Returns on the first interval, in list order, that contains absoluteIndex. The offset is
        // added to the extracted interval's start when from < to, otherwise subtracted. For
        // example, extracted from 10 to 50, interval starting at 100 and position 105 give 15;
        // from 50 to 10 gives 45.
        for(SequenceAnnotation annotation : annotations) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if(interval.contains(absoluteIndex)) {
                    this.extractedRegionUsed = true; //we're using an extracted region, so set a flag
                    String extractedIntervalsString = annotation.getQualifierValue("Extracted interval");  //first look to see if the annotation specifically stores the extracted interval on it
                    if(extractedIntervalsString != null && !extractedIntervalsString.isEmpty()) {
                        SequenceAnnotationInterval extractedInterval = new SequenceAnnotationInterval(extractedIntervalsString);
                        int residuesIntoInterval = absoluteIndex - interval.getMinimumIndex(); //this is the number of residues along the interval we are to grab
                        //if the document does have gaps, then we need to compare the ungapped index to the ungapped start of the interval
                        if(sequenceGapInformation != null) {
                            // With gaps, the offset counts ungapped residues from the interval's
                            // ungapped start, so gap columns inside the interval are not counted.
                            residuesIntoInterval = ungappedPosition - (sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(interval.getMinimumIndex() - 1) + 1);
                        }
                        if(extractedInterval.getFrom() < extractedInterval.getTo()) {
                            return Integer.toString(extractedInterval.getFrom() + residuesIntoInterval);
                        }
                        else {
                            return Integer.toString(extractedInterval.getFrom() - residuesIntoInterval);
                        }

                    }
                    else {
                        Logs.warning("The annotation: " + annotation + "\nhas no extracted region intervals");
                        return Integer.toString(ungappedPosition);  //In this case we assume that the sequence has not changed.
                    }
                }
            }
        }
        //the index calculated based on the full interval in the case of multiple intervals may not be contained within an interval.
        return null;
    }

    public boolean isUsingExtractedRegion() {
        return extractedRegionUsed;
    }

    /**
     * Returns the value stored under the column name, with fallbacks. The first request for the
     * residues column, unless a qualifier already set it, joins the collected residues and stores
     * them. A FakeConsensusSequenceDocument gets an empty string instead.
     */
    public String getValue(String columnName) {
        if(!hasConsensus && columnName.equals(AnnotationTableViewer.RESIDUES_COLUMN)) {
            String consensus;
            if(this.document instanceof AnnotationTableViewer.FakeConsensusSequenceDocument) {
                consensus = "";
            }
            else {
                consensus = CharSequenceUtilities.concatenate(this.residues).toString();
            }
            
            values.put(AnnotationTableViewer.RESIDUES_COLUMN, consensus);
            hasConsensus = true;
        }

        // Rows built without a track report "No Track" rather than null.
        if (columnName.equals(AnnotationTableViewer.TRACK_COLUMN) && values.get(columnName) == null) {
            return "No Track";
        } else if (columnName.equals(AnnotationTableViewer.EXTRACTED_MINIMUM_COLUMN) && values.get(columnName) == null) {
            return values.get(AnnotationTableViewer.MINIMUM_COLUMN);
        } else if (columnName.equals(AnnotationTableViewer.EXTRACTED_MAXIMUM_COLUMN) && values.get(columnName) == null) {
            return values.get(AnnotationTableViewer.MAXIMUM_COLUMN);
        } else {
            return values.get(columnName);
        }
    }

    /**
     * Orders by type, then name, both ignoring case, e.g. "CDS"/"gene" and "cds"/"Gene" compare as
     * 0.
     */
    public int compareRows(AnnotationRow sr) {
        int result = getValue(AnnotationTableViewer.TYPE_COLUMN).compareToIgnoreCase(sr.getValue(AnnotationTableViewer.TYPE_COLUMN));
        if(result == 0) {
            result = getValue(AnnotationTableViewer.NAME_COLUMN).compareToIgnoreCase(sr.getValue(AnnotationTableViewer.NAME_COLUMN));
        }
        return result;
    }

    @Override
    public int compareTo(final Object o) {
        // Comparing with anything other than an AnnotationRow throws ClassCastException.
        AnnotationRow sr = (AnnotationRow) o;
        return compareRows(sr);
    }
}

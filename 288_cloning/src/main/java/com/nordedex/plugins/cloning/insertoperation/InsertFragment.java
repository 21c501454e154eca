/*
 * Rebuilds the source intervals for one named fragment by reading the "extracted region"
 * annotations on a FragmentSet's vector document. Each annotation carries an "Extracted interval"
 * qualifier and an optional "Original Circular Sequence Length". A region cut across the origin of
 * a circular source shows up as two annotations; collectIntervals pairs these and joins them into
 * one interval whose end lies past the original length. The result is an ordered map from interval
 * to original length, with -1 for unknown, which FragmentInsertDescriber reads through
 * getIntervals. Annotation names are compared with the fragment name only after a static prefix is
 * stripped.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class InsertFragment {
    private final String baseName;
    private final Map<SequenceAnnotationInterval, Integer> intervals;

    InsertFragment(String baseName, Map<SequenceAnnotationInterval, Integer> intervals) {
        this.baseName = baseName;
        this.intervals = intervals;
    }

    /**
     * If any extracted region's name, once the prefix is stripped, differs from the record name,
     * no intervals are kept at all. With no such annotations, allNamesMatch returns true and
     * collectIntervals yields an empty map.
     */
    InsertFragment(InsertFragmenter.FragmentSet record) {
        baseName = record.name;
        List<SequenceAnnotation> extractedRegions = SequenceUtilities.getAnnotationsOfType(record.vectorDocument, "extracted region", false);
        if(!allNamesMatch(extractedRegions, baseName)) {
            intervals = Collections.emptyMap();
        }
        else {
            intervals = collectIntervals(extractedRegions);
        }
    }

    private static boolean allNamesMatch(List<SequenceAnnotation> extractedRegions, String baseName) {
        for(SequenceAnnotation annotation : extractedRegions) {
            if(!stripPrefix(annotation.getName()).equals(baseName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the annotations in order and skips indices already used as the second half of a pair.
     * A region without an original length is stored alone, and only if its interval text parses.
     * Other regions are joined with the first later unused annotation that fits, or stored alone
     * when none fits. LinkedHashMap keeps annotation order for the description, and an equal
     * interval key overwrites the earlier entry.
     */
    private LinkedHashMap<SequenceAnnotationInterval, Integer> collectIntervals(List<SequenceAnnotation> extractedRegions) {
        LinkedHashMap<SequenceAnnotationInterval, Integer> result = new LinkedHashMap<SequenceAnnotationInterval, Integer>();
        List<Integer> indicesDrawnFrom = new ArrayList<Integer>();
        for(int i = 0; i < extractedRegions.size(); i++) {
            if(indicesDrawnFrom.contains(i)) {
                continue;
            }
            SequenceAnnotation annotation = extractedRegions.get(i);
            int originalLength = getOriginalLength(annotation);
            SequenceAnnotationInterval annotationInterval = getExtractedInterval(annotation);
            if(originalLength == -1) {
                if(annotationInterval != null) {
                    result.put(annotationInterval, -1);
                }
                continue;
            }
            if(allIndicesUsed(i + 1, extractedRegions.size(), indicesDrawnFrom)) {
                result.put(annotationInterval, originalLength);
            }
            SequenceAnnotationInterval potentialMatch = findPairedInterval(extractedRegions, i, indicesDrawnFrom);
            result.put(potentialMatch == null ? annotationInterval : potentialMatch, originalLength);

        }
        return result;
    }

    /**
     * Adds the matched index to drawn so the outer loop in collectIntervals skips it. Only the
     * first later annotation that joins is taken.
     */
    private SequenceAnnotationInterval findPairedInterval(List<SequenceAnnotation> extractedRegions, int firstIndex, List<Integer> drawn) {
        for(int j = firstIndex + 1; j < extractedRegions.size(); j++) {
            if(drawn.contains(j)) {
                continue;
            }
            SequenceAnnotationInterval joined = joinAnnotations(extractedRegions.get(firstIndex), extractedRegions.get(j));
            if(joined != null) {
                drawn.add(j);
                return joined;
            }
        }
        return null;
    }

    /**
     * Also returns true when firstIndex is at or past itemCount, which is the case for the last
     * annotation.
     */
    private boolean allIndicesUsed(int firstIndex, int itemCount, List<Integer> drawn) {
        for(int k = firstIndex; k < itemCount; k++) {
            if(!drawn.contains(k)) {
                return false;
            }
        }
        return true;
    }

    // Joins two halves of a region extracted across the origin of a circular sequence
    private SequenceAnnotationInterval joinAnnotations(SequenceAnnotation left, SequenceAnnotation right) {
        if(!left.getName().equals(right.getName())) {
            return null;
        }
        // Compares only the first interval of each annotation. The two halves must touch in the
        // current sequence, in either order.
        if(!areAdjacent(left.getIntervals().get(0), right.getIntervals().get(0))) {
            return null;
        }
        int originalLength = getOriginalLength(left);
        if(originalLength == -1 || originalLength != getOriginalLength(right)) {
            return null;
        }

        SequenceAnnotationInterval leftExtractedInterval = getExtractedInterval(left);
        SequenceAnnotationInterval rightExtractedInterval = getExtractedInterval(right);
        if(leftExtractedInterval.getDirection() != rightExtractedInterval.getDirection()) {
            return null;
        }

        // One half must start at base 1 of the source, since it is the part that continues past
        // the origin. The other half must end exactly at the original length.
        SequenceAnnotationInterval startInterval = selectStartInterval(leftExtractedInterval, rightExtractedInterval);
        if(startInterval == null) {
            return null;
        }
        SequenceAnnotationInterval endInterval = startInterval == leftExtractedInterval ? rightExtractedInterval : leftExtractedInterval;

        if(endInterval.getMaximumIndex() != originalLength) {
            return null;
        }

        // For example, with original length 1000, an end half 901..1000 and a start half 1..50
        // give 901..1050, which adjustBase later prints as 901 to 50.
        return new SequenceAnnotationInterval(
                endInterval.getMinimumIndex(),
                startInterval.getMaximumIndex() + originalLength,
                startInterval.getDirection());
    }

    private boolean areAdjacent(SequenceAnnotationInterval left, SequenceAnnotationInterval right) {
        // Touching means one interval ends exactly one base before the other starts, for example
        // 10 and 11. Any overlap or gap fails.
        return left.getMaximumIndex() == right.getMinimumIndex() - 1 || right.getMaximumIndex() == left.getMinimumIndex() - 1;
    }

    private SequenceAnnotationInterval selectStartInterval(SequenceAnnotationInterval left, SequenceAnnotationInterval right) {
        if(left.getMinimumIndex() == 1) {
            return left;
        }
        if(right.getMinimumIndex() == 1) {
            return right;
        }
        return null;
    }

    private static int getOriginalLength(SequenceAnnotation left) {
        String qualifierValue = left.getQualifierValue("Original Circular Sequence Length");
        // An empty qualifier value maps to -1. Any other non-numeric text makes parseInt throw
        // NumberFormatException.
        return qualifierValue.equals("") ? -1 : Integer.parseInt(qualifierValue);
    }

    private SequenceAnnotationInterval getExtractedInterval(SequenceAnnotation left) {
        String extractedIntervalString = left.getQualifierValue("Extracted interval");
        // Returns null when the qualifier is absent or when parsing its text throws
        // NumberFormatException.
        if(extractedIntervalString == null) {
            return null;
        }
        try {
            return new SequenceAnnotationInterval(extractedIntervalString);

        }
        catch(NumberFormatException e) {
            return null;
        }
    }


    /**
     * Computed once when the class loads. Every call to stripPrefix depends on it.
     */
    private static final String prefix = computePrefix();

    // Determines the prefix added to extracted region names by extracting from a throwaway sequence
    private static String computePrefix() {
        String dummyName = "name";
        DefaultNucleotideSequence dummy = new DefaultNucleotideSequence(dummyName, "desc", "AAAA", new Date());
        SequenceAnnotation dummyAnnotation = SequenceUtilities.getAnnotationsOfType(SequenceExtractionUtilities.extractIntervals(dummy,
                new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(2, 3)}), "extracted region", false).get(0);
        // The prefix is whatever comes before the trailing "name" in the name of the region
        // extracted from the dummy sequence.
        return dummyAnnotation.getName().substring(0, dummyAnnotation.getName().length() - dummyName.length());
    }

    private static String getFirstName(List<SequenceAnnotation> extractedRegions) {
        return stripPrefix(extractedRegions.get(0).getName());
    }

    private static String stripPrefix(String name) {
        if(name.startsWith(prefix)) {
            return name.substring(prefix.length());
        }
        return name;
    }

    String getBaseName() {
        return baseName;
    }

    /**
     * Returns a fresh copy, so callers cannot change the stored map through it.
     */
    LinkedHashMap<SequenceAnnotationInterval, Integer> getIntervals() {
        return new LinkedHashMap<SequenceAnnotationInterval, Integer>(intervals);
    }
}

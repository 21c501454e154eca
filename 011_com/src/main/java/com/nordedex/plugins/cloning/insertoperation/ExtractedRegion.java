/*
 * Recovers, from a sequence's "extracted region" annotations, the name of the source sequence and
 * the source intervals it was cut from, for use in output names and descriptions. The constructor
 * falls back to the document's own name and an empty map when no such annotation exists. Otherwise
 * it takes the name of the first annotation without the extraction prefix and builds an ordered
 * map from interval to the original circular length, or -1 when no length is recorded. Two
 * annotations that together span the origin of a circular source are merged into one interval that
 * runs past the source length. namePrefix is worked out once, when the class loads, by running a
 * test extraction.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ExtractedRegion {
    private final String baseName;
    private final Map<SequenceAnnotationInterval, Integer> regionIntervals;
    /**
     * A static initializer, so the test extraction in computeNamePrefix runs the first time this
     * class is used.
     */
    private static final String namePrefix = computeNamePrefix();


    ExtractedRegion(NucleotideSequenceDocument doc) {
        List<SequenceAnnotation> extractedRegions = SequenceUtilities.getAnnotationsOfType(doc, "extracted region");
        if(extractedRegions.isEmpty()) {
            baseName = doc.getName();
            regionIntervals = Collections.emptyMap();
        } else {
            baseName = getSourceName(extractedRegions);
            regionIntervals = buildIntervalMap(extractedRegions);
        }
    }

    /**
     * Walks the annotations in order, and consumedIndexes holds later indexes that have already
     * been merged into an earlier annotation so they are not added again. Annotations without a
     * recorded length are added unmerged, and are dropped if their interval qualifier cannot be
     * read.
     */
    private LinkedHashMap<SequenceAnnotationInterval, Integer> buildIntervalMap(List<SequenceAnnotation> extractedRegions) {
        LinkedHashMap<SequenceAnnotationInterval, Integer> toReturn = new LinkedHashMap<SequenceAnnotationInterval, Integer>();
        List<Integer> consumedIndexes = new ArrayList<Integer>();
        for(int i = 0; i < extractedRegions.size(); i++) {
            if(consumedIndexes.contains(i)) {
                continue;
            }
            SequenceAnnotation annotation = extractedRegions.get(i);
            int originalLength = getOriginalLength(annotation);
            SequenceAnnotationInterval extractedInterval = getExtractedInterval(annotation);
            if(originalLength == -1) {
                if(extractedInterval != null) {
                    toReturn.put(extractedInterval, -1);
                }
                continue;
            }

            // allIndicesUsed returns true for an empty range, so the last annotation always takes
            // this path.
            boolean nextAnnotationIsConsumed = allIndicesUsed(i + 1, extractedRegions.size(), consumedIndexes);
            if(nextAnnotationIsConsumed) {
                toReturn.put(extractedInterval, originalLength);
            }
            // Merges with the first later, unconsumed annotation that joinAnnotations accepts, and
            // marks that annotation consumed.
            SequenceAnnotationInterval mergedInterval = findPairedInterval(extractedRegions, i, consumedIndexes);
            // When the interval qualifier is missing or unreadable, extractedInterval is null and
            // becomes the map key.
            toReturn.put(mergedInterval == null ? extractedInterval : mergedInterval, originalLength);
        }

        return toReturn;
    }

    private SequenceAnnotationInterval findPairedInterval(List<SequenceAnnotation> extractedRegions, int indexInList, List<Integer> consumedIndexes) {
        for (int i = indexInList + 1; i < extractedRegions.size(); i++) {
            if (consumedIndexes.contains(i)) {
                continue;
            }
            SequenceAnnotationInterval joined = joinAnnotations(extractedRegions.get(indexInList), extractedRegions.get(i));
            if(joined != null) {
                consumedIndexes.add(i);
                return joined;
            }
        }
        return null;
    }

    private boolean allIndicesUsed(int startInclusive, int endExclusive, List<Integer> indices) {
        for (int i = startInclusive; i < endExclusive; i++) {
            if(!indices.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins two pieces only when they have the same name, sit next to each other in this sequence,
     * record the same known original length and share a direction. One piece must also start at
     * base 1 and the other must end at the original length. Example: with length 100, pieces
     * 91-100 and 1-10 give 91 to 110, from the tail's start to the head's end plus 100.
     */
    private SequenceAnnotationInterval joinAnnotations(SequenceAnnotation first, SequenceAnnotation second) {
        if(!first.getName().equals(second.getName())) {
            return null;
        }
        if(!areAdjacent(first.getIntervals().get(0), second.getIntervals().get(0))) {
            return null;
        }
        int originalLength = getOriginalLength(first);
        if(originalLength == -1 || originalLength != getOriginalLength(second)) {
            return null;
        }

        SequenceAnnotationInterval firstExtractedInterval = getExtractedInterval(first);
        SequenceAnnotationInterval secondExtractedInterval = getExtractedInterval(second);
        if(firstExtractedInterval.getDirection() != secondExtractedInterval.getDirection()) {
            return null;
        }

        SequenceAnnotationInterval firstInterval = pickFirstInterval(firstExtractedInterval, secondExtractedInterval);
        if(firstInterval == null) {
            return null;
        }
        SequenceAnnotationInterval lastInterval = firstInterval == firstExtractedInterval ?
                secondExtractedInterval : firstExtractedInterval;
        if(lastInterval.getMaximumIndex() != originalLength) {
            return null;
        }
        return new SequenceAnnotationInterval(lastInterval.getMinimumIndex(), firstInterval.getMaximumIndex() +
                originalLength, firstInterval.getDirection());
    }

    /**
     * Indexes are inclusive and either order is accepted, so 1-5 and 6-10 are adjacent, and so are
     * 6-10 and 1-5.
     */
    private boolean areAdjacent(SequenceAnnotationInterval first, SequenceAnnotationInterval second) {
        return first.getMaximumIndex() == second.getMinimumIndex() - 1 ||  
                second.getMaximumIndex() == first.getMinimumIndex() - 1; //sequences were circular and intervals are kept in linear order
    }

    /**
     * When both intervals start at base 1, the first argument wins.
     */
    private SequenceAnnotationInterval pickFirstInterval(SequenceAnnotationInterval firstExtractedInterval, SequenceAnnotationInterval secondExtractedInterval) {
        if(firstExtractedInterval.getMinimumIndex() == 1) {
            return firstExtractedInterval;
        } else if(secondExtractedInterval.getMinimumIndex() == 1) {
            return secondExtractedInterval;
        }
        return null;
    }

    /**
     * An empty qualifier gives -1; any other text is parsed, so a non-numeric value throws
     * NumberFormatException.
     */
    private static int getOriginalLength(SequenceAnnotation annotation) {
        String s = annotation.getQualifierValue("Original Circular Sequence Length");
        return s.equals("") ? -1 : Integer.parseInt(s);
    }

    /**
     * Returns null for a missing or unparsable qualifier, so callers must handle null.
     */
    private SequenceAnnotationInterval getExtractedInterval(SequenceAnnotation annotation) {
        String intervalString = annotation.getQualifierValue("Extracted interval");
        if(intervalString == null) {
            return null;
        }
        try {
            return new SequenceAnnotationInterval(intervalString);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Extracts bases 2-3 of a four-base sequence named "name" and keeps the annotation name minus
     * its trailing source name. This relies on extraction naming the annotation as the prefix
     * followed by the source name.
     */
    private static String computeNamePrefix() {
        String sourceName = "name";
        // Extracts a region from a test sequence to find the prefix that extraction adds to the source name
        NucleotideSequenceDocument testSequence = new DefaultNucleotideSequence(sourceName, "desc",
                "AAAA", new Date());
        SequenceDocument regionSequence = SequenceExtractionUtilities.extractIntervals(testSequence,
                new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(2, 3)});
        SequenceAnnotation extractedRegionAnnotation = SequenceUtilities.getAnnotationsOfType(regionSequence,
                "extracted region").get(0);

        String namePrefix = extractedRegionAnnotation.getName().substring(0,
                extractedRegionAnnotation.getName().length() - sourceName.length());
        return namePrefix;
    }

    private static String getSourceName(List<SequenceAnnotation> extractedRegions) {
        return stripPrefix(extractedRegions.get(0).getName());
    }

    /**
     * Names without the prefix are returned unchanged.
     */
    private static String stripPrefix(String name) {
        if(name.startsWith(namePrefix)) {
            return name.substring(namePrefix.length());
        } else {
            return name;
        }
    }

    String getName2() {
        return baseName;
    }


    /**
     * Returns a new map, so changes by the caller do not reach the stored one, and iteration keeps
     * the insertion order.
     */
    LinkedHashMap<SequenceAnnotationInterval, Integer> copyRegionIntervals() {
        return new LinkedHashMap<SequenceAnnotationInterval, Integer>(regionIntervals);
    }
}

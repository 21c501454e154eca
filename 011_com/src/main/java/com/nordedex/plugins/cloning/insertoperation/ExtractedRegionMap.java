/*
 * Reads a nucleotide document's "extracted region" annotations and turns them into a display name
 * and an ordered map from each extracted interval to the original circular sequence length, or -1
 * where none was recorded. The constructor does all the work. buildIntervalLengths walks the
 * annotations in order and uses findPartner and joinPair to merge two pieces of one region that
 * wrapped over the origin of a circular sequence into one interval. A shared list of matched
 * indices stops a partner from being used twice. The name prefix is derived once, at class load,
 * from a test extraction.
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

class ExtractedRegionMap {
    private final String name;
    /**
     * Entries keep annotation order; a value of -1 means no original circular length was recorded
     * for that interval.
     */
    private final Map<SequenceAnnotationInterval, Integer> intervalLengths;
    private static final String namePrefix = computeNamePrefix();

    ExtractedRegionMap(NucleotideSequenceDocument document) {
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(document, "extracted region");
        // With no extracted-region annotations, the document is used as it is: its own name and no
        // intervals.
        if(annotations.isEmpty()){
            name = document.getName();
            intervalLengths = Collections.emptyMap();
        }
        else {
            name = nameOf(annotations);
            intervalLengths = buildIntervalLengths(annotations);
        }
    }

    private LinkedHashMap<SequenceAnnotationInterval, Integer> buildIntervalLengths(List<SequenceAnnotation> annotations) {
        LinkedHashMap<SequenceAnnotationInterval, Integer> lengths = new LinkedHashMap<SequenceAnnotationInterval, Integer>();

        List<Integer> matched = new ArrayList<Integer>();

        for (int i = 0; i < annotations.size(); i++) {
            // Skips annotations already used as the second half of an earlier join.
            if (matched.contains(i)) continue;
            SequenceAnnotation annotation = annotations.get(i);
            int length = originalLength(annotation);
            SequenceAnnotationInterval interval = extractedInterval(annotation);
            if (length == -1) {
                //no original circular length recorded
                if(interval != null) {
                    lengths.put(interval, -1);
                }
                continue;
            }
            // When every later annotation is already matched, no partner can exist, so the
            // annotation's own interval is stored.
            if(allMatched(i+1, annotations.size(), matched)){
                lengths.put(interval, length);
            }
            SequenceAnnotationInterval joined = findPartner(annotations, i, matched);
            // Falls back to the annotation's own interval when no partner joins with it.
            lengths.put(joined == null ? interval : joined, length);
        }
        return lengths;
    }

    /**
     * Scans forward from i+1 and takes the first unmatched annotation that joins with annotation
     * i. It records that index in matched so the outer loop skips it.
     */
    private SequenceAnnotationInterval findPartner(List<SequenceAnnotation> annotations, int i, List<Integer> matched) {
        for (int j = i+1; j < annotations.size(); j++) {
            if (matched.contains(j)) continue;
            SequenceAnnotationInterval joined = joinPair(annotations.get(i), annotations.get(j));
            if (joined != null) {
                matched.add(j);
                return joined;
            }
        }
        return null;
    }

    private boolean allMatched(int from, int to, List<Integer> matched) {
        for (int i = from; i < to; i++) {
            if(!matched.contains(i)) return false;
        }
        return true;
    }

    /**
     * Joins two pieces of an origin-spanning region when they have the same name, adjacent first
     * intervals, equal non-missing original lengths and the same direction, and when one piece
     * starts at 1 and the other ends at the original length. Example: with length 100, pieces
     * 91..100 and 1..10 give 91..110, with the start piece shifted past the end.
     */
    private SequenceAnnotationInterval joinPair(SequenceAnnotation annotation1, SequenceAnnotation annotation2) {
        if(!annotation1.getName().equals(annotation2.getName())) return null;
        if(!isAdjacent(annotation1.getIntervals().get(0), annotation2.getIntervals().get(0))) return null;
        int originalLength = originalLength(annotation1);
        if(originalLength == -1 || originalLength != originalLength(annotation2)) return null;
        SequenceAnnotationInterval extractedInterval1 = extractedInterval(annotation1);
        SequenceAnnotationInterval extractedInterval2 = extractedInterval(annotation2);
        if(extractedInterval1.getDirection() != extractedInterval2.getDirection()) return null;
        SequenceAnnotationInterval start = pickStartInterval(extractedInterval1, extractedInterval2);
        if(start == null) return null;
        SequenceAnnotationInterval end = start == extractedInterval1 ? extractedInterval2 : extractedInterval1;
        if(end.getMaximumIndex() != originalLength) return null;
        return new SequenceAnnotationInterval(end.getMinimumIndex(), start.getMaximumIndex()+originalLength, start.getDirection());
    }

    private boolean isAdjacent(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2) {
        // True when either interval ends exactly one base before the other begins, in either
        // order.
        return i1.getMaximumIndex() == i2.getMinimumIndex()-1 || i2.getMaximumIndex() == i1.getMinimumIndex()-1;
    }

    private SequenceAnnotationInterval pickStartInterval(SequenceAnnotationInterval extractedInterval1, SequenceAnnotationInterval extractedInterval2) {
        if(extractedInterval1.getMinimumIndex() == 1) return extractedInterval1;
        if(extractedInterval2.getMinimumIndex() == 1) return extractedInterval2;
        return null;
    }

    private static int originalLength(SequenceAnnotation annotation) {
        String lengthString = annotation.getQualifierValue("Original Circular Sequence Length");
        // An empty qualifier maps to -1, the marker for no recorded length.
        return lengthString.equals("") ? -1 : Integer.parseInt(lengthString);
    }

    private SequenceAnnotationInterval extractedInterval(SequenceAnnotation annotation) {
        String intervalString = annotation.getQualifierValue("Extracted interval");
        // Missing or unparsable qualifier text yields null instead of an exception.
        if(intervalString == null) return null;
        try{
            return new SequenceAnnotationInterval(intervalString);
        }catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * Runs a real extraction of bases 2..3 from a four-base sequence named "name". It keeps the
     * part of the resulting annotation name before that trailing sequence name, which is the text
     * the extraction adds.
     */
    private static String computeNamePrefix() {
        String sequenceName = "name";
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(2, 3);
        NucleotideSequenceDocument document = new DefaultNucleotideSequence(sequenceName, "desc", "AAAA", new Date());
        SequenceDocument extractedDoc = SequenceExtractionUtilities.extractIntervals(document, new SequenceAnnotationInterval[]{interval});
        SequenceAnnotation annotation = SequenceUtilities.getAnnotationsOfType(extractedDoc, "extracted region").get(0);
        return annotation.getName().substring(0,  annotation.getName().length() - sequenceName.length());
    }

    /**
     * Uses only the first annotation's name, with the extraction prefix removed.
     */
    private static String nameOf(List<SequenceAnnotation> annotations) {
        return stripPrefix(annotations.get(0).getName());
    }

    private static String stripPrefix(String name) {
        if(name.startsWith(namePrefix)) return name.substring(namePrefix.length());
        return name;
    }

    String getName() {
        return name;
    }

    LinkedHashMap<SequenceAnnotationInterval, Integer> getIntervalLengths() {
        // Returns a copy, so callers can change it without touching this object's map.
        return new LinkedHashMap<SequenceAnnotationInterval, Integer>(intervalLengths);
    }
}

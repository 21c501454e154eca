/*
 * Scans a list of annotation wrappers once in the constructor and records the distinct qualifier,
 * annotation, track and sequence names as case-insensitively sorted lists, plus whether every
 * annotation has exactly one interval and none runs right to left. The results are fixed after
 * construction, and the getters hand out the stored lists themselves. The table's column codes are
 * built on each request from the special visible columns followed by the qualifier names, so
 * column indexes depend on that order.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.DebugUtilities;

/**
 * summarizes a list of annotations, used to generate the table columns
 */
public class AnnotationSummary {

    /**
     * Starts empty and is replaced in the constructor by a sorted list without "Sequence" and
     * without names starting with ".hidden_".
     */
    private List<String> qualifierNames = new ArrayList<String>();

    private List<String> annotationNames = new ArrayList<String>();
    private List<String> trackNames = new ArrayList<String>();
    private List<String> sequenceNames = new ArrayList<String>();

    /**
     * Both flags start true and can only be cleared, so an empty annotation list leaves them true.
     */
    private boolean singleInterval = true;
    private boolean allLeftToRight = true;


    public AnnotationSummary(List<SequenceViewerExtension.SequenceAnnotationWrapper> annotationWrappers, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
        long t = DebugUtilities.getTime();

        Set<String> qualifierNameSet = new HashSet<String>();
        Set<String> annotationNameSet = new HashSet<String>();
        Set<String> trackNameSet = new HashSet<String>();
        Set<String> sequenceNameSet = new HashSet<String>();

        // Integer.MIN_VALUE forces a name lookup for the first annotation; after that, names are
        // looked up only when the track or sequence index differs from the previous annotation's.
        // Consecutive annotations on the same track then cost no lookups, and the sets absorb
        // repeats that are not consecutive.
        int previousSequenceIndex = Integer.MIN_VALUE;
        int previousTrackIndex = Integer.MIN_VALUE;
        for(SequenceViewerExtension.SequenceAnnotationWrapper annotation:annotationWrappers) {
            int trackIndex = annotation.getTrackIndex();
            int sequenceIndex = annotation.getSequenceIndex();

            if(trackIndex != previousTrackIndex || sequenceIndex != previousSequenceIndex) {
                String trackName = propertyRetriever.getTrackName(sequenceIndex, trackIndex);
                // A null track name is stored as "" so the set holds no null, which the
                // case-insensitive sort could not compare.
                if(trackName == null) {
                    trackName = "";
                }
                trackNameSet.add(trackName);
            }

            if(sequenceIndex != previousSequenceIndex) {
                sequenceNameSet.add(propertyRetriever.getSequenceName(sequenceIndex));
            }
            previousTrackIndex = trackIndex;
            previousSequenceIndex = sequenceIndex;

            annotationNameSet.add(annotation.getName());

            for(SequenceAnnotationQualifier q:annotation.getQualifiers()) {
                qualifierNameSet.add(q.getName());
            }

            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            // Zero intervals clears the flag as well as two or more.
            if(intervals.size() != 1) {
                singleInterval = false;
            }
            // Once a right-to-left interval has been seen, later annotations skip this loop.
            if(allLeftToRight) {
                for(SequenceAnnotationInterval interval:intervals) {
                    if(interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        allLeftToRight = false;
                    }
                }
            }
        }

        //the "Sequence" qualifier is left out of the qualifier columns
        qualifierNameSet.remove("Sequence");


        qualifierNames = toSortedList(qualifierNameSet);
        // Hidden names are dropped after sorting; removing through the iterator keeps the
        // remaining order.
        Iterator<String> it = qualifierNames.iterator();
        while(it.hasNext()) {
            String qualifierName = it.next();
            if(qualifierName.startsWith(".hidden_")) {
                it.remove();
            }
        }
        annotationNames = toSortedList(annotationNameSet);
        trackNames = toSortedList(trackNameSet);
        sequenceNames = toSortedList(sequenceNameSet);

        DebugUtilities.printIfSlow(t, 100, "get qualifier names etc of "+StringUtilities.commaFormat(annotationWrappers.size())+" annotations");

    }

    /**
     * Sorts ignoring case, so "alpha", "Beta", "gene" stay in that order rather than "Beta" first;
     * names differing only in case keep their HashSet iteration order.
     */
    private static List<String> toSortedList(Set<String> set) {
        List<String> list = new ArrayList<String>(set);
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        return list;
    }

    public List<String> getQualifierNames() {
        return qualifierNames;
    }

    /**
     * A new combined list is built on every call, with the special columns before the qualifier
     * columns.
     */
    public List<String> getColumnCodes() {
        return new ListFromCombinationOfLists<String>(
                AnnotationTableConstants.SpecialColumn.ALL_VISIBLE,
                qualifierNames
        );
    }

    /**
     * Returns -1 when the code is not a column, as List.indexOf does.
     */
    public int indexOfColumn(String columnCode) {
        return getColumnCodes().indexOf(columnCode);
    }
    public String getColumnCode(int column) {
        return getColumnCodes().get(column);
    }

    public List<String> getAnnotationNames() {
        return annotationNames;
    }


    public List<String> getTrackNames() {
        return trackNames;
    }

    public List<String> getSequenceNames() {
        return sequenceNames;
    }

    public boolean isSingleInterval() {
        return singleInterval;
    }

    public boolean isAllLeftToRight() {
        return allLeftToRight;
    }


}

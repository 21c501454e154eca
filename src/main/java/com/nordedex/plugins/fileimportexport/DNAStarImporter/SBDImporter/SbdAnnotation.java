/*
 * Holds one parsed annotation from an .sbd file: its intervals, its name, the type taken from the
 * header, and a mutable qualifier map. It converts these into the platform's interval and
 * qualifier objects. The type can be changed after construction, and getIntervals first marks
 * every interval undirected when the current type matches an entry of UNDIRECTED_TYPES, ignoring
 * case. A rename done before conversion therefore changes the directions produced.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SbdAnnotation {
    /**
     * isUndirected compares against these names ignoring case; annotations of these types lose
     * their strand direction.
     */
    private static final String[] UNDIRECTED_TYPES = new String[]{"Bond", "mat_peptide", "Protein", "Region", "SecStr", "Site"};
    private final SbdInterval[] intervals;
    private final String name;
    private String type;
    /**
     * The map passed to the constructor is stored as is, so addQualifier and removeQualifier
     * change the caller's map.
     */
    private final HashMap<String, String> qualifiers;

    public SbdAnnotation(SbdInterval[] intervals, SbdAnnotationHeader header, HashMap<String, String> qualifiers) {
        this.intervals = intervals;
        this.name = header.getName();
        this.type = header.getType();
        this.qualifiers = qualifiers;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return name;
    }

    public String getQualifier(String qualifierKey) {
        return qualifiers.get(qualifierKey);
    }

    public ArrayList<SequenceAnnotationQualifier> getQualifiers() {
        ArrayList<SequenceAnnotationQualifier> result = new ArrayList<SequenceAnnotationQualifier>();
        // Creates one qualifier object per map entry, in HashMap iteration order, so the order is
        // not tied to the order in the file.
        for(Map.Entry<String, String> nextEntry: qualifiers.entrySet()) {
            result.add(new SequenceAnnotationQualifier(nextEntry.getKey(), nextEntry.getValue()));
        }
        return result;
    }

    public SequenceAnnotationInterval[] getIntervals() {
        SequenceAnnotationInterval[] annotationIntervals = new SequenceAnnotationInterval[intervals.length];
        // Marks the stored SbdInterval objects themselves; nothing here clears the flag, so it
        // stays set on later calls even if the type is changed to a directed one.
        if(isUndirected()) {
            for(SbdInterval nextInterval : intervals) {
                nextInterval.setUndirected(true);
            }
        }
        for (int i = 0; i < intervals.length; i++) {
            annotationIntervals[i] = intervals[i].toInterval();
        }
        return annotationIntervals;
    }


    public void addQualifier(String qualifierKey, String qualifierValue) {
        qualifiers.put(qualifierKey, qualifierValue);
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    public String removeQualifier(String qualifierKey) {
        return qualifiers.remove(qualifierKey);
    }

    private boolean isUndirected() {
        return Arrays.stream(UNDIRECTED_TYPES)
                .anyMatch(undirectedType -> undirectedType.equalsIgnoreCase(type));
    }

}

/*
 * Wraps one SequenceAnnotation and reads its name, type, "Chain" and "Severity" qualifiers and
 * intervals once, in the constructor, so the getters return stored values instead of asking the
 * annotation again. The constructor also derives lower-cased and joined strings that other code
 * compares against. AnnotationList.fromSequenceAnnotations builds one record per annotation of a
 * sequence. Only getQualifierValue still reads the annotation on each call.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

// Store a set of frequently-used values, to avoid having to get them or compute
// them repeatedly.
public class AnnotationRecord {
    private final SequenceAnnotation annotation;
    private final SequenceAnnotationInterval singleInterval;
    private final String chainPrefix;
    private final String chainDashPrefix;
    private final String name;
    private final String lowerName;
    private final String type;
    private final String typeAndName;
    private final String severity;
    private final List<SequenceAnnotationInterval> intervals;

    public AnnotationRecord(SequenceAnnotation annotation) {
        this.annotation = annotation;
        // Null unless the annotation has exactly one interval, so a two-interval annotation gives
        // null here and callers must check before use.
        singleInterval = annotation.getNumberOfIntervals() == 1 ? annotation.getInterval() : null;
        
        // The chain name is the lower-cased "Chain" qualifier.
        
        String chainName = annotation.getQualifierValue("Chain").toLowerCase();
        
        // A "Chain" qualifier of "Heavy" gives the chain name "heavy", so chainPrefix is "heavy "
        // and chainDashPrefix is "heavy-".
        chainPrefix = chainName + " ";
        chainDashPrefix = chainName + "-";
        name = annotation.getName();
        lowerName = name.toLowerCase();
        type = annotation.getType();
        // Type "CDR3" and name "Heavy CDR3" give "cdr3-heavy cdr3", with both parts lower-cased.
        typeAndName = type.toLowerCase() + "-" + lowerName;
        severity = annotation.getQualifierValue("Severity");
        intervals = annotation.getIntervals();
    }

    public SequenceAnnotation getAnnotation() {
        return annotation;
    }

    public String getName() {
        return name;
    }

    public String getLowerName() {
        return lowerName;
    }

    public SequenceAnnotationInterval getSingleInterval() {
        return singleInterval;
    }

    /**
     * The index follows the order of the stored intervals list, from 0 to getIntervalCount() - 1.
     */
    public SequenceAnnotationInterval getInterval(int index) {
        return intervals.get(index);
    }

    public String getType() {
        return type;
    }

    public String getTypeAndName() {
        return typeAndName;
    }

    public String getChainPrefix() {
        return chainPrefix;
    }

    public String getChainDashPrefix() {
        return chainDashPrefix;
    }

    /**
     * Unlike the stored fields, this asks the wrapped annotation each time, so any qualifier can
     * be read.
     */
    public String getQualifierValue(String name) {
        return annotation.getQualifierValue(name);
    }

    public String getSeverity() {
        return severity;
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

    public int getIntervalCount() {
        return intervals.size();
    }
}

/*
 * Groups a source PrimerSequence with lists of intervals, candidate annotated sequences and names,
 * plus a CharacteristicsResult, as a mutable holder.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

public class PrimerCandidate {
    private PrimerSequence source;
    private List<SequenceAnnotationInterval> intervals;
    private List<AnnotatedSequence> candidates;
    private List<String> names;
    private CharacteristicsResult settings;

    /**
     * Package-private, so instances are built only within this package. The lists are stored as
     * passed, not copied, so later changes the caller makes to them show through the getters.
     */
    PrimerCandidate(PrimerSequence source, List<SequenceAnnotationInterval> intervals, List<AnnotatedSequence> candidates, List<String> names, CharacteristicsResult settings) {
        this.source     = source;
        this.intervals  = intervals;
        this.candidates = candidates;
        this.names      = names;
        this.settings = settings;
    }

    public PrimerSequence getSource() {
        return source;
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

    public List<AnnotatedSequence> getCandidates() {
        return candidates;
    }

    public CharacteristicsResult getSettings() {
        return settings;
    }

    public List<String> getNames() {
        return names;
    }

    /**
     * The candidates list has no setter, but the other four fields can be replaced after
     * construction.
     */
    public void setSource(PrimerSequence source) {
        this.source = source;
    }
    public void setIntervals(List<SequenceAnnotationInterval> intervals) {
        this.intervals = intervals;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public void setSettings(CharacteristicsResult settings) {
        this.settings = settings;
    }

}

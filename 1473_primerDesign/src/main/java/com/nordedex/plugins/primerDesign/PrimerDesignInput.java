/*
 * Bundles one design request: the sequence source, its target intervals and their names, and the
 * parameter set. Every field is fixed at construction except the options, which setOptions can
 * replace later.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

public class PrimerDesignInput {
    private SequenceSource source;
    private List<SequenceAnnotationInterval> intervals;
    private List<String> names;
    private ParameterSet options;

    /**
     * Package-private, so requests are built only inside this package; the lists are stored as
     * passed, not copied.
     */
    PrimerDesignInput(SequenceSource source, List<SequenceAnnotationInterval> intervals, List<String> names, ParameterSet options) {
        this.source = source;
        this.intervals = intervals;
        this.names = names;
        this.options = options;
    }

    public SequenceSource getSource() {
        return source;
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

    public ParameterSet getOptions() {
        return options;
    }

    public List<String> getNames() {
        return names;
    }

    public void setOptions(ParameterSet options) {
        this.options = options;
    }
}

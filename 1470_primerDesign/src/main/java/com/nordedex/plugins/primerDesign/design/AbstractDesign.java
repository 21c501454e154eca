/*
 * Base for a design strategy: the constructor takes the design options from the owning
 * PrimerDesigner and builds one Primer3Runner wired to a shared ResultCollector, so every Primer3
 * run made through this object feeds the same collected output. Subclasses call prepareRegions for
 * each sequence before reading the interval lists, then produce annotation results and report
 * their design type.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.GenericRegionOptions;

import java.util.List;

import jebl.util.ProgressListener;

abstract class AbstractDesign {

    protected final Primer3Runner primer3Runner;

    List<Interval> leftIntervals, rightIntervals, fullIntervals;
    GenericRegionOptions regionOptions;
    final PrimerDesigner design;
    final DesignOptions options;
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;
    /**
     * Receives each Primer3 output the runner hands on; subclasses read it after all runs to
     * report the combined output.
     */
    final Primer3Runner.ResultCollector resultCollector;

    AbstractDesign(PrimerDesigner design, SequenceAnnotationGenerator.SelectionRange selectionRange) {
        this.design = design;
        this.selectionRange = selectionRange;
        this.options = design.getDesignOptions();
        resultCollector = new Primer3Runner.ResultCollector();
        primer3Runner = new Primer3Runner(design.getDesignOptions().getNotes(), this.resultCollector);
    }

    /**
     * Rebuilds all three interval lists from the current options and selection range, so it must
     * run for each sequence before the lists are read; subclasses use the lists index by index in
     * parallel.
     */
    void prepareRegions(SequenceDocument sequence) {
        regionOptions = options.getGenericRegionOptions();
        DesignRegions designRegions = new DesignRegions(sequence, regionOptions, selectionRange, options);
        leftIntervals = designRegions.extendedIntervals;
        rightIntervals = designRegions.sizes;
        fullIntervals = designRegions.intervals;
    }

    abstract List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateAnnotations(ProgressListener progressListener) throws DocumentOperationException;

    abstract DesignType getDesignType();

}

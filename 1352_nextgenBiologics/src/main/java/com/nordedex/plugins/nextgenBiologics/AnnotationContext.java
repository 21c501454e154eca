/*
 * Gathers the annotator options and the collaborators for one run into one holder. The constructor
 * reads each option once into a final field, so later code reads plain fields instead of calling
 * getters again. A few values are derived rather than copied: a merger built from the merger
 * option, a strict flag that reverse mode also turns on, a flag saying whether any filters exist,
 * and a second merger that only non-primary contexts get.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.AnnotationMerger;

import jebl.evolution.sequences.GeneticCode;

public class AnnotationContext {
    public final NextgenBiologicsAnnotatorOptions options;
    public final GeneticCode geneticCode;
    public final int lengthLimit;
    public final AnnotationStyle annotationStyle;
    public final NumberingContext numbering;
    public final boolean reverse;
    public final boolean strict;
    public final AnnotationMerger merger;
    public final boolean primary;
    public final PairedReads pairedReads;
    public final FeatureBlastSearcher searcher;
    public final AnnotationData data;
    public final NextgenBiologicsDatabase database;
    public final AnnotationMerger secondaryMerger;
    public final boolean clipStart;
    public final boolean clipEnd;
    public final boolean hasFilters;
    public final int minLength;

    public AnnotationContext(
            NextgenBiologicsAnnotatorOptions options,
            boolean primary,
            PairedReads pairedReads,
            FeatureBlastSearcher searcher,
            AnnotationData data,
            NextgenBiologicsDatabase database
    ) throws DocumentOperationException {
        this.options = options;
        this.geneticCode = options.getGeneticCode();
        this.lengthLimit = options.getLengthLimit();
        this.annotationStyle = options.getAnnotationStyle();
        this.numbering = options.getNumbering();
        this.reverse = options.isReverse();
        // Reverse mode forces strict behaviour, so strict is true whenever isReverse is true,
        // whatever isStrictMode returns.
        this.strict = options.isReverse() || options.isStrictMode();
        this.merger = AnnotationMerger.create(options.getMergerOption());
        this.primary = primary;
        this.pairedReads = pairedReads;
        this.searcher = searcher;
        this.data = data;
        this.database = database;
        // Only non-primary contexts get a secondary merger, and it is built from the genetic code
        // rather than the merger option. For a primary context this field is null, so any caller
        // must check it before use.
        this.secondaryMerger = primary ? null : AnnotationMerger.create(options.getGeneticCode());
        this.clipStart = options.isClipStart();
        this.clipEnd = options.isClipEnd();
        // True when the options hold at least one filter.
        this.hasFilters = !options.getFilters().isEmpty();
        this.minLength = options.getMinLength();
    }
}

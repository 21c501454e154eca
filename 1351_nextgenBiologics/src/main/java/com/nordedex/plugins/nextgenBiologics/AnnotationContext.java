/*
 * Gathers the annotator options and the per-run objects into one immutable holder, so that
 * annotation code reads them from fields instead of querying the options object each time. The
 * constructor reads every option-derived field once, and builds the region translators and other
 * derived values there. The constructor can throw DocumentOperationException. A context built for
 * the second pass carries no secondary region translator.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.RegionTranslator;

import jebl.evolution.sequences.GeneticCode;

/**
 * A structure that contains the options and contextual objects used when annotating a sequence.
 */
public class AnnotationContext
{
    public final NextgenBiologicsAnnotatorOptions options;
    public final GeneticCode geneticCode;                         
    public final int threshold;
    public final AnnotationStyle style;
    public final RulePair rules;
    public final boolean reverseStrand;
    public final boolean translateReverse;
    public final RegionTranslator primaryRegions;
    public final boolean secondPass;
    public final PairedReads pairedReads;
    public final DocumentContext context;
    public final OutputSink output;
    public final NextgenBiologicsDatabase database;
    public final RegionTranslator secondaryRegions;
    public final boolean hasOptionA;
    public final boolean hasOptionB;
    public final boolean hasExtraNames;
    public final int windowSize;

    public AnnotationContext(NextgenBiologicsAnnotatorOptions options, boolean secondPass, PairedReads pairedReads, DocumentContext context,
                             OutputSink output, NextgenBiologicsDatabase database) throws DocumentOperationException {
        this.options = options;
        this.geneticCode = options.getGeneticCode();
        this.threshold = options.getThreshold();
        this.style = options.getAnnotationStyle();
        this.rules = options.getRulePair();
        this.reverseStrand = options.isReverseStrand();
        // Reverse translation is on if either the reverse-strand flag or the translate-reverse
        // flag is set, so reverseStrand=true always implies translateReverse=true.
        this.translateReverse = options.isReverseStrand() || options.isTranslateReverse();
        this.primaryRegions = RegionTranslator.create(options.getPrimaryRegions());
        this.secondPass = secondPass;
        this.pairedReads = pairedReads;
        this.context = context;
        this.output = output;
        this.database = database;
        // This is left null on the second pass, so any code reading secondaryRegions must check
        // secondPass or null first.
        this.secondaryRegions = secondPass ? null : RegionTranslator.create(options.getGeneticCode());
        this.hasOptionA = options.hasOptionA();
        this.hasOptionB = options.hasOptionB();
        // Only records whether any extra names were configured, not the names themselves; they
        // stay reachable through options.
        this.hasExtraNames = !options.getExtraNames().isEmpty();
        this.windowSize = options.getWindowSize();

    }

}

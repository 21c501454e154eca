/*
 * Copies annotator options and the surrounding run context into final fields once, at
 * construction, so later steps read fixed values instead of querying the options again. Some
 * fields are derived rather than copied: includeAll combines two options, linkerFilter depends on
 * the pass, and hasTemplates depends on whether any databases are configured. The constructor can
 * throw DocumentOperationException.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.SequenceFilter;

import jebl.evolution.sequences.GeneticCode;

/**
 * Subset of output options that just copies the settings directly to final fields
 */
public class AnnotationSettings {
    public final NextgenBiologicsAnnotatorOptions options;
    public final GeneticCode geneticCode;
    public final int frame;
    public final AnnotationStyle style;
    public final ClusterSettings clusterSettings;
    public final boolean includeNucleotides;

    public final boolean includeAll;
    public final SequenceFilter annotationFilter;
    public final boolean isFirstPass;
    public final PairedReads pairedReads;
    public final GeneBlastSearch clusters;
    public final AnnotatorContext context;
    public final NextgenBiologicsDatabase database;
    public final SequenceFilter linkerFilter;
    public final boolean reverseComplement;
    public final boolean isTranslated;
    public final boolean hasTemplates;

    public AnnotationSettings(NextgenBiologicsAnnotatorOptions options, boolean isFirstPass, PairedReads pairedSequences, GeneBlastSearch clusters, AnnotatorContext context, NextgenBiologicsDatabase database)
                    throws DocumentOperationException {
        this.options = options;
        this.geneticCode = options.getGeneticCode();
        this.frame = options.getFrame();
        this.style = options.getAnnotationStyle();
        this.clusterSettings = options.getClusterSettings();
        this.includeNucleotides = options.isIncludeNucleotides();
        // True when either nucleotides or statistics are requested.
        this.includeAll = options.isIncludeNucleotides() || options.isIncludeStatistics();
        // The filter is created from the annotation filter setting.
        this.annotationFilter = SequenceFilter.create(options.getAnnotationFilterSetting());
        this.isFirstPass = isFirstPass;
        this.pairedReads = pairedSequences;
        this.clusters = clusters;
        this.context = context;
        this.database = database;
        // Built only after the first pass, from the genetic code. On the first pass it is null, so
        // readers must check isFirstPass or check for null.
        this.linkerFilter = isFirstPass ? null : SequenceFilter.create(options.getGeneticCode());
        // Takes its value from options.isRegionOnly(); there is no separate option for it.
        this.reverseComplement = options.isRegionOnly();
        this.isTranslated = options.isGenericNonAntibodySequence();
        // True as soon as at least one database is configured.
        this.hasTemplates = !options.getDatabases().isEmpty();
    }
}

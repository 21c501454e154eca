/*
 * The constructor copies each annotator setting into a public final field and keeps the batch
 * objects it is given. It derives a few values on the way: includeAll, the two filters and
 * hasFilters. After construction nothing changes, so a batch sees one fixed view of the options.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.SequenceFilter;

import jebl.evolution.sequences.GeneticCode;

/**
 * Settings read once from the annotator options, together with
 * the objects used while processing a batch.
 */
public class LinkerOptions {
    public final NextgenBiologicsAnnotatorOptions options;
    public final GeneticCode geneticCode;
    public final int codonTable;
    public final AnnotationStyle style;
    public final ColumnStyle columnStyle;
    public final boolean includeSingles;
    public final boolean includeAll;
    public final SequenceFilter primaryFilter;
    public final boolean hasPairs;
    public final PairedReads pairedReads;
    public final FeatureBlastSearch codonStats;
    public final MultiChainLinkerAnnotator context;
    public final NextgenBiologicsDatabase database;

    // Only created when there are no pairs.
    public final SequenceFilter secondaryFilter;

    public final boolean useDeNovo;

    public final boolean useTrimming;

    public final boolean hasFilters;
    public final int minLength;

    /**
     * If any option read or filter construction throws DocumentOperationException, the exception
     * propagates and no object is returned.
     */
    public LinkerOptions(NextgenBiologicsAnnotatorOptions options,
            boolean hasPairs, PairedReads pairedReads,
            FeatureBlastSearch codonStats, MultiChainLinkerAnnotator context,
            NextgenBiologicsDatabase database)
            throws DocumentOperationException {
        this.options = options;
        geneticCode = options.getGeneticCode();
        codonTable = options.getCodonTable();
        style = options.getAnnotationStyle();
        columnStyle = options.getColumnStyle();
        includeSingles = options.isIncludeSingles();
        // True whenever includeSingles is set, even if the include-all option itself is off.
        includeAll = options.isIncludeSingles() || options.isIncludeAll();
        // Built from the primary filter settings, whether or not reads are paired.
        primaryFilter = SequenceFilter.of(options.getPrimaryFilterSettings());
        this.hasPairs = hasPairs;
        this.pairedReads = pairedReads;
        this.codonStats = codonStats;
        this.context = context;
        this.database = database;
        // Built from the genetic code alone; when hasPairs is true this stays null, so uses must
        // be guarded by hasPairs or a null check.
        secondaryFilter = hasPairs ? null : SequenceFilter.of(options.getGeneticCode());
        useDeNovo = options.isUseDeNovo();
        useTrimming = options.isUseTrimming();
        // True only when the options' filter list has at least one entry.
        hasFilters = ! options.getFilters().isEmpty();
        minLength = options.getMinLength();
    }
}

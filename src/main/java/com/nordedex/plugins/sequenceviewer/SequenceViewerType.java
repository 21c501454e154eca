/*
 * Names the seven kinds of viewer the plugin builds. Its predicates sort the kinds by layout and
 * residue type, and isAlignmentOrContig decides which filtering createViewer applies.
 */
package com.nordedex.plugins.sequenceviewer;

public enum SequenceViewerType {
    ContigViewer,
    NucleotideAlignmentViewer,
    ProteinAlignmentViewer,
    NucleotideSequenceViewer,
    ProteinSequenceViewer,
    QueryCentricNucleotideViewer,
    QueryCentricProteinViewer;

    public boolean isAlignmentOrContig() {
        return this == ContigViewer || this == ProteinAlignmentViewer || this == NucleotideAlignmentViewer || this == QueryCentricNucleotideViewer || this == QueryCentricProteinViewer;
    }

    public boolean isNucleotide() {
        return this == NucleotideSequenceViewer || this == ContigViewer || this == NucleotideAlignmentViewer || this == QueryCentricNucleotideViewer;
    }

    /**
     * True only for the two query-centric kinds, and factories pass this result on through their
     * own isProOnly.
     */
    public boolean isProOnly() {
        return this == QueryCentricProteinViewer || this == QueryCentricNucleotideViewer;
    }
}

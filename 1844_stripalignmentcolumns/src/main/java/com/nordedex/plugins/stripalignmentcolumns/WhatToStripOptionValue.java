/*
 * Defines the content-based choices for which alignment columns to strip, each as an option value
 * that can build a StripFilter for a given alignment. getOptionsFor lists the choices offered for
 * a sequence type. StripAlignmentColumnsOperation later calls createFilter on the selected choice
 * and asks the filter about each column in turn. Three filters read a per-column state through
 * toSequence and stateAt. The at-least-one-gap filter instead precomputes one flag per column from
 * the raw characters and trimmed annotations of every row.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

abstract class WhatToStripOptionValue extends Options.OptionValue {
    WhatToStripOptionValue(String value, String label, String description) {
        super(value, label, description);
    }

    /**
     * Called once per operation; the returned filter's shouldStrip is then called for each column
     * index.
     */
    abstract StripFilter createFilter(SequenceAlignmentDocument alignment);

    /**
     * The first entry, identical columns, is the default that the radio option preselects.
     * Nucleotides get four choices, with transitions second; any other type gets three.
     */
    static List<WhatToStripOptionValue> getOptionsFor(SequenceType type) {
        List<WhatToStripOptionValue> optionValues = new ArrayList<WhatToStripOptionValue>();
        optionValues.add(new NoDisagreements(type));
        if(type == SequenceType.NUCLEOTIDE) {
            optionValues.add(new TransitionsOnly(type));
        }
        optionValues.add(new GapsOnly(type));
        optionValues.add(new AtLeastOneGap(type));
        return optionValues;
    }

    /**
     * Amino acids are called residues; every other type, nucleotides included, is called bases in
     * labels and help text.
     */
    private static String residueName(SequenceType type) {
        return type == SequenceType.AMINO_ACID ? "residues" : "bases";
    }

    /**
     * Used to build the new alignment's description; for example the gaps-only choice yields
     * "Columns with Gaps only have been stripped".
     */
    String describe() {
        return "Columns with " + getLabel();
    }

    static class NoDisagreements extends WhatToStripOptionValue {
        NoDisagreements(SequenceType type) {
            super("noDisagreements", "Identical " + residueName(type), "<html>" +
                    "Strips all columns that are identical (those columns containing the same " + residueName(type) + " or columns consisting entirely " +
                    "of gaps.). <br>" +
                    "Trimmed regions in sequences are ignored when deciding whether or not to strip a column, so " +
                    "a column containing disagreements that are only in trimmed regions will be stripped." +
                    "</html>");
        }

        @Override
        StripFilter createFilter(final SequenceAlignmentDocument alignment) {
            return new StripFilter("no disagreements") {
                // The sequence is built once when the filter is made, and every shouldStrip call
                // reads from it.
                private final SequenceDocument sequence = toSequence(alignment);

                public boolean shouldStrip(int i) throws DocumentOperationException {
                    State state = stateAt(sequence, i);
                    // A column is stripped when its state is a gap or is not ambiguous.
                    return state.isGap() || !state.isAmbiguous();
                }
            };
        }
    }

    static class TransitionsOnly extends WhatToStripOptionValue {
        TransitionsOnly(SequenceType type) {
            super("transitionsOnly", "Identical " + residueName(type) + " or transitions only", "<html>" +
                    "Strips all columns that contain only transitions. Also strips identical columns. " +
                    "Columns containing transversions or indels will be preserved. <br>" +
                    "Trimmed regions in sequences are ignored when deciding whether or not to strip a column, so a column containing " +
                    "disagreements or transversions that are only in trimmed regions will be stripped." +
                    "</html>");
        }

        @Override
        StripFilter createFilter(final SequenceAlignmentDocument alignment) {
            return new StripFilter("only transitions or agreements") {
                // The check is list membership: a column is stripped when its state is a gap, one
                // of A, G, R or one of C, T, Y, and any other state keeps the column.
                private List<NucleotideState> pyrimidines = Arrays.asList(Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
                private List<NucleotideState> purines = Arrays.asList(Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);
                private final SequenceDocument sequence = toSequence(alignment);

                @Override
                boolean shouldStrip(int i) throws DocumentOperationException {
                    State state = stateAt(sequence, i);
                    return state.isGap() || purines.contains(state) || pyrimidines.contains(state);
                }
            };
        }
    }

    static class GapsOnly extends WhatToStripOptionValue {
        GapsOnly(SequenceType type) {
            super("gapsOnly", "Gaps only", "<html>" +
                    "Strips all columns containing only gaps. Columns containing gaps as well as " + residueName(type) + " will be" +
                    " preserved. <br>" +
                    "Trimmed regions in sequences are ignored when deciding whether or not to strip a column so a column containing " +
                    "only gaps and trimmed annotations will be stripped." +
                    "</html>");
        }

        @Override
        StripFilter createFilter(final SequenceAlignmentDocument alignment) {
            return new StripFilter("nothing but gaps") {
                private final SequenceDocument sequence = toSequence(alignment);

                public boolean shouldStrip(int i) throws DocumentOperationException {
                    // Strips exactly the columns whose state is a gap.
                    return stateAt(sequence, i).isGap();
                }
            };
        }
    }

    static class AtLeastOneGap extends WhatToStripOptionValue {
        AtLeastOneGap(SequenceType type) {
            super("atLeastOneGap", "At least one gap", "<html>" +
                    "Strips all columns containing at least one gap. <br>" +
                    "Trimmed regions in sequences are ignored when deciding whether or not to strip a column so a column " +
                    "containing gaps only in trimmed regions will not be stripped." +
                    "</html>");
        }

        @Override
        StripFilter createFilter(final SequenceAlignmentDocument alignment) {
            return new StripFilter("at least one gap") {

                // Sized by the length of sequence 0. It is declared above the initializer block so
                // the array is allocated before the block runs, because field initializers and
                // instance blocks run in source order.
                private boolean[] gapColumns = new boolean[alignment.getSequence(0).getSequenceLength()];

                {
                    // mark every column that has a gap outside the trimmed regions of some sequence
                    for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                        CharSequence chars = alignment.getSequence(i).getCharSequence();
                        // Flags positions inside this row's trimmed annotations; annotation
                        // intervals are 1-based and inclusive, hence j-1.
                        boolean[] inTrimmedRegion = new boolean[chars.length()];
                        for (SequenceAnnotation trimmed : SequenceUtilities.getAnnotationsOfType(alignment.getSequence(i).getSequenceAnnotations(), "trimmed")) {
                            for (SequenceAnnotationInterval interval : trimmed.getIntervals()) {
                                for (int j = interval.getMinimumIndex(); j <= interval.getMaximumIndex(); j++) {
                                    inTrimmedRegion[j-1] = true;
                                }
                            }
                        }

                        for (int j = 0; j < chars.length(); j++) {
                            // The OR accumulates over rows: once any row has '-' outside its
                            // trimmed regions at column j, the column stays marked.
                            gapColumns[j] |= !inTrimmedRegion[j] && chars.charAt(j) == '-';
                        }
                    }
                }


                boolean shouldStrip(int i) throws DocumentOperationException {
                    // Only an array lookup; all the work was done when the filter was built.
                    return gapColumns[i];
                }
            };
        }
    }
}

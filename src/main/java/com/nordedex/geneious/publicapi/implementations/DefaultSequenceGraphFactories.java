/*
 * Builds sequence graph factories from caller-supplied scorers. The static create methods bundle
 * the display settings into a GraphProperties, drawing below the residues for single sequences and
 * above them for alignments, and wrap the scorer in a private factory. A single-residue scorer is
 * scored once for every character code from 0 to 255 into a lookup table, and an alignment scorer
 * that averages those table values by count is derived from it. When asked for a graph, the
 * factory checks the alphabet and the alignment mode, then builds the graph reflectively, always
 * passing it the alignment scorer.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;
import java.lang.reflect.Constructor;

/**
 * Creates {@link SequenceGraphFactory}s whose graphs are computed from per-residue scores,
 * either for single sequences or for alignment columns.
 */
public final class DefaultSequenceGraphFactories {
    private DefaultSequenceGraphFactories() {}

    /**
     * Per-residue scorer; getScore may return null for residues that should not contribute, and
     * any non-null score must lie between 0 and 1 or the factory constructor throws.
     */
    public static abstract class SingleSequenceScorer {
        /**
         *
         * @param residue (will always be uppercase)
         */
        public abstract Double getScore(char residue);

        public abstract Color getColor(double score);
    }

    /**
     * Column scorer for alignments, given each residue with its count; the factory hands it to the
     * graph unchanged, with no range check on its scores.
     */
    public static abstract class SequenceAlignmentScorer {
        /**
         *
         * @param residues
         * @param counts one count for each element in residues.
         */
        public abstract Double getScore(char[] residues, int[] counts);

        public abstract Color getColor(double score);
    }

    /**
     * The factory answers only for single sequences, because the scorer is kept and forAlignments
     * is false.
     */
    public static SequenceGraphFactory createSingleSequenceGraphFactory(String name, String description, boolean showAxis, int windowSize,
                                                    SequenceDocument.Alphabet alphabet, SingleSequenceScorer scorer, boolean normalized) {
        GraphProperties properties = new GraphProperties(name, description, windowSize, showAxis, alphabet, normalized, SequenceGraph.Location.BELOW_RESIDUES);
        return new DefaultSequenceGraphFactory(properties, scorer, false);
    }

    /**
     * The factory answers only for alignments: the scorer's table is built and then the stored
     * scorer reference is dropped, which is how createResidueBasedGraph tells the two modes apart.
     */
    public static SequenceGraphFactory createSequenceAlignmentGraphFactory(String name, String description, boolean showAxis,
                                                                           int windowSize, SequenceDocument.Alphabet alphabet,
                                                                           SingleSequenceScorer scorer,
                               boolean normalized) {
            GraphProperties properties = new GraphProperties(name, description, windowSize, showAxis, alphabet, normalized, SequenceGraph.Location.ABOVE_RESIDUES);
        return new DefaultSequenceGraphFactory(properties, scorer, true);
    }

    /**
     * Alignment-only factory that uses the caller's column scorer directly; no single scorer is
     * stored, so requests for a single sequence get null.
     */
    public static SequenceGraphFactory createSequenceAlignmentGraphFactory(String name, String description, boolean showAxis,
                                                                           int windowSize, SequenceDocument.Alphabet alphabet,
                                                                           SequenceAlignmentScorer scorer,
                               boolean normalized) {
        GraphProperties properties = new GraphProperties(name, description, windowSize, showAxis, alphabet, normalized, SequenceGraph.Location.ABOVE_RESIDUES);

        return new DefaultSequenceGraphFactory(properties, scorer);
    }

    /**
     * Settings shared between the factory and each graph it creates, with the final fields fixed
     * at construction and the display defaults left mutable.
     */
    static class GraphProperties {
        public GraphProperties(String name, String description, int windowSize, boolean showAxis, SequenceDocument.Alphabet alphabet, boolean normalized,
                               SequenceGraph.Location location) {
            this.name = name;
            this.description = description;
            this.windowSize = windowSize;
            this.showAxis = showAxis;
            this.alphabet = alphabet;
            this.normalized = normalized;
            this.location = location;
        }

        final String name;
        final String description;
        final int windowSize;
        final boolean showAxis;
        final boolean normalized;
        final SequenceDocument.Alphabet alphabet;
        final SequenceGraph.Location location;
        // Display defaults, the same as SequenceGraph's own: 25 pixels high, visible, drawn as bars.
        int defaultHeight = 25;
        boolean defaultVisibility = true;
        boolean lineGraph = false;
    }

    private static class DefaultSequenceGraphFactory extends SequenceGraphFactory {
        private GraphProperties properties;
        private SingleSequenceScorer singleSequenceScorer;
        private SequenceAlignmentScorer alignmentScorer;
        /**
         * Score for each character code from 0 to 255, filled once in the constructor; a null
         * entry means that residue is skipped when averaging.
         */
        private Double[] scoreTable = new Double[256];
        /**
         * Cached on the first call to getGraphConstructor and then shared by every factory, since
         * the field is static.
         */
        private static Constructor<? extends SequenceGraph> graphConstructor;

        public DefaultSequenceGraphFactory(GraphProperties properties, SingleSequenceScorer singleSequenceScorer, boolean forAlignments) {
            this.properties = properties;
            this.singleSequenceScorer = singleSequenceScorer;
            // Each code is upper-cased before scoring, so 'a' and 'A' get the same entry, which
            // keeps the scorer's promise of uppercase input.
            for (char i = 0; i < 256; i++) {
                final char residue = Character.toUpperCase(i);
                scoreTable[i] = singleSequenceScorer.getScore(residue);
                // Rejecting out-of-range scores here also keeps the derived alignment average
                // within 0 to 1.
                if(scoreTable[i] != null && (scoreTable[i] < 0 || scoreTable[i] > 1)) {
                    throw new RuntimeException("score must be between 0 and 1. Got score(" + residue + ")=" + scoreTable[i]);
                }
            }
            // Count-weighted mean of the table scores. For residues {'A','C'} with counts {3,1}
            // and scores A=1.0 and C=0.0, the result is (3*1.0 + 1*0.0)/4 = 0.75.
            alignmentScorer = new SequenceAlignmentScorer() {
                @Override
                public Double getScore(char[] residues, int[] counts) {
                    double score = 0;
                    int totalCount = 0;
                    for (int i = 0; i < residues.length; i++) {
                        char residue = residues[i];
                        int count = counts[i];
                        // Character 0 and residues without a table score add neither score nor
                        // count, so they do not dilute the average.
                        if(residue != 0) {
                            Double residueScore = scoreTable[residue];
                            if (residueScore != null) {
                                score += residueScore * count;
                                totalCount += count;
                            }
                        }
                    }
                    // Returns null rather than dividing by zero when no residue in the column has
                    // a score.
                    if(totalCount == 0) {
                        return null;
                    }
                    return score / totalCount;
                }

                @Override
                public Color getColor(double score) {
                    return singleSequenceScorer.getColor(score);
                }
            };
            // Clearing the field marks this factory as alignment-only; getColor above still works
            // because it uses the constructor parameter, not the field.
            if(forAlignments) {
                this.singleSequenceScorer = null;
            }
        }

        public DefaultSequenceGraphFactory(GraphProperties properties, SequenceAlignmentScorer alignmentScorer) {
            this.properties = properties;
            this.alignmentScorer = alignmentScorer;
        }

        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean sequenceHasEnded, boolean sequenceHasNonGapResidues) {
            // A different alphabet yields null, so the caller gets no graph from this factory.
            if(!alphabet.equals(properties.alphabet)) {
                return null;
            }
            // A stored single scorer means single-sequence mode and its absence means alignment
            // mode; the request must match the mode, or null is returned.
            if(isAlignment) {
                if(singleSequenceScorer != null) {
                    return null;
                }
            }
            else if(singleSequenceScorer == null) {
                return null;
            }
            try {
                // Both modes pass the alignment scorer, which in single-sequence mode is the
                // table-backed wrapper. Any reflection failure is rethrown unchecked.
                return getGraphConstructor().newInstance(properties, alignmentScorer, isAlignment);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Looks up the constructor by class name on first use and stores it in the static field,
         * so later calls return the cached value.
         */
        private static Constructor<? extends SequenceGraph> getGraphConstructor() {
            if(graphConstructor != null) {
                return graphConstructor;
            }
            try {
                Class<? extends SequenceGraph> clazz = Class.forName("com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraph").asSubclass(SequenceGraph.class);
                graphConstructor = clazz.getDeclaredConstructor(new Class[]{GraphProperties.class, SequenceAlignmentScorer.class, boolean.class});
                return graphConstructor;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }

        }
    }
}

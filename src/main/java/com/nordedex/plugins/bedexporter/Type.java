/*
 * Maps each group classification to a writer of BED lines and holds the shared column builders.
 * Every writer subtracts one from an interval's minimum index and keeps its maximum, so 10..20 is
 * written as 9 and 20. getString then trims each line to the column set chosen for the whole
 * sequence.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.bedimporter.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

enum Type {
    JustGene(new LineWriter() {
        @Override
        public List<String> writeLines(String sequenceName, boolean constrainScore, GeneGroup geneGroup, Type mostExtensiveType) {
            // Writes one line spanning the gene's only interval. The thick range starts and ends
            // at the line start, and the empty block list writes a block count of 0 with no size
            // or start columns.
            SequenceAnnotationInterval gene = geneGroup.gene.getIntervals().get(0);
            boolean reverse = gene.getDirection().isDirectedLeft();
            String blockString = toBlockString(0, Collections.<SequenceAnnotationInterval>emptyList());
            String startAndEnd = startAndEndString(gene);
            String thickStartAndEnd = (gene.getMinimumIndex()-1) + "\t" + (gene.getMinimumIndex()-1);
            String color = geneGroup.formatAnnotations();
            String score = getScore(constrainScore, geneGroup.gene);
            return Collections.singletonList(getString(sequenceName, geneGroup.gene.getName(), reverse, startAndEnd, thickStartAndEnd, color, score, blockString, mostExtensiveType));
        }
    }),
    Prokaryotic(new LineWriter() {
        @Override
        public List<String> writeLines(String sequenceName, boolean constrainScore, GeneGroup geneGroup, Type mostExtensiveType) {
            SequenceAnnotationInterval gene = geneGroup.gene.getIntervals().get(0);
            // The thick range is the first interval of the first child annotation.
            SequenceAnnotationInterval cds = geneGroup.subAnnotations.get(0).getIntervals().get(0);
            String startAndEnd = startAndEndString(gene);
            String thickStartAndEnd = startAndEndString(cds);
            String color = geneGroup.formatAnnotations();
            String score = getScore(constrainScore, geneGroup.gene);
            String blockString = toBlockString(0, Collections.<SequenceAnnotationInterval>emptyList());
            boolean reverse = gene.getDirection().isDirectedLeft();
            return Collections.singletonList(getString(sequenceName, geneGroup.gene.getName(), reverse, startAndEnd, thickStartAndEnd, color, score, blockString, mostExtensiveType));
        }
    }),
    Eukaryotic(new LineWriter() {
        @Override
        public List<String> writeLines(String sequenceName, boolean constrainScore, GeneGroup geneGroup, Type mostExtensiveType) {
            SequenceAnnotationInterval gene = geneGroup.gene.getIntervals().get(0);
            SequenceAnnotationInterval cds;
            List<SequenceAnnotation> cdss = SequenceUtilities.getAnnotationsOfType(geneGroup.subAnnotations, "CDS");
            if(cdss.isEmpty()) {
                // Without a CDS, the thick range is built from an interval with minimum 1 and
                // maximum 0.
                cds = new SequenceAnnotationInterval(1, 0, gene.getDirection());
            }
            else {
                cds = getContainingInterval(cdss.get(0).getIntervals());
            }
            List<SequenceAnnotationInterval> mrna = SequenceUtilities.getAnnotationsOfType(geneGroup.subAnnotations, "mRNA").get(0).getIntervals();

            String startAndEnd = startAndEndString(gene);
            String thickStartAndEnd = startAndEndString(cds);
            String color = geneGroup.formatAnnotations();
            String score = getScore(constrainScore, geneGroup.gene);
            boolean reverse = gene.getDirection().isDirectedLeft();
            // Block offsets are measured from the gene's minimum index, so they count from the
            // line start. A gene 101..500 with exons 101..200 and 301..500 gives offsets 0,200.
            String blockString = toBlockString(gene.getMinimumIndex(),  mrna);
            return Collections.singletonList(getString(sequenceName, geneGroup.gene.getName(), reverse, startAndEnd, thickStartAndEnd, color, score, blockString, mostExtensiveType));
        }
    }),
    Neither(new LineWriter() {
        @Override
        public List<String> writeLines(String sequenceName, boolean constrainScore, GeneGroup geneGroup, Type mostExtensiveType) {
            // Writes one line per interval of every annotation, children first and the gene last,
            // each with its own color and score.
            List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(geneGroup.subAnnotations);
            allAnnotations.add(geneGroup.gene);
            List<String> strings = new ArrayList<String>();
            for (SequenceAnnotation annotation : allAnnotations) {
                // The strand is "-" only when every interval points left. An annotation with no
                // intervals counts as "-" but then writes no line.
                boolean reverse = true;
                for (SequenceAnnotationInterval interval: annotation.getIntervals()) {
                    reverse &= interval.getDirection().isDirectedLeft();
                }
                String color = ColorUtils.commonColor(Collections.<SequenceAnnotation>singletonList(annotation));
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    String startAndEnd = (interval.getMinimumIndex()-1) + "\t" + interval.getMaximumIndex();
                    String thickStartAndEnd = (interval.getMinimumIndex()-1) + "\t" + (interval.getMinimumIndex()-1);
                    String score = getScore(constrainScore, annotation);
                    String blockString = toBlockString(interval.getMinimumIndex()-1, Collections.<SequenceAnnotationInterval>emptyList());
                    strings.add(getString(sequenceName, annotation.getName(), reverse, startAndEnd, thickStartAndEnd, color, score, blockString, mostExtensiveType));
                }
            }
            return strings;
        }
    });

    private static String startAndEndString(SequenceAnnotationInterval gene) {
        return gene.getMinimumIndex()-1 + "\t" + gene.getMaximumIndex();
    }

    /**
     * Returns the smallest span covering all intervals, with the first interval's direction; for
     * example, 50..100 and 201..250 give 50..250. An empty list gives null.
     */
    static SequenceAnnotationInterval getContainingInterval(List<SequenceAnnotationInterval> intervals) {
        if(intervals.isEmpty()) {
            return null;
        }
        int from = Integer.MAX_VALUE, to = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : intervals) {
            from = Math.min(from, interval.getMinimumIndex());
            to = Math.max(to, interval.getMaximumIndex());
        }
        return new SequenceAnnotationInterval(from, to, intervals.get(0).getDirection());
    }

    /**
     * The columns are sequence, start, end, name, score and strand. Thick start, thick end and
     * color follow unless the chosen type is Neither, and the block string follows unless it is
     * Neither or Prokaryotic.
     */
    private static String getString(String sequenceName, String variantName, boolean reverse, String startAndEnd, String thickStartAndEnd, String color, String score, String blockString, Type mostExtensiveType) {
        String prefix =   sequenceName + "\t" +
                          startAndEnd + "\t" +
                          variantName + "\t" +
                          score + "\t" +
                          (reverse ? "-" : "+");

        if(mostExtensiveType == Neither) {
            return prefix;
        }
        prefix += "\t" + thickStartAndEnd + "\t" +
                          color;

        if(mostExtensiveType == Prokaryotic) {
            return prefix;
        }

        return  prefix + "\t" + blockString;
    }

    /**
     * Sorts a copy by minimum index, leaving the caller's list untouched. It then writes the
     * count, the comma-joined sizes and the comma-joined offsets from blockStart, separated by
     * tabs; an empty list writes just "0".
     */
    private static String toBlockString(final int blockStart, List<SequenceAnnotationInterval> intervals) {
        intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        Collections.sort(intervals, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        });
        StringBuilder finalString = new StringBuilder();
        finalString.append(intervals.size());
        if(intervals.isEmpty()) {
            return finalString.toString();
        }
        finalString.append("\t");
        List<Integer> blockSizes = new ArrayList<Integer>();
        List<Integer> blockStarts = new ArrayList<Integer>();
        for (SequenceAnnotationInterval interval : intervals) {
            blockSizes.add(interval.getLength());
            blockStarts.add(interval.getMinimumIndex() - blockStart);
        }
        finalString.append(StringUtilities.join(",", blockSizes)).append("\t").append(StringUtilities.join(",", blockStarts));
        return finalString.toString();
    }

    /**
     * Set once per constant by the constructor; AnnotationGrouper reaches each writer through this
     * field.
     */
    LineWriter bedLineWriter;

    Type(LineWriter bedLineWriter) {
        this.bedLineWriter = bedLineWriter;
    }

    private static String getScore(boolean constrainScore, SequenceAnnotation ann) {
        // A "Score" qualifier that parses as a double is returned as written, so "12.5" stays
        // "12.5", while an empty or unparsable value gives "0". With constrainScore, values
        // outside 0..1000 also give "0", as does NaN, which fails both comparisons; so "1500"
        // becomes "0".
        String s = ann.getQualifierValue("Score");
        if("".equals(s)) {
            return "0";
        }
        try {
            double d = Double.parseDouble(s);
            if(constrainScore && (!(d >= 0) || !(d <= 1000))) {
                return "0";
            }
            return s;
        } catch(NumberFormatException ex) {
            return "0";
        }
    }

    interface LineWriter {
        List<String> writeLines(String sequenceName, boolean constrainScore, GeneGroup geneGroup, Type mostExtensiveType);
    }
}

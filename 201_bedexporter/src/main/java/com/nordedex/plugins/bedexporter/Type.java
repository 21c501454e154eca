/*
 * Turns a GeneGroup into BED text lines, with one formatter for each classification. The caller
 * passes the most extensive Type present, and getString cuts every line to that width: six columns
 * for Neither, nine for Prokaryotic, and twelve, with the block columns, for JustGene and
 * Eukaryotic. Starts subtract one from the minimum index while the maximum is written unchanged,
 * so interval 11..20 prints as 10 and 20.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.bedimporter.BedColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

enum Type {
    /**
     * Writes one line over the gene span. The thick start and end both sit at the gene start,
     * giving an empty thick region, and the block column reads just 0.
     */
    JustGene((sequenceName, constrainScore, parentAndChildren, mostExtensiveType) -> {
        SequenceAnnotationInterval geneInterval = parentAndChildren.gene.getIntervals().get(0);
        String block = toBlockString(0, Collections.<SequenceAnnotationInterval>emptyList());
        int start = geneInterval.getMinimumIndex() - 1;
        String blockStart = (start) + "\t" + geneInterval.getMaximumIndex();
        String nothingBlock = (start) + "\t" + start;
        String description = parentAndChildren.describe();
        String scoreString = getScore(constrainScore, parentAndChildren.gene);
        return Collections.singletonList(getString(sequenceName, parentAndChildren.gene.getName(), geneInterval.getDirection(), blockStart, nothingBlock, description, scoreString, block, mostExtensiveType));
    }),
    /**
     * The line spans the gene, the single CDS interval is the thick region, and there are no
     * blocks.
     */
    Prokaryotic((sequenceName, constrainScore, parentAndChildren, mostExtensiveType) -> {
        SequenceAnnotationInterval geneInterval = parentAndChildren.gene.getIntervals().get(0);
        SequenceAnnotationInterval proteinInterval = parentAndChildren.children.get(0).getIntervals().get(0);
        String geneBlockStartEnd = startAndEndString(geneInterval);
        String proteinBlockStartEnd = startAndEndString(proteinInterval);

        String description = parentAndChildren.describe();
        String scoreString = getScore(constrainScore, parentAndChildren.gene);
        String block = toBlockString(0, Collections.<SequenceAnnotationInterval>emptyList());
        return Collections.singletonList(getString(sequenceName, parentAndChildren.gene.getName(), geneInterval.getDirection(), geneBlockStartEnd, proteinBlockStartEnd, description, scoreString, block, mostExtensiveType));
    }),
    /**
     * Uses the gene span, the CDS span as the thick region and the mRNA intervals as blocks; with
     * no CDS, the placeholder interval 1..0 prints as thick 0 and 0.
     */
    Eukaryotic((sequenceName, constrainScore, parentAndChildren, mostExtensiveType) -> {
        SequenceAnnotationInterval geneInterval = parentAndChildren.gene.getIntervals().get(0);

        List<SequenceAnnotation> cdss = SequenceUtilities.getAnnotationsOfType(parentAndChildren.children, "CDS");
        SequenceAnnotationInterval cdsParentInterval;
        if (cdss.isEmpty()) {
            cdsParentInterval = new SequenceAnnotationInterval(1, 0, geneInterval.getDirection());
        } else {
            cdsParentInterval = getContainingInterval(cdss.get(0).getIntervals());
        }


        SequenceAnnotation mrna = SequenceUtilities.getAnnotationsOfType(parentAndChildren.children, "mRNA").get(0);
        List<SequenceAnnotationInterval> exonIntervals = mrna.getIntervals();


        String geneBlockStartEnd = startAndEndString(geneInterval);
        assert cdsParentInterval != null;
        String proteinBlockStartEnd = startAndEndString(cdsParentInterval);

        String description = parentAndChildren.describe();
        String scoreString = getScore(constrainScore, parentAndChildren.gene);
        // Block offsets are measured from the gene's minimum index, so a gene at 101 with an exon
        // at 301 gives offset 200.
        String block = toBlockString(geneInterval.getMinimumIndex(), exonIntervals);
        return Collections.singletonList(getString(sequenceName, parentAndChildren.gene.getName(), geneInterval.getDirection(), geneBlockStartEnd, proteinBlockStartEnd, description, scoreString, block, mostExtensiveType));
    }),
    /**
     * Writes every child and then the gene as separate lines, one for each interval, each with an
     * empty thick region and zero blocks. Annotations with no intervals are skipped.
     */
    Neither((sequenceName, constrainScore, parentAndChildren, mostExtensiveType) -> {
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>(parentAndChildren.children);
        annotationList.add(parentAndChildren.gene);
        List<String> rows = new ArrayList<String>();
        for(SequenceAnnotation annotation : annotationList) {
            if(annotation.getNumberOfIntervals() < 1) {
                continue;
            }
            // The strand is the direction all the intervals share, or none, printed as a dot, as
            // soon as one interval differs.
            SequenceAnnotationInterval.Direction direction = annotation.getInterval(0).getDirection();
            for(int i = 1; i < annotation.getNumberOfIntervals(); i++) {
                if(!direction.equals(annotation.getInterval(i).getDirection())) {
                    direction = SequenceAnnotationInterval.Direction.none;
                    break;
                }
            }
            String description = BedColors.getColor(Collections.singletonList(annotation));
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                int start = interval.getMinimumIndex() - 1;
                String blockStart = start + "\t" + interval.getMaximumIndex();
                String blockEnd = start + "\t" + start;
                String scoreString = getScore(constrainScore, annotation);
                String block = toBlockString(start, Collections.<SequenceAnnotationInterval>emptyList());
                rows.add(getString(sequenceName, annotation.getName(), direction, blockStart, blockEnd, description, scoreString, block, mostExtensiveType));
            }
        }
        return rows;
    });

    final BedLineFormatter bedLineWriter;

    private static String startAndEndString(SequenceAnnotationInterval geneInterval) {
        return (geneInterval.getMinimumIndex() - 1) + "\t" + geneInterval.getMaximumIndex();
    }

    /**
     * Returns the smallest minimum and the largest maximum with the first interval's direction, or
     * null for an empty list.
     */
    static SequenceAnnotationInterval getContainingInterval(List<SequenceAnnotationInterval> intervals) {
        if(intervals.isEmpty()) {
            return null;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for(SequenceAnnotationInterval interval : intervals) {
            //noinspection ConstantConditions
            min = Math.min(min, interval.getMinimumIndex());
            max = Math.max(max, interval.getMaximumIndex());
        }
        return new SequenceAnnotationInterval(min, max, intervals.get(0).getDirection());
    }

    /**
     * Columns run: sequence, start, end, name, score and strand; then thick start, thick end and
     * colour; then block count, sizes and offsets.
     */
    private static String getString(String sequenceName, String annotationName, SequenceAnnotationInterval.Direction direction, String startAndEnd, String thickStartAndEnd, String color, String score, String blockString, Type mostExtensiveType) {
        String base = sequenceName + "\t" + startAndEnd + "\t" + annotationName + "\t" + score + "\t" + getDirectionChar(direction);
        if(mostExtensiveType == Neither) {
            return base;
        }
        String withProteinBlockIncluded = base + "\t" + thickStartAndEnd + "\t" + color;
        if(mostExtensiveType == Prokaryotic) {
            return withProteinBlockIncluded;
        }
        return withProteinBlockIncluded + "\t" + blockString;
    }

    private static char getDirectionChar(SequenceAnnotationInterval.Direction direction) {
        if(SequenceAnnotationInterval.Direction.leftToRight.equals(direction)) {
            return '+';
        }
        if(SequenceAnnotationInterval.Direction.rightToLeft.equals(direction)) {
            return '-';
        }
        return '.';
    }

    /**
     * Sorts a copy by start, leaving the caller's list unchanged. An empty list gives just 0;
     * otherwise two blocks of length 100 and 200 at offsets 0 and 200 give 2, then 100,200, then
     * 0,200.
     */
    private static String toBlockString(int queryGeneStart, List<SequenceAnnotationInterval> mrnaIntervals) {
        mrnaIntervals = new ArrayList<SequenceAnnotationInterval>(mrnaIntervals);
        Collections.sort(mrnaIntervals, Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex));
        StringBuilder blockString = new StringBuilder();
        blockString.append(mrnaIntervals.size());
        if(mrnaIntervals.isEmpty()) {
            return blockString.toString();
        }
        blockString.append("\t");
        List<Integer> blockSizes = new ArrayList<Integer>();
        List<Integer> blockStarts = new ArrayList<Integer>();
        for(SequenceAnnotationInterval mrnaInterval : mrnaIntervals) {
            blockSizes.add(mrnaInterval.getLength());
            blockStarts.add(mrnaInterval.getMinimumIndex() - queryGeneStart);
        }
        blockString.append(StringUtilities.join(",", blockSizes)).append("\t").append(StringUtilities.join(",", blockStarts));
        return blockString.toString();
    }

    Type(BedLineFormatter bedLineWriter) {
        this.bedLineWriter = bedLineWriter;
    }

    /**
     * Returns the Score qualifier unchanged when it parses as a double, and 0 when it is empty or
     * unparsable. With constrainScore on, values outside 0 to 1000 also give 0, and so does NaN,
     * which fails both comparisons: 1500 gives 0 when constrained and 1500 otherwise.
     */
    private static String getScore(boolean constrainScore, SequenceAnnotation annotation) {
        final String MISSING_SCORE = "0";
        String scoreString;
        String score = annotation.getQualifierValue("Score");
        if (!"".equals(score)) {
            try {
                double scoreDouble = Double.parseDouble(score);
                if (constrainScore && (!(scoreDouble >= 0) || !(scoreDouble <= 1000))) {
                    scoreString = MISSING_SCORE;
                } else {
                    scoreString = score;
                }
            } catch (NumberFormatException ignored) {
                //if not a valid score don't display one
                scoreString = MISSING_SCORE;
            }
        } else {
            scoreString = MISSING_SCORE;
        }
        return scoreString;
    }

    /**
     * Each constant's lambda implements this and returns the BED lines for one group.
     */
    interface BedLineFormatter {
        List<String> getLines(String sequenceName, boolean constrainScore, GeneGroup parentAndChildren, Type mostExtensiveType);
    }
}

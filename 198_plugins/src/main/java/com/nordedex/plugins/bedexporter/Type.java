/*
 * Turns annotation sets into tab-separated BED text lines, with one enum constant per shape of
 * input, each holding a LineWriter. A caller picks a constant, calls its bedLineWriter.write and
 * passes, separately, the Type it can best represent. The shared static getString then cuts each
 * line to six columns for Neither, nine for Prokaryotic, or ten or twelve otherwise. Every writer
 * converts a minimum index to BED's 0-based start by subtracting 1, keeps the maximum index as the
 * end, and fills the score column through getScore.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.bedimporter.p;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

enum Type {
    /**
     * Writes one line for the first interval of annotationSet.a, with an empty thick region where
     * thickStart and thickEnd both equal the start, and a block count of 0. An interval with
     * minimum 11 and maximum 50 gives "10\t50" and thick "10\t10".
     */
    JustGene(new LineWriter() { // The AnnotatedPluginDocument only contains a gene
        @Override
        public List<String> write(String seqName, boolean constrainScore, c annotationSet, Type bestPossible) {
            SequenceAnnotationInterval interval = annotationSet.a.getIntervals().get(0);
            String blocks = Type.toBlockString(0, Collections.<SequenceAnnotationInterval>emptyList());
            int start = interval.getMinimumIndex() - 1;
            String startEnd = start + "\t" + interval.getMaximumIndex();
            String thickStartEnd = start + "\t" + start;

            String rgb = annotationSet.b();
            String score = getScore(constrainScore, annotationSet.a);

            return Collections.singletonList(
                    getString(seqName, annotationSet.a.getName(), interval.getDirection(), startEnd, thickStartEnd, rgb, score, blocks, bestPossible));
        }
    }),
    /**
     * Writes one line whose outer range comes from the first interval of annotationSet.a and whose
     * thick range comes from the first interval of the first annotation in annotationSet.b. Any
     * other intervals are not used, and the block count is 0.
     */
    Prokaryotic(new LineWriter() { // The AnnotatedPluginDocument only contains a gene and a CDS
        @Override
        public List<String> write(String seqName, boolean constrainScore, c annotationSet, Type bestPossible) {
            SequenceAnnotationInterval geneInterval = annotationSet.a.getIntervals().get(0);
            SequenceAnnotationInterval cdsInterval = annotationSet.b.get(0).getIntervals().get(0);
            String startEnd = startAndEndString(geneInterval);
            String thickStartEnd = startAndEndString(cdsInterval);

            String rgb = annotationSet.b();
            String score = getScore(constrainScore, annotationSet.a);
            String blocks = toBlockString(0, Collections.<SequenceAnnotationInterval>emptyList());

            return Collections.singletonList(
                    getString(seqName, annotationSet.a.getName(), geneInterval.getDirection(), startEnd, thickStartEnd, rgb, score, blocks, bestPossible));
        }
    }),
    Eukaryotic(new LineWriter() { // The AnnotatedPluginDocument contains a gene, and maybe a mRNA/CDS
        @Override
        public List<String> write(String seqName, boolean constrainScore, c annotationSet, Type bestPossible) {
            SequenceAnnotationInterval geneInterval = annotationSet.a.getIntervals().get(0);
 
            // Only CDS annotations in annotationSet.b count here. The first of them is collapsed
            // to one range spanning all its intervals, so a split CDS becomes a single thick
            // region.
            List<SequenceAnnotation> cdss = SequenceUtilities.getAnnotationsOfType(annotationSet.b, "CDS");
            SequenceAnnotationInterval cdsInterval;
            if(cdss.isEmpty()) {
                // We have to output something in the BED file for CDS start/stop, so
                // we make up something that makes it a non-coding gene
                cdsInterval = new SequenceAnnotationInterval(1, 0, geneInterval.getDirection());
            } else {
                cdsInterval = getContainingInterval(cdss.get(0).getIntervals());
            }
            
            // At least one mRNA annotation must be in annotationSet.b, because get(0) is taken
            // without a check. The intervals of the first one become the BED blocks.
            List<SequenceAnnotationInterval> mRnaIntervals = SequenceUtilities.getAnnotationsOfType(annotationSet.b, "mRNA").get(0).getIntervals();
            String startEnd = startAndEndString(geneInterval);
            String thickStartEnd = startAndEndString(cdsInterval);

            String rgb = annotationSet.b();
            String score = getScore(constrainScore, annotationSet.a);
            // Block starts are measured from the gene's minimum index. A gene starting at 101 with
            // mRNA intervals starting at 101 and 301 gives block starts 0,200, which are BED
            // offsets from chromStart 100.
            String blocks = toBlockString(geneInterval.getMinimumIndex(), mRnaIntervals);

            return Collections.singletonList(
                    getString(seqName, annotationSet.a.getName(), geneInterval.getDirection(), startEnd, thickStartEnd, rgb, score, blocks, bestPossible));
        }
    }),
    /**
     * Writes one line per interval of every annotation that has at least one interval, taking
     * annotationSet.b first and annotationSet.a last. A two-interval annotation therefore becomes
     * two separate lines rather than blocks.
     */
    Neither(new LineWriter() { // The AnnotatedPluginDocument contains something other than a gene or a prokaryotic/eukaryotic gene
        @Override
        public List<String> write(String seqName, boolean constrainScore, c annotationSet, Type bestPossible) {
            List<SequenceAnnotation> all = new ArrayList<SequenceAnnotation>(annotationSet.b);
            all.add(annotationSet.a);
            List<String> lines = new ArrayList<String>();


            for (SequenceAnnotation sa : all) {
                if(sa.getNumberOfIntervals() < 1) {
                    continue; // Ignore annotations with no intervals
                }

                // The strand is the direction shared by all of the annotation's intervals. A
                // single disagreement switches it to none, which getDirectionChar prints as '.'.
                SequenceAnnotationInterval.Direction direction = sa.getInterval(0).getDirection();
                for(int i = 1; i < sa.getNumberOfIntervals(); i++) {
                    if(!direction.equals(sa.getInterval(i).getDirection())) {
                        direction = SequenceAnnotationInterval.Direction.none;
                        break;
                   }
                }

                // The colour string is computed once per annotation and reused for each of its
                // lines.
                String rgb = p.a(Collections.singletonList(sa));
                for (SequenceAnnotationInterval interval : sa.getIntervals()) {
                    int start = interval.getMinimumIndex() - 1;
                    String startEnd = start + "\t" + interval.getMaximumIndex();
                    String thickStartEnd = start + "\t" + start;
                    String score = getScore(constrainScore, sa);
                    String blocks = toBlockString(start, Collections.<SequenceAnnotationInterval>emptyList());
                    lines.add(getString(seqName, sa.getName(), direction, startEnd, thickStartEnd, rgb, score, blocks, bestPossible));
                }
            }
            return lines;
        }
    });

    /**
     * Set once per constant by the constructor and used to write that type's lines.
     */
    LineWriter bedLineWriter;

    /**
     * Builds BED's half-open range: minimum 11 and maximum 50 give "10\t50".
     */
    private static String startAndEndString(SequenceAnnotationInterval geneInterval) {
        int geneStart = geneInterval.getMinimumIndex() - 1;
        return geneStart + "\t" + geneInterval.getMaximumIndex();
    }

    /**
     * Returns the smallest interval covering all the given intervals, with the direction of the
     * first one. For 10..20 and 40..55 it returns 10..55, and an empty list gives null.
     */
    static SequenceAnnotationInterval getContainingInterval(List<SequenceAnnotationInterval> intervals) {
        if(intervals.isEmpty()) {
            return null;
        }

        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : intervals) {
            min = Math.min(min, interval.getMinimumIndex());
            max = Math.max(max, interval.getMaximumIndex());
        }
        return new SequenceAnnotationInterval(min, max, intervals.get(0).getDirection());
    }

    /**
     * Column order is chrom, start and end, name, score and strand, then the thick range and
     * colour, then the block columns. bestPossible decides where the line stops, so a JustGene
     * line with no blocks has ten columns, the last being "0".
     */
    private static String getString(String seqName, String locus, SequenceAnnotationInterval.Direction direction, String startEnd, String thickStartEnd, String rgb, String score, String blocks, Type bestPossible) {
        String line = seqName + "\t" + startEnd + "\t" + locus + "\t" + score + "\t" + getDirectionChar(direction);
        if(bestPossible == Neither) {
            return line;
        }
        line += "\t" + thickStartEnd + "\t" + rgb;

        if(bestPossible == Prokaryotic) {
            return line;
        }
        return line + "\t" + blocks;
    }

    /**
     * Only the two directed values map to '+' and '-'. None, or any other value including null,
     * gives '.'.
     */
    private static char getDirectionChar(SequenceAnnotationInterval.Direction direction) {
        if(SequenceAnnotationInterval.Direction.leftToRight.equals(direction)) {
            return '+';
        } else if(SequenceAnnotationInterval.Direction.rightToLeft.equals(direction)) {
            return '-';
        }
        return '.';
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. The output is the count, then the
     * comma-joined lengths, then the comma-joined minimum indexes minus offset. An empty list
     * yields just "0". Intervals starting at 151 and 101 with offset 101 sort to starts "0,50".
     */
    private static String toBlockString(int offset, List<SequenceAnnotationInterval> intervals) {
        intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        Collections.sort(intervals, new Comparator<SequenceAnnotationInterval>() {
            @Override
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        });
        StringBuilder builder = new StringBuilder();
        builder.append(intervals.size());
        if(intervals.isEmpty()) {
            return builder.toString();
        }

        builder.append("\t");
        List<Integer> blockSizes = new ArrayList<Integer>();
        List<Integer> blockStarts = new ArrayList<Integer>();
        for (SequenceAnnotationInterval interval : intervals) {
            blockSizes.add(interval.getLength());
            blockStarts.add(interval.getMinimumIndex() - offset);
        }
        builder.append(StringUtilities.join(",", blockSizes)).append("\t").append(StringUtilities.join(",", blockStarts));
        return builder.toString();
    }

    Type(LineWriter bedLineWriter) {
        this.bedLineWriter = bedLineWriter;
    }


    /**
     * Passes the Score qualifier text through unchanged when it parses as a double, and gives "0"
     * for empty or unparseable text. With constrainScore, values outside 0..1000 also become "0",
     * and the negated comparisons send NaN to "0" as well. So "1500" stays "1500" only when
     * constrainScore is false.
     */
    private static String getScore(boolean constrainScore, SequenceAnnotation annotation) {
        String score = annotation.getQualifierValue("Score");
        if(!"".equals(score)) {
            try {
                double scoreVal = Double.parseDouble(score);
                if(constrainScore && (!(scoreVal >= 0) || !(scoreVal <= 1000))) {
                    score = "0";
                }
            } catch (NumberFormatException e) {
                score = "0";
            }
        } else {
            score = "0";
        }
        return score;
    }

    /**
     * A write call may return several lines, as Neither does; the other constants return exactly
     * one.
     */
    interface LineWriter {
        public List<String> write(String seqName, boolean constrainScore, c annotationSet, Type bestPossible);
    }
}

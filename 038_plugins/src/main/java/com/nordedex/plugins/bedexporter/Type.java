package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The BED layouts a group can produce, ordered from least to most columns except Neither. The
 * allGroupsType passed to each writer decides how many columns are actually printed, so every line
 * in a section has the same width.
 */
enum Type {
    /**
     * Type of BED annotations that just contain gene information
     */
    JustGene(new BedLineWriter() {
        public List<String> formatLines(String chromosome, boolean clampScore, AnnotationGroup group, Type allGroupsType) {
            // Only the first interval is used. The range comes from its minimum and maximum, so
            // further intervals are dropped.
            SequenceAnnotationInterval geneInterval = group.primary.getIntervals().get(0);
            boolean isDirectedLeft = geneInterval.getDirection().isDirectedLeft();
            String otherValues = toBlockString(0, Collections.<SequenceAnnotationInterval>emptyList());
            // BED is 0-based and half-open, while annotation indices are 1-based inclusive: 5..10
            // becomes "4\t10".
            String geneStart = (geneInterval.getMinimumIndex() - 1) + "\t" + geneInterval.getMaximumIndex();
            // The thick range is empty (start equals end), so no coding region is drawn.
            String innerRange = (geneInterval.getMinimumIndex() - 1) + "\t" + (geneInterval.getMinimumIndex() - 1);
            String score = getScore(clampScore, group.primary);
            return Collections.singletonList(getString(chromosome, group.primary.getName(), isDirectedLeft,  geneStart, innerRange, score, otherValues, allGroupsType));
        }
    }),
    /**
     * Type of BED annotations where the group contains one gene and something that represents the post transcriptional
     * product e.g. "mRNA", "pre_RNA".
     */
    Prokaryotic(new BedLineWriter() {
        public List<String> formatLines(String chromosome, boolean clampScore, AnnotationGroup group, Type allGroupsType) {
            SequenceAnnotationInterval cdsInterval = group.primary.getIntervals().get(0);
            // The first "other" annotation is taken as the transcript, whatever its type.
            SequenceAnnotationInterval mRNAInterval = group.others.get(0).getIntervals().get(0);
            String cdsStart = startAndEndString(cdsInterval);
            String mRNAStart = startAndEndString(mRNAInterval);
            String score = getScore(clampScore, group.primary);
            String otherValues = toBlockString(0, Collections.<SequenceAnnotationInterval>emptyList());
            boolean isDirectedLeft = cdsInterval.getDirection().isDirectedLeft();
            return Collections.singletonList(getString(chromosome, group.primary.getName(), isDirectedLeft, cdsStart, mRNAStart, score, otherValues, allGroupsType));
        }
    }),
    /**
     * Type of BED annotations where the group contains (at least) a gene, a transcriptional product e.g. "mRNA",
     * and at least one "CDS" annotation.
     */
    Eukaryotic(new BedLineWriter() {
        public List<String> formatLines(String chromosome, boolean clampScore, AnnotationGroup group, Type allGroupsType) {
            SequenceAnnotationInterval geneInterval = group.primary.getIntervals().get(0);
            List<SequenceAnnotation> cdss = SequenceUtilities.getAnnotationsOfType(group.others, "CDS");
            SequenceAnnotationInterval cdsInterval;
            if (cdss.isEmpty()) {
                // An interval 1..0 gives "0\t0", an empty thick range, when there is no CDS.
                cdsInterval = new SequenceAnnotationInterval(1,0, geneInterval.getDirection()); // Possibly this shouldn't really happen
            } else {
                // The CDS thick range spans all of the first CDS annotation's intervals, for
                // example 10..20 and 30..40 give 10..40.
                cdsInterval = getContainingInterval(cdss.get(0).getIntervals());
            }
            // The first mRNA's intervals become the blocks. A group classed Eukaryotic is relied
            // on to contain one, or this throws.
            List<SequenceAnnotationInterval> transcripts = SequenceUtilities.getAnnotationsOfType(group.others, "mRNA").get(0).getIntervals();
            String geneStart = startAndEndString(geneInterval);
            String cdsStart = startAndEndString(cdsInterval);
            String score = getScore(clampScore, group.primary);
            boolean isDirectedLeft = geneInterval.getDirection().isDirectedLeft();
            // The block offsets are relative to the 1-based gene minimum, and interval minima are
            // also 1-based, so a block starting at the gene start has offset 0.
            String otherValues = toBlockString(geneInterval.getMinimumIndex(), transcripts);
            return Collections.singletonList(getString(chromosome, group.primary.getName(), isDirectedLeft, geneStart, cdsStart, score, otherValues, allGroupsType));
        }
    }),
    /**
     * Type of BED annotations that do not neatly fit in the forms above.  If this is the type common to all groups,
     * every line is written with only the basic columns, so no line will be longer than any other line.
     */
    Neither(new BedLineWriter() {
        public List<String> formatLines(String chromosome, boolean clampScore, AnnotationGroup group, Type allGroupsType) {
            // The primary is added last, so its lines follow the other members' lines. A null
            // primary would fail in the loops below.
            List<SequenceAnnotation> groups = new ArrayList<SequenceAnnotation>(group.others);
            groups.add(group.primary);
            List<String> lines = new ArrayList<String>();
            for (SequenceAnnotation annotation : groups) {
                // The annotation is written on the reverse strand only if all of its intervals are directed left
                boolean allRight = true;
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    // Despite its name, allRight is true only when every interval is directed
                    // left, and then the strand is "-". An annotation with no intervals also
                    // counts as "-".
                    allRight &= interval.getDirection().isDirectedLeft();
                }
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    String geneStart = interval.getMinimumIndex() - 1 + "\t" + interval.getMaximumIndex();
                    String innerRange = interval.getMinimumIndex() - 1 + "\t" + (interval.getMinimumIndex() - 1);
                    String score = getScore(clampScore, annotation);
                    // The 0-based start is subtracted here, while Eukaryotic uses the 1-based
                    // start. Either way, the empty block list makes the value unused.
                    String otherValues = toBlockString(interval.getMinimumIndex() - 1, Collections.<SequenceAnnotationInterval>emptyList());
                    lines.add(getString(chromosome, annotation.getName(), allRight, geneStart, innerRange, score, otherValues, allGroupsType));
                }
            }
            return lines;
        }
    });

    BedLineWriter bedLineWriter;

    private static String startAndEndString(SequenceAnnotationInterval cdsInterval) {
        return (cdsInterval.getMinimumIndex() - 1) + "\t" + cdsInterval.getMaximumIndex();
    }

    static SequenceAnnotationInterval getContainingInterval(List<SequenceAnnotationInterval> intervals) {
        if (intervals.isEmpty()) {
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
     * Always writes the six basic columns. Prokaryotic adds the thick start and end. Eukaryotic
     * and JustGene add itemRgb "0" and the block columns as well. Neither writes only the basic
     * six.
     */
    private static String getString(String chromosome, String name, boolean isDirectedLeft,  String geneStart, String innerRange, String score, String otherValues, Type type) {
        StringBuilder builder = new StringBuilder();
        builder.append(chromosome).append("\t").append(geneStart).append("\t").append(name).append("\t").append(score).append("\t").append(isDirectedLeft ? "-" : "+");
        if (type != Neither) {
            builder.append("\t").append(innerRange);
            if (type != Prokaryotic) {
                builder.append("\t");
                builder.append("0").append("\t").append(otherValues);
            }
        }
        return builder.toString();
    }


    private static String toBlockString(final int geneStart, List<SequenceAnnotationInterval> intervals)  {
        intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        Collections.sort(intervals, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval interval1, SequenceAnnotationInterval interval2) {
                // Subtraction is safe for sorting because indices are positive ints far from
                // overflow.
                return interval1.getMinimumIndex() - interval2.getMinimumIndex();
            }
        });
        StringBuilder builder = new StringBuilder();
        // The block count is always written; with no blocks the size and start columns are omitted
        // entirely.
        builder.append(intervals.size());
        if (intervals.isEmpty()) {
            return builder.toString();
        }
        builder.append("\t");
        List<Integer> lengths = new ArrayList<Integer>();
        List<Integer> offsets = new ArrayList<Integer>();
        for (SequenceAnnotationInterval interval : intervals) {
            lengths.add(interval.getLength());
            offsets.add(interval.getMinimumIndex() - geneStart);
        }
        builder.append(StringUtilities.join(",", lengths)).append("\t").append(StringUtilities.join(",", offsets));
        return builder.toString();
    }

    Type(BedLineWriter bedLineWriter) {
        this.bedLineWriter = bedLineWriter;
    }

    private static String getScore(boolean clampScore, SequenceAnnotation annotation) {
        String scoreQualifierValue = annotation.getQualifierValue("Score");
        if (!"".equals(scoreQualifierValue)) {
            try {
                double score = Double.parseDouble(scoreQualifierValue);
                // A score outside 0..1000 becomes "0" only when clamping is on. Otherwise the
                // original text is kept exactly, for example "12.50" stays "12.50". NaN fails the
                // range test and is clamped.
                if (clampScore && !(score >= 0 && score <= 1000 )) {
                    score = 0;
                } else {
                    return scoreQualifierValue;
                }
            } catch (NumberFormatException e) {
                // Just use a score of 0 if it is invalid
            }
        }
        return "0";
    }

    interface BedLineWriter {
        /**
         * Outputs the annotations as lines in a BED file.
         *
         * @param chromosome chromosome name written in the first column
         * @param clampScore whether scores outside 0 to 1000 are written as 0
         * @param group the group for which lines should be written
         * @param allGroupsType the most specialised Type common to all the groups being written
         * @return a list of lines (most probably a list with one entry if this is tabbed BED).
         */
         List<String> formatLines(String chromosome, boolean clampScore, AnnotationGroup group, Type allGroupsType);
     }
}

/*
 * Reshapes the framework (FR1–FR4) and CDR (CDR1–CDR3) annotation intervals of an antibody
 * sequence by shifting them with offsets from a PositionMapper, moving FR/CDR boundaries to repair
 * frame shifts, and clipping annotations to a permitted range. restyleAnnotations and the public
 * adjustForFrame and adjustForCdr all go through adjustInterval, which scales mapper offsets by 3
 * unless positions are amino-aligned. correctFrameShifts edits the RegionIntervals arrays and the
 * annotation list in place so that the two stay matched. restrictToRange clips through clipToRange
 * and reads the shared static flag adjustTruncatedFrames.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.plugins.nextgenBiologics.AnnotationRestyler.PositionMapper;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnnotationRegionAdjuster {
    /**
     * Source label handed to adjustAnnotationToInterval for boundaries that correctFrameShifts has
     * moved.
     */
    static final String FROM_GENE_ALIGNMENT = "From Gene Alignment";

    /**
     * Global switch read by restrictToRange; when true, an FR1 or FR4 that clipping shortened by
     * one or two codons is not marked truncated at its outer end.
     */
    public static boolean adjustTruncatedFrames = true;
    
    /*
            Re-styles the FR and CDR annotations against the zero positions given by the mapper, adjusting their
            intervals accordingly. Other annotations are kept unchanged.

            This function discards region annotations whose adjusted intervals can't be reasonably interpreted.
     */
    static List<SequenceAnnotation> restyleAnnotations(List<SequenceAnnotation> annotations,
                                                       PositionMapper mapper,
                                                       boolean aminoAligned,
                                                       LinkerOptions linkerOptions,
                                                       CharSequence fullSequence,
                                                       String value) {
        // Annotations that are not FR1–4 or CDR1–3 pass through untouched; region annotations get
        // the Style qualifier and are dropped when adjustInterval returns null.
        List<SequenceAnnotation> adjustedAnnotations = new ArrayList<>();

        for (SequenceAnnotation annotation : annotations) {

            int frame = getFrameNumber(annotation);
            int cdr = getCdrNumber(annotation);

            if(frame < 1 && cdr < 1) {
                adjustedAnnotations.add(annotation);
                continue;
            }
            // The qualifier is set on the caller's own annotation object, before it is known
            // whether the annotation survives.
            annotation.setQualifier("Style", value);

            SequenceAnnotationInterval interval = adjustInterval(annotation.getInterval(), frame, cdr, mapper, aminoAligned);
            if(interval == null) {
                // throw away this annotation
                continue;
            }

            annotation = AntibodyAnnotations.adjustAnnotationToInterval(linkerOptions, fullSequence, annotation, interval, null, true, true);
            adjustedAnnotations.add(annotation);
        }
        return adjustedAnnotations;
    }
    
    
    /**
     * Returns 1–4 only for type "FR" with a name "FR<n>"; an out-of-range number or an unparsable
     * suffix such as "FR1a" gives -1.
     */
    private static int getFrameNumber(SequenceAnnotation annotation) {
        if(annotation.getType().equals("FR") && annotation.getName().startsWith("FR")) {
            try {
                int frame = Integer.parseInt(annotation.getName().substring(2));
                if(frame < 1 || frame > 4) {
                    return -1;
                } else {
                    return frame;
                }
            } catch (NumberFormatException ex) {}
        }
        return -1;
    }
    
    
    /**
     * Returns 1–3 only for type "CDR" with a name "CDR<n>"; "CDR4" or a non-numeric suffix gives
     * -1.
     */
    private static int getCdrNumber(SequenceAnnotation annotation) {
        if(annotation.getType().equals("CDR") && annotation.getName().startsWith("CDR")) {
            try {
                int cdr = Integer.parseInt(annotation.getName().substring(3));
                if(cdr < 1 || cdr > 3) {
                    return -1;
                } else {
                    return cdr;
                }
            } catch (NumberFormatException ex) {}
        }
        return -1;
    }
    

    /**
     * Passing -1 as the CDR number makes adjustInterval take its framework paths.
     */
    public static SequenceAnnotationInterval adjustForFrame(SequenceAnnotationInterval interval, int frame, PositionMapper mapper, boolean aminoAligned) {
        return adjustInterval(interval, frame, -1, mapper, aminoAligned);
    }
    
    public static SequenceAnnotationInterval adjustForCdr(SequenceAnnotationInterval interval, int cdr, PositionMapper mapper, boolean aminoAligned) {
        return adjustInterval(interval, -1, cdr, mapper, aminoAligned);
    }
    
    /**
     * CDR n is placed between FR n and FR n+1: its start uses the mapper's end offset of n and its
     * end uses the start offset of n+1. For example, with mult 3 and offsets 2 and 1, toStart is 6
     * and toEnd is 3, so a forward interval 10..40 becomes 16..43.
     */
    private static SequenceAnnotationInterval adjustInterval(SequenceAnnotationInterval interval, int frame, int cdr, PositionMapper mapper, boolean aminoAligned) {
        if (interval == null) {
            return null;
        }

        boolean isReverse = interval.getDirection().isDirectedLeft();
        // Mapper offsets count residues, and nucleotide intervals need three bases per residue.
        int mult = aminoAligned ? 1 : 3;

        int toStart, toEnd;

        // start
        if(frame > 0) {
            toStart = mapper.getOffset(frame, true);
        } else {
            toStart = mapper.getOffset(cdr, false);
        }
        toStart *= mult;
        
        // end
        if(frame > 0) {
            toEnd = mapper.getOffset(frame, false);
        } else {
            toEnd = mapper.getOffset(cdr+1, true);
        }
        toEnd *= mult;

        // special cases to fix up both ends
        if (frame > 0 && frame < 4) {
            if (interval.isTruncatedAtMaximumIndex()) {
                toEnd = mapper.getOffset(frame + 1, true);
            }
        }
        if (frame > 1) {
            if (interval.isTruncatedAtMinimumIndex()) {
                toStart = mapper.getOffset(frame - 1, false);
            }
        }

        // When neither end moves, the same interval object is returned.
        if (toStart == 0 && toEnd == 0) {
            return interval;
        }

        // On a reverse interval the start lies at the maximum index, so the offsets swap and
        // change sign: toStart 6 and toEnd 3 become -3 and -6, turning 10..40 into 7..34.
        if(isReverse) {
            int temp = toStart;
            toStart = -toEnd;
            toEnd = -temp;
        }
        boolean minimumTruncated = interval.isTruncatedAtMinimumIndex();
        boolean maximumTruncated = interval.isTruncatedAtMaximumIndex();
        int newNewMin = interval.getMinimumIndex() + toStart;
        int newNewMax = interval.getMaximumIndex() + toEnd;

        if(cdr > 0) {
            // special handling for CDR adjustments: a truncated end keeps the original length measured from the other end
            if (interval.isTruncatedAtMaximumIndex() ) {
                // For example, length 12 with a new minimum of 20 gives a maximum of 31; if both
                // ends are truncated, the minimum is recomputed from that maximum and comes back
                // unchanged.
                newNewMax = newNewMin + (interval.getLength() - 1);
            }
            if (interval.isTruncatedAtMinimumIndex()) {
                newNewMin = newNewMax - (interval.getLength() - 1);
            }
        }
        // Offsets that cross each other leave nothing, and null tells callers to drop the
        // annotation.
        if (newNewMin > newNewMax) {
            return null;
        }
        return new SequenceAnnotationInterval(newNewMin, newNewMax,
                interval.getDirection(), minimumTruncated, maximumTruncated);
    }
    
    /**
     * Walks the first alignment attached to the annotation, counting positions in row 1's ungapped
     * coordinates from the annotation's minimum index. Inside interval, a gap in row 0 adds one
     * and a gap in row 1 subtracts one; for example, two row-0 gaps and one row-1 gap give 1.
     * Returns 0 when no alignment is attached.
     */
    private static int countAlignmentGaps(SequenceAnnotation annotation, SequenceAnnotationInterval interval) {
        List<SequenceAlignmentDocument> alignments = new ArrayList<SequenceAlignmentDocument>(annotation.getAlignmentsFromHiddenQualifiers());
        if(alignments.isEmpty()) {
            return 0;
        }
        SequenceAlignmentDocument alignment = alignments.get(0);
        String sequence1 = alignment.getSequence(0).getSequenceString();
        String sequence2 = alignment.getSequence(1).getSequenceString();

        int startOfIntervalInAlignPos = annotation.getInterval().getMinimumIndex();
        int gapsInAlignedSequenceInRegion = 0;
        for(int i=0; i<sequence1.length(); i++) {
            if(interval.contains(startOfIntervalInAlignPos)) {
                if(sequence2.charAt(i) == '-') {
                    gapsInAlignedSequenceInRegion -= 1;
                }
                if(sequence1.charAt(i) == '-') {
                    gapsInAlignedSequenceInRegion += 1;
                }
            }
            if(sequence2.charAt(i) != '-') {
                startOfIntervalInAlignPos++;
            }
        }
        return gapsInAlignedSequenceInRegion;
    }

    /**
     * Returns the first annotation whose "Region" qualifier equals region, or null if none does.
     */
    private static SequenceAnnotation findByRegion(List<SequenceAnnotation> annotations, String region) {
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getQualifierValue("Region").equals(region)) {
                return annotation;
            }
        }
        return null;
    }
    
    /*
        A gene alignment can leave a frame shift at the boundary between a CDR and an adjacent FR.
        This moves the boundary between them so that partially covered codons are preserved, using the gaps in the
        germline V or J alignment to decide which way the frame shift goes.
        */
    static void correctFrameShifts(List<SequenceAnnotation> annotations,
                                   RegionIntervals regions,
                                   LinkerOptions linkerOptions,
                                   String documentName,
                                   List<SequenceAnnotation> germlineAnnotations,
                                   PositionMapper mapper) {

        SequenceAnnotation germlineJTrimmedAnnotation = findByRegion(germlineAnnotations, "J-REGION");
        SequenceAnnotation germlineVTrimmedAnnotation = findByRegion(germlineAnnotations, "V-REGION");

        // The first pass (false) moves each CDR i's 5' boundary together with FR i before it; the
        // second pass (true) moves each CDR i's 3' boundary together with FR i+1, so i = 3 pairs
        // CDR3 with FR4.
        for(boolean adjustThreePrimeEnd : Arrays.asList(false, true)) {
            for(int i=1; i<=3; i++) {
                int regionNumber = i + (adjustThreePrimeEnd ? 1 : 0);

                SequenceAnnotationInterval gapInterval = regions.getGap(i);
                SequenceAnnotationInterval regionInterval = regions.getRegion(regionNumber);

                // skip missing or truncated intervals
                if(gapInterval == null || regionInterval == null || gapInterval.isTruncatedAtMinimumIndex() || gapInterval.isTruncatedAtMaximumIndex()
                   || regionInterval.isTruncatedAtMinimumIndex() || regionInterval.isTruncatedAtMaximumIndex()) {
                    continue;
                }
                // Direction is checked only after truncated or missing intervals have been
                // skipped.
                if(gapInterval.getDirection().isDirectedLeft() || regionInterval.getDirection().isDirectedLeft()) {
                    throw new IllegalStateException("sequence should have been normalised to the forward direction by now");
                }
                // Only intervals that touch exactly are handled, for example an FR ending at 99
                // and a CDR starting at 100.
                if((adjustThreePrimeEnd && gapInterval.getMaximumIndex()+1 != regionInterval.getMinimumIndex())
                   || (!adjustThreePrimeEnd && regionInterval.getMaximumIndex()+1 != gapInterval.getMinimumIndex())) {
                    // not the end we want to adjust
                    continue;
                }
                // The aligned copies only locate the regions in germline coordinates for gap
                // counting; the edits below use the unaligned intervals.
                SequenceAnnotationInterval regionIntervalAligned = adjustForFrame(regionInterval, regionNumber, mapper, false);
                SequenceAnnotationInterval gapIntervalAligned = adjustForCdr(gapInterval, i, mapper, false);
                if(regionIntervalAligned == null || gapIntervalAligned == null) {
                    continue;
                }
                // Only the CDR3/FR4 boundary lies in the J gene; every other boundary is checked
                // against the V alignment.
                SequenceAnnotation referenceAnnotation = (i == 3 && adjustThreePrimeEnd) ? germlineJTrimmedAnnotation : germlineVTrimmedAnnotation;
                if(referenceAnnotation == null) {
                    // can't figure out which way the frame shift goes
                    continue;
                }
                int gapsBefore = countAlignmentGaps(referenceAnnotation, gapIntervalAligned);
                int gapsAfter = countAlignmentGaps(referenceAnnotation, regionIntervalAligned);
                int adjustBy = 0;

                // only adjust when the CDR length is not a whole number of codons, the FR length is, and the
                // reference alignment has no gaps in the CDR but gaps in the FR matching the frame shift
                if(gapInterval.getLength() % 3 != 0 && regionInterval.getLength() % 3 == 0 && gapsBefore == 0 && Math.floorMod(gapsAfter,3) == (gapInterval.getLength() % 3)) {
                    int frameShiftSize = gapInterval.getLength() % 3;
                    // At the 3' end, gapsAfter 1 gives -1 and gapsAfter -2 gives +2; at the 5'
                    // end, 1 gives +1 and -2 gives -2.
                    if(adjustThreePrimeEnd) {
                        if(gapsAfter>0) {
                            adjustBy = -(frameShiftSize);
                        } else {
                            adjustBy = 3 -frameShiftSize;
                        }
                    } else {
                        if(gapsAfter>0) {
                            adjustBy = frameShiftSize;
                        } else {
                            adjustBy = -(3-frameShiftSize);
                        }
                    }
                }
                if(adjustBy == 0) {
                    continue;
                }

                // if we adjusted gapInterval or regionInterval we should also adjust their corresponding annotations, if they exist
                int cdrAnnotationIndex = indexOfAnnotation(annotations, "CDR" + i, "CDR", gapInterval);
                int frAnnotationIndex = indexOfAnnotation(annotations, "FR" + regionNumber, "FR", regionInterval);
                if(cdrAnnotationIndex < 0 || frAnnotationIndex < 0) {
                    continue;
                }
                SequenceAnnotationInterval shiftedFrameInterval, gapIntervalToUse;
                if(adjustThreePrimeEnd) {
                    // Both intervals move the shared boundary by the same amount; for example,
                    // with adjustBy -1 the CDR 100..130 becomes 100..129 and the FR 131..205
                    // becomes 130..205, so the CDR becomes a whole number of codons.
                    gapIntervalToUse = new SequenceAnnotationInterval(gapInterval.getMinimumIndex(), gapInterval.getMaximumIndex()+adjustBy, gapInterval.getDirection());
                    shiftedFrameInterval = new SequenceAnnotationInterval(regionInterval.getMinimumIndex()+adjustBy, regionInterval.getMaximumIndex(), regionInterval.getDirection());
                } else {
                    gapIntervalToUse = new SequenceAnnotationInterval(gapInterval.getMinimumIndex()+adjustBy, gapInterval.getMaximumIndex(), gapInterval.getDirection());
                    shiftedFrameInterval = new SequenceAnnotationInterval(regionInterval.getMinimumIndex(), regionInterval.getMaximumIndex()+adjustBy, regionInterval.getDirection());
                }
                // The RegionIntervals arrays are 0-based while CDR and FR numbers start at 1.
                // Later iterations read these updated intervals, so the second pass sees any
                // boundaries the first pass moved.
                regions.gaps[i-1] = gapIntervalToUse;
                regions.regions[regionNumber-1] = shiftedFrameInterval;
                annotations.set(cdrAnnotationIndex, AntibodyAnnotations.adjustAnnotationToInterval(linkerOptions, documentName, annotations.get(cdrAnnotationIndex), gapIntervalToUse,
                FROM_GENE_ALIGNMENT, true, false));
                annotations.set(frAnnotationIndex, AntibodyAnnotations.adjustAnnotationToInterval(linkerOptions, documentName, annotations.get(frAnnotationIndex), shiftedFrameInterval,
                FROM_GENE_ALIGNMENT, true, false));
            }
        }
    }

    /**
     * Returns the first index whose name and type match, also requiring an equal interval when
     * interval is non-null, or -1 if none matches.
     */
    static int indexOfAnnotation(List<SequenceAnnotation> annotations, String name, String type, SequenceAnnotationInterval interval) {
        for (int i = 0; i < annotations.size(); i++) {
            SequenceAnnotation annotation = annotations.get(i);
            if (annotation.getName().equals(name) && annotation.getType().equals(type) && (interval == null || annotation.getInterval().equals(interval))) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Discard annotations that are entirely outside of the given range and clip those that extend partly outside it.
     * @param annotations annotations to restrict
     * @param min the mininum position that is the PERMISSIBLE START
     * @param max the maximum position that is the PERMISSIBLE END
     * @return a restricted list of annotations
     */
    public static List<SequenceAnnotation> restrictToRange(List<SequenceAnnotation> annotations, int min, int max, LinkerOptions linkerOptions, CharSequence fullSequence) {
        List<SequenceAnnotation> result = new ArrayList<>();
        for(SequenceAnnotation annotation : annotations) {
            // Every annotation must have exactly one interval; any other count throws.
            if(annotation.getNumberOfIntervals() != 1) {
                throw new IllegalStateException("Result annotations should only have a single interval, but got: " + annotation);
            }
            SequenceAnnotationInterval interval = annotation.getInterval();
            // FR and CDR annotations get one position of slack when deciding whether they lie
            // wholly outside the range.
            SequenceAnnotationInterval clipped = clipToRange(interval, min, max, annotation.getType().equals("FR") || annotation.getType().equals("CDR"));
            if(clipped != null) {
                if(!clipped.equals(interval)) {
                    // A null secondaryFilter means amino acid coordinates, so a codon counts as
                    // one position instead of three.
                    boolean isAminoAligned = linkerOptions.secondaryFilter == null;
                    // An FR1 not already truncated at its start, clipped shorter by one or two
                    // codons (for example from 90 to 87 or 84 bases), is marked untruncated at the
                    // start; FR4 is treated the same way at its end.
                    if(adjustTruncatedFrames && annotation.getName().equals("FR1") && !interval.isTruncatedAtMinimumIndex()) {
                        if(differsByCodon(interval, clipped, isAminoAligned)) {
                            clipped = new SequenceAnnotationInterval(clipped.getMinimumIndex(), clipped.getMaximumIndex(), clipped.getDirection(), false, clipped.isTruncatedAtMaximumIndex());
                        }
                    }
                    if(adjustTruncatedFrames && annotation.getName().equals("FR4") && !interval.isTruncatedAtMaximumIndex()) {
                        if(differsByCodon(interval, clipped, isAminoAligned)) {
                            clipped = new SequenceAnnotationInterval(clipped.getMinimumIndex(), clipped.getMaximumIndex(), clipped.getDirection(), clipped.isTruncatedAtMinimumIndex(), false);
                        }
                    }
                    annotation = AntibodyAnnotations.adjustAnnotationToInterval(linkerOptions, fullSequence, annotation, clipped, null, false, false);
                }
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * True when i1 is longer than i2 by exactly one or two codons: 3 or 6 positions, or 1 or 2
     * when amino-aligned.
     */
    private static boolean differsByCodon(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2, boolean isAminoAligned) {
        int amountToDiffer = isAminoAligned ? 1 : 3;
        return (i1.getLength() == i2.getLength() + amountToDiffer) || i1.getLength() == i2.getLength() + amountToDiffer * 2;
    }


    /**
     * null indicates annotation totally outside of range
     */
    private static SequenceAnnotationInterval clipToRange(SequenceAnnotationInterval interval, int min, int max, boolean allowWholeBaseMismatchAtEitherEnd) {
        // Between-bases intervals are never clamped, only kept or discarded against the range
        // widened by wiggleRoom. Other intervals that overlap the range are clamped, and each cut
        // side is marked truncated while existing flags are kept; for example, with min 10 and max
        // 50, the interval 5..60 becomes 10..50, truncated at both ends.
        int wiggleRoom = allowWholeBaseMismatchAtEitherEnd ? 1 : 0;
        if(interval.isBetweenBases()) {
            if(interval.getMinimumIndex() > max + wiggleRoom || interval.getMaximumIndex() < min - wiggleRoom) {
                return null;
            }
            else {
                return interval;
            }
        }
        else {
            if(interval.getMinimumIndex() >= min && interval.getMaximumIndex() <= max) {
                return interval;
            }
            else if(interval.getMinimumIndex() > max + wiggleRoom || interval.getMaximumIndex() < min - wiggleRoom) {
                return null;
            }
            else {
                int newMin = Math.max(min, interval.getMinimumIndex());
                int newMax = Math.min(max, interval.getMaximumIndex());
                boolean newTruncatedStart = interval.getMinimumIndex() < min || interval.isTruncatedAtMinimumIndex();
                boolean newTruncatedMax = interval.getMaximumIndex() > max || interval.isTruncatedAtMaximumIndex();
                return new SequenceAnnotationInterval(newMin, newMax, interval.getDirection(), newTruncatedStart, newTruncatedMax);
            }
        }
    }

}

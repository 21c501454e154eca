/*
 * Decides which enzymes to annotate from where their cuts fall against an annotation mode's range,
 * then copies each surviving enzyme's annotation onto every match interval. Other helpers weight
 * or step progress over sequences, read nucleotide sequences from documents, and measure overhangs
 * at the two ends of a sequence. The static methods share no state, and only ProgressStepper
 * instances count steps.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.SiteAnnotationFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.utilities.interval.q;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RestrictionSiteHelper {
    /**
     * In unfiltered mode the given list itself is returned. Additive mode keeps an enzyme only if
     * some match cuts in range, so no matches drops every enzyme. Other modes drop an enzyme at
     * its first deciding match, so no matches keeps every enzyme.
     */
    public static List<RestrictionEnzyme> filterEnzymes(List<RestrictionMatch> matches, List<RestrictionEnzyme> toMap, RestrictionAnalysisOptions.AnnotationMode annotationMode, @Nullable Integer sequenceLength) {
        if(annotationMode.isUnfiltered()) {
            return toMap;
        }

        List<RestrictionEnzyme> allowedEnzymes = new ArrayList<RestrictionEnzyme>();

        boolean inRangeSubtractive = annotationMode.isInRangeSubtractive();
        boolean inRangeAdditive = annotationMode.isInRangeAdditive();

        for(RestrictionEnzyme enzyme : toMap) {
            boolean excluded = inRangeAdditive; // in inRangeAdditive mode, cleared once any cut is in range
            for(RestrictionMatch match : matches) {
                RestrictionInformation currentCut = new RestrictionInformation(enzyme.a(), match, enzyme.a());

                Interval cutInterval = currentCut.getCut().a();
                // Cuts that need an offset are moved one base left before the range test.
                if(currentCut.needsOffset()) {
                    cutInterval = cutInterval.offsetBy(-1);
                }

                Interval searchRange = annotationMode.getRange() == null ? null : annotationMode.getRange().a();
                if(searchRange != null && searchRange.getLength() > 1) {
                    // ranges wider than one base are rebuilt from their inclusive maximum
                    searchRange = new Interval(searchRange.getMin(), searchRange.getMaxInclusive());
                }

                // A null range counts every cut as in range; sequenceLength may be null and is
                // passed on as it is.
                boolean currentCutInRange = searchRange == null || q.b(searchRange, cutInterval, sequenceLength);
                if(inRangeAdditive) {
                    if(currentCutInRange) {
                        excluded = false;
                        break;
                    }
                }
                else {
                    // Subtractive mode drops an enzyme on any in-range cut. The remaining mode
                    // drops it on any out-of-range cut: false equals false, so only enzymes whose
                    // cuts all fall in range are kept.
                    if(inRangeSubtractive == currentCutInRange) {
                        excluded = true;
                        break;
                    }
                }
            }
            if(!excluded) {
                allowedEnzymes.add(enzyme);
            }
        }
        return allowedEnzymes;
    }

    /**
     * Returns an interval with the same minimum and the exclusive maximum of the given interval moved up by one.
     *
     * @param halfOpenCutInterval The minimum and maximum cut positions.
     * @return The widened interval.
     */
    static Interval toInclusiveInterval(Interval halfOpenCutInterval) {
        return new Interval(halfOpenCutInterval.getMin(), halfOpenCutInterval.getMaxExclusive()+1);
    }

    /**
     * Builds an interval from one past the minimum of the given interval to its exclusive maximum.
     *
     * @param overlappingCutInterval The interval cut by a single enzyme.
     * @return The trimmed interval.
     */
    static Interval trimInterval(Interval overlappingCutInterval) {
        // For example, a minimum of 5 becomes 6 while the exclusive maximum is kept.
        return new Interval(overlappingCutInterval.getMin()+1, overlappingCutInterval.getMaxExclusive());
    }

    /**
     * Each sequence becomes one subtask weighted by its length plus one, in list order, so an
     * empty sequence still gets a nonzero share.
     */
    static CompositeProgressListener createProgressListener(ProgressListener progressListener, List<? extends SequenceDocument> sequences) {
        double[] times = new double[sequences.size()];
        int count = 0;
        for (SequenceDocument s : sequences) {
            times[count++] = 1+s.getSequenceLength();
        }
        return new CompositeProgressListener(progressListener, times);
    }

    public static List<NucleotideSequenceDocument> getNucleotideSequences(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException{
        List<SequenceDocument> sequenceDocuments =
                SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        // The result is a lazy Guava view, so the cast runs on each element access rather than
        // here.
        return Lists.transform(sequenceDocuments, new Function<SequenceDocument, NucleotideSequenceDocument>() {

            @Override
            public NucleotideSequenceDocument apply(@Nullable SequenceDocument input) {
                return (NucleotideSequenceDocument)input;
            }
        });
    }

    /**
     * Reports stepCount / totalSteps after each step, so with 4 total steps the third call reports
     * 0.75.
     */
    static class ProgressStepper {
        private final ProgressListener listener;
        private final int totalSteps;
        private int stepCount = 0;

        public ProgressStepper(ProgressListener listener, int totalSteps) {
            this.listener = listener;
            this.totalSteps = totalSteps;
        }

        public void step() throws DocumentOperationException.Canceled {
            stepCount++;
            // A true return from setProgress is treated as cancellation and ends the operation by
            // throwing.
            if(listener.setProgress((double)stepCount / (double)totalSteps)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Gives one annotation per filtered-enzyme annotation and match, grouped by annotation, so 2
     * annotations and 3 matches yield 6. With no matches the result is empty, even in unfiltered
     * mode.
     */
    public static List<SequenceAnnotation> buildRestrictionAnnotations(List<RestrictionEnzyme> enzymesToUse, List<RestrictionMatch> matches, RestrictionAnalysisOptions.AnnotationMode annotationMode, @Nullable Integer sequenceLength) {
        List<SequenceAnnotation> annotations = SiteAnnotationFactory.createAnnotations(filterEnzymes(matches, enzymesToUse, annotationMode, sequenceLength));

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation anno : annotations) {
            for(RestrictionMatch match : matches) {
                SequenceAnnotation newAnno = new SequenceAnnotation(anno);
                newAnno.addInterval(match.getInterval());
                result.add(newAnno);
            }
        }

        return result;
    }

    /**
     * Scans every "overhang" annotation interval and keeps the longest one touching each end of
     * the sequence; a result of {0, 0} means none touch either end.
     */
    public static int[] getOverhangLengths(NucleotideSequenceDocument doc) {
        int left = 0;
        int right = 0;

        int seqLength = doc.getSequenceLength();
        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(doc, "overhang", false);

        for (SequenceAnnotation overhang : overhangs) {
            List<SequenceAnnotationInterval> intervals = overhang.getIntervals();
            for (SequenceAnnotationInterval i : intervals) {
                // Indices here are 1-based, so 1 is the first base and seqLength the last; an
                // interval covering the whole sequence counts toward both ends.
                if(i.getMinimumIndex() == 1) {
                    left = Math.max(i.getLength(), left);
                }
                if(i.getMaximumIndex() == seqLength) {
                    right = Math.max(i.getLength(), right);
                }
            }
        }

        return new int[]{left, right};
    }
}
